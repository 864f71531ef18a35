/*
 * Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg. Its output lines go to the
 * log callback with their level, the progress lines to the statistics callback with the processed
 * media time. cancel() ends the process, and the return code then reads as cancel (255).
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession {

    private static final Pattern LEVEL = Pattern.compile("\\[(panic|fatal|error|warning|info|verbose|debug|trace)\\] ");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
                  StatisticsCallback statisticsCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    public synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    /** Null while ffmpeg runs. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void run() {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "level+info"));
        for (String argument : arguments) {
            // An argument equal to libopenh264 becomes libx264 here, where ffmpeg-kit passes every
            // argument through unchanged.
            command.add(argument.equals("libopenh264") ? "libx264" : argument);
        }
        int exitCode;
        try {
            synchronized (this) {
                if (!cancelled) {
                    process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                }
            }
            if (process != null) {
                readOutput(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            }
            exitCode = process == null ? ReturnCode.CANCEL : process.waitFor();
        } catch (IOException | InterruptedException e) {
            exitCode = 1;
        }
        synchronized (this) {
            if (cancelled) {
                exitCode = ReturnCode.CANCEL;
            }
        }
        // Output meant for a content Uri reaches it only here, after ffmpeg has ended and only on
        // success, where ffmpeg-kit has ffmpeg write into the Uri's descriptor during the run.
        FFmpegKitConfig.finishWrites(arguments, exitCode == ReturnCode.SUCCESS);
        returnCode = new ReturnCode(exitCode);
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    /** Progress lines end in a carriage return, the others in a line feed. */
    private void readOutput(Reader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
            } else if (line.length() > 0) {
                handleLine(line.toString());
                line.setLength(0);
            }
        }
        if (line.length() > 0) {
            handleLine(line.toString());
        }
    }

    private void handleLine(String line) {
        Matcher level = LEVEL.matcher(line);
        Matcher time = TIME.matcher(line);
        if (time.find() && line.contains("speed=")) {
            if (statisticsCallback != null) {
                double seconds = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                        + Double.parseDouble(time.group(3));
                // Only the processed time is filled in, where ffmpeg-kit's Statistics also carries
                // frame number, size, bitrate and speed.
                statisticsCallback.apply(new Statistics(seconds * 1000));
            }
        } else if (logCallback != null) {
            Level found = level.find() ? Level.valueOf("AV_LOG_" + level.group(1).toUpperCase()) : Level.AV_LOG_INFO;
            logCallback.apply(new Log(found, line));
        }
    }
}
