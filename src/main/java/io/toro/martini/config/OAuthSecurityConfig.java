/*
 * Sets up Spring Security and Spring OAuth2 for the application: an authorization server that
 * issues password and refresh-token grants for one in-memory client, and six ordered filter chains
 * for the token endpoint preflight, API explorer, WebSocket, invoke, custom API and admin API
 * paths. Most chains put the shared OAuth2 processing filter ahead of the pre-authenticated filter
 * slot and decide access through the shared voter-based access decision manager. One
 * ProviderManager, exposed through a Supplier bean, authenticates users, tokens and Basic
 * credentials, and falls back to the core authentication manager. The cors.allowed property
 * switches CORS handling on; it is read both from the Spring Environment and through
 * systemProperties.
 */
package io.toro.martini.config;

import com.google.common.collect.ImmutableList;

import io.toro.marketplace.core.MarketplaceApiFactoryProvider;
import io.toro.martini.invoker.ServicePermissionRepository;
import io.toro.martini.invoker.ServiceSecurityInterceptor;
import io.toro.martini.invoker.ServiceSecurityMetadataSource;
import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.security.AffirmativeBased;
import io.toro.martini.security.ESBAuthorityType;
import io.toro.martini.security.ESBGrantedAuthority;
import io.toro.martini.security.UserDetailsAuthenticationProvider;
import io.toro.martini.security.oauth.OAuth2AuthenticationProcessingFilter;
import io.toro.martini.security.oauth.OAuth2AuthenticationProvider;
import io.toro.martini.security.oauth.impl.ESBTokenEnhancer;
import io.toro.martini.security.oauth.impl.ESBTokenService;
import io.toro.martini.security.oauth.impl.ESBTokenStore;
import io.toro.martini.web.DynamicRequestMappingSecurityInterceptor;
import io.toro.martini.web.MartiniAnnotationSecurityMetadataSource;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.HttpMethod;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.CompositeTokenGranter;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.oauth2.provider.client.ClientCredentialsTokenEndpointFilter;
import org.springframework.security.oauth2.provider.client.ClientDetailsUserDetailsService;
import org.springframework.security.oauth2.provider.client.InMemoryClientDetailsService;
import org.springframework.security.oauth2.provider.error.OAuth2AccessDeniedHandler;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;
import org.springframework.security.oauth2.provider.password.ResourceOwnerPasswordTokenGranter;
import org.springframework.security.oauth2.provider.refresh.RefreshTokenGranter;
import org.springframework.security.oauth2.provider.request.DefaultOAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.expression.WebExpressionVoter;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.ELRequestMatcher;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Configuration
public class OAuthSecurityConfig {
	
	/**
	 * Access token lifetime in seconds, from oauth.access.token.validity and 3600 by default;
	 * clientDetailsService copies it onto the single client.
	 */
	@Value("${oauth.access.token.validity:3600}")
	private int accessTokenValidity;


	/**
	 * The token store in tokenServices persists tokens in this data source.
	 */
	@Autowired
	@Qualifier("configDataSource")
	private DataSource dataSource;
	
	/**
	 * Loads user details for the user-details provider and feeds the token service and token
	 * enhancer.
	 */
	@Autowired 
	private AccessControlService accessControlService;
	

	/**
	 * Parent of the OAuth2 ProviderManager, consulted when neither of its own providers returns an
	 * authentication.
	 */
	@Autowired
	private AuthenticationManager coreAuthenticationManager;
	
	@Autowired
	private ToroProperties systemProperties;
	
	/**
	 * Because it is non-static, this class can read systemProperties of the enclosing
	 * configuration for the CORS settings.
	 */
	@Configuration
	@EnableAuthorizationServer
	class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {
		
		@Autowired
		@Qualifier("oauth2AuthenticationManagerSupplier")
		private Supplier<AuthenticationManager> oauth2AuthenticationManagerSupplier;
		
		@Autowired
		@Qualifier("tokenServices")
		private DefaultTokenServices tokenServices;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		private AccessDeniedHandler accessDeniedHandler;
		
		@Autowired
		private ClientDetailsService clientDetailsService;
		
