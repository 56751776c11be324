/*
 * Wraps another parameter discoverer so that the given package is bound through
 * MartiniPackageSetter while it reads parameters; supports passes straight through without
 * binding.
 */
package io.toro.martini.invoker;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;

import java.util.Collection;
import java.util.Objects;

final class PackageParameterDiscoverer implements ParameterDiscoverer {
	private final MartiniPackage thePackage;
	private final ParameterDiscoverer delegate;

	PackageParameterDiscoverer(MartiniPackage thePackage, ParameterDiscoverer delegate) {
		this.thePackage = Objects.requireNonNull(thePackage, "null package");
		this.delegate = Objects.requireNonNull(delegate, "null delegate");
	}

	@Override
	public Collection<Parameter> getParameters(Object object) {
		try {
			GroovyMethods.MartiniPackageSetter.setPackage(thePackage);

			return delegate.getParameters(object);
		} finally {
			GroovyMethods.MartiniPackageSetter.removePackage();
		}
	}

	@Override
	public boolean supports(Object object) {
		return delegate.supports(object);
	}
}
