package io.toro.gloop.web;

import com.toro.licensing.License;
import com.toro.licensing.LicenseManager;

import io.toro.common.util.Build;
import io.toro.martini.gloop.GloopExecutionContextHandlerInterceptorFactory;
import io.toro.martini.monitor.TimingHandlerInterceptor;
import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.web.InvocationCountingInterceptor;
import io.toro.martini.web.PackageHandlerMappingFactory;
import io.toro.martini.web.openapi.OpenApiSecuritySchemesProvider;
import io.toro.martini.web.swagger.SwaggerSecurityDefinitionsProvider;
import io.toro.martini.web.util.GloopApiUtils;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Web bean configuration
 */
public class GloopWebBeanConfig {

    /**
     * The REST specification path
     */
    public static final String BASE_REST_SPEC = "/rest";
    /**
     * The SOAP specification path
     */
    public static final String BASE_SOAP_SPEC = "/soap";
    /**
     * A matcher for BASE_REST_SPEC
     */
    private static final RequestMatcher MATCHER_REST_SPEC = new AntPathRequestMatcher(BASE_REST_SPEC + "/**");
    /**
     * A matcher for BASE_SOAP_SPEC
     */
    private static final RequestMatcher MATCHER_SOAP_SPEC = new AntPathRequestMatcher(BASE_SOAP_SPEC + "/**", "GET");
    /**
     * A matcher matching either MATCHER_SOAP_SPEC or MATCHER_REST_SPEC
     */
    public static final RequestMatcher MATCHER_SPEC = new OrRequestMatcher(MATCHER_SOAP_SPEC, MATCHER_REST_SPEC);
    /**
     * The Toro Properties object
     */
    private final ToroProperties systemProperties;

