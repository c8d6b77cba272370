/*
 * Stand-in for the VK Android SDK's response (com.vk.sdk.api.VKResponse). Written from the app's
 * callers; not VK's code.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;
    public String responseString;
    public VKRequest request;
}
