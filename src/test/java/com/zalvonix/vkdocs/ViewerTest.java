/*
 * Tests ImageViewerActivity opened from the list. Opening an image pages through the image
 * documents with a titled "n/total" counter and shows download progress. The first test covers
 * pinch zoom, which is reset by a page change, the overlay tap, copying the URL, sharing to
 * SendActivity, and opening the right file after the device turns. A second test checks how a pan
 * on a zoomed picture is shared with the pager, and a third opens a search result and adds it to
 * the user's documents.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The image viewer (J13) opened from the list on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DownloadService.class)
public class ViewerTest extends SignedInCase {

    @Before
    public void grant() {
        grantStorage();
    }

    static void pinch(View view, float spread) {
        // Both fingers start 100 px either side of the centre and each moves out by spread/10 per
        // step for 10 steps. For example, spread 150 ends them 500 px apart.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        coords[0].x = cx - 100;
        coords[0].y = cy;
        coords[1].x = cx + 100;
        coords[1].y = cy;
        // The first down event carries one pointer, so only coords[0] is read.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger's index 1 is packed into the action bits, as the platform encodes
        // pointer-down events.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int step = 1; step <= 10; step++) {
            // A 16 ms pass between moves spaces them like frames.
            Host.pass(16);
            coords[0].x = cx - 100 - spread * step / 10;
            coords[1].x = cx + 100 + spread * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, then the first with ACTION_UP, which ends the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Host.idle();
    }

    @Test
    public void imageViewerDownloadsShowsZoomsPagesAndShares() {
        int sunset = Host.position(activity, "Sunset.png");
        Host.click(Host.row(activity, sunset));
        ImageViewerActivity viewer = host.open(activity);
        // Sunset opens as the third of three images.
        assertEquals("3/3", String.valueOf(ImageViewerActivity.toolbar.getTitle()));
        assertEquals("Sunset.png", ImageViewerActivity.imageTitle.getText().toString());
        ImageViewerFragment page = viewer.pagerAdapter.getFragment(2);
        // downloadDocIds and downloadReferences are parallel lists, so the index of the document's
        // position finds its download id.
        long id = Docs.downloadReferences.get(Docs.downloadDocIds.indexOf(sunset));
        // 210 of 420 bytes is half, which the donut shows as 50.
        Host.progressDownload(id, 210, 420);
        Host.waitFor("the donut progress", () -> page.getView().findViewById(R.id.imageViewerProgressBar) != null
                && ((com.github.lzyzsd.circleprogress.DonutProgress) page.getView().findViewById(R.id.imageViewerProgressBar)).getProgress() == 50);
        Host.completeDownload(id);
        Host.waitFor("the picture", () -> page.imageView.getDrawable() != null
                && page.getView().findViewById(R.id.imageViewerProgressBar).getVisibility() == View.GONE);
        // Completing the download records a local path for the document.
        assertFalse(Data.getDoc(sunset).local_path.isEmpty());

        int fitted = page.imageView.getScaledWidth();
        pinch(page.imageView, 150);
        assertTrue(page.imageView.getScaledWidth() > fitted);
        viewer.viewPager.setCurrentItem(1, false);
        Host.idle();
        // Leaving the page resets the zoom to the fitted width.
        assertEquals(fitted, page.imageView.getScaledWidth());
        assertEquals("2/3", String.valueOf(ImageViewerActivity.toolbar.getTitle()));
        assertEquals("Cat.png", ImageViewerActivity.imageTitle.getText().toString());

        ImageViewerFragment cat = viewer.pagerAdapter.getFragment(1);
        Host.click(cat.imageView);
        Host.pass(500);
        // A tap on the picture hides the overlay, and after the fade the toolbar alpha is 0.
        assertFalse(ImageViewerActivity.overlayVisible);
        assertEquals(0f, ImageViewerActivity.toolbar.getAlpha(), 0.01f);

        shadowOf(viewer).clickMenuItem(R.id.action_copy_url);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied URL is the one stored for the shown page's document.
        assertEquals(Data.getSubDoc(viewer.docIds.get(1)).url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), share.getComponent().getClassName());
        // Share passes the shown document's id as the first of "sub_doc_ids".
        assertEquals(viewer.docIds.get(1).intValue(), share.getIntArrayExtra("sub_doc_ids")[0]);

        // the device turns, and Open still opens the picture shown
        viewer.viewPager.setCurrentItem(2, false);
        // Turning to landscape recreates the activity, and the page shown before the turn must
        // still be the one opened.
        RuntimeEnvironment.setQualifiers("+land");
        Host.started.configurationChange().visible();
        ImageViewerActivity turned = (ImageViewerActivity) Host.started.get();
        Host.viewerFor("image/png");
        shadowOf(turned).clickMenuItem(R.id.action_open);
        Intent open = shadowOf(turned).getNextStartedActivity();
        // Open hands over the downloaded Sunset file, the page shown before turning.
        assertEquals(Data.getDoc(sunset).local_path, open.getData().getPath());
    }

    /**
     * Drags the pager as a finger does, 6 px a step so that the first step stays within the touch
     * slop, then draws the frames its settling scroll asks for.
     */
    static void swipe(android.support.v4.view.ViewPager pager, float x, float toX) {
        // The step count is the distance over 6, rounded: 100 to 160 takes 10 steps, and 20 to 300
        // takes 47.
        Host.drag(pager, x, 200, toX, 200, Math.round(Math.abs(toX - x) / 6));
        // 60 frames of 16 ms let the pager's settling scroll run to its end.
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            Host.pass(16);
        }
    }

    @Test
    public void aZoomedPictureAtItsEdgeSwipesOnAndOnlyATapTogglesTheOverlay() {
        Host.click(Host.row(activity, Host.position(activity, "Sunset.png")));
        ImageViewerActivity viewer = host.open(activity);
        ImageViewerFragment page = viewer.pagerAdapter.getFragment(2);
        Host.completeDownload(Host.downloadRequests().get(0));
        Host.waitFor("the picture", () -> page.imageView.getDrawable() != null);
        float fittedX = page.imageView.getImageX();
        int fitted = page.imageView.getScaledWidth();
        pinch(page.imageView, 150);
        // The pinch zooms the picture past 1.25 times the view's width, so it can be panned.
        assertTrue(page.imageView.getScaledWidth() > 1.25f * page.imageView.getWidth());
        assertTrue(ImageViewerActivity.overlayVisible);

        // a pan short of the picture's left edge moves the picture only
        swipe(viewer.viewPager, 100, 160);
        assertEquals(2, viewer.viewPager.getCurrentItem());
        assertTrue(ImageViewerActivity.overlayVisible);
        // one that goes on past the edge hands the rest of the drag to the pager
        swipe(viewer.viewPager, 20, 300);
        assertEquals("2/3", String.valueOf(ImageViewerActivity.toolbar.getTitle()));
        assertTrue(ImageViewerActivity.overlayVisible);

        swipe(viewer.viewPager, 300, 20);
        assertEquals("3/3", String.valueOf(ImageViewerActivity.toolbar.getTitle()));
        // Returning to the page shows the picture at its fitted width and position again.
        assertEquals(fitted, page.imageView.getScaledWidth());
        assertEquals(fittedX, page.imageView.getImageX(), 0f);
        // a finger that stays put is a tap
        Host.drag(viewer.viewPager, 160, 200, 160, 200);
        assertFalse(ImageViewerActivity.overlayVisible);
    }

    @Test
    public void aSearchResultOpensInTheViewerAndIsAdded() {
        activity.menu.findItem(R.id.action_search).expandActionView();
        activity.searchView.setQuery("n", false);
        Host.waitFor("the results", () -> !Data.searchingNewDocs);
        int mountains = Host.position(activity, "Mountains.png");
        Host.click(Host.row(activity, mountains));
        ImageViewerActivity viewer = host.open(activity);
        assertEquals("Mountains.png", ImageViewerActivity.imageTitle.getText().toString());
        Host.completeDownload(Host.downloadRequests().get(0));
        ImageViewerFragment page = viewer.pagerAdapter.getFragment(viewer.viewPager.getCurrentItem());
        Host.waitFor("the picture", () -> page.imageView.getDrawable() != null
                && page.getView().findViewById(R.id.imageViewerProgressBar).getVisibility() == View.GONE);
        // A search result is downloaded into the images cache folder.
        assertTrue(Data.getSubDoc(mountains).local_path.contains("/images/"));

        assertTrue(viewer.menuAdd.isVisible());
        shadowOf(viewer).clickMenuItem(R.id.action_add);
        assertTrue(viewer.menuAdded.isVisible());
        // The wait ends when Host.count reports 11 for docs.get, one more than the list held.
        Host.waitFor("the added document", () -> Host.count("docs.get") == 11);

        // on the user's own picture neither shows, also when the menu is drawn again
        viewer.viewPager.setCurrentItem(0, false);
        // Redrawing the menu checks that Add and Added stay hidden on the user's own picture.
        viewer.invalidateOptionsMenu();
        Host.idle();
        assertFalse(viewer.menuAdd.isVisible());
        assertFalse(viewer.menuAdded.isVisible());
    }
}
