/*
 * Expands one namespace into refactoring tokens for each kind of artifact that can use that name,
 * so a rename or delete reaches all of them together. The public of picks the requested type keys,
 * or all seven known keys when none are given. The private of maps each key to a stream of tokens,
 * and the results are merged into a set. Service-like keys also yield endpoint-trigger and
 * package-service tokens built from the service string of the matching service group.
 */
package io.toro.martini.ide;

import com.google.common.collect.ImmutableSet;

import io.toro.martini.endpoint.EndpointTriggerToken;
import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.ipackage.PackageServiceToken;
import io.toro.martini.service.ServiceGroupMeta;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the {@link Token}s of the various types that share a namespace, so that they can be refactored together.
 */
public final class NamespaceToken {

    private static final Logger logger = LoggerFactory.getLogger(NamespaceToken.class);

    private static final String ENDPOINT = "endpoint";
    private static final String FLUX_SERVICE = "flux";
    private static final String GLOOP_MODEL = "model";
    private static final String GLOOP_SERVICE = "gloop";
    private static final String GLOOP_TEMPLATE = "gtpl";
	private static final String GROOVY = "groovy";
    private static final String PACKAGE_SERVICE  = "package.service";

    /**
     * Used when the caller names no types. Each key is also a case label in the switch below.
     */
    private static final Set<String> TYPES = ImmutableSet.of(ENDPOINT, FLUX_SERVICE, GLOOP_MODEL, GLOOP_SERVICE, GLOOP_TEMPLATE, GROOVY, PACKAGE_SERVICE);

    /**
     * Creates namespace tokens from a namespace. If no types are passed in, all types are created.
     *
     * @param namespace  The namespace
     * @param types      The type of tokens to create
     * @return           Namespace tokens
     */
    public static Collection<Token<?>> of(final String namespace, final String... types) {
        final Stream<String> typeStream;
        // A null array and a call with no type arguments, such as of("a.b"), both fall back to
        // every type.
        if (types == null || types.length <= 0) {
            typeStream = TYPES.stream();
        } else {
            typeStream = Arrays.stream(types);
        }

        // Unknown type strings add nothing rather than failing, so of(ns, "x") returns an empty
        // set. The Set also merges equal tokens: "gloop" and "package.service" both yield a
        // package-service token for the Gloop service string.
        return typeStream.flatMap(t -> of(namespace, t)).collect(Collectors.toSet());
    }

    private static Stream<Token<?>> of(final String namespace, final String type) {
        switch (type) {
            case ENDPOINT:
                return Stream.of(EndpointTriggerToken.of(namespace));
            case GLOOP_SERVICE:
                final String serviceString = new ServiceGroupMeta(ServiceGroup.Type.GLOOP, namespace).getServiceString();
                // The Gloop service token uses the namespace itself. The endpoint-trigger and
                // package-service tokens use the service string derived from it.
                return Stream.of(GloopServiceToken.of(namespace), EndpointTriggerToken.of(serviceString), PackageServiceToken.of(serviceString));
            case GLOOP_MODEL:
                return Stream.of(GloopModelToken.of(namespace));
            case GLOOP_TEMPLATE:
                return Stream.of(GloopTemplateToken.of(namespace));
            case FLUX_SERVICE:
                final String fluxServiceString = new ServiceGroupMeta(ServiceGroup.Type.FLUX, namespace).getServiceString();
                return Stream.of(FluxServiceToken.of(namespace), EndpointTriggerToken.of(fluxServiceString), PackageServiceToken.of(fluxServiceString));
			case GROOVY:
				final String groovyServiceString = new ServiceGroupMeta(ServiceGroup.Type.GROOVY, namespace).getServiceString();
				return Stream.of(GroovyClassToken.of(namespace), EndpointTriggerToken.of(groovyServiceString), PackageServiceToken.of(groovyServiceString));
			// Produces three package-service tokens, one each for the Gloop, Flux and Groovy
			// service strings of the namespace.
			case PACKAGE_SERVICE:
				return Stream.of(
						new ServiceGroupMeta(ServiceGroup.Type.GLOOP, namespace),
						new ServiceGroupMeta(ServiceGroup.Type.FLUX, namespace),
						new ServiceGroupMeta(ServiceGroup.Type.GROOVY, namespace)
				).map(ServiceGroupMeta::getServiceString).map(PackageServiceToken::of);
            default:
                // Nothing is returned here; control falls through to the empty stream below.
                logger.debug("Don't know how to create namespace token '{}' of type '{}'", namespace, type);
        }

        return Stream.empty();
    }
}
