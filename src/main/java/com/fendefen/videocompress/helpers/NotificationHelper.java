package com.fendefen.videocompress.helpers;

import G.g_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.fendefen.videocompress.R_2;
import com.fendefen.videocompress.utils.Constants;

import f3.L0_2;
import f3.M0;

public class NotificationHelper {

    /**
     * Progress uses notificationId, the id BackgroundReceiver cancels. Cancel, error and success
     * notices use statusId, so they stay after the progress notification is removed.
     */
    public static int notificationId = 1111;
    public static int statusId = 2222;

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Channels exist only from Android O. Calling this again with the same channel id does not
     * create a second channel.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            M0.a();
            // builds the NotificationChannel
            NotificationChannel channel = L0_2.a(
                    Constants.CHANNEL_ID,
                    context.getString(R_2.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R_2.string.notificationChannelDescription));
            nManager.createNotificationChannel(channel);
        }
    }

    // builder calls: j title, t small icon, p ongoing, q priority, f auto cancel, i text, o only alert once, h content intent, c build
    public static g_2.e_2 displayCancelNotification(Context context) {
        NotificationManager notificationManager;
        g_2.e_2 notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new g_2.e_2(context, Constants.CHANNEL_ID);
        notifiBuilder.j(context.getString(R_2.string.appTitle))
                .t(R_2.drawable.ic_notification)
                .p(true)
                .q(Notification.PRIORITY_HIGH)
                .f(true)
                .i(context.getString(R_2.string.notificationProgressCanceled))
                .o(false);
        createChannel(context);
        Notification notification = notifiBuilder.c();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    public static g_2.e_2 displayErrorNotification(Context context, String error) {
        NotificationManager notificationManager;
        g_2.e_2 notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new g_2.e_2(context, Constants.CHANNEL_ID);
        notifiBuilder.p(true)
                .t(R_2.drawable.ic_notification)
                .q(Notification.PRIORITY_HIGH)
                .f(true)
                .j(context.getString(R_2.string.notificationProgressError))
                .i(error)
                .o(false);
        createChannel(context);
        Notification notification = notifiBuilder.c();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    public static g_2.e_2 displaySuccessNotification(Context context, Uri outputUri) {
        NotificationManager notificationManager;
        g_2.e_2 notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new g_2.e_2(context, Constants.CHANNEL_ID);
        // The title uses the file name of the most recent compress call.
        notifiBuilder.j(context.getString(R_2.string.notificationProgressDone).replace("[file_name]", FFmpegManager.getInstance().fileName))
                .t(R_2.drawable.ic_notification)
                .p(true)
                .q(Notification.PRIORITY_HIGH)
                .f(true)
                .o(false);
        if(outputUri != null) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier success intent, so the
            // notification opens the newest output.
            notifiBuilder.h(PendingIntent.getActivity(context, 0, openFile(context, outputUri), PendingIntentHelper.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT)));
        }
        createChannel(context);
        Notification notification = notifiBuilder.c();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    public static Intent openFile(Context context, Uri destinationUri) {
        Intent intentx = new Intent(Intent.ACTION_VIEW);
        intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser is what gets launched. The Uri and video type are set on the wrapped intent
        // after the chooser is built.
        Intent intent = Intent.createChooser(intentx, context.getString(R_2.string.filePickerSelectVideo));
        intentx.setDataAndType(destinationUri, "video/*");
        return intent;
    }

}
