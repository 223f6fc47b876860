/*
 * Implements the server-side folder work for folder entries. It creates membership links for
 * copied entries, moves entries between folders, moves revised iterations into the folders of
 * their originals, and resolves cabinets, parent folders, membership links, paths and folder
 * contents in bulk. A move runs through FolderChange. It locks and checks the targets, adds the
 * descendants of moved folders, dispatches vetoable pre and post events, and passes the changes to
 * FolderPropertyApplier, which updates domain, ownership, identity and links. Folder timestamp
 * updates are collected per transaction in a map shared by putFolderInTimestampUpdateTrxMap and
 * updateTimestampsOfFolders, and a commit listener writes them. The lookups either query the
 * database directly or read the folder cache, and they check access only when a permission is
 * passed.
 */
package wt.folder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.MarkForDeleteAccessController;
import wt.feedback.StatusFeedback;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.introspection.ClassInfo;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.PersistenceCloner;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompoundQuerySpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Holds only static methods and nested helper classes and is package-private, so it is reached
 * only from within wt.folder.
 */
final class FolderLogic {
    /**
     * Bundle name used for every FolderException, WTRuntimeException and StatusFeedback message
     * built here from a key.
     */
    private final static String RESOURCE = "wt.folder.folderResource";
    private final static String CLASSNAME = FolderLogic.class.getName();
    /**
     * DEBUG is read once at class load. LOG is null whenever DEBUG is false, so every LOG call
     * below tests DEBUG first.
     */
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = DEBUG
            ? DebugProperties.getWriter(CLASSNAME) : null;

    /**
     * Path separator used in all folder paths.
     */
    private final static String FOLDER_SEPARATOR_STRING = String.valueOf('/');
    /**
     * Attribute paths of the SharedContainerMap target folder reference; the shared-content
     * queries select and filter on them.
     */
    private final static String TARGET_FOLDER_ID = "targetFolderRef.key.id";
    private final static String TARGET_FOLDER_CLASSNAME = "targetFolderRef.key.classname";
    /**
     * Join columns that tie a SharedContainerMap to the shared object's id or to the shared
     * version's branch.
     */
    private final static String SHARED_OBJECT = "sharedObjectRef.key.id";
    private final static String SHARED_VERSION = "sharedVersionRef.key.branchId";
    /**
     * Branch attribute on the iterated entry, matched against SHARED_VERSION in the version-based
     * sharing query.
     */
    private final static String BRANCH_ID = "iterationInfo.branchId";
    private final static String CABINET_ID = "folderingInfo.cabinet.key.id";

    /**
     * Iterated folder entry sub class cache
     */
    private final static Map ITERATED_FOLDER_ENTRY_CACHE = Collections.synchronizedMap(new HashMap());

    /**
     * LOCK_NO_ACCESS refreshes with a lock and with access checks disabled;
     * FolderChange.changeFolder uses it to lock targets and destinations. LINK_ONLY_NO_ACCESS
     * disables access and sets a link action value.
     */
    private final static RefreshSpec LOCK_NO_ACCESS;
    private final static RefreshSpec LINK_ONLY_NO_ACCESS;

    static {
        // RefreshSpec setters declare a checked exception, so a failure here is rethrown as
        // ExceptionInInitializerError and the class fails to load instead of running with half-set
        // specs.
        try {
            LOCK_NO_ACCESS = new RefreshSpec();
            LOCK_NO_ACCESS.setDisableAccess(true);
            LOCK_NO_ACCESS.setLock(true);
            LINK_ONLY_NO_ACCESS = new RefreshSpec();
            LINK_ONLY_NO_ACCESS.setDisableAccess(true);
            LINK_ONLY_NO_ACCESS.setLinkAction(512);
            // FEEDBACK is assigned here, before its declaration further down; Java allows
            // assignment by simple name in an initializer, and the declaration has no initializer
            // of its own. The property defaults to false.
            FEEDBACK = WTProperties.getLocalProperties().getProperty("wt.folder.sendFeedBack", false);
        } catch (Exception shouldntNeedToCatch) {
            throw new ExceptionInInitializerError(shouldntNeedToCatch);
        }
    }

    /**
     * When true, FolderChange sends a start and a stop StatusFeedback around each folder change.
     */
    private static final boolean FEEDBACK;

    /**
     * Folder timestamps are queued only when this is true. Cabinets are queued only if
     * UPDATE_CABINET_TIMESTAMPS is also true, while subfolders are queued whenever this flag alone
     * is set.
     */
    private static final boolean UPDATE_FOLDER_TIMESTAMPS =
            StandardFolderService.UPDATE_FOLDER_TIMESTAMPS;

    private static final boolean UPDATE_CABINET_TIMESTAMPS =
            StandardFolderService.UPDATE_CABINET_TIMESTAMPS;
    
    /**
     * Localized message that marks secured information in folder paths.
     */
    private static final String SECURED_INFORMATION;
    
    /**
     * Constant label for identifying a transaction map keeping track of the folders 
     * whose timestamps have to be updated
     */
    private static final String TIMESTAMP_UPDATES;
    
