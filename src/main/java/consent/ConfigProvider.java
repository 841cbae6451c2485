/*
 * Factory that builds a new Config from the Application supplied by the wrapped provider on every
 * get call.
 */
package consent;

import android.app.Application;

public final class ConfigProvider implements Factory {
    private final Provider applicationProvider;

    public ConfigProvider(Provider provider) {
        this.applicationProvider = provider;
    }

    @Override
    public final Object get() {
        return new Config((Application) this.applicationProvider.get());
    }
}
