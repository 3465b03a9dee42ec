// Backend stand-in: D store login — login types, login by account and password, phone and SMS
// code, Google, SSO token and Play Games, Play Games link, forgotten password.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * Accounts are State.denaAccounts records (keys in State); a login adds "googleId" or "pgsId" to
 * them. A login answers a store access token (State.denaTokens) and an SSO token
 * "openId.nonce.expiresAt" (State.ssoTokens) that logs in again. Failed logins answer the HTTP
 * status the client's error maps read, with {"code", "message"}: 400 bad request, 401 invalid
 * third-party token, 402 bad phone number, 403 wrong password / SMS code or expired SSO token,
 * 404 no such account. Fixed content is "login" in the data file: loginList, googleClientId,
 * ssoTokenDays, realName {realNameType, realNameCanSkip} (what every account must do), accounts
 * (pre-registered {account, password, phone, areaId, nickName}).
 */
class LoginEndpoints {

    static final String INIT = "/store/auth/init";
    static final String LOGIN = "/store/auth/login";
    static final String LINK = "/store/auth/link";
    static final String RESET_PASSWORD = "/store/password/reset";

    /** StoreConst.SEND_VERIFY_API_TYPE_MOBILE_QUICK_LOGIN. */
    private static final int SMS_TYPE_LOGIN = 3;
    /** An SMS code is good for this long after it was sent. */
    private static final long CODE_TTL_MS = 10 * 60_000;
    private static final String[] AREA_IDS = {"86", "886", "853", "852"};
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A login that is refused: the HTTP status and the message the player may see. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void register(BackendServer server) {
        // ?bundleId&deviceLanguage&sdkVersion -> {"loginList": [{loginName, priority}]}
        server.route("GET", INIT, req -> {
            if (req.query.getOrDefault("bundleId", "").isEmpty()) {
                return BackendServer.Reply.error(400, "缺少 bundleId");
            }
            // the app asks this first: the pre-registered accounts exist from here on
            seedAccounts(server);
            JsonObject reply = new JsonObject();
            reply.add("loginList", loginData(server).get("loginList"));
            return BackendServer.Reply.json(200, reply);
        });

        // {capability: {bundleId, ...}, credential: "{loginMethod, credential}"} -> {accessToken,
        // ssoToken, userInfo: {openId, mid}, newUserFlag, canBind, hasRealName, realNameType,
        // realNameCanSkip}
        server.route("POST", LOGIN, req -> {
            JsonObject body = req.json();
            JsonElement capability = body.get("capability");
            if (capability == null || !capability.isJsonObject()
                    || AccountEndpoints.str(capability.getAsJsonObject(), "bundleId").isEmpty()) {
                return BackendServer.Reply.error(400, "缺少设备信息");
            }
            JsonObject credential = parseObject(AccountEndpoints.str(body, "credential"));
            if (credential == null) {
                return BackendServer.Reply.error(400, "登录信息有误");
            }
            String method = AccountEndpoints.str(credential, "loginMethod");
            JsonElement inner = credential.get("credential");
            try {
                seedAccounts(server);
                boolean[] isNew = {false};
                JsonObject account;
                synchronized (server.state) {
                    switch (method) {
                        case "pwd":
                            account = loginByPassword(server, inner);
                            break;
                        case "mobile":
                            account = loginByPhone(server, inner, isNew);
                            break;
                        case "google":
                            account = loginByGoogle(server, inner, isNew);
                            break;
                        case "sso":
                            account = loginBySso(server, inner);
                            break;
                        case "pgs":
                            account = loginByPlayGames(server, inner);
                            break;
                        default:
                            throw new Refused(400, "不支持的登录方式");
                    }
                }
                return BackendServer.Reply.json(200, loginReply(server, account, method, isNew[0]));
            } catch (Refused e) {
                return BackendServer.Reply.error(e.status, e.getMessage());
            }
        });

        // {authCode, bundleId}: links the Play Games player of the server auth code to the
        // caller's store account. 403 when either is linked to another one already.
        server.route("POST", LINK, req -> {
            JsonObject account = AccountEndpoints.account(server, req);
            if (account == null) {
                return BackendServer.Reply.error(401, "未登录");
            }
            String player = playGamesPlayer(AccountEndpoints.str(req.json(), "authCode"));
            if (player == null) {
                return BackendServer.Reply.error(400, "Play Games 授权码无效");
            }
            synchronized (server.state) {
                JsonObject owner = find(server, "pgsId", player);
                if (owner != null && owner != account) {
                    return BackendServer.Reply.error(403, "该 Play Games 账号已关联其他账号");
                }
                String current = AccountEndpoints.str(account, "pgsId");
                if (!current.isEmpty() && !current.equals(player)) {
                    return BackendServer.Reply.error(403, "该账号已关联其他 Play Games 账号");
                }
                account.addProperty("pgsId", player);
            }
            return BackendServer.Reply.json(200, result(200, "success"));
        });

        // {phone, areaId, verifyCode (sent with type 4), pwd (Base64)} -> {code, message}: 200 set,
        // 402 bad password, 403 wrong code, 404 no account with this number.
        server.route("POST", RESET_PASSWORD, req -> {
            seedAccounts(server);
            JsonObject body = req.json();
            String phone = AccountEndpoints.str(body, "phone");
            String areaId = AccountEndpoints.str(body, "areaId");
            synchronized (server.state) {
                JsonObject account = find(server, "phone", phone);
                if (phone.isEmpty() || account == null) {
                    return BackendServer.Reply.json(200, result(404, "该手机号码未绑定账号"));
                }
                String pwd = AccountEndpoints.decode(AccountEndpoints.str(body, "pwd"));
                if (pwd == null || pwd.length() < 6 || pwd.length() > 16) {
                    return BackendServer.Reply.json(200, result(402, "密码格式不正确"));
                }
                if (!useCode(server, areaId, phone, AccountEndpoints.TYPE_FORGET_PASSWORD, AccountEndpoints.str(body, "verifyCode"))) {
                    return BackendServer.Reply.json(200, result(403, "验证码错误或已失效"));
                }
                account.addProperty("password", pwd);
            }
            return BackendServer.Reply.json(200, result(200, "success"));
        });
    }

