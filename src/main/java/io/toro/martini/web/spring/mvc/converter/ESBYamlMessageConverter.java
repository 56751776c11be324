/*
 * Plugs a YAML Jackson mapper into Spring's HTTP message conversion, so handlers can read and
 * write YAML bodies with the same mapper settings the other converters use.
 */
package io.toro.martini.web.spring.mvc.converter;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.toro.martini.jackson.ESBJacksonProvider;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;

/**
 * Reads and writes YAML ({@code application/x-yaml}, the type that {@code ?dataFormat=yaml} asks for) with
 * Jackson.
 */
public class ESBYamlMessageConverter extends AbstractJackson2HttpMessageConverter {

    public static final MediaType APPLICATION_YAML = new MediaType("application", "x-yaml");

    public ESBYamlMessageConverter() {
        // The mapper goes through ESBJacksonProvider's configuration first, and the converter
        // handles only the one YAML media type.
        super(ESBJacksonProvider.configureObjectMapper(new YAMLMapper()), APPLICATION_YAML);
    }
}
