/*
 * Streams a file object returned by a handler straight to the servlet output stream as a download.
 * After Spring picks the handler by return type, the headers (type, length, disposition) are set
 * first and the bytes are copied afterwards, because headers cannot change once the body has
 * started.
 */
package io.toro.martini.web.spring.mvc.handler;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;

/**
 * Sends a returned {@link MultipartFile} as a download: its content type (octet-stream when unknown), its
 * size, and its original file name as the attachment name.
 */
public class MultipartFileReturnValueHandler implements HandlerMethodReturnValueHandler {

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return MultipartFile.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws Exception {
        // Set before the null check: a null file gives an empty response and no view.
        mavContainer.setRequestHandled(true);
        if (returnValue == null) return;

        MultipartFile file = (MultipartFile) returnValue;
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);

        String contentType = file.getContentType();
        response.setContentType(StringUtils.hasText(contentType) ? contentType : MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setContentLengthLong(file.getSize());
        // Falls back from the client-side file name to the part name; e.g. original name
        // report.pdf gives the header attachment; filename="report.pdf". When both are blank, no
        // Content-Disposition is sent.
        String filename = StringUtils.hasText(file.getOriginalFilename()) ? file.getOriginalFilename() : file.getName();
        if (StringUtils.hasText(filename)) {
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.builder("attachment").filename(filename).build().toString());
        }

        // Only the input stream is closed here; the servlet output stream belongs to the container
        // and is just flushed.
        try (InputStream in = file.getInputStream()) {
            OutputStream out = response.getOutputStream();
            StreamUtils.copy(in, out);
            out.flush();
        }
    }
}
