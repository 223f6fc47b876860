/*
 * Handles document form submissions: processAction reads the request locale and form data, runs
 * validateForm, then dispatches on the context action to a create, update or check-in handler.
 * Each handler calls DocumentFactory, adds success or error messages to the response headers,
 * stores the resulting document as the context object and sets the next context action, which
 * selects the following page. When file content is involved, the Do* create and update steps route
 * to an upload processing page. The Post* steps then arrive with collected messages, an upload
 * feedback code and a checksum, which processFeedback and persistChecksum record before the user
 * is redirected to the properties page. The locale field is shared state, set at the start of each
 * processAction call and read by the handlers.
 */
package wt.doc;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Locale;
import java.util.Properties;

import wt.content.ApplicationData;
import wt.content.ContentHTTPStream;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.content.URLData;
import wt.enterprise.CheckInLFHURLActionDelegate;
import wt.enterprise.EnterpriseHelper;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.httpgw.LanguagePreference;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.org.WTOrganization;
import wt.pom.UniquenessException;
import wt.templateutil.processor.FormTaskDelegate;
import wt.templateutil.processor.RedirectObject;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;
import wt.vc.wip.Workable;

/**
 * This is the Delegate class for <strong>Document</strong> actions.
 */

public class WTDocumentFormTaskDelegate extends FormTaskDelegate
	implements Serializable
{	
	private static final String RESOURCE = "wt.doc.docResource";
	private static final String CLASSNAME = WTDocumentFormTaskDelegate.class.getName();
	/**
	 * Bundle for the messages this delegate builds, apart from the upload feedback messages, which
	 * come from CONTENT_RESOURCE.
	 */
	private static final String CLIENT_RESOURCE  = "wt.clients.doc.DocRB";
	private static final String CONTENT_RESOURCE  = "wt.clients.content.ContentRB";
	
	/**
	 * Per-instance locale taken from the request's Accept-Language header at the start of
	 * processAction; handlers use it to localize document identities and error text, so it only
	 * holds a request's value after processAction has set it.
	 */
	private Locale locale = null;

	/**
	 *If set to true, prints output that's useful for debugging
	**/
	protected static boolean VERBOSE = false;
	/**
	 * Shared factory that validateForm uses to resolve the Organization form value, a reference
	 * string, into its organization object.
	 */
	private static final ReferenceFactory RF = new ReferenceFactory();

	static {
		// Reads wt.doc.verbose from local properties, defaulting to false; any failure is printed
		// and rethrown as ExceptionInInitializerError, so the class cannot load without readable
		// properties.
		try {
			VERBOSE = WTProperties.getLocalProperties()
									.getProperty("wt.doc.verbose", false);
		}
		catch (Throwable throwable) {
			System.err.println(
				"WTDocumentFormTaskDelegate : Error reading wt.doc.* properties");
			throwable.printStackTrace( System.err );
			throw new ExceptionInInitializerError( throwable );
		}
	}

	/**
	 * This method gets called by the form processor framework on submission.
	 * It validates the form and then determines what action needs to be
	 * performed based on the <I>contextAction</I> form field setting. The
	 * form data is passed to the matching handler method, which updates the
	 * <I>contextAction</I> in the state object to indicate the next page that
	 * will be displayed once all the processing for this action is completed.
	 * <BR>
	 * @param streamData  any uploaded stream data that is transferred by the
	 * framework
	 **/ 
	@Override
    public void processAction(ContentHTTPStream streamData)
		throws Exception
	{
		if( VERBOSE )
			System.out.println( "***** in " + "WTDocFTD.processAction()" );
		// Must run before any handler, since doCreate, doUpdate and doCheckIn pass this locale to
		// getDocumentIdentity and getLocalizedMessage; an absent header is passed on as an empty
		// string.
		locale = LanguagePreference.getLocale(
			getState().getRequestObj().getProperty("cgi.http_accept_language", ""));
		Properties fData = getFormData();
		getQueryData();
		// On failure validateForm has already set the error context action and added a message, so
		// nothing more is done here.
		if (! validateForm(fData))
		{
			return;
		}
		// Context actions other than the six matched below pass validation and then have no
		// handler, so the context action stays as it was.
		if( getContextAction().equals( "DoCreateDocument" ) )
		{
			doCreate( fData );
		} else if( getContextAction().equals( "PostCreateDocument" ) )
		{
			postCreate( fData );
		}
		else if( getContextAction().equals( "DoUpdateDocument" ) )
		{
			doUpdate( fData );
		}
		else if( getContextAction().equals( "PostUpdateDocument" ) )
		{
			postUpdate( fData );
		}
		else if( getContextAction().equals( "DoCheckInDocument" ) )
		{
			doCheckIn( fData );
		}
		else if( getContextAction().equals( "PreCheckInDocument" ) )
		{
			preCheckIn( fData );
		}
	}
	/**
	 * Creates the document in two steps, createDocument then postCreateDocument. A failure in the
	 * first step returns the user to CreateGeneral with a message and stops. A failure in the
	 * second is only reported, and the document from the first step still becomes the context
	 * object. The next page depends on whether the form carried primary or secondary content.
	 */
	private void doCreate( Properties fData )
		throws WTException, WTPropertyVetoException
	{
		WTMessage m = null;
		FormatContentHolder doc = null;
		if( VERBOSE )
			System.out.println( "***** in " + "WTDocFTD.doCreate()" );
		DocumentFormData docFormData = new DocumentFormData( fData );
		String number = docFormData.getDocumentAttributes( "Number" ).trim();
		String name = docFormData.getDocumentAttributes( "Name" ).trim();
		// Number and name are captured before creation so that the uniqueness message can quote
		// them even though no document was made.
		Object[] args4 = { number, name };
		try  
		{ 
			doc = DocumentFactory.createDocument("", docFormData);
			Object[] args = { getDocumentIdentity( doc, locale ) };
			String lifeCycleTemplate = docFormData.getDocumentAttributes( "lifeCycleTemplate" );
			LifeCycleTemplate lct = null;
			// A blank or absent lifeCycleTemplate value leaves lct null, so isBasic stays false
			// and only the success message is added.
			if( lifeCycleTemplate != null && !lifeCycleTemplate.equals("") )
				lct = LifeCycleHelper.service.getLifeCycleTemplate(lifeCycleTemplate);
			boolean isBasic = false;
			if ( lct != null)
				isBasic = lct.isBasic();
			if( isBasic )
			{
				Object[] args3 = {};
				addToResponseHeaders( new WTMessage( CLIENT_RESOURCE, "68", args3 ) );
			}
			addToResponseHeaders( new WTMessage( CLIENT_RESOURCE, "1", args ) );
		} 
        catch( WTException e )
        { 
        	boolean found = false;
			if( VERBOSE )
				e.printStackTrace();
        	Throwable cause = e.getNestedThrowable();
        	// Walks the nested causes while each link is a WTException; the first
        	// UniquenessException selects message 67 with the number and name. Example: a
        	// WTException wrapping a WTException wrapping a UniquenessException matches on the
        	// second step, while a chain whose next link is some other throwable stops there and
        	// falls back to the generic message.
        	while( cause != null )
        	{
        		if ( cause instanceof UniquenessException)
        		{
        			m = new WTMessage( CLIENT_RESOURCE, "67", args4 );
        			found = true;
        			break;
        		}
				else if ( cause instanceof WTException )
					cause = ( ( WTException ) cause ).getNestedThrowable();
				else
					break;
        	}
        	if ( found == false ) 
        	{
        		// Generic failure: the exception text, localized with the request locale, becomes
        		// the argument of message 44.
        		String errMsg = e.getLocalizedMessage(locale);
        		Object[] args = { errMsg };
        		m = new WTMessage( CLIENT_RESOURCE, "44", args );
        	}
			// Returns the user to CreateGeneral; returning here skips the post-create step and
			// leaves the context object untouched.
			setContextAction( "CreateGeneral" );
			addToResponseHeaders( m );	
			return;
		}
		try
		{ 
			// Post-create errors are added to the response but do not stop the flow, because the
			// document already exists.
			doc = DocumentFactory.postCreateDocument( doc, docFormData);
		}
        catch( WTException e )
        { 
			if( VERBOSE )
				e.printStackTrace();
			addToResponseHeaders( e );	
		}
		// The document from createDocument, or the one returned by postCreateDocument, becomes the
		// context object for the next page.
		setContextObj( ( Object ) doc );
		String filePath = fData.getProperty( "File" );
		String secondaryList = fData.getProperty( "secondaryContent" );
		// A non-empty File path or secondaryContent list means content still has to be uploaded,
		// so the next page is CreateProcessing with the new document as context; otherwise the
		// user is redirected to its properties page. Example: File empty and secondaryContent "x"
		// still gives CreateProcessing.
		if (( (filePath != null) && ( filePath.length() > 0 )) || 
			(( (secondaryList != null) && (secondaryList.length() > 0 ))) )
		{
			if( VERBOSE )
				System.out.println( "in doCreate - must be successful and have content: " + 
									" \n\tFile = " + filePath +
									"\n\tAttachments = " + secondaryList );
			// send them to the content upload page with the context obj which is the
			// document just created.
			setContextAction( "CreateProcessing" );
		}
		else
		{
		 	setContextAction( "ObjProps" );
			( new RedirectObject() ).setRedirection( getState() );
		}
		return;
 	}
		
	/**
	 * Second leg of creation, reached after the upload page. It turns the collectedMessages field
	 * into response messages, records the checksum and upload feedback through processFeedback,
	 * then redirects to the properties page of the context document.
	 */
	private void postCreate( Properties fData )
		throws WTException, WTPropertyVetoException
		{
			if( VERBOSE )
				System.out.println( "***** in " + "WTDocFTD.postCreate()" );
			if( fData != null )
			{
				String doneMessages = fData.getProperty( "collectedMessages" );
				if (( doneMessages != null ) && ( doneMessages.length() > 0 ))
				{
					addMessagesToResponseHeader( doneMessages );		
				}
			}
			// also saves the checksum if it's given to us.
			processFeedback( fData );
		 	
			setContextAction( "ObjProps" );
			( new RedirectObject() ).setRedirection( getState() );
		}
	/**
	 * Mirrors doCreate for an existing document taken from the context object: an updateDocument
	 * failure returns to UpdateGeneral and stops, while a postUpdateDocument failure is only
	 * reported. It differs in how it decides that content is present.
	 */
	private void doUpdate( Properties fData )
		throws WTException, WTPropertyVetoException, PropertyVetoException
		{
			if( VERBOSE )
				System.out.println( "***** in " + "WTDocFTD.doUpdate()" );
			FormatContentHolder document = (FormatContentHolder)getContextObj();
			DocumentFormData docFormData = new DocumentFormData( fData );
			try  
			{
				document = DocumentFactory.updateDocument( document, docFormData);
				Object[] args0 = { getDocumentIdentity( document, locale ) };
				addToResponseHeaders( new WTMessage( CLIENT_RESOURCE, "3", args0 ) );
			} 
			catch( WTException e )
			{ 
				addToResponseHeaders( e );	
				setContextAction( "UpdateGeneral" );
				return;
			}
			try
				{ document = DocumentFactory.postUpdateDocument( document, docFormData);   }
			catch( WTException e )
			{ 
				if( VERBOSE )
					e.printStackTrace();
				addToResponseHeaders( e );	
			}
			setContextObj( ( Object ) document );
			String filePath = fData.getProperty( "File" );
			String secondaryList = fData.getProperty( "secondaryContent" );
			FormatContentHolder wrapper = null;
			ContentItem primary = null;
			boolean content_present = false;
			if (( (filePath != null) && ( filePath.length() > 0 )) || 
				(( (secondaryList != null) && (secondaryList.length() > 0 ))) )
			{
				content_present = true;
			}
			else if( ( filePath != null ) && ( filePath.length() == 0 ) )
			{
				// you may already have content
				wrapper = (FormatContentHolder) ContentHelper.service.getContents( document );
				// A File field that is present but empty still counts as content when the stored
				// primary item has a source: the uploaded-from path for a file, or the URL
				// location for a link. Example: File "" with a primary ApplicationData uploaded
				// from C:/a.doc gives UpdateProcessing; with no primary, primaryPath stays null
				// and the user goes to ObjProps. An absent File field skips this lookup.
				primary = ContentHelper.getPrimary(wrapper);
				String primaryPath = null;
				if( primary instanceof ApplicationData ) 
				{
					primaryPath = (( ApplicationData ) primary ).getUploadedFromPath();
					if( VERBOSE )
						System.out.println( "primary from ApplicationData = " + primaryPath );
				}
				else if( primary instanceof URLData )
				{
					primaryPath = (( URLData ) primary ).getUrlLocation();	
					if( VERBOSE )
						System.out.println( "primary from URLData = " + primaryPath );
				}
				if( ( primaryPath != null ) && ( primaryPath.length() > 0 ) )
					content_present = true;
			}
			// show the user the properties page after processing if
			// there is NO content.  
			if( content_present )
			{
				// send them to the content upload page with the context obj which is the
				// document just updated.
				setContextAction( "UpdateProcessing" );
			}
			else
			{
	 	    	setContextAction( "ObjProps" );
				( new RedirectObject() ).setRedirection( getState() );
			}
		}
	/**
	 * Same steps as postCreate on return from the update upload page: collected messages, then
	 * checksum and feedback, then the properties page.
	 */
	private void postUpdate( Properties fData )
		throws WTException, WTPropertyVetoException
		{
			if( VERBOSE )
				System.out.println( "***** in " + "WTDocFTD.postUpdate()" );
			if( fData != null )
			{
				String doneMessages = fData.getProperty( "collectedMessages" );
				if (( doneMessages != null ) && ( doneMessages.length() > 0 ))
				{
					addMessagesToResponseHeader( doneMessages );		
				}
			}
			// also saves the checksum if it's given to us.
			processFeedback( fData );
		 	
			setContextAction( "ObjProps" );
			( new RedirectObject() ).setRedirection( getState() );
		}
	/**
	 * Decides whether check-in needs the upload page first. Unlike doUpdate it looks only at the
	 * File field, not at secondaryContent. A non-empty path, or an empty one with an existing
	 * primary source path or URL, sends the user to CheckInProcessing; otherwise doCheckIn runs at
	 * once with the same form data.
	 */
	private void preCheckIn( Properties fData )
		throws WTException, WTPropertyVetoException, PropertyVetoException
		{
			if( VERBOSE )
				System.out.println( "***** in " + "WTDocFTD.preCheckIn()" );
			String filePath = fData.getProperty( "File" );
			FormatContentHolder document = null;
			FormatContentHolder wrapper = null;
			ContentItem primary = null;
			boolean content_present = false;
			if( ( filePath != null ) && ( filePath.length() > 0 ) )
			{
				content_present = true;
			}
			else if( ( filePath != null ) && ( filePath.length() == 0 ) )
			{
				// you may already have content
				document = (FormatContentHolder)getContextObj();
				wrapper = (FormatContentHolder) ContentHelper.service.getContents( document );
				primary = ContentHelper.getPrimary(wrapper);
				String primaryPath = null;
				if( primary instanceof ApplicationData ) 
				{
					primaryPath = (( ApplicationData ) primary ).getUploadedFromPath();
					if( VERBOSE )
						System.out.println( "primary from ApplicationData = " + primaryPath );
				}
				else if( primary instanceof URLData )
				{
					primaryPath = (( URLData ) primary ).getUrlLocation();	
					if( VERBOSE )
						System.out.println( "primary from URLData = " + primaryPath );
				}
				if( ( primaryPath != null ) && ( primaryPath.length() > 0 ) )
					content_present = true;
			}
			if( content_present )
			{
				setContextAction( "CheckInProcessing" );
				return;
			}
			else
			{
				doCheckIn( fData );
			}
		}

	/**
	 * Handles upload feedback and the checksum before checking in, so the checksum is saved on the
	 * context document's primary content first. On success the checked-in document becomes the
	 * context object and the user is redirected to its properties page. On failure the document
	 * variable still holds the original context object, and CheckInLFHURLActionDelegate picks the
	 * context action to return to from it.
	 */
	private void doCheckIn( Properties fData )
		throws WTException, WTPropertyVetoException
	{
		if( VERBOSE )
		{
			System.out.println( "***** in " + "WTDocFTD.doCheckIn()" );
			System.out.println( "fData = " + fData);
		}
		processFeedback( fData );
		FormatContentHolder document = (FormatContentHolder)getContextObj();
		try  
		{
			document = DocumentFactory.checkinDocument( document,
														new DocumentFormData( fData ));
			Object[] args = { getDocumentIdentity( document, locale ) };
			addToResponseHeaders( new WTMessage( CLIENT_RESOURCE,
												"checkinDocumentSuccess",
												args ) );
			setContextObj( ( Object ) document );
			setContextAction( "ObjProps" );
			( new RedirectObject() ).setRedirection( getState() );
		} 
		catch( WTException e )
		{

			setContextAction( CheckInLFHURLActionDelegate.getCheckInAction(document) );
			addToResponseHeaders( e );	
			e.printStackTrace();
		}
	}
				 
	/**
	 * Normalizes the File path, then for DoCreateDocument checks the required fields and their
	 * lengths, and for both create and update checks the title length. Each failure sets the error
	 * context action, adds one message and returns false, so checking stops at the first failure.
	 */
	private boolean validateForm( Properties fData ) throws WTException {
		// If validation is needed for the form it should be done here
		if( VERBOSE )
			System.out.println( "***** in " + "WTDocFTD.validateForm()" );
		String filePath = fData.getProperty( "File" );
		// Backslashes in the uploaded path become forward slashes, and the value is written back
		// into the form data so that every handler later sees the normalized path.
		if (( filePath != null ) && ( filePath.length() > 0 ))
		{
			filePath = switchSlashes( filePath );
			fData.put( "File", filePath );
		}
		String errorAction = null;
		// Validate the name and number for current doc
		if( getContextAction().equals( "DoCreateDocument" ) )
		{
			String newName = (String)fData.get("Name");
			String newNum = null;
			String container = (String)fData.get("Location");
			errorAction = "CreateGeneral";
			// The object passed to the auto-numbering check is the context object when there is
			// one, else the Class named by the context class name, else WTDocument.class; an
			// unknown class name is wrapped in a WTException.
			Object dummyDocument = getContextObj();
			if((dummyDocument == null))
			{
				if( getContextClassName() != null)
				{
					try
					{
						dummyDocument = Class.forName( getContextClassName() );
					} 
					catch (ClassNotFoundException e)
					{
						throw new WTException(e);
					}
				} 
				else
					dummyDocument = WTDocument.class;
			}
			// An empty Organization value leaves org null; otherwise the reference string is
			// resolved to the organization that is passed to the numbering check.
			String orgRef = fData.getProperty("Organization", "");
			WTOrganization org = null;
			if (orgRef.length() > 0)
				org = (WTOrganization)RF.getReference(orgRef).getObject();
			// The number is only read and required when numbers are not generated automatically;
			// with auto-numbering newNum stays null, and checkLength lets null pass.
			boolean user_enter_number = !EnterpriseHelper.isAutoNumber(dummyDocument,org);
			boolean number_null = false;
			if (user_enter_number)
			{
				newNum = (String)fData.get("Number");
				if( VERBOSE )
					System.out.println( "validateForm:  number = " +  newNum);
				if (newNum == null || newNum.equals(""))
					number_null = true;
			}
			if( VERBOSE )
				System.out.println( "validateForm:  user_enter_number = " +  user_enter_number);
			if( VERBOSE )
				System.out.println( "validateForm:  number_null = " +  number_null);
			if( VERBOSE )
				System.out.println( "validateForm:  name = " +  newName);
			// Order matters: a missing name is reported first, then a missing number or Location,
			// both with message 45, then the number length, then the name length.
			if ( newName == null || newName.equals(""))
			{
				Object[] arguments = null;
				WTMessage m = new WTMessage( CLIENT_RESOURCE, 
											 "45", 
											 arguments );
				setContextAction( errorAction );
				addToResponseHeaders( m );	
				return false;
			} else if (number_null || container == null || container.equals(""))
			{
				Object[] arguments = null;
				WTMessage m = new WTMessage( CLIENT_RESOURCE,
											 "45",
											 arguments );
				setContextAction( errorAction );
				addToResponseHeaders( m );
				return false;
			}else if ( ! checkLength("number",newNum ))
			{
				Object[] arguments = { new Integer( getUpperLimit("number")) };
				WTMessage m = new WTMessage( CLIENT_RESOURCE, 
											 "65", 
											 arguments );
				setContextAction( errorAction );
				addToResponseHeaders( m );	
				return false;
			
			}
			else if (!checkLength("name",newName ))
			{
				Object[] arguments = { new Integer( getUpperLimit("name")) };
				WTMessage m = new WTMessage( CLIENT_RESOURCE, 
											 "64", 
											 arguments );
				setContextAction( errorAction );
				addToResponseHeaders( m );	
				return false;
			}
		} 
		if( getContextAction().equals( "DoCreateDocument" ) )
		{
			errorAction = "CreateGeneral";
		}
		else if( getContextAction().equals( "DoUpdateDocument" ) )
		{
			// For updates, the version reference string of the context object is stored as oid in
			// the query data, and UpdateGeneral becomes the page to return to if the title is too
			// long.
			Workable dummyContentHolder = null;
			dummyContentHolder = (Workable) getContextObj();
			ReferenceFactory refFactory = new ReferenceFactory();
			String thisOID = refFactory.getReferenceString(VersionReference.newVersionReference(dummyContentHolder));
			getQueryData().put( "oid", thisOID );
			errorAction = "UpdateGeneral";
		}
		// The title length applies to both create and update; a null Title passes.
		if(! checkLength("title",(String)fData.get("Title")))
		{
			Object[] arguments = { new Integer( getUpperLimit("title")) };
			WTMessage m = new WTMessage( CLIENT_RESOURCE, 
										 "66", 
										 arguments );
			setContextAction( errorAction );
			addToResponseHeaders( m );	
			return false;
		}
		
		return true;
	}

	public String switchSlashes( String s )
		{
		// Example: C:\docs\a.txt becomes C:/docs/a.txt.
		return s.replace( '\\', '/' );
		}
		
/**
* Returns the localized display identifier of the document. If there is
* none, falls back to the document number for a WTDocument, otherwise to
* the identity of the holder.
**/
	private String getDocumentIdentity( FormatContentHolder doc, Locale loc )
	{
		// Holders that are not WTObject instances get the empty string, as does a non-WTDocument
		// whose getIdentity returns null.
		String name = "";
		if( doc instanceof WTObject )
		{
			LocalizableMessage ident = (( WTObject)doc ).getDisplayIdentifier();
			if( ident != null )
				name = ident.getLocalizedMessage( loc );
			else
			{
				if( doc instanceof WTDocument )
					name = ( (WTDocument)doc ).getNumber();
				else
				{
					String procName = doc.getIdentity();
					if( procName != null )
						name = procName;
				}
			}
		}
		return name;
	}
	
	private void addMessagesToResponseHeader( String responseString )
		{
		// Splits the string on the three-character delimiter and adds each piece as message 47
		// with an empty second argument. Example: "a;$#b" finds the delimiter at 1 and adds "a",
		// moves the start to 1 + 3 = 4, then finds none and adds "b". A trailing delimiter yields
		// a final empty message, and a string without one yields a single message.
		final String DELIMITER = ";$#";
		String nextMessage = null;
		int newStart = 0;
		int oldStart = 0;
		int delimiterLength = DELIMITER.length();
		boolean loop = true;
		while( loop )
			{
			newStart = responseString.indexOf( DELIMITER, oldStart );
			if( newStart == -1 ) 
				{
				nextMessage = responseString.substring( oldStart, responseString.length() );
				loop = false;
				}
			else
				nextMessage = responseString.substring( oldStart, newStart );
			Object[] args = { nextMessage, "" };
			addToResponseHeaders( new WTMessage( CLIENT_RESOURCE,
												 "47",
												 args ) );
			oldStart = newStart + delimiterLength;
			if( VERBOSE )
				System.out.println( "nextMessage = \"" + nextMessage + "\"" );
			}
		}			
		
	/**
	 * Fills exactly count slots, each time scanning for sep from the end of the previous match.
	 * Example: "a,b,c" with "," and 3 takes a from 0 to 1 and starts again at 2, takes b from 2 to
	 * 3 and starts at 4, then finds no separator and takes the remainder c.
	 */
	private static String[] parseIntoArray( String messSet, String sep, int count )
	{
		int newStart = 0;
		int oldStart = 0;
		String[] newArray = new String[count];
		for( int i = 0; i < newArray.length; i++ )
		{
			newStart = messSet.indexOf( sep, oldStart );
			if( newStart == -1 )
				newArray[i] = messSet.substring( oldStart, messSet.length() );
			else
				newArray[i] = messSet.substring( oldStart, newStart );
        	oldStart = newStart + sep.length();
			if( VERBOSE )
				System.out.println( "newArray[" + i + "] = \"" + newArray[i] + "\"" );
		}
		return newArray;
	}
	
	/**
	 * Stores the checksum form value on the context document's primary content when that primary
	 * is an uploaded file. Empty, absent or negative values are ignored. A non-numeric value, or a
	 * failure in the lookup or the update, is printed to standard error rather than thrown.
	 */
	private void persistChecksum( Properties fData )
	{
		String checksumString = (String)fData.get("checksum");
		if( VERBOSE )
			System.out.println( "checksumString = " + checksumString );
		if( ( checksumString != null ) && ( checksumString.length() > 0 ) )
		{
			long checksum = -1;
			try
        	{	
        		checksum = Long.parseLong( checksumString );
        		if ( checksum >= 0 )
        		{
        			FormatContentHolder document = (FormatContentHolder)getContextObj();
					FormatContentHolder wrapper = (FormatContentHolder) ContentHelper.service.getContents( document );
					ContentItem primary = ContentHelper.getPrimary(wrapper);
					if( primary instanceof ApplicationData ) 
					{
						ApplicationData appData = ( ApplicationData ) primary;	
						// The value is set on the in-memory item, then persisted with
						// updateAppData against the content holder.
						appData.setChecksum( checksum );
						try
						{
							ContentHelper.service.updateAppData( wrapper, appData );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
        		}
        	}
        	catch( Exception e )
        	{
        		e.printStackTrace();
        	}
		}
		return;
	}
	
	private void processFeedback( Properties fData )
	{
		// Runs persistChecksum first, then reads uploadFeedback, an integer code from the upload
		// step. The code only matters when the File field is non-empty. Codes 6, 7 and 8, the
		// file-not-found, unchanged and declined cases, add a content-resource message naming the
		// file. Codes 1, 4 and 5, and any other value, only log under verbose. A non-numeric code
		// is printed and ignored.
		persistChecksum( fData );
		String feedbackString = (String)fData.get("uploadFeedback");
		if( VERBOSE )
			System.out.println( "feedbackString = " + feedbackString );
		if( ( feedbackString != null ) && ( feedbackString.length() > 0 ) )
		{
			int feedback = -1;
			try
        	{	
        		feedback = Integer.parseInt( feedbackString );
        		if ( feedback >= 0 )
        		{
        			String filePath = fData.getProperty( "File" );
					if( VERBOSE )
						System.out.println( "in processFeedback() - filePath is " + filePath );
        			if ( filePath != null && filePath.length() > 0)
        			{
        				Object[] args = { filePath };
        				// Example: feedback "7" with File "C:/a.doc" adds fileUnchangedNoUpload
        				// with that path as its argument.
        				switch (feedback)
        				{
        					case 1:
        						if( VERBOSE )
									System.out.println( "in NO_UPLOAD case" );
        						break;
        					case 4:
        						if( VERBOSE )
									System.out.println( "in SUCCESS case" );
        						break;
        					case 5:
        						if( VERBOSE )
									System.out.println( "in FAILURE case" );
        						break;
        					// in these cases we tell the user why the file
        					// was not uploaded
        					case 6:
        						if( VERBOSE )
									System.out.println( "in FILE_NOT_FOUND case" );
        						addToResponseHeaders( new WTMessage( CONTENT_RESOURCE, 
																	 "fileNotFoundNoUpload",
																	 args ) );
        						break;
        					case 7:	
        						if( VERBOSE )
									System.out.println( "in FILE_UNCHANGED case" );
        						addToResponseHeaders( new WTMessage( CONTENT_RESOURCE,
																	 "fileUnchangedNoUpload",
																	 args ) );
        						break;	
        					case 8:	
        						if( VERBOSE )
									System.out.println( "in DECLINED_UPLOAD case" );
        						addToResponseHeaders( new WTMessage( CONTENT_RESOURCE, 
        															 "fileChangedNoUpload",
        															 args ) );
        						break;
        					default:
        						if( VERBOSE )
									System.out.println( "in default case" );
							}
        			}
        		}
        	}
        	catch( Exception e )
        	{
        		e.printStackTrace();
        	}
		}
		return;
	}
	
/**
 * This little method queries the document for a property named [fieldName] if it's
 * found, its UpperLimit value is returned, otherwise a default limit for the
 * name, number or title field is used.
**/ 
	private int getUpperLimit( String fieldName )
	{
		// The UpperLimit comes from introspecting WTDocument's property descriptor. The defaults
		// apply only on WTIntrospectionException: 60 for name, 32 for number, 64 for title and 0
		// for any other field.
		int returnValue = 0;
		try
		{
		returnValue = ((Integer)WTIntrospector.getClassInfo ( WTDocument.class.getName()).getPropertyDescriptor(fieldName).getValue("UpperLimit")).intValue();
			if( VERBOSE )
				System.out.println( "field name= " +  fieldName);
			if( VERBOSE )
				System.out.println( "field upperLimit= " +  returnValue);
		}
		catch( WTIntrospectionException e)
		{
			if( fieldName.equals("name"))
				returnValue = 60;
			else if( fieldName.equals("number"))
				returnValue = 32;
			else if( fieldName.equals("title"))
				returnValue = 64;	
				
		}
		return returnValue;	
	}
	
/**
 * Validation aid.  This checks the [field] against a upper length limit acquired from 
 * the document, or a default.
 * Returns true if the field is null or its stored length is less than or equal to the
 * database limit for this field.
**/ 

	
	private boolean checkLength( String fieldName, String field )
	{		
		if( VERBOSE )
			System.out.println( "field name= " +  fieldName);
		if( VERBOSE )
			System.out.println( "field = " +  field);
		// A null field passes; otherwise its stored length, as measured by PersistenceHelper, must
		// fit the limit from getUpperLimit. Example: if introspection fails, a number is checked
		// against 32.
		if ((field != null) && (! PersistenceHelper.checkStoredLength( field, getUpperLimit(fieldName)) ))
		{
			if( VERBOSE )
				System.out.println( "upper limit violation");
			return false;
		}
		return true;
	}
}
