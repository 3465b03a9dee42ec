// Backend stand-in: customer service (FAQ, chat, web customer-service page).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Fixed content comes from "cs" in the data file: faq_info_list, history (the chat's first
 * messages), reply (answer to every question, "{content}" = the question) and pages (HTML).
 * "{host}" in answers and pages becomes the request's Host. Chat items are
 * {"id", "chatType": 0 player | 1 service, "contentType": 0 text | 1 picture key, "content",
 * "timeStamp": seconds}, kept in State.chat oldest first.
 */
class CsEndpoints {

    static void register(BackendServer server) {
        seedHistory(server);

        // {"faq_info_list": [{"faq_type", "faq_question", "faq_answer"}]}
        server.route("GET", "/rest/faq/info", req -> {
            JsonElement list = cs(server).get("faq_info_list");
            JsonObject reply = new JsonObject();
            reply.add("faq_info_list", JsonParser.parseString(list.toString().replace("{host}", host(req))));
            return BackendServer.Reply.json(200, reply);
        });

        // ?position=<id>&offset=<n>: n < 0 gives the last -n items before id, n > 0 the first n
        // after it. Answer {"chatList": [...]}, oldest first.
        server.route("GET", "/cs/list", req -> {
            long position;
            long offset;
            try {
                position = Long.parseLong(req.query.get("position"));
                offset = Long.parseLong(req.query.get("offset"));
            } catch (NumberFormatException | NullPointerException e) {
                return BackendServer.Reply.error(400, "position and offset must be numbers");
            }
            JsonArray list = new JsonArray();
            synchronized (server.state.chat) {
                if (offset < 0) {
                    int end = 0;
                    while (end < server.state.chat.size() && id(server.state.chat.get(end)) < position) {
                        end++;
                    }
                    for (int i = (int) Math.max(0, end + offset); i < end; i++) {
                        list.add(server.state.chat.get(i));
                    }
                } else {
                    for (JsonObject item : server.state.chat) {
                        if (list.size() >= offset) {
                            break;
                        }
                        if (id(item) > position) {
                            list.add(item);
                        }
                    }
                }
            }
            return chatList(list);
        });

        // {"content": text}: keeps the question and customer service's reply; answers the question.
        server.route("POST", "/cs/ask", req -> {
            JsonElement content = req.json().get("content");
            if (content == null || !content.isJsonPrimitive() || content.getAsString().trim().isEmpty()) {
                return BackendServer.Reply.error(400, "content missing");
            }
            String text = content.getAsString();
            JsonObject question = add(server, 0, 0, text);
            add(server, 1, 0, cs(server).get("reply").getAsString().replace("{content}", text));
            JsonArray list = new JsonArray();
            list.add(question);
            return chatList(list);
        });

        // The web customer service (BaseApplication csUrl = http://<host>/cs/web); {auth} tells
        // whether the Bearer token header came, {lang} and {type} are the query's.
        server.route("GET", "/cs/web", req -> {
            String auth = req.header("Authorization");
            String page = page(server, req, "web")
                    .replace("{auth}", auth != null && auth.startsWith("Bearer ") ? "已登录" : "未登录")
                    .replace("{lang}", escape(req.query.getOrDefault("lang", "")))
                    .replace("{type}", escape(req.query.getOrDefault("type", "")));
            return html(page);
        });

        // Pages linked from FAQ answers: /cs/page/<name>.
        server.routePrefix("GET", "/cs/page/", req -> {
            String name = req.path.substring("/cs/page/".length());
            if (!cs(server).getAsJsonObject("pages").has(name)) {
                return BackendServer.Reply.error(404, "no such page: " + name);
            }
            return html(page(server, req, name));
        });
    }

    /** The data file's "history" as the chat's first messages. */
    private static void seedHistory(BackendServer server) {
        JsonArray history;
        try {
            history = cs(server).getAsJsonArray("history");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement element : history) {
            JsonObject item = element.getAsJsonObject();
            add(server, item.get("chatType").getAsInt(), item.get("contentType").getAsInt(),
                    item.get("content").getAsString());
        }
    }

    private static JsonObject add(BackendServer server, int chatType, int contentType, String content) {
        JsonObject item = new JsonObject();
        synchronized (server.state.chat) {
            item.addProperty("id", server.state.ids.getAndIncrement());
            item.addProperty("chatType", chatType);
            item.addProperty("contentType", contentType);
            item.addProperty("content", content);
            item.addProperty("timeStamp", System.currentTimeMillis() / 1000);
            server.state.chat.add(item);
        }
        return item;
    }

    private static long id(JsonObject item) {
        return item.get("id").getAsLong();
    }

    private static BackendServer.Reply chatList(JsonArray list) {
        JsonObject reply = new JsonObject();
        reply.add("chatList", list);
        return BackendServer.Reply.json(200, reply);
    }

    private static JsonObject cs(BackendServer server) throws IOException {
        return server.data().getAsJsonObject("cs");
    }

    private static String page(BackendServer server, BackendServer.Req req, String name) throws IOException {
        return cs(server).getAsJsonObject("pages").get(name).getAsString().replace("{host}", host(req));
    }

    private static String host(BackendServer.Req req) {
        return req.header("Host");
    }

    private static BackendServer.Reply html(String page) {
        return new BackendServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
