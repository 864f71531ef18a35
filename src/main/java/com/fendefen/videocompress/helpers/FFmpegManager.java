/*
 * Runs FFmpegKit jobs for the plugin. Each of the three compress methods builds an ffmpeg command
 * string and picks an output: a MediaStore Uri from Android Q, a file path below it. It hands that
 * location back to the Dart caller through methodChannelResult, then passes the command to
 * runCommand. runCommand executes it asynchronously, turns statistics into progress notifications
 * and "onProgressUpdated" calls, and on completion clears the saved video model, deletes the temp
 * folder and reports success, cancel or failure to the listener. The thumbnail methods and the
 * ffprobe-based getVideoInfo share this singleton and its session fields.
 */
package com.fendefen.videocompress.helpers;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;
import com.fendefen.videocompress.R;
import com.fendefen.videocompress.models.VideoInfo;
import com.fendefen.videocompress.utils.Constants;
import com.fendefen.videocompress.utils.FileUtils;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class FFmpegManager {

    /**
     * Session of the compress job started last; cancelProcess and cancelExistingProcess stop it,
     * and BackgroundReceiver reaches it through cancelProcess.
     */
    FFmpegSession fFmpegSession;
    /**
     * Session of the latest thumbnail frame; each generateThumbnail step overwrites it.
     */
    FFmpegSession thumbnailSession;

    private static FFmpegManager instance;
    /**
     * Output name from the last compress call, used in the progress titles here and in
     * NotificationHelper's success title.
     */
    String fileName = "";

    /**
     * When set, each compress method answers it with the output location before the command runs,
     * so Dart gets the path while encoding is still going on. It stays in place for later compress
     * calls until replaced.
     */
    MethodChannel.Result methodChannelResult;

    private FFmpegManager() {
    }

    // to ensure singleton class
    public static synchronized FFmpegManager getInstance() {
        if(instance == null) {
            instance = new FFmpegManager();
        }
        return instance;
    }

    // cancel() cancels the session
    public void cancelExistingProcess() {
        if(thumbnailSession != null) {
            thumbnailSession.cancel();
        }
        if(fFmpegSession != null) {
            fFmpegSession.cancel();
        }
    }

    /**
     * Stops only the compress session and leaves thumbnail extraction running; used by the
     * notification's cancel action.
     */
    public void cancelProcess() {
        if(fFmpegSession != null) {
            fFmpegSession.cancel();
        }
    }

    public void cancelThumbnailSession() {
        if(thumbnailSession != null) {
            thumbnailSession.cancel();
        }
    }

    /**
     * Destination Uri of the latest compress call on Android Q and above; below Q it is null,
     * because the output then goes to a file path.
     */
    public Uri finalDestinationUri;

    /**
     * duration is the length in seconds of the output being produced, and is the denominator for
     * the progress percentage.
     */
    private void runCommand(Context context, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager,
                            OnCustomEventListener onCustomEventListener, String ffmpegCommand, double duration) {

        // Wall-clock start, used for the elapsed time shown in the notification, not for the
        // progress percentage.
        long startTime = Calendar.getInstance().getTimeInMillis();
        // The Uri this session writes, kept because a later compress call replaces the field.
        Uri destinationUri = finalDestinationUri;
        // runs the command asynchronously with completion, log and statistics callbacks
        this.fFmpegSession = FFmpegKit.executeAsync(ffmpegCommand, session -> {
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) { // success
                ContentValues cv = new ContentValues();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Setting IS_PENDING to 0 publishes the finished MediaStore entry. Below Q the
                    // destination Uri is null, so no update happens.
                    cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                }
                if (destinationUri != null) {
                    context.getContentResolver().update(destinationUri, cv, null, null);
                }
                // sending message to flutter with ui thread using handler
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MethodChannel methodChannel = MethodChannelHelper.getInstance().getMethodChannel();
                        // Dart receives the String "100" here but a double from the statistics
                        // callback.
                        methodChannel.invokeMethod("onProgressUpdated", "100");
                    }
                });

                // All three outcomes clear the saved model and delete the temp folder before the
                // listener runs. The listener is called on this callback's thread, unlike the Dart
                // calls, which are posted to the main looper.
                clearSharedPrefs(context);
                cleanup(context);
                onCustomEventListener.onEvent(Constants.EVENT_SUCCESS);
            } else if (ReturnCode.isCancel(returnCode)) { // cancelled
                clearSharedPrefs(context);
                cleanup(context);
                onCustomEventListener.onEvent(Constants.EVENT_CANCELLED);
            } else {
                clearSharedPrefs(context);
                cleanup(context);
                onCustomEventListener.onEvent(Constants.EVENT_FAIL);
            }
        }, log -> {
            if (log.getLevel() == Level.AV_LOG_ERROR || log.getLevel() == Level.AV_LOG_FATAL) {
                log.getMessage();
            }
        }, statistics -> {
            // Elapsed time split into clock fields: 3,725,000 ms gives hour 1, minute 2, second 5,
            // shown as "01:02:05", while 65,000 ms shows as "01:05".
            int millis = (int) (Calendar.getInstance().getTimeInMillis() - startTime);
            long second = (millis / 1000) % 60;
            long minute = (millis / (1000 * 60)) % 60;
            long hour = (millis / (1000 * 60 * 60)) % 24;
            String formatString = "";
            if (hour > 0) {
                formatString = String.format("%02d:%02d:%02d", hour, minute, second);
            } else {
                formatString = String.format("%02d:%02d", minute, second);
            }
            // processed video time in seconds
            double videoTime = statistics.getTime() / 1000.0;
            if (videoTime > 0) {
                // Example: duration 120.7 floors to 120, and a processed time of 45.3 s gives
                // 45.3*100/120 = 37.75, truncated to 37 and held as the double 37.0.
                double completePercentage = (int) (videoTime * 100 / Math.floor(duration));
                // building notification: title, text, progress, only alert once
                String notificationProgress = context.getString(R.string.notificationProgressTitle);
                // The "[file_name]" and "[duration]" placeholders in the string resources are
                // replaced with the output name and the elapsed time.
                notificationBuilder.setContentTitle(notificationProgress.replace("[file_name]", fileName));
                notificationBuilder.setContentText(context.getString(R.string.notificationProgressDuration).replace("[duration]", formatString));
                notificationBuilder.setProgress(100, (int) completePercentage, false);
                notificationBuilder.setOnlyAlertOnce(true);
                // Uses the same id as the progress notification the caller posted, so each update
                // replaces it in place; setOnlyAlertOnce keeps the repeated updates silent.
                notificationManager.notify(NotificationHelper.notificationId, notificationBuilder.build());
                // sending message to flutter with ui thread using handler
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MethodChannel methodChannel = MethodChannelHelper.getInstance().getMethodChannel();
                        methodChannel.invokeMethod("onProgressUpdated", completePercentage);
                    }
                });
            }
        });
    }

    /**
     * runCommand's completion callback calls this with EVENT_SUCCESS, EVENT_CANCELLED or
     * EVENT_FAIL.
     */
    public interface OnCustomEventListener {
        void onEvent(int eventId);
    }

    /**
     * Empties the saved VIDEO_MODEL_KEY entry; commit writes synchronously on the completion
     * callback's thread.
     */
    private void clearSharedPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.VIDEO_MODEL_KEY, "");
        editor.commit();
    }

    /**
     * Passes only the input and output, with no codec options, so ffmpeg picks encoders from the
     * output format. Unlike the other compress methods, it does not call cancelExistingProcess
     * first.
     */
    public void compressOptimize(Context context, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager,
                                 OnCustomEventListener onCustomEventListener, String sourceVideo, String outputFileName, double duration, String mimeType) {
        this.fileName = outputFileName;
        // Paths are wrapped in double quotes so that spaces in them survive FFmpegKit's splitting
        // of the command into arguments.
        String ffmpegCommand = " -i " + "\"" + sourceVideo + "\"";
        String destinationFilePath = "";
        Uri destinationFile = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            destinationFile = FileUtils.createOutputFile(context.getApplicationContext(), outputFileName, mimeType);
            // On Q and above the value returned to Dart is the Uri string; below Q it is the file
            // path.
            destinationFilePath = destinationFile.toString();
            // On Q and above, the MediaStore Uri is turned by FFmpegKitConfig.getSafParameterForWrite into the output
            // argument. Below Q, a file path is written directly.
            String arguments = FFmpegKitConfig.getSafParameterForWrite(context, destinationFile);
            ffmpegCommand += " " + "\"" + arguments + "\"";
        } else {
            destinationFilePath = FileUtils.getAppropriateOutputFile(context, outputFileName);
            ffmpegCommand += " " + "\"" + destinationFilePath + "\"";
        }
        // Stored before runCommand, which copies it into a local so that the completion callback
        // updates this run's entry.
        this.finalDestinationUri = destinationFile;
        if (this.methodChannelResult != null) {
            this.methodChannelResult.success(destinationFilePath);
        }

        runCommand(context, notificationBuilder, notificationManager, onCustomEventListener, ffmpegCommand, duration);
    }

    public void compressToSize(Context context, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager,
                               OnCustomEventListener onCustomEventListener, double duration, String sourceVideo, String outputFileName, long videoBitrate,
                               long audioBitrate, String mimeType) {
        this.fileName = outputFileName;
        cancelExistingProcess();
        String ffmpegCommand = " -i " + "\"" + sourceVideo + "\"";
        // Re-encodes video with libopenh264 and audio with AAC at the given bitrates in bits per
        // second, e.g. " -b:v 2000000 -b:a 128000".
        ffmpegCommand += " -vcodec libopenh264 -strict -2 -acodec aac";
        // bitrate
        ffmpegCommand += " -b:v " + videoBitrate;
        ffmpegCommand += " -b:a " + audioBitrate;
        Uri destinationFile = null;
        String destinationFilePath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            destinationFile = FileUtils.createOutputFile(context.getApplicationContext(), outputFileName, mimeType);
            destinationFilePath = destinationFile.toString();
            String arguments = FFmpegKitConfig.getSafParameterForWrite(context, destinationFile);
            ffmpegCommand += " " + "\"" + arguments + "\"";
        } else {
            destinationFilePath = FileUtils.getAppropriateOutputFile(context, outputFileName);
            ffmpegCommand += " " + "\"" + destinationFilePath + "\"";
        }
        this.finalDestinationUri = destinationFile;
        if (this.methodChannelResult != null) {
            this.methodChannelResult.success(destinationFilePath);
        }
        runCommand(context, notificationBuilder, notificationManager, onCustomEventListener, ffmpegCommand, duration);
    }

    public void compressWithConfiguration(OnCustomEventListener onCustomEventListener, Context context, String sourceVideo, String outputFileName,
                                          String startTime, String endTime, boolean includeAudio, String destinationWidthString, String destinationHeightString,
                                          double duration, Integer crf, String mimeType, boolean keepOriginalDimensions, boolean optimize,
                                          boolean restrictFPS, NotificationCompat.Builder notificationBuilder, NotificationManager notificationManager) {
        // Appends options in a fixed order: trim, input, scale/fps filter, bitrate settings,
        // stream copy, GOP options, audio handling and finally the output. requiresReEncoding
        // records whether any step changed the video, which decides whether the video stream is
        // copied.
        this.fileName = outputFileName;
        cancelExistingProcess();
        String commandLocal = "";
        // Trimming applies only when both times are given, e.g. " -ss 00:00:05 -to 00:00:10"; it
        // sits before -i so that ffmpeg seeks in the input.
        if (startTime != null && endTime != null) {
            commandLocal = " -ss " + startTime + " -to " + endTime;
        }
        // -y lets ffmpeg overwrite an existing output file without prompting.
        commandLocal += " -i " + "\"" + sourceVideo + "\"" + " -y";

        boolean requiresReEncoding = false;
        // check if we have dimensions
        if (!(destinationWidthString.equals("0") || destinationHeightString.equals("0"))) {
            requiresReEncoding = true;
            int destinationHeight = Integer.parseInt(destinationHeightString);
            int destinationWidth = Integer.parseInt(destinationWidthString);
            // destination width and height has to be divisible by 2
            // so, if the destination width or height is not divisible by 2, add 1 to it
            if (Double.parseDouble(destinationHeightString) % 2 != 0) {
                destinationHeight = destinationHeight + 1;
            }
            if (Double.parseDouble(destinationWidthString) % 2 != 0) {
                destinationWidth = destinationWidth + 1;
            }
            // add calculated dimensions to ffmpeg command
            commandLocal += " -filter:v scale=" + (keepOriginalDimensions ? -2 : destinationWidth) + ":" + destinationHeight;
        }
        if (restrictFPS) {
            // append to an existing video filter if there is one
            if (requiresReEncoding) {
                // At this point requiresReEncoding was set only by scaling, so ",fps=30" joins the
                // same filter chain, e.g. "scale=1280:720,fps=30".
                commandLocal += ",fps=30";
            } else {
                commandLocal += " -filter:v" + " fps=" + 30;
            }
            requiresReEncoding = true;
        }
        // checking if we need to change the CRF or not
        if (!(crf == null || crf == 23)) { // CRF 23 is standard quality, no need to change it
            requiresReEncoding = true;
            double bitrateMultiplierMinMax = 1;
            // Scales the source bitrates: 24 to 0.9, 25 to 0.6, 26 to 0.4 and 30 to 0.25. Any
            // other CRF keeps 1, which re-encodes at the source bitrates.
            switch (crf) {
                case 24: {
                    bitrateMultiplierMinMax = 0.9;
                    break;
                }
                case 25: {
                    bitrateMultiplierMinMax = 0.6;
                    break;
                }
                case 26: {
                    bitrateMultiplierMinMax = 0.4;
                    break;
                }
                case 30: {
                    bitrateMultiplierMinMax = 0.25;
                    break;
                }
            }
            // getting video information from ffprobe
            VideoInfo inputVideoInfo = getVideoInfo(sourceVideo);
            // Example: a 4,000,000 bps source video at CRF 25 gives 2,400,000, and the options
            // become -minrate 1200000.0, -maxrate 3600000.0 and -bufsize 4800000. The ".0" appears
            // because those values are doubles.
            long videoBitrate = (long) (inputVideoInfo.videoBitrate * bitrateMultiplierMinMax);
            long audioBitrate = (long) (inputVideoInfo.audioBitrate * bitrateMultiplierMinMax);
            // change encoder to h264
            commandLocal += " -vcodec libopenh264 -strict -2 -acodec aac";
            commandLocal += " -b:v " + videoBitrate;
            commandLocal += " -b:a " + audioBitrate;
            commandLocal += " -minrate " + 0.5 * videoBitrate;
            commandLocal += " -maxrate " + 1.5 * videoBitrate;
            commandLocal += " -bufsize " + 2 * videoBitrate;
        }
        // if no re-encoding is required, simply copy the video stream as it is
        if (!requiresReEncoding) {
            commandLocal += " -vcodec copy";
        }
        if (optimize) {
            // -g 500 caps the keyframe interval at 500 frames, and -bf 2 allows up to two
            // B-frames.
            commandLocal += " -g 500 -bf 2";
        }
        // checking if we need to keep or drop the audio
        if (includeAudio) {
            // A CRF change above already set the audio to aac at a reduced bitrate.
            if (crf == null || crf == 23) {
                commandLocal += " -c:a copy";
            }
        } else {
            // -an drops every audio stream from the output.
            commandLocal += " -an";
        }

        Uri destinationFile = null;
        String destinationFilePath = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            destinationFile = FileUtils.createOutputFile(context.getApplicationContext(), outputFileName, mimeType);
            destinationFilePath = destinationFile.toString();
            String arguments = FFmpegKitConfig.getSafParameterForWrite(context, destinationFile);
            commandLocal += " " + "\"" + arguments + "\"";
        } else {
            destinationFilePath = FileUtils.getAppropriateOutputFile(context, outputFileName);
            commandLocal += " " + "\"" + destinationFilePath + "\"";
        }
        this.finalDestinationUri = destinationFile;
        if (this.methodChannelResult != null) {
            this.methodChannelResult.success(destinationFilePath);
        }
        runCommand(context, notificationBuilder, notificationManager, onCustomEventListener, commandLocal, duration);
    }

    /**
     * Runs synchronously on the caller's thread. It writes frames at one per second, scaled to 360
     * wide with the aspect ratio kept, into the cache's "thumbnails" folder.
     */
    public void generateFullThumbnail(Context context, String mediaPath) {
        File thumbsFolder;
        String cachePath = context.getCacheDir().getAbsolutePath();
        thumbsFolder = new File(cachePath, "thumbnails");
        if (!thumbsFolder.exists()) {
            thumbsFolder.mkdir();
        }

        String command = "-i \"" + mediaPath + "\" -vf scale=360:-1,fps=1 " + new File(thumbsFolder, "full_thumbnail.bmp");
        // synchronous execution
        FFmpegSession session = FFmpegKit.execute(command);
        if (ReturnCode.isSuccess(session.getReturnCode())) {

        } else if (ReturnCode.isCancel(session.getReturnCode())) {

        } else {

        }
    }

    /**
     * Extracts up to seven frames, one session at a time. Each success adds the frame's path,
     * sends the whole list to Dart as a JSON array string, and starts the next position from the
     * completion callback. The chain stops once the position passes totalDuration or seven paths
     * are collected, and a failed frame also ends it. Example: totalDuration 70 gives an interval
     * of 10 and frames at 0.5, 10, 20 and so on up to 60.
     */
    public void generateThumbnail(File thumbsFolder, String mediaPath, ArrayList<String> thumbs, double totalDuration, double position){
        cancelExistingProcess();
        // Recomputed each call from the same totalDuration, so the step stays constant along the
        // chain.
        double interval = totalDuration / 7;

        if (position > totalDuration || thumbs.size() == 7)
            return;

        String time = "" + position;

        if (position == 0) {
            // The first frame is taken at 0.5 s, not 0. The time string also names the file, e.g.
            // "0.5.bmp" or "10.0.bmp".
            time = "0.5";
        }

        // -ss before -i with -accurate_seek seeks the input precisely, and -frames:v 1 writes a
        // single frame 240 pixels wide.
        String command = "-accurate_seek -ss " + time + " -i \"" + mediaPath + "\" -vf scale=240:-1 -frames:v 1 " + new File(thumbsFolder, time + ".bmp");
        File finalThumbsFolder = thumbsFolder;
        String finalTime = "" + time;
        thumbnailSession = FFmpegKit.executeAsync(command, session -> {
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                String currentThumbName = new File(finalThumbsFolder, finalTime + ".bmp").getAbsolutePath();
                // The list the caller passed in is the one that grows along the chain, and each
                // message to Dart carries all of it.
                thumbs.add(currentThumbName);
                JSONArray arrayList = new JSONArray(thumbs);
                // sending message to flutter with ui thread using handler
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MethodChannel methodChannel = MethodChannelHelper.getInstance().getMethodChannel();
                        methodChannel.invokeMethod("updateThumbnails", arrayList.toString());
                    }
                });
                // getInstance returns this same singleton, so the next step replaces
                // thumbnailSession.
                getInstance().generateThumbnail(finalThumbsFolder, mediaPath, thumbs, totalDuration, position + interval);
            }
        });
    }

    /**
     * Example: "/a/b/clip.mp4" gives extension ".mp4", including the dot, and name "clip".
     * mimeType is "video/" followed by ffprobe's container format name.
     */
    public VideoInfo getVideoInfo(String path) {
        MediaInformation mediaInformation = FFprobeKit.getMediaInformation(path).getMediaInformation();
        VideoInfo videoInfo = null;
        if(mediaInformation != null) {
            videoInfo = new VideoInfo();
            videoInfo.path = path;
            videoInfo.mimeType = "video/" + mediaInformation.getFormat();
            videoInfo.extension = path.substring(path.lastIndexOf("."));
            videoInfo.name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
            // A missing bitrate is stored as 0. Size and duration are parsed without that
            // fallback.
            videoInfo.totalBitrate = Long.parseLong(mediaInformation.getBitrate() != null ? mediaInformation.getBitrate() : "0");
            videoInfo.size = Long.parseLong(mediaInformation.getSize());
            videoInfo.duration = Double.parseDouble(mediaInformation.getDuration());
            // looping through audio and video streams
            List<StreamInformation> list = mediaInformation.getStreams();
            // With several streams of one type, the last one's values are the ones kept.
            for (StreamInformation streamInformation : list) {
                if(streamInformation.getType().equals("audio")) {
                    videoInfo.audioBitrate = Long.parseLong(streamInformation.getBitrate() != null ? streamInformation.getBitrate() : "0");
                } else if(streamInformation.getType().equals("video")) {
                    videoInfo.videoBitrate = Long.parseLong(streamInformation.getBitrate() != null ? streamInformation.getBitrate() : "0");
                    videoInfo.width = streamInformation.getWidth().intValue();
                    videoInfo.height = streamInformation.getHeight().intValue();
                    String framerate = streamInformation.getAverageFrameRate();
                    if (framerate.contains("/") && !framerate.endsWith("/0")) {
                        String[] parts = framerate.split("/");
                        // Integer division, so "30000/1001" gives 29. A rate without "/", or with a
                        // zero denominator such as cover art's "0/0", is stored as 0.
                        videoInfo.fps = Integer.parseInt(parts[0]) / Integer.parseInt(parts[1]);
                    } else {
                        videoInfo.fps = 0;
                    }
                }
            }
        }
        return videoInfo;
    }

    /**
     * Runs after every outcome of a compress run, deleting the temp folder through FileUtils.
     */
    private void cleanup(Context context){
        FileUtils.deleteTempFolder(context);
    }

    /**
     * Must be set before a compress call for Dart to receive the output location.
     */
    public void setMethodChannelResult(MethodChannel.Result result) {
        methodChannelResult = result;
    }

}
