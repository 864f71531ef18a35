/*
 * Holds the FlutterEngine given to setFlutterEngine and, on request, builds a MethodChannel on
 * Constants.CHANNEL over that engine's binary messenger; before an engine is set it returns null.
 */
package com.fendefen.videocompress.helpers;

import com.fendefen.videocompress.utils.Constants;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class MethodChannelHelper {

    FlutterEngine flutterEngine;

    private static MethodChannelHelper instance;

    private MethodChannelHelper(){}

    // to ensure singleton class
    public static synchronized MethodChannelHelper getInstance() {
        if(instance == null) {
            instance = new MethodChannelHelper();
        }
        return instance;
    }

    public MethodChannel getMethodChannel() {
        if(flutterEngine != null) {
            // A new MethodChannel object is made on each call; callers in this package use it only
            // to invoke Dart methods.
            return new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), Constants.CHANNEL);
        } else {
            return null;
        }
    }

    public void setFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
    }
}
