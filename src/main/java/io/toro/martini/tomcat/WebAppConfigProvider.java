/*
 * Maps a package to its web app settings, and returns empty when the package has no web app to
 * deploy.
 */
package io.toro.martini.tomcat;

import io.toro.martini.ipackage.MartiniPackage;

import java.util.Optional;

/**
 * Gives the web app configuration of a package, if the package has a web app.
 */
public interface WebAppConfigProvider {

    Optional<WebAppConfig> getConfig(MartiniPackage martiniPackage);
}
