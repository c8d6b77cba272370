/*
 * Robolectric tests of the book reader activity, which is opened by tapping an EPUB row in the
 * signed-in documents list. Host's shadows play the download service and the WebView renderer.
 * Each test finds the book's row, taps it and opens the started activity. The first test completes
 * the download, pages through the book, bookmarks a page and turns the device; the second corrupts
 * the local file before opening it. Helpers read the toolbar title as current/total, wait until
 * the current page's item has loaded, and open the dialog behind a menu item.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The book reader (J15) opened from the list on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DownloadService.class, Host.RenderedWebView.class})
public class BookReaderTest extends SignedInCase {

    // Runs before each test, so the storage permission is already granted when a book row is
    // tapped.
    @Before
    public void grant() {
        grantStorage();
    }

    // The toolbar shows the position as current/total, for example 1/3 on the first of three
    // pages.
    static String title(BookReaderActivity reader) {
        return String.valueOf(reader.toolbar.getTitle());
    }

    static void waitForBook(BookReaderActivity reader) {
        // Polls in real time until the adapter exists and the global item for the current page is
        // filled in; Host.waitFor fails after 20 seconds.
        Host.waitFor("the book", () -> {
            Host.pass(100);
            return reader.pagerAdapter != null && App.bookReaderItems.get(reader.viewPager.getCurrentItem()) != null;
        });
        // Gives the main thread extra time after the item appears, so queued page-load work runs
        // before the assertions.
        Host.pass(600);
    }

    static AlertDialog menuDialog(BookReaderActivity reader, int item) {
        // Idles after the click so the dialog the item builds is shown and becomes the latest
        // dialog.
        shadowOf(reader).clickMenuItem(item);
        Host.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void bookIsDownloadedReadPagedBookmarkedAndReopenedAtTheLastPlace() throws Exception {
        // The position is taken from the visible titles; Host.position fails if the book is not
        // listed.
        int book = Host.position(activity, "Short stories.epub");
        Host.click(Host.row(activity, book));
        BookReaderActivity reader = host.open(activity);
        // The book's request is the only one enqueued. Completing it fetches the file and sends
        // the completion broadcast.
        Host.completeDownload(Host.downloadRequests().get(0));
        waitForBook(reader);
        // Window focus is delivered by hand, here and again after each configuration change,
        // before the title is read.
        reader.onWindowFocusChanged(true);
        assertEquals("1/3", title(reader));
        assertEquals("Short Stories", reader.titleTextView.getText().toString());
        // The EPUB is unpacked under books_cache in the external cache dir, in a folder named by
        // the book title, so chapter two is on disk even while page one is shown.
        File unpacked = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "books_cache/Short Stories/OEBPS/Text/ch2.xhtml");
        assertTrue(new String(Files.readAllBytes(unpacked.toPath()), "UTF-8").contains("The Orchard"));
        assertTrue(shadowOf(App.bookReaderItems.get(0).webView).getLastLoadedUrl().endsWith("OEBPS/Text/ch1.xhtml"));

        // Three forward steps from page 1 end on 3/3: two reach the last page and the third does
        // not go past it.
        shadowOf(reader).clickMenuItem(R.id.action_book_forward);
        shadowOf(reader).clickMenuItem(R.id.action_book_forward);
        shadowOf(reader).clickMenuItem(R.id.action_book_forward);
        Host.pass(100);
        assertEquals("3/3", title(reader));
        // a link out of the book opens in its page and leaves the reader where it is
        App.bookReaderItems.get(2).webView.loadUrl("https://example.org/");
        Host.pass(100);
        assertEquals("3/3", title(reader));
        shadowOf(reader).clickMenuItem(R.id.action_book_back);
        Host.pass(100);
        assertEquals("2/3", title(reader));
        // The go-to dialog lists the pages, so item 0 is page 1 and item 2 below is page 3.
        shadowOf(menuDialog(reader, R.id.action_book_go_to)).clickOnItem(0);
        Host.pass(100);
        assertEquals("1/3", title(reader));

        // a named bookmark on page 3, a third down
        shadowOf(menuDialog(reader, R.id.action_book_go_to)).clickOnItem(2);
        Host.pass(100);
        // A scroll of 1000 out of the 3000 content height the renderer shadow reports is the
        // "third down" that the bookmark records.
        App.bookReaderItems.get(2).webView.setScrollY(1000);
        AlertDialog add = menuDialog(reader, R.id.action_book_bookmark_add);
        ((EditText) add.findViewById(R.id.bookmarkAddDialogEditText)).setText("The rails");
        Host.click(add.getButton(AlertDialog.BUTTON_POSITIVE));
        // After adding, the menu shows the remove action for the current page.
        assertTrue(reader.menu.findItem(R.id.action_book_bookmark_remove).isVisible());

        shadowOf(menuDialog(reader, R.id.action_book_go_to)).clickOnItem(0);
        Host.pass(100);
        AlertDialog list = menuDialog(reader, R.id.action_book_bookmarks);
        // The bookmarks dialog lists names only. Tapping one jumps to its page and restores its
        // scroll.
        assertEquals(Arrays.asList("The rails"), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(0);
        // Waits longer than a plain page move before checking that the scroll of 1000 was
        // restored.
        Host.pass(500);
        assertEquals("3/3", title(reader));
        assertEquals(1000, App.bookReaderItems.get(2).getScrollY());

        // the device turns: the bookmark made upright is removed lying down
        RuntimeEnvironment.setQualifiers("+land");
        Host.started.configurationChange().visible();
        reader = (BookReaderActivity) Host.started.get();
        Host.pass(100);
        reader.onWindowFocusChanged(true);
        AlertDialog remove = menuDialog(reader, R.id.action_book_bookmark_remove);
        // The remove dialog is titled with the bookmark's name, which shows the bookmark survived
        // the configuration change.
        assertEquals("The rails", shadowOf(remove).getTitle().toString());
        Host.click(remove.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(reader.bookmarksList.get(2).isEmpty());
        // Bookmarks are stored in preferences under a key built from the book title, as JSON with
        // an items array, which is now empty.
        assertTrue(App.preferences.getString("bookmarks_Short Stories", "").contains("\"items\":[]"));
        host.back();
        // and turns back while the cached book is still being read
        List<Runnable> reading = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the rotation below happens while the
        // cached book is still being read.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        Host.click(Host.row(activity, book));
        host.open(activity);
        RuntimeEnvironment.setQualifiers("+port");
        Host.started.configurationChange().visible();
        // Runs the queued reads only after the new portrait activity exists, so their results must
        // reach the reopened reader.
        reading.forEach(Runnable::run);
        BookReaderActivity reopened = (BookReaderActivity) Host.started.get();
        waitForBook(reopened);
        // With no message shown, page index 2 and a scroll of 1000, the reader has reopened at the
        // last place.
        assertFalse(reopened.findViewById(R.id.bookReaderMessageTextView).isShown());
        assertEquals(2, reopened.viewPager.getCurrentItem());
        assertEquals(1000, App.bookReaderItems.get(2).getScrollY());
    }

    @Test
    public void aBrokenBookCannotBeOpened() throws Exception {
        int book = Host.position(activity, "Short stories.epub");
        File broken = SelectionTest.downloaded(book);
        // Starts from the server's copy of the book and flips 100 bytes, 600 to 699, with a fixed
        // XOR mask so the file no longer reads as a book.
        byte[] bytes = Files.readAllBytes(new File("stubs/server/files/stories.epub").toPath());
        for (int i = 600; i < 700; i++) {
            bytes[i] ^= 0x5a;
        }
        // Overwrites the local copy that SelectionTest.downloaded made, so opening reads this file
        // without a download.
        Files.write(broken.toPath(), bytes);
        Host.click(Host.row(activity, book));
        BookReaderActivity reader = host.open(activity);
        TextView message = reader.findViewById(R.id.bookReaderMessageTextView);
        // The failure shows up as a visible message view rather than as an exception.
        Host.waitFor("the message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("Cannot open the book", message.getText().toString());
    }
}
