// Backend stand-in: launch endpoints (pre-login agreement and its page, store type, session
// create/update with activation, announcements), the update and hot-patch files, patch reports.
package backend;

import static backend.AccountEndpoints.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fixed content (agreement settings and page, store info, activation text, announcements, update,
 * advertisements, patch) comes from "session" in the data file. The update APK and the patch are
 * built here from that content, and their MD5s are computed from the bytes served.
 */
class SessionEndpoints {

    static void register(BackendServer server) {
        // The agreement settings; agreementAppUrl becomes this server's page. Empty url: no agreement.
        server.route("GET", "/auth/agreement/pre", req -> {
            if (missing(req, "bundleId", "productId", "appVersion")) {
                return BackendServer.Reply.error(400, "parameter missing");
            }
            JsonObject agreement = session(server).getAsJsonObject("agreement").deepCopy();
            String path = str(agreement, "agreementAppUrl");
            if (!path.isEmpty()) {
                agreement.addProperty("agreementAppUrl", "http://" + req.header("Host") + path);
            }
            return BackendServer.Reply.json(200, agreement);
        });

        // The agreement page: its buttons call the dialog's JS bridge (jsInterface.callNativeAPI).
        server.route("GET", "/agreement/page", req -> new BackendServer.Reply(200, "text/html; charset=utf-8",
                str(session(server), "agreementPage").getBytes(StandardCharsets.UTF_8)));

        // Store info for the app: storeType (the app's own when it names one), pay provider, customer
        // service (csUrl on this server), flags.
        server.route("GET", "/auth/store_type", req -> {
            if (missing(req, "bundleId", "productId", "appVersion") || req.query.get("signatureSHA1") == null) {
                return BackendServer.Reply.error(400, "parameter missing");
            }
            JsonObject info = session(server).getAsJsonObject("storeInfo").deepCopy();
            String storeType = req.query.get("storeType");
            if (storeType != null && !storeType.isEmpty()) {
                info.addProperty("storeType", storeType);
            }
            if (str(info, "csUrl").startsWith("/")) {
                info.addProperty("csUrl", "http://" + req.header("Host") + str(info, "csUrl"));
            }
            return BackendServer.Reply.json(200, info);
        });

        // {credential, capability}. Without a credential: the launch session (activation when the
        // server was started so, else update, pre-login announcement and ad settings). With one: login.
        server.route("POST", "/auth/session/create", req -> {
            JsonObject body = req.json();
            JsonElement cap = body.get("capability");
            JsonObject capability = cap != null && cap.isJsonObject() ? cap.getAsJsonObject() : null;
            if (capability == null || str(capability, "bundleId").isEmpty() || str(capability, "productId").isEmpty()) {
                return BackendServer.Reply.error(400, "capability missing");
            }
            String credential = str(body, "credential");
            if (!credential.isEmpty()) {
                // the store's credential {loginMethod, credential: {openId, mid}, dToken}
                JsonObject store;
                try {
                    store = JsonParser.parseString(credential).getAsJsonObject();
                } catch (RuntimeException e) {
                    return BackendServer.Reply.error(401, "invalid credential");
                }
                JsonElement account = store.get("credential");
                String openId = account != null && account.isJsonObject() ? str(account.getAsJsonObject(), "openId") : "";
                // the store access token its login issued for that account
                Integer owner = server.state.denaTokens.get(str(store, "dToken"));
                if (openId.isEmpty() || owner == null || !openId.equals(String.valueOf(owner))
                        || str(capability, "storeType").isEmpty()) {
                    return BackendServer.Reply.error(401, "invalid credential");
                }
                return BackendServer.Reply.json(200, UserEndpoints.login(server, str(capability, "storeType"), openId));
            }
            JsonObject session = session(server);
            JsonObject reply = new JsonObject();
            if (server.activation) {
                // every code is refused: asked again
                reply.add("activation", session.get("activation"));
                return BackendServer.Reply.json(200, reply);
            }
            JsonObject update = session.getAsJsonObject("update");
            if (update != null && newer(str(update, "targetAppVersion"), str(capability, "appVersion"))) {
                JsonObject info = update.deepCopy();
                info.remove("file");
                info.addProperty("downloadUrl", "http://" + req.header("Host") + "/download/" + str(update, "file"));
                info.addProperty("fileMd5", md5Hex(file(server, str(update, "file"))));
                reply.add("update", info);
            }
            JsonObject announcement = session.getAsJsonObject("beforeLoginAnnouncement");
            if (announcement != null && current(announcement)) {
                reply.add("beforeLoginAnnouncement", announcement);
            }
            if (session.has("advertisements")) {
                reply.add("advertisements", session.get("advertisements"));
            }
            return BackendServer.Reply.json(200, reply);
        });

        // {duration (s), action}: the heartbeat of a logged-in session.
        server.route("POST", "/auth/session/update", req -> {
            if (UserEndpoints.session(server.state, req) == null) {
                return BackendServer.Reply.error(401, "invalid token");
            }
            JsonObject body = req.json();
            String action = str(body, "action");
            long duration = body.has("duration") ? body.get("duration").getAsLong() : -1;
            if (!action.equals("update") && !action.equals("pause") && !action.equals("resume") || duration < 0) {
                return BackendServer.Reply.error(400, "bad action or duration");
            }
            return BackendServer.Reply.json(200, new JsonObject());
        });

        // The announcement in force now, or {}.
        server.route("GET", "/announcement/check", req -> {
            JsonObject reply = new JsonObject();
            JsonObject announcement = session(server).getAsJsonObject("announcement");
            if (announcement != null && current(announcement)) {
                reply.add("announcement", announcement);
            }
            return BackendServer.Reply.json(200, reply);
        });

        // The hot patch on offer: {downloadUrl, tinkerId, version, md5}.
        server.route("GET", "/rest/tinker/latest", req -> {
            JsonObject patch = session(server).getAsJsonObject("patch");
            String name = patchFileName(patch);
            JsonObject reply = new JsonObject();
            reply.addProperty("downloadUrl", "http://" + req.header("Host") + "/download/" + name);
            reply.addProperty("tinkerId", str(patch, "tinkerId"));
            reply.addProperty("version", patch.get("version").getAsInt());
            reply.addProperty("md5", md5Hex(file(server, name)));
            return BackendServer.Reply.json(200, reply);
        });

        // POST /rest/tinker/<tinkerId>/<code> {}: the client's patch result (0 applied, else the
        // failure) -> {tinkerId, code}.
        server.routePrefix("POST", "/rest/tinker/", req -> {
            String[] parts = req.path.substring("/rest/tinker/".length()).split("/");
            JsonObject patch = session(server).getAsJsonObject("patch");
            if (parts.length != 2 || !parts[0].equals(str(patch, "tinkerId"))) {
                return BackendServer.Reply.error(404, "no such patch: " + req.path);
            }
            if (!parts[1].matches("-?\\d+")) {
                return BackendServer.Reply.error(400, "bad code: " + parts[1]);
            }
            // the report as recorded
            JsonObject reply = new JsonObject();
            reply.addProperty("tinkerId", parts[0]);
            reply.addProperty("code", Integer.parseInt(parts[1]));
            return BackendServer.Reply.json(200, reply);
        });

        // GET /download/<name>: the update APK or the patch.
        server.routePrefix("GET", "/download/", req -> {
            byte[] bytes = file(server, req.path.substring("/download/".length()));
            if (bytes == null) {
                return BackendServer.Reply.error(404, "no such file: " + req.path);
            }
            return new BackendServer.Reply(200, "application/vnd.android.package-archive", bytes);
        });
    }

