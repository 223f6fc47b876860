/*
 * Renames batches of EPMDocumentMasters from a map of master to new CAD name, and carries each
 * rename into the family table masters and family table cell dependencies that refer to the old
 * name. changeCADName runs the whole sequence in one transaction: validation, a vetoable
 * pre-event, lookup of matching cell dependencies, the checkout check, CAD namespace updates, the
 * identity change, family table renames, child name rewrites and a post-event.
 * checkIfUsedInFTCellDep fills a map of old base name to new base name that setChildName reads
 * later, so it must run while the masters still carry their old names. collectChangeCADNameVetos
 * is a separate entry that gathers, rather than throws, the reasons one master cannot be renamed.
 * Queries that must see every iteration switch access enforcement off and restore the earlier
 * setting in finally blocks.
 */
package wt.epm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMStructureHelper;
import wt.epm.util.EPMApplicationVeto;
import wt.epm.util.EPMException;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMLinkModificationException;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.locks.LockHelper;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * This class is responsible for changing the CAD names of batches of
 * EPMDocumentMasters.
 */
class EPMCADNameHelper {
    /**
     * Bundle name passed with EPMResource keys to build localized WTException messages.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final EPMLogger logger = EPMLogger.getLogger(EPMCADNameHelper.class);

    /**
     * Change the CAD names of a batch of EPMDocumentMasters
     * All other associated objects (e.g. family table cells) also affected.
     */
    protected static WTSet changeCADName(WTKeyedMap nameMap) throws WTException {
        // While true, checkCheckoutState throws as soon as another user holds a checkout; it is
        // cleared only in the upgrade context below.
        boolean checkCheckoutState = true;
        // Filled by checkIfUsedInFTCellDep with old base name to new base name (extensions cut
        // off), plus upper-case copies for non-exact matches; read only by setChildName.
        HashMap newNames = new HashMap();

        // Every step below, events included, shares this transaction; any exception before commit
        // reaches the finally block with trx still set and rolls everything back.
        Transaction trx = new Transaction();
        try {
            trx.start();

            // Validation comes before the pre-event, so listeners never receive a map with a
            // missing new name.
            checkCADName(nameMap);
            dispatchPreChangeCADNameEvent(nameMap);

            // Current names of the batch; checkDupCADName uses them to spot a new name still held
            // by a master in the same batch, such as a swap of A to B and B to A.
            HashSet oldNames = new HashSet();
            // get old names -- needed later when checking for found duplicates
            for (Iterator iter = nameMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
                EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
                // Still the old name here, because identities change only in setCADName further
                // down.
                String docMasterName = master.getCADName();
                oldNames.add(docMasterName);
                logger.debug("EPMCADNameHelper.changeCADName:  Old Name: " + docMasterName);
            }
            
            // check to see if this the CAD Doc is used in a Generic with family table
            WTKeyedMap cellDeps = checkIfUsedInFTCellDep(nameMap, newNames);

            // When the method context holds the upgrade key, checkouts by other users are only
            // logged instead of aborting the rename.
            if ((MethodContext.getContext() != null) && (MethodContext.getContext().get("epm_upgrade_context_key") != null)) {
                checkCheckoutState = false;
            }
            
            // make sure all iterations that are going to be renamed are checked out
            List checkStateExList = checkCheckoutState(
                									nameMap.wtKeySet(),
                   									checkCheckoutState
                									);
			// In throwing mode a non-empty list would already have raised, so the list is only
			// inspected when the check was relaxed.
			if (!checkCheckoutState && (checkStateExList.size() > 0)) {
				logger.debug("Checked out EPMDocuments to be renamed were found.");
				logger.debug(checkStateExList.toString());				
			}
            
            // check if there are duplicate docs
            checkDupCADName(nameMap, oldNames);

            // The identities are changed after the checkout check and the duplicate handling, all
            // within the one transaction, so any exception below rolls the renames back.
            WTSet master_results = setCADName(nameMap);
            
            // change the names of all the SepFamilyTableMasters
            setFamilyTableMasters(nameMap);
            
            // Keyed by master identifier; empty when no cell dependency child name matched an old
            // name.
            if (cellDeps.size() > 0) {
            	// change the child name in all the EPMFamilyTableCellDependency(s)
            	setChildName(cellDeps, newNames, nameMap);
            }

            // Listeners receive the set returned by changeIdentities, not the input map; a veto
            // here still rolls back because commit follows.
            dispatchPostChangeCADNameEvent(master_results);
            trx.commit();
            // Marks the commit, so the finally block skips the rollback.
            trx = null;
            return master_results;

        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Reserves the new names in the CAD namespace, taking last any name that a master in the batch
     * holds right now. Example: the batch renames A to B and B to C, so oldNames is {A, B}; B to C
     * goes into unchanged_keys and updates first, while A to B goes into duplicate_keys. For a
     * swap of A and B, both get dummy names first, which frees A and B, and then both get their
     * final names.
     */
    private static void checkDupCADName(WTKeyedMap nameMap, HashSet oldNames) throws WTException {
        // Despite its name, this holds masters whose new name matches no current name in the
        // batch; these are updated first.
        WTKeyedHashMap unchanged_keys = new WTKeyedHashMap();
        WTKeyedHashMap duplicate_keys = new WTKeyedHashMap();
        WTKeyedHashMap cand_name_keys = new WTKeyedHashMap();

		for (Iterator iter = nameMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
			EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
			String cadName = (String)nameMap.get(master);

		    if (oldNames.contains(cadName)) {
				// if the new name is in the oldName set -- may be conflicting names -- process last
				duplicate_keys.put(master, cadName);
				// The master's own id between ampersands makes each dummy name distinct within the
				// batch.
				String temp_name = "&" + master.getPersistInfo().getObjectIdentifier().idAsString() + "&"; // create a dummy name
				cand_name_keys.put(master, temp_name);
		        logger.debug("EPMCADNameHelper.checkDupCADName:  Name in second set " + cadName);
		        logger.debug("EPMCADNameHelper.checkDupCADName:  temp name " + temp_name);

		    } else {
		    	// process these first
                logger.debug("EPMCADNameHelper.checkDupCADName:  Name in first set " + cadName);
				unchanged_keys.put(master, cadName);
			}
		}

		// first process the keys with that have new cadNames
		if (unchanged_keys.size() > 0) {
			CADNamespaceManager.update((WTKeyedMap)unchanged_keys);
		}
		// process the keys where the new name is in the oldName list
		if (duplicate_keys.size() > 0) {
			// first assign the dummy names
			CADNamespaceManager.update((WTKeyedMap)cand_name_keys);
			// then assign the final names
			CADNamespaceManager.update((WTKeyedMap)duplicate_keys);
		}
    }

    /**
     * Returns master identifier to the set of cell dependencies whose child name matches an old
     * name, and fills newNames as a side effect. Example: renaming "bolt.prt" to "screw.prt" puts
     * bolt to screw in newNames and adds both "bolt" and "bolt.prt" to the names searched.
     */
    private static WTKeyedMap checkIfUsedInFTCellDep(WTKeyedMap nameMap, HashMap newNames) throws WTException {

        WTKeyedMap cellDeps = new WTKeyedHashMap();
        ArrayList nameList = new ArrayList();


        for (Iterator iter = nameMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
            EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
            String newName = (String)nameMap.get(master);
            String oldName = master.getCADName();
            // The extension is taken from the old name only; the new name's extension is dropped,
            // and setChildName puts back the suffix found on each child name.
            String ext = "";

            // indexOf finds the first dot, so "a.b.prt" is cut to "a".
            int extIndx = newName.indexOf(".");
            if (extIndx != -1) {
            	newName = newName.substring(0, extIndx);
            }

            // extIndx is reused, so the test below refers to the old name's dot.
            extIndx = oldName.indexOf(".");
            if (extIndx != -1) {
                ext = oldName.substring(extIndx);
            	oldName = oldName.substring(0, extIndx);
            }
            newNames.put(oldName, newName);
            nameList.add(oldName);
            if (extIndx != -1) {
            	nameList.add(oldName+ext);
			}
        }

        // first search for exact matches of the child names
    	QueryResult qr = getFTCellDependencies((String[]) nameList.toArray(new String[0]), true);
    	// Exact matches first; every child name matched here is removed from nameList so the
    	// second, non-exact search covers only names with no exact hit.
    	if(qr.size() > 0) {
            while (qr.hasMoreElements()) {
            	// Each row holds the dependency at index 0 and the master id at index 1, in the
            	// select order set up by getFTCellDependencies.
            	Object[] resultArray = (Object[])qr.nextElement();
            	EPMFamilyTableCellDependency dep = (EPMFamilyTableCellDependency) resultArray[0];
            	BigDecimal id = (BigDecimal)resultArray[1];
            	// The key is built from the master id alone, so the masters need not be fetched.
            	ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, id.longValue());
            	nameList.remove(dep.getChildName());
            	WTSet deps  = (WTSet)cellDeps.get(oid);
            	if(deps == null) {
            	    deps = new WTHashSet();
            	    cellDeps.put(oid, deps);
            	}
            	deps.add(dep);
    		}
    	}


        // second search for the remaining names, keyed by their uppercase form
        if (nameList.size() > 0) {
        	for (Iterator iter = nameList.iterator(); iter.hasNext();) {
        		String testName = (String)iter.next();
        		// The remaining entries are also keyed in upper case, e.g. "bolt"->"screw" adds
        		// "BOLT"->"SCREW", so that setChildName looks up non-exact matches by that form.
        		if (newNames.containsKey(testName)) {
        			String name = (String)newNames.get(testName);
        			newNames.put(testName.toUpperCase(), name.toUpperCase());
        		}
        	}

        	// Same join, with the exact flag false; the upper-case entries just added to newNames
        	// let setChildName resolve the hits of this search.
        	qr = getFTCellDependencies((String[]) nameList.toArray(new String[0]), false);
        	if(qr.size() > 0) {
                while (qr.hasMoreElements()) {
                	Object[] resultArray = (Object[])qr.nextElement();
                	EPMFamilyTableCellDependency dep = (EPMFamilyTableCellDependency) resultArray[0];
                	BigDecimal id = (BigDecimal)resultArray[1];
                	ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, id.longValue());
                	WTSet deps  = (WTSet)cellDeps.get(oid);
                	if(deps == null) {
                	    deps = new WTHashSet();
                	    cellDeps.put(oid, deps);
                	}
                	deps.add(dep);
        		}
        	}
        }

        return cellDeps;
    }

