package com.fendefen.videocompress;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.fendefen.videocompress.channels.CompressorModule;
import com.fendefen.videocompress.channels.NativeNotificationsChannel;
import com.fendefen.videocompress.channels.NativePreferencesChannel;
import com.fendefen.videocompress.helpers.FFmpegManager;
import com.fendefen.videocompress.helpers.GDPRHelper;
import com.fendefen.videocompress.helpers.MethodChannelHelper;
import com.fendefen.videocompress.helpers.UriPathHelper;
import com.fendefen.videocompress.models.VideoInfo;
import com.fendefen.videocompress.utils.Constants;
import com.fendefen.videocompress.utils.FileUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Hosts the Flutter UI and wires up native video picking, permission results and the method
 * channels. A picked video is always reported to Dart through MethodChannelHelper's channel, as
 * "onFilePicked" with JSON metadata or as "onFileReadError" with the path.
 */
public class MainActivity extends FlutterFragmentActivity {

    // Contract to pick media from device storage
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    // URI variable to store temporary picked files - used for the read permission request
    private Uri tempUri;

    // Channels and handlers
    private GDPRHelper gdprHelper;
    private MethodChannel methodChannel;
    private CompressorModule compressorModule;

    /**
     * Returns a path this app can read. If the permission is not granted, the path points to a
     * copy in app storage. Otherwise it is the path resolved from the URI. Callers copy the file
     * when the result is null.
     */
    private String getVideoFullPath(Uri videoUri, String permission) {

        String videoFilePath;

        // Without the given permission the path can't be read directly,
        // so a copy of the file is created in our storage

        if(  ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ) {

            // Can't get the path of the video so we need to save the file in our storage
            videoFilePath = FileUtils.saveFileInStorage(this, videoUri);

        }else {
            // Gets the path with the URI util
            videoFilePath = UriPathHelper.getPathFromUri(this, videoUri);
        }

        return videoFilePath;
    }

    private void openFilePicker() {

        // Creates the request and launches the picker - the video URI arrives in the registered callback
        pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());

    }

    /**
     * Always copies the URI's data into app storage, even when a direct path might exist, so
     * metadata is read from a file this app owns.
     */
    private void processPickedURI(Uri uri) {

        String videoFilePath = FileUtils.saveFileInStorage(this, uri);

        // Fetches the video metadata
        VideoInfo videoInfo = FFmpegManager.getInstance().getVideoInfo(videoFilePath);

        if( videoInfo != null ) {

            // Serializes the video metadata to JSON
            Gson gson = new Gson();
            String json = gson.toJson(videoInfo);

            // Sends the video information to flutter and opens the configure page
            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onFilePicked", json);

        } else {

            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onFileReadError", videoFilePath);

        }

    }

    /**
     * Must run before the activity reaches STARTED, because registerForActivityResult rejects
     * later registration. This is why onCreate calls it before super.onCreate.
     */
    private void registerFileOpener() {

        // Registers the activity result launcher to pick the video //
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {

            if (uri != null) {

                // Request file read permission if needed and the SDK version is below API 29
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Kept so onRequestPermissionsResult can resume processing this URI once the
                    // permission is granted.
                    tempUri = uri;
                    // Request code 1 must match the branch in onRequestPermissionsResult that
                    // resumes the pick.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CompressorModule.REQUEST_EXTERNAL_STORAGE);
                    return;
                }

                // Copy the PICKED data to a new file in our storage - this way we avoid any path problems
                processPickedURI(uri);

            }
        });
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {

        super.configureFlutterEngine(flutterEngine);

        // Set before any channel callback runs, because picker and permission results reach Dart
        // through this helper.
        MethodChannelHelper.getInstance().setFlutterEngine(flutterEngine);

        // Instance of the notifications handler
        NativeNotificationsChannel nNotificationsChannel = NativeNotificationsChannel.getInstance();
        gdprHelper = GDPRHelper.getInstance();
        
      methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), Constants.CHANNEL);
    
      compressorModule = new CompressorModule(this, methodChannel);

      methodChannel.setMethodCallHandler(
          new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
              // A success result only means the picker was launched. The chosen file arrives
              // later, through "onFilePicked" or "onFileReadError".
              if(call.method.equals("openFilePicker"))
              {
                openFilePicker();
                result.success(Boolean.TRUE);
              }
              else {
                  compressorModule.handleMethodCall(call, result);
              }

            }
        });

      new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.sobertime/nativePreferences")
        .setMethodCallHandler((call, result) -> {
          // A fresh handler is created for each call, so no state is kept between calls on this
          // channel.
          NativePreferencesChannel npc = new NativePreferencesChannel();
          npc.process(this, result, call);
        });

      new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.videocompress/notifications")
        .setMethodCallHandler((call, result) -> {
          nNotificationsChannel.process(MainActivity.this, result, call);
        });

      new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.videocompress/gdpr")
        .setMethodCallHandler((call, result) -> {
          gdprHelper.processChannelMessage(MainActivity.this, result, call);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // 1400 is the request code of the file chooser
      if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE) {

        if (data.getData() != null) {

          String videoFilePath;
          Uri dataUri = data.getData();

          // The permission checked depends on the API level: READ_MEDIA_VIDEO from API 33,
          // READ_EXTERNAL_STORAGE from 29 to 32. Below 29, both read and write must be granted
          // before a direct path is used.
          if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
              videoFilePath = getVideoFullPath(dataUri, Manifest.permission.READ_MEDIA_VIDEO);
          }else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              videoFilePath = getVideoFullPath(dataUri, Manifest.permission.READ_EXTERNAL_STORAGE);
          }
          else if( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                  ||  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {

              // Can't get the path of the video so we need to save the file in our storage
              videoFilePath = FileUtils.saveFileInStorage(this, data.getData());

          }else {

              // Gets the path with the URI util
              videoFilePath = UriPathHelper.getPathFromUri(this, data.getData());
          }

          // Double check that the videoFilePath was OK and copy the file if needed
          if( videoFilePath == null ) {
              videoFilePath = FileUtils.saveFileInStorage(this, data.getData());
          }

          // Fetches the video metadata
          VideoInfo videoInfo = FFmpegManager.getInstance().getVideoInfo(videoFilePath);

          if( videoInfo != null ) {

            // Serializes the video metadata to JSON
            Gson gson = new Gson();
            String json = gson.toJson(videoInfo);

            // Sends the video information to flutter and opens the configure page
            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onFilePicked", json);

          } else {

            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onFileReadError", videoFilePath);

          }
        }
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

      SplashScreen.installSplashScreen(this);

      // Registered before super.onCreate; see registerFileOpener.
      registerFileOpener();

      super.onCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the read request made from the picker callback. With a pending tempUri, a
        // grant resumes that pick. Without one, a grant opens the picker.
        if (requestCode == CompressorModule.REQUEST_EXTERNAL_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if( tempUri != null ) {

                    // Copies the URI data to our storage
                    processPickedURI(tempUri);

                    // Stores null so we can avoid storing the temp file path
                    tempUri = null;

                } else {

                    // Opens the file picker
                    openFilePicker();
                }

            } else {

                // Sent when the result is empty or the first permission is not granted.
                MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onPermissionDenied", true);

            }
        } else if(requestCode == Constants.NOTIFICATION_REQUEST_CODE){
            // The notification permission has been requested and this is the result from the system
            MethodChannelHelper.getInstance().getMethodChannel().invokeMethod("onNotificationRequested", true);
        }
    }
}
