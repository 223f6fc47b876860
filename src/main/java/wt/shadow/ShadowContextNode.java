/*
 * Wraps one persisted ShadowContext as a node in a tree of contexts so that the tree can be
 * checked before deletion. isDeletable requires this context to be marked for delete. It then
 * loads the child contexts once: their ids come from ShadowHelper, and the contexts are queried
 * under access control. It recurses into every child. getParentNode follows the first
 * context-to-context link row found for this context's id and loads that parent. Child nodes are
 * cached in childNodes after the first load, while a new parent node is built on every
 * getParentNode call.
 */
package wt.shadow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.delete.DeleteHelper;
import wt.inf.container.RestrictToOrgAccessController;
import wt.pds.CompositeAccessController;
import wt.pds.StandardACProcessor;
import wt.pds.SurrogateAccessController;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * ShadowContextNode class implements the SCNode interface.
 * Primarily used for deletion of shadow context.
 */
public class ShadowContextNode implements SCNode {

	/**
	 * The wrapped context; the constructor guarantees it is non-null and has persist info, so its
	 * object id can be read.
	 */
	ShadowContext context;
	/**
	 * Overwritten by each getParentNode call that finds a parent; it is not read anywhere else in
	 * this class.
	 */
	ShadowContextNode parentNode = null;
	/**
	 * Lazily filled by isDeletable. It stays null both before loading and when no children were
	 * found, so a childless node repeats the child lookup on each isDeletable call.
	 */
	Set childNodes = null;

	/***
	 * Creates a node for the given shadow context.
	 * 
	 * @param context
	 *            ShadowContext.
	 * @throws WTException
	 */
	public ShadowContextNode(ShadowContext context) throws WTException {
		// Precondition: a non-persisted context has no id to use in the link and child queries, so
		// construction fails early with a WTException.
		if (context == null)
			throw new WTException("ShadowContext is " + context + " ShadowContextNode can not be created");
		else if (context.thePersistInfo == null)
			throw new WTException("ShadowContext is " + context + " persist info is null");
		this.context = context;
	}// ShadowContextNode

	/**
	 * method to check for deletability
	 */
	@Override
	public boolean isDeletable() throws WTException {
		// A node that is not itself marked for delete is never deletable, whatever its children
		// are.
		if (!isMarkedForDelete())
			return false;

		if (childNodes == null)
			childNodes = this.getChildNodes(context);
		// A leaf counts as deletable once it is marked, for example a marked context with no child
		// ids.
		if (childNodes == null || childNodes.isEmpty())
			return true;
		else {
			// Depth-first recursion: one child anywhere below that is unmarked makes the whole
			// subtree, and so this node, not deletable.
			for (Iterator ite = childNodes.iterator(); ite.hasNext();) {
				ShadowContextNode childNode = (ShadowContextNode) ite.next();
				if (!childNode.isDeletable())
					return false;
			}

			return true;
		}

	}

	@Override
	public boolean isMarkedForDelete() {
		return DeleteHelper.isMarkedForDelete(context);
	}// isMarkedForDelete

	@Override
	public void markForDelete() throws WTException {
		DeleteHelper.manager.markForDelete(context);
	}

	/**
	 * method to get the parent node.
	 */
	@Override
	public SCNode getParentNode() throws WTException {
		// Returns null for a root context with no parent link.
		ShadowContext psc = getParentShadowContext(context);
		if (psc == null)
			return null;

		this.parentNode = new ShadowContextNode(psc);
		return this.parentNode;
	}// getParentNode

	@Override
	public ShadowContext getShadowContext() {
		return context;
	}// getShadowContext

