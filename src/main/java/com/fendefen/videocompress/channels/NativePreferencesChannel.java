/*
 * Reads and writes typed values in the app's default SharedPreferences for Flutter, keyed by the
 * key argument. Each get branch passes the default argument to the matching getter and replies
 * with the value. Each set branch writes value with apply and replies true. Doubles are kept as
 * floats. Names not listed get no reply, and the same result object is returned.
 */
package com.fendefen.videocompress.channels;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NativePreferencesChannel {
    public MethodChannel.Result process(Context activity, MethodChannel.Result result, @NonNull MethodCall call) {
        if (call.method.equals("getBool")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // key and default must both be present, since a null default fails unboxing. A key
            // already stored with another type makes the getter throw ClassCastException.
            boolean var = prefs.getBoolean(call.argument("key"), call.argument("default"));
            result.success(var);
        }
        else if (call.method.equals("getString")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String var = prefs.getString(call.argument("key"), call.argument("default"));
            result.success(var);
        }
        else if (call.method.equals("getInt")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            int var = prefs.getInt(call.argument("key"), call.argument("default"));
            result.success(var);
        }
        else if (call.method.equals("getLong")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Dart's int arrives as Integer within int range and as Long past it, so the default
            // is read as a Number.
            long var = prefs.getLong(call.argument("key"), ((Number) call.argument("default")).longValue());
            result.success(var);
        }
        else if (call.method.equals("getDouble")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Doubles are stored as floats, so the default is narrowed here and the value read is
            // widened for the reply.
            float var = prefs.getFloat(call.argument("key"), (float) ((Double) call.argument("default")).doubleValue());
            // Widening through the float's decimal string gives the short value Dart expects. 0.1f
            // widened directly is 0.10000000149011612, but Float.toString gives 0.1, which parses
            // back to the double 0.1.
            result.success(Double.valueOf(Float.valueOf(var).toString()));
        }
        else if (call.method.equals("setBool")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(call.argument("key"), call.argument("value"));
            // apply returns at once and queues the disk write; later gets see the new value
            // straight away.
            editor.apply();
            result.success(true);
        }
        else if (call.method.equals("setInt")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(call.argument("key"), call.argument("value"));
            editor.apply();
            result.success(true);
        }
        else if (call.method.equals("setString")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(call.argument("key"), call.argument("value"));
            editor.apply();
            result.success(true);
        }
        else if (call.method.equals("setLong")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // The value gets the same Number handling as the getLong default: 5 arrives as Integer
            // and 2^40 as Long, and both become a long here.
            editor.putLong(call.argument("key"), ((Number) call.argument("value")).longValue());
            editor.apply();
            result.success(true);
        } else if (call.method.equals("setDouble")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            // The double is narrowed to float, which keeps only about seven significant digits:
            // 1.23456789 is stored as 1.2345679.
            editor.putFloat(call.argument("key"), Float.valueOf(((Double)call.argument("value")).floatValue()));
            editor.apply();
            result.success(true);
        }
        return result;
    }
}
