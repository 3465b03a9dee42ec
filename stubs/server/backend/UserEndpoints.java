// Backend stand-in: SDK users — linked social accounts, user ids / reset / switch, friends, push
// device token, the real-name page and login check, age-rating content.
package backend;

import static backend.AccountEndpoints.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users, tokens and links live in State. A request is the user's when it carries
 * "Authorization: Bearer <token>" of a session (State.lcmTokens); a session belongs to a store
 * account whose lids are the user ids, the one in use first. Fixed content is "user" in the data
 * file: ageRating {rating, content}, realNameNotice {title, content}, pages (HTML; "{...}" filled).
 */
public class UserEndpoints {

    /** The one social type without a platform: the server issues the code, loading consumes it. */
    private static final String ONE_TIME_CODE = "oneTimeCode";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** RealNameAuth.GOV_CODE_NEED_REAL_NAME_AUTH. */
    private static final int GOV_CODE_NEED_REAL_NAME_AUTH = 9991901;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String EXPIRED_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>"
            + "<body><p>登录已失效，请重新登录。</p></body></html>";

    static void register(BackendServer server) {
        State s = server.state;

        // {socialList: [{socialType, socialAccount, socialInfo}]}
        server.route("GET", "/auth/link/info", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonArray list = new JsonArray();
            synchronized (s) {
                links(s, lid(session)).values().forEach(list::add);
            }
            JsonObject reply = new JsonObject();
            reply.add("socialList", list);
            return BackendServer.Reply.json(200, reply);
        });

