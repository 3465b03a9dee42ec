// Backend stand-in: region (country code) endpoints.
package backend;

import static backend.AccountEndpoints.md5Hex;
import static backend.AccountEndpoints.str;

import com.google.gson.JsonObject;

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

        // Accepts the region code of a lid when the sign matches.
        server.route("POST", "/rest/area/record", req -> {
            JsonObject body = req.json();
            String countryCode = str(body, "countryCode");
            String lid = str(body, "lid");
            String expected = md5Hex(countryCode + str(body, "deviceLanguage") + lid + str(body, "productId")
                    + str(body, "storeType") + server.data().get("apiKey").getAsString());
            if (countryCode.isEmpty() || !expected.equalsIgnoreCase(str(body, "sign"))) {
                return BackendServer.Reply.error(400, "sign error");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 200);
            reply.addProperty("message", "success");
            return BackendServer.Reply.json(200, reply);
        });
    }
}
