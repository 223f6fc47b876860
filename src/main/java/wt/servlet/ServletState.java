package wt.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

public class ServletState extends BaseServletState {

    private static final ThreadLocal<ServletRequest> servletRequest = new ThreadLocal<ServletRequest>();
    private static volatile ServletContext servletContext;

    protected ServletState() {
    }

    public static void setServletRequestId(RequestId id) {
        if (id != null) {
            servletRequestId.set(id);
        } else {
            servletRequestId.remove();
        }
    }

    public static void setRemoteAddr(String addr) {
        if (addr != null) {
            remoteAddr.set(addr);
        } else {
            remoteAddr.remove();
        }
    }

    public static void setServletRequest(ServletRequest request) {
        if (request != null) {
            servletRequest.set(request);
        } else {
            servletRequest.remove();
        }
    }

    public static ServletRequest getServletRequest() {
        return servletRequest.get();
    }

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }
}
