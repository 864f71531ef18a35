/*
 * Stand-in for ffmpeg-kit's StreamInformation: one stream of ffprobe's report.
 */
package com.arthenica.ffmpegkit;

import com.google.gson.JsonObject;

public class StreamInformation {

    private final JsonObject stream;

    StreamInformation(JsonObject stream) {
        this.stream = stream;
    }

    public String getType() {
        return MediaInformation.text(stream, "codec_type");
    }

    public String getBitrate() {
        return MediaInformation.text(stream, "bit_rate");
    }

    public Long getWidth() {
        return stream.has("width") ? stream.get("width").getAsLong() : null;
    }

    public Long getHeight() {
        return stream.has("height") ? stream.get("height").getAsLong() : null;
    }

    public String getAverageFrameRate() {
        return MediaInformation.text(stream, "avg_frame_rate");
    }
}
