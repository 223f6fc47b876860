/*
 * Turns HTML form requests into delegate calls and renders the resulting pages. A multipart post
 * runs in two steps. The processForm overload that takes an InputStream merges query arguments and
 * multipart fields into one Properties set. It then picks a FormActionDelegate by oid or by class
 * and leaves the delegate's Properties, or the exception raised, in request.bizData. The overload
 * without a stream reads bizData, chooses a return template from the Status and ReturnTemplate
 * entries, and renders it. generateForm, invokeAction and the navigateFolders pair each build a
 * FormProcessor around a context object or class and hand it to an HTMLTemplate. The template then
 * calls back the instance methods with the signature (Properties, Locale, OutputStream). Those
 * callbacks write HTML fragments based on the context object and contextProperties. Failures in
 * the static entry points render util/DefaultError through an ErrorProcessor.
 */
package wt.enterprise;

import java.beans.PropertyDescriptor;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.AccessPermission;
import wt.content.ContentHTTPStream;
import wt.doc.WTDocument;
import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.federation.DirectoryTranslationTable;
import wt.federation.FederatedDirectoryService;
import wt.federation.FederatedInfoEngineService;
import wt.federation.FederatedService;
import wt.federation.InfoEngineTranslationTable;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.org.OrganizationOwned;
import wt.org.WTOrganization;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.templateutil.components.HTMLTextInputComponent;
import wt.util.HTMLEncoder;
import wt.util.MPInputStream;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 *
 *
 * The FormProcessor processes an HTML <FORM> action.  It Calls the appropriate
 * processAction() method to execute the action.  It then generates the
 * result HTML document returned to the user's web-browser.
 */

public class FormProcessor extends BasicTemplateProcessor {

    /**
     * Resource bundle name passed to WTMessage for every localized label and error message built
     * here.
     */
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    /**
     * Set from the wt.enterprise.verbose local property in the static block; when true, the
     * methods trace their inputs and outputs to the console.
     */
    private static boolean DEBUG = false;

    //Helper variables to return static data to the view
    private static final String NULL_OPTION = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    //most recent class used to generate a form
    private Class contextClass = null;

    // if one was passed to the FormProcessor, the contextual message
    // which gets displayed
    private String contextMsg = null;

    // used to save conext properties
    private Properties contextProperties = null;

    // save a copy of the HTTPRequest for use in redisplay forms...
    private HTTPRequest formHttpRequest = null;

    /**
     * Blank final, assigned in the static block together with the constants below. If that block
     * throws, the class fails to load with ExceptionInInitializerError.
     */
    private static final ReferenceFactory RF
    ;

    // required contextual properties
    public static final String CONTEXTUAL_HEADER
    ;
    /**
     * Context property key whose value contextualMessage prints as an encoded H2 heading row.
     */
    public static final String CONTEXTUAL_MESSAGE
    ;
    /**
     * Context property key checked first by the Properties constructor; it holds an object that
     * has already been resolved, so no oid lookup is needed.
     */
    public static final String CONTEXTUAL_OBJECT
    ;
    /**
     * Query and context property key ("Class") naming the class whose delegate or form is used
     * when no oid is given; the constructor loads it with Class.forName.
     */
    public static final String CONTEXTUAL_CLASS
    ;

    // determine which return action template to use...
    public static final String RETURN_TEMPLATE = "ReturnTemplate";


    /**
     * Key of the status code a delegate puts in its returned Properties; the display steps compare
     * it with the STATUS_ constants to choose a template.
     */
    public static final String CONTEXTUAL_STATUS
    ;
    /**
     * Key under which a failing delegate stores its exception; processForm rethrows it and
     * contextualValue prints its localized message.
     */
    public static final String CONTEXTUAL_EXCEPTION
    ;

    // Standard return codes/status
    public static final String STATUS_OK
    ;
    /**
     * "1" means the user made an error, so the original form (forms/ plus the Form value) is shown
     * again instead of a result page.
     */
    public static final String STATUS_USER_ERROR
    ;
    /**
     * "2" is any status other than OK or user error; processForm turns it into a thrown
     * WTException, while invokeAction renders util/DefaultError.
     */
    public static final String STATUS_FATAL_ERROR
    ;

    // Used to set up the life cycle box for a form
    public static final String LIFE_CYCLE_INPUT_NAME
    ;
    /**
     * Select name for the team template list; its option values are object id strings, not
     * template names.
     */
    public static final String TEAMTEMPLATE_INPUT_NAME
    ;

    // Used to set up the folder box for a form
    public static final String FOLDER_INPUT_NAME
    ;

    /**
     * Default target class for the URLs built by generateAction, and the fixed class for
     * getFormProcessorURL.
     */
    public static final String FORM_CLASS
    ;
    /**
     * Method name for the folder navigation entry point, kept beside FORM_CLASS so both can be
     * used to build a URL.
     */
    public static final String NAVIGATE_METHOD
    ;
    /**
     * Multipart body header attribute read for each part; its value becomes the property key for
     * that part's text.
     */
    public static final String NAME_HDR
    ;

    /**
     * Tag parameter naming the resource bundle for the label disabledField shows; RESOURCE is used
     * when the parameter is absent.
     */
    public static final String RESOURCECLASS_PARAMETER  =  "resourceClass";
    /**
     * Tag parameter naming the key within that bundle; when absent, an empty key is looked up.
     */
    public static final String RESOURCEKEY_PARAMETER  = "resourceKey";

    /**
     * Not final: the static block replaces it with wt.lifecycle.defaultLifeCycle when that
     * property is set. listLifeCycles preselects the template with this name when no value was
     * given.
     */
    public static String DEFAULT_LIFECYCLE ="Default";

    /**
     * Set only by the Properties constructor on the CheckInDocument path. While it is null, the
     * two getWorkingLocation callbacks print nothing.
     */
    public String folderLocation = null;

    static {
        // Every blank final above must be assigned on this one path. Any Throwable is logged with
        // a localized message and rethrown as ExceptionInInitializerError, which leaves the class
        // unusable.
        try {
            RF         = new ReferenceFactory();
            CONTEXTUAL_HEADER  = "ContextualHeader";
            CONTEXTUAL_MESSAGE = "ContextualMessage";
            CONTEXTUAL_OBJECT  = "ContextualObject";
            CONTEXTUAL_CLASS   = "Class";

            CONTEXTUAL_STATUS  = "Status";
            CONTEXTUAL_EXCEPTION = "Exception";

            // Status codes are kept as strings because they travel in Properties and are compared
            // with equals, never parsed.
            STATUS_OK          = "0";

            STATUS_USER_ERROR  = "1";
            STATUS_FATAL_ERROR = "2";

            LIFE_CYCLE_INPUT_NAME    = "lifeCycleTemplate";
            TEAMTEMPLATE_INPUT_NAME    = "teamTemplateName";

            FOLDER_INPUT_NAME    = "LocationSelect";

            FORM_CLASS         = "wt.enterprise.FormProcessor";
            NAVIGATE_METHOD    = "navigateFolders";

            WTProperties         p = null;
            // Local properties are read once per class load; later changes are not seen until the
            // class is reloaded.
            p                      = WTProperties.getLocalProperties();

            // DEBUG is false unless wt.enterprise.verbose is set to true.
            DEBUG                  = p.getProperty("wt.enterprise.verbose", false);

            NAME_HDR               = "name";

            // The current value of DEFAULT_LIFECYCLE ("Default") is the fallback when the property
            // is absent.
            DEFAULT_LIFECYCLE = p.getProperty("wt.lifecycle.defaultLifeCycle", DEFAULT_LIFECYCLE);

        }
        catch(Throwable e) {
            // The class name is passed as the message argument so the log shows which class failed
            // to initialize.
            Object[] args = { FormProcessor.class.getName() };
            System.err.println( WTMessage.getLocalizedMessage(RESOURCE,
                                    enterpriseResource.ERROR_INITIALIZING,
                                    args) );
            e.printStackTrace( System.err );
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The getContextProperties) method returns the contextProperties property value.
     * @return contextProperties.
     */

    public Properties getContextProperties() {
        // The same Properties object the constructors stored is returned, so callers that change
        // it (as displayIESystemTypeOptions does) change what later callbacks read.
        return contextProperties;
    }

    /**
     * The setContextProperties) method sets the contextProperties property value.
     * @param props - the context properties
     */

    public void setContextProperties(Properties props) {
        // Replaces the whole set; later template callbacks read their fallbacks and flags from the
        // new object.
        contextProperties = props;
    }

    /**
     * Default constructor
     */
    public FormProcessor() {
        // Leaves contextClass and the context object unset. Callbacks that need a context, such as
        // getWorkingLocationName, throw or print nothing.
        contextProperties = new Properties();
    }

    public FormProcessor(String contextClassName)
    throws ClassNotFoundException {
        // Throws ClassNotFoundException when the name cannot be loaded; the context object stays
        // unset.
        contextClass = Class.forName(contextClassName);
        contextProperties = new Properties();
    }

    /**
     * Finds the context in order: a ContextualObject entry, then an oid property, then the Class
     * property. It keeps the Properties it was given, so the template callbacks fall back to the
     * submitted or returned values.
     */
    public FormProcessor(Properties contextProperties, HTTPRequest req)
    throws ClassNotFoundException, WTException, PropertyVetoException {

        // Reassigning the parameter before storing it keeps the field non-null for every callback
        // that reads it.
        if (contextProperties == null) {
            contextProperties = new Properties();
        }

        this.contextProperties = contextProperties;

          // Dumps each property under DEBUG, which makes clear which of the three sources below
          // will be used.
          if (DEBUG) {
        System.out.println("DEBUG: initializing FormProcessor ---> start properties");
            Enumeration e = contextProperties.propertyNames();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                System.out.println("DEBUG: property name = " + key + " value = " + contextProperties.get(key));
            }
        System.out.println("DEBUG: initializing FormProcessor ---> end properties");
         }

        // An object already in the properties wins over any oid or Class entry, so no persistence
        // lookup happens.
        Object object = this.contextProperties.get(CONTEXTUAL_OBJECT);

        if (object != null) {
           if (DEBUG) {
              System.out.println("DEBUG: setting the contextual object");
           }
           // contextClass follows the runtime class; enumeratedTypeMenu and listLifeCycles look up
           // descriptors and templates with it.
           super.setContextObj(object);
             contextClass = object.getClass();
        }
        else {
            // Only lowercase "oid" is read here, although generateForm accepts any case when it
            // parses the query.
            String oidStr = this.contextProperties.getProperty("oid");

            if (oidStr != null) {
                // The resolved object is cast to WTObject, so an oid naming another persistable
                // type makes the constructor throw ClassCastException.
                object      = (WTObject) new ReferenceFactory().getReference(oidStr).getObject();
                super.setContextObj(object);
                contextClass = object.getClass();

                // Lowercase "form" is preferred over "Form", and an empty string is used when
                // neither is present.
                String form = contextProperties.getProperty("form", contextProperties.getProperty("Form",""));

                // paranoid check to see if it is a checkin form ...
                if (("forms/" + form).equals("forms/CheckInDocument") &&
                     !WorkInProgressHelper.isWorkingCopy((Workable)getContextObj())) {
                     // For the CheckInDocument form, when the object is not a working copy, a
                     // Foldered object keeps its original location in folderLocation and becomes
                     // its working copy. contextClass keeps the original's class.
                     if (object instanceof Foldered) {
                        this.folderLocation = ((Foldered)getContextObj()).getLocation();
                        setContextObj(WorkInProgressHelper.service.workingCopyOf((Workable)getContextObj()));
                     }
                }
            }
            else {
                // With neither object nor oid, the Class property must name a loadable class, or
                // the constructor throws. The name is also handed to the base class as the context
                // class and class name.
                contextClass = Class.forName( (String) this.contextProperties.getProperty(CONTEXTUAL_CLASS) );
                super.setContextClass( (String) this.contextProperties.getProperty(CONTEXTUAL_CLASS) );
                super.setContextClassName( (String) this.contextProperties.getProperty(CONTEXTUAL_CLASS) );
            }
        }
        // The request is kept so that forms shown again can reach the submitted values.
        formHttpRequest = req;      // save req for redisplay...
    }

    /**
     * Used by navigateFolders for a resolved Folder; contextProperties starts empty, so callbacks
     * find no form values to fall back on.
     */
    public FormProcessor(WTObject obj, HTTPRequest req)
    throws ClassNotFoundException, WTException, PropertyVetoException {
        super.setContextObj(obj);
        contextClass = obj.getClass();

        formHttpRequest = req;      // save req for redisplay...
        contextProperties = new Properties();
    }

