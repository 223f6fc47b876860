/*
 * Validates family-table data inside a transaction by handing the ids of touched objects to
 * database procedures, one procedure per object class. Callers get the one listener per
 * transaction through getListener, which keeps it in the transaction's global map and registers it
 * for commit callbacks. They then pass each saved or updated collection to processInsertUpdate and
 * each removed collection to processRemove. The removal path also queries rows linked to the
 * deleted objects while those rows still exist. In beforeCompletion the gathered ids are sent to
 * the mapped procedures, and a reported error ends in a WTException.
 */
package wt.epm;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.familytable.EPMFeatureDefinition;
import wt.epm.familytable.EPMFeatureValue;
import wt.epm.familytable.EPMParameterDefinition;
import wt.epm.familytable.EPMParameterValue;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.familytable.FTCellInfoArray;
import wt.epm.familytable.FTInfoArray;
import wt.epm.familytable.validate.config.ConfigHelper;
import wt.epm.familytable.validate.report.FTReportDataArray;
import wt.epm.familytable.validate.report.ReportUtils;
import wt.epm.familytable.validate.report.ReportingHelper;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.TableOfNumber;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.introspection.WTIntrospector;
import wt.pds.StatementParameter;
import wt.pds.StatementParameterFactory;
import wt.pds.oracle81.ArrayStatementParameter;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressState;

/**
 * Holds per-transaction state, so a new instance is made for each transaction through getListener
 * and is never shared across transactions.
 */
class FTValidatorTransactionListener implements TransactionCommitListener {

    /**
     * Global switch read by isEnabled and isActive; a per-transaction override in the global map
     * can only narrow it, never turn validation on when this is false.
     */
    private static boolean enabled = true;
    /**
     * Maps each validated class to the stored procedure that checks saved or updated objects of
     * that class; both the event collection step and the validation step walk its keys.
     */
    private static HashMap insertProcedureMap = new HashMap(12);
    /**
     * Maps each class to the procedure that checks removals of that class; processRemove and
     * validateDeletedObjects both dispatch on these keys, so a class must appear here to be
     * gathered or checked at all.
     */
    private static HashMap deleteProcedureMap = new HashMap(12);
    /**
     * Checked with instanceof Oracle before every call, to choose between named Oracle array types
     * and introspected class info when building procedure parameters.
     */
    private static Datastore datastore = DataServiceFactory.getDefault().getDatastore();
    private static final EPMLogger logger = EPMLogger.getLogger(FTValidatorTransactionListener.class);
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    /**
     * Identity key for the listener in the transaction global map; a plain Object cannot collide
     * with any other caller's key.
     */
    private static final Object FT_VALIDATOR_LISTENER = new Object();
    /**
     * Identity key for the Boolean enable override kept in the transaction global map.
     */
    private static final Object FT_VALIDATOR_ENABLE_OVERRIDE = new Object();
    /**
     * Keys are either a Class, mapped to the WTHashSet of deleted objects plus related ids, or one
     * of the two string keys below, mapped to Object[][] rows captured before deletion;
     * beforeCompletion tells them apart with instanceof Class.
     */
    private HashMap deletedObjects;
    /**
     * Used as a map key in deletedObjects for four-column cell rows; as String equality is used,
     * any string with the same text reaches the same entry.
     */
    private String FT_FAMILY_TABLE_CELL_DATA = "FT_FAMILY_TABLE_CELL_DATA";
    private String FT_FAMILY_TABLE_DATA = "FT_FAMILY_TABLE_DATA";
    /**
     * Every saved or updated object of a mapped class seen during the transaction, gathered across
     * events and cleared after validation.
     */
    private WTHashSet insertedObjects;
    /**
     * EPMDocuments given to setExclude; validateObjects takes them out of the document ids before
     * calling the procedure.
     */
    private WTHashSet originalCopies;
    private long collectionTime = 0L;
    /**
     * Set once the listener is added as a transaction listener, so repeated events of the same
     * kind do not add it again.
     */
    boolean registeredForInsert = false;
    boolean registeredForRemove = false;

    static {
        // Fills both dispatch maps once per class load; the insert map has ten entries and the
        // delete map eleven, with EPMVariantLink only in the first and the two definition classes
        // only in the second.
        try {

        	//For  InsertProcedure Map
            insertProcedureMap.put(EPMDocument.class, "EPMFTValidatorPK.ValidateEPMDocuments");
            
            insertProcedureMap.put(EPMDocumentMaster.class, "EPMFTValidatorPK.ValidateEPMDocumentMasters");
            insertProcedureMap.put(EPMContainedIn.class, "EPMFTValidatorPK.ValidateEPMContainedInLinks");

            insertProcedureMap.put(EPMVariantLink.class, "EPMFTValidatorPK.ValidateEPMVariantLinks");
            
            insertProcedureMap.put(EPMSepFamilyTable.class, "EPMFTValidatorPK.ValidateEPMFamilyTable");
           
            insertProcedureMap.put(EPMSepFamilyTableMaster.class, "EPMFTValidatorPK.ValidateEPMFamilyTableMasters");
           
            insertProcedureMap.put(EPMFamilyTableColumn.class, "EPMFTValidatorPK.ValidateEPMFTColumns");
            
            insertProcedureMap.put(EPMFamilyTableCell.class, "EPMFTValidatorPK.ValidateEPMFTCells");
            
            insertProcedureMap.put(EPMParameterValue.class, "EPMFTValidatorPK.ValidateEPMParameterValues");
            
            insertProcedureMap.put(EPMFeatureValue.class, "EPMFTValidatorPK.ValidateEPMFeatureValues");

            //For deleteProcedureMap Map
            deleteProcedureMap.put(EPMDocument.class, "EPMFTValidatorPK.ValidateDeletedEPMDocuments");
            
            deleteProcedureMap.put(EPMDocumentMaster.class, "EPMFTValidatorPK.ValidateDeletedEPMDocMasters");

            deleteProcedureMap.put(EPMContainedIn.class, "EPMFTValidatorPK.ValidateDeletedEPMCILinks");
            
            deleteProcedureMap.put(EPMSepFamilyTable.class, "EPMFTValidatorPK.ValidateDeletedEPMFamilyTable");
            
            deleteProcedureMap.put(EPMSepFamilyTableMaster.class, "EPMFTValidatorPK.ValidateDeletedEPMFTMasters");
            
            deleteProcedureMap.put(EPMFamilyTableColumn.class, "EPMFTValidatorPK.ValidateDeletedEPMFTColumns");
            
            deleteProcedureMap.put(EPMParameterValue.class, "EPMFTValidatorPK.ValidateDeletedEPMParamValue");
            
            deleteProcedureMap.put(EPMFeatureValue.class, "EPMFTValidatorPK.ValidateDeletedEPMFeatureValue");
            
            deleteProcedureMap.put(EPMParameterDefinition.class, "EPMFTValidatorPK.ValidateDeletedEPMParamDef");
            
            deleteProcedureMap.put(EPMFeatureDefinition.class, "EPMFTValidatorPK.ValidateDeletedEPMFeatureDef");

            deleteProcedureMap.put(EPMFamilyTableCell.class, "EPMFTValidatorPK.ValidateDeletedEPMFTCells");

            // Only an IOException from loading properties is caught; enabled ends up true either
            // way, because the field also starts true.
            WTProperties.getLocalProperties();
            enabled = true;
        } catch (IOException e) {
            //nothing
        }

    }

