// Stand-in for the Google Mobile Ads SDK (AdMob): only the members this app calls. It loads for any
// unit id, answers on the main looper and never reaches a network.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
