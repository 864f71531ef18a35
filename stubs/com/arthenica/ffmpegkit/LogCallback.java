/*
 * Stand-in for ffmpeg-kit's LogCallback.
 */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
