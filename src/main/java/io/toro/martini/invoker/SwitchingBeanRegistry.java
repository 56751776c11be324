package io.toro.martini.invoker;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.spring.SpringFeature;
import io.toro.martini.spring.SpringFeatureConfigReader;

import java.beans.PropertyEditor;
import java.lang.annotation.Annotation;
import java.security.AccessControlContext;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanExpressionResolver;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.config.NamedBeanHolder;
import org.springframework.beans.factory.config.Scope;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.ConversionService;
import org.springframework.util.StringValueResolver;

/**
 * The bean factory of a package's own Spring context, looked up again on every call: the registry is
 * built before the package's Spring context starts and outlives its restarts. While the package has a
 * Spring feature and Spring files in its configuration folder, calls go to that context's factory;
 * otherwise to an empty factory (so a package without Spring files serves no beans, not even the
 * root context's).
 */
final class SwitchingBeanRegistry implements ConfigurableListableBeanFactory {

    private final MartiniPackage thePackage;
    private final SpringFeatureConfigReader configReader;
    private final ConfigurableListableBeanFactory emptyFactory = new DefaultListableBeanFactory();
    /**
     * Whether the package had Spring files, checked once per Spring feature (a context is built from the
     * files present when its package starts).
     */
    private volatile FeatureCheck lastCheck;

    SwitchingBeanRegistry(MartiniPackage thePackage, SpringFeatureConfigReader configReader) {
        this.thePackage = Objects.requireNonNull(thePackage, "thePackage is null");
        this.configReader = Objects.requireNonNull(configReader, "configReader is null");
    }

    ConfigurableListableBeanFactory delegate() {
        SpringFeature feature;
        try {
            feature = thePackage.getFeature(SpringFeature.class);
        } catch (FeatureNotSupported e) {
            return emptyFactory;
        }
        FeatureCheck check = lastCheck;
        if (check == null || check.feature != feature) {
            check = new FeatureCheck(feature, configReader.hasConfigFiles(thePackage));
            lastCheck = check;
        }
        return check.hasConfigFiles ? feature.getSpringContext().getBeanFactory() : emptyFactory;
    }

    private static final class FeatureCheck {
        private final SpringFeature feature;
        private final boolean hasConfigFiles;

        private FeatureCheck(SpringFeature feature, boolean hasConfigFiles) {
            this.feature = feature;
            this.hasConfigFiles = hasConfigFiles;
        }
    }

    @Override
    public void addBeanPostProcessor(BeanPostProcessor a0) {
        delegate().addBeanPostProcessor(a0);
    }

    @Override
    public void addEmbeddedValueResolver(StringValueResolver a0) {
        delegate().addEmbeddedValueResolver(a0);
    }

    @Override
    public void addPropertyEditorRegistrar(PropertyEditorRegistrar a0) {
        delegate().addPropertyEditorRegistrar(a0);
    }

    @Override
    public Object applyBeanPostProcessorsAfterInitialization(Object a0, String a1) throws BeansException {
        return delegate().applyBeanPostProcessorsAfterInitialization(a0, a1);
    }

    @Override
    public Object applyBeanPostProcessorsBeforeInitialization(Object a0, String a1) throws BeansException {
        return delegate().applyBeanPostProcessorsBeforeInitialization(a0, a1);
    }

    @Override
    public void applyBeanPropertyValues(Object a0, String a1) throws BeansException {
        delegate().applyBeanPropertyValues(a0, a1);
    }

    @Override
    public void autowireBeanProperties(Object a0, int a1, boolean a2) throws BeansException {
        delegate().autowireBeanProperties(a0, a1, a2);
    }

    @Override
    public void autowireBean(Object a0) throws BeansException {
        delegate().autowireBean(a0);
    }

    @Override
    public Object autowire(Class<?> a0, int a1, boolean a2) throws BeansException {
        return delegate().autowire(a0, a1, a2);
    }

    @Override
    public void clearMetadataCache() {
        delegate().clearMetadataCache();
    }

    @Override
    public Object configureBean(Object a0, String a1) throws BeansException {
        return delegate().configureBean(a0, a1);
    }

    @Override
    public boolean containsBeanDefinition(String a0) {
        return delegate().containsBeanDefinition(a0);
    }

    @Override
    public boolean containsBean(String a0) {
        return delegate().containsBean(a0);
    }

    @Override
    public boolean containsLocalBean(String a0) {
        return delegate().containsLocalBean(a0);
    }

    @Override
    public boolean containsSingleton(String a0) {
        return delegate().containsSingleton(a0);
    }

    @Override
    public void copyConfigurationFrom(ConfigurableBeanFactory a0) {
        delegate().copyConfigurationFrom(a0);
    }

    @Override
    public void copyRegisteredEditorsTo(PropertyEditorRegistry a0) {
        delegate().copyRegisteredEditorsTo(a0);
    }

    @Override
    public Object createBean(Class<?> a0, int a1, boolean a2) throws BeansException {
        return delegate().createBean(a0, a1, a2);
    }

    @Override
    public <T> T createBean(Class<T> a0) throws BeansException {
        return delegate().createBean(a0);
    }

