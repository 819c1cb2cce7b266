// Stand-in for the Google Mobile Ads SDK (AdMob): only the members this app calls. It loads for any
// unit id, answers on the main looper and never reaches a network.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
