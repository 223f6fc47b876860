/*
 * Moves file content between HTTP clients and the content store. Uploads read a multipart body
 * into the items of an HttpContentOperation. Downloads and views stream stored content back, with
 * Content-Type and Content-Disposition chosen from local properties and the user agent. The static
 * block reads those properties once into flags that every method shares. Upload and download run
 * inside a Transaction, step the operation status through RUNNING to COMPLETE or IGNORE, and mark
 * it failed in a separate transaction when the work does not commit. request.bizData carries
 * results between calls on the same request: the exception from the streaming saveContent, the
 * parsed POST fields from the streaming viewContent, and the enumeration of saved content from
 * uploadContent.
 */
package wt.content;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.container.batch.BatchContainer;
import wt.container.batch.BatchContainerFactory;
import wt.container.batch.TransactionContainer;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fv.ChapteredContentReadWriteDelegate;
import wt.fv.FvProperties;
import wt.fv.StoredItem;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.fv.master.MasterProperties;
import wt.fv.master.RemoteUploadInputStream;
import wt.fv.master.ReplicatedItem;
import wt.fv.uploadtocache.UploadToCacheConstants;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.pom.DBProperties;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtHelper;
import wt.representation.RepresentationHelper;
import wt.util.EncodingConverter;
import wt.util.MPInputStream;
import wt.util.MPInputStreamIfc;
import wt.util.RMIMPInputStream;
import wt.util.WTException;
import wt.util.WTProperties;

public class ContentHttp implements Externalizable, RemoteAccess
{
	/**
	 * Resource bundle name passed to every ContentException this class throws.
	 */
	private static final String RESOURCE = "wt.content.contentResource";

	private static final String CLASSNAME = ContentHttp.class.getName();

	static final long serialVersionUID = 1;

    /**
     * Written by writeExternal as the only serialized value; readVersion accepts this value or
     * OLD_FORMAT_VERSION_UID and rejects anything else.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    protected static final long OLD_FORMAT_VERSION_UID = 5118342768375907918L;

    public static final String CONTENT_TYPE_HDR = "Content-Type";

    public static final String FILENAME_HDR = "filename";

    public static final String NAME_HDR = "name";

    public static final String CHAPTER_NAME_HDR = "x-ptc-chapter-name";

    public static final String PTC_CONTENT_LENGTH_HDR = "x-ptc-content-length";

    public static final String CONTENT_LENGTH_HDR = "Content-Length";

    public static final String MULTI_PART_CONTENT_TYPE_HDR_VALUE = "multipart/mixed";

    public static final String MULTI_PART_BODY_CONTENT_TYPE_HDR_VALUE = "x-ptc/x-part";

    public static final String DOWNLOAD_CHAPTER_NAME_KEY = "download-chapter";

    public static final String DOWNLOAD_DELEGATE_NAME_KEY = "delegate-name";

    public static final String CHAPTERED_DOWNLOAD_KEY = "chaptered-download";
    /**
     * Ends every header line in a multipart chapter header and brackets the trailer;
     * computeChaptersResponseLength counts its bytes, so it must match what is written.
     */
    public static final String CRLF = "\r\n";

	private static final String BOUNDARY_PREFIX = "--";

    /**
     * Regular expression for a colon and any whitespace around it. For example, "delegate-name :
     * foo" splits into "delegate-name" and "foo".
     */
    private static final String KEY_VALUE_SEPARATOR = "\\s*[:]\\s*";

	/**
	 * From wt.content.DEBUG; when true, the static block sets the shared "wt.content" logger to
	 * Level.ALL.
	 */
	private static boolean DEBUG = false;

	/**
	 * From wt.content.forceDownload, default true; it selects the attachment branches in
	 * addForceContentInfoToResponse and downloadContent.
	 */
	private static boolean FORCE_DOWNLOAD = true;

	/**
	 * From wt.content.downloadContentType, default application/octet-stream; if set to an empty
	 * value, downloadContent uses the item's MIME type instead.
	 */
	private static final String DOWNLOAD_CONTENT_TYPE;

	/**
	 * From wt.content.viewContentType, default empty, so viewContent normally sends the item's
	 * MIME type.
	 */
	private static final String VIEW_CONTENT_TYPE;

	private static final boolean SUN_ONE;

	/**
	 * From wt.content.NameFix; when true, the Content-Disposition headers otherwise limited to
	 * agents matched by isRequestFromIE are sent to every agent.
	 */
	private static boolean NAMEFIX = false;

	private static Logger logger = LogR.getLogger("wt.content");

	/**
	 * Substrings of MasterProperties.SUPPORTED_BROWSERS; viewContent matches the user agent
	 * against them to choose between rethrowing an error and answering with status 500.
	 */
	private static final Vector<String> supportedBrowsers = new Vector<String>();

	/**
	 * Lowercase extensions without the dot, from wt.content.xssVulnerableExtensions, default htm,
	 * html and exe; checkForXSSVulnerableExtensions looks names up here.
	 */
	private static final Set<String> xssVulExtensions = new HashSet<String>();

	/**
	 * Milliseconds added to the current time for the Expires header. The property is in minutes
	 * with default -1, which gives -60000, so addExpiresHeader adds nothing. A value of 5 gives
	 * 300000.
	 */
	public static long CONTENT_EXPIRES_AFTER = 0l;

	/**
	 * Substrings that isRequestFromIE searches for in the lowercased user agent; the configured
	 * tokens are stored as split, without trimming or lowercasing.
	 */
	private static Set<String> IE_USER_AGENTS = new HashSet<String>();

	static {
		// Any failure here becomes an ExceptionInInitializerError, so the class fails to load; the
		// final fields are assigned only inside this try.
		try {
			WTProperties localProperties = WTProperties.getLocalProperties();
			DOWNLOAD_CONTENT_TYPE = localProperties.getProperty(
					"wt.content.downloadContentType",
					"application/octet-stream");
			VIEW_CONTENT_TYPE = localProperties.getProperty(
					"wt.content.viewContentType", "");
			DEBUG = localProperties.getProperty("wt.content.DEBUG", false);
			FORCE_DOWNLOAD = localProperties.getProperty(
					"wt.content.forceDownload", true);
			SUN_ONE = localProperties.getProperty("wt.content.SunOne", false);
			NAMEFIX = localProperties.getProperty("wt.content.NameFix", false);
			// Minutes times 60 times 1000 gives milliseconds; the multiplication is done in long
			// arithmetic because 60l is a long.
			CONTENT_EXPIRES_AFTER = 60l * 1000
					* localProperties.getProperty("wt.content.ExpiresAfter", -1);

			// StringTokenizer skips empty tokens, so "a,,b" gives only a and b.
			StringTokenizer tokens = new StringTokenizer(
					MasterProperties.SUPPORTED_BROWSERS, ",");
			while (tokens.hasMoreTokens()) {
				supportedBrowsers.add(tokens.nextToken());
			}

			StringTokenizer st = new StringTokenizer(localProperties.getProperty(
					"wt.content.xssVulnerableExtensions", "htm,html,exe"), ",");
			while(st.hasMoreTokens()){
				xssVulExtensions.add(st.nextToken().toLowerCase());
			}
			// String.split keeps each token verbatim, including any spaces around the commas.
			String [] userAgentarray = localProperties.getProperty("wt.content.MSIEUserAgents", "msie,chromeframe,trident").split(",");
		    for(String userAgent : userAgentarray){
		    	IE_USER_AGENTS.add(userAgent);
		    }



			// Debug messages

		
			if (DEBUG) {
				logger.setLevel(Level.ALL);
			}

		} catch (Throwable e) {
			System.err.println("Error initializing " + ContentHttp.class.getName());
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}

	}

	
	 /**
	  * Holds the "key: value" lines of a POST body as a multi-valued map. parsePOSTInputStream
	  * fills it, and isMultiChapterDownloadRequest and generateMultipartResponse read it through
	  * request.bizData. Values for a repeated key are kept in the order they arrive.
	  */
	 public static class RequestData {
	        private HashMap<String, List<String>> properties;
	 
	        public RequestData() {
	            this.properties = new HashMap<String, List<String>>();
	        }
	 
	        /**
	         * Returns the first value stored for the key, or null when the key is absent or its
	         * list is empty.
	         */
	        public String getProperty(String key) {
	            String value = null;
	            List<String> list = properties.get(key);
	            if (list != null && list.size() > 0) {
	                value = list.get(0);
	            }
	            return value;
	        }
	 
