/*
 * Finds extension service classes named in properties resources on a class loader and serves each
 * one as a Gloop service container. The constructor scans once and keeps the loaded classes.
 * container looks a class up by its exact name and wraps it, while stream filters class names by
 * substring and resolves each through container. Scan failures are logged and not thrown, so a bad
 * resource or class only shrinks the set.
 */
package io.toro.martini.invoker;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GloopExtensionServiceContainerRegistry extends FilteredServiceContainerRegistry {
	private static final Logger logger = LoggerFactory.getLogger(GloopExtensionServiceContainerRegistry.class);

	private final Set<Class<?>> coreExtensionModuleClasses;

	GloopExtensionServiceContainerRegistry(ClassLoader classLoader) {
		this(classLoader, "META-INF/services/io.toro.gloop.runtime.GloopService");
	}

	GloopExtensionServiceContainerRegistry(ClassLoader classLoader, String serviceResourceLocation) {
		Objects.requireNonNull(classLoader, "classLoader is null");
		Objects.requireNonNull(serviceResourceLocation, "serviceResourceLocation is null");

		coreExtensionModuleClasses = extractExtensionModuleClasses(classLoader, serviceResourceLocation);
	}

	/**
	 * A null query matches every class name; otherwise a class is kept when its name contains the
	 * query, so "Foo" matches "a.b.FooBar". Results are ordered by the containers' natural order.
	 */
	Stream<ServiceContainer> stream(String query) {
		Predicate<String> filter = (s) -> true;
		if (query != null) {
			filter = (s) -> s.contains(query);
		}

		return coreExtensionModuleClasses.parallelStream()
				.map(Class::getName)
				.filter(filter)
				.map(this::container)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.sorted();
	}

	@Override
	public Optional<ServiceContainer> container(String name) {
		return coreExtensionModuleClasses.parallelStream()
				.filter(clazz -> clazz.getName().equals(name))
				.findFirst()
				.map(GloopServiceExtensionServiceContainer::new);
	}

	@VisibleForTesting
	Set<Class<?>> getCoreExtensionModuleClasses() {
		return coreExtensionModuleClasses;
	}

	static Set<Class<?>> extractExtensionModuleClasses(ClassLoader classLoader, String gloopServiceResourceLocation) {
		{
			Set<Class<?>> serviceClasses = new HashSet<>();
			Enumeration<URL> urls;
			try {
				// getResources returns every resource with this path across the class loader's
				// classpath, so each jar can contribute its own list.
				urls = classLoader.getResources(gloopServiceResourceLocation);
			} catch (IOException e) {
				logger.warn("Failed to load Extension module resource [" + gloopServiceResourceLocation +
						"]. Extension module scanning is disabled", e);
				return Collections.emptySet();
			}

			while (urls.hasMoreElements()) {
				URL resource = urls.nextElement();
				Properties properties = new Properties();

				try (InputStream inputStream = resource.openStream()) {
					properties.load(inputStream);
				} catch (IOException e) {
					logger.warn("Unable to load [" + resource + "]", e);
					continue;
				}

				// Names may be separated by commas, semicolons or spaces. A missing key gives one
				// empty name, which fails to load and is logged like any other entry that cannot
				// be loaded.
				String[] serviceClassNames = properties.getProperty("serviceClasses", "").split("[,; ]");
				for (String serviceClassName : serviceClassNames) {
					try {
						serviceClasses.add(classLoader.loadClass(serviceClassName));
					} catch (Throwable t) {
						logger.warn("Couldn't find Gloop service class [" + serviceClassName + "]", t);
					}
				}
			}

			return serviceClasses;
		}
	}
}
