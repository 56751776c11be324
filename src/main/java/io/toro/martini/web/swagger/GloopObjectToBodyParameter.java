/*
 * Converts a Gloop model field into a Swagger body parameter and refuses any input that is not a
 * model. A field of the MultipartFile model becomes an inline schema with a single file property.
 * Any other model is converted to a Model. When a Swagger document was supplied, that Model is
 * registered as a named definition and referenced from the parameter; otherwise it is embedded
 * directly.
 */
package io.toro.martini.web.swagger;

import io.swagger.models.ArrayModel;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.FileProperty;
import io.swagger.models.properties.RefProperty;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.gloop.http.MultipartFile;

/**
 * <P>Fills a {@link BodyParameter} instance with data from a {@link GloopObject}</P>
 */
final class GloopObjectToBodyParameter extends GloopObjectToParameter<BodyParameter> {




    /**
     * May be null; whether it is set decides between referenced and inline schemas in doApply.
     */
    private Swagger swagger;


    /**
     * <P>Creates a new {@link GloopObjectToBodyParameter} instance with the given {@link Swagger} for
     * model discovery.</P>
     */
    GloopObjectToBodyParameter(Swagger swagger) {
        this.swagger = swagger;
    }


    @Override
    protected BodyParameter newParameter() {
        return new BodyParameter();
    }

    @Override
    protected BodyParameter doApply(GloopObject input) {

        if(!(input instanceof GloopModel))
            throw new UnsupportedOperationException("Only gloop models are supported");

        // A file upload gets a new parameter instead of the inherited param, with a one-property
        // schema named after the field; an array field yields an array of files.
        if(MultipartFile.isAssignableFrom(input)) {
            BodyParameter bp = new BodyParameter();
            ModelImpl m = new ModelImpl();
            m.setName(input.getName());

            bp.setSchema(m);

            if(input.isArray()) {
                m.addProperty(input.getName(), new ArrayProperty(new FileProperty()));
            }
            else {
                m.addProperty(input.getName(), new FileProperty());
            }

            bp.setName(input.getName());
            bp.setRequired(input.getRequired());
            return bp;
        }

        Model model = new GloopObjectToModelParameter(swagger).apply(input);
        String name = input.getName();

        // The definition is keyed by the field name, so that name must be final before conversion.
        // For an array, a reference to that definition is wrapped in an ArrayModel.
        if(swagger != null) {
            swagger.addDefinition(name, model);
            if(input.isArray()) {
                ArrayModel arrayModel = new ArrayModel();
                arrayModel.setItems(new RefProperty().asDefault(name));
                param.setSchema(arrayModel);
            }
            else {
                param.setSchema(new RefModel().asDefault(name));
            }
        }
        else {
            // With no document to hold definitions, array items come from GloopObjectToProperty
            // and a single model is inlined.
            if(input.isArray()) {
                ArrayModel arrayModel = new ArrayModel();
                arrayModel.setItems(new GloopObjectToProperty(swagger).apply(input));
                param.setSchema(arrayModel);
            }
            else {
                param.setSchema(model);
            }
        }


        // In both non-file branches, the name and required flag are copied from the field onto the
        // inherited param.
        param.setName(input.getName());
        param.setRequired(input.getRequired());

        return param;
    }

}
