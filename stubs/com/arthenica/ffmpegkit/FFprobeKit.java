/*
 * Stand-in for ffmpeg-kit's FFprobeKit: reads a file's format and streams with Debian's ffprobe.
 */
package com.arthenica.ffmpegkit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FFprobeKit {

    private FFprobeKit() {
    }

    /** Runs ffprobe and waits; the session holds no information when ffprobe can't read the file. */
    public static MediaInformationSession getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            JsonObject output;
            try (InputStreamReader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                output = JsonParser.parseReader(reader).getAsJsonObject();
            }
            if (process.waitFor() != 0 || !output.has("format")) {
                return new MediaInformationSession(null);
            }
            return new MediaInformationSession(new MediaInformation(output));
        } catch (IOException | InterruptedException | RuntimeException e) {
            return new MediaInformationSession(null);
        }
    }
}
