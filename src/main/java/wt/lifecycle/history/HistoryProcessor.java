package wt.lifecycle.history;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.httpgw.URLFactory;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.lifecycleResource;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Template processor that renders the life cycle history of an object.
 */

public class HistoryProcessor extends BasicTemplateProcessor {
	private static String CLASSNAME = HistoryProcessor.class.getName () ;
	
	private static String METHODNAME = "buildLifeCycleHistory" ; 
	
    private static String MAIN_HTML_TEMPLATE = "templates/lifecycle/History" ;
	private static String ROW_HTML_TEMPLATE = "templates/lifecycle/HistoryRow" ;
	private static String CRITERION_ROW_HTML_TEMPLATE = "templates/lifecycle/HistoryCriterionRow" ;
	private static String SIGNATURE_ROW_HTML_TEMPLATE = "templates/lifecycle/HistorySignatureRow" ;
	private static String LIFECYCLE_VERBOSE_FLAG = "wt.lifecycle.verbose" ;

    static private final String RESOURCE = "wt.lifecycle.lifecycleResource";

	private static String URLCLASSNAME = "wt.enterprise.URLProcessor" ;
	private static String URLMETHODNAME = "URLTemplateAction" ;

	private static final Logger logger = LogR.getLogger(CLASSNAME) ;
	/**
	 * This field holds the object set by the constructor or by initialize for this instance.
	 */
	private LifeCycleManaged myObject ;
	private static final boolean VERBOSE ;
    private static final int PAGE_EXPIRATION;

	static 
    {
        try
        {
            WTProperties wtProperties = WTProperties.getLocalProperties();
            VERBOSE = wtProperties.getProperty( LIFECYCLE_VERBOSE_FLAG , false);
            // The value is in milliseconds. The default of 0 means no expires header is sent;
            // 60000 would set expiry one minute after the response.
            PAGE_EXPIRATION = wtProperties.getProperty("wt.enterprise.historyResults",0) ; 
            if ( VERBOSE )
            {
                if (!logger.isDebugEnabled())
	                logger.setLevel (Level.DEBUG) ;
	        }
        }
        catch (Throwable e)
        {
	        logger.error (WTMessage.getLocalizedMessage (RESOURCE, lifecycleResource.PROPERTIES_NOT_READ, null), e) ;
            throw new ExceptionInInitializerError(e) ;
		}
	}

    
	/**
	 * Builds an authenticated URL to the life cycle history page of the
	 * given object
	 */
	static public String buildHistoryUrl(LifeCycleManaged objectToshow)
			throws WTException {
		Properties myProperties = new Properties();
		HashMap params = new HashMap();
		params.put("action", "lchistory");
		params.put("oid", new ReferenceFactory().getReferenceString(objectToshow));
        URLFactory urlFactory = null ;
        // On the method server, a URLFactory stored in the method context is reused. Otherwise, or
        // if none is stored, a new default factory is used.
        if (RemoteMethodServer.ServerFlag)
            urlFactory = (URLFactory)MethodContext.getContext().get("URLFactory") ;
        if (urlFactory == null)
          urlFactory = new URLFactory() ;
        // The link calls URLTemplateAction on wt.enterprise.URLProcessor with action=lchistory and
        // the object's reference string as oid.
        String myAuthURL = GatewayServletHelper.buildAuthenticatedHREF(urlFactory,
                                                              URLCLASSNAME,
                                                              URLMETHODNAME,
                                                              "",
                                                              params);
		return myAuthURL;
	}

    public HistoryProcessor(LifeCycleManaged inObject)
	{
		setContextObj(inObject) ;
		myObject = inObject ;
		logger.debug("Constructed the HistoryProcessor") ;
	}

    public HistoryProcessor()
	{
	}

    
	/**
	 * Handles the request and writes the history page to the response.
	 */
	public void handleRequest(HTTPRequest req, HTTPResponse resp) throws WTException
	{
		logger.debug("Entering handleRequest()...") ;
        
        /**
         * Set the expires date for the page
         */
        if (PAGE_EXPIRATION!=0)
          resp.setDateHeader("expires", System.currentTimeMillis() + PAGE_EXPIRATION);

		//Initialize the context object
		initialize(req);
		// Generate the page
		try
		{
			generatePage(req,resp);
		}
		catch (IOException e)
		{
			logger.error("",e);
			throw new WTException(e) ;
		}
		logger.debug("Exit handleRequest()...") ;
	}

