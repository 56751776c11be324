/*
 * Wraps the Map parameter built by the parent discoverer in a UiParameter and adds nothing else to
 * it.
 */
package io.toro.martini.invoker;

/**
 * Describes the single Map parameter of a script service as a {@link UiParameter}.
 */
final class UiGroovyScriptParameterDiscoverer extends GroovyScriptParameterDiscoverer {

    @Override
    protected Parameter create() {
        return new UiParameter(super.create());
    }
}
