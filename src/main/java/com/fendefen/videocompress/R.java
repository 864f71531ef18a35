package com.fendefen.videocompress;

/**
 * Static int identifiers grouped by resource type. The class only holds numbers, so no text or key
 * value lives here. The private constructors here and in each nested class stop instantiation.
 */
public final class R {
    private R() {
    }

    /**
     * In every group, values rise in the same order as the names are listed. A new entry that
     * breaks that order does not match this layout.
     */
    public static final class style {
        /**
         * These fields are static but not final, so they are not compile-time constants. Readers
         * load the current value at run time instead of having it inlined, and any code can
         * reassign it. Editing a number changes every lookup that uses the field.
         */
        public static int NormalTheme = 2131755258;
        public static int Theme_App_Starting = 2131755437;

        private style() {
        }
    }

    public static final class string {
        public static int appTitle = 2131689500;
        public static int choiceModalCustomDescription = 2131689515;
        public static int choiceModalCustomTitle = 2131689516;
        public static int choiceModalSizeDescription = 2131689517;
        public static int choiceModalSizeTitle = 2131689518;
        public static int choiceModalTitle = 2131689519;
        /**
         * Like every entry here, this holds only an identifier. The string it refers to is not
         * stored in this class.
         */
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689521;
        public static int configureEstimatedSize = 2131689540;
        public static int configureFps = 2131689541;
        public static int configureName = 2131689542;
        public static int configureOriginalSize = 2131689543;
        public static int configureQuality = 2131689544;
        public static int configureResolution = 2131689545;
        public static int configureStart = 2131689546;
        public static int configureWarning = 2131689547;
        public static int configuresSuperCompression = 2131689548;
        public static int contactCancel = 2131689549;
        public static int contactDescription = 2131689550;
        public static int contactTitle = 2131689551;
        public static int contactYes = 2131689552;
        public static int darkThemeSubtitle = 2131689555;
        public static int darkThemeTitle = 2131689556;
        public static int dataPrivacyAdsSubtitle = 2131689557;
        public static int dataPrivacyAdsTitle = 2131689558;
        public static int dataPrivacyDataSubtitle = 2131689559;
        public static int dataPrivacyPolicySubtitle = 2131689560;
        public static int dataPrivacyPolicyTitle = 2131689561;
        public static int dataPrivacyRemovalSubtitle = 2131689562;
        public static int dataPrivacyRemovalTitle = 2131689563;
        public static int dataPrivacyTitle = 2131689564;
        public static int default_web_client_id = 2131689565;
        public static int drawerContactDev = 2131689566;
        public static int drawerPremium = 2131689567;
        public static int drawerRate = 2131689568;
        public static int drawerSettings = 2131689569;
        public static int drawerShare = 2131689570;
        public static int filePickerSelectVideo = 2131689588;
        public static int gcm_defaultSenderId = 2131689589;
        public static int getStarted = 2131689590;
        /**
         * This is the identifier of the key string, not the key itself. Code that needs the text
         * must resolve the identifier first.
         */
        public static int google_api_key = 2131689591;
        public static int google_app_id = 2131689592;
        public static int google_crash_reporting_api_key = 2131689593;
        public static int google_storage_bucket = 2131689594;
        public static int informationCompress = 2131689597;
        public static int informationFps = 2131689598;
        public static int informationOkay = 2131689599;
        public static int informationQuality = 2131689600;
        public static int informationResolution = 2131689601;
        public static int modalCustomTitle = 2131689623;
        public static int modalSizeTitle = 2131689624;
        public static int notificationActionCancel = 2131689664;
        public static int notificationChannelDescription = 2131689665;
        public static int notificationChannelName = 2131689666;
        public static int notificationDialogDescription = 2131689667;
        public static int notificationDialogTitle = 2131689668;
        public static int notificationProgressCanceled = 2131689669;
        public static int notificationProgressDone = 2131689670;
        public static int notificationProgressDuration = 2131689671;
        public static int notificationProgressError = 2131689672;
        public static int notificationProgressPercentage = 2131689673;
        public static int notificationProgressStarting = 2131689674;
        public static int notificationProgressTitle = 2131689675;
        public static int pickVideo = 2131689692;
        public static int premiumActive = 2131689694;
        public static int premiumDescription = 2131689695;
        public static int premiumErrorTitle = 2131689696;
        public static int premiumErrorUnableToProcess = 2131689697;
        public static int premiumErrorUnableToReachStore = 2131689698;
        public static int premiumMessageOK = 2131689699;
        public static int premiumRemoveAds = 2131689700;
        public static int premiumRestoreFailedOK = 2131689701;
        public static int premiumRestoreFailedSubtitle = 2131689702;
        public static int premiumRestoreFailedTitle = 2131689703;
        public static int premiumRestoreNo = 2131689704;
        public static int premiumRestoreSubtitle = 2131689705;
        public static int premiumRestoreTitle = 2131689706;
        public static int premiumRestoreYes = 2131689707;
        public static int premiumSuccessSubtitle = 2131689708;
        public static int premiumSuccessTitle = 2131689709;
        public static int premiumTitle = 2131689710;
        public static int processPageCancel = 2131689711;
        public static int processPageDone = 2131689712;
        public static int processPageFolder = 2131689713;
        public static int processPageName = 2131689714;
        public static int processPageQuality = 2131689715;
        public static int processPageResolution = 2131689716;
        public static int processPageSize = 2131689717;
        public static int processPageStartDate = 2131689718;
        public static int progressModalCancel = 2131689719;
        public static int progressModalCanceled = 2131689720;
        public static int progressModalDismiss = 2131689721;
        public static int progressModalDone = 2131689722;
        public static int progressModalOpen = 2131689723;
        public static int project_id = 2131689724;
        public static int promptEnjoyingNo = 2131689725;
        public static int promptEnjoyingTitle = 2131689726;
        public static int promptEnjoyingYes = 2131689727;
        public static int promptFeedbackBody = 2131689728;
        public static int promptFeedbackNo = 2131689729;
        public static int promptFeedbackTitle = 2131689730;
        public static int promptFeedbackYes = 2131689731;
        public static int promptPremiumBody = 2131689732;
        public static int promptPremiumGet = 2131689733;
        public static int promptPremiumTitle = 2131689734;
        public static int promptReviewAndroidTitle = 2131689735;
        public static int promptReviewIOSTitle = 2131689736;
        public static int promptReviewNo = 2131689737;
        public static int promptReviewYes = 2131689738;
        public static int qualityHigh = 2131689739;
        public static int qualityLow = 2131689740;
        public static int qualityMedium = 2131689741;
        public static int qualityOriginal = 2131689742;
        public static int qualityVeryLow = 2131689743;
        public static int resolutionPageDone = 2131689744;
        public static int resolutionPageTitle = 2131689745;
        public static int selectVideo = 2131689754;
        public static int settingsTitle = 2131689755;
        public static int sizeModalSizeLabel = 2131689756;
        public static int sizeModalStart = 2131689757;
        public static int unsupportedDialogOkay = 2131689760;
        public static int unsupportedDialogTitle = 2131689761;

        private string() {
        }
    }

    public static final class mipmap {
        /**
         * The four launcher entries are consecutive values, listed in the same order as their
         * names.
         */
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class xml {
        /**
         * This is the only xml entry. Code that refers to this file by identifier depends on this
         * value.
         */
        public static int filepaths = 2131886081;

        private xml() {
        }
    }

    public static final class drawable {
        /**
         * Drawable values are not contiguous. Their gaps carry no meaning for code that reads them
         * by name.
         */
        public static int background_gradient = 2131165274;
        public static int ic_notification = 2131165326;
        public static int launch_background = 2131165328;
        public static int launch_screen_icon = 2131165329;

        private drawable() {
        }
    }
}
