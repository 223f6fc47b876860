package wt.content;

import java.applet.AppletContext;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fv.master.RedirectDownload;
import wt.httpgw.AuthBridgeServletHelper;
import wt.httpgw.GatewayURL;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.EncodingConverter;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
*
*	Description: Helper methods for working with content holders and their content items
*	(content lists, upload, download and view content URLs, access check holders).
*	This class also contains constants used by other classes in the package.
*
*/

public class ContentHelper implements Externalizable {
    private static final String RESOURCE = "wt.content.contentResource";
    private static final String CLASSNAME = ContentHelper.class.getName();

    public static final ContentService service =
	(ContentService)ServiceFactory.getService ( ContentService.class );

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 1057250739934009264L;

    private static boolean DEBUG = false;
    private static boolean FORCE_DOWNLOAD=true;

    public static final String UPLOAD_METHOD = "saveContent";
    public static final String DOWNLOAD_METHOD = "viewContent";
    private static final String HTTP_CLASS = "wt.content.ContentHttp";

    public final static String ORIGINAL_FILE_NAME_TAG = "ofn";
    public final static String HOLDER_KEY = "ContentHolder";
    public final static String APP_DATA_KEY = "HttpOperationItem";
    public final static String FORCE_DOWNLOAD_KEY  = "forceDownload";

    private static Logger logger = LogR.getLogger("wt.content");

    static {
       try {
          WTProperties props = WTProperties.getLocalProperties();

	  // Both flags are read once, at class load. The field defaults above apply when the property
	  // is absent.
	  DEBUG = props.getProperty ("wt.content.DEBUG", DEBUG);
	  FORCE_DOWNLOAD = props.getProperty ("wt.content.forceDownload", FORCE_DOWNLOAD);
          if ( DEBUG ){
             logger.setLevel(Level.ALL);
          }
       } catch ( Throwable t ){
           System.err.println("Error initializing " + ContentHttp.class.getName());
           t.printStackTrace(System.err);
           // Any failure while reading properties aborts class initialization, so every later use
           // of ContentHelper fails too.
           throw new ExceptionInInitializerError(t);
       }
    }


