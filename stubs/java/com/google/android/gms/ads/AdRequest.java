/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): the ad service is not
 * rebuilt. Not Google's code.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
