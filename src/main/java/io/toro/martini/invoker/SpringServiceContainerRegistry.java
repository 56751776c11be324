/*
 * Resolves Spring beans into service containers, looked up by a spec string such as
 * "beanName[]className", a bare bean name, or "[]className" for a type-only lookup. container()
 * parses the spec with Id.from, picks a lookup by which parts are present, and turns any
 * BeansException into an empty result. stream() lists bean definition names, optionally filtered
 * by substring, and sorts the resulting containers in natural order. Every lookup funnels into
 * getByNameAndType, which returns null rather than throwing when a bean is missing, untyped,
 * mismatched or ambiguous. create() then builds a container named "beanName[]className" whose
 * supplier asks the factory for the bean.
 */
package io.toro.martini.invoker;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

final class SpringServiceContainerRegistry extends FilteredServiceContainerRegistry {
    private static final Logger logger = LoggerFactory.getLogger(SpringServiceContainer.class);

    /**
     * Read anew on every lookup; the first constructor wraps a fixed factory, the second keeps the
     * caller's supplier.
     */
    private final Supplier<ConfigurableListableBeanFactory> context;
    /**
     * Loads class names taken from bean definitions and from query specs.
     */
    private final ClassLoader classLoader;

    SpringServiceContainerRegistry(ConfigurableListableBeanFactory beanFactory, ClassLoader classLoader) {
        Objects.requireNonNull(beanFactory, "null beanFactory");
        this.context = () -> beanFactory;
        this.classLoader = Objects.requireNonNull(classLoader, "null classLoader");
    }

    SpringServiceContainerRegistry(Supplier<ConfigurableListableBeanFactory> beanFactory, ClassLoader classLoader) {
        this.context = Objects.requireNonNull(beanFactory, "null beanFactory");
        this.classLoader = Objects.requireNonNull(classLoader, "null classLoader");
    }

    @Override
    public Optional<ServiceContainer> container(String name) {
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        // Example: "ds[]com.example.Ds" gives name and type, "ds" only a name, "[]com.example.Ds"
        // only a type; a class that fails to load leaves type null, so "ds[]Missing" falls back to
        // a name-only lookup.
        Id id = Id.from(name, classLoader);
        ServiceContainer container;
        try {
            if (id.name != null && id.type != null) {
                container = getByNameAndType(id.name, id.type);
            } else if (id.name != null) {
                container = getByName(id.name);
            } else if (id.type != null) {
                container = getByType(id.type);
            } else {
                // Reached by specs like "[]" or "[]Missing", where neither part survives parsing.
                container = null;
            }
            return Optional.ofNullable(container);
        } catch (BeansException e) {
            return Optional.empty();
        }
    }

    @Override
    Stream<ServiceContainer> stream(String query) {
        String[] beanNames = context.get().getBeanDefinitionNames();
        // A null query matches every bean; otherwise a plain substring test on the bean name, so
        // an empty query also matches all.
        Predicate<String> filter = ignored -> true;
        if (query != null) {
            filter = beanName -> beanName.contains(query);
        }
        // Beans whose type cannot be resolved map to null and are dropped before sorting.
        return Arrays.stream(beanNames)
                .filter(filter)
                .map(this::getByName)
                .filter(Objects::nonNull)
                .sorted();
    }

    private ServiceContainer getByName(String beanName) {
        return getByNameAndType(beanName, null);
    }

    private ServiceContainer getByType(Class<?> clazz) {
        return getByNameAndType(null, clazz);
    }

    /**
     * With a name, the merged definition decides the class and type only acts as a check; with
     * only a type, the factory and its ancestors must hold exactly one matching bean.
     */
    private ServiceContainer getByNameAndType(String beanName, Class<?> type) {
        if (beanName == null && type == null) {
            throw new IllegalArgumentException("Either beanName or type must be provided");
        }
        if (beanName != null) {
            try {
                BeanDefinition bd = context.get().getMergedBeanDefinition(beanName);
                Class<?> beanClass = null;
                // Definitions without a class name fall back to a RootBeanDefinition's target
                // type, which may itself be null.
                if (bd.getBeanClassName() == null) {
                    if (bd instanceof RootBeanDefinition) {
                        beanClass = ((RootBeanDefinition) bd).getTargetType();
                    }
                } else {
                    beanClass = classLoader.loadClass(bd.getBeanClassName());
                }
                if (beanClass == null) {
                    logger.debug(
                            "Found bean definition '{}' named '{}', but could not resolve its type",
                            bd,
                            beanName
                    );
                    return null;
                }
                // isAssignableFrom lets a request for an interface or superclass match a subclass
                // bean.
                if (type != null && !type.isAssignableFrom(beanClass)) {
                    logger.warn(
                            "Found a bean named '{}', but is of type '{}' instead of the requested type '{}'",
                            beanName,
                            bd.getBeanClassName(),
                            type
                    );
                    return null;
                }
                return create(beanName, beanClass);
            } catch (ClassNotFoundException | NoSuchBeanDefinitionException e) {
                return null;
            }
        }
        String[] beanNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(context.get(), type);
        if (beanNames.length <= 0) {
            return null;
        }
        // Two or more matches are refused rather than picking one; the warning tells the caller to
        // add the bean name.
        if (beanNames.length > 1) {
            logger.warn(
                    "Found multiple beans matching the type '{}'. This should be disambiguated by querying with a string in the form of 'beanName{}beanType' (available bean names: {})",
                    type,
                    Id.SEPARATOR,
                    beanNames
            );
            return null;
        }
        // The requested type, not the bean's concrete class, goes into the container, its name and
        // the getBean call.
        return create(beanNames[0], type);
    }

    private ServiceContainer create(String beanName, Class<?> clazz) {
        // The bean is fetched by name and class only when the supplier runs, not when the
        // container is made.
        Supplier<Object> provider = () -> {
            return context.get().getBean(beanName, clazz);
        };
        // Example: bean "ds" of class com.example.Ds is named "ds[]com.example.Ds", which Id.from
        // parses back into the same name-and-type lookup.
        String name = beanName + Id.SEPARATOR + clazz.getName();
        return new SpringServiceContainer(name, clazz, provider);
    }

    private static class Id {
        private static final String SEPARATOR = "[]";
        /**
         * Quoted because split takes a regex, where "[]" would otherwise be read as a character
         * class.
         */
        private static final String PATTERN = Pattern.quote(Id.SEPARATOR);

        private final String name;
        private final Class<?> type;

        private Id(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        static Id from(String spec, ClassLoader classLoader) {
            // A name without type suffix
            if (!spec.contains(Id.SEPARATOR)) {
                return new Id(spec, null);
            }
            // Only the first and last tokens are used, so "a[]b[]c" means name a and class c.
            String[] tokens = spec.split(Id.PATTERN);
            // Only separators, neither a name nor a type
            if (tokens.length == 0) {
                return new Id(null, null);
            }
            // With a single token, as in "ds[]", that token is tried both as class name and as
            // bean name.
            String className = tokens[tokens.length - 1];
            Class<?> clazz;
            try {
                clazz = classLoader.loadClass(className);
            } catch (ClassNotFoundException e) {
                clazz = null;
            }
            String name = tokens[0];
            // A leading separator, as in "[]com.example.Ds", leaves an empty first token, read as
            // no name.
            if (name.isEmpty()) {
                name = null;
            }
            return new Id(name, clazz);
        }
    }
}
