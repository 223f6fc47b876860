/*
 * Writes a content-verification report as XML, using the SAX-style helpers inherited from
 * Info2XMLConverter (generateXMLStart, output, outputParentStart/outputParentEnd, generateXMLEnd).
 * createXML runs a fixed sequence: open the Report root, write the fixed term definitions and the
 * run's options, write an optional summary nested by site, vault and folder, write one Document
 * element per WCV_Info, then close the root. Three flags are copied from the shared WCV_Argument
 * singleton when the converter is constructed, and they decide which options and counts appear.
 * The writer must be initialized before createXML is called. Any SAXException is logged at debug
 * level and rethrown as WTException, so the closing Report element is never written.
 */
package wt.fv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.util.WTException;

public class WCV_Info2XMLConverter extends Info2XMLConverter{
	
	/**
	 * Written as the reportVersion element of executionStats; it is protected so a subclass can
	 * set a different value.
	 */
	protected String utilityVersion = "X12_01"; 
	/**
	 * Obtained once, when the class is initialized; the boolean fields below copy its values each
	 * time a converter is constructed.
	 */
	protected static WCV_Argument cmdLineArgs = WCV_Argument.getInstance();
	
	private boolean isEmailGroupEnabled = cmdLineArgs.isEmailGroupEnabled();
	private boolean isDirectEmailEnabled = cmdLineArgs.isDirectEmailEnabled();
	/**
	 * When true, the per-folder file_size_mismatch count and the link_errors, file_size_mismatch
	 * and checksum_mismatch totals are left out of the summary.
	 */
	private boolean fileExistOnly = cmdLineArgs.isFileExistOnly(); //if true do not report on files of wrong size
	
	/**
	 * Shared with subclasses unless they declare their own logger, as WCV_PredRulesReport does.
	 */
	protected static Logger logger = null;
	
    static
    { 
    	logger = LogR.getLogger("wt.fv.tools");
    } 
    
	// To order the folders which are part of Master first
	static final Comparator<String> MasterFirst = new Comparator<String>()
	{
	    // Puts the exact string "master" before every other name and orders the rest in natural
	    // String order; for example, {"siteB", "master", "siteA"} sorts to master, siteA, siteB.
	    // The match is case-sensitive, so "Master" gets no special place.
	    public int compare(String t1,String t2)
	    {
	    	if(t1.equals("master"))
	    	{
	    		return t2.equals("master") ? 0 : -1;
	    	}
	    	else if ( t2.equals("master") )
	    	{
	    		return 1;
	    	}
	    	else
	    	{
	    		return t1.compareTo(t2);
	    	}
	    }
	};
	
	/**
	 * The string and flag parameters are echoed into runtimeOptions, and checkFilesCorrupt also
	 * decides whether checksum counts appear in the summary; with a null wcReportSummary the
	 * report holds only definitions and executionStats.
	 */
	public  void createXML(WCV_ReportSummary wcReportSummary, 
											String vaults,
											String folders,
											String replicaVaults,
											String replicaFolders,
											boolean checkFileExistenceOnly,
											boolean reportLastIterationOnly, 
											boolean checkFilesCorrupt) throws WTException {
														
	    // Precondition: the inherited writer must be set up before any element is emitted.
	    if ( ! isInitialized() )
    	{
    		throw new WTException ("XML Writer not initialized") ;
    	}
    	long startTime = System.currentTimeMillis() ;
    	
		try {
			generateXMLStart("Report");
		} catch (SAXException e) {
			logger.debug("Exception opening XML");
			throw new WTException(e);
		}
		
		try {
			generateXMLDefns();
		} catch (SAXException e) {
			logger.debug("Exception writing definitions");
			throw new WTException(e);
		}
		
		try {
			generateSAXEventsForExecutionStats(vaults,folders, replicaVaults, replicaFolders, 
												checkFileExistenceOnly, 
												reportLastIterationOnly, 
												checkFilesCorrupt);
		
		
		} catch (SAXException e) {
			logger.debug("Exception generating XML for Execution stats" + e);
			throw new WTException(e);
		}
		
		
		// The summary is emitted before any Document element, so it comes first in the output.
		if (wcReportSummary != null) {
			try {
				generateSAXEventsforSummary(wcReportSummary, checkFilesCorrupt);
			} catch (SAXException e) {
				logger.debug("Exception generating XML for Summary data"+ e);
				throw new WTException(e);
			}
		}
		
		if (wcReportSummary != null) {
			// Each element of getAllInfos is cast to WCV_Info; the first SAXException stops the
			// loop and aborts the remaining documents.
			Iterator docIter = (wcReportSummary.getAllInfos()).iterator();
			while (docIter.hasNext()) {
				WCV_Info docInfo = (WCV_Info) docIter.next();
		
				try{
					generateSAXEventsForDoc(docInfo);
				}	catch (SAXException e) {
					logger.debug("Exception generating XML for WCV_DocInfo"+ e);
					throw new WTException(e);
				}
			}
		}
		
		
		 	
		try{
			// Reached only when every earlier step succeeded, so a failure part-way leaves the
			// Report root unclosed.
			generateXMLEnd("Report");
		}	catch (SAXException e) {
			logger.debug("Exception closing XML");
			throw new WTException(e);
		}
		
        if (logger.isDebugEnabled())
        {
      	  logger.debug( "Time spent in createXML() = " + String.valueOf(System.currentTimeMillis()-startTime ));
        }
     
    } // createXML
    
