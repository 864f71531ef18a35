/*
 * Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback.
 */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
