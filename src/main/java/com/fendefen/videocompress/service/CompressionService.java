/*
 * Runs one video compression as an Android service. onCreate first builds a progress notification
 * and moves the service to the foreground. onStartCommand then reads the "method" extra and hands
 * the intent's settings to one of three FFmpegManager calls. The outcome arrives through onEvent,
 * which the service implements as the manager's listener. The builder and notificationManager
 * fields are set in moveToForeground and passed to every compress call, so onCreate must run
 * before any of them; after any event the service posts a result notification, removes the
 * progress one and stops, and onDestroy then blanks the saved video model.
 */
package com.fendefen.videocompress.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fendefen.videocompress.MainActivity;
import com.fendefen.videocompress.R;
import com.fendefen.videocompress.helpers.BackgroundReceiver;
import com.fendefen.videocompress.helpers.FFmpegManager;
import com.fendefen.videocompress.helpers.NotificationHelper;
import com.fendefen.videocompress.helpers.PendingIntentHelper;
import com.fendefen.videocompress.models.VideoInfo;
import com.fendefen.videocompress.utils.Constants;

import java.io.File;

public class CompressionService extends Service implements FFmpegManager.OnCustomEventListener {
    /**
     * Serves as the progress notification's id and as the request code of both PendingIntents
     * built in moveToForeground.
     */
    public static int notificationId = 1111;
    public static int statusId = 2222;
    /**
     * Both fields are assigned in moveToForeground and handed on unchanged to each FFmpegManager
     * compress call.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started with an
        // intent.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first onStartCommand, so the notification objects the compress methods
        // need already exist, with progress starting at 0.
        moveToForeground(this,0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Writes an empty string instead of removing the key; commit writes synchronously before
        // the service finishes tearing down.
        clearSharedPrefs(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no work.
        if (intent != null) {
            String method = intent.getStringExtra("method");
            // The "method" extra must be present; any value other than "custom", "size" or
            // "optimize" starts no work and leaves the service running.
            if (method.equals("custom")) {
                compressConfigureMethod(intent);
            } else if (method.equals("size")) {
                compressSizeMethod(intent);
            } else if (method.equals("optimize")) {
                optimizeMethod(intent);
            }
        }
        // START_NOT_STICKY means a killed process does not recreate the service, so an interrupted
        // compression is not resumed.
        return START_NOT_STICKY;
    }

    private void clearSharedPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.VIDEO_MODEL_KEY, "");
        editor.commit();
    }

    /**
     * Copies each extra with its default and forwards them in one call: hasAudio true, quality
     * 100, sameRatio true, superCompress false, fpsLimit true, duration 0.
     */
    private void compressConfigureMethod(Intent model) {
        String videoPath,outputPath,name,trimStart,trimEnd,width,height;
        boolean isAudio,sameRatio,superCompress,fpsLimit;
        double duration;
        int quality;
        String mimeType;
        name = model.getStringExtra("name");
        mimeType = model.getStringExtra("mimeType");
        // The output is a bare file name, not a path; a name of "clip" gives "clip.mp4".
        outputPath = name + ".mp4";
        videoPath = model.getStringExtra("inputPath");
        trimStart = model.getStringExtra("trimFrom");
        trimEnd = model.getStringExtra("trimTo");
        // Width and height are passed as strings, so a missing extra becomes "0".
        width = String.valueOf(model.getIntExtra("width", 0));
        height = String.valueOf(model.getIntExtra("height", 0));
        isAudio = model.getBooleanExtra("hasAudio",true);
        duration = model.getDoubleExtra("duration", 0);
        quality = model.getIntExtra("quality", 100);
        sameRatio = model.getBooleanExtra("sameRatio", true);
        superCompress = model.getBooleanExtra("superCompress", false);
        fpsLimit = model.getBooleanExtra("fpsLimit", true);

        FFmpegManager.getInstance().compressWithConfiguration(CompressionService.this, this, videoPath, outputPath, trimStart, trimEnd, isAudio, width, height, duration, quality, mimeType, sameRatio, superCompress, fpsLimit, builder, notificationManager);
    }

