/*
 * Turns HTTP requests for work item events into template or form-task processing. Both entry
 * points build an HTTPState from the request and call readContextStatic, which upper-cases the
 * parameter keys and picks the context action and the context object or class. URLTemplateAction
 * then hands the request to a TemplateProcessor, while processForm parses form data, which may be
 * multipart, and passes it to processAction. processAction saves a new WorkItem and runs a
 * FormTaskDelegate. The entry points do not rethrow failures: they go to handleException or are
 * stored in request.bizData, which on success holds the HTTPState.
 */
package wt.workflow.work;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.content.ContentHTTPStream;
import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.TemplateProcessor;
import wt.enterprise.TemplateProcessorFactory;
import wt.enterprise.URLProcessor;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.FormTaskDelegateFactory;
import wt.templateutil.processor.HTTPState;
import wt.util.MPInputStream;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 ** This is the Windchill URL Processor for work item events.
 **/
public class WorkItemURLProcessor extends URLProcessor
{
	/**
	 * Read once in the static block from wt.workflow.verbose, defaulting to false; when true it
	 * raises the logger to DEBUG so the debug branches below run.
	 */
	private static final boolean VERBOSE;
	private static final String SERVICE_NAME = "WorkflowService";
	private static final String RESOURCE = "wt.workflow.work.workResource";
	private static final Logger logger = LogR.getLogger(WorkItemURLProcessor.class.getName());
	
	static
	{
		try
		{
			WTProperties properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.workflow.verbose", false);
			if(VERBOSE && !logger.isDebugEnabled()) logger.setLevel(Level.DEBUG);
		}
		catch(Throwable throwable)
		{
			logger.error(SERVICE_NAME + ": Error reading wt.workflow.* properties", throwable);
			// Any failure reading the properties aborts class initialization, so the class cannot
			// be used at all.
			throw new ExceptionInInitializerError(throwable);
		}
	}
		
	/**
	 *  Performs the URL Template action.
	 *  @param request  HTTPRequest The HTTP request for the action.
	 *  @param response HTTPResponse The HTTP response for the action.
	 *  @exception WTException Thrown if the user does not have permission to perform the action, or the action does not succeed.
	 **/

