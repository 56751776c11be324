/*
 * Spring beans for throttling. A Hibernate-backed rule metadata repository uses a converter that
 * combines the calendar and rolling invocation rule converters with the qualified filter
 * converters. A rule factory is built from the filter translator and the rate limit provider. A
 * primary rule engine wraps the injected rule repository in a LicensedThrottlingRuleRepository,
 * and an interceptor factory is built on that engine. Once its dependencies are set, the config
 * logs which throttling datastore "throttling.datastore" names.
 */
package io.toro.martini.throttling;

import io.toro.gloop.web.GloopWebBeanConfig;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.monitor.BaseRuleEngine;
import io.toro.martini.monitor.EntityConverter;
import io.toro.martini.monitor.FilterRuleMetadata;
import io.toro.martini.monitor.FilterRuleMetadataConverter;
import io.toro.martini.monitor.FilterRuleMetadataTranslator;
import io.toro.martini.monitor.MonitorRuleMetadataRepository;
import io.toro.martini.permissions.AccessControlService;
import io.toro.martini.rengine.RuleRepository;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Throttling Spring bean configuration.
 */
@Configuration
public class ThrottlingBeanConfig implements InitializingBean {

  private static final Logger logger = LoggerFactory.getLogger(ThrottlingBeanConfig.class);
  private final SessionFactory sessionFactory;

  private final ToroProperties toroProperties;

  public ThrottlingBeanConfig(SessionFactory sessionFactory, ToroProperties toroProperties) {
    this.sessionFactory = sessionFactory;
    this.toroProperties = toroProperties;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // The value is switched on directly, so if getString returns null the switch throws
    // NullPointerException and bean initialization fails.
    String datastore = toroProperties.getString("throttling.datastore");
    switch (datastore) {
      case "redis":
        logger.info("Using redis Throttling datastore for Throttling API.");
        break;
      case "memory":
        logger.info("Using in-memory Throttling datastore for Throttling API.");
        break;
      // Any other datastore value is accepted silently here; only "redis" and "memory" produce a
      // log line.
      default:
        break;
    }
  }

  /**
   * Throttling rule metadata repository backed by Hibernate.
   */
  @Bean
  public MonitorRuleMetadataRepository<ThrottlingRuleMetadata> throttlingRuleMetadataRepository(
      @Qualifier("filterRuleMetadataConverterList") List<FilterRuleMetadataConverter> filterRuleMetadataConverterList) {

    // Calling invocationRuleConverter() through the configuration proxy reuses the singleton bean
    // defined below instead of building a new converter.
    ThrottlingRuleMetadataConverter converter = new ThrottlingRuleMetadataConverter(
        invocationRuleConverter(), filterRuleMetadataConverterList);

    // The repository shares the SessionFactory injected into this configuration's constructor.
    return new HibernateThrottlingMonitorRuleMetadataRepository(
        this.sessionFactory,
        converter);
  }

  /**
   * Return the invocation rule converter set with list of all supported invocation rules' converters.
   */
  @Bean
  public InvocationRuleConverter invocationRuleConverter() {
    // The invocation rule converter receives exactly these two converters, calendar first and then
    // rolling.
    List<EntityConverter> converters = new ArrayList<>();
    converters.add(new CalendarInvocationRuleConverter());
    converters.add(new RollingInvocationRuleConverter());

    return new InvocationRuleConverter(converters);
  }

  /**
   * Return Throttling RuleFactory bean.
   */
  @Bean
  public ThrottlingRuleFactory throttlingRuleFactory(
      RateLimitProvider rateLimitProvider,
      @Qualifier("filterRuleMetadataTranslator") FilterRuleMetadataTranslator<FilterRuleMetadata> filterRuleMetadataTranslator) {

    return new ThrottlingRuleFactory(filterRuleMetadataTranslator, rateLimitProvider);
  }

  /**
   * Return Throttling RuleEngine bean.
   */
  @Bean
  @Primary
  public BaseRuleEngine<ThrottlingRule, ThrottlingFact> throttlingRuleEngine(RuleRepository<ThrottlingRule> ruleRepository) {

    // @Primary makes this engine the choice for unqualified injections of
    // BaseRuleEngine<ThrottlingRule, ThrottlingFact>, and the repository is wrapped rather than
    // used directly.
    return new BaseRuleEngine<>(
        new LicensedThrottlingRuleRepository<>(ruleRepository));
  }

  /**
   * The "throttlingRuleEngine" qualifier matches the default bean name of the engine method above.
   */
  @Bean
  public ThrottlingHandlerInterceptorFactory throttlingHandlerInterceptorFactory(
      @Qualifier("throttlingRuleEngine") BaseRuleEngine<ThrottlingRule, ThrottlingFact> throttlingRuleEngine,
      AccessControlService accessControlService, MartiniPackageProvider packageProvider) {

    ThrottlingHandlerInterceptorFactory factory = new ThrottlingHandlerInterceptorFactory(
        throttlingRuleEngine, accessControlService, packageProvider);
    // The factory is given the matcher spec that GloopWebBeanConfig exposes.
    factory.setSkipMatcher(GloopWebBeanConfig.MATCHER_SPEC);

    return factory;
  }
}
