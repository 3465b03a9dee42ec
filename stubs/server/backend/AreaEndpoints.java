// Backend stand-in: region (country code) endpoints.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AreaEndpoints {

    static void register(BackendServer server) {
        // The region list from the data file: {"open": 1, "countryCodeList": [...]}.
        server.route("GET", "/rest/area/list", req -> {
            String bundleId = req.query.get("bundleId");
            if (bundleId == null || bundleId.isEmpty()) {
                return BackendServer.Reply.error(400, "bundleId missing");
            }
            return BackendServer.Reply.json(200, server.data().getAsJsonObject("area"));
        });

        // Records the region code of a lid when the sign matches.
        server.route("POST", "/rest/area/record", req -> {
            JsonObject body = req.json();
            String countryCode = str(body, "countryCode");
            String lid = str(body, "lid");
            String expected = md5Hex(countryCode + str(body, "deviceLanguage") + lid + str(body, "productId")
                    + str(body, "storeType") + server.data().get("apiKey").getAsString());
            if (countryCode.isEmpty() || !expected.equalsIgnoreCase(str(body, "sign"))) {
                return BackendServer.Reply.error(400, "sign error");
            }
            server.state.areaRecords.put(lid, countryCode);
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 200);
            reply.addProperty("message", "success");
            return BackendServer.Reply.json(200, reply);
        });
    }

    private static String str(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String md5Hex(String text) {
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
}
