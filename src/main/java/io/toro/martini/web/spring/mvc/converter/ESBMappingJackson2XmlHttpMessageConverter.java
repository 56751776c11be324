/*
 * XML message converter that works through the Jackson mapper handed to it.
 */
package io.toro.martini.web.spring.mvc.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;

/**
 * XML converter over a Jackson XML mapper (the mapper must be an {@code XmlMapper}).
 */
public class ESBMappingJackson2XmlHttpMessageConverter extends MappingJackson2XmlHttpMessageConverter {

    public ESBMappingJackson2XmlHttpMessageConverter(ObjectMapper objectMapper) {
        // The Spring superclass checks that the mapper is an XmlMapper and throws
        // IllegalArgumentException otherwise.
        super(objectMapper);
    }
}
