/*
 * Converts one GloopModel endpoint document to an Endpoint and back, as a Guava Converter that is
 * also registered as a GloopObjectConverter. Unlike EndpointFeatureConfigConverter, it reads every
 * field directly, with no fallbacks for missing values.
 */
package io.toro.martini.gloop.converter.impl;

import com.google.common.base.Converter;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.endpoint.EndpointImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
final class EndpointGloopConverter extends Converter<GloopModel, Endpoint> implements GloopObjectConverter {

	/**
	 * The properties child must exist, because its value is read without a null check. Status must
	 * name an Endpoint.Status constant, since valueOf throws on anything else, null included. Each
	 * property entry is read as key and value strings, and a repeated key keeps the last value.
	 */
	@Override
	protected Endpoint doForward(final GloopModel model) {
		final Endpoint.Type type = Endpoint.Type.fromKey((String) model.get("type"));

		final Map<String, String> props = new HashMap<>();
		final GloopModel propsModel = (GloopModel) model.get("properties");
		final List<GloopModel> propsValue = (List<GloopModel>) propsModel.getValue();
		for (final GloopModel entry : propsValue) {
			props.put((String) entry.get("key"), (String) entry.get("value"));
		}

		return EndpointImpl.builder()
				.name((String) model.get("name"))
				.service((String) model.get("service"))
				.enabled((Boolean) model.get("enabled"))
				.modifiable((Boolean)model.get("modifiable"))
				.status(Endpoint.Status.valueOf((String) model.get("status")))
				.properties(props)
				.build(type);
	}

	/**
	 * Writes the same fields and property layout that doForward reads. Type is stored as its key
	 * so that fromKey can resolve it.
	 */
	@Override
	protected GloopModel doBackward(final Endpoint endpoint) {
		final GloopModel model = GloopModelBuilder.New("endpoint")
				.reference("io.toro.martini.package.Endpoint")
				.build();

		model.put("type", endpoint.type().getKey());
		model.put("name", endpoint.name());
		model.put("service", endpoint.service());
		model.put("enabled", endpoint.enabled());
		model.put("modifiable", endpoint.modifiable());
		model.put("status", endpoint.status());

		final GloopModel propertiesModel = (GloopModel) model.get("properties");
		for (final Map.Entry<String, String> stringProperty : endpoint.properties().entrySet()) {
			final GloopModel propertyModel = new GloopModel("property");
			propertyModel.addChild(new GloopString("key", stringProperty.getKey()));
			propertyModel.addChild(new GloopString("value", stringProperty.getValue()));
			propertiesModel.leftShift(propertyModel);
		}

		return model;
	}

	/**
	 * isAssignableFrom lets subtypes through on either side.
	 */
	@Override
	public boolean supports(final Class from, final Class to) {
		if ((GloopModel.class.isAssignableFrom(from) && Endpoint.class.isAssignableFrom(to)) ||
				(Endpoint.class.isAssignableFrom(from) && GloopModel.class.isAssignableFrom(to))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The target class is unused, and the source's runtime type picks the direction. Any other
	 * source throws UnsupportedOperationException.
	 */
	@Override
	public Object convertTo(final Object o, final Class to) {
		if (o instanceof GloopModel) {
			return doForward(((GloopModel) o));
		} else if (o instanceof Endpoint) {
			return doBackward(((Endpoint) o));
		} else {
			throw new UnsupportedOperationException("Unknown type: " + o + ". Was #supports checked before this method?");
		}
	}
}
