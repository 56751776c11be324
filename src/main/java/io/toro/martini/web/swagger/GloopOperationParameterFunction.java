/*
 * Translates one Gloop REST operation parameter into a Swagger parameter, or into null when it
 * cannot be shown. apply dispatches on the parameter type: no type means a body, and COOKIE, FORM,
 * HEADER, PATH and QUERY each have their own method. Each method screens out unsupported fields,
 * logs why, and hands the conversion to SwaggerFunctions. Body parameters use the Swagger document
 * given to the constructor, so their models can be registered as definitions. An
 * InvalidMappingException is logged and turns into null, and a parameter with no description of
 * its own takes the operation parameter's description.
 */
package io.toro.martini.web.swagger;

import com.google.common.base.Strings;

import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.Parameter;
import io.toro.gloop.api.rest.OperationParameterType;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.web.api.GloopRestApi;
import io.toro.gloop.web.api.InvalidMappingException;
import io.toro.gloop.web.api.Specs;
import io.toro.martini.gloop.http.MultipartFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

/**
 * A {@link Function} that maps a {@link GloopRestApi.Path.Operation.Parameter} into a {@link Parameter}
 * If it fails at any point then this function will return null and the parameter won't be added to
 * the {@link Swagger} api
 */
final class GloopOperationParameterFunction implements Function<GloopRestApi.Path.Operation.Parameter, Parameter> {

    private final static Logger logger = LoggerFactory.getLogger(GloopOperationFunction.class);

    /**
     * Passed only to the body conversion; the other parameter kinds do not use it.
     */
    private final Swagger swagger;

    /**
     * Creates a new {@link GloopOperationParameterFunction} with the given params
     *
     * @param swagger the {@link Swagger} api to which the parameter will be added
     */
    GloopOperationParameterFunction(Swagger swagger) {
        this.swagger = swagger;
    }


    @Override
    public Parameter apply(GloopRestApi.Path.Operation.Parameter op) {

        // A null parameter yields null, the same result as any skipped parameter.
        if(op == null) return null;

        OperationParameterType type = op.getType();
        Parameter swaggerParameter;
        try {
            if(type == null) {
                //a body parameter
                swaggerParameter = applyBody(op);
            }
            else {
                switch(type) {
                    case COOKIE:
                        swaggerParameter = applyCookie(op);
                        break;
                    case FORM:
                        swaggerParameter = applyForm(op);
                        break;
                    case HEADER:
                        swaggerParameter = applyHeader(op);
                        break;
                    case PATH:
                        swaggerParameter = applyPath(op);
                        break;
                    case QUERY:
                        swaggerParameter = applyQuery(op);
                        break;
                    default:
                        // This exception is not caught below, so an unknown type aborts the
                        // conversion instead of being skipped.
                        throw new UnsupportedOperationException("Unexpected parameter type: "+type);
                }
            }
        }
        catch(InvalidMappingException e) {
            logger.warn("The parameter '{}' will not appear on the api spec because {}", op, e.getMessage());
            return null;
        }


        if(swaggerParameter == null) return null;

        // A description set by the conversion is kept; the operation's description only fills an
        // empty one.
        if(Strings.isNullOrEmpty(swaggerParameter.getDescription())) {
            swaggerParameter.setDescription(op.getDescription());
        }

        return swaggerParameter;
    }

    private Parameter applyPath(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();

        if(field instanceof GloopModel) {
            logger.warn("The mapped PATH parameter '{}' is a GloopModel, which is not allowed. This parameter will not appear in swagger", op);
            return null;
        }

        // A path value is single, so an array field is reduced to one value. This changes the
        // field itself, so anything that reads op.getField() afterwards sees a non-array.
        if(field.isArray()) {
            logger.warn("The mapped PATH parameter '{}' is an array, which is not allowed. This will be treated as a non-array instead in swagger", op);
            field.setArray(false);
        }

        return SwaggerFunctions.<Parameter>gloopObjectToPathParameter().apply(field);
    }

    private Parameter applyHeader(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();
        if(field instanceof GloopModel) {
            logger.warn("The mapped HEADER parameter '{}' is a GloopModel, which is not allowed. This parameter will not appear in swagger", op);
            return null;
        }

        return SwaggerFunctions.<Parameter>gloopObjectToHeaderParameter().apply(field);
    }

    private Parameter applyForm(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();

        // A model is allowed in a form only when it is assignable to MultipartFile, which is how
        // file uploads are mapped.
        if(field instanceof GloopModel && !MultipartFile.isAssignableFrom(field)) {
            logger.warn("The mapped FORM parameter '{}' will not appear in swagger because mapping GloopModel as FORM is not yet supported (unless the model referenced is '{}')", op, "io.toro.martini.http.MultipartFile");
            return null;
        }

        return SwaggerFunctions.<Parameter>gloopObjectToFormParameter().apply(field);
    }

    private Parameter applyCookie(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();

        if(field instanceof GloopModel) {
            logger.warn("The mapped COOKIE parameter '{}' is a GloopModel, which is not allowed. This parameter will not appear in swagger", op);
            return null;
        }

        // Logged for every cookie parameter, because the Swagger spec defines no cookie parameter
        // location.
        logger.warn("The mapped COOKIE parameter '{}' does not follow the swagger spec, so there's no guarantee clients will know how to handle this", op);
        return SwaggerFunctions.<Parameter>gloopObjectToCookieParameter().apply(field);
    }

    private Parameter applyQuery(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();

        if(field instanceof GloopModel) {
            logger.warn("The mapped QUERY parameter '{}' is a GloopModel, which is not allowed. This parameter will not appear in swagger", op);
            return null;
        }

        return SwaggerFunctions.<Parameter>gloopObjectToQueryParameter().apply(field);
    }

    private Parameter applyBody(GloopRestApi.Path.Operation.Parameter op) {
        GloopObject field = op.getField();
        if(field instanceof GloopModel) {
            // The definition name is the model's own reference when it has one, otherwise the
            // sanitised owning service name plus "Body"; for a sanitised name "OrderService" that
            // gives "OrderServiceBody". Setting this name on the field makes it the key under
            // which the body conversion registers the model.
            String name = Specs.referenceOf((GloopModel) field).orElse(
                            GloopObjectUtils.sanitiseObjectName(op.getOwningService())+"Body"
                    );
            field.setName(name);
            BodyParameter bp = SwaggerFunctions.<BodyParameter>gloopObjectToBodyParameter(swagger).apply(field);

            // one example per accepted media type
            Map<String, String>     examples = new LinkedHashMap<>();
            for (MediaType mediaType : op.getAcceptedTypes()) {
                if (mediaType.isCompatibleWith(MediaType.APPLICATION_JSON))
                    examples.put(mediaType.toString(), field.asJson(true, false));
                else if (mediaType.isCompatibleWith(MediaType.APPLICATION_XML))
                    examples.put(mediaType.toString(), field.asXml(true, null, true, true));
                else if (mediaType.isCompatibleWith(MediaType.valueOf("application/x-yaml")))
                    examples.put(mediaType.toString(), field.asYaml(true, false));
            }

            // When no type matched, examples are left unset rather than set to an empty map.
            if (!examples.isEmpty()) {
                bp.setExamples(examples);
            }

            return bp;
        }
        else {
            // Caught in apply, which logs it and drops the parameter.
            throw new InvalidMappingException("the field '"+field.getName()+"' "+
                        "is not a GloopModel, but a "+field.getType());
        }
    }
}
