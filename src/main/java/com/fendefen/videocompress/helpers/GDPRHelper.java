package com.fendefen.videocompress.helpers;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import k4.b_2;
import k4.c_2;
import k4.d_2;
import k4.e_2;
import k4.f_2;

/**
 * Single instance. Every channel call replaces channelResult, so the asynchronous callbacks below
 * answer the most recent call.
 */
public class GDPRHelper {

    MethodChannel.Result channelResult;

    private b_2 consentForm;
    private c_2 consentInformation;

    private static GDPRHelper _instance;

    public static GDPRHelper getInstance() {
        if (_instance == null)
        {
            _instance = new GDPRHelper();
        }
        return _instance;
    }

    // c(): whether a consent form is available
    private boolean hasConsentForm() {
        // True only after both the consent information and the form have loaded.
        return consentInformation != null && consentForm != null && this.consentInformation.c();
    }

    // a(): consent status, 2 = required, 3 = obtained
    private boolean isRequired() {

        return consentInformation != null && consentForm != null && this.consentInformation.c()
                && this.consentInformation.a() == 2;
    }

    /**
     * Requests a consent information update and loads the form only if one is available. Flutter
     * gets true when no form is needed or the form loaded, and false on any failure.
     */
    private void load(Activity context) {
        d_2 params = new d_2
                .a_2()
                .c(false)
                .a();
        consentInformation = f_2.a(context);
        consentInformation.d(
                context,
                params,
                new c_2.b_2() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.c()) {
                            loadForm(context);
                        } else {
                            channelResult.success(true);
                        }
                    }
                },
                new c_2.a_2() {
                    @Override
                    public void onConsentInfoUpdateFailure(e_2 formError) {
                        // Handle the error.
                        channelResult.success(false);
                    }
                });
    }

    private void loadForm(Activity context) {
        f_2.c(
                context,
                new f_2.b_2() {
                    @Override
                    public void onConsentFormLoadSuccess(b_2 consentForm) {
                        GDPRHelper.this.consentForm = consentForm;
                        channelResult.success(true);
                    }
                },
                new f_2.a_2() {
                    @Override
                    public void onConsentFormLoadFailure(e_2 formError) {
                        // Handle the error
                        channelResult.success(false);
                    }
                }
        );
    }

    private void show(Activity context) {
        // Show the consent form
        if(consentForm != null) {
            consentForm.a(context,
                    new b_2.a_2() {
                        @Override
                        public void onConsentFormDismissed(e_2 formError) {
                            // Handle dismissal by reloading form
                            consentInformation.a();
                            // load() runs asynchronously, so the status read next is the one from
                            // before the reload, not the reloaded one.
                            load(context);
                            boolean hasPurposes = consentInformation.a() == 3;
                            channelResult.success(hasPurposes);
                        }
                    });
        } else {
            channelResult.success(false);
        }
    }

    /**
     * Reads the status already held. It does not request an update.
     */
    public boolean hasConsent() {
        if(hasConsentForm()) {
            return consentInformation.a() == 3;
        } else { // no consent form, so consent is valid
            return true;
        }
    }

    /**
     * Only these four methods get a reply. Any other method name is left unanswered.
     */
    public void processChannelMessage(Activity context, MethodChannel.Result result, MethodCall call) {
        channelResult = result;

        if(call.method.equals("load")) {
            load(context);
        } else if(call.method.equals("show")) {
            show(context);
        } else if(call.method.equals("isRequired")) {
            boolean isRequired = isRequired();
            channelResult.success(isRequired);
        } else if(call.method.equals("hasConsentForm")) {
            boolean hasConsentForm = hasConsentForm();
            channelResult.success(hasConsentForm);
        }
    }

}
