/*
 * Keeps per-repository federation status rows (FederatableRepositoryStatus) in step with the life
 * of federatable objects, and dispatches inbound federation action requests. At startup it
 * registers event listeners for new versions, deletes, undo checkouts and stores. Each listener
 * passes the event's collection to a private handler that copies status rows, marks them DELETED,
 * vetoes the operation, or maintains collaboration source records. The PRE_UNDO_CHECKOUT listener
 * and the pre-delete handler share state through the transaction global map under
 * "FEDERATION_IGNORE_DELETE". performAction validates the repositories, then runs each queued
 * action and then each queued error action through delegates from FederationActionFactory.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fedInfra.collaboration.CollaborationHelper;
import wt.fedInfra.collaboration.CollaborationSourceInfo;
import wt.fedInfra.mapping.MappingHelper;
import wt.fedInfra.schema.federationAction.jaxb.FedAction;
import wt.fedInfra.schema.federationAction.jaxb.FedActionError;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.preference.PreferenceClient;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Holds no instance state; all its fields are static constants. Status data lives in the database,
 * and cross-event state lives in the transaction global map.
 */
public class StandardFederationInfrastructureService extends StandardManager implements wt.fedInfra.FederationInfrastructureService, wt.fedInfra.FederationInfrastructureSvrService {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogHelper.getLogger();
	/**
	 * Resource bundle name passed to FedInfraException by the pre-delete check; the other methods
	 * pass the same name as an inline literal.
	 */
	private static final String FEDINFRA_RESOURCE = "wt.fedInfra.fedInfraResource";

	/**
	 * Callers should obtain instances here so that StandardManager's initialize() has run before
	 * the service is used.
	 */
	public static StandardFederationInfrastructureService newStandardFederationInfrastructureService() throws WTException {
		StandardFederationInfrastructureService instance = new StandardFederationInfrastructureService();
		instance.initialize();
		return instance;
	}

