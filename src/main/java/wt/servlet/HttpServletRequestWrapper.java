package wt.servlet;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestWrapper extends javax.servlet.http.HttpServletRequestWrapper {

    public HttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }
}
