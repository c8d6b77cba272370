/*
 * Stand-in for the VK Android SDK's attachment list (com.vk.sdk.api.model.VKAttachments). Written
 * from the app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONArray;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<VKAttachments.VKApiAttachment> {

    /** One attachment of a message: VK's {"type": ..., <type>: {...}}. */
    public static class VKApiAttachment {

        private final String type;

        VKApiAttachment(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    void fill(JSONArray from) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.length(); i++) {
            add(new VKApiAttachment(from.optJSONObject(i).optString("type")));
        }
    }
}
