/*
 * Routes Flutter method-channel calls for video compression, cache cleanup, sharing, thumbnails
 * and one saved string to native helpers. handleMethodCall switches on the method name.
 * Compression requests are packed into an Intent that starts CompressionService, and the pending
 * result is handed to the FFmpegManager singleton, which replies later. Cancel calls go to that
 * same singleton, so they act on whatever job it holds. The saved string lives under one key in a
 * private SharedPreferences file: saveData writes it, clearData blanks it and getData reads it.
 */
package com.fendefen.videocompress.channels;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.fendefen.videocompress.helpers.FFmpegManager;
import com.fendefen.videocompress.helpers.NotificationHelper;
import com.fendefen.videocompress.helpers.ShareHelper;
import com.fendefen.videocompress.service.CompressionService;
import com.fendefen.videocompress.utils.Constants;
import com.fendefen.videocompress.utils.FileUtils;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;

public class CompressorModule {
    //region Constants
    public final static int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Chosen once, when the class loads. Android 13 (TIRAMISU) and later use the single
     * READ_MEDIA_VIDEO permission; earlier levels use the write and read external storage pair.
     */
    private static String[] PERMISSIONS_STORAGE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
            new String[] {
                    Manifest.permission.READ_MEDIA_VIDEO
            } :
            new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
    //endregion

    //region Global Variables
    private FlutterFragmentActivity _context;
    private MethodChannel _eventChannel;
    //endregion

    //region Constructors
    public CompressorModule(FlutterFragmentActivity context, MethodChannel eventChannel) {
        _context = context;
        _eventChannel = eventChannel;
    }
    //endregion

