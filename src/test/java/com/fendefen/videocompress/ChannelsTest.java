/*
 * Checks the method channels MainActivity answers: saved data, folder deletion and sharing on the
 * function channel, typed preferences, notification permission and GDPR consent. Each test sends
 * calls through the host from HostedTest and compares the replies. Replies are read with getNow
 * after host.call has settled, so a call the app has not answered by then shows up as the string
 * "no reply".
 */
package com.fendefen.videocompress;

import static com.fendefen.videocompress.Support.FUNCTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends HostedTest {

    /**
     * Channel names must match the ones the app registers exactly; a mismatch makes Host print "no
     * handler" and the call return "no reply".
     */
    private static final String PREFERENCES = "com.fendefen.sobertime/nativePreferences";
    private static final String NOTIFICATIONS = "com.fendefen.videocompress/notifications";
    private static final String GDPR = "com.fendefen.videocompress/gdpr";

    /**
     * Restores the consent state that the GDPR tests change, so it does not carry over into the
     * next test.
     */
    @After
    public void resetConsent() {
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(host.application);
        consent.setConsentFormAvailable(false);
        consent.setConsentStatus(ConsentInformation.ConsentStatus.NOT_REQUIRED);
    }

    /**
     * Returns "no reply" when the future has not completed, which keeps an unanswered call visible
     * in the assertion.
     */
    private Object call(String channel, String method, String arguments) {
        return host.call(channel, method, arguments).getNow("no reply");
    }

    @Test
    public void savedStateIsKeptUntilClearedOrSavedWithoutData() {
        // Saving without a data field clears just as clearData does, and getData answers "" when
        // nothing is stored.
        call(FUNCTION, "saveData", "{\"data\":\"model\"}");
        assertEquals("model", call(FUNCTION, "getData", null));
        call(FUNCTION, "clearData", null);
        assertEquals("", call(FUNCTION, "getData", null));
        call(FUNCTION, "saveData", "{\"data\":\"model\"}");
        call(FUNCTION, "saveData", "{}");
        assertEquals("", call(FUNCTION, "getData", null));
    }

    @Test
    public void deleteCallsEmptyTheirFolderAndKeepIt() throws Exception {
        // folders[i] is the folder emptied by calls[i].
        File[] folders = {new File(host.application.getCacheDir(), "thumbnails"),
                new File(host.application.getFilesDir(), "Temporary"), new File(host.application.getFilesDir(), "result")};
        String[] calls = {"deleteCacheFolder", "deleteTemporaryFolder", "deleteResultsFolder"};
        for (File folder : folders) {
            folder.mkdirs();
            new File(folder, "a.mp4").createNewFile();
        }
        for (int i = 0; i < calls.length; i++) {
            assertEquals(true, call(FUNCTION, calls[i], null));
            assertTrue(folders[i].isDirectory());
            assertEquals(0, folders[i].list().length);
            // Folders later in the list still hold their file, showing that each call empties only
            // its own folder.
            for (int j = i + 1; j < calls.length; j++) {
                assertEquals(1, folders[j].list().length);
            }
        }
    }

    @Test
    public void shareFileSendsAContentUriAsItIsAndAFileThroughTheFileProvider() throws Exception {
        // A content Uri string is shared unchanged.
        call(FUNCTION, "shareFile", "{\"path\":\"content://media/external_primary/video/media/7\"}");
        Intent chooser = host.started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse("content://media/external_primary/video/media/7"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // The space in the name checks encoding: the expected Uri carries it as %20 under the
        // provider's "result" path.
        File video = new File(host.application.getFilesDir(), "result/small video.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        call(FUNCTION, "shareFile", "{\"path\":\"" + video.getPath() + "\"}");
        send = host.started.get(1).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.fendefen.videocompress.fileprovider/result/small%20video.mp4", shared.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver shows the provider maps the Uri back to the written bytes.
        try (InputStream in = host.application.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void preferencesKeepEachTypeAndNarrowDoublesToFloat() {
        // Each case gives the type suffix, the value to set and the default to pass.
        String[][] cases = {{"Bool", "true", "false"}, {"Int", "42", "0"}, {"String", "\"text\"", "\"\""},
                {"Long", "5000000000", "0"}, {"Double", "3.14159265359", "0.0"}};
        // The Double comes back at float precision, so 3.14159265359 reads back as 3.1415927.
        Object[] expected = {true, 42, "text", 5000000000L, 3.1415927};
        Object[] defaults = {false, 0, "", 0L, 0.0};
        for (int i = 0; i < cases.length; i++) {
            String type = cases[i][0];
            // An unset key answers with the default that was passed in.
            assertEquals(defaults[i], call(PREFERENCES, "get" + type, "{\"key\":\"unset\",\"default\":" + cases[i][2] + "}"));
            assertEquals(true, call(PREFERENCES, "set" + type, "{\"key\":\"k" + type + "\",\"value\":" + cases[i][1] + "}"));
            assertEquals(expected[i], call(PREFERENCES, "get" + type, "{\"key\":\"k" + type + "\",\"default\":" + cases[i][2] + "}"));
        }
        // Dart's int arrives as Integer when it fits in 32 bits, else as Long.
        assertEquals(true, call(PREFERENCES, "setLong", "{\"key\":\"small\",\"value\":7}"));
        // The value 7 arrives as an Integer, yet getLong still answers with a Long.
        assertEquals(7L, call(PREFERENCES, "getLong", "{\"key\":\"small\",\"default\":0}"));
        // A default beyond int range arrives as a Long and is returned unchanged.
        assertEquals(5000000000L, call(PREFERENCES, "getLong", "{\"key\":\"unset\",\"default\":5000000000}"));
    }

    @Test
    public void notificationChannelReadsThePlatformAndAsksForThePermission() {
        // Robolectric starts with notifications enabled, which the channel reports as
        // "authorized".
        assertEquals("authorized", call(NOTIFICATIONS, "permissionStatus", null));
        shadowOf(host.application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals("denied", call(NOTIFICATIONS, "permissionStatus", null));

        // The reply comes once the request is made, before any answer to it; its request code and
        // permission are checked below.
        assertEquals(true, call(NOTIFICATIONS, "requestPermission", null));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1312, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void gdprAnswersFollowTheConsentInformation() {
        // With the state resetConsent leaves, no form is available and consent is not required.
        assertEquals(true, call(GDPR, "load", null));
        assertEquals(false, call(GDPR, "hasConsentForm", null));
        assertEquals(false, call(GDPR, "isRequired", null));

        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(host.application);
        consent.setConsentFormAvailable(true);
        consent.setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        assertEquals(true, call(GDPR, "load", null));
        assertEquals(true, call(GDPR, "hasConsentForm", null));
        assertEquals(true, call(GDPR, "isRequired", null));
        // While the status is still REQUIRED, show replies false; after the status becomes
        // OBTAINED it replies true.
        assertEquals(false, call(GDPR, "show", null));

        consent.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        assertEquals(false, call(GDPR, "isRequired", null));
        assertEquals(true, call(GDPR, "show", null));
    }

    @Test
    public void gdprShowAnswersOnceWithTheStatusAfterTheReload() {
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(host.application);
        consent.setConsentFormAvailable(true);
        consent.setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        call(GDPR, "load", null);
        List<Object> replies = new ArrayList<>();
        // Delivered directly so that every reply is collected, not only the one that completes a
        // future. The status changes before settle, so the single reply reflects the status the
        // reload finds.
        host.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().deliver(GDPR, new MethodCall("show", null), replies::add);
        consent.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        host.settle();
        assertEquals(List.of(true), replies);
    }
}
