/*
 * Stand-in for the VK Android SDK's document model (com.vk.sdk.api.model.VKApiDocument), as this
 * app's modified SDK has it: besides VK's fields it carries local_path and starred, which the app
 * keeps in its own cache file. Written from the app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiDocument {

    public int id;
    public int owner_id;
    public String title = "";
    public long size;
    public String ext = "";
    public String url = "";
    public String photo_100 = "";
    public String photo_130 = "";
    public String access_key = "";
    public long date;
    public String local_path = "";
    public boolean starred;

    public VKApiDocument() {
    }

    public VKApiDocument(JSONObject from) {
        parse(from);
    }

    /**
     * Missing strings become "", a missing starred false. Equality stays by identity.
     */
    public VKApiDocument parse(JSONObject from) {
        id = from.optInt("id");
        owner_id = from.optInt("owner_id");
        title = from.optString("title");
        size = from.optLong("size");
        ext = from.optString("ext");
        url = from.optString("url");
        photo_100 = from.optString("photo_100");
        photo_130 = from.optString("photo_130");
        access_key = from.optString("access_key");
        date = from.optLong("date");
        local_path = from.optString("local_path");
        starred = from.optBoolean("starred");
        return this;
    }
}
