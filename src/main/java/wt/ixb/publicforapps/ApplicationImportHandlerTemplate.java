package wt.ixb.publicforapps;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.content.ApplicationData;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.staging.IxbReadRepository;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.clientAccess.IXLogMessageListener;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

/**
 * Template class to Extend by UDA (User Defined Applications) for Importing artifacts.
 */
public class ApplicationImportHandlerTemplate implements ApplicationImportHandler {

	private static final String RESOURCE = "wt.ixb.publicforapps.publicforappsResource";
	private static final String CLASSNAME = ApplicationImportHandlerTemplate.class.getName();
	private ExportImportFormatType formatType = ExportImportFormatType.getExportImportFormatTypeDefault();
	private boolean multiple;
	private boolean ixbWithGUI = true;
	/**
	 * -1 means no level has been set by the user.
	 */
	protected int userLogLevel = -1;
	/**
	 * Read once when the class loads, so a change to the multithreading setting is not seen by
	 * handlers until the class is loaded again.
	 */
	public static final boolean isMultithreadedImport = MultiThreadIXHelper.isMultithreadingEnabledforImport();
	private IXApplicationContext appContext = null;
	private boolean m_recoverFromDTDErrors = false;
	private boolean saveMsgToResultVector = true;
	Set<IXLogMessageListener> listeners = new HashSet<IXLogMessageListener>();
	Locale userLocale = null;
	
	protected void setLogListeners(Set<IXLogMessageListener> listeners) {
		// Adds to the existing set rather than replacing it, so repeated calls accumulate
		// listeners and duplicates collapse under HashSet rules.
		this.listeners.addAll(listeners);
	}
	
	protected Set<IXLogMessageListener> getLogListeners() {
		return listeners;
	}
	public void setUserLocale(Locale locale) {
		this.userLocale = locale;
	}
	public Locale getUserLoclae() {
		return userLocale;
	}


	public ApplicationImportHandlerTemplate() {
	}
	
	
	/**
	 * Flag to decide if currently import is running in multithreaded mode or not.
	 * Multithreading is not applicable in the import/export management context.
	 * 
	 * @return true for multithreaded mode else false.
	 */
	public boolean isMultithreadedImportApplicable() {
		
		// Multithreading needs both the global switch and a context other than import/export
		// management; a null context counts as applicable.
		if ( (isMultithreadedImport == false) ||
			(IXApplicationContext.IMPORT_EXPORT_MANAGEMENT.equals(getIXApplicationContext())) ) {
				return false;	
		}
		return true;
	}

	/**
	 * Returns true if import will perform batch operations.
	 * 
	 * @return boolean
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * Provides the indication on isMultiple status from the ImportHandler.
	 * Default value is false
	 * 
	 * @param
	 *            multiple
	 */
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * Handles the notification of the end of the import process.
	 * Does nothing by default.
	 * 
	 * @param success
	 * @throws WTException
	 */
	public void cleanUpAfterImport(boolean success) throws WTException {
	}



	/**
	 * Allows repository access
	 * 
	 * @return IXBJarReader
	 */
	public IXBJarReader getJarReader() {
		return null;
	}

	/**
	 * Allows repository access
	 * 
	 * @return IxbReadRepository
	 */
	public IxbReadRepository getJarRepository() {
		return null;
	}
	
	/**
     * This method is for retrieval of a single content as InputStream.
     * 
     * @param contentName content name/id
     * @return
     * @throws WTException
    */
	public InputStream getContentAsInputStream(String contentName) throws WTException
    {   
		return null;
    }
	
	/**
	*
	* This method is for retrieval of a map of multiple contents as InputStream.
	* To create a map, the user is expected to pass a list of content Ids to
	* this method
	* For eg List<String> ContentIdList
	* Map<String, InputStream> contInputStream = getContentsAsInputStream(ContentIdList);
	*
	* @param contentNameList
	* @return : Map of contentID and corresponding InputStream
	* @throws WTException
	*/
	public Map <String, InputStream> getContentsAsInputStream(List <String> contentNameList) throws WTException, IOException
	{
		// Keys are the requested names; a repeated name keeps one entry, and with the default
		// getContentAsInputStream every value is null. An empty list yields an empty map.
		Map <String, InputStream> contMap = new HashMap<String, InputStream>();
		for (String contentName: contentNameList)
		{
			InputStream content = getContentAsInputStream(contentName);
			contMap.put(contentName, content);
		}
		return contMap;
	}

	/**
	 * Retrieves the ApplicationData of an individual content item in the
	 * artifact during import
	 * 
	 * @param contentName
	 * @return
	 * @throws WTException
	 */
	public ApplicationData getContentAsApplicationData(String contentName) throws WTException {
		return null;
	}

