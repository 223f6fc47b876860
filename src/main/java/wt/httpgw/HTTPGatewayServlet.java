package wt.httpgw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.auth.Authentication;
import wt.httpgw.filter.Filter;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.util.LogOutputStream;
import wt.util.WTContext;
import wt.util.WTProperties;

/**
 * Implements a gateway servlet that translates HTTP requests into
 * serialized gateway calls to a method server
 */
public class HTTPGatewayServlet
extends javax.servlet.http.HttpServlet
implements CGIConstants
{

        private static final long serialVersionUID = 1L;

	/** Logger for method client requests. */
	private static final Logger clientLogger = LogR.getLogger("wt.method.client.httpgw");

	private static final boolean VERBOSE;

      	private static final int VERBOSITY;

      	private static final String LOG_FILE;

      	private static final boolean LOG_ENABLED;

      	private static final boolean LOG_APPEND;

	private static final int AFFINITY_CACHE_SIZE;

	/** comma or space separated list of filter classnames */
	private static final String FILTER_CLASS_LIST;

	/** service request w/pathInfo starting with this will be handled by
	 *  a Dispatcher request handler */
	private static final String FORWARD_TAG;

	/**
	 * The servlet filters, loaded once and shared by all servlet instances.
	 * They are loaded in init() through a synchronized static method and
	 * destroyed when the last initialized instance is destroyed.
	 */
	private static Filter[] filters;

	/**
	 * Number of initialized servlet instances using the shared filters.
	 * When it goes to 0, the filters are destroyed and the array set to null.
	 */

	private static int initializedInstanceCount = 0;
	static {

        	// Outside the method server, the properties are read inside a temporary context group.
        	// The finally block destroys it and restores the previous group, so loading this class
        	// leaves the caller's context unchanged.
        	boolean serverFlag = RemoteMethodServer.ServerFlag;
        	ThreadGroup cachedContext = serverFlag ? null : WTContext.getContextGroup();
		ThreadGroup servletCntxtGroup = null;
		try {
	    		if (serverFlag == false)
	    		{
				WTContext.setLenientLookup(false);
            			servletCntxtGroup = new ThreadGroup ("HTTPGatewayServlet");
            			WTContext.setContextGroup(servletCntxtGroup);
            			WTContext.init((String[]) null, true);
            		}
			WTProperties props = WTProperties.getLocalProperties();

                	VERBOSE = props.getProperty("wt.httpgw.verboseClient", false);

                	VERBOSITY = props.getProperty("wt.httpgw.verbosity", 0);

                	LOG_FILE = props.getProperty("wt.httpgw.log.file", "HTTPGateway.log");

                	LOG_ENABLED = props.getProperty("wt.httpgw.log.enabled", false);

                	LOG_APPEND = props.getProperty("wt.httpgw.log.append", true);

			AFFINITY_CACHE_SIZE = props.getProperty("wt.httpgw.affinityCacheSize", 25);

			FORWARD_TAG = props.getProperty("wt.servlet.forwardTag", "/forward");

			FILTER_CLASS_LIST = props.getProperty("wt.httpgw.filter.list");

	    		// Client-side defaults: private authentication and affinity per instance, with no
	    		// interactive login prompts.
	    		if (serverFlag == false)
	    		{
            			RemoteMethodServer.setDefaultPrivateAuthentication(true);

            			RemoteMethodServer.setDefaultPrivateAffinity(true);

            			Authentication.setDefaultAllowUserInteraction(false);
			}

			// The log file goes only a banner. If opening it fails, the parent directories are
			// created once and the open is retried; otherwise the original IOException aborts
			// class initialization.
			if (LOG_ENABLED) {

	    			FileOutputStream fos;
                		try {
                    			fos = new FileOutputStream(LOG_FILE, LOG_APPEND);
                		} catch (java.io.IOException fnfe) {
                    			String logPath = new File(LOG_FILE).getParent();
                    			final boolean logPathCreated = logPath != null &&
                                		new File(logPath).mkdirs();
                    			if (logPathCreated) {
                        			fos = new FileOutputStream(LOG_FILE, LOG_APPEND);
                    			} else {
                        			throw fnfe;
                    			}
                		}
                        	LogOutputStream out = new LogOutputStream(fos, null, true);

                        	try (PrintWriter writer = new PrintWriter(out, true)) {
                    			writer.println("-----------------------------------------------------------------");
                    			writer.println("HTTPGatewayServlet class loaded.");
                    			writer.println("See the servlet runner logs for gateway output.");
				}
			}
		} catch (VirtualMachineError vme_ae) {
	    		// VM errors are rethrown as they are instead of being wrapped as initializer
	    		// errors.
	    		throw vme_ae;
		} catch (Throwable cause) {
	    		clientLogger.error("Error initializing " + HTTPGatewayServlet.class.getName(), cause);
	    		throw new ExceptionInInitializerError(cause);
		} finally {
            		// Restore State to previous.
	    		if (serverFlag == false)
	    		{
            			WTContext.getContext().destroy();
            			WTContext.setContextGroup (cachedContext);
            			if (servletCntxtGroup!=null) {
                			try {
                    				// Failure to destroy the temporary thread group is ignored.
                    				servletCntxtGroup.destroy();
                			} catch (Exception e)  { ; }
	    			}
			}
		}

		if (VERBOSE) {
	    			if (VERBOSITY > 0) {
				clientLogger.setLevel(Level.ALL);
	    			} else if (clientLogger.isDebugEnabled() == false) {
				clientLogger.setLevel(Level.DEBUG);
			}
		}
	}

	/** server affinity cache keyed by client identity */

	private ServerAffinityCache serverAffinityCache = RemoteMethodServer.ServerFlag ? null
	: new ServerAffinityCache(AFFINITY_CACHE_SIZE);

	private ServletContext servletContext = null;

	/** the "pathInfo" init parameter, passed on to the request handlers */
	private String myPathInfo = null;

	/**This method is just a label - it is used in a log message */

	protected String getName()
	{
		return "HTTPGatewayServlet";
	}

	/**
	 * Performs servlet initialization.
	 * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config)
	throws javax.servlet.ServletException
	{
		super.init(config);
		servletContext = config.getServletContext();
		myPathInfo = config.getInitParameter("pathInfo");

		// The count rises on every init, but the filters are built only once, by the first
		// instance.
		initFilters(servletContext);  // synchronized code which acts as a memory barrier on multi-Processor

		if (clientLogger.isDebugEnabled())
		{
			clientLogger.debug("-----------------------------------------------------------------");
			clientLogger.debug (getName() + " initialized.");
		}
	}

	public void destroy ()
	{
		destroyFilters ( );
		super.destroy();
	}

	/**
	 * Services all HTTP requests through the filter chain.
	 * @see javax.servlet.Servlet#service(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
	 */
	public void service (HttpServletRequest httpReq, HttpServletResponse httpRes)
	throws javax.servlet.ServletException, java.io.IOException
	{
		// Run the request through a filter chain built on the shared filters.
		FilterChainImpl.getInstance(this, filters).doFilter(httpReq, httpRes);
	}

	// synchronized code which acts as a memory barrier on multi-Processor
	private static synchronized void initFilters ( final ServletContext servletContext)
	{
		// The count must be balanced by destroyFilters; filters are destroyed only when it returns
		// to 0.
		initializedInstanceCount++;
		if (filters != null)
			return;  // if filters already initialized, return
		List<Filter> filterList = new ArrayList<>();

		if (FILTER_CLASS_LIST != null) {

			StringTokenizer filterNames = new StringTokenizer (FILTER_CLASS_LIST, ", \t\n\r\f");
			while (filterNames.hasMoreTokens()) {
				String filterClassName = filterNames.nextToken();
				// A filter whose class cannot be loaded, created or initialized is skipped, and
				// the rest still load in list order.
				if ( filterClassName != null && filterClassName.length() != 0 ) {
					try {
						Class clazz = Class.forName(filterClassName);
						Filter filter = (Filter) clazz.newInstance();
						filter.init(FilterConfigImpl.getInstance ( servletContext, clazz ));
						filterList.add(filter);
					} catch (ClassNotFoundException ex) {
						ex.printStackTrace();
					} catch (InstantiationException ex) {
						ex.printStackTrace();
					} catch (IllegalAccessException ex) {
						ex.printStackTrace();
					} catch (javax.servlet.ServletException ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		// Always non-null after init, possibly empty when no list is configured.
		filters = new Filter[ filterList.size ()];     // list to array
		filters = (Filter[]) filterList.toArray(filters);
	}

	// synchronized code which acts as a memory barrier on multi-Processor
	private static synchronized void destroyFilters ( ) {
		initializedInstanceCount--;
		if (initializedInstanceCount == 0 && filters != null ) {
			// destroy filters and set array to null so that next instance of HTTPGatewayServlet can initialize them
			for (int i = 0;  i < filters.length;  i++ )
				filters[i].destroy();
			// Reset to null so a later init rebuilds the filters from the list.
			filters = null;
		}
	}

	/**
	 * Services an HTTP request without applying the filters.
	 *
	 */
	protected void serviceWithoutFilters( HttpServletRequest httpReq, HttpServletResponse httpRes)
	throws ServletException, IOException
	{
		// The context group is saved here and restored in finally, so request handling never leaks
		// a changed group to the pooled thread.
		ThreadGroup cachedContext = WTContext.getContextGroup();
		try
	  	{
			// Debug messages, if wanted
			if (clientLogger.isDebugEnabled())
			{
		 	 	clientLogger.debug("-----------------------------------------------------------------");
		  	 	clientLogger.debug("Processing " + getName() + " service request.");
			}

			String pathInfo = httpReq.getPathInfo();  // may be null

			// Forwarded requests are handed to the dispatch request handler.

			if (pathInfo != null && pathInfo.startsWith (FORWARD_TAG) )	
			{
				// Paths starting with FORWARD_TAG, default "/forward", are dispatched before the
				// server-flag check, even inside the method server.
				DispatchRequestHandler requestHandler = new DispatchRequestHandler();
				requestHandler.handleRequest(servletContext, httpReq, httpRes);
		  	}
			else if (RemoteMethodServer.ServerFlag)
			{
				// Running inside the method server: handle the request locally.
				MethodRequestHandler requestHandler = new MethodRequestHandler(myPathInfo);
				requestHandler.handleRequest(servletContext, httpReq, httpRes);
			}
	  		else
	  		{			
				// Affinity is keyed by the remote user, or by the IP address when there is none,
				// so anonymous clients sharing an address share a server.
				String clientIdentity = httpReq.getRemoteUser();
				
				// if no remote user is set, just use ip address

	  			if (clientIdentity == null)
					clientIdentity = httpReq.getRemoteAddr();

				// Set the server affinity for this client

				serverAffinityCache.setAffinity(clientIdentity);

				HTTPRequest request = HTTPServletRequest.getHTTPRequestObj(httpReq, myPathInfo);

				HTTPGateway gateway = new HTTPGateway(httpReq.getInputStream(), httpRes);

		      	if (clientLogger.isTraceEnabled())
		      	{
					clientLogger.trace ("Calling HTTPGateway.processRequest.");
		      	}

				gateway.processRequest(request);

		      	// The session is invalidated only after the full response is processed, and only
		      	// if one already exists.
		      	if (gateway.invalidateSession)
		      	{
					clientLogger.trace ("HTTPGatewayServlet.service invalidate session!");

					HttpSession session = httpReq.getSession(false);
					if (session != null)
						session.invalidate();
		      	}
			}
		}

		catch (IOException e)
		{
			clientLogger.error (getName () + " request handling error.", e);
			throw e;
		}
		catch (RuntimeException e)
		{
			clientLogger.error (getName () + " request handling error.", e);
			throw e;
		}
		catch (Error e)
		{
	    		clientLogger.error (getName () + " request handling error.", e);
	    		throw e;
		}
	  	finally
	  	{
			// Restore State to previous.
			WTContext.setContextGroup (cachedContext);
	  	}
	}

}
