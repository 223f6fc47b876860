package wt.sandbox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baselineable;
import wt.vc.Versioned;

public class StandardSandboxService extends StandardManager implements SandboxService, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardSandboxService.class.getName();
	private static final String RESOURCE = "wt.sandbox.sandboxResource";
	private static final String BRANCH_ID = "roleBObjectRef.key.branchId";
	private static final String ORIGINAL_ID = "roleAObjectRef.key.id";
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardSandboxService newStandardSandboxService() throws WTException {
		StandardSandboxService instance = new StandardSandboxService();
		instance.initialize();
		return instance;
	}

	public boolean isWorkingCopy(Persistable object) throws WTException {
		return object instanceof Iterated && PersistenceHelper.isPersistent(object) && checkoutLinkOfWorkingCopy((Iterated) object) != null;
	}

	public Versioned getWorkingCopyOf(Versioned original) throws WTException {
		SandboxCheckoutLink link = checkoutLinkOfOriginal(original);
		return link == null ? null : (Versioned) link.getRoleBObject();
	}

	public Versioned getWorkingCopyOf(Versioned original, WTContainerRef sandbox) throws WTException {
		Versioned working = getWorkingCopyOf(original);
		if (working == null || sandbox == null)
			return working;
		return (working instanceof WTContained && sandbox.equals(((WTContained) working).getContainerReference())) ? working : null;
	}

	public Versioned getOriginalCopyOf(Versioned workingCopy) throws WTException {
		SandboxCheckoutLink link = checkoutLinkOfWorkingCopy(workingCopy);
		return link == null ? null : (Versioned) link.getRoleAObject();
	}

	public SandboxBaseline getSandboxBaseline(WTContainerRef container) throws WTException {
		if (container == null)
			return null;
		QuerySpec spec = new QuerySpec(SandboxBaseline.class);
		spec.appendWhere(new SearchCondition(SandboxBaseline.class, WTContained.CONTAINER_ID, SearchCondition.EQUAL, ((ObjectIdentifier) container.getKey()).getId()), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(spec);
		return found.hasMoreElements() ? (SandboxBaseline) found.nextElement() : null;
	}

	public void addToSandboxBaseline(WTCollection objects, WTContainerRef container) throws WTException {
		addToSandboxBaseline(objects, container, true);
	}

	public void addToSandboxBaseline(WTCollection objects, WTContainerRef container, boolean checkAccess) throws WTException {
		if (objects == null || objects.isEmpty())
			return;
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(objects, AccessPermission.READ);
		Transaction trx = new Transaction();
		try {
			trx.start();
			SandboxBaseline baseline = getSandboxBaseline(container);
			if (baseline == null) {
				baseline = SandboxBaseline.newSandboxBaseline();
				baseline.setContainerReference(container);
				baseline = (SandboxBaseline) PersistenceHelper.manager.store(baseline);
			}
			WTHashSet members = new WTHashSet();
			for (QueryResult found = PersistenceHelper.manager.navigate(baseline, BaselineMember.BASELINEABLE_ROLE, BaselineMember.class, true); found.hasMoreElements();)
				members.add((Persistable) found.nextElement());
			for (Iterator iter = objects.persistableIterator(); iter.hasNext();) {
				Object object = iter.next();
				if (object instanceof Baselineable && !members.contains((Persistable) object)) {
					PersistenceServerHelper.manager.insert(BaselineMember.newBaselineMember(baseline, (Baselineable) object));
					members.add((Persistable) object);
				}
			}
			trx.commit();
			trx = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public WTSet getSubsetCheckedOutToSandbox(WTCollection objects, WTContainerRef sandbox) throws WTException {
		return GetSubsetWithWorkingCopyInSandbox.get(objects, sandbox, true);
	}

	public WTSet getSubsetSupersededInSandbox(WTCollection objects, WTContainerRef sandbox) throws WTException {
		return GetSubsetWithWorkingCopyInSandbox.get(objects, sandbox);
	}

	public WTSet getSandboxWorkingCopySubset(WTCollection objects, boolean excludeTerminal) throws WTException {
		return GetSandboxWorkingCopySubset.get(objects, excludeTerminal);
	}

	public Map checkout(WTCollection objects, WTContainerRef sandbox, Folder folder, String note, boolean checkAccess) throws WTException, WTPropertyVetoException {
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(objects, AccessPermission.MODIFY);
		Map result = new HashMap();
		WTValuedMap originalToWorking = new WTValuedHashMap();
		Map originalToKey = new HashMap();
		for (Iterator iter = objects.referenceIterator(); iter.hasNext();) {
			WTReference key = (WTReference) iter.next();
			Versioned original = (Versioned) key.getObject();
			if (getWorkingCopyOf(original) != null)
				throw new WTException(RESOURCE, sandboxResource.ALREADY_CHECKED_OUT, new Object[] { original.getIdentity() });
			originalToWorking.put(original, null);
			originalToKey.put(original, key);
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			dispatch(new SandboxServiceCheckoutEvent(SandboxServiceCheckoutEvent.PRE_SB_CHECKOUT_EVENT, originalToWorking));
			for (Iterator iter = originalToKey.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Versioned original = (Versioned) entry.getKey();
				Versioned working = VersionControlHelper.service.newVersion(original, VersionControlHelper.getVersionIdentifier(original), VersionControlHelper.nextIterationId(original));
				if (note != null)
					working.getIterationInfo().setNote(note);
				if (working instanceof WTContained)
					((WTContained) working).setContainerReference(sandbox);
				if (working instanceof Interoperable) {
					((Interoperable) working).setInteropInfo(InteropInfo.newDefaultInteropInfo());
					setIopState(working, IOPState.IOP_O_O);
				}
				if (folder != null && working instanceof FolderEntry)
					FolderHelper.assignLocation((FolderEntry) working, folder);
				working = (Versioned) PersistenceHelper.manager.store(working);
				SandboxCheckoutLink link = new SandboxCheckoutLink();
				link.setRoleAObject(original);
				link.setRoleBObject(working);
				PersistenceServerHelper.manager.insert(link);
				setInteropState(original, InteropState.CHECKED_OUT);
				PersistenceServerHelper.manager.update(original);
				if (original instanceof Lockable)
					LockHelper.service.lock((Lockable) original);
				originalToWorking.put(original, working);
				WTReference key = (WTReference) entry.getValue();
				result.put(key, key instanceof VersionReference ? VersionReference.newVersionReference(working) : ObjectReference.newObjectReference(working));
			}
			dispatch(new SandboxServiceCheckoutEvent(SandboxServiceCheckoutEvent.POST_SB_CHECKOUT_EVENT, originalToWorking));
			trx.commit();
			trx = null;
			if (logger.isDebugEnabled())
				logger.debug("checked out to " + sandbox + ": " + originalToWorking);
			return result;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public Map checkin(WTKeyedMap objectsToInitialCheckinData, String note, WTCollection objectsToDeprecate, boolean checkAccess) throws WTException, WTPropertyVetoException {
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(objectsToInitialCheckinData.wtKeySet(), AccessPermission.MODIFY);
		WTSet workingCopies = new WTHashSet();
		WTKeyedMap initialData = new WTKeyedHashMap();
		WTValuedMap workingToOriginal = new WTValuedHashMap();
		Map workingToKey = new HashMap();
		for (Iterator iter = objectsToInitialCheckinData.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			WTReference key = (WTReference) entry.getKey();
			Versioned working = (Versioned) key.getObject();
			workingCopies.add(working);
			workingToKey.put(working, key);
			Versioned original = getOriginalCopyOf(working);
			if (original != null)
				workingToOriginal.put(working, original);
			else if (entry.getValue() != null)
				initialData.put(working, entry.getValue());
			else
				throw new WTException(RESOURCE, sandboxResource.NOT_CHECKED_OUT, new Object[] { working.getIdentity() });
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			SandboxServiceCheckinEvent.firePreCheckinEvent(getManagerService(), workingCopies, initialData, workingToOriginal);
			WTValuedMap workingToCheckedIn = new WTValuedHashMap();
			WTValuedMap workingToInitial = new WTValuedHashMap();
			for (Iterator iter = workingCopies.persistableIterator(); iter.hasNext();) {
				Versioned working = (Versioned) iter.next();
				Versioned original = (Versioned) workingToOriginal.getPersistable(working);
				Versioned checkedIn;
				if (original != null) {
					checkedIn = (Versioned) VersionControlHelper.service.newIteration(working);
					VersionControlHelper.service.supersede(original, checkedIn);
					VersionControlHelper.setIterationIdentifier(checkedIn, VersionControlHelper.nextIterationId(original));
					if (checkedIn instanceof WTContained)
						((WTContained) checkedIn).setContainerReference(((WTContained) original).getContainerReference());
					if (checkedIn instanceof Interoperable)
						((Interoperable) checkedIn).setInteropInfo(InteropInfo.newDefaultInteropInfo());
					if (checkedIn instanceof FolderEntry && original instanceof FolderEntry)
						FolderHelper.assignLocation((FolderEntry) checkedIn, FolderHelper.service.getFolder((FolderEntry) original));
					releaseOriginal(original);
					removeCheckoutLinks(working);
				} else {
					InitialCheckinData data = (InitialCheckinData) initialData.get(working);
					checkedIn = VersionControlHelper.service.newVersion(working, VersionControlHelper.getVersionIdentifier(working), VersionControlHelper.nextIterationId(working));
					if (checkedIn instanceof WTContained && data.getTargetContainerRef() != null)
						((WTContained) checkedIn).setContainerReference(data.getTargetContainerRef());
					if (checkedIn instanceof Interoperable)
						((Interoperable) checkedIn).setInteropInfo(InteropInfo.newDefaultInteropInfo());
					if (data.getFolder() != null && checkedIn instanceof FolderEntry)
						FolderHelper.assignLocation((FolderEntry) checkedIn, data.getFolder());
				}
				if (note != null)
					checkedIn.getIterationInfo().setNote(note);
				checkedIn = (Versioned) PersistenceHelper.manager.store(checkedIn);
				SandboxCheckinLink link = new SandboxCheckinLink();
				link.setRoleAObject(working);
				link.setRoleBObject(checkedIn);
				PersistenceServerHelper.manager.insert(link);
				setIopState(working, IOPState.IOP_TERMINAL);
				PersistenceServerHelper.manager.update(working);
				workingToCheckedIn.put(working, checkedIn);
				if (original == null)
					workingToInitial.put(working, checkedIn);
			}
			WTSet deprecated = new WTHashSet();
			if (objectsToDeprecate != null) {
				for (Iterator iter = objectsToDeprecate.persistableIterator(); iter.hasNext();) {
					Persistable object = (Persistable) iter.next();
					setIopState(object, IOPState.IOP_DEPRECATED);
					PersistenceServerHelper.manager.update(object);
					deprecated.add(object);
				}
			}
			if (!workingToInitial.isEmpty())
				SandboxServiceInitialCheckinEvent.fireInitialCheckinEvent(getManagerService(), workingToInitial, initialData);
			SandboxServiceCheckinEvent.firePostCheckinEvent(getManagerService(), workingCopies, initialData, workingToOriginal, workingToCheckedIn, deprecated);
			trx.commit();
			trx = null;
			Map result = new HashMap();
			for (Iterator iter = workingToCheckedIn.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Persistable working = ((WTReference) entry.getKey()).getObject();
				WTReference key = (WTReference) workingToKey.get(working);
				Iterated checkedIn = (Iterated) ((WTReference) entry.getValue()).getObject();
				result.put(key, key instanceof VersionReference ? VersionReference.newVersionReference(checkedIn) : ObjectReference.newObjectReference(checkedIn));
			}
			return result;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public Set undoCheckout(WTSet objects, boolean checkAccess) throws WTException, WTPropertyVetoException {
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(objects, AccessPermission.DELETE);
		Set notCheckedOut = new HashSet();
		WTValuedMap workingToOriginal = new WTValuedHashMap();
		for (Iterator iter = objects.referenceIterator(); iter.hasNext();) {
			WTReference ref = (WTReference) iter.next();
			Persistable working = ref.getObject();
			Versioned original = working instanceof Versioned ? getOriginalCopyOf((Versioned) working) : null;
			if (original == null)
				notCheckedOut.add(ref);
			else
				workingToOriginal.put(working, original);
		}
		if (workingToOriginal.isEmpty())
			return notCheckedOut;
		Transaction trx = new Transaction();
		try {
			trx.start();
			dispatch(new SandboxServiceUndoCheckoutEvent(SandboxServiceUndoCheckoutEvent.PRE_SB_UNDO_CHECKOUT_EVENT, workingToOriginal));
			undoCheckouts(workingToOriginal);
			dispatch(new SandboxServiceUndoCheckoutEvent(SandboxServiceUndoCheckoutEvent.POST_SB_UNDO_CHECKOUT_EVENT, workingToOriginal));
			trx.commit();
			trx = null;
			return notCheckedOut;
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	public void removeObjects(WTSet objects, boolean checkAccess) throws WTException {
		if (objects == null || objects.isEmpty())
			return;
		if (checkAccess)
			AccessControlHelper.manager.checkAccess(objects, AccessPermission.DELETE);
		WTValuedMap workingToOriginal = new WTValuedHashMap();
		for (Iterator iter = objects.persistableIterator(); iter.hasNext();) {
			Persistable object = (Persistable) iter.next();
			Versioned original = object instanceof Versioned ? getOriginalCopyOf((Versioned) object) : null;
			if (original != null)
				workingToOriginal.put(object, original);
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			if (!workingToOriginal.isEmpty()) {
				dispatch(new SandboxServiceUndoCheckoutEvent(SandboxServiceUndoCheckoutEvent.PRE_SB_UNDO_CHECKOUT_EVENT, workingToOriginal));
				undoCheckouts(workingToOriginal);
				dispatch(new SandboxServiceUndoCheckoutEvent(SandboxServiceUndoCheckoutEvent.POST_SB_UNDO_CHECKOUT_EVENT, workingToOriginal));
			}
			WTSet rest = new WTHashSet(objects);
			rest.removeAll(workingToOriginal.wtKeySet());
			if (!rest.isEmpty())
				PersistenceHelper.manager.delete(rest);
			trx.commit();
			trx = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trx != null)
				trx.rollback();
		}
	}

	private void undoCheckouts(WTValuedMap workingToOriginal) throws WTException, WTPropertyVetoException {
		for (Iterator iter = workingToOriginal.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Iterated working = (Iterated) ((WTReference) entry.getKey()).getObject();
			releaseOriginal((Versioned) ((WTReference) entry.getValue()).getObject());
			removeCheckoutLinks(working);
			QuerySpec spec = new QuerySpec(working.getClass());
			spec.appendWhere(new SearchCondition(working.getClass(), Iterated.ITERATION_INFO + "." + IterationInfo.BRANCH_ID, SearchCondition.EQUAL, working.getBranchIdentifier()), new int[] { 0 });
			QueryResult branch = PersistenceHelper.manager.find(spec);
			while (branch.hasMoreElements())
				PersistenceServerHelper.manager.remove((Persistable) branch.nextElement());
		}
	}

	private void releaseOriginal(Versioned original) throws WTException, WTPropertyVetoException {
		setInteropState(original, InteropState.CHECKED_IN);
		if (original instanceof Lockable)
			LockHelper.releaseLock((Lockable) original);
		PersistenceServerHelper.manager.update(original);
	}

	private void removeCheckoutLinks(Iterated working) throws WTException {
		QuerySpec spec = new QuerySpec(SandboxCheckoutLink.class);
		spec.appendWhere(new SearchCondition(SandboxCheckoutLink.class, BRANCH_ID, SearchCondition.EQUAL, working.getBranchIdentifier()), new int[] { 0 });
		QueryResult links = PersistenceHelper.manager.find(spec);
		while (links.hasMoreElements())
			PersistenceServerHelper.manager.remove((Persistable) links.nextElement());
	}

	private SandboxCheckoutLink checkoutLinkOfWorkingCopy(Iterated workingCopy) throws WTException {
		if (workingCopy == null || !PersistenceHelper.isPersistent(workingCopy) || SandboxHelper.isObjectHidden(workingCopy))
			return null;
		QuerySpec spec = new QuerySpec(SandboxCheckoutLink.class);
		spec.appendWhere(new SearchCondition(SandboxCheckoutLink.class, BRANCH_ID, SearchCondition.EQUAL, workingCopy.getBranchIdentifier()), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(spec);
		return found.hasMoreElements() ? (SandboxCheckoutLink) found.nextElement() : null;
	}

	private SandboxCheckoutLink checkoutLinkOfOriginal(Versioned original) throws WTException {
		if (original == null || !PersistenceHelper.isPersistent(original))
			return null;
		QuerySpec spec = new QuerySpec(SandboxCheckoutLink.class);
		spec.appendWhere(new SearchCondition(SandboxCheckoutLink.class, ORIGINAL_ID, SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(original).getId()), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(spec);
		return found.hasMoreElements() ? (SandboxCheckoutLink) found.nextElement() : null;
	}

	private static void setInteropState(Object object, InteropState state) {
		if (object instanceof Interoperable)
			interopInfoOf((Interoperable) object).setState(state);
	}

	private static void setIopState(Object object, IOPState state) throws WTPropertyVetoException {
		if (object instanceof Interoperable)
			interopInfoOf((Interoperable) object).setIopState(state);
	}

	private static InteropInfo interopInfoOf(Interoperable object) {
		InteropInfo info = object.getInteropInfo();
		if (info == null) {
			info = InteropInfo.newDefaultInteropInfo();
			try {
				object.setInteropInfo(info);
			} catch (WTPropertyVetoException e) {
				throw new wt.util.WTRuntimeException(e);
			}
		}
		return info;
	}

	private void dispatch(SandboxServiceMultiEvent event) throws WTException {
		getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());
	}
}
