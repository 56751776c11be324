/*
 * Tags every request that passes through the valve with the UI filter flag set to TRUE, then hands
 * the request on.
 */
package io.toro.martini.tomcat;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Marks every request for the filters annotated with {@link io.toro.martini.aspect.annotation.WebUIFilter}: the
 * Boolean request attribute {@link #isUIFilterEnable} tells whether such a filter does its work on the request.
 * As an engine valve it runs before any web app's filters.
 */
public final class EsbUiAttributeAppender extends ValveBase {

    /**
     * Name of the Boolean request attribute.
     */
    public static final String isUIFilterEnable = "isUIFilterEnable";

    public EsbUiAttributeAppender() {
        // Declares the valve async-capable, so asynchronous processing further down the pipeline
        // is not turned off by this valve.
        super(true);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        request.setAttribute(isUIFilterEnable, Boolean.TRUE);
        // Leaving out this call would end the request in this valve without reaching the web app.
        getNext().invoke(request, response);
    }
}
