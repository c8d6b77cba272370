/*
 * Robolectric tests of downloading and opening documents from the signed-in list, with Host's
 * DownloadService shadow playing the system download manager. Tapping a row asks for the storage
 * permission, then enqueues a request into vk_docs on external storage, and the row shows its
 * progress. On completion, the local path is saved in memory and in the local store, and the file
 * is opened with an ACTION_VIEW intent. Further tests cover a denied permission, cancelling, a
 * download that finishes while the app is gone, and opening files that are missing or have no
 * viewer.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Download (J7) and open (J8), from the list on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DownloadService.class)
public class DownloadTest extends SignedInCase {

    @Test
    public void tapDownloadsAfterPermissionShowsProgressSavesPathAndOpens() throws Exception {
        // A PDF viewer must be installed, or opening after the download would only toast that no
        // app can open the file.
        Host.viewerFor("application/pdf");
        Host.click(Host.row(activity, 0));
        // The tap asked for the permission, and granting it is what starts the download.
        Host.answerPermission(activity, true);
        List<Long> requests = Host.downloadRequests();
        assertEquals(1, requests.size());
        long id = requests.get(0);
        // The destination file is named by the document title.
        File destination = new File(Environment.getExternalStorageDirectory(), "vk_docs/Report 2026.pdf");
        assertEquals(destination.getPath(), Host.request(id).getDestination().getPath());

        // 50 of 200 bytes shows as 25 percent on the row's bar once 500 ms of main-thread time
        // have passed.
        Host.progressDownload(id, 50, 200);
        Host.pass(500);
        ContentLoadingProgressBar bar = Host.row(activity, 0).findViewById(R.id.docsListItemProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(25, bar.getProgress());

        // Completion shows exactly one snackbar, Download complete.
        assertEquals(Arrays.asList("Download complete"), Host.snackbarsDuring(activity, () -> Host.completeDownload(id)));
        assertEquals(destination.getPath(), Data.getDoc(0).local_path);
        assertEquals(destination.getPath(), Docs.getLocalVKDocs().get(0).local_path);
        // The finished download id is no longer tracked.
        assertTrue(Docs.downloadReferences.isEmpty());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(destination.getPath(), view.getData().getPath());
        // The row's downloaded mark becomes visible.
        assertEquals(View.VISIBLE, Host.row(activity, 0).findViewById(R.id.docsListItemImageDownloaded).getVisibility());
    }

    @Test
    public void deniedPermissionExplainsWithASettingsShortcut() {
        Host.click(Host.row(activity, 0));
        Host.answerPermission(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
        // The neutral button leads to the app settings screen, and no request was enqueued.
        Host.click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Host.downloadRequests().isEmpty());
    }

    @Test
    public void tappingTheIconCancelsAndARestartFinishesWhatRanWhileStopped() {
        Host.click(Host.row(activity, 1));
        Host.answerPermission(activity, true);
        long id = Host.downloadRequests().get(0);
        // Tapping the action icon on a downloading row removes its request and forgets the
        // document id.
        Host.click(Host.row(activity, 1).findViewById(R.id.docsListItemImageAction));
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.downloadRequests().isEmpty());
        assertTrue(Docs.downloadDocIds.isEmpty());

        Host.click(Host.row(activity, 2));
        long running = Host.downloadRequests().get(0);
        // The download finishes while no activity exists, so the new launch must pick up its
        // result and save the path.
        activity = host.restart(() -> Host.completeDownload(running));
        Host.waitForList(activity);
        File destination = new File(Environment.getExternalStorageDirectory(), "vk_docs/Lullaby.mp3");
        assertEquals(destination.getPath(), Data.getDoc(2).local_path);
        assertEquals(destination.getPath(), Docs.getLocalVKDocs().get(2).local_path);
        assertTrue(Docs.downloadReferences.isEmpty());
    }

    @Test
    public void openSendsViewMissingFileIsClearedAndNoAppCannotOpen() throws Exception {
        // Row 0 has a local copy but no viewer is installed, so the tap opens nothing and shows a
        // toast instead.
        File file = SelectionTest.downloaded(0);
        Host.click(Host.row(activity, 0));
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());

        Host.viewerFor("application/pdf");
        Host.click(Host.row(activity, 0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals(file.getPath(), view.getData().getPath());

        assertTrue(file.delete());
        // Once the file is gone, the tap clears the saved path in both places.
        Host.click(Host.row(activity, 0));
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertEquals("", Data.getDoc(0).local_path);
        assertEquals("", Docs.getLocalVKDocs().get(0).local_path);

        // open from selection
        SelectionTest.downloaded(1);
        Host.viewerFor("video/mp4");
        // A long press enters selection mode. The Open action opens the file and leaves selection
        // mode.
        Host.row(activity, 1).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_open);
        assertEquals("video/mp4", shadowOf(activity).getNextStartedActivity().getType());
        assertFalse(Data.selectionMode);
    }
}
