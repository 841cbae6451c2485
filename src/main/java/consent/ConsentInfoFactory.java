/*
 * Assembles the ConsentRequestData for a consent request from the request parameters, the debug
 * settings, the Application held by the parent ConsentDataFactory, and the activity's window. The
 * constructor only stores its inputs. The static buildInfo reads them and fills in turn the
 * application ID, debug options, settings value, under-age tag, locale, device, screen, app and
 * SDK details. Only a missing application ID throws; a missing package info, window or cutout
 * leaves a field null or a list empty.
 */
package consent;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import consent.DebugSettings;
import consent.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class ConsentInfoFactory {
    private final Activity activity;
    private final ConsentDataFactory parentComponent;
    private final DebugSettings config;
    private final RequestParams request;

    ConsentInfoFactory(ConsentDataFactory consentDataFactory, Activity activity, DebugSettings debugSettings, RequestParams requestParams, AccessTag accessTag) {
        this.parentComponent = consentDataFactory;
        this.activity = activity;
        this.config = debugSettings;
        this.request = requestParams;
    }

    /**
     * Throws FormException with code 3 when neither the request nor the manifest gives an
     * application ID.
     */
    static ConsentRequestData buildInfo(ConsentInfoFactory factory) throws FormException {
        ConsentRequestData consentRequestData = new ConsentRequestData();
        String applicationId = factory.request.getApplicationId();
        // An ID set in the request wins; only a null or empty one triggers the manifest lookup.
        if (TextUtils.isEmpty(applicationId)) {
            BaseBundle bundle;
            try {
                // Flag 128 is PackageManager.GET_META_DATA, which is needed for metaData to be
                // filled; an unknown package leaves the bundle null and falls through to the
                // error.
                bundle = ConsentDataFactory.getApplication(factory.parentComponent).getPackageManager().getApplicationInfo(ConsentDataFactory.getApplication(factory.parentComponent).getPackageName(), 128).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                bundle = null;
            }
            if (bundle != null) {
                applicationId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
            }
            if (TextUtils.isEmpty(applicationId)) {
                throw new FormException(3, "The UMP SDK requires a valid application ID in your AndroidManifest.xml through a com.google.android.gms.ads.APPLICATION_ID meta-data tag.\nExample AndroidManifest:\n    <meta-data\n        android:name=\"com.google.android.gms.ads.APPLICATION_ID\"\n        android:value=\"ca-app-pub-0000000000000000~0000000000\">");
            }
        }
        consentRequestData.applicationId = applicationId;
        DebugSettings debugSettings = factory.config;
        List list;
        // Debug options are sent only for test devices: one geography override for values 1 to 4,
        // then always PREVIEWING_DEBUG_MESSAGES. For example, geography 2 gives
        // [GEO_OVERRIDE_NON_EEA, PREVIEWING_DEBUG_MESSAGES], while geography 0 gives only
        // [PREVIEWING_DEBUG_MESSAGES].
        if (debugSettings.isTestDevice()) {
            ArrayList arrayList = new ArrayList();
            switch (debugSettings.getDebugGeography()) {
                case 1:
                    arrayList.add(ConsentDebugOption.GEO_OVERRIDE_EEA);
                    break;
                case 2:
                    arrayList.add(ConsentDebugOption.GEO_OVERRIDE_NON_EEA);
                    break;
                case 3:
                    arrayList.add(ConsentDebugOption.GEO_OVERRIDE_REGULATED_US_STATE);
                    break;
                case 4:
                    arrayList.add(ConsentDebugOption.GEO_OVERRIDE_OTHER);
                    break;
            }
            arrayList.add(ConsentDebugOption.PREVIEWING_DEBUG_MESSAGES);
            list = arrayList;
        } else {
            // Non-test devices send the shared immutable empty list.
            list = Collections.EMPTY_LIST;
        }
        consentRequestData.debugOptions = list;
        consentRequestData.settingsValue = ConsentDataFactory.getSettings(factory.parentComponent).getValue();
        consentRequestData.tagForUnderAge = factory.request.getTagForUnderAge();
        // Language tag of the JVM default locale, such as en-US.
        consentRequestData.language = Locale.getDefault().toLanguageTag();
        DeviceInfo deviceInfo = new DeviceInfo();
        int i = Build.VERSION.SDK_INT;
        deviceInfo.sdkVersion = Integer.valueOf(i);
        deviceInfo.model = Build.MODEL;
        // Overrides the DeviceInfo default of 1.
        deviceInfo.platform = 2;
        consentRequestData.deviceInfo = deviceInfo;
        Configuration configuration = ConsentDataFactory.getApplication(factory.parentComponent).getResources().getConfiguration();
        ScreenInfo screenInfo = new ScreenInfo();
        // Sizes come in dp from the application's configuration, not the activity's, and the float
        // density is widened to double.
        screenInfo.width = configuration.screenWidthDp;
        screenInfo.height = configuration.screenHeightDp;
        screenInfo.density = (double) ConsentDataFactory.getApplication(factory.parentComponent).getResources().getDisplayMetrics().density;
        List list2;
        // Display cutouts are only available from API 28.
        if (i < 28) {
            list2 = Collections.EMPTY_LIST;
        } else {
            DisplayCutout displayCutout;
            Activity activity = factory.activity;
            // A missing activity, window, decor view, insets or cutout at any step gives an empty
            // cutout list, so a null activity is accepted.
            View decorView = null;
            Window window = activity == null ? null : activity.getWindow();
            if (window != null) {
                decorView = window.getDecorView();
            }
            WindowInsets rootWindowInsets = decorView == null ? null : decorView.getRootWindowInsets();
            if (rootWindowInsets == null) {
                displayCutout = null;
            } else {
                displayCutout = rootWindowInsets.getDisplayCutout();
            }
            if (displayCutout == null) {
                list2 = Collections.EMPTY_LIST;
            } else {
                list2 = new ArrayList();
                // Each non-null bounding rect is copied field by field into a new CutoutRect.
                for (Rect rect : displayCutout.getBoundingRects()) {
                    if (rect != null) {
                        CutoutRect cutoutRect = new CutoutRect();
                        cutoutRect.left = rect.left;
                        cutoutRect.right = rect.right;
                        cutoutRect.top = rect.top;
                        cutoutRect.bottom = rect.bottom;
                        list2.add(cutoutRect);
                    }
                }
            }
        }
        screenInfo.cutouts = list2;
        consentRequestData.screenInfo = screenInfo;
        String packageName = ConsentDataFactory.getApplication(factory.parentComponent).getPackageName();
        PackageInfo packageInfo = null;
        // A lookup failure is swallowed, leaving packageInfo null and versionCode unset.
        try {
            packageInfo = ConsentDataFactory.getApplication(factory.parentComponent).getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppInfo appInfo = new AppInfo();
        appInfo.packageName = ConsentDataFactory.getApplication(factory.parentComponent).getPackageName();
        CharSequence applicationLabel = ConsentDataFactory.getApplication(factory.parentComponent).getPackageManager().getApplicationLabel(ConsentDataFactory.getApplication(factory.parentComponent).getApplicationInfo());
        // A null label leaves appName null.
        appInfo.appName = applicationLabel != null ? applicationLabel.toString() : null;
        if (packageInfo != null) {
            // getLongVersionCode exists from API 28; older devices widen the int versionCode, so
            // 42 becomes "42".
            appInfo.versionCode = Long.toString(Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode);
        }
        consentRequestData.appInfo = appInfo;
        SdkInfo sdkInfo = new SdkInfo();
        // The reported SDK version is a fixed string.
        sdkInfo.version = "3.2.0";
        consentRequestData.sdkInfo = sdkInfo;
        return consentRequestData;
    }
}
