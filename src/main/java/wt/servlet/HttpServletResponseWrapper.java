package wt.servlet;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseWrapper extends javax.servlet.http.HttpServletResponseWrapper {

    public HttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }
}