    // ---- the login ways

    /** credential "{account, password (Base64)}": the account by name, phone or e-mail. */
    private static JsonObject loginByPassword(BackendServer server, JsonElement inner) throws Refused {
        JsonObject credential = inner == null ? null : inner.isJsonObject() ? inner.getAsJsonObject()
                : inner.isJsonPrimitive() ? parseObject(inner.getAsString()) : null;
        String name = credential == null ? "" : AccountEndpoints.str(credential, "account").trim();
        String password = credential == null ? null : AccountEndpoints.decode(AccountEndpoints.str(credential, "password"));
        if (name.isEmpty() || password == null || password.isEmpty()) {
            throw new Refused(400, "账号或密码格式不正确");
        }
        JsonObject account = find(server, "account", name);
        if (account == null) {
            account = find(server, "phone", name);
        }
        if (account == null) {
            account = find(server, "email", name);
        }
        if (account == null) {
            throw new Refused(404, "账号不存在");
        }
        String stored = AccountEndpoints.str(account, "password");
        if (stored.isEmpty() || !stored.equals(password)) {
            throw new Refused(403, "密码错误");
        }
        return account;
    }

    /** credential Base64("phone,code") with the code sent for quick login; a new number registers. */
    private static JsonObject loginByPhone(BackendServer server, JsonElement inner, boolean[] isNew) throws Refused {
        String text = inner == null || !inner.isJsonPrimitive() ? null : AccountEndpoints.decode(inner.getAsString());
        int comma = text == null ? -1 : text.indexOf(',');
        if (comma <= 0) {
            throw new Refused(400, "手机号码或验证码格式不正确");
        }
        String phone = text.substring(0, comma).trim();
        String code = text.substring(comma + 1).trim();
        if (!phone.matches("\\d{8,11}")) {
            throw new Refused(402, "手机号码格式不正确");
        }
        String areaId = null;
        for (String area : AREA_IDS) {
            if (useCode(server, area, phone, SMS_TYPE_LOGIN, code)) {
                areaId = area;
                break;
            }
        }
        if (areaId == null) {
            throw new Refused(403, "验证码错误或已失效");
        }
        JsonObject account = find(server, "phone", phone);
        if (account == null) {
            account = newAccount(server);
            account.addProperty("phone", phone);
            account.addProperty("areaId", areaId);
            account.addProperty("nickName", phone.substring(0, 3) + "****" + phone.substring(phone.length() - 3));
            isNew[0] = true;
        }
        return account;
    }

