/*
 * Reads a properties file that maps numeric EPMDocument ids to text values, and stores each value
 * as a string attribute value on the matching document in one database transaction on the method
 * server. main asks the lightweight service to run Server.runUpdateUtility. That method loads the
 * mapping, looks up the string attribute definition and keeps only ids that match existing
 * documents. It then deletes values of that attribute already held by those documents and inserts
 * new StringValue rows in chunks. If an exception ends the run before commit, the finally block
 * rolls the transaction back, undoing the deletes and inserts of that run.
 */
package wt.epm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;

import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.iba.definition.StringDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.IBAHolderReference;
import wt.iba.value.StringValue;
import wt.method.RemoteAccess;
import wt.pom.Transaction;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class UpdateArbortextExtendedDocTypeUtility {

	/**
	 * Maximum number of StringValue objects collected before one batch insert; any smaller
	 * remainder is inserted after the loop.
	 */
	private static final int INSERT_CHUNK_LIMIT = 5000;

	// Utility Constants.
	private static final String IBA = "PTC_DD_EXTENDED_DOC_TYPE";
	/**
	 * Resolved under PROPS_FILE_PATH; each key must be an EPMDocument id and each value is the
	 * text to store.
	 */
	private static final String PROPS_FILE_NAME = "Arbortext_extended_doctype_values.properties";

	// Utility Global Field Variables.
	private static String PROPS_FILE_PATH;

	static {
		try {
			// Computed once at class load as the wt.home property plus codebase; any failure here
			// becomes an ExceptionInInitializerError, so the class cannot be used.
			PROPS_FILE_PATH = WTProperties.getLocalProperties().getProperty("wt.home") + File.separator + "codebase";
		} catch (Throwable th) {
			System.err.println("Error loading file");
			th.printStackTrace(System.err);
			throw new ExceptionInInitializerError();
		}
	}

	public static void main(String args[]) throws WTException {
		// The binary name of the nested class uses '$', which lets the service locate Server by
		// name.
		String targetClass = UpdateArbortextExtendedDocTypeUtility.class.getName() + "$Server";
		try {
			System.out.println("Running Update Utility ...");
			// Runs runUpdateUtility with no arguments on the method server and unboxes its Boolean
			// result.
			boolean deployed = (Boolean) LightweightServiceHelper.invoke("runUpdateUtility", targetClass, new Class[] {}, new Object[] {});
			if (deployed) {
				System.out.println("Utility executed successfully. Please check MethodServer logs for details");
			} else {
				System.out.println("Utility failed. Please check the MethodServer logs for details.");
			}
		} catch (Throwable e) {
			System.out.println("ERROR: Utility failed.");
			// Any throwable, including a WTException raised on the server, exits the client with
			// status -1 without printing the cause.
			System.exit(-1);
		}
	}

	// --------------------------------- Server ---------------------------------
	public static class Server implements RemoteAccess {

		private static final EPMLogger logger = EPMLogger.getLogger(UpdateArbortextExtendedDocTypeUtility.class);

		/**
		 * @return success flag
		 * @throws WTException 
		 */
		public static boolean runUpdateUtility() throws WTException {

			logger.info("START: Executing update utility....");
			SessionHelper.manager.getPrincipal();
			boolean success = false;
			Transaction transaction = null;
			try {
				// The reference is cleared only after commit, so the finally block rolls back
				// exactly when commit was not reached.
				transaction = new wt.pom.Transaction();
				transaction.start();

				// Read the input from properties file.
				logger.info("Pre insert operations");
				Properties deployMapping = loadIdValueMapping();

				// Fetch string definition for the IBA attribute
				StringDefView stringDefView  = fetchStringDefinitionForInsert();
				
				// Holds the Long ids of documents that exist; mapping entries for missing ids are
				// skipped, not inserted.
				ArrayList epmList = validateInputData(deployMapping, stringDefView);

				logger.info("Insert operation");
				//Pass the mapping & populated value for document back to database.
				populateAndInsertIntoDB(epmList, deployMapping, StringDefinitionReference.newStringDefinitionReference(stringDefView));
				transaction.commit();
				transaction = null;
				success = true;
				logger.info("Update utility executed successfully");	

			} catch (WTPropertyVetoException wtpve) {
				logger.error("Error occured while inserting: " + wtpve.getMessage());
				// Property veto errors are wrapped; other WTExceptions pass straight through, and
				// the rollback in finally runs in both cases.
				throw new WTException(wtpve);
			}finally {
				if(null != transaction) {
					transaction.rollback();
					logger.error("Transaction rolledback");
				}
			}
			logger.info("END: Finished Executing Update Utility....");
			return success;
		}

		/**
		 * Returns the IDs of the existing EPMDocuments from the mapping and deletes
		 * any values of the IBA already set on them.
		 * 
		 * @param deployMapping
		 * 
		 * @throws WTException 
		 */
		private static ArrayList validateInputData(Properties deployMapping, StringDefView stringDefView) throws WTException {
			//create IDs copy
			Collection ids = convertToLongIds(deployMapping.keySet());
			Query query = new Query("SELECT d.id FROM wt.epm.EPMDocument d WHERE d.id IN (:ids)");
			query.setParam("ids", ids);
			// Each row is an Object[] whose first column is a BigDecimal id, the shape
			// convertToLong expects.
			List results = query.executeList();
			
			Collection fetchedIds = convertToLong(results);
			
			//check if valid EPMDocumentS exist for all IDs
			if (results.size() != 0 && deployMapping.keySet().size() == results.size()) {
				if(ids instanceof ArrayList) {
					fetchedIds = ids;
				} else {
					fetchedIds = new ArrayList(ids);
				}					
			} else {
				// Collects the parsed ids that have no matching document, for the warning only.
				Collection faulty = CollectionUtils.subtract(ids, fetchedIds);
				if(!(fetchedIds instanceof ArrayList)) {
					fetchedIds = new ArrayList(fetchedIds);
				}										
				logger.warn("EPMDocuments not found for following IDs: " + faulty);
			}	
			
			//check if values already exist for any of the objectIDs
			Query valueQuery = new Query("SELECT sv.theIBAHolderReference.key.id " +
					"FROM wt.iba.value.StringValue sv " +
					"WHERE sv.definitionReference.key.id = (:sdId) " +
					"AND sv.theIBAHolderReference.key.id IN (:ids)");
			// Restricts the check to values of this one attribute definition.
			valueQuery.setParam("sdId", stringDefView.getObjectID());
			valueQuery.setParam("ids", fetchedIds);
			List valueResults = valueQuery.executeList();
			
			// Deleting first leaves each document with only the value inserted later in the same
			// transaction.
			if(valueResults != null && valueResults.size() > 0) {
				// value exists for atleast one doc
				List conflictIds = (List) convertToLong(valueResults);
				logger.warn("Value for "+IBA+" already exists for following EPMDocuments: " + conflictIds + "\nExisting values will be deleted.");
				
				//delete all existing values
				removeExistingRecords(conflictIds, stringDefView.getObjectID());				
			}
			
			// Both branches above leave fetchedIds as an ArrayList, so this cast holds.
			return (ArrayList)fetchedIds;			
		}

		/**
		 * Builds a single batch delete of StringValue rows whose holder id is in the list and
		 * whose definition reference equals sdId, and runs it in the caller's transaction.
		 */
		private static void removeExistingRecords(Collection fetchedIds, ObjectIdentifier sdId) throws WTException {
			DeleteBatchSpec deleteBatch = new DeleteBatchSpec();
	        CompositeWhereExpression whereClause = new CompositeWhereExpression (LogicalOperator.AND);   
	        SearchCondition scIbaHolderId = new SearchCondition(StringValue.class,
	            "theIBAHolderReference.key.id", convertToLongArray(fetchedIds));
	        whereClause.append(scIbaHolderId);
	        SearchCondition scSdId = new SearchCondition(StringValue.class,"definitionReference.key","=",sdId);
	        whereClause.append(scSdId);
	        try {
				deleteBatch.setTarget(new ClassTableExpression(StringValue.class));
				deleteBatch.setWhere(whereClause);
			} catch (WTPropertyVetoException wtpve) {
				throw new WTException(wtpve);
			}
	        PersistenceServerHelper.manager.execute(deleteBatch);	
		}

		/**
		 * Unboxes each element, so every element must be a non-null Long.
		 */
		private static long[] convertToLongArray(Collection ids) throws WTException {
			long[] idsAsLong = new long[ids.size()];
			int counter = 0;
			for(Long id:(Collection<Long>)ids) {
				idsAsLong[counter++] = id;
			}
			return idsAsLong;
		}

		/**
		 * Takes the first column of each Object[] row as a BigDecimal and keeps its long value.
		 */
		private static Collection convertToLong(Collection results) throws WTException {
			Collection objIds = new ArrayList<>(results.size());
			for (Object result : results) {
				objIds.add(((BigDecimal) ((Object[]) result)[0]).longValue());
			}	
			return objIds;
		}

		/**
		 * Any key that is not a plain long, such as "12a", aborts the whole run with a WTException
		 * before anything is written.
		 */
		private static Collection convertToLongIds(Collection input) throws WTException {
			List<Long> ids = new ArrayList<>(input.size()); 
			try {
				for (String id : (Collection<String>)input) {
					ids.add(Long.valueOf(id));
				}
			} catch(NumberFormatException nfe) {
				logger.error("Incorrect input, IDs should be numeric.");
				throw new WTException(nfe);
			}			
			return ids;
		}

		/**
		 * This method loads the EPMDocument ID to value mapping from the properties file.
		 * 
		 * @return deployMapping Properties of EPMDocument IDs with the values to set.
		 * 
		 * @throws WTException
		 */
		private static Properties loadIdValueMapping() throws WTException {
			logger.info("Loading mapping from properties file");
			// The stream is closed by try-with-resources; the path is
			// wt.home/codebase/Arbortext_extended_doctype_values.properties.
			try (FileInputStream fstream = new FileInputStream(PROPS_FILE_PATH + File.separator + PROPS_FILE_NAME)) {

				Properties deployMapping = new Properties();
				deployMapping.load(fstream);
				// An empty file is treated as an error, not as nothing to do.
				if (deployMapping.isEmpty()) {
					logger.error("Input file is empty");
					throw new WTException("Input File is Empty");
				}
				return deployMapping;
			} catch (IOException ioex) {
				logger.error("Error while reading input file : " + PROPS_FILE_NAME);
				throw new WTException(ioex);
			}
		}

		/**
		 * This method fetches the string definition for the IBA mentioned in the IBA variable.
		 * 
		 * @return StringDefinition
		 * 
		 * @throws WTException
		 */
		private static StringDefView fetchStringDefinitionForInsert() throws WTException {
			logger.info("Read attribute " + IBA + " definition details");
			AttributeDefDefaultView attDefDef = null;
			try {
				// A RemoteException is only logged; attDefDef stays null, so the check below
				// throws.
				attDefDef = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(IBA);
			} catch (RemoteException re) {
				logger.error("Error while fetching Atrribute definition for " + IBA);
			}
			if (attDefDef == null) {
				logger.error("Attribute definition not found for  " + IBA);
				throw new WTException("Attribute definition not found for :" + IBA);
			} else if (!(attDefDef.getClass().getName().equals(StringDefView.class.getName()))) {
				logger.error("Attribute " + IBA + " is not of type String");
				throw new WTException("Attribute " + IBA + " is not of type String");
			} else { 
				return (StringDefView) attDefDef;
			} 
		}	

		/**
		 * Creates one StringValue per document id, linked to the attribute definition and to the
		 * EPMDocument through a holder reference built from that id.
		 */
		private static void populateAndInsertIntoDB(List epmList, Properties deployMapping, StringDefinitionReference reference) throws WTException, WTPropertyVetoException {
			WTList valueList = new WTArrayList(INSERT_CHUNK_LIMIT);
			int valNum = 0;
			StringValue val = null;;
			IBAHolderReference recRef = null;

			for(Long docOID : (List<Long>)epmList) {
				// Properties keys are strings, so the id is turned back into text; a key such as
				// "0101" parses to 101, and looking up "101" then returns null.
				String valToSet = (String)deployMapping.get(String.valueOf(docOID));
				val = StringValue.newStringValue();				
				recRef = IBAHolderReference.newIBAHolderReference(ObjectReference.newObjectReference(new ObjectIdentifier(EPMDocument.class, docOID)));
				val.setDefinitionReference(reference);
				val.setIBAHolderReference(recRef);
				val.setValue(valToSet);

				valueList.add(val);
				valNum++;
				
				
				//Insert the collected values once the chunk limit is reached.
				if (valNum == INSERT_CHUNK_LIMIT) {
					PersistenceServerHelper.manager.insert(valueList);
					valNum = 0;
					valueList = new WTArrayList(INSERT_CHUNK_LIMIT);
				}
			}
			// Skips the call when the id count is zero or an exact multiple of the chunk size.
			if(!valueList.isEmpty()) {
				PersistenceServerHelper.manager.insert(valueList);
			}			
		}
		
	}

}
