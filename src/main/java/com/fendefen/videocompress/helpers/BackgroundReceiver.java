/*
 * Handles the cancel broadcast for a running compression. It stops the FFmpeg compress session,
 * removes the progress notification, posts a "canceled" status notification and tells the Dart
 * side through a "cancelCompress" method call.
 */
package com.fendefen.videocompress.helpers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendefen.videocompress.utils.Constants;

public class BackgroundReceiver  extends BroadcastReceiver {

    /**
     * Same value as NotificationHelper.notificationId, which FFmpegManager uses for progress
     * updates, so the cancel here removes that progress notification.
     */
    static int notificationId = 1111;

    @Override
    public void onReceive( Context context, Intent intent) {
        if (intent.getAction().equals(Constants.CANCEL_INTENT)) {
            FFmpegManager.getInstance().cancelProcess();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            NotificationHelper.displayCancelNotification(context);
            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("cancelCompress", "");
        }
    }

}
