/*
 * Converts between GloopModel documents and three endpoint forms: Endpoint, EndpointModel, and
 * EndpointFeatureConfig, which holds a list of endpoints. supports and convertTo choose the pair
 * by source and target class, then hand off to one private method per direction and form. When
 * writing, every form uses the shared Endpoint reference model, and addProperties turns a string
 * map into key/value property entries. When reading, GloopObjectUtils lets fields be missing, and
 * getEntry drops incomplete properties. The config form wraps an array of endpoint models, so its
 * conversions reuse the single-endpoint ones.
 */
package io.toro.martini.gloop.converter.impl;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.endpoint.EndpointFeatureConfig;
import io.toro.martini.endpoint.EndpointImpl;
import io.toro.martini.web.action.model.EndpointModel;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class EndpointFeatureConfigConverter implements GloopObjectConverter {
    /**
     * Reference model for every endpoint document written here, including each element of the
     * config array.
     */
    private static final String REFERENCE_MODEL    = "io.toro.martini.package.Endpoint";
    private static final String KEY_TYPE           = "type";
    private static final String KEY_NAME           = "name";
    private static final String KEY_SERVICE        = "service";
    private static final String KEY_ENABLED        = "enabled";
    private static final String KEY_MODIFIABLE     = "modifiable";
    private static final String KEY_STATUS         = "status";
    private static final String KEY_PROPERTIES     = "properties";
    private static final String KEY_PROPERTIES_KEY = "key";
    private static final String KEY_PROPERTIES_VALUE = "value";


    /**
     * Uses exact class equality, so subtypes of the listed classes are not reported as supported.
     * One side must be GloopModel itself.
     */
    @Override
    public boolean supports(final Class from, final Class to) {
        if (from.equals(GloopModel.class)) {
            if (to.equals(Endpoint.class)) {
                return true;
            } else if (to.equals(EndpointModel.class)) {
                return true;
            } else if (to.equals(EndpointFeatureConfig.class)) {
                return true;
            }
        } else if (to.equals(GloopModel.class)) {
            if (from.equals(Endpoint.class)) {
                return true;
            } else if (from.equals(EndpointModel.class)) {
                return true;
            } else if (from.equals(EndpointFeatureConfig.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a GloopModel source, the requested class picks the form. Otherwise the target must be
     * GloopModel, and the source is matched with instanceof: Endpoint first, then EndpointModel,
     * then EndpointFeatureConfig. Any other pair returns null.
     */
    @Override
    public Object convertTo(final Object from, final Class to) {
        if (from instanceof GloopModel) {
            if (to.equals(Endpoint.class)) {
                return convertToEndpoint((GloopModel) from);
            } else if (to.equals(EndpointModel.class)) {
                return convertToEndpointModel((GloopModel) from);
            } else if (to.equals(EndpointFeatureConfig.class)) {
                return convertToConfig((GloopModel) from);
            }
        } else if (to.equals(GloopModel.class)) {
            if (from instanceof Endpoint) {
                return convertFromEndpoint(((Endpoint) from));
            } else if (from instanceof EndpointModel) {
                return convertFromEndpointModel((EndpointModel) from);
            } else if (from instanceof EndpointFeatureConfig) {
                return convertFromConfig(((EndpointFeatureConfig) from));
            }
        }
        return null;
    }

    /**
     * Builds an array model named endpoints and appends one endpoint document per config entry, in
     * the config's iteration order.
     */
    private GloopModel convertFromConfig(final EndpointFeatureConfig config) {
        final GloopModel model = GloopModelBuilder.New("endpoints").reference(REFERENCE_MODEL).array(true).build();
        config.getEndpoints().forEach(endpoint -> model.leftShift(convertFromEndpoint(endpoint)));
        return model;
    }

    /**
     * GloopObjectUtils.convert maps the model through convertToEndpoint, so each element gets that
     * method's handling of missing fields.
     */
    private EndpointFeatureConfig convertToConfig(final GloopModel model) {
        return new EndpointFeatureConfig(
                GloopObjectUtils.convert(((GloopObject) model), this::convertToEndpoint));
    }

    /**
     * Type is stored as its key rather than as the enum, so convertToEndpoint can resolve it back
     * with Endpoint.Type.fromKey.
     */
    private GloopModel convertFromEndpoint(final Endpoint endpoint) {
        final GloopModel endpointModel = GloopModelBuilder.New("endpoint").reference(REFERENCE_MODEL).build();

        endpointModel.put(KEY_TYPE, endpoint.type().getKey());
        endpointModel.put(KEY_NAME, endpoint.name());
        endpointModel.put(KEY_SERVICE, endpoint.service());
        endpointModel.put(KEY_ENABLED, endpoint.enabled());
        endpointModel.put(KEY_MODIFIABLE, endpoint.modifiable());
        endpointModel.put(KEY_STATUS, endpoint.status());
        addProperties(endpoint.properties(), endpointModel);
        return endpointModel;
    }

    /**
     * Only type, name, service, enabled and properties are written, so modifiable and status stay
     * as the reference model built them.
     */
    private GloopModel convertFromEndpointModel(final EndpointModel endpoint) {
        final GloopModel endpointModel = GloopModelBuilder.New("endpoint").reference(REFERENCE_MODEL).build();

        endpointModel.put(KEY_TYPE, endpoint.getEndpointType());
        endpointModel.put(KEY_NAME, endpoint.getEndpointName());
        endpointModel.put(KEY_SERVICE, endpoint.getServiceName());
        endpointModel.put(KEY_ENABLED, endpoint.isEnabled());
        addProperties(endpoint.getProperties(), endpointModel);
        return endpointModel;
    }

    /**
     * Each scalar is set on the builder only when present; otherwise the builder keeps its
     * default. A missing status or type falls back to UNRECOGNIZED. A status string that names no
     * Endpoint.Status constant makes valueOf throw IllegalArgumentException.
     */
    private Endpoint convertToEndpoint(final GloopModel model) {
        final EndpointImpl.Builder builder = EndpointImpl.builder();

        GloopObjectUtils.getParameter(KEY_NAME, model, String.class)
                .ifPresent(builder::name);
        GloopObjectUtils.getParameter(KEY_SERVICE, model, String.class)
                .ifPresent(builder::service);
        GloopObjectUtils.getParameter(KEY_ENABLED, model, Boolean.class)
                .ifPresent(builder::enabled);
        GloopObjectUtils.getParameter(KEY_MODIFIABLE, model, Boolean.class)
                .ifPresent(builder::modifiable);

        // Incomplete entries are dropped, but two entries with the same key make Collectors.toMap
        // throw IllegalStateException. For example, [{key: "port", value: "8080"}, {key: "host"}]
        // gives {"port": "8080"}.
        final Map<String, String> properties =
                GloopObjectUtils.getArrayValues(KEY_PROPERTIES, model)
                        .stream()
                        .map(getEntry())
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        final Endpoint.Status status = GloopObjectUtils.getParameter(KEY_STATUS, model, String.class)
                .map(Endpoint.Status::valueOf)
                .orElse(Endpoint.Status.UNRECOGNIZED);
        final Endpoint.Type type = GloopObjectUtils.getParameter(KEY_TYPE, model, String.class)
                .map(Endpoint.Type::fromKey)
                .orElse(Endpoint.Type.UNRECOGNIZED);

        // Type is passed to build, unlike the other fields, which are set on the builder.
        return builder.properties(properties).status(status).build(type);
    }

    /**
     * As in convertToEndpoint, absent fields are skipped. Modifiable and status are not read here.
     */
    private EndpointModel convertToEndpointModel(final GloopModel endpointModel) {
        final EndpointModel endpoint = new EndpointModel();

        GloopObjectUtils.getParameter(KEY_NAME, endpointModel, String.class)
                .ifPresent(endpoint::setEndpointName);
        GloopObjectUtils.getParameter(KEY_SERVICE, endpointModel, String.class)
                .ifPresent(endpoint::setServiceName);
        GloopObjectUtils.getParameter(KEY_TYPE, endpointModel, String.class)
                .ifPresent(endpoint::setEndpointType);
        GloopObjectUtils.getParameter(KEY_ENABLED, endpointModel, Boolean.class)
                .ifPresent(endpoint::setEnabled);

        // The remaining pairs go to putProperty one at a time in list order. Repeated keys are
        // passed on rather than rejected as in convertToEndpoint.
        GloopObjectUtils.getArrayValues(KEY_PROPERTIES, endpointModel)
                .stream()
                .map(getEntry())
                .filter(Objects::nonNull)
                .forEach(entry -> endpoint.putProperty(entry.getKey(), entry.getValue()));
        return endpoint;
    }


    /**
     * The map is cast to String keys and values. Each entry becomes a property model with key and
     * value strings, appended to the properties child that the reference model supplies.
     */
    private void addProperties(final Map map, final GloopModel model) {
        final GloopModel propertiesModel = (GloopModel) model.get(KEY_PROPERTIES);
        //noinspection unchecked
        ((Map<String, String>) map)
                .forEach((key, value) -> {
                    final GloopModel property = new GloopModel("property");
                    property.addChild(new GloopString(KEY_PROPERTIES_KEY, key));
                    property.addChild(new GloopString(KEY_PROPERTIES_VALUE, value));
                    propertiesModel.leftShift(property);
                });
    }

    /**
     * Returns null rather than a partial entry when either key or value is missing, which is why
     * both callers filter out nulls next.
     */
    private Function<GloopModel, Map.Entry<String, String>> getEntry() {
        return (model) -> {
            final Optional<String> key = GloopObjectUtils.getParameter(KEY_PROPERTIES_KEY, model, String.class);
            final Optional<String> value = GloopObjectUtils.getParameter(KEY_PROPERTIES_VALUE, model, String.class);
            if (key.isPresent() && value.isPresent()) {
                return new AbstractMap.SimpleEntry<>(key.get(), value.get());
            }
            return null;
        };
    }
}
