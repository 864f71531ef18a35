/*
 * Answers notification-permission queries from Flutter through one shared, lazily created
 * instance. process reports whether notifications are enabled, whether the Android version needs a
 * runtime grant (13 and later), or asks for POST_NOTIFICATIONS. It then returns the same result it
 * was given.
 */
package com.fendefen.videocompress.channels;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NativeNotificationsChannel {
    private static NativeNotificationsChannel instance;
    private int permissionRequestCode = 1312;

    private NativeNotificationsChannel() { }

    /**
     * synchronized keeps two threads from each creating an instance on first use.
     */
    public static synchronized NativeNotificationsChannel getInstance() {
        if (instance == null) {
            instance = new NativeNotificationsChannel();
        }
        return instance;
    }

    public MethodChannel.Result process(Activity activity, MethodChannel.Result result, @NonNull MethodCall call) {
        if (call.method.equals("permissionStatus")) {
            boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();

            result.success(enabled ? "authorized" : "denied");
        }
        else if (call.method.equals("requiresAndroidRuntimePermission")) {
            result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        }
        else if (call.method.equals("requestPermission")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String[] permissions = new String[] {
                        Manifest.permission.POST_NOTIFICATIONS,
                };
                activity.requestPermissions(permissions, permissionRequestCode);
            }
            // true only confirms that the request was issued. The answer reaches the activity
            // under permissionRequestCode, and an unlisted method gets no reply.
            result.success(true);
        }
        return result;
    }
}
