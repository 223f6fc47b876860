package wt.epm.workspaces;

import java.util.Iterator;

import wt.epm.EPMDocument;
import wt.epm.util.EPMResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;

/**
 * Keeps the state of each CAD document in the client cache a workspace is associated with: one
 * ClientCacheState per workspace, cache and document, kept only for the documents in the workspace.
 */
class ClientCacheHandler {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	static void setStates(EPMWorkspace workspace, WTCollection objects, LocalCacheState state) throws WTException {
		String cache = activeCache(workspace);
		WTCollection documents = objects.subCollection(EPMDocument.class);
		if (documents.isEmpty()) {
			return;
		}
		WTSet existing = find(workspace, cache, documents);
		WTSet changed = new WTHashSet();
		WTSet covered = new WTHashSet();
		for (Iterator it = existing.persistableIterator(); it.hasNext();) {
			ClientCacheState cacheState = (ClientCacheState) it.next();
			cacheState.setState(state);
			changed.add(cacheState);
			covered.add(cacheState.getDocumentReference());
		}
		if (!changed.isEmpty()) {
			PersistenceServerHelper.manager.update(changed);
		}
		WTSet created = new WTHashSet();
		ObjectReference workspaceRef = ObjectReference.newObjectReference(workspace);
		for (Iterator it = documents.queryKeyIterator(); it.hasNext();) {
			ObjectIdentifier document = (ObjectIdentifier) it.next();
			if (!covered.contains(document)) {
				created.add(ClientCacheState.newClientCacheState(workspaceRef, cache, ObjectReference.newObjectReference(document), state));
			}
		}
		if (!created.isEmpty()) {
			PersistenceHelper.manager.store(created);
		}
	}

	static WTKeyedMap getStates(EPMWorkspace workspace, WTCollection objects) throws WTException {
		String cache = activeCache(workspace);
		WTKeyedMap states = new WTKeyedHashMap();
		if (objects != null && objects.subCollection(EPMDocument.class).isEmpty()) {
			return states;
		}
		WTSet found = find(workspace, cache, objects == null ? null : objects.subCollection(EPMDocument.class));
		for (Iterator it = found.persistableIterator(); it.hasNext();) {
			ClientCacheState cacheState = (ClientCacheState) it.next();
			states.put(cacheState.getDocumentReference(), cacheState.getState());
		}
		return states;
	}

	static EPMWorkspace associateCache(EPMWorkspace workspace, String cacheName) throws WTException {
		if (cacheName == null || cacheName.equals(workspace.getActiveClientCache())) {
			return workspace;
		}
		if (workspace.hasClientCache()) {
			workspace = dissociateCache(workspace);
		}
		workspace.setActiveClientCache(cacheName);
		return (EPMWorkspace) PersistenceHelper.manager.modify(workspace);
	}

	static EPMWorkspace dissociateCache(EPMWorkspace workspace) throws WTException {
		if (!workspace.hasClientCache()) {
			return workspace;
		}
		delete(find(workspace, workspace.getActiveClientCache(), null));
		workspace.setActiveClientCache(null);
		return (EPMWorkspace) PersistenceHelper.manager.modify(workspace);
	}

	static void processPostAddToWorkspace(EPMCheckpoint checkpoint, WTCollection added) throws WTException {
		EPMWorkspace workspace = checkpoint.getAssociatedWorkspace();
		WTCollection documents = added.subCollection(EPMDocument.class);
		if (workspace == null || !workspace.hasClientCache() || documents.isEmpty()) {
			return;
		}
		WTSet addedDocuments = new WTHashSet();
		for (Iterator it = documents.persistableIterator(); it.hasNext();) {
			addedDocuments.add(it.next());
		}
		WTSet stale = new WTHashSet();
		for (Iterator it = find(workspace, workspace.getActiveClientCache(), null).persistableIterator(); it.hasNext();) {
			ClientCacheState cacheState = (ClientCacheState) it.next();
			EPMDocument cached = (EPMDocument) cacheState.getDocumentReference().getObject();
			if (cached != null && !addedDocuments.contains(cached) && isOtherIterationOf(cached, documents)) {
				stale.add(cacheState);
			}
		}
		delete(stale);
	}

	static void processPreRemoveFromWorkspace(EPMCheckpoint checkpoint, WTCollection removed) throws WTException {
		removeStates(checkpoint, removed);
	}

	static void processPostReplaceInWorkspace(EPMCheckpoint checkpoint, WTValuedMap replaced) throws WTException {
		removeStates(checkpoint, replaced.wtKeySet());
	}

	private static void removeStates(EPMCheckpoint checkpoint, WTCollection documents) throws WTException {
		EPMWorkspace workspace = checkpoint.getAssociatedWorkspace();
		WTCollection cadDocuments = documents.subCollection(EPMDocument.class);
		if (workspace == null || !workspace.hasClientCache() || cadDocuments.isEmpty()) {
			return;
		}
		delete(find(workspace, workspace.getActiveClientCache(), cadDocuments));
	}

	private static boolean isOtherIterationOf(EPMDocument cached, WTCollection documents) throws WTException {
		for (Iterator it = documents.persistableIterator(); it.hasNext();) {
			EPMDocument document = (EPMDocument) it.next();
			if (PersistenceHelper.isEquivalent(cached.getMaster(), document.getMaster())
					&& VersionControlHelper.getBranchIdentifier(cached) == VersionControlHelper.getBranchIdentifier(document)) {
				return true;
			}
		}
		return false;
	}

	private static String activeCache(EPMWorkspace workspace) throws WTException {
		if (!workspace.hasClientCache()) {
			throw new WTException(EPMRESOURCE, EPMResource.NO_CLIENT_CACHE, new Object[] { workspace.getName() });
		}
		return workspace.getActiveClientCache();
	}

	private static WTSet find(EPMWorkspace workspace, String cache, WTCollection documents) throws WTException {
		QuerySpec spec = new QuerySpec(ClientCacheState.class);
		spec.appendWhere(new SearchCondition(ClientCacheState.class, ClientCacheState.WORKSPACE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(workspace).getId()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(ClientCacheState.class, ClientCacheState.CACHE_NAME, SearchCondition.EQUAL, cache), new int[] { 0 });
		if (documents != null) {
			spec.appendAnd();
			spec.appendWhere(new SearchCondition(new ClassAttribute(ClientCacheState.class, ClientCacheState.DOCUMENT_REFERENCE + ".key.id"), SearchCondition.IN,
					new ArrayExpression(documents.toIdArray())), new int[] { 0 });
		}
		return (WTSet) PersistenceHelper.manager.find(spec, new WTHashSet());
	}

	private static void delete(WTSet cacheStates) throws WTException {
		if (!cacheStates.isEmpty()) {
			PersistenceHelper.manager.delete(cacheStates);
		}
	}
}
