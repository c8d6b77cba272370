/*
 * Sets up process-wide static state when the application starts and serves static helpers to the
 * rest of the app. onCreate fills the static context, preference store, shared editor, download
 * manager and saved VK token, so every static helper here depends on onCreate having run first.
 * setComponents restores pending downloads from a JSON string in preferences into three parallel
 * lists in Docs, which must stay index-aligned. Other helpers store and read user info and
 * document type, open files in external apps, size or empty directories, and build colour
 * animations that callers start themselves.
 */
package com.zalvonix.vkdocs;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

  private static final String
      SP_VK_ACCESS_TOKEN = "vk_access_token",
      SP_USER_FIRST_NAME = "vk_first_name",
      SP_USER_LAST_NAME = "vk_last_name",
      SP_USER_PHOTO_URL = "vk_photo_url",
      SP_DOC_TYPE = "doc_type";

  static final int TOOLBAR_ANIMATION_DURATION = 200;

  static final int
      PERMISSION_WRITE_EXTERNAL = 1,
      PERMISSION_WRITE_EXTERNAL_OPEN_AS_TEXT = 2;

  static Context context;
  static SharedPreferences preferences;
  static SharedPreferences.Editor editor;
  static DownloadManager downloadManager;
  static String TAG = "vkapi";
  static VKAccessToken vkToken;
  static HashMap<Integer, BookReaderFragment> bookReaderItems;

  /**
   * Reacts only to a null new token, clearing the static token; a non-null new token is not stored
   * here.
   */
  VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {

    @Override
    public void onVKAccessTokenChanged(@Nullable VKAccessToken oldToken,
        @Nullable VKAccessToken newToken) {
      if (newToken == null) {
        setVkAccessToken(null);
      }
    }
  };

  @Override
  public void onCreate() {

    super.onCreate();

    context = this;

    // The tracker is started before VKSdk.initialize, and the saved token is then read from shared
    // preferences under SP_VK_ACCESS_TOKEN.
    vkAccessTokenTracker.startTracking();
    VKSdk.initialize(this);
    vkToken = VKAccessToken.tokenFromSharedPreferences(context, SP_VK_ACCESS_TOKEN);

    setComponents();
  }

  private void setComponents() {

    preferences = getSharedPreferences("com.zalvonix.vkdocs.sharedpreferences",
        Context.MODE_PRIVATE);
    // One editor is created here and shared through App.editor by every writer in this class, each
    // of which ends with apply().
    editor = preferences.edit();
    editor.apply();

    SettingsFragment.setPreferences(this);
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

    Docs.downloadReferences = new ArrayList<>();
    Docs.downloadDocIds = new ArrayList<>();
    Docs.downloadProgress = new ArrayList<>();
    // The stored value is expected as {"count": n, "references": [...], "ids": [...]}. For count 2
    // the loop appends two references, two doc ids and two progress values of 0f. An unset key
    // yields "", which fails to parse and leaves the lists empty. A failure partway through the
    // loop keeps the entries added before it.
    String downloadsString = preferences.getString(Docs.SP_DOWNLOAD_REFERENCES, "");
    try {
      JSONObject downloads = new JSONObject(downloadsString);
      int count = downloads.getInt("count");
      for (int i = 0; i < count; i++) {
        Docs.downloadReferences.add(
            downloads.getJSONArray("references").getLong(i));
        Docs.downloadDocIds.add(
            downloads.getJSONArray("ids").getInt(i));
        Docs.downloadProgress.add(0f);
      }
    } catch (JSONException ex) {
      Log.e(TAG, "setComponents: cannot get downloads array");
      Log.e(TAG, "setComponents: error parsing json");
      ex.printStackTrace();
    }

    // This defaults to TYPE_ALL when unset, which includes after vkLogout removes the key.
    Data.showDocType = preferences.getInt(SP_DOC_TYPE, Docs.TYPE_ALL);
  }

/* --- VK-related methods ------------------------------------------------- */

  public static void setVkAccessToken(VKAccessToken token) {
    vkToken = token;
    if (token != null) {
      token.saveTokenToSharedPreferences(context, SP_VK_ACCESS_TOKEN);
    }
  }

  /**
   * Returns "" when the first name is empty, which is the state vkLogout leaves. Otherwise it
   * joins both names with a space, so "Ann" and "" give "Ann ".
   */
  public static String getUserName() {
    String userFirstName = preferences.getString(SP_USER_FIRST_NAME, "");
    String userLastName = preferences.getString(SP_USER_LAST_NAME, "");
    if (userFirstName.isEmpty()) {
      return "";
    }
    return String.format("%s %s", userFirstName, userLastName);
  }

  public static String getUserPhotoUrl() {
    return preferences.getString(SP_USER_PHOTO_URL, "");
  }

  public static void setUserInfo(String firstName, String lastName, String photoUrl) {
    App.editor.putString(SP_USER_FIRST_NAME, firstName);
    App.editor.putString(SP_USER_LAST_NAME, lastName);
    App.editor.putString(SP_USER_PHOTO_URL, photoUrl);
    App.editor.apply();
  }

