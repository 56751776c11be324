/*
 * Sets up Spring MVC for the ESB web layer by overriding the hooks of
 * DelegatingWebMvcConfiguration for exception resolvers, message converters, content negotiation,
 * formatters, argument resolvers, return value handlers and the handler adapter. It also declares
 * beans for an API interceptor, request argument resolvers and package-based handler mappings. The
 * ToroProperties given to the constructor drive the default response format and pretty printing.
 * The application context captured in setApplicationContext is used by later hooks, so they rely
 * on Spring calling it before building the MVC infrastructure. Exception resolvers, argument
 * resolvers and return value handlers all reuse getMessageConverters() and
 * mvcContentNegotiationManager(), so they share the converter list and negotiation rules set up
 * here.
 */
package org.springframework.web.servlet.config.annotation;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import groovy.lang.GString;

import io.toro.martini.context.ObjectMapperModuleRegistrar;
import io.toro.martini.invoker.ServiceWebBeanConfig;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.jackson.ESBJacksonProvider;
import io.toro.martini.web.DynamicRequestMappingInfoProvider;
import io.toro.martini.web.GroovyWebBeanConfig;
import io.toro.martini.web.LegacyPackageHandlerInterceptorFactory;
import io.toro.martini.web.PackageHandlerInterceptorFactory;
import io.toro.martini.web.PackageHandlerMappingFactory;
import io.toro.martini.web.PackageHandlerMappingProvider;
import io.toro.martini.web.PackageInjectingHandlerInterceptorFactory;
import io.toro.martini.web.PerClassJacksonHttpMessageConverter;
import io.toro.martini.web.method.MarketQueryHandlerMethodArgumentResolver;
import io.toro.martini.web.method.NotificationPredicateMethodArgumentResolver;
import io.toro.martini.web.method.PackagePredicateMethodArgumentResolver;
import io.toro.martini.web.method.PageableMethodArgumentResolver;
import io.toro.martini.web.method.ServicePredicateMethodArgumentResolver;
import io.toro.martini.web.method.StringToServiceGroupTypeConverter;
import io.toro.martini.web.spring.mvc.converter.ESBAllEncompassingFormHttpMessageConverter;
import io.toro.martini.web.spring.mvc.converter.ESBMappingJackson2HttpMessageConverter;
import io.toro.martini.web.spring.mvc.converter.ESBMappingJackson2XmlHttpMessageConverter;
import io.toro.martini.web.spring.mvc.converter.ESBStringHttpMessageConverter;
import io.toro.martini.web.spring.mvc.converter.ESBYamlMessageConverter;
import io.toro.martini.web.spring.mvc.handler.GroovyClosureReturnValueHandler;
import io.toro.martini.web.spring.mvc.handler.MultipartFileReturnValueHandler;
import io.toro.martini.web.spring.mvc.handler.SyndFeedReturnValueHandler;
import io.toro.martini.web.spring.mvc.resolver.ESBExceptionHandlerExceptionResolver;
import io.toro.martini.web.spring.mvc.resolver.ESBHandlerMethodArgumentResolver;
import io.toro.martini.web.spring.mvc.resolver.ESBRequestParamMethodArgumentResolver;
import io.toro.martini.web.spring.mvc.resolver.ESBRequestPartMethodArgumentResolver;
import io.toro.martini.web.spring.mvc.resolver.RESTESBExceptionHandlerExceptionResolver;
import io.toro.martini.web.swagger.PackageScanningRequestMappingInfoProvider;
import io.toro.martini.web.swagger.RequestMappingInfoProvider;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.ESBRestAPILicenseHandlerFilter;
import org.springframework.web.servlet.handler.MappedInterceptor;
import org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ESBRequestResponseBodyMethodProcessor;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.JsonViewResponseBodyAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * The overrides below replace Spring MVC's default converters, resolvers and content negotiation.
 * The imported configurations add the web beans for services and Groovy.
 */
