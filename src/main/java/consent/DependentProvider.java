/*
 * Factory that, on each get, builds a new ConfigHolder from the Application and Config supplied by
 * its two providers, casting each value to its expected type.
 */
package consent;

import android.app.Application;

public final class DependentProvider implements Factory {
    private final Provider applicationProvider;
    private final Provider helperProvider;

    public DependentProvider(Provider applicationProvider, Provider helperProvider) {
        this.applicationProvider = applicationProvider;
        this.helperProvider = helperProvider;
    }

    @Override
    public final Object get() {
        return new ConfigHolder((Application) this.applicationProvider.get(), (Config) this.helperProvider.get());
    }
}
