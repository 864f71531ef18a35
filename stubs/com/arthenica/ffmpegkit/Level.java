/*
 * Stand-in for ffmpeg-kit's Level: the level ffmpeg gave a log line.
 */
package com.arthenica.ffmpegkit;

public enum Level {
    AV_LOG_PANIC, AV_LOG_FATAL, AV_LOG_ERROR, AV_LOG_WARNING, AV_LOG_INFO, AV_LOG_VERBOSE, AV_LOG_DEBUG, AV_LOG_TRACE
}
