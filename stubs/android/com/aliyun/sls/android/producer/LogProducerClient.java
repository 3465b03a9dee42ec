// Stand-in for the Aliyun SLS Android producer's LogProducerClient: nothing is sent over the
// network. With persistence on, each added log is appended as one JSON line (its fields plus
// __topic__, __source__, __time__) to the config's persistent file, within the file size and log
// count limits; then the callback is told the result on the calling thread.
package com.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LogProducerClient {

    private static final Object FILE_LOCK = new Object();
    // Lines in each persistent file, counted on first use and kept up to date under FILE_LOCK.
    private static final Map<String, Integer> LINE_COUNTS = new HashMap<>();

    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private boolean destroyed;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    /**
     * flush is accepted for the library's signature; every log is written at once.
     */
    public LogProducerResult addLog(Log log, int flush) {
        if (destroyed || log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        String line;
        try {
            JSONObject record = new JSONObject();
            for (Map.Entry<String, String> entry : log.getContent().entrySet()) {
                record.put(entry.getKey(), entry.getValue());
            }
            record.put("__topic__", config.topic);
            record.put("__source__", config.source);
            record.put("__time__", System.currentTimeMillis() / 1000);
            line = record.toString() + "\n";
        } catch (Exception e) {
            return report(LogProducerResult.LOG_PRODUCER_INVALID, e.toString(), 0);
        }
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (config.persistent != 1 || config.persistentFilePath == null) {
            return report(LogProducerResult.LOG_PRODUCER_OK, "", bytes.length);
        }
        synchronized (FILE_LOCK) {
            File file = new File(config.persistentFilePath);
            Integer lines = LINE_COUNTS.get(config.persistentFilePath);
            if (lines == null) {
                lines = countLines(file);
            }
            long maxBytes = (long) config.persistentMaxFileCount * config.persistentMaxFileSize;
            if (file.length() + bytes.length > maxBytes || lines >= config.persistentMaxLogCount) {
                return report(LogProducerResult.LOG_PRODUCER_DROP_ERROR, "persistent file is full", bytes.length);
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
                if (config.persistentForceFlush == 1) {
                    out.getFD().sync();
                }
            } catch (IOException e) {
                return report(LogProducerResult.LOG_PRODUCER_PERSISTENT_ERROR, e.toString(), bytes.length);
            }
            LINE_COUNTS.put(config.persistentFilePath, lines + 1);
        }
        return report(LogProducerResult.LOG_PRODUCER_OK, "", bytes.length);
    }

    public void destroyLogProducer() {
        destroyed = true;
    }

    private LogProducerResult report(LogProducerResult result, String errorMessage, int logBytes) {
        if (callback != null) {
            callback.onCall(result.getCode(), UUID.randomUUID().toString(), errorMessage, logBytes, logBytes);
        }
        return result;
    }

    private static int countLines(File file) {
        if (!file.exists()) {
            return 0;
        }
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) {
                count++;
            }
        } catch (IOException e) {
            return 0;
        }
        return count;
    }
}
