/*
 * Holds app-wide preference keys, channel and action names, notification ids and request codes,
 * plus the listener event codes; most are non-final statics.
 */
package com.fendefen.videocompress.utils;

public class Constants {
    public static final String TAG = "VideoCompressor.TAG";
    public static String CHANNEL = "VideoCompressor.Function";
    public static String CHANNEL_ID = "compression_id";
    public static String CANCEL_INTENT = "cancel_process";
    public static int NOTIFICATION_REQUEST_CODE = 4421;
    public static int NotificationID = 11487;
    public static String SHARED_PREF_KEY = "APP_SETTINGS";
    public static String VIDEO_MODEL_KEY = "videoModel";


    public static final int REQUEST_CODE = 1400;

    /**
     * CompressionService.onEvent compares against these codes, so the three values must stay
     * distinct.
     */
    public static int EVENT_FAIL = 1;
    public static int EVENT_SUCCESS = 0;
    public static int EVENT_CANCELLED = 2;
}
