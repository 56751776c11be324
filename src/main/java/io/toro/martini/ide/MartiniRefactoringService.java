/*
 * Fans each refactoring operation out to the refactoring services of top-level Martini packages.
 * The service list is rebuilt from the package provider on every call, so packages added or
 * removed between calls are picked up at once. find merges every service's usages into one set.
 * replace and delete pass the same arguments to each service in turn.
 */
package io.toro.martini.ide;

import io.toro.martini.ipackage.IdeFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.exception.FeatureNotSupported;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Master {@link RefactoringService} implementation that delegates to the
 * refactoring services of the Martini packages.
 */
public final class MartiniRefactoringService implements RefactoringService {

    private final MartiniPackageProvider packageProvider;

    MartiniRefactoringService(final MartiniPackageProvider packageProvider) {
        this.packageProvider = Objects.requireNonNull(packageProvider, "null packageProvider");
    }

    @Override
    public Set<Usage> find(final Token<?> token) {
        // Usages reported by more than one service collapse into a single entry because they are
        // gathered into a Set.
        return services().stream()
                         .flatMap(s -> s.find(token).stream())
                         .collect(Collectors.toSet());
    }

    @Override
    public <T> void replace(final Token<T> from, @Nullable final Token<T> to, final Consumer<Object> callback) {
        // Services run in list order. An exception from one is not caught here, so the remaining
        // services are not called.
        services().forEach(s -> s.replace(from, to, callback));
    }

    @Override
    public <T> void delete(final Token<T> token) {
        services().forEach(s -> s.delete(token));
    }

    public void close() throws Exception {
        // Nothing to do
    }

    /*
     * Only packages without parent packages are searched.
     */
    private List<RefactoringService> services() {
        final Collection<MartiniPackage> packages = packageProvider.getPackages(p -> p.getParentPackages().isEmpty());

        // Sized to the package count, since each package contributes at most one service.
        final List<RefactoringService> services = new ArrayList<>(packages.size());
        for (final MartiniPackage pkg : packages) {
            try {
                final RefactoringService service = pkg.getFeature(IdeFeature.class).getRefactoringService();
                services.add(service);
            } catch (final FeatureNotSupported e) {
                // Packages without the IDE feature are skipped
            }
        }
        return services;
    }
}
