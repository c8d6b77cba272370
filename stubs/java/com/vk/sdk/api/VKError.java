/*
 * Stand-in for the VK Android SDK's error (com.vk.sdk.api.VKError). Written from the app's callers;
 * not VK's code.
 */
package com.vk.sdk.api;

public class VKError {

    /** A request that never got an answer: the connection failed. */
    public static final int VK_REQUEST_HTTP_FAILED = -105;
    /** The user left the sign-in screen, or it was refused. */
    public static final int VK_CANCELED = -102;

    public int errorCode;
    /** Set only when the connection failed; null for an error the API answered. */
    public Exception httpError;
    public String errorMessage = "";

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "VKError{errorCode=" + errorCode + ", message=" + errorMessage
                + (httpError == null ? "" : ", httpError=" + httpError) + "}";
    }
}
