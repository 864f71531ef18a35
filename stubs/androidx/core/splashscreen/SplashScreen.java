/*
 * Stand-in for AndroidX Core SplashScreen. The activity starts on its splash theme; installing
 * the splash screen switches it to the theme named by that theme's postSplashScreenTheme
 * attribute, as the real library does once the splash is shown.
 */
package androidx.core.splashscreen;

import android.app.Activity;
import android.util.TypedValue;

public final class SplashScreen {

    private SplashScreen() {
    }

    public static SplashScreen installSplashScreen(Activity activity) {
        int attr = activity.getResources().getIdentifier("postSplashScreenTheme", "attr", activity.getPackageName());
        TypedValue value = new TypedValue();
        if (attr != 0 && activity.getTheme().resolveAttribute(attr, value, true)) {
            activity.setTheme(value.resourceId);
        }
        return new SplashScreen();
    }
}