    /**
     * Joins each cell dependency through the EPMContainedIn link that is its container to the
     * EPMDocument on role A of that link. Each row is an Object array holding the dependency and
     * the document's master id as a BigDecimal.
     */
    private static QueryResult getFTCellDependencies(String[] childNames, boolean exactMatch) throws WTException {
        QuerySpec queryspec = new QuerySpec();
        int idx_ep = queryspec.appendClassList( EPMContainedIn.class, false);
        int idx_ed = queryspec.appendClassList( EPMDocument.class, false);
        // Only the dependency is selected as an object; the other two classes serve only the join.
        int idx_fd = queryspec.appendClassList( EPMFamilyTableCellDependency.class, true);

		//select the masterReference from EPMDocument
        queryspec.appendSelect(
            new ClassAttribute(EPMDocument.class, "masterReference.key.id"), new int[]{idx_ed}, false);
        queryspec.appendWhere(
            new SearchCondition(EPMContainedIn.class, "roleAObjectRef.key.id", EPMDocument.class,
            		"thePersistInfo.theObjectIdentifier.id"), new int[] {idx_ep, idx_ed});
        queryspec.appendAnd();
        //the cell dependency belongs to the containedIn link
        queryspec.appendWhere(
            new SearchCondition(EPMFamilyTableCellDependency.class, "containerReference.key.id",
                                EPMContainedIn.class, "thePersistInfo.theObjectIdentifier.id"),
            						new int[] {idx_fd, idx_ep});
        queryspec.appendAnd();
        //restrict to the given child names
        queryspec.appendWhere(
            new SearchCondition(EPMFamilyTableCellDependency.class, "childName", childNames, exactMatch), new int[] {idx_fd});


    	// The timing feeds only the debug log.
    	long beginTime = System.currentTimeMillis();
    	QueryResult qr = PersistenceHelper.manager.find((StatementSpec)queryspec);
    	if (logger.isDebugEnabled()) {
    		logger.debug("Found FTCellDeps:" + qr.size() + ", time=" + (System.currentTimeMillis()-beginTime));
    	}
    	return qr;
    }