    /**
     * Constant label for identifying a transaction map keeping track of the folders 
     * to which a listener is already added for timestamp update.
     */
    private static final String ALLOCATED_TIMESTAMP_UPDATES;      
    
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    static {
    	// Both keys address WTSet values in the transaction's shared or global map, which
    	// putFolderInTimestampUpdateTrxMap and updateTimestampsOfFolders read and write.
    	TIMESTAMP_UPDATES = "TIMESTAMP_UPDATES";
    	ALLOCATED_TIMESTAMP_UPDATES = "ALLOCATED_TIMESTAMP_UPDATES";    	
    	// getCabinetBasedToPathMapSecure drops every path that contains this localized text.
    	SECURED_INFORMATION = WTMessage.getLocalizedMessage(
                "wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
    }
    
    /**
     * Creates folder membership links between a collection of <code>FolderEntry</code> objects
     * and the <code>Folder</code> objects into which they are being copied.
     * 
     * @param folderEntriesToFolders this value parameter is a collection of mappings
     * from <code>FolderEntry</code> objects to the <code>Folder</code> objects into
     * which they are being copied
     * 
     * @return a value collection of mappings between <code>FolderEntry</code>
     * objects and <code>FolderMembership</code> links
     * 
     * @throws WTException indicates an unrecoverable failure during the operation
     */
    static WTValuedMap createMemberships(WTValuedMap folderEntriesToFolders)
            throws WTException {
        // The keys are the entries being copied. They are inflated so that the instanceof tests
        // and getObject calls below work on loaded objects.
        WTSet targets = folderEntriesToFolders.wtKeySet();
        targets.inflate();
        // Predecessors are looked up only for the iterated targets. A target found among the keys
        // of that map marks the batch as one that needs the existing-link query.
        WTSet iterateds = VersionControlHelper.getPredecessors(
                targets.subCollection(IteratedFoldered.class), false).wtKeySet();
        // Sized for every target, but only the first length slots are filled, and only by the
        // iterated targets in the loop below.
        long[] branchIds = new long[targets.size()];

        int length = 0;
        Collection branchesWithLinks = null;

        // Only query for existing branch links when old iterations or
        // predecessors of other targets are being copied.
        boolean simpleIncomingTest = false;
        
        // Records the branch of every iterated target, working copies included, and sets
        // simpleIncomingTest if any non-working-copy target is a predecessor or an older
        // iteration.
        for (Iterator iter = targets.persistableIterator(IteratedFoldered.class, true);
        iter.hasNext();) {
            IteratedFoldered target = (IteratedFoldered) iter.next();
            long branchId = VersionControlHelper.getBranchIdentifier(target);
            
            // Working copies are not considered for the link check
            boolean isWorkingCopy = false;
        	if( target instanceof Workable) {
        		isWorkingCopy = WorkInProgressHelper.isWorkingCopy((Workable) target); 
        	}
        	        	
            branchIds[length++] = branchId;
            // Example: a target that is not a working copy and has isLatestIteration false sets
            // the flag, so the branch query below runs for the whole batch.
            if (!isWorkingCopy && (iterateds.contains(target) || !target.isLatestIteration())) {
                simpleIncomingTest = true;
            }
        }

        // Selects only the branch id column of IteratedFolderMemberLink rows whose role-B branch
        // is one of the collected ids. Each row is an Object[] whose first element is a Number.
        if (simpleIncomingTest && length != 0) {
            if (logger.isTraceEnabled())
                logger.trace("===>  FolderLogic.createMemberships running query for objects already having links  <===");
            QuerySpec hasLinksQuery = new QuerySpec();
            int i0 = hasLinksQuery.appendClassList(IteratedFolderMemberLink.class, false);
            hasLinksQuery.appendSelect(new ClassAttribute(IteratedFolderMemberLink.class,
                    "roleBObjectRef.key.branchId"), new int[]{i0}, false);
            hasLinksQuery.appendWhere(
                    new SearchCondition(IteratedFolderMemberLink.class,
                    "roleBObjectRef.key.branchId", branchIds), new int[]{i0});
            QueryResult hasLinks = PersistenceServerHelper.manager.query(hasLinksQuery);
            // branchesWithLinks stays null when no query ran, so the contains test in the next
            // loop is skipped and every iterated target with a positive branch id gets a new link.
            branchesWithLinks = new HashSet(hasLinks.size());
            while (hasLinks.hasMoreElements()) {
                long branchIdWithLink = ((Number) ((Object[]) hasLinks.nextElement())[0]).longValue();
                branchesWithLinks.add(branchIdWithLink);
            }
        } else {
            if (logger.isTraceEnabled())
                logger.trace("===>  FolderLogic.createMemberships !!! NOT !!! running query for objects already having links  <===");
        }

        // The result uses the key mask of the targets, so its keys match the references in
        // folderEntriesToFolders.
        WTValuedMap memberships = new WTValuedHashMap(
                WTValuedHashMap.getInitialCapacity(folderEntriesToFolders.size()),
                targets.getKeyMask(), 1);

        // Builds one unsaved link per Foldered target. IteratedFoldered is tested first, then
        // SubFolder, and every other Foldered gets a plain FolderMemberLink.
        for (Iterator iter = targets.referenceIterator(Foldered.class, true);
        iter.hasNext();) {
            WTReference targetReference = (WTReference) iter.next();
            Foldered target = (Foldered) targetReference.getObject();
            Folder destinationFolder =
                    (Folder) folderEntriesToFolders.getPersistable(targetReference);
            // Every Foldered target must have a destination; a missing one stops the whole call
            // before anything is stored.
            if (destinationFolder == null) {
                throw new NullPointerException("Could not find destination folder for entry: "
                        + IdentityFactory.getDisplayIdentity(targetReference));
            }

            // Record the destination folder for the timestamp update
            if (UPDATE_FOLDER_TIMESTAMPS) {
            	if(UPDATE_CABINET_TIMESTAMPS || destinationFolder instanceof SubFolder) {
            		putFolderInTimestampUpdateTrxMap(destinationFolder);
            	}
            }

            if (target instanceof IteratedFoldered) {
                // Skip the object that is currently being restored
                if (MethodContext.getContext().get("ixb_restore_context_key") == target) {
                    if (DEBUG && DebugProperties.isReport(FolderLogic.class))
                        LOG.report("Skipping restored object: " + target);
                    continue;
                }
                long branchId = VersionControlHelper.getBranchIdentifier((IteratedFoldered) target);
                // An iterated target without a positive branch id gets no link and no result
                // entry.
                if (branchId <= 0) {
                    continue;
                }
                if (branchesWithLinks != null && branchesWithLinks.contains(branchId)) {
                    if (DEBUG && DebugProperties.isReport(FolderLogic.class))
                        LOG.report("Membership link already exists for the branch of this iteration, so not creating membership link. Iteration: " +
                                IdentityFactory.getDisplayIdentity(target));

                    // The branch already has a membership link, so no new one is created
                    continue;
                }
                memberships.put(targetReference,
                        IteratedFolderMemberLink.newIteratedFolderMemberLink(
                        destinationFolder, (IteratedFoldered) target));
            } else if (target instanceof SubFolder) {
                memberships.put(targetReference, SubFolderLink.newSubFolderLink(
                        destinationFolder, (SubFolder) target));
            } else { // instanceof Foldered
                memberships.put(targetReference,
                        FolderMemberLink.newFolderMemberLink(destinationFolder, target));
            }
        }

        // The links are stored and the timestamp listener is registered in one transaction. trx is
        // nulled only after commit, so any exception leaves it non-null and the finally block
        // rolls back.
        Transaction trx = null;
        try {
            trx = new Transaction();
            trx.start();
            PersistenceHelper.manager.store(memberships.wtValues());
            
            // The timestamps are stored in the same transaction
            updateTimestampsOfFolders("FolderLogic.createMemberships");
            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        // Shortcut and CabinetMember targets are added after the store with null values, so
        // callers find these keys without a link.
        for (Iterator iter = targets.referenceIterator(Shortcut.class, true);
             iter.hasNext();) {
            memberships.put((WTReference) iter.next(), null);
        }

        for (Iterator iter = targets.referenceIterator(CabinetMember.class, true);
             iter.hasNext();) {
            memberships.put((WTReference) iter.next(), null);
        }

        return memberships;
    }

    /**
     * This method keeps all actions of updating the timestamps of folders in a temporary map
     * in order to be externalized by the TRX finish
     * 
     * @param destinationFolder to be added to the to be updated map
     * 
     * @throws WTException for any errors
     */
    protected static synchronized void putFolderInTimestampUpdateTrxMap(Folder destinationFolder) throws WTException {
        // A null folder is ignored.
        if (destinationFolder != null) {
            // The same map choice is made in updateTimestampsOfFolders, so for a shared
            // transaction both methods see the shared map and otherwise both see the global map.
            final Transaction currentTrx = Transaction.getCurrentTransaction();
            final Map trxMap = currentTrx != null && currentTrx.isShared() ?
                                       Transaction.getSharedMap() : Transaction.getGlobalMap();

            // The to-update set is created on first use. The allocated set is only read here; only
            // updateTimestampsOfFolders creates it.
            WTSet foldersToUpdate = (WTSet) trxMap.get(TIMESTAMP_UPDATES);
            final WTSet alreadyAllocatedFolders = (WTSet) trxMap.get(ALLOCATED_TIMESTAMP_UPDATES);
            if(foldersToUpdate == null) {
            	foldersToUpdate = new WTHashSet();
            	trxMap.put(TIMESTAMP_UPDATES, foldersToUpdate);
            }
            // Only add if a listener isn't added to handle the timestamp update
            if(alreadyAllocatedFolders == null || !alreadyAllocatedFolders.contains(destinationFolder)) {
            	foldersToUpdate.add(destinationFolder);
            }
        }
    }

    /**
     * This method first moves all <code>Folder</code> objects to be upated from the 
     * transaction map (holding the folders to be updated) to a allocation map and finally
     * adds a listener.
     * 
     * @param argErrorInfo caller description passed to the listener
     *  
     * @throws WTException
     */
    @SuppressWarnings("unchecked")
	protected static synchronized void updateTimestampsOfFolders(String argErrorInfo) throws WTException {
    	final Transaction currentTrx = Transaction.getCurrentTransaction();
        final Map trxMap = currentTrx != null && currentTrx.isShared() ?
                                   Transaction.getSharedMap() : Transaction.getGlobalMap();

        // Nothing is registered when no folder has been queued in this transaction map.
        final WTSet foldersToUpdate = (WTSet) trxMap.get(TIMESTAMP_UPDATES);
        
        if(foldersToUpdate == null || foldersToUpdate.isEmpty()) {
        	return;        	
        }
        
        // Get or create an allocation map
        WTSet alreadyAllocatedFolders = (WTSet) trxMap.get(ALLOCATED_TIMESTAMP_UPDATES);
        if(alreadyAllocatedFolders == null) {
        	alreadyAllocatedFolders = new WTHashSet();
        	trxMap.put(ALLOCATED_TIMESTAMP_UPDATES, alreadyAllocatedFolders);
        }
        // Ensure that we are only allocating listeners for those folders for which we have not yet 
        // allocated a listener
        foldersToUpdate.removeAll(alreadyAllocatedFolders);

        // Finally add a listener for those folders for which the timestamps need to be updated
        if(!foldersToUpdate.isEmpty()) {
        	// Folders are marked as allocated before the listener is added, and the listener gets
        	// its own copy because foldersToUpdate stays in the map and keeps changing.
        	alreadyAllocatedFolders.addAll(foldersToUpdate);
        	addTransactionListenerForTimestampUpdate(new WTHashSet(foldersToUpdate), argErrorInfo);
        }    	
    }
    
    /**
     * Adds a transaction listener that updates the given folders when the transaction finishes.
     */
    private static void addTransactionListenerForTimestampUpdate(final WTCollection foldersToUpdate, final String errorInfo) throws WTException {
        // The trace entry and exit are written only when the class debug switch and tracing are
        // both on.
        if (DEBUG && DebugProperties.isTrace(FolderLogic.class)) {
            LOG.enter(CLASSNAME, "addTransactionListenerForTimestampUpdate", new Object[]{foldersToUpdate, errorInfo});
        }
        
        // Only finishTransaction does work; the commit, rollback and before-completion callbacks
        // are empty.
        Transaction.addTransactionListener(new TransactionCommitListener() {
            public void finishTransaction() throws WTException {
                // Create new List to keep the Folder elements in order to then sort them by their oid.
                ArrayList list = new ArrayList(foldersToUpdate.persistableCollection());
                sortFoldersByOid(list);
                
                // Prepare the update of the Folder by setting up a refresh spec.
                final RefreshSpec refreshSpec = new RefreshSpec();
                try {
                    refreshSpec.setDisableAccess(true);
                    refreshSpec.setLock(true);
                    refreshSpec.setDeleteAction(1);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                
                // Refresh the folders with lock and without access control
                final WTSet result = (WTSet) CollectionsHelper.manager.refresh(new WTHashSet(list), refreshSpec);
                // Update persist info of refreshed result
                if (!result.isEmpty()) {
                    PersistenceServerHelper.manager.update(result, true);
                }            	
            }
            
            public void beforeCompletion() throws WTException {}

            public void notifyCommit() {}

            public void notifyRollback() {}
        });
        
        if (DEBUG && DebugProperties.isTrace(FolderLogic.class)) {
            LOG.exit(CLASSNAME, "addTransactionListenerForTimestampUpdate");
        }
    }
    
    /**
     * This method sorts the <code>Folder</code> objects by their OIDs.
     * 
     * @param folderList the list of folder objects to sort
     * 
     * @throws WTException for problems occurred during sorting 
     */
    private static void sortFoldersByOid(final java.util.List folderList) throws WTException {
    	// Sort by OID so that the folders are always accessed in the same order
    	Collections.sort(folderList,  new Comparator(){
            // Orders by the numeric id of each folder's object identifier. Example: ids 7 and 12
            // compare as -1, so the folder with id 7 is refreshed first.
            public int compare(Object o1, Object o2) {
                long oid1 = getOidId(o1).longValue();
                long oid2 = getOidId(o2).longValue();
                return oid1 < oid2 ? -1 : (oid1 == oid2 ? 0 : 1);
            }
             
            public boolean equals(Object obj) {
                return getOidId(this).longValue() == getOidId(obj).longValue(); 
            }        
        });    	
    }

    /**
     * Determines the OID from the provided <code>Persistable</code> or <code>ObjectIdentifier</code>
     * or <code>ObjectReference</code> object.
     */
    private static Long getOidId(Object value) {
    	// A null value yields 0. A Persistable, an ObjectIdentifier and an ObjectReference each
    	// give the id of their identifier, and any other type throws WTRuntimeException naming its
    	// class.
    	if (value == null) {
    	    return 0l;
    	} else if (value instanceof Persistable) {
    	    return PersistenceHelper.getObjectIdentifier((Persistable) value).getId();	
    	} else if (value instanceof ObjectIdentifier) {
            return ((ObjectIdentifier) value).getId();
        } else if (value instanceof ObjectReference) {
            // The reference key is cast to ObjectIdentifier, so an ObjectReference whose key is
            // another kind of QueryKey fails with a ClassCastException.
            return ((ObjectIdentifier) ((ObjectReference) value).getKey()).getId();	
        } else {
        	throw new WTRuntimeException("Class not handled: " + value.getClass().getName());
        }
    }
    
    static WTSet changeFolders(WTValuedMap folderEntriesToTargets,
                               StandardFolderService service)
            throws WTException {
        // MODIFY is checked on the destination folders (the map values) before anything is locked.
        // The source folders are checked later in prepareTopLevelTargets.
        AccessControlHelper.manager.checkAccess(folderEntriesToTargets.wtValues(),
                AccessPermission.MODIFY);
        // Returns a modifiable set of the entries passed in. A FolderException is thrown if any
        // target or descendant fails validation.
        return new FolderChange(folderEntriesToTargets, service).changeFolder();
    }

    /**
     * Carries the state of one move across changeFolder's steps. The fields are filled during the
     * prepare steps, frozen by freezeCollections, and then read by the events and appliers.
     */
    private static final class FolderChange {
        StandardFolderService service;
        /**
         * The caller's keys. Entries found already in their destination stay in this set and are
         * returned even though they are not moved.
         */
        WTSet topLevelTargets;
        /**
         * Maps each target to its new folder. It grows with every descendant of a moved folder,
         * which is mapped to its current folder, and loses top-level targets that are already in
         * place.
         */
        WTValuedMap targetsToDestinations;
        /**
         * Maps each moving entry to the folder it leaves; the change events carry it.
         */
        WTValuedMap targetsToSources;
        WTValuedMap targetsToMemberships;
        /**
         * Both inverse maps hold a WTSet of entries per folder, filled by addTarget.
         */
        WTKeyedMap destinationsToTargets;
        WTKeyedMap sourcesToTargets;
        /**
         * Folder targets in the order they were added: top-level targets first, then each deeper
         * level of the recursion. A parent folder therefore always precedes its descendants, which
         * FolderPropertyApplier.add relies on.
         */
        WTList orderedFolders;
        /**
         * Stays null until the first validation problem, and the validation problems are thrown
         * together after all targets are prepared.
         */
        List exceptionMessages;

        FolderChange(WTValuedMap folderEntriesToTargets,
                     StandardFolderService service) {
            this.service = service;

            this.topLevelTargets = folderEntriesToTargets.wtKeySet();
            this.targetsToDestinations =
                    new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(folderEntriesToTargets.size()));
            // The copy is a separate map, so the removals made in prepareTopLevelTargets leave the
            // caller's map untouched.
            this.targetsToDestinations.connectAll(folderEntriesToTargets);

            this.destinationsToTargets = new WTKeyedHashMap();
            this.sourcesToTargets = new WTKeyedHashMap();
        }

        WTSet changeFolder()
                throws WTException {
            Transaction trx = new Transaction();

            try {
                trx.start();

                // Refresh and lock the targets and destinations without access checking
                CollectionsHelper.manager.refresh(targetsToDestinations, LOCK_NO_ACCESS);

                prepareTopLevelTargets();

                // Access checking may be bypassed for the target folders on request
                boolean enforce = SessionServerHelper.manager.isAccessEnforced();
                if (MethodContext.getContext().get(FolderHelper.BYPASS_TARGET_FOLDER_ACCESS_CHECK) != null) {
                    enforce = SessionServerHelper.manager.setAccessEnforced(false);
                }

                try {
                    // Add all child objects, if necessary
                    prepareChildTargets();

                    // One problem is thrown as its own message. Several are wrapped in one
                    // FolderException with key 59 and the messages as parameters.
                    if (exceptionMessages != null) {
                        if (exceptionMessages.size() == 1) {
                            throw new FolderException((WTMessage) exceptionMessages.get(0));
                        } else {
                            throw new FolderException(RESOURCE, "59",
                                    null, exceptionMessages.toArray());
                        }
                    }

                    // Freezing happens after every target is added and before any event, so
                    // listeners get read-only views of the final maps.
                    freezeCollections();

                    if (orderedFolders != null) {
                        // Other code in this transaction can look up the folders being moved under
                        // FOLDER_CHANGE_KEY.
                        Map localMap = trx.getLocalMap();
                        localMap.put(StandardFolderService.FOLDER_CHANGE_KEY,
                                new WTHashSet(orderedFolders));
                    }

                    if (FEEDBACK) {
                        sendStartFeedback();
                    }

                    // Both events are vetoable; a veto throws, skips the remaining steps and rolls
                    // back the transaction. The pre event fires before any entry is changed, the
                    // post event after all of them.
                    dispatch("PRE_CHANGE_FOLDER");

                    changeTargets();

                    dispatch("POST_CHANGE_FOLDER");

                    if (FEEDBACK) {
                        sendStopFeedback();
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(enforce);
                }

                trx.commit();
                trx = null;
            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }

            // topLevelTargets itself is unchanged by the move, and the caller gets a new
            // modifiable set with the same key mask.
            WTSet unfrozenTopLevelTargets = new WTHashSet(
                    WTHashSet.getInitialCapacity(topLevelTargets.size()), topLevelTargets.getKeyMask());

            // Return a modifiable copy of the top-level targets
            unfrozenTopLevelTargets.connectAll(topLevelTargets);
            return unfrozenTopLevelTargets;
        }

        void sendStartFeedback()
                throws WTException {
            // The first parameter lists the display identities of all targets, descendants
            // included; the second lists those of their destinations.
            Object[] messageData = {
                    IdentityFactory.getDisplayIdentities(targetsToDestinations.wtKeySet()),
                    IdentityFactory.getDisplayIdentities(targetsToDestinations.wtValues())
            };
            MethodContext.getContext().sendFeedback(
                    new StatusFeedback(RESOURCE, "33", messageData));
        }

        void sendStopFeedback()
                throws WTException {
            Object[] messageData = {
                    IdentityFactory.getDisplayIdentities(targetsToDestinations.wtKeySet())
            };
            MethodContext.getContext().sendFeedback(
                    new StatusFeedback(RESOURCE, "34", messageData));
        }

        void prepareTopLevelTargets()
                throws WTException {
            // Fetches the current membership link of every top-level target, with the folder side
            // loaded. Missing or duplicate links throw inside getEntryToMembershipMap.
            targetsToMemberships = getEntryToMembershipMap(targetsToDestinations.wtKeySet(),
                    true, null);
            // Maps each target to its current folder for the change events
            targetsToSources = new WTValuedHashMap(
                    WTValuedHashMap.getInitialCapacity(targetsToMemberships.size()));

            // The first matching rule decides each target. Example: a SubFolder moved into itself
            // gets message 35 and is left out of every map, while a target whose destination
            // equals its source is dropped from the move without an error.
            for (Iterator iter = targetsToMemberships.entrySet().iterator(); iter.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                FolderEntry target = (FolderEntry) entry.getKeyAsPersistable();
                Folder sourceFolder = ((FolderMembership)
                        entry.getValueAsPersistable()).getFolder();
                Folder destinationFolder = (Folder) targetsToDestinations.getPersistable(target);

                if (destinationFolder.getCabinetReference().isPersonalCabinet() &&
                        !target.getCabinetReference().isPersonalCabinet()) {

                    // Only objects in personal cabinets may be moved to a folder
                    // in a personal cabinet.
                    addExceptionMessage(RESOURCE, "44",
                            new Object[]{IdentityFactory.getDisplayIdentity(target)});
                } else if (target instanceof Workable &&
                        WorkInProgressHelper.isCheckedOut((Workable) target)) {
                    // The object is checked out.
                    addExceptionMessage(RESOURCE, "58",
                            new Object[]{IdentityFactory.getDisplayIdentity(target)});
                } else if (target instanceof SubFolder && PersistenceHelper.isEquivalent(target, destinationFolder)) {
                    // SubFolders cannot be moved to themselves.
                    addExceptionMessage(RESOURCE, "35",
                            new Object[]{IdentityFactory.getDisplayIdentity(target)});
                } else if (PersistenceHelper.isEquivalent(destinationFolder, sourceFolder)) {
                    // The target is already in the same folder so we don't have to worry
                    // about this target for linking.
                    targetsToDestinations.remove(target);
                    // Removes the entry through the iterator, so the iteration continues safely
                    // and the membership is dropped with it.
                    iter.remove();
                } else {
                    // The target reference is taken from targetsToDestinations so that all maps
                    // share one reference per entry.
                    targetsToSources.connect(target, sourceFolder, targetsToDestinations);

                    addTarget(target, destinationFolder, sourceFolder);
                }
            }

            // MODIFY is required on every folder an entry leaves; any denial throws and aborts the
            // move.
            AccessControlHelper.manager.checkAccess(targetsToSources.wtValues(), AccessPermission.MODIFY);
        }

        void prepareChildTargets()
                throws WTException {
            // Recursive call handles all levels of the hierarchy
            if (targetsToDestinations.wtKeySet().containsInstance(Folder.class)) {
                WTSet childFolders = (WTSet) targetsToDestinations.wtKeySet().subCollection(Folder.class);
                for (Iterator iter = childFolders.persistableIterator(); iter.hasNext();) {
                    Folder target = (Folder) iter.next();
                    if (destinationsToTargets.containsKey(target)) {
                        // A folder being moved is also a destination
                        addExceptionMessage(RESOURCE, "60",
                                new Object[]{IdentityFactory.getDisplayIdentity(target)});
                    }
                }
                // The set holds the top-level folders left after prepareTopLevelTargets removed
                // unmoved targets.
                prepareChildTargets(childFolders);
            }
        }

        void prepareChildTargets(WTSet folders)
                throws WTException {
            // Reads the direct contents of the given folders with their membership links, without
            // shared maps and without an access check.
            WTValuedMap contentsToMemberships =
                    getContentsToMembershipsMap(folders, FolderEntry.class, false, null);

            for (Iterator iter = contentsToMemberships.entrySet().iterator(); iter.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                FolderEntry target = (FolderEntry) entry.getKeyAsPersistable();

                // A child that is itself the destination of another target cannot ride along with
                // its parent, so it is reported with key 60.
                if (destinationsToTargets.containsKey(target)) {
                    addExceptionMessage(RESOURCE, "60",
                            new Object[]{IdentityFactory.getDisplayIdentity(target)});
                } else if (target instanceof Workable &&
                        WorkInProgressHelper.isCheckedOut((Workable) target)) {

                    // The object is checked out.
                    addExceptionMessage(RESOURCE,
                            "58",
                            new Object[]{IdentityFactory.getDisplayIdentity(target)});
                } else {
                    FolderMembership targetMembership =
                            (FolderMembership) entry.getValueAsPersistable();
                    Folder sourceFolder = targetMembership.getFolder();

                    // Children stay in their current folder
                    Folder targetFolder = sourceFolder;
                    targetsToDestinations.put(target, targetFolder);

                    // targetsToDestinations already maps the child to its current folder at this
                    // point, which is the source recorded here.
                    targetsToSources.connect(target, targetsToDestinations);

                    targetsToMemberships.connect(target, targetMembership, targetsToDestinations);

                    addTarget(target, targetFolder, sourceFolder);
                }
            }

            // Recurses one level deeper with the child folders just found. It stops when a level
            // contains no folders.
            if (contentsToMemberships.wtKeySet().containsInstance(Folder.class)) {
                prepareChildTargets((WTSet) contentsToMemberships.wtKeySet().subCollection(Folder.class));
            }
        }

        void addTarget(FolderEntry target, Folder destinationFolder, Folder sourceFolder)
                throws WTException {
            // Each folder maps to a lazily created set. The same entry added twice still appears
            // once in each set.
            WTSet targets = (WTSet) destinationsToTargets.get(destinationFolder);
            if (targets == null) {
                targets = new WTHashSet();
                destinationsToTargets.put(destinationFolder, targets);
            }
            targets.connect(target, targetsToDestinations.wtKeySet());

            targets = (WTSet) sourcesToTargets.get(sourceFolder);
            if (targets == null) {
                targets = new WTHashSet();
                sourcesToTargets.put(sourceFolder, targets);
            }
            targets.connect(target, targetsToDestinations.wtKeySet());

            // Only folders go into orderedFolders; changeTargets applies them before any other
            // entry.
            if (target instanceof Folder) {
                if (orderedFolders == null) {
                    orderedFolders = new WTArrayList();
                }
                orderedFolders.connect(target, targetsToDestinations.wtKeySet());
            }
        }

        void freezeCollections()
                throws WTException {
            // The caller-facing maps are replaced by unmodifiable views.
            targetsToDestinations = CollectionsHelper.unmodifiableWTValuedMap(targetsToDestinations);
            targetsToSources = CollectionsHelper.unmodifiableWTValuedMap(targetsToSources);
            targetsToMemberships = CollectionsHelper.unmodifiableWTValuedMap(targetsToMemberships);

            destinationsToTargets = CollectionsHelper.unmodifiableWTKeyedMap(destinationsToTargets);

            // The inner target sets are replaced by unmodifiable views too, so an event listener
            // can modify neither the maps nor the sets they hold.
            for (Iterator iter = destinationsToTargets.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
               entry.setValue(CollectionsHelper.unmodifiableWTSet((WTSet) entry.getValue()));
            }

            sourcesToTargets = CollectionsHelper.unmodifiableWTKeyedMap(sourcesToTargets);

            for (Iterator iter = sourcesToTargets.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                entry.setValue(CollectionsHelper.unmodifiableWTSet((WTSet) entry.getValue()));
            }
        }

        void changeTargets()
                throws WTException {
            // Folders are applied in a separate applier and before all other entries. Their new
            // domain and owner are already stored when the second applier compares each remaining
            // entry with its folder.
            if (orderedFolders != null) {
                FolderPropertyApplier orderedFolderApplier = new FolderPropertyApplier(targetsToMemberships);
                WTKeyedMap folderChange = new WTKeyedHashMap();
                WTList orderedChange = new WTArrayList();

                int i = 0;
                for (Iterator iter = orderedFolders.persistableIterator(); iter.hasNext();) {
                    SubFolder target = (SubFolder) iter.next();

                    // This cast is always safe because targetsToDestinations will
                    // contain a reference for all targets in this collection
                    folderChange.put(target, (Folder) targetsToDestinations.getPersistable(target));
                    // orderedChange keeps the parent-first order from orderedFolders.
                    // FolderPropertyApplier.add needs it to find a parent in domainChangeNeeded
                    // before its children.
                    orderedChange.add(i++, target);
                }

                orderedFolderApplier.add(folderChange, orderedChange);
                orderedFolderApplier.apply();
            }

            FolderPropertyApplier nonFolderApplier = new FolderPropertyApplier(targetsToMemberships);
            WTKeyedMap change = new WTKeyedHashMap();
            WTList ordered = new WTArrayList();

            int i = 0;
            for (Iterator iter = targetsToDestinations.entrySet().iterator(); iter.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                FolderEntry target = (FolderEntry) entry.getKeyAsPersistable();

                // Subfolders were handled in the first pass; only non-folder entries, top-level
                // and descendant, go to the second applier.
                if (target instanceof SubFolder) {
                    continue;
                }

                change.put(target, (Folder) entry.getValueAsPersistable());
                ordered.add(i++, target);
            }

            nonFolderApplier.add(change, ordered);
            nonFolderApplier.apply();
        }

        void dispatch(String eventType)
                throws WTException {
            // The event carries the frozen target and folder maps, and the event key returned by
            // the event selects the listeners.
            FolderServiceEvent event = new FolderServiceEvent(eventType, targetsToDestinations,
                    targetsToSources, destinationsToTargets, sourcesToTargets);
            service.getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
        }

        /**
         * Messages are collected lazily. changeFolder throws them together after all targets have
         * been examined.
         */
        void addExceptionMessage(String bundle, String key, Object[] parameters) {
            if (exceptionMessages == null) {
                exceptionMessages = new ArrayList();
            }
            exceptionMessages.add(new WTMessage(bundle, key, parameters));
        }
    }

    /**
     * The keys are source entries and the values are the entries that take over their folders.
     * Each target's old membership link is removed, and it is then placed in the folder of its
     * source.
     */
    final static void prepareForCheckin(WTValuedMap entryToTargetMap)
            throws WTException {
        // Access checks stay off for the whole method and are restored in the finally block, even
        // when a step throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            WTCollection sourceEntries =
                    entryToTargetMap.wtKeySet().subCollection(FolderEntry.class);
            WTCollection targetEntries =
                    entryToTargetMap.wtValues().subCollection(FolderEntry.class);
            // Membership links are fetched for both sides in one call. A missing link on either
            // side throws before anything is changed.
            WTCollection allEntries = new WTArrayList(sourceEntries.size() * 2);
            allEntries.connectAll(sourceEntries);
            allEntries.connectAll(targetEntries);

            WTValuedMap entryToMembershipMap =
                    getEntryToMembershipMap(allEntries, true, null);
            WTSet linksToDelete = null;

            // Clear the folder of dynamic memberships and collect the links
            // of Foldered targets for deletion
            for (Iterator iter = targetEntries.persistableIterator(); iter.hasNext();) {
                CabinetBased target = (CabinetBased) iter.next();
                if (target instanceof CabinetMember) {
                    ((FolderMembership) entryToMembershipMap.getPersistable(target)).setFolder(null);
                } else if (target instanceof Shortcut) {
                    ((FolderMembership) entryToMembershipMap.getPersistable(target)).setFolder(null);
                } else if (target instanceof Foldered) {
                    if (linksToDelete == null) {
                        linksToDelete = new WTHashSet(WTHashSet.getInitialCapacity(targetEntries.size()));
                    }
                    linksToDelete.add(entryToMembershipMap.getReference(target));
                } else {
                    throw new ClassCastException("Unexpected object type: " + target.getClass());
                }
            }

            if (linksToDelete != null && !linksToDelete.isEmpty()) {
                PersistenceHelper.manager.delete(linksToDelete);
            }

            // Built from a plain collection, so entriesToLinks is null. updateLinks is never
            // called, and apply changes only domain and ownership.
            FolderPropertyApplier folderChange = new FolderPropertyApplier(targetEntries);
            // Without a permission the folders of the sources are read straight from the database
            // when the sources are not inflated.
            WTValuedMap targetFolders = getCabinetBasedToFolderMap(sourceEntries, null);

            WTKeyedMap change = new WTKeyedHashMap();
            WTList ordered = new WTArrayList();

            int i = 0;
            for (Iterator iter = targetFolders.entrySet().iterator(); iter.hasNext();) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
                FolderEntry target = (FolderEntry) entry.getKeyAsPersistable();
                Folder targetFolder =
                        (Folder) entry.getValueAsPersistable();

                // Each source's folder is assigned to its revised target. Example: source A in
                // folder F with target A2 yields the change A2 to F.
                FolderEntry revisedTarget = (FolderEntry)
                        entryToTargetMap.getPersistable((FolderEntry) target);
                change.put(revisedTarget, targetFolder);
                ordered.add(i++, revisedTarget);
            }

            folderChange.add(change, ordered);
            folderChange.apply();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Collects domain, ownership, folder, identity and link changes while add runs, and apply
     * writes them in batches. The link-aware constructor also enables identity changes and the
     * final update of links and entries.
     */
    private static final class FolderPropertyApplier {
        /**
         * Groups the entries by their new owner, so apply makes one changeOwnership call per
         * owner.
         */
        final Map<WTPrincipal, WTCollection> toChangeOwnership;
        /**
         * domainChangeNeeded keeps the order in which entries were found to need a new domain.
         * entriesToNewDomainHolders gives, for each of them, the folder that becomes the new
         * domain holder.
         */
        WTArrayList domainChangeNeeded = null;
        WTValuedMap entriesToNewDomainHolders = null;
        /**
         * A copy of the entries with their key mask. connect uses it to reuse the same references
         * in the change collections.
         */
        final WTSet source;

        /**
         * These three stay null for the collection constructor, and updateLinks and the link part
         * of apply run only when entriesToLinks is set.
         */
        WTValuedMap entriesToLinks = null;
        WTList toUpdate = null;
        WTKeyedMap toChangeIdentity = null;

        FolderPropertyApplier(WTCollection entries) {
            entriesToNewDomainHolders = new WTValuedHashMap();
            domainChangeNeeded = new WTArrayList();
            source = new WTHashSet(WTHashSet.getInitialCapacity(entries.size()), entries.getKeyMask());
            source.connectAll(entries);
            toChangeOwnership = new HashMap<WTPrincipal, WTCollection>();
        }

        FolderPropertyApplier(WTValuedMap entriesToLinks) {
            this(entriesToLinks.wtKeySet());

            this.entriesToLinks = entriesToLinks;
            toChangeIdentity = new WTKeyedHashMap();
            toUpdate = new WTArrayList();
        }

        void updateTimestamps(WTKeyedMap folderChange,
				              WTValuedMap existingFolders) throws WTException {
        	// Queues both the old and the new folder of each entry whose folder changes. It runs
        	// before FolderHelper.setFolder in add, while existingFolders still describes the old
        	// placement.
        	for(Iterator iter = folderChange.wtKeySet().persistableIterator(); iter.hasNext();) {
                FolderEntry entry = (FolderEntry) iter.next();
                final Folder existingLocation = (Folder) existingFolders.getPersistable(entry);
                final Folder newLocation = (Folder) folderChange.get(entry);
                
                // if the folder location changes, update the timestamps
                // of the old and the new folder
                if(UPDATE_FOLDER_TIMESTAMPS && !existingLocation.equals(newLocation)) {
                	// old location
                	if(UPDATE_CABINET_TIMESTAMPS || existingLocation instanceof SubFolder) {
	                	putFolderInTimestampUpdateTrxMap(existingLocation);
                	}
                	// new location
                	if(UPDATE_CABINET_TIMESTAMPS || newLocation instanceof SubFolder) {
                		putFolderInTimestampUpdateTrxMap(newLocation);
                	}
                }
        	}
        }
        
        void add(WTKeyedMap folderChange, WTList ordered)
                throws WTException {
            // The existing folders are looked up once for all entries in list order, before any of
            // them is modified.
            WTList entries = new WTArrayList();
            for (int i = 0; i < ordered.size(); i++) {
                entries.add((FolderEntry) ordered.getPersistable(i));
            }
            WTValuedMap existingFolders = FolderHelper.service.getCabinetBasedToFolderMap(
                    entries, false);

            updateTimestamps(folderChange, existingFolders);

            // First add all the parent domain that need
            // To be included inside the changeAdminDomain method
            for (int i = 0; i < ordered.size(); i++) {
                // The cast can't fail, since we passed this list to
                // getCabinetToFolderMap all of the entries must have been FolderEntries
                FolderEntry target = (FolderEntry) ordered.getPersistable(i);
                Folder parent = (Folder) folderChange.get(target);

                // needsUpdate is set when domain, ownership or folder changes. updateLinks then
                // stores the entry itself only when something changed.
                boolean needsUpdate = false;
                // Only entries that inherit their domain from their folder are considered for a
                // domain change.
                if (((DomainAdministered) target).isInheritedDomain()) {
                    // An entry whose current folder also changes domain takes
                    // the new domain holder of that folder
                    final Folder existingFolder = (Folder) existingFolders.getPersistable(target);

                    // Example: folder F moves from a folder in domain A to one in domain B and is
                    // recorded here with its new parent as holder. A child C whose destination and
                    // current folder are both F then finds F in domainChangeNeeded and takes the
                    // same holder.
                    if (!domainChangeNeeded.isEmpty() && domainChangeNeeded.contains(existingFolder)) {
                        Folder newAdminDomain =
                                (Folder) entriesToNewDomainHolders.getPersistable(existingFolder);
                        entriesToNewDomainHolders.put(target, newAdminDomain);
                        domainChangeNeeded.add(target);
                        needsUpdate = true;
                    } else if (!DomainAdministeredHelper.sameAdministrativeDomain((DomainAdministered) target,
                            (DomainAdministered) parent)) {
                        entriesToNewDomainHolders.put(target, parent);
                        domainChangeNeeded.add(target);
                        needsUpdate = true;
                    }
                }

                // A differing owner puts the entry in the set of the new folder's owner.
                if (!OwnershipHelper.sameOwnership((Ownable) target, (Ownable) parent)) {
                    WTPrincipal owner = OwnershipHelper.getOwner((Ownable) parent);
                    WTCollection branch = (WTCollection) toChangeOwnership.get(owner);
                    if (branch == null) {
                        branch = new WTHashSet();
                        toChangeOwnership.put(owner, branch);
                    }
                    branch.connect(target, source);
                    needsUpdate = true;
                }

                // setFolder returns true when the folder actually changes, which also forces a
                // store of the entry.
                if (FolderHelper.setFolder(target, parent)) {
                    needsUpdate = true;
                }
                
                // Update the membership links of the entry
                if (entriesToLinks != null) {
                    updateLinks(target, parent, needsUpdate);
                }
            }
        }

        void updateLinks(FolderEntry target, Folder parent, boolean needsUpdate)
                throws WTException {
            // A subfolder moved to another container gets an identity change with the new
            // container reference; otherwise it is only updated when something changed. In both
            // cases the SubFolderLink identity is pointed at the new parent and queued for an
            // identity change.
            if (target instanceof SubFolder) {
                SubFolder subFolder = (SubFolder) target;
                if (!WTContainerHelper.sameContainer(subFolder, parent)) {
                    SubFolderIdentity id =
                            (SubFolderIdentity) subFolder.getIdentificationObject();
                    try {
                        id.setContainerReference(parent.getContainerReference());
                    } catch (WTPropertyVetoException e) {
                        throw new FolderException(e);
                    }
                    toChangeIdentity.connect(subFolder, id, entriesToLinks);
                } else if (needsUpdate) {
                    toUpdate.connect(subFolder, source);
                }

                SubFolderLink link =
                        (SubFolderLink) entriesToLinks.getPersistable(subFolder);
                SubFolderLinkIdentity id =
                        (SubFolderLinkIdentity) link.getIdentificationObject();
                id.setParentFolderReference(ObjectReference.newObjectReference(parent));
                toChangeIdentity.put(link, id);
            } else if (target instanceof Shortcut) {
                Shortcut shortcut = (Shortcut) target;
                shortcut.setFolder(parent);
                toUpdate.connect(shortcut, source);
                ((DynamicFolderMembershipLink) entriesToLinks.getPersistable(shortcut)).
                        setFolder(parent);
            } else if (target instanceof CabinetMember) {
                CabinetMember member = (CabinetMember) target;
                ((DynamicFolderMembershipLink) entriesToLinks.getPersistable(member)).
                        setFolder(parent);
            } else if (target instanceof Foldered) {
                Foldered foldered = (Foldered) target;
                FolderMembership link =
                        (FolderMembership) entriesToLinks.getPersistable(foldered);
                link.setFolder(parent);
                toUpdate.connect(link, source);
                if (needsUpdate) {
                    toUpdate.connect(foldered, source);
                }
            }
        }

        void apply()
                throws WTException {
            // newDomainHolders and targets are filled in the same order, so index i of one belongs
            // to index i of the other in replaceAdministrativeDomain.
            if (domainChangeNeeded != null && !domainChangeNeeded.isEmpty()) {
                WTList newDomainHolders = new WTArrayList();
                WTList targets = new WTArrayList();

                for (Iterator iter = domainChangeNeeded.persistableIterator();
                     iter.hasNext();) {
                    FolderEntry target = (FolderEntry) iter.next();

                    // This is always safe because entries to newDomainHolders has
                    // been populated for all targets successfully verified for
                    // domain
                    newDomainHolders.add((DomainAdministered) entriesToNewDomainHolders.getPersistable(target));
                    targets.add(target);
                }

                AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain(
                        newDomainHolders, targets, false);
            }

            // One ownership change per distinct owner collected by add.
            for (Iterator iter = toChangeOwnership.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();

                WTPrincipal owner = (WTPrincipal) entry.getKey();
                WTCollection targets = (WTCollection) entry.getValue();

                OwnershipServerHelper.service.changeOwnership(targets, owner, false);
            }

            // Identities are changed before the plain updates, and the updates and the timestamp
            // listener run in their own transaction. Commit nulls trx, so a failure rolls back
            // only that inner part.
            if (entriesToLinks != null) {
                if (!toChangeIdentity.isEmpty()) {
                    IdentityHelper.service.changeIdentities(toChangeIdentity);
                }

                Transaction trx = null;
                try {
                    trx = new Transaction();
                    trx.start();
                    if (!toUpdate.isEmpty()) {
                        PersistenceServerHelper.manager.update(toUpdate, false);
                    }
                   
                    // The timestamps are stored in the same transaction
                    updateTimestampsOfFolders("FolderLogic.FolderPropertyApplier.apply");                                        
                    trx.commit();
                    trx = null;
                } finally {
                    if (trx != null) {
                        trx.rollback();
                    }
                }
            }
        }
    }

    static WTKeyedMap getContainerToCabinetsMap(WTCollection containers,
                                                boolean orderedResult,
                                                boolean enforceConstraints,
                                                AccessPermission check)
            throws WTException {
        // With a permission, unreadable cabinets are removed and containers left with none are
        // dropped; if nothing remains, the shared empty map is returned.
        WTKeyedMap result =
                FolderServerHelper.getCache().getContainerToCabinetMap(containers, orderedResult,
                enforceConstraints);

        if (check != null) {
            for (Iterator iter = result.values().iterator(); iter.hasNext();) {
                WTSet cabinets = (WTSet) iter.next();

                for (Iterator cabinetIter = cabinets.persistableIterator(); cabinetIter.hasNext();) {
                    Cabinet cabinet = (Cabinet) cabinetIter.next();
                    if (!AccessControlHelper.manager.hasAccess(cabinet, check)) {
                        cabinetIter.remove();
                    }
                }

                if (cabinets.isEmpty()) {
                    iter.remove();
                }
            }

            if (result.isEmpty()) {
                return CollectionsHelper.EMPTY_KEYED_MAP;
            }
        }

        return result;
    }

    static WTKeyedMap getContainerToCabinetNamesMap(WTCollection containers,
                                                    boolean orderedResult) throws WTException {
        // Only cabinets the caller can read contribute names. Containers with no readable cabinet
        // are left out, and an empty outcome returns the shared empty map.
        WTKeyedMap cachedResult =
                FolderServerHelper.getCache().getContainerToCabinetMap(containers, orderedResult, true);
        WTKeyedMap returnedResult = null;

        for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) cachedResult.entrySet()) {
            WTReference container = entry.getKeyAsReference();
            WTSet cabinets = (WTSet) entry.getValue();
            Set cabinetNames = null;

            for (Iterator iter = cabinets.persistableIterator(); iter.hasNext();) {
                Cabinet cabinet = (Cabinet) iter.next();
                if (AccessControlHelper.manager.hasAccess(cabinet, AccessPermission.READ)) {
                    if (cabinetNames == null) {
                        cabinetNames = new HashSet();
                    }
                    cabinetNames.add(cabinet.getName());
                }
            }

            if (cabinetNames != null) {
                if (returnedResult == null) {
                    returnedResult = new WTKeyedHashMap();
                }
                returnedResult.put(container, cabinetNames);
            }
        }

        if (returnedResult == null) {
            return CollectionsHelper.EMPTY_KEYED_MAP;
        } else {
            return returnedResult;
        }
    }

    static WTKeyedMap getParentToSubFoldersMap(WTCollection parents,
                                               boolean orderedResults,
                                               AccessPermission check)
            throws WTException {
        WTKeyedMap result =
                FolderServerHelper.getCache().getParentToSubFoldersMap(parents, orderedResults);

        if (check != null) {
            // Unreadable subfolders are removed. A parent whose set becomes empty keeps its key
            // with a null value instead of being removed.
            for (WTKeyedMap.WTEntry entry : (Set<WTKeyedMap.WTEntry>) result.entrySet()) {
                WTSet subFolders = (WTSet) entry.getValue();
                if (subFolders == null) {
                    continue;
                }

                for (Iterator folders = subFolders.persistableIterator(); folders.hasNext();) {
                    SubFolder subFolder = (SubFolder) folders.next();
                    if (!AccessControlHelper.manager.hasAccess(subFolder, check)) {
                        folders.remove();
                    }
                }

                if (subFolders.isEmpty()) {
                    entry.setValue(null);
                }
            }
        }

        if (result.isEmpty()) {
            return CollectionsHelper.EMPTY_KEYED_MAP;
        } else {
            return result;
        }
    }

    static WTValuedMap getCabinetBasedToCabinetMap(WTCollection objects)
            throws WTException {
        // Shortcuts are resolved first, through the folder they reference, to that folder's
        // cabinet.
        objects.inflate();
        final WTValuedMap result = new WTValuedHashMap(
                WTValuedHashMap.getInitialCapacity(objects.size()),objects.getKeyMask(),1);
        WTCollection shortcuts = objects.subCollection(Shortcut.class);

        if (!shortcuts.isEmpty()) {
            WTValuedMap links = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(shortcuts.size()));
            for (Iterator iter = shortcuts.referenceIterator(); iter.hasNext();) {
                WTReference ref = (WTReference) iter.next();
                links.put(ref, ((Shortcut) ref.getObject()).getRoleAObjectRef());
            }
            CollectionsServerHelper.inflate(links.wtValues());
            for (WTValuedMap.WTValuedEntry entry : (Set<WTValuedMap.WTValuedEntry>) links.entrySet()) {
                Folder folder = (Folder) entry.getValueAsPersistable();
                result.put(entry.getKeyAsReference(), folder.getCabinetReference());
            }
        }

        // Foldered objects map to the cabinet in their foldering info, or to null without one.
        // Cabinet members map to their cabinet, a cabinet maps to itself, and any other type
        // except Shortcut throws.
        for (Iterator iter = objects.referenceIterator(); iter.hasNext();) {
            WTReference ref = (WTReference) iter.next();
            Persistable obj = (Persistable) ref.getObject();
            if (obj instanceof Foldered) {
                FolderingInfo folderInfo = ((Foldered) obj).getFolderingInfo();
                result.put(ref, folderInfo == null ? null : folderInfo.getCabinet());
            } else if (obj instanceof CabinetMember) {
                result.put(ref, ((CabinetMember) obj).getCabinetReference());
            } else if (obj instanceof Cabinet) {
                result.put(ref, CabinetReference.newCabinetReference((Cabinet) obj));
            } else if (!(obj instanceof Shortcut)) { // already handled Shortcuts above
                throw new ClassCastException("Unexpected object type: " + obj.getClass());
            }
        }

        // READ is required on every resolved cabinet; one denial throws for the whole call.
        CollectionsServerHelper.inflate(result.wtValues());
        AccessControlHelper.manager.checkAccess(result.wtValues(), AccessPermission.READ);
        return result;
    }

