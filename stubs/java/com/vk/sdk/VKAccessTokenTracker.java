/*
 * Stand-in for the VK Android SDK's token tracker (com.vk.sdk.VKAccessTokenTracker): told whenever
 * the current token changes. Not VK's code.
 */
package com.vk.sdk;

public abstract class VKAccessTokenTracker {

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        VKAccessToken.trackers.add(this);
    }
}
