/*
 * Stand-in for the User Messaging Platform's ConsentInformation. The update always succeeds
 * without a network call; as in the real library, the listener is called later, on the main thread. By default no form is available and consent is not required; only a
 * test's own call to the setters below changes that.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public @interface ConsentStatus {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private int consentStatus = ConsentStatus.NOT_REQUIRED;
    private boolean consentFormAvailable;

    ConsentInformation() {
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(successListener::onConsentInfoUpdateSuccess);
    }

    /** For tests only. */
    public void setConsentStatus(int consentStatus) {
        this.consentStatus = consentStatus;
    }

    /** For tests only. */
    public void setConsentFormAvailable(boolean consentFormAvailable) {
        this.consentFormAvailable = consentFormAvailable;
    }
}
