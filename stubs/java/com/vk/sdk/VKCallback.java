/*
 * Stand-in for the VK Android SDK's callback (com.vk.sdk.VKCallback). Not VK's code.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {

    void onResult(RESULT res);

    void onError(VKError error);
}