    /**
     * Emits six fixed numbered terms that explain the counters written by
     * generateSAXEventsforSummary.
     */
    void generateXMLDefns() throws SAXException {
    	outputParentStart("definitions") ;
		
		output("term" , "1. Link Errors - Disconnect between metadata of object and content");
		output("term" , "2. Missing files - File referenced from the metadata missing from the vault");
		output("term" , "3. Missing business objects - Business object missing in database");
		output("term" , "4. File size mismatch - File size per metadata differs from actual file size");
		output("term" , "5. CheckSum mismatch - CheckSum of file on master differs from checkSum of file on replica indicating corrupt file");
		output("term" , "6. Affected documents - Metadata objects that reference files with errors. Since one file may be shared by multiple metadata objects, this number can be higher than the sum of the files with errors");
		
		outputParentEnd("definitions") ;
    }

    /**
     * The two email flags come from this converter's fields, not from the parameters;
     * executionDate is whatever getNow returns at the moment of writing.
     */
    void generateSAXEventsForExecutionStats(String vaults,
    										String folders,
    										String replicaVaults,
											String replicaFolders,
    										boolean checkFileExistenceOnly, 
											boolean reportLastIterationOnly,
											boolean checkFilesCorrupt) throws SAXException {
    	  
    	outputParentStart("executionStats") ;
        
        
    	output("executionDate", getNow());
        output("reportVersion" , utilityVersion);
	
        outputParentStart("runtimeOptions");
        output("vaults", vaults);
	    output("folders", folders);
	    output("replica_vaults", replicaVaults);
	    output("replica_folders", replicaFolders);
	    output("checkFileExistenceOnly", checkFileExistenceOnly);
	    output("reportLastIterationOnly", reportLastIterationOnly);
	    output("checkFilesCorrupt", checkFilesCorrupt);
	    output("emailToGroupEnabled", isEmailGroupEnabled);
	    output("directEmailEnabled", isDirectEmailEnabled); 
	    outputParentEnd("runtimeOptions");
	    
	    
	    outputParentEnd("executionStats") ;
		
    }
    
