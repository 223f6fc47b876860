package wt.vc.wip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderMembership;
import wt.folder.IteratedFolderMemberLink;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.StandardVersionControlService;
import wt.vc.VersionControlHelper;
import wt.vc.struct.StructHelper;

public class StandardWorkInProgressService extends StandardManager implements WorkInProgressService, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardWorkInProgressService.class.getName();
	private static final String RESOURCE = "wt.vc.wip.wipResource";
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardWorkInProgressService newStandardWorkInProgressService() throws WTException {
		StandardWorkInProgressService instance = new StandardWorkInProgressService();
		instance.initialize();
		return instance;
	}

	public CheckoutLink checkout(Workable workable, Folder folder, String note) throws WTException, WTPropertyVetoException {
		WorkInProgressState state = WorkInProgressHelper.getState(workable);
		if (state != null && state != WorkInProgressState.CHECKED_IN)
			throw new ObjectsAlreadyCheckedOutException(RESOURCE, "11", new Object[] { workable.getIdentity() }, getCheckedOutToWorkingMap(single(workable)));
		IterationInfo iteration = workable.getIterationInfo();
		if (iteration != null && !iteration.isLatest())
			throw new WorkInProgressException(RESOURCE, "10", null);
		Transaction trx = new Transaction();
		try {
			trx.start();
			dispatch(WorkInProgressServiceEvent.PRE_CHECKOUT, single(workable), WorkInProgressState.WORKING);
			Workable working = (Workable) ((WTObject) workable).duplicate();
			working.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.WORKING));
			IterationInfo info = working.getIterationInfo();
			if (info != null && note != null)
				info.setNote(note);
			if (info != null) {
				info.setPredecessor(ObjectReference.newObjectReference(workable));
				info.setDerivedFrom(ObjectReference.newObjectReference(workable));
			}
			if (folder != null && working instanceof Foldered)
				FolderHelper.assignLocation((Foldered) working, folder);
			workable.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.CHECKED_OUT));
			PersistenceServerHelper.manager.update(workable);
			leaveOutOfLocationCheck(trx, working);
			working = (Workable) PersistenceHelper.manager.store(working);
			CheckoutLink link = new CheckoutLink();
			link.setRoleAObject(workable);
			link.setRoleBObject(working);
			link = (CheckoutLink) PersistenceHelper.manager.store(link);
			WTValuedHashMap map = new WTValuedHashMap();
			map.put(workable, working);
			dispatch(WorkInProgressServiceEvent.POST_CHECKOUT, map, WorkInProgressState.WORKING);
			trx.commit();
			trx = null;
			if (logger.isDebugEnabled())
				logger.debug("checked out " + workable);
			return link;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTCollection checkout(WTCollection workables, Folder folder, String note) throws WTException, WTPropertyVetoException {
		return checkout(workables, folder, note, false, null);
	}

	public WTCollection checkout(WTCollection workables, Folder folder, String note, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException {
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(workables, AccessPermission.MODIFY);
		WTHashSet links = new WTHashSet();
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Iterator iter = workables.persistableIterator(); iter.hasNext();) {
				CheckoutLink link = checkout((Workable) iter.next(), folder, note);
				if (state != null && !WorkInProgressState.WORKING.equals(state))
					link = convertCheckout(link.getWorkingCopy(), false, state);
				links.add(link);
			}
			trx.commit();
			trx = null;
			return links;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public CheckoutLink convertCheckout(Workable workingCopy, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException {
		if (!WorkInProgressHelper.isWorkingCopy(workingCopy))
			throw new WorkInProgressException(RESOURCE, "12", new Object[] { workingCopy.getIdentity() });
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(workingCopy, AccessPermission.MODIFY);
		QueryResult found = PersistenceHelper.manager.navigate(workingCopy, CheckoutLink.ORIGINAL_COPY_ROLE, CheckoutLink.class, false);
		if (!found.hasMoreElements())
			throw new WorkInProgressException(RESOURCE, "12", new Object[] { workingCopy.getIdentity() });
		CheckoutLink link = (CheckoutLink) found.nextElement();
		WTValuedHashMap map = new WTValuedHashMap();
		map.put(link.getOriginalCopy(), workingCopy);
		Transaction trx = new Transaction();
		try {
			trx.start();
			dispatch(WorkInProgressServiceEvent.PRE_CONVERT_CHECKOUT, map, state);
			workingCopy.setCheckoutInfo(newCheckoutInfo(state));
			PersistenceServerHelper.manager.update(workingCopy);
			dispatch(WorkInProgressServiceEvent.POST_CONVERT_CHECKOUT, map, state);
			trx.commit();
			trx = null;
			return link;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTCollection convertCheckout(WTCollection workingCopies, boolean checkAccess, WorkInProgressState state) throws WTException, WTPropertyVetoException {
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(workingCopies, AccessPermission.MODIFY);
		WTHashSet links = new WTHashSet();
		for (Iterator iter = workingCopies.persistableIterator(); iter.hasNext();)
			links.add(convertCheckout((Workable) iter.next(), false, state));
		return links;
	}

	public Folder getCheckoutFolder() throws WTException {
		return FolderHelper.service.getPersonalCabinet(SessionHelper.manager.getPrincipal());
	}

	public Workable checkin(Workable workable, String note) throws WTException, WTPropertyVetoException {
		Transaction trx = new Transaction();
		try {
			trx.start();
			Workable checkedIn = checkin(workable, note, null);
			trx.commit();
			trx = null;
			return checkedIn;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTCollection checkin(WTCollection workables, String note) throws WTException, WTPropertyVetoException {
		WTKeyedHashMap workablesToNotes = new WTKeyedHashMap();
		for (Iterator iter = workables.persistableIterator(); iter.hasNext();)
			workablesToNotes.put((Persistable) iter.next(), note);
		return checkin(workablesToNotes, null);
	}

	public WTCollection checkin(WTKeyedMap workablesToNotes, WTValuedMap workablesToFolders) throws WTException, WTPropertyVetoException {
		WTHashSet result = new WTHashSet();
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Iterator iter = workablesToNotes.wtKeySet().persistableIterator(); iter.hasNext();) {
				Workable workable = (Workable) iter.next();
				Folder folder = (workablesToFolders == null) ? null : (Folder) workablesToFolders.getPersistable(workable);
				result.add(checkin(workable, (String) workablesToNotes.get(workable), folder));
			}
			trx.commit();
			trx = null;
			return result;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	private Workable checkin(Workable workable, String note, Folder folder) throws WTException, WTPropertyVetoException {
		Workable working = WorkInProgressHelper.isCheckedOut(workable) ? workingCopyOf(workable) : workable;
		if (working == null || !WorkInProgressHelper.isWorkingCopy(working) && (folder == null || !FolderHelper.service.inPersonalCabinet((Foldered) working)))
			throw new WorkInProgressException(RESOURCE, "12", new Object[] { workable.getIdentity() });
		Workable original = originalCopyOf(working);
		if (original == null || original == working) {
			working.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.CHECKED_IN));
			if (note != null)
				working.getIterationInfo().setNote(note);
			PersistenceServerHelper.manager.update(working);
			if (folder != null && working instanceof Foldered)
				FolderHelper.service.changeFolder((Foldered) working, folder);
			return working;
		}
		WTValuedHashMap map = new WTValuedHashMap();
		map.put(original, working);
		dispatch(WorkInProgressServiceEvent.PRE_CHECKIN, map, WorkInProgressHelper.getState(working));
		Workable checkedIn = (Workable) VersionControlHelper.service.newIteration(working);
		if (checkedIn.getMasterReference() != null)
			checkedIn.getMasterReference().refresh();
		VersionControlHelper.service.supersede(original, checkedIn);
		VersionControlHelper.setDerivedFrom(checkedIn, ObjectReference.newObjectReference(working));
		checkedIn.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.CHECKED_IN));
		checkedIn.getIterationInfo().setNote(note);
		if (checkedIn instanceof Foldered)
			FolderHelper.assignLocation((Foldered) checkedIn, (folder != null) ? folder : FolderHelper.service.getFolder((Foldered) original));
		original.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.CHECKED_IN));
		PersistenceServerHelper.manager.update(original);
		leaveOutOfLocationCheck(Transaction.getCurrentTransaction(), checkedIn);
		checkedIn = (Workable) PersistenceHelper.manager.store(checkedIn);
		VersionControlHelper.setDerivedFrom(checkedIn, null);
		PersistenceServerHelper.manager.update(checkedIn);
		deleteWorkingCopy(original, working);
		map = new WTValuedHashMap();
		map.put(original, checkedIn);
		dispatch(WorkInProgressServiceEvent.POST_CHECKIN, map, WorkInProgressState.CHECKED_IN);
		return checkedIn;
	}

	public Workable undoCheckout(Workable workable) throws WTException, WTPropertyVetoException {
		Workable working = WorkInProgressHelper.isCheckedOut(workable) ? workingCopyOf(workable) : workable;
		Workable original = (working == null || !WorkInProgressHelper.isWorkingCopy(working)) ? null : originalCopyOf(working);
		if (original == null)
			throw new WorkInProgressException(RESOURCE, "12", new Object[] { workable.getIdentity() });
		Transaction trx = new Transaction();
		try {
			trx.start();
			WTValuedHashMap map = new WTValuedHashMap();
			map.put(original, working);
			dispatch(WorkInProgressServiceEvent.PRE_UNDO_CHECKOUT, map, WorkInProgressHelper.getState(working));
			original.setCheckoutInfo(newCheckoutInfo(WorkInProgressState.CHECKED_IN));
			PersistenceServerHelper.manager.update(original);
			deleteWorkingCopy(original, working);
			dispatch(WorkInProgressServiceEvent.POST_UNDO_CHECKOUT, map, WorkInProgressState.CHECKED_IN);
			trx.commit();
			trx = null;
			return original;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTCollection undoCheckouts(WTCollection workables) throws WTException {
		WTHashSet result = new WTHashSet();
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Iterator iter = workables.persistableIterator(); iter.hasNext();)
				result.add(undoCheckout((Workable) iter.next()));
			trx.commit();
			trx = null;
			return result;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTCollection getLocked(WTCollection workables) throws WTException {
		WTHashSet result = new WTHashSet();
		for (Iterator iter = workables.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof Lockable && LockHelper.isLocked((Lockable) object))
				result.add(object);
		}
		return result;
	}

	public boolean isLocked(Workable workable) throws WTException {
		return LockHelper.isLocked(workable);
	}

	public WTCollection allWorkingCopiesOf(Workable workable) throws WTException {
		WTHashSet result = new WTHashSet();
		Workable original = WorkInProgressHelper.isWorkingCopy(workable) ? originalCopyOf(workable) : workable;
		if (original == null) {
			result.add(workable);
			return result;
		}
		if (PersistenceHelper.isPersistent(original)) {
			QueryResult found = PersistenceHelper.manager.navigate(original, CheckoutLink.WORKING_COPY_ROLE, CheckoutLink.class, true);
			while (found.hasMoreElements())
				result.add(found.nextElement());
		}
		return result;
	}

	public Workable workingCopyOf(Workable original) throws WTException {
		if (WorkInProgressHelper.isWorkingCopy(original))
			return original;
		return (Workable) otherSide(original, CheckoutLink.WORKING_COPY_ROLE);
	}

	public Workable originalCopyOf(Workable workingCopy) throws WTException {
		if (!WorkInProgressHelper.isWorkingCopy(workingCopy))
			return workingCopy;
		return (Workable) otherSide(workingCopy, CheckoutLink.ORIGINAL_COPY_ROLE);
	}

	public WTValuedMap getCheckedOutToWorkingMap(WTCollection checkedOut) throws WTException {
		WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(checkedOut.size()));
		for (Iterator iter = checkedOut.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof Workable && WorkInProgressHelper.isCheckedOut((Workable) object)) {
				Workable working = workingCopyOf((Workable) object);
				if (working != null)
					result.put((Workable) object, working);
			}
		}
		return result;
	}

	public WTCollection findPreCheckedInObjects(WTCollection workables) throws WTException {
		WTHashSet result = new WTHashSet();
		for (Iterator iter = workables.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) object) && otherSide((Workable) object, CheckoutLink.ORIGINAL_COPY_ROLE) == null)
				result.add(object);
		}
		return result;
	}

	public WTValuedMap derivedFroms(WTCollection workables) throws WTException {
		WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(workables.size()));
		WTHashSet iterations = new WTHashSet();
		for (Iterator iter = workables.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			Persistable original = (object instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) object))
					? otherSide((Workable) object, CheckoutLink.ORIGINAL_COPY_ROLE) : null;
			if (original != null)
				result.put((Persistable) object, original);
			else if (object instanceof Iterated)
				iterations.add(object);
		}
		if (!iterations.isEmpty())
			result.putAll(VersionControlHelper.service.derivedFroms(iterations));
		return result;
	}

	public WTValuedMap getWorkingToOriginalMap(WTCollection workingCopies) throws WTException {
		return workingToOriginal(workingCopies, true);
	}

	public WTValuedMap getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(WTCollection workingCopies) throws WTException {
		return workingToOriginal(workingCopies, false);
	}

	private WTValuedMap workingToOriginal(WTCollection workingCopies, boolean allPrivate) throws WTException {
		WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(workingCopies.size()));
		for (Iterator iter = workingCopies.persistableIterator(); iter.hasNext();) {
			Object object = iter.next();
			if (!(object instanceof Workable))
				continue;
			Workable workable = (Workable) object;
			Workable working = WorkInProgressHelper.isWorkingCopy(workable) ? workable
					: (WorkInProgressHelper.isCheckedOut(workable) ? workingCopyOf(workable) : null);
			if (working == null)
				continue;
			if (!allPrivate && working != workable && WorkInProgressHelper.isPrivateWorkingCopy(working))
				continue;
			Workable original = (Workable) otherSide(working, CheckoutLink.ORIGINAL_COPY_ROLE);
			if (original != null)
				result.put(working, original);
		}
		return result;
	}

	private Persistable otherSide(Workable workable, String role) throws WTException {
		if (!PersistenceHelper.isPersistent(workable))
			return null;
		QueryResult found = PersistenceHelper.manager.navigate(workable, role, CheckoutLink.class, true);
		return found.hasMoreElements() ? (Persistable) found.nextElement() : null;
	}

	private static WTHashSet single(Workable workable) {
		WTHashSet set = new WTHashSet();
		set.add(workable);
		return set;
	}

	private static void leaveOutOfLocationCheck(Transaction trx, Workable workable) {
		WTHashSet branch = new WTHashSet(1, CollectionsHelper.VERSION_FOREIGN_KEY);
		branch.add(workable);
		trx.getLocalMap().put(StandardVersionControlService.SVCS_CONTROLBRANCH_CREATE_IGNORE_KEY, branch);
	}

	private void deleteWorkingCopy(Workable original, Workable working) throws WTException {
		for (QueryResult contents = (working instanceof ContentHolder) ? PersistenceHelper.manager.navigate(working, "theContentItem", HolderToContent.class, false) : new QueryResult(); contents.hasMoreElements();)
			PersistenceHelper.manager.delete((Persistable) contents.nextElement());
		for (QueryResult uses = StructHelper.service.navigateUses(working, false); uses.hasMoreElements();)
			PersistenceHelper.manager.delete((Persistable) uses.nextElement());
		QueryResult links = PersistenceHelper.manager.find(CheckoutLink.class, original, CheckoutLink.ORIGINAL_COPY_ROLE, working);
		while (links.hasMoreElements())
			PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
		links = (working instanceof Foldered) ? PersistenceHelper.manager.find(IteratedFolderMemberLink.class, FolderHelper.service.getFolder((Foldered) working), FolderMembership.FOLDER_ROLE, working) : new QueryResult();
		if (links.hasMoreElements())
			PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
		PersistenceServerHelper.manager.remove(working);
	}

	private static CheckoutInfo newCheckoutInfo(WorkInProgressState state) {
		CheckoutInfo info = CheckoutInfo.newCheckoutInfo();
		info.setState(state);
		return info;
	}

	private void dispatch(String eventType, Object target, WorkInProgressState state) throws WTException {
		WorkInProgressServiceEvent event = new WorkInProgressServiceEvent(eventType, target, state);
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}

	public QueryResult findCheckedOutObjects(WTContainer container) throws WTException {
		ObjectVector found = new ObjectVector();
		for (Iterator iter = checkedOutIn(container).iterator(); iter.hasNext();)
			found.addElement(iter.next());
		return new QueryResult(found);
	}

	public Map findCheckedOutObjects(WTCollection principals, WTCollection containers) throws WTException {
		Map result = new HashMap();
		for (Iterator containerIter = containers.persistableIterator(); containerIter.hasNext();) {
			for (Iterator iter = checkedOutIn((WTContainer) containerIter.next()).iterator(); iter.hasNext();) {
				Workable workable = (Workable) iter.next();
				for (Iterator principalIter = principals.persistableIterator(); principalIter.hasNext();) {
					WTPrincipal principal = (WTPrincipal) principalIter.next();
					if (WorkInProgressHelper.isCheckedOut(workable, principal)) {
						WTHashSet owned = (WTHashSet) result.get(principal);
						if (owned == null)
							result.put(principal, owned = new WTHashSet());
						owned.add(workable);
					}
				}
			}
		}
		return result;
	}

	private List checkedOutIn(WTContainer container) throws WTException {
		QuerySpec qs = new QuerySpec(Workable.class);
		qs.appendWhere(new SearchCondition(Workable.class, "checkoutInfo.state", SearchCondition.EQUAL, WorkInProgressState.CHECKED_OUT.toString()),
				new int[] { 0 });
		ObjectIdentifier containerId = PersistenceHelper.getObjectIdentifier(container);
		List result = new ArrayList();
		for (QueryResult found = PersistenceHelper.manager.find((StatementSpec) qs); found.hasMoreElements();) {
			Object object = found.nextElement();
			WTContainerRef ref = (object instanceof WTContained) ? ((WTContained) object).getContainerReference() : null;
			if (containerId != null && ref != null && containerId.equals(ref.getKey()))
				result.add(object);
		}
		return result;
	}
}
