/*
 * Implements PackageComponentFactory typed to JmsComponent; createComponent never reads its
 * package argument.
 */
package io.toro.martini.ipackage;

final class JmsComponentFactory implements PackageComponentFactory<JmsComponent> {
    @Override
    public JmsComponent createComponent(MartiniPackage pkg) {
        return null;
    }
}