    /**
     * Always writes the document's identity and its modifiedBy user; version and iteration appear
     * only for versioned or iterated documents, and the content element appears only when content
     * info is present.
     */
    void generateSAXEventsForDoc(WCV_Info docInfo) throws SAXException, WTException {
    	
    	WCV_DocInfo wcDocInfo = docInfo.getDocInfo();
    	WCV_ContentInfo wcContentInfo = docInfo.getContentInfo();
	
		outputParentStart("Document") ;
	    	
		output("type",wcDocInfo.getDocClassname()) ;
		output("internal_id", new Long(wcDocInfo.getDocId())) ;
		
		String docName = wcDocInfo.getDocName();
		output("name", docName);
		
		output("number", wcDocInfo.getDocNumber());
		output("cadname", wcDocInfo.getDocCadName());
		
	    if ( wcDocInfo.isDocumentVersioned()) {
		   output("version", wcDocInfo.getDocVersion());
	    }
	    if ( wcDocInfo.isDocumentIterated()) {
		   String docIteration = wcDocInfo.getDocIteration();
		   // Written as the text "true" or "false".
		   String isLatest = new Boolean ( wcDocInfo.getDocIsLatest()).toString();
		   output("iteration", docIteration) ;
		   output("isLatest", isLatest);
		}
	
	    outputParentStart("modifiedBy");
	    output("username",wcDocInfo.getDoc_userFullName());
	    output("email", wcDocInfo.getDoc_userEmail());
	    outputParentEnd("modifiedBy");
	    if(wcContentInfo!=null){
	    outputParentStart("content");
		
		String contentName = wcContentInfo.getBusinessFileName();
		// The placeholder "{$CAD_NAME}" stands for the document's name; getBusinessFileName must
		// not return null, since equals is called on its result.
		if (contentName.equals("{$CAD_NAME}")){
			contentName = docName;
		}
			
		output("name", contentName);
		// With no streamed object, the id is the literal text "Not Found", and the storage,
		// replicatedTo and copies elements below are skipped.
		if(wcContentInfo.doesStreamedExist()){
			output("id", wcContentInfo.getStreamId());
		} else {
			output("id", "Not Found");
		}
		output("uploaded", getTime(wcContentInfo.getCreationTimeMS()));
		long timeStamp = wcContentInfo.getActualTimeStamp();
		// -1 marks an unknown value: a timestamp or size of -1 is omitted, while 0 is still
		// written.
		if(timeStamp > -1){
			output("actualTime", getTime(timeStamp));
		}
		output("refSize", new Long(wcContentInfo.getRealFileSize()));
		Long actualSize = new Long(wcContentInfo.getActualFileSize());
		// Compares the unboxed value; an actual size of 0 is written, -1 is not.
		if (actualSize > -1) {
			output("actualSize", actualSize);
		}
		if(wcContentInfo.doesStreamedExist()){
			outputParentStart("storage");
			output("vault", wcContentInfo.getWCVaultName());
			
			String wcFolderName = wcContentInfo.getWCFolderName();
			output("folder", wcFolderName);
			
			output("filename", wcContentInfo.getWCFileName());
			
			String wcStorageLocation  = wcContentInfo.getWCStorageLocation();
			// The physical location is derived from the folder name, so both location forms can be
			// compared side by side in the output.
			String actualLocation = wcContentInfo.getPhysicalStorageLocation(wcFolderName);
			
			output("location", wcStorageLocation);
			output("actualLocation", actualLocation);
			
			outputParentEnd("storage");
			
			// Maps a location to its actual location, written as flat sibling
			// location/actualLocation pairs in HashMap iteration order, which is unspecified; a
			// null map omits the element and an empty map gives an empty one.
			HashMap replicatedToHash = wcContentInfo.getReplicatedTo();
			
			if (replicatedToHash!=null) {
				outputParentStart("replicatedTo");
				Iterator repIter = replicatedToHash.keySet().iterator();
				while(repIter.hasNext()){
					String key = (String) repIter.next();
					output("location", key);
					output("actualLocation", (String) replicatedToHash.get(key));
				}
				outputParentEnd("replicatedTo");
			}
			
			// Same key-to-actual-location layout as replicatedTo, but for local copies.
			HashMap localCopiesHash = wcContentInfo.getLocalCopies();
			
			if (localCopiesHash!=null) {
				outputParentStart("copies");
				Iterator iter = localCopiesHash.keySet().iterator();
				while(iter.hasNext()){
					String key = (String) iter.next();
					output("location", key);
					output("actualLocation", (String) localCopiesHash.get(key));
				}
				outputParentEnd("copies");
			}
		}			
		
		String statusString = docInfo.getStatusString();
		if (statusString != null){
			// Splits on '|' with each token becoming its own status element, so "A|B" gives two;
			// StringTokenizer skips empty tokens, so "A||B" still gives two. Status appears only
			// inside content, so documents without content info carry none.
			StringTokenizer st = new StringTokenizer(statusString, "|");
			while(st.hasMoreTokens()){
				 output("status", st.nextToken());
			}
		}			
		// Closes the content element opened above; it must stay inside the null check that guards
		// the start tag.
		outputParentEnd("content");
		
	    }
		outputParentEnd("Document") ;
		
    }
    
