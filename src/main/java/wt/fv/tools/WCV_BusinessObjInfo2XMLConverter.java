/*
 * Writes the XML report for a single business object check. createXML needs an initialized writer
 * and emits, in this order: the Report root, a definitions block, execution stats taken from the
 * user's BizObj, a summary count, document and content elements for the WCV_Info entries in the
 * map, and the root's end tag. Each SAXException is logged and rethrown wrapped in a WTException,
 * which stops the report at that step. The helpers outputParentStart, output and outputParentEnd
 * come from WCV_Info2XMLConverter, and every start must be matched by an end so that elements nest
 * correctly.
 */
package wt.fv.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

import wt.util.WTException;

public class WCV_BusinessObjInfo2XMLConverter extends WCV_Info2XMLConverter{

	
	public void createXML(HashMap<String, WCV_BaseInfo> map, WCV_CheckContentHolder.BizObj bizObj, boolean fetchRules)
	throws WTException {
		
		// Fails before any output when init has not prepared the writer; generateXMLOutput calls
		// init just before createXML.
		if(!isInitialized()) {
			throw(new WTException("XML Writer not initialized"));
		}
		
		long timestart =  System.currentTimeMillis();
		
		try {
			generateXMLStart("Report");	
		} catch(SAXException saxe) {
			logger.debug("Exception opening XML");
			throw(new WTException(saxe));
		}
		
		try {
			generateXMLDefns();	
		} catch(SAXException saxe) {
			logger.debug("Exception writing definitions");
			throw(new WTException(saxe));
		}
		
		
		try {
			generateSAXEventsForExecutionStats(bizObj);
		} catch(SAXException saxe) {
			logger.debug("Exception generating XML for Execution stats" + saxe);
			throw(new WTException(saxe));
		}
		
		// With a null map, neither a summary nor any document elements appear. An empty map still
		// gets a summary whose noOfContentItems is 0.
		if(map != null) {
			try {
				// The count is the raw map size, so entries skipped below (null keys, null values,
				// non-WCV_Info values) are still counted.
				generateSAXEventsforSummary(map.size());
			} catch(SAXException saxe) {
				logger.debug("Exception generating XML for Summary data" + saxe);
				throw(new WTException(saxe));
			}
		}
		
		if(map != null && !map.isEmpty()) {
			
			// newDoc makes only the first WCV_Info write the Document element. HashMap iteration
			// order is unspecified, so which entry supplies the Document fields is not fixed.
			// docOpened records whether that element was actually started, because
			// generateSAXEventsForDoc writes nothing when the DocInfo is null.
			boolean newDoc = true;
			boolean docOpened = false;
			Iterator itr = map.keySet().iterator();
			while(itr.hasNext()) {
				
				String key = (String) itr.next();
				if(key != null) {
				
					WCV_BaseInfo baseInfo = map.get(key);
				
					if(baseInfo != null && baseInfo instanceof WCV_Info) {
					
						WCV_Info info = (WCV_Info) baseInfo;
				
						WCV_DocInfo docInfo = info.getDocInfo();
						WCV_ContentInfo cInfo = info.getContentInfo();
				
					
						try {
							if (newDoc) {
								generateSAXEventsForDoc(info);
								docOpened = (docInfo != null);
								newDoc = false;
							}
							// A content element is written for every WCV_Info entry. Once a
							// Document element is open, the content elements nest inside it; if
							// none was opened, they sit directly under Report.
							generateSAXEventsForContent(docInfo, cInfo);
							if (cInfo != null) {
								// The cast reaches the replication and revault fields, so the
								// content info must be a WCV_Detailed_ContentInfo or a
								// ClassCastException is thrown. These stats follow each content
								// element as siblings.
								generateSAXEventsForStats(docInfo, (WCV_Detailed_ContentInfo) cInfo);
							}
						
						} catch(SAXException saxe) {
							logger.debug("Exception generating XML for WCV_DocInfo" + saxe);
							throw(new WTException(saxe));
						}
					}
				}
			} // while
			
			// This end Tag for the "Document" Sequence we started with the "Document" Tag in Generate SAX events for doc
			try {
				// Written once after the loop, which closes the single Document element opened by
				// the first entry. It is written only when that Document element was opened.
				if (docOpened) {
					outputParentEnd("Document");
				}
			} catch(SAXException saxe) {
				logger.debug("Exception generating XML for WCV_DocInfo" + saxe);
				throw(new WTException(saxe));
			}
			
		} // end if map
		
		try {
			// Closes the Report root opened by generateXMLStart, after any Document element has
			// been closed above.
			generateXMLEnd("Report");
		} catch(SAXException saxe) {
			logger.debug("Exception closing XML");
			throw(new WTException(saxe));
		}
		
		long timeend = System.currentTimeMillis();
		
		// The elapsed time covers the whole report, from the initialization check to the closing
		// root tag.
		if(logger.isDebugEnabled()) {
			logger.debug("Time spent in createXML() = " + String.valueOf(timeend - timestart));			
		}
		
	} 
	
	
	// Tag definitions
	@Override
	void generateXMLDefns() throws SAXException {
		
		outputParentStart("definitions");
		
		// The term's leading "1." labels the single supplied-object definition this report uses.
		output("term", "1. Supplied Business Object - Content Holder queried by user");
		
		outputParentEnd("definitions");
	}
	