	/**
	 * Looks up link rows by this context's own object id and uses only the first row, so a context
	 * with several parent links yields just one of them.
	 */
	private ShadowContext getParentShadowContext(ShadowContext sc) throws WTException {
		ShadowContext parent = new ShadowContext();
		long parentID = 0L;
		ShadowContext child = sc;
		ObjectIdentifier scoi = child.getPersistInfo().getObjectIdentifier();
		parentID = scoi.getId();
		QueryResult contextLinks = wt.shadow.ShadowHelper.getroleBContextIdFrmContextToContextLink(parentID);
		// No link row means this context has no parent.
		if (!contextLinks.getEnumeration().hasMoreElements())
			return null;
		else if (contextLinks.getEnumeration().hasMoreElements()) {
			// Each row is an Object array whose first element is the parent's numeric id.
			Object linkValues[] = (Object[]) contextLinks.getEnumeration().nextElement();
			parentID = ((Number) linkValues[0]).longValue();
		}

		// Loads the parent by building a reference from the ShadowContext class and the id read
		// from the link row.
		parent = (ShadowContext) ObjectReference.newObjectReference(new ObjectIdentifier(ShadowContext.class, parentID)).getObject();
		return parent;
	}// ParentShadowContext

	/**
	 * Returns null rather than an empty set when there are no child ids or no readable child
	 * contexts; isDeletable treats both cases the same.
	 */
	private Set getChildNodes(ShadowContext sc) throws WTException {
		Set childNodes = null;
		ArrayList childContextIds = null;
		ShadowContext child = sc;
		childContextIds = this.getChildContextIDs(child);

		if (childContextIds == null || childContextIds.isEmpty())
			return null;

		WTCollection childContexts = getChildContexts(childContextIds);
		if (childContexts == null)
			return null;

		childNodes = new HashSet();
		ObjectReference objRef = null;
		ShadowContext childContext = null;
		ShadowContextNode childNode = null;
		// The WTCollection iterator yields ObjectReference entries, so each one is resolved to its
		// ShadowContext before it is wrapped.
		for (Iterator ite = childContexts.iterator(); ite.hasNext();) {
			objRef = (ObjectReference) ite.next();
			childContext = (ShadowContext) objRef.getObject();
			childNode = new ShadowContextNode(childContext);
			childNodes.add(childNode);
		}
		return childNodes;

	}// childNodes

	/**
	 * Fetches all children in one query with an IN condition on the object id. The results pass
	 * through an access-control processor, so contexts the current user may not access are left
	 * out of the set.
	 */
	WTCollection getChildContexts(ArrayList<Long> childIdList) throws WTException {
		WTCollection contexts = new WTHashSet();
		QuerySpec qScontext = new QuerySpec(ShadowContext.class);
		long[] childIds = new long[childIdList.size()];
		int i = 0;
		// Unboxes each Long into a primitive array for SearchCondition; a null id in the list
		// would throw a NullPointerException.
		for (Iterator ite = childIdList.iterator(); ite.hasNext(); i++)
			childIds[i] = (Long) ite.next();
		qScontext.appendWhere(new SearchCondition(ShadowContext.class, "thePersistInfo.theObjectIdentifier.id", childIds));
		CompositeAccessController controller = new CompositeAccessController();
		controller.addComponent(SurrogateAccessController.STANDARD_ACCESS_CONTROLLER);
		// The organization restriction is added only when that global flag is set; otherwise only
		// the standard access controller filters results.
		if (RestrictToOrgAccessController.WOD_LOCAL_SEARCH_RESTRICT)
			controller.addComponent(new RestrictToOrgAccessController());
		StandardACProcessor acProcessor = new StandardACProcessor(controller);
		QueryResult qr = PersistenceServerHelper.manager.query(qScontext, acProcessor);
		while (qr.hasMoreElements())
			contexts.add((ShadowContext) qr.nextElement());
		return contexts;
	}// getChildContexts

	private ArrayList<Long> getChildContextIDs(ShadowContext sc) throws WTException {
		ArrayList<Long> childContextIds = new ArrayList<Long>();
		long parentID = 0L;
		ShadowContext child = sc;
		ObjectIdentifier scoi = child.getPersistInfo().getObjectIdentifier();
		parentID = scoi.getId();
		List<Long> idList = wt.shadow.ShadowHelper.getChildContextsId(sc);
		// Copies the helper's list into a new ArrayList, which is the type getChildContexts
		// expects.
		childContextIds.addAll(idList);
		return childContextIds;
	}// getChildContextIDs

}// ShadowContextNode
