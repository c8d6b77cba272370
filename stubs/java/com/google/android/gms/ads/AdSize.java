/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): the ad service is not
 * rebuilt. Not Google's code.
 */
package com.google.android.gms.ads;

public final class AdSize {

    final int width;
    final int height;

    /** Width and height in dp. */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