@Configuration
@Import({ ServiceWebBeanConfig.class,
		GroovyWebBeanConfig.class })
public class ESBWebMvcConfig extends DelegatingWebMvcConfiguration implements ApplicationContextAware {

	// Stays null until setApplicationContext runs. It is used as the message source, by the string
	// converter, by the XML mapper builder and for the bean lookup in
	// servicePredicateMethodArgumentResolver.
	private ApplicationContext applicationContext;
	// Read when the converters and content negotiation are built. The pretty-print suppliers also
	// read it again on every call.
	private ToroProperties systemProperties;

	// Spring supplies the properties through this constructor, so they are available before any
	// configuration hook runs.
	public ESBWebMvcConfig(final ToroProperties systemProperties) {
		super();
		this.systemProperties = systemProperties;
	}

	@Bean
	BeanPostProcessor objectMapperModuleRegistrar() {
		return new ObjectMapperModuleRegistrar();
	}

	// Hands the context to the superclass, which uses it for its own infrastructure beans, and
	// keeps a copy for the hooks in this class.
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);

		this.applicationContext = applicationContext;	
	} 

	@SuppressWarnings("deprecation")
	@Override
	protected void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {	

		// REST action errors are resolved first, before the general ESB handler below
	    configureExceptionHandlerExceptionResolver(exceptionResolvers, new RESTESBExceptionHandlerExceptionResolver(systemProperties));
		
	    // General ESB exception handler
	    configureExceptionHandlerExceptionResolver(exceptionResolvers, new ESBExceptionHandlerExceptionResolver());

	    // Resolves exceptions annotated with @ResponseStatus
	    ResponseStatusExceptionResolver responseStatusExceptionResolver = new ResponseStatusExceptionResolver();
		// Lets the reason text of a @ResponseStatus annotation be looked up as a message code in
		// the context's message sources.
		responseStatusExceptionResolver.setMessageSource(applicationContext);
	    exceptionResolvers.add(responseStatusExceptionResolver);
	    
	    // Handles standard Spring MVC exceptions
		exceptionResolvers.add(new DefaultHandlerExceptionResolver());
	}
	
	// Resolvers built here are not Spring beans, so this wires each one by hand. It gives them the
	// same negotiation manager and converters as controllers, so error bodies come out in the
	// format the request asked for.
	private void configureExceptionHandlerExceptionResolver(List<HandlerExceptionResolver> exceptionResolvers, ExceptionHandlerExceptionResolver exceptionHandlerExceptionResolver) {
		exceptionHandlerExceptionResolver.setContentNegotiationManager(mvcContentNegotiationManager());        
		exceptionHandlerExceptionResolver.setMessageConverters(getMessageConverters());
        
	    // Lets @JsonView on @ExceptionHandler methods limit which fields of an error body are
	    // serialized.
	    List<ResponseBodyAdvice<?>> interceptors = new ArrayList<ResponseBodyAdvice<?>>();
	    interceptors.add(new JsonViewResponseBodyAdvice());
	    exceptionHandlerExceptionResolver.setResponseBodyAdvice(interceptors);
	    
	    // afterPropertiesSet must come last. It builds the resolver's argument resolvers, return
	    // value handlers and @ControllerAdvice cache, and the advice lookup needs the context set
	    // on the line before.
	    exceptionHandlerExceptionResolver.setApplicationContext(this.applicationContext);
	    exceptionHandlerExceptionResolver.afterPropertiesSet();
	    exceptionResolvers.add(exceptionHandlerExceptionResolver);		
	}

	// Order sets priority, because Spring uses the first converter that accepts the type and media
	// type. Filling this list also stops Spring from adding its default converters. The per-class
	// Swagger converters must stay ahead of the general Jackson converters so those
	// models are written with the Swagger mappers.
	@Override
	protected void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
		StringHttpMessageConverter stringConverter = new ESBStringHttpMessageConverter(applicationContext);
		// Stops every string response from carrying an Accept-Charset header that lists all
		// charsets the JVM supports.
		stringConverter.setWriteAcceptCharset(false);
		
		// Placed first so byte[] bodies are written as raw bytes rather than reaching a text or
		// Jackson converter.
		messageConverters.add(new ByteArrayHttpMessageConverter());
		messageConverters.add(stringConverter);
		messageConverters.add(new ResourceHttpMessageConverter());
		messageConverters.add(new SourceHttpMessageConverter());
		messageConverters.add(new ESBAllEncompassingFormHttpMessageConverter());
		
		// Makes Groovy GString values serialize through toString(), so an interpolated string is
		// written as a plain string instead of as a bean with properties.
		Module gStringModule = new SimpleModule("GStringModule", 
				new Version(1, 0, 0, "", "com.toro", "GStringModule"))
		        .addSerializer(GString.class, ToStringSerializer.instance);
				
        //Specify the Jackson/JAXB pair of annotation introspectors to use during marshalling
        JacksonAnnotationIntrospector primary = new JacksonAnnotationIntrospector();
        // In the pair, Jackson annotations are consulted first and JAXB annotations only fill in
        // where no Jackson annotation applies.
        JaxbAnnotationIntrospector secondary = new JaxbAnnotationIntrospector(TypeFactory.defaultInstance());
        AnnotationIntrospector pair = AnnotationIntrospector.pair(primary, secondary);
        
        //create a new XML mapper and set the aforementioned pair annotation introspectors
        ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.xml().applicationContext(this.applicationContext).build();
        // Replaces the introspector the builder configured, so the XML mapper honours both
        // annotation sets.
        objectMapper.setAnnotationIntrospector(pair);
        objectMapper.registerModule(gStringModule);
                        
 		// The property is read on every call, so changing marshaller.pretty.print takes effect
 		// without rebuilding the converters. The two per-class
 		// converters share this one supplier.
 		BooleanSupplier prettyPrint = () -> { return systemProperties.getBoolean("marshaller.pretty.print"); };
 		
		
		// Each per-class converter is limited to one media type, so a Swagger model requested as
		// JSON and one requested as YAML go to different mappers.
		MediaType jsonOnly = MediaType.APPLICATION_JSON;
		MediaType yamlOnly = MediaType.parseMediaType("application/x-yaml");
		
		// Declared with a wildcard type so the JSON and YAML Swagger converters can share one list
		// and one pretty-print setup.
		List<PerClassJacksonHttpMessageConverter<?>> converters = new LinkedList<>();
		
		// Only handles io.swagger.models.Swagger, using Swagger's own JSON mapper. Other types
		// fall through to the general converters below.
		converters.add(new PerClassJacksonHttpMessageConverter(io.swagger.util.Json.mapper(), io.swagger.models.Swagger.class, jsonOnly));
		converters.add(new PerClassJacksonHttpMessageConverter(io.swagger.util.Yaml.mapper(), io.swagger.models.Swagger.class, yamlOnly));

		// Both converters receive the same supplier, so a single property controls pretty printing
		// for both.
		converters.forEach(c -> c.setPrettyPrint(prettyPrint));
		
		messageConverters.addAll(converters);
		
		// The XML converter gets the mapper built above, passed through ESBJacksonProvider before
		// use.
		messageConverters.add(new ESBMappingJackson2XmlHttpMessageConverter(ESBJacksonProvider.configureObjectMapper(objectMapper)));
        // The JSON converter uses the mapper held by ESBJacksonProvider rather than the XML one
        // built here.
        messageConverters.add(new ESBMappingJackson2HttpMessageConverter(ESBJacksonProvider.getMapper()));
        messageConverters.add(new ESBYamlMessageConverter());
    }

	@Override
    protected void configureContentNegotiation(ContentNegotiationConfigurer configurer) {		
		// Only the exact, case-sensitive value "xml" selects XML. Any other value, including "XML"
		// or a missing property, gives JSON.
		MediaType defaultContentType = "xml".equals(systemProperties.getString("default.format")) ?
				MediaType.APPLICATION_XML : MediaType.APPLICATION_JSON;
		
        configurer.
        	favorPathExtension(false).
        	favorParameter(true).
        	parameterName("dataFormat").
        	mediaType("yaml", MediaType.parseMediaType("application/x-yaml")).
        	mediaType("default", defaultContentType).
        	defaultContentType(defaultContentType, MediaType.ALL);
    }

	@Override
	protected void addFormatters(FormatterRegistry registry) {
		// Lets Spring convert String request values into the service group type when binding
		// handler method arguments.
		registry.addConverter(new StringToServiceGroupTypeConverter());
	}
	
	@Override
	protected final void addInterceptors(InterceptorRegistry registry) {
		// Only delegates to the superclass, which collects interceptors from the WebMvcConfigurer
		// beans. Being final, subclasses cannot replace that behaviour.
		super.addInterceptors(registry);
	}

    @SuppressWarnings("deprecation")
	@Override
    protected void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
    	// Stays null when the context's bean factory is not configurable, and the null is passed
    	// to the request-param resolver as is.
    	ConfigurableBeanFactory configurableBeanFactory = null;

		if (this.getApplicationContext().getAutowireCapableBeanFactory() instanceof ConfigurableBeanFactory) {
			configurableBeanFactory = (ConfigurableBeanFactory) this.getApplicationContext().getAutowireCapableBeanFactory();
		}

        argumentResolvers.add(new ESBRequestParamMethodArgumentResolver(configurableBeanFactory, false));
        // getMessageConverters() returns the list the superclass builds once from
        // configureMessageConverters. Request bodies are therefore read with the same converters
        // used to write responses.
        argumentResolvers.add(new ESBRequestResponseBodyMethodProcessor(getMessageConverters(), mvcContentNegotiationManager()));
        argumentResolvers.add(new ESBRequestPartMethodArgumentResolver(getMessageConverters()));
        argumentResolvers.add(new ESBHandlerMethodArgumentResolver());
        
        
        // Calls to @Bean methods in a @Configuration class return the container's singletons, so
        // these resolvers are the same instances other beans can inject.
        argumentResolvers.add(pageableMethodArgumentResolver());
        argumentResolvers.add(notificationPredicateMethodArgumentResolver());
        argumentResolvers.add(packagePredicateMethodArgumentResolver());
        argumentResolvers.add(servicePredicateMethodArgumentResolver());
        argumentResolvers.add(marketQueryHandlerMethodArgumentResolver());
    }

    @Override
    protected void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {
    	returnValueHandlers.add(new GroovyClosureReturnValueHandler());
    	
		SyndFeedReturnValueHandler syndFeedReturnValueHandler = new SyndFeedReturnValueHandler();
		// The property is read on each call, matching the converters, so the setting takes effect
		// without a restart of this configuration.
		syndFeedReturnValueHandler.setMarshallerPrettyPrint(() -> { return systemProperties.getBoolean("marshaller.pretty.print"); });
        returnValueHandlers.add(syndFeedReturnValueHandler);
        
    	returnValueHandlers.add(new MultipartFileReturnValueHandler());
    	// Uses the same converter list and negotiation manager as the body argument resolver, so
    	// responses use the same formats that request bodies are read with.
    	returnValueHandlers.add(new ESBRequestResponseBodyMethodProcessor(getMessageConverters(), mvcContentNegotiationManager()));
    }
    
    @Override
    protected RequestMappingHandlerAdapter createRequestMappingHandlerAdapter() {
    	// The superclass fills the returned adapter with the converters, resolvers and handlers
    	// configured above, so only the adapter's class changes here.
    	return new OrderAwareRequestMappingHandlerAdapter();
    }
    
    @Bean
    MappedInterceptor esbApiLicenseInterceptor() {
    	// Handler mappings pick up MappedInterceptor beans from the context and apply this one to
    	// every path under /esbapi, at any depth.
    	return new MappedInterceptor(new String[] { "/esbapi/**"}, new ESBRestAPILicenseHandlerFilter());
    }
    
    @Bean
    PageableMethodArgumentResolver pageableMethodArgumentResolver() {
    	return new PageableMethodArgumentResolver();
    }
    
    @Bean
    NotificationPredicateMethodArgumentResolver notificationPredicateMethodArgumentResolver() {
    	return new NotificationPredicateMethodArgumentResolver();
    }
    
    @Bean
    PackagePredicateMethodArgumentResolver packagePredicateMethodArgumentResolver() {
    	return new PackagePredicateMethodArgumentResolver();
    }
    
    // @DependsOn makes the packageManager bean start first. getBean looks up
    // MartiniPackageProvider by type, so it fails when the context has no bean of that type or
    // more than one.
    @Bean @DependsOn("packageManager")
    ServicePredicateMethodArgumentResolver servicePredicateMethodArgumentResolver() {
    	MartiniPackageProvider packageProvider = applicationContext.getBean(MartiniPackageProvider.class);
    	return new ServicePredicateMethodArgumentResolver(packageProvider);    	
    }
    
    @Bean
    MarketQueryHandlerMethodArgumentResolver marketQueryHandlerMethodArgumentResolver() {
    	return new MarketQueryHandlerMethodArgumentResolver();
    }
    
    @Bean
    PackageHandlerInterceptorFactory packageHandlerInterceptorFactory() {
    	PackageInjectingHandlerInterceptorFactory instance = new PackageInjectingHandlerInterceptorFactory();
    	// The attribute name is fixed here. Any code that reads this attribute has to use the same
    	// string.
    	instance.setPackageAttributeName("CURRENT_PACKAGE");
    	
    	return instance;
    }
    
    @Bean
    PackageHandlerInterceptorFactory legacyPackageInjectingHandlerInterceptorFactory() {
    	return new LegacyPackageHandlerInterceptorFactory();
    }
    
    // Each List parameter receives every bean of that type, so both interceptor factories declared
    // above are passed in.
    @Bean
    PackageHandlerMappingProvider packageHandlerMappingProvider(MartiniPackageProvider packageProvider,
    		List<PackageHandlerInterceptorFactory> packageHandlerInterceptorFactories,
    		List<PackageHandlerMappingFactory> packageHandlerMappingFactories) {
    	
    	PackageHandlerMappingProvider provider = new PackageHandlerMappingProvider(packageProvider, packageHandlerInterceptorFactories, packageHandlerMappingFactories);
		// Guava's ImmutableSet keeps the set from being changed after it is handed to the
		// provider. Watching another extension means adding it here.
		provider.setWatchedExtensions(ImmutableSet.of("api","gloop", "flux", "gtpl"));
		
		return provider;
    }
    
    @Bean
    DynamicRequestMappingInfoProvider dynamicRequestMappingInfoProvider(PackageHandlerMappingProvider provider) {
    	// Receives the provider bean declared above by parameter injection rather than creating a
    	// second provider.
    	return new DynamicRequestMappingInfoProvider(provider);
    }

    @Bean
    RequestMappingInfoProvider packageScanningRequestMappingInfoProvider(){
        final PackageScanningRequestMappingInfoProvider requestMappingInfoProvider = new PackageScanningRequestMappingInfoProvider();
        // The two package names are listed in an immutable list. Endpoints in other packages need
        // their package added here.
        requestMappingInfoProvider.setResourcePackages(ImmutableList.of("io.toro.martini.rest.action","io.toro.martini.web.management"));
        return requestMappingInfoProvider;
    }
 
}
