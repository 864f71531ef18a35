/*
 * Builds and posts the app's notifications on the Constants.CHANNEL_ID channel. Progress uses
 * notificationId, which FFmpegManager updates and cancelNotification or BackgroundReceiver
 * removes. The cancel, error and success notices share statusId, so a new status replaces the
 * previous one without touching the progress notification. Each display method creates the channel
 * before posting and returns its builder.
 */
package com.fendefen.videocompress.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fendefen.videocompress.R;
import com.fendefen.videocompress.utils.Constants;

public class NotificationHelper {

    /**
     * Must stay equal to BackgroundReceiver.notificationId for the cancel action to remove the
     * progress notification.
     */
    public static int notificationId = 1111;
    /**
     * A separate id for the final status notices, so cancelling the progress notification leaves
     * them in place.
     */
    public static int statusId = 2222;

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Channels exist only from Android O, so below it this does nothing; calling it again with the
     * same id updates the existing channel's name and description.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // builds the NotificationChannel
            NotificationChannel channel = new NotificationChannel(
                    Constants.CHANNEL_ID,
                    context.getString(R.string.notificationChannelName),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.notificationChannelDescription));
            nManager.createNotificationChannel(channel);
        }
    }

        public static NotificationCompat.Builder displayCancelNotification(Context context) {
        NotificationManager notificationManager;
        NotificationCompat.Builder notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
        notifiBuilder.setContentTitle(context.getString(R.string.appTitle))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentText(context.getString(R.string.notificationProgressCanceled))
                .setOnlyAlertOnce(false);
        // Runs before notify so that the channel exists on O and above when the notification is
        // posted.
        createChannel(context);
        Notification notification = notifiBuilder.build();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    public static NotificationCompat.Builder displayErrorNotification(Context context, String error) {
        NotificationManager notificationManager;
        NotificationCompat.Builder notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
        notifiBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notificationProgressError))
                .setContentText(error)
                .setOnlyAlertOnce(false);
        createChannel(context);
        Notification notification = notifiBuilder.build();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    public static NotificationCompat.Builder displaySuccessNotification(Context context, Uri outputUri) {
        NotificationManager notificationManager;
        NotificationCompat.Builder notifiBuilder;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifiBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
        // The title takes the output name from the last compress call, stored in
        // FFmpegManager.fileName.
        notifiBuilder.setContentTitle(context.getString(R.string.notificationProgressDone).replace("[file_name]", FFmpegManager.getInstance().fileName))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false);
        // Without an output Uri the notification gets no tap action.
        if(outputUri != null) {
            // With request code 0 and FLAG_CANCEL_CURRENT, a matching earlier pending intent is
            // cancelled, so a tap opens the newest output.
            notifiBuilder.setContentIntent(PendingIntent.getActivity(context, 0, openFile(context, outputUri), PendingIntentHelper.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT)));
        }
        createChannel(context);
        Notification notification = notifiBuilder.build();
        notificationManager.notify(statusId, notification);
        return notifiBuilder;
    }

    /**
     * Wraps an ACTION_VIEW intent for the video in a chooser titled with filePickerSelectVideo;
     * the returned chooser is what the success notification launches.
     */
    public static Intent openFile(Context context, Uri destinationUri) {
        Intent intentx = new Intent(Intent.ACTION_VIEW);
        intentx.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = Intent.createChooser(intentx, context.getString(R.string.filePickerSelectVideo));
        intentx.setDataAndType(destinationUri, "video/*");
        return intent;
    }

}
