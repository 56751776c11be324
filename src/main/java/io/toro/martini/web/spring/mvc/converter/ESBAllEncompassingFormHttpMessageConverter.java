/*
 * Form and multipart converter that is set up at construction to use UTF-8 for multipart part
 * headers.
 */
package io.toro.martini.web.spring.mvc.converter;

import java.nio.charset.StandardCharsets;

import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;

/**
 * Form and multipart converter whose multipart parts carry their file names in UTF-8 (RFC 2047 encoded),
 * so that names outside US-ASCII survive.
 */
public class ESBAllEncompassingFormHttpMessageConverter extends AllEncompassingFormHttpMessageConverter {

    public ESBAllEncompassingFormHttpMessageConverter() {
        super();
        // Applied once at construction, so every multipart request this converter writes uses it.
        setMultipartCharset(StandardCharsets.UTF_8);
    }
}
