/*
 * Stand-in for the VK Android SDK's full user model (com.vk.sdk.api.model.VKApiUserFull). Written
 * from the app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUserFull extends VKApiUser {

    public String photo_400_orig = "";
    public String photo_big = "";
    public String photo_max = "";

    public VKApiUserFull() {
    }

    public VKApiUserFull(JSONObject from) {
        super(from);
        photo_400_orig = from.optString("photo_400_orig");
        photo_big = from.optString("photo_big");
        photo_max = from.optString("photo_max");
    }
}