		@Override 
		public void configure(AuthorizationServerSecurityConfigurer security) throws Exception {
			// The entry point built for clients uses the Basic type, so failed client
			// authentication at the token endpoint is challenged with Basic rather than Bearer.
			security.authenticationEntryPoint(clientAuthenticationEntryPoint());
			// Lets a client send its id and secret as request parameters instead of a Basic
			// header.
			security.addTokenEndpointAuthenticationFilter(clientCredentialsTokenEndpointFilter());
			security.accessDeniedHandler(accessDeniedHandler);
		}
		
		@Override
		public void configure(ClientDetailsServiceConfigurer clientDetails) throws Exception {
			clientDetails.withClientDetails(clientDetailsService);
		}
		
		@Override
		public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
			// Only the two granters from tokenGranter are wired, so the token endpoint accepts
			// only password and refresh_token grants.
			endpoints
				.tokenGranter(tokenGranter())
				.tokenServices(tokenServices);
			
			// The interceptor is added only when cors.allowed is true in systemProperties; the
			// methods, max age and header list are read once here, but the allowed origin is read
			// again on every request.
			if(systemProperties.getBoolean("cors.allowed",false)){
				final String methodsString = systemProperties.getString("cors.allowed.methods","GET,POST,HEAD,OPTIONS");
			    final String maxAge = systemProperties.getString("cors.preflight.maxage", "1800");
			    // The list is copied into an ArrayList because the list from Arrays.asList is
			    // fixed-size and the next line removes from it.
			    final List<String> headers = new ArrayList<>(Arrays.asList(
			        systemProperties.getString("cors.allowed.headers", "Origin,Accept,X-Requested-With,Content-Type" +
			            ",Access-Control-Request-Method,Access-Control-Request-Headers,Authorization").split(",")));
			// Removes only the first empty entry, for example "Origin,,Accept" gives [Origin, "",
			// Accept] and then [Origin, Accept]; trailing empty entries never get here, since
			// split already drops them.
			headers.remove("");
			endpoints.addInterceptor(new HandlerInterceptorAdapter() {
			        @Override
			        public boolean preHandle(HttpServletRequest hsr, HttpServletResponse rs, Object o) throws Exception {
			        rs.setHeader("Access-Control-Allow-Origin", systemProperties.getString("cors.allowed.origins","*"));
			        if (headers.isEmpty()) {
			            rs.setHeader("Access-Control-Allow-Methods", methodsString);
			        }
			        rs.setHeader("Access-Control-Max-Age", maxAge);

			        // A fresh set is built for each request, so the shared headers list is never
			        // changed by the wildcard branch.
			        Set<String> tempHeaders = new HashSet<>(headers);
			        // a '*' entry allows whatever headers the request carries
			        if (tempHeaders.contains("*")) {
			            tempHeaders = new HashSet<>();
			            // With a "*" entry, the request's own header names are echoed back; a
			            // request carrying Host and Authorization gets "Host,Authorization" in
			            // some order, since a HashSet has none.
			            Enumeration<String> headerNames = hsr.getHeaderNames();
			            while (headerNames.hasMoreElements()) {
			                tempHeaders.add(headerNames.nextElement());
			            }
			        } else {
			            tempHeaders = new HashSet<>(headers);
			        }
			        rs.addHeader("Access-Control-Allow-Headers", StringUtils.join(tempHeaders, ","));
			        // Returning true lets the token endpoint go on to handle the request after the
			        // headers are set.
			        return true;
			        }
			    });
			}
		}
		
		@Bean
		public Filter clientCredentialsTokenEndpointFilter() throws Exception {
			ClientCredentialsTokenEndpointFilter clientCredentialsTokenEndpointFilter = new ClientCredentialsTokenEndpointFilter();
			// The filter gets its own ProviderManager with one provider, so client credentials are
			// checked against client details only and never against user accounts.
			clientCredentialsTokenEndpointFilter.setAuthenticationManager(
					new ProviderManager(Collections.singletonList(clientDetailsUserServiceAuthenticationProvider())));
			return clientCredentialsTokenEndpointFilter;
		}
		
