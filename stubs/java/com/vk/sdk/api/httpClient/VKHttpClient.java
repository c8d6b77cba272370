/*
 * Stand-in for the VK Android SDK's HTTP client (com.vk.sdk.api.httpClient.VKHttpClient): it builds
 * the multipart upload of a document. Written from the app's callers; not VK's code.
 */
package com.vk.sdk.api.httpClient;

import java.io.File;

public class VKHttpClient {

    /** A file to POST as the multipart field "file" to an upload URL. */
    public static class VKHTTPRequest {

        final String url;
        final File file;

        VKHTTPRequest(String url, File file) {
            this.url = url;
            this.file = file;
        }
    }

    public static VKHTTPRequest docUploadRequest(String url, File file) {
        return new VKHTTPRequest(url, file);
    }
}
