package com.fendefen.videocompress;

import com.fendefen.videocompress.host.Host;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** Clips made with ffmpeg, ffprobe's view of a file, and what the app sent to Dart. */
final class Support {

    static final String FUNCTION = "VideoCompressor.Function";

    private Support() {
    }

    /** A clip of testsrc video at the given size, rate and length, with a sine audio track. */
    static File clip(File dir, String name, String size, int rate, int seconds) throws Exception {
        return clip(dir, name, size, rate, seconds, "libx264");
    }

    static File clip(File dir, String name, String size, int rate, int seconds, String videoCodec) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + rate + ":duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", videoCodec, "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", file.getPath());
        return file;
    }

    /** ffprobe's value of the given entries, such as stream=codec_name,width. */
    static String probe(File file, String entries) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "compact=p=0:nk=1", file.getPath()).trim();
    }

    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
        return output;
    }

    /** The arguments of each call the app sent to Dart under this method name, oldest first. */
    static List<Object> sent(Host host, String method) {
        return host.toDart.stream().filter(s -> s.method.equals(method)).map(s -> s.arguments).collect(Collectors.toList());
    }
}