    /**
     * Combines the static flag with the transaction override by AND. For example, with enabled
     * true and a stored FALSE override, this returns false; with no override, or when the global
     * map cannot be read, it returns the static flag alone.
     */
    static boolean isEnabled() {
        try {
            Map context = Transaction.getGlobalMap();
            if (context != null) {
                Boolean enableOverride = (Boolean) context.get(FT_VALIDATOR_ENABLE_OVERRIDE);
                if (enableOverride != null) {
                    return enabled && enableOverride.booleanValue();
                }
            }
        } catch (WTException e) {
           System.out.println("[isEnabled()] Unable to retrive value from Transaction Global Map");
           e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Reports only the static flag and ignores any transaction override.
     */
    static boolean isActive() {
        return enabled;
    }

    /**
     * Returns the value isEnabled gave before the call, so a caller can later restore it by
     * passing that value back.
     */
    static boolean setEnabledOverride(boolean enable) throws WTException {
        boolean wasEnabled = isEnabled();
        // Writes the override only when the requested value differs from the current one. Example:
        // with no override and enabled true, asking for true stores nothing, while asking for
        // false stores FALSE and returns true.
        if (wasEnabled != enable) {
            Map context = Transaction.getGlobalMap();
            if (context != null) {
                context.put(FT_VALIDATOR_ENABLE_OVERRIDE, new Boolean(enable));
                if (logger.isDebugEnabled()) {
                    logger.debug("FTValidator enable override changed to " + enable);
                }
            }
        }
        return wasEnabled;
    }

    /**
     * Each call finds or creates the transaction's listener and makes sure it is registered for
     * the kind of event named by eventType, which must be one of "INSERT", "UPDATE" or "REMOVE" to
     * have any effect.
     */
    static FTValidatorTransactionListener getListener(String eventType) throws WTException {
        Map context = Transaction.getGlobalMap();
        // The global map belongs to the current transaction, so each transaction gets its own
        // listener and its own gathered sets.
        FTValidatorTransactionListener listener = (FTValidatorTransactionListener) context.get(FT_VALIDATOR_LISTENER);
        if (listener == null) {
            listener = new FTValidatorTransactionListener();
            context.put(FT_VALIDATOR_LISTENER, listener);
            if (logger.isDebugEnabled()) {
                logger.debug(" FTValidator started ");
            }
        }

        // INSERT and UPDATE share one flag, so a transaction with both kinds of events registers
        // the listener once for them.
        if (!listener.registeredForInsert && (eventType.equals("INSERT") || eventType.equals("UPDATE"))) {
            listener.registeredForInsert = true;
            Transaction.addTransactionListener(listener);
        }

        // The listener can be added once for inserts and once more for removes; beforeCompletion
        // clears the matching flag afterwards so a later event can register it again.
        if (!listener.registeredForRemove && eventType.equals("REMOVE")) {
            listener.registeredForRemove = true;
            Transaction.addTransactionListener(listener);
        }

        return listener;
    }

    /**
     * Copies into insertedObjects only the objects whose class is a key of insertProcedureMap;
     * anything else in the collection is ignored.
     */
    void processInsertUpdate(WTCollection coll) throws WTException {
        long collectionstart = 0L;
        if (logger.isTimeDebugEnabled()) {
            collectionstart = System.currentTimeMillis();
        }
        // Objects that belong to more than one key through subclassing are added once, because
        // insertedObjects is a set.
        Iterator iter = insertProcedureMap.keySet().iterator();
        Class className = null;
        while (iter.hasNext()) {
            className = (Class) iter.next();
            if (coll.containsInstance(className)) {
                addAll(insertedObjects, coll.subCollection(className));
            }
        }
    }

    /**
     * Records deleted objects per class, and for some classes also the ids of related rows that
     * the delete procedures need. The queries run here, before the rows are removed, because
     * afterwards the links to them can no longer be found.
     */
    void processRemove(WTCollection coll) throws WTException {
        long collectionstart = 0L;
        if (logger.isTimeDebugEnabled()) {
            collectionstart = System.currentTimeMillis();
        }
        // The chain below handles EPMDocument, EPMContainedIn, EPMSepFamilyTable, the two
        // definition classes, the two value classes and EPMFamilyTableCell on their own; any other
        // key falls to the plain final branch.
        Iterator iter = deleteProcedureMap.keySet().iterator();
        Class className = null;
        while (iter.hasNext()) {
            className = (Class) iter.next();
            if (className.equals(wt.epm.EPMDocument.class)) {
                if (coll.containsInstance(className))
                {
                    WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);
                    if (deletedSet == null) {
                        deletedSet = new WTHashSet();
                        deletedObjects.put(className, deletedSet);
                    }
                    WTCollection subcoll = coll.subCollection(className);
                    addAll(deletedSet, subcoll);
                    // Finds the family tables held by the deleted documents: the link's role A
                    // must be one of the deleted documents and its role B a family table, and only
                    // the family table is selected.
                    QuerySpec qs = new QuerySpec();
                    int containedInIdx = qs.appendClassList(wt.epm.structure.EPMContainedIn.class, false );
                    int epmsepfamilytableIdx = qs.appendClassList(wt.epm.familytable.EPMSepFamilyTable.class, true);
                    long[] ids = EPMQueryHelper.extractIds(subcoll);
                    qs.appendWhere(new SearchCondition(new ClassAttribute(wt.epm.familytable.EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id"), "=",
                                    new ClassAttribute(wt.epm.structure.EPMContainedIn.class,"roleBObjectRef.key.id")),
                                       					new int[] { epmsepfamilytableIdx, containedInIdx });
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition( wt.epm.structure.EPMContainedIn.class, "roleAObjectRef.key.id", ids ), new int[] {containedInIdx});
                    QueryResult qr = PersistenceServerHelper.manager.query(qs);
                    if (qr.size() > 0) {
                        while (qr.hasMoreElements()) {
                            Object results[] = (Object[]) qr.nextElement();
                            Persistable aSepFamilyTable = (Persistable) results[0];
                            // Family table identifiers go into the document's set, where
                            // validateDeletedObjects reads them back as the second id list of the
                            // document procedure.
                            deletedSet.add(PersistenceHelper.getObjectIdentifier(aSepFamilyTable));
                        }
                    }
                }//contains
            }//equals epmdocument
            else if (className.equals(wt.epm.structure.EPMContainedIn.class))
            {
                if (coll.containsInstance(className))
                {
                    WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);

                    if (deletedSet == null)
                    {
                        deletedSet = new WTHashSet();
                        deletedObjects.put(className, deletedSet);
                    }

                    WTCollection subcoll = coll.subCollection(className);

                    addAll(deletedSet, subcoll);

                    // The link objects are read through getRoleAObjectId and getRoleBObjectId, so
                    // they must be inflated; only query keys may have been gathered.
                    if (!CollectionsHelper.isInflated(subcoll))
                    {
                        subcoll.inflate();
                    }

                    Iterator iterator = subcoll.persistableIterator(className, false);
                    EPMContainedIn ContainedInObj = null;
                    while (iterator.hasNext())
                    {
                        ContainedInObj = (EPMContainedIn) iterator.next();
                        // Both ends of each deleted link go into the link's own set;
                        // validateDeletedObjects later splits them back out as document and
                        // family-table subcollections.
                        deletedSet.add(ContainedInObj.getRoleAObjectId());
                        deletedSet.add(ContainedInObj.getRoleBObjectId());
                    }
                }
            }
            else if (className.equals(wt.epm.familytable.EPMSepFamilyTable.class) )
            {
                if (coll.containsInstance(className))
                {
                    WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);

                    if (deletedSet == null)
                    {
                        deletedSet = new WTHashSet();
                        deletedObjects.put(className, deletedSet);
                    }

                    WTCollection subcoll = coll.subCollection(className);

                    addAll(deletedSet, subcoll);

                    // For each deleted family table, selects its master id together with the role
                    // A id of the link that holds it, giving two-column rows.
                    long[] ids = EPMQueryHelper.extractIds(subcoll);
                    QuerySpec qs = new QuerySpec();
                    int epmsepfamilytableIdx = qs.appendClassList(wt.epm.familytable.EPMSepFamilyTable.class, false);
                    int containedInIdx = qs.appendClassList(wt.epm.structure.EPMContainedIn.class, false );

                    qs.appendSelectAttribute("masterReference.key.id", epmsepfamilytableIdx, false);
                    qs.appendSelectAttribute("roleAObjectRef.key.id", containedInIdx, false);

                    qs.appendWhere(new SearchCondition(wt.epm.familytable.EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { epmsepfamilytableIdx });
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition(new ClassAttribute(wt.epm.familytable.EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id"), "=", new ClassAttribute(wt.epm.structure.EPMContainedIn.class, "roleBObjectRef.key.id")),
                                                                        					new int[] { epmsepfamilytableIdx, containedInIdx });

                    QueryResult qr = PersistenceServerHelper.manager.query(qs);
                    // A query with no rows still stores an empty Object[0][0], so the key exists
                    // and validateDeletedObjects does not skip the call for lack of data.
                    Object[][] memComplexParam = ( Object[][] ) null;
                    if( qr.size() > 0 )
                    {
                        int index = 0;
                        memComplexParam = new Object[ qr.size() ][ 2 ];
                        while( qr.hasMoreElements() )
                        {
                            Object results[] = (Object[]) qr.nextElement();
                            // Column 0 is the family table master id and column 1 the holding
                            // object's id, matching the order of the two select attributes above.
                            memComplexParam[index][0] = results[0];
                            memComplexParam[index][1] = results[1];
                            index++;
                        }
                    }
                    else
                    	memComplexParam = new Object[0][0];

                    // Rows from each removal event of this transaction are added to this key, so
                    // the procedure gets the rows of all of them.
                    deletedObjects.put(FT_FAMILY_TABLE_DATA, ArrayUtils.addAll((Object[][]) deletedObjects.get(FT_FAMILY_TABLE_DATA), memComplexParam));
                }
            }
            else if (className.equals(wt.epm.familytable.EPMParameterDefinition.class) )
            {
                // Parameter definitions and feature definitions share one routine; the flag picks
                // which definition and value classes are queried.
                addDefinitions(className, coll, true);
            }
            else if (className.equals(wt.epm.familytable.EPMFeatureDefinition.class) )
            {
                addDefinitions(className, coll, false);
            }
            else if (className.equals(wt.epm.familytable.EPMParameterValue.class) )
            {
                // Same sharing for values: the flag chooses between parameter values and feature
                // values.
                addValues(className, coll, true);
            }
            else if (className.equals(wt.epm.familytable.EPMFeatureValue.class) )
            {
            	addValues(className, coll, false);
            }
            else if(className.equals(wt.epm.familytable.EPMFamilyTableCell.class) ) {
                if(coll.containsInstance(className) ) {
                    WTHashSet deletedSet = (WTHashSet)deletedObjects.get( className );
                    if( deletedSet == null ) {
                        deletedSet = new WTHashSet();
                        deletedObjects.put(className, deletedSet);
                    }
                    WTCollection subcoll = coll.subCollection( className );
                    addAll( deletedSet, subcoll );
                    long[] ids = EPMQueryHelper.extractIds(subcoll);
                    QuerySpec qs = new QuerySpec();
                    int epmftcellIdx = qs.appendClassList(wt.epm.familytable.EPMFamilyTableCell.class, false);
                    // Each row holds class name, id, container id and column id of a deleted cell,
                    // captured before the rows are gone; like the family table data, rows from each
                    // call are added to the entry.
                    qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", epmftcellIdx, false);
                    qs.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", epmftcellIdx, false);
                    qs.appendSelectAttribute("containerReference.key.id", epmftcellIdx, false);
                    qs.appendSelectAttribute("columnReference.key.id", epmftcellIdx, false);
                    qs.appendWhere(new SearchCondition(wt.epm.familytable.EPMFamilyTableCell.class, "thePersistInfo.theObjectIdentifier.id", ids), new int[] { epmftcellIdx });
                    QueryResult qr = PersistenceServerHelper.manager.query(qs);
                    Object[][] memComplexParam = ( Object[][] ) null;
                    if( qr.size() > 0 ) {
						int index = 0;
						// Four columns per row, in select order, are the layout that
						// validateDeletedObjects hands to the cell procedure as CELL_INFO rows.
						memComplexParam = new Object[qr.size()][4];
						while( qr.hasMoreElements() ) {
						    Object results[] = (Object[]) qr.nextElement();
						    memComplexParam[index][0] = results[0];
						    memComplexParam[index][1] = results[1];
						    memComplexParam[index][2] = results[2];
						    memComplexParam[index][3] = results[3];
						    index++;
						}
                    }
                    else
                    	memComplexParam = new Object[0][0];

                    deletedObjects.put(FT_FAMILY_TABLE_CELL_DATA, ArrayUtils.addAll((Object[][]) deletedObjects.get(FT_FAMILY_TABLE_CELL_DATA), memComplexParam));
                }
            }
            else if (coll.containsInstance(className))
            {
                // Classes with no special handling, such as the masters and the columns, only have
                // their own ids recorded.
                WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);
                if (deletedSet == null)
                {
                    deletedSet = new WTHashSet();
                    deletedObjects.put(className, deletedSet);
                }
                addAll(deletedSet, coll.subCollection(className));
            }

        }
    }
    
