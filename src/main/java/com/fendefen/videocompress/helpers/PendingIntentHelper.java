/*
 * Adds FLAG_IMMUTABLE to a given set of PendingIntent flags.
 */
package com.fendefen.videocompress.helpers;

import android.app.PendingIntent;

public class PendingIntentHelper {

    public static int getImmutable(int flag) {
        return flag | PendingIntent.FLAG_IMMUTABLE;
    }

}
