/*
 * Stand-in for ffmpeg-kit's MediaInformation: the format part of ffprobe's report, as text, and
 * its streams.
 */
package com.arthenica.ffmpegkit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInformation {

    private final JsonObject format;
    private final List<StreamInformation> streams = new ArrayList<>();

    MediaInformation(JsonObject report) {
        format = report.getAsJsonObject("format");
        if (report.has("streams")) {
            for (JsonElement stream : report.getAsJsonArray("streams")) {
                streams.add(new StreamInformation(stream.getAsJsonObject()));
            }
        }
    }

    static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }

    public String getFormat() {
        return text(format, "format_name");
    }

    public String getDuration() {
        return text(format, "duration");
    }

    public String getSize() {
        return text(format, "size");
    }

    public String getBitrate() {
        return text(format, "bit_rate");
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