    static WTValuedMap getSubFolderToParentMap(WTCollection targets,
                                               boolean orderedResult,
                                               AccessPermission check)
            throws WTException {
        // The cache supplies the parent of each subfolder, and validate checks the parents only
        // when a permission is given.
        WTValuedMap result =
                FolderServerHelper.getCache().getChildToParentMap(targets, orderedResult);
        validate(result.wtValues(), check);
        return result;
    }

    final static WTValuedMap getCabinetBasedToFolderMap(WTCollection folderables,
                                                         AccessPermission check)
            throws WTException {
        WTValuedMap result =
                new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(folderables.size()),
                folderables.getKeyMask(), 1);

        // Without a permission and with unloaded entries, the folders are read by query without
        // loading the entries. Otherwise the entries are loaded and the folders taken from them.
        if (check == null && !CollectionsHelper.isInflated(folderables)) {
            ReferenceFactory rf = new ReferenceFactory();

            QuerySpec entryQuery = null;
            QuerySpec linkQuery = null;
            // With key mask 1 the query matches entries by object id. Otherwise it matches them by
            // branch id limited to the latest iteration.
            if (folderables.getKeyMask() == 1) {
                entryQuery = new QuerySpec();
                // Each class adds its own table and its own id condition, joined with AND, so
                // every row holds one column group per class in class order. Iterated, Foldered
                // and Shortcut groups have four columns, cabinet members three, and other classes
                // two.
                int i = 0;
                for (Iterator classIter = folderables.classIterator(); classIter.hasNext();) {
                    Class folderableClass = (Class) classIter.next();
                    entryQuery.appendClassList(folderableClass, true);
                    entryQuery.setSelect(i, false);

                    entryQuery.appendSelect(new ClassAttribute(folderableClass,
                            "thePersistInfo.theObjectIdentifier.classname", entryQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);
                    entryQuery.appendSelect(new ClassAttribute(folderableClass,
                            "thePersistInfo.theObjectIdentifier.id", entryQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);
                    if (IteratedFoldered.class.isAssignableFrom(folderableClass)) {
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "folderingInfo.parentFolder.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "folderingInfo.cabinet.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendWhere(new SearchCondition(folderableClass,
                                "thePersistInfo.theObjectIdentifier.id",
                                folderables.subCollection(folderableClass, true).toIdArray()),
                                new int[]{i});
                    } else if (Shortcut.class.isAssignableFrom(folderableClass)) {
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "roleAObjectRef.key.classname",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "roleAObjectRef.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendWhere(new SearchCondition(folderableClass,
                                "thePersistInfo.theObjectIdentifier.id",
                                folderables.subCollection(folderableClass, true).toIdArray()),
                                new int[]{i});
                    } else if (CabinetMember.class.isAssignableFrom(folderableClass)) {
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "cabinet.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendWhere(new SearchCondition(folderableClass,
                                "thePersistInfo.theObjectIdentifier.id",
                                folderables.subCollection(folderableClass, true).toIdArray()),
                                new int[]{i});
                    } else if (Foldered.class.isAssignableFrom(folderableClass)) {
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "folderingInfo.parentFolder.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendSelect(new ClassAttribute(folderableClass,
                                "folderingInfo.cabinet.key.id",
                                entryQuery.getFromClause().getAliasAt(i)),
                                new int[]{i}, false);
                        entryQuery.appendWhere(new SearchCondition(folderableClass,
                                "thePersistInfo.theObjectIdentifier.id",
                                folderables.subCollection(folderableClass, true).toIdArray()),
                                new int[]{i});
                    } else {
                        entryQuery.appendWhere(new SearchCondition(folderableClass,
                                "thePersistInfo.theObjectIdentifier.id",
                                folderables.subCollection(folderableClass, true).toIdArray()),
                                new int[]{i});
                    }

                    if (classIter.hasNext()) {
                        entryQuery.appendAnd();
                    }
                    i++;
                }
            } else {
                linkQuery = new QuerySpec();
                int i = 0;
                // Each class contributes four columns (classname, branch id, parent folder id,
                // cabinet id) and a parenthesised branch and latest-iteration condition, so the
                // reading loop below consumes four values per class.
                linkQuery.appendOpenParen();
                for (Iterator classIter = folderables.classIterator(); classIter.hasNext();) {
                    Class folderableClass = (Class) classIter.next();
                    linkQuery.appendClassList(folderableClass, true);
                    linkQuery.setSelect(i, false);

                    linkQuery.appendSelect(new ClassAttribute(folderableClass,
                            "thePersistInfo.theObjectIdentifier.classname", linkQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);
                    linkQuery.appendSelect(new ClassAttribute(folderableClass,
                            "iterationInfo.branchId", linkQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);

                    linkQuery.appendSelect(new ClassAttribute(folderableClass,
                            "folderingInfo.parentFolder.key.id",
                            linkQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);
                    linkQuery.appendSelect(new ClassAttribute(folderableClass,
                            "folderingInfo.cabinet.key.id",
                            linkQuery.getFromClause().getAliasAt(i)),
                            new int[]{i}, false);
                    linkQuery.appendOpenParen();
                    linkQuery.appendWhere(new SearchCondition(folderableClass,
                            "iterationInfo.branchId",
                            folderables.subCollection(folderableClass, true).toIdArray()),
                            new int[]{i});
                    linkQuery.appendAnd();
                    linkQuery.appendWhere(new SearchCondition(folderableClass,
                            "iterationInfo.latest", "TRUE"),
                            new int[]{i});
                    linkQuery.appendCloseParen();

                    if (classIter.hasNext()) {
                        linkQuery.appendAnd();
                    }
                    i++;
                }
                linkQuery.appendCloseParen();
            }

            // Each row is walked group by group. The first two values of each group name the
            // entry, and the remaining values of the group depend on its class.
            if (entryQuery != null) {
                QueryResult entryResult = PersistenceHelper.manager.find((StatementSpec) entryQuery);
                if (entryResult.size() > 0) {
                    while (entryResult.hasMoreElements()) {
                        Object[] objectReferenceClass = (Object[]) entryResult.nextElement();
                        int i = 0;
                        while (i < objectReferenceClass.length) {
                            String className = (String) objectReferenceClass[i++];
                            BigDecimal referenceId = (BigDecimal) objectReferenceClass[i++];
                            // The entry reference is rebuilt from the classname and id text
                            // through ReferenceFactory.
                            WTReference ref = rf.getReference(className + ":" + referenceId.toString());
                            // Always replace with the item from the collection to keep its reference class
                            if(folderables instanceof WTList){
                            	ref = folderables.contains(ref)?((WTList)folderables).getReference(((WTList)folderables).indexOf(ref)):ref;
                            }
                            else if(folderables instanceof WTSet){
                            	for(Iterator iter=folderables.iterator();iter.hasNext();){
                            		WTReference curref = (WTReference)iter.next();
                            		if(curref.equals(ref)){
                            			ref = curref;
                            		}
                            	}
                            }
                            // A shortcut maps to the object its role A points to, and a cabinet
                            // member to its cabinet id.
                            if (Shortcut.class.isAssignableFrom(ref.getReferencedClass())) {
                                result.put(ref, rf.getReference(
                                        ((String) objectReferenceClass[i++]) + ":" +
                                        ((BigDecimal) objectReferenceClass[i++]).toString()));
                                result.wtKeySet().connect(ref, folderables);
                            } else if (CabinetMember.class.isAssignableFrom(ref.getReferencedClass())) {
                                result.put(ref, rf.getReference(
                                        (Cabinet.class.getName()) + ":" +
                                        ((BigDecimal) objectReferenceClass[i++]).toString()));
                                result.wtKeySet().connect(ref, folderables);
                            } else if (Foldered.class.isAssignableFrom(ref.getReferencedClass())) {
                                // A parent folder id of 0 means the entry sits directly in its
                                // cabinet. Example: folder id 0 with cabinet id 42 gives a Cabinet
                                // reference to 42, while folder id 7 gives a SubFolder reference
                                // to 7.
                                long folderId = ((BigDecimal) objectReferenceClass[i++]).longValue();
                                long cabinetId = ((BigDecimal) objectReferenceClass[i++]).longValue();
                                String folderableReference = null;
                                if (folderId == 0) {
                                    folderableReference = (Cabinet.class.getName()) + ":" + cabinetId;
                                } else {
                                    folderableReference = (SubFolder.class.getName()) + ":" + folderId;
                                }
                                result.put(ref, rf.getReference(folderableReference));
                                result.wtKeySet().connect(ref, folderables);
                            } else {
                                result.put(ref, null);
                            }
                        }
                    }
                }
            }

            if (linkQuery != null) {
                QueryResult linkResult = PersistenceHelper.manager.find((StatementSpec) linkQuery);
                if (linkResult.size() > 0) {
                    while (linkResult.hasMoreElements()) {
                        Object[] folderableIdAndBranch = (Object[]) linkResult.nextElement();
                        int i = 0;
                        while (i < folderableIdAndBranch.length) {
                            String classname = (String) folderableIdAndBranch[i++];
                            Class folderableClass;
                            try {
                                // A stored classname that no longer loads is rethrown as
                                // WTException.
                                folderableClass = Class.forName(classname);
                            } catch (ClassNotFoundException e) {
                                throw new WTException(e);
                            }
                            BigDecimal branchId = (BigDecimal) folderableIdAndBranch[i++];

                            // The key is a version reference built from the class and branch id,
                            // matching the version-keyed entries of the collection.
                            WTReference ref = VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(
                                    folderableClass, branchId.longValue()));
                            // Always replace with the item from the collection to keep its reference class
                            if(folderables instanceof WTList){
                            	ref = folderables.contains(ref)?((WTList)folderables).getReference(((WTList)folderables).indexOf(ref)):ref;
                            }
                            else if(folderables instanceof WTSet){
                            	for(Iterator iter=folderables.iterator();iter.hasNext();){
                            		WTReference curref = (WTReference)iter.next();
                            		if(curref.equals(ref)){
                            			ref = curref;
                            		}
                            	}
                            }
                            if (IteratedFoldered.class.isAssignableFrom(ref.getReferencedClass())) {
                                long folderId = ((BigDecimal) folderableIdAndBranch[i++]).longValue();
                                long cabinetId = ((BigDecimal) folderableIdAndBranch[i++]).longValue();
                                String folderableReference = null;
                                if (folderId == 0) {
                                    folderableReference = (Cabinet.class.getName()) + ":" + cabinetId;
                                } else {
                                    folderableReference = (SubFolder.class.getName()) + ":" + folderId;
                                }
                                result.put(ref, rf.getReference(folderableReference));
                                result.wtKeySet().connect(ref, folderables);
                            } else {
                                result.put(ref, null);
                            }
                        }
                    }
                }
            }

        } else {
            // Folders deleted earlier in this transaction are listed under DELETED_FOLDERS_KEY.
            // Entries in them, and entries that are themselves listed, are left out of the result
            // rather than mapped to null.
            WTSet deletedFolders = null;
            if (Transaction.getCurrentTransaction() != null) {
                deletedFolders = (WTSet) Transaction.getInContext(
                        StandardFolderService.DELETED_FOLDERS_KEY, false, false);
            }

            // The mark-for-delete bypass is cleared afterwards only if it was not already set on
            // entry, so an outer caller's bypass survives.
            boolean bypassIncoming = MarkForDeleteAccessController.isBypassMarkforDeleteController();
            try {
                MarkForDeleteAccessController.setBypassMarkforDeleteController();
                folderables.inflate();
            } finally {
                if (!bypassIncoming) {
                    MarkForDeleteAccessController.clearMarkforDeleteBypassController();
                }
            }

            for (Iterator iter = folderables.referenceIterator(); iter.hasNext();) {
                WTReference ref = (WTReference) iter.next();
                CabinetBased obj = (CabinetBased) ref.getObject();
                if (obj instanceof Shortcut) {
                    WTReference ref2 = (WTReference) ((Shortcut) ref.getObject()).getRoleAObjectRef();
                    if (deletedFolders != null && deletedFolders.contains(ref2)) {
                        continue;
                    }
                    result.put(ref, ref2);
                } else if (obj instanceof CabinetMember) {
                    CabinetMember member = (CabinetMember) ref.getObject();
                    if (deletedFolders != null && deletedFolders.contains(member)) {
                        continue;
                    }
                    result.put(ref, (WTReference) member.getCabinetReference());
                } else if (obj instanceof Foldered) {
                    Foldered content = (Foldered) ref.getObject();

                    // A missing foldering info is replaced in memory by an empty one, which is
                    // then read like any other.
                    if (content.getFolderingInfo() == null) {
                        content.setFolderingInfo(FolderingInfo.newFolderingInfo());
                    }

                    SubFolderReference parent = content.getParentFolder();
                    // A null or empty parent reference means the entry sits directly in its
                    // cabinet.
                    if (parent == null || parent.equals(SubFolderReference.newSubFolderReference())) {
                        CabinetReference cab = content.getCabinetReference();
                        if (deletedFolders != null && (deletedFolders.contains(cab) || deletedFolders.contains(content))) {
                            continue;
                        }
                        result.put(ref, cab);
                    } else {
                        if (deletedFolders != null && (deletedFolders.contains(parent) ||
                                deletedFolders.contains(content))) {
                            continue;
                        }
                        result.put(ref, parent);
                    }
                } else {
                    // Types outside the three handled ones map to null.
                    result.put(ref, null);
                }
            }

            if (!result.wtValues().isEmpty()) {
                boolean bypass = MarkForDeleteAccessController.isBypassMarkforDeleteController();
                try {
                    MarkForDeleteAccessController.setBypassMarkforDeleteController();
                    CollectionsServerHelper.inflate(result.wtValues());
                } finally {
                    if (!bypass) {
                        MarkForDeleteAccessController.clearMarkforDeleteBypassController();
                    }
                }

                // The loaded folder is cached in each Foldered entry's foldering info, so later
                // reads of the folder need no lookup.
                for (Iterator iter = result.wtKeySet().persistableIterator(); iter.hasNext();) {
                    Persistable source = (Persistable) iter.next();
                    Folder folder = (Folder) result.getPersistable(source);
                    if (source instanceof Foldered) {
                        // Cache the resolved folder in the foldering info
                        ((Foldered) source).getFolderingInfo().setFolder(folder);
                    }
                }

                // The permission is checked after loading; a null permission here skips the check.
                validate(result.wtValues(), check);
            }
        }

        return result;
    }

    static WTValuedMap getEntryToMembershipMap(WTCollection entries,
                                               boolean roleAResult,
                                               AccessPermission check)
            throws WTException {
        // acceptErrors true makes errors throw and the result a WTValuedHashMap, which makes this
        // cast valid.
        return (WTValuedMap) getEntryToMembershipMap(entries, roleAResult, check, true);
    }

    static WTKeyedMap getEntryToMembershipMap(WTCollection entries,
                                              boolean roleAResult,
                                              AccessPermission check,
                                              boolean acceptErrors)
            throws WTException {
        // Null or empty input returns the shared empty map.
        if (entries == null || entries.isEmpty()) {
            return CollectionsHelper.EMPTY_VALUED_MAP;
        }

        entries.inflate();

        List errorMessages = null;
        WTValuedMap shortcuts = null;
        WTValuedMap cabinetAndFolderMembers = null;
        int approximateSize = WTValuedHashMap.getInitialCapacity(entries.size());
        // Cabinet members and shortcuts get in-memory DynamicFolderMembershipLink objects, pointed
        // at their cabinet or at the folder their role A references. Foldered entries are
        // collected for the link queries, and anything else throws ClassCastException.
        for (Iterator iter = entries.referenceIterator(); iter.hasNext();) {
            WTReference ref = (WTReference) iter.next();
            Persistable member = (Persistable) ref.getObject();
            if (member instanceof CabinetMember) {
                if (shortcuts == null) {
                    shortcuts = new WTValuedHashMap(approximateSize,
                            entries.getKeyMask(), 1);
                }
                shortcuts.put(ref, ((CabinetMember) member).getCabinet());
            } else if (member instanceof Shortcut) {
                if (shortcuts == null) {
                    shortcuts = new WTValuedHashMap(approximateSize,
                            entries.getKeyMask(), 1);
                }
                shortcuts.put(ref, ((Shortcut) member).getRoleAObjectRef());
            } else if (member instanceof Foldered) {
                if (cabinetAndFolderMembers == null) {
                    cabinetAndFolderMembers = new WTValuedHashMap(approximateSize, 3,
                            entries.getKeyMask());
                }
                // Keyed by the entry object with its reference as value, so each link found can
                // remove and return the reference by role-B id.
                cabinetAndFolderMembers.put(member, ref);
            } else {
                throw new ClassCastException("Unexpected object type: " + member);
            }
        }

        WTKeyedMap result;
        if (acceptErrors) {
            result = new WTValuedHashMap(approximateSize, entries.getKeyMask(),
                    1);
        } else {
            result = new WTKeyedHashMap(approximateSize, entries.getKeyMask());
        }

        if (shortcuts != null) {
            CollectionsServerHelper.inflate(shortcuts.wtValues());

            for (WTValuedMap.WTValuedEntry shortcutAndFolder : (Set<WTValuedMap.WTValuedEntry>) shortcuts.entrySet()) {
                // This cast is always safe
                FolderEntry member = (FolderEntry) shortcutAndFolder.getKeyAsPersistable();
                Folder folder = (Folder) shortcutAndFolder.getValueAsPersistable();

                result.put(member, DynamicFolderMembershipLink.newDynamicFolderMembershipLink(folder, member));
            }
        }

        WTValuedMap membershipsToFolders = null;
        if (cabinetAndFolderMembers != null) {
            WTSet folderedInfo = new WTHashSet(WTHashSet.getInitialCapacity(cabinetAndFolderMembers.size()));

            // Iterated entries are matched on IteratedFolderMemberLink by branch id, and other
            // entries on FolderMemberLink by object id. Both queries fill folderedInfo.
            WTCollection iterateds = cabinetAndFolderMembers.wtKeySet().subCollection(IteratedFoldered.class);
            if (!iterateds.isEmpty()) {
                QuerySpec select = new QuerySpec();
                select.appendClassList(IteratedFolderMemberLink.class, true);
                select.appendWhere(new SearchCondition(IteratedFolderMemberLink.class,
                        "roleBObjectRef.key.branchId", iterateds.toIdArray()),
                        new int[]{0});

                PersistenceServerHelper.manager.query(select, folderedInfo);
            }

            WTCollection nonIterateds = new WTArrayList(cabinetAndFolderMembers.wtKeySet());
            nonIterateds.removeAll(IteratedFoldered.class, true);
            if (!nonIterateds.isEmpty()) {
                QuerySpec select = new QuerySpec();
                select.appendClassList(FolderMemberLink.class, true);
                select.appendWhere(new SearchCondition(FolderMemberLink.class,
                        "roleBObjectRef.key.id", nonIterateds.toIdArray()), new int[]{0});

                PersistenceServerHelper.manager.query(select, folderedInfo);
            }

            if (roleAResult) {
                membershipsToFolders = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(folderedInfo.size()));
            }

            for (Iterator iter = folderedInfo.referenceIterator(); iter.hasNext();) {
                WTReference ref = (WTReference) iter.next();
                FolderMembership membership = (FolderMembership) ref.getObject();

                if (roleAResult) {
                    membershipsToFolders.put(ref, membership.getRoleAObjectRef());
                }

                // Removing the entry pairs it with its link. Whatever is left in
                // cabinetAndFolderMembers afterwards had no link.
                WTReference member = (WTReference) cabinetAndFolderMembers.remove(membership.getRoleBObjectId());
                // Only null if corrupt data exists
                if (member == null) {
                    throw new NullPointerException("Unexpectedly couldn't find reference to entry for link: " + membership);
                }
                // An earlier value for the same entry is reported with key 27. With acceptErrors
                // the message is collected; without it a FolderException replaces the link as the
                // value.
                Object previous = result.put(member, membership);
                // Only multivalued if corrupt data exists
                if (previous != null) {
                    FolderMembership oldLink;
                    if (previous instanceof WTReference) {
                        oldLink = (FolderMembership) ((WTReference) previous).getObject();
                    } else {
                        oldLink = (FolderMembership) previous;
                    }

                    FolderEntry oldMember = oldLink.getMember();
                    WTMessage message = new WTMessage(RESOURCE,
                            "27", new Object[]{
                                    oldMember.getName(),
                                    oldMember.toString()
                            });
                    if (acceptErrors) {
                        if (errorMessages == null) {
                            errorMessages = new ArrayList();
                        }
                        errorMessages.add(message);
                    } else {
                        result.put(member, new FolderException(message));
                    }
                }
            }

            // Each entry left without a link is reported with key 5, collected or stored as a
            // FolderException value in the same way.
            if (!cabinetAndFolderMembers.isEmpty()) {
                for (Iterator iter = cabinetAndFolderMembers.wtValues().referenceIterator(); iter.hasNext();) {
                    WTReference ref = (WTReference) iter.next();
                    FolderEntry entry = (FolderEntry) ref.getObject();
                    WTMessage message = new WTMessage(RESOURCE,
                            "5", new Object[]{
                                    entry.getName(),
                                    PersistenceHelper.getObjectIdentifier(entry)
                            });
                    if (acceptErrors) {
                        if (errorMessages == null) {
                            errorMessages = new ArrayList();
                        }
                        errorMessages.add(message);
                    } else {
                        result.put(ref, new FolderException(message));
                    }
                }
            }
        }

        // With acceptErrors, one problem throws its own message and several throw one
        // FolderException listing all of them. Without acceptErrors the errors are values in the
        // returned map, so callers must test each value's type.
        if (errorMessages != null) {
            if (errorMessages.size() == 1) {
                throw new FolderException((WTMessage) errorMessages.get(0));
            } else {
                throw new FolderException((WTMessage) null, errorMessages.toArray());
            }
        }

        // With roleAResult, the folders of all entries are gathered and loaded so that the
        // permission, if any, can be checked on them.
        if (roleAResult) {
            int approx = 0;
            if (shortcuts != null) {
                approx = shortcuts.size();
            }

            if (membershipsToFolders != null) {
                membershipsToFolders.wtValues().inflate();
                approx += membershipsToFolders.size();
            }

            WTList containers = new WTArrayList(approx);
            if (shortcuts != null) {
                containers.connectAll(shortcuts.wtValues());
            }
            if (membershipsToFolders != null) {
                containers.connectAll(membershipsToFolders.wtValues());
            }

            if (check != null) {
                validate(containers, check);
            }
        }

        return result;
    }

    final static WTKeyedMap getCabinetBasedToLocationMap(WTCollection entries)
            throws WTException {
        // Starts with the folder of each entry, then repeatedly adds the parents of newly found
        // subfolders. The loop ends when a level yields only cabinets, which have no parent here.
        WTKeyedMap result = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(entries.size()), entries.getKeyMask());
        WTValuedMap folders = getCabinetBasedToFolderMap(entries, AccessPermission.READ);
        WTValuedMap subFolderToParentFolder;
        for (WTCollection subFolders = new WTArrayList(
                folders.wtValues().subCollection(SubFolder.class));
             !subFolders.isEmpty();
             subFolders = subFolderToParentFolder.wtValues().subCollection(SubFolder.class)) {
            subFolderToParentFolder = getCabinetBasedToFolderMap(subFolders, AccessPermission.READ);
            folders.putAll(subFolderToParentFolder);
        }

        // An entry without a folder gets "/". Otherwise the path is built by prefixing names while
        // walking up. Example: an entry in subfolder Design under cabinet Default gets "/Design"
        // first, then "/Default/Design", and the walk stops because the cabinet has no entry in
        // folders.
        for (Iterator iter = entries.referenceIterator(); iter.hasNext();) {
            WTReference ref = (WTReference) iter.next();
            Folder folder = (Folder) folders.getPersistable(ref);
            if (folder == null) {
                result.put(ref, FOLDER_SEPARATOR_STRING);
            } else {
                StringBuffer path = new StringBuffer(32);
                do {
                    path.insert(0, folder.getName()).insert(0, '/');
                    folder = (Folder) folders.getPersistable(folder);
                } while (folder != null);

                result.put(ref, path.toString());
            }
        }

        return result;
    }

    final static WTKeyedMap getCabinetBasedToPathMap(WTCollection entries) throws WTException {
        // Each stored location is replaced in place by the path FolderHelper.getFolderPath derives
        // from the entry and that location.
        WTKeyedMap cachedResult = getCabinetBasedToLocationMap(entries);

        for (WTKeyedMap.WTEntry cachedItem : (Set<WTKeyedMap.WTEntry>) cachedResult.entrySet()) {
            CabinetBased entry = (CabinetBased) cachedItem.getKeyAsPersistable();
            String fullPath = (String) cachedItem.getValue();
            if (fullPath == null) {
                continue;
            }
            cachedItem.setValue(FolderHelper.getFolderPath(entry, fullPath));
        }

        return cachedResult;
    }

    final static WTKeyedMap getCabinetBasedToPathMapSecure(WTCollection entries)
            throws WTException {
        String fullPath = null;
        WTKeyedMap secureCachedResult = new WTKeyedHashMap();

        // One service call per entry. Entries whose path contains the secured-information text are
        // left out of the result entirely.
        for (Iterator iter = entries.persistableIterator(); iter.hasNext();) {

            CabinetBased entry = (CabinetBased) iter.next();
            fullPath = FolderHelper.service.getFolderPath(entry);
            if (!fullPath.contains(SECURED_INFORMATION)) {
                secureCachedResult.put(entry, fullPath);
            }
        }
        return secureCachedResult;
    }

    /**
     * @param entry a non-null folder-based object
     * @return the objects on the path from the entry up to its cabinet, or null
     * if a Foldered object on the path has neither parent folder nor cabinet
     * @throws WTException
     */
    static WTArrayList getPathComponents(CabinetBased entry) throws WTException {
        WTArrayList result = new WTArrayList();

        // Access checks are off during the walk and restored in the finally block, also when the
        // method returns null.
        boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            Persistable source = entry;

            // The list runs from the entry up to its cabinet. Example: a document in subfolder S
            // of cabinet C gives [document, S, C].
            while (source != null) {
                result.add(source);

                if (source instanceof Cabinet) {
                    source = null;
                } else if (source instanceof Foldered) {
                    Foldered content = (Foldered) source;

                    SubFolderReference parent = content.getParentFolder();
                    if (parent != null && !parent.equals(SubFolderReference.newSubFolderReference())) {
                        source = parent.getObject();
                    } else {
                        CabinetReference cab = content.getCabinet();
                        if (cab == null || cab.equals(CabinetReference.newCabinetReference())) {
                            return null;
                        }
                        source = cab.getObject();
                    }
                } else if (source instanceof FolderEntry) {
                    source = FolderHelper.getFolder((FolderEntry) source);
                } else {
                    throw new WTException("Object in folder path is neither Foldered nor " +
                            "FolderEntry.  Object class: " + source.getClass().getName());
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(wasEnforced);
        }

        return result;
    }

    static WTList getCabinetsByName(WTList containers,
                                    List cabinetNames,
                                    boolean orderedResult,
                                    AccessPermission check)
            throws WTException {
        // The cache returns the cabinets by name, and validate checks them only when a permission
        // is given.
        WTList result =
                FolderServerHelper.getCache().getCabinetsByName(containers, cabinetNames, orderedResult);

        validate(result, check);
        return result;
    }

    static WTList getFoldersByPath(WTList containers, List folderPaths,
                                   boolean orderedResults, AccessPermission check)
            throws WTException {
        // Resolves all paths one level at a time with one batched cache call per level. The first
        // token of each path names a cabinet.
        List folderNames = new ArrayList(folderPaths.size());
        List pathTokenizers = new ArrayList(folderPaths.size());
        Folder[] result = new Folder[folderPaths.size()];
        List errorPaths = null;

        for (ListIterator iter = folderPaths.listIterator(); iter.hasNext();) {
            String folderPath = (String) iter.next();
            StringTokenizer tokens = new StringTokenizer(folderPath, FOLDER_SEPARATOR_STRING);

            // A path with no tokens, such as "/" or "", is recorded. After the scan, any such path
            // throws IllegalArgumentException listing all paths.
            if (!tokens.hasMoreTokens()) {
                if (errorPaths == null) {
                    errorPaths = new ArrayList();
                }
                errorPaths.add(folderPath);
                continue;
            }

            folderNames.add(tokens.nextToken());
            pathTokenizers.add(tokens);
        }

        if (errorPaths != null) {
            throw new IllegalArgumentException("Invalid paths: " + folderPaths);
        }

        // The cabinets come back ordered like folderNames, so the i-th cabinet belongs to the i-th
        // path; a permission check throws on any denial.
        WTList folders =
                FolderServerHelper.getCache().getCabinetsByName(containers, folderNames, true);
        if (check != null) {
            AccessControlHelper.manager.checkAccess(folders, check);
        }
        folderNames.clear(); // reuse the existing collection

        int i = 0;
        ListIterator folderIter = folders.persistableListIterator();
        ListIterator tokenIter = pathTokenizers.listIterator();
        // A path with more tokens queues its next name, and its tokenizer is replaced by a
        // PathData holding its result slot. A finished path fills its slot and is removed from
        // both lists, which keeps folders and pathTokenizers aligned.
        while (folderIter.hasNext()) {
            Folder folder = (Folder) folderIter.next();
            StringTokenizer tokens = (StringTokenizer) tokenIter.next();

            if (tokens.hasMoreTokens()) {
                folderNames.add(tokens.nextToken());
                tokenIter.set(new PathData(i, tokens));
            } else {
                result[i] = folder;
                folderIter.remove();
                tokenIter.remove();
            }
            i++;
        }

        // Each round looks up the next subfolder of every unfinished path. Example: for
        // "/Default/Design/Specs", round one resolves Design, and round two resolves Specs, which
        // fills slot 0 and ends the loop.
        while (!folders.isEmpty()) {
            folders = FolderServerHelper.getCache().getSubFoldersByName(folders, folderNames, true);
            if (check != null) {
                AccessControlHelper.manager.checkAccess(folders, check);
            }
            folderNames.clear();

            Iterator nameIter = folders.persistableIterator();
            Iterator dataIter = pathTokenizers.iterator();
            while (nameIter.hasNext()) {
                Folder folder = (Folder) nameIter.next();
                PathData data = (PathData) dataIter.next();

                if (data.path.hasMoreTokens()) {
                    folderNames.add(data.path.nextToken());
                } else {
                    result[data.resultIndex] = folder;
                    nameIter.remove();
                    dataIter.remove();
                }
            }
        }

        WTList list = new WTArrayList(result.length);
        for (i = 0; i < result.length; i++) {
            list.add(orderedResults ? result[i] : (Folder) new PersistenceCloner(result[i]).getClone());
        }

        return list;
    }

    /**
     * Pairs a path's slot in the result array with the tokens still to resolve.
     */
    private final static class PathData {
        final int resultIndex;
        final StringTokenizer path;

        PathData(int resultIndex, StringTokenizer path) {
            this.resultIndex = resultIndex;
            this.path = path;
        }
    }

    static WTKeyedMap getFolderToContentsMap(WTSet folders, AccessPermission check)
            throws WTException {
        // Passes true as inLinkRole, which getStatementForContents receives as includeSharedMaps,
        // so shared content is included.
        return getFolderToContentsMap(folders, FolderEntry.class, true, check);
    }

    static WTKeyedMap getFolderToContentsMap(WTSet folders,
                                             Class contentClass,
                                             boolean inLinkRole,
                                             AccessPermission check)
            throws WTException {
        if (DEBUG && DebugProperties.isTrace(FolderLogic.class)) {
            LOG.enter(CLASSNAME, "getFolderToContentsMap", new Object[]{folders, contentClass,
                        new Boolean(inLinkRole), check});
        }

        // A content class outside FolderEntry is rejected with message 57.
        if (!FolderEntry.class.isAssignableFrom(contentClass)) {
            throw new WTRuntimeException(RESOURCE, "57",
                    new Object[]{contentClass.getName()});
        }

        // Every folder starts mapped to null, so folders with no readable contents stay null and a
        // row for an unknown folder can be detected.
        WTKeyedMap result = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(folders.size()));
        long[] folderVids = new long[folders.size()];
        int i = 0;
        for (Iterator iter = folders.referenceIterator(); iter.hasNext(); i++) {
            WTReference sourceReference = (WTReference) iter.next();
            folderVids[i] = ((ObjectIdentifier) sourceReference.getKey()).getId();
            result.put(sourceReference, null);
        }

        // includeRoleB is false, so each row pairs an entry with the folder that holds it rather
        // than with the link.
        StatementSpec select = getStatementForContents(folderVids,
                CollectionsHelper.getExcludedClasses(folders, Folder.class),
                contentClass, false, inLinkRole);

        //prevent LOG from being done unnecessarily.
        if (DEBUG && DebugProperties.isReport(FolderLogic.class)) LOG.report("Query for folder contents: " + select);

        // The query fills a valued map from entry to folder key; the entries are then loaded in
        // one batch.
        WTValuedHashMap queryResult = new WTValuedHashMap();
        PersistenceServerHelper.manager.query(select, queryResult);

        CollectionsServerHelper.inflate(queryResult.wtKeySet());
        for (WTValuedMap.WTValuedEntry item : (Set<WTValuedMap.WTValuedEntry>) queryResult.entrySet()) {
            Persistable entry = item.getKeyAsPersistable();
            // Unreadable entries are skipped silently rather than failing the call.
            if (check != null && !AccessControlHelper.manager.hasAccess(entry, check)) {
                continue;
            }

            QueryKey folderKey = (QueryKey) item.getValueAsQueryKey();
            if (!result.containsKey(folderKey)) {
                throw new WTRuntimeException("Query unexpectedly found a source folder that wasn't " +
                        "specified as a parameter. Folder: " + folderKey +
                        " Query: " + select);
            }

            WTSet contents = (WTSet) result.get(folderKey);
            if (contents == null) {
                contents = new WTHashSet();
                result.put(folderKey, contents);
            }
            contents.add(entry);
        }

        if (DEBUG && DebugProperties.isTrace(FolderLogic.class)) {
            LOG.exit(CLASSNAME, "getFolderToContentsMap", result);
        }

        return result;
    }

    static WTValuedMap getContentsToMembershipsMap(WTSet folders,
                                                   Class contentClass,
                                                   boolean inLinkRole,
                                                   AccessPermission check)
            throws WTException {
        // Collects each content and link pair into a map keyed by the content.
        final WTValuedHashMap result = new WTValuedHashMap();
        processContentToMembershipsMap(folders, contentClass, inLinkRole, check,
                new ContentToMembershipsMapProcessor() {
                    public void processElement(Persistable entry, Persistable link)
                            throws WTException {
                        result.put(entry, link);
                    }
                }
        );

        return result;
    }

    static void processContentToMembershipsMap(WTSet folders,
                                               Class contentClass,
                                               boolean inLinkRole,
                                               AccessPermission check,
                                               ContentToMembershipsMapProcessor processor)
            throws WTException {
        // A content class outside FolderEntry is rejected with message 57.
        if (!FolderEntry.class.isAssignableFrom(contentClass)) {
            throw new WTRuntimeException(RESOURCE, "57",
                    new Object[]{contentClass.getName()});
        }

        // Maps each folder identifier to the caller's reference, so links can point back at the
        // caller's folders without loading them again.
        WTValuedMap folderVidToSourceReferenceMap =
                new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(folders.size()));
        long[] folderVids = new long[folders.size()];
        int i = 0;
        for (Iterator iter = folders.referenceIterator(); iter.hasNext(); i++) {
            WTReference sourceReference = (WTReference) iter.next();
            ObjectIdentifier folderVid = (ObjectIdentifier) sourceReference.getKey();
            folderVids[i] = folderVid.getId();
            folderVidToSourceReferenceMap.put(folderVid, sourceReference);
        }

        // includeRoleB and includeSharedMaps follow the caller. With includeRoleB true, every row
        // is [entry classname, entry id, link classname, link id].
        StatementSpec select = getStatementForContents(folderVids,
                CollectionsHelper.getExcludedClasses(folders, Folder.class),
                contentClass, true, inLinkRole);
        ContentToMembershipsMapResultProcessor queryProcessor =
                new ContentToMembershipsMapResultProcessor(processor, check,
                        folderVidToSourceReferenceMap);

        PersistenceServerHelper.manager.query(select, queryProcessor);
    }

    /**
     * Handles query rows one at a time. Each row is turned into a loaded entry and a link that
     * points at the caller's folder, and rows the caller may not access are dropped.
     */
    private static class ContentToMembershipsMapResultProcessor implements ResultProcessor {
        private ContentToMembershipsMapProcessor processor;
        private AccessPermission permission;
        private WTValuedMap oidToFolderMap;
        private int size;

        public ContentToMembershipsMapResultProcessor(ContentToMembershipsMapProcessor processor,
                                                      AccessPermission permission,
                                                      WTValuedMap oidToFolderMap) {
            this.processor = processor;
            this.permission = permission;
            this.oidToFolderMap = oidToFolderMap;
            size = 0;
        }

        /**
         * Builds both references from the row's four values. An unknown classname is rethrown as
         * WTException.
         */
        public void addElement(Object currentElement) throws WTException {
            Object memberAndLink[] = (Object[]) currentElement;

            ObjectReference memberRef;
            ObjectReference linkRef;
            try {
                memberRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
                        Class.forName((String) memberAndLink[0]),
                        ((Number) memberAndLink[1]).longValue()));
                linkRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(
                        Class.forName((String) memberAndLink[2]),
                        ((Number) memberAndLink[3]).longValue()));
            } catch (ClassNotFoundException e) {
                throw new WTException(e);
            }

            // Load the member without access checking; access is checked below
            FolderEntry content = null;
            // nonRecursive holds the previous access setting, which the finally block restores
            // after the entry is loaded.
            boolean nonRecursive = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                content = (FolderEntry) memberRef.getObject();
            } finally {
                SessionServerHelper.manager.setAccessEnforced(nonRecursive);
            }

            // A row whose entry fails the permission is dropped and not counted in size.
            if (permission != null && !AccessControlHelper.manager.hasAccess(content, permission)) {
                return;
            }

            Persistable link = linkRef.getObject();
            // A membership link gets the loaded entry and the caller's folder reference. In rows
            // from the shortcut query both column pairs name the shortcut, so content is the
            // shortcut itself. A shared map gets its target folder reference replaced by the
            // caller's.
            if (link instanceof FolderMembership) {
                FolderMembership membership = (FolderMembership) link;
                membership.setRoleBObject(content);
                membership.setRoleAObjectRef(oidToFolderMap.getReference(membership.getRoleAObjectId()));
            } else if (link instanceof Shortcut) {
                Shortcut shortcut = (Shortcut) link;
                shortcut.setRoleBObject(((Shortcut) content).getRoleBObject());
                shortcut.setRoleAObjectRef(oidToFolderMap.getReference(shortcut.getRoleAObjectId()));
            } else { // SharedContainerMap
                SharedContainerMap map = (SharedContainerMap) link;
                map.setTargetFolderRef((ObjectReference) oidToFolderMap.getReference(
                        map.getTargetFolderRef()));
            }

            // size counts only rows passed to the callback.
            size++;
            processor.processElement(content, link);
        }

        public int size() {
            return size;
        }
    }

    private static final StatementSpec getStatementForContents(long[] sourceFolderVids,
                                                               List excludedClasses,
                                                               Class decoratorClass,
                                                               boolean includeRoleB,
                                                               boolean includeSharedMaps)
            throws WTException {
        // Builds a UNION ALL of up to four selects with the same four-column layout: membership
        // links, shortcuts, direct shared maps, and version shared maps. Each select returns the
        // entry's classname and id, followed by the link's or the folder's classname and id.
        CompoundQuerySpec union = new CompoundQuerySpec();
        try {
            union.setSetOperator(SetOperator.UNION_ALL);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e, "Unable to construct query in findFolderContents()");
        }

        QuerySpec entryQuery = new QuerySpec();
        // Joins membership to folder and member and keeps only folders whose id is among the given
        // ids.
        int productEntryIndex = entryQuery.appendClassList(decoratorClass, false);
        int membershipIndex = entryQuery.appendClassList(FolderMembership.class, false);
        int referenceFolderIndex = entryQuery.appendClassList(Folder.class, false);
        entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", productEntryIndex, false);
        entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", productEntryIndex, false);

        if (includeRoleB) {
            entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    membershipIndex, false);
            entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",
                    membershipIndex, false);
        } else {
            entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    referenceFolderIndex, false);
            entryQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",
                    referenceFolderIndex, false);
        }

        // The given exclusions are set on the Folder table, restricting which Folder subclasses
        // match.
        if (!excludedClasses.isEmpty()) {
            ClassTableExpression reference =
                    (ClassTableExpression) entryQuery.getFromClause().getTableExpressionAt(referenceFolderIndex);
            try {
                reference.setExcludedDescendants(excludedClasses);
            } catch (WTPropertyVetoException e) {
                throw new WTRuntimeException("Unable to set excludes: " + excludedClasses +
                        " on query: " + entryQuery);
            }
        }

        entryQuery.appendJoin(membershipIndex, "folder", referenceFolderIndex);
        entryQuery.appendJoin(membershipIndex, "member", productEntryIndex);
        entryQuery.appendWhere(new SearchCondition(Folder.class, "thePersistInfo.theObjectIdentifier.id",
                sourceFolderVids), new int[]{referenceFolderIndex});

        union.addComponent(entryQuery);

        QuerySpec shortcutQuery = new QuerySpec();
        // For FolderEntry the shortcut's target side is queried as CabinetBased.
        Class decoratorContentClass = decoratorClass;
        if (FolderEntry.class.equals(decoratorClass)) {
            decoratorContentClass = CabinetBased.class;
        }
        productEntryIndex = shortcutQuery.appendClassList(decoratorContentClass, false);
        int shortcutIndex = shortcutQuery.appendClassList(Shortcut.class, false);
        referenceFolderIndex = shortcutQuery.appendClassList(Folder.class, false);
        // The shortcut's own identity fills the first column pair. With includeRoleB it fills the
        // second pair too, which ContentToMembershipsMapResultProcessor relies on.
        shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", shortcutIndex, false);
        shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", shortcutIndex, false);

        if (includeRoleB) {
            shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    shortcutIndex, false);
            shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", shortcutIndex, false);
        } else {
            shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    referenceFolderIndex, false);
            shortcutQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id",
                    referenceFolderIndex, false);
        }

        if (!excludedClasses.isEmpty()) {
            ClassTableExpression reference =
                    (ClassTableExpression) shortcutQuery.getFromClause().getTableExpressionAt(referenceFolderIndex);
            try {
                reference.setExcludedDescendants(excludedClasses);
            } catch (WTPropertyVetoException e) {
                throw new WTRuntimeException("Unable to set excludes: " + excludedClasses +
                        " on query: " + entryQuery);
            }
        }

        shortcutQuery.appendJoin(shortcutIndex, "referencingFolder", referenceFolderIndex);
        shortcutQuery.appendJoin(shortcutIndex, "target", productEntryIndex);
        shortcutQuery.appendWhere(new SearchCondition(Folder.class, "thePersistInfo.theObjectIdentifier.id",
                sourceFolderVids), new int[]{referenceFolderIndex});

        union.addComponent(shortcutQuery);

        // Without shared maps only links and shortcuts are queried.
        if (!includeSharedMaps) {
            return union;
        }

        // Matches shared maps whose target folder is one of the given ids and whose shared object
        // id equals the entry's id. Without includeRoleB the second pair is the map's target
        // folder reference.
        QuerySpec sharedDirect = new QuerySpec();
        int sharedEntryIndex = sharedDirect.appendClassList(decoratorClass, false);
        int containerMapIndex = sharedDirect.appendClassList(SharedContainerMap.class, false);
        sharedDirect.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", sharedEntryIndex, false);
        sharedDirect.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sharedEntryIndex, false);
        if (includeRoleB) {
            sharedDirect.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    containerMapIndex, false);
            sharedDirect.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", containerMapIndex, false);
        } else {
            sharedDirect.appendSelectAttribute(TARGET_FOLDER_CLASSNAME,
                    containerMapIndex, false);
            sharedDirect.appendSelectAttribute(TARGET_FOLDER_ID, containerMapIndex, false);
        }

        sharedDirect.appendWhere(new SearchCondition(SharedContainerMap.class,
                TARGET_FOLDER_ID, sourceFolderVids), new int[]{containerMapIndex});

        sharedDirect.appendAnd();
        sharedDirect.appendWhere(new SearchCondition(SharedContainerMap.class,
                SHARED_OBJECT, decoratorClass, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{containerMapIndex, sharedEntryIndex});
        union.addComponent(sharedDirect);
        // If no subclasses that implement versions are possible, no need to
        // consider version-based sharing
        List iteratedClasses = getIteratedFolderEntries(decoratorClass);
        if (iteratedClasses.isEmpty()) {
            return union;
        }

        // Iterated subclasses are removed from the direct part and covered by the version part,
        // which the next select restricts to Iterated entries.
        ClassTableExpression entry =
                (ClassTableExpression) sharedDirect.getFromClause().getTableExpressionAt(sharedEntryIndex);
        try {
            entry.setExcludedDescendants(iteratedClasses);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }

        QuerySpec sharedVersion = new QuerySpec();
        sharedEntryIndex = sharedVersion.appendClassList(decoratorClass, false);
        containerMapIndex = sharedVersion.appendClassList(SharedContainerMap.class, false);

        List iterated = new ArrayList(1);
        iterated.add(Iterated.class);
        entry = (ClassTableExpression) sharedVersion.getFromClause().getTableExpressionAt(
                sharedEntryIndex);
        entry.setIncludedInterfaces(iterated);

        sharedVersion.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", sharedEntryIndex, false);
        sharedVersion.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", sharedEntryIndex, false);

        if (includeRoleB) {
            sharedVersion.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname",
                    containerMapIndex, false);
            sharedVersion.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", containerMapIndex, false);
        } else {
            sharedVersion.appendSelectAttribute(TARGET_FOLDER_CLASSNAME,
                    containerMapIndex, false);
            sharedVersion.appendSelectAttribute(TARGET_FOLDER_ID, containerMapIndex, false);
        }

        sharedVersion.appendWhere(new SearchCondition(SharedContainerMap.class,
                TARGET_FOLDER_ID, sourceFolderVids), new int[]{containerMapIndex});

        // A version entry matches when the map's shared version branch equals the entry's branch
        // and the VersionControlHelper iteration condition holds, or when the map names the
        // entry's own id.
        sharedVersion.appendAnd();
        sharedVersion.appendOpenParen();
        sharedVersion.appendOpenParen();
        sharedVersion.appendWhere(new SearchCondition(SharedContainerMap.class,
                SHARED_VERSION, Iterated.class, BRANCH_ID),
                new int[]{containerMapIndex, sharedEntryIndex});
        sharedVersion.appendAnd();
        sharedVersion.appendWhere(VersionControlHelper.getSearchCondition(Iterated.class, true),
                new int[]{sharedEntryIndex});
        sharedVersion.appendCloseParen();
        sharedVersion.appendOr();
        sharedVersion.appendWhere(new SearchCondition(SharedContainerMap.class,
                SHARED_OBJECT, decoratorClass, "thePersistInfo.theObjectIdentifier.id"),
                new int[]{containerMapIndex, sharedEntryIndex});
        sharedVersion.appendCloseParen();

        union.addComponent(sharedVersion);
        return union;
    }

    /**
     * Returns the subclasses of the given class that are also Iterated, cached per class as an
     * unmodifiable list; none yields the shared empty list.
     */
    private final static List getIteratedFolderEntries(Class folderEntryClass) throws WTException {
        List result;
        // The cache is a synchronized map filled without further locking. A repeated entry only
        // causes a recomputation, because the value depends only on the class.
        if (ITERATED_FOLDER_ENTRY_CACHE.containsKey(folderEntryClass)) {
            result = (List) ITERATED_FOLDER_ENTRY_CACHE.get(folderEntryClass);
        } else {
            // The two class lists are intersected with retainAll, so only classes valid for both
            // remain.
            Vector entries = DatabaseInfoUtilities.getValidSubClassInfos(folderEntryClass);
            entries.retainAll(DatabaseInfoUtilities.getValidSubClassInfos(Iterated.class));

            if (entries.size() > 0) {
                final List list = new ArrayList(entries.size());
                for (Iterator iter = entries.iterator(); iter.hasNext();) {
                    ClassInfo info = (ClassInfo) iter.next();
                    list.add(info.getBusinessClass());
                }
                result = Collections.unmodifiableList(list);
            } else {
                result = Collections.EMPTY_LIST;
            }

            ITERATED_FOLDER_ENTRY_CACHE.put(folderEntryClass, result);
        }

        return result;
    }

    /**
     * A null permission means no check; otherwise any denied element throws.
     */
    static void validate(WTCollection result, AccessPermission check)
            throws WTException {
        if (check != null) {
            AccessControlHelper.manager.checkAccess(result, check);
        }
    }

    /**
     * Called once per content and link pair that passes the access filter.
     */
    interface ContentToMembershipsMapProcessor {
        void processElement(Persistable entry, Persistable link) throws WTException;
    }
}
