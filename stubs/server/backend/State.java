// Backend stand-in: the in-memory state its endpoints read and change.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class State {
    /** lid -> region code recorded by /rest/area/record. */
    final Map<String, String> areaRecords = new ConcurrentHashMap<>();
    /** imageKey -> picture bytes (uploads and the generated sample). */
    final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Customer-service chat items, oldest first. */
    final List<JsonObject> chat = new ArrayList<>();
    final AtomicLong ids = new AtomicLong(1);
}
