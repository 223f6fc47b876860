/*
 * Uploads a family-table document that is itself the top generic, so it reports no generic CAD
 * name and skips the generic-document check. preUpload looks up the cached document and, if found,
 * extracts instances when it is a generic and removes it from its family table when it is an
 * instance, before preprocessing the instances. When the cached document has no family table,
 * setFamilyTableAndGeneric links it to a table from resolveFamilyTable. That table is either a new
 * separate family table in the parent's folder and container, or the best checked-in table for an
 * existing master, checked out into the upload's workspace.
 */
package wt.epm.upload;

import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMFamilyTableMaster;
import wt.epm.familytable.EPMNewFTIterationDataContainer;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.ndi.EPMNDDocument;
import wt.epm.ndi.EPMNDFamilyTable;
import wt.epm.ndi.EPMNDFamilyTableMember;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;

/**
*
* Upload Standalone Generic/Configurable Top
*/

public class EPMUploadTopGeneric extends EPMUploadGeneric {

    /**
     * Passes null for the superclass's last argument; this upload's own ND document is what
     * getNDTopGenericDocument returns as the top generic.
     */
    public EPMUploadTopGeneric(EPMUpload upload, EPMNDFamilyTable ndFamilyTable, 
            EPMNDFamilyTableMember ndFamilyTableMember, EPMNDDocument ndDocument) throws WTException
    {
        super(upload, ndFamilyTable, ndFamilyTableMember, ndDocument, null);
    }


    /**
     * Overridden with no action, so no generic-document validation runs for a top generic.
     */
    protected void checkNDGenericDocument() throws WTException {
        // do nothing
    }


    /**
     * The top generic is the document being uploaded here, not some other document.
     */
    public EPMNDDocument getNDTopGenericDocument() {
        return getNDDocument();
    }

    /**
     * Always null; callers needing a name for the generic side use getNDTopGenericCadName, which
     * returns this document's own CAD name.
     */
    public String getNDGenericCadName() throws WTException {
        return null;
    }

    
    public String getNDTopGenericCadName() throws WTException {
        return getNDCADName();
    }

    
    /**
     * The tracer is shifted in both branches, so the single back() at the end keeps its nesting
     * balanced whether or not a cached document was found.
     */
    public void preUpload() throws WTException {
        CacheDocument cacheDocument = getCachedDocument(true, true);
        if (cacheDocument != null) {
            boolean isInstance = cacheDocument.isInstance();
            boolean isGeneric = cacheDocument.isGeneric();
            if (EPMUpload.tracer != null) {
                EPMUpload.tracer.log("nd=topGeneric, cache=(" +
                (isInstance ? " ins" : "") + (isGeneric ? " gen" : "") + ")").shift();
            }
            // A cached document can be both generic and instance; both steps then run, instances
            // first.
            if (isGeneric) {
                extractInstances(cacheDocument, this);
            }
            if (isInstance) {
                cacheDocument.extractFromFamilyTable();
            }
        }
        else if (EPMUpload.tracer != null) {
            EPMUpload.tracer.shift();
        }
        // Runs even when no cached document exists.
        preUploadInstances();
        if (EPMUpload.tracer != null) {
            EPMUpload.tracer.back();
        }
    }
    

    /**
     * The superclass's post-upload work runs first, then cleanupColumns receives the names of the
     * columns processed during this upload.
     */
    public void postUpload() throws WTException {
        super.postUpload();
        cleanupColumns(getProcessedColumnNames());
    }


    /**
     * Acts only when a cached document exists and has no family table yet; the new contained-in
     * link takes the member's as-stored name, verify status and lock flag, and the member is then
     * flagged as modified.
     */
    protected void setFamilyTableAndGeneric() throws WTException {
        CacheDocument cacheDocument = getCachedDocument();
        if (cacheDocument != null && cacheDocument.getCacheFamilyTable() == null) {
            EPMNDFamilyTable ndFamilyTable = getNDFamilyTable();
            EPMNDFamilyTableMember ndFamilyTableMember = getNDFamilyTableMember();
            cacheDocument.createNewContainedInLink(
            resolveFamilyTable(ndFamilyTable.getName(), cacheDocument),
            ndFamilyTableMember.getAsStoredName(), ndFamilyTableMember.getVerifyStatus(),
            ndFamilyTableMember.isLocked());
            cacheDocument.markFamilyTableMemberAsModified();
        }
    }


