/*
 * Reacts to check-in, undo-checkout and workspace-deletion events for CAD documents kept in
 * workspaces. Pre-check-in stores the workspace of the first checked-in object in the EPM context,
 * or the string "null" if there is none, and leaves a family-table data container in the method
 * context. Post-check-in takes both back, checks in extra family tables, re-adds parts, and builds
 * and populates targets. Undo checkout shares a stack of containers in the method context: the pre
 * handler reuses the top container or pushes a new one, and the post handler pops one. Deleting
 * workspaces removes their folders and config specs, then emails owners whose workspaces another
 * user deleted.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.build.BuildHelper;
import wt.build.NoRulesToBuildException;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTableHelper;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.listeners.EPMEventServiceHelper;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMOwnershipHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.notify.WTDistributionList;
import wt.notify.templateProcessor.EmailTemplateNotificationRequest;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartConfigSpec;
import wt.pom.Transaction;
import wt.sandbox.SandboxConfigSpec;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

public class WorkspaceManagerListeners {

    /**
     * Resource bundle used for every localized error, event and mail text in this class.
     */
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	/**
	 * Method-context key; while it is present, workspace deletion keeps the workspace folder and
	 * deletes only the config specs.
	 */
	private static final String USER_DISABLE_IN_PROGRESS = "wt.epm.workspace.EPMBaselineService.USER_DISABLE_IN_PROGRESS";

	/**
	 * Handles the post check-in event: processes family tables, checks the check-in
	 * dependencies and builds of the EPM documents, refreshes the checked in parts
	 * in the workspace and dispatches the check-in complete event.
	 */
	protected static void processPostMultiCheckinEvent( WTValuedMap pairs ) throws WTException 
	{
		// Runs before the in-progress check, so every post-check-in event, nested ones included,
		// consumes and removes the container left by the pre-check-in handler.
		processFamilyTablesOnPostMultyCheckin();

		// Check-ins or moves flagged as already in progress skip the workspace reconciliation
		// below.
		if (BaselineServiceUtility.isCheckinOrMoveInProgress()) {
			return;
		}		

		EPMWorkspace workspace = null;
		// The pre-check-in handler stores the string "null" when it found no workspace, so it is
		// compared here before the value is cast to EPMWorkspace.
		if (!"null".equals(EPMContextHelper.manager.get(EPMWorkspace.class))) {
			workspace = (EPMWorkspace)EPMContextHelper.manager.get(EPMWorkspace.class);
		}
		if (workspace == null) {
			return;
		}

		WTCollection plobjects = pairs.wtValues();

		WTCollection EPMDocsToCheckInWithoutChanges = plobjects.subCollection(EPMDocument.class, true);
		WTCollection ppobjects = plobjects.subCollection(WTPart.class, true);

		// Parts in personal cabinets are left out of the remove-and-re-add cycle below.
		ppobjects.removeAll(FolderHelper.getObjsInPersonalCabinets(ppobjects));
		WTValuedMap ownershipProperties = null;
		try {
			// Ownership is taken before removal, and connectAll swaps the collection's entries for
			// the owned objects that ownershipProperties returns as keys.
			WorkInProgressServerHelper.putInTxMapForValidateModifiable(ppobjects);
			ownershipProperties = EPMOwnershipHelper.takeOwnership(ppobjects);
			ppobjects.connectAll(ownershipProperties.wtKeySet(), false);
			EPMWorkspaceHelper.manager.removeFromWorkspace(workspace, ppobjects);	
			// Each document is checked against its predecessor iteration so its dependencies are
			// validated against this workspace.
			for( Iterator iter = EPMDocsToCheckInWithoutChanges. persistableIterator(); iter.hasNext(); )
			{
				EPMDocument plobject = (EPMDocument)iter.next();
				EPMDocument fresh = (EPMDocument)VersionControlHelper.service.predecessorOf(plobject);

				BaselineServiceUtility.checkCheckinDependencies(fresh, plobject, workspace);	 
			}
			processBuild (EPMDocsToCheckInWithoutChanges, workspace);
		} finally {
			// Ownership is restored even if a step above throws; the null check covers
			// takeOwnership itself failing.
			if (ownershipProperties != null) {
				ppobjects.connectAll(EPMOwnershipHelper.restoreOwnership(ownershipProperties), false);
			}
		}

		// Parts go back into the workspace only after ownership is restored, so the workspace
		// holds the restored objects.
		EPMWorkspaceHelper.manager.addToWorkspace(workspace, ppobjects);

		Vector allFetchedDocuments = EPMHelper.toVector( EPMDocsToCheckInWithoutChanges );
		EPMEventServiceHelper.service.dispatchCheckInCompleteEvent(allFetchedDocuments, workspace.getDocConfigSpec() );

	}

	private static QueryResult processBuild (WTCollection epmdocs, EPMWorkspace workspace) throws WTException
	{
		// Copying into a set collapses duplicate documents before the build.
		WTHashSet docs = new WTHashSet();

		for( Iterator iter = epmdocs. persistableIterator(); iter.hasNext(); )
		{
			docs.add((EPMDocument)iter.next());
		}

		QueryResult results = new QueryResult();
		ConfigSpec configSpec = null;
		WTContainerRef containerReference = WTContainerRef.newWTContainerRef((ObjectIdentifier)workspace.getContainerReference().getKey());

		// Project containers get a sandbox config spec that wraps the NO_WORKING filter; any other
		// container uses the filter spec directly.
		if ( EPMContainerHelper.isProject(containerReference) ) {

			SandboxConfigSpec auConfigSpec = null;
			try {
				auConfigSpec = SandboxConfigSpec.newSandboxConfigSpec(containerReference, true, false, null,
						new EPMConfigSpecFilter( EPMDocConfigSpec.newEPMDocConfigSpec(), EPMFilters.NO_WORKING )) ;
			}
			catch (WTPropertyVetoException exx) {
				// Wrapped so that callers only deal with WTException.
				throw new WTException(exx);
			}


			configSpec = auConfigSpec;
		}

		else {
			configSpec = new EPMConfigSpecFilter( EPMDocConfigSpec.newEPMDocConfigSpec(),
					EPMFilters.NO_WORKING );
		}

		// NoRulesToBuildException is swallowed, so documents without build rules leave results
		// empty instead of failing the check-in; any other WTException propagates.
		try {
			results.append(BuildHelper.service.buildTargetsForSource(docs, configSpec).getObjectVectorIfc());
		} catch (WTException ex) {
			if (!(ex instanceof NoRulesToBuildException)) {
				throw ex;
			}
		}
		// Built targets found in the workspace checkpoint are populated into the workspace with
		// its populate rule; none found means nothing is populated.
		QueryResult checkResult = BaselineServiceUtility.isAnyVersionInBaseline( results, workspace.getCheckpoint() );

		if (checkResult.size() > 0) {
			Vector allDocuments = checkResult.getObjectVectorIfc().getVector();
			EPMBaselineHelper.service.populate(workspace, allDocuments, workspace.getPopulateRule());
		}
		return results;
	}

	/**
	 * Sentinel marker: a context value identical to it counts as no container at all.
	 */
	private final static Object nothing = new Object();

	protected static void processFamilyTablesOnPostMultyCheckin() throws wt.util.WTException
	{
		// Read and then removed, so a container serves exactly one post-check-in pass.
		Object object = MethodContext.getContext().get( EPMCheckinDataContainer.class );
		EPMCheckinDataContainer container = (object == nothing ? null : (EPMCheckinDataContainer)object );
		MethodContext.getContext().remove( EPMCheckinDataContainer.class );
		if ( container != null )
		{
			// Conflicts detected after check-in abort with message 140 before any family table is
			// moved or checked in.
			if ( container.isFamilyTablePostCheckinConflicts() )
			{
				throw new WTException(WTMessage.getLocalizedMessage(EPMRESOURCE, "140", new Object []{}));
			}

			// Tables are moved next to their top generic before the extra ones are checked in.
			container.moveFamilyTablesToTheSameFolderAsTopGeneric();
			Collection ftObjs = container.getExtraFamilyTablesToCheckIn();
			if(ftObjs != null && !ftObjs.isEmpty()) {
				Collection ftToCheckIn = new ArrayList(ftObjs.size());
				EPMWorkspace workspace = container.getWorkspace();

				WTKeyedMap m = new WTKeyedHashMap();
				for(Iterator iter = ftObjs.iterator(); iter.hasNext();) {
					Object theObject = iter.next();
					if(theObject != null && theObject instanceof EPMSepFamilyTable) {
						EPMSepFamilyTable table = (EPMSepFamilyTable)theObject;
						// Private working copies are turned into regular checkouts first, so they
						// can be checked in like the rest.
						if(WorkInProgressHelper.isPrivateWorkingCopy(table)) {
							table = convertFTtoRegularCheckout(table);
						}

						Object value = null;

						// A checked-out table, or one past its first iteration, goes in with a
						// null option. Only a first-iteration table that is not checked out gets a
						// target folder below. For example, a new table's first iteration is
						// placed in a folder; its third iteration is not.
						if(WorkInProgressHelper.isCheckedOut(table) || !VersionControlHelper.service.isFirstIteration(table) ) {
							m.put(table, value );
						}
						else {
							ftToCheckIn.add((EPMSepFamilyTable)table );
						}

					}
				}

				if(ftToCheckIn != null && !ftToCheckIn.isEmpty()) {
					WTValuedMap targetMap = EPMFamilyTableHelper.getFTToTargetFolderMap(workspace, 
							ftToCheckIn, true, null);
					for(Iterator iter = ftToCheckIn.iterator(); iter.hasNext();) {
						EPMSepFamilyTable ft = (EPMSepFamilyTable)iter.next();
						Folder f = (Folder)targetMap.getPersistable(ft);
						// With no mapped target folder, the workspace document folder is used.
						if(f == null) {
							f = workspace.getDocFolder();
						}

						m.put(ft, new CheckinOption(f, "" ));
					}
				}

				if(m != null && !m.isEmpty()) {
					// The nested check-in may change the in-progress flag, so the caller's value
					// is saved and put back afterwards.
					boolean isCheckinOrMoveInProgress = BaselineServiceUtility.isCheckinOrMoveInProgress();	
					EPMWorkspaceHelper.manager.checkin(workspace, m, new WTHashSet(), new WTHashSet());
					BaselineServiceUtility.setCheckinOrMoveInProgress(isCheckinOrMoveInProgress);
				} 			
			}
		}
	}

	protected static void processPreMultiCheckinEvent( WTValuedMap pairs ) throws WTException {

		WTCollection objectsToCheckIn = pairs.wtValues();

		List l = EPMHelper.toList(objectsToCheckIn);
		// Precondition: pairs is not empty. The workspace of the first object is used for the
		// whole batch.
		Workable selectedObject =  (Workable)l.get(0);
		EPMWorkspace workspace = BaselineServiceUtility.getAssociatedWorkspace(selectedObject);

		if ( workspace != null )
			EPMContextHelper.manager.put( EPMWorkspace.class, workspace);
		else
		{
			// The string marks that a lookup ran and found no workspace; later handlers test for
			// it.
			EPMContextHelper.manager.put( EPMWorkspace.class, "null");
		}

		// Must run after the workspace is stored, because the family-table check reads it from the
		// EPM context.
		checkFamilyTablesOnPreCheckin( objectsToCheckIn );

	}

	protected static void checkFamilyTablesOnPreCheckin( WTCollection objectsToCheckIn ) throws WTException
	{

		// Looks up a container under the class-name key and removes it; without one, a new
		// container is built from the documents and family tables being checked in.
		Object obj = MethodContext.getContext().get( EPMCheckinDataContainer.class.getName() );

		EPMCheckinDataContainer container = (obj == nothing ? null :(EPMCheckinDataContainer)obj );

		MethodContext.getContext().remove( EPMCheckinDataContainer.class.getName() );

		if ( container == null )
		{
			EPMWorkspace workspace = null;

			Object object = EPMContextHelper.manager.get(EPMWorkspace.class);
			// The instanceof test rejects the "null" string marker, so the container gets a null
			// workspace in that case.
			if ( object != null && object instanceof EPMWorkspace) {
				workspace = (EPMWorkspace)object;
			}

			container = new EPMCheckinDataContainer( workspace, objectsToCheckIn.subCollection(EPMDocument.class), objectsToCheckIn.subCollection(EPMSepFamilyTable.class) );
		}

		// Stored under the class key, which is where post-check-in looks for it.
		MethodContext.getContext().put( EPMCheckinDataContainer.class, container );

		if ( container.isFamilyTableConflicts() )
		{
			EPMNonoverridableConflicts conflictsData = container.getConflicts();

			// A conflict flag with no detailed conflicts ends in the generic message 140;
			// otherwise the conflicts object throws its own exception.
			if ( !conflictsData.isConflicts() )
			{
				throw new WTException(WTMessage.getLocalizedMessage(EPMRESOURCE, "140", new Object[]{}));
			}

			conflictsData.throwException();
		}
	}


	protected static void processPreMultiUndoCheckOutEvent( WTValuedMap pairs ) throws WTException
	{	
		// Set first and cleared only in the post handler's finally block, so it stays set even
		// when this method returns early or throws.
		WorkspaceUndocheckoutManager.setUndoCheckoutInProgress(true);

		WTCollection plobjects = pairs.wtValues();
		WTCollection owobjects = pairs.wtKeySet();

		WTCollection EPMDocsCheckouted = plobjects.subCollection(EPMDocument.class, true);
		WTCollection ftCheckouted = plobjects.subCollection(EPMSepFamilyTable.class, true);	

		List l = EPMHelper.toList(EPMDocsCheckouted);

		// EPM documents among the keys are handed to the container as originals for rollback.
		WTCollection rollbackHandledObjects = owobjects.subCollection(EPMDocument.class, true);	

		Workable selectedObject = null;
		EPMWorkspace workspace = null;

		// The workspace comes from the first checked-out document only; a batch of family tables
		// alone records "null".
		if (l.size() > 0){
			selectedObject = (Workable)l.get(0);
			workspace = BaselineServiceUtility.getAssociatedWorkspace(selectedObject);	
		}

		if (workspace != null){
			EPMContextHelper.manager.put(EPMWorkspace.class, workspace);
		}else{
			EPMContextHelper.manager.put(EPMWorkspace.class, "null");		
		}

		// The workspace marker is recorded even when the method returns here with neither
		// documents nor tables.
		if (l.size() == 0 && ftCheckouted.size() == 0){
			return;
		}

		checkFamilyTablesOnPreUndoCheckout( l, ftCheckouted ).setDocOriginals( rollbackHandledObjects );


	}

	protected static void processPostMultiUndoCheckOutEvent( WTValuedMap pairs ) throws WTException
	{
		try
		{
			processFamilyTablesOnPostMultyUndoCheckout();
		}finally
		{
			// Cleared even when the family-table rollback throws.
			WorkspaceUndocheckoutManager.setUndoCheckoutInProgress(false);
		}
	}

	protected static  EPMUndoCheckoutDataContainer checkFamilyTablesOnPreUndoCheckout( 
			List selectedCADDocumentsToCheckOut, WTCollection objectsToUndoCheckOut ) throws WTException
	{
		EPMUndoCheckoutDataContainer container = null;

		// The stack lets nested undo-checkout events share state: a container already on top is
		// reused, and otherwise a new one is pushed.
		java.util.Stack stack = (java.util.Stack)MethodContext.getContext().get( EPMUndoCheckoutDataContainer.class );

		if ( stack != null )
		{
			if ( stack.size() > 0 )
			{
				container = (EPMUndoCheckoutDataContainer)stack.peek();
			}
		}
		else
		{
			stack = new java.util.Stack();
		}

		if ( container == null )
		{
			container = new EPMUndoCheckoutDataContainer( selectedCADDocumentsToCheckOut, objectsToUndoCheckOut );
			stack.push( container );
		}

		// Put back every time, so a newly created stack is stored too.
		MethodContext.getContext().put( EPMUndoCheckoutDataContainer.class, stack );

		if ( container.isFamilyTableConflicts() )
		{
			EPMNonoverridableConflicts ftConflicts = container.getConflicts();

			if ( !ftConflicts.isConflicts() )
			{
				// A conflict flag without detailed conflicts ends in generic message 62; otherwise
				// the conflicts object throws.
				throw new WTException( EPMRESOURCE, "62", new Object[]{} );
			}

			ftConflicts.throwException();
		}
		return container;
	}

	protected static EPMUndoCheckoutDataContainer processFamilyTablesOnPostMultyUndoCheckout() throws WTException
	{
		EPMUndoCheckoutDataContainer container = null;

		java.util.Stack stack = (java.util.Stack)MethodContext.getContext().get( EPMUndoCheckoutDataContainer.class );

		// Pops one container per post event; a missing or empty stack returns null and rolls
		// nothing back.
		if ( stack != null && !stack.empty() )
		{
			container = (EPMUndoCheckoutDataContainer)stack.pop();

			if ( container != null )
			{
				container.rollbackFamilyTables();
			}
		}
		return container;
	}

	/**
	 * On workspace deletion deletes the workspace folders and config specs
	 * and notifies the owners of workspaces deleted by another user.
	 * 
	 * @param workspaces
	 * @throws wt.util.WTException
	 */
	protected static void processPostDeleteWorkspaceEvent( WTCollection workspaces ) throws WTException
	{

		Iterator iter = workspaces.persistableIterator();

		WTPrincipalReference currentUserPR = SessionHelper.manager.getPrincipalReference();

		// owners to notify about the deletion
		HashMap userMap = new HashMap(workspaces.size());
		// accessEnforced and constraintsExists hold the state from before an override, and are
		// used only when overrideDeleteNeeded is true.
		boolean overrideDeleteNeeded = false;
		boolean accessEnforced = true;
		boolean constraintsExists = true;



		while ( iter.hasNext() )
		{
			EPMWorkspace workspace = (EPMWorkspace)iter.next();

			overrideDeleteNeeded = false;
			WTPrincipalReference workspaceOwner = workspace.getPrincipalReference();

			// Workspaces owned by the current user are deleted under normal access checks; others
			// need administrative access on their container.
			if ( !workspaceOwner.equals( currentUserPR ) )
			{
				WTContainerRef container = WTContainerRef.newWTContainerRef( (ObjectIdentifier)workspace.getContainerReference().getKey());

				// This flag is reset for each workspace, so only foreign workspaces are deleted
				// with access enforcement off.
				overrideDeleteNeeded = true;

				boolean hasAdministrativeAccess = AccessControlHelper.manager.hasAccess( currentUserPR.getPrincipal(), container, AccessPermission.ADMINISTRATIVE );

				// One foreign workspace without administrative access aborts the whole event with
				// message 207.
				if ( !hasAdministrativeAccess )
				{
					WTMessage message = new WTMessage( EPMRESOURCE, "207", new Object[]{ IdentityFactory.getDisplayIdentifier(workspace) });
					throw new WTException(message);
				}

			}

			try
			{
				if ( overrideDeleteNeeded )
				{
					// The previous enforcement setting is saved so the finally block can restore
					// it.
					accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
					constraintsExists = MethodContext.getContext().containsKey(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);

					// The override key is added only if absent, so the finally block removes only
					// what this iteration added.
					if(!constraintsExists) {
						MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, new Boolean(true));
					}

				}


				// delete the workspace folder unless a user disable is in progress
				if (!MethodContext.getContext().containsKey(USER_DISABLE_IN_PROGRESS)) {

					Folder workspaceFolder = workspace.getFolder();
					WTHashSet folders = new WTHashSet(1);
					folders.add(workspaceFolder);

					Object key = StandardFolderService.OVERRIDE_ACCESS_FOR_CLEANUP_LINK;
					// A cleanup-link set is created in the global transaction map only for
					// override deletions; any set already present then collects the folder.
					if (overrideDeleteNeeded && !Transaction.containsKeyInContext(key, true, false)) {
						Transaction.getGlobalMap().put(key, new WTHashSet(WTHashSet.getInitialCapacity( folders.size() ) ) );
					}
					WTSet deleteCollectLinks = (WTSet) Transaction.getInContext(key, true, false);

					if(deleteCollectLinks != null) {
						deleteCollectLinks.connectAll(folders);
					}

					PersistenceHelper.manager.delete(folders);
				}


				// delete configspecs if any
				WTPartConfigSpec partConfigSpec = workspace.getPartConfigSpec();
				EPMDocConfigSpec epmDocConfigSpec = workspace.getDocConfigSpec();

				if ( partConfigSpec != null )
				{
					partConfigSpec = (WTPartConfigSpec)PersistenceHelper.manager.delete( partConfigSpec );
				}

				if ( epmDocConfigSpec != null )
				{
					epmDocConfigSpec = (EPMDocConfigSpec)PersistenceHelper.manager.delete( epmDocConfigSpec );
				}


				// receiver of notification is owner
				WTPrincipalReference owner = workspace.getPrincipalReference();
				// continue still runs the finally block, which restores access enforcement.
				if ( owner.equals( currentUserPR ) ) {
					continue;
				}

				WTCollection subscribedObjects = (WTCollection)userMap.get(owner);
				if ( subscribedObjects == null )
				{
					subscribedObjects = new WTArrayList();
					userMap.put(owner, subscribedObjects );
				}

				// Workspaces are grouped by owner, so each owner gets one mail listing all of
				// their deleted workspaces.
				subscribedObjects.add(workspace);
			}
			finally
			{
				if ( overrideDeleteNeeded )
				{
					SessionServerHelper.manager.setAccessEnforced(accessEnforced);
					if(!constraintsExists) {
						MethodContext.getContext().remove(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE);
					}
				}
			}
		}

		Iterator usersToReceiveNotification = userMap.keySet().iterator();

		while ( usersToReceiveNotification.hasNext() )
		{
			WTPrincipalReference principalReference =
					(WTPrincipalReference)usersToReceiveNotification.next();

			sendMail( principalReference, (WTCollection)userMap.get(principalReference) );
		}

	}

	/**
	 * Converts a private working copy of a family table into a regular checkout.
	 *
	 * It may be used in listeners to convert private checkout to regular checkout 
	 * in case if object was modified in another workspace.
	 * 
	 * @param privateObject
	 * @return the regular working copy
	 * @throws WTException
	 */
	private static EPMSepFamilyTable convertFTtoRegularCheckout(EPMSepFamilyTable privateObject) throws WTException {
		// Anything that is not a private working copy is returned unchanged.
		if(!WorkInProgressHelper.isPrivateWorkingCopy(privateObject)) {
			return privateObject;
		}

		try {
			/*
			 * get the original copy of the private working copy
			 */
			EPMSepFamilyTable ftPrivate = (EPMSepFamilyTable)WorkInProgressHelper.service.originalCopyOf(privateObject);

			// Working from the latest iteration of the original makes the checkout state checked
			// below the current one.
			if(!ftPrivate.isLatestIteration()) {
				ftPrivate = (EPMSepFamilyTable)VersionControlHelper.
						service.getLatestIteration(ftPrivate, false);
			}

			// If the original also has a regular checkout, that checkout is first made private
			// with access enforcement off, and then the given private copy becomes the regular
			// checkout.
			if(WorkInProgressHelper.isCheckedOut(ftPrivate)) {
				/*
				 * convert the existing checkout to a private one with access enforcement disabled
				 */
				boolean checkWTGroups = SessionServerHelper.manager.setAccessEnforced(false);
				try{
					EPMSepFamilyTable ftRegular = (EPMSepFamilyTable)WorkInProgressHelper.service.workingCopyOf(ftPrivate);
					WorkInProgressHelper.service.
							convertCheckout(ftRegular, true, WorkInProgressState.PRIVATE_WORKING);
				}finally {
					SessionServerHelper.manager.setAccessEnforced(checkWTGroups);	
				}
			}

			// Returns the working copy of the converted checkout, which is not the object passed
			// in.
			return (EPMSepFamilyTable)WorkInProgressHelper.service.
					convertCheckout(privateObject, true, WorkInProgressState.WORKING).getWorkingCopy();
		}
		catch (wt.util.WTPropertyVetoException wtpve) {
			throw new WTException( wtpve );
		}			
	}

	private static void sendMail( WTPrincipalReference principalReference, WTCollection fds )
	{	
		try
		{
			// The cast assumes the owner principal is a user.
			WTUser receiver = (WTUser)principalReference.getPrincipal();

			WTDistributionList distributionList = new WTDistributionList();

			distributionList.addUser(receiver);
			EmailTemplateNotificationRequest mail = EmailTemplateNotificationRequest.newEmailTemplateNotificationRequest( distributionList, fds, false );

			mail.setEvent(EPMRESOURCE, "214", null);

			mail.setTrxDescription(EPMRESOURCE, "213", null);
			mail.setMessage(EPMRESOURCE, "185", null);
			mail.setSubscriptionOwner(receiver.getFullName());
			mail.setSubject(EPMRESOURCE, "184", null);

			WTUser sender = (wt.org.WTUser)SessionHelper.manager.getPrincipal();
			// The sender and event initiator are the current session user, who performed the
			// deletion.
			mail.setSender(sender.getEMail());
			mail.setEventInitiator(sender.getFullName());		
			mail.send();
		}
		catch (WTException ex)
		{
			// Failures are printed rather than thrown, so one failed mail does not stop the
			// remaining notifications or undo the deletion.
			ex.printStackTrace();
		}

	}

}
