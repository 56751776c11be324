/*
 * A page type for packages that can only be made through the builder, which receives the private
 * constructor as its instance factory.
 */
package io.toro.martini.ipackage;

import io.toro.martini.response.Paginated;

/**
 * A page of packages.
 */
public final class PaginatedPackage extends Paginated<Package> {

    private PaginatedPackage() {
    }

    public static Paginated.Builder<Package, PaginatedPackage> builder() {
        return new Paginated.Builder<>(PaginatedPackage::new);
    }
}