	public static void URLTemplateAction (HTTPRequest request, HTTPResponse response) throws WTException
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Entering URLProcessor.URLTemplateAction()...");
				logger.debug("Type of HTTP request is GET = " + request.isGetRequest());
			}

			HTTPState state = new HTTPState();
			state.setRequestObj(request);
			state.setResponseObj(response);

			// A multipart POST is refused here with message 202; only processForm parses multipart
			// bodies.
			if (request.isPostRequest() && (request.getProperty("cgi.multipart_boundary") != null))
			{
				//request was post and is binary
				String msg = WTMessage.getLocalizedMessage( RESOURCE, "202", null );
				throw new WTException ( msg );
			}
			else
			{
				state.setFormData(request.getFormData());
				// A missing query string is passed on as "" so splitQueryString always gets a
				// string.
				state.setQueryData(HTTPRequest.splitQueryString(request.getProperty("cgi.query_string",""),
						request.getEncoding()) );
			}

			// Must run before the factory lookup, because it sets the action and the context
			// object or class that the lookup reads.
			readContextStatic(state);

			if (logger.isDebugEnabled())
			{
				logger.debug("  query string: " + state.getQueryData().toString());
				logger.debug("  action is: " + state.getContextAction());
				logger.debug("  contextObject: " + state.getContextObj());
				logger.debug("  contextClass: " + state.getContextClassName());
			}

			TemplateProcessorFactory tpFactory = new TemplateProcessorFactory();
			TemplateProcessor tp = null;
			// The processor is chosen by object when one was resolved, including the placeholder
			// Object, and otherwise by class name.
			if (state.getContextObj() != null)
			{
				tp = tpFactory.getTemplateProcessor(state.getContextAction(),
						(Object)state.getContextObj());
			}
			else
			{
				tp = tpFactory.getTemplateProcessor(state.getContextAction(),
						state.getContextClassName());
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("  TemplateProcessor from factory -> " + tp);
				logger.debug("  tp.getClass().getName() -> " + tp.getClass().getName());
			}

			// If neither the query nor the form holds a non-empty OID, the context object is
			// cleared after the processor was picked, so a placeholder object only steers the
			// factory choice.
			if ((state.getQueryData().getProperty("OID") == null ||
					state.getQueryData().getProperty("OID").equals("")) &&
					(state.getFormData().getProperty("OID") == null ||
							state.getFormData().getProperty("OID").equals("")))
				state.setContextObj(null);

			request.bizData = state;

			if ( tp instanceof BasicTemplateProcessor )
			{
				((BasicTemplateProcessor)tp).setState( state );
			}
			// Any exception from handleRequest, checked or runtime, goes to handleException; the
			// outer catch covers only WTExceptions from setup.
			try
			{
				tp.handleRequest(request, response);
			}
			catch (Exception e)
			{
				handleException(request, response, e);
			}
		}
		catch ( WTException ex )
		{
			handleException(request, response, ex);
		}
	}

	/**
	 * Reads the information about a task from an HTTPState.
	 * @param httpState The HTTP state to read the task's information from.
	 * @exception WTException Occurs if the data being read is corrupt.
	 **/
	public static void readContextStatic( HTTPState httpState ) throws WTException
	{
		Properties queryData;
		Properties tempQueryData;
		Properties formData;
		Properties tempFormData;

		// Convert all the keys to upper case
		formData = copyToUpperCase( httpState.getFormData() );
		// Upper-casing the keys lets the later lookups of OID, CLASS, ACTION and _ACTION match
		// whatever case the client sent.
		httpState.setFormData( formData );
		queryData = copyToUpperCase( httpState.getQueryData() );
		httpState.setQueryData( queryData );
		tempQueryData = new Properties();
		tempQueryData = mergeProperties( tempQueryData, queryData );
		// tempFormData holds query and form data together and serves only the lookups below; the
		// state keeps the two sets apart.
		tempFormData  = mergeProperties( tempQueryData, formData );
		
		// The flag is true when a context object is already set; the method then returns after
		// setting the action and leaves that object in place.
		boolean contextObj_null = (httpState.getContextObj() == null) ? false : true;
		
		validatePostStringStatic( tempFormData );
		
		// _ACTION wins over ACTION; if neither is present the action becomes null.
		if ( tempFormData.getProperty("_ACTION") != null )
		{
			httpState.setContextAction(tempFormData.getProperty("_ACTION"));
		}
		else
		{
			httpState.setContextAction(tempFormData.getProperty("ACTION"));
		}
			
		if (contextObj_null) return;
		
		if( (tempFormData.getProperty( "OID" ) != null) && !(tempFormData.getProperty( "OID" ).equals( "" )) )
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "processPostStringStatic : OID =  " + tempFormData.getProperty( "OID" ) );
			}
			ReferenceFactory factory = new ReferenceFactory();
			try
			{
				WTReference ref = factory.getReference( tempFormData.getProperty( "OID" ) );
				httpState.setContextObj( (WTObject)ref.getObject() );
			}
			catch ( WTRuntimeException wtre )
			{
				// Walks the chain of nested WTExceptions; if any link is an
				// ObjectNoLongerExistsException, message 34 is queued and the action becomes
				// WfMessage. Other failures leave the context object unset and are not reported.
				Throwable t = wtre.getNestedThrowable();
				do
				{
					if ( t instanceof ObjectNoLongerExistsException )
					{
						httpState.addToResponseHeaders( new WTMessage( RESOURCE, "34", null ) );
						httpState.setContextAction("WfMessage");
					}
					if ( t instanceof WTException )
					{
						WTException wte = (WTException )t;
						t = wte.getNestedThrowable();
					}
					else
					{
						t = null;
					}
				} while (t != null);
			}
		}
		else if ( (tempFormData.getProperty( "CLASS" ) != null) && !(tempFormData.getProperty( "CLASS" ).equals( "" )) )
		{
			try
			{
				// Only checks that the named class can be loaded; an unknown class fails with
				// message 206 instead of being passed to the factory.
				Class.forName( tempFormData.getProperty( "CLASS" ) );
			}
			catch ( ClassNotFoundException  e )
			{
				if ( logger.isDebugEnabled() ) { logger.debug( "", e );  }
				String msg = WTMessage.getLocalizedMessage( RESOURCE, "206", null );
				throw new WTException ( msg );
			}
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "processPostStringStatic : CLASS = " + tempFormData.getProperty( "CLASS" ) );
			}
			httpState.setContextClassName( tempFormData.getProperty( "CLASS" ) );
		}
		else
		{
			if ( logger.isDebugEnabled() )
			{
				logger.debug( "processPostStringStatic : using default context object" );
			}
			// With neither OID nor CLASS, a bare Object gives the factory a non-null context to
			// select on.
			httpState.setContextObj( new Object() );
		}		
	}

	/**
	 ** Processes a form, which may be a binary multipart form.
	 ** @param request  HTTPRequest The HTTP request from the client.
	 ** @param response HTTPResponse The HTTP response from the server.
	 ** @param input    InputStream The stream that provides the content.
	 ** @exception WTException Occurs if the user does not have the required permissions,
	 ** or if an error occurs while processing the form.
	 **/
	public static void processForm (HTTPRequest request, HTTPResponse response,
			java.io.InputStream input) throws WTException
	{
		boolean				enforce;
		try
		{
			ContentHTTPStream chs = null;
			MPInputStream     mis;
			Properties        queryData;
			Properties        formData;
			HTTPState         httpState = null;

			httpState = new HTTPState();
			httpState.setRequestObj( request );
			httpState.setResponseObj( response );

			queryData = HTTPRequest.splitQueryString( request.getProperty( "cgi.query_string",""), request.getEncoding() );
			httpState.setQueryData( queryData );

			if ( request.getProperty( "cgi.multipart_boundary" ) != null )
			{
				String tmp=null;
				formData = new Properties();
				// Parts are split on the boundary the gateway extracted from the request headers.
				mis = new MPInputStream( input, request.getProperty("cgi.multipart_boundary") );
				if (mis == null)
				{
					logger.info("ERROR - MPInputStream mis is null");
				}

				// Set the encoding for the mis
				try
				{
					// The part encoding comes from the Windchill template chosen for the client's
					// Accept-Language list; if this fails, it is logged and parsing continues.
					Vector languagePreferences = LanguagePreference.getAcceptLanguagePreferences( request.getProperty( "cgi.http_accept_language" ) );
					HTMLTemplate temp = new HTMLTemplate( TemplateName.getWindchill( "windchill" ) );
					try
					{
						temp.init( languagePreferences );
						mis.setEncoding( temp.getEncoding() );
					}
					finally
					{
						temp.closeInput();
					}
				}
				catch (Exception e)
				{
					logger.debug("\nFormProcessor.processForm : Exception trying to set MPInputStream encoding\n", e);
				}

				logger.debug("processForm : Before loop over mis");
				boolean verbose = logger.isDebugEnabled();
				// Each part is stored under its name header with its value trimmed, and a repeated
				// name overwrites the earlier value. Reading stops at the first part named
				// BeginContent, and the rest of the stream is wrapped as chs for the delegate.
				while (mis.hasMoreObjectBodies ( )  )
				{
					String key = mis.getBodyHeader("name");
					    
					if (verbose)
					    logger.debug("VERBOSE: processForm - " + key);

					tmp = mis.readString().trim();
					if (verbose)
					    logger.debug("VERBOSE: tmp = " + tmp);

					if (key.equals ("BeginContent") )
					{
						chs = new ContentHTTPStream(mis);
						break;
					}
					else
					{
						formData.put(key, tmp);
						if (verbose)
						    logger.debug("processForm : intialProps added " + key + " and " + tmp);
					}
				}

				httpState.setFormData( formData );

			}
			else
			{
				// Non-multipart bodies come from the gateway's already parsed form data.
				httpState.setFormData(request.getFormData());
			}

			readContextStatic( httpState );

			// A context object set here is treated as a WorkItem. Access enforcement is off while
			// its completion is checked and the action runs, and the finally block restores the
			// earlier setting. A completed item is refused with message 46.
			if ( httpState.getContextObj() != null )
			{
				enforce = false;
				try
				{
					enforce = SessionServerHelper.manager.setAccessEnforced( false );
					if ( ( (WorkItem)httpState.getContextObj() ).isComplete() )
					{
						String message = WTMessage.getLocalizedMessage( RESOURCE, "46", null );
						throw new WTException( message );
					}
					processAction( httpState, request, chs, false );
				}
				catch ( WTException wte )
				{
					logger.error( "", wte );
					// Failures are logged and stored in bizData instead of being thrown to the
					// caller.
					request.bizData = wte;
				}
				finally
				{
					SessionServerHelper.manager.setAccessEnforced( enforce );
				}
			}
			else
			{
				// Without a context object, processAction makes the new work item the context
				// under the WfTaskComplete action.
				processAction( httpState, request, chs, true );
			}
		}
		catch ( Exception e )
		{
			// Any other exception, including a failed cast or a null action, is stored in bizData
			// instead of being thrown.
			request.bizData = e;
		}
	}

	/**
	 ** Processes the data within the form.
	 **
	 ** @param httpState The HTTP state of the request.
	 ** @param request   The HTTP request from the client.
	 ** @param chs       The stream holding the data being processed.
	 ** @param generateStartMsg True if the new work item should become the context object with the "WfTaskComplete" action.
	 ** @exception WTException Occurs if the user does not have permission, or if an error occurrs while processing the form.
	 **/
	protected static void processAction( HTTPState httpState, HTTPRequest request, ContentHTTPStream chs, boolean generateStartMsg ) throws WTException
	{
		String                        action;
		ObjectReference		objectRef;
		FormTaskDelegate              ftd = null;
		FormTaskDelegateFactory       ftdFactory;
		WorkItem workItem;

		// The action is read before generateStartMsg may replace it, so the access check uses the
		// action from the request, not WfTaskComplete.
		action = httpState.getContextAction().toUpperCase();

		workItem = WorkItem.newWorkItem();
		PersistenceHelper.manager.save( workItem );
		objectRef = ObjectReference.newObjectReference( PersistenceHelper.getObjectIdentifier( workItem ) );
		// The saved work item's source points at its own object identifier.
		workItem.setSource( objectRef );

		if ( generateStartMsg )
		{
			httpState.setContextObj( workItem );
			httpState.setContextAction( "WfTaskComplete" );
		}
		try
		{
			ftdFactory = new FormTaskDelegateFactory();
			// Access is checked against the new work item; on denial the delegate is never created
			// and message 208 is raised.
			if ( BasicTemplateProcessor.AccessOK( action, workItem, request ) )
			{
				ftd = ftdFactory.getFormTaskDelegate( (Object)httpState.getContextObj(), httpState.getContextAction() );
			}
			else
			{
				throw new WTException( WTMessage.getLocalizedMessage( RESOURCE, "208", null ) );
			}
			if ( ( httpState.getFormData() ) == null )
			{
				logger.debug( "URLProcessor - processAction : httpState.getFormData() == null" );
			}
			ftd.setState(httpState);
			// The delegate gets the state first; the context object and queued response headers,
			// such as message 34 from readContextStatic, are then cleared before it runs.
			httpState.setContextObj(null);
			httpState.getResponseHeaders().removeAllElements();
			ftd.processAction( chs );
			request.bizData = httpState;
		}
		catch (Exception ex)
		{
			// Every failure, including the access denial above, reaches the caller wrapped in a
			// new WTException.
			throw new WTException (ex);
		}
	}
}
