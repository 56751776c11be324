/*
 * Wraps a service container so that every service it hands out, through services or load, runs
 * through a fixed list of interceptors. Name, type and toString pass straight to the delegate.
 * Each service is wrapped anew on each call.
 */
package io.toro.martini.invoker;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A container whose services run through the given interceptors.
 */
final class InterceptedServiceContainer implements ServiceContainer {
    private final ServiceContainer delegate;
    private final List<ServiceInterceptor> interceptors;

    InterceptedServiceContainer(ServiceContainer delegate, List<ServiceInterceptor> interceptors) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        // Copied once, and this one list is shared by every InterceptedService the container
        // creates.
        this.interceptors = ImmutableList.copyOf(interceptors);
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public String type() {
        return delegate.type();
    }

    @Override
    public Collection<Service> services() {
        return delegate.services().stream()
                .map(this::intercept)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<Service> load(String name) {
        return delegate.load(name).map(this::intercept);
    }

    private Service intercept(Service service) {
        return new InterceptedService(service, interceptors);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * Runs the interceptors' preExecute in order, then the service, then afterCompletion in reverse
     * order for every interceptor whose preExecute ran.
     */
    private static final class InterceptedService implements Service {
        private final Service delegate;
        private final List<ServiceInterceptor> interceptors;

        private InterceptedService(Service delegate, List<ServiceInterceptor> interceptors) {
            this.delegate = delegate;
            this.interceptors = interceptors;
        }

        @Override
        public String name() {
            return delegate.name();
        }

        @Override
        public Collection<Parameter> parameters() {
            return delegate.parameters();
        }

        @Override
        public Parameter returnType() {
            return delegate.returnType();
        }

        @Override
        public Object execute(Map<String, Object> arguments) {
            // Each interceptor is pushed before its preExecute runs, so it still gets
            // afterCompletion when its preExecute returns false or throws.
            Deque<ServiceInterceptor> ran = new ArrayDeque<>();
            try {
                for (ServiceInterceptor interceptor : interceptors) {
                    ran.push(interceptor);
                    // A false from preExecute stops the chain, so later interceptors and the
                    // service never run and the result is null. With interceptors A, B and C,
                    // where B returns false, A and B run preExecute, then B and A run
                    // afterCompletion, and C is never called.
                    if (!interceptor.preExecute(arguments)) {
                        return null;
                    }
                }
                return delegate.execute(arguments);
            } finally {
                // The deque pops in the reverse of push order, so completion unwinds like a stack.
                // This runs whether the service returned normally, returned early or threw.
                while (!ran.isEmpty()) {
                    ran.pop().afterCompletion(arguments);
                }
            }
        }

        @Override
        public boolean supports(Map<String, Class> parameterTypes) {
            // Support and the advanced flag come from the wrapped service; the interceptors have
            // no part in them.
            return delegate.supports(parameterTypes);
        }

        @Override
        public boolean isAdvanced() {
            return delegate.isAdvanced();
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
}
