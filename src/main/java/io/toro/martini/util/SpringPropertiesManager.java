/*
 * Exposes the system properties to Spring as a Properties bean by wrapping
 * SystemPropertiesProvider.get() in a PropertiesView; isSingleton returning true lets the
 * container build it once and reuse it.
 */
package io.toro.martini.util;

import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.properties.PropertiesView;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

public class SpringPropertiesManager implements FactoryBean<Properties> {

    @Override
    public Properties getObject() throws Exception {
        return new PropertiesView(SystemPropertiesProvider.get());
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
