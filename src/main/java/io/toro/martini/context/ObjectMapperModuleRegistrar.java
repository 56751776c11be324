/*
 * Hooks into bean creation: Spring hands in the factory first, and each initialised bean then
 * passes through postProcessAfterInitialization, where only ObjectMapper instances are touched.
 */
package io.toro.martini.context;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Registers every Jackson {@link Module} bean of the context on each {@link ObjectMapper} bean of the context.
 */
public class ObjectMapperModuleRegistrar implements BeanPostProcessor, BeanFactoryAware {
    private static final Logger logger = LoggerFactory.getLogger(ObjectMapperModuleRegistrar.class);

    private ListableBeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // A factory that cannot list beans leaves the field null, and every mapper is then
        // returned untouched.
        if (beanFactory instanceof ListableBeanFactory) {
            this.beanFactory = (ListableBeanFactory) beanFactory;
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (!(bean instanceof ObjectMapper) || beanFactory == null) return bean;

        // Module beans are looked up anew for every mapper, which may create module singletons at
        // this point; with no modules, the mapper passes through unchanged.
        Map<String, Module> modules = beanFactory.getBeansOfType(Module.class);
        for (Map.Entry<String, Module> module : modules.entrySet()) {
            logger.debug("Registering Jackson module '{}' on object mapper '{}'", module.getKey(), beanName);
            ((ObjectMapper) bean).registerModule(module.getValue());
        }
        return bean;
    }
}
