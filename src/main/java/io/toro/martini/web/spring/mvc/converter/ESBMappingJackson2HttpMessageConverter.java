/*
 * JSON message converter that serializes and parses with the ObjectMapper handed to its
 * constructor, keeping Spring's default JSON media types.
 */
package io.toro.martini.web.spring.mvc.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * JSON converter over the shared mapper of {@link io.toro.martini.jackson.ESBJacksonProvider}.
 */
public class ESBMappingJackson2HttpMessageConverter extends MappingJackson2HttpMessageConverter {

    public ESBMappingJackson2HttpMessageConverter(ObjectMapper objectMapper) {
        super(objectMapper);
    }
}
