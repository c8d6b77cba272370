/*
 * Robolectric tests of MainActivity's documents list, signed in against a local API server holding
 * ten documents. They cover a refresh that keeps a downloaded file's saved path, the toast on an
 * offline pull-to-refresh, drawer type filters that survive a restart, the extension filter
 * dialog, and a search that mixes own matches with paged VK results. Shared state lives in static
 * fields of Data, Docs and DocsListFragment, which the tests read directly.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The documents list's jobs, from MainActivity on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class DocsListTest extends SignedInCase {

    @Test
    public void refreshKeepsSavedPathsAndPullOfflineSaysNoConnection() throws Exception {
        // a path saved by an earlier download
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
        // The file must exist. Its path is saved both in memory and in the local store, as a
        // finished download would save it.
        file.createNewFile();
        Data.setDocField(file.getPath(), 0, Data.DOC_FIELD_LOCAL_PATH);
        Docs.updateLocalVKDocFilePath(0, file.getPath());
        // another device adds a document
        Host.api("docs.add?owner_id=2&doc_id=201&access_key=a1b2c3");

        // Only this refresh can bring in the document that was added through the API behind the
        // app's back.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Ten documents plus the added one. The new document sorts first, which pushes Report
        // 2026.pdf from index 0 to index 1.
        Host.waitFor("the added document", () -> Data.docsArray.size() == 11);
        List<String> titles = Host.titles(activity);
        assertEquals("Mountains.png", titles.get(0));
        assertEquals("Report 2026.pdf", titles.get(1));
        // The refresh reloads the documents but keeps the saved path on the same document at its
        // new index.
        assertEquals(file.getPath(), Data.getDoc(1).local_path);
        assertEquals(file.getPath(), Docs.getLocalVKDocs().get(1).local_path);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the pull should stop at the connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Scrolls to the top so the pull gesture reaches the refresh layout.
        Host.row(activity, 0);
        Host.pull(activity.docsListFragment.swipeRefreshLayout);
        Host.waitFor("the no-connection toast", () -> "No connection".equals(ShadowToast.getTextOfLatestToast()));
        // The list is left as it was, still with eleven documents.
        assertEquals(11, Host.titles(activity).size());
    }

    @Test
    public void drawerTypesNarrowTheListAndTheChoiceIsKept() {
        // Each row holds a drawer position, the expected toolbar title and the expected titles.
        // Text is chosen again last, so the restart must restore that choice.
        Object[][] rows = {
                {6, "Images", Arrays.asList("Dancing.gif", "Cat.png", "Sunset.png")},
                {7, "GIFs", Arrays.asList("Dancing.gif")},
                {8, "Text", Arrays.asList("Letter from grandma.txt", "Shopping list.txt")},
                {9, "Books", Arrays.asList("Short stories.epub")},
                {10, "Archives", Arrays.asList("Project backup.zip")},
                {11, "Music", Arrays.asList("Lullaby.mp3")},
                {12, "Video", Arrays.asList("Holiday.mp4")},
                {8, "Text", Arrays.asList("Letter from grandma.txt", "Shopping list.txt")},
        };
        for (Object[] row : rows) {
            Host.drawer(activity, (Integer) row[0]);
            assertEquals(row[2], Host.titles(activity));
            assertEquals(row[1], Host.toolbarTitle(activity));
        }
        // Restart clears the static list state and recreates App, so the Text choice must come
        // back from persisted state.
        activity = host.restart();
        Host.waitForList(activity);
        assertEquals("Text", Host.toolbarTitle(activity));
        assertEquals(Arrays.asList("Letter from grandma.txt", "Shopping list.txt"), Host.titles(activity));
    }

    @Test
    public void extensionFilterShowsTheCheckedExtensions() {
        // Drawer position 4 opens the extension dialog instead of filtering.
        Host.drawer(activity, 4);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // Extensions are shown uppercase and sorted alphabetically.
        assertEquals(Arrays.asList("EPUB", "GIF", "MP3", "MP4", "PDF", "PNG", "TXT", "ZIP"), items);
        shadowOf(dialog).clickOnItem(items.indexOf("PNG"));
        shadowOf(dialog).clickOnItem(items.indexOf("ZIP"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Only the PNG and ZIP files remain, in list order: the zip first, then the two PNGs.
        assertEquals(Arrays.asList("Project backup.zip", "Cat.png", "Sunset.png"), Host.titles(activity));

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        boolean[] checked = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // Each row's view is built before its checked state is read.
            dialog.getListView().getAdapter().getView(i, null, dialog.getListView());
            checked[i] = dialog.getListView().isItemChecked(i);
        }
        // Reopening the dialog keeps the choice, because indexes 5 and 7 are PNG and ZIP in the
        // sorted list.
        assertTrue(Arrays.equals(new boolean[]{false, false, false, false, false, true, false, true}, checked));
    }

    @Test
    public void searchInFilterWithNoExtensionsKeepsTheLoadedList() {
        // Confirming with nothing checked leaves the filter active but with no extensions.
        Host.drawer(activity, 4);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("sunset", false);
        // Search results come from a background request, and searchingNewDocs turns false when it
        // is done.
        Host.waitFor("the answer", () -> !Data.searchingNewDocs);
        assertEquals("Sunset.png", Host.titles(activity).get(0));
        activity.searchView.setQuery("", false);
        // Clearing the query restores all ten documents rather than the empty filter's result, and
        // docsArray was not shrunk by the search.
        assertEquals(10, Host.titles(activity).size());
        assertEquals(10, Data.docsArray.size());
    }

    @Test
    public void searchShowsOwnMatchesThenPagesOfVkResultsAndAdds() {
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("lecture", false);
        Host.waitFor("the first page", () -> !Data.searchingNewDocs);
        // separator, ad row, 25 results, loading row
        assertEquals(28, DocsListFragment.adapter.getItemCount());
        // There are no own matches for "lecture", so the separator is row 0, the ad is row 1 and
        // the first VK result is row 2. The loading row is row 27.
        assertEquals(0, Data.searchSeparatorId);
        assertTrue(Host.find(Host.row(activity, 1), "Ad") != null);
        assertEquals("Lecture notes on Java.txt", Host.title(Host.row(activity, 2)));
        assertEquals(27, Data.searchMessageId);

        // scrolling near the end loads the next page
        Host.row(activity, 27);
        // The second page replaces the loading row, so searchMessageId becomes -1 and the list
        // grows from 28 to 33 rows, the last of them a document.
        Host.waitFor("the second page", () -> !Data.searchingNewDocs && Data.searchMessageId == -1);
        List<String> titles = Host.titles(activity);
        assertEquals(33, titles.size());
        assertEquals("Lecture 30.pdf", titles.get(32));

        View row = Host.row(activity, 2);
        // The action icon on a VK result adds it to the user's documents, and the API's docs.get
        // count rises from ten to eleven.
        Host.click(row.findViewById(R.id.docsListItemImageAction));
        Host.waitFor("the added document", () -> Host.count("docs.get") == 11);
        assertEquals("Added to your documents", Host.snackbar(activity));
        // docsAdded records the list positions that have already been added.
        assertTrue(Data.docsAdded.contains(2));

        activity.searchView.setQuery("cat sunset", false);
        Host.waitFor("the answer", () -> !Data.searchingNewDocs);
        // Two own matches, then three rows without a title: the separator, the ad and the message
        // row.
        assertEquals(Arrays.asList("Cat.png", "Sunset.png", null, null, null), Host.titles(activity));
        Host.pass(1000);
        // Row 4, the message row, reads Nothing found once the VK search comes back empty.
        assertEquals(4, Data.searchMessageId);
        assertEquals("Nothing found", Data.searchMessageText);

        // Stopping the server makes the next search fail, and the message row shows the error.
        host.stop();
        activity.searchView.setQuery("book", false);
        Host.waitFor("the error", () -> "No connection".equals(Data.searchMessageText));
        View message = Host.row(activity, Data.searchMessageId);
        assertEquals("No connection", ((android.widget.TextView) message.findViewById(R.id.docsListItemSearchMessageTextView)).getText().toString());
    }
}