    /**
     * Adds the deleted parameter (or feature) definitions to the delete collection, together with
     * the matching values of family tables that are not checked out.
     * @param className class of the deleted definitions
     * @param coll collection of deleted objects
     * @param isFor_Parameter true for parameter definitions, false for feature definitions
     * @throws WTException
     */
    private void addDefinitions(Class className, WTCollection coll, boolean isFor_Parameter) throws WTException {
		// No work and no query when none of the deleted objects is of this definition class.
		if (!coll.containsInstance(className))
			return;
		WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);
		if (deletedSet == null) {
			deletedSet = new WTHashSet();
			deletedObjects.put(className, deletedSet);
		}
		WTCollection subcoll = coll.subCollection(className);
		addAll(deletedSet, subcoll);
		Class paramOrfeatureDef = null;
		Class paramOrfeatureValue = null;
		String attCName1 = "containerReference", attFName1 = "key", attTName1 = "id";
		String attCName1a = "containerReference";
		String attDefn = "name", attValName = "name";
		// Only the definition and value classes differ between the two branches; each attribute
		// name is the same in both.
		if (isFor_Parameter) {
			paramOrfeatureDef = EPMParameterDefinition.class;
			paramOrfeatureValue = EPMParameterValue.class;
			attCName1 = "containerReference";
			attCName1a = "containerReference";
			attDefn = "name";
			attValName = "name";
		} else {
			paramOrfeatureDef = EPMFeatureDefinition.class;
			paramOrfeatureValue = EPMFeatureValue.class;
			attCName1 = "containerReference";
			attCName1a = "containerReference";
			attDefn = "name";
			attValName = "name";
		}

