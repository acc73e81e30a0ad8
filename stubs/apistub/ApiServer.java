// Stand-in for the SDK's API server (plain local replacement for tests and the example, not the real service):
// the JDK's built-in HTTP server on the loopback address answers every path the network/vo requests use under
// /api/11/<package>, from game-information.json (next to this class on the class path), the RSA key pair it makes
// and the accounts it has logged in. start() points the SDK at it through the system property dranoto.api.host,
// which Constants.URL puts in place of its host. Any other GET (terms, privacy, pgmp, notice and payment pages)
// gets a small placeholder page. Every request is recorded; the test hooks below set what the next answers hold.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    /** The system property Constants.URL reads in place of its host, e.g. "http://127.0.0.1:40123". */
    public static final String HOST_PROPERTY = "dranoto.api.host";

    /** Result codes of refused answers (NEED_LOGIN is the code the SDK itself uses for a missing token). */
    public static final int BAD_PARAMS = 1100, BAD_API_KEY = 1200, NEED_LOGIN = 1220, NOT_RETURNABLE = 1230;

    /** One request as it reached the server: its path below /api/11/<package> ("/" for the game information). */
    public static final class Call {
        public final String method, path, language, apiKey;
        public final JSONObject params;

        Call(String method, String path, String language, String apiKey, JSONObject params) {
            this.method = method;
            this.path = path;
            this.language = language;
            this.apiKey = apiKey;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final class Account {
        final String id;
        boolean withdrawn;
        String blockReason;

        Account(String id) {
            this.id = id;
        }
    }

    private final JSONObject settings;
    private final KeyPair keyPair;
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, List<JSONObject>> receipts = new HashMap<>();
    private final Map<String, JSONObject> failures = new HashMap<>();
    private HttpServer server;
    private String host;

    public ApiServer() {
        try (InputStream in = ApiServer.class.getResourceAsStream("game-information.json")) {
            if (in == null) {
                throw new IllegalStateException("apistub/game-information.json is not on the class path");
            }
            settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A fresh key pair is made per instance, so sdk_publickey and decrypt only match
            // within one ApiServer.
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Listens on a free loopback port, sets dranoto.api.host to it and returns the port. */
    public synchronized int start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();
        host = "http://" + loopback.getHostAddress() + ":" + getPort();
        // The property is JVM-wide, so every SDK in the process goes to the server started last.
        System.setProperty(HOST_PROPERTY, host);
        return getPort();
    }

    /** Stops listening; the property keeps this address, so later requests fail as a network failure. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized String getHost() {
        return host;
    }

    /** The X.509 public key, Base64, sent as sdk_publickey. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** Opens the SDK's envelope {"key": RSA-wrapped {"iv": hex, "key": AES key}, "data": AES-CBC text}. */
    public String decrypt(String envelope) throws GeneralSecurityException, JSONException {
        JSONObject json = new JSONObject(envelope);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        JSONObject key = new JSONObject(new String(rsa.doFinal(Base64.getDecoder().decode(json.getString("key"))), StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getString("key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(key.getString("iv"))));
        return new String(aes.doFinal(Base64.getDecoder().decode(json.getString("data"))), StandardCharsets.UTF_8);
    }

    /** The account id the server gives a platform account. */
    public static String accountId(String platform, String platformId) {
        return platform + "-" + platformId;
    }

    // ---- test hooks ----

    public synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized void clearCalls() {
        calls.clear();
    }

    /** The next request to path (as the vo's getPath(); "" or "/" is the game information) gets {"result": result, "message": message}. */
    public synchronized void failNext(String path, int result, String message) throws JSONException {
        // A queued answer is held per path until one request to that path takes it. A second call
        // for the same path replaces the first, and the "status" field is stripped again in
        // handle.
        failures.put(path.isEmpty() ? "/" : path, fail(result, message).put("status", 200));
    }

    /** The next request to path gets the HTTP status, which the SDK takes as a network failure. */
    public synchronized void failNextHttp(String path, int status) throws JSONException {
        failures.put(path.isEmpty() ? "/" : path, fail(status, "HTTP " + status).put("status", status));
    }

    /** The next request to path gets this answer as it is (HTTP 200), e.g. a Login data with a state of its own. */
    public synchronized void answerNext(String path, JSONObject answer) throws JSONException {
        failures.put(path.isEmpty() ? "/" : path, new JSONObject(answer.toString()).put("status", 200));
    }

    /** Top-level settings: api_key, returnable (of withdrawn accounts), nextsec. */
    public synchronized void setSetting(String key, Object value) throws JSONException {
        settings.put(key, value);
    }

    /** A game information field (notices, URLs, pgmp, naver, sdk_log_flag...); null removes it. */
    public synchronized void setGameInformation(String key, Object value) throws JSONException {
        settings.getJSONObject("game_information").put(key, value);
    }

    /** Logs the platform account in as a Login request does and returns the new user token. */
    public synchronized String login(String platform, String platformId) {
        String token = "ut-" + UUID.randomUUID();
        tokens.put(token, account(accountId(platform, platformId)));
        return token;
    }

    public synchronized void blockAccount(String accountId, String reason) {
        account(accountId).blockReason = reason;
    }

    public synchronized void withdrawAccount(String accountId) {
        account(accountId).withdrawn = true;
    }

    public synchronized boolean isWithdrawn(String accountId) {
        return account(accountId).withdrawn;
    }

    /** Holds a paid OneStore receipt for the account, answered by QueryConsume until consumed. */
    public synchronized void addReceipt(String accountId, String productId, String orderId) throws JSONException {
        receipts.computeIfAbsent(accountId, k -> new ArrayList<>()).add(new JSONObject().put("productId", productId).put("orderId", orderId));
    }

    public synchronized JSONArray getReceipts(String accountId) {
        return new JSONArray(receipts.getOrDefault(accountId, new ArrayList<>()));
    }

    // ---- requests ----

    private Account account(String id) {
        return accounts.computeIfAbsent(id, Account::new);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String fullPath = exchange.getRequestURI().getPath();
            if (!fullPath.startsWith("/api/11/") || fullPath.endsWith("/IamPort/Billing")) {
                // The payment page answers unpaid: it offers only the cancel that the page's IamPort bridge takes.
                send(exchange, 200, "text/html", "<html><body><h1>Stand-in page</h1><p>" + fullPath + "</p>"
                        + (fullPath.startsWith("/api/11/") ? "<button onclick=\"IamPort.onResult(false, 'cancel')\">Cancel</button>" : "")
                        + "</body></html>");
                return;
            }
            int slash = fullPath.indexOf('/', "/api/11/".length());
            // The segment after /api/11/ is the package and is dropped: /api/11/com.x/Login gives
            // /Login, and /api/11/com.x or /api/11/com.x/ give "/".
            String path = slash < 0 || slash == fullPath.length() - 1 ? "/" : fullPath.substring(slash);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject params = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String apiKey = exchange.getRequestHeaders().getFirst("X-API-KEY");
            calls.add(new Call(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery(), "language"), apiKey, params));

            JSONObject failure = failures.remove(path);
            // A queued answer is sent even when X-API-KEY is wrong; otherwise the key is checked
            // before any path is looked at.
            JSONObject answer = failure != null ? failure
                    : !settings.optString("api_key").equals(apiKey) ? fail(BAD_API_KEY, "Invalid X-API-KEY")
                    : answer(path, params);
            int status = answer == null ? 404 : failure != null ? (Integer) failure.remove("status") : 200;
            send(exchange, status, "application/json", answer == null ? fail(404, "Unknown path " + path).toString()
                    : answer.toString().replace("{host}", host));
        } catch (Exception e) {
            send(exchange, 500, "application/json", "{\"result\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private JSONObject answer(String path, JSONObject params) throws JSONException {
        switch (path) {
            case "/":
                return ok().put("data", new JSONObject(settings.getJSONObject("game_information").toString())
                        .put("sdk_publickey", getPublicKey()));
            case "/Login":
                if (params.optString("platform").isEmpty() || params.optString("platformID").isEmpty()) {
                    return fail(BAD_PARAMS, "platform and platformID are required");
                }
                String token = login(params.getString("platform"), params.getString("platformID"));
                return ok().put("data", loginData(tokens.get(token), token));
            case "/SDKLog":
            case "/Tracking/PushClicked":
                return ok();
        }
        String token = params.optString("user_token");
        Account account = tokens.get(token);
        // Blocked or withdrawn accounts are refused everything except /Recover, with the same code
        // as an unknown token.
        if (account == null || (account.withdrawn || account.blockReason != null) && !path.equals("/Recover")) {
            return fail(NEED_LOGIN, "Invalid user_token, need login");
        }
        switch (path) {
            case "/Recover":
                if (account.withdrawn && !settings.optBoolean("returnable")) {
                    return fail(NOT_RETURNABLE, "The account can no longer be recovered");
                }
                // Recover only clears withdrawal; blockReason is never cleared, so a blocked
                // account stays refused everywhere else.
                account.withdrawn = false;
                return ok().put("data", loginData(account, token));
            case "/withdraw":
                account.withdrawn = true;
                return ok();
            case "/Tracking/InTheChannel":
                return ok().put("data", new JSONObject().put("nextsec", settings.optInt("nextsec")));
            case "/Tracking/UserData":
            case "/Tracking/ADID":
            case "/Tracking/LeaveChannel":
            case "/UpdatePushFlag":
                return ok();
            case "/BillingPayload":
                // The billing token is random and not stored, so nothing later checks it.
                return ok().put("data", new JSONObject().put("billing_token", "bt-" + UUID.randomUUID()));
            case "/IamPort/QueryConsume":
                return ok().put("receipt", getReceipts(account.id));
            case "/IamPort/Consume":
                return ok().put("success_count", consume(account.id, params.optJSONArray("receipt")));
            default:
                return null;
        }
    }

    private JSONObject loginData(Account account, String token) throws JSONException {
        JSONObject data = new JSONObject().put("account_id", account.id).put("user_token", token)
                .put("state", account.blockReason != null ? "blocked" : account.withdrawn ? "withdraw" : "normal");
        if (account.blockReason != null) {
            data.put("reason", account.blockReason);
        }
        if (account.withdrawn) {
            data.put("returnable", settings.optBoolean("returnable"));
        }
        return data;
    }

    private int consume(String accountId, JSONArray consumed) {
        List<JSONObject> held = receipts.getOrDefault(accountId, new ArrayList<>());
        int count = 0;
        for (int i = 0; consumed != null && i < consumed.length(); i++) {
            JSONObject receipt = consumed.optJSONObject(i);
            for (JSONObject h : held) {
                if (receipt != null && h.optString("productId").equals(receipt.optString("productId"))
                        && h.optString("orderId").equals(receipt.optString("orderId"))) {
                    // Each consumed receipt removes at most one held match; the break right after
                    // the removal keeps the loop from going on over the changed list.
                    held.remove(h);
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 1).put("message", "OK");
    }

    private static JSONObject fail(int result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message);
    }

    private static String query(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
