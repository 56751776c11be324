/*
 * Turns a collection of service containers into one search result, with one match per container
 * and one entry per service within it. Hits count containers and matches count services: two
 * containers holding three and two services give totalHits 2 and totalMatches 5. applyLocation
 * chooses each match's location string. applyService builds each entry, deriving the short name
 * and qualified name from the service signature.
 */
package io.toro.martini.ide;

import com.google.common.annotations.VisibleForTesting;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.martini.invoker.PackagePathServiceContainer;
import io.toro.martini.invoker.Parameter;
import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainer;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.search.code.ServiceSearchResult;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ServiceContainerToServiceResults implements Function<Collection<ServiceContainer>, ServiceSearchResult> {

    /**
     * Extracts the method name from a signature. For "com.x.Foo.bar(java.lang.String)", group 1 is
     * "bar". A name with no dot before a letter, or no "(" followed by at least one character,
     * does not match and is kept whole.
     */
    private static final Pattern METHOD_NAME = Pattern.compile(".*\\.([a-zA-Z].+)\\(.+");

    @Override
    public ServiceSearchResult apply(final Collection<ServiceContainer> containers) {
        int totalMatches = 0;
        final int totalHits = containers.size();
        // Capacity is one match per container.
        final List<ServiceSearchResult.Match> matches = new ArrayList<>(totalHits);

        for (final ServiceContainer container : containers) {
            final Collection<Service> services = container.services();

            final List<io.toro.martini.search.code.Service> entries = new ArrayList<>(services.size());
            for (final Service service : services) {
                entries.add(applyService(container.name(), service));
                totalMatches++;
            }

            final String location = applyLocation(container);
            matches.add(ServiceSearchResult.Match.create(container.type(), location, entries));
        }

        return ServiceSearchResult
                .builder()
                .totalHits(totalHits)
                .totalMatches(totalMatches)
                .matches(matches)
                .build();
    }

    @VisibleForTesting
    String applyLocation(final ServiceContainer container) {
        final String type = container.type();
        if (type.equals("gloop-service") || type.equals("groovy-extension")) {
            // Service name is the same as the location
            return container.name();
        } else if (container instanceof PackagePathServiceContainer) {
            final PackagePathServiceContainer c = (PackagePathServiceContainer) container;
            final PackagePath path = c.getPackagePath();
            // Joins the package name and relative path with a slash, so package "core" with
            // relative path "code/Foo.gloop" gives "core/code/Foo.gloop". A path with no relative
            // part raises AssertionError.
            return path.getRelativePath()
                    .map(p -> path.getPackageName() + "/" + p)
                    .orElseThrow(() -> new AssertionError("The container '" + c + "' had " +
                            "a package path of '" + path + "', which didn't have a relative path"));
        } else {
            // Dots become slashes and the type is appended as an extension, so name "a.b.C" of
            // type "flux" gives "a/b/C.flux".
            final String name = container.name();
            return name.replace('.', '/') + "." + type;
        }
    }

    @VisibleForTesting
    io.toro.martini.search.code.Service applyService(final String location, final Service service) {
        final io.toro.martini.search.code.Service.Parameter returnType = applyParam(service.returnType());
        String name = service.name();

        final Matcher matcher = METHOD_NAME.matcher(name);
        if (matcher.matches()) {
            name = matcher.group(1);
        }

        // Location "pkg.Svc" with name "run" gives "pkg.Svc.run". If both are "pkg.Svc", the
        // result stays "pkg.Svc" rather than "pkg.Svc.pkg.Svc".
        String qualifiedName = location + "." + name;
        if (location.equals(name)) {
            // Location already is the qualified name
            qualifiedName = name;
        }

        // signature keeps the full, unshortened service name. GloopExecutionContext parameters are
        // left out of the listed parameters, and returnType is null when applyParam returned null.
        return io.toro.martini.search.code.Service
                .builder()
                .qualifiedServiceName(qualifiedName)
                .signature(service.name())
                .name(name)
                .returnType(returnType != null ? returnType.typeName() : null)
                .parameters(service.parameters()
                        .stream()
                        .filter(p -> !p.type().equals(GloopExecutionContext.class))
                        .map(this::applyParam)
                        .collect(Collectors.toList()))
                .lineNumber(-1)  // Line number isn't available
                .modifier(Modifier.PUBLIC)
                .build();
    }

    private io.toro.martini.search.code.Service.Parameter applyParam(final Parameter parameter) {
        // A null parameter becomes null here, which gives the null return type name checked in
        // applyService.
        if (parameter == null) {
            return null;
        }

        return io.toro.martini.search.code.Service.Parameter.create(parameter.type().getCanonicalName(), parameter.name());
    }
}
