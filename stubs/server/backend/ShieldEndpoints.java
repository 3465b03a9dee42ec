// Backend stand-in: sensitive-word filter endpoints (com.sydelix.shieldsdk.ShieldSDK).
package backend;

import static backend.AccountEndpoints.str;
import static backend.SessionEndpoints.md5Hex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Consumers (key -> secret, switch), the list version and the words come from "shield" in the
 * data file. Answers are {"code": 1000 ok | other, "msg", "data"}.
 */
class ShieldEndpoints {

    static void register(BackendServer server) {
        // Record uploads, oldest first.
        List<JsonObject> records = new ArrayList<>();

        // Header "Authorization: Basic base64(urlencode(key):urlencode(secret))" -> {"switch": 0|1}.
        server.route("GET", "/green/sdk/switch/v2", req -> {
            JsonObject consumer = consumer(server, req);
            if (consumer == null) {
                return answer(401, 1001, "认证失败", JsonNull.INSTANCE);
            }
            JsonObject data = new JsonObject();
            data.addProperty("switch", consumer.get("switch").getAsInt());
            // msg null when off: the SDK then shows its own text
            return answer(200, 1000, data.get("switch").getAsInt() == 1 ? "success" : null, data);
        });

        // The list version, the MD5 of the plain list and where to download it.
        server.route("GET", "/green/text/version", req -> {
            String key = consumerKey(req);
            if (consumer(server, req) == null) {
                return answer(401, 1001, "认证失败", JsonNull.INSTANCE);
            }
            JsonObject shield = server.data().getAsJsonObject("shield");
            JsonObject data = new JsonObject();
            data.addProperty("version", shield.get("version").getAsString());
            data.addProperty("md5", md5Hex(wordList(shield)));
            data.addProperty("maskWordUrl", "http://" + req.header("Host") + "/green/text/file?consumerKey="
                    + URLEncoder.encode(key, StandardCharsets.UTF_8));
            return answer(200, 1000, "success", data);
        });

        // The list DES-encrypted with the consumer's secret (as DesFileUtil decrypts it).
        server.route("GET", "/green/text/file", req -> {
            String key = req.query.get("consumerKey");
            JsonObject shield = server.data().getAsJsonObject("shield");
            JsonElement consumer = key == null ? null : shield.getAsJsonObject("consumers").get(key);
            if (consumer == null) {
                return BackendServer.Reply.error(404, "no such consumer: " + key);
            }
            byte[] encrypted = desEncrypt(wordList(shield),
                    consumer.getAsJsonObject().get("secret").getAsString());
            return new BackendServer.Reply(200, "application/octet-stream", encrypted);
        });

        // One filter hit: original and filtered text with the game user and device.
        server.route("POST", "/green/log/record", req -> {
            JsonObject body = req.json();
            if (str(body, "originalContent").isEmpty() || str(body, "resultContent").isEmpty()) {
                return answer(400, 1002, "content missing", JsonNull.INSTANCE);
            }
            int id;
            synchronized (records) {
                records.add(body);
                id = records.size();
            }
            System.err.println("backend> shield record " + id + ": " + body);
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            return answer(200, 1000, "success", data);
        });
    }

    private static BackendServer.Reply answer(int status, int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("msg", msg == null ? JsonNull.INSTANCE : new JsonPrimitive(msg));
        reply.add("data", data);
        return BackendServer.Reply.json(status, reply);
    }

    /** The key and secret from the Basic header, url-decoded; null when absent or malformed. */
    private static String[] basic(BackendServer.Req req) {
        String header = req.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new String[]{URLDecoder.decode(pair.substring(0, colon), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(colon + 1), StandardCharsets.UTF_8)};
    }

    private static String consumerKey(BackendServer.Req req) {
        String[] pair = basic(req);
        return pair == null ? null : pair[0];
    }

    /** The consumer whose key and secret the request carries, else null. */
    private static JsonObject consumer(BackendServer server, BackendServer.Req req) throws IOException {
        String[] pair = basic(req);
        if (pair == null) {
            return null;
        }
        JsonElement consumer = server.data().getAsJsonObject("shield").getAsJsonObject("consumers").get(pair[0]);
        if (consumer == null || !pair[1].equals(consumer.getAsJsonObject().get("secret").getAsString())) {
            return null;
        }
        return consumer.getAsJsonObject();
    }

    /** The plain list file: one word per line, UTF-8. */
    private static byte[] wordList(JsonObject shield) {
        StringBuilder sb = new StringBuilder();
        JsonArray words = shield.getAsJsonArray("words");
        for (JsonElement word : words) {
            sb.append(word.getAsString()).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** DES/ECB/PKCS5Padding with a DESKeySpec over the key string's bytes, as DesFileUtil. */
    private static byte[] desEncrypt(byte[] plain, String key) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("DES key must have at least 8 bytes: " + e, e);
        }
    }
}
