package wt.fv.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.master.ReplicaFolder;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * This class converts the Vector of WCV_BaseInfo to XML format
 * <p>&lt;Report&gt;<br>&nbsp;&nbsp;&lt;definitions&gt;<br>&nbsp;&nbsp;&lt;/definitions&gt;<br>&nbsp;&nbsp;&lt;executionStats&gt;elements&lt;/executionStats&gt;
 * <br>&nbsp;&nbsp;&lt;summary&gt;elements&lt;/summary&gt;<br>&nbsp;&nbsp;&lt;Document&gt;elements&lt;/Document&gt;<br>&lt;/Report&gt;</p>
 */
public class WCV_ReplHistoryInfo2XMLConverter extends WCV_Info2XMLConverter {
	/**
	 * Create XML structure from the Vector of WCV_Info objects and the information from runtime configuration 
	 * @param infoVector Vector of WCV_BaseInfo objects to generate the XML structure.
	 * @param master Name of the vault queried by user
	 * @param schedule Name of the replication schedule for which user has asked for report 
	 * @throws WTException
	 */
	public void createXML(Vector<WCV_BaseInfo> infoVector, String master, String schedule) throws WTException {
		// The writer must be set up before any SAX event is emitted; nothing is written when this
		// check fails.
		if(!isInitialized()) {
			throw new WTException("XML Writer not initialized");
		}
		// Start time is only used for the debug timing line at the end.
		long a_startTimeMS = System.currentTimeMillis();

		// REPORT opening
		try { 
			generateXMLStart("Report");
		} catch (SAXException se) {
			logger.debug("Exception opening XML");
			throw new WTException(se);
		}
		
		// definitions
		 try { 
			generateXMLDefns(); 
		} catch (SAXException se) {
			logger.debug("Exception writing definitions");
			throw new WTException(se);
		}
		 
		// executionStats
		try { 
			generateSAXEventsForExecutionStats(master, schedule); 
		} catch (SAXException se) {
			logger.debug("Exception generating XML for Execution stats" + se);
			throw new WTException(se);
		}
		// summary
		int totalElements = 0;
		// A null vector omits the summary element entirely rather than reporting zero items; an
		// empty vector still writes a summary with a count of 0.
		if(infoVector != null) {
			totalElements = infoVector.size();
			try {
				generateSAXEventsforSummary(totalElements);
			} catch (SAXException se) {
				logger.debug("Exception generating XML for Summary data" + se);
				throw new WTException(se);
			}
		}
		
		// Only WCV_Info entries become Document elements; any other WCV_BaseInfo is logged and
		// skipped, so the summary count can exceed the number of Document elements written.
		if(infoVector != null) {
			for(Iterator<WCV_BaseInfo> iter = infoVector.iterator(); iter.hasNext(); ) {
				WCV_BaseInfo currInfo = iter.next();
				if(currInfo instanceof WCV_Info) {
					WCV_Info docInfo = (WCV_Info) currInfo;
					try {
						generateSAXEventsForDoc(docInfo);
					}catch (SAXException e) {
						logger.debug("Exception generating XML for WCV_DocInfo" + e);
						throw new WTException(e);
					}
				} else {
					logger.error("Instance of WCV_BaseInfo received in createXML is not of type WCV_Info " + currInfo);
					logger.error("This should never happen");
				}
			}
		}

		try { 
			// The closing Report element is written only if every earlier step succeeded; any
			// SAXException above leaves the document unclosed.
			generateXMLEnd("Report"); 
		}catch (SAXException se) {
			logger.debug("Exception closing XML");
			throw new WTException(se);
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("Time spent in createXML() = " + (System.currentTimeMillis() - a_startTimeMS));
		}
	}
	/**
	 * Generate all the definitions for the report
	 * @throws SAXException
	 */
	@Override
	void generateXMLDefns() throws SAXException {
		outputParentStart("definitions");
		output("term", "1. Replicated Item - Item replicated in the Replication session queried by user");
		output("term", "2. Missing business objects - Business object missing in database");
		outputParentEnd("definitions");		
	}
	
	/**
	 * Generate execution stats for the report 
	 * @param master name of the vault queried by user
	 * @param schedule name of the replication schedule for which user has generated the report.
	 * @throws SAXException
	 */
	void generateSAXEventsForExecutionStats(String master, String schedule) throws SAXException {
		outputParentStart("executionStats");
		output("executionDate", getNow());
		output("reportVersion", utilityVersion);		
		
		// Generate runtime options XML
		outputParentStart("runtimeOptions");
		if(master != null) {
			output("replicaVault", master);
		}
		if(schedule != null) {
			output("replicationSchedule", schedule);
		}
		outputParentEnd("runtimeOptions");
		
		outputParentEnd("executionStats");
	}
	/**
	 * Generate XML string for summary element of report
	 * @throws SAXException
	 */
	void generateSAXEventsforSummary(int totalElements) throws SAXException {
		outputParentStart("summary");
		output("noOfReplicatedItems", totalElements);
		outputParentEnd("summary");
	}
	