    private static JsonObject session(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("session");
    }

    private static String patchFileName(JsonObject patch) {
        return "patch_" + str(patch, "tinkerId") + "_" + patch.get("version").getAsInt() + ".apk";
    }

    /** The bytes of a served file, or null: the update APK and the patch are zips built from the data. */
    private static byte[] file(BackendServer server, String name) throws IOException {
        JsonObject session = session(server);
        JsonObject update = session.getAsJsonObject("update");
        if (update != null && name.equals(str(update, "file"))) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("AndroidManifest.xml", ("<manifest versionName=\"" + str(update, "targetAppVersion")
                    + "\"/>").getBytes(StandardCharsets.UTF_8));
            entries.put("classes.dex", filler(name, 6000));
            return zip(entries);
        }
        JsonObject patch = session.getAsJsonObject("patch");
        if (patch != null && name.equals(patchFileName(patch))) {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("assets/package_meta.txt", ("patchName=" + str(patch, "tinkerId") + "\nversion="
                    + patch.get("version").getAsInt() + "\n").getBytes(StandardCharsets.UTF_8));
            entries.put("classes.dex", filler(name, 3000));
            return zip(entries);
        }
        return null;
    }

    /** The same bytes for the same name. */
    private static byte[] filler(String name, int size) {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    /**
     * A zip padded (zip comment) to whole KB: the SDK's downloader takes a file as complete when
     * its KB count is reached.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        byte[] bytes = zip(entries, "");
        int pad = (1024 - bytes.length % 1024) % 1024;
        return pad == 0 ? bytes : zip(entries, " ".repeat(pad));
    }

    private static byte[] zip(Map<String, byte[]> entries, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(1700000000000L);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
            zip.setComment(comment);
        }
        return out.toByteArray();
    }

    /** Whether the announcement's startTime..endTime (ms) holds now. */
    private static boolean current(JsonObject announcement) {
        long now = System.currentTimeMillis();
        return announcement.get("startTime").getAsLong() <= now && now < announcement.get("endTime").getAsLong();
    }

    /** Whether dotted version a is newer than b (17.11 < 18.0). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean missing(BackendServer.Req req, String... keys) {
        for (String key : keys) {
            String value = req.query.get(key);
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
