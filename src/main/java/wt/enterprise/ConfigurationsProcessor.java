/*
 * Renders HTML tables of product configurations for an object named by the oid request parameter.
 * The static getConfigurationsTable entry copies the action parameter into the context action,
 * then handleRequest resolves oid to the context object, builds a template for the Accept-Language
 * preferences and streams it to the response. configurationsTable and
 * overriddenConfigurationsTable query the configuration service, sort results by configuration
 * name for the locale, and write one row per product configuration through printTableRow and
 * addLink. getTemplate and configurationsTable act only on the context actions "Configurations"
 * and "ALLCONFIGURATIONS". The static settings are read once from WTProperties when the class
 * loads.
 */
package wt.enterprise;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfigurationManageable;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTProductConfiguration;
import wt.part.WTProductConfigurationMaster;
import wt.part.WTProductInstance2;
import wt.query.QueryCollationKeyFactory;
import wt.util.LocalizableMessage;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.baseline.Baseline;

public class ConfigurationsProcessor extends BasicTemplateProcessor {
    private static String CODEBASE;

    /**
     * From wt.enterprise.verbose, default false; when true, each step traces to standard output
     * and getTemplate turns on HTMLTemplate debugging.
     */
    private static boolean VERBOSE;

    private static final String RESOURCE =
            "wt.enterprise.enterpriseResource";

    protected static String RESOURCE_PART =
            "wt.part.partResource";

    /**
     * Milliseconds added to the current time for the expires header; the default 0 sends no header
     * at all.
     */
    private static int PAGE_EXPIRATION;
    /*************************************************************************************************************
     * Number format of the context Locale; its pattern is set before each table is written.
     *************************************************************************************************************/
    private DecimalFormat quantityFormat =
            (DecimalFormat) NumberFormat.getInstance(WTContext.getContext().getLocale());

    static {
        // Any failure while reading the properties is logged and rethrown as
        // ExceptionInInitializerError, so the class stays unusable rather than running with unset
        // settings.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.enterprise.verbose", false);
            CODEBASE = localProperties.getProperty("wt.server.codebase", "");
            PAGE_EXPIRATION = localProperties.getProperty("wt.enterprise.PartUsesPageExpiration", 0);
        } catch(Throwable t) {
            Object args[] = {
                ConfigurationsProcessor.class.getName()
            };
            System.err.println(WTMessage.getLocalizedMessage(RESOURCE, enterpriseResource.ERROR_INITIALIZING, args));
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /*************************************************************************************************************
     * URL entry point that displays the configurations of the context object:
     * 1) Configurations = the configurations returned by getConfigurationsNormal
     * 2) All Configurations = all configurations of the context part master
     *************************************************************************************************************/
    public static void getConfigurationsTable(HTTPRequest request, HTTPResponse response)
            throws WTException {
        // A new processor for each request, because the context action and context object are held
        // on the instance and must not leak between requests.
        ConfigurationsProcessor processor = new ConfigurationsProcessor();
        if (VERBOSE) {
            System.out.println("Entering ConfigurationsProcessor.URLTemplateAction()...");
            System.out.println("\nhandleRequest : PAGE_EXPIRATION = " + PAGE_EXPIRATION + "\n");
        }
        // check and see if there is an expires date to set
        if (PAGE_EXPIRATION != 0)
            response.setDateHeader("expires", System.currentTimeMillis() + PAGE_EXPIRATION);
        try {
            // The action parameter becomes the context action that picks the template and query.
            String action = processor.parameterValue(request.splitQueryString(), "action");
            // Must be set before handleRequest, since getTemplate and the table writers branch on
            // this value.
            processor.setContextAction(action);
            if (VERBOSE) {
                System.out.println("action is: " + action);
            }
            processor.handleRequest(request, response);
            return;
        } catch(WTException ex) {
            // Any WTException from the request, including failures wrapped during template
            // processing, is reported as 400 Bad Request before being rethrown to the caller.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw ex;
        }
    }

    /***********************************************************************************************
     * Resolves the oid parameter to the context object and writes the template to the response.
     ***********************************************************************************************/
    @Override
    public void handleRequest(HTTPRequest request, HTTPResponse response)
            throws WTException {
        if (VERBOSE) {
            System.out.println("Entering ConfigurationsProcessor.handleRequest()...");
        }
        // Only oid is required; unspecifiedAttrs collects the missing names for the error text, so
        // a request without oid produces " oid:null".
        boolean setRequired = true;
        String unspecifiedAttrs = new String();
        String contextOID = parameterValue(request.splitQueryString(), "oid");
        if (VERBOSE) {
            System.out.println(" OID is: " + contextOID);
        }
        if(contextOID == null) {
            setRequired = false; unspecifiedAttrs += " oid:" + contextOID;
        }

        if (setRequired == false) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            String message = WTMessage.getLocalizedMessage(RESOURCE, enterpriseResource.INVALID_PARAMETERS,
                    new Object[]{ unspecifiedAttrs });
            System.out.println(message);
            throw new WTException(message);
        }
        // The oid string is resolved through a reference to the persisted object, which becomes
        // the context object the table writers later read and cast.
        ReferenceFactory refEn = new ReferenceFactory();
        Persistable object = refEn.getReference(contextOID).getObject();
        setContextObj(object);
        try {
            if (VERBOSE) {
                PropertyDescriptor[] prop = WTIntrospector.getClassInfo(object.getClass()).getPropertyDescriptors();
                for (int i = 0; i < prop.length; i++) {
                    System.out.println("prop name -> " + prop[i].getName() +
                            " of type " + prop[i].getPropertyType().getName());
                }
            }
            // The Accept-Language header yields the ordered language preferences that getTemplate
            // passes to the template's init.
            String acceptLanguage = request.getProperty("cgi.http_accept_language");
            Vector preferences = LanguagePreference.getAcceptLanguagePreferences(acceptLanguage);
            if (VERBOSE) {
                System.out.println("acceptLanguage -> " + acceptLanguage);
                System.out.println("preferences -> " + preferences);
                for (int i = 0; i < preferences.size(); i++)
                    System.out.println("preferences[i] -> " + preferences.elementAt(i));
            }
            OutputStream outputStream = null;
            try {
                outputStream = response.getOutputStream();
                try {
                    // Any exception from building or processing the template, WTException
                    // included, is wrapped here; the outer catch then logs it and wraps it once
                    // more.
                    getTemplate(preferences).process(outputStream, this);
                } catch(Exception exception) {
                    System.out.println("Exception: " + exception);
                    throw new WTException(exception);
                }
            } catch(IOException ex) {
                System.out.println("Exception: " + ex);
                throw new WTException(ex);
            }
        } catch(WTException ex) {
            Object args[] = {
                ex.getLocalizedMessage()
            };
            System.out.println(WTMessage.getLocalizedMessage(RESOURCE, enterpriseResource.RETRIEVING_OBJECT, args));
            // The original exception is wrapped again, so callers see nested WTExceptions.
            throw new WTException(ex);
        }
    }

