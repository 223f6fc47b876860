package wt.templateutil.processor;

import java.util.Properties;
import java.util.Vector;

import wt.util.LocalizableMessage;

public interface ProcessorService {

    HTTPState getState();

    void setState(HTTPState theState);

    String getContextAction();

    void setContextAction(String contextAction);

    Object getContextObj();

    void setContextObj(Object contextObj);

    String getContextClassName();

    void setContextClassName(String contextClassName);

    Properties getContextProperties();

    void setContextProperties(Properties contextProperties);

    Properties getFormData();

    void setFormData(Properties formData);

    Properties getQueryData();

    void setQueryData(Properties queryData);

    Vector getResponseExceptions();

    void setResponseExceptions(Vector responseExceptions);

    Vector getResponseMessages();

    void setResponseMessages(Vector responseMessages);

    Vector getResponseHeaders();

    void setResponseHeaders(Vector responseHeaders);

    Vector getResponseFooters();

    void setResponseFooters(Vector responseFooters);

    String getResponseString();

    void setResponseString(String responseString);

    int getStatus();

    void setStatus(int status);

    void addToResponseExceptions(Exception exception);

    void addToResponseMessages(LocalizableMessage message);

    void addToResponseHeaders(LocalizableMessage header);

    void addToResponseFooters(LocalizableMessage footer);
}
