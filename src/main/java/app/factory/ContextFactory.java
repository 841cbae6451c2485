/*
 * Supplies ContextInstance objects from three value providers. Each get call pulls a Context, a
 * String and an Integer from the providers in that order and passes them to newInstance, creating
 * a new instance every time; create and the constructor only store the providers.
 */
package app.factory;

import android.content.Context;

import factories.ValueFactory;

import providers.ValueProvider;

public final class ContextFactory implements ValueFactory {

    private final ValueProvider contextProvider;
    private final ValueProvider stringProvider;
    private final ValueProvider intProvider;

    public ContextFactory(ValueProvider contextProvider, ValueProvider stringProvider, ValueProvider intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    public static ContextFactory create(ValueProvider contextProvider, ValueProvider stringProvider, ValueProvider intProvider) {
        return new ContextFactory(contextProvider, stringProvider, intProvider);
    }

    public static ContextInstance newInstance(Context context, String str, int value) {
        return new ContextInstance(context, str, value);
    }

    @Override
    public ContextInstance get() {
        // Each provider result is cast: a wrong type throws ClassCastException, and a null from
        // the int provider throws NullPointerException on unboxing.
        return newInstance((Context) this.contextProvider.get(), (String) this.stringProvider.get(), ((Integer) this.intProvider.get()).intValue());
    }
}
