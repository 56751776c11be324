/*
 * Narrows Supplier to CompilerConfiguration; the compiler engine component calls get() each time
 * it starts an engine.
 */
package io.toro.martini.ipackage;

import java.util.function.Supplier;

import org.codehaus.groovy.control.CompilerConfiguration;

/**
 * Supplies the base Groovy compiler configuration of package compiler engines.
 */
interface GroovyCompilerEngineConfigProvider extends Supplier<CompilerConfiguration> {

    @Override
    CompilerConfiguration get();
}
