/*
 * Builder for the child ConsentComponent. It keeps the parent FileCategory passed at construction
 * and a ConsentModule given through setModule, and build checks that module before creating the
 * component.
 */
package consent;

final class ComponentBuilder implements ModuleComponentBuilder {
    private ConsentModule module;
    private final FileCategory parentComponent;

    ComponentBuilder(FileCategory fileCategory, ComponentModule componentModule) {
        this.parentComponent = fileCategory;
    }

    @Override
    public final Component build() {
        Builders.checkBuilderRequirement(this.module, ConsentModule.class);
        return new ConsentComponent(this.parentComponent, this.module);
    }

    @Override
    public final ModuleComponentBuilder setModule(ConsentModule consentModule) {
        // No null check is made here; the module is only checked when build runs.
        this.module = consentModule;
        return this;
    }
}
