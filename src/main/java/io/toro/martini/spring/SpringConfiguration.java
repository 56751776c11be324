/*
 * Spring configuration that builds the context provider from a feature config reader over "conf"
 * and the injected root application context.
 */
package io.toro.martini.spring;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration class for Spring Application Context.<br/>
 * Contains bean defintion for {@link SpringContextProvider}
 */
@Configuration
public class SpringConfiguration {

	@Autowired
	private ApplicationContext rootContext;
	
	@Bean
	public SpringContextProvider contextProvider() {
		// Inside a @Configuration class this call goes through Spring's proxy, so it returns the
		// same singleton reader bean declared below rather than a second instance.
		return new DefaultSpringContextProvider(springFeatureConfigReader(), rootContext);
	}
	
	@Bean
	public SpringFeatureConfigReader springFeatureConfigReader() {
		return new SpringFeatureConfigReader("conf");
	}    
}