    @Override
    public void destroyBean(Object a0) {
        delegate().destroyBean(a0);
    }

    @Override
    public void destroyBean(String a0, Object a1) {
        delegate().destroyBean(a0, a1);
    }

    @Override
    public void destroyScopedBean(String a0) {
        delegate().destroyScopedBean(a0);
    }

    @Override
    public void destroySingletons() {
        delegate().destroySingletons();
    }

    @Override
    public <A extends Annotation> A findAnnotationOnBean(String a0, Class<A> a1) throws NoSuchBeanDefinitionException {
        return delegate().findAnnotationOnBean(a0, a1);
    }

    @Override
    public void freezeConfiguration() {
        delegate().freezeConfiguration();
    }

    @Override
    public AccessControlContext getAccessControlContext() {
        return delegate().getAccessControlContext();
    }

    @Override
    public String[] getAliases(String a0) {
        return delegate().getAliases(a0);
    }

    @Override
    public ClassLoader getBeanClassLoader() {
        return delegate().getBeanClassLoader();
    }

    @Override
    public int getBeanDefinitionCount() {
        return delegate().getBeanDefinitionCount();
    }

    @Override
    public String[] getBeanDefinitionNames() {
        return delegate().getBeanDefinitionNames();
    }

    @Override
    public BeanDefinition getBeanDefinition(String a0) throws NoSuchBeanDefinitionException {
        return delegate().getBeanDefinition(a0);
    }

    @Override
    public BeanExpressionResolver getBeanExpressionResolver() {
        return delegate().getBeanExpressionResolver();
    }

    @Override
    public String[] getBeanNamesForAnnotation(Class<? extends Annotation> a0) {
        return delegate().getBeanNamesForAnnotation(a0);
    }

    @Override
    public String[] getBeanNamesForType(Class<?> a0, boolean a1, boolean a2) {
        return delegate().getBeanNamesForType(a0, a1, a2);
    }

    @Override
    public String[] getBeanNamesForType(Class<?> a0) {
        return delegate().getBeanNamesForType(a0);
    }

    @Override
    public String[] getBeanNamesForType(ResolvableType a0) {
        return delegate().getBeanNamesForType(a0);
    }

    @Override
    public Iterator<String> getBeanNamesIterator() {
        return delegate().getBeanNamesIterator();
    }

