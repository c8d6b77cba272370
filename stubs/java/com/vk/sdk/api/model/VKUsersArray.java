/*
 * Stand-in for the VK Android SDK's user list (com.vk.sdk.api.model.VKUsersArray). Written from the
 * app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class VKUsersArray extends ArrayList<VKApiUserFull> {

    /**
     * Takes VK's {"response": {"count", "items"}} and the bare {"count", "items"}. The list is
     * refilled, not appended to.
     */
    public VKUsersArray parse(JSONObject from) throws JSONException {
        JSONObject list = from.has("response") ? from.getJSONObject("response") : from;
        JSONArray items = list.getJSONArray("items");
        clear();
        for (int i = 0; i < items.length(); i++) {
            add(new VKApiUserFull(items.getJSONObject(i)));
        }
        return this;
    }

    public int getCount() {
        return size();
    }
}
