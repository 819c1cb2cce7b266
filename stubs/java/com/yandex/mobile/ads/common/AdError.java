// Stand-in for the Yandex Mobile Ads SDK: only the members this app calls. It loads for any unit
// id, answers on the main looper and never reaches a network.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String description;

    public AdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
