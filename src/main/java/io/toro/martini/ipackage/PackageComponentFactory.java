/*
 * Builds one component of type R for a given Martini package.
 */
package io.toro.martini.ipackage;

interface PackageComponentFactory<R extends PackageComponent> {

    R createComponent(MartiniPackage martiniPackage);
}
