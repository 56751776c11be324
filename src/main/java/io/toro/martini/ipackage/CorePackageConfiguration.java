/*
 * Spring configuration for the core package that assembles its lifecycle factory, its config
 * repository and the override properties builder. The lifecycle factory gets two ordered lists:
 * initializers, led by a private classloader factory built on this class's own classloader and the
 * configured paths, and starters for Solr and web apps. The private classloader component builds a
 * URL classloader and installs it on the package. On stop or rollback it closes that classloader
 * and clears it from the package.
 */
package io.toro.martini.ipackage;

import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackageFileSystemConstant;
import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.FileBasedToroPropertiesBuilder;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CorePackageConfiguration
{
    /**
     * Relative classloader paths handed to the core classloader factory, kept by reference.
     */
    private final Set<String> classLoaderUrls;

    public CorePackageConfiguration(Set<String> classLoaderUrls)
    {
        this.classLoaderUrls = classLoaderUrls;
    }

    @Bean
    public PackageLifeCycleFactory corePackageLifecycleFactory(
                                                               ServiceContainerRegistryComponentFactory serviceContainerRegistryComponentFactory,
                                                               SolrComponentFactory solrComponentFactory,
                                                               SpringContextComponentFactory springContextComponentFactory,
                                                               TomcatContainerComponentFactory tomcatContainerFactory,
                                                               TomcatWebappComponentFactory tomcatWebappComponentFactory,
                                                               PackageLifeCycleEventPublisher eventPublisher,
                                                               GroovyExtensionModuleComponentFactory groovyExtensionModuleComponentFactory)
    {
        // Initializers and starters are separate lists, and their insertion order is passed
        // unchanged to the lifecycle factory. The core classloader factory comes first among the
        // initializers.
        List<PackageComponentFactory<? extends PackageComponent>> initializers = new ArrayList<>();
        // The loader that loaded this configuration class becomes the parent of the core package's
        // URL classloader.
        ClassLoader applicationClassloader = CorePackageConfiguration.class.getClassLoader();
        initializers.add(new CoreClassloaderComponentFactory(applicationClassloader, classLoaderUrls));
        initializers.add(groovyExtensionModuleComponentFactory);
        initializers.add(tomcatContainerFactory);
        initializers.add(springContextComponentFactory);
        initializers.add(serviceContainerRegistryComponentFactory);

        List<PackageComponentFactory<? extends PackageComponent>> starters = new ArrayList<>();
        starters.add(solrComponentFactory);
        starters.add(tomcatWebappComponentFactory);

        DefaultPackageLifeCycleFactory lifeCycleFactory = new DefaultPackageLifeCycleFactory(initializers, starters);
        lifeCycleFactory.setLifeCyclePublisher(eventPublisher);
        return lifeCycleFactory;
    }

    @Bean
    public PackageConfigRepository corePackageConfigRepository(PackageFileSystem fileSystem, MartiniPackageSerializer packageSerializer)
    {
        // The core package's config lives under the "core" directory of the package file system.
        // It is read from the standard descriptor file name through the given serializer.
        PackageConfigRepository systemRepository = new SystemPackageConfigRepository(fileSystem.resolvePath("core"),
                PackageFileSystemConstant.PACKAGE_DESCRIPTOR_FILE,
                packageSerializer
        );
        return systemRepository;
    }

    @Bean
    public FileBasedToroPropertiesBuilder overridePropertiesBuilder(MartiniEventPublisher eventPublisher,
                                                                    SystemPropertiesProvider systemPropertiesProvider)
    {
        PropertiesFileEventRelay relay = new PropertiesFileEventRelay(eventPublisher);
        // The transformer ignores its input path p and always maps to the system properties file
        // under the home "core" directory. Every event the relay passes on therefore names that
        // one path.
        relay.setPathTransformer(p -> {
            return ApplicationUtils.getHomePath()
                    .resolve("core")
                    .resolve(SystemPropertiesProvider.SYSTEM_PROPERTIES_RELATIVE_PATH);
        });
        FileBasedToroPropertiesBuilder builder = systemPropertiesProvider.getOverridePropertiesBuilder();
        // Adding the relay as a listener hands the builder's file handler events to the relay,
        // which was built around the Martini event publisher.
        builder.getFileHandler().addFileHandlerListener(relay);
        return builder;
    }

    private static class CoreClassloaderComponentFactory extends AbstractClassloaderComponentFactory
    {

        CoreClassloaderComponentFactory(ClassLoader parentClassloader, Set<String> relativePaths)
        {
            super(parentClassloader, relativePaths);
        }

        @Override
        public AbstractClassloaderPackageComponent createComponent(MartiniPackage packageContext)
        {
            // Each call makes a fresh component with this factory's relative paths and parent
            // classloader. The parent is the application classloader given in
            // corePackageLifecycleFactory.
            return new CoreClassloaderPackageComponent(packageContext, getRelativePaths(), getParentClassloader());
        }
    }


    private static class CoreClassloaderPackageComponent extends AbstractClassloaderPackageComponent
    {
        private static final String COMPONENT_NAME = "Core Classloader Component";
        /**
         * Volatile, so a classloader set in process or cleared in stopInternal is seen by
         * whichever thread later stops the component.
         */
        private volatile MartiniUrlClassloader classloader;

        CoreClassloaderPackageComponent(MartiniPackage martiniPackage, Set<String> relativePaths, final ClassLoader applicationClassloader)
        {
            super(martiniPackage, COMPONENT_NAME, relativePaths, applicationClassloader);
        }

        @Override
        protected void internalRollback()
        {
            try
            {
                // Rollback reuses the stop logic but logs a PackageComponentException instead of
                // propagating it.
                stopInternal();
            }
            catch (PackageComponentException e)
            {
                logger.warn("There was a problem trying to rollback component '{}'", getName(), e);
            }
        }

        protected void process(Set<URL> urls, ClassLoader parentPackageClassloader)
        {
            // The URLs become the search path of a new classloader whose parent is the given
            // package classloader. It is installed on the package right away.
            this.classloader = new MartiniUrlClassloader(urls.toArray(new URL[0]), parentPackageClassloader);
            getMartiniPackage().setClassloader(classloader);
        }

        @Override
        protected void stopInternal() throws PackageComponentException
        {
            try
            {
                if (classloader != null)
                {
                    classloader.close();
                }
            }
            catch (IOException e)
            {
                logger.warn("There was a problem in closing Classloader. Class memory leak may occur", e);
            }
            // The field and the package's classloader are both cleared even when close failed. A
            // second stop then finds null and skips close.
            this.classloader = null;
            getMartiniPackage().setClassloader(null);
        }
    }
}