    /**
     * Only the version marker is written; this class has no instance state to externalize.
     */
    public void writeExternal(ObjectOutput output)
	throws IOException {
	output.writeLong (EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
	throws IOException, ClassNotFoundException {

       // The stream holds just the long written by writeExternal, so reading it consumes the whole
       // externalized form.
       long streamVersionUID = input.readLong ();

       readVersion (this, input, streamVersionUID, false, false);
    }

    protected boolean readVersion (ContentHelper copy, ObjectInput input,
                                      long streamVersionUID, boolean passThrough, boolean changedOIDs)
        throws IOException, ClassNotFoundException
    {
       // is it the current version?
       if (streamVersionUID == EXTERNALIZATION_VERSION_UID)
          return readVersion957977401221134810L (input, streamVersionUID, changedOIDs);

       // no -> let the old version reading method handle it
       else {
          // Any UID other than the current one is passed on; readOldVersion either accepts it or
          // throws InvalidClassException.
          boolean ret = readOldVersion (input, streamVersionUID, passThrough, changedOIDs);

          // tell the blob stream that the object was evolved
          if (input instanceof PDSObjectInput)
             EvolvableHelper.requestRewriteOfEvolvedBlobbedObject ();

          return ret;
       }
    }

    private boolean readOldVersion (ObjectInput input, long streamVersionUID,
                                      boolean passThrough, boolean changedOIDs)
        throws IOException, ClassNotFoundException
    {
       boolean ok = true;

       // Only this one earlier format is accepted. It carries no fields after the marker, so there
       // is nothing more to read. Any other UID throws.
       if (streamVersionUID == OLD_FORMAT_VERSION_UID)
          return ok;

       throw new InvalidClassException (CLASSNAME,
                         "Local class not compatible: stream classdesc " +
                         "externalizationVersionUID=" + streamVersionUID +
                         " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }


 /**
 *
 * @param ContentHolder
 * @return Vector of ContentItem
 *
 * @see ContentHelper
 */

   public static Vector getContentList(ContentHolder content) throws WTException {
	// Callers never get null. A holder with no content vector yields a new empty Vector.
	if(content.getContentVector() == null)
	    return new Vector();
	else
	    return content.getContentVector();
   }

/**
 *
 * @param ContentHolder
 * @return Vector of URLData objects that the content points to
 *
 * @see ContentHelper, URLData
 */


   public static Vector getURLData(ContentHolder content) throws WTException {
        // Only URLData items are kept. A holder with no content vector yields an empty Vector.
        Vector v = new Vector();
        if (content.getContentVector() != null) {
           logger.debug("DEBUG: getURLData entering");
           Enumeration e = content.getContentVector().elements();
           while (e.hasMoreElements()) {
              ContentItem item = (ContentItem) e.nextElement();
              if (item instanceof URLData) {
                 v.addElement( (URLData) item );
              }
           }
        }
        return v;
   }


/**
 *
 * @param ContentHolder
 * @return Vector of ApplicationData objects that the content points to
 *
 * @see ContentHelper, ApplicationData
 */


   public static Vector getApplicationData(ContentHolder content) throws WTException {
        // Only ApplicationData items are kept. A holder with no content vector yields an empty
        // Vector.
        Vector v = new Vector();
        if (content.getContentVector() != null) {
           logger.debug("DEBUG: getURLData entering");
           Enumeration e = content.getContentVector().elements();
           while (e.hasMoreElements()) {
              ContentItem item = (ContentItem) e.nextElement();
              if (item instanceof ApplicationData) {
                 v.addElement( (ApplicationData) item );
              }
           }
        }
        return v;
   }

/**
 *
 * @param HttpContentOperation
 * @return Vector of status objects of the operation
 *
 * @see HttpContentOperation
 */


   public static Vector getStatusList(HttpContentOperation op) throws WTException {
	return op.getStatusV();
   }

/**
 *
 * @param HttpContentOperation, AppletContext
 * @throws WTException
 *
 * @see HttpContentOperation, AppletContext
 */

   public static void doUpload(HttpContentOperation op, AppletContext context) throws WTException {

  	// The upload page is shown in the frame named " ".
  	context.showDocument(op.getGenerateUploadHtmlURL()," ");
   }

/**
 *
 * @param HttpContentOperation, HttpOperationItem, AppletContext
 * @throws WTException, InterruptedException
 *
 * @see HttpContentOperation, HttpOperationItem, AppletContext
 */

   public static void doDownload(HttpContentOperation op, HttpOperationItem item, AppletContext context) throws WTException, InterruptedException {
	// "_blank" opens the download in a new browser window.
	context.showDocument( op.getDownloadURL(item),"_blank");
   }

   public static void doDownload(ContentHolder content, ApplicationData item, AppletContext context) throws WTException, InterruptedException {
        context.showDocument( item.getViewContentURL(content),"_blank");
   }

/**
 *
 * @param URLData, AppletContext
 * @throws WTException, MalformedURLException
 * @see URLData, AppletContext
 */

   public static void followURL(URLData url, AppletContext context) throws WTException, MalformedURLException {
	// A malformed location throws MalformedURLException before anything is shown.
	context.showDocument( new URL( url.getUrlLocation() ),"_blank");
   }

/**
 *
 * @param ContentHolder
 * @return boolean T(True) or F(False)
 * @see ContentHelper, ContentHolder
 */
   public static boolean needToGetContent(ContentHolder content) {
	// true means the holder reports no contents.
	return (!content.isHasContents());
   }

/**
 *
 * @param ContentHolder
 * @return HttpContentOperation
 * @throws WTException
 * @see ContentHelper, HttpContentOperation
 */

   public static HttpContentOperation getOperation(ContentHolder content) throws WTException {
	return content.getOperation();
   }

/**
 *
 * @param FormatContentHolder
 * @return ContentItem
 *
 * @see ContentHelper, ContentItem
 */
   public static ContentItem getPrimary(FormatContentHolder container) {
	return container.getPrimary();
   }

/**
 *
 * @param Aggregate
 * @return Vector
 * @throws WTException
 * @see ContentHelper, Aggregate
 */
   public static Vector getAggregateFiles(Aggregate container) throws WTException {
	return container.getFiles();
   }


/**
 *
 * @param ContentHolder
 * @return The upload URL for this object
 * @throws WTException
 * @see ContentHelper, ContentHolder
 */
   public static URL getUploadURL(ContentHolder content) throws WTException{

   	return getUploadURL(PersistenceHelper.getObjectIdentifier(content));

   }


/**
 *
 * @param ObjectIdentifier
 * @return The upload URL for this object
 * @throws WTException
 * @see ContentHelper, ObjectIdentifier
 */

   public static URL getUploadURL(ObjectIdentifier oid) throws WTException{

	// Every URL built here passes through makeSimilarURL before being returned.
	return makeSimilarURL(GatewayURL.buildAuthenticatedURL(HTTP_CLASS, UPLOAD_METHOD,
			 oid.getStringValue()));
   }


/**
 *
 * @param ContentHolder, ApplicationData
 * @return The Download URL for this object
 * @throws WTException
 * @see ContentHelper, ApplicationData
 */

   public static URL getDownloadURL(ContentHolder content, ApplicationData appData) throws WTException{

	// A null file name means the ApplicationData's own file name is used.
	return getDownloadURL(content, appData, (String)null);

   }
/**
 *
 * @param Aggregate
 * @return Vector of the aggregate's files
 * @throws WTException
 * @see ContentHelper, Aggregate
 */

   public static Vector getAggregateMembers(Aggregate aggregate) throws WTException {
	return aggregate.getFiles();
   }


   /**
 *
 * @param ContentHolder
 * @return Return all the content list complete.
 * @throws WTException
 * @see ContentHelper, ContentHolder
 */

   public static Vector getContentListAll(ContentHolder content) throws WTException {
        Vector tempVector = new Vector();
        // The primary, when present, comes first, followed by every item of the content vector in
        // order.
        if((content instanceof FormatContentHolder) && (((FormatContentHolder) content).getPrimary() != null)) {
            tempVector.addElement(((FormatContentHolder) content).getPrimary());
        }
        Vector v = content.getContentVector();
        if( v  != null) {
            for (Enumeration e = v.elements() ; e.hasMoreElements() ; ) {
                tempVector.addElement( e.nextElement());
            }
        }
        return tempVector;
   }

    /**
* The roles to exclude are given as a comma-separated String.
* @see ContentHolder
*
* eg getApplicationDataExcludeRoles(X, "Secondary,EDM_ATTACHMENT");
*/

    public static Vector getApplicationDataExcludeRoles(ContentHolder holder, String rolesString) throws WTException {
	// build up the list of roles to be excluded
	Vector excludeRoles = getExcludeRoles( rolesString );
	Vector applicationDataE = new Vector();
	Vector v = holder.getContentVector();

        if (v != null) {
           Enumeration e = v.elements();
           while (e.hasMoreElements()) {
              ContentItem item = (ContentItem) e.nextElement();
	      ContentRoleType role = item.getRole();
	      // Items that are not ApplicationData are dropped whatever their role.
	      if( (item instanceof ApplicationData) && (excludeRoles.indexOf( role ) == -1) ) {
		    applicationDataE.addElement( item );
	      }
           }
        }
	return applicationDataE;
    }

    public static Vector getContentListExcludeRoles(ContentHolder holder, String rolesString) throws WTException {
	Vector v = holder.getContentVector();
	// Returns before parsing rolesString, so a null rolesString only fails for holders that have
	// content.
	if( v == null ) {
	    return new Vector();
	}
	// build up the list of roles to be excluded
	Vector excludeRoles = getExcludeRoles( rolesString );
	Vector contentListE = new Vector();
	Enumeration e = v.elements();
	while( e.hasMoreElements() ) {
	    ContentItem item = (ContentItem) e.nextElement();
	    ContentRoleType role = item.getRole();
	    // indexOf compares with equals, so listing a role twice has no extra effect.
	    if( excludeRoles.indexOf( role ) == -1 ) {
		contentListE.addElement( item );
	    }
	}
	return contentListE;
    }


    // SERIALIZATION SUPPORT FOR Version 957977401221134810L

    private boolean readVersion957977401221134810L (ObjectInput input, long streamVersionUID,
                                                              boolean changedOIDs)
        throws IOException, ClassNotFoundException
    {

       // The current format has no fields after the marker, so reading always succeeds.
       return true;
    }

    public static URL getDownloadURL(ContentHolder content,ApplicationData appData, boolean useEventService) throws WTException
       { return getDownloadURL(content,appData,useEventService,(String)null);}

    public static URL getDownloadURL(ContentHolder content,ApplicationData appData, String fileName) throws WTException  {
        // Callers that give no forceDownload get the wt.content.forceDownload setting.
        return getDownloadURL(content,appData,fileName,FORCE_DOWNLOAD);
    }


    public static URL getDownloadURL(ContentHolder content,ApplicationData appData, String fileName, boolean forceDownload) throws WTException{
	// A null fileName falls back to the stored file name. If that is also null, the ofn parameter
	// is left out of the URL.
	if (fileName==null) {
		fileName = appData.getFileName();
        }

	ObjectIdentifier appDataOID = PersistenceHelper.getObjectIdentifier(appData);
	String oidString =  appDataOID.getStringValue();

	ObjectIdentifier contentOID = PersistenceHelper.getObjectIdentifier(content);
	String contentOIDString =  contentOID.getStringValue();

	Properties props = new Properties();
	props.put(HOLDER_KEY,contentOIDString);
	props.put(APP_DATA_KEY,oidString);
	if (fileName != null)
	    props.put(ORIGINAL_FILE_NAME_TAG, fileName);
	logger.debug("getDownloadURL: Force Download is "+forceDownload);
	// The force-download flag is always sent explicitly as "true" or "false".
	if (forceDownload)
	    props.put (FORCE_DOWNLOAD_KEY, "true");
	else
	    props.put (FORCE_DOWNLOAD_KEY, "false");
	// This overload always builds a RedirectDownload URL. Only the useEventService overload can
	// produce a ContentHttp URL.
	URL cgi_url= GatewayURL.buildAuthenticatedURL("wt.fv.master.RedirectDownload","redirectDownload",fileName,props);
        cgi_url = makeSimilarURL(cgi_url);
   	return cgi_url;
    }

    public static URL getDownloadURL(ContentHolder content,ApplicationData appData, boolean useEventService, String fileName) throws WTException  {
        // Callers that give no forceDownload get the wt.content.forceDownload setting.
        return getDownloadURL(content,appData,useEventService,fileName,FORCE_DOWNLOAD);
    }

/**
 *
 * @param ContentHolder, Application Data Item
 * @return The Download URL for this object; a ContentHttp view content URL when
 * useEventService is false, otherwise a RedirectDownload URL
 * @throws WTException
 * @see ContentHelper, RedirectDownload
 */

   public static URL getDownloadURL(ContentHolder content,ApplicationData appData, boolean useEventService, String fileName, boolean forceDownload) throws WTException{

        // A null fileName falls back to the stored file name. If that is also null, the ofn
        // parameter is left out of the URL.
        if (fileName==null)
          fileName = appData.getFileName();

	ObjectIdentifier appDataOID = PersistenceHelper.getObjectIdentifier(appData);
	String oidString =  appDataOID.getStringValue();

	ObjectIdentifier contentOID = PersistenceHelper.getObjectIdentifier(content);
	String contentOIDString =  contentOID.getStringValue();

	Properties props = new Properties();
	props.put(HOLDER_KEY,contentOIDString);
	props.put(APP_DATA_KEY,oidString);
	if (fileName != null)
	    props.put(ORIGINAL_FILE_NAME_TAG, fileName);
	logger.debug("getDownloadURL: Force Download is "+forceDownload);
	if (forceDownload)
	    props.put (FORCE_DOWNLOAD_KEY, "true");
	else
	    props.put (FORCE_DOWNLOAD_KEY, "false");
	URL cgi_url;
	// false gives a ContentHttp viewContent URL and true gives a RedirectDownload URL. Both carry
	// the same parameters and pass through makeSimilarURL.
	if (useEventService==false) {
		cgi_url = GatewayURL.buildAuthenticatedURL(HTTP_CLASS,DOWNLOAD_METHOD,fileName, props);
        cgi_url = makeSimilarURL(cgi_url);
		return cgi_url;
	} else {
		cgi_url = GatewayURL.buildAuthenticatedURL("wt.fv.master.RedirectDownload","redirectDownload",fileName,props);
        cgi_url = makeSimilarURL(cgi_url);
   		return cgi_url;
	}
    }



    private static Vector getExcludeRoles( String rolesString ) {
	// rolesString must not be null. Empty tokens such as the middle of "a,,b" are skipped, and
	// tokens are not trimmed, so "a, b" yields " b".
	StringTokenizer st = new StringTokenizer( rolesString, "," );
	Vector roles = new Vector();

	while( st.hasMoreElements() ) {
	    roles.addElement( ContentRoleType.toContentRoleType( (String) st.nextElement() ) );
	}

	return roles;
    }

    /**
     * This method returns the contentHolder that is to be used for access
     * checking the specified contentHolder. If the contentHolder is a working
     * copy, then the last master of the working copy is returned. If
     * contentHolder is not a working copy then contentHolder instace itself
     * is returned. <p>
     *
     * @param contentHolder The contentHolder instance to be be used for the
     * access check. Note that the working copy checks will be performed only
     * that instance of object in which this method is called. Returned
     * instances will be in same state as the one in the database and will be
     * inflated.
     * @return ContentHolder the contentHolder to be used for access checking
     *
     * @exception WTException if the iteration history cannot be obtained, or
     * if the latest version cannot be found, or if the setting of the
     * AccessEnforced flag fails.
     */
    public static ContentHolder getContentHolderForAccessCheck(ContentHolder contentHolder) throws WTException {
       return getContentHolderForAccessCheck( contentHolder, false ) ;
    }

    /**
     * This method returns the contentHolder that is to be used for access
     * checking the specified contentHolder. If the contentHolder is a working
     * copy, then the last master of the working copy is returned. If
     * contentHolder is not a working copy then contentHolder instance itself
     * is returned. <p>
     *
     * @param contentHolder The contentHolder instance to be be used for the
     * access check. Note that the working copy checks will be performed only
     * that instance of object in which this method is called. Returned
     * instances will be in same state as the one in the database and will be
     * inflated.
     * @param isPrivateToNormalCheckOutConversion boolean to indicate if this
     * access check is being performed because the privateCheckOut of an object
     * is being converted into a normal check out. In this case, a check needs
     * be performed if the current user is allowed to check-out the object. For
     * checking this, we need access check for the contentholder to ensure that
     * the new checked out copy that is being created is readable by the user.
     * In this scenario, we will do the check on contentHolder itself (not the
     * predecessor). For other scenarios, like undoCheckOut, another check
     * would be performed, so we want to avoid diplicate checks.
     *
     * @return ContentHolder the contentHolder to be used for access checking
     *
     * @exception WTException if the iteration history cannot be obtained, or
     * if the latest version cannot be found, or if the setting of the
     * AccessEnforced flag fails.
     */
    public static ContentHolder getContentHolderForAccessCheck(ContentHolder contentHolder,boolean isPrivateToNormalCheckOutConversion) throws WTException {
       if(logger.isDebugEnabled())
           logger.debug("getContentHolderForAccessCheck: holder = "+contentHolder+" isPrivateToNormalCheckOutConversion = "+isPrivateToNormalCheckOutConversion);

       // The single-holder form is a one-element batch call. The holder goes into
       // privateToNormalSet only when the flag is set.
       WTSet holders = new WTHashSet();
       holders.add(contentHolder);

       WTSet privateToNormalSet = new WTHashSet();
       if(isPrivateToNormalCheckOutConversion)
           privateToNormalSet.add(contentHolder);

       WTValuedMap objectMap = getContentHolderForAccessCheck( holders, privateToNormalSet);
       ContentHolder holderForAccessCheck;
       holderForAccessCheck = (ContentHolder)objectMap.getPersistable(contentHolder);
       if(logger.isDebugEnabled())
           logger.debug("getContentHolderForAccessCheck: Access check will be performed on "+holderForAccessCheck);
       return (ContentHolder)holderForAccessCheck;
    }


    /**
     * This method returns a map contentholders that is to be used for access
     * checking the specified objects. If the contentHolder is a working
     * copy, then the last master of the working copy is returned. If
     * contentHolder is not a working copy then contentHolder instace itself
     * is returned. <p>
     *
     * @param contentHolders The Set of contentHolders instances to be be used for the
     * access check. Note that the working copy checks will be performed only
     * that instance of object in which this method is called. Returned
     * objects values in the map will be in same state as the one in the database and will be
     * inflated.
     * @return a Map with keys being the objects passed as the first parameter
     * in the Set. The map values will hold the objects to be used for access
     * check corresponding to the key; i.e. the latest versions for working
     * copy objects or the object itself for non-working copy objects. This
     * method returns an empty map if the input set is empty
     *
     * @exception WTException if the iteration history cannot be obtained, or
     * if the latest version cannot be found, or if the setting of the
     * AccessEnforced flag fails.
     */
    public static WTValuedMap getContentHolderForAccessCheck(WTSet contentHolders) throws WTException {
        WTSet nullSet = null;
        return getContentHolderForAccessCheck(contentHolders, nullSet);
    }

    /**
     * This method returns a map contentholders that is to be used for access
     * checking the specified objects. If the contentHolder is a working
     * copy, then the last master of the working copy is returned. If
     * contentHolder is not a working copy then contentHolder instace itself
     * is returned. <p>
     *
     * @param contentHolders The Set of contentHolders instances to be be used for the
     * access check. Note that the working copy checks will be performed only
     * that instance of object in which this method is called. Returned
     * objects values in the map will be in same state as the one in the database and will be
     * inflated.
     * @param privateToNormalSet a Set of objects that are privateCheckOut
     * copies and for which this access check is being performed because the
     * privateCheckOut of an object is being converted into a normal check out.
     * In this case, a check needs be performed if the current user is allowed
     * to check-out the object that is being converted to normal checkout. We
     * need access check for this object to ensure that the new checked out
     * copy that is being created is readable for the user. In this scenario,
     * we will do the check on contentHolder itself (not the predecessor). For
     * other scenarios, like undoCheckOut, another check would be performed, so
     * we want to avoid duplicate checks.
     *
     * @return a Map with keys being the objects passed as the first parameter
     * in the Set. The map values will hold the objects to be used for access
     * check corresponding to the key; i.e. the latest versions for working
     * copy objects or the object itself for non-working copy objects. This
     * method returns an empty map if the input set is empty
     *
     * @exception WTException if the iteration history cannot be obtained, or
     * if the latest version cannot be found, or if the setting of the
     * AccessEnforced flag fails.
     */
    public static WTValuedMap getContentHolderForAccessCheck(WTSet contentHolders, WTSet privateToNormalSet) throws WTException {
       // A null or empty input yields an empty map, never null.
       WTValuedMap objectMap = new WTValuedHashMap(contentHolders == null ? 0 : contentHolders.size());

       if(contentHolders == null || contentHolders.isEmpty()) {
           return objectMap;
       }

       // Sort the holders into working copies, private working copies
       // and iterated objects that are not working copies.
       WTSet workingCopies = new WTHashSet();
       WTSet privateCopies = new WTHashSet();
       WTSet nonWorkingCopies = new WTHashSet();
       // Each holder falls into at most one set. Holders that are neither working copies nor
       // Iterated fall into none and map to themselves below.
       for (Iterator iter = (contentHolders.persistableCollection()).iterator(); iter.hasNext(); ) {
           ContentHolder contentHolder = (ContentHolder) iter.next();
           if((contentHolder instanceof Workable) && (WorkInProgressHelper
                                                      .isWorkingCopy((Workable)contentHolder))) {
               // A private working copy, also one that is being converted to a normal check-out,
               // maps to itself instead of to its predecessor's latest iteration.
               boolean isPrivateToNormal = ((privateToNormalSet != null) && (privateToNormalSet.contains(contentHolder)));
               if(WorkInProgressHelper.isPrivateWorkingCopy((Workable)contentHolder)
                  || isPrivateToNormal){
                   privateCopies.add(contentHolder);
               } else {
                   workingCopies.add(contentHolder);
               }
           } else if(contentHolder instanceof Iterated) {
               // Non-working-copy iterated holders map to their own latest iteration, which may
               // differ from the instance passed in.
               nonWorkingCopies.add(contentHolder);
           }
       }

       if(logger.isDebugEnabled()) {
           logger.debug("getContentHolderForAccessCheck: There are "+ privateCopies.size() +" private copy holders");
           logger.debug("getContentHolderForAccessCheck: There are "+ workingCopies.size() +" working copy holders");
           logger.debug("getContentHolderForAccessCheck: There are "+ nonWorkingCopies.size() +" non working iterated holders");
       }

       WTSet latestCandidates;
       // Access enforcement is turned off so predecessors and latest iterations still resolve when
       // the current user cannot read them. The finally block restores the previous setting even
       // if a lookup throws.
       boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
       try {
           WTValuedMap predecessorMap = VersionControlHelper.getPredecessors(workingCopies, false);
           // If any working copy lacks a predecessor, the whole batch fails instead of returning a
           // partial map.
           if(predecessorMap.size() != workingCopies.size()) {
                throw new WTException("Could not find predecessor for all the working copies");
           }

           latestCandidates = new WTHashSet();
           latestCandidates.addAll(predecessorMap.wtValues());
           latestCandidates.addAll(nonWorkingCopies);

           WTValuedMap lastIterationsMap = new WTValuedHashMap();
           // The latest-iterations lookup is skipped when there are no candidates, leaving an
           // empty map.
           if(!latestCandidates.isEmpty()) {
	   	lastIterationsMap = VersionControlHelper.service
                                        .getLatestIterations(latestCandidates, false);
           }

           // Populate the final Map
           for (Iterator iter = (contentHolders.persistableCollection()).iterator(); iter.hasNext(); ) {
               ContentHolder contentHolder = (ContentHolder) iter.next();
               Object holderForAccessCheck = null;

               if(workingCopies.contains(contentHolder)) {
                   // The predecessor of a working copy is its last master. The access-check holder
                   // is the latest iteration of that master.
                   Object lastMaster = predecessorMap.get(contentHolder);
                   if(lastMaster != null) {
                       holderForAccessCheck = lastIterationsMap.get(lastMaster);
                   }
               } else if(privateCopies.contains(contentHolder)) {
                       holderForAccessCheck = contentHolder;
               } else if(nonWorkingCopies.contains(contentHolder)) {
                       holderForAccessCheck = lastIterationsMap.get(contentHolder);
               } else {
                       holderForAccessCheck = contentHolder;
               }
               // Any holder whose lookup produced nothing is checked against itself, so every key
               // gets a non-null value.
               if(holderForAccessCheck == null) {
                       holderForAccessCheck = contentHolder;
               }
               objectMap.put(contentHolder, holderForAccessCheck);
           }
           // Values are inflated while access enforcement is still off.
           objectMap.wtValues().inflate();

       } finally {
           SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
       }
       // The second condition is always true at this point, because null input returned earlier.
       if(logger.isDebugEnabled() && contentHolders != null)
           logger.debug("getContentHolderForAccessCheck: Passed "+contentHolders.size()+" holders and returning "+objectMap.size()+" holders");
       return objectMap;
    }


    public static String encode(String toEncode,String charsetName) {

	try{
           // An unsupported charset throws here. The catch below then returns the input unchanged.
           byte bytes[] = toEncode.getBytes(charsetName);
           boolean needEncoding = false;
           int k = 0;
           for (; k < bytes.length;k++) {
             // Java bytes are signed, so every byte of a multi-byte or non-ASCII character is
             // negative and trips the < 32 test. A byte of 127 trips the > 126 test.
             if(bytes[k] < 32 || bytes[k] >126) {
                  needEncoding = true;
                  break;
             }
           }
           logger.debug("DEBUG: Encoding reqd = " + needEncoding);
           // A string made only of printable ASCII (32 to 126) is returned as is.
           if(! needEncoding)
                  return toEncode;
           EncodingConverter ec = new EncodingConverter();
           int len = toEncode.length();

           // If the string has no printable ASCII character, the whole string is encoded in one
           // call.
           int ascii = getNextIndexOfASCIIChar(toEncode,len,0);
           if(ascii == -1) {
             // no ascii chars in String.
             return ec.encode(toEncode);
           }

           StringBuffer sBuf = new StringBuffer(len);
           String tmpStr = null;
           int startIndex = 0;

           // Runs of non-printable characters are encoded, and printable characters are copied
           // through unchanged. For example, "aé" gives an empty run, then 'a' copied, then "é"
           // encoded as the tail.
           for(;;) {
              tmpStr =(ascii >= 0) ? toEncode.substring(startIndex,ascii) : toEncode.substring(startIndex);

              if(tmpStr.length() > 0)
                 ec.encode(sBuf,tmpStr);
              if(ascii < 0)
                  break;
              sBuf.append(toEncode.charAt(ascii));
              startIndex = ascii + 1;
              // Stops when the last copied ASCII character was the final one, so no empty tail is
              // encoded.
              if(startIndex >= len)
                  break;
              ascii = getNextIndexOfASCIIChar(toEncode,len,startIndex);
           }
           return sBuf.toString();

        } catch(Exception  e) {
            if( DEBUG )
               logger.warn("Error while encoding...!!!",e);
        }

    // Reached only after an exception; the original string is returned.
    return toEncode;
    }


    /**
     * Scans from start up to but not including lengthOfString. Returns -1 when no char in 32 to
     * 126 is found.
     */
    private static int getNextIndexOfASCIIChar(String inString, int lengthOfString, int start)
    {
	for (int k=start;k<lengthOfString;k++) {
	    char c = inString.charAt(k);
	    // if char is between 32 and 126 while scanning forward
	    // then return the index of the char
	    if ( c >=32 && c <=126 )
		return k;
	}
	// if char not found then return -1
	return -1;
    }


    /**
     * Returns a URL similar to the URL specified as its argument.
     * @param currentURL a URL
     * @return a URL which is a modified version of the argument, as built by
     * AuthBridgeServletHelper.
     * @see AuthBridgeServletHelper
     */
    public static URL makeSimilarURL(URL currentURL) {

        // The trace flag is read once so both trace lines agree.
        boolean trace = logger.isTraceEnabled();

        if (trace)
            logger.trace("makeSimilarURL currentURL= " + currentURL);

        URL modifiedURL = AuthBridgeServletHelper.makeSimilarURL(currentURL);

        if (trace)
            logger.trace("makeSimilarURL modifiedURL = " + modifiedURL);

        return modifiedURL;
    }

    /**
     * return the view content url for given appData & contentHolder. Calls getViewContentURL(appData, contentHolder, useRedirect) with useRedirect=true
     * @param appData
     * @param contentHolder
     * @return the view content URL
     * @throws WTException
     */
    public static URL getViewContentURL(ApplicationData appData, ContentHolder contentHolder) throws WTException {
        return getViewContentURL(appData, contentHolder, true);
    }

    /**
     * @param appData
     * @param contentHolder
     * @param useRedirect
     * @return the view content url
     * @throws WTException
     */
    public static URL getViewContentURL(ApplicationData appData, ContentHolder contentHolder, boolean useRedirect) throws WTException {
        // A null appData or holder gives null without any lookup.
        if(appData == null || contentHolder == null) return null;

        WTValuedMap wtvMap = new WTValuedHashMap();
        wtvMap.put(appData, contentHolder);

        WTKeyedMap resultMap = getViewContentURL(wtvMap, useRedirect);
        URL url = null;
        if(resultMap != null) {
           // The result is null if the batch call returned null or had no entry for appData.
           url = (URL) resultMap.get(appData);
        }
        return url;
    }

    /**
     * Returns a Map of view content URLs for the appDataHolder Map that gets passed, using the
     * preferred URL from RedirectDownload.
     * @param appDataHolderMap WTValuedMap with ApplicationData object as the key and the parent ContentHolder Object as the value.
     * @return Map WTKeyedMap of view content URLs for the ApplicationData in the given holderMap.
     * @throws WTException
     */
     public static WTKeyedMap getViewContentURL(WTValuedMap appDataHolderMap) throws WTException {
         return getViewContentURL(appDataHolderMap, true);
     }

     public static WTKeyedMap getViewContentURL(WTValuedMap appDataHolderMap, boolean useRedirect) throws WTException {
         // A null or empty map gives null, not an empty map, so callers must check for null.
         if(appDataHolderMap == null || appDataHolderMap.isEmpty()) return null;

         WTKeyedMap urlMap=null;
         try {
              // The preferred URLs come from RedirectDownload. An IOException switches to the
              // fallback below instead of propagating.
              urlMap = RedirectDownload.getPreferredURL(appDataHolderMap, useRedirect);
         }catch(IOException ie) {
              logger.debug("IOException while getting preferred url - will return view content url",ie);
              /***
               * get the view content url instead.
               */
              urlMap = new WTKeyedHashMap();
              WTValuedMap.WTValuedEntry entry=null;
              ApplicationData appData=null;
              ContentHolder holder=null;
              URL url;
              for(Iterator iterator = appDataHolderMap.entrySet().iterator(); iterator.hasNext();) {
                  entry = (WTValuedMap.WTValuedEntry) iterator.next();
                  holder = (ContentHolder) entry.getValueAsPersistable();
                  appData = (ApplicationData) entry.getKeyAsPersistable();
                  // The fallback builds a ContentHttp view-content URL with the appData's own file
                  // name and the configured force-download default.
                  url = getDownloadURL(holder, appData, false, null);
                  urlMap.put(appData, url);
              }
         }
         return urlMap;
     }

} // End of ContentHelper
