package wt.templateutil.processor;

import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.fc.IconDelegateFactory;
import wt.fc.WTObject;
import wt.htmlutil.TemplateOutputStream;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.templateutil.table.HTMLTableService;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.WTException;

public class DefaultTemplateProcessor implements ProcessorService, Externalizable {

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = -4563227011783122582L;

    private HTTPState state = new HTTPState();

    private transient HTMLTableService htmlTableService = new HTMLTableService();

    public DefaultTemplateProcessor() {
    }

    public HTMLTableService getHTMLTableService() {
        return htmlTableService;
    }

    public String getObjectIconImgTag(WTObject obj) throws WTException, PropertyVetoException, IllegalAccessException, InvocationTargetException {
        String src = IconDelegateFactory.getIconResource(IconDelegateFactory.getIconDelegate((Object) obj), Boolean.TRUE);
        return "<IMG SRC=\"" + HTMLEncoder.encodeURIForHTMLAttribute(src) + "\" BORDER=0>";
    }

    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        return TemplateOutputStream.getPrintWriter(out, locale);
    }

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState theState) {
        state = theState;
    }

    public String getContextAction() {
        return state.getContextAction();
    }

    public void setContextAction(String contextAction) {
        state.setContextAction(contextAction);
    }

    public Object getContextObj() {
        return state.getContextObj();
    }

    public void setContextObj(Object contextObj) {
        state.setContextObj(contextObj);
    }

    public String getContextClassName() {
        return state.getContextClassName();
    }

    public void setContextClassName(String contextClassName) {
        state.setContextClassName(contextClassName);
    }

    public Properties getContextProperties() {
        return state.getContextProperties();
    }

    public void setContextProperties(Properties contextProperties) {
        state.setContextProperties(contextProperties);
    }

    public Properties getFormData() {
        return state.getFormData();
    }

    public void setFormData(Properties formData) {
        state.setFormData(formData);
    }

    public Properties getQueryData() {
        return state.getQueryData();
    }

    public void setQueryData(Properties queryData) {
        state.setQueryData(queryData);
    }

    public Vector getResponseExceptions() {
        return state.getResponseExceptions();
    }

    public void setResponseExceptions(Vector responseExceptions) {
        state.setResponseExceptions(responseExceptions);
    }

    public Vector getResponseMessages() {
        return state.getResponseMessages();
    }

    public void setResponseMessages(Vector responseMessages) {
        state.setResponseMessages(responseMessages);
    }

    public Vector getResponseHeaders() {
        return state.getResponseHeaders();
    }

    public void setResponseHeaders(Vector responseHeaders) {
        state.setResponseHeaders(responseHeaders);
    }

    public Vector getResponseFooters() {
        return state.getResponseFooters();
    }

    public void setResponseFooters(Vector responseFooters) {
        state.setResponseFooters(responseFooters);
    }

    public String getResponseString() {
        return state.getResponseString();
    }

    public void setResponseString(String responseString) {
        state.setResponseString(responseString);
    }

    public int getStatus() {
        return state.getStatus();
    }

    public void setStatus(int status) {
        state.setStatus(status);
    }

    public void addToResponseExceptions(Exception exception) {
        if (getResponseExceptions() == null)
            setResponseExceptions(new Vector());
        getResponseExceptions().addElement(exception);
    }

    public void addToResponseMessages(LocalizableMessage message) {
        if (getResponseMessages() == null)
            setResponseMessages(new Vector());
        getResponseMessages().addElement(message);
    }

    public void addToResponseHeaders(LocalizableMessage header) {
        if (getResponseHeaders() == null)
            setResponseHeaders(new Vector());
        getResponseHeaders().addElement(header);
    }

    public void addToResponseFooters(LocalizableMessage footer) {
        if (getResponseFooters() == null)
            setResponseFooters(new Vector());
        getResponseFooters().addElement(footer);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        if (!(output instanceof PDSObjectOutput))
            output.writeObject(state);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(DefaultTemplateProcessor processor, ObjectInput input, long classVersionID, boolean superOnly,
            boolean localOnly) throws IOException, ClassNotFoundException {
        if (classVersionID != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(DefaultTemplateProcessor.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + classVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        if (!(input instanceof PDSObjectInput))
            processor.state = (HTTPState) input.readObject();
        return true;
    }
}
