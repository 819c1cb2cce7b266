// Stand-in for the app's backend (not here): a small HTTP server on 127.0.0.1 that does the
// backend's work for the endpoints the app calls. It checks each request's signature
// (X-SIGNATURE) and body MD5 (Content-MD5), decrypts the body and encrypts its answer with the app
// key (AES/ECB, Base64), creates users on register and finds them on status, builds the server
// list from a data file of groups and hosts, and records connection reports and purchases.
package agivpn.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {
    private static final String PREFIX = "/enc/api/v1";

    private final String appKey;
    /** The data file the server list is built from. */
    public volatile Path serverData;
    private final HttpServer server;
    private final AtomicInteger nextId = new AtomicInteger(1000);
    private final SecureRandom random = new SecureRandom();
    /** Users by username. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    public final List<JSONObject> connectionReports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> disconnectionReports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> purchases = Collections.synchronizedList(new ArrayList<>());

    private interface Endpoint {
        JSONObject answer(JSONObject request) throws JSONException, IOException;
    }

    public BackendServer(int port, String appKey, Path serverData) throws IOException {
        this.appKey = appKey;
        this.serverData = serverData;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/user/devices/register", this::register);
        route("/user/devices/status", request -> knownUser(request));
        route("/serverlist/fetch", this::serverList);
        route("/report/connection", request -> record(connectionReports, request));
        route("/report/disconnection", request -> record(disconnectionReports, request));
        route("/payment/googleplay/complete", this::completePurchase);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(PREFIX + path, exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!signatureOf(exchange).equals(exchange.getRequestHeaders().getFirst("X-SIGNATURE"))) {
                    reply(exchange, 401, "bad signature");
                    return;
                }
                String json = new String(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body.trim())), StandardCharsets.UTF_8);
                if (!hex(MessageDigest.getInstance("MD5").digest(json.getBytes(StandardCharsets.UTF_8)))
                        .equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
                    reply(exchange, 400, "bad body md5");
                    return;
                }
                JSONObject answer = endpoint.answer(new JSONObject(json));
                if (answer == null) {
                    reply(exchange, 404, "unknown user");
                    return;
                }
                reply(exchange, 200, Base64.getEncoder().encodeToString(
                        cipher(Cipher.ENCRYPT_MODE, answer.toString().getBytes(StandardCharsets.UTF_8))));
            } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
                reply(exchange, 400, "bad request: " + e.getMessage());
            }
        });
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** SHA-1 of the sorted, non-empty signing headers joined as k=v with "&", then "&app_key=". */
    private String signatureOf(HttpExchange exchange) throws GeneralSecurityException {
        Map<String, String> signed = new TreeMap<>();
        signed.put("app_package_name", exchange.getRequestHeaders().getFirst("X-APP-PACKAGE-NAME"));
        signed.put("app_ver_code", exchange.getRequestHeaders().getFirst("X-APP-VER-CODE"));
        signed.put("nonce", exchange.getRequestHeaders().getFirst("X-NONCE"));
        signed.put("request_time", exchange.getRequestHeaders().getFirst("X-REQUEST-TIME"));
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) continue;
            if (content.length() > 0) content.append('&');
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        content.append("&app_key=").append(appKey);
        return hex(MessageDigest.getInstance("SHA-1").digest(content.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] cipher(int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(appKey.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(input);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b));
        return builder.toString();
    }

    private JSONObject register(JSONObject request) throws JSONException {
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject user = new JSONObject()
                .put("id", nextId.incrementAndGet())
                .put("device_id", nextId.incrementAndGet())
                .put("app_id", request.optInt("app_id", 1))
                .put("app_type", request.optInt("app_type", 4))
                .put("app_uuid", request.optString("app_uuid"))
                .put("username", "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12))
                .put("password", Long.toHexString(random.nextLong()))
                .put("status", 1)
                .put("is_test", 0)
                .put("created_at", now)
                .put("updated_at", now);
        users.put(user.getString("username"), user);
        return user;
    }

    /** The stored user the request's credentials name, or null. */
    private JSONObject knownUser(JSONObject request) {
        JSONObject user = users.get(request.optString("username"));
        return user != null && user.optString("password").equals(request.optString("password")) ? user : null;
    }

    private JSONObject serverList(JSONObject request) throws JSONException, IOException {
        if (knownUser(request) == null) return null;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(serverData), StandardCharsets.UTF_8));
        return new JSONObject()
                .put("app_id", request.optInt("app_id", 1))
                .put("app_type", request.optInt("app_type", 4))
                .put("user_group", "default")
                .put("api_groups", new JSONArray())
                .put("priorities", data.getJSONArray("priorities"))
                .put("fetch_interval", data.optInt("fetch_interval", 600))
                .put("ping_interval", data.optInt("ping_interval", 300))
                .put("common_groups", data.getJSONArray("common_groups"))
                .put("vip_groups", data.getJSONArray("vip_groups"));
    }

    private JSONObject record(List<JSONObject> reports, JSONObject request) throws JSONException {
        reports.add(request);
        return new JSONObject().put("result", "ok");
    }

    /** Records the purchase and answers the membership it gives: VIP once acknowledged, trial for a trial product. */
    private JSONObject completePurchase(JSONObject request) throws JSONException {
        JSONObject user = knownUser(request);
        if (user == null) return null;
        purchases.add(request);
        long purchasedAt = request.optLong("purchase_at_ms");
        boolean acknowledged = "1".equals(request.optString("acknowledgement_state"));
        return new JSONObject()
                .put("app_id", request.optInt("app_id", 1))
                .put("app_package_name", request.optString("app_package_name"))
                .put("app_type", request.optInt("app_type", 4))
                .put("auto_renewing", 1)
                .put("country_code", request.optString("country_code"))
                .put("device_id", user.getInt("device_id"))
                .put("effective_at_ms", purchasedAt)
                .put("expire_at_ms", purchasedAt + 30L * 24 * 60 * 60 * 1000)
                .put("is_trial_period", request.optString("product_id").contains("trial") ? 1 : 0)
                .put("is_vip", acknowledged ? 1 : 0)
                .put("order_id", request.optString("order_id"))
                .put("payment_platform", request.optInt("payment_platform", 1))
                .put("payment_state", acknowledged ? 1 : 0)
                .put("product_id", request.optString("product_id"))
                .put("purchase_at_ms", purchasedAt);
    }
}
