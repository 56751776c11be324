/*
 * Builds a Tomcat web app config for a package only when the package has a TomcatFeatureConfig and
 * a "web" folder in its home; otherwise it returns empty. The app uses the package's class loader
 * and the core-specific webapp loader class when the package is "core". It registers three
 * listener classes. A post-processor installs a cookie processor from the supplier and stores the
 * package under "MARTINI_PACKAGE" for ESBServletContextInitializer.
 */
package io.toro.martini.tomcat;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.catalina.loader.ParallelWebappClassLoader;
import org.apache.tomcat.util.http.CookieProcessor;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.web.util.IntrospectorCleanupListener;

/**
 * Tomcat based implementation of {@link WebAppConfigProvider}
 */
final class TomcatWebAppConfigProvider implements WebAppConfigProvider {

	/**
	 * Each call to the default supplier creates a new LegacyCookieProcessor, so each context gets
	 * its own instance.
	 */
	private Supplier<CookieProcessor> cookieProcessorSupplier = LegacyCookieProcessor::new;

	public void setCookieProcessorSupplier(Supplier<CookieProcessor> cookieProcessorSupplier) {
		// A null supplier leaves the current one in place.
		if (cookieProcessorSupplier == null) {
			return;
		}
		this.cookieProcessorSupplier = cookieProcessorSupplier;
	}

	@Override
	public Optional<WebAppConfig> getConfig(MartiniPackage martiniPackage) {
		TomcatFeatureConfig config = martiniPackage.getInfo().getConfig().getFeatureConfig(TomcatFeatureConfig.class)
				.orElse(null);
		Class<? extends ParallelWebappClassLoader> clazz = ParallelWebappClassLoader.class;
		if (martiniPackage.getName().equals("core")) {
			clazz = CoreParallelWebAppClassLoader.class;
		}
		
		// The class loader choice above is discarded when there is no feature config.
		if (config == null) {
			return Optional.empty();
		}
		final PackagePath folder = martiniPackage.getInfo().getHome().resolve("web");
		if (!folder.exist()) {
			return Optional.empty();
		}
		WebAppConfig webappConfig = new WebAppConfig.Builder(
				martiniPackage.getName(),
				config.getWebContextPath(),
				folder.toPath())
				.classloader(martiniPackage.getClassLoader())
             .webappClassloaderClass(clazz)
             .addApplicationListenerClassNames(IntrospectorCleanupListener.class.getName())
             .addApplicationListenerClassNames(ESBWebListener.class.getName())
             .addApplicationListenerClassNames(ESBServletContextInitializer.class.getName())
             .contextPostProcessor(ctx -> {
                 // The field is read when the post-processor runs, so a supplier set later applies
                 // to contexts processed afterwards.
                 ctx.setCookieProcessor(cookieProcessorSupplier.get());
                 ctx.getServletContext().setAttribute("MARTINI_PACKAGE", martiniPackage);
             })
				.build();
		
		return Optional.of(webappConfig);
	}
}
