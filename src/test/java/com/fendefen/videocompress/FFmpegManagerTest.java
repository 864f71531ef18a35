/*
 * Tests FFmpegManager's probe directly, and thumbnail generation through the function channel.
 * getVideoInfo is checked on a plain clip, a clip with cover art, and a file that is not a video.
 * The thumbnail tests start generateThumbnails, wait for FFmpeg, and read the updateThumbnails
 * calls sent to Dart. Those calls hold a JSON array of bitmap paths that grows with each frame.
 */
package com.fendefen.videocompress;

import static com.fendefen.videocompress.Support.FUNCTION;
import static com.fendefen.videocompress.Support.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendefen.videocompress.helpers.FFmpegManager;
import com.fendefen.videocompress.models.VideoInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegManagerTest extends HostedTest {

    private File clip;

    @Before
    public void makeClip() throws Exception {
        // A 320x240, 25 fps, 7 s clip with audio, so each field has a known value.
        clip = Support.clip(folder.getRoot(), "clip.mp4", "320x240", 25, 7);
    }

    @Test
    public void probeReadsTheVideosMetadata() {
        VideoInfo info = FFmpegManager.getInstance().getVideoInfo(clip.getPath());

        assertEquals("clip", info.name);
        assertEquals(".mp4", info.extension);
        assertTrue(info.mimeType.startsWith("video/") && info.mimeType.contains("mp4"));
        assertEquals(320, info.width);
        assertEquals(240, info.height);
        assertEquals(25, info.fps);
        assertEquals(7.0, info.duration, 0.1);
        // size is the file's byte length, not a duration or a bit rate.
        assertEquals(clip.length(), info.size);
        assertTrue(info.videoBitrate > 0 && info.audioBitrate > 0 && info.totalBitrate > 0);
    }

    @Test
    public void probeReadsAVideoWithCoverArt() throws Exception {
        File cover = new File(folder.getRoot(), "cover.png");
        File covered = new File(folder.getRoot(), "covered.mp4");
        // A one-frame 64x64 red PNG to attach as cover art.
        Support.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", cover.getPath());
        // Copies every stream of both inputs, and marks the second video stream, the PNG, as an
        // attached picture.
        Support.run("ffmpeg", "-v", "error", "-i", clip.getPath(), "-i", cover.getPath(), "-map", "0", "-map", "1", "-c", "copy",
                "-disposition:v:1", "attached_pic", covered.getPath());

        VideoInfo info = FFmpegManager.getInstance().getVideoInfo(covered.getPath());

        // The duration must still come out near 7 s, not from the one-frame cover stream.
        assertEquals(7.0, info.duration, 0.1);
    }

    @Test
    public void probeOfAnUnreadableFileGivesNothing() throws Exception {
        File text = folder.newFile("notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        // An unreadable file gives null rather than an info with empty fields.
        assertNull(FFmpegManager.getInstance().getVideoInfo(text.getPath()));
    }

    @Test
    public void thumbnailsGrowOneFrameAtATime() throws Exception {
        // A leftover file in the thumbnails cache folder, which generation must remove before
        // writing.
        File stale = new File(host.application.getCacheDir(), "thumbnails/stale.bmp");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        host.call(FUNCTION, "generateThumbnails", "{\"input\":\"" + clip.getPath() + "\",\"duration\":7.0}");
        host.waitForFFmpeg();

        List<Object> updates = sent(host, "updateThumbnails");
        // A 7 s clip gives seven updates, one per frame. The first path ends in 0.5.bmp.
        assertEquals(7, updates.size());
        JsonArray paths = JsonParser.parseString((String) updates.get(6)).getAsJsonArray();
        assertEquals(7, paths.size());
        assertTrue(paths.get(0).getAsString().endsWith("thumbnails/0.5.bmp"));
        for (int i = 0; i < 7; i++) {
            // Update i lists i + 1 paths, so each call resends all frames made so far.
            assertEquals(i + 1, JsonParser.parseString((String) updates.get(i)).getAsJsonArray().size());
            byte[] bmp = Files.readAllBytes(new File(paths.get(i).getAsString()).toPath());
            assertEquals("BM", new String(bmp, 0, 2));
            // Bytes 0–1 of a BMP are "BM", and bytes 18–21 hold its width as a little-endian int,
            // so every thumbnail is 240 pixels wide.
            assertEquals(240, ByteBuffer.wrap(bmp, 18, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        }
        assertFalse(stale.exists());
    }

    @Test
    public void cancellingTheThumbnailSessionStopsTheChain() throws Exception {
        host.call(FUNCTION, "generateThumbnails", "{\"input\":\"" + clip.getPath() + "\",\"duration\":7.0}");
        host.call(FUNCTION, "cancelThumbnailSession", null);
        host.waitForFFmpeg();

        // Cancelling straight after the start leaves fewer than the full seven updates.
        assertTrue(sent(host, "updateThumbnails").size() < 7);
    }
}
