/*
 * Lets Spring MVC handler methods take a SearchParam argument filled from the request parameters.
 * supportsParameter accepts any parameter whose type is SearchParam or a subtype. resolveArgument
 * reads the servlet request, maps each request parameter onto a builder field, parses the scalar
 * values and applies defaults. Single values go through getParam, which treats an empty string as
 * absent. Multi-valued fields go through getParamAsList, which keeps every repeated value in
 * request order.
 */
package io.toro.martini.monitor.web;

import io.toro.martini.monitor.Range;
import io.toro.martini.monitor.SearchParam;
import io.toro.martini.util.DateUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Argument resolver to extract search parameters from a request.
 */
public final class SearchParamMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return SearchParam.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(
            MethodParameter parameter,
            ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) throws Exception {

        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);

        // Request names are not always field names: the query comes from searchQuery and the page
        // size from size. success reads true in any letter case and turns any other text into
        // false. Non-numeric text for a numeric field throws NumberFormatException out of the
        // resolver. A Range is always built, with null bounds when the parameters are absent. Page
        // defaults to 1 and size to 20.
        return SearchParam.builder()
                .query(getParam("searchQuery", request).orElse(null))
                .id(getParamAsList("id", request))
                .trackerId(getParamAsList("trackerId", request))
                .packageName(getParamAsList("packageName", request))
                .endpointType(getParamAsList("endpointType", request))
                .user(getParamAsList("user", request))
                .userGroups(getParamAsList("userGroups", request))
                .endpointName(getParamAsList("endpointName", request))
                .serviceName(getParamAsList("serviceName", request))
                .url(getParamAsList("url", request))
                .remoteAddress(getParamAsList("remoteAddress", request))
                .country(getParamAsList("country", request))
                .location(getParamAsList("location", request))
                .success(getParam("success", request).map(Boolean::new).orElse(null))
                .responseTime(new Range(
                        getParam("startResponseTime", request).map(Long::new)
                                .orElse(null),
                        getParam("endResponseTime", request).map(Long::new)
                                .orElse(null)))
                .startDate(getParam("startDate", request).map(DateUtils::parseDate)
                        .orElse(null))
                .endDate(getParam("endDate", request).map(DateUtils::parseDate)
                        .orElse(null))
                .minCost(getParam("minCost", request).map(Double::new).orElse(null))
                .maxCost(getParam("maxCost", request).map(Double::new).orElse(null))
                .page(getParam("page", request).map(Integer::parseInt)
                        .orElse(1))
                .pageSize(getParam("size", request).map(Integer::parseInt)
                        .orElse(20))
                .build();
    }

    private Optional<String> getParam(String key, HttpServletRequest request) {
        String param = request.getParameter(key);

        // An empty value counts as missing, so a request with page= falls back to the default
        // page.
        return param == null || param.isEmpty() ? Optional.empty() : Optional.of(param);
    }

    private List<String> getParamAsList(String key, HttpServletRequest request) {
        String[] params = request.getParameterValues(key);
        // A missing parameter gives an empty list. Empty-string values are kept here and dropped
        // later by the query converter.
        if (params == null) return Collections.emptyList();

        return Arrays.stream(params).collect(Collectors.toList());
    }
}
