/*
 * Drives MainActivity through selection, swipes and uploads, and checks the screen together with
 * the saved document list and the docs.get count. Selection starts with a long press and grows
 * with clicks. Menu actions then star, unstar, copy the URL or delete, and a delete only takes
 * effect once 4000 ms have passed without Undo. Swiping a row shares or deletes it, and uploads go
 * through FileChooserActivity, whose result is handed back to the activity by hand. downloaded is
 * also used by RulesTest.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/** Selection (J9), swipe (J10) and upload (J11), from MainActivity on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest extends SignedInCase {

    /** Marks the document at position as downloaded, as a finished download leaves it. */
    static File downloaded(int position) throws Exception {
        // Creates an empty file named after the title in the app's external files folder. The path
        // goes into both the in-memory document and the saved list, so both sides see a local
        // copy.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Data.getDoc(position).title);
        file.createNewFile();
        Data.setDocField(file.getPath(), position, Data.DOC_FIELD_LOCAL_PATH);
        Docs.updateLocalVKDocFilePath(position, file.getPath());
        return file;
    }

    boolean starIcon(int position) {
        // Reads the star from the row's view, so it checks what is on screen rather than the
        // model.
        return Host.row(activity, position).findViewById(R.id.docsListItemImageStarred).getVisibility() == View.VISIBLE;
    }

    @Test
    public void selectionStarsUnstarsCopiesAndBackLeaves() {
        // A long press enters selection: the toolbar shows the count and turns gray, and each
        // click adds a row to the count.
        Host.row(activity, 0).performLongClick();
        Host.pass(500);
        assertTrue(Data.selectionMode);
        assertEquals("1", Host.toolbarTitle(activity));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(ContextCompat.getColor(activity, R.color.toolbar_gray), ((ColorDrawable) toolbar.getBackground()).getColor());
        Host.click(Host.row(activity, 1));
        assertEquals("2", Host.toolbarTitle(activity));

        // Starring ends selection and marks exactly the chosen rows. The saved list is updated
        // too, so the refresh that follows keeps both stars.
        shadowOf(activity).clickMenuItem(R.id.action_mark_starred);
        assertFalse(Data.selectionMode);
        assertTrue(starIcon(0) && starIcon(1) && !starIcon(2));
        assertTrue(Docs.getLocalVKDocs().get(1).starred);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Host.waitForList(activity);
        assertTrue(starIcon(0) && starIcon(1));

        Host.row(activity, 0).performLongClick();
        Host.pass(500);
        // With only a starred row selected, mark-starred is hidden and the unstar action is used.
        assertFalse(activity.menu.findItem(R.id.action_mark_starred).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_remove_mark_starred);
        assertTrue(!starIcon(0) && starIcon(1));
        assertFalse(Docs.getLocalVKDocs().get(0).starred);

        Host.row(activity, 2).performLongClick();
        Host.pass(500);
        // Copy URL puts the document's url on the clipboard and leaves selection.
        shadowOf(activity).clickMenuItem(R.id.action_copy_url);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Data.getDoc(2).url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(Data.selectionMode);

        Host.row(activity, 3).performLongClick();
        Host.pass(500);
        // Back leaves selection and restores the drawer title in place of the count.
        activity.onBackPressed();
        Host.pass(500);
        assertFalse(Data.selectionMode);
        assertEquals("All documents", Host.toolbarTitle(activity));
    }

    @Test
    public void starsSurviveAReloadThatFindsTheListChanged() {
        Host.row(activity, 0).performLongClick();
        Host.click(Host.row(activity, 1));
        shadowOf(activity).clickMenuItem(R.id.action_mark_starred);
        // A document is added on the server, so the refresh finds 11 instead of 10. The stars set
        // before it must survive, and drawer position 3 then lists exactly the two starred
        // documents.
        Host.api("docs.add?owner_id=2&doc_id=201&access_key=a1b2c3");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Host.waitFor("the added document", () -> Data.docsArray.size() == 11);
        Host.drawer(activity, 3);
        assertEquals(Arrays.asList("Report 2026.pdf", "Holiday.mp4"), Host.titles(activity));
    }

    @Test
    public void searchingWhileADeletionWaitsForUndoShowsTheResultsThenUndoesOrDeletes() {
        // Row 4's deletion is still open to undo while the search runs, so the results leave out
        // Short stories.epub; Undo brings it back as the first result.
        Host.row(activity, 4).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Host.pass(500);
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("stories", false);
        Host.waitFor("the answer", () -> !Data.searchingNewDocs);
        assertEquals(Arrays.asList(null, null, "Cooking stories.epub"), Host.titles(activity));
        Host.click(Host.find(activity.getWindow().getDecorView(), "Undo"));
        Host.waitFor("the answer", () -> !Data.searchingNewDocs);
        assertEquals(Arrays.asList("Short stories.epub", null, null, "Cooking stories.epub"), Host.titles(activity));

        // Deleting the first result and letting 4000 ms pass sends the delete, leaving 9 saved
        // documents.
        Host.row(activity, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Host.pass(4000);
        Host.waitFor("docs.delete", () -> Host.count("docs.get") == 9);
        assertEquals(9, Docs.getLocalVKDocs().size());
        activity.searchView.setQuery("", false);
    }

    @Test
    public void deleteUndoesThenDeletesOnVkAndAsksForDownloadedFiles() throws Exception {
        // Rows 0 and 9 are deleted together, leaving 8 rows and a plural snackbar; Undo restores
        // both at their old positions.
        Host.row(activity, 0).performLongClick();
        Host.click(Host.row(activity, 9));
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        Host.pass(500);
        assertEquals(8, DocsListFragment.adapter.getItemCount());
        assertEquals("Documents deleted", Host.snackbar(activity));
        Host.click(Host.find(activity.getWindow().getDecorView(), "Undo"));
        assertEquals(10, DocsListFragment.adapter.getItemCount());
        assertEquals("Report 2026.pdf", Host.title(Host.row(activity, 0)));
        assertEquals("Shopping list.txt", Host.title(Host.row(activity, 9)));

        Host.row(activity, 9).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Without Undo, after 4000 ms the delete reaches the server and the saved list drops to 9.
        Host.pass(4000);
        Host.waitFor("docs.delete", () -> Host.count("docs.get") == 9);
        assertEquals(9, Docs.getLocalVKDocs().size());
        assertFalse(Host.titles(activity).contains("Shopping list.txt"));

        // a downloaded document asks: from the phone only
        File file = downloaded(1);
        Host.row(activity, 1).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // A downloaded document asks before deleting. The phone-only choice deletes the file and
        // clears its path in both places, while the docs.get count stays at 9.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.delete_choose_docs_single)),
                Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        Host.pass(4000);
        assertFalse(file.exists());
        assertEquals("", Data.getDoc(1).local_path);
        assertEquals("", Docs.getLocalVKDocs().get(1).local_path);
        assertEquals(9, Host.count("docs.get"));
    }

    @Test
    public void swipeEndSharesAndSwipeStartDeletes() throws Exception {
        View row = Host.row(activity, 2);
        // Dragging right from x 20 to 310 opens SendActivity with that row's index in sub_doc_ids
        // and deletes nothing.
        Host.drag(activity.docsListFragment.docsListView, 20, row.getY() + 30, 310, row.getY() + 30);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(2, share.getIntArrayExtra("sub_doc_ids")[0]);
        assertEquals(10, DocsListFragment.adapter.getItemCount());

        downloaded(3);
        row = Host.row(activity, 3);
        // Dragging left on a downloaded row asks first; cancelling keeps all 10 rows and leaves
        // the selection empty.
        Host.drag(activity.docsListFragment.docsListView, 310, row.getY() + 30, 10, row.getY() + 30);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.cancel();
        Host.idle();
        assertEquals(10, DocsListFragment.adapter.getItemCount());
        assertTrue(Data.selectedIds.isEmpty());

        row = Host.row(activity, 4);
        // Dragging left on a row without a download deletes it at once, with the singular
        // snackbar, and the delete reaches the server after 4000 ms.
        Host.drag(activity.docsListFragment.docsListView, 310, row.getY() + 30, 10, row.getY() + 30);
        Host.pass(500);
        assertEquals(9, DocsListFragment.adapter.getItemCount());
        assertEquals("Document deleted", Host.snackbar(activity));
        Host.pass(4000);
        Host.waitFor("docs.delete", () -> Host.count("docs.get") == 9);
    }

    static File file(String path, String text) throws Exception {
        // Writes text to a file under external storage, creating any missing parent folders first.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void uploadChosenFilesAddsThemOnTopAndAFailureRemovesTheRow() throws Exception {
        file("Documents/notes one.txt", "first");
        file("Documents/notes two.txt", "second");
        file("photo.txt", "third");
        Host.click(activity.docsListFragment.fab);
        // The request intent is kept so the chooser's result can be delivered to it later.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        FileChooserActivity chooser = Host.startedActivity(activity);
        assertEquals("Documents", ((android.widget.TextView) chooser.recyclerView.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.fileChooserItemName)).getText().toString());
        // Opening Documents and pressing back restores the chooser's own title.
        Host.click(chooser.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        Host.pass(100);
        assertEquals("Documents", String.valueOf(chooser.toolbar.getTitle()));
        chooser.onBackPressed();
        Host.pass(100);
        assertEquals("Choose a file", String.valueOf(chooser.toolbar.getTitle()));
        Host.click(chooser.recyclerView.findViewHolderForAdapterPosition(0).itemView);
        Host.pass(100);
        // A long press and a click select both notes, and the title shows the count 2.
        chooser.recyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Host.pass(500);
        Host.click(chooser.recyclerView.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("2", String.valueOf(chooser.toolbar.getTitle()));
        shadowOf(chooser).clickMenuItem(R.id.action_select);
        assertTrue(chooser.isFinishing());

        // Both files are uploaded and appear newest first, notes two above notes one, on screen
        // and in the saved list, for 12 documents in all.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Host.waitFor("the uploads", () -> !Docs.uploadingDoc && Host.count("docs.get") == 12);
        assertEquals(12, Host.count("docs.get"));
        assertEquals(Arrays.asList("notes two.txt", "notes one.txt"), Host.titles(activity).subList(0, 2));
        assertEquals("notes two.txt", Docs.getLocalVKDocs().get(0).title);
        assertEquals(12, Docs.getLocalVKDocs().size());

        // With the host stopped, the server is out of reach, so the upload of photo.txt that
        // follows fails.
        host.stop();
        Host.click(activity.docsListFragment.fab);
        request = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File(Environment.getExternalStorageDirectory(), "photo.txt").getPath()));
        // The path is handed in directly under file_paths, without going through the chooser.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("file_paths", paths));
        // + is refused while the upload runs
        while (!Docs.uploadingDoc) {
            Thread.sleep(5);
        }
        // the earlier uploads' snackbars step aside for it first
        assertEquals(Arrays.asList("Wait for the upload to finish"), Host.snackbarsDuring(activity, () -> {
            Host.click(activity.docsListFragment.fab);
            Host.pass(500);
        }));
        // No chooser is started while an upload is running.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failure shows Upload failed, and the row for photo.txt is gone, leaving 12.
        Host.waitFor("the failed upload", () -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()) && !Docs.uploadingDoc);
        assertEquals(12, DocsListFragment.adapter.getItemCount());
        assertFalse(Host.titles(activity).contains("photo.txt"));

        // with VK still out of reach, a pull keeps the list as it is
        Host.row(activity, 0);
        // A pull refresh runs to its end, and the 12 rows stay as they were.
        Host.pull(activity.docsListFragment.swipeRefreshLayout);
        Host.waitFor("the refresh", () -> !activity.docsListFragment.swipeRefreshLayout.isRefreshing());
        assertEquals(12, DocsListFragment.adapter.getItemCount());
    }
}