	@Override
	protected void performStartupProcess() throws ManagerException {

		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				// The instanceof test makes any target that is not a WTCollection a silent no-op.
				Object obj = ((KeyedEvent) event).getEventTarget();
				if (obj instanceof WTCollection) {
					WTCollection c = (WTCollection) obj;
					processNewVersionMultiObjectEvent(c);
				}
			}
		}, VersionControlServiceEvent.generateEventKey("NEW_VERSION"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				Object obj = ((KeyedEvent) event).getEventTarget();
				if (obj instanceof WTCollection) {
					WTCollection c = (WTCollection) obj;
					processPreDeleteMultiObject(c);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				// The target is cast without a check. Its values are stored so that a later
				// pre-delete in the same transaction leaves those objects out of its status
				// bookkeeping.
				WTValuedHashMap m = (WTValuedHashMap) ((KeyedEvent) event).getEventTarget();
				Transaction.getGlobalMap().put("FEDERATION_IGNORE_DELETE", m.values());
			}
		}, WorkInProgressServiceEvent.generateEventKey("PRE_UNDO_CHECKOUT"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				Object obj = ((KeyedEvent) event).getEventTarget();
				if (obj instanceof WTCollection) {
					WTCollection c = (WTCollection) obj;
					processPreStoreMultiObjectEvent(c);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
		
		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				Object obj = ((KeyedEvent) event).getEventTarget();
				if (obj instanceof WTCollection) {
					WTCollection c = (WTCollection) obj;
					processPostStoreMultiObjectEvent(c);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("POST_STORE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

				Object obj = ((KeyedEvent) event).getEventTarget();
				if (obj instanceof WTCollection) {
					WTCollection c = (WTCollection) obj;
					processPostDeleteMultiObjectEvent(c);
				}
			}
		}, PersistenceManagerEvent.generateEventKey("POST_DELETE"));

		// The debug-only listeners are added only if debug logging is on when startup runs;
		// turning debug on later does not register them.
		if (logger.isDebugEnabled()) {

			getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
				@Override
				public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

					WTCollection c = (WTCollection) ((KeyedEvent) event).getEventTarget();
					logger.debug("objects = " + c);
				}
			}, FederationInfrastructureServiceEvent.generateEventKey("AcquireOwnership"));

			getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardFederationInfrastructureService.class.getName()) {
				@Override
				public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

					WTCollection c = (WTCollection) ((KeyedEvent) event).getEventTarget();
					logger.debug("objects = " + c);
				}
			}, FederationInfrastructureServiceEvent.generateEventKey("ReleaseOwnership"));
		}
	}

	/**
	 * Marks every status row that shares a ufid with a deleted federatable object as DELETED and
	 * saves those rows in one batch. Objects recorded by an undo checkout in the same transaction
	 * are excluded first. If any matched row is in MODIFY_ROOT, the whole delete is vetoed and
	 * nothing is saved. Example: deleting A (row MODIFY) and B (row MODIFY_ROOT) throws code 22
	 * listing B's role B reference, and A's row stays unchanged.
	 */
	private void processPreDeleteMultiObject(WTCollection c) throws WTException {

		WTCollection federatableColl = c.subCollection(Federatable.class);
		// Null when no undo checkout has run in this transaction. In that case every federatable
		// object in the delete is processed.
		WTCollection ignoreColl = (WTCollection) wt.pom.Transaction.getGlobalMap().get("FEDERATION_IGNORE_DELETE");
		WTCollection finalColl = new WTHashSet();
		if (federatableColl != null) {
			finalColl.addAll(federatableColl);
		}
		if (ignoreColl != null && ignoreColl.size() > 0) {
			finalColl.removeAll(ignoreColl);
		}
		Set ufids = new HashSet();
		if (finalColl != null && finalColl.size() > 0) {
			ufids = FederationInfrastructureHelper.getUfidsOfObjects(finalColl);
		}
		// An empty delete, or one made up only of ignored objects, leaves ufids empty and skips
		// the query entirely.
		if (ufids.size() > 0) {
			QuerySpec qs = new QuerySpec(FederatableRepositoryStatus.class);
			// Rows are matched on federationReference against the ufids, not on object ids, so
			// every row carrying one of these ufids is affected.
			qs.appendWhere(new SearchCondition(new ClassAttribute(FederatableRepositoryStatus.class, "federationReference"), "IN", new ArrayExpression(ufids.toArray())), new int[0]);
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			WTCollection statusDeleteColl = new WTHashSet();
			WTCollection deleteLocalMasterFailKeySet = new WTHashSet();
			while (qr.hasMoreElements()) {
				FederatableRepositoryStatus state = (FederatableRepositoryStatus) qr.nextElement();

				if (state.getFederationState().equals("MODIFY_ROOT")) {
					deleteLocalMasterFailKeySet.add(state.getRoleBObjectRef());
				}
				try {
					state.setFederationState("DELETED");
				} catch (WTPropertyVetoException ex) {
					throw new WTException(ex);
				}
				statusDeleteColl.add(state);
			}
			// The check runs after all rows have been scanned, so the exception lists every
			// MODIFY_ROOT object at once. It also runs before the save, so a vetoed delete changes
			// no row.
			if (deleteLocalMasterFailKeySet.size() > 0) {

				throw new FedInfraException(22, FEDINFRA_RESOURCE, fedInfraResource.OBJECTS_WITH_ORIGNAL_RIGHT_TO_MODIFY_PRESENT_IN_DELETE_OPERATION, null, deleteLocalMasterFailKeySet);
			}
			if (statusDeleteColl.size() > 0)
				PersistenceHelper.manager.save(statusDeleteColl);

		}
	}

	/**
	 * When a new federatable version lands on a different control branch than its predecessor,
	 * copies the predecessor branch's status rows onto the new branch. MODIFY_ROOT is downgraded
	 * to MODIFY in the copies. Example: a version on branch 200 derived from branch 100, whose
	 * rows are MODIFY_ROOT and MODIFY, gets two new rows on branch 200, both MODIFY.
	 */
	private void processNewVersionMultiObjectEvent(WTCollection c) throws WTException {

		WTCollection federatableColl = c.subCollection(Federatable.class);
		// Maps each new version's reference to the reference of the version it was derived from.
		WTValuedMap derivedFromMap = wt.vc.VersionControlHelper.service.derivedFroms(federatableColl);
		Map newOldMap = new HashMap();
		Iterator keyIt = derivedFromMap.keySet().iterator();
		WTSet newObjIdColl = new WTHashSet();
		while (keyIt.hasNext()) {
			try {
				ObjectReference newObjRef = (ObjectReference) keyIt.next();
				ObjectReference oldObjRef = (ObjectReference) derivedFromMap.get(newObjRef);
				// Status rows for Iterated objects are keyed on a ControlBranch identifier built
				// from the branch id, the same key getRightToModifyStatusObjects produces.
				ObjectIdentifier newObjId = ObjectIdentifier.newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier((Iterated) newObjRef.getObject()));
				ObjectIdentifier oldObjId = ObjectIdentifier.newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier((Iterated) oldObjRef.getObject()));
				// When both versions share a branch, rows keyed on that branch already exist, so
				// nothing is copied.
				if (newObjId.getId() != oldObjId.getId()) {
					newOldMap.put(newObjId, oldObjId);
					// Collects predecessor branch ids; these are the keys the status lookup below
					// searches on.
					newObjIdColl.add(oldObjId);
				}
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		// The lookup passes no state filter, so rows in every state are copied, DELETED included.
		HashMap retMap = getFederatableRepositoryStatusMap(newObjIdColl);
		Iterator it = newOldMap.keySet().iterator();
		WTCollection c1 = new WTHashSet();
		while (it.hasNext()) {
			ObjectIdentifier objId = (ObjectIdentifier) it.next();
			// A reference is rebuilt from the predecessor's branch identifier to match the map's
			// role B keys. A predecessor branch with no rows is skipped.
			Collection col = (Collection) retMap.get(ObjectReference.newObjectReference((ObjectIdentifier) newOldMap.get(objId)));
			if (col == null) {
				continue;
			}
			Iterator colIt = col.iterator();
			while (colIt.hasNext()) {
				FederatableRepositoryStatus state = (FederatableRepositoryStatus) colIt.next();
				// The copy keeps the predecessor row's role A reference and federation reference;
				// only role B is repointed, to the new branch.
				FederatableRepositoryStatus newState = new FederatableRepositoryStatus();
				try {
					newState.setRoleBObjectRef(ObjectReference.newObjectReference(objId));
					newState.setRoleAObjectRef(state.getRoleAObjectRef());
					newState.setFederationReference(state.getFederationReference());
					newState.setFederationState(state.getFederationState().equals("MODIFY_ROOT") ? "MODIFY" : state.getFederationState());
				} catch (WTPropertyVetoException ex) {
					throw new WTException(ex);
				}
				c1.add(newState);

			}
		}
		// All copies are saved in a single call, which is skipped when there is nothing to copy.
		if (c1.size() > 0) {
			PersistenceHelper.manager.save(c1);
		}

	}

	@Override
	public void performAction(FederationActionRequest req, FederationActionResponse res) throws WTException {

		String requestRepository = getValidRepositoryGUID(req.getTargetRepository());
		String sourceRepository = getValidRepositoryGUID(req.getSourceRepository());
		String responseRepository = getValidRepositoryGUID(res.getTargetRepository());
		// A null source skips this comparison, leaving the existence check below to decide.
		if (sourceRepository != null && !sourceRepository.equals(responseRepository)) {
			logger.debug("requesting and response repository are not same");
			throw new FedInfraException(32, "wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
		if (FederatableServerHelper.getRepository(sourceRepository) == null) {
			logger.debug("The requesting source repository does not exist in the Database.");
			throw new FedInfraException(43, "wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_REPOSITORY_NOT_FOUND, null);
		}
		// May be null. checkIsLocal then rejects every action except the delete and absent types
		// it exempts.
		Repository repository = FederatableServerHelper.getRepository(requestRepository);

		FedAction action = req.getNextAction();
		while (action != null) {

			logger.debug("current requested action = " + action);
			// The locality check comes before the delegate lookup. An unknown non-exempt action
			// aimed at a non-local repository therefore fails with code 24, not 25.
			checkIsLocal(repository, action.getActionType());

			// A new factory is created for each action. A null delegate means the type is unknown
			// and aborts the whole request.
			FederationActionDelegate actionDelegate = new FederationActionFactory().getAction(action.getActionType());
			if (actionDelegate != null) {
				actionDelegate.performAction(req, res);
			} else {
				logger.debug("current requested action is not valid");
				throw new FedInfraException(25, "wt.fedInfra.fedInfraResource", fedInfraResource.INVALID_ACTION_REQUESTED, null);
			}
			action = req.getNextAction();
		}

		FedActionError errorAction = req.getNextError();
		while (errorAction != null) {

			logger.debug("current requested error handling action = " + errorAction);
			checkIsLocal(repository, errorAction.getActionType());

			FederationActionDelegate actionDelegate = new FederationActionFactory().getAction(errorAction.getActionType());
			if (actionDelegate != null) {
				actionDelegate.handleError(req, res);
			} else {
				logger.debug("current requested error handling action is not valid");
				throw new FedInfraException(25, "wt.fedInfra.fedInfraResource", fedInfraResource.INVALID_ACTION_REQUESTED, null);
			}
			errorAction = req.getNextError();
		}

	}

	/**
	 * Keeps only the part before the first pipe: "abc|2" becomes "abc", and "a|b|c" becomes "a". A
	 * null value, or one without a pipe, is returned unchanged.
	 */
	private String getValidRepositoryGUID(String rGUID) {
		if (rGUID != null && rGUID.contains("|")) {
			return rGUID.substring(0, rGUID.indexOf('|'));
		}
		return rGUID;
	}

	/**
	 * Eight delete and absent action names skip the check. Every other action needs a non-null
	 * repository that reports itself local.
	 */
	private void checkIsLocal(Repository repository, String action) throws FedInfraException {

		// Delete and absent actions are accepted even when the target repository is not local
		boolean isLocalProcessingRequired = false;
		switch (action) {
			case "RequestFederatedDelete":
				isLocalProcessingRequired = true;
				break;
			case "FederatedDelete":
				isLocalProcessingRequired = true;
				break;
			case "RequestLocatableDelete":
				isLocalProcessingRequired = true;
				break;
			case "LocatableDelete":
				isLocalProcessingRequired = true;
				break;
			case "RequestLocatableAbsent":
				isLocalProcessingRequired = true;
				break;
			case "LocatableAbsent":
				isLocalProcessingRequired = true;
				break;
			case "RequestBACLocatableDelete":
				isLocalProcessingRequired = true;
				break;
			case "BACLocatableDelete":
				isLocalProcessingRequired = true;
				break;
		}

		// Example: "FederatedDelete" with a null repository passes. Any non-exempt action against
		// a non-local repository throws code 24.
		if (!isLocalProcessingRequired && (repository == null || !repository.isLocal())) {
			logger.debug("action not meant for current repository");
			throw new FedInfraException(24, "wt.fedInfra.fedInfraResource", fedInfraResource.ACTION_REQUEST_NOT_FOR_LOCAL_REPOSITORY, null);

		}

	}

	@Override
	public void removeFederatableRepositoryStatus(WTCollection wc) throws WTException {

		if (wc.size() == 0) {
			return;
		}

		QuerySpec qs = new QuerySpec(FederatableRepositoryStatus.class);
		qs.addClassList(FederatableRepositoryStatus.class, true);
		qs.appendWhere(new SearchCondition(new ClassAttribute(FederatableRepositoryStatus.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(wc.toIdArray())), new int[0]);

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		WTSet objsToRemove = new WTHashSet();
		while (qr.hasMoreElements()) {
			FederatableRepositoryStatus fedState = (FederatableRepositoryStatus) qr.nextElement();
			objsToRemove.add(fedState);
		}
		if (objsToRemove.size() > 0) {
			// The delete runs only if at least one row matched.
			PersistenceHelper.manager.delete(objsToRemove);
		}
	}

	@Override
	public void setFederatableRepositoryStatus(WTCollection wc, Repository repository, String fedRef, String fedState) throws WTException {
		Iterator it = wc.persistableIterator();
		WTCollection statusColl = new WTHashSet();
		while (it.hasNext()) {
			Federatable fed = (Federatable) it.next();
			FederatableRepositoryStatus status = new FederatableRepositoryStatus();
			try {
				status.setFederatable(fed);
				status.setRepository(repository);
				status.setFederationReference(fedRef);
				status.setFederationState(fedState);
			} catch (WTPropertyVetoException ex) {
				throw new WTException(ex);
			}
			statusColl.add(status);
		}
		if (statusColl.size() > 0) {
			PersistenceHelper.manager.save(statusColl);
		}
	}

	@Override
	public Collection<FederatableRepositoryStatus> getFederatableRepositoryStatus(WTCollection fedColl) throws WTException {

		return getFederatableRepositoryStatus(fedColl, null);
	}

	@Override
	public HashMap<ObjectReference, Collection<FederatableRepositoryStatus>> getFederatableRepositoryStatusMap(WTCollection fedColl) throws WTException {

		return getFederatableRepositoryStatusMap(fedColl, null);
	}

	@Override
	public Collection<FederatableRepositoryStatus> getFederatableRepositoryStatus(WTCollection fedColl, String fedState) throws WTException {
		Collection<FederatableRepositoryStatus> retColl = new ArrayList<>();
		if (fedColl == null || fedColl.size() == 0)
			return retColl;

		QuerySpec qs = new QuerySpec(FederatableRepositoryStatus.class);
		qs.addClassList(FederatableRepositoryStatus.class, true);
		qs.appendWhere(new SearchCondition(new ClassAttribute(FederatableRepositoryStatus.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(fedColl.toIdArray())), new int[0]);
		// Add the federationstate to the query, if passed on.
		if (fedState != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(FederatableRepositoryStatus.class, "federationState", "=", fedState), new int[0]);
		}

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements()) {
			FederatableRepositoryStatus fedState1 = (FederatableRepositoryStatus) qr.nextElement();
			retColl.add(fedState1);
		}

		return retColl;
	}

	@Override
	public HashMap<ObjectReference, Collection<FederatableRepositoryStatus>> getFederatableRepositoryStatusMap(WTCollection fedColl, String fedState) throws WTException {
		HashMap<ObjectReference, Collection<FederatableRepositoryStatus>> retMap = new HashMap<>();
		if (fedColl == null || fedColl.size() == 0)
			return retMap;

		QuerySpec qs = new QuerySpec(FederatableRepositoryStatus.class);
		qs.addClassList(FederatableRepositoryStatus.class, true);
		qs.appendWhere(new SearchCondition(new ClassAttribute(FederatableRepositoryStatus.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(fedColl.toIdArray())), new int[0]);
		if (fedState != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(FederatableRepositoryStatus.class, "federationState", "=", fedState), new int[0]);
		}

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements()) {
			FederatableRepositoryStatus fedState1 = (FederatableRepositoryStatus) qr.nextElement();
			ObjectReference fedRef = (ObjectReference) fedState1.getRoleBObjectRef();
			Collection retColl = (Collection) retMap.get(fedRef);
			// The first row seen for a reference creates its list; later rows append to it.
			if (retColl == null) {
				retColl = new ArrayList<>();
				retMap.put(fedRef, retColl);
			}
			retColl.add(fedState1);
		}

		return retMap;
	}

	/**
	 * Maps each Federatable in col to the reference that status rows use as role B: the
	 * ControlBranch identifier for Iterated objects, or the object's own identifier otherwise.
	 * Example: two iterations on one branch map to the same reference.
	 */
	public static HashMap<Federatable, ObjectReference> getRightToModifyStatusObjects(WTCollection col) throws WTException {

		HashMap<Federatable, ObjectReference> retMap = new HashMap<>();
		Iterator it = col.persistableIterator(Federatable.class, true);
		while (it.hasNext()) {
			Federatable fed = (Federatable) it.next();
			if (fed instanceof Iterated) {
				Iterated fedItr = (Iterated) fed;
				try {
					retMap.put(fed, ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier(fedItr))));
				} catch (ClassNotFoundException e) {
					logger.debug("class not found", e);
					throw new WTException(e);

				}
			} else
				retMap.put(fed, ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier(fed)));
		}
		return retMap;
	}

	/**
	 * Vetoes storing CollaborationSourceInfo objects that lack a repository reference or whose
	 * repository already has an associated CollaborationSourceInfo. Both failures throw code -1
	 * with a plain message. The checks run only when the subcollection holds nothing but
	 * CollaborationSourceInfo instances.
	 */
	private void processPreStoreMultiObjectEvent(WTCollection c) throws WTException {

		if (c.containsInstance(CollaborationSourceInfo.class)) {
			WTCollection w = c.subCollection(CollaborationSourceInfo.class);
			if (w.containsOnly(CollaborationSourceInfo.class)) {
				Iterator it = w.persistableIterator();
				while (it.hasNext()) {
					CollaborationSourceInfo info = (CollaborationSourceInfo) it.next();
					if(info.getRepositoryReference() == null) {
						throw new FedInfraException(-1, "Missing required Repository Reference on Collaboration Source Info");
					}
					// Runs one query per object. A single conflict rejects the whole stored batch.
					if(getAssociatedSite(info.getRepository()).size() > 0) {
						throw new FedInfraException(-1, "Repository is already associated with another Collaboration Source Info");
					}
				}
			}
		}
	}
	
	/**
	 * After a store has passed the pre-store checks, registers one mapping source per stored
	 * CollaborationSourceInfo, using its repository GUID, source name and description.
	 */
	private void processPostStoreMultiObjectEvent(WTCollection c) throws WTException {

		if (c.containsInstance(CollaborationSourceInfo.class)) {
			WTCollection w = c.subCollection(CollaborationSourceInfo.class);
			if (w.containsOnly(CollaborationSourceInfo.class)) {
				Iterator it = w.persistableIterator();
				while (it.hasNext()) {
					CollaborationSourceInfo info = (CollaborationSourceInfo) it.next();
					String guid = info.getRepositoryGUID();
					MappingHelper.service.addMappingSource(guid, null, info.getSourceName(), null, info.getDescription());
				}
			}
		}
	}
	
	/**
	 * Finds CollaborationSourceInfo rows whose repository reference key equals the repository's
	 * object identifier. The caller only looks at the result's size.
	 */
	private static QueryResult getAssociatedSite(Repository repository)throws WTException {
		QuerySpec qs = new QuerySpec(CollaborationSourceInfo.class);
		SearchCondition sc = new SearchCondition(CollaborationSourceInfo.class, "theRepositoryReference.key", "=", repository.getPersistInfo().getObjectIdentifier());
		qs.appendWhere(sc, new int[]{0});
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return qr;
	}
	
	/**
	 * When preference clients are deleted, deletes the CollaborationSourceInfo linked to each one.
	 * The lookup runs once per client, and clients without a linked record are skipped.
	 */
	private void processPostDeleteMultiObjectEvent(WTCollection c) throws WTException {
		if (c.containsInstance(PreferenceClient.class)) {
			WTCollection w = c.subCollection(PreferenceClient.class);
			if (w.containsInstance(PreferenceClient.class)) {
				Iterator<PreferenceClient> it = w.persistableIterator();
				while (it.hasNext()) {
					CollaborationSourceInfo li = CollaborationHelper.getCollaborationSourceInfo(it.next());
					if (li != null) {
						PersistenceHelper.manager.delete(li);
					}
				}
			}
		}
	}
}
