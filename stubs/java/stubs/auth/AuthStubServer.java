package stubs.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the company's auth server ("orchestrator"), its org-lookup dispatcher (orchinfo) and the OAuth2
 * identity provider (/oauth2/authorize), which app.auth.ApiClient and the app.auth tasks call. Serves only those
 * endpoints, on 127.0.0.1, from the accounts and org settings of a data file (stubs/auth-data.json).
 * What it issues or receives (tokens, codes sent by SMS or mail, captchas, diagnosis uploads) stays readable here.
 */
public class AuthStubServer {
    static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static final String DIGITS = "111101101101111 010110010010111 111001111100111 111001111001111 101101111001001 "
            + "111100111001111 111100111101111 111001001001001 111101111101111 111101111001111";

    public final JsonObject data;
    public final List<JsonObject> outbox = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    final Map<String, JsonObject> grants = new ConcurrentHashMap<>();
    final Set<String> passedCaptchas = Collections.newSetFromMap(new ConcurrentHashMap<>());
    final SecureRandom random = new SecureRandom();
    HttpServer server;
    ExecutorService executor;
    String base;

    static class Fail extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        Fail(int status, int code, String message, JsonObject parameters) {
            super(message);
            this.status = status;
            body.addProperty("code", code);
            body.addProperty("message", message);
            if (parameters != null) body.add("parameters", parameters);
        }
    }

    public AuthStubServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public String orchInfoUrl() {
        return base + "/api/mobile/v1/orchinfo";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code an authenticator app shows now for the account's OTP key. */
    public String totp(String username) {
        for (JsonElement org : data.getAsJsonArray("orgs")) {
            JsonObject acc = account(org.getAsJsonObject(), username);
            if (acc != null && acc.has("otpSecret")) return totpOf(acc.get("otpSecret").getAsString(), System.currentTimeMillis());
        }
        return null;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] raw = ex.getRequestBody().readAllBytes();
        int status = 200;
        String reply;
        try {
            // Unlike an OAuth2 authorization endpoint as RFC 6749 describes it, which signs the
            // resource owner in and may ask for consent before redirecting, this stub answers at
            // once with a 302 and shows no page; a request it rejects gets a 400 JSON body rather
            // than a redirect that carries an error parameter.
            if (path.equals("/oauth2/authorize")) {
                ex.getResponseHeaders().add("Location", authorize(query(ex.getRequestURI().getRawQuery())));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            if (bool(data, "upgrading") && !path.endsWith("/notice") && !path.endsWith("/orchinfo")) {
                throw new Fail(502, 502, "orchestrator upgrading", null);
            }
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonObject in = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            reply = route(ex, path.replaceFirst("^/api/mobile/(v2/)?", ""), in, raw).toString();
        } catch (Fail f) {
            status = f.status;
            reply = f.status == 502 ? "" : f.body.toString();
        } catch (RuntimeException e) {
            status = 400;
            reply = new Fail(400, 1000, "bad request: " + e, null).body.toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    JsonObject route(HttpExchange ex, String name, JsonObject in, byte[] raw) {
        String customerHeader = ex.getRequestHeaders().getFirst("customerId");
        String forgetToken = ex.getRequestHeaders().getFirst("X-LW-FORGOTPASSWORD-TOKEN");
        JsonObject out = new JsonObject();
        if (name.startsWith("filter/")) {
            return org(session(ex).get("customerId").getAsString()).getAsJsonObject("filter");
        }
        if (name.startsWith("log/upload/")) {
            session(ex);
            uploads.put(name.substring("log/upload/".length()), raw);
            return out;
        }
        switch (name) {
            case "v1/orchinfo": {
                JsonObject org = null;
                for (JsonElement o : data.getAsJsonArray("orgs")) {
                    JsonObject c = o.getAsJsonObject();
                    if (str(in, "account").equalsIgnoreCase(str(c, "name")) || str(in, "account").equals(str(c, "customerId"))) org = c;
                }
                if (org == null) throw new Fail(404, 1002, "customer not found", null);
                out.addProperty("customerId", org.get("customerId").getAsLong());
                out.addProperty("url", base + "/api/mobile/v2/auth");
                return out;
            }
            case "authmethod": {
                JsonObject org = org(str(in, "customerId"));
                for (String key : new String[]{"authType", "hasSSO", "hasDingDing", "enableForgetPassword", "authConfigs"}) {
                    out.add(key, org.get(key));
                }
                out.addProperty("url", base + "/api/mobile/v2/auth");
                JsonObject sso = org.getAsJsonObject("sso").deepCopy();
                sso.addProperty("authorizeUrl", base + "/oauth2/authorize");
                out.add("ssoConfig", sso);
                return out;
            }
            case "auth":
                return auth(org(str(in, "customerId")), in, ex.getRequestHeaders().getFirst("sn"));
            case "connect": {
                JsonObject s = session(ex);
                JsonObject org = org(str(s, "customerId"));
                out = org.getAsJsonObject("connect").deepCopy();
                String cpeId = str(account(org, str(s, "user")), "cpeId");
                out.addProperty("customerId", org.get("customerId").getAsLong());
                out.addProperty("cpeId", Integer.parseInt(cpeId));
                out.addProperty("filterUrl", base + "/api/mobile/v2/filter/" + str(org, "customerId") + "/" + cpeId + "/filter.json");
                events.add("connect " + str(s, "user") + " " + str(in, "mobileActionLogType"));
                return out;
            }
            case "disconnect":
            case "heartbeat": {
                JsonObject s = session(ex);
                events.add(name + " " + str(s, "user") + " " + str(in, "mobileActionLogType"));
                // the orch's request waiting in data.<name>, answered once: an action, "logfile" (asks for the log packet)
                // or an invalidReasonCode (revokes the user's sessions)
                JsonElement ask = data.remove(name);
                JsonObject answer = ask == null ? out : ask.getAsJsonObject();
                if (bool(answer, "logfile")) ex.getResponseHeaders().add("orch-logfile", "true");
                if (answer.has("invalidReasonCode")) {
                    revoke(str(s, "customerId"), str(s, "user"), answer.get("invalidReasonCode").getAsInt(), null);
                    session(ex);
                }
                return answer;
            }
            case "signout":
                events.add("signout " + str(session(ex), "user"));
                sessions.remove(ex.getRequestHeaders().getFirst("X-LW-AUTH-HEADER"));
                return out;
            case "version": {
                JsonObject v = data.getAsJsonObject("version");
                String app = str(in, "appVersion");
                out.add("newVersion", compare(app, str(v, "newest")) < 0 ? v.get("newest") : JsonNull.INSTANCE);
                out.addProperty("forceUpgrade", compare(app, str(v, "minimum")) < 0);
                for (String key : new String[]{"releaseNotes", "downloadUrl", "interval"}) out.add(key, v.get(key));
                return out;
            }
            case "errorres":
                return data.getAsJsonObject("errorResources").getAsJsonObject("errors");
            case "notice":
                return data.getAsJsonObject("notice");
            case "pwdrule":
                return org(str(session(ex), "customerId")).getAsJsonObject("pwdRule");
            case "resetpassword": {
                JsonObject s = session(ex);
                JsonObject org = org(str(s, "customerId"));
                JsonObject acc = account(org, str(s, "user"));
                if (!str(acc, "password").equals(str(in, "oldPassword"))) throw new Fail(400, 1031, "old password incorrect", null);
                setPassword(org, acc, str(in, "newPassword"), ex.getRequestHeaders().getFirst("X-LW-AUTH-HEADER"));
                return out;
            }
            case "forgotpassword/config": {
                JsonObject org = org(customerHeader);
                if (!bool(org, "enableForgetPassword")) throw new Fail(403, 1050, "forget password disabled", null);
                return org.getAsJsonObject("pwdRule");
            }
            case "graphCaptcha/get": {
                if (!bool(org(customerHeader), "captcha")) {
                    out.addProperty("enable", false);
                    return out;
                }
                if (forgetToken != null) captchas.remove(forgetToken);
                String token = token(), text = digits(4);
                captchas.put(token, text);
                out.addProperty("enable", true);
                out.addProperty("forgetToken", token);
                out.addProperty("image", Base64.getEncoder().encodeToString(png(text)));
                return out;
            }
            case "graphCaptcha/valid":
                if (forgetToken == null || !str(in, "graphCaptcha").equals(captchas.remove(forgetToken))) {
                    throw new Fail(400, 1046, "captcha incorrect", null);
                }
                passedCaptchas.add(forgetToken);
                return out;
            case "forgotpassword/mode": {
                JsonObject org = org(customerHeader);
                if (bool(org, "captcha") && !passedCaptchas.remove(String.valueOf(forgetToken))) {
                    throw new Fail(403, 1047, "captcha not verified", null);
                }
                JsonObject acc = account(org, str(in, "username"));
                if (acc == null) throw new Fail(404, 1041, "account not found", null);
                out.addProperty("resetPwdMethod", org.get("resetPwdMethod").getAsInt());
                out.addProperty("phone", mask(str(acc, "phone")));
                out.addProperty("mailbox", mask(str(acc, "mail")));
                out.addProperty("phoneMiddleToken", expect(org, acc, "reset", str(acc, "phone")));
                out.addProperty("mailboxMiddleToken", expect(org, acc, "reset", str(acc, "mail")));
                return out;
            }
            case "forgotpassword/sendcode":
            case "verification/send": {
                JsonObject p = pending(str(in, "middleToken"));
                String code = digits("sms".equals(str(p, "kind")) ? 4 : 6);
                p.addProperty("code", code);
                p.addProperty("codeExpires", System.currentTimeMillis() + data.get("codeTtlSeconds").getAsLong() * 1000);
                JsonObject mail = new JsonObject();
                mail.addProperty("to", str(p, "to"));
                mail.addProperty("code", code);
                outbox.add(mail);
                return out;
            }
            case "forgotpassword/reset": {
                JsonObject p = pending(str(in, "middleToken"));
                if (!str(in, "verifyCode").equals(str(p, "code"))) throw new Fail(400, 1044, "verification code incorrect", null);
                if (p.get("codeExpires").getAsLong() < System.currentTimeMillis()) throw new Fail(400, 1043, "verification code expired", null);
                JsonObject org = org(str(p, "customerId"));
                setPassword(org, account(org, str(p, "user")), str(in, "newPassword"), null);
                pending.remove(str(in, "middleToken"));
                return out;
            }
            case "recoverOtpKey": {
                JsonObject p = pending(str(in, "otpMiddleToken"));
                JsonObject acc = account(org(str(p, "customerId")), str(p, "user"));
                JsonArray codes = acc.has("recoverCodes") ? acc.getAsJsonArray("recoverCodes") : new JsonArray();
                if (!codes.remove(new JsonPrimitive(str(in, "recoverCode")))) {
                    throw new Fail(400, 1052, "recover code incorrect", null);
                }
                acc.addProperty("otpSecret", secret());
                acc.remove("recoverCodes");
                out.addProperty("accountName", str(acc, "username"));
                out.addProperty("otpKey", str(acc, "otpSecret"));
                out.addProperty("otpMiddleToken", str(in, "otpMiddleToken"));
                return out;
            }
            case "log/url":
                session(ex);
                out.addProperty("url", base + "/api/mobile/v2/log/upload/" + str(in, "fileName"));
                return out;
            default:
                throw new Fail(404, 1001, "no such endpoint: " + name, null);
        }
    }

    JsonObject auth(JsonObject org, JsonObject in, String sn) {
        JsonObject acc;
        String middleToken = str(in, "middleToken");
        String grantCode = str(in, "authorizationCode").isEmpty() ? str(in, "authCode") : str(in, "authorizationCode");
        JsonArray recoverCodes = null;
        String app = str(in, "appVersion");
        if (!app.isEmpty() && compare(app, str(data.getAsJsonObject("version"), "minimum")) < 0) {
            // the error's text and its clientVersionLow flag are in the error resources the app downloads
            JsonObject params = new JsonObject();
            params.add("errorResourceVersion", data.getAsJsonObject("errorResources").get("version"));
            params.addProperty("errorResourceDownloadUrl", base + "/api/mobile/v2/errorres");
            throw new Fail(403, 1010, "client version too low", params);
        }
        if (!middleToken.isEmpty()) {
            JsonObject p = pending(middleToken);
            if ("reset".equals(str(p, "kind"))) throw new Fail(401, 1105, "not a login token", null);
            acc = account(org, str(p, "user"));
            String expected = "otp".equals(str(p, "kind")) ? totpOf(str(acc, "otpSecret"), System.currentTimeMillis()) : str(p, "code");
            // a code of the step just past is still taken, as OTP servers allow for the time it takes to send
            String late = "otp".equals(str(p, "kind")) ? totpOf(str(acc, "otpSecret"), System.currentTimeMillis() - 30000) : expected;
            if (!str(in, "validationCode").equals(expected) && !str(in, "validationCode").equals(late)) {
                throw new Fail(401, 1104, "verification code incorrect", null);
            }
            pending.remove(middleToken);
            if ("otp".equals(str(p, "kind")) && !acc.has("recoverCodes")) {
                recoverCodes = new JsonArray();
                for (int i = 0; i < 4; i++) recoverCodes.add(secret());
                acc.add("recoverCodes", recoverCodes);
            }
        } else if (!grantCode.isEmpty()) {
            JsonObject grant = grants.remove(grantCode);
            if (grant == null || !str(grant, "identityProvider").equals(str(in, "identityProvider"))) {
                throw new Fail(401, 1106, "authorization code invalid", null);
            }
            String challenge = str(grant, "code_challenge");
            String verifier = str(in, "codeVerifier");
            if (!challenge.isEmpty() && !challenge.equals("S256".equals(str(grant, "code_challenge_method")) ? s256(verifier) : verifier)) {
                throw new Fail(401, 1107, "code verifier mismatch", null);
            }
            acc = account(org, str(grant, "user"));
            if (acc == null) throw new Fail(401, 1101, "username or password incorrect", null);
        } else {
            acc = account(org, str(in, "username"));
            if (acc == null || !str(acc, "password").equals(str(in, "password"))) {
                throw new Fail(401, 1101, "username or password incorrect", null);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("accountName", str(acc, "username"));
        if (middleToken.isEmpty() && "otp".equals(str(acc, "secondFactor"))) {
            out.addProperty("otpMiddleToken", expect(org, acc, "otp", null));
            if (!acc.has("otpSecret")) {
                acc.addProperty("otpSecret", secret());
                out.addProperty("otpKey", str(acc, "otpSecret"));
            }
            return out;
        }
        if (middleToken.isEmpty() && "sms".equals(str(acc, "secondFactor"))) {
            out.addProperty("phoneNumber", mask(str(acc, "phone")));
            out.addProperty("middleToken", expect(org, acc, "sms", str(acc, "phone")));
            return out;
        }
        if (acc.has("boundSn") && !str(acc, "boundSn").equals(sn)) {
            JsonObject params = new JsonObject();
            params.addProperty("deviceName", str(acc, "boundDevice"));
            params.add("otpRecoverCode", recoverCodes);
            throw new Fail(401, 401, "account binding to another device", params);
        }
        String token = token();
        JsonObject s = new JsonObject();
        s.addProperty("customerId", str(org, "customerId"));
        s.addProperty("user", str(acc, "username"));
        s.addProperty("expires", System.currentTimeMillis() + data.get("tokenTtlSeconds").getAsLong() * 1000);
        sessions.put(token, s);
        out.addProperty("X-LW-AUTH-HEADER", token);
        out.addProperty("needResetPassword", bool(acc, "needResetPassword"));
        out.addProperty("allowChangePass", !acc.has("allowChangePass") || bool(acc, "allowChangePass"));
        if (recoverCodes != null) out.add("otpRecoverCode", recoverCodes);
        return out;
    }

    /**
     * The user comes from the query's user parameter and is not authenticated, and a code is
     * issued whatever response_type says, so a request for response_type=token still gets a code
     * rather than the implicit-flow token of RFC 6749; no client registration or redirect_uri is
     * checked.
     */
    String authorize(Map<String, String> q) {
        if (!q.containsKey("user") || !q.containsKey("redirect_uri")) throw new Fail(400, 1000, "user and redirect_uri required", null);
        JsonObject grant = new JsonObject();
        q.forEach(grant::addProperty);
        // DingTalk asks by its appId: the grant is for the identity provider of the org's config with that appId
        for (JsonElement o : data.getAsJsonArray("orgs")) {
            for (JsonElement c : o.getAsJsonObject().getAsJsonArray("authConfigs")) {
                if (q.containsKey("appId") && q.get("appId").equals(str(c.getAsJsonObject(), "appId"))) {
                    grant.addProperty("identityProvider", str(c.getAsJsonObject(), "identityProvider"));
                }
            }
        }
        // Codes here never expire and stay in grants until they are exchanged, whereas RFC 6749
        // requires authorization codes to expire shortly after they are issued and recommends a
        // lifetime of at most ten minutes.
        String code = token();
        grants.put(code, grant);
        // A request without state still gets an empty state parameter in the redirect, whereas RFC
        // 6749 returns state only when the client sent one.
        return q.get("redirect_uri") + "?code=" + code + "&state=" + q.getOrDefault("state", "");
    }

    JsonObject session(HttpExchange ex) {
        JsonObject s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("X-LW-AUTH-HEADER")));
        JsonObject params = new JsonObject();
        if (s == null) throw new Fail(401, 401, "token invalid", null);
        if (s.has("reason")) {
            params.add("invalidReasonCode", s.get("reason"));
            throw new Fail(401, 401, "token revoked", params);
        }
        if (s.get("expires").getAsLong() < System.currentTimeMillis()) {
            params.addProperty("invalidReasonCode", 2);
            throw new Fail(401, 401, "token expired", params);
        }
        return s;
    }

    /** Revokes the user's sessions (but keepToken) with an invalidReasonCode: 1 password changed, 3 forced offline, 5 LDAP change. */
    public void revoke(String customerId, String user, int reason, String keepToken) {
        sessions.forEach((token, s) -> {
            if (str(s, "customerId").equals(customerId) && str(s, "user").equals(user) && !token.equals(keepToken)) {
                s.addProperty("reason", reason);
            }
        });
    }

    void setPassword(JsonObject org, JsonObject acc, String password, String keepToken) {
        for (JsonElement rule : org.getAsJsonObject("pwdRule").getAsJsonArray("ruleArr")) {
            if (!password.matches(str(rule.getAsJsonObject(), "pwdRegularStr"))) {
                throw new Fail(400, 1045, str(rule.getAsJsonObject(), "clientName"), null);
            }
        }
        acc.addProperty("password", password);
        acc.addProperty("needResetPassword", false);
        revoke(str(org, "customerId"), str(acc, "username"), 1, keepToken);
    }

    String expect(JsonObject org, JsonObject acc, String kind, String to) {
        JsonObject p = new JsonObject();
        p.addProperty("customerId", str(org, "customerId"));
        p.addProperty("user", str(acc, "username"));
        p.addProperty("kind", kind);
        p.addProperty("to", to);
        String token = token();
        pending.put(token, p);
        return token;
    }

    JsonObject pending(String middleToken) {
        JsonObject p = pending.get(middleToken);
        if (p == null) throw new Fail(400, 1043, "verification expired", null);
        return p;
    }

    JsonObject org(String customerId) {
        for (JsonElement o : data.getAsJsonArray("orgs")) {
            if (str(o.getAsJsonObject(), "customerId").equals(customerId)) return o.getAsJsonObject();
        }
        throw new Fail(404, 1002, "customer not found", null);
    }

    static JsonObject account(JsonObject org, String username) {
        for (JsonElement a : org.getAsJsonArray("accounts")) {
            if (str(a.getAsJsonObject(), "username").equals(username)) return a.getAsJsonObject();
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    static int part(String[] version, int i) {
        String digits = i < version.length ? version[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String mask(String s) {
        return s.length() < 7 ? s : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    String secret() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(BASE32.charAt(random.nextInt(32)));
        return sb.toString();
    }

    static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 key. */
    static String totpOf(String secret, long millis) {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = (buffer << 5) | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The captcha picture: the digits drawn in a 3x5 block font. */
    static byte[] png(String text) {
        BufferedImage img = new BufferedImage(text.length() * 24 + 8, 38, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < text.length(); i++) {
            String glyph = DIGITS.split(" ")[text.charAt(i) - '0'];
            for (int k = 0; k < 15; k++) {
                if (glyph.charAt(k) == '1') g.fillRect(8 + i * 24 + (k % 3) * 6, 4 + (k / 3) * 6, 6, 6);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
