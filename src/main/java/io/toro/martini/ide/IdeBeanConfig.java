/*
 * Defines Spring beans for IDE refactoring. A component factory is given every refactoring service
 * factory in the context and a resolver that maps a package to its loaded child packages.
 * Alongside it sit a delegating RefactoringService and a composite usage function that combines
 * Groovy and identity lookups.
 */
package io.toro.martini.ide;

import io.toro.martini.ipackage.DependencyNode;
import io.toro.martini.ipackage.IdeComponentFactory;
import io.toro.martini.ipackage.MartiniPackageDependencyResolver;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageRefactoringServiceFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

public class IdeBeanConfig {

	@Bean
	public IdeComponentFactory ideComponentFactory(List<PackageRefactoringServiceFactory> factories,
			MartiniPackageProvider packageProvider, MartiniPackageDependencyResolver dependencyResolver) {
		IdeComponentFactory ideComponentFactory = new IdeComponentFactory();
		for (PackageRefactoringServiceFactory factory : factories) {
			ideComponentFactory.addFactory(factory);
		}

		// The resolver passes the package's config to resolveChildren and takes each resulting
		// node's name. It looks that name up in the provider and drops names with no loaded
		// package. Collecting into a Set removes duplicates.
		ideComponentFactory.setDependencyResolver(p -> dependencyResolver
				.resolveChildren(p.getInfo().getConfig()).stream()
				.map(DependencyNode::getNode)
				.map(node -> node.getName())
				.map(packageProvider::getPackage)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toSet()));

		return ideComponentFactory;
	}

	/**
	 * Marked primary, so injection by type picks this delegating service when several
	 * RefactoringService beans exist.
	 */
	@Primary
	@Bean
	RefactoringService martiniRefactoringService(final MartiniPackageProvider packageProvider) {
		return new MartiniRefactoringService(packageProvider);
	}

	@Bean
	UsageFunction<String> usageFunction() {
		final CompositeUsageFunction usageFunction = new CompositeUsageFunction();
		// The Groovy function is wrapped in a child-usage filter and registered before the
		// identity function.
		usageFunction.register(new ChildUsageFilterUsageFunction(new GroovyUsageFunction()));
		usageFunction.register(IdentityUsageFunction.INSTANCE);

		return usageFunction;
	}
}
