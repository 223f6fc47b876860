package wt.lifecycle;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.enterprise.BasicTemplateProcessor;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.GatewayURL;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.log4j.LogR;
import wt.util.HTMLEncoder;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Template processor for the augment roles page of a life cycle managed object.
 */
public class AugmentRolesProcessor
    extends BasicTemplateProcessor
{
    /**
     * CLASSNAME and METHODNAME name the static buildAugmentRoles as the gateway target for the
     * URLs built in buildUrl and updateTeamURL. Renaming the class or that method without changing
     * these strings breaks those links.
     */
    private static String CLASSNAME = "wt.lifecycle.AugmentRolesProcessor";
    private static String METHODNAME = "buildAugmentRoles";
    private static String MAIN_HTML_TEMPLATE = "templates/lifecycle/AugmentRoles";
    private static String PDML_MAIN_HTML_TEMPLATE = "templates/pdmlink/lifecycle/AugmentRoles";
    private static String ROW_HTML_TEMPLATE = "templates/lifecycle/AugmentRolesRow";
    private static String LIFECYCLE_VERBOSE_FLAG = "wt.lifecycle.verbose";
    private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
    private static final org.apache.log4j.Logger logger = LogR.getLogger(CLASSNAME);
    private LifeCycleManaged myObject;
    private Phase myPhase;
    private static final boolean VERBOSE;

    static
    {
        boolean verbose = false;
        try
        {
            WTProperties pp =
                WTProperties.getLocalProperties();
            verbose =
                pp.getProperty(LIFECYCLE_VERBOSE_FLAG,
                               false);
            if (verbose)
            {
                // This only raises the level; a logger already enabled for DEBUG is left alone.
                if (!logger.isDebugEnabled())
                {
                    logger.setLevel(org.apache.log4j.Level.DEBUG);
                }
            }
        }
        catch(Throwable t)
        {
            logger.error(
                WTMessage.getLocalizedMessage(RESOURCE,
                                              lifecycleResource.PROPERTIES_NOT_READ,
                                              null),
                t);
            throw new ExceptionInInitializerError(t);
        }
        finally
        {
            // Assigning in finally gives the blank final VERBOSE exactly one assignment on every
            // path. When reading the properties fails, the class still fails to load through the
            // ExceptionInInitializerError above.
            VERBOSE = verbose;
        }
    }

    /**
     * This method generates an authenticated URL to this class
     *
     * @param object The life cycle managed object whose roles are to be augmented
     * @return The URL
     * @throws WTException Thrown if there was a problem accessing the object
     */
    public static String buildUrl(LifeCycleManaged object)
        throws WTException
    {
        Properties p = new Properties();

        //only put the oid parameter in the url if the object is persistent
        if ( PersistenceHelper.isPersistent(object) )
        {
            ReferenceFactory rf = new ReferenceFactory();
            WTReference ref = rf.getReference(object);
            String oidStr = rf.getReferenceString(ref);
            p.put("oid", oidStr);
        }

        java.net.URL url = GatewayURL.buildAuthenticatedURL(CLASSNAME, METHODNAME, p);
        return url.toString();
    }

    /**
     * This constructor is used by the buildAugmentRoles method.
     *
     * @param object The WTObject which is being processed.
     */
    public AugmentRolesProcessor(LifeCycleManaged object)
    {
        super();
        // updateTeamURL reads the context object, and getAppletParameters and appletOid read
        // myObject, so both must be set.
        setContextObj(object);
        myObject = object;
        logger.debug("Constructed the AugmentRolesProcessor");
    }

    /**
     * Default constructor.
     *
     */
    public AugmentRolesProcessor()
    {
        // myObject stays null here; getAppletParameters and appletOid depend on the one-argument
        // constructor.
        super();
    }

    // -----------------------------------------------------------------------

    /**
     * Does nothing.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @exception WTException
     */
    @Override
    public void handleRequest(HTTPRequest request,
                              HTTPResponse response)
        throws WTException
    {
    }

    // -----------------------------------------------------------------------

    /**
     * Gets the HTMLTemplate to process.
     *
     * @param templateNames a Vector of the HTML template names to process
     * @return The HTMLTemplate file
     * @exception WTException
     */
    public HTMLTemplate getTemplate(java.util.Vector templateNames)
        throws WTException
    {
        return null;
    }

    // -----------------------------------------------------------------------

    /**
     * Writes the augment roles page for the object named by the oid query
     * parameter, or an error message if that fails.
     *
     * @param request The HTTP request carrying the oid parameter
     * @param response Where the page is written
     * @exception java.io.IOException
     */
    public static void buildAugmentRoles(HTTPRequest request,
                                         HTTPResponse response)
        throws IOException
    {
        String error = null;
        logger.debug("Enter buildAugmentRoles");
        //parse the QueryString and read the oid parameter
        Properties arguments =
            request.splitQueryString();
        String oidStr =
            arguments.getProperty("oid");
        if ( oidStr == null )
        {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            error = WTMessage.getLocalizedMessage(RESOURCE,
                                                  lifecycleResource.HISTORY_NOT_DISPLAYED,
                                                  null);
            logger.error("ERROR:  Invalid parameters passed to buildAugmentRoles");
        }
        else
        {
            try
            {
                // The template text is localized by the browser's Accept-Language preferences.
                java.util.Vector languagePreferences =
                    wt.httpgw.LanguagePreference
                    .getAcceptLanguagePreferences((String)request.getProperty("cgi.http_accept_language"));

                ReferenceFactory refFactory =
                    new ReferenceFactory();
                // retrieve the object from the oid
                LifeCycleManaged object =
                    getLCMObject(oidStr);

                //create the Augment Roles Processor
                AugmentRolesProcessor updateTeamProcessor =
                    new AugmentRolesProcessor(object);

                String filePath = "";
                String templateFile = null;

                // determine whether to use the general or PDMLink specific template
                if (InstalledProperties.isInstalled("Windchill.PDMLink"))
                {
                    templateFile = PDML_MAIN_HTML_TEMPLATE;
                }
                else
                {
                    templateFile = MAIN_HTML_TEMPLATE;
                }

                HTMLTemplate template = new HTMLTemplate(templateFile);
                template.init(languagePreferences);
                template.process(response.getOutputStream(),
                                 updateTeamProcessor);
            }
            catch(Exception e)
            {
                error = WTMessage.getLocalizedMessage(RESOURCE,
                                                      lifecycleResource.HISTORY_NOT_DISPLAYED,
                                                      null);
                logger.error("",
                                    e);
            }
        }
        // Reached both for a missing oid and for any failure while building the page. In the
        // failure case the status is left as it was, and anything the template already wrote stays
        // ahead of the message.
        if (error!=null)
        {
            PrintWriter out =
                new PrintWriter(new OutputStreamWriter(response.getOutputStream()));
            out.println(error);
            out.flush();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Exit buildAugmentRoles");
        }
    }

    /**
     * Populates the AppletParam section of the header with necessary parameter
     * information.
     *
     * @param p Not used
     * @param locale The Locale for which the parameters are gathered
     * @param outputStream The OutputStream on which to put the parameters
     * @exception wt.util.WTException
     */
    public void getAppletParameters(Properties p,
                                    java.util.Locale locale,
                                    java.io.OutputStream outputStream)
        throws WTException
    {
        PrintWriter out =
            getPrintWriter(outputStream,
                           locale);
        ReferenceFactory refFacFactory =
            new ReferenceFactory();
        WTReference ref =
            refFacFactory.getReference(myObject);
        String oidStr =
            refFacFactory.getReferenceString(ref);
        // The reference string is HTML-encoded before it goes into the page.
        out.println("<PARAM NAME=\"oid\" VALUE=\"" + HTMLEncoder.encodeForHTMLContent(oidStr) + "\">");
        out.flush();
    }

    // -----------------------------------------------------------------------

    /**
     * Writes the encoded reference string of the processed object.
     *
     * @param p Not used
     * @param locale The Locale to use when getting resources
     * @param outputStream The stream to write to
     * @exception wt.util.WTException
     */
    public void appletOid(Properties p,
                          java.util.Locale locale,
                          java.io.OutputStream outputStream)
        throws WTException
    {
        PrintWriter out =
            getPrintWriter(outputStream,
                           locale);
        ReferenceFactory rf =
            new ReferenceFactory();
        WTReference ref =
            rf.getReference(myObject);
        String oidStr =
            rf.getReferenceString(ref);
        out.print(HTMLEncoder.encodeForHTMLContent(oidStr));
        out.flush();
    }

    // -----------------------------------------------------------------------

    /**
     * Writes a link that opens the augment roles page, if the context object
     * resolves to a life cycle managed object and the user may modify it.
     *
     * @param p Not Used
     * @param locale Not Used
     * @param outputStream where to send output that will be displayed
     * @exception wt.util.WTException
     */
    public void updateTeamURL(Properties p,
                              java.util.Locale locale,
                              java.io.OutputStream outputStream)
        throws WTException
    {
        PrintWriter out =
            getPrintWriter(outputStream,
                           locale);
        Properties props =
            new Properties();
        Object contextObject = getContextObj();

        if (PersistenceHelper.isPersistent((Persistable)contextObject))
        {
            ReferenceFactory refFactory =
                new ReferenceFactory();
            WTReference ref =
                refFactory.getReference((Persistable)contextObject);
            String oidStr =
                refFactory.getReferenceString(ref);
            props.put("oid",
                      oidStr);
        }

        try
        {
            LifeCycleManaged object =
                getLCMObject(props.getProperty("oid"));
            // The MODIFY check is made on the context object, which may be a Team, and not on the
            // life cycle managed object found from it. The link is written only when both
            // conditions hold. Any exception skips the rest, so the page then shows no link at
            // all.
            if (object != null
                    && AccessControlHelper.manager.hasAccess(contextObject, AccessPermission.MODIFY))
            {
                out.print("<img src=\"com/ptc/core/ui/images/iconUpdateTeam.gif\">" +
                              "&nbsp");
                out.print(
                    "<a href=\"javascript:dopopup('augmentRoles',"
                        + "'");
                out.print(GatewayURL.buildAuthenticatedURL(CLASSNAME,
                                                           METHODNAME,
                                                           props).toString());
                String displayName =
                    WTMessage.getLocalizedMessage(RESOURCE,
                                                  lifecycleResource.AUGMENT_ROLES,
                                                  null);
                out.print("',620,460)\">"
                              + HTMLEncoder.encodeForHTMLContent(displayName) + "</a>");
            }
            out.flush();
        }
        catch(Exception e)
        {
        }
    }

    // -------------------------------------------------------------------

    static LifeCycleManaged getLCMObject(String oidStr)
        throws java.lang.Exception
    {
        LifeCycleManaged object =
            null;
        ReferenceFactory refFactory =
            new ReferenceFactory();
        WTReference ref =
            refFactory.getReference(oidStr);
        // The referenced object must be a WTObject, or this cast throws ClassCastException. Any
        // type other than LifeCycleManaged or Team gives null.
        WTObject wtobject =
            (WTObject) ref.getObject();
        if (wtobject instanceof LifeCycleManaged)
        {
            object =
                (LifeCycleManaged)wtobject;
        }
        else if (wtobject instanceof wt.team.Team)
        {
            Vector refs =
                wt.team.TeamHelper.service
                .whereUsed(wt.team.TeamReference
                           .newTeamReference((wt.team.Team)wtobject));
            if (refs.size() > 0)
            {
                // A team resolves through its first where-used reference only. If that one is not
                // life cycle managed, null is returned even when a later reference would be.
                ref =(WTReference)refs.elementAt(0);
                Object refobj = ref.getObject();
                if (refobj instanceof LifeCycleManaged)
                {
                    object = (LifeCycleManaged) ref.getObject() ;
                }
            }
        }

        return object;
    }
}