    private void compressSizeMethod(Intent model) {
        String inputPath = model.getStringExtra("inputPath");
        String outputPath = model.getStringExtra("name") + ".mp4";
        // desiredSize is a percentage of the source bitrates, not a byte count.
        double desiredSize = model.getDoubleExtra("desiredSize", 0.0);
        // Only values strictly between 0 and 100 proceed; 0, negatives, 100 or more stop the
        // service without compressing.
        if (desiredSize <= 0 || desiredSize >= 100) {
        stopSelf();
        return;}
        File file = new File(inputPath);
        if (!file.exists()) {
            stopSelf();
            return;
        }
        // A null result means the source could not be probed, and the service stops.
        VideoInfo videoInfo = FFmpegManager.getInstance().getVideoInfo(inputPath);
        if (videoInfo != null) {
            long audioBitrate = videoInfo.audioBitrate;
            long videoBitrate = videoInfo.videoBitrate;
            double duration = videoInfo.duration;
            // Scales each bitrate by the percentage and truncates; a 2,000,000 bps video at 40
            // gives 800,000, and 128,000 bps audio gives 51,200.
            long desiredVideoBitrate = (long) (videoBitrate * desiredSize / 100.0);
            long desiredAudioBitrate = (long) (audioBitrate * desiredSize / 100.0);
            FFmpegManager.getInstance().compressToSize(CompressionService.this, builder, notificationManager, this, duration, inputPath, outputPath, desiredVideoBitrate, desiredAudioBitrate, videoInfo.mimeType);
        } else {
            stopSelf();
        }
    }

    /**
     * Unlike the size method there is no range or file check here; only a null VideoInfo stops the
     * service.
     */
    private void optimizeMethod(Intent model) {
        String inputPath = model.getStringExtra("inputPath");
        String outputPath = model.getStringExtra("name") + ".mp4";
        VideoInfo videoInfo = FFmpegManager.getInstance().getVideoInfo(inputPath);
        if (videoInfo != null) {
            double duration = videoInfo.duration;
            FFmpegManager.getInstance().compressOptimize(CompressionService.this, builder, notificationManager, this, inputPath, outputPath, duration, videoInfo.mimeType);
        } else {
            stopSelf();
        }
    }


    /**
     * Builds the progress notification with a cancel action and a tap action, registers the
     * channel on Android 8 and later, then either posts the notification or makes the service
     * foreground with it.
     */
    public void moveToForeground(Context context, int progress) {
        Intent cancelIntent = new Intent(context, BackgroundReceiver.class).setAction(Constants.CANCEL_INTENT);
        // The request codes match, but one PendingIntent is a broadcast and the other an activity,
        // so they stay distinct; FLAG_CANCEL_CURRENT discards an earlier cancel intent before
        // making a new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, cancelIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_CANCEL_CURRENT));
        Intent openAppIntent = new Intent(context, MainActivity.class);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, notificationId, openAppIntent, PendingIntentHelper.getImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.notificationActionCancel), pendingIntent).build();
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
        builder.addAction(cancelAction);
        builder.setContentIntent(openAppPendingIntent);
        builder.setContentTitle(context.getString(R.string.notificationProgressStarting));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setProgress(100, 0, false);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_LOW);
        // This second setProgress replaces the 0 set above, so the passed progress is what shows.
        builder.setProgress(100, progress, false);
        Notification notification = builder.build();
        // On Android 8 and later the channel must exist before the notification is posted;
        // creating it again with the same id only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID, context.getString(R.string.notificationChannelName), importance);
            notificationChannel.setDescription(context.getString(R.string.notificationChannelDescription));
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Any exception from notify or startForeground is discarded, so the service keeps running,
        // without foreground status, if the call fails.
        try {
            // Below Android 8 the notification is only posted and the service is not made
            // foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationManager.notify(notificationId, notification);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(notificationId, notification);
            } else {
                // Android 14 and above need a foreground service type
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onEvent(int eventId) {
        if (eventId == Constants.EVENT_FAIL) {
            // The error notification gets the destination URI as a string, or an empty string when
            // none was set.
            NotificationHelper.displayErrorNotification(CompressionService.this, FFmpegManager.getInstance().finalDestinationUri != null ? FFmpegManager.getInstance().finalDestinationUri.toString() : "");
        } else if (eventId == Constants.EVENT_SUCCESS) {
            NotificationHelper.displaySuccessNotification(CompressionService.this, FFmpegManager.getInstance().finalDestinationUri);
        } else if (eventId == Constants.EVENT_CANCELLED) {
            NotificationHelper.displayCancelNotification(CompressionService.this);
        }

        // Runs for every event id, including unknown ones, so the progress notification is always
        // removed and the service stops.
        NotificationHelper.cancelNotification(CompressionService.this);
        stopSelf();
    }
}
