// Backend stand-in: the bank — VC bundle list, balances, orders (create, notify, repay, recovery)
// and order tracks.
package backend;

import static backend.AccountEndpoints.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Orders, balances and tracks live in State; fixed content is "bank" in the data file (bundles,
 * payway, currency, isShowBalance, pollTimes, pollInterval, the real-name and deposit-limit notices, the
 * minors' limits). Requests other than the bundle list and tracks are the session user's
 * (State.lcmTokens). lidWhite is always 0. An order is confirmed (orderStatus "0200") only when
 * the client reports it paid with a Google purchase for it: payInfo.purchaseToken and
 * payInfo.originaljson (the purchase as the billing library gives it) with the same purchaseToken,
 * productId = the order's sku and obfuscatedProfileId = its transactionId, a token no other order
 * was confirmed with.
 */
class BankEndpoints {

    /** RealNameAuth's codes that create order answers. */
    private static final int GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE = 9991900;
    private static final int GOV_CODE_REACHING_DEPOSIT_LIMIT = 9993000;

    static void register(BackendServer server) {
        State s = server.state;

        // ?storeType -> {bundles: [{sku, itemName, bundleDesc, pricetier, lnum, price4Show,
        // unit4Show, priceCurrencies, type}]}
        server.route("GET", "/bank/bundles", req -> {
            if (req.query.getOrDefault("storeType", "").isEmpty()) {
                return BackendServer.Reply.error(400, "storeType 为空");
            }
            JsonObject reply = new JsonObject();
            reply.add("bundles", bank(server).getAsJsonArray("bundles"));
            return BackendServer.Reply.json(200, reply);
        });

        // {isShow, paidBalance, freeBalance, currency}
        server.route("GET", "/bank/balance/info", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            JsonObject reply = balanceReply(server, lid);
            reply.addProperty("isShow", bank(server).get("isShowBalance").getAsInt());
            return BackendServer.Reply.json(200, reply);
        });

        // /bank/balance/{lid}?storeType -> {lid, paidBalance, freeBalance, currency}: the user's own.
        server.routePrefix("GET", "/bank/balance/", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            if (!req.path.substring("/bank/balance/".length()).equals(String.valueOf(lid))) {
                return BackendServer.Reply.error(403, "只能查询本人的余额");
            }
            JsonObject reply = balanceReply(server, lid);
            reply.addProperty("lid", String.valueOf(lid));
            return BackendServer.Reply.json(200, reply);
        });

        // {item: {sku, quantity}, memo} -> {transactionId, pollTimes, pollInterval, lidWhite,
        // purchaseInfo}; 403 {code, message: "<json {title, content}>"} without a real name or over
        // a minor's deposit limit.
        server.route("POST", "/bank/order/create", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            JsonObject item = body.has("item") && body.get("item").isJsonObject() ? body.getAsJsonObject("item") : new JsonObject();
            JsonObject bank = bank(server);
            JsonObject bundle = bundle(bank, str(item, "sku"));
            int quantity;
            try {
                quantity = Integer.parseInt(str(item, "quantity"));
            } catch (NumberFormatException e) {
                quantity = 0;
            }
            if (bundle == null || quantity < 1) {
                return BackendServer.Reply.error(400, "商品不存在或数量有误");
            }
            double price = bundle.get("price4Show").getAsDouble() * quantity;
            synchronized (s) {
                String birth = UserEndpoints.realNameBirth(s, lid);
                if (birth == null) {
                    return govError(GOV_CODE_NEED_REAL_NAME_AUTH_CANCELABLE, bank.getAsJsonObject("realNameNotice"));
                }
                if (overMinorLimit(s, bank, lid, birth, price)) {
                    return govError(GOV_CODE_REACHING_DEPOSIT_LIMIT, bank.getAsJsonObject("depositLimitNotice"));
                }
                String transactionId = "LCM" + System.currentTimeMillis() + s.ids.getAndIncrement();
                JsonObject order = new JsonObject();
                order.addProperty("transactionId", transactionId);
                order.addProperty("lid", lid);
                order.addProperty("sku", str(bundle, "sku"));
                order.addProperty("lnum", bundle.get("lnum").getAsInt() * quantity);
                order.addProperty("price", price);
                order.addProperty("memo", str(body, "memo"));
                order.addProperty("createdAt", System.currentTimeMillis());
                order.addProperty("status", "created");
                s.orders.put(transactionId, order);

                JsonObject purchaseInfo = new JsonObject();
                purchaseInfo.addProperty("sku", str(bundle, "sku"));
                purchaseInfo.addProperty("itemName", str(bundle, "itemName"));
                purchaseInfo.addProperty("price", price);
                purchaseInfo.addProperty("currency", str(bundle, "unit4Show"));
                JsonObject reply = new JsonObject();
                reply.addProperty("transactionId", transactionId);
                reply.add("pollTimes", bank.get("pollTimes"));
                reply.add("pollInterval", bank.get("pollInterval"));
                reply.addProperty("lidWhite", 0);
                reply.add("purchaseInfo", purchaseInfo);
                return BackendServer.Reply.json(200, reply);
            }
        });

        // {transactionId} -> {payway: [{name}]}: the pay ways for the user's order not finished yet.
        server.route("POST", "/bank/payway", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            synchronized (s) {
                JsonObject order = order(s, lid, str(req.json(), "transactionId"));
                if (order == null) {
                    return BackendServer.Reply.error(404, "订单不存在");
                }
                if (!"created".equals(str(order, "status"))) {
                    return BackendServer.Reply.error(400, "订单已结束");
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("payway", bank(server).getAsJsonArray("payway"));
            return BackendServer.Reply.json(200, reply);
        });

        // {transactionId, status: 0 paid | 1 failed | 2 cancelled, payInfo} -> {orderStatus,
        // paidBalance, freeBalance, memo}. orderStatus: client status digit + server order state
        // ("200" confirmed, "202" cancelled, "203" failed or not verified).
        server.route("POST", "/bank/order/notify", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            int status = body.has("status") ? body.get("status").getAsInt() : -1;
            if (status < 0 || status > 2) {
                return BackendServer.Reply.error(400, "status 有误");
            }
            synchronized (s) {
                JsonObject order = order(s, lid, str(body, "transactionId"));
                if (order == null) {
                    return BackendServer.Reply.error(404, "订单不存在");
                }
                String orderStatus;
                if (status == 0) {
                    orderStatus = confirm(s, order, payInfo(body)) ? "0200" : "0203";
                } else if ("confirmed".equals(str(order, "status"))) {
                    orderStatus = status + "200";
                } else {
                    order.addProperty("status", status == 1 ? "failed" : "cancelled");
                    orderStatus = status == 1 ? "1203" : "2202";
                }
                return BackendServer.Reply.json(200, orderReply(server, order, orderStatus));
            }
        });

        // {transactionId (may be ""), status: 0, payInfo} -> {orderStatus, paidBalance, freeBalance,
        // memo, transactionId, consumptionState, acknowledgementState}; the order is the one named,
        // else the one the purchase was made for.
        server.route("POST", "/bank/repay", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            JsonObject body = req.json();
            JsonObject payInfo = payInfo(body);
            synchronized (s) {
                JsonObject order = order(s, lid, transactionId(body, payInfo));
                if (order == null) {
                    return BackendServer.Reply.error(404, "订单不存在");
                }
                boolean paid = body.has("status") && body.get("status").getAsInt() == 0 && confirm(s, order, payInfo);
                JsonObject reply = orderReply(server, order, paid ? "0200" : "0203");
                reply.addProperty("transactionId", str(order, "transactionId"));
                // the stand-in leaves consuming / acknowledging on Google's side to the client
                reply.addProperty("consumptionState", 0);
                reply.addProperty("acknowledgementState", 0);
                return BackendServer.Reply.json(200, reply);
            }
        });

        // {recoveryList: [{payInfo, transactionId}]} -> {recoveryList: [{transactionId, payInfo,
        // status: 0 delivered | 1 not}]}
        server.route("POST", "/bank/recovery", req -> {
            Long lid = lid(s, req);
            if (lid == null) {
                return unauthorized();
            }
            JsonElement list = req.json().get("recoveryList");
            if (list == null || !list.isJsonArray()) {
                return BackendServer.Reply.error(400, "recoveryList 为空");
            }
            JsonArray results = new JsonArray();
            synchronized (s) {
                for (JsonElement element : list.getAsJsonArray()) {
                    JsonObject item = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                    JsonObject payInfo = payInfo(item);
                    JsonObject order = order(s, lid, transactionId(item, payInfo));
                    JsonObject result = new JsonObject();
                    result.addProperty("transactionId", order == null ? str(item, "transactionId") : str(order, "transactionId"));
                    result.add("payInfo", payInfo == null ? new JsonObject() : payInfo);
                    result.addProperty("status", order != null && confirm(s, order, payInfo) ? 0 : 1);
                    results.add(result);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("recoveryList", results);
            return BackendServer.Reply.json(200, reply);
        });

        // {tracks: [...]} -> {}; also before login (update tracking).
        server.route("POST", "/bank/order/track", req -> {
            JsonElement tracks = req.json().get("tracks");
            if (tracks == null || !tracks.isJsonArray()) {
                return BackendServer.Reply.error(400, "tracks 为空");
            }
            for (JsonElement track : tracks.getAsJsonArray()) {
                if (track.isJsonObject()) {
                    s.orderTracks.add(track.getAsJsonObject());
                }
            }
            return BackendServer.Reply.json(200, new JsonObject());
        });
    }

    /** The lid of the request's session (Authorization: Bearer <token>), or null. */
    private static Long lid(State s, BackendServer.Req req) {
        JsonObject session = UserEndpoints.session(s, req);
        return session == null ? null : session.get("lid").getAsLong();
    }

    private static JsonObject bank(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("bank");
    }

    private static JsonObject bundle(JsonObject bank, String sku) {
        for (JsonElement element : bank.getAsJsonArray("bundles")) {
            if (str(element.getAsJsonObject(), "sku").equals(sku)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject balance(State s, long lid) {
        return s.balances.computeIfAbsent(lid, k -> {
            JsonObject balance = new JsonObject();
            balance.addProperty("paidBalance", 0);
            balance.addProperty("freeBalance", 0);
            return balance;
        });
    }

    private static JsonObject balanceReply(BackendServer server, long lid) throws IOException {
        JsonObject reply;
        synchronized (server.state) {
            reply = balance(server.state, lid).deepCopy();
        }
        reply.addProperty("currency", str(bank(server), "currency"));
        return reply;
    }

    private static JsonObject orderReply(BackendServer server, JsonObject order, String orderStatus) throws IOException {
        JsonObject reply = balanceReply(server, order.get("lid").getAsLong());
        reply.remove("currency");
        reply.addProperty("orderStatus", orderStatus);
        reply.addProperty("memo", str(order, "memo"));
        return reply;
    }

    /** The lid's order, or null. */
    private static JsonObject order(State s, long lid, String transactionId) {
        JsonObject order = s.orders.get(transactionId);
        return order != null && order.get("lid").getAsLong() == lid ? order : null;
    }

    private static JsonObject payInfo(JsonObject body) {
        JsonElement payInfo = body.get("payInfo");
        return payInfo != null && payInfo.isJsonObject() ? payInfo.getAsJsonObject() : null;
    }

    /** The request's transactionId, else the one the purchase was made for. */
    private static String transactionId(JsonObject body, JsonObject payInfo) {
        String transactionId = str(body, "transactionId");
        if (transactionId.isEmpty() && payInfo != null) {
            JsonObject purchase = purchase(payInfo);
            transactionId = purchase == null ? "" : str(purchase, "obfuscatedProfileId");
        }
        return transactionId;
    }

    /** payInfo.originaljson as an object, or null. */
    private static JsonObject purchase(JsonObject payInfo) {
        try {
            JsonElement purchase = JsonParser.parseString(str(payInfo, "originaljson"));
            return purchase.isJsonObject() ? purchase.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * True when the order is confirmed: already, or now with a purchase made for it (see the class
     * comment), crediting its VC to the paid balance once.
     */
    private static boolean confirm(State s, JsonObject order, JsonObject payInfo) {
        if ("confirmed".equals(str(order, "status"))) {
            return true;
        }
        JsonObject purchase = payInfo == null ? null : purchase(payInfo);
        String token = payInfo == null ? "" : str(payInfo, "purchaseToken");
        if (purchase == null || token.isEmpty() || !token.equals(str(purchase, "purchaseToken"))
                || !str(order, "sku").equals(str(purchase, "productId"))
                || !str(order, "transactionId").equals(str(purchase, "obfuscatedProfileId"))) {
            return false;
        }
        for (JsonObject other : s.orders.values()) {
            if (token.equals(str(other, "purchaseToken"))) {
                return false;
            }
        }
        order.addProperty("status", "confirmed");
        order.addProperty("purchaseToken", token);
        JsonObject balance = balance(s, order.get("lid").getAsLong());
        balance.addProperty("paidBalance", balance.get("paidBalance").getAsInt() + order.get("lnum").getAsInt());
        return true;
    }

    /** A minor's order over the single or this month's limit for the age (data "minorLimits"). */
    private static boolean overMinorLimit(State s, JsonObject bank, long lid, String birth, double price) {
        int age = Period.between(LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.now()).getYears();
        for (JsonElement element : bank.getAsJsonArray("minorLimits")) {
            JsonObject limit = element.getAsJsonObject();
            if (age < limit.get("underAge").getAsInt()) {
                double month = 0;
                YearMonth now = YearMonth.now();
                for (JsonObject order : s.orders.values()) {
                    if (order.get("lid").getAsLong() == lid && "confirmed".equals(str(order, "status"))
                            && YearMonth.from(Instant.ofEpochMilli(order.get("createdAt").getAsLong())
                            .atZone(ZoneId.systemDefault())).equals(now)) {
                        month += order.get("price").getAsDouble();
                    }
                }
                return price > limit.get("single").getAsDouble() || month + price > limit.get("monthly").getAsDouble();
            }
        }
        return false;
    }

    private static BackendServer.Reply govError(int code, JsonObject notice) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", notice.toString());
        return BackendServer.Reply.json(403, reply);
    }

    private static BackendServer.Reply unauthorized() {
        return BackendServer.Reply.error(401, "未登录或登录已失效");
    }
}
