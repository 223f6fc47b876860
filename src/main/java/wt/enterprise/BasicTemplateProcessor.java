package wt.enterprise;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTException;

public abstract class BasicTemplateProcessor {

    private Object contextObj;

    public abstract void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException;

    public static String parameterValue(Properties parameters, String name) {
        return (parameters == null) ? null : parameters.getProperty(name);
    }

    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        return TemplateOutputStream.getPrintWriter(out, locale);
    }

    public Object getContextObj() {
        return contextObj;
    }

    public void setContextObj(Object contextObj) {
        this.contextObj = contextObj;
    }
}