    /**
     * Writes per_folder nested as site, vault and folder, followed by grand totals taken straight
     * from the summary object rather than added up here.
     */
    void generateSAXEventsforSummary(WCV_ReportSummary wcReportSummary, boolean checkFilesCorrupt) throws SAXException {
    	outputParentStart("summary");
	    	
    	outputParentStart("per_folder");
	    	
    	Set siteNames = wcReportSummary.getSiteNames();
    	
    	// The Set is copied into a list because Collections.sort needs a List; MasterFirst puts
    	// the "master" site first.
    	List siteNamesList = new ArrayList(siteNames);
    	Collections.sort(siteNamesList, MasterFirst);
    	Iterator siteNamesIter = siteNamesList.iterator();
    	while (siteNamesIter.hasNext()) {
    		String site = (String) siteNamesIter.next();
    		
    		outputParentStart("site");
    		output("name", site);
    		List vaultListBySite = wcReportSummary.getVaultNamesForSite(site);
    		Iterator iter = vaultListBySite.iterator();
    		while(iter.hasNext()) {
    			String volumeName = (String) iter.next();
    			
    			outputParentStart("vault");
    			output("name", volumeName);
    			
    			// getVaultStats must return stats for every vault name listed for the site,
    			// because its result is used without a null check.
    			WCV_PerVaultStats wcVaultStats = wcReportSummary.getVaultStats(volumeName);
    			
    			List folderNames = wcVaultStats.getFolderNames();
    			
    			Iterator folderIter = folderNames.iterator();
    			while (folderIter.hasNext()) {
    				String folderName = (String) folderIter.next();
    				
    				outputParentStart("folder");
    				output("name", folderName);
    				
    				WCV_PerFolderStats perFolderStats = wcVaultStats.getFolderStats(folderName);
    				output("missing_files", perFolderStats.getFilesMissing());
    				// Per folder, the checksum count depends only on checkFilesCorrupt, whereas
    				// the checksum total further down also requires fileExistOnly to be false.
    				if (!fileExistOnly) {
    					output("file_size_mismatch", perFolderStats.getFilesWrongSize());
    				}
    				output("missing_business_objects", perFolderStats.getDocsMissing());
    				if (checkFilesCorrupt) {
    					output("checksum_mismatch", perFolderStats.getFilesCorrupt());
    				}
    				outputParentEnd("folder");   
    				
    			}
    			
    			outputParentEnd("vault"); 
    		}
    		
    		
    		outputParentEnd("site");
    	}
		
		outputParentEnd("per_folder");
		
		
		long linkErrors = wcReportSummary.getTotalLinkMissing();
		long missingFiles = wcReportSummary.getTotalFilesMissing();
		long missingBOs = wcReportSummary.getTotalDocsMissing();
		long filesWrongSize = wcReportSummary.getTotalFilesWrongSize();
		long filesCorrupt = wcReportSummary.getTotalFilesCorrupt();
		// Counts affected documents, not files, and is written as affectedDocuments; one file can
		// be referenced by several documents.
		long files = wcReportSummary.getTotalAffectedDocs();
		
		outputParentStart("total");
		// link_errors is written only when sizes are also being checked.
		if (!fileExistOnly) {
			output("link_errors",linkErrors);
		}
		output("missing_files", missingFiles);
		if (!fileExistOnly) {
			output("file_size_mismatch", filesWrongSize);
			if (checkFilesCorrupt) {
				output("checksum_mismatch", filesCorrupt);
			}
		}
		output("missing_business_objects", missingBOs);
		output("affectedDocuments", files);
		
		outputParentEnd("total");
		outputParentEnd("summary");
    }

}
