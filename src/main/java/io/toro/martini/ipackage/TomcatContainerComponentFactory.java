/*
 * Creates one container component per package, and every component shares the single web manager
 * given to this factory; a null manager is only rejected when a component is built.
 */
package io.toro.martini.ipackage;

import io.toro.martini.tomcat.TomcatWebManager;

public class TomcatContainerComponentFactory implements PackageComponentFactory<TomcatContainerComponent> {

    private final TomcatWebManager webManager;

    public TomcatContainerComponentFactory(TomcatWebManager webManager) {
        this.webManager = webManager;
    }

    @Override
    public TomcatContainerComponent createComponent(MartiniPackage martiniPackage) {
        return new TomcatContainerComponent(martiniPackage, webManager);
    }
}