		// Joins the deleted definitions to the values that use them; only the value class is
		// selected, as the last class list marked true.
		QuerySpec qs = new QuerySpec();
		int paramOrfeatureDefIdx = qs.appendClassList(paramOrfeatureDef, false);
		int epmsepfamilytableIdx = qs.appendClassList(EPMSepFamilyTable.class, false);
		int containedInIdx = qs.appendClassList(EPMContainedIn.class, false);
		int paramOrfeatureValueIdx = qs.appendClassList(paramOrfeatureValue, true);

		long[] ids = EPMQueryHelper.extractIds(subcoll);
		qs.appendWhere(
				new SearchCondition(paramOrfeatureDef, "thePersistInfo.theObjectIdentifier.id", ids),
				new int[] { paramOrfeatureDefIdx });
		qs.appendAnd();

		// A definition's container id must equal a family table's master id, tying each definition
		// to every family table version of that master.
		qs.appendWhere(
				new SearchCondition(new ClassAttribute(paramOrfeatureDef,  attCName1 + "." + attFName1
								+ "." + attTName1), "=",
						new ClassAttribute(EPMSepFamilyTable.class,"masterReference.key.id")),
				new int[] { paramOrfeatureDefIdx, epmsepfamilytableIdx });
		qs.appendAnd();
		qs.appendWhere(
				new SearchCondition(new ClassAttribute(EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id"), 
		                		"=", new ClassAttribute( EPMContainedIn.class, "roleBObjectRef.key.id")),
				new int[] { epmsepfamilytableIdx, containedInIdx });
		qs.appendAnd();
		// Family tables that are checked out (WORKING state) are left out, so their values are not
		// added.
		qs.appendWhere(
				new SearchCondition(EPMSepFamilyTable.class, "checkoutInfo.state", "<>",
						WorkInProgressState.WORKING), new int[] { epmsepfamilytableIdx });

		qs.appendAnd();
		// Each value must be contained in the object that is role A of a link whose role B is the
		// matching family table, and must carry the same name as the definition.
		qs.appendWhere(
				new SearchCondition(new ClassAttribute(paramOrfeatureValue, attCName1a + "." + attFName1
								+ "." + attTName1), "=",
						new ClassAttribute(EPMContainedIn.class,"roleAObjectRef.key.id")),
				new int[] { paramOrfeatureValueIdx, containedInIdx });

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(paramOrfeatureValue, attValName), "=",
				new ClassAttribute(paramOrfeatureDef, attDefn)),
				new int[] { paramOrfeatureValueIdx, paramOrfeatureDefIdx });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		if (qr.size() > 0) {
			while (qr.hasMoreElements()) {
				Object results[] = (Object[]) qr.nextElement();
				Persistable aSepFamilyTable = (Persistable) results[0];
				// Although the variable is named after a family table, each row holds a value, and
				// its identifier is added to the definition's set for validateDeletedObjects to
				// pass on.
				deletedSet.add(PersistenceHelper
						.getObjectIdentifier(aSepFamilyTable));
			}
		}
	}
    
    /**
     * Records deleted parameter or feature values and adds the family table cells found through
     * them, for the value procedures, which receive only the cell ids.
     */
    private void addValues(Class className, WTCollection coll, boolean isFor_Parameter) throws WTException {
		if (!coll.containsInstance(className))
			return;
		WTHashSet deletedSet = (WTHashSet) deletedObjects.get(className);
		if (deletedSet == null) {
			deletedSet = new WTHashSet();
			deletedObjects.put(className, deletedSet);
		}
		WTCollection subcoll = coll.subCollection(className);
		addAll(deletedSet, subcoll);
		Class paramOrfeatureValue = null;
		// The flag only picks the value class; the container attribute name is the same for both
		// kinds.
		paramOrfeatureValue = isFor_Parameter ? EPMParameterValue.class	: EPMFeatureValue.class;
		String attCNameV = isFor_Parameter ? "containerReference": "containerReference";
		
		String attCNameC = "containerReference", attFName1 = "key", attTName1 = "id";
		
		QuerySpec qs = new QuerySpec();
		// The cell class is the only one selected, so each result row carries one cell.
		int paramOrfeatureValueIdx = qs.appendClassList(paramOrfeatureValue, false);
		int containedInIdx = qs.appendClassList(EPMContainedIn.class, false);
		int epmftcellIdx = qs.appendClassList(wt.epm.familytable.EPMFamilyTableCell.class, true);

		long[] ids = EPMQueryHelper.extractIds(subcoll);
		qs.appendWhere(
				new SearchCondition(paramOrfeatureValue,
						"thePersistInfo.theObjectIdentifier.id", ids),
				new int[] { paramOrfeatureValueIdx });

		qs.appendAnd();
		// Links the value's container id to the link's role A.
		qs.appendWhere(
				new SearchCondition(new ClassAttribute(paramOrfeatureValue, attCNameV + "." + attFName1 + "." + attTName1), "=",
								new ClassAttribute(EPMContainedIn.class, "roleAObjectRef.key.id")),
							new int[] { paramOrfeatureValueIdx, containedInIdx });
		qs.appendAnd();
		// A cell belongs here when its container reference points at the link's own id, so cells
		// are reached through links, not through family tables.
		qs.appendWhere(
				new SearchCondition(
						new ClassAttribute(EPMContainedIn.class,
								"thePersistInfo.theObjectIdentifier.id"),  "=",
						new ClassAttribute( wt.epm.familytable.EPMFamilyTableCell.class, attCNameC + "." + attFName1 + "." + attTName1)),
				new int[] { containedInIdx, epmftcellIdx });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		if (qr.size() > 0) {
			while (qr.hasMoreElements()) {
				Object results[] = (Object[]) qr.nextElement();
				Persistable aSepFamilyTable = (Persistable) results[0];
				// Cell identifiers are added to the value's set; validateDeletedObjects passes
				// only the cell subcollection of that set.
				deletedSet.add(PersistenceHelper
						.getObjectIdentifier(aSepFamilyTable));
			}
		}
	}

    /**
     * Validation runs in beforeCompletion, before the outcome is known, so commit and rollback
     * have nothing left to do.
     */
    public void notifyCommit() {
    }

    public void notifyRollback() {
    }

    public void finishTransaction() throws WTException {
    }

    /**
     * Runs the gathered validations just before the transaction completes; any error the
     * procedures report becomes a WTException thrown from here.
     */
    public void beforeCompletion() throws WTException {
        long startTime = 0L;
        // isActive only controls timing logs and is true when at least one of the two stores holds
        // something.
        boolean isActive = insertedObjects.isEmpty() && deletedObjects.isEmpty();
        isActive = !isActive;
        if (isActive && logger.isTimeDebugEnabled()) {
            logger.elapsedTime("Time taken in event processings", collectionTime);
            startTime = logger.starttiming("FTValidator is started ...");
        }
        try{
           	// The configuration struct is built once and shared by every procedure call in this
           	// pass, always as the parameter after the data.
           	StatementParameter plSQLStructOperations =ConfigHelper.getPLSQLStruct(ConfigHelper.getOnlineConfig());
        	// An object that was both saved and removed in this transaction is dropped from the
        	// insert checks. This step runs only when both stores hold something.
        	if( !deletedObjects.isEmpty() && !insertedObjects.isEmpty() ) {
	            Iterator allDelete = deletedObjects.keySet().iterator();
	            Object aDelete = null;
	            while( allDelete.hasNext() ) {
	                aDelete = allDelete.next();
	                // String keys hold row arrays, not sets, so only Class keys are looked at.
	                if( aDelete instanceof java.lang.Class ) {
	                    Class className = ( Class ) aDelete;
	                    WTHashSet deletedSet = (WTHashSet)deletedObjects.get(className);
	                    if ( deletedSet.isEmpty() != true) {
	                        Iterator allKey = deletedSet.queryKeyIterator();
	                        Object aKey = null;
	                        String name = className.getName();
	                        while( allKey.hasNext() ) {
	                            aKey = allKey.next();
	                            // Only keys whose class name equals the set's class are removed
	                            // from insertedObjects, so the related ids stored beside them are
	                            // left alone.
	                            if(name.equals(((QueryKey)aKey).getClassname()))
	                            		insertedObjects.remove((QueryKey)aKey);
	                        }
	                    }
	                }
	            }
	        }//insDelOpr if not empty
        	
        	// When the listener is registered for inserts, only insert validation runs in this
        	// pass, even if it was registered for removes too.
        	if( registeredForInsert ) {
    		    if(insertedObjects.size() != 0) {
		            Iterator iter = insertProcedureMap.keySet().iterator();
		            Class aClass = null;
		            while( iter.hasNext() ) {
		                aClass = (Class) iter.next();
		                validateObjects(aClass, plSQLStructOperations);
		            }
		            // Clearing lets the same listener start empty if later events happen in the
		            // same transaction.
		            insertedObjects.clear();
    		    }
            // Resetting the flag lets a later getListener call add the listener again.
            registeredForInsert = false;
        	}//registeredForInsert
        	else if( registeredForRemove ) {
    		    // Every key of the delete map is visited; validateDeletedObjects returns early for
    		    // classes with nothing recorded.
    		    if(deletedObjects.size() != 0) {
		            Iterator iter = deleteProcedureMap.keySet().iterator();
		            Class aClass = null;
		            while( iter.hasNext() ) {
		                aClass = (Class) iter.next();
		                validateDeletedObjects(aClass, plSQLStructOperations);
		            }
		            deletedObjects.clear();
    		    }
    		    registeredForRemove = false;
        	}//registeredForRemove
        	
        } catch (WTPropertyVetoException e) {
			 throw new WTException(e);
		} catch (SQLException e) {
			 throw new WTException(e);
		} finally {
        if (isActive) {
            logger.elapsedTime("FTValidator is finished", startTime);
        }

    }
    }


    /**
     * Calls the insert procedure of one class with the ids of its saved objects and throws when
     * the report flags an error. It returns without a call when the class has no procedure or no
     * gathered objects.
     */
    private void validateObjects(Class aClass, StatementParameter plSQLStructOperations) throws WTException {
        if (aClass == null) {
            return;
        }
        String procedureNameInvoke = (String) insertProcedureMap.get(aClass);
        if( procedureNameInvoke == null ) {
            return;
        }
        WTCollection subCollection = null;
        subCollection = insertedObjects.subCollection(aClass);
        if (subCollection.size() == 0) {
            return;
        }

        if( logger.isDebugEnabled() ) {
            logger.debug("FTValidator : Initial Objects :  "+subCollection.toString());
        }
        // Documents registered through setExclude are kept out of the document procedure's input,
        // and when that empties the list, no call is made.
        if (subCollection.containsInstance(EPMDocument.class))
        {
        	if( originalCopies.size() > 0 )
        	{
        		if( logger.isDebugEnabled() ) 
                        logger.debug("FTValidator : originalCopies to be removed :  "+originalCopies.size());                
        		for (Iterator itrRem = originalCopies.queryKeyIterator(); itrRem.hasNext();) 
        		{
        		 	QueryKey qkRem = (QueryKey) itrRem.next();        	        
        		 	subCollection.remove(qkRem);
        		 	if( logger.isDebugEnabled() )
                                     logger.debug("FTValidator : Object removed :  "+qkRem);        	            	
        		}
                if( logger.isDebugEnabled() ) 
                    logger.debug("FTValidator :validateObjects: subCollection size :  "+subCollection.size());        		
                if (subCollection.size() == 0) {
                    return;
                }        		
        	} // end original copy
        }
        
        
        
        long   startTiming = 0L;
        String aName  = aClass.getName();
        // Keeps the simple class name for log text; for "wt.epm.EPMDocument" lastIndexOf('.') is
        // 6, so the substring from 7 gives "EPMDocument".
        String valClass = aName.substring(aName.lastIndexOf('.') + 1, aName.length());            

        if( logger.isDebugEnabled() ) 
            logger.debug("FTValidator :validateObjects: valClass :  "+valClass);        
        startTiming = logger.starttiming("\tValidator for " +valClass+ " started ...");
        
        try {
        	StatementParameterFactory spf = StatementParameterFactory.getInstance();
        	StatementParameter[] arrayofauxOprSP = new StatementParameter[2];
        	StatementParameter auxiliaryoperations = (StatementParameter)null;
        	
        	// On Oracle the ids go as a named TABLE_OF_NUMBER array and the report comes back as
        	// FT_REPORT_DATA; on other datastores the same data is described by introspected class
        	// info.
        	if (datastore instanceof Oracle) 
    			{ 
    					
    				arrayofauxOprSP[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subCollection ));
    				auxiliaryoperations =  new ArrayStatementParameter("FT_REPORT_DATA", null, "FT_REPORT");
    				
    			}
    		else
    			{        
    				arrayofauxOprSP[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subCollection ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
    				auxiliaryoperations  = spf.newStatementParameter(
    						null,WTIntrospector.getClassInfo(FTReportDataArray.class));
    			}
        	// Parameter order is the id list first, then the configuration struct, which the
        	// procedure expects in this position.
        	arrayofauxOprSP[1] = plSQLStructOperations;
        	
            // The third argument receives the procedure's report, and the returned array is turned
            // into a report by ReportUtils.buildResults.
            Object[] results = (Object[])PersistentObjectManager.getPom().executeCall( procedureNameInvoke, arrayofauxOprSP, auxiliaryoperations);
            
            
            if( logger.isDebugEnabled() ) 
                logger.debug("FTValidator :validateObjects: status :  "+results);            
        	       
           // Errors are first passed to the online-mode reporter, then a localized WTException is
           // thrown, so the caller's operation fails.
           if( ReportingHelper.askErrorFound(ReportUtils.buildResults(results))) {
               if( logger.isDebugEnabled() ) 
                   logger.debug("FTValidator :validateObjects: askErrorFound returned true ");                   
               ReportingHelper.reportOnlineModeErrors(ReportUtils.buildResults(results));                                                       
               throw new WTException( EPMRESOURCE, EPMResource.FAMILY_TABLE_VALIDATION_FAILED , null);
           }

        } 
        catch( SQLException e){
            throw new WTException(e);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
		}
        finally
        {
            logger.elapsedTime("\tRemove Validator for " + valClass + " started ...", startTiming);
        }
    }

    /**
     * Calls the delete procedure of one class with data shaped for that class: one or more id
     * lists or captured rows, followed by the configuration struct. It returns without a call when
     * the class has no procedure, nothing was recorded, or the needed data is empty.
     */
    private void validateDeletedObjects(Class aClass, StatementParameter plSQLStructOperations) throws WTException {
        if (aClass == null) {
            return;
        }
        String procedureNameInvoke = (String) deleteProcedureMap.get(aClass);
        if( procedureNameInvoke == null ) {
            return;
        }
        long startTiming = 0L;
        String aName = aClass.getName();
        String valClass = aName.substring(aName.lastIndexOf('.') + 1, aName.length());

        try
        {            
            // A class with no set had no deleted objects in this transaction.
            WTHashSet deletedSet = (WTHashSet)deletedObjects.get(aClass);
            if ( deletedSet == null) {
                return;
            }
                		
            startTiming = logger.starttiming("\tRemove Validator for " + valClass + " started ...");
            
            StatementParameterFactory spf = StatementParameterFactory.getInstance();
            Object cellRows = null;
            Object familyTableRows = null;
            WTCollection subcoll1 = null, subcoll2 = null, subcoll3 = null;
            StatementParameter[] memParam = null;
            int dataSize = 0;
            
            // Document procedure input: the deleted document ids, then the ids of family tables in
            // the same set, the latter added by processRemove.
            if( aClass.equals( wt.epm.EPMDocument.class ) ) {
                subcoll1 = deletedSet.subCollection( aClass );
                
                if( subcoll1.size() == 0 )
                    return;
                
                // Empty when none of the deleted documents held a family table, in which case an
                // empty id list is passed.
                subcoll2 = deletedSet.subCollection( EPMFamilyTable.class );
                memParam = new StatementParameter[3];
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                	memParam[1] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll2 ));
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                	memParam[1] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll2 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                }
                dataSize = 2;                
            }
            else if( aClass.equals( wt.epm.familytable.EPMSepFamilyTable.class ) ) {
                // Needs the two-column rows captured in processRemove; without them the family
                // table procedure is not called.
                familyTableRows = deletedObjects.get( FT_FAMILY_TABLE_DATA );
                if( familyTableRows == null || ! ( familyTableRows instanceof Object[][]))
                {
                    return;
                }
                memParam = new StatementParameter[3];
                subcoll1 = deletedSet.subCollection( aClass );
                
                if( subcoll1.size() == 0 )
                {
                    return;
                }
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                	memParam[1] = spf.newArrayStatementParameter("TABLE_OF_FT_INFO", familyTableRows, "FT_INFO");
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                	memParam[1] = spf.newStatementParameter( familyTableRows,  WTIntrospector.getClassInfo(FTInfoArray.class)); 
                }
                dataSize = 2;
            }
            else if( aClass.equals( wt.epm.structure.EPMContainedIn.class ) ) {
                // Link procedure input: the link ids, then the document ids and family table ids
                // taken from the link ends stored in the same set.
                subcoll1 = deletedSet.subCollection( aClass );
                
                if( subcoll1.size() == 0 )
                    return;
                
                subcoll2 = deletedSet.subCollection( wt.epm.EPMDocument.class );
                subcoll3 = deletedSet.subCollection( wt.epm.familytable.EPMSepFamilyTable.class );
                
                memParam = new StatementParameter[4];
                
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                	memParam[1] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll2 ));
                	memParam[2] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll3 ));
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                	memParam[1] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll2 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                	memParam[2] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll3 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                }                
                // dataSize is also the slot for the configuration struct; here three id lists fill
                // slots 0 to 2, the struct takes slot 3, and the array has length 4.
                dataSize = 3;
            }
            else if( aClass.equals( wt.epm.familytable.EPMParameterValue.class ) 
                                   || aClass.equals( wt.epm.familytable.EPMFeatureValue.class ) ) 
            {
                // Value procedures receive only the cell ids that addValues put into the set, not
                // the value ids.
                memParam = new StatementParameter[2];
                subcoll1 = deletedSet.subCollection( wt.epm.familytable.EPMFamilyTableCell.class );
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                }                
                dataSize = 1;                
            }
            else if( aClass.equals( wt.epm.familytable.EPMParameterDefinition.class ) 
                    || aClass.equals( wt.epm.familytable.EPMFeatureDefinition.class )) 
            {
                // Definition procedures receive only the values found by addDefinitions, not the
                // definition ids themselves.
                memParam = new StatementParameter[2];
                if( aClass.equals( wt.epm.familytable.EPMParameterDefinition.class ))
                {
                    subcoll1 = deletedSet.subCollection( wt.epm.familytable.EPMParameterValue.class );
                }
                else
                {
                    subcoll1 = deletedSet.subCollection( wt.epm.familytable.EPMFeatureValue.class );
                }
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                }                
                dataSize = 1;                
            }
            else if ( aClass.equals( wt.epm.familytable.EPMFamilyTableCell.class ) )
            {
                // Cell procedure input is the four-column rows captured before the cells were
                // removed, not their ids.
                cellRows = deletedObjects.get( FT_FAMILY_TABLE_CELL_DATA );
                if( cellRows == null || ! ( cellRows instanceof Object[][]))
                {
                    return;
                }
                memParam = new StatementParameter[2];
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_CELL_INFO", cellRows, "CELL_INFO");
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( cellRows,  WTIntrospector.getClassInfo(FTCellInfoArray.class)); 
                }
                dataSize = 1;                
            }
            else 
            {
                // Masters, columns and any other classes pass only their own ids.
                subcoll1 = deletedSet.subCollection( aClass );
                
                if( subcoll1.size() == 0 )
                    return;
                
                memParam = new StatementParameter[2];
                if (datastore instanceof Oracle) 
                { 
                	memParam[0] = spf.newArrayStatementParameter("TABLE_OF_NUMBER", EPMQueryHelper.extractIds( subcoll1 ));
                }
                else
                {
                	memParam[0] = spf.newStatementParameter( EPMQueryHelper.extractIds( subcoll1 ),  WTIntrospector.getClassInfo(TableOfNumber.class)); 
                }
                dataSize = 1;                
            }
            StatementParameter auxiliaryoperations = (StatementParameter)null;
        	// Each branch sized memParam one slot larger than its data, so this fills the last
        	// slot; for example the value branch has length 2 and puts the struct at index 1.
        	memParam[dataSize] = plSQLStructOperations;
        	if (datastore instanceof Oracle) 
        	{
        		auxiliaryoperations =  new ArrayStatementParameter("FT_REPORT_DATA", null, "FT_REPORT");
        	}
        	else
        	{
        		auxiliaryoperations  = spf.newStatementParameter(
        				null,WTIntrospector.getClassInfo(FTReportDataArray.class));
        	}
            // Report handling below is the same as in validateObjects: an error is reported, then
            // thrown as a WTException.
            Object[] results = (Object[])PersistentObjectManager.getPom().executeCall( procedureNameInvoke, memParam, auxiliaryoperations);                        
            
            if( logger.isDebugEnabled() ) 
                logger.debug("FTValidator :validateDeletedObjects: status :  "+results);                                     

            if( ReportingHelper.askErrorFound(ReportUtils.buildResults(results))) {
               if( logger.isDebugEnabled() ) 
                   logger.debug("FTValidator :validateDeletedObjects: askErrorFound returned true ");                   
               ReportingHelper.reportOnlineModeErrors(ReportUtils.buildResults(results));                                                       
               throw new WTException( EPMRESOURCE, EPMResource.FAMILY_TABLE_VALIDATION_FAILED , null);
            }
        }
        catch( SQLException e){
            throw new WTException(e);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
		}

        finally
        {
            logger.elapsedTime("\tRemove Validator for " + valClass + " finished", startTiming);
        }
    }

    /**
     * Private so that instances come only from getListener, which stores them in the transaction
     * global map.
     */
    private FTValidatorTransactionListener() {
        deletedObjects = new HashMap(10);
        insertedObjects = new WTHashSet();
        originalCopies = new WTHashSet();
    }
    
    /**
     * Only EPMDocuments from the collection are kept; other classes are ignored.
     */
    void setExclude(WTCollection coll) {

    	if (coll.containsInstance(EPMDocument.class)) {
    		originalCopies.addAll(coll.subCollection(EPMDocument.class));
    	}
    }

    /**
     * Returns true when at least one element was new to the set.
     */
    private boolean addAll(WTSet hashSet, WTCollection coll) {
        boolean changed = false;
        if (coll != null) {
            // With equal key masks the query keys are added one by one; otherwise the set's own
            // addAll handles the differing key form.
            if (hashSet.getKeyMask() == coll.getKeyMask()) {
                Iterator iterator = coll.queryKeyIterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    changed = hashSet.add((QueryKey) obj) || changed;
                }
            } else
                changed = hashSet.addAll(coll);
        }
        return changed;
    }



}
