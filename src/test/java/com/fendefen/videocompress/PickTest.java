/*
 * Tests how a picked video reaches Dart. openFilePicker opens the media picker, and a picked file
 * is copied into files/Temporary, probed, and sent as onFilePicked JSON; a file that cannot be
 * probed gives onFileReadError. Request code 1400 feeds a content Uri straight to
 * onActivityResult. That path uses the MediaStore file path when READ_MEDIA_VIDEO is granted, and
 * a copy otherwise. Permission results, the notification permission request, and UriPathHelper's
 * mapping from Uri to path are checked too.
 */
package com.fendefen.videocompress;

import static com.fendefen.videocompress.Support.FUNCTION;
import static com.fendefen.videocompress.Support.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.fendefen.videocompress.helpers.UriPathHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickTest extends HostedTest {

    private File clip;

    @Before
    public void makeClip() throws Exception {
        // A 2 s, 320x240, 25 fps clip with audio.
        clip = Support.clip(folder.getRoot(), "clip.mp4", "320x240", 25, 2);
    }

    /**
     * Asserts that exactly one onFilePicked call was sent, then parses its JSON argument.
     */
    private JsonObject picked() {
        List<Object> picked = sent(host, "onFilePicked");
        assertEquals(1, picked.size());
        return JsonParser.parseString((String) picked.get(0)).getAsJsonObject();
    }

    @Test
    public void pickedVideoIsCopiedProbedAndSentToDart() throws Exception {
        assertEquals(true, host.call(FUNCTION, "openFilePicker", null).getNow(null));
        Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        // The picker opens through the photo picker action and offers only videos.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());

        host.pick(clip);

        JsonObject info = picked();
        // The picked file is copied under its own name into files/Temporary, and the copy's path,
        // not the source's, is what Dart gets.
        File copy = new File(host.application.getFilesDir(), "Temporary/clip.mp4");
        assertEquals(copy.getPath(), info.get("path").getAsString());
        assertEquals("clip", info.get("name").getAsString());
        assertEquals(clip.length(), info.get("size").getAsLong());
        assertEquals(320, info.get("width").getAsInt());
        assertEquals(240, info.get("height").getAsInt());
        assertEquals(25, info.get("fps").getAsInt());
        assertEquals(2.0, info.get("duration").getAsDouble(), 0.1);
        assertTrue(copy.exists());
    }

    @Test
    public void unreadablePickSendsReadErrorAndCancelledPickSendsNothing() throws Exception {
        File text = folder.newFile("notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        host.call(FUNCTION, "openFilePicker", null);
        host.pick(text);
        // The read error carries the copy's path, so the copy is made before the probe fails.
        assertEquals(List.of(new File(host.application.getFilesDir(), "Temporary/notes.mp4").getPath()), sent(host, "onFileReadError"));

        host.call(FUNCTION, "openFilePicker", null);
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled pick with no data intent gives a null Uri.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        // Only the earlier onFileReadError call is in toDart, so a cancelled pick sends nothing.
        assertEquals(1, host.toDart.size());
    }

    @Test
    public void chooserResultUsesTheMediaPathWhenReadableElseACopy() throws Exception {
        Uri uri = host.enterIntoMediaStore(clip);
        // With READ_MEDIA_VIDEO granted, the MediaStore file is used in place.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        host.activity.onActivityResult(1400, Activity.RESULT_OK, new Intent().setData(uri));
        host.settle();
        assertEquals(UriPathHelper.getPathFromUri(host.application, uri), picked().get("path").getAsString());

        // Empties toDart so that picked() sees only the second result.
        host.toDart.clear();
        shadowOf(host.application).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        host.activity.onActivityResult(1400, Activity.RESULT_OK, new Intent().setData(uri));
        host.settle();
        // Without the permission the same Uri is copied into files/Temporary.
        assertEquals(new File(host.application.getFilesDir(), "Temporary/clip.mp4").getPath(), picked().get("path").getAsString());
    }

    @Test
    public void permissionAnswers() {
        int granted = PackageManager.PERMISSION_GRANTED;
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A grant of READ_EXTERNAL_STORAGE under request code 1 goes on to open the picker.
        host.activity.onRequestPermissionsResult(1, read, new int[] {granted});
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());

        host.activity.onRequestPermissionsResult(1, read, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial and an empty result, as when the request is interrupted, each send
        // onPermissionDenied with true.
        host.activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        host.settle();
        assertEquals(List.of(true, true), sent(host, "onPermissionDenied"));

        assertEquals(true, host.call(FUNCTION, "requestPermission", null).getNow(null));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The notification permission is requested under code 4421, and granting it sends
        // onNotificationRequested with true.
        assertEquals(4421, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        host.answerPermission(true);
        assertEquals(List.of(true), sent(host, "onNotificationRequested"));
    }

    @Test
    public void uriPathHelperFindsAFilePathOnlyWhereOneExists() throws Exception {
        // A file Uri gives its own path.
        assertEquals("/sdcard/Movies/a.mp4", UriPathHelper.getPathFromUri(host.application, Uri.parse("file:///sdcard/Movies/a.mp4")));

        String mediaPath = UriPathHelper.getPathFromUri(host.application, host.enterIntoMediaStore(clip));
        // A MediaStore Uri gives a path whose file holds the clip's exact bytes.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(mediaPath).toPath()));

        // The app's own FileProvider and an unknown authority both give null, since neither maps
        // to a readable file path.
        assertNull(UriPathHelper.getPathFromUri(host.application, Uri.parse("content://com.fendefen.videocompress.fileprovider/result/a.mp4")));
        assertNull(UriPathHelper.getPathFromUri(host.application, Uri.parse("content://no.such.provider/1")));
    }
}
