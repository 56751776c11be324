/*
 * Page template settings whose language is fixed at construction and whose document prefix and
 * suffix are read from two classpath HTML templates once Spring has set the bean's properties.
 */
package io.toro.cde.web.servlet.view;

import com.google.common.io.CharStreams;

import io.toro.martini.common.StringPrefixer;

import java.io.InputStreamReader;
import java.io.Reader;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;

/**
 * Default settings for Martini page rendered by Thymeleaf template engine.
 */
final class MartiniPageTemplateSettings extends PageTemplateSettings implements InitializingBean {

    MartiniPageTemplateSettings() {
        this.language = new StringPrefixer("esb").apply("thymeleaf");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Both templates must be on the classpath, since getInputStream throws if either is
        // missing and that fails bean initialisation.
        ClassPathResource prefixRes = new ClassPathResource("templates/page-prefix.html");
        // The reader uses the platform default charset, and try-with-resources closes the stream
        // even if reading fails.
        try (Reader reader = new InputStreamReader(prefixRes.getInputStream())) {
            this.documentPrefix = CharStreams.toString(reader);
        }

        ClassPathResource suffixRes = new ClassPathResource("templates/page-suffix.html");
        try (Reader reader = new InputStreamReader(suffixRes.getInputStream())) {
            this.documentSuffix = CharStreams.toString(reader);
        }
    }
}
