package wt.servlet;

import javax.servlet.ServletRequest;

public final class ServletRequestMonitor {

    private static final String REQUEST_MBEAN_ATTR = RequestMBean.class.getName();

    private ServletRequestMonitor() {
    }

    public static RequestMBean getRequestMBean(ServletRequest request) {
        RequestMBean mbean = (RequestMBean) request.getAttribute(REQUEST_MBEAN_ATTR);
        if (mbean == null) {
            Object id = BaseServletState.getServletRequestId();
            mbean = new Request((id instanceof RequestId) ? (RequestId) id : new RequestId());
            request.setAttribute(REQUEST_MBEAN_ATTR, mbean);
        }
        return mbean;
    }
}
