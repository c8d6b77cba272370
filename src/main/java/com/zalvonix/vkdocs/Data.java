/*
 * Keeps the app's document list as static state: a full VKDocsArray, and a filtered subset that
 * the list adapters show, along with selection and pending-deletion collections. Field reads and
 * writes go through numeric field codes. A write to the full array is also made on the same
 * document in the subset when it is there. A search filters the subset by title keywords, then
 * appends null placeholder rows (a separator, an optional ad row and a status message) and pages
 * results from the VK docs.search method into the rows after them.
 */
package com.zalvonix.vkdocs;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Data {
    /**
     * Page size for docs.search, and how many rows before the message row the scroll position must
     * reach to fetch the next page.
     */
    private static final int vkSearchRequestCount = 25,
                             vkSearchStartRemaining = 20;

    /**
     * searchingNewDocs is set when a search request is sent and cleared in onComplete. It is
     * cleared only for a response to the current query while a separator exists.
     */
    public static boolean hideAds = false,
                          searchingNewDocs = false,
                          pendingDeletionVK,
                          pendingDeletionLocal,
                          selectionMode;
    /**
     * The full document list; the int positions taken by getDoc, getDocField and setDocField index
     * into it.
     */
    public static VKDocsArray docsArray;
    /**
     * Rows the list shows. During a search it also holds null placeholder rows, so code reading it
     * must allow null entries.
     */
    public static VKDocsArray docsSubsetArray;
    /**
     * searchMessageId, searchSeparatorId and adUnitId are indices of placeholder rows in
     * docsSubsetArray, or -1 when that row is absent. showDocType picks which documents
     * Docs.getLocalVKDocsByType keeps.
     */
    public static int searchMessageId,
                      searchSeparatorId,
                      showDocType,
                      adUnitId;
    /**
     * Text for the message row: the loading, nothing-found or no-connection string.
     */
    public static String searchMessageText;
    public static ArrayList<Integer> selectedIds;
    public static LinkedList<Integer> pendingDeletion;
    public static LinkedList<Pair<Integer, VKApiDocument>> pendingDeletedFromDocs;
    /**
     * Cleared at every startSearch, so it must be created before the first search.
     */
    public static HashSet<Integer> docsAdded;

    /**
     * The current query. A search response tagged with another string is ignored.
     */
    private static String searchString = "";
    /**
     * Offset of the last page requested; it advances by 25 for each page.
     */
    private static int vkSearchRequestOffset = 0;

    /**
     * Field codes for getDocField and setDocField. A code outside 0 to 11 falls to the default
     * branch: the getter returns null and the setter changes nothing.
     */
    public static final int DOC_FIELD_ID = 0,
                            DOC_FIELD_OWNER_ID = 1,
                            DOC_FIELD_TITLE = 2,
                            DOC_FIELD_SIZE = 3,
                            DOC_FIELD_EXT = 4,
                            DOC_FIELD_URL = 5,
                            DOC_FIELD_PHOTO_100 = 6,
                            DOC_FIELD_PHOTO_130 = 7,
                            DOC_FIELD_ACCESS_KEY = 8,
                            DOC_FIELD_DATE = 9,
                            DOC_FIELD_LOCAL_PATH = 10,
                            DOC_FIELD_STARRED = 11;

    /**
     * Returns zero while no documents are loaded, so the adapter can be counted before setDocs.
     */
    public static int getItemCount() {
        return docsSubsetArray == null ? 0 : docsSubsetArray.size();
    }

    /**
     * Rebuilds the subset from the new list and showDocType only; a running search filter is not
     * applied again.
     */
    public static void setDocs(VKDocsArray docs) {
        docsArray = docs;
        setSubsetArray();
    }

    public static VKApiDocument getDoc(int position) {
        return docsArray.get(position);
    }

    /**
     * Takes a subset position, which differs from a full-array position whenever filtering or
     * placeholder rows are present.
     */
    public static VKApiDocument getSubDoc(int position) {
        return docsSubsetArray.get(position);
    }

    /**
     * A null full list also clears the subset, which getItemCount then reports as zero.
     */
    public static void setSubsetArray() {
        if (docsArray == null) {
            docsSubsetArray = null;
        } else {
            docsSubsetArray = Docs.getLocalVKDocsByType(showDocType, docsArray);
        }
    }

    /**
     * When both fields refer to the same object, positions are identical and are returned
     * unchanged. Otherwise the full array is searched with indexOf for the subset entry.
     */
    public static int getArrayPosition(int subPosition) {
        return (docsArray != docsSubsetArray) ?
                docsArray.indexOf(docsSubsetArray.get(subPosition)) :
                subPosition;
    }

    /**
     * setDocField treats a negative result from this lookup as the document not being in the
     * subset.
     */
    public static int getSubsetArrayPosition(int position) {
        return (docsArray != docsSubsetArray) ?
                docsSubsetArray.indexOf(docsArray.get(position)) :
                position;
    }

    public static Object getSubDocField(int docPos, int field) {
        return getDocField(docsSubsetArray, docPos, field);
    }

    public static Object getDocField(int docPos, int field) {
        return getDocField(docsArray, docPos, field);
    }

    /**
     * The parameter hides the static docsArray field, so the public overloads decide which array
     * is read. Numeric and boolean fields come back boxed, and callers cast them.
     */
    private static Object getDocField(VKDocsArray docsArray, int docPos, int field) {

        Object value = null;

        switch (field) {
            case DOC_FIELD_ID:
                value = docsArray.get(docPos).id;
                break;

            case DOC_FIELD_OWNER_ID:
                value = docsArray.get(docPos).owner_id;
                break;

            case DOC_FIELD_TITLE:
                value = docsArray.get(docPos).title;
                break;

            case DOC_FIELD_SIZE:
                value = docsArray.get(docPos).size;
                break;

            case DOC_FIELD_EXT:
                value = docsArray.get(docPos).ext;
                break;

            case DOC_FIELD_URL:
                value = docsArray.get(docPos).url;
                break;

            case DOC_FIELD_PHOTO_100:
                value = docsArray.get(docPos).photo_100;
                break;

            case DOC_FIELD_PHOTO_130:
                value = docsArray.get(docPos).photo_130;
                break;

            case DOC_FIELD_ACCESS_KEY:
                value = docsArray.get(docPos).access_key;
                break;

            case DOC_FIELD_DATE:
                value = docsArray.get(docPos).date;
                break;

            case DOC_FIELD_LOCAL_PATH:
                value = docsArray.get(docPos).local_path;
                break;

            case DOC_FIELD_STARRED:
                value = docsArray.get(docPos).starred;
                break;

            default:
                break;
        }

        return value;
    }


    /**
     * The value must box to the field's own type: size and date need a Long, so passing an Integer
     * throws ClassCastException. The subset position is returned so the caller can refresh that
     * row, or -1 if the document is not shown.
     */
    public static int setDocField(Object value, int position, int field) {
        int subPos = getSubsetArrayPosition(position);

        switch (field) {
            case DOC_FIELD_ID:
                docsArray.get(position).id = (int) value;
                if (subPos > -1) docsSubsetArray.get(subPos).id = (int) value;
                break;

            case DOC_FIELD_OWNER_ID:
                docsArray.get(position).owner_id = (int) value;
                if (subPos > -1) docsSubsetArray.get(subPos).owner_id = (int) value;
                break;

            case DOC_FIELD_TITLE:
                docsArray.get(position).title = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).title = (String) value;
                break;

            case DOC_FIELD_SIZE:
                docsArray.get(position).size = (long) value;
                if (subPos > -1) docsSubsetArray.get(subPos).size = (long) value;
                break;

            case DOC_FIELD_EXT:
                docsArray.get(position).ext = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).ext = (String) value;
                break;

            case DOC_FIELD_URL:
                docsArray.get(position).url = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).url = (String) value;
                break;

            case DOC_FIELD_PHOTO_100:
                docsArray.get(position).photo_100 = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).photo_100 = (String) value;
                break;

            case DOC_FIELD_PHOTO_130:
                docsArray.get(position).photo_130 = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).photo_130 = (String) value;
                break;

            case DOC_FIELD_ACCESS_KEY:
                docsArray.get(position).access_key = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).access_key = (String) value;
                break;

            case DOC_FIELD_DATE:
                docsArray.get(position).date = (long) value;
                if (subPos > -1) docsSubsetArray.get(subPos).date = (long) value;
                break;

            case DOC_FIELD_LOCAL_PATH:
                docsArray.get(position).local_path = (String) value;
                if (subPos > -1) docsSubsetArray.get(subPos).local_path = (String) value;
                break;

            case DOC_FIELD_STARRED:
                docsArray.get(position).starred = (boolean) value;
                if (subPos > -1) docsSubsetArray.get(subPos).starred = (boolean) value;
                break;

            default:
                break;
        }

        return subPos;
    }

    /**
     * Rebuilding the subset here drops any search filter and placeholder rows it held.
     */
    public static void addDoc(int position, VKApiDocument doc) {

        docsArray.add(position, doc);

        setSubsetArray();
    }

    /**
     * When the two fields are the same object, one remove covers both.
     */
    public static void removeDoc(VKApiDocument doc) {

        docsArray.remove(doc);

        if (docsArray != docsSubsetArray) {
            docsSubsetArray.remove(doc);
        }
    }

    /**
     * Removes index 0 from each array, so the uploading entry must be first in both.
     */
    public static void removeUploadingDoc() {
        docsArray.remove(0);
        docsSubsetArray.remove(0);
    }

    /**
     * docPos is the full-array position used to store the cleared path; -1 skips that step and
     * only clears the in-memory subset entry.
     */
    public static boolean checkFileExists(int docPos, int subDocPos) {

        boolean fileExists = true;

        String filePath = Data.getSubDoc(subDocPos).local_path;

        // An empty path counts as missing, so the File check is skipped.
        if (filePath.isEmpty()) fileExists = false;

        if (fileExists) {
            File file = new File(filePath);

            if (!file.exists()) {
                fileExists = false;
            }
        }

        if (!fileExists) {
            // Clears the stale path so later checks treat the document as not downloaded.
            Data.getSubDoc(subDocPos).local_path = "";

            if (docPos > -1) {
                Docs.updateLocalVKDocFilePath(docPos, "");
            }
        }

        return fileExists;
    }

    public static void startSearch(String searchString) {

        // executeOnExecutor runs onPreExecute on the calling thread before returning. The old
        // result paths are therefore collected before the subset is cleared below.
        DeleteCachedDocs del = new DeleteCachedDocs();
        del.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Data.docsAdded.clear();
        Data.docsSubsetArray.clear();

        // Resets paging state. Any reply still pending for the old query fails the search_string
        // check in onComplete.
        Data.searchString = searchString;
        Data.searchSeparatorId = -1;
        Data.searchMessageId = -1;
        Data.vkSearchRequestOffset = 0;

        // Local matches come first, so placeholders follow them. For example, 3 local matches put
        // the separator at 3, the ad at 4 and the loading row at 5.
        Data.setLocalSearchFilter(searchString);

        if (searchString.length() > 0) {
            // null entries are placeholders for the separator and the ad unit
            Data.searchSeparatorId = Data.docsSubsetArray.size();
            Data.docsSubsetArray.add(null);

            if (!hideAds) {
                Data.docsSubsetArray.add(null);
                Data.adUnitId = docsSubsetArray.size() - 1;
            } else {
                Data.adUnitId = -1;
            }

            DocsListRVAdapter.adapter.notifyDataSetChanged();

            // First page, offset 0, appended right after the placeholder rows.
            Data.addVKSearchResult(searchString, Data.vkSearchRequestCount, 0);
        } else {
            // With an empty query there is no separator or ad row, and the subset shows the whole
            // type-filtered list again.
            Data.adUnitId = -1;
            Data.setSubsetArray();
            DocsListFragment.adapter.notifyDataSetChanged();
        }
    }

    public static void updateSearchVisibleContent(int lastVisibleItemPosition) {
        // Loads the next page of 25 once the last visible row is within 20 of the message row,
        // e.g. message at 40 triggers at position 20; also requires no request in flight and at
        // least two rows after the separator (and the ad row, when shown).
        if (!Data.searchingNewDocs && Data.searchMessageId != -1 &&
                lastVisibleItemPosition >= Data.searchMessageId - Data.vkSearchStartRemaining &&
                Data.docsSubsetArray.size() - Math.max(Data.searchSeparatorId, Data.adUnitId) > 2) {
            // The offset advances before the request, so each triggered page asks for the next 25
            // results.
            Data.vkSearchRequestOffset += Data.vkSearchRequestCount;
            Data.addVKSearchResult(Data.searchString, Data.vkSearchRequestCount, Data.vkSearchRequestOffset);
        }
    }

    public static void setLocalSearchFilter(String searchString) {

        // Keywords are split on single spaces, and a title matches if it contains any one of them.
        // "a  b" yields "a", "" and "b", and the empty keyword matches every title. A trailing
        // space adds no keyword, because the loop ends when cur reaches the length.
        int l = searchString.length();

        if (l == 0) {
            setSubsetArray();
        } else {
            List<String> keyWords = new ArrayList<>();
            int cur = 0;
            while (cur < l) {
                int space = searchString.indexOf(' ', cur);
                if (space < 0) {
                    space = l;
                }

                String word = searchString.substring(cur, space);
                keyWords.add(word);
                cur = space + 1;
            }

            setSubsetArray();

            if (docsSubsetArray != null) {
                // pos advances only when a document is kept, since a removal shifts the next
                // document into pos.
                for (int pos = 0; pos < docsSubsetArray.size(); ) {
                    if (!checkDocBySearchFilter(pos, keyWords)) {
                        docsSubsetArray.remove(pos);
                    } else {
                        pos++;
                    }
                }
            }
        }
    }

    private static boolean checkDocBySearchFilter(int docPos, List<String> keyWords) {
        // Reads from the subset, so docPos is a subset index.
        String title = (String) getSubDocField(docPos, Data.DOC_FIELD_TITLE);

        for (String keyWord : keyWords) {
            if (title.toLowerCase().contains(keyWord.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    private static void addVKSearchResult(String searchString, int count, int offset) {

        // Set before the request so that scrolling does not start a second page while this one is
        // pending.
        Data.searchingNewDocs = true;

        // The query is URL-encoded, spaces as %20, so characters such as & or + stay part of it.
        String request = String.format("docs.search?q=%s&count=%d&offset=%d", Uri.encode(searchString), count, offset);

        VKRequest searchRequest = new VKRequest(request);
        // Carries the query into the listener, where onComplete compares it with the current
        // searchString.
        searchRequest.addExtraParameter("search_string", searchString);

        // A loading row is appended only while the separator, or the ad row after it, is the last
        // entry.
        if (Math.max(Data.searchSeparatorId, Data.adUnitId) == Data.docsSubsetArray.size() - 1) {
            // Separator and ad rows were added just before this, so this is the first page of a
            // new query.
            Data.searchMessageText = App.context.getResources().getString(R.string.search_loading);
            Data.searchMessageId = Data.docsSubsetArray.size();
            Data.docsSubsetArray.add(null);
            DocsListFragment.adapter.notifyItemInserted(Data.docsSubsetArray.size() - 1);
        }

        searchRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Runs for any completed response; only the current query changes the list.
                super.onComplete(response);

                // ignore responses to outdated search strings
                if (response.request.getMethodParameters().get("search_string").equals(Data.searchString)) {
                    // Drops the last row. That is the loading row added before this request or
                    // after the previous full page.
                    DocsListFragment.adapter.notifyItemRemoved(Data.docsSubsetArray.size() - 1);
                    Data.docsSubsetArray.remove(Data.docsSubsetArray.size() - 1);
                    Data.searchMessageId = -1;

                    // Results are placed only while a search separator exists.
                    if (Data.searchSeparatorId != -1) {
                        // Starts at the size after the message row is removed; each in-place
                        // replacement raises it, so later inserts begin past replaced rows.
                        int fromIndex = Data.docsSubsetArray.size();
                        // VK results start after the separator, and after the ad row when shown.
                        int resultsStart = Math.max(Data.searchSeparatorId, Data.adUnitId) + 1;

                        try {
                            JSONArray docs = response.json.getJSONObject("response").getJSONArray("items");
                            int searchResultCount = docs.length();
                            for (int i = 0; i < searchResultCount; i++) {
                                VKApiDocument doc = new VKApiDocument(docs.getJSONObject(i));

                                // Result i of this page goes to index resultsStart + offset + i,
                                // e.g. results start 5, offset 25, i 0 gives 30; an entry
                                // already there is replaced in place, otherwise the doc is
                                // appended.
                                if (resultsStart + offset + i < Data.docsSubsetArray.size()) {
                                    Data.docsSubsetArray.set(resultsStart + offset + i, doc);
                                    fromIndex++;
                                    DocsListFragment.adapter.notifyItemChanged(resultsStart + offset + i);
                                } else {
                                    Data.docsSubsetArray.add(doc);
                                }
                            }

                            // Drops entries left beyond the end of this page, keeping the list at
                            // resultsStart + offset + count entries; fromIndex is lowered so the
                            // range insert below covers only new rows.
                            while (Data.docsSubsetArray.size() > resultsStart + offset + searchResultCount) {
                                Data.docsSubsetArray.remove(Data.docsSubsetArray.size() - 1);
                                DocsListRVAdapter.adapter.notifyItemRemoved(Data.docsSubsetArray.size());
                                fromIndex--;
                            }

                            // Nothing-found appears only for an empty first page; an empty later
                            // page just ends paging.
                            if (searchResultCount == 0 && offset == 0) {
                                Data.searchMessageText = App.context.getResources().getString(R.string.search_nothing_found);
                                Data.searchMessageId = Data.docsSubsetArray.size();
                                Data.docsSubsetArray.add(null);
                            } else if (searchResultCount == Data.vkSearchRequestCount) {
                                Data.searchMessageText = App.context.getResources().getString(R.string.search_loading);
                                Data.searchMessageId = Data.docsSubsetArray.size();
                                Data.docsSubsetArray.add(null);
                            } else {
                                Data.searchMessageId = -1;
                            }

                        } catch (JSONException ex) {
                            // On a parse failure, rows added before the error stay and no message
                            // row is added.
                            ex.printStackTrace();
                        }

                        // Cleared before notifying the adapter, so a scroll handled after this
                        // point can request the next page.
                        Data.searchingNewDocs = false;
                        // Announces every row from fromIndex to the end, including a message row
                        // added above.
                        DocsListFragment.adapter.notifyItemRangeInserted(fromIndex, Data.docsSubsetArray.size() - fromIndex);
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                // Only error code -105 changes the message row, showing the no-connection text;
                // other errors leave the row as it is.
                if (error.errorCode == -105) {
                    Data.searchMessageText = App.context.getResources().getString(R.string.error_no_connection);
                    DocsListRVAdapter.adapter.notifyItemChanged(Data.searchMessageId);
                }
            }
        });
    }

    // deletes locally cached files of the previous VK search results
    private static class DeleteCachedDocs extends AsyncTask<Void, Void, Void> {

        /**
         * Filled on the calling thread in onPreExecute and drained on a background thread in
         * doInBackground.
         */
        LinkedList<String> filePaths;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            filePaths = new LinkedList<>();

            // Only rows after the separator are scanned, so local documents above it keep their
            // files; null placeholder rows are skipped.
            if (Data.searchSeparatorId != -1) {
                int l = Data.docsSubsetArray.size();
                for (int i = Data.searchSeparatorId + 1; i < l; i++) {
                    VKApiDocument doc = Data.docsSubsetArray.get(i);
                    if (doc != null && !doc.local_path.isEmpty()) {
                        filePaths.addLast(doc.local_path);
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (filePaths.size() > 0) {
                String path = filePaths.removeFirst();
                File file = new File(path);
                // The result of delete is ignored, so files that cannot be deleted are skipped
                // silently.
                file.delete();
            }

            filePaths = null;

            return null;
        }
    }

    /**
     * The extension is lower-cased before matching, so "DOCX" gets the Word icon. An unlisted
     * extension gets the generic file icon.
     */
    public static int getDocIconResId(String ext) {

        int extImageId;

        switch (ext.toLowerCase()) {
            case "doc":
            case "docx":
            case "rtf":
                extImageId = R.drawable.ic_file_word_box_48dp;
                break;

            case "xls":
            case "xlsx":
                extImageId = R.drawable.ic_file_excel_box_48dp;
                break;

            case "ppt":
            case "pptx":
                extImageId = R.drawable.ic_file_powerpoint_box_48dp;
                break;

            case "pdf":
                extImageId = R.drawable.ic_file_pdf_box_48dp;
                break;

            case "txt":
                extImageId = R.drawable.ic_file_document_box_black_48dp;
                break;

            case "fb2":
            case "epub":
            case "mobi":
                extImageId = R.drawable.ic_book_open_black_48dp;
                break;

            case "zip":
            case "7z":
            case "tar":
            case "rar":
                extImageId = R.drawable.ic_zip_box_black_48dp;
                break;

            case "3gp":
            case "mp4":
            case "avi":
            case "mpeg":
            case "mov":
            case "mkv":
            case "wmv":
                extImageId = R.drawable.ic_movie_black_48dp;
                break;

            case "mp3":
            case "wav":
            case "wma":
                extImageId = R.drawable.ic_music_box_black_48dp;
                break;

            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "tif":
            case "tiff":
            case "bmp":
                extImageId = R.drawable.ic_image_black_48dp;
                break;

            case "psd":
            case "eps":
                extImageId = R.drawable.ic_file_photoshop_box_48dp;
                break;

            case "xml":
            case "xaml":
            case "htm":
            case "html":
            case "xhtml":
                extImageId = R.drawable.ic_file_xml_black_48dp;
                break;

            case "java":
            case "js":
            case "json":
            case "php":
            case "css":
            case "c":
            case "cpp":
            case "cs":
            case "h":
            case "m":
            case "class":
            case "pl":
            case "py":
            case "sh":
            case "swift":
                extImageId = R.drawable.ic_code_braces_black_48dp;
                break;

            default:
                extImageId = R.drawable.ic_file_black_48dp;
                break;
        }

        return extImageId;
    }
}
