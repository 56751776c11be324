package io.toro.martini.invoker;

import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.util.NamespaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * This serves services that exist as files in a particular directory. Only
 * the path representing the directory is specified, not the individual files.
 * The files to be discovered are searched with by the means of the specific extension.
 *
 * <p>Services are named using dot/namespace notation, like "namespace.code.filename",
 * which is mapped to a file path under the directory when a container is decorated.
 */
final class PackagePathServiceContainerRegistry extends FilteredServiceContainerRegistry {
	private final ServiceContainerResolver resolver;
	private final PackagePath path;
	private final Predicate<PackagePath> predicate;
	private final String extension;

	/**
	 * Left non-final so tests can use a separator other than the host's.
	 */
	@VisibleForTesting
	char fileSeparator = File.separatorChar;

	PackagePathServiceContainerRegistry(ServiceContainerResolver resolver, PackagePath path, String extension) {
		this.resolver = Objects.requireNonNull(resolver, "null resolver");
		this.path = Objects.requireNonNull(path, "null path");
		this.extension = Objects.requireNonNull(extension, "null extension");
		// Matches only files whose extension equals the configured one exactly.
		this.predicate = p -> p.getExtension()
				.filter(ext -> extension.equals(ext))
				.isPresent();
	}

	@Override
	public Optional<ServiceContainer> container(String name) {
		if (name == null || name.isEmpty()) {
			return Optional.empty();
		}

		// A found container is always checked against the file system, so a name whose file is
		// gone throws instead of returning empty.
		return resolver.get(name)
				.map(sc -> decorate(sc, s -> true));
	}

	Stream<ServiceContainer> stream(String query) {
		Stream<PackagePath> stream;
		try {
			// An unreadable directory lists nothing rather than failing.
			stream = path.walk();
		} catch (IOException e) {
			return Stream.empty();
		}

		// A null query matches every name, since every string contains "".
		String key = query == null ? "" : query;
		return stream.filter(predicate)
				.map(NamespaceUtils::create)
				.filter(s -> !s.isEmpty())
				.filter(s -> s.contains(key))
				.map(resolver::get)
				.filter(Optional::isPresent)
				.map(Optional::get);
	}

	@Override
	ServiceContainer decorate(ServiceContainer original, Predicate<Service> servicePredicate) {
		String name = original.name();
		ServiceContainer delegate = super.decorate(original, servicePredicate);

		// For example, "a.b.Foo" with extension "groovy" and '/' as separator becomes
		// "a/b/Foo.groovy".
		String loc = name.replace('.', fileSeparator) + "." + extension;
		PackagePath resolved = path.resolve(loc);
		if (!resolved.exist()) {
			throw new IllegalStateException(String.format(
					"A container for '%s' was found (%s), but the path (%s) pointing to " +
							"it does not exist. Was it deleted just now?",
					name, delegate, resolved));
		}

		return new PackagePathServiceContainer(delegate, resolved);
	}
}
