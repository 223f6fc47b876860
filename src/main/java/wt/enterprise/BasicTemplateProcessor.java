package wt.enterprise;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.change2.AffectedActivityData;
import wt.change2.Changeable2;
import org.apache.log4j.Logger;

import wt.fc.IconDelegateFactory;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.httpgw.GatewayURL;
import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.templateutil.processor.HTTPState;
import wt.util.CollationKeyFactory;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public abstract class BasicTemplateProcessor implements TemplateProcessor {

    private static final Logger logger = LogR.getLogger(BasicTemplateProcessor.class.getName());

    private Object contextObj;

    private HTTPState state = new HTTPState();

    private String contextClassName;

    public abstract void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException;

    public static boolean AccessOK(String action, Object obj, HTTPRequest request) throws WTException {
        Object context = (obj instanceof String) ? new ReferenceFactory().getReference((String) obj).getObject() : obj;
        Object delegate = DefaultServiceProvider.getDefault().getConfiguredService(context, ActionDelegate.class.getName(), action);
        if (!(delegate instanceof ActionDelegate))
            return true;
        return !Boolean.FALSE.equals(((ActionDelegate) delegate).valid(context)) && !Boolean.FALSE.equals(((ActionDelegate) delegate).enableable(context));
    }

    public static SortedEnumeration sortQueryResult(QueryResult result, CollationKeyFactory factory) {
        return new SortedEnumeration(result.getEnumeration(), (factory == null) ? new IdentityCollationKeyFactory() : factory);
    }

    public static String getReferenceString(Persistable obj) throws WTException {
        return new ReferenceFactory().getReferenceString(obj);
    }

    public static String parameterValue(Properties parameters, String name) {
        return (parameters == null) ? null : parameters.getProperty(name);
    }

    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        return TemplateOutputStream.getPrintWriter(out, locale);
    }

    public void showVersions(Vector versions, boolean withHeading, Properties parameters, Locale locale, OutputStream out) throws WTException {
        if (locale == null)
            locale = SessionHelper.getLocale();
        PrintWriter writer = getPrintWriter(out, locale);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        writer.println("<table border=1>");
        if (withHeading) {
            writer.print("<tr>");
            for (String key : new String[] { enterpriseResource.VERSION, enterpriseResource.NAME, enterpriseResource.STATE, enterpriseResource.LAST_MOD_DATE })
                writer.print("<th>" + HTMLEncoder.encodeForHTMLContent(WTMessage.getLocalizedMessage("wt.enterprise.enterpriseResource", key, null, locale)) + "</th>");
            writer.println("</tr>");
        }
        for (Object each : versions) {
            Versioned version = (Versioned) each;
            String label = VersionControlHelper.getVersionIdentifier(version).getValue() + "." + VersionControlHelper.getIterationIdentifier(version).getValue();
            String state = (version instanceof LifeCycleManaged && ((LifeCycleManaged) version).getLifeCycleState() != null)
                    ? ((LifeCycleManaged) version).getLifeCycleState().getDisplay(locale) : "";
            writer.println("<tr><td>" + HTMLEncoder.encodeForHTMLContent(label) + "</td><td>"
                    + HTMLEncoder.encodeForHTMLContent(IdentityFactory.getDisplayIdentity(version).getLocalizedMessage(locale)) + "</td><td>"
                    + HTMLEncoder.encodeForHTMLContent(state) + "</td><td>"
                    + format.format(PersistenceHelper.getModifyStamp((Persistable) version)) + "</td></tr>");
        }
        writer.println("</table>");
        writer.flush();
    }

    public String objectPropertyValueString(String propertyName, Properties parameters, Locale locale) throws WTException {
        return new ObjectPropertyValue().objectPropertyValueString(getContextObj(), propertyName, parameters, locale);
    }

    public String getObjectPropertyValueString(String propertyName, Properties parameters, Locale locale, Object obj) throws WTException {
        return new ObjectPropertyValue().objectPropertyValueString(obj, propertyName, parameters, locale);
    }

    public String objectActionLinkAux(Object obj, String action, String label, Locale locale) throws WTException {
        Properties query = new Properties();
        query.put("action", action);
        query.put("oid", new ReferenceFactory().getReferenceString((Persistable) obj));
        String url = GatewayURL.buildAuthenticatedURL(URLProcessor.class.getName(), "URLTemplateAction", query).toExternalForm();
        return "<A HREF=\"" + HTMLEncoder.encodeURIForHTMLAttribute(url) + "\">" + label + "</A>";
    }

    public void objectActionLink(Properties parameters, Locale locale, OutputStream out) throws WTException {
        String action = parameterValue(parameters, "action");
        String label = parameterValue(parameters, "label");
        if (action == null || !(getContextObj() instanceof Persistable))
            return;
        PrintWriter writer = getPrintWriter(out, locale);
        writer.print(objectActionLinkAux(getContextObj(), action, HTMLEncoder.encodeForHTMLContent(label != null ? label : action), locale));
        writer.flush();
    }

    public String getObjectIconImgTag(WTObject obj) throws WTException, PropertyVetoException, IllegalAccessException, InvocationTargetException {
        String src = IconDelegateFactory.getIconResource(IconDelegateFactory.getIconDelegate((Object) obj), Boolean.TRUE);
        return "<IMG SRC=\"" + HTMLEncoder.encodeURIForHTMLAttribute(src) + "\" BORDER=0>";
    }

    public String getObjectIconImgTag(WTObject obj, String color) throws WTException, PropertyVetoException, IllegalAccessException, InvocationTargetException {
        String tag = getObjectIconImgTag(obj);
        if (color == null || color.length() == 0)
            return tag;
        return tag.substring(0, tag.length() - 1) + " STYLE=\"background-color:" + HTMLEncoder.encodeForHTMLAttribute(color) + "\">";
    }

    public String getWCColor(String styleClass) {
        try {
            return (styleClass == null) ? null : WTProperties.getLocalProperties().getProperty("wt.html.color." + styleClass);
        } catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }

    public String getContextAction() {
        return state.getContextAction();
    }

    public void setContextAction(String contextAction) {
        state.setContextAction(contextAction);
    }

    public String getDisplayName(Class objectClass, String propertyName, Locale locale) throws WTException {
        try {
            return ClassInfo.getPropertyDisplayName(WTIntrospector.getClassInfo(objectClass).getPropertyDescriptor(propertyName), locale);
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.toDisplayName(propertyName);
        }
    }

    public static String getResourceString(String key, Locale locale, String resource, String defaultValue) {
        try {
            return ResourceBundle.getBundle(resource, locale).getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    public static boolean PDMLinkIsInstalled() {
        return InstalledProperties.isInstalled("Windchill.PDMLink");
    }

    public String displayPendingChangeIndicator(Changeable2 changeable, String image, boolean onlyOtherSide) {
        try {
            if (PersistenceHelper.manager.navigate(changeable, AffectedActivityData.CHANGE_ACTIVITY2_ROLE, AffectedActivityData.class, onlyOtherSide).size() == 0)
                return "";
            return "<IMG SRC=\"" + HTMLEncoder.encodeURIForHTMLAttribute(getState().getURLFactory().getHREF(image)) + "\" BORDER=0>";
        } catch (WTException e) {
            logger.error("", e);
            return "";
        }
    }

    public Object getContextObj() {
        return contextObj;
    }

    public void setContextObj(Object contextObj) {
        this.contextObj = contextObj;
    }

    public String getContextClass() {
        return contextClassName;
    }

    public void setContextClass(String contextClassName) {
        this.contextClassName = contextClassName;
    }

    public void setContextClassName(String contextClassName) {
        this.contextClassName = contextClassName;
        state.setContextClassName(contextClassName);
    }

    public Properties getFormData() {
        return state.getFormData();
    }

    public HTTPState getState() {
        return state;
    }

    public void setState(HTTPState state) {
        this.state = state;
    }
}
