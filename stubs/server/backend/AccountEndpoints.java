// Backend stand-in: D store account centre, settings, third-party binding and real-name endpoints.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The caller is the D store account of the request's "Authorization: Bearer" token: a store
 * access token (State.denaTokens), or an LCM session token whose store account is "type:openId"
 * (State.lcmTokens). Accounts are State.denaAccounts records (keys in State).
 * Setting answers are {"code", "message", "userInfo": {"level", "levelType"}} with HTTP 200; the
 * body code tells the result (404: no account for the token). Level bits: password 1, phone 2,
 * e-mail 4, WeChat 8, Facebook 16; levelType 1-4 grows with the number of them set.
 * Fixed content from "account" in the data file: itemList (the account grid), sensitiveWords
 * (refused nicknames), wechatQr {content, detail}, smsSigSalt (the SMS request's signing salt).
 */
class AccountEndpoints {

    static final String USER_INFO = "/store/user/info";
    static final String MODIFY_NICKNAME = "/store/user/nickname";
    static final String SET_PASSWORD = "/store/settings/password";
    static final String SEND_SMS = "/store/sms/send";
    static final String SEND_EMAIL = "/store/email/send";
    static final String BIND_MOBILE = "/store/settings/mobile";
    static final String BIND_EMAIL = "/store/settings/email";
    static final String BIND_WECHAT = "/store/settings/wechat";
    static final String BIND_FACEBOOK = "/store/settings/facebook";
    static final String WECHAT_QR = "/store/settings/wechat/qr";
    static final String WECHAT_QR_IMAGE = "/store/settings/wechat/qr.png";
    static final String REAL_NAME_SUBMIT = "/store/realname/submit";

    /** An SMS code may be asked again for the same number after this many ms. */
    private static final long CODE_INTERVAL_MS = 60_000;
    /** SMS code types (StoreConst.SEND_VERIFY_API_TYPE_*) that the endpoints check. */
    static final int TYPE_FORGET_PASSWORD = 4;
    static final int TYPE_REAL_NAME = 6;
    static final int TYPE_MODIFY_MOBILE = 10;
    /** Wrong real-name submissions allowed before 409. */
    private static final int REAL_NAME_MAX_FAILURES = 5;

    private static final Pattern PHONE_CN = Pattern.compile("\\d{11}");
    private static final Pattern PHONE_TW = Pattern.compile("\\d{10}");
    private static final Pattern PHONE_MO_HK = Pattern.compile("\\d{8}");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9]+([._A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
    private static final Pattern PASSPORT = Pattern.compile("[A-Za-z0-9]{5,20}");
    private static final Pattern NAME = Pattern.compile("[\\p{IsHan}A-Za-z·• ]{2,30}");
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BackendServer server) {
        server.route("GET", USER_INFO, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.error(401, "no store account for this token");
            }
            return BackendServer.Reply.json(200, userInfo(server, account));
        });

        // {"nickName"}: refused with 400 when it holds a sensitive word.
        server.route("POST", MODIFY_NICKNAME, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.error(401, "no store account for this token");
            }
            String nickName = str(req.json(), "nickName").trim();
            if (nickName.isEmpty() || nickName.length() > 20) {
                return BackendServer.Reply.error(400, "nickname length");
            }
            for (JsonElement word : accountData(server).getAsJsonArray("sensitiveWords")) {
                if (nickName.toLowerCase(Locale.ROOT).contains(word.getAsString().toLowerCase(Locale.ROOT))) {
                    return BackendServer.Reply.error(400, "sensitive words");
                }
            }
            account.addProperty("nickName", nickName);
            return BackendServer.Reply.json(200, result(200, "success"));
        });

        // {"type": 0 set | 1 change, "pwd", "old_pwd"}: passwords Base64 of the text.
        server.route("POST", SET_PASSWORD, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.json(200, result(404, "account not found"));
            }
            JsonObject body = req.json();
            int type = integer(body, "type", 0);
            String pwd = decode(str(body, "pwd"));
            String current = str(account, "password");
            if (type == 0 && !current.isEmpty()) {
                return BackendServer.Reply.json(200, result(409, "password already set"));
            }
            if (type == 1 && (current.isEmpty() || !current.equals(decode(str(body, "old_pwd"))))) {
                return BackendServer.Reply.json(200, result(403, "wrong old password"));
            }
            if (pwd == null || pwd.length() < 6 || pwd.length() > 16) {
                return BackendServer.Reply.json(200, result(402, "invalid password"));
            }
            if (type == 1 && pwd.equals(current)) {
                return BackendServer.Reply.json(200, result(401, "same as the old password"));
            }
            account.addProperty("password", pwd);
            return BackendServer.Reply.json(200, levelResult(account));
        });

        // {"phone", "areaId", "type", "sig": md5 hex of phone + smsSigSalt}: keeps a 6-digit code
        // for the number and type (StoreConst.SEND_VERIFY_API_TYPE_*: 1 bind, 3 login, 4 forgotten
        // password, 6 real name, 10 change). status "1" sent, "2" asked again within a minute,
        // "3" not sent (bad number or sig), "404" no account has the number (type 4).
        server.route("POST", SEND_SMS, req -> {
            JsonObject body = req.json();
            String phone = str(body, "phone");
            String areaId = str(body, "areaId");
            int type = integer(body, "type", 0);
            JsonObject reply = new JsonObject();
            String sig = md5Hex(phone + accountData(server).get("smsSigSalt").getAsString());
            if (!validPhone(areaId, phone) || !sig.equalsIgnoreCase(str(body, "sig"))) {
                reply.addProperty("status", "3");
                reply.addProperty("message", "invalid phone number or sig");
                return BackendServer.Reply.json(200, reply);
            }
            if (type == TYPE_FORGET_PASSWORD && owner(server, "phone", phone, null) == null) {
                reply.addProperty("status", "404");
                reply.addProperty("message", "no account has this phone number");
                return BackendServer.Reply.json(200, reply);
            }
            String code = sendCode(server, smsKey(areaId, phone, type), CODE_INTERVAL_MS);
            reply.addProperty("status", code == null ? "2" : "1");
            reply.addProperty("message", code == null ? "interval not reached" : "sent");
            if (code != null) {
                reply.addProperty("verifyCode", code);
                System.err.println("backend> SMS to +" + areaId + " " + phone + ": code " + code);
            }
            return BackendServer.Reply.json(200, reply);
        });

        // {"email", "type"}: keeps a new 6-digit code for the address. status 200 sent, 404 not an
        // address, 409 the address belongs to another account.
        server.route("POST", SEND_EMAIL, req -> {
            JsonObject body = req.json();
            String email = str(body, "email").trim();
            JsonObject reply = new JsonObject();
            int status;
            if (!EMAIL.matcher(email).matches()) {
                status = 404;
            } else if (owner(server, "email", email, account(server, req)) != null) {
                status = 409;
            } else {
                String code = sendCode(server, emailKey(email), 0);
                status = 200;
                reply.addProperty("verifyCode", code);
                System.err.println("backend> e-mail to " + email + ": code " + code);
            }
            reply.addProperty("status", status);
            reply.addProperty("message", status == 200 ? "sent" : "not sent");
            return BackendServer.Reply.json(200, reply);
        });

        // {"account": phone, "verifyCode", "areaId", "type": 1 bind | 10 change}: the code sent to
        // that number with the same type. 403 wrong code, 404 no number to change, 409 number of
        // another account.
        server.route("POST", BIND_MOBILE, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.json(200, result(404, "account not found"));
            }
            JsonObject body = req.json();
            String phone = str(body, "account");
            String areaId = str(body, "areaId");
            int type = integer(body, "type", 1);
            if (type == TYPE_MODIFY_MOBILE && str(account, "phone").isEmpty()) {
                return BackendServer.Reply.json(200, result(404, "no phone number to change"));
            }
            if (owner(server, "phone", phone, account) != null) {
                return BackendServer.Reply.json(200, result(409, "phone number bound to another account"));
            }
            if (!useCode(server, smsKey(areaId, phone, type), str(body, "verifyCode"))) {
                return BackendServer.Reply.json(200, result(403, "invalid verify code"));
            }
            account.addProperty("phone", phone);
            account.addProperty("areaId", areaId);
            return BackendServer.Reply.json(200, levelResult(account));
        });

        // {"account": e-mail, "verifyCode"}: the code sent to the account's current address when
        // it has one (changing it), else to the new address. 404 wrong code, 409 address of
        // another account.
        server.route("POST", BIND_EMAIL, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.json(200, result(404, "account not found"));
            }
            JsonObject body = req.json();
            String email = str(body, "account").trim();
            if (!EMAIL.matcher(email).matches()) {
                return BackendServer.Reply.json(200, result(404, "invalid e-mail"));
            }
            if (owner(server, "email", email, account) != null) {
                return BackendServer.Reply.json(200, result(409, "e-mail bound to another account"));
            }
            String current = str(account, "email");
            String codeAddress = current.isEmpty() ? email : current;
            if (!useCode(server, emailKey(codeAddress), str(body, "verifyCode"))) {
                return BackendServer.Reply.json(200, result(404, "invalid verify code"));
            }
            account.addProperty("email", email);
            return BackendServer.Reply.json(200, levelResult(account));
        });

        // {"code"}: the WeChat authorization code; the WeChat account is "wx_" + code (the code
        // the WeChat stand-in got from the player). 408 this account has another WeChat, 409 the
        // WeChat belongs to another account, 500 no code.
        server.route("POST", BIND_WECHAT, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.json(200, result(404, "account not found"));
            }
            String unionId = wechatUnionId(str(req.json(), "code"));
            if (unionId == null) {
                return BackendServer.Reply.json(200, result(500, "no authorization code"));
            }
            String current = str(account, "unionId");
            if (!current.isEmpty() && !current.equals(unionId)) {
                return BackendServer.Reply.json(200, result(408, "account bound to another WeChat"));
            }
            if (owner(server, "unionId", unionId, account) != null) {
                return BackendServer.Reply.json(200, result(409, "WeChat bound to another account"));
            }
            account.addProperty("unionId", unionId);
            JsonObject reply = levelResult(account);
            reply.addProperty("uniId", unionId);
            return BackendServer.Reply.json(200, reply);
        });

        // {"accessToken", "userId"}: Graph's check of the token ("fbtoken.<id>.", see the
        // Facebook stand-in). 402 token not of this user, 403 no id, 409 Facebook account of
        // another account.
        server.route("POST", BIND_FACEBOOK, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.json(200, result(404, "account not found"));
            }
            JsonObject body = req.json();
            String facebookId = str(body, "userId");
            if (facebookId.isEmpty()) {
                return BackendServer.Reply.json(200, result(403, "no facebook id"));
            }
            if (!facebookTokenValid(str(body, "accessToken"), facebookId)) {
                return BackendServer.Reply.json(200, result(402, "invalid facebook token"));
            }
            if (owner(server, "facebookId", facebookId, account) != null) {
                return BackendServer.Reply.json(200, result(409, "facebook account bound to another account"));
            }
            account.addProperty("facebookId", facebookId);
            return BackendServer.Reply.json(200, levelResult(account));
        });

        // {} -> {"qrCodeUrl", "qrCodeDetail"} for an account with WeChat bound.
        server.route("POST", WECHAT_QR, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.error(401, "no store account for this token");
            }
            if (str(account, "unionId").isEmpty()) {
                return BackendServer.Reply.error(403, "WeChat not bound");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("qrCodeUrl", "http://" + req.header("Host") + WECHAT_QR_IMAGE);
            reply.addProperty("qrCodeDetail", accountData(server).getAsJsonObject("wechatQr").get("detail").getAsString());
            return BackendServer.Reply.json(200, reply);
        });

        // The QR code of wechatQr.content as a PNG.
        server.route("GET", WECHAT_QR_IMAGE, req -> {
            String content = accountData(server).getAsJsonObject("wechatQr").get("content").getAsString();
            return new BackendServer.Reply(200, "image/png", qrPng(content, 360));
        });

        // {"type": 1 phone | 2 name and ID | 3 phone, name and ID, "credential": {"phone",
        // "verifyCode", "realNameCode", "realName"}} (name and ID Base64 of the text; the SMS code
        // is the one sent with type 6). Codes: 401 nothing given, 402 phone, 403 code, 404 ID,
        // 405 name, 409 too many wrong tries. 200 answers {"type", "userId", "phone", "realName",
        // "realNameCode"} and marks the account verified.
        server.route("POST", REAL_NAME_SUBMIT, req -> {
            JsonObject account = account(server, req);
            if (account == null) {
                return BackendServer.Reply.error(401, "no store account for this token");
            }
            JsonObject body = req.json();
            int type = integer(body, "type", 0);
            JsonObject credential = body.has("credential") && body.get("credential").isJsonObject()
                    ? body.getAsJsonObject("credential") : new JsonObject();
            if (integer(account, "realNameFailures", 0) >= REAL_NAME_MAX_FAILURES) {
                return BackendServer.Reply.json(200, result(409, "too many tries"));
            }
            int code = checkRealName(server, type, credential);
            if (code != 200) {
                if (code != 401) {
                    account.addProperty("realNameFailures", integer(account, "realNameFailures", 0) + 1);
                }
                return BackendServer.Reply.json(200, result(code, "real-name check failed"));
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("phone", type == 2 ? "" : str(credential, "phone"));
            stored.addProperty("realName", type == 1 ? "" : str(credential, "realName"));
            stored.addProperty("realNameCode", type == 1 ? "" : str(credential, "realNameCode"));
            account.add("realNameCredential", stored);
            account.addProperty("hasRealName", 1);
            account.addProperty("realNameType", type);
            account.addProperty("realNameFailures", 0);
            JsonObject reply = result(200, "success");
            reply.addProperty("type", type);
            reply.addProperty("userId", String.valueOf(integer(account, "openId", 0)));
            for (Map.Entry<String, JsonElement> e : stored.entrySet()) {
                reply.add(e.getKey(), e.getValue());
            }
            return BackendServer.Reply.json(200, reply);
        });
    }

    // ---- accounts

    /** The D store account of the request's Bearer token, or null. */
    static JsonObject account(BackendServer server, BackendServer.Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String token = auth.substring("Bearer ".length()).trim();
        Integer openId = server.state.denaTokens.get(token);
        if (openId == null) {
            JsonObject session = server.state.lcmTokens.get(token);
            String store = session == null ? "" : str(session, "store");
            try {
                openId = Integer.valueOf(store.substring(store.lastIndexOf(':') + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return server.state.denaAccounts.get(openId);
    }

    /** The account other than self whose key equals value, or null. */
    private static JsonObject owner(BackendServer server, String key, String value, JsonObject self) {
        for (JsonObject other : server.state.denaAccounts.values()) {
            if (other != self && value.equalsIgnoreCase(str(other, key))) {
                return other;
            }
        }
        return null;
    }

    /** The user info the account centre shows. */
    private static JsonObject userInfo(BackendServer server, JsonObject account) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("userId", integer(account, "openId", 0));
        info.addProperty("nickName", str(account, "nickName"));
        info.addProperty("level", level(account));
        info.addProperty("levelType", levelType(account));
        info.addProperty("phoneNo", str(account, "phone"));
        info.addProperty("email", str(account, "email"));
        info.addProperty("uniId", str(account, "unionId"));
        info.addProperty("hasRealName", integer(account, "hasRealName", 0));
        if (account.has("realNameCredential")) {
            info.add("realNameCredential", account.get("realNameCredential"));
        }
        info.add("itemList", accountData(server).getAsJsonArray("itemList"));
        return info;
    }

    static int level(JsonObject account) {
        int level = 0;
        level |= str(account, "password").isEmpty() ? 0 : 1;
        level |= str(account, "phone").isEmpty() ? 0 : 2;
        level |= str(account, "email").isEmpty() ? 0 : 4;
        level |= str(account, "unionId").isEmpty() ? 0 : 8;
        level |= str(account, "facebookId").isEmpty() ? 0 : 16;
        return level;
    }

    /** 1 low .. 4 high: one step for each of password, phone, e-mail and a third-party account. */
    static int levelType(JsonObject account) {
        int level = level(account);
        int steps = Integer.bitCount(level & 7) + ((level & 24) != 0 ? 1 : 0);
        return Math.min(4, 1 + steps);
    }

    private static JsonObject result(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject levelResult(JsonObject account) {
        JsonObject reply = result(200, "success");
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("level", level(account));
        userInfo.addProperty("levelType", levelType(account));
        reply.add("userInfo", userInfo);
        return reply;
    }

    // ---- verify codes

    static String smsKey(String areaId, String phone, int type) {
        return "sms:" + areaId + ":" + phone + ":" + type;
    }

    static String emailKey(String email) {
        return "email:" + email.toLowerCase(Locale.ROOT);
    }

    /** Keeps a new code for key and returns it; null when one was sent within intervalMs. */
    private static String sendCode(BackendServer server, String key, long intervalMs) {
        JsonObject last = server.state.verifyCodes.get(key);
        long now = System.currentTimeMillis();
        if (last != null && now - last.get("sentAt").getAsLong() < intervalMs) {
            return null;
        }
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        JsonObject entry = new JsonObject();
        entry.addProperty("code", code);
        entry.addProperty("sentAt", now);
        server.state.verifyCodes.put(key, entry);
        return code;
    }

    /** True when code is the one kept for key; a right code is used up. */
    static boolean useCode(BackendServer server, String key, String code) {
        JsonObject entry = server.state.verifyCodes.get(key);
        if (entry == null || code == null || !entry.get("code").getAsString().equals(code.trim())) {
            return false;
        }
        server.state.verifyCodes.remove(key);
        return true;
    }

    // ---- third-party accounts

    /** The WeChat account (union id) of an authorization code, or null without a code. */
    static String wechatUnionId(String code) {
        return code == null || code.trim().isEmpty() ? null : "wx_" + code.trim();
    }

    /** As Facebook's Graph answers for the stand-in's tokens: the token belongs to facebookId. */
    static boolean facebookTokenValid(String accessToken, String facebookId) {
        return accessToken != null && accessToken.startsWith("fbtoken." + facebookId + ".");
    }

    // ---- real name

    private static int checkRealName(BackendServer server, int type, JsonObject credential) {
        String phone = str(credential, "phone");
        String verifyCode = str(credential, "verifyCode");
        String name = decode(str(credential, "realName"));
        String id = decode(str(credential, "realNameCode"));
        boolean needsPhone = type == 1 || type == 3;
        boolean needsId = type == 2 || type == 3;
        if (type < 1 || type > 3 || (needsPhone && phone.isEmpty() && verifyCode.isEmpty())
                || (needsId && (name == null || name.isEmpty()) && (id == null || id.isEmpty()))) {
            return 401;
        }
        if (needsPhone && !PHONE_CN.matcher(phone).matches()) {
            return 402;
        }
        if (needsId) {
            if (id == null || !(residentId(id) || (type == 2 && PASSPORT.matcher(id).matches()))) {
                return 404;
            }
            if (name == null || !NAME.matcher(name.trim()).matches()) {
                return 405;
            }
        }
        // the code last, so that it is used up only by a submission that passes
        if (needsPhone && !useCode(server, smsKey("86", phone, TYPE_REAL_NAME), verifyCode)) {
            return 403;
        }
        return 200;
    }

    /** An 18-character resident ID with a right check character. */
    private static boolean residentId(String id) {
        if (!id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return Character.toUpperCase(id.charAt(17)) == checks.charAt(sum % 11);
    }

    // ---- helpers

    private static boolean validPhone(String areaId, String phone) {
        switch (areaId) {
            case "86":
                return PHONE_CN.matcher(phone).matches();
            case "886":
                return PHONE_TW.matcher(phone).matches();
            case "852":
            case "853":
                return PHONE_MO_HK.matcher(phone).matches();
            default:
                return false;
        }
    }

    private static JsonObject accountData(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("account");
    }

    /** Base64 text as the client sends it (MD5.encode2Base64); null when it is not Base64. */
    static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] qrPng(String content, int size) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    static String str(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static int integer(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
