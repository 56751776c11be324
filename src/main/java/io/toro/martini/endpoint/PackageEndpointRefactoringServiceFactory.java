/*
 * Supplies a refactoring service for a package's endpoints, built from the package's
 * EndpointFeature and a namespace-based path handler. When the package does not support that
 * feature, create logs at debug level and returns null, so callers must be ready to receive no
 * service.
 */
package io.toro.martini.endpoint;

import io.toro.martini.ide.RefactoringService;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.NamespacePackagePathTokenFunction;
import io.toro.martini.ipackage.PackagePathNamespaceHandler;
import io.toro.martini.ipackage.PackageRefactoringServiceFactory;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.fs.PackagePathTokenFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PackageEndpointRefactoringServiceFactory implements PackageRefactoringServiceFactory
{
    private static final Logger logger = LoggerFactory.getLogger(PackageRefactoringServiceFactory.class);

    @Override
    public RefactoringService create(MartiniPackage thePackage)
    {
        final EndpointFeature feature;
        try
        {
            feature =
                thePackage.getFeature(EndpointFeature.class);
        }
        catch (FeatureNotSupported ignored)
        {
            logger.debug(
                "Endpoint refactoring service was requested for package " +
                    "'{}', but was not provided because the feature is unsupported",
                thePackage.getName()
            );

            return null;
        }

        // A new path handler and service are built on every call; nothing is cached between
        // packages.
        final EndpointService es = feature.getEndpointService();

        return new EndpointRefactoringService(
            es,
            new PackagePathNamespaceHandler((PackagePathTokenFunction) new NamespacePackagePathTokenFunction())
        );
    }
}
