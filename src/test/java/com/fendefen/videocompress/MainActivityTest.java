/*
 * Starts the app under Host without HostedTest. It checks that the activity leaves the splash
 * theme for NormalTheme, and that each of the four channels answers: function, notifications,
 * nativePreferences and gdpr.
 */
package com.fendefen.videocompress;

import static com.fendefen.videocompress.Support.FUNCTION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.fendefen.videocompress.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesPastTheSplashAndItsFourChannelsAnswer() {
        Host host = new Host();
        host.start();

        assertEquals(R.style.NormalTheme, (int) shadowOf(host.activity).callGetThemeResId());
        assertEquals("", host.call(FUNCTION, "getData", null).getNow(null));
        assertEquals(true, host.call("com.fendefen.videocompress/notifications", "requiresAndroidRuntimePermission", null).getNow(null));
        // setBool then getBool with a default of false gives true, which shows that the value was
        // stored.
        host.call("com.fendefen.sobertime/nativePreferences", "setBool", "{\"key\":\"k\",\"value\":true}");
        assertEquals(true, host.call("com.fendefen.sobertime/nativePreferences", "getBool", "{\"key\":\"k\",\"default\":false}").getNow(null));
        assertEquals(true, host.call("com.fendefen.videocompress/gdpr", "load", null).getNow(null));
    }
}
