/*
 * Carries an HTTP status code and, optionally, field validation errors, in a form Jackson can
 * serialize. The HttpStatus constructors and the defaulted ones all funnel into the two int
 * constructors. The cause-only constructor is the exception: it sets 500 itself. The JSON field
 * names come from the getters, the Throwable internals are ignored, and fieldErrors is left out
 * while it is null.
 */
package io.toro.martini.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * An API failure with the HTTP status it is answered with (500 unless given). The exception resolvers
 * write the exception itself as the error body: result, apiErrorCode (the status), message,
 * errorMessages and, when set, fieldErrors (field name to its error messages).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({ "cause", "stackTrace", "localizedMessage", "suppressed" })
@JsonPropertyOrder({ "result", "apiErrorCode", "message", "errorMessages", "fieldErrors" })
public class APIException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final String RESULT_ERROR = "ERROR";

    private final int apiErrorCode;
    // Not final: it stays null, and absent from the JSON, until setFieldErrors runs.
    private Map<String, LinkedList<String>> fieldErrors;

    public APIException(String message) {
        this(message, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public APIException(String message, Throwable cause) {
        this(message, HttpStatus.INTERNAL_SERVER_ERROR, cause);
    }

    public APIException(Throwable cause) {
        // Throwable(cause) uses the cause's toString as the message, or null when the cause is
        // null.
        super(cause);
        this.apiErrorCode = HttpStatus.INTERNAL_SERVER_ERROR.value();
    }

    public APIException(String message, HttpStatus status) {
        this(message, status.value());
    }

    public APIException(String message, HttpStatus status, Throwable cause) {
        this(message, status.value(), cause);
    }

    public APIException(String message, int statusCode) {
        super(message);
        // The code is stored as given, with no range check.
        this.apiErrorCode = statusCode;
    }

    public APIException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.apiErrorCode = statusCode;
    }

    public String getResult() {
        // A constant, so every body carries result ERROR.
        return RESULT_ERROR;
    }

    /**
     * The HTTP status code the exception is answered with.
     */
    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public List<APILogMessage> getErrorMessages() {
        // Always an empty list in this class.
        return Collections.emptyList();
    }

    public Map<String, LinkedList<String>> getFieldErrors() {
        return fieldErrors;
    }

    /**
     * Records the field errors of a failed validation, in their order, and returns this exception.
     */
    public APIException setFieldErrors(BindingResult bindingResult) {
        // LinkedHashMap keeps the order in which fields were first seen. Several errors on one
        // field collect in one list, so two errors on email give {email=[m1, m2]}.
        Map<String, LinkedList<String>> errors = new LinkedHashMap<>();
        for (FieldError fieldError : bindingResult.getFieldErrors()) {
            errors.computeIfAbsent(fieldError.getField(), f -> new LinkedList<>()).add(fieldError.getDefaultMessage());
        }
        // Replaces any errors set earlier rather than merging with them.
        this.fieldErrors = errors;
        // Returning this lets a caller construct, fill and throw in one expression.
        return this;
    }
}
