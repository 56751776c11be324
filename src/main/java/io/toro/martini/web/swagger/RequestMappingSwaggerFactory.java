/*
 * Builds a Swagger 2 document from the mappings a provider returns. get starts from the inherited
 * base document, then registers each controller's tag, one Path per URL pattern and one Operation
 * per HTTP method. Parameters come from Spring's binding annotations. Every Java type met on the
 * way becomes a Jackson JavaType and then a Swagger property, and bean types are added as named
 * definitions to the same Swagger object, so the document fills up as parameters and answers are
 * walked.
 */
package io.toro.martini.web.swagger;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.ByteArrayProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FileProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.utils.PropertyModelConverter;
import io.toro.common.util.Build;
import io.toro.martini.jackson.ESBJacksonProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpEntity;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * The Swagger document of the management API: one operation per mapped pattern and HTTP method of the
 * management controllers (tagged by their {@link Api}, summarised by {@link ApiOperation}), with their path,
 * query, body and multipart parameters and the models of their bodies and answers.
 */
@Component
class RequestMappingSwaggerFactory extends BaseSwaggerFactory {

    /**
     * Used both to build JavaTypes and to introspect beans, so model property names follow this
     * mapper's serialization settings.
     */
    private static final ObjectMapper MAPPER = ESBJacksonProvider.getMapper();
    /**
     * Returns null when the compiled class holds no parameter names; name then falls back to argN.
     */
    private static final ParameterNameDiscoverer PARAMETER_NAMES = new DefaultParameterNameDiscoverer();
    /**
     * Group 1 is the variable name up to any regex part; e.g. /packages/{name:.+}/files/{id}
     * yields name and id.
     */
    private static final Pattern PATH_VARIABLE = Pattern.compile("\\{([^}:]+)[^}]*}");

    private final RequestMappingInfoProvider requestMappingInfoProvider;

    @Autowired
    RequestMappingSwaggerFactory(@Qualifier("packageScanningRequestMappingInfoProvider") RequestMappingInfoProvider requestMappingInfoProvider) {
        this.requestMappingInfoProvider = requestMappingInfoProvider;
        setTitle("Management API");
        setDescription("Package, service group, marketplace and search management");
        setVersion(Build.getVersion());
    }

