/*
 * Stand-in for Google's User Messaging Platform (consent for ads), a service that can't be had
 * here. It makes no network call. The consent information is one per app; a form loads only when
 * that information says one is available, and the listeners are called later, on the main thread.
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        boolean available = consentInformation.isConsentFormAvailable();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (available) {
                successListener.onConsentFormLoadSuccess(new ConsentForm());
            } else {
                failureListener.onConsentFormLoadFailure(new FormError());
            }
        });
    }
}