    /**
     * Initialize the configuration with a ToroProperties object
     *
     * @param systemProperties Toro Properties object
     */
    public GloopWebBeanConfig(ToroProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    /**
     * Create REST operation handler mapping bean.
     *
     * @param securityInterceptor The operation security interceptor to add to REST handlers.
     * @return The REST operation handler mapping bean.
     */
    @Bean
    PackageHandlerMappingFactory gloopRestOperationHandlerMappingFactory(
            GloopOperationSecurityInterceptor securityInterceptor,
            ContentNegotiationManager contentNegotiationManager) {
        // A leading slash is always added to "api.prefix", which defaults to "api": a value of
        // "v1" maps operations under "/v1". The ad-hoc mapping reads the same property separately,
        // so both must keep this form.
        String basePath = "/" + systemProperties.getString("api.prefix", "api");
        final GloopRestOperationHandlerMappingFactory mapping = new GloopRestOperationHandlerMappingFactory(basePath);
        mapping.setContentNegotiationManager(contentNegotiationManager);
        mapping.setPackageHandlerInterceptorFactories(GloopExecutionContextHandlerInterceptorFactory.INSTANCE);
        // REST and SOAP operations get the security interceptor between timing and invocation
        // counting. The ad-hoc mapping gets only the timing and counting interceptors.
        mapping.setHandlerInterceptors(TimingHandlerInterceptor.INSTANCE, securityInterceptor, 
                InvocationCountingInterceptor.INSTANCE);
        return mapping;
    }

    /**
     * Create SOAP operation handler mapping bean.
     *
     * @param securityInterceptor The operation security interceptor to add to SOAP handlers.
     * @return The SOAP operation handler mapping bean.
     */
    @Bean
    PackageHandlerMappingFactory gloopSoapOperationHandlerMappingFactory(GloopOperationSecurityInterceptor securityInterceptor) {
        final GloopSoapOperationHandlerMappingFactory mapping = new GloopSoapOperationHandlerMappingFactory(BASE_SOAP_SPEC);
        // The license is read each time documentation is requested, not once at startup. Non-free
        // licenses get null, meaning no extra description.
        mapping.setDocumentation(() -> {
            License license = LicenseManager.getInstance().getLicense();
            return license.isFree() ? GloopApiUtils.FREE_DESCRIPTION : null;
        });
        mapping.setPackageHandlerInterceptorFactories(GloopExecutionContextHandlerInterceptorFactory.INSTANCE);
        mapping.setHandlerInterceptors(TimingHandlerInterceptor.INSTANCE, securityInterceptor, 
                InvocationCountingInterceptor.INSTANCE);
        return mapping;
    }

    /**
     * Returns a handler mapping for SOAP operations that were not found under the SOAP path.
     *
     * @return A handler mapping for SOAP operations that were not found under the SOAP path.
     */
    @Bean
    HandlerMapping gloopSoapOperationNotFoundHandlerMapping() {
        // Handles SOAP requests under "/soap" that no SOAP operation mapping matched.
        return new GloopSoapOperationNotFoundHandlerMapping(BASE_SOAP_SPEC);
    }

    /**
     * Create REST ad-hoc handler mapping bean.
     *
     * @return The REST ad-hoc operation handler mapping bean.
     */
    @Bean
    PackageHandlerMappingFactory gloopAdhocRestHandlerMappingFactory() {
        final GloopAdhocRestHandlerMappingFactory mapping =
                new GloopAdhocRestHandlerMappingFactory("/" + systemProperties.getString("api.prefix", "api"));
        mapping.setPackageHandlerInterceptorFactories(GloopExecutionContextHandlerInterceptorFactory.INSTANCE);
        mapping.setHandlerInterceptors(TimingHandlerInterceptor.INSTANCE, InvocationCountingInterceptor.INSTANCE);
        return mapping;
    }

    /**
     * Create REST specification handler mapping bean.
     *
     * @return The REST specification handler mapping bean.
     */
    @Bean
    PackageHandlerMappingFactory gloopRestDefinitionHandlerMappingFactory(AccessControlService accessControlService) {
        // Basic auth defaults to off, and the one flag goes to both the Swagger and the OpenAPI
        // provider so the two specifications describe the same schemes.
        boolean basicAuthEnabled = systemProperties.getBoolean("api.basic.auth", false);
        SwaggerSecurityDefinitionsProvider swaggerSecurityDefinitionsProvider = new SwaggerSecurityDefinitionsProvider(accessControlService);
        swaggerSecurityDefinitionsProvider.setBasicAuthEnabled(basicAuthEnabled);
        OpenApiSecuritySchemesProvider openApiSecuritySchemesProvider = new OpenApiSecuritySchemesProvider(accessControlService);
        openApiSecuritySchemesProvider.setBasicAuthEnabled(basicAuthEnabled);

        final GloopRestDefinitionHandlerMappingFactory mapping = new GloopRestDefinitionHandlerMappingFactory(BASE_REST_SPEC);
        mapping.setSwaggerSecurityDefinitionsProvider(swaggerSecurityDefinitionsProvider);
        mapping.setOpenApiSecuritySchemesProvider(openApiSecuritySchemesProvider);
        // Unlike the mapping paths, the definition base path is the raw prefix without a leading
        // slash.
        mapping.setDefinitionBasePath(systemProperties.getString("api.prefix", "api"));
        mapping.addPostProcessor(new Response401Injector());
        return mapping;
    }

    /**
     * Create list of REST operation input handlers.
     *
     * @return The list of REST operation input handlers.
     */
    @Bean
    List<GloopRestOperationInputHandler> gloopRestOperationInputHandlers() {
        // Input handlers are handed to the adapter in this list order.
        List<GloopRestOperationInputHandler> handlers = new ArrayList<>();

        handlers.add(new GloopRestOperationTrackerInputHandler());
        handlers.add(new GloopRestOperationRequestResponseInputHandler());
        handlers.add(new GloopRestOperationSessionInputHandler());
        handlers.add(new GloopRestOperationAttributeInputHandler());
        handlers.add(new GloopRestOperationRequestSpecificInputHandler());
        handlers.add(new GloopRestOperationPathInputHandler());
        handlers.add(new GloopRestOperationFormInputHandler());
        handlers.add(new GloopRestOperationHeaderInputHandler());
        handlers.add(new GloopRestOperationCookieInputHandler());
        handlers.add(new GloopRestOperationQueryParametersInputHandler());
        handlers.add(new GloopRestOperationBodyInputHandler());

        return handlers;
    }

    /**
     * Create list of REST operation output handlers.
     *
     * @param contentNegotiationManager The content negotiation manager.
     * @return The list of REST operation output handlers.
     */
    @Bean
    List<GloopRestOperationOutputHandler> gloopRestOperationOutputHandlers(ContentNegotiationManager contentNegotiationManager) {
        List<GloopRestOperationOutputHandler> handlers = new ArrayList<>();

        // Handlers for specific results come before the general serializing handler. The feed and
        // multipart handlers are given their result types by class name.
        handlers.add(new GloopRestOperationNullOutputHandler());
        handlers.add(new GloopRestOperationAlreadyHandledOutputHandler());

        //RSS Feed
        handlers.add(new GloopRestOperationSyndFeedOutputHandler("io.toro.martini.rss.Feed"));

        //MultipartFile
        handlers.add(new GloopRestMultipartOutputHandler("io.toro.martini.http.MultipartFile"));

        handlers.add(new GloopRestOperationViewOutputHandler());

        //Serializing handler
        handlers.add(new GloopRestOperationSerializingOutputHandler(contentNegotiationManager));

        return handlers;
    }

    /**
     * Create REST operation handler adapter.
     *
     * @param gloopRestOperationInputHandlers  List of built input handlers.
     * @param gloopRestOperationOutputHandlers List of built output handlers.
     * @return The REST operation handler adapter bean.
     */
    @Bean
    GloopRestOperationHandlerAdapter gloopRestOperationHandlerAdapter(List<GloopRestOperationInputHandler> gloopRestOperationInputHandlers,
                                                                      List<GloopRestOperationOutputHandler> gloopRestOperationOutputHandlers) {
        GloopRestOperationHandlerAdapter handlerAdapter = new GloopRestOperationHandlerAdapter();

        // This is the same attribute name used by the execution context interceptor factory
        // registered on the mappings.
        handlerAdapter.setExecutionContextAttributeName(GloopExecutionContextHandlerInterceptorFactory.ATTR_CONTEXT);
        handlerAdapter.setInputHandlers(gloopRestOperationInputHandlers);
        handlerAdapter.setOutputHandlers(gloopRestOperationOutputHandlers);
        // All standard HTTP methods except CONNECT are accepted.
        handlerAdapter.setSupportedMethods(new String[]{"GET", "POST", "PUT", "DELETE",
                "PATCH", "HEAD", "OPTIONS", "TRACE"});

        return handlerAdapter;
    }

    /**
     * Create SOAP operation handler adapter.
     *
     * @return The SOAP handler adapter bean.
     * @throws Exception Exception if there is any issue creating the adapter.
     */
    @Bean
    GloopSoapOperationHandlerAdapter gloopSoapOperationHandlerAdapter() throws Exception {
        GloopSoapOperationHandlerAdapter handlerAdapter = new GloopSoapOperationHandlerAdapter();

        handlerAdapter.setActorValue(Build.getServerDescription());

        return handlerAdapter;
    }
}