    //region Public
    public boolean handleMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Most names reply here or in the called helper, but the compression paths leave the reply
        // to FFmpegManager. A name not listed falls through with no reply at all, and true is
        // returned in every case.
        switch (call.method) {
            case "requestPermission":
                requestPermission(call, result);
                break;
            case "processVideo":
                processVideo(call, result);
                break;
            case "cancelProcess":
                cancelProcess(call, result);
                break;
            case "deleteCacheFolder":
                FileUtils.deleteCacheFolder(_context.getApplicationContext());
                result.success(true);
                break;
            case "isProcessRunning":
                result.success(isServiceRunning(CompressionService.class));
                break;
            case "getData":
                result.success(getSharedPrefs(_context));
                break;
            case "deleteTemporaryFolder":
                FileUtils.deleteTempFolder(_context.getApplicationContext());
                result.success(true);
                break;
            case "cancelThumbnailSession":
                cancelThumbnailSession(call, result);
                break;
            case "clearData":
                clearData(call, result);
                break;
            case "shareFile":
                // The reply true is sent as soon as shareFile returns, not when the user finishes
                // sharing.
                ShareHelper.shareFile(_context, call.argument("path"));
                result.success(true);
                break;
            case "deleteResultsFolder":
                FileUtils.deleteResultsFolder(_context.getApplicationContext());
                result.success(true);
                break;
            case "generateThumbnails":
                generateThumbnails(call, result);
                break;
            case "saveData":
                saveData(call, result);
                break;
        }
        return true;
    }
    //endregion

    //region Private
    private void requestPermission(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Only Android 13 and later need a runtime grant for notifications, so nothing is
        // requested below that. The user's answer reaches the activity's permission callback under
        // Constants.NOTIFICATION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[] {
                    Manifest.permission.POST_NOTIFICATIONS,
            };
            _context.requestPermissions(permissions, Constants.NOTIFICATION_REQUEST_CODE);
        }
        // Sent at once, so true means only that the request was issued, not that it was granted.
        result.success(true);
    }

    private void processVideo(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches on the method argument: size, custom or optimize. Any other value starts
        // nothing and sends no reply.
        String method = call.argument("method");
        if (method != null && method.equals("size")) {
            processMethodSize(call, result);
        }
        else if(method.equals("custom")) {
            processMethodConfigure(call, result);
        }
        else if(method.equals("optimize")) {
            processMethodOptimize(call, result);
        }
    }

    private void processMethodSize(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String inputPath = call.argument("inputPath");
        String name = call.argument("name");
        // Unboxing needs desiredSize to be present and sent as a Dart double, which arrives as
        // Double; a Dart int arrives as Integer and would fail the cast.
        double desiredSize = call.argument("desiredSize");

        // Registered before the service starts, so the reply has somewhere to go when the job
        // ends. No reply is sent from this method.
        FFmpegManager.getInstance().setMethodChannelResult(result);

        Intent serviceIntent = new Intent(_context.getApplicationContext(), CompressionService.class);
        serviceIntent.putExtra("method", "size");
        serviceIntent.putExtra("name", name);
        serviceIntent.putExtra("desiredSize", desiredSize);
        serviceIntent.putExtra("inputPath", inputPath);

        startService(serviceIntent);
    }

    private void processMethodOptimize(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String inputPath = call.argument("inputPath");
        String name = call.argument("name");

        FFmpegManager.getInstance().setMethodChannelResult(result);

        Intent serviceIntent = new Intent(_context.getApplicationContext(), CompressionService.class);
        serviceIntent.putExtra("method", "optimize");
        serviceIntent.putExtra("name", name);
        serviceIntent.putExtra("inputPath", inputPath);

        startService(serviceIntent);
    }

    private void processMethodConfigure(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String name = call.argument("name");
        String extension = call.argument("extension");
        String mimeType = call.argument("mimeType");
        // The output name always ends in .mp4, whatever extension holds: for name clip it is
        // clip.mp4. The extension and mimeType are passed on separately.
        String videoFileName = name + ".mp4";
        String inputPath = call.argument("inputPath");
        String trimFrom = call.argument("trimFrom");
        String trimTo = call.argument("trimTo");
        // These primitive locals unbox their arguments, so each must be present and of the
        // matching boxed type (Integer, Boolean, Double). A missing one throws
        // NullPointerException before the service is started.
        int width = call.argument("width");
        int height = call.argument("height");
        boolean hasAudio = call.argument("hasAudio");
        double duration = call.argument("duration");
        int quality = call.argument("quality");
        boolean sameRatio = call.argument("sameRatio");
        boolean superCompress = call.argument("superCompress");
        boolean fpsLimit = call.argument("fpsLimit");

        FFmpegManager.getInstance().setMethodChannelResult(result);

        // Each argument is copied into an extra under the same key, plus the fixed method name, so
        // the service reads them back by those keys.
        Intent serviceIntent = new Intent(_context.getApplicationContext(), CompressionService.class);
        serviceIntent.putExtra("method", "custom");
        serviceIntent.putExtra("name", name);
        serviceIntent.putExtra("extension", extension);
        serviceIntent.putExtra("mimeType", mimeType);
        serviceIntent.putExtra("videoFileName", videoFileName);
        serviceIntent.putExtra("inputPath", inputPath);
        serviceIntent.putExtra("trimFrom", trimFrom);
        serviceIntent.putExtra("trimTo", trimTo);
        serviceIntent.putExtra("width", width);
        serviceIntent.putExtra("height", height);
        serviceIntent.putExtra("hasAudio", hasAudio);
        serviceIntent.putExtra("duration", duration);
        serviceIntent.putExtra("quality", quality);
        serviceIntent.putExtra("sameRatio", sameRatio);
        serviceIntent.putExtra("superCompress", superCompress);
        serviceIntent.putExtra("fpsLimit", fpsLimit);

        startService(serviceIntent);
    }

    private void startService(Intent intent) {
        // From Android 8 (O), a service started from the background must go through
        // startForegroundService, and the platform then requires it to call startForeground within
        // a few seconds. Older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _context.getApplicationContext().startForegroundService(intent);
        } else {
            _context.getApplicationContext().startService(intent);
        }
    }

    private void cancelProcess(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The running job is stopped first, then the cancellation notification is shown. true is
        // replied even if nothing was running.
        FFmpegManager.getInstance().cancelProcess();
        NotificationHelper.displayCancelNotification(_context);
        result.success(true);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        // Scans every running service that ActivityManager reports, with Integer.MAX_VALUE setting
        // no cap on the list, and matches on the fully qualified class name. It returns true at
        // the first match.
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void cancelThumbnailSession(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        FFmpegManager.getInstance().cancelThumbnailSession();
        result.success(true);
    }

    private void generateThumbnails(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The cache folder is wiped first, so thumbnails of a previous video are gone before new
        // ones are written under cache/thumbnails.
        FileUtils.deleteCacheFolder(_context);
        String input = call.argument("input");
        double duration = call.argument("duration");

        String cachePath = _context.getCacheDir().getAbsolutePath();
        File thumbnailFolder = new File(cachePath, "thumbnails");
        // mkdir creates only the last level, which is enough because the cache dir itself already
        // exists.
        if (!thumbnailFolder.exists()) {
            thumbnailFolder.mkdir();
        }
        // An empty list and 0.0 are passed along with the folder, input and duration. true is
        // replied once the call returns, so it does not report thumbnail success.
        FFmpegManager.getInstance().generateThumbnail(thumbnailFolder, input, new ArrayList<>(), duration, 0.0);
        result.success(true);
    }

    private void openFilePicker(MethodChannel.Result result) {
        ActivityResultLauncher<PickVisualMediaRequest> pickMedia = _context.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), uri -> {});
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                .build());
        result.success("");
    }

    private void clearSharedPrefs(Context context) {
        SharedPreferences volumeSharedPrefs = context.getSharedPreferences(Constants.SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = volumeSharedPrefs.edit();

        // Writes an empty string instead of removing the key, so getData returns the same empty
        // string after a clear as when nothing was ever saved.
        editor.putString(Constants.VIDEO_MODEL_KEY, "");

        // apply updates memory at once and writes to disk in the background, so a getData right
        // after sees the new value.
        editor.apply();
    }
    
    private void setSharedPrefs(Context context, String data) {
        SharedPreferences volumeSharedPrefs = context.getSharedPreferences(Constants.SHARED_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = volumeSharedPrefs.edit();

        editor.putString(Constants.VIDEO_MODEL_KEY, data);

        editor.apply();
    }

    private String getSharedPrefs(Context context) {
        SharedPreferences volumeSharedPrefs = context.getSharedPreferences(Constants.SHARED_PREF_KEY, Context.MODE_PRIVATE);
        return volumeSharedPrefs.getString(Constants.VIDEO_MODEL_KEY, "");
    }

    private void saveData(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // A null data is recorded by putString as a removal of the key.
        String data = call.argument("data");
        setSharedPrefs(_context, data);
        result.success(true);
    }

    private void clearData(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        clearSharedPrefs(_context);
        result.success(true);
    }
    //endregion
}
