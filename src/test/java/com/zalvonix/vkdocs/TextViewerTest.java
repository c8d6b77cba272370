/*
 * Tests TextViewerActivity opened from the list. Downloads go through Host.DownloadService, so a
 * test completes them by hand. Storage permission is granted before each test; the last test
 * revokes it again to see the request. The tests cover switching the decoding, the text size, text
 * colour and background that carry into a new viewer, a long text loaded in parts without the
 * scroll moving, and a document opened as raw text, including an empty file.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The text viewer (J14) opened from the list on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DownloadService.class)
public class TextViewerTest extends SignedInCase {

    @Before
    public void grant() {
        grantStorage();
    }

    /** Picks the swatch at row, column in the colour dialog and confirms; returns its colour. */
    static int pickColour(TextViewerActivity viewer, int menuItem, int row, int column) {
        shadowOf(viewer).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The colour picker's child at row is itself a ViewGroup whose child at column is one
        // swatch; the swatch keeps its colour as an Integer tag, read after confirming.
        View swatch = ((ViewGroup) ((ViewGroup) Host.find(dialog.getWindow().getDecorView(),
                view -> view instanceof ColorPickerView)).getChildAt(row)).getChildAt(column);
        Host.click(swatch);
        Host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return (Integer) swatch.getTag();
    }

    static void chooseItem(TextViewerActivity viewer, int menuItem, int item) {
        shadowOf(viewer).clickMenuItem(menuItem);
        // item is the index in the dialog's list, as the menus below use it.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        Host.idle();
    }

    @Test
    public void textViewerDownloadsShowsTheTextAndKeepsSizeColoursAndEncoding() {
        int letter = Host.position(activity, "Letter from grandma.txt");
        Host.click(Host.row(activity, letter));
        TextViewerActivity viewer = host.open(activity);
        // The spinner shows until the download is completed below.
        assertEquals(View.VISIBLE, viewer.progressBar.getVisibility());
        Host.completeDownload(Host.downloadRequests().get(0));
        // Each poll advances time by 250 so the reading work can finish.
        Host.waitFor("the text", () -> {
            Host.pass(250);
            return viewer.mainTextView.getText().length() > 0;
        });
        assertEquals(View.GONE, viewer.progressBar.getVisibility());
        // The default decoding puts U+FFFD, the replacement character, in place of bytes it cannot
        // map, so the Cyrillic file shows them until another encoding is picked.
        assertTrue(viewer.mainTextView.getText().toString().contains("\uFFFD"));

        chooseItem(viewer, R.id.action_encoding, 0);
        Host.waitFor("the text in Windows-1251", () -> viewer.mainTextView.getText().toString().startsWith("Дорогая Анна!"));
        // Size item 7 is 20 sp. getTextSize reports pixels, so the check below multiplies 20 by
        // scaledDensity, giving 30 px at 1.5.
        chooseItem(viewer, R.id.action_format_size, 7);
        int text = pickColour(viewer, R.id.action_format_color, 4, 7);
        int background = pickColour(viewer, R.id.action_background_color, 8, 0);
        assertNotEquals(text, background);
        assertEquals(text, viewer.mainTextView.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) viewer.rootLayout.getBackground()).getColor());

        // A new activity built from the same intent must read the chosen encoding, size and
        // colours back from storage.
        TextViewerActivity again = org.robolectric.Robolectric.buildActivity(TextViewerActivity.class, viewer.getIntent()).setup().get();
        Host.waitFor("the text", () -> again.mainTextView.getText().length() > 0);
        assertTrue(again.mainTextView.getText().toString().startsWith("Дорогая Анна!"));
        assertEquals(20f * again.getResources().getDisplayMetrics().scaledDensity, again.mainTextView.getTextSize(), 0.01f);
        assertEquals(text, again.mainTextView.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) again.rootLayout.getBackground()).getColor());
    }

    @Test
    public void textOpensAtItsFirstLineAndStaysWhereScrolledWhilePartsAreAppended() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int line = 1; line <= 300; line++) {
            text.append(String.format("Garden line %03d: the beans climb the fence, the tomatoes redden, the pumpkins swell and the bees hum over the late clover.\n", line));
        }
        java.io.File file = SelectionTest.downloaded(Host.position(activity, "Shopping list.txt"));
        // The text is written straight into the document's local file, so no download step is
        // needed.
        java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        // a finger opens it, so the screen is in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Host.click(Host.row(activity, Host.position(activity, "Shopping list.txt")));
        TextViewerActivity viewer = host.open(activity);
        Host.waitFor("the first part", () -> viewer.mainTextView.getText().length() > 0);
        Host.pass(200);
        // The expected number of parts is the whole-part quotient plus one: a text 2.5 parts long
        // expects 3.
        assertEquals(text.length() / viewer.TEXT_PART_LENGTH + 1, viewer.textParts.size());
        // More than one part is appended before the first check, so the check below tests a text
        // that has already grown.
        assertTrue(viewer.lastVisiblePartId > 1);
        // the renderer's pre-draw brings a focused text view's cursor into view
        viewer.mainTextView.onPreDraw();
        // After the pre-draw has moved the cursor into view, the scroll must still be 0, at the
        // first line.
        assertEquals(0, viewer.scrollView.getScrollY());
        assertTrue(viewer.mainTextView.getText().toString().startsWith("Garden line 001:"));
        // dispatchOnScrollChanged is hidden, so reflection is used to notify scroll listeners as a
        // drawn frame would.
        java.lang.reflect.Method scrolled = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);

        // another encoding is chosen, and the user scrolls down while the text is read again
        java.util.List<Runnable> reading = new java.util.ArrayList<>();
        // The re-read is held in the list, then run after the executor is reset; its results reach
        // the screen only as the looper passes, so the scroll lands while the text is being read
        // again.
        ShadowPausedAsyncTask.overrideExecutor(reading::add);
        chooseItem(viewer, R.id.action_encoding, 0);
        ShadowPausedAsyncTask.reset();
        reading.forEach(Runnable::run);
        viewer.scrollView.scrollTo(0, viewer.mainTextView.getHeight() - viewer.scrollView.getHeight());
        scrolled.invoke(viewer.scrollView.getViewTreeObserver());
        Host.pass(200);
        assertTrue(viewer.mainTextView.getText().toString().startsWith("Garden line 001:"));
        assertTrue(text.toString().startsWith(viewer.mainTextView.getText().toString()));
        // Each pass scrolls to the bottom to pull in the next part, for at most 20 passes, until
        // the full text is shown.
        for (int scroll = 0; scroll < 20 && viewer.mainTextView.getText().length() < text.length(); scroll++) {
            int y = viewer.mainTextView.getHeight() - viewer.scrollView.getHeight();
            viewer.scrollView.scrollTo(0, y);
            // the renderer tells scroll listeners when it draws the scrolled frame
            scrolled.invoke(viewer.scrollView.getViewTreeObserver());
            Host.pass(50);
            viewer.mainTextView.onPreDraw();
            // Appending a part must not move the scroll position the user left.
            assertEquals(y, viewer.scrollView.getScrollY());
        }
        assertEquals(text.toString(), viewer.mainTextView.getText().toString());
    }

    @Test
    public void openAsTextFromSelectionAsksForStorageThenShowsTheFile() throws Exception {
        // Permission is revoked first so that the storage request appears, and the next step
        // answers it with a grant.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.row(activity, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_open_text);
        Host.answerPermission(activity, true);
        TextViewerActivity viewer = host.open(activity);
        assertEquals("Report 2026.pdf", String.valueOf(((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getTitle()));
        Host.completeDownload(Host.downloadRequests().get(0));
        Host.waitFor("the text", () -> {
            Host.pass(250);
            // A PDF opened as text shows its raw header bytes.
            return viewer.mainTextView.getText().toString().startsWith("%PDF-1.1");
        });

        // an empty file shows no text and no load spinner
        host.back();
        // Row 1's local file is made here, and the open below shows it as the empty file.
        SelectionTest.downloaded(1);
        Host.row(activity, 1).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_open_text);
        TextViewerActivity empty = host.open(activity);
        // isShown covers both a hidden spinner and a hidden parent.
        Host.waitFor("the load spinner to go", () -> !empty.findViewById(R.id.textViewerTextLoadProgressBar).isShown());
        assertEquals(0, empty.mainTextView.getText().length());
    }
}
