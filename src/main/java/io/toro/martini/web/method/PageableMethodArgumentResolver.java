/*
 * Argument resolver that builds a Pageable from the page and limit request parameters, for
 * parameters declared exactly as Pageable. It uses defaults when either parameter is missing and
 * rejects non-numeric input with a 400 API error.
 */
package io.toro.martini.web.method;

import io.toro.common.data.Pageable;
import io.toro.martini.api.APIException;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Gives a {@link Pageable} parameter the page the request asks for: {@code page} (0-based, default 0) and
 * {@code limit} (items per page, default 10; 0 or less means all items on one page).
 */
public class PageableMethodArgumentResolver implements HandlerMethodArgumentResolver {

    public static final String PAGE_PARAMETER = "page";
    public static final String LIMIT_PARAMETER = "limit";
    public static final int DEFAULT_LIMIT = 10;

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return Pageable.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        // A negative page is clamped to 0 while limit is passed on unchanged; page=-3&limit=25
        // yields page 0 and limit 25, and no parameters yield page 0 and limit 10.
        int page = Math.max(0, intParameter(webRequest, PAGE_PARAMETER, 0));
        int limit = intParameter(webRequest, LIMIT_PARAMETER, DEFAULT_LIMIT);
        return Pageable.create(page, limit);
    }

    private static int intParameter(NativeWebRequest webRequest, String name, int defaultValue) {
        String value = webRequest.getParameter(name);
        if (!StringUtils.hasText(value)) return defaultValue;
        try {
            // Surrounding spaces are trimmed first; a value too large for an int, for example
            // 3000000000, also fails parsing and gets the same 400 error.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new APIException("Parameter '" + name + "' must be a whole number, but was '" + value + "'", HttpStatus.BAD_REQUEST);
        }
    }
}
