/*
 * Turns a Groovy closure returned by a handler method into the response body by running it against
 * the servlet writer; Spring selects this handler through supportsReturnType and then calls
 * handleReturnValue.
 */
package io.toro.martini.web.spring.mvc.handler;

import groovy.lang.Closure;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Lets a handler method return a Groovy closure that writes the response itself. The closure gets the
 * response's writer as its delegate (so {@code print}/{@code println}/{@code write} go to the response) and,
 * when it takes a parameter, as its argument.
 */
public class GroovyClosureReturnValueHandler implements HandlerMethodReturnValueHandler {

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return Closure.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws Exception {
        // Marked handled before the null check, so a null closure also ends the request with no
        // view and an empty body.
        mavContainer.setRequestHandled(true);
        if (returnValue == null) return;

        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        PrintWriter writer = response.getWriter();

        Closure<?> original = (Closure<?>) returnValue;
        // rehydrate works on a copy, so the returned closure keeps its own delegate; owner and
        // this stay, so names the writer lacks still resolve in the defining code.
        Closure<?> closure = original.rehydrate(writer, original.getOwner(), original.getThisObject());
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);
        // A closure with an implicit parameter, such as { it.println 'x' }, reports a maximum of
        // one and gets the writer; only an explicit { -> } takes none.
        if (closure.getMaximumNumberOfParameters() == 0) {
            closure.call();
        } else {
            closure.call(writer);
        }
        // Flushed so the printed text reaches the client.
        writer.flush();
    }
}
