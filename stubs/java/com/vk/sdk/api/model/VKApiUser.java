/*
 * Stand-in for the VK Android SDK's user model (com.vk.sdk.api.model.VKApiUser). Written from the
 * app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiUser {

    public int id;
    public String first_name = "";
    public String last_name = "";
    public String photo_50 = "";
    public String photo_100 = "";
    public String photo_200 = "";
    public boolean online;
    /** The user's JSON as the server sent it, for fields without a member (sex, last_seen). */
    public JSONObject fields = new JSONObject();

    public VKApiUser() {
    }

    public VKApiUser(JSONObject from) {
        id = from.optInt("id");
        first_name = from.optString("first_name");
        last_name = from.optString("last_name");
        photo_50 = from.optString("photo_50");
        photo_100 = from.optString("photo_100");
        photo_200 = from.optString("photo_200");
        online = from.optInt("online") == 1;
        fields = from;
    }
}