	        /**
	         * Returns the stored list itself or null; callers test for null to learn whether the
	         * key was sent at all.
	         */
	        public List<String> getMultiValuedProperty(String key) {
	            return properties.get(key);
	        }
	 
	        /**
	         * Appends to the key's list, creating the list on first use; duplicate values are
	         * kept.
	         */
	        public void setProperty(String key, String value) {
	            List<String> list = properties.get(key);
	            if (list == null) {
	                list = new ArrayList<String>();
	                properties.put(key, list);
	            }
	            list.add(value);
	        }
	    }
	
	/**
	 * No instance state is serialized, only the format version number.
	 */
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);

	}

	/**
	 * Reads the version number and lets readVersion accept or reject it; there are no fields to
	 * restore.
	 */
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException
	{
		long version = input.readLong();
		readVersion(this, input, version, false, false);

	}

	/**
	 * Provides the capability to deserialize multiple format versions. Evolving
	 * this class requires adding logic to this method to properly handle each
	 * new format version while preserving the logic required to handle all
	 * previous format versions. The default(compatible) format processing is
	 * done here. It should leave the input stream positioned so that each
	 * subclass can then deserialize its own fields.
	 * 
	 * @param input
	 * @param version
	 * @param passThru
	 *            If true, only hand the version parameter to the superclass.
	 * @param embedded
	 *            Tells super that it is embedded in another instance, so don't
	 *            look for a version number.
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	 */
	protected boolean readVersion(ContentHttp classInstance,
			ObjectInput input, long version, boolean passThru, boolean embedded)
			throws IOException, ClassNotFoundException
	{

		// Stays true on both accepted paths; readOldVersion either returns true or throws, so this
		// method never returns false.
		boolean restoredVersion = true;

		if (version == EXTERNALIZATION_VERSION_UID) {

			// nothing to read

		} else {

			// we deserialize each previous release separately to allow isolated
			// changes

			restoredVersion = readOldVersion(input, version, passThru, embedded);

		}

		return restoredVersion;

	}

	/**
	 * Processes all old versions of this class.
	 * 
	 * @param input
	 * @param version
	 * @param passThru
	 *            If true, only hand the version parameter to the superclass.
	 * @param embedded
	 *            Tells super that it is embedded in another instance, so don't
	 *            look for a version number.
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	 * 
	 */
	private boolean readOldVersion(ObjectInput input, long version,
			boolean passThru, boolean embedded) throws IOException,
			ClassNotFoundException
	{

		boolean restoredVersion = true;

		if (version == OLD_FORMAT_VERSION_UID) {

			// the old format carries no data

		} else {

			// Any version other than the two known constants fails, and the message shows both the
			// stream's number and the local one.
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible:" + " stream classdesc "
							+ "externalizationVersionUID=" + version
							+ " local class " + "externalizationVersionUID="
							+ EXTERNALIZATION_VERSION_UID);

		}

		return restoredVersion;

	}

	/**
	 * Reads the incoming InputStream written by POST and stores it in the
	 * vault.
	 * 
	 * @param request
	 *            must contain a query string with the object identifier of the
	 *            HttpContentOperation.
	 * @param response
	 *            ignored.
	 * @param dataInputStream
	 *            InputStream from HTTPServer.
	 *  
	 */
	public static void uploadContent(HTTPRequest request, HTTPResponse response, InputStream dataInputStream)
			throws WTException, PropertyVetoException, IOException
	{
		// Passes true as the last flag, which parseAndSaveInfo hands on to updateContent for every
		// item.
		uploadContent(request, response, dataInputStream, true);
	}

	/**
	 * Writes to response the contents specified in the request
	 * 
	 * @param request
	 *            must contain a query string with the "HttpContentOperation"
	 *            and "HttpOperationItem" object identifiers.
	 * @param response
	 *            gets the HTTP response output stream.
	 */
	public static void downloadContent(HTTPRequest request,
			HTTPResponse response) throws WTException, IOException,
			PropertyVetoException
	{
		// A null name makes the three-argument downloadContent use the item's stored file name.
		downloadContent(request, response, (String) null);
	}

	/**
	 * Parses the POST posted data and stores it under bizData
	 * 
	 * @param request
	 * @param response
	 * @param dataInputStream
	 */
	public static void viewContent(HTTPRequest request, HTTPResponse response, InputStream dataInputStream)
	{
		// Stores a RequestData, or null for a form-urlencoded body. isMultiChapterDownloadRequest
		// and generateMultipartResponse later read that value from the same request.
		request.bizData = parsePOSTInputStream(request, dataInputStream);
	}

	public static void viewContent(HTTPRequest request, HTTPResponse response)
			throws WTException, IOException, PropertyVetoException
	{
		// lastIndexOf gives -1 when there is no slash, and substring(0) then keeps the whole
		// path_info. For example, "/x/y/report.pdf" becomes "report.pdf".
		String pathInfo = request.getProperty("cgi.path_info", "");
		// If there is no / after the object URL then we use the whole path_info
		// as the filename.
		viewContent(request, response, pathInfo.substring(pathInfo
				.lastIndexOf('/') + 1), null, null);
	}

	/**
	 * Reads the incoming InputStream written by POST and stores it in the
	 * vault.
	 * 
	 * @param request
	 *            must contain a query string with the object identifier of the
	 *            content holder to save.
	 * @param response
	 *            ignored.
	 * @param dataInputStream
	 *            InputStream from HTTPServer.
	 *  
	 */
	public static void saveContent(HTTPRequest request, HTTPResponse response, InputStream dataInputStream)
			throws WTException, PropertyVetoException, IOException
	{

		try {
			// The body is split on the boundary that the gateway recorded as
			// cgi.multipart_boundary.
			MPInputStream in = new MPInputStream(dataInputStream, request
					.getProperty("cgi.multipart_boundary"));
			saveContent(request.getQueryString(), in);
		} catch (Exception exc) {
			// The exception is stored rather than thrown, so the two-argument saveContent can
			// report it on the same request.
			request.bizData = exc;
		}
	}

	/**
	 * Reads the streams and stores the content in the vault.
	 * 
	 * @param oidStr
	 *            the object identifier (String) of the content holder to save
	 * @param vrts
	 *            the actuals streams of data.
	 */

	public static void saveContent(String oidStr, Vector vrts) throws Exception {
		// Wraps the vector of streams so that the same private saveContent path processes RMI
		// uploads.
		saveContent(oidStr, new RMIMPInputStream(vrts));
	}

	/**
	 * Returns a status message if the save was a success.
	 * 
	 * @param request
	 *            holds the exception of the save, if any, in bizData.
	 * @param response
	 *            used to transmit the result status.
	 */

	public static void saveContent(HTTPRequest request, HTTPResponse response)
			throws WTException, PropertyVetoException, IOException,
			InvocationTargetException, IllegalAccessException
	{

		// The writer is flushed on every path but never closed, which leaves the response stream
		// to its owner.
		PrintWriter out = new PrintWriter(response.getOutputStream());

		// A null bizData counts as success, because the streaming saveContent stores an exception
		// only when it fails.
		if (request.bizData == null) {
			// if we are here than everything's fine
			out.println(HtmlUtil.beginHtml(""));
			out.println("Content Upload was a success!");
			out.println(HtmlUtil.endHtml());

		} else if (request.bizData instanceof Exception) {

			Exception exc = (Exception) request.bizData;
			// The text is flushed before the rethrow, so the client has received something even
			// when the exception ends the request.
			out.println("Error occured");
			out.flush();

			if (exc instanceof WTException) {
				throw (WTException) exc;
			} else if (exc instanceof PropertyVetoException) {
				throw (PropertyVetoException) exc;
			} else if (exc instanceof IOException) {
				throw (IOException) exc;
			} else if (exc instanceof InvocationTargetException) {
				throw (InvocationTargetException) exc;
			} else if (exc instanceof IllegalAccessException) {
				throw (IllegalAccessException) exc;
			} else {
				// Exception types outside the five rethrown ones are reported in the body instead
				// of being thrown.
				out.println("Unsupported error caught " + exc.getMessage());
			}
		}
		out.flush();
	}

	/**
	 * cancelUpload
	 * 
	 * @param operation
	 * @param contentHolder
	 * @throws WTException 
	 */
	private static void cancelUpload(HttpContentOperation operation, ContentHolder contentHolder) throws WTException, PropertyVetoException
	{
		logger.debug("DEBUG: in cancelUpload 1");

		// Reloads the operation with its item statuses, because the status list comes from this
		// copy and not from the argument.
		HttpContentOperation opStatus =
			ContentHelper.service.getHttpContentOperationStatuses(operation);

		Vector statusList = ContentHelper.getStatusList(opStatus);
		// With no item list there is nothing to remove, so only the CANCEL status is written.
		if(statusList == null)
		{
			ContentServerHelper.service.updateStatus(
                opStatus, HttpOperationStatus.CANCEL);

			return;
		}

		Enumeration operations = statusList.elements();

		logger.debug("DEBUG: in cancelUpload 2");

		// Collects the content item of each status entry; each must be an ApplicationData, or the
		// cast throws.
		Vector applicationDatas = new Vector();
		if(operations != null)
		{
			HttpOperationItem opItem;
			while(operations.hasMoreElements())
			{
				logger.debug("DEBUG: processing another cancelled upload object");

				opItem = (HttpOperationItem) operations.nextElement();
				applicationDatas.addElement((ApplicationData) opItem.getContentItem());
			}

			if(applicationDatas.size() > 0)
			{
				TransactionContainer transaction = BatchContainerFactory.instantiateTransactionContainer();
 				BatchContainer container =
                    BatchContainerFactory.instantiateGeneralBatchContainer(
                        transaction, "main");

				// The container must hold every item before remove is called, because each removal
				// is recorded as an assertion on the transaction container.
				container.populate(applicationDatas.elements());

				// remove the cancelled uploads that have no format
				Enumeration eAD = applicationDatas.elements();
				while(eAD.hasMoreElements())
				{
					ApplicationData ad = (ApplicationData) eAD.nextElement();
					// An item is kept when its format name is non-null, non-empty and not "NONE";
					// every other item is removed.
					if(ad.getFormat() != null
                        && ad.getFormat().getFormatName() != null
                        && ad.getFormat().getFormatName().length() != 0
                        && !ad.getFormat().getFormatName().equals("NONE"))
					{
						continue;
					}
					container.remove(ad);
				}

				// contentUpdate runs only when at least one removal was recorded, so a cancel that
				// keeps every item does not touch the holder.
				if(transaction.getAssertions().hasMoreElements())
				{
					ContentHelper.service.contentUpdate(contentHolder, transaction);
				}
			}
		}

		logger.debug("DEBUG: in cancelUpload 2");
        // The CANCEL status is written last, after any content removal.
        HttpContentOperation	updStatus =
			ContentServerHelper.service.updateStatus(
                opStatus, HttpOperationStatus.CANCEL);

		logger.debug("DEBUG: in cancelUpload 3 status = " +
			updStatus.getOperationStatus().toString());
	}

	/**
	 * parseAndSaveInfo
	 * 
	 * @param contentHolder
	 * @param dataInputStream
	 * @return
	 * @throws WTException
	 * @throws PropertyVetoException
	 * @throws IOException
	 */
	private static ApplicationData parseAndSaveInfo(ContentHolder contentHolder,
            MPInputStream dataInputStream, HttpOperationItem operationItem)
		throws WTException, PropertyVetoException, IOException
	{
		// Defaults the flag to true, as the public uploadContent does.
		return parseAndSaveInfo(contentHolder, dataInputStream, operationItem, true);
	}

    /**
     * parseAndSaveInfo
     * 
     * @param contentHolder
     * @param dataInputStream
     * @return the updated content item, or null if no file was sent for it
     * @throws WTException
     * @throws PropertyVetoException
     * @throws IOException
     */
    private static ApplicationData parseAndSaveInfo(
        ContentHolder contentHolder,
        MPInputStream dataInputStream,
        HttpOperationItem operationItem,
        boolean checkTypeMatmaybeb)
        throws WTException, PropertyVetoException, IOException
    
    {
        // The item record that this part of the body fills; it comes from the operation item and
        // is replaced by what updateContent returns.
        ApplicationData applicationData =
            (ApplicationData) operationItem.getContentItem();

        // Every item needs at least one more part; running out of parts is treated as a request
        // without a file.
        if (!dataInputStream.hasMoreObjectBodies())
        {
            throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
        }

        String fieldInputName = dataInputStream.getBodyHeader(NAME_HDR);

        logger.debug("DEBUG: fieldInputName = " + fieldInputName);

        String fileName = null;

        // Loop until we hit the part after a file name entry in the
        // information.
        boolean checkFileName = true;
        // Walks the parts for one item. An optional FormatName part is consumed. A "newFile" part
        // without a file name is skipped and the loop repeats. Any other part without a file name
        // means no file for this item. A part with a file name ends the loop. For example,
        // FormatName, then newFile with no file name, then a part with a file name ends at the
        // third part.
        while (checkFileName)
        {
            logger.debug("DEBUG: parseAndSaveInfo - in loop ...");

            if (fieldInputName.equals("FormatName"))
            {
                // the format name is read but not used
                dataInputStream.readString().trim();

                if (!dataInputStream.hasMoreObjectBodies())
                {
                    throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
                }
                fieldInputName = dataInputStream.getBodyHeader(NAME_HDR);
            }

            fileName = dataInputStream.getBodyHeader(FILENAME_HDR);

            logger.debug("DEBUG: fileInputName = " + fieldInputName + " fileName = " + fileName);

            if (fileName == null || fileName.length() == 0)
            {
                if (fieldInputName.equals("newFile"))
                {
                    logger.debug("DEBUG: parseAndSaveInfo - continuing ...");

                    if (!dataInputStream.hasMoreObjectBodies())
                    {
                        throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
                    }
                    fieldInputName = dataInputStream.getBodyHeader(NAME_HDR);
                } else
                {
                    logger.debug("DEBUG: no file entered - continuing on " + applicationData.getFormat().getFormatName());

                    // Drains the rest of the body in 1024-byte reads until read returns -1, then
                    // returns null; uploadContent marks the item IGNORE for a null result.
                    byte buffer[] = new byte[1024];
                    while (dataInputStream.read(buffer, 0, buffer.length) >= 0)
                        ;

                    return null;
                }
            } else
            {
                checkFileName = false;
            }
        }

        // The file name is stored as ContentServerHelper.getFileName of the sent name, and the
        // sent name is kept unchanged as the upload path.
        applicationData.setFileName(ContentServerHelper.getFileName(fileName));
        applicationData.setUploadedFromPath(fileName);
        // Passes the stream positioned at the file part; the returned item replaces the local one
        // and becomes the method's result.
        applicationData = ContentServerHelper.service.updateContent(contentHolder, applicationData, dataInputStream, checkTypeMatmaybeb);
        return applicationData;
    }

	/**
	 * saveContent
	 * 
	 * @param oidStr
	 * @param dataInputStream
	 */
	private static void saveContent(String oidStr, MPInputStreamIfc dataInputStream) throws Exception
	{
		// trx is set to null right after commit, so the finally block rolls back only when start,
		// processing or commit did not complete.
		Transaction trx = null;
		try {
			logger.debug("DEBUG: saveContent queryString = " + oidStr);
			// An empty object id fails before any lookup or transaction.
			if (oidStr.length() == 0) {
				throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
			}

			ContentHolder contentHolder = ContentServerHelper.service.getContentHolder(new ObjectIdentifier(oidStr));

			// Guarantee to rollback the trx under uncompleted unexpected
			// situations
			trx = new Transaction();
			trx.start();
 			// The whole multipart stream is processed against the holder inside the single
 			// transaction.
 			ContentHTTPStreamHelper.processContentStream(contentHolder, new ContentHTTPStream(dataInputStream));
			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}
 
	 /**
     * Adds a 'Cache-Control' header (HTTP/1.1) or a 'Pragma' header with the value 'cache' to the response when the
     * request comes from IE and wt.content.SunOne is set.
     */
	private static void addCacheStatement(HTTPRequest request, HTTPResponse response) throws WTException {
		// Compares the server protocol to "HTTP/1.1" to pick the header that suits the protocol
		// version.
		boolean http1_1 = request.getProperty("cgi.server_protocol").equals("HTTP/1.1");
		boolean msie = isRequestFromIE(request);
		logger.debug("ContentHttp: DEBUG: http1_1 = " + http1_1 + "\n\t" + " msie = " + msie + "\n\t" + " SUN_ONE = "
				+ SUN_ONE);
		if (SUN_ONE && msie) {
            if (http1_1) {
				response.setHeader("Cache-Control", "cache");
            } else {
				response.setHeader("Pragma", "cache");
			}
		}
	}
    
	public static void uploadContent(HTTPRequest request, HTTPResponse response, InputStream dataInputStream, boolean checkTypeMatmaybeb)
		throws WTException, PropertyVetoException, IOException
	{
		// The whole query string is the object id of the HttpContentOperation.
		String queryStringHolder = request.getQueryString();

		if (queryStringHolder.length() == 0) {
			throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
		}

		HttpContentOperation operation = ContentServerHelper.service.getHttpContentOperation(new ObjectIdentifier(queryStringHolder));

		// Set true only after a commit. While it stays false, the outer finally marks the
		// operation failed in its own transaction, even for early errors such as a missing part.
		boolean executed = false;
		try {

			ContentHolder contentHolder = ContentServerHelper.service.getContentHolder(operation);
			contentHolder.setOperation(operation);
			// Starts with the holder; each saved ApplicationData is appended, and the enumeration
			// is published in bizData after the commit.
			Vector contents = new Vector();
			contents.addElement(contentHolder);

			MPInputStream dataInput = new MPInputStream(dataInputStream, request.getProperty("cgi.multipart_boundary"));

			// Find and set the char encoding in a template file
			try {
				Vector i18nLocales = LanguagePreference.getAcceptLanguagePreferences(request
						.getProperty("cgi.http_accept_language"));
				WTProperties properties = WTProperties.getLocalProperties();
				String uploadTemplate = properties.getProperty("wt.content.uploadTemplate", "content/upload");
				HTMLTemplate template = new HTMLTemplate(TemplateName.getWindchill(uploadTemplate));
				try {
					template.init(i18nLocales);
					String charset = template.getEncoding();
					dataInput.setEncoding(charset);
				} finally {
					// The template input is closed even when init or getEncoding throws.
					template.closeInput();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			logger.debug("DEBUG: importContent1");

			// The body must begin with a continueUpload part, then a count part, then the parts
			// for each item in order.
			if (!dataInput.hasMoreObjectBodies()) {
				throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
			}

			String paramName = dataInput.getBodyHeader(NAME_HDR);

			logger.debug("DEBUG: importContent2 - " + paramName);

			if (!paramName.equals("continueUpload")) {
				throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
			}

			String tmp = dataInput.readString().trim();

			// Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" continues
			// while "yes" or an empty value cancels the upload.
			boolean continueUpload = Boolean.valueOf(tmp).booleanValue();

			logger.debug("DEBUG: continueUpload = " + continueUpload
					+ " tmp = " + tmp);

			if (!continueUpload) {
				logger.debug("DEBUG: cancelling upload return");

				// The cancel runs in its own transaction and leaves bizData null, which callers
				// read as no saved contents.
				Transaction trx = new Transaction();
				try {
					trx.start();
					ContentServerHelper.service.initTrx(operation);
					cancelUpload(operation, contentHolder);
					request.bizData = null;

					logger.debug("DEBUG: cancelling upload status = "
							+ operation.getOperationStatus().toString());

					trx.commit();
                    executed = true;
					trx = null;

				} finally {
					if (trx != null) {
						trx.rollback();
					}
				}
				// The return runs after executed was set, so the outer finally does not mark
				// failure; if the cancel throws, executed stays false and failure is marked.
				return;
			}

			if (!dataInput.hasMoreObjectBodies()) {
				throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
			}

			paramName = dataInput.getBodyHeader(NAME_HDR);

			logger.debug("DEBUG: importContent2 - " + paramName);

			if (!paramName.equals("count")) {
				throw new ContentException(RESOURCE, contentResource.NO_FILE_IN_REQUEST, null);
			}

			tmp = dataInput.readString().trim();

			// A non-numeric count throws NumberFormatException, and the outer finally marks the
			// operation failed.
			int count = Integer.parseInt(tmp);

			logger.debug("DEBUG: count = " + count);

			// The RUNNING status is written before this method starts its transaction.
			operation = ContentServerHelper.service.updateStatus(operation,
					HttpOperationStatus.RUNNING);

			Transaction trx = new Transaction();
			try
			{
				trx.start();
				ContentServerHelper.service.initTrx(operation);
				// Locking the operation and the holder inside the transaction serializes
				// concurrent updates to either object.
				PersistentObjectManager.getPom().lock(operation);
				PersistentObjectManager.getPom().lock(contentHolder);

				// Creates count new upload items on the operation and returns the updated
				// operation, whose status list drives the loop.
				operation =
					ContentServerHelper.service.initializeNewUploads(
						contentHolder, operation, count);

				Vector operations = ContentHelper.getStatusList(operation);

				// Items are processed in status-list order, which must match the order of the item
				// parts in the body, because each call reads the next parts.
				Enumeration e = operations.elements();
              
                    HttpOperationItem operationItem;
                    while(e.hasMoreElements())
                    {
                        logger.debug("DEBUG: processing another upload");

                        operationItem =
                            (HttpOperationItem) e.nextElement();
              
                        // Each item is set to RUNNING before its parts are read.
                        operation =
                            ContentServerHelper.service.updateStatus(operation, 
                                operationItem, HttpOperationStatus.RUNNING);

                        ApplicationData applicationData =
                            parseAndSaveInfo(contentHolder, dataInput, operationItem, checkTypeMatmaybeb);

                        // Defaults to true, so an item without a file is checked against
                        // MODIFY_CONTENT.
                        boolean primOrSec = true;

                        if (applicationData != null)
                        {
                            primOrSec =
                                applicationData.getRole().equals(ContentRoleType.PRIMARY)
                                    || applicationData.getRole().equals(ContentRoleType.SECONDARY);
                        }

                        ContentHolder anchor =
                            ContentHelper.getContentHolderForAccessCheck(contentHolder);
                        boolean hasPermission = false;
                        try
                        {
                            // PRIMARY and SECONDARY roles need MODIFY_CONTENT on the access-check
                            // holder, and every other role needs MODIFY. An exception from the
                            // check counts as denied.
                            hasPermission =
                                ((primOrSec && AccessControlHelper.manager
                                    .checkAccess(anchor,
                                        AccessPermission.MODIFY_CONTENT))
                                    || (!primOrSec && AccessControlHelper.manager
                                        .checkAccess(anchor,
                                            AccessPermission.MODIFY)));
                        } catch (WTException e1)
                        {
                            hasPermission = false;
                        }

                        if (!hasPermission)
                        {
                            // Denial is thrown after the item was passed to updateContent; the
                            // finally blocks roll back trx and mark the operation failed.
                            throw new ContentException(RESOURCE, contentResource.NO_MODIFY_CONTENT_ACCESS, null);
                        }

                        // A saved item is added to the contents and marked COMPLETE; an item
                        // without a file is marked IGNORE.
                        if (applicationData != null)
                        {
                            contents.addElement(applicationData);

                            operation =
                                ContentServerHelper.service.updateStatus(operation,
                                    operationItem, HttpOperationStatus.COMPLETE);
                        } else
                        {
                            // no file was sent for this item
                            operation =
                                ContentServerHelper.service.updateStatus(operation,
                                    operationItem, HttpOperationStatus.IGNORE);
                        }
                    }

                

				// Holders that carry a format have it recomputed once, after all items are
				// processed.
				if (contentHolder instanceof FormatContentHolder) {
					ContentServerHelper.service.updateHolderFormat((FormatContentHolder) contentHolder);
				}

				operation = ContentServerHelper.service.updateStatus(operation, HttpOperationStatus.COMPLETE);
				trx.commit();
                executed = true;
				trx = null;

				// bizData is set only after the commit, so callers never see contents from a
				// rolled-back upload.
				request.bizData = contents.elements();

			} finally {
				if (trx != null) {
					trx.rollback();
				}
			}

		} finally {
			if (!executed) {
				Transaction trx = new Transaction();

				try {
					trx.start();
					ContentServerHelper.service.initTrx(operation);
					operation = ContentServerHelper.service.updateStatusAsFailed(operation);
					trx.commit();
					trx = null;

				} finally {
					if (trx != null) {
						trx.rollback();
					}
				}
			}
		}
	}

	/**
	 * Returns the contents specified in the request URL. The query string
	 * must contain "ContentHolder" and "HttpOperationItem" information.
	 * 
	 * @param request
	 *            contains the request information.
	 * @param response
	 *            gets the HTTP response output stream.
	 */
	public static void viewContent(HTTPRequest request,
			HTTPResponse response, String originalFileName)
			throws WTException, IOException, PropertyVetoException
	{
		viewContent(request, response, originalFileName, null, null);
	}

	public static void viewContent(HTTPRequest request,
			HTTPResponse response, String originalFileName,
			ContentHolder holder, ApplicationData applicationData)
			throws WTException, IOException, PropertyVetoException
	{

		String queryString = request.getQueryString();
		logger.debug("DEBUG: viewContent queryString = " + queryString);

		// Closed in the finally block whichever branch opened it.
		InputStream contentStream = null;
		try {
			if (queryString.length() == 0) {
				throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
			}
			Properties property = request.splitQueryString();
			String holderStr = property.getProperty("ContentHolder");
			logger.debug("holderStr : " + holderStr);
			String appDataStr = property.getProperty("HttpOperationItem");
			logger.debug("appDataStr : " + appDataStr);
			String forceDownloadFromRequest = property.getProperty("");
			// An "ofn" query parameter overrides the file name passed by the caller.
			String tmpFN = property.getProperty("ofn");
			logger.debug("tmpFN : " + tmpFN);
			if (tmpFN != null) {
				originalFileName = tmpFN;
			}
			// True only when the parameter equals exactly "true". Any other value is still
			// non-null, and that keeps addForceContentInfoToResponse out of its FORCE_DOWNLOAD
			// branch.
			boolean forceDownloadFromRequestObj = false;

			if (forceDownloadFromRequest != null && forceDownloadFromRequest.equals("true")) {
				forceDownloadFromRequestObj = true;
			}

			// Both object ids are required even when holder and item are passed in, because the
			// query string is checked first.
			if (holderStr == null || appDataStr == null) {
				throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
			}

			// Objects passed by the caller are reused; only missing ones are fetched by their ids.
			if (holder == null) {
				holder = ContentServerHelper.service.getContentHolder(new ObjectIdentifier(holderStr));
			}
			if (applicationData == null) {
				applicationData = ContentServerHelper.service.getApplicationData(new ObjectIdentifier(appDataStr));
			}

			// A configured view content type wins; an empty one falls back to the item's MIME
			// type.
			String contentType = VIEW_CONTENT_TYPE;
			if (contentType.length() == 0) {
				contentType = ContentServerHelper.service.getMimeType(applicationData);
			}
			logger.debug("DEBUG: viewContent Content-Type = " + contentType);
			response.setHeader("Content-Type", contentType);

			// The stored file name is the last fallback, after the argument and the "ofn"
			// parameter.
			if (originalFileName == null) {
				originalFileName = applicationData.getFileName();
			}
			logger.debug("DEBUG: viewContent originalFileName = " + originalFileName);
		
			// added for forcing download or for setting display disposition
			addForceContentInfoToResponse(request, response, originalFileName, forceDownloadFromRequest,
					forceDownloadFromRequestObj, isRequestFromIE(request));

			addExpiresHeader(request, response);

			addCacheStatement(request, response);

			// The holder link is set on the item before any stream lookup or event uses it.
			applicationData.setHolderLink(HolderToContent.newHolderToContent(holder, applicationData));
			// The chaptered path runs only when the POST fields in bizData carried the
			// chaptered-download key.
			if (isMultiChapterDownloadRequest(request)) {
				logger.debug("post viewContent request");
				Streamed sd = null;
				try {
					// Uses the already loaded stream object when there is one and loads it by id
					// otherwise. If that object no longer exists, the item is refreshed and its
					// new stream data is loaded.
					if (applicationData.getStreamData().isObjectInflated()) {
						sd = (Streamed) applicationData.getStreamData().getObject();
					} else {
						sd = (Streamed) PersistenceHelper.manager.refresh(applicationData.getStreamData()
								.getObjectId());
					}
				} catch (ObjectNoLongerExistsException oolee) {
					applicationData = (ApplicationData) PersistenceHelper.manager
							.refresh(applicationData);
					sd = (Streamed) PersistenceHelper.manager.refresh(applicationData.getStreamData()
							.getObjectId());
				}
				// Database stream data is copied to a temporary file, because the chapter delegate
				// reads a File; the temporary file is deleted after the response, even on failure.
				if (sd instanceof StreamData) {
					contentStream = sd.retrieveStream();
					File tempFile = getTemporaryFile(contentStream, sd);
					try {
						generateMultipartResponse(request, response, tempFile);
					} finally {
						tempFile.delete();
					}
				} else {
					// if can find contentFile
					File cFile = getContentFile(applicationData, sd);
					if (cFile != null) {
						generateMultipartResponse(request, response, cFile);
					} else // pull & create temp file
					{
						logger.debug("pull & create temp file for " + sd);
						contentStream = new RemoteVaultItem((StoredItem) sd).retrieveStream();
						File tempFile = getTemporaryFile(contentStream, sd);
						try {
							generateMultipartResponse(request, response, tempFile);
						} finally {
							tempFile.delete();
						}
					}
				}
			} else {

				contentStream = ContentServerHelper.service.findContentStream(applicationData);
				// The stored file size is sent both as Content-Length and as the custom length
				// header, before any body bytes are written.
				Long contentLength = new Long(applicationData.getFileSize());

				response.setHeader("Content-Length", contentLength.toString());
				response.setHeader("x-ptc-content-length", contentLength.toString());

                int totalSize = 0;
	            OutputStream out = response.getOutputStream();

                byte dataBuf[] = new byte[FvProperties.READ_BUFFER_SIZE];

	            if (contentStream != null || applicationData.getFileSize() != 0) {
		            // file size can be 0 if empty file is saved by user
		            // but, we write empty file anyway
		            int readSize;
		            // Copies buffer by buffer until read returns -1.
		            while ((readSize = contentStream.read(dataBuf, 0, dataBuf.length)) >= 0) {
			             out.write(dataBuf, 0, readSize);
                        
		            }
	            }
                out.flush();
			}
		} catch (Exception ex) {

			// The user agent is searched for each configured browser substring; the first match
			// stops the search.
			boolean supportedBrowser = false;
			for (int i = 0; i < supportedBrowsers.size(); i++) {
                if (request.getProperty("cgi.http_user_agent", "")
						.indexOf((String) supportedBrowsers.get(i)) >= 0)
                {
					supportedBrowser = true;

                    break;
				}
			}

            // For unmatched agents the error propagates, with non-WTException causes wrapped in a
            // WTException.
            if (!supportedBrowser) {
				if (ex instanceof WTException) {
					throw (WTException) ex;
				} else {
					throw new WTException(ex);
				}
			} else {
				logger.error("Error in viewContent", ex);

				if(ex.getLocalizedMessage() != null) {
					// For matched agents the error is logged and answered with status 500, using
					// the localized message as the reason when there is one.
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getLocalizedMessage());
                } else {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				// This return also skips the view events below, so events fire only after a
				// successful transfer.
				return;
			}
        }
        finally
        {
            if ( null != contentStream )
            {
                try
                {
                    // Close failures are printed and do not replace an exception already in
                    // flight.
                    contentStream.close();
                }
                catch ( IOException ioException )
                {
                    ioException.printStackTrace();
                }
            }
        }
		// Fire viewed event
		logger.debug(" *** viewContent : Calling Post down load event ");
		// After a successful view, the post-download event fires first; the project VIEW_CONTENT
		// event is emitted only when emitViewEvent returns false.
		ContentServerHelper.service.dispatchPostDownloadEvent(holder, applicationData);
		boolean hasRep = RepresentationHelper.service.emitViewEvent(holder, applicationData);
		if (!hasRep) {
			ProjMgmtHelper.service.emitEvent("VIEW_CONTENT", holder, null);
		}
	}

	/**
	 * An inputStream is pulled and stored as a temporary file
	 * 
	 * @param cIS -
	 *            InputStream to be saved in temp file
	 * @param sd -
	 *            Streamed object informationa
	 * @return File - temporary file
	 */
	private static File getTemporaryFile(InputStream cIS, Streamed sd) throws WTException {
		FileOutputStream fos = null;
		File cFile = null;
		try {
			logger.debug("getTemporaryFile. is = " + cIS + "; sd = " + sd);
			// Uses the wt.temp directory when it is set, and the platform's default temporary
			// directory otherwise.
			String tmpDirName = WTProperties.getLocalProperties().getProperty("wt.temp");
			// The stored object's identifier string is the file name prefix, and createTempFile
			// adds a random part and the default ".tmp" suffix.
			cFile = File.createTempFile(sd.getPersistInfo().getObjectIdentifier().toString(), null,
					tmpDirName == null ? null : new File(tmpDirName));
			fos = new FileOutputStream(cFile);
            int b;
            byte[] buf = new byte[DBProperties.LOB_CHUNK_SIZE];

            // Copies in buffers of the database LOB chunk size until read returns -1.
            while ((b = cIS.read(buf)) >= 0) {
                fos.write(buf, 0, b);
            }
            // Closed before returning so the whole content is written to disk before another
            // reader opens the file.
            fos.close();
			return cFile;
		} catch (IOException fex) {
			logger.error("Error in findContentFile: ", fex);
			// On a copy failure the partial file is closed and deleted, and the error is rethrown
			// as a WTException.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException cex) {
					logger.debug(cex.getMessage(), cex);
				}
			}
			if (cFile != null) {
				cFile.delete();
			}
			throw new WTException(fex);
		}
	}

	/**
	 * Finds the File based on the ContetItem & StreamingData inputs The
	 * following order is followed to find the file - 1.Check if it is local
	 * 2.Check if it has a local replicated item 3.Check if we have adHoc
	 * caching turned on and pull the content into the local vault.
	 * 
	 * @param contentItem -
	 *            identifies the content item
	 * @param sd -
	 *            Object containing streaming details of the content item
	 * @return File - file handle to retrieve the data from, or null
	 */
	private static File getContentFile(ApplicationData contentItem, Streamed sd) throws WTException {
		InputStream responseStream = null;
		logger.debug("getContentFile. appData = " + contentItem + "; sd = " + sd);
		File contentFile = null;
		StoredItem si = (StoredItem) sd;
		// Lookup order: the item's own local file, then a local replicated copy, then an ad-hoc
		// pull into the local vault.
		if (si.isLocal()) {
			logger.debug("Streamed found local");
			LocalVaultItem lvi = new LocalVaultItem(si);
			contentFile = lvi.getStoredItemFile();
		} else {
			try {
				ReplicatedItem localRI = si.findLocalReplicatedItem();
				if (localRI != null) {
					logger.debug("localRI = " + localRI);
					LocalVaultItem lvi = new LocalVaultItem(localRI);
					contentFile = lvi.getStoredItemFile();
				} else if (MasterProperties.ADHOC_CACHING_FLAG > 0
						&& contentItem.getFileSize() >= FvProperties.FILE_SIZE_THRESHOLD) {
					responseStream = new RemoteVaultItem(si).retrieveStream();
					logger.debug("pulledStream = " + responseStream);
					RemoteUploadInputStream ruis = new RemoteUploadInputStream(responseStream, sd);
					StoredItem storedItem = ruis.remotePullAndStoreStream();

					// The pull must yield a local stored item, or the request fails with the
					// stream id in the message.
					if (storedItem != null && storedItem.isLocal()) {
						LocalVaultItem lvi = new LocalVaultItem(storedItem);
						contentFile = lvi.getStoredItemFile();
					} else {
						throw new WTException("Failed to get content for streamid " + sd.getStreamId());
					}
				} else {
					logger.debug("Adhoc caching not possible.");
				}
			} catch (WTException e) {
				// Each WTException from the lookup is logged and wrapped again before being
				// thrown.
				logger.error("Error in findContentFile: ", e);
				throw new WTException(e);
			}
		}
		return contentFile;
	}

	/**
	 * Builds the part header that precedes a chapter in a multi-part
	 * response.
	 * 
	 * @return a String representing the chapter header.
	 */
	private static String buildChapterHeader(String chapterName, long lextent, String boundarystr) {
		// Builds the header that starts each chapter part. With boundary "abc", chapter "c1" and
		// length 10, it gives CRLF, "--abc", CRLF, the Content-Type line, "Content-Disposition:
		// attachment", the chapter-name line with "c1" in quotes, and the length line "…: 10"
		// followed by a blank line.
		StringBuilder chapterheader = new StringBuilder();
		chapterheader.append(CRLF);
		chapterheader.append(BOUNDARY_PREFIX);
		chapterheader.append(boundarystr);
		chapterheader.append(CRLF);
		chapterheader.append(CONTENT_TYPE_HDR);
		chapterheader.append(": ");
		chapterheader.append(MULTI_PART_BODY_CONTENT_TYPE_HDR_VALUE);
		chapterheader.append(CRLF);
		chapterheader.append("Content-Disposition:" + " " + "attachment");
		chapterheader.append(CRLF);
		chapterheader.append(CHAPTER_NAME_HDR + ": " + "\"" + chapterName + "\"" + CRLF);
		chapterheader.append(PTC_CONTENT_LENGTH_HDR + ": " + lextent + CRLF + CRLF);// external
																							// size
		return chapterheader.toString();
	}

	/**
	 * Adds the trailer bytes, then each chapter's header bytes and chapter size, so the result
	 * must match exactly what generateMultipartResponse writes. With a 30-character boundary the
	 * trailer is 2+2+30+2+2 = 38 bytes, and one 100-byte chapter with an H-byte header gives 138 +
	 * H.
	 */
	private static final long computeChaptersResponseLength(ChapteredContentReadWriteDelegate delegate,
			List<String> chapters, String boundary, String boundaryterminator)
			throws WTException {
		int crlflength = CRLF.getBytes().length;
		long chaptersLength = boundaryterminator.getBytes().length;

		// With no chapters, only the trailer length is returned.
		if (chapters == null || chapters.isEmpty()) {
			return chaptersLength;
		}

		for (String aChapterName : chapters) {
			// Asks the delegate for each size, once here and again when the header is written, so
			// both calls must give the same value.
			long len = delegate.getChapterSize(aChapterName);
			chaptersLength = chaptersLength + len;
			chaptersLength = chaptersLength
					+ buildChapterHeader(aChapterName, len, boundary).getBytes().length;

		}
		return chaptersLength;
	}

	/**
	 * Writes a multi-part reponse in which each part contains 1 requested
	 * chapter. In case user does not specify chapter names that he/she wishes
	 * to download, all the chapters in the content item are streamed.
	 * 
	 * @param request
	 * @param response
	 * @param contentFile -
	 *            file holding the content of the streamed item
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws WTException
	 */
    public static void generateMultipartResponse(HTTPRequest request, HTTPResponse response, File contentFile)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            WTException {
        logger.debug("generateMultipartResponse");
        // bizData must hold a RequestData here; any other type makes the cast throw.
        RequestData requestData = (RequestData) request.bizData;
        // The delegate class name comes from "delegate-name", then from "delegatename", and falls
        // back to the default constant when missing or empty.
        String delegateName = requestData.getProperty(DOWNLOAD_DELEGATE_NAME_KEY);
        if (delegateName == null) {
            delegateName = requestData.getProperty("delegatename");
        }

        if (delegateName == null || delegateName.isEmpty()) {
            delegateName = UploadToCacheConstants.DEFAULT_DELEGATE_NAME;
        }
        List<String> chapters = requestData.getMultiValuedProperty(DOWNLOAD_CHAPTER_NAME_KEY);
        logger.debug("delegateName = " + delegateName);
        logger.debug("contentFile = " + contentFile);
        String mixedContentType = null;
        // A fresh random boundary per response, also used in the Content-Type header and in every
        // chapter header.
        String uploadboundary = generateBoundary();

        mixedContentType = MULTI_PART_CONTENT_TYPE_HDR_VALUE + ";" + "boundary="
                + uploadboundary;
        response.setHeader(CONTENT_TYPE_HDR, mixedContentType);


        String sDelegateName = delegateName;

        // Loads the named class with this class's loader without initializing it; asSubclass
        // throws ClassCastException unless it extends ChapteredContentReadWriteDelegate.
        Class<? extends ChapteredContentReadWriteDelegate> logicClass = Class.forName(sDelegateName, false,
                ContentHttp.class.getClassLoader()).asSubclass(ChapteredContentReadWriteDelegate.class);

        ChapteredContentReadWriteDelegate delegate = (ChapteredContentReadWriteDelegate) logicClass
        .newInstance();
        
        // setInput must come before any chapter query; once it returns, the finally block always
        // calls finish.
        delegate.setInput(contentFile);
        try {
       

        List<String> chapterNames = chapters;

        // With no chapter names requested, every chapter the delegate reports is streamed.
        if (chapterNames == null || chapterNames.size() == 0) {
            List<String> localChapterNames = delegate.getAllChapterNames();
            chapterNames = localChapterNames;
        }

        // The closing delimiter: CRLF, "--", the boundary, "--", CRLF.
        String trailer = CRLF + BOUNDARY_PREFIX + uploadboundary + BOUNDARY_PREFIX + CRLF;

        // The length is computed and both length headers are set before the first body byte.
        long responseLength = computeChaptersResponseLength(delegate, chapterNames, uploadboundary,
                trailer);
        response.setHeader(PTC_CONTENT_LENGTH_HDR, Long.toString(responseLength));
        response.setHeader(CONTENT_LENGTH_HDR, Long.toString(responseLength));

        OutputStream out = response.getOutputStream();

        for (String aChapterName : chapterNames) {
            logger.debug("downloading chapter = " + aChapterName);
            // A chapter that the delegate returns as null fails the request after earlier parts
            // may already have been written.
            InputStream aChapter = delegate.getChapter(aChapterName);
            if (aChapter != null) {
                try {
                // Write the chapter name
                out.write(buildChapterHeader(aChapterName, delegate.getChapterSize(aChapterName), uploadboundary)
                        .getBytes());

                // Write the chapter bytes
                long totalBytes = 0;
                int lengthRead = 0;
                // We read about 8K at a time.
                byte[] buffer = new byte[8092];
                // The loop stops on a read of 0 as well as on -1.
                while ((lengthRead = aChapter.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, lengthRead);

                    totalBytes += lengthRead;
                }

                logger.debug(totalBytes + " bytes successfully downloaded from chapter "
                        + aChapterName);
                } finally {
                    // Each chapter stream is closed before the next one is opened.
                    aChapter.close();
                }
            } else {
                logger.error("Chapter [" + aChapterName + "] not found!");
                throw new ContentException(RESOURCE, contentResource.CHAPTER_NOT_FOUND, new String[] { aChapterName });
            }
        }

        // The trailer is written last; computeChaptersResponseLength already counted it in the
        // announced length.
        out.write(trailer.getBytes());
        out.flush();
        } finally {
            delegate.finish();
        }
    }

    /**
     * A form-urlencoded body is read through getFormData, and null is returned. Any other body is
     * read as UTF-8 lines of "key: value": the key is trimmed, whitespace around the colon is
     * dropped, and a line without a colon is ignored. For example, "download-chapter: a" sent
     * twice with values a and b gives the list [a, b].
     */
    public static RequestData parsePOSTInputStream(HTTPRequest request, InputStream is) {
        logger.debug("Processing HTTP Post Request");
        RequestData result = new RequestData();
 
        if (request.isUrlencodedContent()) {
            logger.debug("Processing application/x-www-form-urlencoded  request");
            request.getFormData();
            return null;
 
        } else {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                // Each line holds a "key: value" pair
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(line);
                    }
                    // The limit of 2 splits only at the first colon, so "a: b: c" gives the key
                    // "a" and the value "b: c".
                    String[] kv = line.split(KEY_VALUE_SEPARATOR, 2);
                    String key = kv[0].trim();
                    if (kv.length > 1) {
                        result.setProperty(key, kv[1]);
                    }
                }
            } catch (IOException e) {
                // A read failure is logged, and the fields parsed so far are still returned.
                logger.error("failed to parse inputstream, ignoring", e);
            }
        }
        return result;
 
    }

    /**
     * Only the presence of the chaptered-download key counts, so "chaptered-download: false" also
     * selects the multipart path; any non-null bizData is cast to RequestData.
     */
    public static boolean isMultiChapterDownloadRequest(HTTPRequest request) {
        if (request.bizData == null) {
            return false;
        }
        RequestData requestData = (RequestData) request.bizData;
        if (requestData.getMultiValuedProperty(CHAPTERED_DOWNLOAD_KEY) != null) {
            return true;
        }
        return false;
    }

    /**
     * 64 characters: dash, underscore, ten digits and both letter cases.
     */
    private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
				.toCharArray();

	/**
	 * Builds and returns a boundary string.
	 * <p>
	 * This boundary string is not guaranteed to be unique but there is a very
	 * high probability that it will not be present in other bodies that may be
	 * sent to the client (for example, with HTML).
	 * 
	 * @return a String representing the boundary string.
     */
	private static String generateBoundary() {
		StringBuilder buffer = new StringBuilder();
		Random rand = new Random();
		// nextInt(11) gives 0 to 10, so the length is 30 to 40 characters.
		int count = rand.nextInt(11) + 30; // a random size from 30 to 40
		for (int i = 0; i < count; i++) {
			// Each character is drawn independently from MULTIPART_CHARS, which contains no CR, LF
			// or quote characters.
			buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
		}
		return buffer.toString();
	}

    /**
     * Encodes the file name with the request encoding, escaping it first for "MSIE 7" agents, and
     * then sets Content-Disposition. With an explicit "true" or with no parameter and
     * FORCE_DOWNLOAD, it sends attachment for matched agents or NAMEFIX, and for listed
     * extensions. Otherwise it sends attachment for listed extensions and inline for matched
     * agents or NAMEFIX. The encoded name is returned.
     */
    public static String addForceContentInfoToResponse(HTTPRequest request, HTTPResponse response,
            String originalFileName, String forceDownloadFromRequest,
            boolean forceDownloadFromRequestObj, boolean msie) {
		// Computed from the name before encoding, so encoding cannot hide the extension.
		boolean isXssFile = checkForXSSVulnerableExtensions(originalFileName);

		if (msie) {
			// Only agents that isRequestFromIE matched and that also contain "MSIE 7" get the
			// extra escape before encoding.
			boolean MSIE7 = request.getProperty("cgi.http_user_agent", "").indexOf("MSIE 7") >= 0;

	        if(MSIE7){
	            // This block of code will be executed for IE7 users only.
	            originalFileName = EncodingConverter.escape(originalFileName);
	        }

			String encoding = request.getEncoding();
			if (logger.isDebugEnabled()) {
				logger.debug("For IE user agenet encoding value from user agent: " + encoding);
			}
	        originalFileName = ContentHelper.encode(originalFileName, encoding);
			logger.debug("addForceContentInfoToResponse: Adding Content disposition for IE " + originalFileName);

		} else {
			String encoding = request.getEncoding();
			if (logger.isDebugEnabled()) {
				logger.debug("For non IE user agenet encoding value from user agent: " + encoding);
			}
	        // Unmatched agents get the same encoding without the escape step.
	        originalFileName = ContentHelper.encode(originalFileName, encoding);
			logger.debug("addForceContentInfoToResponse: Adding Content disposition for non-IE " + originalFileName);
		}

		if (forceDownloadFromRequestObj) {
			if (msie || NAMEFIX) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("forceDownloadFromRequestObj is true,Setting Content-Disposition header as attachment for IE or NAMEFIX");
				}
				// A later setHeader call below with the same name replaces this value, and both
				// give an attachment disposition.
				response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");
			}

			if (isXssFile) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("forceDownloadFromRequestObj is true,Setting Content-Disposition header as attachment for IE or NAMEFIX. File xssvulnaerable");
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");
				if (msie) {
					// X-Download-Options noopen is added only for matched agents and only for
					// listed extensions.
					response.setHeader("X-Download-Options", "noopen");
				}
			}

		} else if (forceDownloadFromRequest == null && FORCE_DOWNLOAD) {

			if (logger.isDebugEnabled()) {
				logger.debug("FORCE_DOWNLOAD is true,Setting Content-Disposition header as attachment for IE or NAMEFIX");
			}

			if (msie || NAMEFIX) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("FORCE_DOWNLOAD is true,Setting Content-Disposition header as attachment for IE or NAMEFIX");
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");
			}

			if (isXssFile) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("FORCE_DOWNLOAD is true,Setting Content-Disposition header as attachment for IE or NAMEFIX. File xssvulnaerable");
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");
				if (msie) {
					response.setHeader("X-Download-Options", "noopen");
				}
			}

		} else {
			// A listed extension is always sent as attachment here, even though forced download is
			// off.
			if (isXssFile) {
				if (logger.isDebugEnabled()) {
					logger.debug("FORCE_DOWNLOAD is false. File xssvulnaerable");
				}
				response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");
				if (msie) {
					response.setHeader("X-Download-Options", "noopen");
				}

			} else if (msie || NAMEFIX) {

				if (logger.isDebugEnabled()) {
					logger.debug("FORCE_DOWNLOAD is false. setting content dispostion header to inline for IE or NAMEFIX");
				}
		
				response.setHeader("Content-Disposition", "inline; filename=\"" + originalFileName + "\"");

				
			}
		}
        return originalFileName;

	}

	public static void downloadContent(HTTPRequest request,
			HTTPResponse response, String originalFileName)
			throws WTException, IOException, PropertyVetoException
	{
		Transaction trx = null;
		String queryString = request.getQueryString();
		if (queryString.length() == 0) {
			throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
		}

		Properties property = request.splitQueryString();
		// Both the operation id and the item id are required; without them the final else throws
		// NO_OBJECT_IN_REQUEST.
		String operationOpStr = property.getProperty("HttpContentOperation");
		String itemOpStr = property.getProperty("HttpOperationItem");

		if (operationOpStr != null && itemOpStr != null) {
			ObjectIdentifier operationOp = new ObjectIdentifier(operationOpStr);
			ObjectIdentifier itemOp = new ObjectIdentifier(itemOpStr);

			HttpContentOperation operation = ContentServerHelper.service.getHttpContentOperation(operationOp);
			HttpOperationItem item = ContentServerHelper.service.getHttpOperationItem(itemOp);
			// The holder is looked up from the operation and passed to the post-download event.
			ContentHolder holder = ContentServerHelper.service.getContentHolder(operation);

			ApplicationData ad = (ApplicationData) item.getContentItem();

			InputStream is = null;

			try {
				trx = new Transaction();

				// Put the operation status to running; this is done before
				// the transaction is started
				operation = ContentServerHelper.service.updateStatus(operation, item, HttpOperationStatus.RUNNING);

				// The RUNNING status written above is outside trx, so a rollback does not undo it.
				trx.start();

				ContentServerHelper.service.initTrx(item);

				// now that the trx has started lock it so that our
				// transaction copy is the only one that can be updated
				PersistentObjectManager.getPom().lock(operation);
				// Locking the operation and the item inside the transaction serializes concurrent
				// updates to either object.
				PersistentObjectManager.getPom().lock(item);

				String contentType = DOWNLOAD_CONTENT_TYPE;
				if (contentType.length() == 0) {
					contentType = ContentServerHelper.service.getMimeType(ad);
				}
				logger.debug("DEBUG: downloadContent Content-Type = " + contentType);
				response.setHeader("Content-Type", contentType);

				if (originalFileName == null) {
					originalFileName = ad.getFileName();
				}
				logger.debug("DEBUG: downloadContent originalFileName = " + originalFileName);

				// Only matched agents get an encoded file name here; other agents receive the
				// stored name as is.
				boolean msie = isRequestFromIE(request);
				if (msie) {
					boolean MSIE7 = request.getProperty("cgi.http_user_agent", "").indexOf("MSIE 7") >= 0;

					if (MSIE7) {
						// This block of code will be executed for IE7 users
						// only.
						originalFileName = EncodingConverter.escape(originalFileName);

					}
					originalFileName = ContentHelper.encode(originalFileName, request.getEncoding());
					logger.debug("DEBUG: downloadContent File Name for Internet Explorer is " + originalFileName);
				}

				// Unlike addForceContentInfoToResponse, there is no extension check here; only
				// matched agents or NAMEFIX get a header, attachment or inline according to
				// FORCE_DOWNLOAD.
				if (FORCE_DOWNLOAD) {
					if (msie || NAMEFIX) {
						logger.debug("DEBUG: wt.content.forceDownload is true, Setting Content-Disposition header as attachment");
						response.setHeader("Content-Disposition", "attachment; filename=\"" + originalFileName
								+ "\"");
					}
				} else {
					if (msie || NAMEFIX) {
						logger.debug("DEBUG: wt.content.forceDownload is false, Setting Content-Disposition header as inline");
						response.setHeader("Content-Disposition", "inline; filename=\"" + originalFileName + "\"");
					}
				}

				addCacheStatement(request, response);

				is = ContentServerHelper.service.findContentStream(ad);

				OutputStream os = response.getOutputStream();

                int iRead = 0;

                byte[] bBuffer =
                    new byte[DBProperties.LOB_CHUNK_SIZE];
    
                // Copies in buffers of the database LOB chunk size until read returns -1.
                while ((iRead = is.read(bBuffer, 0, bBuffer.length)) >= 0)
                {
                    os.write(bBuffer, 0, iRead);
                }

                // COMPLETE and the post-download event follow the flush, so they are recorded only
                // after all bytes were handed to the response.
                os.flush();

                // Put the operation status to complete
                operation = ContentServerHelper.service.updateStatus(operation, item, HttpOperationStatus.COMPLETE);

                // dispatch the post download event call.
                ContentServerHelper.service.dispatchPostDownloadEvent(holder, ad);

                trx.commit();
                trx = null;

            } catch(Exception ioException )
            {
                // The operation is marked failed first, then WTException and IOException are
                // rethrown as they are and other exceptions are wrapped in a WTException.
                operation = ContentServerHelper.service.updateStatusAsFailed(
                		operation);
                if (ioException instanceof WTException) {
                    throw (WTException) ioException;
                }
                if (ioException instanceof IOException) {
                    throw (IOException) ioException;
                }
                throw new WTException(ioException);
			} finally {
				// trx is still set only when commit was not reached; it is rolled back and failure
				// is written again in a fresh transaction, because the earlier failure marking may
				// be undone by that rollback.
				if (trx != null) {
					trx.rollback();

                    trx = new Transaction();

                    try
                    {
                        trx.start();

                        ContentServerHelper.service.initTrx(operation);

                        operation =
                            ContentServerHelper.service.updateStatusAsFailed(operation);

                        trx.commit();
                        trx = null;

					} finally {
                        if (trx != null)
                        {
                            trx.rollback();
                        }
					}
				}

                // The content stream is closed on every path, and close errors are only logged.
                if ( null != is )
                {
                    try
                    {
                        is.close();
					}
                    catch( IOException ioException )
                    {
                        logger.debug(ioException.getMessage(), ioException);
                    }
				}
			}

		} else {
			throw new ContentException(RESOURCE, contentResource.NO_OBJECT_IN_REQUEST, null);
		}
	}




	/**
	 * Checks whether the extension of the file name is one of the configured
	 * XSS vulnerable extensions.
	 * 
	 * @param originalFileName
	 *            - The file name to check
	 * @return - boolean - true for vulnerable ext, otherwise false
	 */
	public static boolean checkForXSSVulnerableExtensions(String originalFileName) {
		// The extension is the text after the last dot, compared in lower case. "Report.HTML"
		// gives "html", which is in the default set; "archive.tar.gz" gives "gz"; a name without a
		// dot is never listed.
		int j = originalFileName.lastIndexOf(".");
		if (j != -1) {
			String chkExtensionLowerCase = originalFileName.substring(j + 1);
			return xssVulExtensions.contains(chkExtensionLowerCase.toLowerCase());

		} else {
			return false;
		}
	}

	/**
	 * Wrapper to add Expires header if Content expiry is specified
	 */
	public static void addExpiresHeader(HTTPRequest request, HTTPResponse response) {
		// Zero is allowed and makes the content expire at the current time; negative values add no
		// header.
		if (CONTENT_EXPIRES_AFTER >= 0) {
			response.setDateHeader("Expires", System.currentTimeMillis() + CONTENT_EXPIRES_AFTER);
		}
	}


	public static boolean isRequestFromIE(HTTPRequest request) throws WTException {
		String property = request.getProperty("cgi.http_user_agent", "");

		if (logger.isDebugEnabled()) {
			logger.debug("isRequestFromIE: User agent is : " + property);
		}

		// An absent or empty user agent is never matched.
		if (property.isEmpty()) {
			return false;
		}

		property = property.toLowerCase();
		// Substring match on the lowercased agent, so an agent string containing "Trident/7.0"
		// matches the default token "trident".
		for (String userAgent : ContentHttp.IE_USER_AGENTS) {
		if (property.indexOf(userAgent) >= 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("isRequestFromIE: User agent is IE as it contains : " + userAgent);
				}
				return true;
			}
		}

		return false;

	}

}