    /**
     * Validate the nameMap.
     */
    private static void checkCADName(WTKeyedMap nameMap) throws WTException {
        // Null names are collected over the whole batch, so one exception lists all masters
        // without a new name.
        List ex_list = new ArrayList();

		WTSet masters = nameMap.wtKeySet();
		// Runs before the null checks, so any exception it throws ends validation before they are
		// made.
		EPMOperationWrapper.checkRenameAllowed(masters);

		for (Iterator iter = masters.persistableIterator(); iter.hasNext(); ) {
		    EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
		    String name = (String)nameMap.get(master);
		    if (name == null) {
		        Object[] obj = { master.getDisplayIdentity() };
		        ex_list.add(new WTException(EPMRESOURCE, EPMResource.NO_NEW_CADNAME, obj));
		    }
		}

		if (ex_list.size() > 0) {
		    throw new WTException(ex_list.toString());
		}

        //check for reserved names here
        EPMOperationWrapper.validateCADName(nameMap);
    }

    /**
     * Collects every EPMDocument version of the masters with access enforcement off, so versions
     * the user cannot read are still included, then checks MODIFY_IDENTITY on all of them with
     * enforcement on.
     */
    private static void checkVersionPermission(WTSet masters) throws WTException {
        // Returns the earlier setting, which the finally block restores whatever happens.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            WTCollection col = new WTArrayList();
            QueryResult qr = VersionControlHelper.service.allVersionsOf(masters, EPMDocument.class);
            while (qr.hasMoreElements()) {
               EPMDocument doc = (EPMDocument)qr.nextElement();
				// Filter out all objects in other sandboxes

				if (!SandboxHelper.isObjectHidden(doc)) {
					col.add(doc);
				}
            }

            // Switched on for the check whatever the caller's setting was.
            SessionServerHelper.manager.setAccessEnforced(true);
            try {
                // check if MODIFY_IDENTITY permission is granted to this user
                // for every version of each EPMDocument to be modified
                AccessControlHelper.manager.checkAccess(col, AccessPermission.MODIFY_IDENTITY);
            } catch (NotAuthorizedException ex) {
                // A NotAuthorizedException becomes a generic message without the object names;
                // other WTExceptions from checkAccess pass through unchanged.
                throw new WTException(EPMRESOURCE, EPMResource.CADNAME_CHANGE_NOT_AUTHORIZED, new Object[] { });
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Finds the checked out iterations of the supplied masters that
     * are not checked out by the current user; a message is added to
     * the returned exceptions collection for each of them. Throws if
     * any are found and doThrow is set.
     */
    private static List<EPMLinkModificationException> checkCheckoutState(WTCollection masters, boolean doThrow) throws WTException {
        // Holds one EPMLinkModificationException per iteration checked out by someone other than
        // the session principal; it is empty when there are none.
        List list = new ArrayList();
        WTSet iterations = findCheckedOutIterations(masters);

        // The session principal is read once and compared with each checked-out iteration.
        WTPrincipal principal = SessionHelper.manager.getPrincipal();
		for( Iterator iter = iterations.persistableIterator(); iter.hasNext(); ) {
            EPMDocument  doc = (EPMDocument)iter.next();

            // check if doc was checked out by this user
            boolean wasCheckedoutByMe = WorkInProgressHelper.isCheckedOut(doc, principal);
            if( !wasCheckedoutByMe ) {
                //no
                Object[] objs = { doc.getDisplayIdentity(), getCheckedOutBy(doc) };
                list.add(new EPMLinkModificationException(EPMRESOURCE, EPMResource.CADNAME_CHANGE_CHECKED_OUT, objs));
            }
        }

        // With doThrow false the list is returned, letting callers log it or add it to a veto
        // list.
        if (list.size() > 0 && doThrow) {
            throw new WTException(new EPMException(list.toString()));
        }
        return list;
	}

    /**
     * Collects possible reasons why the supplied master
     * may not change CAD names (i.e. checkout status, lack of
     * permissions).
     *
     * @return a Vector of exceptions.
     */
    protected static Vector collectChangeCADNameVetos(EPMDocumentMaster part) throws WTException {
        // Each check has its own try block, so one failure does not hide the reasons found by the
        // others.
        Vector vetos = new Vector();

		// The single master is wrapped in a set because the access and checkout helpers take
		// collections.
		WTSet masters = new WTHashSet(1);
		masters.add(part);

        try {
            // check if MODIFY permission is granted to this user for the master
    	    AccessControlHelper.manager.checkAccess(masters, AccessPermission.MODIFY);
        } catch(WTException we) {
            vetos.add(we);
        }

        try {
            // check if MODIFY_IDENTITY permission is granted to this user
            // for every version of each EPMDocument to be modified
            checkVersionPermission(masters);
        } catch (WTException we) {
            vetos.add(we);
        }

        // adds all checkout state vetos to the vetos vector
    	boolean doThrow = false;
        // doThrow false makes the checkout exceptions come back as list entries instead of being
        // thrown.
        vetos.addAll(checkCheckoutState(masters,doThrow));

        // run the application vetos here... no exception thrown
        // but the vetos vector is returned
        try {
            EPMApplicationVeto veto = EPMApplicationVeto.newEPMApplicationVeto();
            // Application vetoes for the "modify.property" operation are caught and kept like the
            // other reasons.
            veto.vetoOperation(part, "modify.property");
        } catch(WTException we) {
            vetos.addElement(we);
        }

        // remove any duplicate exceptions added to the vector
        vetos = filterExceptions(vetos);
        return vetos;
	}

    /**
     * Keeps the first exception for each distinct localized message, preserving order. Example:
     * messages "denied", "denied", "busy" give the first and the third exceptions.
     */
    private static Vector filterExceptions(Vector inVector) {
        Vector outVector = new Vector();
        boolean keepIt = true;

        for(int i = 0; i < inVector.size(); i++) {
            Exception ex = (Exception)inVector.elementAt(i);
            String exKey = ex.getLocalizedMessage();
            keepIt = true;

            for(int y = 0; y < outVector.size(); y++) {
                if(exKey.equals(((Exception)outVector.elementAt(y)).getLocalizedMessage())) {
                    keepIt = false;
                }
            }

            // An exception is kept only when no earlier kept exception has the same message.
            if(keepIt) {
                outVector.addElement(ex);
            }
        }

        return outVector;
    }

    /**
     * Returns the locker's full name for a user, the principal name for other principals, or null
     * when the document has no locker.
     */
    private static String getCheckedOutBy(EPMDocument doc) throws WTException {
		// For a working copy the locker is read from the original copy.
		if( WorkInProgressHelper.isWorkingCopy(doc)) {
			doc = (EPMDocument)WorkInProgressHelper.service.originalCopyOf( doc );
		}
		WTPrincipal principal = LockHelper.getLocker( doc );
		String name = null;

		if (principal != null) {
			name = principal.getName();
			if (principal instanceof WTUser)
				name = ((WTUser)principal).getFullName();
		}
		return name;
	}

    private static void dispatchPreChangeCADNameEvent(WTKeyedMap nameMap) throws WTException {
		// Vetoable: a listener that throws stops the rename, and the transaction in changeCADName
		// rolls back.
		EPMDocumentManagerEvent modEvent = new EPMDocumentManagerEvent("PRE_CHANGE_CAD_NAME", nameMap);

        ManagerServiceFactory facotry = ManagerServiceFactory.getDefault();
        facotry.dispatchVetoableMultiObjectEvent(modEvent, modEvent.getEventKey());
    }

    private static void dispatchPostChangeCADNameEvent(WTSet masters) throws WTException {
		EPMDocumentManagerEvent modEvent = new EPMDocumentManagerEvent("POST_CHANGE_CAD_NAME", masters);
        ManagerServiceFactory facotry = ManagerServiceFactory.getDefault();
        facotry.dispatchVetoableMultiObjectEvent(modEvent, modEvent.getEventKey());
    }

    /**
     * Sets the new name on each master's identification object, gathers property veto exceptions
     * over the whole batch and throws them as one, and only then changes all identities in a
     * single call.
     */
    private static WTSet setCADName(WTKeyedMap nameMap) throws WTException {
        List exceptions = new ArrayList();
        WTKeyedMap identityMap = new WTKeyedHashMap();

        for(Iterator iter = nameMap.wtKeySet().persistableIterator(); iter.hasNext(); ) {
            try {
                EPMDocumentMaster master = (EPMDocumentMaster)iter.next();
                String cadName = (String)nameMap.get(master);
        
                // The identification object is changed first and applied to the master through
                // changeIdentities below.
                EPMDocumentMasterIdentity docMasterIdentity = (EPMDocumentMasterIdentity) master.getIdentificationObject();
                docMasterIdentity.setCADName(cadName);
                identityMap.put(master, docMasterIdentity);
                logger.debug("EPMCADNameHelper.setCADName:  Name in second set " + cadName);
                logger.debug("EPMCADNameHelper.setCADName:  docIdent " + docMasterIdentity.getNumber());
            } catch (WTPropertyVetoException wt) {
                exceptions.add(wt);
            }
        }

        // No identity changes when any name was vetoed.
        if (exceptions.size() > 0) {
            throw new WTException(exceptions.toString());
        }

        // The returned collection is copied into a set for the post-event and the caller.
        WTCollection master_results = IdentityHelper.service.changeIdentities(identityMap);
        return new WTHashSet(master_results);
    }

    /**
     * Rewrites child names of the matched cell dependencies, but only under masters that are
     * renamed themselves or are masters of family table members using or referencing a renamed
     * master. Example: child "BOLT.prt" is split into "BOLT" and ".prt"; "BOLT" has no entry, but
     * its upper-case form "BOLT" maps to "SCREW", giving "SCREW.prt".
     */
    private static void setChildName(WTKeyedMap deps, HashMap newNames, WTKeyedMap nameMap) throws WTException {
        List exceptions = new ArrayList();
        WTSet out = new WTHashSet();

     	try {
         	WTSet masters = deps.wtKeySet();
     	    WTSet fts = nameMap.wtKeySet(); // this holds the renamed masters
         	// Read after setCADName has run, so the navigation starts from the renamed masters.
         	WTSet fide  = getUsedByFTMemberMasters(fts); // this holds the masters of dependent FT members
         	fide.addAll(fts);
         	
         	for(Iterator itor = masters.persistableIterator(); itor.hasNext();) {
         	    EPMDocumentMaster master = (EPMDocumentMaster)itor.next();
         	    // Dependencies were found by name alone; a cell under a master outside this set
         	    // keeps its child name even when the name matches.
         	    if (!fide.contains(master)) { 
         	    	continue;
         	    }
         	    WTSet dependencies = (WTSet)deps.get(master);
         	    for (Iterator iter = dependencies.persistableIterator(); iter.hasNext(); ) {
                    EPMFamilyTableCellDependency fc = (EPMFamilyTableCellDependency)iter.next();
                    String child = fc.getChildName();
                    String suffix = "";
        			// Split at the first dot, the same way checkIfUsedInFTCellDep built the
        			// newNames keys.
        			int extIndx = child.indexOf(".");
        			if (extIndx != -1) {
        				suffix = child.substring(extIndx);
        				child = child.substring(0, extIndx);
        			}
        			// Falls back to the upper-case entry written for non-exact matches; returns null
        			// when neither form has an entry, in which case the stored name becomes "null"
        			// plus the suffix.
        			String newName = (String)newNames.get(child);
        			if (newName == null) {
        				newName = (String)newNames.get(child.toUpperCase());
        			}
                    fc.setChildName(newName + suffix);
                    out.add(fc);
         	    }
         	}
     	} catch(WTPropertyVetoException e) {
     	    exceptions.add(e);
     	}

        if (exceptions.size() > 0) {
            throw new WTException(exceptions.toString());
        }

    	// All rewritten dependencies are saved in one call, reached only when no veto was raised.
    	PersistenceHelper.manager.modify(out);
    }
    /**
     * Finds iterations of the masters whose checkout state is WORKING, with access enforcement off
     * so that checkouts the user cannot read are still found.
     */
    private static WTSet findCheckedOutIterations(WTCollection masters) throws WTException {
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            QuerySpec iterQS = new QuerySpec(EPMDocument.class);
            // Restricts the query to iterations of the given masters, matched by master id.
            iterQS.appendWhere(EPMQueryHelper.buildExpression(EPMDocument.class, "masterReference.key.id", EPMQueryHelper.extractIds(masters)), new int[] {0});
            iterQS.appendAnd();
            iterQS.appendWhere(new SearchCondition( EPMDocument.class,
                                                    "checkoutInfo.state",
                                                    "=",
                                                    WorkInProgressState.WORKING ),
                               new int[] { 0 });

            WTHashSet checkedOut = new WTHashSet();
            // Results are loaded straight into the set, one entry per iteration.
            PersistenceHelper.manager.find( iterQS, checkedOut );
            return checkedOut;

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
	}
    /**
     * Sets each EPMSepFamilyTableMaster found for a renamed master to the full new CAD name,
     * extension included, unlike cell dependency child names; all are saved in one modify call.
     */
    private static WTSet setFamilyTableMasters(WTKeyedMap nameMap) throws WTException {
    	List exceptions = new ArrayList();
        WTKeyedMap fts = getFamilyTableMasters(nameMap.wtKeySet());
        WTSet out = new WTHashSet();
        for(Iterator itor = fts.wtKeySet().iterator(); itor.hasNext();) {
			Object obj = itor.next();
        	// The keys come from the query's master ids and are looked up in nameMap against the
        	// renamed masters.
        	String newName = (String)nameMap.get(obj);
        	// The query was limited to the renamed masters, so every key should have a new name;
        	// otherwise the whole rename aborts here.
        	if(newName == null) {
        		//found an orphaned master in the FT
        		throw new WTException("Internal Error: No new name found for this master, " + obj);
        	}
        	WTSet tables = (WTSet)fts.get(obj);
        	for (Iterator titor = tables.persistableIterator(); titor.hasNext();) {
		        try {
        			EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) titor.next();
        			master.setName(newName);
               		out.add(master);
        		} catch (WTPropertyVetoException e) {
 		            exceptions.add(e);
        		}
        	}
        }

        if (exceptions.size() > 0) {
            throw new WTException(exceptions.toString());
        }
    	// Nothing is saved when any name was vetoed, because the exceptions are thrown first.
    	return (WTSet)(PersistenceHelper.manager.modify(out));
    }
    /**
     * Maps master identifier to the EPMSepFamilyTableMasters reached through EPMContainedIn links
     * from that master's documents to an EPMSepFamilyTable.
     */
    private static WTKeyedMap getFamilyTableMasters(WTCollection masters) throws WTException {
        WTKeyedMap docs = new WTKeyedHashMap();
        // An empty input returns an empty map without querying.
        if(masters.size() == 0) {
        	return docs;
        }
        QuerySpec queryspec = new QuerySpec();
        int idx_fm = queryspec.appendClassList( EPMSepFamilyTableMaster.class, true);
        int idx_ed = queryspec.appendClassList( EPMDocument.class, false);
        int idx_ep = queryspec.appendClassList( EPMContainedIn.class, false);
        int idx_fd = queryspec.appendClassList( EPMSepFamilyTable.class, false);

        queryspec.appendSelect(
            new ClassAttribute(EPMDocument.class, "masterReference.key.id"), new int[]{idx_ed}, false);

        //EPMDocument is containedIn EPMSepFamilyTable
        queryspec.appendWhere(
            new SearchCondition(EPMContainedIn.class, "roleAObjectRef.key.id", EPMDocument.class,"thePersistInfo.theObjectIdentifier.id"), new int[] {idx_ep, idx_ed});
        queryspec.appendAnd();
        queryspec.appendWhere(
            new SearchCondition(EPMContainedIn.class, "roleBObjectRef.key.id", EPMSepFamilyTable.class,"thePersistInfo.theObjectIdentifier.id"), new int[] {idx_ep, idx_fd});
        queryspec.appendAnd();
        queryspec.appendWhere(
                new SearchCondition(EPMSepFamilyTable.class, "masterReference.key.id", EPMSepFamilyTableMaster.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {idx_fd, idx_fm});
        queryspec.appendAnd();
        // Only documents with this familyTableStatus value are joined.
        queryspec.appendWhere(new SearchCondition(EPMDocument.class, "familyTableStatus", "=", 2), new int[] { idx_ed });
        queryspec.appendAnd();
        // Limits the rows to documents of the renamed masters.
        queryspec.appendWhere(EPMQueryHelper.buildExpression(EPMDocument.class, "masterReference.key.id", EPMQueryHelper.extractIds(masters)), new int[] {idx_ed});

        QueryResult qr = PersistenceHelper.manager.find((StatementSpec)queryspec);
        while(qr.hasMoreElements()) {
        	Object[] resultArray = (Object[])qr.nextElement();
        	EPMSepFamilyTableMaster master = (EPMSepFamilyTableMaster) resultArray[0];
        	BigDecimal id = (BigDecimal)resultArray[1];
        	// Same id-only key form as the cell dependency map.
        	ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, id.longValue());
        	WTSet set = (WTSet)docs.get(oid);
        	if(set == null) {
        	    set = new WTHashSet();
        	    docs.put(oid, set);
        	}
        	set.add(master);

		}

    	return docs;
	}
    
    
    
    /**
     * Collects the masters of family table member documents one level up from the given masters,
     * through both used-by and referenced-by navigation; an empty input returns an empty set.
     */
    private static WTSet getUsedByFTMemberMasters(WTCollection masters) throws WTException {
    	long beginTime = System.currentTimeMillis();
    	WTSet out = new WTHashSet();
    	if (masters.isEmpty()) {
    		return out;
    	}
    	
    	QuerySpec qs = new QuerySpec(EPMDocument.class);
    	// The same version condition filters both navigations, applied to both positions of the
    	// spec.
    	qs.appendWhere(VersionControlHelper.getSearchCondition(EPMDocument.class, true), new int[] { 0, 1 });

    	// get #1 level inversely related family table dependent member Masters (the usages)
    	WTKeyedMap docs =  EPMStructureHelper.service.navigateUsedBy(masters, qs, true);
    	getMastersOfFTMembers(docs, out);
    	// The first map is released before the second navigation runs.
    	docs = null;
    	
    	// get inversely related family table member Masters
    	docs =  EPMStructureHelper.service.navigateReferencedBy(masters, qs, true);
    	// Adds to the same output set, so a master found by both navigations appears once.
    	getMastersOfFTMembers(docs, out);
    	if( logger.isDebugEnabled() ) {
    		logger.debug("found EPMDocumentMasters of dependent FTMembers:" + out.size() + ", time=" + (System.currentTimeMillis() - beginTime) + "ms");
    	}
    	return out;
    }

    /**
     * Adds to out the master of every family member among the documents each key maps to; out is
     * changed in place.
     */
    private static void getMastersOfFTMembers(WTKeyedMap docs, WTSet out)  throws WTException {
    	for( Iterator itor = docs.wtKeySet().persistableIterator(); itor.hasNext(); ) {
    		EPMDocumentMaster dmaster = (EPMDocumentMaster) itor.next();
    		WTSet children =  (WTSet)docs.get(dmaster);
    		// determine if one of the children is a family table member, in which case add 'the' child's master to the return set 
    		children =(WTSet)EPMFilters.ONLY_FAMILY_MEMBERS.filter(children);
    		
    		// Keys with no family member are skipped.
    		if(children.isEmpty()) continue;
    		for( Iterator itor2 = children.persistableIterator(); itor2.hasNext(); ) {
    			EPMDocument docMember = (EPMDocument)itor2.next();
    			out.add(docMember.getMaster());
    		}
    	}
    }
}
