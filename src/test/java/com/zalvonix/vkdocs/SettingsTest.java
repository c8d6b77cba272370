/*
 * Tests the settings screen reached from drawer entry 14 and the About screen from entry 15. The
 * first test plants files of known size in Glide's photo cache and in the external cache's images
 * folder, then checks their MB summaries and clears both through confirmation dialogs. It then
 * flips two switches and follows their effect into the list and the send screen. The other tests
 * cover logging out, which must survive a restart, and About pushed over a filtered list, which
 * back returns to.
 */
package com.zalvonix.vkdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Settings (J16) and About (J17), from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SignedInCase {

    SettingsFragment settings() {
        Host.drawer(activity, 14);
        // The fragment is looked up by its tag string; if the drawer did not add it, the cast of
        // null returns null and the caller's first use throws.
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag(activity.getString(R.string.tag_fragment_settings));
    }

    /** Taps the preference with key on the settings screen. */
    static void tap(SettingsFragment settings, String key) {
        // Every adapter item is cast to Preference, so the screen must list only preferences.
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // performItemClick with a freshly built row view is what a tap on that row does,
                // and the idle that follows lets any dialog it opens be shown.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        // An unknown key fails the test with the key as its message.
        throw new AssertionError(key);
    }

    static File megabytes(File directory, String name, int count) throws Exception {
        // The mkdirs result is ignored, so an existing directory is fine.
        directory.mkdirs();
        File file = new File(directory, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of count MiB without writing data; the long factors keep the
            // product from overflowing int. For example, count 2 gives 2097152 bytes, shown as
            // "2.00 MB".
            out.setLength(count * 1024L * 1024L);
        }
        return file;
    }

    @Test
    public void settingsStoreWhatTheAppReadsClearCachesAndBackKeepsTheCachedList() throws Exception {
        File image = megabytes(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "photo", 1);
        File files = RuntimeEnvironment.getApplication().getExternalCacheDir();
        megabytes(new File(files, "images"), "cached.png", 2);
        SettingsFragment settings = settings();
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("Settings", Host.toolbarTitle(activity));
        assertFalse(activity.menu.findItem(R.id.action_refresh).isVisible());
        // Only the start of the images summary is checked, while the files summary must be exactly
        // "2.00 MB".
        assertTrue(settings.findPreference("settings_cache_images").getSummary().toString().startsWith("1.0"));
        assertEquals("2.00 MB", settings.findPreference("settings_cache_files").getSummary().toString());

        tap(settings, "settings_cache_images");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Clear the images cache (1.0"));
        Host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming deletes the planted file, and the summary is recomputed straight away to
        // "0.00 MB".
        assertFalse(image.exists());
        assertEquals("0.00 MB", settings.findPreference("settings_cache_images").getSummary().toString());
        tap(settings, "settings_cache_files");
        Host.click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("0.00 MB", settings.findPreference("settings_cache_files").getSummary().toString());
        // Clearing the files cache empties the images folder but keeps the directory itself.
        assertTrue(new File(files, "images").isDirectory());

        // Each tap toggles a switch, and the static getters read back what the app uses.
        tap(settings, "settings_friends_by_name");
        tap(settings, "settings_file_open_images");
        assertTrue(SettingsFragment.getFriendsByName());
        assertFalse(SettingsFragment.getFileOpenImages());

        // A document is added on the server while settings are open, so the list seen after back
        // shows whether it was fetched again.
        Host.api("docs.add?owner_id=2&doc_id=201&access_key=a1b2c3");
        activity.onBackPressed();
        Host.pass(500);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("All documents", Host.toolbarTitle(activity));
        Host.waitForList(activity);
        // The count stays at the 10 seen after sign-in in StartTest, so going back keeps the
        // cached list rather than loading the added document.
        assertEquals(10, DocsListFragment.adapter.getItemCount());

        // the images switch: an image is now downloaded, not shown in the viewer
        SignedInCase.grantStorage();
        // With viewer opening off, tapping an image starts no activity and queues one download
        // instead.
        Host.click(Host.row(activity, Host.position(activity, "Cat.png")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, Docs.downloadReferences.size());
        // the friends switch: friends come by name
        Host.row(activity, 0).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        SendActivity send = host.open(activity);
        Host.waitFor("the friends", () -> "Send to".equals(String.valueOf(send.getSupportActionBar().getTitle())));
        // With the by-name switch on, the same five friends come sorted alphabetically.
        assertEquals(Arrays.asList("Boris Ivanov", "Daria Kuznetsova", "Egor Petrov", "Gleb Orlov", "Vera Smirnova"),
                SendTest.names(send.friendsFragment.recyclerView));
    }

    @Test
    public void logOutClearsTheSessionAndShowsWelcomeAgainAfterARestart() {
        SettingsFragment settings = settings();
        tap(settings, "settings_vk_logout");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Log out", shadowOf(dialog).getTitle().toString());
        // Confirming logs out, and the pause lets the welcome screen replace the list.
        Host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Host.pass(500);
        assertNotNull(activity.findViewById(R.id.welcomeLoginButton));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertNull(App.vkToken);
        assertEquals("", App.getUserName());
        // Logging out clears the stored list of documents along with the token and the name.
        assertNull(Docs.getLocalVKDocsJSON());

        // The restart shows that the cleared session was also cleared from storage.
        activity = host.restart();
        assertEquals("", App.getUserName());
        assertNotNull(activity.findViewById(R.id.welcomeLoginButton));
    }

    @Test
    public void aboutShowsNameAndVersionAndBackReturnsToTheList() {
        // Entry 8 switches the list to the "Text" filter, which back must return to after About.
        Host.drawer(activity, 8);
        Host.drawer(activity, 15);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("About", Host.toolbarTitle(activity));
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "Version 1.0"));
        assertNotNull(Host.find(activity.getWindow().getDecorView(), "VK Docs"));
        activity.onBackPressed();
        Host.pass(500);
        Host.waitForList(activity);
        assertEquals("Text", Host.toolbarTitle(activity));
        // Only the two text documents remain after back, so the filter survived the About screen.
        assertEquals(Arrays.asList("Letter from grandma.txt", "Shopping list.txt"), Host.titles(activity));
    }
}