    /**
     * This is the "doit" method which processes form actions.
     *
     * @param request  The client HTTP request (parameters in query string)
     * @param response The servlet response for the HTML document
     * @param is       The <CODE>InputStream</CODE> which contains the multipart form data
     */
    public static void processForm(HTTPRequest request,
    HTTPResponse response,
    InputStream is)
        throws Exception {

        // Everything in this method is caught and stored in request.bizData instead of being
        // thrown; the display overload then decides which page to render.
        try {
            //allow us to parse multipart/form-data
            MPInputStream mis = new MPInputStream( is,
                                                   request.getProperty("cgi.multipart_boundary" ));
            if (mis == null) {
                System.out.println("ERROR - MPInputStream mis is null");
            }

            if (DEBUG) {
                System.out.println("DEBUG: processForm qStr = " + request.getQueryString());
            }

            String formTemplate;
            // Query arguments are parsed first, so multipart fields with the same name later
            // overwrite them in props.
            Properties qs           = request.splitQueryString();
            Enumeration e           = qs.propertyNames();
            Properties props        = new Properties();

            String action           = null;
            String oid              = null;
            String template         = null;
            String clazz            = null;

            // "Form" is matched without regard to case, but "Action", "oid" and "Class" must match
            // exactly. Unmatched spellings are still copied into props.
            while (e.hasMoreElements()) {

               String key = (String) e.nextElement();
               if ( key.equalsIgnoreCase( "Form" ) ) {
                  template = (String) qs.getProperty( key );
               }
               else if ( key.equals("Action") ) {
                  action = (String) qs.getProperty( key );
               }
               else if ( key.equals("oid") ) {
                  oid = (String) qs.getProperty(key);
               }
               else if ( key.equals("Class" )) {
                   clazz = (String) qs.getProperty( key );
               }
               // Every query pair is forwarded, so the delegate sees the whole query, including
               // Form and Action.
               props.put( key, (String) qs.getProperty( key ) );

               if ( DEBUG ) {
                  System.out.println( "DEBUG: processForm" +
                                      " processing query arg name = " + key +
                                      " value = " + props.getProperty( key ) );
               }
            }

            String tmp                = null;
            ContentHTTPStream chs     = null;
            Vector languagePrefs      = null;
            String mpHeaderData       = null;
            HTMLTemplate htmlTemplate = null;

            // When a Form is named, its template is opened only to learn its character encoding,
            // so multipart text is decoded the way the form page was encoded.
            if ( template != null ) {
                try {
                    // get the applications mime types...
                    languagePrefs =
                        LanguagePreference.getAcceptLanguagePreferences( request.
                                                                         getProperty( "cgi.http_accept_language" ) );
                    WTProperties.getLocalProperties();
                    // For example, Form=CheckInDocument resolves the template name
                    // forms/CheckInDocument.
                    formTemplate = "forms/" + template;
                    htmlTemplate = new HTMLTemplate( TemplateName.getWindchill(formTemplate) );

                    try {
                        // If init or setEncoding fails, the error is only printed and parsing goes
                        // on with the stream's existing encoding.
                        htmlTemplate.init( languagePrefs );

                        // initialize the stream with the appropriate encoding...
                        mis.setEncoding( htmlTemplate.getEncoding() );
                    }
                    finally {
                        // The template is closed right away because only its encoding was needed.
                        htmlTemplate.closeInput();
                    }
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            // Each body before the content marker is a form field: its name header becomes the key
            // and its trimmed text becomes the value.
            while ( mis.hasMoreObjectBodies() ) {
                mpHeaderData = mis.getBodyHeader( NAME_HDR );
                if (DEBUG) {
                   System.out.println( "DEBUG: processForm - " + mpHeaderData );
                }

                tmp = mis.readString().trim();

                if (DEBUG) {
                   System.out.println( "DEBUG: tmp = " + tmp );
                }

                // The BeginContent part marks the start of file content; the rest of the stream is
                // wrapped for the delegate and field parsing stops.
                if ( mpHeaderData.equals( "BeginContent" ) ) {
                    // the remaining stream is content; hand it to the content stream object
                    chs = new ContentHTTPStream( mis );
                    // done parsing content from the stream.
                    break;
                }
                // A later part with the same name replaces an earlier one, since put keeps only
                // the last value.
                props.put( mpHeaderData, tmp );
            }

            FormActionDelegate delegate          = null;
            FormActionDelegateFactory factory    = new FormActionDelegateFactory();
            // The action is upper-cased before the delegate lookup. A request without Action fails
            // here and, through the catch, reaches the display step as an exception.
            action = action.toUpperCase();

            // An oid takes precedence over Class. The object is resolved and AccessOK must accept
            // the action on it before a delegate is chosen for that object.
            if ( oid != null ) {
                Persistable obj = (Persistable) new ReferenceFactory().getReference(oid).getObject();
                if ( AccessOK( action, obj, request ) ) {
                    delegate = factory.getFormActionDelegate( obj, action );
                }
                else {
                    // Reported as "action no longer valid" because the object exists but this
                    // action is no longer allowed on it.
                    throw new WTException( WTMessage.getLocalizedMessage( RESOURCE,
                                                                          enterpriseResource.ACTION_NO_LONGER_VALID,
                                                                          null ) );
                }
            }
            else if ( clazz != null ) {
                if ( DEBUG ) {
                    System.out.println( "DEBUG: processForm getFormActionDelegate for class " +
                                         clazz + " Action = " + action );
                }

                // Without an oid the delegate is chosen by class name and action alone, and no
                // object access check runs.
                delegate = factory.getFormActionDelegate( clazz, action );
            }
            else {
                    // The request is rejected when it names neither an object nor a class.
                    throw new WTException( "ERROR - invalid request - no oid or classname passed on the query string" );
            }

            if (DEBUG) {
               System.out.println("\nBefore finding the locale...\n");
            }

            // The locale comes from initializing a base template with the browser's
            // Accept-Language list. The template is closed afterwards, since only its locale is
            // needed.
            languagePrefs =
                LanguagePreference.getAcceptLanguagePreferences( request.
                                                                 getProperty( "cgi.http_accept_language" ) );
            htmlTemplate = new HTMLTemplate( TemplateName.getWindchill("windchill") );
            htmlTemplate.init( languagePrefs );
            Locale locale = htmlTemplate.getLocale();
            htmlTemplate.closeInput();


            if (DEBUG) {
               System.out.println("\nAfter finding the locale : locale = " + locale + "\n");
            }

                // call the appropriate FormActionDelegates method... pass the client locale...
                // FormActionDelegates always return a Properties object...
                request.bizData = delegate.processAction( props, chs, locale );
                // On success bizData holds the delegate's Properties, which the display overload
                // merges with the query string.
                return;
            }
        catch ( Exception ex ) {
            // hand the exception to the display step
            request.bizData = ex;
            // Storing the exception instead of rethrowing it lets the display step render the
            // error page for this request.
            return;
        }
    }


    /**
     * This is the "doit" method which displays form results.
     *
     * @param request  The client HTTP request (parameters in query string)
     * @param response The servlet response for the HTML document
     *
     */
    public static void processForm(HTTPRequest request,
    HTTPResponse response)
        throws Exception {

        // This is the second step of a form post and relies on request.bizData left by the stream
        // overload.
        try {
            // Null or Properties means render a result page; a stored Exception is rethrown into
            // the catch; any other bizData type produces no output.
            if ( request.bizData == null || request.bizData instanceof Properties ) {
                Properties qs = request.splitQueryString();
                Properties properties = null;
                if ( request.bizData == null ) {
                    properties = new Properties();
                }
                else {
                    properties = (Properties) request.bizData;
                }

                // Query arguments fill in only the keys the delegate did not set, so returned
                // values such as Status win over submitted ones.
                for ( Enumeration e = qs.propertyNames();
                      e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    if ( !properties.containsKey(key) ) {
                        properties.put( key, (String) qs.getProperty( key ) );
                    }
                }

                String status = (String) properties.getProperty(CONTEXTUAL_STATUS);
                // An explicit ReturnTemplate returned by the delegate overrides the status-based
                // choice below.
                String templateName = properties.getProperty(RETURN_TEMPLATE);

                if (templateName == null) { // no return template passed...
                    // A missing status counts as success. For example, Status absent or "0"
                    // renders util/DefaultSuccess, and "1" with Form=CreateDocument renders
                    // forms/CreateDocument.
                    if ( status == null || status.equals(STATUS_OK) ) {
                        templateName = "util/DefaultSuccess";
                    }
                    else if ( status.equals(STATUS_USER_ERROR) ) {
                        // The form name is looked up as lowercase "form" first, then "Form", so
                        // the same form the user submitted is shown again with its values.
                        String template = (String) properties.getProperty("form", properties.getProperty("Form", ""));
                        templateName = "forms/" + template;
                    }
                    else {
                        // Any other status wraps the stored Exception entry, which must be a
                        // WTException, and throws it into the catch, which renders
                        // util/DefaultError.
                        templateName = "util/DefaultError";
                        WTException wte = (WTException) properties.get(CONTEXTUAL_EXCEPTION);
                        wte = new WTException(wte);
                        throw wte;
                    }
                }

                if ( DEBUG ) {
                   System.out.println( "DEBUG: processForm" +
                                       " status = " + status +
                                       " templateName = " + templateName );
                }

                Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
                // The processor built from the merged properties resolves its context through
                // ContextualObject, oid or Class, so a constructor failure also lands in the
                // catch.
                FormProcessor formProcessor = new FormProcessor( properties, request );

                if ( DEBUG ) {
                   System.out.println( "DEBUG: attempting to load template " + templateName );
                }

                // The template is rendered with the processor as callback target, directly into
                // the response stream.
                HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill(templateName) );
                t.init( languagePrefs );
                OutputStream os = response.getOutputStream();
                t.process( os, formProcessor );
                os.flush();
            }
            else {
                // A stored delegate exception is rethrown so that the catch below renders it.
                if (request.bizData instanceof Exception) {
                    throw (Exception) request.bizData;
                }
            }
        }
        catch (Exception ex) {
            // Every failure, whether from the delegate, the status check or rendering, is shown by
            // ErrorProcessor through util/DefaultError on the same response stream.
            if ( DEBUG ) {
               System.out.println("DEBUG: processForm caught exception " + ex.getLocalizedMessage() );
            }
            ex.printStackTrace();
            Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
            OutputStream os = response.getOutputStream();
            ErrorProcessor formProcessor = new ErrorProcessor( ex );

            HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill("util/DefaultError") );
            t.init( languagePrefs );

            t.process( os, formProcessor );
            os.flush();

        }
    }


    /**
     * Resolves the folder selected in the form and stores it in the request's
     * bizData, or null if the selection is not a valid reference.
     */

    public static void navigateFolders( HTTPRequest request,
                                        HTTPResponse resp,
                                        InputStream is )
    throws WTException, PropertyVetoException, IOException,
    ClassNotFoundException {

        // The folder id comes from the submitted LocationSelect list, whose option values are
        // reference strings built by selectFolderMenu.
        Properties properties = request.getFormData();
        String folderIdStr = properties.getProperty(FOLDER_INPUT_NAME);
        String value = properties.getProperty(FOLDER_INPUT_NAME);

        if ( DEBUG ) {
            System.out.println("DEBUG: folderIdStr = " + folderIdStr );
        }

        // A value that is not a valid reference leaves bizData null, so the render overload falls
        // back to a FormProcessor with no context, which lists cabinets.
        WTReference wtReference;
        ReferenceFactory rf = new ReferenceFactory();
        try {
            wtReference = rf.getReference(folderIdStr);
        }
        catch ( WTException ex ) {
            request.bizData = null;
            return;
        }

        // The reference must point to a Folder. Refreshing it loads its current persisted state
        // before the folder list is rendered.
        Folder folder = (Folder) wtReference.getObject();
        request.bizData = (Folder) PersistenceHelper.manager.refresh(folder);
    }

    /**
     * Renders the folder navigation template for the folder stored in the
     * request's bizData.
     */

