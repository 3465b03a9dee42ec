// Test-side access to the backend stand-in's D store accounts: what no client call sets or shows
// (a registered account, the codes the player receives by SMS or e-mail, the server's real-name
// setting).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class TestAccounts {

    private TestAccounts() {
    }

    /** An account registered earlier with this name and password (and the given fields); its openId. */
    public static int register(BackendServer server, String account, String password, String... keyValues) {
        JsonObject record = LoginEndpoints.newAccount(server);
        record.addProperty("account", account);
        record.addProperty("password", password);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            record.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return record.get("openId").getAsInt();
    }

    /** The account as the server keeps it. */
    public static JsonObject account(BackendServer server, int openId) {
        return server.state.denaAccounts.get(openId);
    }

    /** The code in the SMS the number received for that code type. */
    public static String smsCode(BackendServer server, String areaId, String phone, int type) {
        JsonObject sent = server.state.verifyCodes.get(AccountEndpoints.smsKey(areaId, phone, type));
        return sent == null ? null : sent.get("code").getAsString();
    }

    /** The code in the e-mail the address received. */
    public static String emailCode(BackendServer server, String email) {
        JsonObject sent = server.state.verifyCodes.get(AccountEndpoints.emailKey(email));
        return sent == null ? null : sent.get("code").getAsString();
    }

    /**
     * The server set up to ask every store login for this real-name type (0: none) and whether it
     * may be skipped, as the data file's login.realName does.
     */
    @SuppressWarnings("unchecked")
    public static void realNameRequired(BackendServer server, int type, boolean canSkip) throws ReflectiveOperationException {
        Field field = BackendServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        Map<String, BackendServer.Endpoint> routes = (Map<String, BackendServer.Endpoint>) field.get(server);
        BackendServer.Endpoint login = routes.get("POST " + LoginEndpoints.LOGIN);
        BackendServer.Endpoint original = login instanceof RealNameSetting ? ((RealNameSetting) login).original : login;
        server.route("POST", LoginEndpoints.LOGIN, new RealNameSetting(original, type, canSkip));
    }

    private static final class RealNameSetting implements BackendServer.Endpoint {
        final BackendServer.Endpoint original;
        final int type;
        final boolean canSkip;

        RealNameSetting(BackendServer.Endpoint original, int type, boolean canSkip) {
            this.original = original;
            this.type = type;
            this.canSkip = canSkip;
        }

        @Override
        public BackendServer.Reply handle(BackendServer.Req req) throws java.io.IOException {
            BackendServer.Reply reply = original.handle(req);
            if (reply.status != 200) {
                return reply;
            }
            JsonObject body = JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject();
            body.addProperty("realNameType", type);
            body.addProperty("realNameCanSkip", canSkip ? 1 : 0);
            return BackendServer.Reply.json(200, body);
        }
    }
}
