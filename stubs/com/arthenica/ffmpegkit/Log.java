/*
 * Stand-in for ffmpeg-kit's Log: one line of ffmpeg's output with its level.
 */
package com.arthenica.ffmpegkit;

public class Log {

    private final Level level;
    private final String message;

    Log(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
