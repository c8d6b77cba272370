package com.zalvonix.vkdocs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vkstub.VKApiServer;

/**
 * Plays the host's parts for the tests and the start: the VK API stand-in on loopback, the user's
 * taps, the answers Android gives to started activities, and the system download service.
 */
public class Host {

    public final VKApiServer server;
    public ActivityController<MainActivity> controller;

    public Host() throws Exception {
        server = new VKApiServer(new File("stubs/server"), 0);
        System.setProperty("vk.api.url", server.baseUrl());
    }

    public void stop() {
        server.stop();
    }

    /** The process ends: an activity left open above the list goes, and its download polls report their last. */
    public static void end() {
        if (started != null && !started.get().isDestroyed()) {
            started.pause().stop().destroy();
            waitFor("the polls' last reports", 600);
        }
        started = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, running what falls due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread for millis of real time, as background threads report. */
    public static void waitFor(String what, long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(what, () -> System.currentTimeMillis() > end);
    }

    /** Runs the main thread, with real time for background threads, until condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        idle();
    }

    /** Starts the app as the launcher does: the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    public MainActivity launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = (ActivityController<MainActivity>) (ActivityController<?>) Robolectric.buildActivity(
                classOf(intent), intent).setup();
        return controller.get();
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Ends the activity and the process, then starts the app again. */
    public MainActivity restart() {
        return restart(() -> { });
    }

    /** As restart, with whileGone run between the end of the process and the new start. */
    public MainActivity restart(Runnable whileGone) {
        controller.pause().stop().destroy();
        Data.docsArray = null;
        Data.docsSubsetArray = null;
        DocsListFragment.adapter = null;
        whileGone.run();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        return launch();
    }

    /** Android's answer to the storage permission request the activity made. */
    public static void answerPermission(MainActivity activity, boolean grant) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(request.requestCode, new String[]{permission},
                new int[]{grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** Installs an app that takes ACTION_VIEW for mimeType. */
    public static void viewerFor(String mimeType) {
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        try {
            filter.addDataType(mimeType);
        } catch (android.content.IntentFilter.MalformedMimeTypeException ex) {
            throw new AssertionError(ex);
        }
        filter.addDataScheme("file");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    /** Opens what MainActivity started, stopping MainActivity below it as Android does. */
    public <T extends Activity> T open(MainActivity activity) {
        controller.pause().stop();
        return startedActivity(activity);
    }

    /** Back to MainActivity from the activity open started above it. */
    public void back() {
        started.pause().stop().destroy();
        controller.restart().resume();
        idle();
    }

    /** Launches, taps sign-in, allows it and waits for the list. */
    public MainActivity signIn() {
        MainActivity activity = launch();
        activity.findViewById(R.id.welcomeLoginButton).performClick();
        answerSignIn(activity, "Allow");
        waitForList(activity);
        return activity;
    }

    /** Plays the sign-in screen MainActivity started: taps button, hands its result back. */
    public void answerSignIn(MainActivity activity, String button) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        VKServiceActivity signIn = Robolectric.buildActivity(VKServiceActivity.class, request.intent).setup().get();
        click(find(signIn.getWindow().getDecorView(), button));
        waitFor("the sign-in screen to finish", signIn::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        idle();
    }

    public static void waitForList(MainActivity activity) {
        waitFor("the documents list", () -> activity.docsListFragment != null
                && activity.docsListFragment.swipeRefreshLayout != null
                && !activity.docsListFragment.swipeRefreshLayout.isRefreshing()
                && DocsListFragment.adapter != null && DocsListFragment.adapter.getItemCount() > 0);
    }

    /** Builds and starts the activity that from asked for last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startedActivity(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        started = Robolectric.buildActivity(classOf(intent), intent).setup();
        return (T) started.get();
    }

    /** The controller of the activity startedActivity built last. */
    static ActivityController<? extends Activity> started;

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Calls the API stand-in with the app's current token, as another client of the account. */
    public static org.json.JSONObject api(String request) {
        final org.json.JSONObject[] answer = new org.json.JSONObject[1];
        new com.vk.sdk.api.VKRequest(request).executeSyncWithListener(new com.vk.sdk.api.VKRequest.VKRequestListener() {
            @Override
            public void onComplete(com.vk.sdk.api.VKResponse response) {
                answer[0] = response.json;
            }

            @Override
            public void onError(com.vk.sdk.api.VKError error) {
                throw new AssertionError(error.toString());
            }
        });
        return answer[0];
    }

    /** The count the API answers for method. */
    public static int count(String method) {
        return api(method).optJSONObject("response").optInt("count");
    }

    /** The user's finger: down at (x, y), moved in ten steps to (toX, toY), lifted. */
    public static void drag(View view, float x, float y, float toX, float toY) {
        drag(view, x, y, toX, toY, 10);
    }

    /** The user's finger: down at (x, y), moved in steps, 10 ms apart, to (toX, toY), lifted. */
    public static void drag(View view, float x, float y, float toX, float toY, int steps) {
        long start = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= steps; step++) {
            pass(10);
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + (toX - x) * step / steps, y + (toY - y) * step / steps, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, toX, toY, 0));
        pass(1000);
    }

    /**
     * Pulls the list down to refresh. Robolectric runs the spinner's view animation without
     * calling View.onAnimationEnd, where SwipeRefreshLayout starts the refresh, so that end is
     * played here as the renderer would.
     */
    public static void pull(android.support.v4.widget.SwipeRefreshLayout layout) {
        drag(layout, 100, 10, 100, 400);
        try {
            java.lang.reflect.Field circle = layout.getClass().getDeclaredField("mCircleView");
            circle.setAccessible(true);
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(circle.get(layout));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        idle();
    }

    /** Taps the drawer's row at position. */
    public static void drawer(MainActivity activity, int position) {
        android.widget.ListView drawer = activity.findViewById(R.id.drawerItemsList);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        pass(500);
    }

    public static String toolbarTitle(Activity activity) {
        return String.valueOf(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** The text of the snackbar shown last, or null. */
    public static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** Texts of the snackbars that appear in the list's screen while action runs. */
    public static List<String> snackbarsDuring(MainActivity activity, Runnable action) {
        final List<String> texts = new ArrayList<>();
        ((ViewGroup) activity.docsListFragment.rootView).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                View text = child.findViewById(android.support.design.R.id.snackbar_text);
                if (text != null) {
                    texts.add(((TextView) text).getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        action.run();
        ((ViewGroup) activity.docsListFragment.rootView).setOnHierarchyChangeListener(null);
        return texts;
    }

    /** The view showing text, searched depth first. */
    public static View find(View root, String text) {
        return find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /** The first view under root, root included, that matches, searched depth first. */
    public static View find(View root, java.util.function.Predicate<View> matches) {
        if (matches.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list's row at position, scrolled into view and laid out. */
    public static View row(MainActivity activity, int position) {
        RecyclerView list = activity.docsListFragment.docsListView;
        list.scrollToPosition(position);
        pass(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String title(View row) {
        return ((TextView) row.findViewById(R.id.docsListItemTitle)).getText().toString();
    }

    /** The titles the list shows, top to bottom; separator, ad and message rows as null. */
    public static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < DocsListFragment.adapter.getItemCount(); i++) {
            View row = row(activity, i);
            View main = row.findViewById(R.id.docsListItemMainLayout);
            titles.add(main != null && main.getVisibility() == View.VISIBLE ? title(row) : null);
        }
        return titles;
    }

    /** The list position of the document titled title. */
    public static int position(MainActivity activity, String title) {
        int position = titles(activity).indexOf(title);
        if (position < 0) {
            throw new AssertionError(title + " is not in the list");
        }
        return position;
    }

    // ---------------------------------------------------------------- system download service

    /**
     * Plays the system download service: Robolectric's DownloadManager keeps the requests; this
     * shadow answers COLUMN_LOCAL_FILENAME with the destination's path, and the byte counts read
     * as ints, as the real service does.
     */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager {

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    if (column == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return Uri.parse(super.getString(getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    }
                    return super.getString(column);
                }

                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column)
                            : (int) super.getLong(column);
                }
            };
        }
    }

    /**
     * Plays the WebView's renderer, which Robolectric lacks: each page load reports its client
     * callbacks, and a loaded page has a content height.
     */
    @Implements(android.webkit.WebView.class)
    public static class RenderedWebView extends org.robolectric.shadows.ShadowWebView {

        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected int getContentHeight() {
            return 3000;
        }
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE));
    }

    /** Ids of the requests the app has enqueued and not removed. */
    public static List<Long> downloadRequests() {
        List<Long> ids = new ArrayList<>();
        for (long id = 0; ids.size() < downloads().getRequestCount() && id < 10000; id++) {
            if (downloads().getRequest(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads().getRequest(id));
    }

    /** Fetches the request's URI into its destination and reports it done, with the broadcast. */
    public static File completeDownload(long id) {
        ShadowDownloadManager.ShadowRequest request = request(id);
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        long size = 0;
        try (InputStream in = new URL(request.getUri().toString()).openStream();
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                size += read;
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        request.setTotalSize(size);
        request.setBytesSoFar(size);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        return destination;
    }

    /** Reports part of a download as fetched. */
    public static void progressDownload(long id, long soFar, long total) {
        request(id).setBytesSoFar(soFar);
        request(id).setTotalSize(total);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
    }
}