	/**
	 * Generate the page
	 * @param req	The request sent by the browser
	 * @param resp	The response sent to the browser
	 */
	protected void generatePage(HTTPRequest req, HTTPResponse resp)
		throws WTException, IOException
	{
		logger.debug("Enter generatePage") ;
		//Get the HTML template and process it
    	HTMLTemplate theTemplate = getTemplate(null);
    // Get the preferred languages from browser
		Vector preferredLanguages = LanguagePreference.getAcceptLanguagePreferences(req.getProperty("cgi.http_accept_language"));
		theTemplate.init(preferredLanguages);
		OutputStream stream = resp.getOutputStream() ;
		theTemplate.process( stream, this );
		logger.debug("Exit generatePage") ;
	}

	/**
	 * Initialize the parameters
	 * @param req
	 */
	public void initialize(HTTPRequest req) throws WTException
	{
		//Initialize some variables
		String key = " " ;
		String objectIdString = null;
		logger.debug( "Enter initialize" );
		Properties myProperties = req.splitQueryString() ;
		objectIdString = myProperties.getProperty( "oid" );
		String action = myProperties.getProperty( "action" );
		if( objectIdString == null )
		{
			key = WTMessage.getLocalizedMessage (RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null);
			logger.error( "ERROR:  Invalid parameters passed to "+METHODNAME);
			return;
		}
		ReferenceFactory myRefFactory = new ReferenceFactory();
		// The oid reference string is resolved to the object. It also becomes the context object
		// for the template callbacks.
		myObject = (LifeCycleManaged)myRefFactory.getReference( objectIdString ).getObject();
		setContextObj( myObject );
		logger.debug( "Exit initialize" );
	}

    /**
     * This method is called from the process() method of the template and is
     * used to get the main HTML template.
     *
     * @return HTMLTemplate
     */

    public HTMLTemplate getTemplate(Vector path) throws WTException
    {
       return new HTMLTemplate(TemplateName.getWindchill("lifecycle/History"));
    }

	/**
	 * This is the callback method that is invoked by the process method of the
	 * template.  It writes a row for each life cycle history entry of the object.
	 */
	public void getHistory(Properties props, Locale aLocale,
			OutputStream stream) {
		String key = " ", assertion = " ";
		logger.debug("Enter getHistory");
		PrintWriter writer = getPrintWriter(stream, aLocale);
		try {
			QueryResult history = LifeCycleHelper.service.getHistory(myObject);
			// history.size() is only evaluated when debug logging is on.
			if (logger.isDebugEnabled()) {
				logger.debug("Found " + history.size() + " LifeCycleHistory objects");
			}
			while (history.hasMoreElements()) {
				LifeCycleHistory cursor = (LifeCycleHistory) history.nextElement();
				// Each row has its own try, so a failing row writes message 39 in its place and
				// later rows still render. The outer catch covers failure to fetch the history
				// itself.
				try {
					HistoryRowProcessor rowProcessor = new HistoryRowProcessor(cursor);							
					HTMLTemplate theTemplate = new HTMLTemplate(ROW_HTML_TEMPLATE);
					// Row templates use the locale passed to this callback, not the browser
					// language list.
					theTemplate.init(aLocale) ;
					theTemplate.setLocale(aLocale) ;
					theTemplate.process(stream, rowProcessor);
				} catch (Exception e) {
					key = WTMessage.getLocalizedMessage (RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null);
					logger.error("", e);
					writer.println(key);
					writer.flush();
				}
			}
		} catch (Exception e) {
			key = WTMessage.getLocalizedMessage (RESOURCE, lifecycleResource.HISTORY_NOT_DISPLAYED, null);
			logger.error("", e);
			writer.println(key);
			writer.flush();
		}
		logger.debug("Exit getHistory");
	}
    
}
