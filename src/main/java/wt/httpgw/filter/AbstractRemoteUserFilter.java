package wt.httpgw.filter;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

public abstract class AbstractRemoteUserFilter implements Filter {

    private Logger logger;

    public void init(FilterConfig filterConfig) throws ServletException {
        logger = LogR.getLogger(getClass().getName());
    }

    public void destroy() {
        logger = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            String remoteUser = getRemoteUser(httpRequest, httpResponse);
            if (remoteUser != null) {
                delegateWrappedRequest(new RemoteUserRequest(httpRequest, remoteUser), httpResponse, chain);
                Level level = getLogLevel(httpRequest);
                if (logger.isEnabledFor(level)) {
                    logger.log(level, "Completed request '" + httpRequest.getRequestURL() + "' as user '" + remoteUser + '\'');
                }
                return;
            }
            if (httpResponse.isCommitted()) {
                return;
            }
        }
        chain.doFilter(request, response);
    }

    protected abstract String getRemoteUser(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException;

    protected Level getLogLevel(HttpServletRequest request) {
        return Level.DEBUG;
    }

    protected void delegateWrappedRequest(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    private static final class RemoteUserRequest extends HttpServletRequestWrapper {
        private final String remoteUser;

        RemoteUserRequest(HttpServletRequest request, String remoteUser) {
            super(request);
            this.remoteUser = remoteUser;
        }

        @Override
        public String getRemoteUser() {
            return remoteUser;
        }

        @Override
        public Principal getUserPrincipal() {
            return () -> remoteUser;
        }
    }
}
