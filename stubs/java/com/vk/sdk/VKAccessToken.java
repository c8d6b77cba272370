/*
 * Stand-in for the VK Android SDK's access token (com.vk.sdk.VKAccessToken). Tokens are kept in the
 * default shared preferences: under a key the app chooses, and the current one under the SDK's own
 * key, so it is current again after a restart. Written from the app's callers; not VK's code.
 */
package com.vk.sdk;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class VKAccessToken {

    static final String SDK_KEY = "vk_sdk_current_token";
    static final List<VKAccessTokenTracker> trackers = new ArrayList<>();
    private static VKAccessToken current;

    public String accessToken;
    public String userId;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    /** Makes token current, stores it under the SDK's key and tells the trackers. */
    static void setCurrent(Context context, VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        if (token == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(SDK_KEY).apply();
        } else {
            token.saveTokenToSharedPreferences(context, SDK_KEY);
        }
        for (VKAccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onVKAccessTokenChanged(old, token);
        }
    }

    static void loadCurrent(Context context) {
        current = tokenFromSharedPreferences(context, SDK_KEY);
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String key) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) {
            return null;
        }
        Uri fields = Uri.parse("?" + saved);
        return new VKAccessToken(fields.getQueryParameter("access_token"), fields.getQueryParameter("user_id"));
    }

    public void saveTokenToSharedPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, "access_token=" + Uri.encode(accessToken) + "&user_id=" + Uri.encode(userId))
                .apply();
    }
}
