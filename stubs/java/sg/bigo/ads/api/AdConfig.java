// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads.api;

public class AdConfig {
    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public AdConfig build() {
            return new AdConfig();
        }
    }
}
