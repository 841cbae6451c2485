/*
 * Wires the consent providers beneath a parent FileCategory, reusing its application and shared
 * dependency providers. The constructor creates listenerHolder with no delegate and gives it one
 * only at the end. This order breaks a cycle: the form factory needs the holder, the consent
 * manager needs the form factory, and the delegate factory needs the manager. getConsentInfo reads
 * through that holder.
 */
package consent;

final class ConsentComponent implements Component {
    private final FileCategory parentComponent;
    final Provider contextProvider;
    final Provider settingsProvider;
    final Provider listenerHolder;
    final Provider consentFormFactory;
    final Provider consentManager;

    ConsentComponent(FileCategory fileCategory, ConsentModule consentModule) {
        this.parentComponent = fileCategory;
        Provider provider = fileCategory.applicationProvider;
        this.contextProvider = SingleCheck.provider(new ApplicationProvider(provider));
        this.settingsProvider = InstanceFactory.create(consentModule);
        // Created empty here so the form factory can take it before its delegate exists.
        this.listenerHolder = new ListenerHolder();
        Provider appProvider = fileCategory.applicationProvider;
        Parser parser = ParserHolder.INSTANCE;
        Validator validator = ValidatorHolder.INSTANCE;
        this.consentFormFactory = new com.google.android.gms.internal.consent_sdk.k_2(appProvider, this.contextProvider, parser, validator, fileCategory.formDependencyProvider, fileCategory.formExtraDependencyProvider, this.listenerHolder, fileCategory.sharedDependencyProvider);
        this.consentManager = new ConsentManagerImpl(this.contextProvider, parser, this.consentFormFactory);
        // The delegate is set last, once consentManager exists; getConsentInfo relies on this
        // having run.
        ListenerHolder.setDelegate(this.listenerHolder, SingleCheck.provider(new ConsentManagerFactory(appProvider, fileCategory.infoDependencyProvider, this.contextProvider, fileCategory.sharedDependencyProvider, this.settingsProvider, this.consentManager)));
    }

    @Override
    public final com.google.android.gms.internal.consent_sdk.d_2 getConsentInfo() {
        return (com.google.android.gms.internal.consent_sdk.d_2) this.listenerHolder.get();
    }
}
