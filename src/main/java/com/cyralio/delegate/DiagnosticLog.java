/*
 * Formats one event as timestamp, event, ref, outcome, duration and optional detail, then appends
 * it under a lock on the class. Concurrent writers in this process, from any instance, therefore
 * never interleave a line.
 */
package com.cyralio.delegate;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Appends one tab-separated line per event to a file in the app's private storage, outside
 * files/delegate-private so a privacy wipe keeps it. Callers never pass a token or credential.
 */
public final class DiagnosticLog {
    private final File file;

    public DiagnosticLog(Context context) {
        file = new File(context.getFilesDir(), "diagnostic.log");
    }

    public void write(String event, String ref, String outcome, long millis, String detail) {
        // A null ref becomes "-" and newlines in detail become spaces: write("api.context", null,
        // "http_401", 120, null) yields "<time>\tapi.context\t-\thttp_401\t120ms".
        String line = System.currentTimeMillis() + "\t" + event + "\t" + (ref == null ? "-" : ref) + "\t"
            + outcome + "\t" + millis + "ms" + (detail == null ? "" : "\t" + detail.replace('\n', ' ')) + "\n";
        synchronized (DiagnosticLog.class) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Diagnostics never break the kiosk.
            }
        }
    }
}
