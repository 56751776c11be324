/*
 * Lets callers fetch the table of mappings and their handler methods through the standard Supplier
 * interface, so an implementation can be passed wherever a supplier is expected.
 */
package io.toro.martini.web.swagger;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * A source of request mappings (and the methods that handle them) to document or list.
 */
public interface RequestMappingInfoProvider extends Supplier<Map<RequestMappingInfo, HandlerMethod>> {

    @Override
    Map<RequestMappingInfo, HandlerMethod> get();
}
