package wt.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public final class Request implements RequestMBean {

    private final RequestId id;

    Request(RequestId id) {
        this.id = id;
    }

    public String getId() {
        return id.toString();
    }

    public static String getContextRelativeRequestURI(HttpServletRequest request, Logger logger) {
        String uri = request.getRequestURI();
        try {
            uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("Could not decode request URI: " + uri, e);
            }
        }
        String contextPath = request.getContextPath();
        if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        if (logger != null && logger.isTraceEnabled()) {
            logger.trace("Context relative request URI: " + uri);
        }
        return uri;
    }
}
