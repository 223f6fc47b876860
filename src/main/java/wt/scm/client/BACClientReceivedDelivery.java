/*
 * Supports client commands that create and import received deliveries from zip packages.
 * Client-side methods call their "_server" counterparts by name through server.invoke, passing
 * this object as the target, and turn failures into localized messages or CommandExceptions.
 * executeActions runs the full flow: upload creates one delivery per external content item, then
 * importPackages imports the deliveries in zipCreationTime order and downloads each delivery's
 * import log as a CSV file. The outputDirectory and mappingFilePath fields hold state across
 * calls: the first names the downloaded log files, and the second decides whether a mapping file
 * is uploaded and what the "mappingXSLFilePresent" preference holds.
 */
package wt.scm.client;

import com.ptc.core.command.common.CommandException;
import com.ptc.core.task.TaskEvent;
import com.ptc.core.task.TaskStatus;
import com.ptc.windchill.bac.BACImportHelper;
import com.ptc.windchill.bac.delivery.BACReceivedDelivery;
import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.enterprise.attachments.dataUtilities.AttachmentsDataUtilityHelper;
import com.ptc.windchill.enterprise.dataops.server.DataopsUtil;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.cli.AbstractClientRecievedDelivery;
import com.ptc.windchill.rd.cli.ClientReceivedDeliveryHelper;
import com.ptc.windchill.rd.cli.ClientReceivedDeliveryInfo;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;
import com.ptc.windchill.rd.service.ReceivedDeliveryHelper;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipException;

