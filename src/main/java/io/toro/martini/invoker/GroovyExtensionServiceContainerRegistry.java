/*
 * Serves the classes that declare Groovy extension-module methods as service containers. The
 * constructor reduces the given map of methods to their declaring classes once. container matches
 * a class by its exact name and wraps it, and stream keeps classes whose names contain the query,
 * resolves each through container and sorts the result.
 */
package io.toro.martini.invoker;

import groovy.lang.MetaMethod;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.CachedMethod;
import org.codehaus.groovy.runtime.metaclass.NewMetaMethod;

final class GroovyExtensionServiceContainerRegistry extends FilteredServiceContainerRegistry {
	private final Set<Class<?>> extensionModuleClasses;

	GroovyExtensionServiceContainerRegistry(
			Map<CachedClass, List<MetaMethod>> extensionModuleMethods) {
		Objects.requireNonNull(extensionModuleMethods, "extensionModuleMethods is null");

		extensionModuleClasses = extractExtensionModuleClasses(extensionModuleMethods);
	}

	@Override
	public Optional<ServiceContainer> container(String name) {
		return extensionModuleClasses.parallelStream()
				.filter(clazz -> clazz.getName().equals(name))
				.findFirst()
				.map(GroovyExtensionServiceContainer::new);
	}

	/**
	 * A null query keeps every class; the sort uses the containers' natural order.
	 */
	Stream<ServiceContainer> stream(String query) {
		Predicate<String> filter = (s) -> true;
		if (query != null) {
			filter = (s) -> s.contains(query);
		}

		return extensionModuleClasses.parallelStream()
				.map(Class::getName)
				.filter(filter)
				.map(this::container)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.sorted();
	}

	/**
	 * This gets all classes that declare methods that are part of the given extension module methods
	 * map
	 * @param extensionModuleMethods the extension module methods to extract the classes
	 * @return the classes
	 */
	static Set<Class<?>> extractExtensionModuleClasses(Map<CachedClass, List<MetaMethod>> extensionModuleMethods) {
		// LinkedHashSet keeps the first-seen order and stores a class once, even when it declares
		// many extension methods.
		Set<Class<?>> classes = new LinkedHashSet<>();
		extensionModuleMethods.values().stream()
				.flatMap(Collection::stream)
				.filter(NewMetaMethod.class::isInstance)
				.map(NewMetaMethod.class::cast)
				// Skips methods without a cached method
				.filter(m -> m.getCachedMethod() instanceof CachedMethod)
				.forEach(m -> classes.add(m.getCachedMethod().getDeclaringClass().getTheClass()));
		return classes;
	}
}
