/*
 * Applies caller-supplied attribute values to EPM documents, document masters and dependency links
 * inside one transaction. Each value is checked against the IBA definitions of the holder's soft
 * type, and conflicts are collected rather than thrown at the first failure. The entry method
 * refreshes attribute containers and suspends their constraint groups. When generics or instances
 * are present it gathers family-table data through getFamilyTablesInfo and initNestedFamilyInfo
 * into a shared FTInfo, then passes each holder to one of two private setAttributes overloads. The
 * document overload enforces family-table edit rules and recurses from a generic into its
 * variants, while processParameterMapping fills an IBAHolderInfo that the entry method turns into
 * EPMParameterMap deletes and saves. After saving it can batch-mark EPMContainedIn rows as
 * unverified, and any error rolls the whole transaction back.
 */
package wt.epm.workspaces;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.server.IBAModel;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.attributes.EPMAttributeHelper;
import wt.epm.attributes.EPMIBAConstraintFactory;
import wt.epm.attributes.EPMParameterMap;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMErrorType;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTableAttribute;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.ndi.EPMNDAttribute;
import wt.epm.query.Query;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMVariantLink;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAHolderReference;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.units.FloatingPointWithUnits;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Package-private holder of static helpers with no instance state; all shared state lives in the
 * FTInfo and IBAHolderInfo objects created by each setAttributes call.
 */
class WorkspaceAttributeManager {
	/**
	 * Passed to setConstraintParameter on every attribute container that the setAttributes
	 * overloads edit or create, including containers created on the fly for holders that had none.
	 */
	public static final Object EDIT_IBAS = new EPMIBAConstraintFactory.EditFileBasedAttributes();
	/**
	 * Written into EPMContainedIn.verifyStatus by the batch update at the end of the public
	 * setAttributes, as the preceding comment there describes.
	 */
	private static final Integer UNVERIFIED_VALUE = new Integer(3);
    private static final String RESOURCE = "wt.epm.util.EPMResource";
	private static final EPMLogger logger;
	/**
	 * Defaults to true and is replaced by the local property wt.epm.query.inClauseBindOptimization
	 * when present; when true, the IN-list ArrayExpressions of the verify-status batch update get
	 * bind optimization enabled.
	 */
	static boolean USE_IN_CLAUSE_BIND_OPTIMIZATION = true;
	static {
		try {
			USE_IN_CLAUSE_BIND_OPTIMIZATION = 
				WTProperties.getLocalProperties().getProperty("wt.epm.query.inClauseBindOptimization", USE_IN_CLAUSE_BIND_OPTIMIZATION);
		} catch (IOException ignored) {}
		logger = EPMLogger.getLogger(WorkspaceAttributeManager.class);		
	}

