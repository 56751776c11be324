/*
 * Groups Spring bean factory methods into nested static classes, one per kind of package component
 * factory, and each method builds its factory from injected services. Some classes also hold state
 * given at construction or through a setter: classloader relative paths, Spring lifecycle
 * listeners or a Groovy compiler config path. The bean methods pass that state on when Spring
 * calls them.
 */
package io.toro.martini.ipackage;

import io.toro.martini.GroovyMethods;
import io.toro.martini.cache.CacheManagerProvider;
import io.toro.martini.invoker.ServiceContainerRegistryFactory;
import io.toro.martini.solr.SolrClientFactoryProducer;
import io.toro.martini.spring.SpringContextProvider;
import io.toro.martini.tomcat.TomcatWebManager;
import io.toro.martini.tomcat.WebAppConfigProvider;
import io.toro.martini.tomcat.WebContextProvider;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/*
Main class which helps to wire all the other implementation classes of {@link PackageComponentFactory}
 */
public class ComponentConfiguration
{

    public static class ClassloaderConfig
    {
        /**
         * Relative paths passed to every reloading classloader factory this config creates. A null
         * set is rejected at construction.
         */
        private final Set<String> relativePath;

        public ClassloaderConfig(final Set<String> relativePath)
        {
            this.relativePath = Objects.requireNonNull(relativePath, "relativePath is null");
        }


        @Lazy
        @Bean
        public AbstractClassloaderComponentFactory classloaderComponentFactory(ClassloaderReloadEventPublisher publisher, MartiniPackage corePackage)
        {
            // The core package's classloader is read once, when the bean is created. A later
            // change to the package's classloader is not seen by this factory.
            ReloadingClassloaderComponentFactory factory = new ReloadingClassloaderComponentFactory(corePackage.getClassLoader(), relativePath);
            factory.setReloadEventPublisher(publisher);
            return factory;
        }

        @Bean
        public AutoMigratingClassloaderComponentFactory autoMigratingClassloaderComponentFactory(@Lazy AbstractClassloaderComponentFactory classloaderComponentFactory)
        {
            return new AutoMigratingClassloaderComponentFactory(classloaderComponentFactory);
        }
    }

    public static class ServiceContainerConfig
    {

        @Bean
        ServiceContainerRegistryComponentFactory serviceContainerRegistryComponentFactory(ServiceContainerRegistryFactory factory)
        {
            return new ServiceContainerRegistryComponentFactory(factory);
        }
    }

    public static class TomcatConfig
    {

        @Bean
        public TomcatWebappComponentFactory webAppComponentFactory(WebContextProvider webContextProvider,
                                                                   WebAppConfigProvider webAppConfigProvider)
        {
            return new TomcatWebappComponentFactory(webContextProvider, webAppConfigProvider);
        }

        /**
         * Each method in this class wraps one injected Tomcat service in its component factory.
         */
        @Bean
        public TomcatContainerComponentFactory tomcatContainerComponent(TomcatWebManager webManager)
        {
            return new TomcatContainerComponentFactory(webManager);
        }
    }

    public static class SolrConfig
    {
        @Bean
        public SolrComponentFactory solrComponentFactory(SolrClientFactoryProducer solrClientFactoryProducer)
        {
            SolrComponentFactory factory = new SolrComponentFactory(solrClientFactoryProducer, 5);
            // The factory is given exactly one lifecycle listener, a new
            // SolrClientAutoStartLifeCycleListener created per bean call.
            factory.setListeners(Collections.singleton(new SolrClientAutoStartLifeCycleListener()));
            return factory;
        }
    }

    public static class CacheManagerConfig
    {
        @Bean
        public CacheManagerComponentFactory cacheManagerComponentFactory(CacheManagerProvider cacheManagerProvider)
        {
            return new CacheManagerComponentFactory(cacheManagerProvider);
        }
    }

    public static class SpringConfig
    {
        /**
         * Listeners given to each Spring context factory. Both the constructor and the setter
         * store an empty list instead of null. The setter keeps the caller's collection by
         * reference, not a copy.
         */
        public Collection<ComponentLifeCycleListener> springComponentLifeCycleListener;

        public SpringConfig()
        {
            this.springComponentLifeCycleListener = Collections.emptyList();
        }

        /**
         * Must run before springContextComponentFactory is called, because that method reads the
         * field only once, when it builds the factory.
         */
        public void setSpringComponentLifeCycleListener(Collection<ComponentLifeCycleListener> springComponentLifeCycleListener)
        {
            if (springComponentLifeCycleListener == null)
            {
                this.springComponentLifeCycleListener = Collections.emptyList();
                return;
            }
            this.springComponentLifeCycleListener = springComponentLifeCycleListener;
        }

        @Bean
        public SpringContextComponentFactory springContextComponentFactory(SpringContextProvider contextProvider)
        {
            SpringContextComponentFactory factory = new SpringContextComponentFactory(contextProvider);
            factory.setComponentLifeCycleListener(springComponentLifeCycleListener);
            return factory;
        }
    }

    public static class GroovyExtensionModuleConfig
    {
        @Bean
        public GroovyExtensionModuleComponentFactory groovyExtensionModuleComponentFactory()
        {
            return new GroovyExtensionModuleComponentFactory();
        }
    }

    public static class GroovyCompilerEngineConfig
    {
        private final Path compilerConfig;

        public GroovyCompilerEngineConfig(final Path compilerConfig)
        {
            this.compilerConfig = compilerConfig;
        }

        @Bean
        public GroovyCompilerEngineComponentFactory groovyCompilerEngineComponentFactory()
        {
            // A new config provider wrapping the stored path is built each time this method runs.
            GroovyCompilerEngineConfigProvider configProvider = new GroovyCompilerEngineConfigProviderImpl(compilerConfig);
            return new GroovyCompilerEngineComponentFactory(configProvider);
        }
    }
}