    @Override
    public Swagger get(HttpServletRequest request) {
        Swagger swagger = createBaseSwagger(request);
        // Only when the base document names no scheme; e.g. a request over https adds https, and a
        // null request leaves the schemes as they are.
        if (swagger.getSchemes().isEmpty() && request != null) {
            swagger.scheme(Scheme.forValue(request.getScheme()));
        }

        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : requestMappingInfoProvider.get().entrySet()) {
            RequestMappingInfo info = entry.getKey();
            HandlerMethod handlerMethod = entry.getValue();
            String tag = addTag(swagger, handlerMethod.getBeanType());

            Set<RequestMethod> methods = info.getMethodsCondition().getMethods();
            // A mapping without a method restriction accepts every method but is documented as GET
            // only.
            if (methods.isEmpty()) methods = Collections.singleton(RequestMethod.GET);

            for (String pattern : info.getPatternsCondition().getPatterns()) {
                // Mappings that share a pattern reuse one Path, so GET and POST on /packages end
                // up in the same entry; the same pattern and method from two mappings keeps the
                // last one.
                Path path = swagger.getPath(pattern);
                if (path == null) {
                    path = new Path();
                    swagger.path(pattern, path);
                }
                for (RequestMethod method : methods) {
                    // Path.set takes lowercase names such as get or post; each method gets a
                    // freshly built Operation.
                    path.set(method.name().toLowerCase(), operation(swagger, pattern, info, handlerMethod, tag));
                }
            }
        }
        return swagger;
    }

    private static String addTag(Swagger swagger, Class<?> beanType) {
        Api api = beanType.getAnnotation(Api.class);
        String name = api != null && StringUtils.hasText(api.value()) ? api.value() : beanType.getSimpleName();
        if (swagger.getTag(name) == null) {
            @SuppressWarnings("deprecation")
            String description = api != null ? api.description() : null;
            swagger.tag(new Tag().name(name).description(StringUtils.hasText(description) ? description : null));
        }
        return name;
    }

    private static Operation operation(Swagger swagger, String pattern, RequestMappingInfo info, HandlerMethod handlerMethod,
            String tag) {
        ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
        // The operation id is the Java method name; the summary is the @ApiOperation value, or
        // none without the annotation.
        Operation operation = new Operation()
                .tag(tag)
                .operationId(handlerMethod.getMethod().getName())
                .summary(apiOperation != null ? apiOperation.value() : null);

        // With no consumes condition the consumes list stays null, which the multipart check below
        // relies on.
        info.getProducesCondition().getProducibleMediaTypes().forEach(m -> operation.produces(m.toString()));
        info.getConsumesCondition().getConsumableMediaTypes().forEach(m -> operation.consumes(m.toString()));

        // Added in method order; parameters the framework fills in come back as null and are
        // skipped.
        for (MethodParameter parameter : handlerMethod.getMethodParameters()) {
            Parameter swaggerParameter = parameter(swagger, parameter);
            if (swaggerParameter != null) operation.parameter(swaggerParameter);
        }
        // a variable of the path that the method does not take is still part of the path
        Matcher variable = PATH_VARIABLE.matcher(pattern);
        while (variable.find()) {
            String name = variable.group(1);
            // Checked against the path parameters already added, so a variable that is bound by
            // @PathVariable or repeated in the pattern is listed only once.
            if (operation.getParameters().stream().noneMatch(p -> p instanceof PathParameter && name.equals(p.getName()))) {
                operation.parameter(new PathParameter().name(name).property(new StringProperty()));
            }
        }
        // request parts (files) are sent as a multipart form
        if (operation.getConsumes() == null && operation.getParameters().stream().anyMatch(p -> p instanceof FormParameter)) {
            // Only when the mapping declares no consumes, so an explicit one is kept.
            operation.consumes(MediaType.MULTIPART_FORM_DATA_VALUE);
        }

        Response response = new Response().description("OK");
        ResolvableType answerType = answerType(handlerMethod.getReturnType());
        if (answerType != null) {
            // Only a 200 answer is documented; building the property registers any bean models
            // before the schema is converted.
            response.setResponseSchema(new PropertyModelConverter().propertyToModel(property(swagger, answerType)));
        }
        return operation.response(200, response);
    }

    /**
     * The documented parameter, or null for what the framework supplies (request, response, predicates,
     * paging ...).
     */
    private static Parameter parameter(Swagger swagger, MethodParameter parameter) {
        // Resolved against the method's generic signature, so List<Package> keeps its element
        // type.
        ResolvableType type = ResolvableType.forMethodParameter(parameter);

        PathVariable pathVariable = parameter.getParameterAnnotation(PathVariable.class);
        // The annotations are tried in a fixed order, and the first one present decides the kind
        // of parameter.
        if (pathVariable != null) {
            return new PathParameter().name(name(pathVariable.value(), parameter)).property(property(swagger, type));
        }

        RequestParam requestParam = parameter.getParameterAnnotation(RequestParam.class);
        // A Map-typed @RequestParam, which collects all parameters, is no single query parameter
        // and falls through to the checks below.
        if (requestParam != null && !Map.class.isAssignableFrom(parameter.getParameterType())) {
            QueryParameter queryParameter = new QueryParameter()
                    .name(name(requestParam.value(), parameter))
                    .required(requestParam.required() && ValueConstants.DEFAULT_NONE.equals(requestParam.defaultValue()))
                    .property(property(swagger, type));
            if (!ValueConstants.DEFAULT_NONE.equals(requestParam.defaultValue())) {
                queryParameter.setDefaultValue(requestParam.defaultValue());
            }
            return queryParameter;
        }

        RequestPart requestPart = parameter.getParameterAnnotation(RequestPart.class);
        if (requestPart != null) {
            // Only MultipartFile and its subtypes are documented as files; any other part type is
            // documented as a string.
            Property property = MultipartFile.class.isAssignableFrom(parameter.getParameterType()) ? new FileProperty() : new StringProperty();
            return new FormParameter().name(name(requestPart.value(), parameter)).required(requestPart.required()).property(property);
        }

        RequestBody requestBody = parameter.getParameterAnnotation(RequestBody.class);
        if (requestBody != null) {
            Model schema = new PropertyModelConverter().propertyToModel(property(swagger, type));
            BodyParameter bodyParameter = new BodyParameter().name("body").schema(schema);
            bodyParameter.setRequired(requestBody.required());
            return bodyParameter;
        }
        return null;
    }

    private static String name(String annotated, MethodParameter parameter) {
        // e.g. with no annotated name and no discovered names, the third parameter becomes arg2.
        if (StringUtils.hasText(annotated)) return annotated;
        String[] names = PARAMETER_NAMES.getParameterNames(parameter.getMethod());
        return names != null ? names[parameter.getParameterIndex()] : "arg" + parameter.getParameterIndex();
    }

    /**
     * The type written as the answer: the body type of a ResponseEntity, none for void or a raw entity.
     */
    private static ResolvableType answerType(MethodParameter returnType) {
        ResolvableType type = ResolvableType.forMethodParameter(returnType);
        if (HttpEntity.class.isAssignableFrom(type.toClass())) {
            // ResponseEntity<List<Package>> becomes List<Package>; a wildcard or raw entity
            // resolves to Object or nothing and is left undocumented.
            type = type.as(HttpEntity.class).getGeneric(0);
            if (type.resolve() == null || Object.class.equals(type.resolve())) return null;
        }
        Class<?> resolved = type.resolve();
        if (resolved == null || void.class.equals(resolved) || Void.class.equals(resolved)) return null;
        return type;
    }

    /**
     * Reads the type as a property, adding the models of the beans it needs to the document (their properties
     * as Jackson writes them).
     */
    private static Property property(Swagger swagger, ResolvableType type) {
        return property(swagger, javaType(type));
    }

    /**
     * Converts Spring's type into Jackson's, so the mapper's type factory and introspection can be
     * used; arrays recurse on their component type.
     */
    private static JavaType javaType(ResolvableType type) {
        if (type.isArray()) {
            return MAPPER.getTypeFactory().constructArrayType(javaType(type.getComponentType()));
        }
        Class<?> raw = type.resolve(Object.class);
        ResolvableType[] generics = type.getGenerics();
        // Without generics, or when their count differs from the class's type parameters, only the
        // raw class is used, e.g. a raw List becomes a list of Object.
        if (generics.length == 0 || generics.length != raw.getTypeParameters().length) return MAPPER.constructType(raw);
        JavaType[] parameters = Arrays.stream(generics).map(RequestMappingSwaggerFactory::javaType).toArray(JavaType[]::new);
        return MAPPER.getTypeFactory().constructParametricType(raw, parameters);
    }

    /**
     * The checks run in order, and the order matters: enums come first, the specific number types
     * before Number, and byte[] before arrays, so BigInteger gives long, BigDecimal gives decimal
     * and byte[] gives a byte array, not an integer array.
     */
    private static Property property(Swagger swagger, JavaType type) {
        Class<?> raw = type.getRawClass();
        if (type.isEnumType()) {
            StringProperty property = new StringProperty();
            // The allowed values are each constant's toString.
            property.setEnum(Arrays.stream(raw.getEnumConstants()).map(String::valueOf).collect(Collectors.toList()));
            return property;
        }
        if (CharSequence.class.isAssignableFrom(raw) || raw == char.class || raw == Character.class
                || raw == java.net.URI.class || raw == java.net.URL.class || raw == java.util.UUID.class) return new StringProperty();
        if (raw == boolean.class || raw == Boolean.class) return new BooleanProperty();
        if (raw == int.class || raw == Integer.class || raw == short.class || raw == Short.class || raw == byte.class || raw == Byte.class) {
            return new IntegerProperty();
        }
        if (raw == long.class || raw == Long.class || raw == java.math.BigInteger.class) return new LongProperty();
        if (raw == float.class || raw == Float.class) return new FloatProperty();
        if (raw == double.class || raw == Double.class) return new DoubleProperty();
        if (Number.class.isAssignableFrom(raw)) return new DecimalProperty();
        if (java.util.Date.class.isAssignableFrom(raw) || java.time.temporal.Temporal.class.isAssignableFrom(raw)) return new DateTimeProperty();
        if (raw == byte[].class) return new ByteArrayProperty();
        if (MultipartFile.class.isAssignableFrom(raw) || org.springframework.core.io.Resource.class.isAssignableFrom(raw)) return new FileProperty();
        if (type.isArrayType() || type.isCollectionLikeType()) {
            ArrayProperty property = new ArrayProperty(property(swagger, type.getContentType()));
            if (Set.class.isAssignableFrom(raw)) property.setUniqueItems(true);
            return property;
        }
        if (type.isMapLikeType()) return new MapProperty(property(swagger, type.getContentType()));
        // Object and interfaces from java.* packages, e.g. java.io.Serializable, are free-form
        // objects; other interfaces and all remaining classes become models.
        if (raw == Object.class || raw.isInterface() && raw.getName().startsWith("java.")) return new ObjectProperty();

        String name = modelName(type);
        // Definitions are keyed by model name, so the first type registered under a name defines
        // the entry for all types that share it.
        if (swagger.getDefinitions() == null || !swagger.getDefinitions().containsKey(name)) {
            ModelImpl model = new ModelImpl().type(ModelImpl.OBJECT).name(name);
            // Registered before its properties are read, so a type that refers to itself, directly
            // or through a list, finds its name and gets a reference instead of recursing forever.
            swagger.addDefinition(name, model);
            for (BeanPropertyDefinition beanProperty : MAPPER.getSerializationConfig().introspect(type).findProperties()) {
                // couldSerialize drops properties that can only be read in, such as setter-only
                // ones.
                if (beanProperty.couldSerialize()) {
                    model.property(beanProperty.getName(), property(swagger, beanProperty.getPrimaryType()));
                }
            }
        }
        return new RefProperty(name);
    }

    /**
     * The class name, followed by the names of its type arguments (e.g. {@code PaginatedOfPackage}).
     */
    private static String modelName(JavaType type) {
        StringBuilder name = new StringBuilder(type.getRawClass().getSimpleName());
        // Each type argument is appended recursively, the first after Of and the rest after And;
        // e.g. Pair<String, List<Package>> gives PairOfStringAndListOfPackage.
        for (int i = 0; i < type.containedTypeCount(); i++) {
            name.append(i == 0 ? "Of" : "And").append(modelName(type.containedType(i)));
        }
        return name.toString();
    }
}