    /**
     * credential {google_idToken, google_id, google_email, google_displayName, ...}: the ID token
     * must be Google's for this app's client id, unexpired, and of google_id.
     */
    private static JsonObject loginByGoogle(BackendServer server, JsonElement inner, boolean[] isNew)
            throws Refused, IOException {
        JsonObject credential = inner != null && inner.isJsonObject() ? inner.getAsJsonObject() : null;
        String googleId = credential == null ? "" : AccountEndpoints.str(credential, "google_id");
        JsonObject payload = credential == null ? null : jwtPayload(AccountEndpoints.str(credential, "google_idToken"));
        if (googleId.isEmpty() || payload == null
                || !AccountEndpoints.str(payload, "iss").endsWith("accounts.google.com")
                || !AccountEndpoints.str(payload, "aud").equals(AccountEndpoints.str(loginData(server), "googleClientId"))
                || !AccountEndpoints.str(payload, "sub").equals(googleId)
                || !payload.has("exp") || payload.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
            throw new Refused(401, "Google 授权无效");
        }
        JsonObject account = find(server, "googleId", googleId);
        if (account == null) {
            account = newAccount(server);
            account.addProperty("googleId", googleId);
            account.addProperty("nickName", AccountEndpoints.str(credential, "google_displayName"));
            isNew[0] = true;
        }
        return account;
    }

    /** credential: an SSO token of an earlier login; it is used up (the answer carries a new one). */
    private static JsonObject loginBySso(BackendServer server, JsonElement inner) throws Refused {
        String token = inner == null || !inner.isJsonPrimitive() ? "" : inner.getAsString();
        JsonObject sso = server.state.ssoTokens.remove(token);
        JsonObject account = sso == null ? null
                : server.state.denaAccounts.get(sso.get("openId").getAsInt());
        if (account == null || sso.get("expiresAt").getAsLong() < System.currentTimeMillis()) {
            throw new Refused(403, "登录已过期，请重新登录");
        }
        return account;
    }

    /** credential {authCode}: the account linked to the Play Games player of the server auth code. */
    private static JsonObject loginByPlayGames(BackendServer server, JsonElement inner) throws Refused {
        String authCode = inner != null && inner.isJsonObject() ? AccountEndpoints.str(inner.getAsJsonObject(), "authCode") : "";
        String player = playGamesPlayer(authCode);
        if (player == null) {
            throw new Refused(401, "Play Games 授权码无效");
        }
        JsonObject account = find(server, "pgsId", player);
        if (account == null) {
            throw new Refused(404, "该 Play Games 账号未关联账号");
        }
        return account;
    }

