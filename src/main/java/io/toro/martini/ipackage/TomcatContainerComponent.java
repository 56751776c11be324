/*
 * Adapts the shared Tomcat web manager to the package component lifecycle: starting the component
 * starts the manager, and stopping or rolling back destroys it. Start and stop failures are
 * rethrown as PackageComponentException tied to this component, while rollback only logs them.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageComponentException;
import io.toro.martini.tomcat.TomcatWebManager;

import java.util.Objects;

import org.apache.catalina.LifecycleException;

public class TomcatContainerComponent extends PackageComponent {

    private static final String COMPONENT_NAME = "Tomcat Container";

    private final TomcatWebManager webManager;

    TomcatContainerComponent(MartiniPackage martiniPackage, TomcatWebManager webManager) {
        super(martiniPackage, COMPONENT_NAME);
        // Null is rejected here so that every lifecycle method can call the manager without
        // checking it.
        this.webManager = Objects.requireNonNull(webManager, "Tomcat web manager is null");
    }

    protected void startInternal() throws PackageComponentException {
        try {
            webManager.start();
        } catch (LifecycleException e) {
            throw new PackageComponentException("There was a problem in starting Tomcat Web Container", e, this);
        }
    }

    protected void stopInternal() throws PackageComponentException {
        try {
            // With StandardTomcatWebManager, destroy stops the server before releasing it, so no
            // separate stop call is made.
            webManager.destroy();
        } catch (LifecycleException e) {
            throw new PackageComponentException("There was a problem in stopping Tomcat Web Container", e, this);
        }
    }

    protected void internalRollback() {
        try {
            webManager.destroy();
        } catch (LifecycleException e) {
            // Rollback runs after something has already failed, so a failure here is logged rather
            // than thrown.
            logger.warn("There was a problem in rolling back Tomcat Web Container", e);
        }
    }
}