	void generateSAXEventsForExecutionStats(WCV_CheckContentHolder.BizObj bizObj) throws SAXException {
		String docType = null;
		String docNo = null;
		String docName = null;
		String version = null;
		String iteration = null;
		
		// A null bizObj leaves all five values null, so runtimeOptions is written empty.
		// executionDate and reportVersion are written in every case.
		if(bizObj != null) {
			docType = bizObj.getDocType();
			docNo = bizObj.getDocNumber();
			docName = bizObj.getDocName();
			version = bizObj.getVersion();
			iteration = bizObj.getIteration();
		} 

		
		outputParentStart("executionStats");
		
		output("executionDate", getNow());
		output("reportVersion", utilityVersion);
		
		outputParentStart("runtimeOptions");
		
		
		// Each option is written only when it is non-null, so an option that was never read from
		// the console is left out rather than written empty.
		if(docType != null) {
			output("ContentHolderType", docType);
		}
		if(docName != null) {
			output("ContentName", docName);
		}
		if(docNo != null) {
			output("ContentNumber", docNo);
		}
		if(version != null) {
			output("Version", version);
		}
		if(iteration != null) {
			output("Iteration", iteration);
		}
		
		outputParentEnd("runtimeOptions");
		
		
		outputParentEnd("executionStats");
	}
		
	
	void generateSAXEventsforSummary(long noOfItems) throws SAXException {
		
		outputParentStart("summary");
		
		output("noOfContentItems", noOfItems);
		
		outputParentEnd("summary");
		
	}

	/**
	 * ReplicationStats and RevaultStats are both written every time, possibly empty. A child is
	 * added only when its session time is non-null or its status string is non-empty.
	 */
	void generateSAXEventsForStats(WCV_DocInfo docInfo, WCV_Detailed_ContentInfo info) throws SAXException {
		
		outputParentStart("ReplicationStats");
		
			if(info.getLastReplicationSessionTime() != null) {
				output("LastReplicationSession", info.getLastReplicationSessionTime());
			}
		
			if(!info.replicationStatus.equals("")) {
				output("LastReplicationStatus", info.replicationStatus);
			}
		
		 outputParentEnd("ReplicationStats");
		
		 outputParentStart("RevaultStats");
		
			if(info.getLastRevaultSessionTime() != null) {
				output("LastRevaultSession", info.getLastRevaultSessionTime());
			}
			if(!info.revaultStatus.equals("")) {
				output("LastRevaultStats", info.revaultStatus);
			}
		
		outputParentEnd("RevaultStats");
	}

