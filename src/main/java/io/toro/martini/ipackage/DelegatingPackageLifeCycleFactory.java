/*
 * Chooses the life-cycle factory for a package by testing predicates in order. The first predicate
 * that accepts the package picks the factory that creates its life cycle, and the default factory
 * is used when none matches.
 */
package io.toro.martini.ipackage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Hands a package to the first factory whose predicate accepts it, or to the default factory.
 */
final class DelegatingPackageLifeCycleFactory implements PackageLifeCycleFactory {

    private final Map<Predicate<MartiniPackage>, PackageLifeCycleFactory> factories;
    private final PackageLifeCycleFactory defaultFactory;

    DelegatingPackageLifeCycleFactory(Map<Predicate<MartiniPackage>, PackageLifeCycleFactory> factories,
                                      PackageLifeCycleFactory defaultFactory) {
        // The LinkedHashMap keeps the caller's iteration order, and that order decides priority
        // when several predicates accept the same package.
        this.factories = new LinkedHashMap<>(Objects.requireNonNull(factories, "factories is null"));
        this.defaultFactory = Objects.requireNonNull(defaultFactory, "defaultFactory is null");
    }

    @Override
    public PackageLifeCycle create(MartiniPackage martiniPackage) {
        // The loop returns at the first predicate that returns true, so later matching entries are
        // never consulted.
        for (Map.Entry<Predicate<MartiniPackage>, PackageLifeCycleFactory> entry : factories.entrySet()) {
            if (entry.getKey().test(martiniPackage)) {
                return entry.getValue().create(martiniPackage);
            }
        }
        return defaultFactory.create(martiniPackage);
    }
}