    private static JsonObject loginReply(BackendServer server, JsonObject account, String method, boolean isNew)
            throws IOException {
        int openId = account.get("openId").getAsInt();
        String accessToken = "dt_" + hex(16);
        server.state.denaTokens.put(accessToken, openId);

        long days = loginData(server).has("ssoTokenDays") ? loginData(server).get("ssoTokenDays").getAsLong() : 30;
        long expiresAt = System.currentTimeMillis() + days * 24 * 3600_000L;
        String ssoToken = openId + "." + hex(16) + "." + expiresAt;
        JsonObject sso = new JsonObject();
        sso.addProperty("openId", openId);
        sso.addProperty("loginMethod", method);
        sso.addProperty("expiresAt", expiresAt);
        server.state.ssoTokens.put(ssoToken, sso);

        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("openId", openId);
        userInfo.addProperty("mid", account.get("mid").getAsInt());
        JsonObject realName = loginData(server).getAsJsonObject("realName");
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", accessToken);
        reply.addProperty("ssoToken", ssoToken);
        reply.add("userInfo", userInfo);
        reply.addProperty("newUserFlag", isNew);
        // the client then links the Play Games player it is signed in with, if any
        reply.addProperty("canBind", !"pgs".equals(method) && AccountEndpoints.str(account, "pgsId").isEmpty());
        reply.addProperty("hasRealName", account.has("hasRealName") ? account.get("hasRealName").getAsInt() : 0);
        reply.addProperty("realNameType", realName == null ? 0 : realName.get("realNameType").getAsInt());
        reply.addProperty("realNameCanSkip", realName == null ? 1 : realName.get("realNameCanSkip").getAsInt());
        return reply;
    }

    // ---- accounts

    /** The data file's pre-registered accounts that are not there yet. */
    private static void seedAccounts(BackendServer server) throws IOException {
        JsonElement accounts = loginData(server).get("accounts");
        if (accounts == null) {
            return;
        }
        synchronized (server.state) {
            for (JsonElement element : accounts.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                if (find(server, "account", AccountEndpoints.str(entry, "account")) == null) {
                    JsonObject account = newAccount(server);
                    for (String key : new String[]{"account", "password", "phone", "areaId", "nickName"}) {
                        account.addProperty(key, AccountEndpoints.str(entry, key));
                    }
                }
            }
        }
    }

    static JsonObject newAccount(BackendServer server) {
        int openId = server.state.denaIds.getAndIncrement();
        JsonObject account = new JsonObject();
        account.addProperty("openId", openId);
        account.addProperty("mid", server.state.denaIds.getAndIncrement());
        account.addProperty("hasRealName", 0);
        server.state.denaAccounts.put(openId, account);
        return account;
    }

    /** The account whose key equals value (ignoring case), or null; never for an empty value. */
    private static JsonObject find(BackendServer server, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonObject account : server.state.denaAccounts.values()) {
            if (value.equalsIgnoreCase(AccountEndpoints.str(account, key))) {
                return account;
            }
        }
        return null;
    }

    /** True when code is the unexpired one sent to the number with this type; it is then used up. */
    private static boolean useCode(BackendServer server, String areaId, String phone, int type, String code) {
        String key = AccountEndpoints.smsKey(areaId, phone, type);
        JsonObject sent = server.state.verifyCodes.get(key);
        if (sent == null || System.currentTimeMillis() - sent.get("sentAt").getAsLong() > CODE_TTL_MS) {
            return false;
        }
        return AccountEndpoints.useCode(server, key, code);
    }

    // ---- third-party tokens

    /**
     * The Play Games player of a server auth code, as Google's token endpoint exchanges it: the
     * sign-in stand-in makes codes "4/" + base64url(player id) + "." + nonce. Null when it is not one.
     */
    static String playGamesPlayer(String authCode) {
        if (authCode == null || !authCode.startsWith("4/")) {
            return null;
        }
        int dot = authCode.indexOf('.', 2);
        if (dot <= 2) {
            return null;
        }
        try {
            String id = new String(Base64.getUrlDecoder().decode(authCode.substring(2, dot)), StandardCharsets.UTF_8);
            return id.isEmpty() ? null : id;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The payload of a JWT "header.payload.signature", or null. */
    private static JsonObject jwtPayload(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- helpers

    private static JsonObject loginData(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("login");
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x));
        }
        return sb.toString();
    }
}
