/*
 * Static helpers that keep a cached copy of the user's VK document list in a private file, keep it
 * in step with the VK API, filter it by type, download files and send add and delete requests.
 * getVkDocs first asks for a single document and compares the count and newest date with values
 * saved in preferences. Only when they differ does getNewVKDocs fetch the full list, merge local
 * paths and stars from the cache through updateLocalVKDocs and rewrite the file. downloadFile
 * appends to three parallel lists that share indexes, and saveLocalFilePath uses them once a
 * download completes. Those lists must be non-null before downloadFile runs.
 */
package com.zalvonix.vkdocs;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiDocument;
import com.vk.sdk.api.model.VKDocsArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Docs {

    static String TAG = "docs";
    /**
     * Name of the private app file that holds the cached docs JSON, with the documents under
     * "items".
     */
    private static final String FILENAME_VK_DOCS_ARRAY = "vk_docs_array";
    /**
     * Preference keys for the fast change check: the document count and the date of the first item
     * from the last fetch.
     */
    private static final String SP_VK_DOCS_COUNT = "vk_docs_count";
    private static final String SP_VK_LAST_DOC_DATE = "vk_last_doc_date";
    public static final String SP_FILTER_EXTENSIONS = "filter_extensions";
    public static final String SP_DOWNLOAD_REFERENCES = "download_references";
    /**
     * Retry counts assigned to VKRequest.attempts for each kind of API call.
     */
    static final int VK_DOCS_ADD_ATTEMPTS = 3;
    static final int VK_DOCS_DELETE_ATTEMPTS = 3;
    static final int VK_DOCS_GET_ATTEMPTS = 3;

    /**
     * Non-negative codes select documents by file extension in checkType. The negative codes
     * select by starred state, by a non-empty local path, or by the saved extension filter.
     */
    static final int TYPE_ALL = 0;
    static final int TYPE_TEXT = 1;
    static final int TYPE_ARCHIVE = 2;
    static final int TYPE_GIF = 3;
    static final int TYPE_IMAGE = 4;
    static final int TYPE_AUDIO = 5;
    static final int TYPE_VIDEO = 6;
    static final int TYPE_BOOK = 7;
    static final int TYPE_OTHER = 8;
    static final int TYPE_STARRED = -2;
    static final int TYPE_DOWNLOADED = -1;
    static final int TYPE_FILTER = -3;

    /**
     * Parallel lists in which one index describes one download: the DownloadManager id, its
     * progress starting at 0f, and the document key. The key is the index in the own docs array,
     * or the negated document id for a doc from the subset list.
     */
    static List<Long> downloadReferences;
    static List<Float> downloadProgress;
    static List<Integer> downloadDocIds;
    static boolean uploadingDoc = false;
    /**
     * Filled by the listener in getVkDocs and read right after the blocking request returns.
     */
    private static VKResponse oneDocResponse;

    /**
     * Builds "size, date" for a list row. Example: 3,500,000 bytes gives 3417 KB and then 3.34 MB,
     * so the MB format is used, while 900,000 bytes gives 878 KB and 0.86 MB, so the KB format is
     * used. The date becomes today, yesterday, "day month", or "day month year" when the year
     * differs from the current one, followed by hour and minute.
     */
    public static String getDocInListDescription(long size_b, long date_sec) {
        String size;
        // Integer division truncates, so 1,023 bytes shows as 0 KB.
        long size_kb = size_b / 1024L;
        float size_mb = size_kb / 1024f;
        if (size_mb >= 1f)
            size = String.format(App.context.getString(R.string.doc_size_mb), size_mb);
        else
            size = String.format(App.context.getString(R.string.doc_size_kb), size_kb);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls into the year, so on January 1 this gives December 31 of the year
        // before, which is why YEAR is compared together with DAY_OF_YEAR.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar cal = Calendar.getInstance();
        // The API date is in seconds, and Calendar needs milliseconds.
        cal.setTimeInMillis(date_sec * 1000L);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String datepart;
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
            datepart = App.context.getString(R.string.doc_date_today);
        else if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
            datepart = App.context.getString(R.string.doc_date_yesterday);
        else {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so the date_month array must list twelve names
            // starting with January.
            String month = App.context.getResources().getStringArray(R.array.date_month)[cal.get(Calendar.MONTH)];
            int year = cal.get(Calendar.YEAR);
            if (year == now.get(Calendar.YEAR))
                datepart = String.format("%d %s", day, month);
            else
                datepart = String.format("%d %s %d", day, month, year);
        }
        String date = String.format(App.context.getString(R.string.doc_date), datepart, hour, minute);
        return size + ", " + date;
    }

	/*
     * Networking with VK
	 */

    public static VKDocsArray getVkDocs() {
        // try to find new docs; a failed request must not leave an earlier check's answer behind
        Docs.oneDocResponse = null;
        // A single item is enough to read the total "count" and the newest document's date.
        VKRequest vkRequest = new VKRequest("docs.get?count=1");
        vkRequest.attempts = VK_DOCS_GET_ATTEMPTS;
        vkRequest.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Docs.oneDocResponse = response;
                Log.i(TAG, "onComplete: " + response.responseString);
            }
        });

        // executeSyncWithListener blocks, so onComplete has already stored the response by the
        // time this line runs, or it stays null when the request failed.
        boolean docsChanged = checkDocsChanged(oneDocResponse);
        // A null result means the check found no change or could not read the response.
        return docsChanged ? getNewVKDocs() : null;
    }

    /**
     * Runs docs.get synchronously. The listener merges the answer with the cache, which also
     * rewrites the file and the saved check values, and then parses it into the returned array. If
     * the request or the parsing fails, the array comes back empty.
     */
    public static VKDocsArray getNewVKDocs() {
        // Final because the anonymous listener fills it in place.
        final VKDocsArray docsArray = new VKDocsArray();
        VKRequest vkRequest = new VKRequest("docs.get");
        vkRequest.attempts = VK_DOCS_GET_ATTEMPTS;
        vkRequest.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                JSONObject newVKDocsJsonObj;
                try {
                    JSONObject docsJSON = response.json.getJSONObject("response");
                    newVKDocsJsonObj = updateLocalVKDocs(docsJSON);
                    if (newVKDocsJsonObj != null) {
                        Log.i(TAG, "getNewVKDocs: " + newVKDocsJsonObj.toString());
                        docsArray.parse(newVKDocsJsonObj);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.i(TAG, "getNewVKDocs: exit error JSONException");
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    Log.i(TAG, "getNewVKDocs: exit error NullPointerException");
                }
            }

            @Override
            public void onError(VKError error) {
            }
        });

        return docsArray;
    }

    /**
     * Never returns null. A missing or unparseable cache gives an empty array.
     */
    public static VKDocsArray getLocalVKDocs() {
        VKDocsArray vkDocsArray;
        JSONObject localJsonObj = getLocalVKDocsJSON();
        if (localJsonObj == null)
            vkDocsArray = new VKDocsArray();
        else {
            try {
                vkDocsArray = new VKDocsArray();
                vkDocsArray.parse(localJsonObj);
            } catch (JSONException ex) {
                Log.i(TAG, "getLocalVKDocs: cannot parse JSON object");
                ex.printStackTrace();
                vkDocsArray = new VKDocsArray();
            }
        }
        return vkDocsArray;
    }

    /**
     * Reads the whole cache file into one string. Returns null on any failure, including a missing
     * file, a read error or invalid JSON.
     */
    public static JSONObject getLocalVKDocsJSON() {
        JSONObject localDocsJSONObj = null;
        try {
            FileInputStream inputStream = App.context.openFileInput(FILENAME_VK_DOCS_ARRAY);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            StringBuilder stringBuilder = new StringBuilder();
            // readLine drops line breaks. That is harmless here because the file is written as one
            // JSONObject.toString() string.
            while ((inputLine = in.readLine()) != null)
                stringBuilder.append(inputLine);
            in.close();
            inputStream.close();
            String localDocsStr = stringBuilder.toString();
            localDocsJSONObj = new JSONObject(localDocsStr);
        } catch (Exception ex) {
            Log.i(TAG, "getLocalVKDocsJSON: error getting docs");
            ex.printStackTrace();
        }
        return localDocsJSONObj;
    }

    /**
     * For TYPE_FILTER with no saved extensions, a copy of the whole array is returned. Saved
     * extensions are compared in upper case.
     */
    public static VKDocsArray getLocalVKDocsByType(int type, VKDocsArray array) {
        VKDocsArray newArray = new VKDocsArray();
        if (type == TYPE_FILTER) {
            // The filter set is read fresh from preferences on every call.
            Set<String> extSet = App.preferences.getStringSet(SP_FILTER_EXTENSIONS, new HashSet<String>());
            if (extSet.size() == 0)
                newArray.addAll(array);
            else {
                for (VKApiDocument doc : array) {
                    // The document's ext must be non-null, since it is upper-cased before the
                    // lookup.
                    if (extSet.contains(doc.ext.toUpperCase()))
                        newArray.add(doc);
                }
            }
        } else {
            for (VKApiDocument doc : array) {
                // Documents whose photo_130 is "-" are kept for every type, whatever checkType
                // would say.
                if (doc.photo_130.equals("-") || checkType(type, doc))
                    newArray.add(doc);
            }
        }
        return newArray;
    }

    /**
     * Maps a type code to a test on one document. Extensions are lower-cased first, so "JPG"
     * matches TYPE_IMAGE, and "gif" counts as both TYPE_GIF and TYPE_IMAGE.
     */
    public static boolean checkType(int type, VKApiDocument document) {
        String ext = document.ext.toLowerCase();
        boolean result;
        switch (type) {
            case TYPE_STARRED:
                result = document.starred;
                break;
            case TYPE_DOWNLOADED:
                result = !document.local_path.isEmpty();
                break;
            case TYPE_ALL: result = true; break;
            case TYPE_TEXT:
                result = ext.equals("doc") || ext.equals("docx") || ext.equals("rtf") || ext.equals("txt");
                break;
            case TYPE_ARCHIVE:
                result = ext.equals("zip") || ext.equals("7z") || ext.equals("tar") || ext.equals("rar");
                break;
            case TYPE_GIF:
                result = ext.equals("gif");
                break;
            case TYPE_IMAGE:
                result = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
                break;
            case TYPE_AUDIO:
                result = ext.equals("mp3") || ext.equals("wav") || ext.equals("wma");
                break;
            case TYPE_VIDEO:
                result = ext.equals("3gp") || ext.equals("mp4") || ext.equals("avi") || ext.equals("mpeg") ||
                        ext.equals("mov") || ext.equals("mkv") || ext.equals("wmv");
                break;
            case TYPE_BOOK:
                result = ext.equals("fb2") || ext.equals("epub") || ext.equals("mobi");
                break;
            // True only when none of the seven extension groups match. For example "pdf" lands
            // here, while "gif" does not.
            case TYPE_OTHER:
                result = !(checkType(TYPE_TEXT, document) || checkType(TYPE_ARCHIVE, document) || checkType(TYPE_GIF, document) ||
                        checkType(TYPE_IMAGE, document) || checkType(TYPE_AUDIO, document) || checkType(TYPE_VIDEO, document) ||
                        checkType(TYPE_BOOK, document));
                break;
            // Any other code, TYPE_FILTER included, accepts every document.
            default:
                result = true;
        }
        return result;
    }

    /**
     * Returns true when the count or the first item's date differs from the saved pair. Example:
     * saved 5 and 1000 against a response of 5 and 1200 gives true. A null response or any parse
     * error gives false, so a failure looks like "unchanged".
     */
    private static boolean checkDocsChanged(VKResponse vkResponse) {
        boolean changed = false;
        int savedDocsCount = App.preferences.getInt(SP_VK_DOCS_COUNT, 0);
        long savedLastDocDate = App.preferences.getLong(SP_VK_LAST_DOC_DATE, 0);

        if (vkResponse == null || vkResponse.json == null)
            Log.i(TAG, "checkDocsChanged: vkResponse.json == null: possible VK API error or VK is lagging now");
        else {
            try {
                JSONObject docsObj = vkResponse.json.getJSONObject("response");
                int newDocsCount = docsObj.getInt("count");
                long newLastDocDate = 0;
                // An empty account yields date 0. With the default prefs of 0 and 0, a first check
                // on an empty account therefore reports no change.
                if (newDocsCount != 0)
                    newLastDocDate = docsObj.getJSONArray("items").getJSONObject(0).getLong("date");
                if (newDocsCount != savedDocsCount || newLastDocDate != savedLastDocDate)
                    changed = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i(TAG, "checkDocsChanged: exit error");
            }
        }
        return changed;
    }

    /**
     * Stores the current in-memory count and first doc's date. On an empty array only the count is
     * written, and the previous date stays.
     */
    public static void updateFastCheckData() {
        App.editor.putInt(SP_VK_DOCS_COUNT, Data.docsArray.size());
        if (Data.docsArray.size() > 0)
            App.editor.putLong(SP_VK_LAST_DOC_DATE, Data.getDoc(0).date);
        App.editor.apply();
    }

    public static void rewriteLocalVKDocs(JSONObject objToFile) {
        try {
            // MODE_PRIVATE replaces the file's contents. Write errors are only printed.
            FileOutputStream outputStream = App.context.openFileOutput(FILENAME_VK_DOCS_ARRAY, Context.MODE_PRIVATE);
            outputStream.write(objToFile.toString().getBytes());
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Zeroing both check values makes the next getVkDocs treat any non-empty account as changed.
     */
    public static void deleteLocalVKDocs() {
        App.context.deleteFile(FILENAME_VK_DOCS_ARRAY);
        App.editor.putInt(SP_VK_DOCS_COUNT, 0);
        App.editor.putLong(SP_VK_LAST_DOC_DATE, 0);
        App.editor.apply();
    }

    /**
     * Reads the old cache before the write at the end. It returns the new response object itself,
     * with every matched item carrying the old local_path and starred values, or null on any
     * exception.
     */
    private static JSONObject updateLocalVKDocs(JSONObject newVKDocsJsonObject) {
        JSONObject oldVKDocsJsonObj = getLocalVKDocsJSON();
        JSONObject updatedArray;
        try {
            int newDocsCount = newVKDocsJsonObject.getInt("count");
            long newLastDocDate;
            if (newDocsCount == 0)
                newLastDocDate = 0;
            else
                newLastDocDate = newVKDocsJsonObject.getJSONArray("items").getJSONObject(0).getLong("date");

            // The count and date are saved before the merge, so they remain even if a later step
            // throws and null is returned.
            App.editor.putInt(SP_VK_DOCS_COUNT, newDocsCount);
            App.editor.putLong(SP_VK_LAST_DOC_DATE, newLastDocDate);
            App.editor.apply();

            // With no cache, a single placeholder with id 0 stands in. Every new id is then
            // greater, so the inner loop gives all new items an empty local_path.
            if (oldVKDocsJsonObj == null) {
                oldVKDocsJsonObj = new JSONObject();
                JSONArray tempArray = new JSONArray();
                JSONObject tempObj = new JSONObject();
                tempObj.put("id", 0);
                tempArray.put(tempObj);
                oldVKDocsJsonObj.put("items", tempArray);
            }

            JSONArray oldArray = oldVKDocsJsonObj.getJSONArray("items");
            JSONArray newArray = newVKDocsJsonObject.getJSONArray("items");
            int idOld = 0;
            int idNew = 0;
            int oldLen = oldArray.length();
            int newLen = newArray.length();
            int oldItemId;
            int newItemId;
            // Merges download paths and stars from the old list into the new one. Both "items"
            // arrays must be sorted by id in descending order. Example: old ids [9,7,4] and new ids
            // [10,9,4] give 10 an empty path, copy the paths and stars of 9 and 4, and skip 7.
            while (idOld < oldLen && idNew < newLen) {
                oldItemId = oldArray.getJSONObject(idOld).getInt("id");
                newItemId = newArray.getJSONObject(idNew).getInt("id");
                // Skips new ids that the old list lacks. The next id is read only while still in
                // range, so the last value stays when the array runs out.
                while (newItemId > oldItemId && idNew < newLen) {
                    newArray.getJSONObject(idNew).put("local_path", "");
                    ++idNew;
                    if (idNew < newLen)
                        newItemId = newArray.getJSONObject(idNew).getInt("id");
                }
                // When the old id is larger instead, the old document is absent from the new list,
                // and only idOld advances.
                if (newItemId == oldItemId) {
                    String oldItemPath = oldArray.getJSONObject(idOld).getString("local_path");
                    newArray.getJSONObject(idNew).put("local_path", oldItemPath);
                    // optBoolean yields false when the old item has no "starred" key.
                    newArray.getJSONObject(idNew).put("starred", oldArray.getJSONObject(idOld).optBoolean("starred"));
                    ++idNew;
                }
                ++idOld;
            }
            updatedArray = newVKDocsJsonObject;
            updatedArray.put("items", newArray);
            rewriteLocalVKDocs(updatedArray);
        } catch (Exception ex) {
            ex.printStackTrace();
            updatedArray = null;
        }
        return updatedArray;
    }

    /**
     * docOwnArrayId is a position in the cached "items" array. An out-of-range index throws
     * JSONException and gives false. The whole file is read and rewritten for one change.
     */
    public static boolean updateLocalVKDocFilePath(int docOwnArrayId, String newPath) {
        boolean result = false;
        JSONObject vkJsonObj = getLocalVKDocsJSON();
        if (vkJsonObj == null)
            Log.e(TAG, "updateLocalVKDocFilePath: saved json is null");
        else {
            try {
                JSONObject itemObj = vkJsonObj.getJSONArray("items").getJSONObject(docOwnArrayId);
                itemObj.put("local_path", newPath);
                vkJsonObj.getJSONArray("items").put(docOwnArrayId, itemObj);
                rewriteLocalVKDocs(vkJsonObj);
                result = true;
            } catch (JSONException ex) {
                Log.e(TAG, "updateLocalVKDocFilePath: error saving new json");
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same read, modify and rewrite steps as updateLocalVKDocFilePath, applied to the "starred"
     * flag.
     */
    public static boolean updateLocalVKDocStarred(int docOwnArrayId, boolean star) {
        boolean result = false;
        JSONObject vkJsonObj = getLocalVKDocsJSON();
        if (vkJsonObj == null)
            Log.e(TAG, "updateLocalVKDocFilePath: saved json is null");
        else {
            try {
                JSONObject itemObj = vkJsonObj.getJSONArray("items").getJSONObject(docOwnArrayId);
                itemObj.put("starred", star);
                vkJsonObj.getJSONArray("items").put(docOwnArrayId, itemObj);
                rewriteLocalVKDocs(vkJsonObj);
                result = true;
            } catch (JSONException ex) {
                Log.e(TAG, "updateLocalVKDocFilePath: error saving new json");
                ex.printStackTrace();
            }
        }
        return result;
    }

    /*
     * Downloading and deleting files
     */

    public static long downloadFile(int docArrayId, boolean isOwnDoc, boolean showNotification, boolean isImage) {
        // docArrayId indexes the own list when isOwnDoc is set, and the subset list otherwise.
        VKApiDocument doc = isOwnDoc ? Data.getDoc(docArrayId) : Data.getSubDoc(docArrayId);
        // Slashes become underscores so a title cannot add directories. For example "a/b.txt"
        // becomes "a_b.txt", and a title of "." or ".." turns into underscores.
        String savedFileName = doc.title.replace('/', '_');
        if (savedFileName.equals(".") || savedFileName.equals(".."))
            savedFileName = savedFileName.replace('.', '_');
        Uri sourceUrl = Uri.parse(doc.url);
        String savedFilePath;

        // Other users' files with isImage set go to the app's external cache, under "images" when
        // the extension is an image type and "vk_docs" otherwise. Everything else goes to
        // "vk_docs" at the external storage root.
        if (isImage && !isOwnDoc) {
            File path = App.context.getExternalCacheDir();
            if (path != null) {
                savedFilePath = path.toString();
                savedFilePath += checkType(TYPE_IMAGE, doc) ? "/images/" : "/vk_docs/";
            } else
                savedFilePath = Environment.getExternalStorageDirectory() + "/vk_docs/";
        } else {
            savedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vk_docs/";
            Log.i(TAG, "downloadFile: " + savedFilePath);
        }
        savedFilePath += savedFileName;
        Uri saveDocUrl = Uri.fromFile(new File(savedFilePath));
        DownloadManager.Request docReq = new DownloadManager.Request(sourceUrl);
        docReq.setDestinationUri(saveDocUrl);
        if (showNotification)
            docReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        else
            docReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // The returned id is also what saveLocalFilePath later receives.
        long downloadReference = App.downloadManager.enqueue(docReq);
        downloadReferences.add(downloadReference);
        // A subset document is keyed by its negated id. For example id 123 is stored as -123.
        downloadDocIds.add(isOwnDoc ? docArrayId : -Data.docsSubsetArray.get(docArrayId).id);
        downloadProgress.add(0f);
        return downloadReference;
    }

    // Call this func after receiving download complete intent
    public static int saveLocalFilePath(long downloadRef) {
        int downloadIndex = -1;
        if (!downloadReferences.contains(downloadRef)) {
            Log.e(TAG, "saveLocalFilePath: no such download reference in queue: " + downloadRef);
            downloadIndex = -1;
        } else {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadRef);
            Cursor cursor = App.downloadManager.query(query);
            cursor.moveToFirst();

            int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int filePathColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            int status;
            String filePath;
            //.get* funcs throw lots of exceptions
            try {
                status = cursor.getInt(statusColumnIndex);
                filePath = cursor.getString(filePathColumnIndex);
            } catch (Exception ex) {
                ex.printStackTrace();
                cursor.close();
                return -1;
            }
            // file downloaded
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int downloadedFileInList = downloadReferences.indexOf(downloadRef);
                // The parallel lists share indexes, so the reference's position gives the document
                // key.
                downloadIndex = downloadDocIds.get(downloadedFileInList);
                cursor.close();
                //update json file and current docs set (document)
                if (downloadIndex > -1 && updateLocalVKDocFilePath(downloadIndex, filePath))
                    Data.setDocField(filePath, downloadIndex, Data.DOC_FIELD_LOCAL_PATH);
                else {
                    Log.i(TAG, "saveLocalFilePath: " + downloadIndex + " " + filePath);
                    // Walks the subset list for rows with id equal to the negated key, skipping
                    // the separator, message and ad positions, which hold no real document.
                    int size = Data.docsSubsetArray.size();
                    for (int i = 0; i < size; ++i)
                        if (i != Data.searchSeparatorId && i != Data.searchMessageId && i != Data.adUnitId && Data.getSubDoc(i).id == -downloadIndex)
                            Data.docsSubsetArray.get(i).local_path = filePath;
                    downloadIndex = -2;
                }
            } else {
                int errColInd = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                Log.i(TAG, "saveLocalFilePath: error: " + cursor.getInt(errColInd));
                cursor.close();
                downloadIndex = -1;
            }
        }
        return downloadIndex;
    }

    /**
     * Copies owner and document ids into queues so the caller's list can change afterwards. One
     * delete is then sent per Handler tick, 350 ms apart. new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one. An empty list sends nothing.
     */
    public static void deleteVKDocs(LinkedList<VKApiDocument> docs) {
        if (docs.size() != 0) {
            final LinkedList<Integer> ownerIds = new LinkedList<>();
            final LinkedList<Integer> docIds = new LinkedList<>();
            for (VKApiDocument doc : docs) {
                ownerIds.addLast(doc.owner_id);
                docIds.addLast(doc.id);
            }
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deleteVKDoc(ownerIds.removeFirst(), docIds.removeFirst());
                    // send the remaining delete requests one by one with a delay
                    if (ownerIds.size() > 0)
                        handler.postDelayed(this, 350);
                }
            });
        }
    }

    /**
     * Asynchronous call whose result is only logged.
     */
    public static void deleteVKDoc(int owner_id, int docId) {
        String requestStr = String.format("docs.delete?owner_id=%d&doc_id=%d", owner_id, docId);
        VKRequest vkRequest = new VKRequest(requestStr);
        vkRequest.attempts = VK_DOCS_DELETE_ATTEMPTS;
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Log.i(TAG, "onComplete: " + response.responseString);
            }
        });
    }

    /**
     * Reads owner id, doc id and access key from a subset row. The casts require those fields to
     * hold an Integer and a String.
     */
    public static void addVKDoc(int docSubArrayId) {
        int ownerId = (Integer)Data.getSubDocField(docSubArrayId, Data.DOC_FIELD_OWNER_ID);
        int docId = (Integer)Data.getSubDocField(docSubArrayId, Data.DOC_FIELD_ID);
        String accessKey = (String)Data.getSubDocField(docSubArrayId, Data.DOC_FIELD_ACCESS_KEY);
        addVKDoc(ownerId, docId, accessKey);
    }

    /**
     * The access key is appended only when non-empty, and it must be non-null. The request runs
     * asynchronously, and both outcomes are only logged.
     */
    public static void addVKDoc(int ownerId, int docId, String accessKey) {
        String requestString = String.format("docs.add?owner_id=%d&doc_id=%d", ownerId, docId);
        if (!accessKey.isEmpty())
            requestString += String.format("&access_key=%s", accessKey);
        VKRequest vkRequest = new VKRequest(requestString);
        vkRequest.attempts = VK_DOCS_ADD_ATTEMPTS;
        vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Log.i(TAG, "onComplete: " + response.json.toString());
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.i(TAG, "onError: " + error.toString());
            }
        });
    }


}
