/*
 * Turns APIResponse and APIException objects into GloopModel documents built from their reference
 * models, in one direction only. supports says whether a pair is handled, and convertTo sends the
 * object to the matching builder. Both builders fill the scalar fields first and then append
 * nested log messages; exceptions also get one fieldError entry per field. The reference model
 * must supply the nested errorMessages, fieldErrors and warnings children, because the code
 * fetches those children and appends to them rather than creating them.
 */
package io.toro.martini.gloop.converter.impl;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopStringBuilder;
import io.toro.gloop.object.converter.GloopObjectConverter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopString;
import io.toro.martini.api.APIException;
import io.toro.martini.api.APILogMessage;
import io.toro.martini.api.APIResponse;

import java.util.LinkedList;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class APIGloopConverter implements GloopObjectConverter {

    /**
     * The target check runs the other way from the source check. It passes when GloopModel can be
     * assigned to the requested type, so asking for GloopModel or any supertype of it succeeds.
     * The source may be any subtype of APIResponse or APIException.
     */
    @Override
    public boolean supports(final Class from, final Class to) {
        if (to.isAssignableFrom(GloopModel.class)) {
            if (APIResponse.class.isAssignableFrom(from)) {
                return true;
            } else if (APIException.class.isAssignableFrom(from)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The requested class is ignored, and the object's runtime type picks the builder.
     * APIException is tested first, so an object of both kinds is converted as an exception.
     * Anything else yields null.
     */
    @Override
    public Object convertTo(final Object o, final Class clazz) {
        if (o instanceof APIException) {
            return convertException(((APIException) o));
        } else if (o instanceof APIResponse) {
            return convertResponse(((APIResponse) o));
        }
        return null;
    }

    private GloopModel convertException(final APIException apiException) {
        final GloopModel exceptionModel = GloopModelBuilder.New("document")
                .reference("io.toro.martini.api.APIException")
                .build();

        exceptionModel.put("result", apiException.getResult());
        exceptionModel.put("apiErrorCode", apiException.getApiErrorCode());
        exceptionModel.put("message", apiException.getMessage());
        exceptionModel.put("payload", apiException.getPayload());

        // A null list skips the loop and leaves the errorMessages child as the reference model
        // built it.
        if (apiException.getErrorMessages() != null) {
            final GloopModel errorMessages = (GloopModel) exceptionModel.get("errorMessages");
            for (final APILogMessage apiErrorMessage : apiException.getErrorMessages()) {
                errorMessages.leftShift(convertLogMessage(apiErrorMessage));
            }
        }
        if (apiException.getFieldErrors() != null) {
            final GloopModel fieldErrors = (GloopModel) exceptionModel.get("fieldErrors");
            // Each map entry becomes its own fieldError model. For example, "email" mapped to
            // ["required", "invalid"] gives fieldName "email" and a two-element errors string
            // array. Entries are appended in the map's iteration order.
            for (final Map.Entry<String, LinkedList<String>> entry : apiException.getFieldErrors().entrySet()) {
                final GloopModel fieldError = GloopModelBuilder.New("fieldError")
                        .properties(new GloopObject[]{
                                new GloopString("fieldName"),
                                GloopStringBuilder.New("errors").array(true).build()
                        })
                        .build();

                fieldError.put("fieldName", entry.getKey());
                fieldError.put("errors", entry.getValue());

                fieldErrors.leftShift(fieldError);
            }
        }

        return exceptionModel;
    }

    private GloopModel convertResponse(final APIResponse response) {
        final GloopModel responseModel = GloopModelBuilder.New("document")
                .reference("io.toro.martini.api.APIResponse")
                .build();

        responseModel.put("result", response.getResult());
        responseModel.put("message", response.getMessage());

        // Same null rule as the exception path: with no warnings, the warnings child stays as
        // built.
        if (response.getWarnings() != null) {
            final GloopModel logMessagesModel = (GloopModel) responseModel.get("warnings");
            for (final APILogMessage apiLogMessage : response.getWarnings()) {
                logMessagesModel.leftShift(convertLogMessage(apiLogMessage));
            }
        }

        return responseModel;
    }

    /**
     * Both builders use this method, so every log message, warning or error, becomes a document
     * holding only type and message.
     */
    private GloopModel convertLogMessage(final APILogMessage apiLogMessage) {
        final GloopModel logModel = GloopModelBuilder.New("document").reference("io.toro.martini.api.APILogMessage").build();

        logModel.put("type", apiLogMessage.getType());
        logModel.put("message", apiLogMessage.getMessage());

        return logModel;
    }
}
