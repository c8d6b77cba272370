/*
 * Shows the app's settings screen from R.xml.preferences and wires three entries to confirmation
 * dialogs: logout, clearing the Glide image cache, and clearing the external cache directory.
 * Cache sizes in megabytes are measured once when the screen is built and again after each clear,
 * and are shown both in the summaries and in the dialog text. Logout is reported to the host
 * activity, which must implement OnFragmentInteractionListener or attaching fails. Static getters
 * give the rest of the app read access to stored settings through a shared SharedPreferences,
 * which setPreferences must set before any getter is called.
 */
package com.zalvonix.vkdocs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.io.File;

public class SettingsFragment extends PreferenceFragment {

    private OnFragmentInteractionListener mListener;

    /**
     * These keys must match the preference keys in the XML so the getters read the values the
     * screen writes.
     */
    private static final String SP_UPDATE_ON_START = "settings_update_on_start";
    private static final String SP_HIGHLIGHT_DOWNLOAD = "settings_highlight_download";
    private static final String SP_AUTO_OPEN = "settings_auto_open";

    private static final String SP_FRIENDS_BY_NAME = "settings_friends_by_name";

    private static final String SP_FILE_OPEN_IMAGES = "settings_file_open_images";
    private static final String SP_FILE_OPEN_BOOKS = "settings_file_open_books";
    private static final String SP_FILE_OPEN_TEXT = "settings_file_open_text";

    /**
     * Static and shared by all getters; it stays null until setPreferences runs, so calling a
     * getter earlier throws NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Each directory and its last measured size in megabytes are kept as a pair; the dialogs show
     * the stored size instead of measuring it again.
     */
    private File cacheImagesDir;
    private float cacheImagesSize;

    private File cacheFilesDir;
    private float cacheFilesSize;

    public interface OnFragmentInteractionListener {
        void onLogoutClick();
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference hierarchy must be loaded before setItems, because findPreference only
        // finds keys that are already inflated.
        addPreferencesFromResource(R.xml.preferences);

        setItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base view is made opaque white so it does not show through to whatever lies
        // underneath.
        if (view != null)
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        return view;
    }

    /**
     * The Context overload is called on API 23 and later, and the Activity overload below covers
     * older versions; both check the host the same way.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) { // API < 23
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so a detached fragment keeps no reference to its former host.
        mListener = null;
    }

    /**
     * The click only opens a confirmation dialog; logout runs only when the positive button is
     * pressed.
     */
    Preference.OnPreferenceClickListener vkLogoutListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.dialog_logout_title);
            builder.setMessage(R.string.dialog_logout_message);
            builder.setPositiveButton(R.string.settings_vk_logout,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The app logs out first and then tells the host, so the host reacts
                            // to a state that is already logged out.
                            App.vkLogout();
                            mListener.onLogoutClick();
                        }
                    });
            builder.setNegativeButton(R.string.action_cancel, null);

            builder.show();
            return false;
        }
    };

    /**
     * Shows the stored size in the confirmation text and clears the Glide photo cache only if the
     * user agrees.
     */
    Preference.OnPreferenceClickListener cacheImagesListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Uses the size measured in setItems when the screen was built, or after the last clear.
            String message = String.format(getString(R.string.dialog_cache_images_message), cacheImagesSize);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.settings_cache_images);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_clear,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.clearDirectory(cacheImagesDir);

                            // Measured again after clearing so the summary and the next dialog
                            // show what is left on disk.
                            cacheImagesSize = App.getDirectorySizeMB(cacheImagesDir);
                            findPreference("settings_cache_images").setSummary(
                                    String.format(getString(R.string.settings_cache_images_summary), cacheImagesSize));
                        }
                    });
            builder.setNegativeButton(R.string.action_cancel, null);

            builder.show();
            return false;
        }
    };

    /**
     * Same flow as the image cache, applied to the external cache directory and its own summary
     * key.
     */
    Preference.OnPreferenceClickListener cacheFilesListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String message = String.format(getString(R.string.dialog_cache_files_message), cacheFilesSize);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.settings_cache_files);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.action_clear,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The directory is emptied, then measured again, so the summary and
                            // the next dialog show the remaining size rather than zero.
                            App.clearDirectory(cacheFilesDir);

                            cacheFilesSize = App.getDirectorySizeMB(cacheFilesDir);
                            findPreference("settings_cache_files").setSummary(
                                    String.format(getString(R.string.settings_cache_files_summary), cacheFilesSize));
                        }
                    });
            builder.setNegativeButton(R.string.action_cancel, null);

            builder.show();
            return false;
        }
    };

    /**
     * Connects each clickable entry to its listener and writes the first size summaries; it relies
     * on the keys settings_vk_logout, settings_cache_images and settings_cache_files being present
     * in the XML.
     */
    private void setItems() {
        Preference logout = findPreference("settings_vk_logout");
        Preference cacheImages = findPreference("settings_cache_images");
        Preference cacheFiles = findPreference("settings_cache_files");

        logout.setOnPreferenceClickListener(vkLogoutListener);
        cacheImages.setOnPreferenceClickListener(cacheImagesListener);
        cacheFiles.setOnPreferenceClickListener(cacheFilesListener);

        // Glide's own photo cache directory is measured here, so the size covers images that Glide
        // has cached on disk.
        cacheImagesDir = Glide.getPhotoCacheDir(App.context);
        cacheImagesSize = App.getDirectorySizeMB(cacheImagesDir);
        cacheImages.setSummary(
                String.format(getString(R.string.settings_cache_images_summary), cacheImagesSize));

        // getExternalCacheDir is null when external storage is unavailable, and that null is
        // passed on to the size and clear helpers.
        cacheFilesDir = App.context.getExternalCacheDir();
        cacheFilesSize = App.getDirectorySizeMB(cacheFilesDir);
        cacheFiles.setSummary(
                String.format(getString(R.string.settings_cache_files_summary), cacheFilesSize));
    }

    /**
     * Must run once, with any Context, before any of the static getters below; each later call
     * replaces the shared instance.
     */
    public static void setPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every setting defaults to true when it has never been saved, except the friends-by-name
     * setting, which defaults to false.
     */
    public static boolean getUpdateOnStart() {
        return preferences.getBoolean(SP_UPDATE_ON_START, true);
    }

    public static boolean getHighlightDownload() {
        return preferences.getBoolean(SP_HIGHLIGHT_DOWNLOAD, true);
    }

    public static boolean getAutoOpen() {
        return preferences.getBoolean(SP_AUTO_OPEN, true);
    }

    public static boolean getFileOpenImages() {
        return preferences.getBoolean(SP_FILE_OPEN_IMAGES, true);
    }

    public static boolean getFileOpenBooks() {
        return preferences.getBoolean(SP_FILE_OPEN_BOOKS, true);
    }

    public static boolean getFileOpenText() {
        return preferences.getBoolean(SP_FILE_OPEN_TEXT, true);
    }

    public static boolean getFriendsByName() {
        return preferences.getBoolean(SP_FRIENDS_BY_NAME, false);
    }
}
