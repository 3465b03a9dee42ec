// Test-side access to the backend stand-in's bank records: what no client call sets or shows.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class TestBank {

    private TestBank() {
    }

    /** The user's balances as earlier purchases and grants left them. */
    public static void setBalance(BackendServer server, long lid, int paid, int free) {
        JsonObject balance = new JsonObject();
        balance.addProperty("paidBalance", paid);
        balance.addProperty("freeBalance", free);
        server.state.balances.put(lid, balance);
    }

    /** The order tracks the server received, oldest first. */
    public static List<JsonObject> tracks(BackendServer server) {
        return new ArrayList<>(server.state.orderTracks);
    }

    /** The user's orders. */
    public static List<JsonObject> orders(BackendServer server, long lid) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject order : server.state.orders.values()) {
            if (order.get("lid").getAsLong() == lid) {
                orders.add(order);
            }
        }
        return orders;
    }
}
