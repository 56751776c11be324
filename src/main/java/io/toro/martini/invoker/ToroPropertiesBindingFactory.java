/*
 * Builds a fresh Groovy binding on each call, with the GroovyMethods object set as "esb". Lookups
 * of names the binding does not hold go to the package properties and are read as strings.
 */
package io.toro.martini.invoker;

import groovy.lang.Binding;

import io.toro.martini.GroovyMethods;
import io.toro.properties.ToroProperties;

import java.util.Objects;

/**
 * Creates script bindings that hold the "esb" object and fall back to the package's properties for
 * variables they do not hold, so a script can read a package property by its name.
 */
final class ToroPropertiesBindingFactory implements BindingFactory {
    static final String ESB_VARIABLE = "esb";

    private final ToroProperties properties;
    private final GroovyMethods groovyMethods;

    ToroPropertiesBindingFactory(ToroProperties properties, GroovyMethods groovyMethods) {
        this.properties = Objects.requireNonNull(properties, "properties is null");
        this.groovyMethods = Objects.requireNonNull(groovyMethods, "groovyMethods is null");
    }

    @Override
    public Binding create() {
        Binding binding = new PropertiesBinding(properties);
        // Set after construction, so "esb" is a real variable and hides any property of the same
        // name.
        binding.setVariable(ESB_VARIABLE, groovyMethods);
        return binding;
    }

    private static final class PropertiesBinding extends Binding {
        private final ToroProperties properties;

        private PropertiesBinding(ToroProperties properties) {
            this.properties = properties;
        }

        @Override
        public Object getVariable(String name) {
            // Real variables win; the properties are consulted only for names not set on the
            // binding.
            if (!super.hasVariable(name)) {
                String value = properties.getString(name, null);
                if (value != null) {
                    return value;
                }
            }
            // A name found in neither place reaches Groovy's Binding, which throws
            // MissingPropertyException.
            return super.getVariable(name);
        }

        @Override
        public boolean hasVariable(String name) {
            // Kept consistent with getVariable, so a script's check for a name agrees with its
            // lookup.
            return super.hasVariable(name) || properties.getString(name, null) != null;
        }
    }
}