    /***********************************************************************************************
     * Builds the template for the current context action using PartPropertiesTemplateFactory.
     ***********************************************************************************************/
    public HTMLTemplate getTemplate(Vector vector)
            throws WTException {
        PartPropertiesTemplateFactory partPropertiesTemplateFactory = null;
        HTMLTemplate result = null;
        String tagName = "";
        String templateName = "";

        // choose which template to build according to current Context Action
        if (getContextAction().equals("Configurations")) {
            templateName = "ConfigurationsTable";
        }
            if (getContextAction().equals("ALLCONFIGURATIONS")) {
                templateName = "AllConfigurationsTable";
            }

        // find factory first
        try {
            partPropertiesTemplateFactory = new PartPropertiesTemplateFactory();
        } catch(WTException ex) {
            throw ex;
        }
        // then find the template, given the factory found
        try {
            // The factory receives the context object together with the name chosen above.
            result = partPropertiesTemplateFactory.getHTMLTemplate(getContextObj(), templateName);
        } catch(WTException ex) {
            throw ex;
        }
        if (VERBOSE) {
            System.out.println("  result -> " + result);
            HTMLTemplate.setDebug(true);
        }
        // finally, init the found template
        try {
            // init receives the language preferences from handleRequest before the template is
            // returned for processing.
            result.init(vector);
        } catch(WTException ex) {
            throw ex;
        }
        if (VERBOSE) {
            System.out.println("  about to return an HTMLTemplate...");
        }
        return result;
    }

