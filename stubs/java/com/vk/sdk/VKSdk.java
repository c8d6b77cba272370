/*
 * Stand-in for the VK Android SDK's entry point (com.vk.sdk.VKSdk). Sign-in runs through the
 * stand-in screen VKServiceActivity, which gets a token from the API stand-in. The API base URL is
 * the setting vk.api.url (a system property), VK's own by default. Written from the app's callers;
 * not VK's code.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {

    private static Context context;

    /** The API's base URL, ending in "/": methods are under method/, sign-in under oauth/. */
    public static String apiUrl() {
        return System.getProperty("vk.api.url", "https://api.vk.com/");
    }

    public static void initialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
        VKAccessToken.loadCurrent(context);
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(activity, VKServiceActivity.class);
        intent.putExtra(VKServiceActivity.EXTRA_SCOPE, scope);
        activity.startActivityForResult(intent, VKServiceActivity.REQUEST_CODE);
    }

    /**
     * Returns false for a result that is not the sign-in screen's. Otherwise the token becomes
     * current and the callback gets it, or gets an error when sign-in was cancelled or refused.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        if (requestCode != VKServiceActivity.REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(VKServiceActivity.EXTRA_TOKEN) != null) {
            VKAccessToken token = new VKAccessToken(data.getStringExtra(VKServiceActivity.EXTRA_TOKEN),
                    data.getStringExtra(VKServiceActivity.EXTRA_USER_ID));
            VKAccessToken.setCurrent(context, token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static void logout() {
        VKAccessToken.setCurrent(context, null);
    }
}
