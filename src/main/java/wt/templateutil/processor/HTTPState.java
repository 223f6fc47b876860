package wt.templateutil.processor;

import java.io.Serializable;
import java.util.Properties;
import java.util.Vector;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.URLFactory;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.util.LocalizableMessage;
import wt.util.WTException;

public class HTTPState implements Serializable {

    private static final long serialVersionUID = 1L;

    private HTTPRequest requestObj;

    private transient HTTPResponse responseObj;

    private String contextAction;

    private Object contextObj;

    private String contextClassName;

    private Properties contextProperties;

    private Properties formData;

    private Properties queryData;

    private Vector responseExceptions;

    private Vector responseMessages;

    private Vector responseHeaders = new Vector();

    private Vector responseFooters;

    private String responseString;

    private int status;

    private transient URLFactory urlFactory;

    public HTTPRequest getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(HTTPRequest requestObj) {
        this.requestObj = requestObj;
    }

    public HTTPResponse getResponseObj() {
        return responseObj;
    }

    public void setResponseObj(HTTPResponse responseObj) {
        this.responseObj = responseObj;
    }

    public void addToResponseHeaders(LocalizableMessage header) {
        if (responseHeaders == null)
            responseHeaders = new Vector();
        responseHeaders.addElement(header);
    }

    public URLFactory getURLFactory() throws WTException {
        if (urlFactory == null) {
            try {
                urlFactory = (URLFactory) MethodContext.getContext().get("URLFactory");
                if (urlFactory == null) {
                    urlFactory = new URLFactory();
                    MethodContext.getContext().put("URLFactory", urlFactory);
                }
            } catch (MethodServerException e) {
                urlFactory = new URLFactory();
            }
        }
        return urlFactory;
    }

    public String getContextAction() {
        return contextAction;
    }

    public void setContextAction(String contextAction) {
        this.contextAction = contextAction;
    }

    public Object getContextObj() {
        return contextObj;
    }

    public void setContextObj(Object contextObj) {
        this.contextObj = contextObj;
    }

    public String getContextClassName() {
        return contextClassName;
    }

    public void setContextClassName(String contextClassName) {
        this.contextClassName = contextClassName;
    }

    public Properties getContextProperties() {
        return contextProperties;
    }

    public void setContextProperties(Properties contextProperties) {
        this.contextProperties = contextProperties;
    }

    public Properties getFormData() {
        return formData;
    }

    public void setFormData(Properties formData) {
        this.formData = formData;
    }

    public Properties getQueryData() {
        return queryData;
    }

    public void setQueryData(Properties queryData) {
        this.queryData = queryData;
    }

    public Vector getResponseExceptions() {
        return responseExceptions;
    }

    public void setResponseExceptions(Vector responseExceptions) {
        this.responseExceptions = responseExceptions;
    }

    public Vector getResponseMessages() {
        return responseMessages;
    }

    public void setResponseMessages(Vector responseMessages) {
        this.responseMessages = responseMessages;
    }

    public Vector getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Vector responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Vector getResponseFooters() {
        return responseFooters;
    }

    public void setResponseFooters(Vector responseFooters) {
        this.responseFooters = responseFooters;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