    /*************************************************************************************************************
     * Writes the table of configurations for the current context action.
     *************************************************************************************************************/
    public void configurationsTable(Properties properties,
                                    Locale locale, OutputStream outputstream)
                        throws WTException
    {
        if (VERBOSE) System.out.println("Entering configurationsTable()...");

        // Stays null when the context action matches neither branch, in which case nothing at all
        // is written.
        QueryResult qr = null;
        Baseline baseline = null;

        // "Configurations" requires the context object to be ConfigurationManageable;
        // "ALLCONFIGURATIONS" requires a WTPartMaster; another type fails at the cast.
        if(getContextAction().equals("Configurations")) {
            qr = ConfigurationHelper.service.getConfigurationsNormal(
                     (ConfigurationManageable) getContextObj());
        }
        if(getContextAction().equals("ALLCONFIGURATIONS")) {
            WTPartMaster wtpm = (WTPartMaster) getContextObj();
            qr = ConfigurationHelper.service.getAllConfigurations(wtpm);
        }

        // Rows are ordered by the collation key of configurationName for the given locale, not by
        // the order the query returns.
        QueryCollationKeyFactory qckf = new QueryCollationKeyFactory(locale, "configurationName");
        SortedEnumeration enum4 = null;
        if (qr != null) {
            enum4 = new SortedEnumeration(qr.getEnumeration(), qckf);
        }
        // The writer is obtained even when the result is empty, though it is only written to and
        // flushed inside the branch below.
        PrintWriter printwriter = getPrintWriter(outputstream, locale);

        // A missing or empty result writes no markup at all, not even an empty table, so the page
        // shows nothing at this spot.
        if (enum4 != null && enum4.size() > 0){
            ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);
            ResourceBundle rbr = ResourceBundle.getBundle(RESOURCE_PART, locale);
            // Set up the Format for Quantity, it will use the current Locale Number Style set to it.
            quantityFormat.applyPattern("########0.######");

            printwriter.println("<Table WIDTH=\"97%\" BORDER=0 CELLPADDING=2 CELLSPACING=2 ALIGN=CENTER>"); // start table
            printwriter.println("<THEAD>");
            printwriter.println("<TR BGCOLOR= \"" + getWCColor("t1-bg-col-head") + "\">");
            // The configuration-name heading spans two columns so it covers both the icon cell and
            // the link cell of each row; the product-name heading covers the third cell.
            printwriter.println("<TH align=left COLSPAN=2><font color=\"" +
                                getWCColor("t1-f-col-head") + "\">");
            printwriter.println(getDisplayName(WTProductConfiguration.class, "configurationName", locale));
            printwriter.println("</font></TH>");
            printwriter.println("<TH align=left><font color=\"" + getWCColor("t1-f-col-head") + "\">");
            printwriter.println(getDisplayName(WTProductInstance2.class, "productName", locale));
            printwriter.println("</font></TH>");
            printwriter.println("</TR>");
            printwriter.println("</THEAD>");
            while(enum4.hasMoreElements()){
                // In "Configurations" mode each element must be a WTProductConfiguration; in
                // "ALLCONFIGURATIONS" mode it is read as any Baseline, and the instanceof check
                // below skips baselines that are not product configurations.
                if(getContextAction().equals("Configurations")) {
                    baseline = (WTProductConfiguration) enum4.nextElement();
                }
                if(getContextAction().equals("ALLCONFIGURATIONS")) {
                    baseline = (Baseline) enum4.nextElement();
                }
                if (baseline instanceof WTProductConfiguration){
                    WTProductConfiguration pc = (WTProductConfiguration) baseline;
                    printTableRow(pc, printwriter, locale);
                }
            }
            printwriter.println("</Table>"); // end table
            // Flushed so the table reaches the output stream before control returns to the caller.
            printwriter.flush();
        }
    }

    /**
     * Writes three cells: the icon, a link to the configuration and a link to its configured
     * version or master; every row uses the even-row background color.
     */
    private void printTableRow(WTProductConfiguration pc, PrintWriter printwriter, Locale locale) {
        printwriter.println("<TR bgcolor=\"" + getWCColor("t1-bg-evenrow") + "\">");
        String icon = "&nbsp;";
        try {
            // Any failure building the icon tag falls back to a non-breaking space, so one bad
            // icon does not stop the table.
            icon = getObjectIconImgTag(pc);
        } catch(Exception e) {
            icon = "&nbsp;";
        }
        printwriter.println("<TD WIDTH=3%>" + icon + "</TD>");
        printwriter.println("<TD align=left>");
        printwriter.println(addLink(pc, locale));
        printwriter.println("</TD>");
        printwriter.println("<TD align=left>");
        Persistable persistable = null;
        try {
            // A lookup failure is printed and leaves the product cell blank instead of aborting
            // the whole table.
            persistable = ConfigurationHelper.service.getConfiguredVersionOrMaster(pc);
        } catch (WTException e) {
            e.printStackTrace();
        }
        if (persistable != null) {
            printwriter.println(addLink((WTObject) persistable, locale));
        } else {
            printwriter.println(" ");
        }
        printwriter.println("</TD>");
    }

    /**
     * Builds an anchor whose text depends on the type: the ad hoc identifier for a product
     * configuration, the localized display identity for a part or other object, falling back to
     * the plain identity when no display identity exists.
     */
    private String addLink(WTObject wtobject, Locale locale) {

        String href = null;
        String s1     = HtmlUtil.createTrailObjId(wtobject);
        String idAttr = null;
        // The id attribute is added only for a non-empty trail id; otherwise idAttr stays null.
        if (s1 != null && s1.length() > 0) {
            idAttr = " id=\"" + s1 + "\"";
        }
        String s = null;
        if (wtobject instanceof WTProductConfiguration) {
            s = ((WTProductConfiguration) wtobject).getAdHocStringIdentifier();
        } else if (wtobject instanceof WTPart){
            LocalizableMessage lmsg = ((WTPart) wtobject).getDisplayIdentity();
            if ( lmsg != null ){
                s = lmsg.getLocalizedMessage(locale);
            } else {
                lmsg = wtobject.getDisplayIdentity();
                if ( lmsg != null ){
                    s = lmsg.getLocalizedMessage(locale);
                } else {
                    s = wtobject.getIdentity();
                }
            }
        } else {
            LocalizableMessage localizablemessage1 = wtobject.getDisplayIdentity();
            if (localizablemessage1 != null){
                s = localizablemessage1.getLocalizedMessage(locale);
            } else {
                s = wtobject.getIdentity();
            }
        }
        if (wtobject instanceof WTProductConfigurationMaster) {
            s = ((WTProductConfiguration) wtobject).getProductName();
        }

        // The href targets URLProcessor's URLTemplateAction with action ObjProps and the object's
        // reference string as oid; if building it fails, href stays null and the link is still
        // created from the text.
        try {
            HashMap hashmap = new HashMap();
            hashmap.put("action", "ObjProps");
            hashmap.put("oid", new ReferenceFactory().getReferenceString(wtobject));
            href = GatewayServletHelper.buildAuthenticatedHREF(getState().getURLFactory(), "wt.enterprise.URLProcessor",
                    "URLTemplateAction", hashmap);
        } catch(WTException exception1) {}

        return HtmlUtil.createLink(href, idAttr, s);
    }
    /*************************************************************************************************************
     * Writes the table of overridden configurations of the context object.
     *************************************************************************************************************/
    public void overriddenConfigurationsTable(Properties properties, Locale locale, OutputStream outputstream)
                throws WTException {
        if (VERBOSE) System.out.println("Entering overriddenConfigurationsTable()...");

        // Asks the configuration service for overrides of the context object, which must be
        // ConfigurationManageable, passing true as the second argument.
        QueryResult qr = ConfigurationHelper.service.getConfigurationsOverrides(
                 (ConfigurationManageable) getContextObj(), true);

        // Sorting and output rules match configurationsTable: ordering follows configurationName
        // for the locale, and an empty result writes nothing.
        QueryCollationKeyFactory qckf = new QueryCollationKeyFactory(locale, "configurationName");
        SortedEnumeration enum4 = null;
        if (qr != null) {
            enum4 = new SortedEnumeration(qr.getEnumeration(), qckf);
        }
        PrintWriter printwriter = getPrintWriter(outputstream, locale);

        if (enum4 != null && enum4.size() > 0){
            ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, locale);
            ResourceBundle rbr = ResourceBundle.getBundle(RESOURCE_PART, locale);
            // Set up the Format for Quantity, it will use the current Locale Number Style set to it.
            quantityFormat.applyPattern("########0.######");

            printwriter.println("<Table WIDTH=\"97%\" BORDER=0 CELLPADDING=2 CELLSPACING=2 ALIGN=CENTER>"); // start table
            printwriter.println("<THEAD>");
            printwriter.println("<TR BGCOLOR= \"" + getWCColor("t1-bg-col-head") + "\">");
            // Same header layout as configurationsTable, so both tables line up when shown on one
            // page.
            printwriter.println("<TH align=left COLSPAN=2><font color=\"" + getWCColor("t1-f-col-head") + "\">");
            printwriter.println(getDisplayName(WTProductConfiguration.class, "configurationName", locale));
            printwriter.println("</font></TH>");
            printwriter.println("<TH align=left><font color=\"" + getWCColor("t1-f-col-head") + "\">");
            printwriter.println(getDisplayName(WTProductInstance2.class, "productName", locale));
            printwriter.println("</font></TH>");
            printwriter.println("</TR>");
            printwriter.println("</THEAD>");
            while(enum4.hasMoreElements()){
                // The cast comes before the instanceof check, so the check only skips null
                // elements; an element of any other type fails at the cast.
                WTProductConfiguration pc = (WTProductConfiguration) enum4.nextElement();
                if (pc instanceof WTProductConfiguration){
                    printTableRow((WTProductConfiguration) pc, printwriter, locale);
                }
            }
            printwriter.println("</Table>"); // end table
            // Flushed so the table is written out before the method returns.
            printwriter.flush();
        }
    }
}