	/**
	 * Keys of iba2ValuesMap are the holders to edit; each value is either a Map from attribute hid
	 * to new value or a Collection of EPMNDAttribute objects, where a null value means delete. All
	 * errors are gathered first and raised together as EPMNonOverrideableConflictException before
	 * anything is saved. resetVerifyStatus controls whether family-table memberships of modified
	 * documents are marked unverified afterwards.
	 */
	static void setAttributes(EPMWorkspace workspace, WTKeyedMap iba2ValuesMap, boolean resetVerifyStatus) throws WTException {
		long start = logger.starttiming("setAttributes is started ...");
		Transaction trxn = null;
		try {
			Collection errors = new ArrayList(10);
			// trxn is set to null right after commit, so the finally block rolls back only when an
			// exception left the transaction open.
			trxn = new Transaction();
			trxn.start();
			// Refresh the iba holders
			WTCollection objs = iba2ValuesMap.wtKeySet();
			// Holders are refreshed before editing so that the containers and flags read below
			// reflect the stored state rather than stale caller copies.
			CollectionsHelper.manager.refresh(objs);
			// To track the objects that are being worked on...
			Iterator iter = objs.persistableIterator();
			WTCollection generics = new WTArrayList();
			Map<IBAHolder, Vector> constraintValues = new HashMap<IBAHolder, Vector>();
			WTCollection docs = new WTHashSet(), nonDocs = new WTHashSet();
			WTCollection toRefresh = new WTArrayList(objs.size());
			while (iter.hasNext()) {
				IBAHolder obj = (IBAHolder)iter.next();
				if (obj instanceof EPMDocument) {
					EPMDocument doc = (EPMDocument)obj;
					// Despite its name, generics collects both generic and instance documents,
					// since both need family-table data.
					if (doc.isGeneric() || doc.isInstance()) generics.add(obj);
					docs.add(doc);
				} else if (obj instanceof EPMDependencyLink || obj instanceof EPMDocumentMaster) {
					nonDocs.add(obj);
				} else throw new WTException("Cannot handle classes other than EPMDocument, EPMDocumentMaster, EPMMemeberLink, and EPMReferenceLink");
				// Check see if container is null or dirty...
				// If it is not either of those, store off constraint values to turn them off because we always
				// know what future container state will be
				DefaultAttributeContainer container = (DefaultAttributeContainer)obj.getAttributeContainer();
				// Holders with a missing or dirty container are refreshed in bulk below, without
				// constraints. For the others, the current constraint groups are detached now and
				// restored at the point where the edit is accepted, and only when the holder
				// reports a change.
				if (container == null || container.isContainerDirty()) {
					toRefresh.add(obj);
					if (logger.isDebugEnabled()) logger.debug(obj.toString() + " has no container or its container is dirty and so has to be refreshed");
				} else {
					Vector cgs = container.getConstraintGroups();
					try {
						container.setConstraintGroups(new Vector());
						constraintValues.put(obj, cgs);
					} catch (Exception ex) {
					  if (ex instanceof WTException) throw (WTException)ex;
					  throw new WTException(ex);
                    }
				}
			}
			// Refresh the container of the objects that don't have containers
			if (!toRefresh.isEmpty()) {
                try {
                    IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(toRefresh);
                } catch (Exception ex) {
                  if (ex instanceof WTException) throw (WTException)ex;
                  throw new WTException(ex);
                }
			}
			// Editing allowed object only apply on document
			WTCollection allowedDocs = EPMOperationWrapper.getEditingAttributeAllowedInstances(docs);
			FTInfo ftInfo;			
			// If we have no generics, there is no point in querying anything generic related!
			if (generics.isEmpty()) {
				// With no generics or instances among the input, no document can take the
				// family-table branch of the document overload, so the empty FTInfo maps are never
				// consulted.
				ftInfo = new FTInfo();
			} else {
				// The family-table data can include member documents that were not in the input.
				// Those members also need loaded containers, because instances copy values from
				// their generic and generics propagate values to their variants.
				ftInfo = getFamilyTablesInfo(workspace, generics);
				Iterator fterator = ftInfo.doc2ft.wtKeySet().persistableIterator();
				// toRefresh is reused here for family-table members whose container is still
				// absent.
				toRefresh.clear();
				while (fterator.hasNext()) {
					EPMDocument doc = (EPMDocument) fterator.next();
					if (doc.getAttributeContainer() == null) {
						if (logger.isDebugEnabled()) logger.debug(doc.getCADName() + " has no container so has to be refreshed");
                        toRefresh.add(doc);
                    }
				}
				// Refresh the container of the objects that don't have containers
				if (!toRefresh.isEmpty()) {
                    try {
                        IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(toRefresh);
                    } catch (Exception ex) {
                      if (ex instanceof WTException) throw (WTException)ex;
                      throw new WTException(ex);
                    }
				}
			}
			IBAHolderInfo ibaHolderInfo = null;
			// Only the first holder's value is inspected. If it is a Collection of EPMNDAttribute,
			// parameter-name mapping is tracked in ibaHolderInfo; if it is a Map, ibaHolderInfo
			// stays null and every processParameterMapping call and the EPMParameterMap step below
			// are skipped.
			if (objs.size() > 0 && !(iba2ValuesMap.get(objs.persistableIterator().next()) instanceof Map)) {
  			    ibaHolderInfo = new IBAHolderInfo();
			    ibaHolderInfo.valuesToDelMap = new WTKeyedHashMap(objs.size());
                ibaHolderInfo.validValuesMap = new WTKeyedHashMap(objs.size());
			}
			// attrDefsMap is keyed by the type branch id, and each value maps an attribute's
			// external hid to its definition view, as built by getAttrDefs.
			Map attrDefsMap = getAttrDefs(objs);
			try {
				WTCollection toSave = new WTHashSet();
				iter = objs.persistableIterator();
				while (iter.hasNext()) {
					IBAHolder obj = (IBAHolder)iter.next();
					Map valuesMap = new HashMap();
					Object value = iba2ValuesMap.get(obj);
					Map paramNameMap = new HashMap(1);
					// For the Collection form, valuesMap maps each definition name to its value
					// and paramNameMap maps the same name to the CAD parameter name, which later
					// decides the EPMParameterMap rows.
					if (!(value instanceof Map)) {
					  Collection attrs = (Collection)value;
					  paramNameMap = new HashMap(attrs.size());
					  for (Iterator itr = attrs.iterator(); itr.hasNext(); ) {
						EPMNDAttribute attribute = (EPMNDAttribute)itr.next();
						String value_name = attribute.getDefinition().getDefName();
						String paramName = attribute.getDefinition().getParamName();
						Object aValue = attribute.getAttributeValue().getValue();
						// A null attribute value is kept as null in valuesMap, which the overloads
						// treat as a request to delete the stored value.
						if (aValue != null) {
							if (attribute.getDefinition().getValueType() == 6) {
								// Hyperlink
								aValue = createNewHyperlink((String)aValue, attribute.getAttributeValue().getDescription());
							} else if (attribute.getDefinition().getValueType() == 7 && !(aValue instanceof FloatingPointWithUnits)) {
								// Number with Units
								Unit aUnit = new Unit(((Double)aValue).doubleValue(), attribute.getAttributeValue().getValueUnit());
								aValue = new FloatingPointWithUnits(aUnit);                                                                                         
							}
						}
						valuesMap.put(value_name, aValue);
						paramNameMap.put(value_name, paramName);
					  }
					} else valuesMap = (Map)value;
					// Definitions are looked up per holder type; a name missing from this map is
					// handled in the overloads by a global hid lookup for deletes or by an
					// ATTR_NOT_IN_SOFTTYPE error.
					Map<String, AttributeDefDefaultView> ibaDefs = (Map)attrDefsMap.get(((Typed) obj).getTypeDefinitionReference().getKey().getBranchId());
					if (obj instanceof EPMDocument) {
						EPMDocument doc = (EPMDocument)obj;
						// On a true result the saved constraint groups are put back on the
						// container and the document is queued in modifiedDocs, which also
						// receives variants updated through propagation.
						if (setAttributes(doc, valuesMap, ibaDefs, ftInfo, false, ibaHolderInfo, paramNameMap, errors, allowedDocs.contains(doc))) {
							if (constraintValues.containsKey(obj)) ((DefaultAttributeContainer)obj.getAttributeContainer()).setConstraintGroups(constraintValues.get(obj));
							ftInfo.modifiedDocs.add(obj);
						}
					} else {
						// Masters and dependency links take the simpler overload, which has no
						// family-table logic.
						if (setAttributes(obj, valuesMap, ibaDefs, ibaHolderInfo, paramNameMap, errors)) {
							if (constraintValues.containsKey(obj)) ((DefaultAttributeContainer)obj.getAttributeContainer()).setConstraintGroups(constraintValues.get(obj));
							toSave.add(obj);
						}
					}
					// modifiedDocs is merged into toSave on every pass; because toSave is a hash
					// set, documents added more than once are saved once.
					toSave.addAll(ftInfo.modifiedDocs);
				}
				// Raising only after the loop lets one exception report every conflict across all
				// holders; nothing has been saved yet, and the finally block rolls back.
				if (!errors.isEmpty()) throw new EPMNonOverrideableConflictException(errors);
				if (!toSave.isEmpty()) {
					WTCollection storedRoots = PersistenceHelper.manager.save(toSave);
					// modifiedDocs is replaced by the stored documents, so the ids used later in
					// the verify-status update come from the saved objects.
					if (!ftInfo.modifiedDocs.isEmpty()) ftInfo.modifiedDocs = storedRoots.subCollection(EPMDocument.class);
				}
				// Cells whose inherited flag was toggled in the document overload are saved
				// separately here.
				if (!ftInfo.updatedCells.isEmpty()) PersistenceHelper.manager.save(ftInfo.updatedCells);
				if (ibaHolderInfo != null) {
			  	  WTSet holdersHaveValues = new WTHashSet();
			      if (ibaHolderInfo.valuesToDelMap != null) holdersHaveValues.addAll(ibaHolderInfo.valuesToDelMap.wtKeySet());
			      if (ibaHolderInfo.validValuesMap != null) holdersHaveValues.addAll(ibaHolderInfo.validValuesMap.wtKeySet());
			  	  if (holdersHaveValues.size() > 0){
				    WTSet toParamSave = new WTHashSet();
			  	    WTSet toParamDelete = new WTHashSet();
                    // Existing EPMParameterMap rows for every holder with recorded mapping changes
                    // are loaded once. objParamsMap groups them as holder to a map from definition
                    // reference to row, so each change below is a map lookup.
                    QueryResult qr = EPMQueryHelper.lookupParamMaps(holdersHaveValues);
			  	    WTKeyedMap objParamsMap = new WTKeyedHashMap(qr.size());
			  	    while (qr.hasMoreElements()){
			  	  	  EPMParameterMap param = (EPMParameterMap)qr.nextElement();
			  	  	  Map paramMap = (Map)objParamsMap.get(param.getIBAHolderReference());
			  	  	  if (paramMap == null) {
			  	  	  	paramMap = new HashMap();
			  	  	  	objParamsMap.put(param.getIBAHolderReference(), paramMap);
			  	  	  }
			  	  	  paramMap.put(param.getDefinitionReference(), param);
			  	    } 
  			  	    // For each attribute whose value was deleted or whose parameter name equals
  			  	    // its hid, any stored mapping row for that holder and definition is scheduled
  			  	    // for deletion; holders with no stored rows need nothing.
  			  	    Iterator itrObjs = ibaHolderInfo.valuesToDelMap.wtKeySet().persistableIterator();
			  	    while (itrObjs.hasNext()){
			  	  	  IBAHolder obj = (IBAHolder)itrObjs.next();
                      Collection attrs = (Collection)ibaHolderInfo.valuesToDelMap.get(obj);
			  	  	  Map paramMap =(Map)objParamsMap.get(obj);
                      if (paramMap != null) {
                      	for (Iterator itr = attrs.iterator(); itr.hasNext(); ){
                      	  AttributeDefDefaultView attr = (AttributeDefDefaultView)itr.next();
                      	  EPMParameterMap epmParam = (EPMParameterMap)paramMap.get(IBADefinitionObjectsFactory.newAttributeDefinitionReference(attr));
                          if (epmParam != null) toParamDelete.add(epmParam);
                      	}
                      }
			  		}
			  	    // For each attribute with a distinct parameter name, a missing row is created.
			  	    // A row with a different parameter name is deleted and replaced, and a row
			  	    // with the same name is left alone. For example, a stored name W with new name
			  	    // WEIGHT gives one delete and one save.
			  	    itrObjs = ibaHolderInfo.validValuesMap.wtKeySet().persistableIterator();
			  	    while (itrObjs.hasNext()){
			  	  	  IBAHolder obj = (IBAHolder)itrObjs.next();
			  	  	  Map validParamMap = (Map)ibaHolderInfo.validValuesMap.get(obj);
			  	  	  Map paramMap = (Map)objParamsMap.get(obj);
					  for (Iterator itr = validParamMap.keySet().iterator(); itr.hasNext(); ){
						AttributeDefDefaultView attr = (AttributeDefDefaultView)itr.next();
						AttributeDefinitionReference attrRef = IBADefinitionObjectsFactory.newAttributeDefinitionReference(attr);
						String newParamName = (String)validParamMap.get(attr);
						boolean isNew = true;
						EPMParameterMap epmParamToSave = null;
						if (paramMap != null){
						  epmParamToSave = (EPMParameterMap)paramMap.get(attrRef);
						  if (epmParamToSave != null){
							isNew = false;
							if (!epmParamToSave.getParameterName().equals(newParamName)){
							  toParamDelete.add(epmParamToSave);
							  epmParamToSave = EPMParameterMap.newEPMParameterMap(IBAHolderReference.newIBAHolderReference(obj), attrRef, newParamName);
							  toParamSave.add(epmParamToSave);
							}
						  }
						}
						if (isNew){
						  epmParamToSave = EPMParameterMap.newEPMParameterMap(IBAHolderReference.newIBAHolderReference(obj), attrRef, newParamName);
						  toParamSave.add(epmParamToSave);
						}
					  }
					}
					// Deletes run before saves, so a replaced row for the same holder and
					// definition is removed before its replacement is stored.
					if (!toParamDelete.isEmpty()) PersistenceHelper.manager.delete(toParamDelete);
					if (!toParamSave.isEmpty()) PersistenceHelper.manager.save(toParamSave);
			  	  }
				}
				// Runs only when requested, when family-table data was loaded and when at least
				// one document actually changed.
				if (resetVerifyStatus && !generics.isEmpty() && !ftInfo.modifiedDocs.isEmpty()) {
					// Mark the family table membership of the modified documents unverified so that they get verified again
					UpdateBatchSpec ubs = new UpdateBatchSpec();
					ubs.setTarget(new ClassTableExpression(EPMContainedIn.class));
					UpdateColumnExpression uce = new UpdateColumnExpression(new ClassAttribute(EPMContainedIn.class, "verifyStatus"), new ConstantExpression(UNVERIFIED_VALUE));
					ubs.setUpdateColumns(new UpdateColumnExpression[] { uce });
					// roleB of EPMContainedIn is the family table and roleA the document. One
					// table uses an equality condition, and several tables use an IN list over
					// every table found by getFamilyTablesInfo, not only the tables of modified
					// documents.
					if (ftInfo.ft2Columns.wtKeySet().size() == 1) ubs.setWhere(new SearchCondition(EPMContainedIn.class, "roleBObjectRef.key.id", "=", ftInfo.ft2Columns.wtKeySet().toIdArray()[0]));
					else {
						ArrayExpression ids = new ArrayExpression(ftInfo.ft2Columns.wtKeySet().toIdArray());
						if (USE_IN_CLAUSE_BIND_OPTIMIZATION) ids.setBindOptimizationEnabled(true);
						ubs.setWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, "roleBObjectRef.key.id"), "IN", ids));
					}
					ArrayExpression ids = new ArrayExpression(ftInfo.modifiedDocs.toIdArray());
					if (USE_IN_CLAUSE_BIND_OPTIMIZATION) ids.setBindOptimizationEnabled(true);
					// The document IN condition is ANDed with the table condition, so only
					// memberships of modified documents in these tables are updated.
					ubs.appendWhere(new SearchCondition(new ClassAttribute(EPMContainedIn.class, "roleAObjectRef.key.id"), "IN", ids), LogicalOperator.AND);
					// The update runs directly in the database inside the open transaction, and a
					// rollback also undoes it.
					int rowsAffected = PersistenceServerHelper.manager.execute(ubs);
					if (logger.isDebugEnabled()) logger.debug("EPMContainedIn rows updated = " + rowsAffected);
				}
			} catch (WTPropertyVetoException wtpve) { throw new WTException(wtpve); }
			trxn.commit();
			trxn = null;
		} finally {
			if (trxn != null) trxn.rollback();
			logger.elapsedTime("setAttributes is finished", start);
		}
	}

    /**
     * Edits one document and, for a generic, its variants. isPropagated is true only for recursive
     * calls from a generic, and allowed skips the family-table checks. Errors go into the shared
     * errors collection. The result is true only when this document's own loop changed something
     * without adding an error; failures in variants do not affect it.
     */
    private static boolean setAttributes(EPMDocument doc, Map valuesMap, Map<String, AttributeDefDefaultView> ibaDefsMap, FTInfo ftInfo, boolean isPropagated, IBAHolderInfo ibaHolderInfo, Map<String, String> valueParamMap, Collection errors, boolean allowed) throws WTException, WTPropertyVetoException {
	    if (logger.isDebugEnabled()) logger.debug("Processing " + doc.getCADName() + ", isPropogated=" + isPropagated + " ...");
		boolean updated = false, hasError = false;
		Map<String, EPMFamilyTableCell> attr2cell = new HashMap<String, EPMFamilyTableCell>();
		HashSet<String> ft_names = new HashSet<String>();
		Map inheritedValuesMap = new HashMap(valuesMap.size());
		Map inheritedValueParamMap = new HashMap();
		// Will be set only for SoftAttributes:
		Set nonFileBasedAttrSet = EPMSoftTypeServerUtilities.getNonFileBasedAttributes(doc.getTypeDefinitionReference());
		if (doc.isInstance() || doc.isGeneric()) {
			if (!allowed) {
		  	  // Only restricted generics and instances need the column and cell lookup: cols are
		  	  // the columns of the document's family table, cells its row cells, and paramNameMap
		  	  // maps parameter names to attribute hids.
		  	  WTCollection cols = (WTCollection)ftInfo.ft2Columns.get(ftInfo.doc2ft.get(doc));
		  	  WTCollection cells = (WTCollection)ftInfo.doc2Cells.get(doc);
			  HashMap paramNameMap = (HashMap)ftInfo.doc2paramMap.get(doc);
			  if (cols != null) {
				for (Iterator itr = cols.persistableIterator(); itr.hasNext(); ) {
				  EPMFamilyTableAttribute col = (EPMFamilyTableAttribute)itr.next();
				  String paramName = null;
				  if (paramNameMap != null){
					// Each column name is translated through the document's parameter map to an
					// attribute hid, falling back to the column name itself. This keys ft_names
					// and attr2cell the same way as valuesMap.
					paramName = (String)paramNameMap.get(col.getName());
				  }
				  if (paramName == null){
					paramName = col.getName();
				  }
				  ft_names.add(paramName);
				  if (cells != null) {
					for (Iterator itr2 = cells.persistableIterator(); itr2.hasNext(); ) {
					// Find the cell for the column
					  EPMFamilyTableCell cell = (EPMFamilyTableCell)itr2.next();
					  // A cell belongs to a column when its column reference key equals the
					  // column's object identifier; the first match is kept.
					  if (col.getPersistInfo().getObjectIdentifier().equals(cell.getColumnReference().getKey())) {
						attr2cell.put(paramName, cell);
						break;
					  }
					}
				  }
				}
				if (cells != null && logger.isDebugEnabled()) {
				  logger.debug("\tcell names = " + attr2cell.keySet());
				}
			  }
			}
		}
				// The constraint parameter is set here only if a container already exists; the
				// branches below set it themselves when they create one.
				DefaultAttributeContainer container = (DefaultAttributeContainer)doc.getAttributeContainer();
		        if (container != null) container.setConstraintParameter(EDIT_IBAS);

		// Loop through all attributes
		String units = null;
		for (Iterator itr = valuesMap.keySet().iterator(); itr.hasNext(); ) {
			String attr = (String)itr.next();
			Object valueObj = valuesMap.get(attr);
			if (logger.isDebugEnabled()) logger.debug("\tAttribute=" + attr + " ::: newValue=" + valueObj);
			AttributeDefDefaultView attrView = (AttributeDefDefaultView)ibaDefsMap.get(attr);
			if (attrView == null) {
				// Only a delete may fall back to a global lookup by hid, so a stored value can be
				// cleared even if the attribute is no longer in the soft type. A non-null value
				// with no definition in the type becomes an ATTR_NOT_IN_SOFTTYPE error.
				if (valueObj == null) attrView = getIBADefinition(attr);
				if (attrView == null) {
				  Object[] msgArgs = new Object[1];
				  msgArgs[0] = attr;
				  errors.add(new EPMErrorElement(EPMErrorType.ATTR_NOT_IN_SOFTTYPE, doc, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_NOT_IN_TYPE, msgArgs)));
				  hasError = true;
				  continue;
			 	}
			}
			if (doc.isGeneric()) {
				if (ft_names.contains(attr)) {
					if (logger.isDebugEnabled()) logger.debug("\t\tIBA is part of family table");						
					// A family-table column on a generic that is not also an instance cannot be
					// cleared; the attribute is skipped and an error recorded.
					if (valueObj == null && !doc.isInstance()) {
					 	Object[] msgArgs = new Object[1];
					 	msgArgs[0] = attr;
					 	errors.add(new EPMErrorElement(doc, new WTMessage(RESOURCE, EPMResource.FAMILY_TABLE_ATTRIBUTE_NOT_CLEARED, msgArgs)));
						hasError = true;
						continue;
					}
				} else {
					if (logger.isDebugEnabled()) logger.debug("\t\tIBA is not part of family table");
					// For SoftAttribute, non FBAs are also allowed for instance since it won't be set on FT columns
					if (!nonFileBasedAttrSet.contains(attr) && !allowed && doc.isInstance() && !isPropagated) {
						Object[] msgArgs = new Object[2];
						msgArgs[0] = attr;
						msgArgs[1] = IdentityFactory.getDisplayIdentity(doc);
						errors.add(new EPMErrorElement(doc, new WTMessage(RESOURCE, EPMResource.FAMILY_TABLE_ATTRIBUTE_NOT_EDITABLE, msgArgs)));
						hasError = true;
						continue;	
					}
				}
			} // End if generic
			// Restricted instances may only change file-based attributes through their
			// family-table cell.
			if (doc.isInstance() && !nonFileBasedAttrSet.contains(attr) && !allowed) {
				EPMFamilyTableCell cell = (EPMFamilyTableCell)attr2cell.get(attr);
				if (logger.isDebugEnabled()) logger.debug("\t\tcell = " + (cell != null ? "NOT_NULL" : "NULL") + ", isInherited=" + (cell != null ? "" + cell.isInherited() : "true") + ", isDefinedHere=" + (cell != null ? "" + cell.isDefinedHere() : "false"));
				if (!isPropagated) {
					// A direct edit needs an existing cell that is not marked as defined here;
					// otherwise the attribute is rejected as not editable.
					if (cell == null || cell.isDefinedHere()) {
					Object[] msgArgs = new Object[2];
					msgArgs[0] = attr;
					msgArgs[1] = IdentityFactory.getDisplayIdentity(doc);
					errors.add(new EPMErrorElement(doc, new WTMessage(RESOURCE, EPMResource.FAMILY_TABLE_ATTRIBUTE_NOT_EDITABLE, msgArgs)));
					hasError = true;
					continue;
					}
					// Update value based on existing setting for "inheritance"
					if (cell.isInherited()) {
						if (valueObj != null) {
						cell.setInherited(false);
						ftInfo.updatedCells.add(cell);
						}
					} else if (valueObj == null) {
						cell.setInherited(true);
						ftInfo.updatedCells.add(cell);
					}
				} else {
					// When propagated from the generic, only attributes whose cell is absent,
					// inherited or defined here take the new value. They are also collected so the
					// change can flow on to this document's own variants if it is a generic.
					if (cell == null || cell.isInherited() || cell.isDefinedHere()) {
				  	  inheritedValuesMap.put(attr, valueObj);
					  inheritedValueParamMap.put(attr, valueParamMap.get(attr));
					  if (logger.isDebugEnabled()) logger.debug("\t\tProceed to changing the attribute value as it is inherited");
					  // Update value as before
					} else {
					  if (logger.isDebugEnabled()) logger.debug("\t\tNot changing the attribute value as it is not inherited");
					  continue; // Skip attributes that are not inherited
					}
				}
			}
			// A null value deletes every stored value of the attribute; the parameter mapping is
			// removed only for non-instances or allowed documents, while restricted instances
			// handle it in the fallback below.
			if (valueObj == null) {
				if (container != null) {
                    if (logger.isDebugEnabled()) logger.debug("\t\tDeleting existing attribute value...");
					container.deleteAttributeValues(attrView);
					if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null && (!doc.isInstance() || allowed))
						processParameterMapping(doc, ibaHolderInfo, attr, attrView, null, true);
					updated = true;
				}
				// Instances fall back to the value of their generic
				if (doc.isInstance() && !allowed) {
					// The instance copies the first stored value of its generic from
					// variant2generic. The copy is given a new object identifier and state before
					// being added to the instance's container, which is created if absent.
					EPMDocument masterDoc = (EPMDocument)ftInfo.variant2generic.getPersistable(doc);
					AbstractValueView[] defaultValues = ((DefaultAttributeContainer)masterDoc.getAttributeContainer()).getAttributeValues(attrView);
					if (defaultValues.length > 0) {
						defaultValues[0].setObjectID(ObjectIdentifier.newObjectIdentifier());
						defaultValues[0].setState(3);
						if (container == null) {
							container = new DefaultAttributeContainer();
							doc.setAttributeContainer(container);
                            container.setConstraintParameter(EDIT_IBAS);
                        }
						container.addAttributeValue(defaultValues[0]);
						if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null) {
							// The parameter name is resolved in this order: the generic's names
							// recorded earlier in this call, then a reverse lookup in the
							// generic's stored parameter map, then the attribute hid itself. The
							// generic's names are available because variants are processed only
							// after the generic's own loop.
							String paramName = null;
							Map modifiedParamNameMap = (Map)ftInfo.modifiedValues.get(masterDoc);
							if (modifiedParamNameMap != null) paramName = (String)modifiedParamNameMap.get(attr);
							if (paramName == null && (Map)ftInfo.doc2paramMap.get(masterDoc) != null)paramName = getParamName((Map)ftInfo.doc2paramMap.get(masterDoc), attr);
							if (paramName == null) paramName = attr;
							processParameterMapping(doc, ibaHolderInfo, attr, attrView, paramName, false);
							// The chosen name is also recorded for this instance, so nested
							// variants that fall back to it resolve the same parameter name.
							Map modifiedParams = (Map)ftInfo.modifiedValues.get(doc);
							if (modifiedParams == null){
								modifiedParams = new HashMap();
								ftInfo.modifiedValues.put(doc, modifiedParams);
							}
							modifiedParams.put(attr, paramName);
						}
					} else if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null)
						processParameterMapping(doc, ibaHolderInfo, attr, attrView, null, true);
				}
			} else {
				if (container == null) {
					container = new DefaultAttributeContainer();
					doc.setAttributeContainer(container);
				  	container.setConstraintParameter(EDIT_IBAS);
				}
				// Do some validation of the new value and the attribute def
				if (isNewValueAttrDefMismatch(attrView, valueObj)) {
					 Object[] msgArgs = new Object[3];
					 msgArgs[0] = valueObj.getClass().getName();
					 msgArgs[1] = attr;
					 msgArgs[2] = EPMAttributeHelper.getDefDataType(EPMAttributeHelper.getAttrValueClass(attrView).getName());
					 errors.add(new EPMErrorElement(doc, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_VALUE_TYPE_MISMATCH, msgArgs)));
					 hasError = true;													  
				} else {
					// Dates are converted to Timestamp, the only date type accepted for timestamp
					// definitions.
					if (valueObj instanceof Date) valueObj = new Timestamp(((Date)valueObj).getTime());
					AbstractValueView[] attrViews = container.getAttributeValues(attrView);
					// With no stored value a new value view is created from the definition; units
					// come from a FloatingPointWithUnits value.
					if (attrViews == null || attrViews.length == 0) {
                        if (logger.isDebugEnabled()) logger.debug("\t\tAdding new attribute value...");
						if (valueObj instanceof FloatingPointWithUnits) units = ((FloatingPointWithUnits)valueObj).getUnits();
						container.addAttributeValue(EPMAttributeHelper.createValue(attrView, valueObj, units));
						updated = true;
					} else if (attrViews.length > 1) {
						 Object[] msgArgs = new Object[2];
						 msgArgs[0] = attr;
						 msgArgs[1] = IdentityFactory.getDisplayIdentity(doc);
						 errors.add(new EPMErrorElement(doc, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_HAS_SEVERAL_VALUES, msgArgs)));
						 hasError = true;
						 continue;
					} else if (!EPMAttributeHelper.valueEquals(attrViews[0], valueObj)) {
                        if (logger.isDebugEnabled()) logger.debug("\t\tModifying existing attribute value...");
						updated = EPMAttributeHelper.setValue(attrViews[0], valueObj);
						container.updateAttributeValue(attrViews[0]);
					}					
					// The mapping is recorded even when the value was unchanged. Restricted
					// documents also note the name in modifiedValues so their instances can reuse
					// it.
					if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null) {
						String paramName = valueParamMap.get(attr);							
						processParameterMapping(doc, ibaHolderInfo, attr, attrView, paramName, false);
						if (!allowed) {
							Map modifiedNames = (Map)ftInfo.modifiedValues.get(doc);
							if (modifiedNames == null){
								modifiedNames = new HashMap();
								ftInfo.modifiedValues.put(doc, modifiedNames);
							}
							modifiedNames.put(attr, paramName);
						}
					}
				}
			}
		}
		// Propagation to variants happens only for restricted generics without errors. A top-level
		// call always propagates, and a propagated call propagates only when some inherited values
		// were collected.
		if (doc.isGeneric() && !hasError && !allowed &&
		  ((isPropagated && inheritedValuesMap.size() > 0) || !isPropagated)){
			for (Iterator itr = nonFileBasedAttrSet.iterator(); itr.hasNext(); ){
				String key = (String)itr.next();
				// Non-file-based attributes are removed from valuesMap itself, which is the map
				// the caller built, so variants never receive them.
				if (valuesMap.keySet().contains(key)) {
					valuesMap.remove(key);
				}
			}
			WTCollection variants = (WTCollection)ftInfo.generic2variants.get(doc);
			if (variants != null) {
				for (Iterator itr = variants.persistableIterator(); itr.hasNext(); ) {
					EPMDocument next = (EPMDocument)itr.next();
					// A top-level generic passes its full value and parameter maps, while a
					// propagated one passes only the inherited subset; variants reporting a change
					// are queued for saving.
					if (setAttributes(next, isPropagated ? inheritedValuesMap : valuesMap, ibaDefsMap, ftInfo, true, ibaHolderInfo, isPropagated ? inheritedValueParamMap : valueParamMap, errors, allowed)) ftInfo.modifiedDocs.add(next);
				}
			}
		}
		return hasError ? false : updated;
	}
    
	/**
	 * Same value handling as the document overload, without family-table rules, inheritance or
	 * propagation; the result is false if any attribute of this holder produced an error.
	 */
	private static boolean setAttributes(IBAHolder obj, Map valuesMap, Map<String, AttributeDefDefaultView> ibaDefsMap, IBAHolderInfo ibaHolderInfo, Map<String, String> valueParamMap, Collection errors) throws WTException, WTPropertyVetoException {
	    if (logger.isDebugEnabled()) logger.debug("Processing " + obj + " ...");
		boolean updated = false, hasError = false;
		// Will be set only for SoftAttributes:
		Set nonFileBasedAttrSet = EPMSoftTypeServerUtilities.getNonFileBasedAttributes(((Typed) obj).getTypeDefinitionReference());
		DefaultAttributeContainer container = (DefaultAttributeContainer)obj.getAttributeContainer();
		if (container != null) container.setConstraintParameter(EDIT_IBAS);
		// Loop through all attributes
		String units = null;
		for (Iterator itr = valuesMap.keySet().iterator(); itr.hasNext(); ) {
			String attr = (String)itr.next();
			Object valueObj = valuesMap.get(attr);
			if (logger.isDebugEnabled()) logger.debug("\tAttribute=" + attr + " ::: newValue=" + valueObj);
			AttributeDefDefaultView attrView = (AttributeDefDefaultView)ibaDefsMap.get(attr);
			if (attrView == null) {
				// As in the document overload, only deletes may fall back to a global definition
				// lookup by hid.
				if (valueObj == null) attrView = getIBADefinition(attr);
				if (attrView == null) {
				  Object[] msgArgs = new Object[1];
				  msgArgs[0] = attr;
				  errors.add(new EPMErrorElement(EPMErrorType.ATTR_NOT_IN_SOFTTYPE, (Persistable) obj, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_NOT_IN_TYPE, msgArgs)));
				  hasError = true;
				  continue;
				}
			}
			if (valueObj == null) {
				if (container != null) {
                    if (logger.isDebugEnabled()) logger.debug("\t\tDeleting existing attribute value...");
					container.deleteAttributeValues(attrView);
					if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null)
						processParameterMapping(obj, ibaHolderInfo, attr, attrView, null, true);
					updated = true;
				}
			} else {							
				// Do some validation of the new value and the attribute def
				if (isNewValueAttrDefMismatch(attrView, valueObj)) {
					 Object[] msgArgs = new Object[3];
					 msgArgs[0] = valueObj.getClass().getName();
					 msgArgs[1] = attr;
					 msgArgs[2] = EPMAttributeHelper.getDefDataType(EPMAttributeHelper.getAttrValueClass(attrView).getName());
					 errors.add(new EPMErrorElement((Persistable) obj, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_VALUE_TYPE_MISMATCH, msgArgs)));
					 hasError = true;													  
				} else {
					if (valueObj instanceof Date) valueObj = new Timestamp(((Date)valueObj).getTime());
					AbstractValueView[] attrViews = container.getAttributeValues(attrView);
					// Multi-valued attributes are rejected before any container is created for the
					// holder.
					if (attrViews != null && attrViews.length > 1) {
						 Object[] msgArgs = new Object[2];
						 msgArgs[0] = attr;
						 msgArgs[1] = IdentityFactory.getDisplayIdentity(obj);
						 errors.add(new EPMErrorElement((Persistable) obj, new WTMessage(RESOURCE, EPMResource.ATTRIBUTE_HAS_SEVERAL_VALUES, msgArgs)));
						 hasError = true;
						 continue;
                    } else {
						if (container == null) {
							container = new DefaultAttributeContainer();
							obj.setAttributeContainer(container);
							container.setConstraintParameter(EDIT_IBAS);
						}
						if (attrViews == null || attrViews.length == 0) {
                            if (logger.isDebugEnabled()) logger.debug("\t\tAdding new attribute value...");
							if (valueObj instanceof FloatingPointWithUnits) units = ((FloatingPointWithUnits)valueObj).getUnits();
							container.addAttributeValue(EPMAttributeHelper.createValue(attrView, valueObj, units));
							updated = true;
						} else {
                            if (logger.isDebugEnabled()) logger.debug("\t\tModifying existing attribute value...");
							// Unlike the document overload, an existing value is rewritten without
							// first comparing it to the new one.
							updated = EPMAttributeHelper.setValue(attrViews[0], valueObj);
							container.updateAttributeValue(attrViews[0]);
						}					
					}
					if (!nonFileBasedAttrSet.contains(attr) && ibaHolderInfo != null) {
						String paramName = valueParamMap.get(attr);							
						processParameterMapping(obj, ibaHolderInfo, attr, attrView, paramName, false);
					}
				}
			}
		}
		return hasError ? false : updated;
	}

	/**
	 * Converts each type attribute id to its external hid, fetches all definitions in one call and
	 * returns a map from hid to default view. It relies on the returned array being in the same
	 * order as the hids.
	 */
	private static Map getIBADefinitions(AttributeTypeIdentifier[] attrTypeIds) throws WTException {
		String[] hids = new String[attrTypeIds.length];
		for (int ind = 0; ind < attrTypeIds.length; ind++)
		hids[ind]=EPMSoftTypeServerUtilities.getExternalHid(attrTypeIds[ind]);
		AbstractAttributeDefinition[] ibaDefs = IBAModel.getIBADefinitionByHid(hids);
		Map results = new HashMap(attrTypeIds.length);
		for (int ind = 0; ind < attrTypeIds.length; ind++)
		results.put(hids[ind], IBADefinitionObjectsFactory.newAttributeDefDefaultView(ibaDefs[ind]));
		return results;
	} 

	/**
	 * Returns null when no definition exists for the hid, which callers treat as an attribute not
	 * in the type.
	 */
	private static AttributeDefDefaultView getIBADefinition(String hid) throws WTException {
		AbstractAttributeDefinition ibaDef = IBAModel.getIBADefinitionByHid(hid);
		return ibaDef != null ? IBADefinitionObjectsFactory.newAttributeDefDefaultView(ibaDef) : null;
	}
    
    /**
     * Returns true when the value's Java type does not fit the definition. Integer accepts Integer
     * or Long, Float accepts FloatingPoint or Double, and Unit additionally accepts
     * FloatingPointWithUnits. String and URL require String, Boolean requires Boolean, and
     * Timestamp accepts Date or Timestamp. Any other definition kind always counts as a mismatch.
     */
    private static boolean isNewValueAttrDefMismatch(AttributeDefDefaultView attrDefView, Object valueObj) {
	    boolean mismatched = false;
	    if (attrDefView instanceof IntegerDefView) {
            mismatched = !(valueObj instanceof Integer) && !(valueObj instanceof Long);
        } else
	    if (attrDefView instanceof FloatDefView) {
            mismatched = !(valueObj instanceof FloatingPoint) && !(valueObj instanceof Double);
        } else
        if (attrDefView instanceof StringDefView) {
            mismatched = !(valueObj instanceof String);
        } else
        if (attrDefView instanceof BooleanDefView) {
            mismatched = !(valueObj instanceof Boolean);
        } else
        if (attrDefView instanceof TimestampDefView) {
            if (valueObj instanceof Date) valueObj = new Timestamp(((Date)valueObj).getTime());
            mismatched = !(valueObj instanceof Timestamp);
        } else
        if (attrDefView instanceof UnitDefView) {
            mismatched = !(valueObj instanceof FloatingPoint) && !(valueObj instanceof Double) && !(valueObj instanceof FloatingPointWithUnits);
        } else
        if (attrDefView instanceof URLDefView) {
            mismatched = !(valueObj instanceof String); 		
        } else mismatched = true;
        return mismatched;         
    }

    private static void processParameterMapping(IBAHolder holder, IBAHolderInfo ibaHolderInfo, 
      String attrName, AttributeDefDefaultView attrView, String paramName, boolean shouldDelete) throws WTException {
      // A delete, or a parameter name equal to the attribute hid, schedules removal of the stored
      // mapping. For attribute A, the name A goes to valuesToDelMap, while the name P goes to
      // validValuesMap as A to P.
      if (shouldDelete || attrName.equals(paramName)){
        Collection values = (Collection)ibaHolderInfo.valuesToDelMap.get(holder);
        if (values == null){
          values = new HashSet();
          ibaHolderInfo.valuesToDelMap.put(holder, values);
        }
      values.add(attrView);
      }
      // Only non-delete calls with a distinct name reach validValuesMap; both maps must already
      // exist, which the entry method ensures by creating them together.
      if (!shouldDelete && !attrName.equals(paramName)){
        Map validValues = (Map)ibaHolderInfo.validValuesMap.get(holder);
        if (validValues == null){
          validValues = new HashMap();
          ibaHolderInfo.validValuesMap.put(holder, validValues);
        }
        validValues.put(attrView, paramName);
      }
    }
    
	/**
	 * Definitions are fetched once per type branch id, so holders of the same soft type share one
	 * lookup; holders that are not Typed are skipped.
	 */
	private static Map getAttrDefs(WTCollection objs) throws WTException {
		Map result = new HashMap();
		for (Iterator iterator = objs.persistableIterator(); iterator.hasNext(); ) {
		  IBAHolder object = (IBAHolder) iterator.next();
		  if (object instanceof Typed) {
			TypeDefinitionReference typeDefRef = ((Typed) object).getTypeDefinitionReference();
			Map attrDefsMap = (Map) result.get(typeDefRef.getKey().getBranchId());
			if (attrDefsMap == null) {
				AttributeTypeIdentifier[] attrTypeIds = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(typeDefRef);
				attrDefsMap = getIBADefinitions(attrTypeIds);
				result.put(typeDefRef.getKey().getBranchId(), attrDefsMap);
			}
		  }
		}
	  return result;
	}
	
	/**
	 * Returns null for an empty input, though the entry method calls it only with generics
	 * present. The first query finds the separate family tables that contain the given documents
	 * and are members of the workspace checkpoint baseline. The second query loads every member of
	 * those tables with its EPMContainedIn link, including members outside the input.
	 */
	private static FTInfo getFamilyTablesInfo(EPMWorkspace bl, WTCollection docs) throws WTException {
		FTInfo res = null;
		if (docs.size() > 0) {
			Collection fts = null;
            res = new FTInfo();
			EPMCheckpoint blp = bl.getCheckpoint();
			Query q = new Query("select ft  from wt.epm.familytable.EPMSepFamilyTable ft  where ft in (               select distinct ft0.id               from wt.epm.EPMDocument d,                  wt.epm.familytable.EPMSepFamilyTable ft0,                  (d, wt.epm.structure.EPMContainedIn l, ft0),                  (wt.epm.workspaces.EPMCheckpoint bl,                     wt.vc.baseline.BaselineMember no descendants blLink, ft0)              where d.id in (:ids) and bl.id=:blId              )");
			q.setParam("ids", new Object[] { docs.toIdArray() });
			q.setParam("blId", blp);
			fts = q.executeList("ft");
			if (logger.isDebugEnabled()) logger.debug("Found " + fts.size() + " family tables");
			  res.ft2Columns = new WTKeyedHashMap(fts.size());            
			  Iterator fitr = fts.iterator();
			  while (fitr.hasNext())
				res.ft2Columns.put(fitr.next(), null);
			  QueryResult result = getFTAttributeColumns(fts);
			  if (logger.isDebugEnabled()) logger.debug("Found " + result.size() + " columns");
			  while (result.hasMoreElements()) {
			  	  EPMFamilyTableAttribute ftcol = (EPMFamilyTableAttribute)result.nextElement();
			  	  // Columns are grouped by the table they reference, replacing the null
			  	  // placeholder on the first column found.
			  	  WTCollection col = (WTCollection)res.ft2Columns.get(ftcol.getFamilyTableReference());
			  	  if (col == null) {
			  	  	col=new WTHashSet();
				  	res.ft2Columns.put(ftcol.getFamilyTableReference(), col);
			  	  }
			  	  col.add(ftcol);
			  }
			  if (logger.isDebugEnabled()) logger.debug("ft2Columns = "+res.ft2Columns);
			q = new Query("select d, cl   from wt.epm.EPMDocument d,        wt.epm.familytable.EPMSepFamilyTable ft,        (d, wt.epm.structure.EPMContainedIn cl, ft)  where ft in (:ids)");
			q.setParam("ids", fts);
			Collection coll = q.executeList();
			if (coll != null && coll.size() > 0) {
					Iterator itr = coll.iterator();
					WTValuedMap docsToUse = new WTValuedHashMap(coll.size());
					res.doc2ft = new WTValuedHashMap(coll.size());
					while (itr.hasNext()) {
						Persistable[] arr = (Persistable[])itr.next();
						EPMDocument doc = (EPMDocument)arr[0];
						EPMContainedIn contained = (EPMContainedIn)arr[1];
						// docsToUse maps each EPMContainedIn link to its member document, and
						// doc2ft maps the document to the family table on the link's roleB side.
						docsToUse.put(contained, doc);
						res.doc2ft.put(doc, contained.getRoleBObjectRef());
					}
					docsToUse.wtValues().connectAll(docs, false);
					res.doc2ft.wtKeySet().connectAll(docs, false);
					if (docsToUse.size() > 0) {
						// Cells are looked up by membership link; each cell's container reference
						// is a link key, which docsToUse resolves back to its document.
						QueryResult cells = EPMQueryHelper.lookupFamilyTableCells(docsToUse.wtKeySet());
						if (logger.isDebugEnabled()) logger.debug("cells.size() = " + cells.size());
						res.doc2Cells = new WTKeyedHashMap(coll.size());
						while (cells.hasMoreElements()) {
							EPMFamilyTableCell cell = (EPMFamilyTableCell)cells.nextElement();
							EPMDocument cellDoc = (EPMDocument)docsToUse.getPersistable(cell.getContainerReference());
							WTCollection col = (WTCollection)res.doc2Cells.get(cellDoc);
							if (col == null) {
								col = new WTHashSet();
								res.doc2Cells.put(cellDoc, col);
							}
							col.add(cell);
						}               
						if (logger.isDebugEnabled()) logger.debug("doc2Cells = " + res.doc2Cells);
						res.variant2generic = initNestedFamilyInfo(docsToUse.wtValues());
						// For every member document, parameter name is mapped to the attribute's
						// external hid, the form the document overload uses to translate column
						// names.
						QueryResult epmParams = EPMQueryHelper.lookupParamMaps(docsToUse.wtValues());
						res.doc2paramMap = new WTKeyedHashMap(epmParams.size());
						while (epmParams.hasMoreElements()) {
							EPMParameterMap epmParam = (EPMParameterMap)epmParams.nextElement();
							HashMap paramNameMap = (HashMap)res.doc2paramMap.get(epmParam.getIBAHolderReference());
							if (paramNameMap == null) {
								paramNameMap = new HashMap();
								res.doc2paramMap.put(epmParam.getIBAHolderReference(), paramNameMap);
							}
							paramNameMap.put(epmParam.getParameterName(), IBAModel.getExternalHid(epmParam.getDefinitionReference()));
						}
						// Inverts variant2generic so that each generic lists its variants, the
						// order in which the document overload propagates values.
						res.generic2variants = new WTKeyedHashMap(res.variant2generic.size());
						for (Iterator itr2 = res.variant2generic.entrySet().iterator(); itr2.hasNext(); ) {
							WTValuedMap.WTValuedEntry pair = (WTValuedMap.WTValuedEntry)itr2.next();
							WTCollection col = (WTCollection)res.generic2variants.get(pair.getValueAsQueryKey());
							if (col == null) res.generic2variants.put(pair.getValueAsPersistable(), col = new WTArrayList());
							col.add(pair.getKeyAsPersistable());
						}
					}
			}
		}
		return res;
	}
    
    /**
     * Maps each instance among the documents to its generic document. Generics are keyed by master
     * because EPMVariantLink navigation starts from masters, and the navigation query is
     * restricted to the instance ids found here. If either generics or instances are absent, the
     * navigation is skipped and the result is empty.
     */
    private static WTValuedMap initNestedFamilyInfo(WTCollection documents) throws WTException {
    		WTKeyedMap variants = new WTKeyedHashMap();
    		WTValuedMap variant2generic = new WTValuedHashMap();
    		WTKeyedMap generic2variants = new WTKeyedHashMap();
    		WTCollection variantsToQueryFor = new WTHashSet();
    			Iterator itr = documents.persistableIterator();
    			while (itr.hasNext()){
    				EPMDocument doc = (EPMDocument)itr.next();
    				if (doc.isGeneric()){
    					generic2variants.put(doc.getMaster(), doc);
    				}
    				if (doc.isInstance()){
    				  	variantsToQueryFor.add(doc);
    				}
    			}
            if (logger.isDebugEnabled()) {
                  logger.debug("FT documents = " + documents.size());
                  logger.debug("Generics = " + generic2variants.size());
                  logger.debug("Instances = " + variantsToQueryFor.size());
            }
    			if (!generic2variants.isEmpty() && !variantsToQueryFor.isEmpty()){
    				QuerySpec qs = new QuerySpec();
    				int idx = qs.appendClassList(EPMDocument.class, true);
    				qs.appendWhere(EPMQueryHelper.buildExpression(EPMDocument.class
    				  , "thePersistInfo.theObjectIdentifier.id", EPMQueryHelper.extractIds(variantsToQueryFor, new Class[]{EPMDocument.class}, true))
						, new int[]{idx});
    				variants = (WTKeyedMap)EPMSrvStructureHelper.service.navigate(generic2variants.wtKeySet(), EPMVariantLink.class, "variant", qs, new NavigateCollectors.LinksObjects(variants, false));
    			}
    			
    			itr = variants.entrySet().iterator();
    			while (itr.hasNext()){
    				WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)itr.next();
    				// Each navigation entry is keyed by a generic's master; its links' roleA side
    				// is the variant, mapped here to the generic document.
    				EPMDocument masterDoc = (EPMDocument)generic2variants.getPersistable(entry.getKeyAsQueryKey());
    				WTCollection varLinks = (WTCollection)entry.getValue();
    				for (Iterator itr2 = varLinks.persistableIterator(); itr2.hasNext(); ){
    					EPMVariantLink vLink = (EPMVariantLink)itr2.next();
    					variant2generic.put(vLink.getRoleAObjectRef(), masterDoc);
    				}
    			}
    		variant2generic.wtKeySet().connectAll(documents, false);
    		if (logger.isDebugEnabled()){
    		  logger.debug("variant2generic = " + variant2generic);
    		}
    		return variant2generic;
    }

	/**
	 * Loads every family-table column whose table id is among the given tables.
	 */
	private static QueryResult getFTAttributeColumns(Collection fts) throws WTException {
	  QuerySpec qs = new QuerySpec(EPMFamilyTableAttribute.class);
	  qs.appendWhere(new SearchCondition(EPMFamilyTableAttribute.class, "familyTableReference.key.id", EPMQueryHelper.extractIds(fts)), new int[] {0});
	  return PersistenceHelper.manager.find((StatementSpec) qs);
	}
	
	/**
	 * Writes the message only when debug logging is enabled.
	 */
	private static void debug(String msg) {
	  if (logger.isDebugEnabled()) logger.debug(msg);
	}
		
	/**
	 * Shared state for one setAttributes call, filled by getFamilyTablesInfo and then updated by
	 * the document overload as it edits and propagates.
	 */
	static class FTInfo {
		/**
		 * Cells whose inherited flag changed during this call; saved after the documents.
		 */
		public WTCollection updatedCells = new WTArrayList();
		/**
		 * Documents whose values changed, including propagated variants; replaced by the stored
		 * copies after saving.
		 */
		public WTCollection modifiedDocs = new WTHashSet();
		// doc2ft maps documents to their EPMSepFamilyTable references
		public WTValuedMap doc2ft = null;
		// ft2Columns maps EPMSepFamilyTable objects to collections of EPMFamilyTableAttribute objects
		public WTKeyedMap ft2Columns = null;
		// doc2Cells maps documents to collections of EPMFamilyTableCell objects
		public WTKeyedMap doc2Cells = null;
		// generic2variants maps generic documents to collections of their variant documents
		public WTKeyedMap generic2variants = null;
		/**
		 * Maps each variant document to its generic document, as built by initNestedFamilyInfo.
		 */
		public WTValuedMap variant2generic = null;
		/**
		 * Maps each family-table member document to a map from parameter name to attribute
		 * external hid.
		 */
		public WTKeyedMap doc2paramMap = null;
		/**
		 * Maps each document to the parameter names chosen for its attributes during this call,
		 * keyed by attribute hid.
		 */
		public WTKeyedMap modifiedValues = new WTKeyedHashMap();
	} 
    
    /**
     * Filled only when the input uses EPMNDAttribute collections; the entry method creates both
     * maps before any holder is processed.
     */
    static class IBAHolderInfo {
		/**
		 * Holder to the set of definition views whose stored parameter mapping should be deleted.
		 */
		public WTKeyedMap valuesToDelMap = null; 
		/**
		 * Holder to a map from definition view to the parameter name to store.
		 */
		public WTKeyedMap validValuesMap = null; 
    }
    
    /**
     * Reverse lookup in a map from parameter name to attribute hid; returns the first parameter
     * whose hid matches, or null. If several parameters map to the same hid, HashMap iteration
     * order decides which one is returned.
     */
    private static String getParamName(Map paramMap, String attr) throws WTException {
    	Iterator itr = paramMap.keySet().iterator();
    	String paramName = null;
    	while (itr.hasNext()){
    	  String param = (String)itr.next();
    	  String epmAttr = (String)paramMap.get(param);
    	  if (epmAttr.equals(attr)) {
    	  	paramName = param;
    	  	break;
    	  }
    	}
    	return paramName;
    }
    
    /**
     * Finds the EPMParameterMap rows whose definition id is in attrDefIds and whose holder id is
     * in objIds.
     */
    private static WTCollection getParamNameMaps(long[] objIds, long[] attrDefIds) throws WTException {
      QuerySpec qs = new QuerySpec(EPMParameterMap.class);
      qs.appendWhere(new SearchCondition(new ClassAttribute(EPMParameterMap.class, "definitionReference.key.id"), "IN", new ArrayExpression(attrDefIds)));
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(new ClassAttribute(EPMParameterMap.class, "theIBAHolderReference.key.id"), "IN", new ArrayExpression(objIds)));
      QueryResult qr = PersistenceHelper.manager.find(qs);
      WTCollection results = new WTHashSet(qr.size());
      while(qr.hasMoreElements())
        results.add((EPMParameterMap)qr.nextElement());
      return results;
    }
    
    /**
     * Wraps the URL in an anchor tag only when a non-empty description exists; otherwise the plain
     * URL is stored.
     */
    private static String createNewHyperlink(String url, String description) throws WTException {
        if ( (description != null) && (description.length() > 0) )
            return "<a href=" + "\"" + url + "\"" + ">" + description + "</a>";
        else return url;
    }    
}
