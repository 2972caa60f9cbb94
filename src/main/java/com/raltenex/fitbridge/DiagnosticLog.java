/*
 * Keeps a rolling diagnostic log of at most 400 timestamped lines, held in memory and mirrored to
 * a file in the app's files directory. A single shared instance is created lazily and loads the
 * file's last lines when built. Each add appends one line to the file while under the cap, and
 * rewrites the whole file once old lines have to be dropped. Every method that touches the lines
 * or the file synchronizes on the instance, so memory and file change together. File read and
 * write errors are swallowed.
 */
package com.raltenex.fitbridge;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DiagnosticLog {
    private static final int MAX_LINES = 400;
    private static final String FILE_NAME = "diagnostic-log.txt";
    private static DiagnosticLog instance;

    private final File file;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    private final SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.TAIWAN);

    private DiagnosticLog(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        load();
    }

    static synchronized DiagnosticLog get(Context context) {
        // The application context is stored rather than the caller's, so the shared instance does
        // not keep an activity alive.
        if (instance == null) instance = new DiagnosticLog(context.getApplicationContext());
        return instance;
    }

    synchronized void add(String message) {
        // Newlines become spaces so each message stays one line in the file; load reads the file
        // back line by line, and a multi-line message would otherwise count as several entries
        // toward the cap.
        String line = format.format(new Date()) + "  " + message.replace('\n', ' ');
        lines.addLast(line);
        // Example: with 400 lines held, the 401st add drops the oldest and rewrites the file so it
        // also holds 400; below the cap the line is only appended.
        if (lines.size() > MAX_LINES) {
            while (lines.size() > MAX_LINES) lines.removeFirst();
            save();
        } else {
            write(line + "\n", true);
        }
    }

    synchronized String text() {
        return String.join("\n", lines);
    }

    synchronized boolean isEmpty() {
        return lines.isEmpty();
    }

    synchronized void clear() {
        // After the file is deleted, the next add recreates it through append mode.
        lines.clear();
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Walks at most three links of the cause chain, e.g. "IOException: timeout ← SocketException",
     * and omits blank messages.
     */
    static String describe(Throwable error) {
        StringBuilder builder = new StringBuilder();
        Throwable current = error;
        int depth = 0;
        while (current != null && depth < 3) {
            if (depth > 0) builder.append(" ← ");
            builder.append(current.getClass().getSimpleName());
            String message = current.getMessage();
            if (message != null && !message.trim().isEmpty()) builder.append(": ").append(message.trim());
            current = current.getCause();
            depth++;
        }
        return builder.toString();
    }

    private void load() {
        if (!file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.addLast(line);
                // Trimming while reading keeps only the newest 400 lines of a longer file.
                if (lines.size() > MAX_LINES) lines.removeFirst();
            }
        } catch (IOException ignored) {
            // A failed read starts the log empty rather than keeping a partial list.
            lines.clear();
        }
    }

    private void save() {
        write(lines.isEmpty() ? "" : String.join("\n", lines) + "\n", false);
    }

    private void write(String content, boolean append) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(content);
        } catch (IOException ignored) {
            // 診斷記錄失敗不能影響真正的步數同步。
        }
    }
}