/* --- Non-related to activity methods ------------------------------------ */

  public static int getStatusBarHeight() {

    int result = 0;
    int resourceId = context.getResources()
        .getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }

    return result;
  }

  /**
   * Returns true only when an active network reports itself available or connected and a DNS
   * lookup of api.vk.com succeeds. Any exception during the lookup is logged and gives false.
   */
  public static boolean isInternetAvailable() {

    boolean available = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null && (networkInfo.isAvailable() || networkInfo
          .isConnected())) {
        try {
          InetAddress ipAddress = InetAddress.getByName("api.vk.com");
          if (!ipAddress.toString().equals("")) {
            available = true;
          }
        } catch (Exception e) {
          Log.e(App.TAG, "Error checking connection: " + e.toString());
        }
      }
    }
    return available;
  }

  public static void updateDocType() {
    App.editor.putInt(SP_DOC_TYPE, Data.showDocType);
    App.editor.apply();
  }

  /**
   * The Boolean has three outcomes: null when the file does not exist, true when an activity was
   * found and started, and false when no installed app handles the view intent.
   */
  public static Boolean openFile(Context context, File file, String fileExtension) {
    if (!file.exists()) {
      return null;
    }

    Uri uri = Uri.fromFile(file);
    // The MIME type comes from the extension alone, and an unknown extension gives a null type on
    // the intent.
    String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, extension);
    // NEW_TASK lets the call start an activity from a non-activity context such as App.context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    PackageManager packageManager = context.getPackageManager();
    if (intent.resolveActivity(packageManager) != null) {
      context.startActivity(intent);
      return true;
    }

    return false;
  }

  /**
   * Name and photo are set to "" rather than removed, so getUserName and getUserPhotoUrl return ""
   * afterwards. The token key is removed from the default preferences, not from the store opened
   * in setComponents.
   */
  public static void vkLogout() {

    Docs.deleteLocalVKDocs();
    App.editor.putString(SP_USER_FIRST_NAME, "");
    App.editor.putString(SP_USER_LAST_NAME, "");
    App.editor.putString(SP_USER_PHOTO_URL, "");
    App.editor.remove(SP_DOC_TYPE);
    App.editor.apply();

    vkToken = null;
    SharedPreferences appPreferences = android.preference.PreferenceManager
        .getDefaultSharedPreferences(App.context);
    SharedPreferences.Editor prefsEditor = appPreferences.edit();
    prefsEditor.remove(SP_VK_ACCESS_TOKEN);
    prefsEditor.apply();
    VKSdk.logout();
  }

  /**
   * Divides by 1024 twice, so 5,242,880 bytes gives 5.0.
   */
  public static float getDirectorySizeMB(File directory) {
    long bytes = getDirectorySize(directory);

    // Converting bytes into MBs
    return bytes / 1024f / 1024f;
  }

  /**
   * Recurses through subdirectories and sums only file lengths, so a directory itself adds
   * nothing; a null argument counts as 0.
   */
  public static long getDirectorySize(File directory) {

    long dirSize = 0;

    if (directory == null) {
      return 0;
    }

    if (directory.isDirectory()) {
      for (File file : directory.listFiles()) {
        dirSize += getDirectorySize(file);
      }
    } else {
      dirSize = directory.length();
    }

    return dirSize;
  }

  /**
   * Deletes files at every depth but leaves all directories, including this one, in place.
   */
  public static void clearDirectory(File directory) {

    if (directory == null) {
      return;
    }

    if (directory.isDirectory()) {
      for (File file : directory.listFiles()) {
        clearDirectory(file);
      }
    } else {
      boolean res = directory.delete();
      Log.i(TAG, "clearDirectory: " + res + " " + directory.getAbsolutePath());
    }
  }

/* --- Animations --------------------------------------------------------- */

  public static ValueAnimator getToolbarAnimation(Context context, final Toolbar toolbar,
      int resFrom, int resTo) {

    // The resource ids are resolved to colours once, and ArgbEvaluator blends between them on each
    // frame, where the listener sets the toolbar background.
    final ValueAnimator toolbarAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
        ContextCompat.getColor(context, resFrom),
        ContextCompat.getColor(context, resTo));
    toolbarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        toolbar.setBackgroundColor((Integer) toolbarAnim.getAnimatedValue());
      }
    });
    toolbarAnim.setDuration(TOOLBAR_ANIMATION_DURATION);
    toolbarAnim.setInterpolator(new LinearOutSlowInInterpolator());

    return toolbarAnim;
  }

  public static ValueAnimator getStatusBarAnimation(final Activity activity,
      int resFrom, int resTo) {

    final ValueAnimator statusBarAnim = ValueAnimator.ofObject(new ArgbEvaluator(),
        ContextCompat.getColor(context, resFrom),
        ContextCompat.getColor(context, resTo));
    statusBarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Below Lollipop the animator still runs for its full duration, but no colour is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          activity.getWindow()
              .setStatusBarColor((Integer) statusBarAnim.getAnimatedValue());
        }
      }
    });
    statusBarAnim.setDuration(TOOLBAR_ANIMATION_DURATION);
    statusBarAnim.setInterpolator(new LinearOutSlowInInterpolator());

    return statusBarAnim;
  }

}
