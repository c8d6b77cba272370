/*
 * Stand-in for the VK Android SDK's request (com.vk.sdk.api.VKRequest). It calls the API at the base
 * URL that VKSdk.apiUrl() names (the vk.api.url setting) with the current token. Written from the
 * app's callers; not VK's code.
 */
package com.vk.sdk.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VKRequest {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** How many times the call is tried when the connection fails. */
    public int attempts = 1;

    private final String methodName;
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    /**
     * Takes "method?name=value&...": the values are URL-decoded, as callers encode spaces and
     * message texts.
     */
    public VKRequest(String request) {
        int question = request.indexOf('?');
        methodName = question < 0 ? request : request.substring(0, question);
        if (question >= 0) {
            for (String pair : request.substring(question + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                parameters.put(Uri.decode(name), Uri.decode(value));
            }
        }
    }

    public void addExtraParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public Map<String, Object> getMethodParameters() {
        return parameters;
    }

    /** Calls the API on a background thread; the listener runs on the main thread. */
    public void executeWithListener(final VKRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = call();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, listener);
                    }
                });
            }
        });
    }

    /** Calls the API on this thread; the listener has run when this returns. */
    public void executeSyncWithListener(VKRequestListener listener) {
        deliver(call(), listener);
    }

    private void deliver(Object result, VKRequestListener listener) {
        if (result instanceof VKResponse) {
            listener.onComplete((VKResponse) result);
        } else {
            listener.onError((VKError) result);
        }
    }

    /** Returns a VKResponse, or the VKError to report. */
    private Object call() {
        IOException failure = null;
        for (int attempt = 0; attempt < Math.max(1, attempts); attempt++) {
            try {
                String body = post(new URL(VKSdk.apiUrl() + "method/" + methodName), query());
                JSONObject json = new JSONObject(body);
                if (json.has("error")) {
                    JSONObject error = json.getJSONObject("error");
                    VKError vkError = new VKError(error.optInt("error_code"));
                    vkError.errorMessage = error.optString("error_msg");
                    return vkError;
                }
                VKResponse response = new VKResponse();
                response.json = json;
                response.responseString = body;
                response.request = this;
                return response;
            } catch (IOException ex) {
                failure = ex;
            } catch (JSONException ex) {
                VKError vkError = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
                vkError.httpError = ex;
                return vkError;
            }
        }
        VKError vkError = new VKError(VKError.VK_REQUEST_HTTP_FAILED);
        vkError.httpError = failure;
        return vkError;
    }

    private String query() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8")).append('&');
        }
        VKAccessToken token = VKAccessToken.currentToken();
        query.append("access_token=").append(token == null ? "" : URLEncoder.encode(token.accessToken, "UTF-8"));
        // The API version is fixed here, whereas the SDK sends the version it is set up with.
        return query.append("&v=5.53").toString();
    }

    /** POSTs a form to url and returns the answer's text. */
    public static String post(URL url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        return readAll(connection);
    }

    public static String readAll(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (in != null && (read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        connection.disconnect();
        return bytes.toString("UTF-8");
    }

    /** The app overrides what it needs and calls super. */
    public static abstract class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
