/*
 * Stand-in for VK's sign-in screen (com.vk.sdk.VKServiceActivity). It is a plain screen with Allow
 * and Cancel: Allow asks the API stand-in (VKSdk.apiUrl() + "oauth/token") for a token of its account
 * and returns it; Cancel, Back or a refusal return RESULT_CANCELED. Not VK's code.
 */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.VKRequest;

import org.json.JSONObject;

import java.net.URL;

public class VKServiceActivity extends Activity {

    static final int REQUEST_CODE = 0xf228;
    static final String EXTRA_SCOPE = "scope";
    static final String EXTRA_TOKEN = "access_token";
    static final String EXTRA_USER_ID = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView message = new TextView(this);
        message.setText("VK sign-in (stand-in)\nAllow access to: "
                + TextUtils.join(", ", getIntent().getStringArrayExtra(EXTRA_SCOPE)));
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToken();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(message);
        layout.addView(allow);
        layout.addView(cancel);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    /**
     * Unlike the SDK, which signs in through the VK app or a web page, this stub gets the token
     * from a plain form POST, and a failed connection or a bad answer also ends as a cancel.
     */
    private void requestToken() {
        final String scope = TextUtils.join(",", getIntent().getStringArrayExtra(EXTRA_SCOPE));
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = null;
                try {
                    JSONObject answer = new JSONObject(VKRequest.post(
                            new URL(VKSdk.apiUrl() + "oauth/token"), "scope=" + scope));
                    if (answer.has("access_token")) {
                        result = new Intent()
                                .putExtra(EXTRA_TOKEN, answer.getString("access_token"))
                                .putExtra(EXTRA_USER_ID, answer.getString("user_id"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final Intent data = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            setResult(RESULT_OK, data);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
