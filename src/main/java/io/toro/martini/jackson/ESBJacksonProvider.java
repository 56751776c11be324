/*
 * Holds one JSON mapper built from Spring's builder defaults, and gives other mappers, such as the
 * XML and YAML ones, the same GString serializer through configureObjectMapper.
 */
package io.toro.martini.jackson;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import groovy.lang.GString;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The Jackson set-up shared by the web layer's JSON, XML and YAML converters: Spring's defaults (unknown
 * properties are ignored) plus Groovy GStrings written as plain strings.
 */
public final class ESBJacksonProvider {

    /**
     * Must stay above MAPPER: static fields initialize in textual order, and MAPPER's set-up reads
     * this field.
     */
    private static final Module GSTRING_MODULE = new SimpleModule("ESBGStringModule", Version.unknownVersion())
            .addSerializer(GString.class, ToStringSerializer.instance);

    private static final ObjectMapper MAPPER = configureObjectMapper(Jackson2ObjectMapperBuilder.json().build());

    private ESBJacksonProvider() {
        // Throws even when reached by reflection, so no instance is ever created.
        throw new AssertionError("Not allowed to instantiate this class");
    }

    /**
     * @return the shared JSON mapper
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    /**
     * Applies the shared set-up to the given mapper and returns it.
     */
    public static <T extends ObjectMapper> T configureObjectMapper(T objectMapper) {
        // Changes and returns the very same mapper, so a caller can wrap a builder's result in one
        // expression, as MAPPER does.
        objectMapper.registerModule(GSTRING_MODULE);
        return objectMapper;
    }
}
