// Backend stand-in: files, pictures and the customer-service picture upload.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Serves an in-memory picture store held in server.state: register first puts a generated 64x64
 * PNG under "sample.png", /files/ answers only that name, and /cs/picDownload returns any stored
 * key with a type guessed from its extension. /cs/picUpload reads the multipart "file" part as
 * ISO-8859-1 text, which keeps each byte, stores it as "pic-<id><ext>", and appends a picture chat
 * item whose id comes from the same counter as chat messages.
 */
class FileEndpoints {

    static final String SAMPLE_PNG = "sample.png";

    static void register(BackendServer server) {
        server.state.pictures.put(SAMPLE_PNG, samplePng());

        // GET /files/<name>: the generated sample.png.
        server.routePrefix("GET", "/files/", req -> {
            String name = req.path.substring("/files/".length());
            if (!SAMPLE_PNG.equals(name)) {
                return BackendServer.Reply.error(404, "no such file: " + name);
            }
            return new BackendServer.Reply(200, "image/png", server.state.pictures.get(SAMPLE_PNG));
        });

        // GET /cs/picDownload?imageKey=<key>: an uploaded picture (or the sample).
        server.route("GET", "/cs/picDownload", req -> {
            String key = req.query.get("imageKey");
            byte[] picture = key == null ? null : server.state.pictures.get(key);
            if (picture == null) {
                return BackendServer.Reply.error(404, "no such picture: " + key);
            }
            return new BackendServer.Reply(200, contentType(key), picture);
        });

        // POST /cs/picUpload, multipart part "file": stores the picture and adds it to the chat.
        // Answer: {"chatList": [{"id", "chatType": 0, "contentType": 1, "content": <imageKey>, "timeStamp": seconds}]}
        server.route("POST", "/cs/picUpload", req -> {
            String[] part = filePart(req, "file");
            if (part == null) {
                return BackendServer.Reply.error(400, "file part missing");
            }
            long id = server.state.ids.getAndIncrement();
            String fileName = part[0];
            String key = "pic-" + id + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
            server.state.pictures.put(key, part[1].getBytes(StandardCharsets.ISO_8859_1));
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("chatType", 0);
            item.addProperty("contentType", 1);
            item.addProperty("content", key);
            item.addProperty("timeStamp", System.currentTimeMillis() / 1000);
            synchronized (server.state.chat) {
                server.state.chat.add(item);
            }
            JsonArray list = new JsonArray();
            list.add(item);
            JsonObject reply = new JsonObject();
            reply.add("chatList", list);
            return BackendServer.Reply.json(200, reply);
        });
    }

    /**
     * The part named name of a multipart/form-data body: {file name, content as ISO-8859-1 text}.
     */
    private static String[] filePart(BackendServer.Req req, String name) {
        String type = req.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int fn = headers.indexOf("filename=\"");
            String fileName = fn < 0 ? "" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
            // the content ends with the CRLF before the next delimiter
            String content = part.substring(headerEnd + 4, part.length() - 2);
            return new String[]{fileName, content};
        }
        return null;
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /** A 64x64 PNG: a blue circle on white. */
    private static byte[] samplePng() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(0x3366CC));
        g.fillOval(8, 8, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
