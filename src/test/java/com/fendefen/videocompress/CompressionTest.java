/*
 * Runs whole compressions through the app's function channel and checks the real outputs with
 * ffprobe. Each test calls processVideo with the size, custom or optimize method, waits for
 * FFmpeg, copies the returned content Uri into a temporary file, and probes it. Notification 1111
 * is the one shown while a run is active and carries a Cancel action. Notification 2222 reports
 * the outcome: ready, failed or cancelled. isProcessRunning and the onProgressUpdated calls sent
 * to Dart show how far the run got.
 */
package com.fendefen.videocompress;

import static com.fendefen.videocompress.Support.FUNCTION;
import static com.fendefen.videocompress.Support.probe;
import static com.fendefen.videocompress.Support.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;


import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest extends HostedTest {

    /**
     * A 640x480, 30 fps, 6 s clip with a sine audio track, made again before each test in the
     * test's temporary folder.
     */
    private File clip;

    @Before
    public void makeClip() throws Exception {
        clip = Support.clip(folder.getRoot(), "clip.mp4", "640x480", 30, 6);
    }

    /**
     * Builds the JSON for the custom method. The settings must be JSON members without braces,
     * because they are appended after superCompress. The input path is pasted in unescaped, so it
     * must hold no quote or backslash. duration is fixed at 2.0 whatever the clip's real length.
     */
    private String custom(String name, File input, String settings) {
        return "{\"method\":\"custom\",\"name\":\"" + name + "\",\"extension\":\".mp4\",\"mimeType\":\"video/mp4\",\"inputPath\":\""
                + input.getPath() + "\",\"duration\":2.0,\"superCompress\":false," + settings + "}";
    }

    /**
     * The reply is read with getNow only after waitForFFmpeg, so it must already be complete by
     * then. It holds the destination Uri as a string, whose content save copies into a fresh
     * temporary file for probing.
     */
    private File compress(String arguments) throws Exception {
        CompletableFuture<Object> reply = host.call(FUNCTION, "processVideo", arguments);
        host.waitForFFmpeg();
        File output = folder.newFile();
        host.save(Uri.parse((String) reply.getNow(null)), output);
        return output;
    }

    /**
     * Reads a posted notification through Robolectric's shadow manager; it gives null once that id
     * has been cancelled or was never posted.
     */
    private Notification notification(int id) {
        return shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * String.valueOf turns the Boolean reply into "true" or "false" for comparison, and gives
     * "null" if no reply has arrived.
     */
    private String running() {
        return String.valueOf(host.call(FUNCTION, "isProcessRunning", null).getNow(null));
    }

    @Test
    public void sizeScalesTheBitratesAndReportsProgressAndSuccess() throws Exception {
        // Stores "model" so that getData after the run can show that a successful compression
        // clears the saved data.
        host.call(FUNCTION, "saveData", "{\"data\":\"model\"}");
        CompletableFuture<Object> reply = host.call(FUNCTION, "processVideo",
                "{\"method\":\"size\",\"inputPath\":\"" + clip.getPath() + "\",\"name\":\"half\",\"desiredSize\":50.0}");
        // The destination Uri is already in the reply before FFmpeg is awaited, so processVideo
        // answers as soon as the run starts.
        Uri destination = Uri.parse((String) reply.getNow(null));
        assertEquals("media", destination.getAuthority());
        assertEquals("true", running());
        // The only active notification while the run is pending must be the progress one, 1111.
        assertEquals(1111, shadowOf(host.application.getSystemService(NotificationManager.class)).getActiveNotifications()[0].getId());

        host.waitForFFmpeg();

        List<Object> progress = sent(host, "onProgressUpdated");
        // The last progress value reaches "100" on success.
        assertEquals("100", progress.get(progress.size() - 1));
        assertEquals("false", running());
        assertNull(notification(1111));
        assertEquals("half.mp4 is ready", notification(2222).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", host.call(FUNCTION, "getData", null).getNow(null));
        File output = folder.newFile("half.mp4");
        host.save(destination, output);
        assertEquals("h264", probe(output, "stream=codec_name").split("\n")[0]);
        // With nk=1 output each stream is one line, so the first line is the first stream's bit
        // rate. For example, a 1000 kb/s source must give between 300 and 700 kb/s, roughly half
        // for desiredSize 50.
        double ratio = Double.parseDouble(probe(output, "stream=bit_rate").split("\n")[0])
                / Double.parseDouble(probe(clip, "stream=bit_rate").split("\n")[0]);
        assertTrue("ratio " + ratio, ratio > 0.3 && ratio < 0.7);

        // Tapping the ready notice starts an intent whose EXTRA_INTENT is a VIEW of the same
        // destination Uri.
        host.tap(2222, null);
        Intent view = host.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(destination, view.getData());
    }

    @Test
    public void customTrimsScalesAndDropsTheAudio() throws Exception {
        // Trimming from 1 s to 3 s gives 2 s. hasAudio false leaves a single video stream, hence a
        // single line of output.
        File output = compress(custom("cut", clip, "\"trimFrom\":\"00:00:01\",\"trimTo\":\"00:00:03\",\"width\":320,\"height\":240,"
                + "\"hasAudio\":false,\"quality\":25,\"sameRatio\":false,\"fpsLimit\":false"));

        assertEquals(2.0, Double.parseDouble(probe(output, "format=duration")), 0.1);
        assertEquals("video|320|240", probe(output, "stream=codec_type,width,height"));
    }

    @Test
    public void customCopiesWhenNothingChangesElseReencodesToEvenSizesAndThirtyFps() throws Exception {
        // An mpeg4 source at 60 fps, so a re-encode shows up as h264 and a stream copy keeps
        // mpeg4.
        File source = Support.clip(folder.getRoot(), "fast.mp4", "320x240", 60, 2, "mpeg4");

        // A width and height of 0 with audio kept and no fps limit leave nothing to change. The
        // streams are copied: mpeg4 stays at 60/1, and the AAC track reports 0/0.
        File copy = compress(custom("copy", source, "\"width\":0,\"height\":0,\"hasAudio\":true,\"quality\":23,\"sameRatio\":false,\"fpsLimit\":false"));
        assertEquals("mpeg4|60/1\naac|0/0", probe(copy, "stream=codec_name,r_frame_rate"));

        // sameRatio keeps the source's 4:3 around the height. 121 becomes the even 122, and
        // 122×4/3 ≈ 162.7 ends at the even 162, so the requested width of 101 does not bound it.
        // fpsLimit caps 60 fps at 30.
        File ratio = compress(custom("ratio", source, "\"width\":101,\"height\":121,\"hasAudio\":false,\"quality\":23,\"sameRatio\":true,\"fpsLimit\":true"));
        assertEquals("h264|162|122|30/1", probe(ratio, "stream=codec_name,width,height,r_frame_rate"));

        // Without sameRatio the odd 101x121 goes up to the even 102x122.
        File odd = compress(custom("odd", source, "\"width\":101,\"height\":121,\"hasAudio\":false,\"quality\":23,\"sameRatio\":false,\"fpsLimit\":false"));
        assertEquals("102|122", probe(odd, "stream=width,height"));
    }

    @Test
    public void optimizeGivesAPlayableMp4() throws Exception {
        File output = compress("{\"method\":\"optimize\",\"inputPath\":\"" + clip.getPath() + "\",\"name\":\"opt\"}");

        assertTrue(probe(output, "format=format_name").contains("mp4"));
        // Optimizing must keep the full 6 s length within 0.2 s.
        assertEquals(6.0, Double.parseDouble(probe(output, "format=duration")), 0.2);
        assertEquals("opt.mp4 is ready", notification(2222).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void optimizeStartedDuringAnotherPublishesBothOutputs() throws Exception {
        String optimize = "{\"method\":\"optimize\",\"inputPath\":\"" + clip.getPath() + "\",\"name\":\"";
        // The second run is requested before the first has finished.
        CompletableFuture<Object> first = host.call(FUNCTION, "processVideo", optimize + "first\"}");
        CompletableFuture<Object> second = host.call(FUNCTION, "processVideo", optimize + "second\"}");
        host.waitForFFmpeg();

        // IS_PENDING 0 on both MediaStore rows shows that each output was published, not only the
        // last one started.
        for (CompletableFuture<Object> reply : List.of(first, second)) {
            try (Cursor cursor = host.application.getContentResolver().query(Uri.parse((String) reply.getNow(null)),
                    new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(0, cursor.getInt(0));
            }
        }
    }

    @Test
    public void sizeOutsideItsBoundsOrWithoutInputStartsNoCompression() {
        // Both 0 and 100 are refused, so only sizes strictly between them start a run.
        for (String size : new String[] {"0.0", "100.0"}) {
            host.call(FUNCTION, "processVideo", "{\"method\":\"size\",\"inputPath\":\"" + clip.getPath() + "\",\"name\":\"n\",\"desiredSize\":" + size + "}");
            assertEquals("false", running());
        }
        host.call(FUNCTION, "processVideo", "{\"method\":\"size\",\"inputPath\":\"/no/such.mp4\",\"name\":\"n\",\"desiredSize\":50.0}");
        assertEquals("false", running());
        // Refused requests send no progress and post no notification at all.
        assertEquals(List.of(), sent(host, "onProgressUpdated"));
        assertEquals(0, shadowOf(host.application.getSystemService(NotificationManager.class)).getActiveNotifications().length);
    }

    @Test
    public void failureShowsTheErrorNotice() throws Exception {
        // A text file with a video extension, which FFmpeg cannot decode.
        File text = folder.newFile("notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        CompletableFuture<Object> reply = host.call(FUNCTION, "processVideo",
                custom("bad", text, "\"width\":0,\"height\":0,\"hasAudio\":true,\"quality\":23,\"sameRatio\":false,\"fpsLimit\":false"));
        host.waitForFFmpeg();

        assertEquals("Compression failed", notification(2222).extras.getString(Notification.EXTRA_TITLE));
        // The failure notice's text equals whatever string processVideo replied with.
        assertEquals(reply.getNow(null), notification(2222).extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification(1111));
        assertEquals("false", running());
    }

    @Test
    public void cancelProcessAndTheCancelActionEndTheRun() throws Exception {
        String size = "{\"method\":\"size\",\"inputPath\":\"" + clip.getPath() + "\",\"name\":\"c\",\"desiredSize\":50.0}";
        // cancelProcess comes straight after the start, before FFmpeg is awaited.
        CompletableFuture<Object> first = host.call(FUNCTION, "processVideo", size);
        host.call(FUNCTION, "cancelProcess", null);
        host.waitForFFmpeg();
        assertEquals("Compression cancelled", notification(2222).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("false", running());
        // The cancelled run's destination can no longer be opened, so its output does not remain
        // readable.
        assertThrows(FileNotFoundException.class, () -> host.save(Uri.parse((String) first.getNow(null)), folder.newFile()));

        host.call(FUNCTION, "processVideo", size);
        // Clears the first run's cancel notice so the check below proves that the Cancel action
        // posts its own.
        host.application.getSystemService(NotificationManager.class).cancel(2222);
        host.tap(1111, "Cancel");
        // The Cancel action tells Dart through cancelCompress, with an empty string as its
        // argument.
        assertEquals(List.of(""), sent(host, "cancelCompress"));
        assertNull(notification(1111));
        assertEquals("Compression cancelled", notification(2222).extras.getString(Notification.EXTRA_TEXT));
        host.waitForFFmpeg();
        assertEquals("false", running());
        // Neither cancelled run ever reports 100 percent.
        assertFalse(sent(host, "onProgressUpdated").contains("100"));
    }
}
