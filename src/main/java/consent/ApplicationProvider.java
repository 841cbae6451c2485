/*
 * Factory that, on each get, casts the wrapped provider's value to Application and wraps it in a
 * new ApplicationHolder.
 */
package consent;

import android.app.Application;

public final class ApplicationProvider implements Factory {
    private final Provider applicationProvider;

    public ApplicationProvider(Provider provider) {
        this.applicationProvider = provider;
    }

    @Override
    public final Object get() {
        return new ApplicationHolder((Application) this.applicationProvider.get());
    }
}
