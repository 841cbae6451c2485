/*
 * Holds the Application and Settings that consent requests are built from. buildRequest picks the
 * debug settings to use and hands everything to ConsentInfoFactory.buildInfo, which reads both
 * fields back through the static getters.
 */
package consent;

import android.app.Activity;
import android.app.Application;

import consent.DebugSettings;
import consent.RequestParams;

final class ConsentDataFactory {
    private final Application application;
    private final Settings settings;

    ConsentDataFactory(Application application, Settings settings) {
        this.application = application;
        this.settings = settings;
    }

    static Application getApplication(ConsentDataFactory consentDataFactory) {
        return consentDataFactory.application;
    }

    static Settings getSettings(ConsentDataFactory consentDataFactory) {
        return consentDataFactory.settings;
    }

    final ConsentRequestData buildRequest(Activity activity, RequestParams requestParams) throws FormException {
        DebugSettings debugSettings = requestParams.getDebugSettings();
        // Without debug settings in the request, a default built from the application is used, so
        // buildInfo always gets non-null settings.
        if (debugSettings == null) {
            debugSettings = new DebugSettings.Builder(this.application).build();
        }
        return ConsentInfoFactory.buildInfo(new ConsentInfoFactory(this, activity, debugSettings, requestParams, null));
    }
}