        // {social_type, social_account, social_info} -> {code, message}: 200 with the linked account
        // (a new code for oneTimeCode), 409 when the account is another user's.
        server.route("POST", "/auth/link", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            String type = str(body, "social_type");
            if (type.isEmpty() || (!ONE_TIME_CODE.equals(type) && str(body, "social_account").isEmpty())) {
                return BackendServer.Reply.error(400, "social_type 或 social_account 为空");
            }
            synchronized (s) {
                return link(s, lid(session), type, str(body, "social_account"), str(body, "social_info"));
            }
        });

        // {social_type} -> {}
        server.route("POST", "/auth/unlink", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            synchronized (s) {
                if (links(s, lid(session)).remove(str(req.json(), "social_type")) == null) {
                    return BackendServer.Reply.error(404, "未绑定该类型的账号");
                }
            }
            return BackendServer.Reply.json(200, new JsonObject());
        });

        // {social_type, social_account} -> {userInfoBefore, userInfoAfter, accessToken}: the user the
        // account is linked to becomes the store account's user in use.
        server.route("POST", "/auth/load", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            synchronized (s) {
                return load(s, req, session, str(body, "social_type"), str(body, "social_account"));
            }
        });

        // Loads when the account is another user's, else links it. oneTimeCode: an empty account
        // asks for a new code, a given one is loaded.
        server.route("POST", "/auth/link_or_load", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            String type = str(body, "social_type");
            String account = str(body, "social_account");
            if (type.isEmpty() || (!ONE_TIME_CODE.equals(type) && account.isEmpty())) {
                return BackendServer.Reply.error(400, "social_type 或 social_account 为空");
            }
            synchronized (s) {
                Long owner = owner(s, type, account);
                if (ONE_TIME_CODE.equals(type) ? !account.isEmpty() : owner != null && owner != lid(session)) {
                    return load(s, req, session, type, account);
                }
                return link(s, lid(session), type, account, str(body, "social_info"));
            }
        });

        // {lids: [{lid, status: 1 in use | 0}]}: the store account's users.
        server.route("GET", "/auth/user/ids", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonArray lids = new JsonArray();
            synchronized (s) {
                List<Long> list = s.storeUsers.getOrDefault(str(session, "store"), List.of(lid(session)));
                for (Long lid : list) {
                    JsonObject item = new JsonObject();
                    item.addProperty("lid", lid);
                    item.addProperty("status", lid == lid(session) ? 1 : 0);
                    lids.add(item);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("lids", lids);
            return BackendServer.Reply.json(200, reply);
        });

        // A new user on the same store account, now in use.
        server.route("POST", "/auth/user/reset", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            synchronized (s) {
                String[] store = str(session, "store").split(":", 2);
                if (store.length < 2) {
                    return BackendServer.Reply.error(400, "当前会话没有商店账号");
                }
                return switchTo(s, req, session, newUser(s, store[0], store[1]));
            }
        });

        // {targetLid}: one of the store account's users.
        server.route("POST", "/auth/user/switch", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            long target;
            try {
                target = Long.parseLong(str(req.json(), "targetLid"));
            } catch (NumberFormatException e) {
                return BackendServer.Reply.error(400, "targetLid 无效");
            }
            synchronized (s) {
                if (!s.storeUsers.getOrDefault(str(session, "store"), List.of()).contains(target)) {
                    return BackendServer.Reply.error(403, "该用户不属于当前账号");
                }
                return switchTo(s, req, session, target);
            }
        });

        // {fidList: [platform ids]} -> {lidLists: [lids]}: the users linked to (or logged in with)
        // those platform accounts.
        server.route("POST", "/auth/friends", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            Set<String> lids = new LinkedHashSet<>();
            JsonElement fids = req.json().get("fidList");
            synchronized (s) {
                for (JsonElement fid : fids != null && fids.isJsonArray() ? fids.getAsJsonArray() : new JsonArray()) {
                    for (Map.Entry<Long, JsonObject> user : s.users.entrySet()) {
                        long lid = user.getKey();
                        if (lid != lid(session) && isPlatformAccount(s, lid, user.getValue(), fid.getAsString())) {
                            lids.add(String.valueOf(lid));
                        }
                    }
                }
            }
            JsonArray list = new JsonArray();
            lids.forEach(list::add);
            JsonObject reply = new JsonObject();
            reply.add("lidLists", list);
            return BackendServer.Reply.json(200, reply);
        });

        // {deviceToken, certificateId} -> {}
        server.route("POST", "/notification/tokenV2", req -> {
            JsonObject session = session(s, req);
            if (session == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            if (str(body, "deviceToken").isEmpty()) {
                return BackendServer.Reply.error(400, "deviceToken 为空");
            }
            JsonObject token = new JsonObject();
            token.addProperty("deviceToken", str(body, "deviceToken"));
            token.addProperty("certificateId", str(body, "certificateId"));
            s.deviceTokens.put(lid(session), token);
            return BackendServer.Reply.json(200, new JsonObject());
        });

        // {url} of the real-name page; the client adds token=<its access token>.
        server.route("GET", "/rest/real_name/url_info", req -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("url", "http://" + req.header("Host") + "/rest/real_name/page");
            return BackendServer.Reply.json(200, reply);
        });

        server.route("GET", "/rest/real_name/page", req -> {
            String token = req.query.getOrDefault("token", "");
            if (!s.lcmTokens.containsKey(token)) {
                return html(401, EXPIRED_PAGE);
            }
            return html(200, realNamePage(server, token, ""));
        });

        // The page's form: token, name, idNumber (18 digits, GB 11643 check digit). Success stores
        // the birth date and answers a page that goes to the SDK's close pseudo-URL.
        server.route("POST", "/rest/real_name/submit", req -> {
            Map<String, String> form = form(req);
            String token = form.getOrDefault("token", "");
            JsonObject session = s.lcmTokens.get(token);
            if (session == null) {
                return html(401, EXPIRED_PAGE);
            }
            String birth = birthDate(form.getOrDefault("idNumber", "").trim().toUpperCase());
            if (form.getOrDefault("name", "").trim().isEmpty() || birth == null) {
                return html(400, realNamePage(server, token, "姓名或身份证号有误，请重新填写"));
            }
            s.realNames.put(lid(session), birth);
            return html(200, user(server).getAsJsonObject("pages").get("realNameDone").getAsString());
        });

        // ?productId&storeType&productVersion&lid -> {is_real: 1}, or 403 {code, message: "<json
        // {title, content}>"} while the user has no real name (page or store).
        server.route("GET", "/rest/real_name/login_check", req -> {
            long lid;
            try {
                lid = Long.parseLong(req.query.getOrDefault("lid", ""));
            } catch (NumberFormatException e) {
                return BackendServer.Reply.error(400, "lid 无效");
            }
            if (!s.users.containsKey(lid)) {
                return BackendServer.Reply.error(404, "用户不存在");
            }
            if (realNameBirth(s, lid) == null) {
                JsonObject reply = new JsonObject();
                reply.addProperty("code", GOV_CODE_NEED_REAL_NAME_AUTH);
                reply.addProperty("message", user(server).get("realNameNotice").toString());
                return BackendServer.Reply.json(403, reply);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("is_real", 1);
            return BackendServer.Reply.json(200, reply);
        });

        // ?productId&storeType -> {rating, url of the content page}
        server.route("GET", "/rest/real_name/age_limit_content", req -> {
            if (req.query.getOrDefault("productId", "").isEmpty() || req.query.getOrDefault("storeType", "").isEmpty()) {
                return BackendServer.Reply.error(400, "productId 或 storeType 为空");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("rating", user(server).getAsJsonObject("ageRating").get("rating").getAsInt());
            reply.addProperty("url", "http://" + req.header("Host") + "/rest/real_name/age_content");
            return BackendServer.Reply.json(200, reply);
        });

        server.route("GET", "/rest/real_name/age_content", req -> {
            JsonObject rating = user(server).getAsJsonObject("ageRating");
            return html(200, user(server).getAsJsonObject("pages").get("ageContent").getAsString()
                    .replace("{rating}", rating.get("rating").getAsString())
                    .replace("{content}", rating.get("content").getAsString()));
        });
    }

    /**
     * The session answer at login of a store account (what /auth/session/create gives with a
     * store credential): {accessToken, user, isNewUser, firstToLinkOrLoad}. The account's user in
     * use, or a new user at its first login.
     */
    public static JsonObject login(BackendServer server, String storeType, String storeUserId) {
        State s = server.state;
        String store = storeType + ":" + storeUserId;
        boolean isNew;
        long lid;
        synchronized (s) {
            List<Long> lids = s.storeUsers.computeIfAbsent(store, k -> new ArrayList<>());
            isNew = lids.isEmpty();
            if (isNew) {
                lids.add(newUser(s, storeType, storeUserId));
            }
            lid = lids.get(0);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("accessToken", issueToken(s, lid, store));
        reply.add("user", s.users.get(lid));
        reply.addProperty("isNewUser", isNew);
        // a new user is first offered to link or load an account
        reply.addProperty("firstToLinkOrLoad", isNew);
        return reply;
    }

    /** The push device token {deviceToken, certificateId} last uploaded for a user, or null. */
    public static JsonObject deviceToken(BackendServer server, long lid) {
        return server.state.deviceTokens.get(lid);
    }

    private static long newUser(State s, String storeType, String storeUserId) {
        long lid = s.lids.getAndIncrement();
        JsonObject storeAccount = new JsonObject();
        storeAccount.addProperty("storeType", storeType);
        storeAccount.addProperty("storeUserId", storeUserId);
        JsonObject user = new JsonObject();
        user.addProperty("userId", lid);
        user.addProperty("city", "");
        user.addProperty("stateprov", "");
        user.addProperty("country", "");
        user.addProperty("region", "");
        user.add("storeAccount", storeAccount);
        s.users.put(lid, user);
        return lid;
    }

    private static String issueToken(State s, long lid, String store) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.addProperty("lid", lid);
        session.addProperty("store", store);
        s.lcmTokens.put(token, session);
        return token;
    }

    /** The session of the request's Bearer token, or null. */
    static JsonObject session(State s, BackendServer.Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        return s.lcmTokens.get(auth.substring("Bearer ".length()).trim());
    }

    private static long lid(JsonObject session) {
        return session.get("lid").getAsLong();
    }

    private static Map<String, JsonObject> links(State s, long lid) {
        return s.links.computeIfAbsent(lid, k -> new ConcurrentHashMap<>());
    }

    /** The lid an account of that type is linked to, or null. */
    private static Long owner(State s, String type, String account) {
        for (Map.Entry<Long, Map<String, JsonObject>> entry : s.links.entrySet()) {
            JsonObject link = entry.getValue().get(type);
            if (link != null && str(link, "socialAccount").equals(account)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static BackendServer.Reply link(State s, long lid, String type, String account, String info) {
        if (ONE_TIME_CODE.equals(type)) {
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 10; i++) {
                    code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                }
                account = code.toString();
            } while (owner(s, type, account) != null);
        } else {
            Long owner = owner(s, type, account);
            if (owner != null && owner != lid) {
                JsonObject reply = new JsonObject();
                reply.addProperty("code", 409);
                reply.addProperty("message", "该账号已绑定其他用户");
                return BackendServer.Reply.json(200, reply);
            }
        }
        JsonObject link = new JsonObject();
        link.addProperty("socialType", type);
        link.addProperty("socialAccount", account);
        link.addProperty("socialInfo", info);
        links(s, lid).put(type, link);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("message", account);
        return BackendServer.Reply.json(200, reply);
    }

    private static BackendServer.Reply load(State s, BackendServer.Req req, JsonObject session, String type, String account) {
        Long owner = type.isEmpty() || account.isEmpty() ? null : owner(s, type, account);
        if (owner == null) {
            return BackendServer.Reply.error(404, ONE_TIME_CODE.equals(type) ? "引继码无效" : "该账号未绑定任何用户");
        }
        if (owner == lid(session)) {
            return BackendServer.Reply.error(400, "该账号已是当前用户");
        }
        if (ONE_TIME_CODE.equals(type)) {
            links(s, owner).remove(type);
        }
        return switchTo(s, req, session, owner);
    }

    /**
     * Makes lid the store account's user in use, ends the request's session and answers
     * {userInfoBefore, userInfoAfter, accessToken} with a new session.
     */
    private static BackendServer.Reply switchTo(State s, BackendServer.Req req, JsonObject session, long lid) {
        String store = str(session, "store");
        List<Long> lids = s.storeUsers.computeIfAbsent(store, k -> new ArrayList<>());
        lids.remove(lid);
        lids.add(0, lid);
        s.lcmTokens.remove(req.header("Authorization").substring("Bearer ".length()).trim());
        JsonObject reply = new JsonObject();
        reply.add("userInfoBefore", s.users.get(lid(session)));
        reply.add("userInfoAfter", s.users.get(lid));
        reply.addProperty("accessToken", issueToken(s, lid, store));
        return BackendServer.Reply.json(200, reply);
    }

    private static boolean isPlatformAccount(State s, long lid, JsonObject user, String fid) {
        JsonObject storeAccount = user.getAsJsonObject("storeAccount");
        if (storeAccount != null && fid.equals(str(storeAccount, "storeUserId"))) {
            return true;
        }
        // a D store account (storeUserId = its openId) with that Facebook account bound
        for (JsonObject account : s.denaAccounts.values()) {
            if (storeAccount != null && str(account, "openId").equals(str(storeAccount, "storeUserId"))
                    && fid.equals(str(account, "facebookId"))) {
                return true;
            }
        }
        for (JsonObject link : links(s, lid).values()) {
            if (!ONE_TIME_CODE.equals(str(link, "socialType")) && fid.equals(str(link, "socialAccount"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The birth date (yyyyMMdd) of the user's real name, or null: the one given on the real-name
     * page, else that of the resident ID its D store account passed the store's real-name check with
     * (one identity per player).
     */
    static String realNameBirth(State s, long lid) {
        String birth = s.realNames.get(lid);
        JsonObject user = s.users.get(lid);
        if (birth != null || user == null) {
            return birth;
        }
        JsonObject account;
        try {
            account = s.denaAccounts.get(Integer.valueOf(str(user.getAsJsonObject("storeAccount"), "storeUserId")));
        } catch (NumberFormatException e) {
            return null;
        }
        if (account == null || !account.has("realNameCredential")) {
            return null;
        }
        String id = AccountEndpoints.decode(str(account.getAsJsonObject("realNameCredential"), "realNameCode"));
        return id == null ? null : birthDate(id.trim().toUpperCase());
    }

    /** yyyyMMdd of an 18-character resident ID number with a valid check character, else null. */
    private static String birthDate(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        String birth = id.substring(6, 14);
        try {
            LocalDate date = LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
            return date.isAfter(LocalDate.now()) ? null : birth;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String realNamePage(BackendServer server, String token, String error) throws IOException {
        return user(server).getAsJsonObject("pages").get("realName").getAsString()
                .replace("{token}", token).replace("{error}", error);
    }

    private static JsonObject user(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("user");
    }

    private static Map<String, String> form(BackendServer.Req req) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(req.body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static BackendServer.Reply html(int status, String page) {
        return new BackendServer.Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static BackendServer.Reply unauthorized() {
        return BackendServer.Reply.error(401, "未登录或登录已失效");
    }
}