	@Override
	void generateSAXEventsForDoc(WCV_Info info) throws SAXException, WTException {
				
		if(info != null) {
			
			WCV_DocInfo docInfo = info.getDocInfo();
			// Nothing is written when info or its DocInfo is null. The Document element opened
			// here is left open on return, and createXML closes it after all the content elements.
			if (docInfo != null) {
			
				outputParentStart("Document");
			
					output("type", docInfo.getDocClassname());

					output("internal_id", new Long(docInfo.getDocId()));
					
					output("name", docInfo.getDocName());
			
					output("number", docInfo.getDocNumber());
			
					output("cadname", docInfo.getDocCadName());
			
					String versionInfo = null;
					// version is written only for versioned objects; iteration and isLatest are
					// written only for iterated ones.
					if (docInfo.isDocumentVersioned()) {
						versionInfo = docInfo.getDocVersion();
						output("version", versionInfo);
					}
					
					String iterationInfo = null;
					String isLatest = null;
					if(docInfo.isDocumentIterated()) {
				
						iterationInfo = docInfo.getDocIteration();
						isLatest = new Boolean(docInfo.getDocIsLatest()).toString();

						output("iteration", iterationInfo);
						output("isLatest", isLatest);
					} 
					
					outputParentStart("modifiedBy");
						output("username", docInfo.getDoc_userFullName());
				
						output("email", docInfo.getDoc_userEmail());
						
					outputParentEnd("modifiedBy");
					
					String statusList = info.getStatusString();
                    
                    // some lifecycle templates have no status options
                    if(statusList != null) {
                        // Each '|'-separated value becomes its own status element, so
                        // "INWORK|RELEASED" gives two. StringTokenizer drops empty tokens, so
                        // "A||B" also gives two, and a string made only of separators gives none.
                        StringTokenizer tokenizer = new StringTokenizer(statusList, "|");
                        while(tokenizer.hasMoreTokens()) {
                            output("status", (String) tokenizer.nextToken());	
                        }
                    }
                    else {
                        // A null status list still yields one empty status element, so the element
                        // is always present.
                        output("status", "");
                    }
			}
		}	
	}
		
	
	void generateSAXEventsForContent(WCV_DocInfo docInfo, WCV_ContentInfo cInfo) throws SAXException, WTException {
			
		if(cInfo != null) {
			String storageLocation = null;
			
			outputParentStart("content");
			
				// The CAD name placeholder is replaced with the document name
				String bFileName = cInfo.getBusinessFileName();
				if(bFileName.equals("{$CAD_NAME}")) {
					bFileName = docInfo.getDocName();
				}
			
					output("name", bFileName);
			
					// Without a streamed item, the id reads "Not Found" and the whole storage
					// section below is left out.
					if(cInfo.doesStreamedExist()) {
						output("id", cInfo.getStreamId());
					} else {
						output("id", "Not Found");
					}
			
				output("uploaded", getTime(cInfo.getCreationTimeMS()));			
			
				long actualTime = cInfo.getActualTimeStamp();
				// A negative actual timestamp leaves actualTime out. refSize is always written,
				// while actualSize follows the same negative-value rule.
				if(actualTime > -1) {
					output("actualTime", getTime(actualTime));
				}
			
				output("refSize", new Long(cInfo.getRealFileSize()));
		
				Long actFileSize = new Long(cInfo.getActualFileSize());
				if(actFileSize > -1) {
					output("actualSize", actFileSize);
				}
			
				if(cInfo.doesStreamedExist()) {
					outputParentStart("storage");
					output("vault", cInfo.getWCVaultName());
				
					String folder = cInfo.getWCFolderName();
					storageLocation = folder;

					output("folder", folder);
					output("filename", cInfo.getWCFileName());
				
					String insuppmtPointLocation = cInfo.getWCStorageLocation();
					// The physical location is derived from the folder name that was just written,
					// so storageLocation must be set before this call.
					String physicalMtPntLocation = cInfo.getPhysicalStorageLocation(storageLocation);
				
					output("location", insuppmtPointLocation);
					output("actualLocation", physicalMtPntLocation);
				
					outputParentEnd("storage");
				
					// Replicated
					HashMap replInfo = cInfo.getReplicatedTo();
					// Each entry maps a location key to its actual location and becomes a location
					// and actualLocation pair, in map iteration order. A null map leaves out the
					// replicatedTo wrapper, and an empty map writes it empty.
					if(replInfo != null) {
						outputParentStart("replicatedTo");
					
						Set keys = replInfo.keySet();
						Iterator kItr = keys.iterator();
						while(kItr.hasNext()) {
						
							String rloc = (String) kItr.next();
						
							String rloc_prime = rloc;
							String aloc = (String) replInfo.get(rloc);
						
							output("location", rloc_prime);
							output("actualLocation", aloc);
						}
					
						outputParentEnd("replicatedTo");
					}
					// end replicated to
				
					// Local copies
					HashMap localCopies = cInfo.getLocalCopies();
					// Same shape as replicatedTo: one location and actualLocation pair per local
					// copy, with the copies wrapper left out when the map is null.
					if(localCopies != null) {
												
						outputParentStart("copies");
					
						Set kCopies = localCopies.keySet();
						Iterator kcItr = kCopies.iterator();
						while(kcItr.hasNext()) {
							String kCopy = (String) kcItr.next();							
							String kcCopy_prime = kCopy;
							
							String aCopy = (String) localCopies.get(kCopy);
						
							output("location", kcCopy_prime);						
							output("actualLocation", aCopy);
						
						}
						outputParentEnd("copies");
					}
			} // end if stream exists
			
			// Closes the content element after storage, replication and copies, so those stay
			// nested inside it.
			outputParentEnd("content");
		} // end if cInfo
	}
	
} // end class
