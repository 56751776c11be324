/*
 * Marks an object a package component attaches to its package, and reports which package owns it.
 */
package io.toro.martini.ipackage;

/**
 * Something a package component attaches to its package while it runs (a Solr client container,
 * a servlet context, a Spring context ...). Looked up by its exact class through
 * {@link MartiniPackage#getFeature(Class)}.
 */
public interface Feature {

    MartiniPackage getOwningPackage();
}
