/*
 * Runs a package's configured shutdown services just before the package stops, and its startup
 * services just after it starts successfully. Each listed name is parsed, its container is looked
 * up in the package's registry, and the named service is loaded and executed with a fresh context
 * holding the package and the event. Names that cannot be parsed or found are logged and skipped.
 * Execution failures go to the error consumer without stopping the remaining services.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.service.ServiceMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class StartupShutdownServiceInvokerLifeCycleListener implements PackageLifeCycleListener {
	private static final Logger logger = LoggerFactory.getLogger(StartupShutdownServiceInvokerLifeCycleListener.class);

	@Override
	public void before(MartiniPackage thePackage,
					   PackageLifecycleEventType event,
					   PackageLifecyleErrorConsumer errorConsumer) {
		if (event != PackageLifecycleEventType.STOP) {
			return;
		}

		List<String> services = thePackage.getInfo().getConfig().getShutdownServices();
		execute(services, event, thePackage, errorConsumer);
	}

	@Override
	public void after(MartiniPackage thePackage,
					  PackageLifecycleEventType event,
					  Throwable ex,
					  PackageLifecyleErrorConsumer errorConsumer) {
		// Startup services run only when the start raised no exception.
		if (ex != null || event != PackageLifecycleEventType.START) {
			return;
		}

		List<String> services = thePackage.getInfo().getConfig().getStartUpServices();
		execute(services, event, thePackage, errorConsumer);
	}

	private void execute(List<String> services,
						 PackageLifecycleEventType event,
						 MartiniPackage thePackage,
						 PackageLifecyleErrorConsumer errorConsumer) {
		ServiceContainerRegistry registry = thePackage.getServiceContainerRegistry();
		for (String serviceName : services) {
			ServiceMeta meta;
			try {
				meta = ServiceMeta.from(serviceName);
			} catch (Exception ex) {
				logger.warn("Skipping unrecognized service '{}' declared in package '{}'",
						serviceName,
						thePackage.getName(),
						ex);
				continue;
			}

			// The service group string names the container, and the service name picks the service
			// within it; an absent container and an absent service both end up as an empty
			// Optional.
			String containerName = meta.getServiceGroup().getServiceString();
			Optional<Service> service = registry.container(containerName)
					.flatMap(c -> c.load(meta.getServiceName()));

			if (!service.isPresent()) {
				logger.warn("Skipping non-existent service '{}' declared in package '{}'",
						serviceName,
						thePackage.getName());
				continue;
			}

			try {
				Map<String, Object> context = createContext(thePackage, event);
				service.get().execute(context);
			} catch (Throwable ex) {
				logger.warn("Tried to execute '{}' but failed due to exception", serviceName, ex);
				errorConsumer.accept(ex);
			}
		}
	}

	private Map<String, Object> createContext(MartiniPackage thePackage, PackageLifecycleEventType event) {
		Map<String, Object> context = new HashMap<>();
		context.put("martiniPackage", thePackage);
		context.put("event", event);
		return context;
	}
}
