/*
 * HTTP message converter bound to one Java type and one media type, reading and writing through a
 * Jackson mapper supplied by the caller. supports gates both directions by assignability.
 * readInternal turns parse failures into unreadable-message errors, and writeInternal picks a
 * plain or pretty writer on each write from the prettyPrint supplier.
 */
package io.toro.martini.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StreamUtils;

/**
 * Reads and writes one class (and its subclasses) in one media type with a mapper of its own, e.g. Swagger
 * documents with the Swagger library's mapper. Pretty printing is asked on every write.
 */
public class PerClassJacksonHttpMessageConverter<T> extends AbstractHttpMessageConverter<T> {

    private final ObjectMapper objectMapper;
    private final Class<T> type;
    /**
     * Defaults to compact output; as a supplier it is evaluated on every write, so a setting
     * changed at runtime applies from the next response on.
     */
    private BooleanSupplier prettyPrint = () -> false;

    public PerClassJacksonHttpMessageConverter(ObjectMapper objectMapper, Class<T> type, MediaType mediaType) {
        super(mediaType);
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper is null");
        this.type = Objects.requireNonNull(type, "type is null");
    }

    public void setPrettyPrint(BooleanSupplier prettyPrint) {
        this.prettyPrint = Objects.requireNonNull(prettyPrint, "prettyPrint is null");
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Accepts the type itself and any subtype, so a converter built for T also handles
        // subclasses of T.
        return type.isAssignableFrom(clazz);
    }

    @Override
    protected T readInternal(Class<? extends T> clazz, HttpInputMessage inputMessage) throws IOException {
        try {
            // The requested subtype is passed on, so a body read for a subclass is bound to that
            // subclass.
            return objectMapper.readValue(inputMessage.getBody(), clazz);
        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions; rethrowing them as
            // HttpMessageNotReadableException lets Spring MVC answer 400 instead of a server
            // error.
            throw new HttpMessageNotReadableException("Could not read " + type.getSimpleName() + ": " + e.getMessage(), e, inputMessage);
        }
    }

    @Override
    protected void writeInternal(T t, HttpOutputMessage outputMessage) throws IOException {
        ObjectWriter writer = prettyPrint.getAsBoolean() ? objectMapper.writerWithDefaultPrettyPrinter() : objectMapper.writer();
        // The non-closing wrapper stops Jackson from closing the response stream when it finishes,
        // leaving that to the framework.
        writer.writeValue(StreamUtils.nonClosing(outputMessage.getBody()), t);
    }
}
