// Test-side access to the backend stand-in's screenshot share info: the fixed content a server
// holds (the data file's "screenshotShare") set otherwise for a test, and how often it was asked.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class TestShare {

    private static final String SHARE_INFO = "POST /screenshot/share/info";

    private TestShare() {
    }

    /**
     * From now on the share info answers these fields over the data file's (to signed-in callers,
     * as before); the count of share-info requests from now on.
     */
    @SuppressWarnings("unchecked")
    public static AtomicInteger shareInfo(BackendServer server, JsonObject fields) throws ReflectiveOperationException {
        Field field = BackendServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        Map<String, BackendServer.Endpoint> routes = (Map<String, BackendServer.Endpoint>) field.get(server);
        BackendServer.Endpoint current = routes.get(SHARE_INFO);
        Changed changed = new Changed(current instanceof Changed ? ((Changed) current).original : current, fields);
        routes.put(SHARE_INFO, changed);
        return changed.requests;
    }

    private static final class Changed implements BackendServer.Endpoint {
        final BackendServer.Endpoint original;
        final JsonObject fields;
        final AtomicInteger requests = new AtomicInteger();

        Changed(BackendServer.Endpoint original, JsonObject fields) {
            this.original = original;
            this.fields = fields;
        }

        @Override
        public BackendServer.Reply handle(BackendServer.Req req) throws IOException {
            requests.incrementAndGet();
            BackendServer.Reply reply = original.handle(req);
            if (reply.status != 200 || fields.size() == 0) {
                return reply;
            }
            JsonObject body = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
                body.getAsJsonObject("data").add(entry.getKey(), entry.getValue());
            }
            return BackendServer.Reply.json(200, body);
        }
    }
}
