/*
 * Creates a refactoring service for a package's services from the package, the shared
 * PackageInfoService and a namespace-based path handler; unlike the endpoint factory, it returns a
 * new service on every call instead of ever returning null.
 */
package io.toro.martini.endpoint;

import io.toro.martini.ide.RefactoringService;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.NamespacePackagePathTokenFunction;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.PackagePathNamespaceHandler;
import io.toro.martini.ipackage.PackageRefactoringServiceFactory;
import io.toro.martini.ipackage.PackageServiceRefactoringService;
import io.toro.martini.ipackage.fs.PackagePathTokenFunction;

import java.util.Objects;

public final class PackageServiceRefactoringServiceFactory implements PackageRefactoringServiceFactory
{
    private final PackageInfoService packageInfoService;

    /**
     * Fails at construction with a NullPointerException when no info service is given, so create
     * can use it without checking.
     */
    public PackageServiceRefactoringServiceFactory(PackageInfoService packageInfoService)
    {
        this.packageInfoService = Objects.requireNonNull(packageInfoService, "null packageInfoService");
    }

    @Override
    public RefactoringService create(MartiniPackage thePackage)
    {
        // thePackage is passed through unchecked, and a fresh path handler is built for each
        // service.
        return new PackageServiceRefactoringService
        (
            thePackage,
            packageInfoService,
            new PackagePathNamespaceHandler((PackagePathTokenFunction) new NamespacePackagePathTokenFunction())
        );
    }
}
