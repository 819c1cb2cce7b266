// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads.api;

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
