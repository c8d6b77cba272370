/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads). Not Google's code.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
