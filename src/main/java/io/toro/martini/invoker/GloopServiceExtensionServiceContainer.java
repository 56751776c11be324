/*
 * Exposes a class's methods as services of type "gloop-service", built with an instance supplier
 * that yields null; methods marked GloopHide give null instead of a service.
 */
package io.toro.martini.invoker;

import io.toro.gloop.annotation.GloopHide;

import java.lang.reflect.Method;

final class GloopServiceExtensionServiceContainer extends JavaServiceContainer {
	GloopServiceExtensionServiceContainer(Class<?> theClass) {
		super(theClass, () -> null);
	}

	@Override
	public String type() {
		return "gloop-service";
	}

	@Override
	Service serviceFrom(Method method) {
		if (method.isAnnotationPresent(GloopHide.class)) {
			return null;
		}

		return super.serviceFrom(method);
	}
}
