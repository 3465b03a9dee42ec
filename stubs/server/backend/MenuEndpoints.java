// Backend stand-in: the menu-bar list and its pages, and the screenshot share info.
package backend;

import static backend.AccountEndpoints.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Fixed content from the data file: "menubar" {list: [{description, type, content, iconUrl,
 * priority}], pages: {name: html}} and "screenshotShare" {QRcodeUrl, QRcodeContext, FuncUrl,
 * FuncContext, ShareAvailable}. Addresses there that start with "/" are this server's own and are
 * answered in full, with the host the request came to.
 */
class MenuEndpoints {

    static void register(BackendServer server) {
        // POST /menubar/list {"bundleId"}: {"code": 200, "message", "menuBarList": [...]}.
        server.route("POST", "/menubar/list", req -> {
            String bundleId = str(req.json(), "bundleId");
            if (bundleId.isEmpty()) {
                return BackendServer.Reply.error(400, "bundleId missing");
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : server.data().getAsJsonObject("menubar").getAsJsonArray("list")) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (!"native".equalsIgnoreCase(str(item, "type"))) {
                    item.addProperty("content", absolute(req, str(item, "content")));
                }
                item.addProperty("iconUrl", absolute(req, str(item, "iconUrl")));
                list.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 200);
            reply.addProperty("message", "success");
            reply.add("menuBarList", list);
            return BackendServer.Reply.json(200, reply);
        });

        // GET /menubar/page/<name>: a page a menu-bar entry opens.
        server.routePrefix("GET", "/menubar/page/", req -> {
            String name = req.path.substring("/menubar/page/".length());
            JsonElement page = server.data().getAsJsonObject("menubar").getAsJsonObject("pages").get(name);
            if (page == null) {
                return BackendServer.Reply.error(404, "no such page: " + name);
            }
            return new BackendServer.Reply(200, "text/html; charset=utf-8", page.getAsString().getBytes(StandardCharsets.UTF_8));
        });

        // POST /screenshot/share/info {}: for a signed-in caller (Bearer store or LCM token),
        // {"code": 200, "message", "data": {QRcodeUrl, QRcodeContext, FuncUrl, FuncContext, ShareAvailable}}.
        server.route("POST", "/screenshot/share/info", req -> {
            if (!signedIn(server, req)) {
                return BackendServer.Reply.error(401, "not signed in");
            }
            JsonObject data = server.data().getAsJsonObject("screenshotShare").deepCopy();
            data.addProperty("QRcodeUrl", absolute(req, str(data, "QRcodeUrl")));
            data.addProperty("FuncUrl", absolute(req, str(data, "FuncUrl")));
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 200);
            reply.addProperty("message", "success");
            reply.add("data", data);
            return BackendServer.Reply.json(200, reply);
        });
    }

    private static boolean signedIn(BackendServer server, BackendServer.Req req) {
        String auth = req.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return false;
        }
        String token = auth.substring("Bearer ".length()).trim();
        return server.state.denaTokens.containsKey(token) || server.state.lcmTokens.containsKey(token);
    }

    /** "/path" becomes "http://<host the request came to>/path"; anything else stays. */
    private static String absolute(BackendServer.Req req, String url) {
        if (!url.startsWith("/")) {
            return url;
        }
        return "http://" + req.header("Host") + url;
    }
}