    public static void navigateFolders( HTTPRequest request,
                                        HTTPResponse resp
    ) throws WTException, IOException, PropertyVetoException,
    ClassNotFoundException {

        // Renders the result of the stream overload; request.bizData holds the refreshed Folder,
        // or null.
        Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
        OutputStream os = resp.getOutputStream();
        String onlySharedCabinetsStr = null;
        FormProcessor formProcessor = null;
        String propertyName;
        Properties props = request.splitQueryString();
        Enumeration e = props.propertyNames();

        // onlySharedCabinets is matched without regard to case in the query string.
        while ( e.hasMoreElements() ) {
            propertyName = (String) e.nextElement();
            if ( propertyName.equalsIgnoreCase("onlySharedCabinets" )) {
                onlySharedCabinetsStr = props.getProperty(propertyName);
            }
        }

        // The value is copied into the form data under its canonical spelling so that template
        // code reading form data finds it.
        if ( request != null && onlySharedCabinetsStr != null ) {
            request.getFormData().put( "onlySharedCabinets", onlySharedCabinetsStr );
        }

        // Without a folder, selectFolderMenu lists cabinets. With one, the folder becomes the
        // context object, and its subfolders and the parent entry are listed.
        if ( request.bizData == null ) {
            formProcessor = new FormProcessor();
        }
        else {
            formProcessor = new FormProcessor((WTObject) request.bizData, request );
        }

        // The navigation page is a fixed template; it does not depend on the Form parameter.
        String templateName = "forms/FolderNavigate";
        if ( DEBUG ) {
           System.out.println( "DEBUG: attempting to load template " + templateName );
        }

        HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill(templateName) );
        t.init( languagePrefs );
        t.process( os, formProcessor );
        os.flush();
    }



    /**
     * Renders the form template named in the query string, after checking
     * access to the object given by the oid, if any.
     */

    public static void generateForm( HTTPRequest request,
                                     HTTPResponse resp )
    throws WTException, PropertyVetoException, IOException,
    InvocationTargetException, IllegalAccessException,
    ClassNotFoundException {

        // Renders a form page for a GET-style request: the query picks the template and, through
        // oid or Class, the context of the new FormProcessor.
        try {

            Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
            Properties qs     = request.splitQueryString();
            String action         = null;
            String oid            = null;
            String clazz          = null;
            String template       = null;
            String propertyName;
            Properties properties  = new Properties();
            Enumeration e          = qs.propertyNames();

            // Keys are matched without regard to case here, unlike processForm, and every pair is
            // kept for the FormProcessor's context properties.
            while ( e.hasMoreElements() ) {
                propertyName = (String) e.nextElement();
                properties.put( propertyName, qs.getProperty( propertyName ) );
                if ( propertyName.toLowerCase().equals("action") ) {
                    action = qs.getProperty( propertyName );
                }
                else if ( propertyName.toLowerCase().equals("oid") ) {
                    oid = qs.getProperty( propertyName );
                }
                else if ( propertyName.toLowerCase().equals("class") ) {
                    clazz = qs.getProperty( propertyName );
                }
                else if ( propertyName.toLowerCase().equals("form") ) {
                    template = qs.getProperty( propertyName );
                }
            }


            // The action is optional for simply showing a form; it is upper-cased only when
            // present.
            if ( action != null ) {
                action = action.toUpperCase();
            }

            if ( DEBUG ) {
               System.out.println( "DEBUG: generateForm" +
                                   " action = " + action +
                                   " oid = " + oid +
                                   " class = " + clazz );
            }


            // The access check runs only for object forms: the action must be allowed on the
            // resolved object. Class-only forms skip it.
            if ( oid != null && !AccessOK( action, new ReferenceFactory().getReference(oid).getObject(), request) ) {
                throw new WTException("ERROR - wt.enterprise.FormProcessor: " + action
                                      + " action is not valid for object "
                                      + oid);
            }

            // The template path is built the same way as in processForm.
            String templateName = "forms/" + template;

            if ( DEBUG ) {
               System.out.println( "DEBUG: generateForm templateName = " + templateName);
               System.out.println( "DEBUG: generateForm oid = " + oid);
            }

            // The FormProcessor constructor resolves the context object from the oid again, using
            // only the lowercase "oid" key, or loads the Class.
            FormProcessor formProcessor = new FormProcessor( properties, request );

            if ( DEBUG ) {
               System.out.println( "DEBUG: attempting to load template " + templateName );
            }

            // The form is rendered into the response with this processor as the callback target.
            HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill(templateName) );
            t.init( languagePrefs );
            OutputStream os = resp.getOutputStream();
            t.process( os, formProcessor );
            os.flush();
        }
        catch (Exception ex) {
            // Failures are shown as util/DefaultError in the same way as processForm, so
            // generateForm itself rarely throws.
            if ( DEBUG ) {
               System.out.println("DEBUG: generateForm caught exception " + ex.getLocalizedMessage() );
            }

            ex.printStackTrace();
            Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
            OutputStream os = resp.getOutputStream();
            ErrorProcessor formProcessor = new ErrorProcessor( ex );

            HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill("util/DefaultError") );
            t.init( languagePrefs );

            t.process( os, formProcessor );
            os.flush();

            if ( DEBUG ) {
               System.out.println("DEBUG: generateForm done processing template");
            }
        }
    }

    /**
    ** Performs the invoke operation when a form button is pressed
    ** @throws Exception
    **/
    public static void invokeAction( HTTPRequest request,
                                     HTTPResponse resp )
        throws Exception {

         // Runs a form button action and renders its result in one request. No multipart body is
         // read, so the delegate gets only query arguments and a null content stream.
         try {
               Properties qs = request.splitQueryString();
               Enumeration e = qs.propertyNames();
               Properties props = new Properties();
               String key;
               String action = null;
               String oid = null;
               String clazz = null;
               // As in processForm, "Action", "oid" and "Class" must match case exactly, and every
               // pair is forwarded to the delegate.
               while (e.hasMoreElements()) {
                   key = (String) e.nextElement();
                   if ( key.equals("Action") ) {
                       action = (String) qs.getProperty( key );
                   }
                   else if ( key.equals("oid") ) {
                       oid = (String) qs.getProperty(key);
                   }
                   else if ( key.equals("Class" )) {
                       clazz = (String) qs.getProperty( key );
                   }
                   props.put( key, (String) qs.getProperty(key) );

                   if ( DEBUG ) {
                      System.out.println( "DEBUG: processForm" +
                                          " processing query arg name = " + key +
                                          " value = " + props.getProperty( key ) );
                   }
               }

               // Action is required; without it this throws and the catch renders the error page.
               action = action.toUpperCase();

               FormActionDelegate delegate          = null;
               FormActionDelegateFactory factory    = new FormActionDelegateFactory();
               Locale locale = null;

               // oid takes precedence over Class, and the object must pass AccessOK for the action
               // before a delegate is chosen.
               if ( oid != null ) {
                   Persistable obj = (Persistable) new ReferenceFactory().getReference(oid).getObject();

                   if ( AccessOK( action, obj, request ) ) {
                       delegate = factory.getFormActionDelegate( obj, action );
                   }
                   else {
                       throw new WTException( WTMessage.getLocalizedMessage( RESOURCE,
                                                                             enterpriseResource.ACTION_NO_LONGER_VALID,
                                                                             null ) );
                   }
               }
               else if ( clazz != null ) {
                   if ( DEBUG ) {
                      System.out.println( "DEBUG: processForm" +
                                          " getFormActionDelegate for class " +
                                           clazz + " Action = " + action );
                   }
                   // A class-only action is sent to the delegate registered for that class and
                   // action name.
                   delegate = factory.getFormActionDelegate( clazz, action );
               }
               else {
                   // The request is rejected when it names neither an object nor a class.
                   throw new WTException( "ERROR - invalid request - no oid or classname passed on the query string" );
               }

               if (DEBUG) {
                  System.out.println("\nBefore finding the locale...\n");
               }

               // The locale is obtained the same way as in processForm: a base template is
               // initialized with Accept-Language and then closed.
               Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );
               HTMLTemplate htmlTemplate = new HTMLTemplate( TemplateName.getWindchill("windchill") );
               htmlTemplate.init( languagePrefs );
               locale = htmlTemplate.getLocale();
               htmlTemplate.closeInput();

               if (DEBUG) {
                  System.out.println("\nAfter finding the locale : locale = " + locale + "\n");
               }

                // call the appropriate FormActionDelegates method... pass the client locale...
                // FormActionDelegates always return a Properties object...

                // Note: we will pass a null stream since we do not allow attachments when
                // invoking an action
                Properties rtnProps = delegate.processAction( props, null, locale );

                // The delegate's returned Properties decide the next page in place of bizData;
                // nothing is stored on the request.
                String status = (String) rtnProps.getProperty(CONTEXTUAL_STATUS);

                String templateName = rtnProps.getProperty(RETURN_TEMPLATE);
                // Status 2 selects util/DefaultError and renders it with the returned properties,
                // so contextualValue can print the stored Exception message. processForm throws in
                // that case instead.
                if (templateName == null) { // no return template passed...
                    if ( status == null || status.equals(STATUS_OK) ) {
                        templateName = "util/DefaultSuccess";
                    }
                    else
                    if ( status.equals(STATUS_FATAL_ERROR) ) {
                        templateName = "util/DefaultError";
                    }
                    else
                    if ( status.equals(STATUS_USER_ERROR) ) {
                        // For a user error the form named in the submitted query is shown again,
                        // not one named in the returned properties.
                        templateName = "forms/" + props.getProperty("form", props.getProperty("Form", ""));
                    }
                }

                if ( DEBUG ) {
                   System.out.println( "DEBUG: processForm status = " + status +
                                       " templateName = " + templateName );
                }

                Vector languagePrefs1 = LanguagePreference.getAcceptLanguagePreferences(
                                              request.getProperty( "cgi.http_accept_language" ) );

                // The returned properties become the context, so result templates can print
                // ContextualMessage, Status and other returned entries.
                FormProcessor formProcessor = new FormProcessor( rtnProps, request );

                if ( DEBUG ) {
                   System.out.println( "DEBUG: attempting to load template " + templateName );
                }

                // The chosen template is rendered into the response with this processor as
                // callback target.
                HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill(templateName) );
                t.init( languagePrefs1 );
                OutputStream os = resp.getOutputStream();
                t.process( os, formProcessor );
                os.flush();
            }
            catch(Exception e) {
                // Any failure, from access through rendering, is shown as util/DefaultError on the
                // same response stream.
                if ( DEBUG ) {
                   System.out.println("DEBUG: processForm" +
                                       " caught exception during invoke : " +
                                       e.getLocalizedMessage() );
                }
                e.printStackTrace();
                Vector languagePrefs = LanguagePreference.getAcceptLanguagePreferences(
                                                 request.getProperty( "cgi.http_accept_language" ) );
                OutputStream os = resp.getOutputStream();
                ErrorProcessor formProcessor = new ErrorProcessor( e );

                HTMLTemplate t = new HTMLTemplate( TemplateName.getWindchill("util/DefaultError") );
                t.init( languagePrefs );

                t.process( os, formProcessor );
                os.flush();
            }
    }


    /**
     * Prints the value of a property of the context object, falling back to
     * the context properties and then to the "default" parameter.
     */
    public void contextualValue(Properties properties, Locale locale, OutputStream os)
                                                                      throws WTException,
                                                                             InvocationTargetException,
                                                                             IllegalAccessException,
                                                                             ClassNotFoundException,
                                                                             InstantiationException {
        // Looks up the value in stages: a property of a Persistable context object, then the
        // context properties (or the stored exception's message), then the tag's "default"
        // parameter.
        Object value;
        String output;
        // propertyName is required; format=true wraps the output in a highlighted bordered table
        // between rules.
        String propertyName = properties.getProperty("propertyName");
        String formatHTML   = properties.getProperty("format");

        value = null;
        // Only persistable context objects are asked, through the inherited
        // objectPropertyValueString.
        if ((getContextObj() != null) && (getContextObj() instanceof  Persistable)) {
            value = objectPropertyValueString( propertyName, null, locale );
        }

        if( DEBUG ) {
           System.out.println("DEBUG: FormProcessor - contextualValue = " +
                              value +
                              " for property " + propertyName );
        }

        // Empty text and a bare "&nbsp;" both count as no value. For example, an object returning
        // "&nbsp;" for a blank name falls back to the submitted "name" property.
        if (value == null || ((String)value).length() == 0 || ((String)value).equals("&nbsp;")) {
            value = null; // reset it

            // The Exception entry is printed as a message: a WTException is localized with the
            // page locale, and any other exception gives its own localized message.
            if (propertyName.equals(CONTEXTUAL_EXCEPTION)) {
                if ((contextProperties.get(CONTEXTUAL_EXCEPTION) != null) &&
                    (contextProperties.get(CONTEXTUAL_EXCEPTION) instanceof WTException)) {
                    if (DEBUG) {
                       System.out.println("DEBUG: FormProcessor - WTException thrown..");
                    }

                    WTException wte = (WTException) contextProperties.get(CONTEXTUAL_EXCEPTION);
                    value = wte .getLocalizedMessage(locale);
                }
                else {
                    if (DEBUG) {
                       System.out.println("DEBUG: FormProcessor - Exception thrown..");
                    }

                    Exception ex = (Exception) contextProperties.get(CONTEXTUAL_EXCEPTION);
                    if (ex != null) {
                        value = ex.getLocalizedMessage();
                    }
                }
            }
            else {
                // Other names read the submitted or returned value of the same name.
                value = (String) contextProperties.getProperty(propertyName);
            }
        }

        // "default" applies only when both sources gave nothing, so an empty string from the
        // context properties still falls through to it.
        if ( (value == null) && properties.containsKey("default") ) {
            value = (String) properties.getProperty("default");

            if( DEBUG ) {
               System.out.println("DEBUG: FormProcessor - default = " +
                                  value +
                                  " for property " + propertyName );
            }
        }

        if( DEBUG ) {
           System.out.println("DEBUG: FormProcessor - contextualValue = ->" +
                               value +
                               "<-" );
        }

        // Output is HTML-encoded in both forms; an empty final value prints nothing at all.
        if ( (value != null) && (((String)value).length() > 0) ) {
            output = (String)value;
            PrintWriter pw = getPrintWriter(os, locale);
            if (formatHTML != null && formatHTML.equals("true")) {
                pw.println( "<HR WIDTH=\"100%\">");
                pw.println( "<TABLE bgcolor=\"ffffc6\" border=\"1\" cellpadding=\"8\">");
                pw.println( "<tr><td>" +
                             HTMLEncoder.encodeForHTMLContent(output) +
                             "</td></tr></table>" );
                pw.println( "<HR WIDTH=\"100%\">" );
            }
            else {
                pw.print(HTMLEncoder.encodeForHTMLContent(output));
            }
            pw.flush();
        }
    }

    /**
     * Constructs a pop-up enumerated type menu for a specified property field.
     */
    public void enumeratedTypeMenu(Properties properties, Locale locale, OutputStream os)
            throws WTException,
                   InvocationTargetException,
                   IllegalAccessException,
                   ClassNotFoundException,
                   InstantiationException {
        PropertyDescriptor p         = null;
        Object             retval    = null;
        Object             value    = null;
        EnumeratedType[]    values   = null;
        String              attrs    = "";
        String              options  = "";
        boolean             addSelect = false;
        PrintWriter pw = null;
        String              propertyName = properties.getProperty("propertyName");
        // displayNonSelectable=true also lists values that report themselves not selectable; the
        // default shows only selectable ones.
        String displayNonSelectable = properties.getProperty("displayNonSelectable");

        boolean filterNonSelectable = true;

        if ((displayNonSelectable != null)&&(displayNonSelectable.equalsIgnoreCase("true"))) {
           filterNonSelectable = false;
        }

        if( DEBUG ) {
           System.out.println("DEBUG: enumeratedTypeMenu " +
                              " propertyName = " + propertyName +
                              " contextClass = " + contextClass);
        }

        value = null;
        if ((getContextObj() != null) && (getContextObj() instanceof  Persistable)) {
            // The current selection is taken from the object's property when the context is
            // persistable.
            value = objectPropertyValueString( propertyName, null, locale );
        }

        // set the selected property value to the form value passed in by the
        // user.
        if ( (value == null) || ((String)value).length() == 0 || value.equals("-") || ((String)value).equals("&nbsp;")) {
            // Besides empty text and "&nbsp;", a "-" shown for a missing value also falls back to
            // the submitted value.
            value = (String) contextProperties.getProperty(propertyName);
        }

        attrs   = "";
        // The descriptor comes from introspection on contextClass, so a context class or object
        // must be set before the template calls this.
        p       = WTIntrospector.getClassInfo(contextClass).getPropertyDescriptor(propertyName);
        values  = new EnumeratedType[0];
        // ValueSetMethod is a descriptor attribute holding the static method that returns every
        // value of the enumeration.
        Method m = (Method) p.getValue("ValueSetMethod");


        // if there is an error getting the value set method, we will
        // get a NullPointerException
        if ( m == null ) {
            // When the descriptor lacks it, the method is derived from the property type and
            // cached for later calls.
            m = obtainFromCovertProperty(p);
        }

        if ( m == null ) {
            System.out.println("DEBUG: value set method is null ...");
        }
        else if (DEBUG) {
            System.out.println("DEBUG: enumeratedTypeMenu " +
                               " methodName = " + m.getName());
        }

        Object param[]    = null;
        // The method is static and takes no arguments; its result must be an EnumeratedType array.
        retval = m.invoke(null, param);

        if (retval != null) {
            values = (EnumeratedType[])(EnumeratedType[]) retval;
            // k counts only the options emitted, so option values are positions in the shown list.
            // For example, [X not selectable, Y, Z] filtered gives Y value "0" and Z value "1".
            int k = 0;
            for(int i = 0; i < values.length; i++) {
               if ((!filterNonSelectable) || values[i].isSelectable()) {
                  String display = values[i].getDisplay(locale);
                  addSelect = false;
                  attrs   = "VALUE=\"" + String.valueOf(k) + "\"";
                  if (value != null) {
                     // The current value selects an option either by its localized display text or
                     // by its position string, so both a stored display value and a submitted
                     // index are recognized.
                     if (value.equals(display) || value.equals(String.valueOf(k))) {
                        addSelect = true;
                     }
                  }
                  // k moves on only for emitted options, which keeps the submitted index
                  // consistent with this same filtered list.
                  k++;

                  if (addSelect) {
                     attrs = attrs.concat(" SELECTED");
                  }
                  options = options.concat(HtmlUtil.addFormSelectOption(attrs, display));
               }
            }
        }
        // The select is named after the property, so the choice is submitted under the property
        // name.
        attrs = "name = ".concat("\"").concat(propertyName).concat("\"");
        pw = getPrintWriter(os, locale);
        pw.println(HtmlUtil.addFormSelect(attrs, options));

        if( DEBUG ) {
           System.out.println("DEBUG: enumeratedTypeMenu ... " +
                               HtmlUtil.addFormSelect(attrs, options));
        }
        pw.flush();
    }

    /**
    * Creates a select list box with all of the life cycle templates which may
    * be applied to the current context class.
    */
    public void listLifeCycles(Properties properties, Locale locale, OutputStream os)
                                                                        throws WTException,
                                                                               InvocationTargetException,
                                                                               IllegalAccessException,
                                                                               ClassNotFoundException,
                                                                               InstantiationException {
        PrintWriter pw = null;
        boolean selected = false;
        String contextEnumValue;
        StringBuffer options = new StringBuffer();
        StringBuffer attrs = null;

        contextEnumValue = null;
        if ((getContextObj() != null) && (getContextObj() instanceof  Persistable)) {
            // The object is asked for a property named like the select input (lifeCycleTemplate).
            contextEnumValue = objectPropertyValueString(LIFE_CYCLE_INPUT_NAME, null, locale);
        }

        // set the selected property value to the form value passed in by the
        // user.
        if ((contextEnumValue == null) || (contextEnumValue.length() == 0) || contextEnumValue.equals("&nbsp;")) {
            // The submitted value of the select is used when the object gives nothing, so a form
            // shown again keeps its choice.
            contextEnumValue = (String)contextProperties.getProperty(LIFE_CYCLE_INPUT_NAME);
        }

        if ( DEBUG ) {
           System.out.println("DEBUG: FormProcessor.listLifeCycles value = " + contextEnumValue);
        }


        LifeCycleTemplateReference lifecyleTemplateRef;

        // Only templates that can apply to contextClass are offered, in the order the service
        // returns them.
        Vector lifeCycleTemplateRefs = LifeCycleHelper.service.findCandidateTemplates(contextClass);

        for(Enumeration e = lifeCycleTemplateRefs.elements(); e.hasMoreElements();) {
           lifecyleTemplateRef = (LifeCycleTemplateReference)e.nextElement();
           attrs = new StringBuffer("VALUE=\"");
           attrs.append(lifecyleTemplateRef.getName());
           attrs.append("\"");


           // At most one option is SELECTED: an explicit value matches by template name, and only
           // without a value does DEFAULT_LIFECYCLE win. For example, with no value and templates
           // [Basic, Default], Default is selected.
           if (!selected) {
              if (contextEnumValue != null && contextEnumValue.equals(lifecyleTemplateRef.getName())) {
                 if( DEBUG ) {
                     System.err.println("Selected contextEnumValue = template : " +
                                         lifecyleTemplateRef.getName());
                 }
                 attrs.append(" SELECTED");
                 selected = true;
              }
              else if (contextEnumValue == null || contextEnumValue.equals("")) {
                 if (DEFAULT_LIFECYCLE.equals(lifecyleTemplateRef.getName())) {
                    if( DEBUG ) {
                        System.err.println("Selected contextEnumValue = " + contextEnumValue +
                                                                   " and template : " +
                                            DEFAULT_LIFECYCLE);
                    }
                    attrs.append(" SELECTED");
                    selected = true;
                 }
              }
           }
           // Option value and label are both the template name, and the name is what gets
           // submitted.
           options.append(HtmlUtil.addFormSelectOption(attrs.toString(), lifecyleTemplateRef.getName()));
        }
        // The select uses LIFE_CYCLE_INPUT_NAME, the same key read above when the form is shown
        // again.
        attrs = new StringBuffer("name = \"");
        attrs.append(LIFE_CYCLE_INPUT_NAME);
        attrs.append("\"");
        pw = getPrintWriter(os, locale);

        pw.println(HtmlUtil.addFormSelect(attrs.toString(), options.toString()));

        if( DEBUG ) {
           System.out.println("DEBUG: listLifeCycles ... " +
                               HtmlUtil.addFormSelect(attrs.toString(), options.toString()));
        }
        pw.flush();
    }


    /**
    * Creates a select list box with all of the team templates
    */
    public void listTeamTemplates(Properties properties, Locale locale, OutputStream os)
                                                                        throws WTException,
                                                                               InvocationTargetException,
                                                                               IllegalAccessException,
                                                                               ClassNotFoundException,
                                                                               InstantiationException {
        PrintWriter pw = null;
        String contextEnumValue;
        StringBuffer options = new StringBuffer();
        StringBuffer attrs = null;

        contextEnumValue = null;
        if ((getContextObj() != null) && (getContextObj() instanceof  Persistable)) {
            Persistable theObj = (Persistable) getContextObj();
            // The object's class must expose a teamTemplateId property; its read method returns
            // the reference assigned to the object.
            Method teamTemplateIdGetter = theObj.getClassInfo().getPropertyDescriptor("teamTemplateId").getReadMethod();
            TeamTemplateReference theRef = null;
            theRef = (TeamTemplateReference)teamTemplateIdGetter.invoke(theObj,null);
            if (theRef != null) {
               // The object's current team template is identified by name for the comparison
               // below.
               contextEnumValue = ((TeamTemplate)theRef.getObject()).getName();
            }
        }

        // set the selected property value to the form value passed in by the
        // user.

        if ((contextEnumValue == null) || (contextEnumValue.length() == 0)) {
            TeamTemplateReference tempRef = null;
            // The submitted value is an object id string, because option values are ids. It is
            // resolved, refreshed and turned into a reference whose identity is compared with the
            // template names below.
            String contextEnumValueOID = (String)contextProperties.getProperty(TEAMTEMPLATE_INPUT_NAME);
            if (contextEnumValueOID != null && contextEnumValueOID.length() > 0) {
               WTReference theReference = new ReferenceFactory().getReference(contextEnumValueOID);
               Persistable theObject = theReference.getObject();
               theObject = PersistenceHelper.manager.refresh(theObject);
               tempRef = TeamTemplateReference.newTeamTemplateReference((TeamTemplate)theObject);
               contextEnumValue = tempRef.getIdentity();
            }
        }


        if ( DEBUG ) {
           System.out.println("DEBUG: FormProcessor.listTeamTemplates team template name value = " + contextEnumValue);
        }


        String teamTemplateName;
        TeamTemplateReference teamTemplateRef;
        // A blank first option lets the user leave the team template unset.
        options.append(HtmlUtil.addFormSelectOption("VALUE=\"\"", ""));
        for(Enumeration e = TeamHelper.service.findCandidateTeamTemplates().elements(); e.hasMoreElements();) {
           teamTemplateRef = (TeamTemplateReference)e.nextElement();
           teamTemplateName = (((TeamTemplate)teamTemplateRef.getObject()).getName());
           attrs = new StringBuffer("VALUE=\"");
           // Options submit the template's object id but display its name, and selection is
           // matched on the name.
           attrs.append(teamTemplateRef.getObjectId().getStringValue());
           attrs.append("\"");
           if (contextEnumValue != null) {
              if (contextEnumValue.equals(teamTemplateName)) {
                 attrs.append(" SELECTED");
              }
           }
           options.append(HtmlUtil.addFormSelectOption(attrs.toString(), teamTemplateName));
        }
        attrs = new StringBuffer("name = \"");
        attrs.append(TEAMTEMPLATE_INPUT_NAME);
        attrs.append("\"");
        pw = getPrintWriter(os, locale);

        pw.println(HtmlUtil.addFormSelect(attrs.toString(), options.toString()));

        if( DEBUG ) {
           System.out.println("DEBUG: listTeamTemplates ... " +
                               HtmlUtil.addFormSelect(attrs.toString(), options.toString()));
        }
        pw.flush();
    }


    /**
    * Creates a multi select list box with all of the folders that a
    * user can select.
    */
    public void selectFolderMenu(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        // Lists folders one level at a time: inside a Folder context it shows a parent entry and
        // the subfolders, and without one it shows the cabinets.
        QueryResult qr             = null;
        SortedEnumeration sortedQR = null;
        Folder current             = null;
        String  value              = "";
        boolean insideFolders      = true;
        Folder folder              = null;
        StringBuffer attrs         = null;
        StringBuffer options       = new StringBuffer();
        PrintWriter pw             = null;


        if (getContextObj() != null && getContextObj() instanceof Folder) {
            current = (Folder) getContextObj();
            // The parent entry's value starts as the literal quoted "/..". For a cabinet-based
            // folder it becomes the parent's reference string, or empty when the parent is the
            // root "/".
            value ="\"/..\"";
            if (current instanceof CabinetBased) {
                String par = FolderHelper.getLocation((Folder) current);
                if (DEBUG) {
                   System.out.println("DEBUG: location of parent is ... " + par);
                }

                if (!par.equals("/")) {
                    folder = (Folder) FolderHelper.service.getFolder(par);
                    ReferenceFactory rf = new ReferenceFactory();
                    WTReference objRed = rf.getReference((Persistable) folder);
                    value = rf.getReferenceString(objRed);
                }
                else {
                    value = "";
                }
            }

            // The "/.." entry is always the first option when browsing inside a folder.
            options.append( HtmlUtil.addFormSelectOption("VALUE=" + value, "/..     ") );

            // Only subfolders the user may MODIFY are listed.
            qr = FolderHelper.service.findSubFolders(current, AccessPermission.MODIFY);
            insideFolders = true;
        }
        else {
            insideFolders = false;

            // Outside a folder only cabinets with MODIFY permission are listed.
            qr = FolderHelper.service.findCabinets(AccessPermission.MODIFY, false);
        }

        if ( qr != null ) {
            // Results are sorted by the inherited sortQueryResult with no sort key before the
            // options are built.
            sortedQR = sortQueryResult(qr, null);
        }

        if (sortedQR != null) {
            int k=sortedQR.size() + 1;
            while(sortedQR.hasMoreElements()) {
                folder = (Folder) sortedQR.nextElement();

                // Inside a folder labels are bare names; cabinets are labelled with a leading "/"
                // to show they sit at the root.
                if (insideFolders) {
                    value = folder.getName();
                }
                else {
                    value = "/" + folder.getName();
                }
                ReferenceFactory rf = new ReferenceFactory();
                WTReference objRef = rf.getReference((Persistable) folder);
                // Each option submits the folder's reference string, which navigateFolders turns
                // back into a Folder.
                options.append( HtmlUtil.addFormSelectOption( "VALUE=\"" + rf.getReferenceString(objRef) + "\"", value ) );
            }
        }

        // A visible height of 10 rows; onchange calls showSelected, which the page itself must
        // define.
        int position = 10;
        attrs        = new StringBuffer("name = \"");
        attrs.append(FOLDER_INPUT_NAME);
        attrs.append("\" size = \"");
        attrs.append(Integer.toString(position));
        attrs.append("\" ");
        attrs.append("onchange=\"showSelected(this)\"");

        pw = getPrintWriter(os, locale);
        pw.println(HtmlUtil.addFormSelect(attrs.toString(), options.toString()));

        if( DEBUG ) {
           System.out.println("DEBUG: department choices ... " +
                               HtmlUtil.addFormSelect(attrs.toString(), options.toString()));
        }
        pw.flush();
    }


    /**
    * Prints the parent folder path of the current context object.
    */
    public void parentFolderPath(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        String value               = "";
        PrintWriter pw             = null;

        pw = getPrintWriter(os, locale);
        if ( getContextObj() != null ) {
           if ( getContextObj() instanceof CabinetBased ) {
              // Prints the location of any cabinet-based context object; other objects, or no
              // object, print nothing.
              value = FolderHelper.getLocation((CabinetBased) getContextObj());
              pw.print(HTMLEncoder.encodeForHTMLContent(value));

              if ( DEBUG ) {
                 System.out.println("DEBUG: parentFolderPath ... " + value);
              }
           }
        }
        pw.flush();
    }

    /**
    * Prints the folder path of the current context object.
    */
    public void currentFolderPath(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        String value               = "";
        PrintWriter pw             = null;
        CabinetBased current;

        pw = getPrintWriter(os, locale);
        if ( getContextObj() != null ) {
           if ( getContextObj() instanceof CabinetBased ) {
              current = (CabinetBased) getContextObj();
              // Unlike parentFolderPath, this prints the path from getFolderPath, and again only
              // for cabinet-based objects.
              value = FolderHelper.getFolderPath(current);
              pw.print(HTMLEncoder.encodeForHTMLContent(value));

              if ( DEBUG ) {
                 System.out.println("DEBUG: currentFolderPath ... " + value);
              }
           }
        }
        pw.flush();
    }

    /**
    * Creates a text name/value pair where the value is the OID of the current
    * context folder.
    */
    public void currentFolderId(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        String value               = "";
        PrintWriter pw             = null;

        pw = getPrintWriter(os, locale);

        if ( getContextObj() != null && getContextObj() instanceof Folder ) {
            Folder current = ( Folder ) getContextObj();
            ReferenceFactory rf = new ReferenceFactory();
            WTReference objRef = rf.getReference((Persistable) current);
            String oid = rf.getReferenceString(objRef);
            // Prints only an attribute fragment, VALUE="<reference>", for the template to place
            // inside an input tag; nothing is printed without a Folder context.
            value = "VALUE=\"" + oid + "\"";
            pw.print( value );

            if ( DEBUG ) {
                System.out.println("DEBUG: currentFolderId ... " + value);
            }
        }
        pw.flush();
    }

    /**
     * This method generates the URL to be executed when a FormButton is
     * clicked on a form.
     */
    public void generateAction(Properties properties, Locale locale, OutputStream os) throws WTException {


        // look up the action class
        String clazz = properties.getProperty("Class", FORM_CLASS);
        // Method names the target method on the class, which defaults to FORM_CLASS.
        String action = properties.getProperty("Method");
        HashMap params = new HashMap();

        String formDefault = "";
        // set folder location
        params.put("Location", (String) contextProperties.getProperty("Location", ""));

        // As elsewhere, lowercase "form" wins over "Form" when passing the form on.
        formDefault = (String) contextProperties.getProperty("Form", "");
        params.put("Form", (String) contextProperties.getProperty("form", formDefault));

        // Location, Form and Class are carried forward from the current context so that the target
        // sees the same form context.
        params.put("Class", (String) contextProperties.getProperty("Class", ""));

        Enumeration e = properties.propertyNames();
        String propertyName = null;
        // Tag parameters are copied after the carried values, so a tag entry such as Form
        // overrides them; Class and Method themselves also appear as URL parameters.
        while (e.hasMoreElements()) {
            propertyName = (String) e.nextElement();
            params.put(propertyName,  (String) properties.getProperty(propertyName, ""));
        }

        // set the object reference if we are in a object context
        if (getContextObj() != null) {
            // The context object's reference string is added as oid last, so it replaces any oid
            // parameter set by the tag.
            String contextOID = new ReferenceFactory().getReferenceString((Persistable) getContextObj());
            if ( DEBUG ) {
               System.out.println("DEBUG: genAction - ContextObj is not null " + contextOID);
            }

            params.put("oid", contextOID);

            if ( DEBUG ) {
               System.out.println("DEBUG: genAction - ContextObj is not null " + params);
            }
        }
        else {
           if ( DEBUG ) {
              System.out.println("DEBUG: genAction - ContextObj IS null qStr -> " + params);
           }
        }

        PrintWriter pw = getPrintWriter(os, locale);
        // The URL is built through the inherited state's URL factory as an authenticated gateway
        // link to clazz.action.
        String s = GatewayServletHelper.buildAuthenticatedHREF(getState().getURLFactory(), clazz, action, params);

        // The URL is encoded for use inside an HTML attribute; the template supplies the
        // surrounding quotes.
        pw.print(HTMLEncoder.encodeURIForHTMLAttribute(s));
        if ( DEBUG ) {
           System.out.println("DEBUG: genAction action url ... " + s.toString());
        }
        pw.flush();
    }


    /**
     * Does nothing; requests for this class go through its static entry points.
     */
    public void handleRequest( HTTPRequest request,
                               HTTPResponse response )
                throws WTException {
    }

    public HTMLTemplate getTemplate( Vector languagePrefs )
    throws WTException {
        // Returns no template; each static method picks and loads its own.
        return null;
    }



    /**
     * Derives the value set method for an enumerated property: "get", the tail of the type's class
     * name taken at '.', then "Set", looked up as a public no-argument method on the type.
     */
    protected Method obtainFromCovertProperty(PropertyDescriptor p) {
        Method m = null;
        Class returnType = p.getPropertyType();

        if (DEBUG) {
           System.out.println("DEBUG: obtainFromConvertProperty -> enter");
        }

        // Only EnumeratedType subclasses are handled; for any other property type null is
        // returned.
        if ( EnumeratedType.class.isAssignableFrom(returnType)) {
            String getterMeth = "get" + WTStringUtilities.tail(returnType.getName(),'.') + "Set";
            try {
               m = returnType.getMethod( getterMeth, null );
               if (m == null) {
                  if (DEBUG) {
                     System.out.println("DEBUG: obtainFromCovertProperty - the getter method is null ...");
                  }
                  return m;
               }
            }
            catch(NoSuchMethodException nsme) {
               // A type without that method yields null after the stack trace is printed, and the
               // descriptor is left unchanged.
               nsme.printStackTrace();
               return m;
            }
            // Caching the method in the descriptor lets later enumeratedTypeMenu calls find it
            // directly under ValueSetMethod.
            p.setValue("ValueSetMethod", m);
        }
        return m;
    }

    /**
    * Display the working location name.
    * @exception WTException If context object is null.
    */
    public void getWorkingLocationName(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        // Both working-location callbacks require a context object, even when they would print
        // nothing.
        if (getContextObj() == null) {
            throw new WTException("getContextObj() returned null in getWorkingLocationName()");
        }

        // folderLocation is set only when a CheckInDocument form replaced the original object with
        // its working copy.
        if ( folderLocation == null ) {
            return;    // not necessary to display...
        }

        // The label is localized for the page locale.
        String value = WTMessage.getLocalizedMessage( RESOURCE,
                                             enterpriseResource.WORKING_LOCATION_NAME,
                                             null, locale );

        PrintWriter pw = getPrintWriter(os, locale);
        pw.println(value);
        pw.flush();
    }

    /**
    * Display the working location value.
    * @exception WTException If context object is null.
    */
    public void getWorkingLocationValue(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        if (getContextObj() == null) {
            throw new WTException("getContextObj() returned null in getWorkingLocationValue()");
        }

        if ( folderLocation == null ) {
            return;    // not necessary to display...
        }

        PrintWriter pw = getPrintWriter(os, locale);
        // Prints the original object's location, encoded, beside the label above.
        pw.println(HTMLEncoder.encodeForHTMLContent(folderLocation));
        pw.flush();
    }

    /**
     * Internationalize the buttonName
     *
     */
    public void getButtonText(Properties properties, Locale locale, OutputStream os)
            throws WTException, IOException {

        String buttonName = null;
        String key;
        Enumeration e = properties.propertyNames();

        // The buttonName parameter is matched without regard to case, and the first match wins.
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            if (key.toUpperCase().equals("BUTTONNAME")) {
                buttonName = (String) properties.getProperty(key);
                break;
            }
        }


        Object args[] = null;

        // A missing buttonName fails the callback with a localized invalid-parameters message.
        if (buttonName == null) {
            String message = WTMessage.getLocalizedMessage( RESOURCE,
                                             enterpriseResource.INVALID_PARAMETERS,
                                             args,
                                             locale );
            throw new WTException(message);
        }

        // retrieve the localized text...
        String buttonText = WTMessage.getLocalizedMessage( RESOURCE,
                                             buttonName.toUpperCase(),
                                             args,
                                             locale );

        // The bundle key is buttonName upper-cased, so a name like "ok" looks up OK. The text is
        // printed as is; only the fallback button name is encoded.
        PrintWriter pw = getPrintWriter(os, locale);
        if (buttonText != null) {
            pw.println(buttonText);
        }
        else
            pw.println(HTMLEncoder.encodeForHTMLContent(buttonName));
    }


    /**
     * If a Context Message is set, it get displayed when the context object
     * and message are set.
     */
    public void contextualMessage(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        try {
            // Reads the property set through the getter, so a set replaced with
            // setContextProperties is used.
            Properties contextProperties = this.getContextProperties();

            if (contextProperties != null) {
                if (contextProperties.containsKey(CONTEXTUAL_MESSAGE)) {
                    String message = (String) contextProperties.getProperty(CONTEXTUAL_MESSAGE);
                    // The message is encoded before being wrapped in a table row heading with a
                    // rule.
                    message = HTMLEncoder.encodeForHTMLContent(message);

                    PrintWriter pw = getPrintWriter(os, locale);
                    pw.println("<TR><TD><H2>" + message + "</H2><HR></TD></TR>");
                    pw.flush();
                }
            }
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    /**
     * Prints the quoted URL of a FormProcessor method; the "method" parameter
     * names the method and all other parameters are passed on the URL.
     */
    public void getFormProcessorURL(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        try {
            PrintWriter pw = getPrintWriter(os, locale);
            Enumeration e = properties.propertyNames();
            String key;

            HashMap props                 = new HashMap();
            String          classNm         = null;
            String          methodNm        = null;

            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                // "method" (exact case) names the target method and is left out of the URL
                // parameters; every other tag parameter is passed on.
                if (key.equals("method")) {
                    methodNm = (String) properties.getProperty(key);
                    continue;
                }

                props.put(key,  (String) properties.getProperty(key));
            }

            // The target class is always FORM_CLASS, unlike generateAction, which takes a Class
            // parameter.
            classNm       = FORM_CLASS;

            String buildURL =  GatewayServletHelper.buildAuthenticatedHREF(getState().getURLFactory(), classNm, methodNm, props);
            String s = HTMLEncoder.encodeURIForHTMLAttribute(buildURL);
            // The encoded URL is printed with its own quotes, so the template writes the attribute
            // name and this callback directly.
            pw.print( "\"" + s + "\"" );
            pw.flush();
        }
        catch (Exception  e ) {
            throw new WTException(e);
        }
    }

    /**
     * Prints the quoted URL of the URLProcessor template action, passing all
     * parameters on the URL.
     */
    public void getTemplateProcessorURL(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        try {
            PrintWriter pw = getPrintWriter(os, locale);

            HashMap props                 = new HashMap();
            String  classNm         = null;
            String  methodNm        = null;

            if (properties != null) {
               // Every tag parameter is passed unchanged to the URL processor's template action.
               props.putAll(properties);
            }

            // The target is URLProcessor.URLTemplateAction, so this link renders a template
            // instead of running a form action.
            classNm       = URLProcessor.class.getName();
            methodNm      = "URLTemplateAction";

            String buildURL = GatewayServletHelper.buildAuthenticatedHREF(getState().getURLFactory(), classNm, methodNm, props);
            String s = HTMLEncoder.encodeURIForHTMLAttribute(buildURL);
            pw.print( "\"" + s + "\"" );
            pw.flush();
        }
        catch (Exception  e ) {
            throw new WTException(e);
        }
    }

    /**
     * Displays the action table for the context object (IE or DS).
     */
    public void displayActionTable(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        Hashtable table = null;

        PrintWriter pw = null;
        String returnValue = "";
        String modifiedVal = "";

        try {
           // Any failure here, including a context object that is not a FederatedService, is
           // swallowed; a trace is printed only under DEBUG.
           FederatedService obj = (FederatedService) getContextObj();
           if (obj != null ) {
               table = obj.getActionTable();
           }

           if (table != null) {
              pw = getPrintWriter(os, locale);

              Enumeration localeKeys;

              String key;
              String value;
              localeKeys = table.keys();

              while ( localeKeys.hasMoreElements() ) {
                 key = (String) localeKeys.nextElement();

                 // word wrap key and get value...
                 modifiedVal  = HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"", wrapText(key, "?&{}.", 30));
                 value        = (String) table.get(key);
                 modifiedVal += HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"", wrapText(value, "?&{}.", 30));

                 // One row per entry, in the Hashtable's key order, which is not defined.
                 returnValue += HtmlUtil.addTableRow( null, modifiedVal );

              }

              pw.println(returnValue);
              pw.flush();
           }

        }
        catch ( Exception ex ) {
           if ( DEBUG ) {
              System.out.println("displayActionTable() - exception caught");
              ex.printStackTrace();
           }
        }
    }


    /**
     * Displays the system type for an IE or DS.
     */
    public void displayIESystemType(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        PrintWriter pw = null;

        try {
           Object obj = getContextObj();

           String systemType = null;
           String translationTableRef;
           QueryResult qr = null;
           Properties ps = new Properties();
           // PLAIN_TEXT_ONLY is passed to objectPropertyValueString for the property reads below.
           ps.put("PLAIN_TEXT_ONLY", "true");

           if ((obj != null)&&(obj instanceof Persistable)) {
              if (( obj instanceof FederatedInfoEngineService )) {
                 // For an info engine service, the type comes from its translation table, found by
                 // the table name the service stores.
                 translationTableRef = objectPropertyValueString("translationTableName", ps, locale);

                 QuerySpec qs = new QuerySpec(InfoEngineTranslationTable.class);
                 qs.appendSearchCondition(new SearchCondition(InfoEngineTranslationTable.class,
                        "tableName", "=", translationTableRef));

                 qr = PersistenceHelper.manager.find(qs);

                 // The type is used only when exactly one table has that name.
                 if (qr.size() == 1) {
                    InfoEngineTranslationTable iet = (InfoEngineTranslationTable) qr.nextElement();
                    systemType =  iet.getTableType();
                 }
              }
              else if (obj instanceof InfoEngineTranslationTable) {
                 // A translation table's own tableType is printed directly.
                 systemType = objectPropertyValueString("tableType", ps, locale);
              }
           }

           if ((systemType != null) && (!(systemType.equals("")))) {
               pw = getPrintWriter(os, locale);
               pw.println(HTMLEncoder.encodeForHTMLContent(systemType));
               pw.flush();
           }
        }
        catch ( Exception ex ) {
           if ( DEBUG ) {
              System.out.println("displayIESystemType() - exception caught");
              ex.printStackTrace();
           }
        }
    }


    /**
     * Displays the system type OPTION tag for an IE.
     */
    public void displayIESystemTypeOptions(Properties properties, Locale locale, OutputStream os)
            throws WTException,
                   InvocationTargetException,
                   IllegalAccessException,
                   ClassNotFoundException,
                   InstantiationException {

        PrintWriter pw = null;
        String returnValue = "";

        try {
           Properties contextProperties = this.getContextProperties();

           String systemType = null;
           String translationTableRef;
           QueryResult qr = null;
           Properties ps = new Properties();
           ps.put("PLAIN_TEXT_ONLY", "true");

           // The resolved type is cached in contextProperties under systemType, so later callbacks
           // in the same render, such as listIETranslationTables, read it there.
           if (!contextProperties.containsKey("systemType")) {
              Object obj = getContextObj();

              if ((obj != null)&&(obj instanceof Persistable)) {
                 if (( obj instanceof FederatedInfoEngineService )) {
                    translationTableRef = objectPropertyValueString("translationTableName", ps, locale);

                    QuerySpec qs = new QuerySpec(InfoEngineTranslationTable.class);
                    qs.appendSearchCondition(new SearchCondition(InfoEngineTranslationTable.class,
                           "tableName", "=", translationTableRef));

                    qr = PersistenceHelper.manager.find(qs);

                    if (qr.size() == 1) {
                       InfoEngineTranslationTable iet = (InfoEngineTranslationTable) qr.nextElement();
                       systemType =  iet.getTableType();
                       // Only the service lookup writes the cache; a type read from a translation
                       // table is not stored.
                       contextProperties.put("systemType", systemType);
                    }
                 }
                 else if (obj instanceof InfoEngineTranslationTable) {
                    systemType = objectPropertyValueString("tableType", ps, locale);
                 }
              }
           }
           else {
              systemType = (String) contextProperties.getProperty("systemType");
           }

           // The only output is a blank SELECTED option when no type is known; with a known type,
           // an empty string is printed and the template's own options stand.
           if ((systemType == null) || (systemType.equals(""))) {
               returnValue = HtmlUtil.addFormSelectOption("VALUE=\"\" SELECTED", "");

           }

           pw = getPrintWriter(os, locale);
           pw.print(returnValue);
           pw.flush();
        }
        catch ( Exception ex ) {
           if ( DEBUG ) {
              System.out.println("displayIESystemTypeOptions() - exception caught");
              ex.printStackTrace();
           }
        }
    }


    /**
     * Displays Intervals.
     */
    public void displayInterval(Properties properties, Locale locale, OutputStream os)
            throws WTException {



        PrintWriter pw = null;
        String returnValue = null;

        String propertyName  =  (String) properties.getProperty("propertyName");
        Object obj           = getContextObj();

        try {
           if ((propertyName != null)
               &&(obj != null)
               &&(obj instanceof Persistable)) {

               Properties ps = new Properties();
               ps.put("PLAIN_TEXT_ONLY", "true");

               returnValue = objectPropertyValueString(propertyName, ps, locale);
           }

           // A missing property or an empty value prints nothing.
           if ((returnValue == null) || (returnValue.length() <= 0))
                   return;

           // Calculate the number of minutes..
           long interval = Long.parseLong(returnValue);

           // Stored values are milliseconds and are shown as whole minutes. 0 and -1 pass through
           // unchanged; for example 90000 prints 1.
           if ((interval != 0) && (interval != -1)) {
               interval = (interval/(1000*60));
           }

           returnValue = Long.toString(interval);

           pw = getPrintWriter(os, locale);
           pw.print(returnValue);
           pw.flush();
        }
        catch ( Exception ex ) {
           // A value that is not a number surfaces as a WTException wrapping
           // NumberFormatException.
           throw new WTException(ex);
        }
    }


    /**
     * Displays the selected attribute in the OPTION tag of SELECT's when modifying the
     * various objects.
     */
    public void displayOption(Properties properties, Locale locale, OutputStream os)
            throws WTException {



        PrintWriter pw = null;

        try {
           String propertyName  =  (String) properties.getProperty("propertyName");
           // The tag's propertyValue is attribute-encoded once and used both for the comparison
           // and for the printed option.
           String propertyValue =  HTMLEncoder.encodeForHTMLAttribute(properties.getProperty("propertyValue"));
           Object obj           = getContextObj();


           // Options are printed only for directory or info engine services and their translation
           // tables; other contexts print nothing.
           if ((obj != null)&&
               ( (obj instanceof FederatedDirectoryService) ||
                 (obj instanceof DirectoryTranslationTable) ||
                 (obj instanceof FederatedInfoEngineService) ||
                 (obj instanceof InfoEngineTranslationTable))) {

                pw = getPrintWriter(os, locale);

                Properties ps = new Properties();
                ps.put("PLAIN_TEXT_ONLY", "true");

                if (propertyValue.equals(objectPropertyValueString(propertyName,
                                                                     ps,
                                                                     locale))) {
                    // The option is SELECTED when the object's plain-text property equals the
                    // encoded tag value; the closing tag and label come from the template.
                    pw.println("<OPTION value=\"" + propertyValue + "\" SELECTED>");
                }
                else {
                    pw.println("<OPTION value=\"" + propertyValue + "\">");
                }
                pw.flush();

            }
        }
        catch ( Exception ex ) {
           if ( DEBUG ) {
              System.out.println( "displayOption() - exception caught" );
              ex.printStackTrace();
           }
        }
    }

    /**
     * Generate an html output for the ActionTable for either Directory Services
     * or Info Engines.  "emptyRows" specifies the number of additional blank rows
     * that should be put in the table to allow for future additions.
     */
    public void generateActionTable(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        String[][] actionTable = null;
        int arraySize          = 0;
        int arrayIndex         = 0;
        String returnValue     = "";
        String modifiedVal     = "";
        String tempName;
        String tempUrl;
        PrintWriter pw         = null;


        try {
           Properties cp = this.getContextProperties();

           // First see if we got passed the info by parameters.
           if ((cp != null) && (cp.containsKey("actionName0"))) {
              // We first must determine the size of the array.
              while(true) {
                 // Counts consecutive actionNameN keys from 0. For example, actionName0,
                 // actionName1 and actionName3 give a size of 2, and the rows after the gap are
                 // dropped.
                 tempName = "actionName" + Integer.toString(arraySize);
                 if (cp.containsKey(tempName)) {
                    arraySize++;
                 }
                 else {
                     break;
                 }
              }

              actionTable = new String[arraySize][2];

              for (int i=0; i<arraySize; i++) {
                 actionTable[i][0] = cp.getProperty("actionName" + Integer.toString(i));
                 // Submitted rows are used first, which keeps the user's edits when the form is
                 // shown again.
                 actionTable[i][1] = cp.getProperty("actionURLTemplate" + Integer.toString(i));
              }
           }
           else { // We are replacing existing values.
              // Otherwise the rows are loaded from the context service's action table, in
              // Hashtable key order.
              FederatedService fs = (FederatedService) getContextObj();

              if (fs != null) {
                 Hashtable table = null;
                 table = fs.getActionTable();

                 if ((table != null) && (table.size() > 0)) {
                    Enumeration e;
                    String key, value;
                    arraySize = table.size();
                    actionTable = new String[arraySize][2];
                    for (e = table.keys(); e.hasMoreElements(); ) {
                       key = (String) e.nextElement();
                       actionTable[arrayIndex][0] = key;
                       actionTable[arrayIndex][1] = (String)table.get(key);
                       arrayIndex++;
                    }
                 }
              }
           }

           pw = getPrintWriter(os, locale);

           for (int i=0; i<arraySize; i++) {
              // Input names are actionNameI and actionURLTemplateI, the same names the first
              // branch reads back on the next display.
              tempName   = HtmlUtil.addFormInput("NAME=\"actionName" + Integer.toString(i) +
                                                 "\" VALUE=\"" +
                                                 HTMLEncoder.encodeForHTMLAttribute(String.valueOf(actionTable[i][0])) +
                                                 "\" SIZE=\"30\"", "");
              modifiedVal = HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"",  tempName);
              tempUrl     = HtmlUtil.addFormInput("NAME=\"actionURLTemplate" +
                                                  Integer.toString(i) + "\" VALUE=\"" +
                                                  HTMLEncoder.encodeForHTMLAttribute(String.valueOf(actionTable[i][1])) +
                                                  "\" SIZE=\"30\"", "");
              modifiedVal += HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"",  tempUrl);
              returnValue += HtmlUtil.addTableRow( null, modifiedVal);
          }

          int numExtraRows = 0;
          // emptyRows adds blank rows numbered on from the filled ones: 2 filled rows and
          // emptyRows=3 give indexes 2, 3 and 4. A value that is not a number is swallowed by the
          // catch and nothing is printed.
          String numExtraRowsStr = properties.getProperty("emptyRows");

          if ((numExtraRowsStr != null) && (!(numExtraRowsStr.equals("")))) {
              numExtraRows = Integer.parseInt(numExtraRowsStr);
          }

          arrayIndex = arraySize;
          for (int i=arrayIndex; i<(arrayIndex + numExtraRows); i++) {
              tempName = HtmlUtil.addFormInput("NAME=\"actionName" +
                                               Integer.toString(i) + "\" VALUE=\"\" SIZE=\"30\"", "");
              modifiedVal = HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"",  tempName);
              tempUrl = HtmlUtil.addFormInput("NAME=\"actionURLTemplate" +
                                              Integer.toString(i) + "\" VALUE=\"\" SIZE=\"30\"", "");
              modifiedVal += HtmlUtil.addTableEntry("BGCOLOR=\"E3E3CF\"",  tempUrl);
              returnValue += HtmlUtil.addTableRow( null, modifiedVal );
          }
          pw.println(returnValue);
          pw.flush();

        }
        catch ( Exception ex ) {
           if ( DEBUG ) {
              System.out.println("generateActionTable() - exception caught");
              ex.printStackTrace();
           }
        }
    }

    /**
    * Parse the serviceURL in a serivce object and extract the host name or port.
    */
    public void parseServiceURL( Properties properties,
                                 Locale     locale,
                                 OutputStream os )
            throws WTException,
                   InvocationTargetException,
                   IllegalAccessException,
                   ClassNotFoundException,
                   InstantiationException {


        String returnValue  = null;
        String propertyName = properties.getProperty("propertyName");


        // A value already in the context properties under propertyName is printed encoded and
        // returned early, which covers a form being shown again.
        String contextObj = HTMLEncoder.encodeForHTMLContent( getContextProperties().getProperty( propertyName ));

        if ( contextObj != null ) {
            PrintWriter pw = getPrintWriter( os, locale );
            pw.print( contextObj );
            pw.flush();
            return;
        }

        Object obj = getContextObj();

        if ( obj != null && obj instanceof Persistable ) {
            Properties ps = new Properties();
            ps.put( "PLAIN_TEXT_ONLY", "true" );
            // Otherwise the persistable context object's serviceURL is parsed.
            contextObj = objectPropertyValueString( "serviceURL", ps, locale );
        }

        if ( contextObj != null && contextObj.length() > 0 ) {
            String  serviceURL  = contextObj;
            String  hostURL = null;
            int     index           = 0;
            int     startIndex      = 0;

            if ( propertyName.equals( "hostName" )) {
                index = serviceURL.indexOf( "://" );

                if ( index != -1 ) {
                    index += 3;
                    startIndex = serviceURL.indexOf( '/', index );

                    if ( startIndex == -1 ) {
                        hostURL = serviceURL.substring( index );
                    }
                    else {
                        hostURL = serviceURL.substring( index, startIndex );
                    }

                    index = hostURL.indexOf( ':' );

                    if ( index == -1 ) {
                        returnValue = hostURL;
                    }
                    else {
                        returnValue = hostURL.substring( 0, index );
                    }
                }
            }
            else if ( propertyName.equals( "port" )) {
                // port takes the text after ':' in that same span, giving P, and prints nothing
                // when no ':' is present.
                index = serviceURL.indexOf( "://" );

                if ( index != -1 ) {
                    index += 3;
                    startIndex = serviceURL.indexOf( '/', index );

                    if ( startIndex == -1 ) {
                        hostURL = serviceURL.substring( index );
                    }
                    else {
                        hostURL = serviceURL.substring( index, startIndex );
                    }

                    index = hostURL.indexOf( ':' );

                    if ( index == -1 ) {
                        returnValue = null;
                    }
                    else {
                        returnValue = hostURL.substring( index+1 );
                    }
                }
            }

            // Other property names, or a URL without "://", print nothing.
            if (returnValue != null) {
                 PrintWriter pw = this.getPrintWriter(os, locale);
                 pw.print(HTMLEncoder.encodeForHTMLContent(returnValue));
                 pw.flush();
            }
        }
    }


    /**
     * Creates an HTML object action link.
     */
    public void serviceLink(Properties properties, Locale locale, OutputStream os)
            throws WTException{

        // A call without properties is rejected with a NOT_SPECIFIED message naming the class
        // parameter.
        if (properties == null) {
           Object[] args = new Object[1];
           args[0] = "serviceLink class";
           throw new WTException(null,
                                  RESOURCE,
                                  enterpriseResource.NOT_SPECIFIED,
                                  args);
        }

        String clazz = properties.getProperty("class");
        String label = properties.getProperty("label");

        // Without both class and label nothing is printed.
        if ((clazz == null) || (label == null)) {
            return;
        }

        try {
           QuerySpec querySpecObj = null;

           // For directory and info engine services the link depends on whether any translation
           // table of the matching kind exists.
           if (clazz.equals(FederatedDirectoryService.class.getName())) {
                querySpecObj = new QuerySpec(DirectoryTranslationTable.class);
           }
           else if (clazz.equals(FederatedInfoEngineService.class.getName())) {
                querySpecObj = new QuerySpec(InfoEngineTranslationTable.class);
           }
           else {
                // Other classes get the inherited objectActionLink unconditionally.
                objectActionLink(properties, locale, os);
                return;
           }

           QueryResult qResult = PersistenceHelper.manager.find(querySpecObj);

           // With no translation tables, the label is printed as encoded plain text instead of a
           // link, since a service cannot be defined without one.
           if (qResult.size()==0) {
                PrintWriter pw = this.getPrintWriter(os, locale);
                pw.println((String)HTMLEncoder.encodeForHTMLContent(label));
                pw.flush();
           }
           else
                objectActionLink(properties, locale, os);
        }
        catch(Exception e) {
            throw new WTException(e);
        }
    }


    /** Word Wrap the text so that it fits and appears reasonably
     *  on an HTML page.
     */
    public String wrapText(String value, String delim, int lineLen) {
        // Splits on delim, keeping the delimiters as tokens, and groups tokens into lines shorter
        // than lineLen joined by <BR>. For example "aaaa.bbbb" with "." and 6 becomes
        // "aaaa.<BR>bbbb".
        String holder   = "";
        String newValue = "";
        String temp;

        StringTokenizer st = new StringTokenizer(value, delim, true);
        while(st.hasMoreTokens()) {
            temp = st.nextToken();
            // A token joins the current line only while the combined length stays under lineLen;
            // otherwise the current line is flushed.
            if ((temp.length() + holder.length()) < lineLen) {
                holder += temp;
            }
            else {
               // If we have already stored something in newValue, then
               // we need to add an HTML line break.
               if (newValue.length() > 0)
                  newValue += "<BR>";

               // A token longer than lineLen is emitted whole on its own line, never split, and
               // the buffer empties after it.
               if (temp.length() > lineLen) {
                   if (holder.length() == 0) {
                       newValue += temp;
                   }
                   else {
                       newValue += holder + "<BR>" + temp;
                       holder = "";
                   }
               }
               else {
                   // Otherwise the buffered line is emitted and the token starts the next one.
                   newValue += holder;
                   holder = temp;
               }
            }
       }
       // wrap up any values left in the handshaking buffer.
       if (newValue.length() == 0)
                    return holder;

       // Leftover buffered text becomes the last line; input that fits on one line comes back
       // unchanged, without any <BR>.
       if (holder.length() > 0)  {
           newValue += "<BR>" + holder;

       }

       return newValue;
    }


    /**
     * Generate HTML select options for existing Directory Services.
     */
    public void listDirectoryServices(Properties properties, Locale locale, OutputStream os)
            throws WTException {

        String returnValue = "";

        try {
           QuerySpec              querySpecObj = new QuerySpec(FederatedDirectoryService.class);

           QueryResult qr = PersistenceHelper.manager.find(querySpecObj);

           // With no services, a single empty option labelled with the non-breaking spaces of
           // NULL_OPTION is printed.
           if (qr.size() == 0) {
              returnValue = HtmlUtil.addFormSelectOption("VALUE=\"\"", NULL_OPTION);
           } else  {
               FederatedDirectoryService dir;
               String displayValue;
               String key;
               while (qr.hasMoreElements()) {
                  dir = (FederatedDirectoryService) qr.nextElement();
                  displayValue = (String) dir.getServiceName();
                  ReferenceFactory rf = new ReferenceFactory();
                  WTReference objRef = rf.getReference((Persistable) dir);
                  // Options submit the service's reference string and display its service name.
                  key = rf.getReferenceString(objRef);
                  returnValue += HtmlUtil.addFormSelectOption( "VALUE=\"" + key + "\"",
                                                                displayValue);
              }
           }

           PrintWriter pw = this.getPrintWriter( os, locale );
           pw.println( returnValue );
           pw.flush();
        }
        catch ( Exception ex ) {
           throw new WTException( ex );
        }
    }

   /**
    * Generate HTML select options for Info Engines.
    */
   public void listInfoEngineServices(Properties properties, Locale locale, OutputStream os)
           throws WTException {

       String returnValue = "";

       try {
           QuerySpec              querySpecObj = new QuerySpec(FederatedInfoEngineService.class);
           QueryResult qr = PersistenceHelper.manager.find(querySpecObj);

           if (qr.size() == 0) {
              // Same layout as listDirectoryServices: a placeholder when none exist, otherwise
              // reference-string values labelled by service name.
              returnValue = HtmlUtil.addFormSelectOption("VALUE=\"\"", NULL_OPTION);
           } else  {
               FederatedInfoEngineService ie;
               String displayValue;
               String key;
               while (qr.hasMoreElements()) {
                  ie = (FederatedInfoEngineService) qr.nextElement();
                  displayValue = (String) ie.getServiceName();
                  ReferenceFactory rf = new ReferenceFactory();
                  WTReference objRef = rf.getReference((Persistable) ie);
                  key = rf.getReferenceString(objRef);
                  returnValue += HtmlUtil.addFormSelectOption("VALUE=\"" + key + "\"",
                                                                displayValue);
              }
           }

           PrintWriter pw = this.getPrintWriter(os, locale);
           pw.println(returnValue);
           pw.flush();

       }
       catch(Exception e) {
           throw new WTException(e);
       }
   }

   public void dirTranslations(Properties properties, Locale locale, OutputStream os)
           throws WTException {

       try {
           QuerySpec              querySpecObj = new QuerySpec(DirectoryTranslationTable.class);

           QueryResult qResult = PersistenceHelper.manager.find(querySpecObj);

           PrintWriter pw;
           pw = getPrintWriter(os, locale);

           // Prints TRUE when at least one directory translation table exists and FALSE otherwise.
           if (qResult.size() == 0) {
               pw.println("FALSE");
           }
           else {
               pw.println("TRUE");
           }
           pw.flush();
       }
       catch(Exception e) {
           throw new WTException(e);
       }
   }

   public void listDirTranslationTables(Properties properties, Locale locale, OutputStream os)
           throws WTException {

       String displayValue;
       String modifyMode = "";
       String currentValue = "";

       try {
           if (properties == null) {
               modifyMode = "ListAll";
           }
           else {
               // mode defaults to ListAll; only "createservice", in any case, adds the blank first
               // option.
               modifyMode = properties.getProperty("mode", "ListAll");
           }

           // When editing a directory service, its current table name decides which option is
           // preselected.
           if ((getContextObj() != null) && (getContextObj() instanceof FederatedDirectoryService)) {
               Properties ps = new Properties();
               ps.put("PLAIN_TEXT_ONLY", "true");


                currentValue = objectPropertyValueString("translationTableName",
                                                         ps,
                                                         locale);
           }

           String returnValue = "";

           if (((String)modifyMode.toLowerCase()).equals("createservice")) {
                returnValue = HtmlUtil.addFormSelectOption("VALUE=\"\"", NULL_OPTION);
           }
           else {
                returnValue = "";
           }

           QuerySpec              querySpecObj = new QuerySpec(DirectoryTranslationTable.class);
           QueryResult            qResult      = PersistenceHelper.manager.find(querySpecObj);

           String           key;
           DirectoryTranslationTable object;
           while (qResult.hasMoreElements()) {
              object = (DirectoryTranslationTable) qResult.nextElement();
              displayValue = (String) object.getTableName();
              ReferenceFactory rf = new ReferenceFactory();
              WTReference objRef = rf.getReference((Persistable) object);
              key = rf.getReferenceString(objRef);
              // Selection is matched by table name, so tables that share the name are all marked
              // SELECTED.
              if (displayValue.equals(currentValue)) {
                  returnValue += HtmlUtil.addFormSelectOption("VALUE=\"" + key + "\" SELECTED",
                                                              displayValue);
              }
              else {
                  returnValue += HtmlUtil.addFormSelectOption("VALUE=\"" + key + "\"",
                                                              displayValue);
              }
          }

          PrintWriter pw;
          pw = getPrintWriter(os, locale);

          pw.println(returnValue);
          pw.flush();

          }
          catch(Exception e) {
              throw new WTException(e);
          }
  }

   public void IETranslations(Properties properties, Locale locale, OutputStream os)
           throws WTException {

       try {
           QuerySpec              querySpecObj = new QuerySpec(InfoEngineTranslationTable.class);

           QueryResult qResult = PersistenceHelper.manager.find(querySpecObj);

           PrintWriter pw;
           pw = getPrintWriter(os, locale);

           // Prints TRUE when at least one info engine translation table exists and FALSE
           // otherwise.
           if (qResult.size() == 0) {
               pw.println("FALSE");
           }
           else {
               pw.println("TRUE");
           }
           pw.flush();


       }
       catch(Exception e) {
           throw new WTException(e);
       }
   }
   public void listIETranslationTables(Properties properties, Locale locale, OutputStream os)
           throws WTException {

          String returnValue = "";
          String displayValue;
          String currentValue = "";

          try {
              Properties cp = getContextProperties();
              QuerySpec  querySpecObj = new QuerySpec(InfoEngineTranslationTable.class);

              // Only when the context Class is FederatedInfoEngineService are the tables filtered
              // by the systemType context property and a blank option added; for other classes
              // every table is listed and none is preselected.
              if (( cp.containsKey(CONTEXTUAL_CLASS)) &&
                   (((String)cp.getProperty(CONTEXTUAL_CLASS)).equals("wt.federation.FederatedInfoEngineService"))) {

                  String systemType = (String) cp.getProperty("systemType");
                  SearchCondition searchCond = new SearchCondition(InfoEngineTranslationTable.class,
                                                                   "tableType",
                                                                   "=",
                                                                   systemType);
                  querySpecObj.appendSearchCondition(searchCond);
                  returnValue = HtmlUtil.addFormSelectOption("VALUE=\"\"", NULL_OPTION);

                  // Check to see if this is a "redisplay".
                  if (!((String)cp.getProperty("redisplay","")).equals("TRUE")) {
                      if ((getContextObj() != null) && (getContextObj() instanceof FederatedInfoEngineService)) {

                          Properties ps = new Properties();
                          ps.put("PLAIN_TEXT_ONLY", "true");

                          currentValue = objectPropertyValueString("translationTableName",
                                                                   ps,
                                                                   locale);
                      }
                  }
              }
              QueryResult qResult = PersistenceHelper.manager.find(querySpecObj);


              InfoEngineTranslationTable object;
              String key;
              while (qResult.hasMoreElements()) {
                 object = (InfoEngineTranslationTable) qResult.nextElement();
                 displayValue = (String) object.getTableName();
                 ReferenceFactory rf = new ReferenceFactory();
                 WTReference objRef = rf.getReference((Persistable) object);
                 key = rf.getReferenceString(objRef);
                 // Options submit the table's reference string and display its name, with
                 // selection matched on the name.
                 if (displayValue.equals(currentValue)) {
                     returnValue += HtmlUtil.addFormSelectOption( "VALUE=\"" + key + "\" SELECTED",
                                                                   displayValue);
                 }
                 else {
                     returnValue += HtmlUtil.addFormSelectOption( "VALUE=\"" + key + "\"",
                                                                   displayValue);
                 }
             }

            PrintWriter pw;
            pw = getPrintWriter(os, locale);

            pw.println(returnValue);
            pw.flush();
         }
         catch(Exception e) {
            throw new WTException(e);
       }
    }

    // Escapes double quotes and angle brackets for use in HTML.
    private String encodeHTMLString( String s ) {
        // Tokenizes on the three characters while keeping them, so each is replaced in place; for
        // example a<"b" becomes a&lt;&quot;b&quot;.
        StringBuffer buf = new StringBuffer();
        StringTokenizer st = new StringTokenizer(s, "\"<>", true);
        String token ;
        while ( st.hasMoreTokens() ) {
            token   = st.nextToken();
            if ( token.equals("\"") ) {
                buf.append("&quot;");
            }
            else if ( token.equals("<") ) {
                buf.append("&lt;");
            }
            else if ( token.equals(">") ) {
                buf.append("&gt;");
            }
            else {
                buf.append(token);
            }
        }
        return buf.toString();
    }


    /**
     * Prints out either a text field or a field that displays a label stating that the organization
     * is AutoNumber controlled.  The property name is specified in the properties HashTable and
     * defaults to "Number" if not specified.
     */
    public void orgDependentField( Properties properties, Locale locale, OutputStream os )
        throws WTException
    {
        // Null properties are treated as empty, so propertyName defaults to Number.
        if (properties == null)
            properties = new Properties();

        String propertyName = properties.getProperty( "propertyName", "Number" );
        // WTDocument is the fallback when there is neither a context object nor a context class
        // name.
        Class persistentClass = WTDocument.class ;

        if ( getContextObj() != null ) {
            persistentClass = getContextObj().getClass();
        }
        else if ( getContextClass() != null) {
            try
            {
                // The context class name must be loadable; ClassNotFoundException is wrapped in a
                // WTException.
                persistentClass  = Class.forName ( getContextClass() );
            }
            catch ( ClassNotFoundException cnf )
            {
                throw new WTException(cnf);
            }
        }

        // A context object must implement OrganizationOwned; its organization takes part in the
        // auto-number decision, and with no object the organization is null.
        WTOrganization organization = getContextObj() == null ? null : ( (OrganizationOwned)getContextObj() ).getOrganization();
        PrintWriter pw = getPrintWriter(os, locale);

        // Auto-numbered classes get a hidden field and an explanation instead of an editable text
        // field.
        if ( EnterpriseHelper.isAutoNumber( persistentClass, organization ) )
        {
            // AutoNumber generated.
            // Reset this property so no one can pass in bad Number values.
            String value = getFormData().getProperty( propertyName, "" ).trim();
            // A submitted number is cleared in the form data as well, so later reads of this field
            // see an empty value.
            if ( value.length() > 0 ) {
                value = "";
                getFormData().setProperty( propertyName, value );
            }
            pw.print( disabledField( propertyName, value, properties, locale ) );
        }
        else
        {
            // User generated
            String  value = getFormData().getProperty( propertyName, "" ).trim();
            // Otherwise an editable field prefilled with the trimmed submitted value is printed.
            pw.print( textField( propertyName, value, properties, locale ) );
        }
        pw.flush();
    }

    /**
    * Returns the String for a disabled (hidden) field
    * @exception WTException
    */

    private String disabledField( String name, String value, Properties properties, Locale locale )
    throws WTException
    {
        // Builds the hidden input followed by the localized explanation text.
        StringBuffer buffer = new StringBuffer();

        // text field that displays value
        HTMLTextInputComponent tic = new HTMLTextInputComponent();
        // The component is initialized with no context before its tag values are set.
        tic.init( null, null, null, null, null );

        // Now add in the name and value pairs of this tag
        tic.setTagValue( "NAME", name );
        // HIDDEN keeps the cleared value in the submission without letting the user edit it.
        tic.setTagValue( "TYPE", "HIDDEN" );

        buffer.append( tic.show(value,null,new ByteArrayOutputStream( 4096), null ));

        // display a text string that shows user why they can not edit the field.
        buffer.append(WTMessage.getLocalizedMessage(
                properties.getProperty(RESOURCECLASS_PARAMETER, RESOURCE),
                properties.getProperty(RESOURCEKEY_PARAMETER, ""), null, locale) );
        // The explanation comes from the resourceClass and resourceKey tag parameters, with
        // RESOURCE and an empty key as the fallbacks.
        return buffer.toString();
    }

    /**
    * Returns the String for an HTMLTextInputComponent
    * @exception WTException
    */

    private String textField( String name, String value, Properties properties, Locale locale )
    throws WTException
    {
        // text field that displays value
        HTMLTextInputComponent tic = new HTMLTextInputComponent();
        // Initialized the same way as disabledField, but visible and editable.
        tic.init( null, null, null, null, null );

        // Now add in the name and value pairs of this tag
        tic.setTagValue( "NAME", name );
        // The field is fixed at 50 characters wide; the value shown is the one passed in.
        tic.setTagValue( "SIZE", "50" );

        return tic.show(value,null,new ByteArrayOutputStream( 4096), null );
    }

}
