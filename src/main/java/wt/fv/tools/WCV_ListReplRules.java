/*
 * Lists the replication rules (collection criteria) attached to replica vaults and writes them as
 * an XML report. doListReplRules uses the vaults it is given or, if none are given, every replica
 * vault from WCV_Util. It fetches each vault's rules through _server_getReplRules and stores them
 * in the static collCriteriaMap keyed by vault. generateXMLOutput then hands that map to
 * WCV_ReplRulesReport. getReplRules reaches the server method by name through
 * LightweightServiceHelper, which is why that method is public static and the class implements
 * RemoteAccess. The other helpers turn a criteria object's inputs into display strings and look up
 * persisted objects by id.
 */
package wt.fv.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CollectionCriteriaMaster;
import wt.dataops.objectcol.ContextValueObject;
import wt.dataops.objectcol.CriteriaSupportDataLink;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.DateRangeValueObject;
import wt.dataops.objectcol.DomainValueObject;
import wt.dataops.objectcol.InputValue;
import wt.dataops.objectcol.RecurseValueObject;
import wt.dataops.objectcol.ReferenceValueObject;
import wt.dataops.objectcol.StringValueObject;
import wt.dataops.objectcol.SubfolderValueObject;
import wt.dataops.objectcol.TypeValueObject;
import wt.dataops.objectcol.ValueObject;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.master.ReplicaVault;
import wt.inf.container.WTContainer;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class WCV_ListReplRules implements RemoteAccess, Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Passed to LightweightServiceHelper so it can find _server_getReplRules on this class.
	 */
	private static final String CLASSNAME = WCV_ListReplRules.class.getName();
	/**
	 * Shared by every call and only ever added to in this code; generateXMLOutput reports the
	 * whole map, not just the vaults of the current call.
	 */
	private static HashMap<ReplicaVault,QueryResult> collCriteriaMap= new HashMap<ReplicaVault,QueryResult>();
	
	/**
	 * The method name string and argTypes must match _server_getReplRules exactly, because
	 * renaming that method or changing its parameters is not caught by the compiler.
	 */
	private static QueryResult getReplRules(ReplicaVault replicaVault) throws WTException {
		
		Class argTypes[] = new Class[] {ReplicaVault.class};

		Object args[] = new Object[] {replicaVault};

		QueryResult result = (QueryResult) LightweightServiceHelper.invoke("_server_getReplRules",
                																	CLASSNAME, 
                																	argTypes, 
                																	args);	
		
		return result;

	}
	
	protected static void doListReplRules(Vector<ReplicaVault> replicaVaultV) throws WTException {
		
		// A null or empty vector means all replica vaults; the parameter is reassigned to hold
		// them.
		if (replicaVaultV==null || replicaVaultV.isEmpty()) {
			replicaVaultV = WCV_Util.getAllReplicaVaults();
		}
		
		// If there are still no vaults, no query runs, but generateXMLOutput still writes a report
		// from the map's current contents.
		if (!replicaVaultV.isEmpty()) {
			Iterator replicaIter = replicaVaultV.iterator();
			while (replicaIter.hasNext()) {
				ReplicaVault replicaVault = (ReplicaVault) replicaIter.next();
				
				QueryResult q = getReplRules(replicaVault);
	
				collCriteriaMap.put(replicaVault, q);
									
			}			
		}
		
		generateXMLOutput();
		
		
		
	}
	
	/**
	 * Starts with WContentVerify._server_checkAdminUser, then selects the latest iteration of
	 * every CollectionCriteria linked to the vault, together with its master's enabled flag.
	 */
	public static QueryResult _server_getReplRules(ReplicaVault replicaVault)
	throws WTException {
		
		WContentVerify._server_checkAdminUser();
		QueryResult result = new QueryResult();
		try {
			QuerySpec spec = new QuerySpec();
	
			// The returned indexes bind each search condition to its class in the FROM list; only
			// CollectionCriteria is selected as a whole object (true), and the link and master
			// classes serve only for joins.
			int ie = spec.appendClassList(CollectionCriteria.class, true);
			int jc = spec.appendClassList(CriteriaSupportDataLink.class, false);
			int na = spec.appendClassList(CollectionCriteriaMaster.class, false);
			
			ClassAttribute masterEnabled = new ClassAttribute(CollectionCriteriaMaster.class, "enabled");

			spec.appendSelect(masterEnabled, new int[] { na }, false);	
					
			// Joins the link's role B to the criteria; the next condition fixes role A to the
			// given vault's id.
			spec.appendWhere(new SearchCondition(CriteriaSupportDataLink.class, "roleBObjectRef.key.id",
                                                 CollectionCriteria.class, "thePersistInfo.theObjectIdentifier.id"),
                                                 new int[] { jc, ie });
								
	        spec.appendAnd();
	        
	        spec.appendWhere(new SearchCondition(CriteriaSupportDataLink.class, "roleAObjectRef.key.id",
                    "=" , PersistenceHelper.getObjectIdentifier(replicaVault).getId()),
                    new int[] { jc, -1 });
	        
	        spec.appendAnd();
	        
	        // Keeps only the latest iteration of each criteria, so older iterations are excluded
	        // from the result.
	        spec.appendWhere(new SearchCondition(CollectionCriteria.class, "iterationInfo.latest",
                    "TRUE" ),
                    new int[] { ie });
			
			spec.appendAnd();
			spec.appendWhere(new SearchCondition(CollectionCriteria.class, "masterReference.key.id",
                                                 CollectionCriteriaMaster.class, "thePersistInfo.theObjectIdentifier.id"),
                                                 new int[] { ie, na });
	
			// On any exception the stack trace is printed and the empty QueryResult created above
			// is returned, so callers see no rules instead of an error.
			result = PersistenceHelper.manager.find((StatementSpec) spec);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		return result;
	}
	
	/**
	 * Builds a map from input name to an ordered set of display strings; LinkedHashSet keeps
	 * first-seen order and drops repeats, and a later input with the same name replaces the
	 * earlier set.
	 */
	protected static HashMap<String, Set> getCriterionObjects(CollectionCriteria collCriteria) throws WTException {
		
		CriterionObject[] criterionObjects = collCriteria.getCriterionObjects();
		String seperator = "";
		
		HashMap<String, Set> inputNamesMap = new HashMap<String, Set>();
		
		for (int i=0; i<criterionObjects.length; i++) {
			InputValue[] inputs = criterionObjects[i].getInputs();
			for (int j=0; j<inputs.length; j++) {
				String inputName = inputs[j].getName();
				
				Set valueSet = new LinkedHashSet();
				
				// The value list must really be an ArrayList, otherwise this cast throws
				// ClassCastException; value types not matched by the chain below add nothing,
				// which can leave an empty set.
				ArrayList inputList = (ArrayList) inputs[j].getValueObjectList();
				
				Iterator inputIter = inputList.iterator();
				while (inputIter.hasNext()) {
					ValueObject valuObj = (ValueObject) inputIter.next();
					if (valuObj instanceof StringValueObject) {
						String value = ((StringValueObject) valuObj).getString();
						valueSet.add(value);
					} else if (valuObj instanceof TypeValueObject) {
						String value = ((TypeValueObject) valuObj).getType();
						valueSet.add(value);
					} else if (valuObj instanceof ContextValueObject) {
						ContextValueObject cObj = (ContextValueObject) valuObj;
						long wObj = cObj.getReference().getObject().getPersistInfo().getObjectIdentifier().getId();
						String selectedObj = cObj.getSelection();
						
						// Looks up the referenced container by id; each row is an array whose
						// first element is the container, and its name is what gets displayed.
						QueryResult result =  getContext(wObj);
						while (result.hasMoreElements()) {
							Object o[] = (Object[]) result.nextElement();	
							WTContainer context = (WTContainer)o[0];
							String name = context.getContainerInfo().getName();
							valueSet.add(name);
						}
					} else if (valuObj instanceof SubfolderValueObject) {
						SubfolderValueObject sObj = (SubfolderValueObject) valuObj;
						boolean includeSubFolder = sObj.isIncludeFolder();
						// A subfolder reference is listed only when its include flag is set;
						// domain references below follow the same rule.
						if (includeSubFolder) {
							valueSet.add(sObj.getReference().toString());
						}
						
					} else if (valuObj instanceof DomainValueObject) {
						DomainValueObject dObj = (DomainValueObject) valuObj;
						boolean domain = dObj.isIncludeDomain();
						if (domain) {
							valueSet.add(dObj.getReference().toString());
						} 
					} else if (valuObj instanceof DateRangeValueObject) {
						DateRangeValueObject dObj = (DateRangeValueObject) valuObj;
						String startDtVal = dObj.getStartDate().toString();
						// Keeps the text before the first space, so a value printed as a date
						// followed by a time keeps only the date; the text must contain a space,
						// because otherwise indexOf returns -1 and substring throws.
						String startDt = startDtVal.substring(0, startDtVal.indexOf(" "));
						
						String endDtVal = dObj.getEndDate().toString();
						String endDt = endDtVal.substring(0, endDtVal.indexOf(" "));
						
						// Start and end are joined on separate lines around "to".
						valueSet.add(startDt + "\n to \n" + endDt);
					} else if (valuObj instanceof RecurseValueObject) {
						RecurseValueObject rObj = (RecurseValueObject) valuObj;
						valueSet.add(rObj.getReference().toString());
						
					} else if (valuObj instanceof ReferenceValueObject) {
						ReferenceValueObject rObj = (ReferenceValueObject) valuObj;
						// The referenced object must be Persistable; its identity string is what
						// is displayed.
						valueSet.add(((Persistable) rObj.getReference().getObject()).getIdentity());
					}
					
				}
				inputNamesMap.put(inputName, valueSet);
			}
		}
		
		return inputNamesMap;
	}
	
	/**
	 * Finds an object of the named class by id with access enforcement switched off; the finally
	 * block restores the earlier setting even after an exception. An unknown class name is caught
	 * and yields an empty result.
	 */
	protected static QueryResult getObject(long objId, String className) {
    	
    	QueryResult result = new QueryResult ();
		Class c;
		boolean accessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
		try {
	
			QuerySpec spec = new QuerySpec();	
	
			c=Class.forName(className);
					
			int i = spec.appendClassList(c, true);
		
			spec.appendWhere(new SearchCondition(c, 
												"thePersistInfo.theObjectIdentifier.id", "=",
												objId), new int[] { i, -1 });
	
			
			result = PersistenceHelper.manager.find((StatementSpec) spec);
	
	
	   } catch (Exception e) {
		   e.printStackTrace();
	   } finally {
		   SessionServerHelper.manager.setAccessEnforced(accessEnforcement);
	   }
	    
	   return result;
	    
    }
	
/**
 * Same id lookup restricted to WTContainer, but with access enforcement left unchanged; failures
 * print a stack trace and return an empty result.
 */
protected static QueryResult getContext(long objId) {
    	
    	QueryResult result = new QueryResult ();
		
		try {
	
			QuerySpec spec = new QuerySpec();
				
			int i = spec.appendClassList(WTContainer.class, true);
		
			spec.appendWhere(new SearchCondition(WTContainer.class, 
												"thePersistInfo.theObjectIdentifier.id", "=",
												objId), new int[] { i, -1 });
	
			
			result = PersistenceHelper.manager.find((StatementSpec) spec);
	
	
	   } catch (Exception e) {
		   e.printStackTrace();
	   }
	    
	   return result;
	    
    }
   
   protected static void generateXMLOutput() throws WTException {
    	
    	String xslName = null;
    	
    	// Built by plain concatenation, so xslFilePath must already end with a path separator.
    	xslName = WContentVerify.xslFilePath +  "RulesToHtml.xsl";
    		
    	WCV_ReplRulesReport  rptByRepl = new WCV_ReplRulesReport();
    		
  	    // init comes before createXML, the same order the other report writers here require; the
  	    // output goes to outputStorageDirectory under the "ListReplRules_" prefix.
  	    rptByRepl.init("ListReplRules_", WContentVerify.outputStorageDirectory, xslName);
  	    rptByRepl.createXML(collCriteriaMap);
    		
    }

}
