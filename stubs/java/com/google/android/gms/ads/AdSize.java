// Stand-in for the Google Mobile Ads SDK (AdMob): only the members this app calls. It loads for any
// unit id, answers on the main looper and never reaches a network.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /** An anchored adaptive banner: the given width, a height of about a sixth of it (50 dp at least). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, Math.max(50, width / 6));
    }
}
