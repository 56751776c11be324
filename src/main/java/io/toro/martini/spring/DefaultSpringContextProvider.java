/*
 * Creates one unrefreshed, XML-backed Spring context per package. It names the context after the
 * package, chains it under the shared root context and sets the package's class loader, then loads
 * each Spring file the config reader finds. Refreshing is left to the caller.
 */
package io.toro.martini.spring;

import io.toro.martini.ipackage.MartiniPackage;

import java.nio.file.Path;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.PathResource;

/**
 * Builds a package's context from the Spring XML files of its configuration folder. The context's parent
 * is the runtime's root context and its class loader is the package's.
 */
final class DefaultSpringContextProvider implements SpringContextProvider {

    private final SpringFeatureConfigReader configReader;
    private final ApplicationContext rootContext;

    DefaultSpringContextProvider(SpringFeatureConfigReader configReader, ApplicationContext rootContext) {
        this.configReader = Objects.requireNonNull(configReader, "configReader is null");
        this.rootContext = Objects.requireNonNull(rootContext, "rootContext is null");
    }

    @Override
    public ConfigurableApplicationContext create(MartiniPackage thePackage) {
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        // For a package named orders the id is package:orders, and ESBWebListener derives
        // package:orders:web from it.
        context.setId("package:" + thePackage.getName());
        context.setDisplayName("Martini Package [" + thePackage.getName() + "]");
        context.setParent(rootContext);
        // Set before loading so that bean classes named in the XML resolve through the package's
        // loader.
        context.setClassLoader(thePackage.getClassLoader());
        for (Path file : configReader.getConfigFiles(thePackage)) {
            context.load(new PathResource(file));
        }
        return context;
    }
}
