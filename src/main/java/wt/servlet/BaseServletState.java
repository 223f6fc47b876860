package wt.servlet;

public class BaseServletState {

    static final ThreadLocal<RequestId> servletRequestId = new ThreadLocal<RequestId>();
    static final ThreadLocal<String> remoteAddr = new ThreadLocal<String>();

    protected BaseServletState() {
    }

    public static Object getServletRequestId() {
        return servletRequestId.get();
    }

    public static String getRemoteAddr() {
        return remoteAddr.get();
    }
}
