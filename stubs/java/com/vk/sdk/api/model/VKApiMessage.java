/*
 * Stand-in for the VK Android SDK's message model (com.vk.sdk.api.model.VKApiMessage). Written from
 * the app's callers; not VK's code.
 */
package com.vk.sdk.api.model;

import org.json.JSONObject;

public class VKApiMessage {

    public int user_id;
    public String body = "";
    public boolean out;
    public boolean read_state;
    public VKAttachments attachments = new VKAttachments();

    public VKApiMessage(JSONObject from) {
        user_id = from.optInt("user_id");
        body = from.optString("body");
        out = from.optInt("out") == 1;
        read_state = from.optInt("read_state") == 1;
        attachments.fill(from.optJSONArray("attachments"));
    }
}
