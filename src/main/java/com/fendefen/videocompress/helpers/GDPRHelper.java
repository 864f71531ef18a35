/*
 * Drives Google's User Messaging Platform consent flow for Dart calls routed through
 * processChannelMessage. Each call stores its MethodChannel.Result in channelResult, and the
 * asynchronous callbacks of load, loadForm and show answer it later. "load" has to run first: it
 * fetches the consent state and, when a form is available, loads it into consentForm. Until then
 * hasConsentForm and isRequired report false and hasConsent reports true.
 */
package com.fendefen.videocompress.helpers;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GDPRHelper {

    /**
     * The callbacks read this field when they fire, so they answer whichever result was stored
     * most recently.
     */
    MethodChannel.Result channelResult;

    private ConsentForm consentForm;
    private ConsentInformation consentInformation;

    private static GDPRHelper _instance;

    public static GDPRHelper getInstance() {
        if (_instance == null)
        {
            _instance = new GDPRHelper();
        }
        return _instance;
    }

    // isConsentFormAvailable(): whether a consent form is available
    private boolean hasConsentForm() {
        // Needs both the fetched consent state, set in load, and the loaded form, set in loadForm.
        return consentInformation != null && consentForm != null && this.consentInformation.isConsentFormAvailable();
    }

    // getConsentStatus(): consent status, 2 = required, 3 = obtained
    private boolean isRequired() {

        // A REQUIRED status counts only when a form has been loaded that show can display.
        return consentInformation != null && consentForm != null && this.consentInformation.isConsentFormAvailable()
                && this.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
    }

    private void load(Activity context) {
        // Requests the consent state with the user not tagged as under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        // Assigned before the request so that the success callback can query it.
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        consentInformation.requestConsentInfoUpdate(
                context,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            // loadForm answers the channel call itself when the form load succeeds
                            // or fails.
                            loadForm(context);
                        } else {
                            channelResult.success(true);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        channelResult.success(false);
                    }
                });
    }

    private void loadForm(Activity context) {
        UserMessagingPlatform.loadConsentForm(
                context,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // Kept on the outer instance so that show, hasConsentForm and isRequired
                        // can use it.
                        GDPRHelper.this.consentForm = consentForm;
                        channelResult.success(true);
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        channelResult.success(false);
                    }
                }
        );
    }

    /**
     * Displays the loaded form; when it is dismissed, the consent state is fetched again before
     * the call is answered.
     */
    private void show(Activity context) {
        // Show the consent form
        if(consentForm != null) {
            consentForm.show(context,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            // Handle dismissal by reloading form
                            // load() runs asynchronously and answers once, when the reload ends;
                            // show's answer is then the reloaded status.
                            MethodChannel.Result showResult = channelResult;
                            channelResult = new MethodChannel.Result() {
                                @Override
                                public void success(Object formLoaded) {
                                    // The answer is whether consent is now OBTAINED, whether the
                                    // reload succeeded or failed.
                                    boolean hasPurposes = consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
                                    showResult.success(hasPurposes);
                                }
                            };
                            load(context);
                        }
                    });
        } else {
            // No form has been loaded, so nothing is shown and the call answers false.
            channelResult.success(false);
        }
    }

    /**
     * Not reached through processChannelMessage; the status is consulted only when a form has been
     * loaded.
     */
    public boolean hasConsent() {
        if(hasConsentForm()) {
            return consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED;
        } else { // no consent form, so consent is valid
            return true;
        }
    }

    public void processChannelMessage(Activity context, MethodChannel.Result result, MethodCall call) {
        // Stored before dispatch, because load, loadForm and show answer later from their
        // callbacks through this field.
        channelResult = result;

        if(call.method.equals("load")) {
            load(context);
        } else if(call.method.equals("show")) {
            show(context);
        } else if(call.method.equals("isRequired")) {
            // isRequired and hasConsentForm answer at once from the state left by an earlier load.
            boolean isRequired = isRequired();
            channelResult.success(isRequired);
        } else if(call.method.equals("hasConsentForm")) {
            boolean hasConsentForm = hasConsentForm();
            channelResult.success(hasConsentForm);
        }
    }

}
