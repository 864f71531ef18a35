/*
 * Stand-in for ffmpeg-kit's FFmpegKitConfig. For a content Uri to write, ffmpeg gets a file path
 * of its own that carries the entry's display name, so it picks the container from the name; when
 * the session that wrote it succeeds, the bytes are copied into the Uri, and the file is removed.
 */
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKitConfig {

    private static final Map<String, Uri> pendingWrites = new ConcurrentHashMap<>();
    private static Context applicationContext;

    private FFmpegKitConfig() {
    }

    public static String getSafParameterForWrite(Context context, Uri uri) {
        applicationContext = context.getApplicationContext();
        String name;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            name = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        if (name == null) {
            throw new IllegalArgumentException("No display name for " + uri);
        }
        try {
            File file = new File(Files.createTempDirectory("saf").toFile(), new File(name).getName());
            pendingWrites.put(file.getPath(), uri);
            return file.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Called as a session ends: copies what it wrote for a Uri into that Uri when it succeeded. */
    static void finishWrites(String[] arguments, boolean success) {
        for (String argument : arguments) {
            Uri uri = pendingWrites.remove(argument);
            if (uri == null) {
                continue;
            }
            File file = new File(argument);
            if (success) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = applicationContext.getContentResolver().openOutputStream(uri)) {
                    in.transferTo(out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            file.delete();
            file.getParentFile().delete();
        }
    }
}