import javax.activation.UnsupportedDataTypeException;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.facade.cli.CRLogger;
import wt.facade.cli.MethodServerAccess;
import wt.facade.cli.WncCMDRB;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class BACClientReceivedDelivery extends AbstractClientRecievedDelivery<BACReceivedDelivery> {

	private static final long serialVersionUID = -249392978796180053L;
	private static final String CLI_MESSAGE_RESOURCE = WncCMDRB.class.getName();
	/**
	 * Bundle for every localized message key used in this class, such as NO_RD_FOUND_FOR_NUMBER
	 * and RD_IMPORT_FAILED.
	 */
	private static final String MESSAGE_RESOURCE = SCMClientResource.class.getName();
	/**
	 * Passed to each server.invoke call as the class that declares the named "_server" method.
	 */
	private static final String CLASSNAME = BACClientReceivedDelivery.class.getName();
	/**
	 * Used mostly by the code that runs on the method server, while logger writes command output;
	 * getLogFileLocation_server uses both.
	 */
	private static final Logger serverlogger = LogR.getLogger(CLASSNAME);
	private static final CRLogger logger = CRLogger.getInstance();
	/**
	 * Extension given to each import log that getRDlogs_server writes to disk.
	 */
	private static final String LOG_EXTENSION = ".csv";
	/**
	 * This and the next two fields are joined by generateDownloadURL in the order base URL,
	 * servlet path, delivery OID, cioids, content OID, role.
	 */
	private static String downloadservlet = "/servlet/AttachmentsDownloadDirectionServlet?oid=OR:";
	private static String role = "&role=SECONDARY";
	private static String cioids = "&cioids=";
	/**
	 * Read by getRDlogs_server through getOutputDirectory to build log file paths; it stays null
	 * until setOutputDirectory is called.
	 */
	private String outputDirectory = null;
	/**
	 * Optional mapping file path; importPackages uploads it to each delivery when it is non-null
	 * and non-empty, and otherwise sets mappingXSLFilePresent to false.
	 */
	private String mappingFilePath;

	/**
	 * The server field is inherited, and every client method that forwards to a "_server" method
	 * uses it.
	 */
	public BACClientReceivedDelivery(MethodServerAccess server) {
		this.server = server;
	}
	
	/**
	 * Runs on the method server with access checks turned off, so the query finds deliveries the
	 * current user may not read. It returns null for null or empty input. Otherwise it returns a
	 * list that may be empty, or partly filled if the query fails midway, because query errors are
	 * only logged.
	 */
	public ArrayList<BACReceivedDelivery> getRDsSortedByCreateTimeStamp_server(String[] rdNames){
		ArrayList<BACReceivedDelivery> bacRDs = null;
		String rdName = "";
		if (rdNames != null && rdNames.length > 0) {
			bacRDs = new ArrayList<BACReceivedDelivery>();
			// The previous setting is saved so that the finally block restores it even when the
			// query throws. This keeps access enforcement unchanged for the rest of the caller's
			// session.
			boolean oldValue = SessionServerHelper.manager.isAccessEnforced();
			try {				
				SessionServerHelper.manager.setAccessEnforced(false);
				QuerySpec query = new QuerySpec (BACReceivedDelivery.class);
				// Matches the number attribute against every given name in a single IN condition;
				// index 0 refers to the only class in the query.
				query.appendWhere(new SearchCondition(new ClassAttribute(BACReceivedDelivery.class,"number"), "IN", new ArrayExpression(rdNames)),new int[]{0});
				// The zipCreationTime ordering sets the sequence in which importPackages walks and
				// imports the deliveries.
				query.appendOrderBy(new OrderBy(new ClassAttribute(BACReceivedDelivery.class,"zipCreationTime"), false), new int[]{0});
				serverlogger.debug("Queryspec - " + query.toString());
				QueryResult querytResults = PersistenceHelper.manager.find((StatementSpec) query);
				while (querytResults.hasMoreElements()) {
					bacRDs.add((BACReceivedDelivery) querytResults.nextElement());
				}
			} catch (QueryException qex) {
				serverlogger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER",new Object[] { rdName }));
			} catch (WTException wteException) {
				serverlogger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER",new Object[] { rdName }));
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(oldValue);
			}
		}
		return bacRDs;
	}

	/**
	 * Forwards to the server method with a String[] parameter type. On a remote or invocation
	 * failure it logs at debug level and returns null, which importPackages reports as
	 * NO_RD_FOUND_FOR_NUMBER.
	 */
	public ArrayList<BACReceivedDelivery> getRDsSortedByCreateTimeStamp(String[] rdArray) {
		ArrayList<BACReceivedDelivery> sortedList = null;
		try {
			sortedList = (ArrayList<BACReceivedDelivery>)server.invoke ("getRDsSortedByCreateTimeStamp_server", CLASSNAME, this,new Class[] { String[].class },new Object[] { rdArray });
		} catch (RemoteException | InvocationTargetException e) {
			logger.debug(e.getMessage());
		}
		return sortedList;
	}
	
	/**
	 * Full pipeline: validate the zip, resolve the container, build content items, upload them as
	 * deliveries, then import them. Every exception is logged here and ends the command with a
	 * CommandException.
	 */
	public ArrayList<String> executeActions(String packagePath, String containerName,HashMap<String, Boolean> preferenceMap) throws CommandException {
		ArrayList<String> logFiles = null;
		try {
			// A one-element array is built because the helpers work on arrays of package paths;
			// validateZIPFiles receives both the path and the array.
			String[] packagePathArray = new String[] { packagePath };
			ClientReceivedDeliveryHelper.validateZIPFiles(packagePath,		packagePathArray);			
			ObjectReference containerRef = ClientReceivedDeliveryHelper.getContainerRefByPath(containerName);
			Vector<ContentItem> contentItemVector = createContentSet(containerRef, packagePathArray);			
			ArrayList<ClientReceivedDeliveryInfo> clientRDSet = upload(containerRef,contentItemVector, packagePathArray);
			// preferenceMap is passed on and is changed by importPackages, which writes the
			// mappingXSLFilePresent flag into it.
			logFiles = importPackages(clientRDSet,preferenceMap);	
		} catch (Exception e) {
			// The original message is logged here. The thrown CommandException carries no cause,
			// only a pointer to the server log location, and that pointer is empty when the
			// location lookup fails.
			if(e instanceof WTException)
				logger.error(((WTException) e).getLocalizedMessage(false));
			else logger.error(e.getLocalizedMessage());
			throw new CommandException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "CREATE_RD_FAILED",
					new Object[] { getLogFileLocation() }));
		}
		return logFiles;
	}
	
	/**
	 * Runs on the method server. For each delivery it writes the first SECONDARY content described
	 * as "rdImportLogFile" to outputDirectory/package_deliveryNumber_millis.csv. For example,
	 * directory "/out", package "P1", delivery number "3" and time 1000 give "/out/P1_3_1000.csv"
	 * on a system that uses "/" as the separator. A delivery without such content adds no entry,
	 * so the list can be shorter than the set.
	 */
	public ArrayList<String> getRDlogs_server(WTHashSet rdHashSet) throws WTException, IOException{
		ArrayList<String> logFiles = new ArrayList<String>();
		Iterator<BACReceivedDelivery> rdHashSetIterator = null;
		BACReceivedDelivery bacReceivedDelivery = null;
		String logFileName = null;
		
		try {
			rdHashSetIterator = rdHashSet.persistableIterator();
		}
		catch (WTException wtException) {
			serverlogger.debug(wtException.getMessage());
			throw wtException;
		}
		// If persistableIterator threw above, the exception has already been passed on to the
		// caller.
		while (rdHashSetIterator.hasNext()) {
			bacReceivedDelivery = ((BACReceivedDelivery) rdHashSetIterator.next());		
			// The millisecond suffix keeps names from separate calls apart unless both fall in the
			// same millisecond.
			logFileName = getOutputDirectory() +File.separator + bacReceivedDelivery.getPackageName() + "_" + bacReceivedDelivery.getDeliveryNumber() + "_" + System.currentTimeMillis() + LOG_EXTENSION;	
			QueryResult secondaryContents = ContentHelper.service.getContentsByRole(bacReceivedDelivery, ContentRoleType.SECONDARY);
			while (secondaryContents.hasMoreElements()) {
				ApplicationData content = (ApplicationData) secondaryContents.nextElement();
				if ("rdImportLogFile".equals(content.getDescription())) {
					ContentServerHelper.service.writeContentStream(content, logFileName);
					logFiles.add(logFileName);
					// Stops at the first matching item, so each delivery yields at most one log
					// file.
					break;
				}
			}
		}
		return logFiles;
	}
	
	/**
	 * Returns null for an empty set. When the remote call fails, the empty list allocated before
	 * the call is returned instead, so callers with a non-empty set never get null.
	 */
	public ArrayList<String> getRDlogs(WTHashSet rdHashSet){
		ArrayList<String> logFiles = null;
		if (rdHashSet.size() > 0){
			logFiles =  new ArrayList<String>();
			try {
				logFiles = (ArrayList<String>)server.invoke("getRDlogs_server",CLASSNAME, this, new Class[] { WTHashSet.class }, new Object[] { rdHashSet });
			} catch (RemoteException e) {
				logger.error(e.getMessage());
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage());
			}
		}
		return logFiles;
	}
	
	/**
	 * Builds an attachment download link as base URL + servlet path + "OR:" + delivery OID +
	 * "&cioids=" + content OID + "&role=SECONDARY". For example, OIDs "X" and "Y" give
	 * ".../AttachmentsDownloadDirectionServlet?oid=OR:X&cioids=Y&role=SECONDARY". It returns null
	 * if either OID is null.
	 */
	private String generateDownloadURL(String bacReceivedDeliveryOID, String deliveryPackageOID){
		String downloadableURL = null;
		String basicURL = null;
		try {
			// A failure to read the base URL is only logged, and basicURL stays null.
			basicURL = AttachmentsDataUtilityHelper.getBaseURL();
		} catch (WTException e) {
			serverlogger.error(e.getLocalizedMessage());
		}
		if (bacReceivedDeliveryOID != null && deliveryPackageOID != null){
			StringBuilder downloadURL = new StringBuilder();
			downloadURL.append(basicURL);
			downloadURL.append(downloadservlet);
			downloadURL.append(bacReceivedDeliveryOID);
			downloadURL.append(cioids);
			downloadURL.append(deliveryPackageOID);
			downloadURL.append(role);
			// replaceAll treats "%" as a regular expression, so every percent sign in the whole
			// string becomes a colon, including any in the base URL.
			downloadableURL = downloadURL.toString().replaceAll("%", ":");
		}
		return downloadableURL;
	}

	/**
	 * Imports the given deliveries one at a time in ascending creation order. A bad state, a
	 * failed validation or a failed mapping upload stops the whole batch with a CommandException.
	 * An import failure lets the loop move on to the next delivery and ends the command with a
	 * CommandException after the loop.
	 */
	public ArrayList<String> importPackages(ArrayList<ClientReceivedDeliveryInfo> objectList, HashMap<String, Boolean> preferenceMap)throws CommandException
     {
	 // Delivery numbers are joined with commas and later split back into an array for the server
	 // query. For example, "A" and "B" build "A,B,", which is trimmed to "A,B" and split into
	 // {"A","B"}.
	 String rdNumbers = "";	
	 String failures = "";
	 ArrayList<String> logFiles = new ArrayList<String>();
         if(objectList != null && objectList.size() > 0)
         {
	        Iterator<ClientReceivedDeliveryInfo> objectIterator = objectList.iterator(); 
            while (objectIterator.hasNext()) {
        	ClientReceivedDeliveryInfo clientReceivedDeliveryInfo = (ClientReceivedDeliveryInfo) objectIterator.next();
        	rdNumbers = rdNumbers + clientReceivedDeliveryInfo.getNumber() + ",";
            }
            rdNumbers = rdNumbers.substring(0, rdNumbers.length() - 1);
        }
        // A null or empty input leaves rdNumbers empty, so the method skips all work and returns
        // an empty list.
        if(!rdNumbers.equals("")) {
        	ArrayList<BACReceivedDelivery> sortedList = getRDsSortedByCreateTimeStamp(rdNumbers.split(","));
        	if(sortedList != null && sortedList.size() != 0) {
        		for(int index = 0; index < sortedList.size(); index++) {				
        			BACReceivedDelivery receivedDelivery = sortedList.get(index);
            		if(receivedDelivery != null){ 
        	    		String rdNumber = receivedDelivery.getNumber();
        	    		ObjectReference receivedDeliveryref = null;
        	    		String message = null, xslFileUploadStatus = null, logFileReference = new String("");
        	    		// If no reference can be made, the delivery is logged and skipped without
        	    		// being counted as a failure.
        	    		try {
        	    			receivedDeliveryref = ObjectReference
        	    					.newObjectReference((BACReceivedDelivery) receivedDelivery);
        	    		} catch (WTException rdException) {
        	    			logger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER",new Object[] { rdNumber }));
        	    			continue;
        	    		}
        	    		// A non-empty state message stops the whole batch at once. Deliveries
        	    		// already imported earlier in this loop stay imported.
        	    		message = validateReceivedDeliveryState(receivedDeliveryref);
        	    		if (!message.isEmpty()) {
        	    			throw new CommandException(message);
        	    		}
        	    		
        	    		// Checks this delivery against the whole sorted list; anything thrown here
        	    		// leaves the loop and the method.
        	    		validateReceivedDeliveryForImport(receivedDeliveryref, sortedList);
        	    		// This local variable hides the field. It is read again for each delivery,
        	    		// so the same mapping file is uploaded to every delivery in the batch.
        	    		String mappingFilePath = getMappingFilePath();
        	    		if (mappingFilePath != null && !mappingFilePath.isEmpty()) {
        	    			xslFileUploadStatus = uploadMappingFile((BACReceivedDelivery) receivedDelivery, mappingFilePath);	
        	    			if (!xslFileUploadStatus.isEmpty()) {
        	    				throw new CommandException(xslFileUploadStatus);
        	    			}
        	    			else {
        	    				// The flag is written into the caller's map and sent to the server
        	    				// with the import request.
        	    				preferenceMap.put("mappingXSLFilePresent", true);
        	    			}
        	    		}
        	    		else {
        	    			preferenceMap.put("mappingXSLFilePresent", false);
        	    		}
        	    		
        	    		try {
        	    			// If importSingleReceivedDelivery throws, the delivery is counted as
        	    			// a failure.
        	    			message = importSingleReceivedDelivery(receivedDelivery, preferenceMap);
        	    		} catch (WTException wte) {
        	    			logger.debug( wte.getLocalizedMessage());
        	    			message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_IMPORT_FAILED", new Object[] { rdNumber, "", "" });
        	    		}
        	    		if(!message.isEmpty()) {
        	    			// Failure messages are joined one per line; for example, failures "m1"
        	    			// then "m2" give "m1\nm2".
        	    			failures = failures.isEmpty() ? message : failures + "\n" + message;
        	    		}
        	    		else {
        	    			// After a successful import, that delivery's log is downloaded and its
        	    			// local path is added to the result.
        	    			WTHashSet receivedDeliveries = new WTHashSet();
        	    			receivedDeliveries.add(receivedDelivery);
        	    			logFiles.addAll(getRDlogs(receivedDeliveries));
        	    		}
            		}
        		}
        	}else {
        		// Reached when the server lookup returned null or no rows for the listed numbers.
        		String msg = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_FOUND_FOR_NUMBER",new Object[] {rdNumbers });
        		throw new CommandException(msg);
    		}
        }  
        // Thrown only after every delivery has been tried. In this case the log paths gathered for
        // the successful deliveries are not returned.
        if (!failures.isEmpty()) {
        	throw new CommandException(failures);
        }
        return logFiles;
    }
	
	/**
	 * Returns "" on success. Any server message or remote failure is replaced by
	 * XSL_FILE_UPLOAD_FAILED with the file path, so the server's own text appears only in the
	 * server log.
	 */
	private String uploadMappingFile(BACReceivedDelivery bacReceivedDelivery, String xslFilePath)
	{
		String message = "";
		boolean success = false;
		try {
			message = (String)server.invoke("uploadMappingFile_server", CLASSNAME, this, new Class[] { BACReceivedDelivery.class,  String.class }, new Object[] {bacReceivedDelivery, xslFilePath});
			if (!message.isEmpty()) {
				success = false;
			}
			else {
				success = true;
			}
		} catch (RemoteException e) {
			success = false;
		} catch (InvocationTargetException e) {
			success = false;
		}
		if (!success) {
			message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "XSL_FILE_UPLOAD_FAILED",
					new Object[] { xslFilePath });
		}
		return message;
	}
	
	/**
	 * Runs on the method server. It returns "" on success and otherwise the exception's localized
	 * text, which uploadMappingFile replaces with its own message.
	 */
	public String uploadMappingFile_server(BACReceivedDelivery bacReceivedDelivery, String xslFilePath)
	{
		String retMessage = "";
		
		try {
			BACImportHelper.uploadMappingFileToRD(bacReceivedDelivery, xslFilePath);
		} catch (WTException | PropertyVetoException | IOException e) {
			retMessage = e.getLocalizedMessage();
			serverlogger.error(e);
		}
		
		return retMessage;
	}
	
	/**
	 * Runs on the method server and returns "" on success. It polls every 2 seconds while the
	 * delivery is INITIAL or PREPARING_FILES, with no upper bound on the wait. A
	 * PREPARING_FILES_FAILED state throws a WTException. Any other state starts the import, waits
	 * for its task, and returns an RD_IMPORT_FAILED message unless the final state is SUCCEEDED.
	 */
	public String importSingleReceivedDelivery_server(BACReceivedDelivery interimReceivedDelivery,
			 HashMap<String,Boolean> preferenceMap,String rdNumber) throws WTException{
		String message = "";
		try {			
    		while (interimReceivedDelivery.getImportStatus() == ReceivedDeliveryImportState.INITIAL || interimReceivedDelivery.getImportStatus() == ReceivedDeliveryImportState.PREPARING_FILES ) {
    			serverlogger.info(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "WAIT_FOR_READY_OR_FAIL", new Object[] { rdNumber }));
                Thread.sleep(2000L);
                // Each check needs a fresh copy, because the copy in hand does not pick up status
                // changes made elsewhere.
                interimReceivedDelivery = (BACReceivedDelivery)PersistenceHelper.manager.refresh(interimReceivedDelivery);
            }
			// If process fails, then this error will be sent to client
            if (ReceivedDeliveryImportState.PREPARING_FILES_FAILED.equals(interimReceivedDelivery.getImportStatus())) {
               // The message includes the server log file path so the user can find the
               // preparation error.
               throw new WTException(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "PREPARATION_FAILED", new Object[] { rdNumber, getLogFileLocation_server()}));
            }
            else {
            	BACImportHelper.service.importReceivedDelivery(interimReceivedDelivery,preferenceMap);
            	
                // Passing true makes waitForCompletion wait on the task named
                // RDImportTask-<package>_<number>.
                waitForCompletion(interimReceivedDelivery, true);
            	
            	// Refreshes again after the task ends, because the import status is read from this
            	// committed copy.
            	BACReceivedDelivery comittedReceivedDelivery = (BACReceivedDelivery)PersistenceHelper.manager.refresh(interimReceivedDelivery);
        		if(comittedReceivedDelivery.getImportStatus() != ReceivedDeliveryImportState.SUCCEEDED) {
        			String logFileLocation = "";
        			String taskURL = DataopsUtil.getTaskEventConsoleUrl(comittedReceivedDelivery);
        			// The log location stays empty here. The client side rebuilds this message
        			// with the downloaded log path.
        			message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_IMPORT_FAILED", new Object[] { rdNumber, logFileLocation, taskURL });	
        			serverlogger.error(message);
        		}
            }
        }
		catch (WTException wte) {
			serverlogger.error(wte);
			throw wte;
		}
		catch(InterruptedException inte)
		{
			// An interrupt is logged, the interrupt flag is restored and the wait ends with a
			// WTException.
			serverlogger.error(inte);
			Thread.currentThread().interrupt();
			throw new WTException(inte);
		}
   	return message;
    }
    
	/**
	 * Treats a non-empty server message or a remote failure as a failure. In that case it
	 * downloads the delivery's import log and rebuilds RD_IMPORT_FAILED with the log path, or an
	 * empty path if none was found, and the task console URL. The server's original message is
	 * dropped.
	 */
	public String importSingleReceivedDelivery(BACReceivedDelivery interimReceivedDelivery, HashMap<String, Boolean> preferenceMap) throws WTException {
		boolean failure = false;
		String message = "";
		String rdNumber = interimReceivedDelivery.getNumber();
		try {
			message = (String) server.invoke("importSingleReceivedDelivery_server", CLASSNAME, this,
					new Class[] { BACReceivedDelivery.class,  HashMap.class, String.class }, new Object[] {interimReceivedDelivery, preferenceMap, rdNumber });
			if (!message.isEmpty()) {
				failure = true;
			}
			else {
				failure = false;
			}
		} catch (RemoteException e) {
			failure = true;
		} catch (InvocationTargetException e) {
			failure = true;
		}  
		if (failure) {
			String logFileLocation = "";
			WTHashSet rdSet = new WTHashSet();
			rdSet.add(interimReceivedDelivery);
			ArrayList<String> logs = getRDlogs(rdSet);
			if (logs == null || logs.isEmpty() == true) {
				logger.error(WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "FAILED_TO_GET_IMPORT_LOG", new Object[] { }));
			}
			else {
				logFileLocation = logs.get(0);
			}
			String taskURL = DataopsUtil.getTaskEventConsoleUrl(interimReceivedDelivery);
			message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_IMPORT_FAILED",
					new Object[] { rdNumber, logFileLocation, taskURL });			
		}
		return message;
	}
	
	@Override
	protected BACReceivedDelivery createDelivery(Inbox inbox, ContentItem item) throws WTException {
		try {
			return (BACReceivedDelivery)BACImportHelper.service.create(inbox, item);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e); 
		}
	}
	
	/**
	 * Any failure while fetching becomes a CommandException with the same message. A null or empty
	 * set raises NO_RD_PRESENT instead of returning an empty list.
	 */
	public List<ClientReceivedDeliveryInfo> getReceivedDeliveries() throws CommandException {
		WTHashSet rdSet = null;
		try {
			rdSet = BACImportHelper.service.getReceivedDeliveries();
		} catch (Exception wte) {
			throw new CommandException(wte.getLocalizedMessage());
		}
		ArrayList<ClientReceivedDeliveryInfo> clientRDSet = null;
		if (rdSet != null && rdSet.isEmpty() == false) {
			// The list allocated here is replaced by the result of createClientRDSet.
			clientRDSet = new ArrayList<ClientReceivedDeliveryInfo>();
			try {
				clientRDSet = createClientRDSet(rdSet);
			} catch (WTException wte) {
				throw new CommandException(wte.getLocalizedMessage());
			}
		} else {
			String message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "NO_RD_PRESENT",
					new Object[] {});
			throw new CommandException(message);
		}
		return clientRDSet;
	}
	
	@Override
	protected BACReceivedDelivery getDelivery(String number, String containerName) throws WTException {
		return (BACReceivedDelivery)BACImportHelper.service.getReceivedDelivery(number, containerName);
	}
	
	@Override
	protected WTArrayList getOlderUnImportedDeliveriesFromSameSource(BACReceivedDelivery delivery) throws WTException {
		return BACImportHelper.service.getOlderUnImportedDeliveriesFromSameSource(delivery);
	}
	
	@Override
	protected void _validateReceivedDeliveryForImport(BACReceivedDelivery delivery) throws WTException, ReceivedDeliveryException {
		BACImportHelper.service.validateReceivedDeliveryForImport(delivery);
	}
		
	/**
	 * The reference must be a WTContainerRef because of the cast. A service failure prints its
	 * stack trace and is rethrown wrapped in a new WTException.
	 */
	protected Inbox getInbox(ObjectReference containerRef) throws WTPropertyVetoException, WTException {
		try {
			return ReceivedDeliveryHelper.service.getInbox((WTContainerRef) containerRef);
		} catch (WTException wte) {
			wte.printStackTrace();
			throw new WTException(wte);
		}
	}
	
	/**
	 * Copies each delivery's fields into a ClientReceivedDeliveryInfo that the client can use
	 * without the persistent object. The reference is stored as a string and the status as the
	 * enum's text. The list follows the set's iteration order, not creation time, and an empty set
	 * gives an empty list.
	 */
	protected ArrayList<ClientReceivedDeliveryInfo> createClientRDSet(WTHashSet rdSet) throws WTException {
		
		ArrayList<ClientReceivedDeliveryInfo> clientRDSet = new ArrayList<ClientReceivedDeliveryInfo>();
		Iterator<BACReceivedDelivery> rdIt = rdSet.persistableIterator();
		while(rdIt.hasNext()) {
			BACReceivedDelivery receivedDelivery = (BACReceivedDelivery) rdIt.next();
			ClientReceivedDeliveryInfo clientReceivedDeliveryInfo = new ClientReceivedDeliveryInfo();
			ReferenceFactory rf = new ReferenceFactory();
			WTReference rdRef = rf.getReference(receivedDelivery);		
			clientReceivedDeliveryInfo.setPackageUfid(receivedDelivery.getPackageUfid());
			clientReceivedDeliveryInfo.setNumber(receivedDelivery.getNumber());
			clientReceivedDeliveryInfo.setDeliveryUfid(receivedDelivery.getDeliveryUFID());
			clientReceivedDeliveryInfo.setContainerName(receivedDelivery.getContainerName());
			clientReceivedDeliveryInfo.setRdRef(rdRef.toString());
			clientReceivedDeliveryInfo.setPackageName(receivedDelivery.getPackageName());
			clientReceivedDeliveryInfo.setNumberOfChunks(receivedDelivery.getNumberOfChunks());
			clientReceivedDeliveryInfo.setPackageRevision(receivedDelivery.getPackageRevision());
			clientReceivedDeliveryInfo.setSourceRepository(receivedDelivery.getSourceRepository());
			// Requires every delivery to have collaboration source info, because the repository
			// domain is read from it without a null check.
			clientReceivedDeliveryInfo.setLastKnownDomain(receivedDelivery.getCollaborationSourceInfo().getRepoLastKnownDomain());
			clientReceivedDeliveryInfo.setDeliveryNumber(receivedDelivery.getDeliveryNumber());
			clientReceivedDeliveryInfo.setStatus(receivedDelivery.getImportStatus().toString());
			clientReceivedDeliveryInfo.setApplicationContext(receivedDelivery.getApplicationContext());
			clientRDSet.add(clientReceivedDeliveryInfo);
		}
		return clientRDSet;
	}
	
	/**
	 * Returns null for a null file and otherwise asks the import service for the zip's chunk
	 * details.
	 */
	public ZipChunkInfo getChunkInfo(File aFile) throws ZipException, UnsupportedDataTypeException, FileNotFoundException, WTException {
		if(aFile != null) {
			return BACImportHelper.service.getZipChunkInfo(aFile);			
		}
		else {
			return null;
		}
	}

	/**
	 * Both a lookup exception and a missing delivery end the command with a CommandException. The
	 * delivery is deleted through a one-element set, and success is reported at info level.
	 */
	public void deleteReceivedDelivery(String packageId) throws CommandException {	
		BACReceivedDelivery receivedDelivery;
		try {
			receivedDelivery = BACImportHelper.service.getReceivedDelivery(packageId);
		} catch (Exception cmdException) {
			throw new CommandException(cmdException.getLocalizedMessage());
		}
		if(receivedDelivery == null) {
			String message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_NOT_FOUND",	new Object[] { packageId });
			throw new CommandException(message);
		}
		WTHashSet rdSet = new WTHashSet();
		rdSet.add(receivedDelivery);
		try {
			BACImportHelper.service.deleteReceivedDelivery(rdSet);
		} catch (WTException wte) { 	
			throw new CommandException(wte.getLocalizedMessage());			
		}
		String message = WTMessage.getLocalizedMessage(MESSAGE_RESOURCE, "RD_DELETED_SUCCESSFULLY", new Object[] { packageId });
		logger.info(message);					
	}
	
	/**
	 * Unwraps server-side exceptions so the caller sees the underlying cause. A cause that is not a
	 * WTException is wrapped in one. A RemoteException is printed and then thrown wrapped in a
	 * WTException.
	 */
	@Override
	public BACReceivedDelivery createSingleReceivedDelivery(ObjectReference container, ContentItem delivery)	throws WTException {
		BACReceivedDelivery bacRD = null;
		boolean oldValue = false;
		String message = "";
		try {
			bacRD = (BACReceivedDelivery) server.invoke("createSingleReceivedDelivery_server", CLASSNAME, this,
					new Class[] { ObjectReference.class, ContentItem.class }, new Object[] { container, delivery });
		} catch (InvocationTargetException e) {
			Throwable cause = null;

			// This cause is the exception thrown by the server method itself.
			Throwable wte = e.getCause();
			WTException throwWEx = null;
			// When a ReceivedDeliveryException has an inner cause, that cause is thrown in its
			// place, and the cast requires it to be a WTException.
			if (wte != null && wte instanceof ReceivedDeliveryException) {
				cause = wte.getCause();
				if (cause == null) {
					throwWEx = (WTException) wte;
				}
				else {
					throwWEx = (WTException)cause;
				}
				
			}
			else if (wte instanceof WTException) {
				throwWEx = (WTException)wte;
			}
			else if (wte != null){
				throwWEx = new WTException((Throwable)wte);
			}
			else {
				// With no cause to unwrap, the InvocationTargetException itself is wrapped.
				throwWEx = new WTException((Throwable)e);
			}
			throw throwWEx;
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new WTException(e);
		}
		return bacRD;
	}

	@Override
	public BACReceivedDelivery createSingleReceivedDelivery_server(ObjectReference container, ContentItem delivery)
			throws WTException {
		
		BACReceivedDelivery bacRD = null;
		Inbox inbox = null;
			try {
				inbox = getInbox(container);
				// An existing, not yet imported delivery for this content is reused. A new one is
				// created only if none exists or if the existing one is in
				// ADDITIONAL_FILE_REQUIRED, FAILED or PREPARING_FILES_FAILED.
				bacRD = (BACReceivedDelivery)getRDIfAlreadyExistsAndNotImported_server(delivery);
				if (bacRD == null ||
					bacRD.getImportStatus().equals(ReceivedDeliveryImportState.ADDITIONAL_FILE_REQUIRED) ||
					bacRD.getImportStatus().equals(ReceivedDeliveryImportState.FAILED) ||
					bacRD.getImportStatus().equals(ReceivedDeliveryImportState.PREPARING_FILES_FAILED)) {
					bacRD = createDelivery(inbox, delivery);
				}
			} catch (WTException wte) {
				serverlogger.error(wte.getMessage());
				throw wte;
			} catch (WTPropertyVetoException wtpve) {
				serverlogger.error(wtpve.getMessage());
				throw new WTException(wtpve);
			}
			finally {	
				try {
					// The uploaded content is removed from the inbox whether creation succeeded or
					// failed. A WTException thrown here replaces any exception already leaving the
					// try block.
					ContentServerHelper.service.deleteContent(inbox, delivery);
				} catch (WTPropertyVetoException wtpve) {
					serverlogger.debug(wtpve);
				} catch (WTException e) {
					serverlogger.debug(e);
					throw new WTException(e);
				}
			}
		
        // A WTPropertyVetoException above is logged and thrown on as a WTException, so this
        // check is not reached after one.
        if (!AccessControlHelper.manager.hasAccess(bacRD, AccessPermission.READ)) {
        	throw new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, null);
        }
		return bacRD;
	}
	
	public ArrayList<ClientReceivedDeliveryInfo> upload(ObjectReference container,Vector<ContentItem> contentItemVector,
			                String packagePathArray[]) throws CommandException {
		WTHashSet rdSet = new WTHashSet();	
		ArrayList<ClientReceivedDeliveryInfo> clientRDSet = null;
		String fullPath = ""; 
        if(contentItemVector != null)
        {
		  ContentItem recentContent = null;
          Iterator<ContentItem> it = null;
          // Only the items returned by the helper are processed. Among them, only
          // ExternalStoredData items create deliveries, and other content types are skipped.
          Vector<ContentItem> recentContentsVector = ClientReceivedDeliveryHelper.extractRecentJarContents(contentItemVector, packagePathArray);
          for(int counter = 0; counter < recentContentsVector.size(); counter++)
          {
        	recentContent = (ContentItem)recentContentsVector.elementAt(counter);
        	try
            {
              if(recentContent instanceof ExternalStoredData)
              {
                fullPath = fullPath +((ExternalStoredData)recentContent).getExternalLocation() + ",";
                // The first WTException stops the loop with a CommandException; deliveries created
                // before it stay in place.
                BACReceivedDelivery rd = createSingleReceivedDelivery(container, recentContent);
                if (rd != null) {
                	// A null result is skipped, and the hash set keeps a reused delivery from
                	// appearing twice.
                	rdSet.add(rd);
                }
                
              }
           }
          catch (WTException wte) {    
            	throw new CommandException(wte.getLocalizedMessage(false));
            }
        }
        if(fullPath.length() > 0)
        {
          // Drops the trailing comma; for example, "a,b," becomes "a,b".
          fullPath = fullPath.substring(0, fullPath.length() - 1);
        }
       }
       // If createClientRDSet fails, the command ends with a CommandException.
       try {
    	   // A null content vector leaves rdSet empty, so an empty list is returned.
    	   clientRDSet = createClientRDSet(rdSet);
       }
       catch (WTException wte) {
    	   throw new CommandException(wte.getLocalizedMessage(false));
    	   
       }
       return clientRDSet;
   }
	
	@Override
	protected void waitForCompletion(BACReceivedDelivery importedRD,boolean isImportWithAttachments) throws InterruptedException,ObjectNoLongerExistsException, WTException {
            // Without attachments the method returns right after this refresh, with no waiting.
            importedRD = (BACReceivedDelivery)PersistenceHelper.manager.refresh(importedRD);
            TaskEvent task = null;
            if(isImportWithAttachments){
                    // For example, package "P" and number "12" give the task name
                    // "RDImportTask-P_12".
                    String taskName = "RDImportTask" + "-" +importedRD.getPackageName()+"_"+importedRD.getNumber(); 
                    task = getTask(taskName);
                    if(task != null){
                            serverlogger.info("BACReceivedDelivery import task " + task.getName() + "found"); 
                            serverlogger.info("Waiting started for BACReceivedDelivery import task:"+ task.getName()+"to complete"); 
                            // Polls every 4 seconds until the task is DONE or DONE_WITH_ERRORS.
                            // Both end the wait, so callers must check the delivery's import
                            // status themselves.
                            while (!task.getStatus().equals(TaskStatus.DONE) && !task.getStatus().equals(TaskStatus.DONE_WITH_ERRORS)){
                                    try {
                                            Thread.sleep(4000L);
                                    }
                                    catch (InterruptedException inte) {
                                            serverlogger.error("There was some error occured while waiting for import task to complete.");
                                            throw inte;
                                    }                       
                                    // The task is restored on each pass because the local copy
                                    // does not see status changes.
                                    task = (TaskEvent) PersistenceServerHelper.manager.restore(task); 
                            }
                            serverlogger.info("Waiting finished on BACReceivedDelivery import task:" + task.getName() ); 
                    }
                    else {
                            serverlogger.error("Import Task Was not created."); 
                            // A missing task raises a WTException with no message.
                            throw new WTException(); 
                    }
            }
    }
	/**
	 * Finds tasks by exact name. When several share the name, only the first row in object-id
	 * order is returned; with no match it returns null.
	 */
	public static TaskEvent getTask(String taskName) throws WTException {
        QuerySpec querySpec = new QuerySpec(TaskEvent.class);
        SearchCondition searchCondition = new SearchCondition(TaskEvent.class, "name", "=", taskName);
        querySpec.appendWhere(searchCondition, new int[] { 0 });
        ClassAttribute classAttribute = new ClassAttribute(TaskEvent.class,"thePersistInfo.theObjectIdentifier.id");
        querySpec.appendOrderBy(new OrderBy(classAttribute, true), new int[] { 0 });
        QueryResult queryResult = PersistenceServerHelper.manager.query(querySpec);
        if(queryResult.hasMoreElements()) {
            return (TaskEvent) queryResult.nextElement();
        }
        else {
            return null;
        }
	}
	
	/**
	 * Walks from this class's logger up through its parents and returns the file of the first
	 * FileAppender found. It returns "" when no logger in the chain has one.
	 */
	public String getLogFileLocation_server() {
        FileAppender appenderObj = null;
        Category categoryObj = serverlogger;

        serverlogger.info("Inside the GetlogFile_location method.");
        serverlogger.getAllAppenders();

        // Walk up the category hierarchy until a file based appender is found
        while (appenderObj == null && categoryObj != null) {
            serverlogger.info("Getting appenders for:" + categoryObj.getName());
            Enumeration<?> appenders = categoryObj.getAllAppenders();
            while (appenders.hasMoreElements()) {
                Object objectInstance = appenders.nextElement();
                if (objectInstance instanceof FileAppender) {
                    appenderObj = (FileAppender) objectInstance;
                    break;
                }
            }
            if (appenderObj == null)
                // if no file appender is defined for this category, get its parent
                // category.
                categoryObj = categoryObj.getParent();
        }

        if (appenderObj == null) {
            logger.error("Logging is not configured to use any file based appenders");
            return "";
        }

        String fileName = appenderObj.getFile();
        return fileName;
	}
	
	/**
	 * Returns "" when the remote call fails, and messages that embed this value then show an empty
	 * location.
	 */
	public String getLogFileLocation() {
		String locationOfLog = "";
		try {
			locationOfLog = (String) server.invoke(
					"getLogFileLocation_server", CLASSNAME, this,
					new Class[] {}, new Object[] {});
		} catch (RemoteException e) {
		} catch (InvocationTargetException e) {
		}
		return locationOfLog;
	}
	
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * getRDlogs_server reads this value through getOutputDirectory when naming downloaded log
	 * files.
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * importPackages reads this value before each delivery's import to decide whether to upload
	 * the mapping file.
	 */
	public void setMappingFilePath(String mappingFilePath) {
		this.mappingFilePath = mappingFilePath;
	}

	public String getMappingFilePath() {
		return mappingFilePath;
	}
}
