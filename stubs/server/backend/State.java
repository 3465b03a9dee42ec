// Backend stand-in: the in-memory state its endpoints read and change.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class State {
    /** imageKey -> picture bytes (uploads and the generated sample). */
    final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Customer-service chat items, oldest first. */
    final List<JsonObject> chat = new ArrayList<>();
    final AtomicLong ids = new AtomicLong(1);

    // SDK users (UserEndpoints; the login session makes them through UserEndpoints.login)
    /** lid -> user {userId, city, stateprov, country, region, storeAccount:{storeType, storeUserId}}. */
    final Map<Long, JsonObject> users = new ConcurrentHashMap<>();
    /** LCM access token (Authorization: Bearer) -> {lid, store: "storeType:storeUserId"} of its session. */
    final Map<String, JsonObject> lcmTokens = new ConcurrentHashMap<>();
    /** "storeType:storeUserId" -> the lids played on that store account, the one in use first. */
    final Map<String, List<Long>> storeUsers = new ConcurrentHashMap<>();
    /** lid -> social type -> linked account {socialType, socialAccount, socialInfo}. */
    final Map<Long, Map<String, JsonObject>> links = new ConcurrentHashMap<>();
    /** lid -> birth date (yyyyMMdd) given on the real-name page. */
    final Map<Long, String> realNames = new ConcurrentHashMap<>();
    /** lid -> push device token {deviceToken, certificateId}. */
    final Map<Long, JsonObject> deviceTokens = new ConcurrentHashMap<>();
    final AtomicLong lids = new AtomicLong(20000001);

    // D store accounts (made by the store login, changed by AccountEndpoints)
    /** openId (DeNA id) -> account {openId, mid, account, password (plain text), phone, areaId,
     *  email, nickName, unionId (WeChat), facebookId, hasRealName, realNameType, realNameCredential}. */
    final Map<Integer, JsonObject> denaAccounts = new ConcurrentHashMap<>();
    /** Store access token (Authorization: Bearer) -> openId. */
    final Map<String, Integer> denaTokens = new ConcurrentHashMap<>();
    /** Verify codes sent, {code, sentAt}, by AccountEndpoints.smsKey / emailKey. */
    final Map<String, JsonObject> verifyCodes = new ConcurrentHashMap<>();
    /** Next openId / mid of a new D store account (LoginEndpoints). */
    final AtomicInteger denaIds = new AtomicInteger(10000001);
    /** SSO token -> {openId, loginMethod, expiresAt (ms)} (LoginEndpoints). */
    final Map<String, JsonObject> ssoTokens = new ConcurrentHashMap<>();

    // Bank (BankEndpoints)
    /** transactionId -> order {transactionId, lid, sku, lnum, price, memo, createdAt, status:
     *  created | confirmed | failed | cancelled, purchaseToken (once confirmed)}. */
    final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** lid -> {paidBalance, freeBalance}. */
    final Map<Long, JsonObject> balances = new ConcurrentHashMap<>();
    /** Order tracks received by /bank/order/track, oldest first. */
    final List<JsonObject> orderTracks = new java.util.concurrent.CopyOnWriteArrayList<>();
}