		@Bean
		public AuthenticationProvider clientDetailsUserServiceAuthenticationProvider() {
			DaoAuthenticationProvider userDetailsAuthenticationProvider = new DaoAuthenticationProvider();
			// ClientDetailsUserDetailsService presents each client as a user whose name is the
			// client id and whose password is the client secret, so DaoAuthenticationProvider can
			// check them.
			userDetailsAuthenticationProvider.setUserDetailsService(new ClientDetailsUserDetailsService(clientDetailsService));
			return userDetailsAuthenticationProvider;
		}
		
		@Bean
		public AuthenticationEntryPoint clientAuthenticationEntryPoint() {
			OAuth2AuthenticationEntryPoint clientAuthenticationEntryPoint = new OAuth2AuthenticationEntryPoint();
			clientAuthenticationEntryPoint.setTypeName("Basic");
			return clientAuthenticationEntryPoint;
		}
		
		@Bean
		public TokenGranter tokenGranter() {
			DefaultOAuth2RequestFactory oauth2RequestFactory = new DefaultOAuth2RequestFactory(clientDetailsService);
			// The password grant checks the resource owner's username and password against the
			// shared OAuth2 manager.
			TokenGranter resourceOwnerPasswordTokenGranter = new ResourceOwnerPasswordTokenGranter(oauth2AuthenticationManagerSupplier.get(),
					tokenServices, clientDetailsService, oauth2RequestFactory);
			TokenGranter refreshTokenGranter = new RefreshTokenGranter(tokenServices, clientDetailsService, oauth2RequestFactory);
							
			// CompositeTokenGranter asks the granters in list order and returns the first token
			// produced; a grant type neither handles gets no token.
			return new CompositeTokenGranter(Arrays.asList(resourceOwnerPasswordTokenGranter, refreshTokenGranter));
		}
	}
	
	/**
	 * Order -1 puts this chain ahead of the others, and it exists only when CorsCondition matches.
	 * It is selected just for OPTIONS requests to the token endpoint, and it answers them using
	 * the corsConfigurationSource bean, with no authentication needed.
	 */
	@Configuration
	@Order(-1)
	@Conditional(CorsCondition.class)
	public class OAuthTokenOptionsSecurity extends WebSecurityConfigurerAdapter{
		protected void configure(HttpSecurity http) throws Exception {
			http
			.requestMatcher(new ELOAuthRequestMatcher("isCorsPreflightRequest()"))
			.cors()
			.and()
			.authorizeRequests().anyRequest().permitAll();
		}
	}
	
	/**
	 * Covers three API explorer paths and lets anonymous callers read the swagger documents under
	 * the guest identity.
	 */
	@Configuration
	@Order(4)
	static class ApiExplorerSwaggerResourcesSecurityConfiguration extends WebSecurityConfigurerAdapter {
		
		@Autowired
		@Qualifier("oauth2AuthenticationProcessingFilter")
		private Filter oauth2AuthenticationProcessingFilter;
		
		@Autowired
		@Qualifier("useThisAccessDecisionManager")
		protected AccessDecisionManager accessDecisionManager;
		
		@Autowired
		@Qualifier("oauth2AuthenticationEntryPoint")
		protected AuthenticationEntryPoint oauth2AuthenticationEntryPoint;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		protected AccessDeniedHandler accessDeniedHandler;
		
		@Autowired(required = false)
		@Qualifier("esbUserBasicAuthenticationFilter")
		protected BasicAuthenticationFilter basicAuthenticationFilter;
		
		@Override
		protected void configure(HttpSecurity http) throws Exception {
			// requestMatchers limits the chain to these three patterns; the rules after
			// authorizeRequests apply only within them.
			http.requestMatchers().antMatchers("//esbapi/swagger.json", "//esbapi/swagger.yaml","//esbapi/list/apis")
					.and().authorizeRequests().accessDecisionManager(accessDecisionManager)
					.antMatchers("//esbapi/swagger.json").hasAnyAuthority("ROLE_ESB", "ROLE_GUEST")
					.antMatchers("//esbapi/swagger.yaml").hasAnyAuthority("ROLE_ESB", "ROLE_GUEST")
					.and().exceptionHandling().authenticationEntryPoint(oauth2AuthenticationEntryPoint)
					.accessDeniedHandler(accessDeniedHandler)
					.and().sessionManagement()
					.enableSessionUrlRewriting(false).sessionCreationPolicy(SessionCreationPolicy.NEVER)
					.and().anonymous().principal("guest").authorities(new String[]{"ROLE_GUEST"})
					.and().csrf().disable().addFilterBefore(oauth2AuthenticationProcessingFilter,
					AbstractPreAuthenticatedProcessingFilter.class);
			
			http.addFilterAt( basicAuthenticationFilter,BasicAuthenticationFilter.class);
		}
	}
	
	
	@Configuration
	@Order(5)
	static class MartiniWebSocketResourcesSecurityConfiguration extends WebSecurityConfigurerAdapter {
		
		@Autowired
		@Qualifier("oauth2AuthenticationProcessingFilter")
		private Filter oauth2AuthenticationProcessingFilter;
		
		@Autowired
		@Qualifier("useThisAccessDecisionManager")
		protected AccessDecisionManager accessDecisionManager;
		
		@Autowired
		@Qualifier("oauth2AuthenticationEntryPoint")
		protected AuthenticationEntryPoint oauth2AuthenticationEntryPoint;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		protected AccessDeniedHandler accessDeniedHandler;
		
		@Override
		protected void configure(HttpSecurity http) throws Exception {
			http.antMatcher("/esbws/**").authorizeRequests().accessDecisionManager(accessDecisionManager).anyRequest().hasAuthority("ROLE_ESB")
				.and().headers().frameOptions().sameOrigin()
				.and().exceptionHandling().authenticationEntryPoint(oauth2AuthenticationEntryPoint).accessDeniedHandler(accessDeniedHandler)
				.and().sessionManagement().enableSessionUrlRewriting(false)
				.and().anonymous().disable()
				.csrf().disable().addFilterBefore(oauth2AuthenticationProcessingFilter, AbstractPreAuthenticatedProcessingFilter.class);
		}
	}
	
	
	@Configuration
	@Order(6)
	class InvokeResourcesSecurityConfiguration extends WebSecurityConfigurerAdapter {
				
		@Autowired
		@Qualifier("oauth2AuthenticationProcessingFilter")
		private Filter oauth2AuthenticationProcessingFilter;
		
		@Autowired
		@Qualifier("useThisAccessDecisionManager")
		protected AccessDecisionManager accessDecisionManager;
		
		@Autowired
		@Qualifier("oauth2AuthenticationEntryPoint")
		protected AuthenticationEntryPoint oauth2AuthenticationEntryPoint;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		protected AccessDeniedHandler accessDeniedHandler;
		
		@Autowired(required = false)
		@Qualifier("esbUserBasicAuthenticationFilter")
		protected BasicAuthenticationFilter basicAuthenticationFilter;
		
		@Override
		protected void configure(HttpSecurity http) throws Exception {
			
			// The second authorizeRequests call returns the same URL registry as the first, so the
			// only rule is permitAll for any request.
			http.antMatcher("/invoke/**").authorizeRequests()
				.and().authorizeRequests().anyRequest().permitAll()
				.and().exceptionHandling().authenticationEntryPoint(oauth2AuthenticationEntryPoint)
				.accessDeniedHandler(accessDeniedHandler)
				.and().sessionManagement().enableSessionUrlRewriting(false).sessionCreationPolicy(SessionCreationPolicy.NEVER)
				.and().csrf().disable().addFilterBefore(oauth2AuthenticationProcessingFilter, 
				AbstractPreAuthenticatedProcessingFilter.class);
			
			// Basic authentication is added only when api.basic.auth is true; it defaults to
			// false.
			if(allowBasicAuth()) {
				http.addFilterAt( basicAuthenticationFilter,BasicAuthenticationFilter.class);
			}
		
		}
		
		/**
		 * Builds the interceptor that checks permissions for each service against the service
		 * permission repository, using the ECC authority type and the user and group role
		 * prefixes.
		 */
		@Bean
        ServiceSecurityInterceptor invocableServiceSecurityInterceptor(Supplier<AuthenticationManager> authenticationManager,
                                                                       ServicePermissionRepository servicePermissionRepository) {

            ServiceSecurityMetadataSource source = new ServiceSecurityMetadataSource(servicePermissionRepository,ESBAuthorityType.ECC);
            source.setUserConfigPrefix(ESBGrantedAuthority.RoleType.ESB_USER.getPrefix());
            source.setGroupConfigPrefix(ESBGrantedAuthority.RoleType.ESB_GROUP.getPrefix());

            ServiceSecurityInterceptor interceptor = new ServiceSecurityInterceptor(source);
            interceptor.setAuthenticationManager(authenticationManager.get());
            interceptor.setAccessDecisionManager(accessDecisionManager);
            // With validation off, the interceptor skips the startup check that every attribute
            // from the metadata source is supported by the decision manager.
            interceptor.setValidateConfigAttributes(false);
            return interceptor;
        }
				
	}
	
	@Configuration
	@Order(7)
	class CustomizableApiResourcesSecurityConfiguration extends WebSecurityConfigurerAdapter {
		
		@Autowired
		@Qualifier("oauth2AuthenticationProcessingFilter")
		private Filter oauth2AuthenticationProcessingFilter;
		
		@Autowired
		@Qualifier("useThisAccessDecisionManager")
		protected AccessDecisionManager accessDecisionManager;
		
		@Autowired
		@Qualifier("oauth2AuthenticationEntryPoint")
		protected AuthenticationEntryPoint oauth2AuthenticationEntryPoint;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		protected AccessDeniedHandler accessDeniedHandler;
		
		@Autowired(required = false)
		@Qualifier("esbUserBasicAuthenticationFilter")
		protected BasicAuthenticationFilter basicAuthenticationFilter;
		
		@Override
		protected void configure(HttpSecurity http) throws Exception {
						
			http.requestMatchers().antMatchers("/" + systemProperties.getString("api.prefix", "api")
			+ "/**", "/flux-api/**","/soap/**")
				.and().authorizeRequests().anyRequest().permitAll()
				.and().exceptionHandling().authenticationEntryPoint(oauth2AuthenticationEntryPoint)
				.accessDeniedHandler(accessDeniedHandler)
				.and().sessionManagement().enableSessionUrlRewriting(false).sessionCreationPolicy(SessionCreationPolicy.NEVER)
				.and().csrf().disable().addFilterBefore(oauth2AuthenticationProcessingFilter, 
				AbstractPreAuthenticatedProcessingFilter.class);
			
			if(allowBasicAuth()) {
				http.addFilterAt( basicAuthenticationFilter,BasicAuthenticationFilter.class);
			}
		}
		
		
		/**
		 * Builds an interceptor whose rules come from annotations on request mappings, read with
		 * the user and group prefixes and the ESB authority type.
		 */
		@Bean
        DynamicRequestMappingSecurityInterceptor martiniAnnotationSecurityMetadataSource(Supplier<AuthenticationManager> authenticationManager) {
            MartiniAnnotationSecurityMetadataSource source= new MartiniAnnotationSecurityMetadataSource(ESBGrantedAuthority.RoleType.ESB_USER.getPrefix(),
            		ESBGrantedAuthority.RoleType.ESB_GROUP.getPrefix(),ESBAuthorityType.ESB);
            DynamicRequestMappingSecurityInterceptor interceptor = new DynamicRequestMappingSecurityInterceptor(source);
            interceptor.setAuthenticationManager(authenticationManager.get());
            interceptor.setAccessDecisionManager(accessDecisionManager);
            interceptor.setValidateConfigAttributes(false);
            return interceptor;
        }		
	}
	
	/**
     * This WebSecurityConfigurerAdapter class is going to be applied to paths starting with /esbapi/**.
     */
	@Configuration
	@Order(10)
	static class MartiniApiResourcesSecurityConfiguration extends WebSecurityConfigurerAdapter {
		
		@Autowired
		@Qualifier("oauth2AuthenticationProcessingFilter")
		private Filter oauth2AuthenticationProcessingFilter;
		
		@Autowired
		@Qualifier("useThisAccessDecisionManager")
		protected AccessDecisionManager accessDecisionManager;
		
		@Autowired
		@Qualifier("oauth2AuthenticationEntryPoint")
		protected AuthenticationEntryPoint oauth2AuthenticationEntryPoint;
		
		@Autowired
		@Qualifier("oauthAccessDeniedHandler")
		protected AccessDeniedHandler accessDeniedHandler;
		
		@Autowired
		protected Supplier<AuthenticationManager> oauth2AuthenticationManagerSupplier;
		
		@Override
		protected void configure(HttpSecurity http) throws Exception {
			/*
			 *Limiting access to resources matches URLs by starting with a path or pattern and for each 
			 *path or pattern we can specify the role or authority required to access the resource.
			 */
			http.antMatcher("/esbapi/access-control/**").authorizeRequests().accessDecisionManager(accessDecisionManager).antMatchers(HttpMethod.GET, "/esbapi/access-control/current-user/**").hasAuthority(ESBAuthorityType.ESB.getAuthority()).and().antMatcher("/esbapi/access-control/**").authorizeRequests().accessDecisionManager(accessDecisionManager).antMatchers(HttpMethod.POST, "/esbapi/access-control/current-user/**").hasAuthority(ESBAuthorityType.ESB.getAuthority())
				.and().antMatcher("/esbapi/sessions/**").authorizeRequests().accessDecisionManager(accessDecisionManager).antMatchers(HttpMethod.GET, "/esbapi/sessions/current").hasAuthority(ESBAuthorityType.ESB.getAuthority()).antMatchers(HttpMethod.POST, "/esbapi/sessions/current/logout").hasAuthority(ESBAuthorityType.ESB.getAuthority())
				.and().antMatcher("/esbapi/marketplace/**").authorizeRequests().accessDecisionManager(accessDecisionManager).anyRequest().hasAuthority(ESBAuthorityType.ECC.getAuthority())
				.and().antMatcher("/esbapi/**").authorizeRequests().accessDecisionManager(accessDecisionManager).anyRequest().hasAuthority(ESBAuthorityType.ADMIN_REST.getAuthority())
				.and().exceptionHandling().authenticationEntryPoint(oauth2AuthenticationEntryPoint).accessDeniedHandler(accessDeniedHandler)
				.and().sessionManagement().enableSessionUrlRewriting(false).sessionCreationPolicy(SessionCreationPolicy.NEVER)
				.and().anonymous().disable()
				.csrf().disable().addFilterBefore(oauth2AuthenticationProcessingFilter, 
				AbstractPreAuthenticatedProcessingFilter.class);
			
			// basic authentication against the OAuth2 authentication manager
			BasicAuthenticationFilter filter = new BasicAuthenticationFilter(oauth2AuthenticationManagerSupplier.get(),
					oauth2AuthenticationEntryPoint);
			
			// Unlike the shared esbUserBasicAuthenticationFilter, this filter is built with the
			// OAuth2 entry point, so a failed Basic login is answered the same way as a failed
			// token.
			http.addFilterAt( filter,BasicAuthenticationFilter.class);
		}		
	}
	
	@Bean
    @Conditional(value = CorsCondition.class)
    public CorsConfigurationSource corsConfigurationSource() {
		final CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOrigins(Arrays.asList(systemProperties.getString("cors.allowed.origins","").split(",")));
        configuration.setAllowedMethods(Arrays.asList(systemProperties.getString("cors.allowed.methods","").split(",")));
        // Credentials are allowed unless cors.support.credentials is set to a value other than
        // "true", ignoring case.
        configuration.setAllowCredentials(Boolean.valueOf(systemProperties.getString("cors.support.credentials","true")));
        configuration.setAllowedHeaders(Arrays.asList(systemProperties.getString("cors.allowed.headers", "Origin,Accept,X-Requested-With,Content-Type" +
                ",Access-Control-Request-Method,Access-Control-Request-Headers,Authorization").split(",")));
        configuration.setMaxAge(systemProperties.getLong("cors.preflight.maxage",1800L));
        configuration.setExposedHeaders(Arrays.asList(systemProperties.getString("cors.exposed.headers","").split(",")));

        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", configuration);
        return source;
 
	}
			
	
	
	/**
	 * The one OAuth2 processing filter shared by every chain that declares it, which reads tokens
	 * from requests and authenticates them with the shared OAuth2 manager.
	 */
	@Bean
	public Filter oauth2AuthenticationProcessingFilter() {
		OAuth2AuthenticationProcessingFilter oauth2AuthFilter = new OAuth2AuthenticationProcessingFilter();
		// Inside this @Configuration class, the call returns the same singleton Supplier bean, so
		// this filter, the token services and the Basic filters all share one manager.
		oauth2AuthFilter.setAuthenticationManager(oauth2AuthenticationManagerSupplier().get());
		oauth2AuthFilter.setAuthenticationEntryPoint(oauth2AuthenticationEntryPoint());
		oauth2AuthFilter.setStateless(false);
		oauth2AuthFilter.afterPropertiesSet();
		return oauth2AuthFilter;
	}
		
	
	
	
	/**
	 * Returning a Supplier rather than an AuthenticationManager keeps this manager from becoming a
	 * second candidate for the autowired coreAuthenticationManager field.
	 */
	@Bean
	public Supplier<AuthenticationManager> oauth2AuthenticationManagerSupplier() {
		OAuth2AuthenticationProvider oauth2AuthenticationProvider = new OAuth2AuthenticationProvider();
		oauth2AuthenticationProvider.setClientDetailsService(clientDetailsService());
		oauth2AuthenticationProvider.afterPropertiesSet();
		
		UserDetailsAuthenticationProvider permissionManagerBasedAuthenticationProvider = new UserDetailsAuthenticationProvider();
		permissionManagerBasedAuthenticationProvider.setUserDetailsService(accessControlService);

		// ProviderManager tries the user-details provider first and then the OAuth2 provider, and
		// falls back to coreAuthenticationManager when neither returns a result.
		AuthenticationManager oauth2AuthenticationManager = new ProviderManager(Arrays.asList(permissionManagerBasedAuthenticationProvider, oauth2AuthenticationProvider),coreAuthenticationManager);
		return () -> oauth2AuthenticationManager;
	}
	
	/**
	 * Keeps the Bearer type that is this entry point's default, so its challenges name the realm
	 * set here.
	 */
	@Bean
	public AuthenticationEntryPoint oauth2AuthenticationEntryPoint() {
		OAuth2AuthenticationEntryPoint oauth2AuthenticationEntryPoint = new OAuth2AuthenticationEntryPoint();
		oauth2AuthenticationEntryPoint.setRealmName("toro-martini-oauth");
		return oauth2AuthenticationEntryPoint;
	}
	
	@Bean(name="esbUserBasicAuthenticationFilter")
	public BasicAuthenticationFilter esbUserBasicAuthenticationFilter() {
		// Built without an entry point, this filter is used by the API explorer chain and, when
		// api.basic.auth is on, by the invoke and custom API chains.
		return new BasicAuthenticationFilter(oauth2AuthenticationManagerSupplier().get());
	}
	
	@Bean
	public AccessDeniedHandler oauthAccessDeniedHandler() {
		return new OAuth2AccessDeniedHandler();
	}
	
	/**
	 * Voter order is kept by the immutable list. The expression voter uses the OAuth2 handler, so
	 * OAuth2 expressions work in URL rules. Each RoleVoter votes only on attributes that start
	 * with its prefix: group prefix, user prefix, or the default ROLE_ for esbVoter.
	 */
	@Bean
	AccessDecisionManager useThisAccessDecisionManager() {

		MarketplaceUserVoter superUserVoter = new MarketplaceUserVoter();

		WebExpressionVoter webExpressionVoter = new WebExpressionVoter();
		webExpressionVoter.setExpressionHandler(new OAuth2WebSecurityExpressionHandler());

		RoleVoter groupVoter = new RoleVoter();
		groupVoter.setRolePrefix(ESBGrantedAuthority.RoleType.ESB_GROUP.getPrefix());

		RoleVoter userVoter = new RoleVoter();
		userVoter.setRolePrefix(ESBGrantedAuthority.RoleType.ESB_USER.getPrefix());

		RoleVoter esbVoter = new RoleVoter();

		return new AffirmativeBased(ImmutableList.of(superUserVoter,webExpressionVoter,groupVoter,userVoter,esbVoter));
	}
	
	@Primary
	@Bean
	public DefaultTokenServices tokenServices(ClientDetailsService clientDetailsService
			,MarketplaceApiFactoryProvider marketplaceApiFactoryProvider,TokenEnhancer tokenEnhancer) {
		ESBTokenService tokenServices = new ESBTokenService(accessControlService,marketplaceApiFactoryProvider);
		tokenServices.setTokenStore(new ESBTokenStore(dataSource));
		tokenServices.setTokenEnhancer(tokenEnhancer);
		// DefaultTokenServices uses this manager to authenticate the user again when a refresh
		// token is exchanged.
		tokenServices.setAuthenticationManager(oauth2AuthenticationManagerSupplier().get()); 
		tokenServices.setSupportRefreshToken(true);
		tokenServices.setClientDetailsService(clientDetailsService);
		return tokenServices;
	}
	
	@Bean
	TokenEnhancer tokenEnhancer() {
		return new ESBTokenEnhancer(accessControlService);
	}
	
	/**
	 * Holds the one client the server knows, keyed by its id in an in-memory map; its id and
	 * secret come from oauth.client.id and oauth.client.secret.
	 */
	@Bean
	public ClientDetailsService clientDetailsService() {
		BaseClientDetails clientDetails = new BaseClientDetails();
		clientDetails.setClientId(systemProperties.getString("oauth.client.id", "TOROMartini"));
		clientDetails.setClientSecret(systemProperties.getString("oauth.client.secret", ""));
		
		//Only the password and refresh token grants are allowed for this client
		clientDetails.setAuthorizedGrantTypes(Arrays.asList("password","refresh_token"));
		clientDetails.setAuthorities(Arrays.asList(ESBAuthorityType.ESB));
		clientDetails.setAccessTokenValiditySeconds(accessTokenValidity);
		// A non-positive refresh validity makes DefaultTokenServices issue refresh tokens that
		// never expire, while access tokens last accessTokenValidity seconds.
		clientDetails.setRefreshTokenValiditySeconds(-1);
		clientDetails.setScope(Arrays.asList("read"));
		
		InMemoryClientDetailsService clientDetailsService = new InMemoryClientDetailsService();
		clientDetailsService.setClientDetailsStore(Collections.singletonMap(clientDetails.getClientId(),clientDetails));
		return clientDetailsService;
	}
	
	
	/**
	 * Matches when cors.allowed in the Spring Environment is true, and is false when the property
	 * is absent.
	 */
	static class CorsCondition implements Condition {

        @Override
        public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
            return context.getEnvironment().getProperty("cors.allowed", boolean.class, false);
        }
    }
	
	/**
	 * Reads api.basic.auth, false by default, and decides whether the invoke and custom API chains
	 * add Basic authentication.
	 */
	private boolean allowBasicAuth() {
		return systemProperties.getBoolean("api.basic.auth",false);
	}
	
	/**
	 * Evaluates its expression against a context object that wraps the request, so expressions can
	 * call the helper methods of ELOAuthRequestMatcherContext.
	 */
	private static final class ELOAuthRequestMatcher extends ELRequestMatcher {
		public ELOAuthRequestMatcher(String el) {
			super(el);
		}

		@Override
		public EvaluationContext createELContext(HttpServletRequest request) {
			return new StandardEvaluationContext(new ELOAuthRequestMatcherContext(request));
		}
	}
	
	private static final class ELOAuthRequestMatcherContext {
		private final HttpServletRequest request;

		public ELOAuthRequestMatcherContext(HttpServletRequest request) {
			this.request = request;
		}

		/**
		 * True only for OPTIONS requests whose URI ends with /oauth/token, ignoring case; for
		 * example OPTIONS /ctx/oauth/token matches, while GET /oauth/token and OPTIONS
		 * /oauth/token/x do not.
		 */
		public boolean isCorsPreflightRequest() {
			return "OPTIONS".equalsIgnoreCase(request.getMethod()) && StringUtils.endsWithIgnoreCase(request.getRequestURI(), "/oauth/token");
		}
	}
}
