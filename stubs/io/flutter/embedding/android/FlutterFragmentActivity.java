/*
 * Stand-in for the Flutter embedding's FlutterFragmentActivity. The Flutter engine and the Dart UI
 * are a host that is not rebuilt here: as the real activity does, onCreate creates a FlutterEngine
 * and hands it to configureFlutterEngine, so the app's own code registers its channels.
 */
package io.flutter.embedding.android;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends ComponentActivity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
