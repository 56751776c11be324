/*
 * Serialises a ROME feed returned by a handler into the response as XML. handleReturnValue fills
 * in a feed type and an encoding on the returned feed object itself and derives the content type
 * from them. ROME then writes through a writer in that same charset, so the header, the XML
 * declaration and the bytes agree. Pretty-printing is asked of a replaceable supplier each time a
 * feed is written.
 */
package io.toro.martini.web.spring.mvc.handler;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedOutput;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Writes a returned ROME {@link SyndFeed} as an RSS or Atom document (RSS 2.0 when the feed names no type),
 * indented when the pretty-print supplier says so.
 */
public class SyndFeedReturnValueHandler implements HandlerMethodReturnValueHandler {

    static final String DEFAULT_FEED_TYPE = "rss_2.0";

    /**
     * Defaults to compact output; since it is read on every write, a supplier backed by a live
     * setting applies without re-registering the handler.
     */
    private BooleanSupplier marshallerPrettyPrint = () -> false;

    public void setMarshallerPrettyPrint(BooleanSupplier marshallerPrettyPrint) {
        // Null is refused, so the supplier can always be called when a feed is written.
        this.marshallerPrettyPrint = Objects.requireNonNull(marshallerPrettyPrint, "marshallerPrettyPrint is null");
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return SyndFeed.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws Exception {
        mavContainer.setRequestHandled(true);
        if (returnValue == null) return;

        SyndFeed feed = (SyndFeed) returnValue;
        if (!StringUtils.hasText(feed.getFeedType())) {
            feed.setFeedType(DEFAULT_FEED_TYPE);
        }
        // An unknown or malformed encoding name makes Charset.forName throw; the canonical name is
        // written back, so e.g. utf8 becomes UTF-8 in both the feed and the header.
        Charset charset = StringUtils.hasText(feed.getEncoding()) ? Charset.forName(feed.getEncoding()) : StandardCharsets.UTF_8;
        feed.setEncoding(charset.name());

        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        // Any type starting with atom, e.g. atom_1.0, is sent as Atom; everything else, including
        // the default rss_2.0, is sent as RSS.
        String mediaType = feed.getFeedType().startsWith("atom") ? "application/atom+xml" : "application/rss+xml";
        response.setContentType(mediaType + ";charset=" + charset.name());

        // The non-closing wrapper keeps a close of the writer from closing the servlet stream; the
        // flush below is needed because the writer buffers encoded characters.
        Writer writer = new OutputStreamWriter(StreamUtils.nonClosing(response.getOutputStream()), charset);
        new SyndFeedOutput().output(feed, writer, marshallerPrettyPrint.getAsBoolean());
        writer.flush();
    }
}