	/**
	 * Notify to the Application that an object will be imported.
	 * Does nothing by default.
	 * 
	 * @param modifiedObject
	 * @param contentImport
	 * @param element
	 * @throws WTException
	 */
	public void importObjectNotification(Object modifiedObject, boolean contentImport, IxbElement element) throws WTException {
	}

	/**
	 * Notify to the Application that the object is entirely processed.
	 * Does nothing by default.
	 * 
	 * @param modifiedObject
	 * @throws WTException
	 */
	public void finalizeImportObjectNotification(Object modifiedObject) throws WTException {
	}

	/**
	 * Parameters of the message logging.
	 * 
	 * @param msg
	 *            The message
	 * @param params
	 *            the parameters of the message
	 * @param obj
	 *            the message arguments
	 * @param level
	 *            the log level
	 * @throws WTException
	 */
	public void storeLogMessage(String msg, String params, Object[] obj, int level) throws WTException {
	}

	public void storeLogMessage(String msg, String params, Object[] obj) throws WTException {
		// Delegates with a fixed level of 200; the four-argument overload ignores everything by
		// default, so subclasses must override it to log.
		storeLogMessage(msg, params, obj, 200);
	}

	/**
	 * Does nothing and does not delegate to the other overloads, so overriding only the
	 * four-argument form does not capture these messages.
	 */
	public void storeLogMessage(String msg) throws WTException {
	}

	/**
	 * get content size
	 * @param path
	 * @return Returns length, or <code>-1</code> if the length is not known.
	 */
	public long getSize(String path) throws WTException {
		// -1 signals an unknown length, as callers must not treat it as a size.
		return -1;
	}

	/**
	 * getter and setter for checking remote/local import
	 */
	public boolean isIxbWithGUI() {
		return ixbWithGUI;
	}

	public void setIxbWithGUI(boolean displayUI) {
		ixbWithGUI = displayUI;
	}

	/**
	 * Get and set the log level
	 * 
	 * @return int
	 */
	public int getUserLogLevel() {
		return userLogLevel;
	}

	public void setUserLogLevel(int logLevel) {
		userLogLevel = logLevel;
	}

	/**
	 * Returns the format type.
	 * 
	 * @return ExportImportFormatType
	 */
	public ExportImportFormatType getFormatType() {
		return formatType;
	}

	/**
	 * Sets the format type.
	 */
	public void setFormatType(ExportImportFormatType formatType) {
		this.formatType = formatType;
	}

	/**
	 * Retrieve the IXBService
	 * 
	 * @return StandardIXBService
	 * @throws WTException
	 */
	protected static StandardIXBService retriveService() throws WTException {
		// Looks up the IXB manager on every call; nothing is cached here.
		return (StandardIXBService) ManagerServiceFactory.getDefault().getManager(StandardIXBService.class);
	}

	/**
	 * Returns null by default.
	 */
	public IXBExpImpStatus getImportResult() {
		return null;
	}

	/**
	 * Implementation of this method is optional.
	 * @return null
	 */
	public Object getJAXBObject() {
		return null;
	}

	/**
	 * Implementation of this method is optional.
	 */
	public void setJAXBObject(Object obj) {
	}
	
	/**
	 * Sets application context to the handler
	 */
	public void setIXApplicationContext(IXApplicationContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * Returns application context
	 */
	public IXApplicationContext getIXApplicationContext() {
		return appContext;
	}
	
	/**
	 * Allows user to specify if user wants to recover the import from DTD Errors.
	 * By default the the recovery feature is disabled ie.
	 * @param flag : Indicates whether to set the recovery feature state or not.
	 */
	public void setRecoverFromDTDErrors(boolean flag)  {
		m_recoverFromDTDErrors = flag;
	}
	
	/**
	 * Returns the state of the recovery feature
	 * @return
	 */
	public boolean isRecoverFromDTDErrors() {
		return m_recoverFromDTDErrors;
	}


	/**
	 * Default implementation of multi-object.
	 * 
	 * @param elementObjectList
	 * @param contentImport
	 * @throws WTException
	 */
	public void importObjectNotification(List<IxbHndHelper.ElementObjectPair> elementObjectList, boolean contentImport) throws WTException {
		// Forwards each pair in list order to the single-object notification, so subclasses
		// overriding only that method also handle batches.
		for (IxbHndHelper.ElementObjectPair ePair : elementObjectList)
			importObjectNotification(ePair.object, contentImport, ePair.element);
	}
	
	/**
	 * 
	 * @return returns application level flag for saving messages to ResultVector or not
	 */
	public boolean isSaveMsgToResultVector() {
		return saveMsgToResultVector;
	}


	/**
	 * To save the error and warning messages to ResultVector or not.
	 * @param saveMsgToResultVector
	 */
	public void setSaveMsgToResultVector(boolean saveMsgToResultVector) {
		this.saveMsgToResultVector = saveMsgToResultVector;
	}	
}
