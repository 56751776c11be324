/*
 * Resolves view names that start with a "decorate:" or "decorate(name):" prefix into views that
 * wrap the rest of the name in an HTML template. resolveViewName strips the prefix and passes the
 * decorator name and the remaining text to a DecoratedView. Names without the prefix yield null,
 * so other resolvers can be tried. At render time the view reads the template from the
 * jspDecorator path given to the constructor, fills in its placeholders and writes the result as
 * UTF-8 HTML.
 */
package io.toro.martini.web.spring.mvc.view;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.io.CharStreams;

import io.toro.martini.util.ApplicationUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.web.servlet.View;

public class ESBDecoratedViewResolver extends ESBViewResolver {
    /**
     * Group 1 is the optional name in parentheses, and group 0 is the whole prefix, whose length
     * is cut from the view name. For "decorate(dark):<p>Hi</p>" the decorator is "dark" and the
     * content is "<p>Hi</p>".
     */
    private static final Pattern    DECORATOR_NAME_PATTERN = Pattern.compile("^decorate(?:\\((.*?)\\))?:");
    private static final Supplier<String>   JSP_DECORATOR_SUPPLIER;
    static {
        JSP_DECORATOR_SUPPLIER =
                Suppliers.memoize(
                        new Supplier<String>() {
                            @Override
                            public String get() {
                                try {
                                    return FileUtils.readFileToString(ApplicationUtils.getHomeFile("web/decorate.jsp"), "UTF-8");
                                } catch (IOException ex) {
                                    return "${content}";
                                }
                            }
                        });
    }


    private final Path  jspDecorator;


    public ESBDecoratedViewResolver(String contentType, int order,
                                    String[] prefixes, Path jspDecorator) {
        super(contentType, order, prefixes);

        // Checked here because render opens this path on every call.
        this.jspDecorator = Objects.requireNonNull(jspDecorator, "null jspDecorator");
    }

    @Override
    public View resolveViewName(String viewName, Locale locale) throws Exception {
        // Trimming lets a name with leading spaces still match the anchored pattern; a null name
        // throws here.
        viewName = viewName.trim();

        Matcher m = DECORATOR_NAME_PATTERN.matcher(viewName);
        if (m.find()) {
            // Both "decorate:" and "decorate():" fall back to "basic-theme".
            String decoratorName = (!Strings.isNullOrEmpty(m.group(1))) ? (m.group(1)) : ("basic-theme");

            viewName = viewName.substring(m.group(0).length());

            return new DecoratedView(decoratorName, viewName);
        }

        return null;
    }


    class DecoratedView implements View {
        String      decoratorName;
        String      content;

        DecoratedView(String decoratorName, String content) {
            this.decoratorName = decoratorName;
            this.content = content;
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            String  decorator;

            try {
                // The template is read again on every render, so changes to the file apply to the
                // next page; the reader decodes it as UTF-8.
                try (Reader r = Files.newBufferedReader(jspDecorator)) {
                    decorator = CharStreams.toString(r);
                }
            } catch (IOException ex) {
                // If the template cannot be read, the page is just the content text.
                decorator = "${content}";
            }

            // Quoting makes both the placeholder and the inserted text literal, so a "$" or "\" in
            // a name or in the content is not read as a regex group reference. The name goes in
            // first and the content last, so placeholder text inside the content is never
            // substituted.
            decorator = decorator.replaceAll(Pattern.quote("${decoratorName}"), Matcher.quoteReplacement(decoratorName))
                                 .replaceAll(Pattern.quote("${content}"), Matcher.quoteReplacement(content));

            response.setContentType(getContentType());
            // The charset in the header and the byte encoding below are both UTF-8, so they agree.
            response.setCharacterEncoding("UTF-8");
            response.getOutputStream().write(decorator.getBytes(StandardCharsets.UTF_8));
            response.getOutputStream().flush();
        }

        @Override
        public String getContentType() {
            return "text/html";
        }

        public String getDecoratorName() { return decoratorName; }

        public String getContent()       { return content; }
    }
}