    /**
     * With no checked-in master of this name, a new separate master and table are built and
     * cached. With a persistent master, its cached table is reused if present; otherwise the best
     * checked-in table is checked out. Either way the result is cached before returning.
     */
    protected CacheFamilyTable resolveFamilyTable(String tableName,
                    CacheDocument parentDocument) throws WTException {
        Cache cache = getUpload().getCache();
        EPMFamilyTableMaster master = cache.getFamilyTableMasterByName(tableName);
        CacheObject cacheMaster = null;
        CacheFamilyTable cacheTable = null;
        // if checked-in master was not found
        if (master == null) {
            // existing (checked out) family table master was not found
            // we'll have to create one ...
            assert parentDocument != null;
            // parentDocument must be non-null here and also at the checkout step below, where it
            // is dereferenced without a check.
            EPMDocument parentEPM = parentDocument.getDocument();
            master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster(
                    tableName, parentEPM.getAuthoringApplication());
            // The new table goes into the parent's folder, asked of the folder service when the
            // foldering info holds none.
            Folder folder = parentEPM.getFolderingInfo().getFolder();
            // set family table folder the same as parent document folder
            if (folder == null) {
                folder = FolderHelper.service.getFolder((FolderEntry)parentEPM);
            }
            EPMSepFamilyTable table =
                EPMSepFamilyTable.newEPMSepFamilyTable(master, folder);
            try {
                // Master and table share the parent's container; a property veto is rethrown as
                // WTException.
                master.setContainerReference(parentEPM.getContainerReference());
                table.setContainerReference(parentEPM.getContainerReference());
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            // create new cache checked-out object
            cacheTable = new Cache.CacheFamilyTable(cache, table);
        }
        else {
            // param checked-in master existed
            // try to find cache object based on checked-in family table master
            // if param checked-out and checked-in masters are the same ...
            cacheMaster = cache.getCacheObjectByPersistable(master);
        }
        // we may need to resolve masters, we have never seen
        if (cacheMaster == null) {
            // A brand-new master always lands here, since cacheMaster stays null on that path; a
            // persistent master not yet in the cache is added as well.
            cache.cacheObject(new CacheObject(cache, master));
        }
        // if persistent family table master was not found before,
        // find one now, against (a possibly new) checked-in table master
    	if(PersistenceHelper.isPersistent(master)){
            // Reached only for a persistent master, so a freshly created master keeps the table
            // built above and skips the checkout.
            cacheTable =
                cache.getCacheFamilyTableByMasterObjectIdentifier(
                        master.getPersistInfo().getObjectIdentifier());
    	}
        // No cached table for an existing master, so one is picked and checked out; finding none
        // is an error.
        if (cacheTable == null) {
            EPMFamilyTable checkedInTable = getBestFTToCheckout(master,parentDocument.getDocument());
            if(checkedInTable == null)
               throw new WTException( "Internal error: No Family Tables available for checkout");
            
            checkedInTable = nakedFTCheckout(checkedInTable);
            cacheTable = new Cache.CacheFamilyTable(cache, checkedInTable);
        }
        else {
            // Reusing a cached table clears any deletion mark so it is not discarded.
            cacheTable.setMarkedForDeletion(false);
        }
        cache.cacheObject(cacheTable);
        return cacheTable;
    }

    /**
     * Empty override: no family-table cell values are processed for a top generic.
     */
    protected void processFamilyTableCellValues() throws WTException{
    }
    
    
    /**
     * Returns null when the lookup yields no pairs, and the caller turns that into an exception.
     */
    private EPMFamilyTable getBestFTToCheckout(EPMFamilyTableMaster master,EPMDocument currEpm) throws WTException {
    	EPMFamilyTable bestFt = null;
    	WTValuedMap childMap = EPMFamilyTableHelper.getLatestFTFsGenericPairsFromClosestContainerScope(master,currEpm.getContainerReference());
    	
    	Iterator iter;
		// Keys are family tables and values their generics; filtering keeps one table per generic,
		// the one with the highest object id. Example: generic G paired with tables of id 101 and
		// 205 keeps 205.
		if(childMap != null && !childMap.isEmpty() ){
			WTValuedMap filteredMap = new WTValuedHashMap();
			for (Iterator iter1 =  childMap.entrySet().iterator(); iter1.hasNext();) {
				WTValuedMap.WTValuedEntry valuedEnt = (WTValuedMap.WTValuedEntry) iter1.next();
				WTReference parentRef = valuedEnt.getValueAsReference();
				WTReference childRef = valuedEnt.getKeyAsReference();
				WTReference filteredRef = filteredMap.getReference(parentRef);
				if(filteredRef != null){
					ObjectIdentifier filteredChldOId = (ObjectIdentifier)filteredRef.getKey();
					long filteredChldVerID = filteredChldOId.getId();
					ObjectIdentifier currChldOId = (ObjectIdentifier) childRef.getKey();
					long currChldVerID = currChldOId.getId();
					// A later pair for the same generic replaces the kept one only when its id is
					// strictly larger, so on equal ids the first seen stays.
					if( currChldVerID > filteredChldVerID){
						filteredMap.put(parentRef, childRef);
					}
				}else{
					filteredMap.put(parentRef, childRef);
				}
				
			}
			// Walks the current document and then each predecessor, returning the filtered table
			// of the first one that is a generic in the map; the walk stops when predecessorOf
			// returns null.
			EPMDocument  p = currEpm;
			//Check for predecessor and if one exist check against parent and return the corresponding FT.
			while(p!=null){
				if(filteredMap.containsKey(p)){
					return (EPMFamilyTable)filteredMap.getPersistable(p);
				}
				p = (EPMDocument) VersionControlHelper.service.predecessorOf(p);
			}
			
			// No version in the chain matched, so the first key of the unfiltered map, in its
			// iteration order, is used.
			iter = childMap.wtKeySet().persistableIterator();
			bestFt =(EPMFamilyTable) iter.next();
		}
    	
    	return bestFt;
    }
    
    /**
     * Returns the working copy of the given table, or null if the checkout yields no links; with
     * one input table at most one link is expected.
     */
    private EPMFamilyTable nakedFTCheckout(EPMFamilyTable eFDWC) throws WTException {
    	EPMFamilyTable ft = null;
    	WTCollection checkinObjects = new WTArrayList();
    	checkinObjects.add(eFDWC);
		EPMWorkspace familyTableWorkspace = getUpload().getCache().getWorkspace();
    	// The container is built in checkout mode for the upload's workspace, with naked copy mode
    	// switched on before it is published.
    	EPMNewFTIterationDataContainer ftItrDataContainer = new EPMNewFTIterationDataContainer(familyTableWorkspace, checkinObjects.persistableCollection(),null,EPMNewFTIterationDataContainer.MODE_CHECKOUT);
  	
    	ftItrDataContainer.setNakedFTCopyMode(true);
    	
    	// Containers are kept on a stack in the method context under this class key, so code
    	// running during the checkout can reach the current one; a missing stack is created and
    	// stored back.
    	Stack ftItrDataContainerStack = (Stack)MethodContext.getContext().get(EPMNewFTIterationDataContainer.class);
        if(ftItrDataContainerStack == null)
        {
            ftItrDataContainerStack = new Stack();
        } 
        ftItrDataContainerStack.push(ftItrDataContainer);
        MethodContext.getContext().put(EPMNewFTIterationDataContainer.class, ftItrDataContainerStack);
    	
        try{
        	WTCollection linkGeneral = CollectionsHelper.EMPTY_COLLECTION;
        	// Checks out into the workspace folder; each result is a checkout link whose working
        	// copy is the new table.
        	checkinObjects = WorkInProgressHelper.service.checkout(checkinObjects,familyTableWorkspace.getFolder(),"");
        	for (Iterator wtvCI = checkinObjects.persistableIterator(); wtvCI.hasNext();) {
				 CheckoutLink checkoutLink = (CheckoutLink)wtvCI.next();
				 Persistable p = checkoutLink.getWorkingCopy();
				 ft = (EPMFamilyTable)p;
			}
        }catch(WTPropertyVetoException e){
        	throw new WTException(e);
        }finally{
            // Removes this container even when the checkout throws, so the shared stack does not
            // keep it for later calls.
            ftItrDataContainerStack.remove(ftItrDataContainer);
        }
            
        return ft;
	}

}
