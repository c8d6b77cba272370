/*
 * Stand-in for the VK Android SDK's document list (com.vk.sdk.api.model.VKDocsArray). Written from
 * the app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class VKDocsArray extends ArrayList<VKApiDocument> {

    /**
     * Takes VK's {"response": {"count", "items"}} and the bare {"count", "items"} the app caches.
     */
    public VKDocsArray parse(JSONObject from) throws JSONException {
        JSONObject list = from.has("response") ? from.getJSONObject("response") : from;
        JSONArray items = list.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            add(new VKApiDocument(items.getJSONObject(i)));
        }
        return this;
    }
}
