/*
 * Stand-in for ffmpeg-kit (no longer served by any registry): a small working replacement that
 * runs Debian's ffmpeg as a process. The command string is split as ffmpeg-kit splits it:
 * whitespace separates arguments, double quotes group them and are removed. Debian's ffmpeg has no
 * libopenh264 encoder; it has libx264, which encodes the same H.264 codec, so libopenh264 is
 * handed on to libx264.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKit {

    private static final AtomicInteger unfinishedSessions = new AtomicInteger();

    private FFmpegKit() {
    }

    /** Runs the command and returns when ffmpeg has ended. */
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(parseArguments(command), null, null, null);
        session.run();
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        return executeAsync(command, completeCallback, null, null);
    }

    /** Returns the session at once; ffmpeg runs on a background thread, which calls the callbacks. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(parseArguments(command), completeCallback, logCallback, statisticsCallback);
        unfinishedSessions.incrementAndGet();
        Thread thread = new Thread(() -> {
            try {
                session.run();
            } finally {
                unfinishedSessions.decrementAndGet();
            }
        }, "ffmpeg-session");
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    /** Asynchronous sessions whose ffmpeg or completion callback has not ended yet. */
    public static int unfinishedSessions() {
        return unfinishedSessions.get();
    }

    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (started) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    started = false;
                }
            } else {
                current.append(c);
                started = true;
            }
        }
        if (started) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