	/**
	 * Generate XML for the WCV_DocInfo object
	 * @param a_info object for which XML tree needs to be generated
	 * @throws SAXException
	 * @throws WTException
	 */
	@Override
	void generateSAXEventsForDoc(WCV_Info a_info) throws SAXException, WTException {
		// Document info is read without a null check, so every WCV_Info passed here must carry
		// one; content info may be null and then the content element is skipped.
		WCV_DocInfo docInfo = a_info.getDocInfo();
		WCV_ContentInfo contentInfo = a_info.getContentInfo();
		
		outputParentStart("Document");	
		String value = null;
		Long intObj = null;
		
		// Document Type
		value = docInfo.getDocClassname();
		output("type", value);
		
		intObj = new Long(docInfo.getDocId());
		output("internal_id", intObj);			
		
		// Document attributes
		String docName = docInfo.getDocName();
		output("name", docName);
		output("number", docInfo.getDocNumber());
		output("cadname", docInfo.getDocCadName());
		if(docInfo.isDocumentVersioned()) {
			value = docInfo.getDocVersion();
			output("version", value);
		}
		String docIteration = null;
		String docIsLatest = null;			
		if(docInfo.isDocumentIterated()) {
			docIteration = docInfo.getDocIteration();
			// isLatest is written as the text "true" or "false".
			docIsLatest = new Boolean(docInfo.getDocIsLatest()).toString();
			output("iteration", docIteration);
			output("isLatest", docIsLatest);
		}
		
        // Document Modified by attributes
		outputParentStart("modifiedBy");
		output("username", docInfo.getDoc_userFullName());
		output("email", docInfo.getDoc_userEmail());
        outputParentEnd("modifiedBy");
		
		//Content attributes
		if(contentInfo != null) {
			outputParentStart("content");
			value = contentInfo.getBusinessFileName();
			// The placeholder file name is replaced by the document name, so a file stored under
			// that token is reported by its CAD document's name.
			if(value.equals("{$CAD_NAME}")) {
				value = docName;
			}
			output("name", value);
			
			// Missing stream content still yields an id element, holding "Not Found", so every
			// content element has exactly one id.
			if(contentInfo.doesStreamedExist()) {
				value = String.valueOf(contentInfo.getStreamId());
				output("id", value);
			} else {
				value = "Not Found";
				output("id", value);
			}
			// Create Date in String format
	        value = getTime(contentInfo.getCreationTimeMS());
	        output("uploaded", value);
	        
	        // Get actual time of file
	        long actualTime = contentInfo.getActualTimeStamp();
	        // A negative actual timestamp or size means the value is unavailable; the element is
	        // then omitted.
	        if(actualTime > -1) {
	        	 value = getTime(actualTime);
	        	 output("actualTime", value);
	        }
			
			Long fileSize = new Long(contentInfo.getRealFileSize());
			output("refSize", fileSize);
			Long realSize = new Long(contentInfo.getActualFileSize());
			if(realSize > -1) {
				output("actualSize", realSize);
			}
	        
			if(contentInfo.doesStreamedExist()) {
				outputParentStart("storage");
				output("vault", contentInfo.getWCVaultName());
				String folderName = contentInfo.getWCFolderName();
				output("folder", folderName);
				output("filename", contentInfo.getWCFileName());
				
				value = contentInfo.getWCStorageLocation();
				// Get the actual storage location using Folder name
				String actualLoc = getPhysicalStorageLocation(folderName);
				output("location", value);
				output("actualLocation", actualLoc);
				outputParentEnd("storage");
				// Get local copies for the content
				HashMap copies = contentInfo.getLocalCopies();
				// Each copy is written as a flat pair of location and actualLocation elements in
				// HashMap iteration order, so pairs are not in a stable order across runs.
				if( copies != null) {
					outputParentStart("copies");
					Set keySet = copies.keySet();
					Iterator it = keySet.iterator();
					String volumeName = null;
					String actualLocation = null;
					while(it.hasNext()){
						volumeName = (String) it.next();
						output("location", volumeName);
						actualLocation = (String) copies.get(volumeName);
						output("actualLocation", actualLocation);
					}
					outputParentEnd("copies");
				}
			}
			String a_wcStatus = a_info.getStatusString();
			if(a_wcStatus != null) {
				// The status string holds several statuses separated by "|"; each becomes its own
				// status element, e.g. "A|B" gives two elements.
				StringTokenizer st = new StringTokenizer(a_wcStatus, "|");
				String currToken = null;
				while(st.hasMoreTokens()) {
					currToken = (String) st.nextToken();
					output("status", currToken);
				}
			}			
			outputParentEnd("content");
		} // contentinfo (file) not null
		outputParentEnd("Document");
	}

	/**
	 * Any failure finding the folder is rethrown as a WTException; a name with
	 * no match yields null instead.
	 */
	private static String getPhysicalStorageLocation(String location) throws WTException {
		
		String loc = "";
		ReplicaFolder rFolder = new ReplicaFolder();
		try {
			rFolder = getFolderByName(location);
		} catch (Exception e) {
			throw new WTException(e);
		}
		loc = WCV_Helper.getMountsToFolder(rFolder).toString();
		
		return loc;

	}
	
	private static ReplicaFolder getFolderByName(String a_folderPath) throws Exception {		
		QuerySpec qs = null;

		qs = new QuerySpec(ReplicaFolder.class); 
		// Matches folders whose name equals the given path exactly; when several match, only the
		// first returned row is used.
		qs.appendWhere(new SearchCondition(ReplicaFolder.class, "name", "=", a_folderPath), new int[] {0});
		
        QueryResult a_qr = PersistenceHelper.manager.find((StatementSpec) qs);
        		
        if(!a_qr.hasMoreElements()) {
            return null ;
        }
		else {
		    return (ReplicaFolder) a_qr.nextElement();
		}				
	}
}
