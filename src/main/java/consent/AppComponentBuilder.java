/*
 * Builds the app-level FileCategory component from an Application that setApplication must supply
 * before build is called.
 */
package consent;

import android.app.Application;

final class AppComponentBuilder {
    private Application application;

    AppComponentBuilder(ComponentModule componentModule) {
    }

    public AppComponent build() {
        // build checks that setApplication supplied an application before it creates the
        // component.
        Builders.checkBuilderRequirement(this.application, Application.class);
        return new FileCategory(this.application);
    }

    public AppComponentBuilder setApplication(Application application) {
        // Throws on a null application.
        application.getClass();
        this.application = application;
        return this;
    }
}
