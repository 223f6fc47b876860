/*
 * Runs the interactive check of one business object's content. It prompts on the console for the
 * object type, number, name, revision and iteration, finds that object on the server, gathers its
 * content items into a map, and passes the map to WCV_BusinessObjInfo2XMLConverter to write the
 * report. The client reaches the server through LightweightServiceHelper.invoke on
 * _server_getContentHolderDetails, which checks for an admin user and then looks up a WTDocument,
 * WTPart or EPMDocument. Each lookup query turns access enforcement off and restores the previous
 * setting afterward. For a CAD document that belongs to a family table, the table's content items
 * go into the same map as the document's own.
 */
package wt.fv.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.util.EPMQueryHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class WCV_CheckContentHolder implements RemoteAccess {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_CheckContentHolder.class.getName();
	private static Logger logger = null;

	static {

		logger = LogR.getLogger("wt.fv.tools");
	}

	/**
	 * Order matters here. The BizObj read from the console drives both the server lookup and the
	 * optional rules search, and the XML is written last from the map the server returned. The
	 * empty map created first is replaced by that result.
	 */
	protected static void doCheckContentHolder(boolean fetchRules) throws WTException {
		
		HashMap<String, WCV_BaseInfo> map = new HashMap<String, WCV_BaseInfo>();
		
		WCV_CheckContentHolder checker = new WCV_CheckContentHolder();
		BizObj bizObj = checker.getUserInputForBusinessObject();
		
		map = checker.getContentHolderDetails(bizObj);
		
		if (fetchRules) {
			new WCV_RulesForContentHolder().findRulesForHolder(bizObj);
		}
		
		generateXMLOutput(map, bizObj);
	}
	
	/**
	 * Loops until a type from 1 to 3 is chosen and all four text values are non-empty; a blank
	 * type line re-prompts at once. If reading fails, for example when input ends and readLine
	 * returns null, the exception is printed and a BizObj holding whatever was read so far,
	 * possibly all nulls, is returned.
	 */
	private BizObj getUserInputForBusinessObject() {
		
		String docType = null;
		String docName = null;
		String docNumber = null;
		String version = null;
		String iteration = null;
		
		try {
		
			BufferedReader bufIn = null;
			InputStreamReader isReader = null;
		
			isReader = new InputStreamReader(System.in);
			bufIn = new BufferedReader(isReader);
			
			while (true) {
		
		
				System.out.println("Select Content Type :");
				System.out.println("1. WTDocument");
				System.out.println("2. WTPart");
				System.out.println("3. CAD Document");
			
				String contentType = bufIn.readLine();
				if (contentType.equals("")) continue;
		
				// Any choice other than 1–3 re-prompts for the content type.
				if (contentType.equals("1")) {
					docType = "WTDocument";
				} else if (contentType.equals("2")) {
					docType = "WTPart";
				} else if (contentType.equals("3")) {
					docType = "EPMDocument";
				} else {
					continue;
				}
	    
				System.out.println("Enter Document Number");
				docNumber = bufIn.readLine();
	    
				System.out.println("Enter Document Name");
				docName = bufIn.readLine();
	    
				System.out.println("Enter Revision :");
				version = bufIn.readLine();
	    
				System.out.println("Enter Iteration :");
				iteration = bufIn.readLine();
	    
				// Any empty field restarts the whole prompt, including the type choice, and all
				// five values are read again.
				if (docName.equals("") || docNumber.equals("") || version.equals("") || iteration.equals("")) {
	    		
					System.out.println("Please Enter all values");
	    		
				} else {
					break;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// docType holds the internal class name ("WTDocument", "WTPart" or "EPMDocument"), not the
		// menu number; the server methods branch on these strings.
		return new BizObj(docType, docName, docNumber, version, iteration);
	}


	// Class BizObj
	public static class BizObj implements Serializable {
		
		/**
		 * All fields are set once in the constructor. The outer class's server query methods read
		 * them directly, and the getters expose them to the XML writer.
		 */
		private String docType = null;
		private String docName = null;
		private String docNumber = null;
		private String version = null;
		private String iteration = null;
		
		public BizObj(String dType, String dName, String dNumber, String version, String iteration) {
			this.docType = dType;
			this.docName = dName;
			this.docNumber = dNumber;
			this.version = version;
			this.iteration = iteration;
		}
		
		public String getDocType() {
			return this.docType;
		}
		
		public String getDocName() {
			return this.docName;
		}
		
		public String getDocNumber() {
			return this.docNumber;
		}
		
		public String getVersion() {
			return this.version;
		}
		
		public String getIteration() {
			return this.iteration;
		}
	}

	
	private HashMap<String, WCV_BaseInfo> getContentHolderDetails(BizObj bizObj) throws WTException {
		
		Object[] args = new Object[]{bizObj};
		
		// The server method is called by name, so this string and the Class array must match
		// _server_getContentHolderDetails(BizObj) exactly. The returned object is cast to the map
		// type unchecked.
		HashMap<String, WCV_BaseInfo> vlist  = (HashMap<String, WCV_BaseInfo>) LightweightServiceHelper.invoke("_server_getContentHolderDetails", 
				CLASSNAME, new Class[]{BizObj.class}, args);
		return vlist;
	}

	public static HashMap<String, WCV_BaseInfo> _server_getContentHolderDetails(BizObj bizObj) throws WTException {
		
		// Runs on the server and rejects a caller that is not an admin before any lookup is made.
		WContentVerify._server_checkAdminUser();
		
		String docType = bizObj.docType;
		
		HashMap<String, WCV_BaseInfo> vlist = new HashMap<String, WCV_BaseInfo>();
		
		// Only EPMDocument is compared ignoring case. Every other type goes to the WTDocument and
		// WTPart lookup, which compares exactly.
		if(docType.equalsIgnoreCase("EPMDocument")) {
			vlist = _server_getContentItemsForEPMDocument(bizObj);
		} else {
			// If no holder is found here, null is passed on to the content query for the holder.
			ContentHolder holder = _server_getContentHolder(bizObj);
			_server_getContentItemsForHolder(holder, vlist);
		}
		
		return vlist;
		
	}
	
	
	// This is called when a content holder needs to be processed
	protected static void _server_getContentItemsForHolder(ContentHolder holder, HashMap<String, WCV_BaseInfo> vlist) throws WTException {
		
		QueryResult results = _server_formAndExecuteQueryForContentItems(holder);
		// One WCV_Status, marked as a supplied business object, is shared by all content items of
		// this holder. It is created anew on each call, so a family table and its member get
		// separate status objects.
		WCV_Status status   = new WCV_Status();
		
		status.setSuppliedBusinessObj(true);
		while(results.hasMoreElements()) {
			
			Object[] objarr = (Object[]) results.nextElement();
			
			// Only ApplicationData is selected by the query, so it is the first and only column of
			// each row.
			ApplicationData appData = (ApplicationData) objarr[0];

			WContentVerify.putInfoInMap(vlist, WContentVerify.createWCVDetailedInfo(holder, appData, null, status));
		}
	}
	
	protected static QueryResult _server_formAndExecuteQueryForContentItems(ContentHolder holder) throws WTException {
		long idA2A2 = -1;
		QueryResult results = null;
		// A null holder returns null without running a query.
		if (holder != null) {
			idA2A2 = (PersistenceHelper.getObjectIdentifier(holder)).getId();
			results = _server_formAndExecuteQueryForContentItems(idA2A2);
		}
		return results;
	}

	protected static QueryResult _server_formAndExecuteQueryForContentItems(long holderId) throws WTException {
		QuerySpec qs = null;
		QueryResult results = null;

		qs = new QuerySpec();
		
		int idx_application = qs.appendClassList(ApplicationData.class, true);
		int idx_holder = qs.appendClassList(ContentHolder.class, false);
		int idx_htc = qs.appendClassList(HolderToContent.class, false);

		// HolderToContent rows link the holder (roleA) to its content (roleB). The two join
		// conditions plus the id filter give one row for each content item of that holder.
		qs.appendWhere(new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleAObjectRef.key.id"), new int[] { idx_holder, idx_htc });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), new int[] { idx_application, idx_htc });
		qs.appendAnd();

		qs.appendWhere(new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", "=", holderId), new int[] { idx_holder, -1 });

		logger.trace("formAndExecuteQuery qs = " + qs);

		results = PersistenceHelper.manager.find((StatementSpec) qs);

		return results;

	}

	private static ContentHolder _server_getContentHolder(BizObj bizObj) throws WTException {
		
		String holderType = bizObj.docType;
				
		ContentHolder contentHolder = null;
		
		QueryResult qr = null;
		
		// Only the exact strings "WTDocument" and "WTPart" are looked up. Any other type leaves qr
		// null, and the method returns null without a query.
		if(holderType.equals("WTDocument")) {
			qr = _server_formAndExecuteQueryForWTDocument(bizObj);			
		} else if (holderType.equals("WTPart")) {
			qr = _server_formAndExecuteQueryForWTPart(bizObj);			
		}
		
		if (qr != null) {
			if (!qr.hasMoreElements()) {
				throw new WTException("ContentHolder supplied by user does not exist.");
			} else {
				// When several rows match, only the first is used and the rest are ignored.
				if(qr.hasMoreElements()) {
					Object[] arr = (Object[]) qr.nextElement();
					contentHolder = (ContentHolder) arr[0];
				}
			}
		}
		return contentHolder;
	}

	// CAD Doc Processing
	protected static HashMap<String, WCV_BaseInfo> _server_getContentItemsForEPMDocument(BizObj bizObj) throws WTException {
		
		HashMap<String, WCV_BaseInfo> vlist = new HashMap<String, WCV_BaseInfo>();

		QueryResult qr = _server_formAndExecuteQueryForEPMDocument(bizObj);

		// Throws when no EPMDocument matches. Otherwise the EPMDocument in the first row's first
		// column is processed, and any further matches are ignored.
		if (!qr.hasMoreElements()) {
			throw new WTException("ContentHolder supplied by user does not exist.");
			
		} else {
			EPMDocument epm = null;
			
			if (qr.hasMoreElements()) {
				Object[] arr = (Object[]) qr.nextElement();
				epm = (EPMDocument) arr[0];
			}
			
			_server_processEPMDoc(epm, vlist);
		}
		
		return vlist;
	}
	
	protected static void _server_processEPMDoc(EPMDocument epm, HashMap<String, WCV_BaseInfo> vlist) throws WTException {
		
		if(epm != null) {
		
			//	Check to see if this document is a family table member
			int ftStatus = epm.getFamilyTableStatus();
			// A positive family table status marks the document as a family table member. Each
			// family table it belongs to is read as a content holder of its own, before the
			// document itself, into the same vlist.
			if(ftStatus > 0) {
				List allepms = new ArrayList();
				allepms.add(epm);
				
				// Get all family tables
				Collection objects = EPMQueryHelper.lookupFamilyTablesForMembers(allepms);
				logger.debug("familyTables = " + objects);
				Iterator iter = objects.iterator();
				while(iter.hasNext()) {
					EPMFamilyTable ft = (EPMFamilyTable) iter.next();
					_server_getContentItemsForHolder((ContentHolder) ft, vlist);
				}
			} // end if family table
			
			// The document's own content is collected in every case, whether or not it is a family
			// table member.
			_server_getContentItemsForHolder(epm, vlist);
		}
	}
	
	// Query for WTDocument 
	protected static QueryResult _server_formAndExecuteQueryForWTDocument(BizObj bizObj) throws WTException {
		
		String docNo = bizObj.docNumber;
		String docName = bizObj.docName;
		String docVersion = bizObj.version;
		String docIteration = bizObj.iteration;

		QuerySpec qs = new QuerySpec();
		QueryResult qr = null;
		
		// setAccessEnforced returns the previous setting. The finally block restores it even when
		// the query throws, so the lookup sees objects regardless of the caller's access rights.
		boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);
		
		try {
			
			int idx_doc = qs.appendClassList(WTDocument.class, true);
			int idx_docM = qs.appendClassList(WTDocumentMaster.class, false);
		
			// All four user values must match exactly. The final join ties each iteration to the
			// master that carries the name and number.
			qs.appendWhere(new SearchCondition(WTDocumentMaster.class, "name", "=", docName), new int[]{ idx_docM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(WTDocumentMaster.class, "number", "=", docNo), new int[]{ idx_docM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(WTDocument.class, "versionInfo.identifier.versionId", "=", docVersion), new int[]{ idx_doc, -1});
			qs.appendAnd();

			qs.appendWhere(new SearchCondition(WTDocument.class, "iterationInfo.identifier.iterationId", "=", docIteration), new int[]{ idx_doc, -1});
			qs.appendAnd();
		
			// Only WTDocument is selected, so the caller reads the document from index 0 of each
			// row.
			qs.appendWhere(new SearchCondition(WTDocumentMaster.class, "thePersistInfo.theObjectIdentifier.id", WTDocument.class, "masterReference.key.id"), new int[]{ idx_docM , idx_doc});
		
			logger.trace("formAndExecuteQuery qs = " + qs);
		
			qr = PersistenceHelper.manager.find((StatementSpec) qs);
		
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enabled);			
		}
		
		return qr;	
	}

	// Query for WTPart
	private static QueryResult _server_formAndExecuteQueryForWTPart(BizObj bizObj) throws WTException {
		
		String docNo = bizObj.docNumber;
		String docName = bizObj.docName;
		String docVersion = bizObj.version;
		String docIteration = bizObj.iteration;

		QuerySpec qs = new QuerySpec();
		QueryResult qr = null;
		
		// Access enforcement is handled as in the WTDocument query: turned off here and restored
		// in finally.
		boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			
			int idx_part = qs.appendClassList(WTPart.class, true);
			int idx_partM = qs.appendClassList(WTPartMaster.class, false);
		
			qs.appendWhere(new SearchCondition(WTPartMaster.class, "name", "=", docName), new int[]{ idx_partM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(WTPartMaster.class, "number", "=", docNo), new int[]{ idx_partM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(WTPart.class, "versionInfo.identifier.versionId", "=", docVersion), new int[]{ idx_part, -1});
			qs.appendAnd();

			qs.appendWhere(new SearchCondition(WTPart.class, "iterationInfo.identifier.iterationId", "=", docIteration), new int[]{ idx_part, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(WTPartMaster.class, "thePersistInfo.theObjectIdentifier.id", WTPart.class, "masterReference.key.id"), new int[]{ idx_partM , idx_part});
		
			logger.trace("formAndExecuteQuery qs = " + qs);
		
			qr = PersistenceHelper.manager.find((StatementSpec) qs);
			
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enabled);
		}
		
		return qr;
	}
	
	// Query for CAD DOC
	protected static QueryResult _server_formAndExecuteQueryForEPMDocument(BizObj bizObj) throws WTException {
	
	
		String docNo = bizObj.docNumber;
		String docName = bizObj.docName;
		String docVersion = bizObj.version;
		String docIteration = bizObj.iteration;
		
		QueryResult qr = null;
	
		boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);

		try {		
		
			QuerySpec qs = new QuerySpec();
		
		
			int idx_doc = qs.appendClassList(EPMDocument.class, true);
			// Unlike the other two lookups, this one also selects the master, so each row is
			// [EPMDocument, EPMDocumentMaster] and callers read index 0.
			int idx_docM = qs.appendClassList(EPMDocumentMaster.class, true);
		
			qs.appendWhere(new SearchCondition(EPMDocumentMaster.class, "name", "=", docName), new int[]{ idx_docM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(EPMDocumentMaster.class, "number", "=", docNo), new int[]{ idx_docM, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(EPMDocument.class, "versionInfo.identifier.versionId", "=", docVersion), new int[]{ idx_doc, -1});
			qs.appendAnd();

			qs.appendWhere(new SearchCondition(EPMDocument.class, "iterationInfo.identifier.iterationId", "=", docIteration), new int[]{ idx_doc, -1});
			qs.appendAnd();
		
			qs.appendWhere(new SearchCondition(EPMDocumentMaster.class, "thePersistInfo.theObjectIdentifier.id", EPMDocument.class, "masterReference.key.id"), new int[]{ idx_docM , idx_doc});
		
			logger.trace("formAndExecuteQuery qs = " + qs);
		
			qr = PersistenceHelper.manager.find((StatementSpec) qs);
	
		} finally {
			// Restores the caller's access enforcement setting whether or not the find succeeded.
			SessionServerHelper.manager.setAccessEnforced(enabled);
		}
		
		return qr;
	}
	


	private static void generateXMLOutput(HashMap<String, WCV_BaseInfo> vlist, BizObj bizObj) throws WTException {
		
		WCV_Info2XMLConverter converter = new WCV_BusinessObjInfo2XMLConverter();
		// init must come before createXML, which throws when the writer is not initialized. The
		// report file name prefix and the output directory are set here.
		converter.init("BusinessObjectCheck_", WContentVerify.outputStorageDirectory);
		
		((WCV_BusinessObjInfo2XMLConverter) converter).createXML(vlist, bizObj, false);		
	}

}
