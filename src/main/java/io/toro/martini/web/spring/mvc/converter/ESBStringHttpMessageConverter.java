/*
 * Text message converter whose fallback charset is UTF-8.
 */
package io.toro.martini.web.spring.mvc.converter;

import java.nio.charset.StandardCharsets;

import org.springframework.context.ApplicationContext;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * Reads and writes text as UTF-8 unless the request or response names another charset (Spring's own
 * converter falls back to ISO-8859-1).
 */
public class ESBStringHttpMessageConverter extends StringHttpMessageConverter {

    /**
     * @param applicationContext the web application context the converter is made for
     */
    public ESBStringHttpMessageConverter(ApplicationContext applicationContext) {
        // UTF-8 becomes the default charset, used for reading and writing whenever the
        // Content-Type names none; an explicit charset in the header still takes precedence.
        super(StandardCharsets.UTF_8);
    }
}
