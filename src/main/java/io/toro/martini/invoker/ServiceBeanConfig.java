/*
 * Defines the bean that builds service container registries, handing the injected properties,
 * directory watcher, event registry, package info service and feature config reader to a
 * code-based registry factory.
 */
package io.toro.martini.invoker;

import io.toro.martini.endpoint.DirectoryWatcher;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.spring.SpringFeatureConfigReader;
import io.toro.properties.ToroProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * Contains bean definitions needed for running and interacting with
 * a service.
 */
public class ServiceBeanConfig {
	/**
	 * Primary makes this factory the one injected when more than one
	 * ServiceContainerRegistryFactory bean exists.
	 */
	@Primary
	@Bean
	ServiceContainerRegistryFactory serviceContainerRegistryFactory(
			ToroProperties properties,
			DirectoryWatcher directoryWatcher,
			PackageFileEventListenerRegistry eventRegistry,
			PackageInfoService packageInfoService,
			SpringFeatureConfigReader springFeatureConfigReader
	) {
		return new CodeServiceContainerRegistryFactory(
				properties,
				directoryWatcher,
				eventRegistry,
				packageInfoService,
				springFeatureConfigReader);
	}
}