    @Override
    public int getBeanPostProcessorCount() {
        return delegate().getBeanPostProcessorCount();
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> a0) {
        return delegate().getBeanProvider(a0);
    }

    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType a0) {
        return delegate().getBeanProvider(a0);
    }

    @Override
    public <T> T getBean(Class<T> a0, Object[] a1) throws BeansException {
        return delegate().getBean(a0, a1);
    }

    @Override
    public <T> T getBean(Class<T> a0) throws BeansException {
        return delegate().getBean(a0);
    }

    @Override
    public Object getBean(String a0, Object[] a1) throws BeansException {
        return delegate().getBean(a0, a1);
    }

    @Override
    public <T> T getBean(String a0, Class<T> a1) throws BeansException {
        return delegate().getBean(a0, a1);
    }

    @Override
    public Object getBean(String a0) throws BeansException {
        return delegate().getBean(a0);
    }

    @Override
    public <T> Map<String, T> getBeansOfType(Class<T> a0, boolean a1, boolean a2) throws BeansException {
        return delegate().getBeansOfType(a0, a1, a2);
    }

    @Override
    public <T> Map<String, T> getBeansOfType(Class<T> a0) throws BeansException {
        return delegate().getBeansOfType(a0);
    }

    @Override
    public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> a0) throws BeansException {
        return delegate().getBeansWithAnnotation(a0);
    }

    @Override
    public ConversionService getConversionService() {
        return delegate().getConversionService();
    }

    @Override
    public String[] getDependenciesForBean(String a0) {
        return delegate().getDependenciesForBean(a0);
    }

    @Override
    public String[] getDependentBeans(String a0) {
        return delegate().getDependentBeans(a0);
    }

    @Override
    public BeanDefinition getMergedBeanDefinition(String a0) throws NoSuchBeanDefinitionException {
        return delegate().getMergedBeanDefinition(a0);
    }

    @Override
    public BeanFactory getParentBeanFactory() {
        return delegate().getParentBeanFactory();
    }

    @Override
    public String[] getRegisteredScopeNames() {
        return delegate().getRegisteredScopeNames();
    }

    @Override
    public Scope getRegisteredScope(String a0) {
        return delegate().getRegisteredScope(a0);
    }

    @Override
    public int getSingletonCount() {
        return delegate().getSingletonCount();
    }

    @Override
    public Object getSingletonMutex() {
        return delegate().getSingletonMutex();
    }

    @Override
    public String[] getSingletonNames() {
        return delegate().getSingletonNames();
    }

    @Override
    public Object getSingleton(String a0) {
        return delegate().getSingleton(a0);
    }

    @Override
    public ClassLoader getTempClassLoader() {
        return delegate().getTempClassLoader();
    }

    @Override
    public TypeConverter getTypeConverter() {
        return delegate().getTypeConverter();
    }

    @Override
    public Class<?> getType(String a0) throws NoSuchBeanDefinitionException {
        return delegate().getType(a0);
    }

    @Override
    public boolean hasEmbeddedValueResolver() {
        return delegate().hasEmbeddedValueResolver();
    }

    @Override
    public void ignoreDependencyInterface(Class<?> a0) {
        delegate().ignoreDependencyInterface(a0);
    }

    @Override
    public void ignoreDependencyType(Class<?> a0) {
        delegate().ignoreDependencyType(a0);
    }

    @Override
    public Object initializeBean(Object a0, String a1) throws BeansException {
        return delegate().initializeBean(a0, a1);
    }

    @Override
    public boolean isAutowireCandidate(String a0, DependencyDescriptor a1) throws NoSuchBeanDefinitionException {
        return delegate().isAutowireCandidate(a0, a1);
    }

    @Override
    public boolean isCacheBeanMetadata() {
        return delegate().isCacheBeanMetadata();
    }

    @Override
    public boolean isConfigurationFrozen() {
        return delegate().isConfigurationFrozen();
    }

    @Override
    public boolean isCurrentlyInCreation(String a0) {
        return delegate().isCurrentlyInCreation(a0);
    }

    @Override
    public boolean isFactoryBean(String a0) throws NoSuchBeanDefinitionException {
        return delegate().isFactoryBean(a0);
    }

    @Override
    public boolean isPrototype(String a0) throws NoSuchBeanDefinitionException {
        return delegate().isPrototype(a0);
    }

    @Override
    public boolean isSingleton(String a0) throws NoSuchBeanDefinitionException {
        return delegate().isSingleton(a0);
    }

    @Override
    public boolean isTypeMatch(String a0, Class<?> a1) throws NoSuchBeanDefinitionException {
        return delegate().isTypeMatch(a0, a1);
    }

    @Override
    public boolean isTypeMatch(String a0, ResolvableType a1) throws NoSuchBeanDefinitionException {
        return delegate().isTypeMatch(a0, a1);
    }

    @Override
    public void preInstantiateSingletons() throws BeansException {
        delegate().preInstantiateSingletons();
    }

    @Override
    public void registerAlias(String a0, String a1) throws BeanDefinitionStoreException {
        delegate().registerAlias(a0, a1);
    }

    @Override
    public void registerCustomEditor(Class<?> a0, Class<? extends PropertyEditor> a1) {
        delegate().registerCustomEditor(a0, a1);
    }

    @Override
    public void registerDependentBean(String a0, String a1) {
        delegate().registerDependentBean(a0, a1);
    }

    @Override
    public void registerResolvableDependency(Class<?> a0, Object a1) {
        delegate().registerResolvableDependency(a0, a1);
    }

    @Override
    public void registerScope(String a0, Scope a1) {
        delegate().registerScope(a0, a1);
    }

    @Override
    public void registerSingleton(String a0, Object a1) {
        delegate().registerSingleton(a0, a1);
    }

    @Override
    public void resolveAliases(StringValueResolver a0) {
        delegate().resolveAliases(a0);
    }

    @Override
    public Object resolveBeanByName(String a0, DependencyDescriptor a1) throws BeansException {
        return delegate().resolveBeanByName(a0, a1);
    }

    @Override
    public Object resolveDependency(DependencyDescriptor a0, String a1, Set<String> a2, TypeConverter a3) throws BeansException {
        return delegate().resolveDependency(a0, a1, a2, a3);
    }

    @Override
    public Object resolveDependency(DependencyDescriptor a0, String a1) throws BeansException {
        return delegate().resolveDependency(a0, a1);
    }

    @Override
    public String resolveEmbeddedValue(String a0) {
        return delegate().resolveEmbeddedValue(a0);
    }

    @Override
    public <T> NamedBeanHolder<T> resolveNamedBean(Class<T> a0) throws BeansException {
        return delegate().resolveNamedBean(a0);
    }

    @Override
    public void setBeanClassLoader(ClassLoader a0) {
        delegate().setBeanClassLoader(a0);
    }

    @Override
    public void setBeanExpressionResolver(BeanExpressionResolver a0) {
        delegate().setBeanExpressionResolver(a0);
    }

    @Override
    public void setCacheBeanMetadata(boolean a0) {
        delegate().setCacheBeanMetadata(a0);
    }

    @Override
    public void setConversionService(ConversionService a0) {
        delegate().setConversionService(a0);
    }

    @Override
    public void setCurrentlyInCreation(String a0, boolean a1) {
        delegate().setCurrentlyInCreation(a0, a1);
    }

    @Override
    public void setParentBeanFactory(BeanFactory a0) throws IllegalStateException {
        delegate().setParentBeanFactory(a0);
    }

    @Override
    public void setTempClassLoader(ClassLoader a0) {
        delegate().setTempClassLoader(a0);
    }

    @Override
    public void setTypeConverter(TypeConverter a0) {
        delegate().setTypeConverter(a0);
    }

}
