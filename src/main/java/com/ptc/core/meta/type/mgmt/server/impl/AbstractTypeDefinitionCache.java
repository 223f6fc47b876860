package com.ptc.core.meta.type.mgmt.server.impl;

import java.util.ArrayList;
import java.util.List;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCache;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;

public abstract class AbstractTypeDefinitionCache implements TypeDefinitionCache
{
	private static final char PATH_SEPARATOR = '|';

	protected abstract boolean includesWorkingCopies();

	public TypeDefinitionDefaultView getTypeDefinition(Long branchId) throws WTException
	{
		WTTypeDefinition found = null;
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "iterationInfo.branchId", new long[] { branchId.longValue() }), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTTypeDefinition candidate = (WTTypeDefinition) qr.nextElement();
			if (found == null || prefer(candidate))
				found = candidate;
		}
		return found == null ? null : TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(found);
	}

	public TypeDefinitionDefaultView getTypeDefinition(String path, boolean fromRoot) throws WTException
	{
		String[] names = path.split("\\" + PATH_SEPARATOR);
		String name = names[names.length - 1];
		WTTypeDefinition found = null;
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTTypeDefinition candidate = (WTTypeDefinition) qr.nextElement();
			if (!name.equals(candidate.getName()) || !matchesAncestors(candidate, names, fromRoot))
				continue;
			if (!includesWorkingCopies() && WorkInProgressHelper.isWorkingCopy(candidate))
				continue;
			if (found == null || prefer(candidate))
				found = candidate;
		}
		return found == null ? null : TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(found);
	}

	public long[] getQueryBranchIds(TypeIdentifier type, boolean exactTypeOnly) throws WTException
	{
		String path = type.getTypename().startsWith(WCTypeIdentifier.PREFIX) ? type.getTypename().substring(WCTypeIdentifier.PREFIX.length())
				: type.getTypename();
		boolean modeled = path.indexOf(PATH_SEPARATOR) < 0;
		List<Long> ids = new ArrayList<>();
		if (modeled)
			ids.add(Long.valueOf(0));
		TypeDefinitionDefaultView view = getTypeDefinition(path, true);
		if (view == null && !modeled)
			return null;
		if (view != null) {
			ids.add(Long.valueOf(view.getBranchId()));
			if (!exactTypeOnly)
				addDescendantBranchIds(view.getObjectID().getId(), ids, false);
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ids.get(i).longValue();
		return result;
	}

	private void addDescendantBranchIds(long parentId, List<Long> ids, boolean childrenOnly) throws WTException
	{
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, TypeDefinition.PARENT_REFERENCE + ".key.id", new long[] { parentId }), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTTypeDefinition child = (WTTypeDefinition) qr.nextElement();
			if (!includesWorkingCopies() && WorkInProgressHelper.isWorkingCopy(child))
				continue;
			Long branch = Long.valueOf(child.getBranchIdentifier());
			if (!ids.contains(branch)) {
				ids.add(branch);
				if (!childrenOnly)
					addDescendantBranchIds(PersistenceHelper.getObjectIdentifier(child).getId(), ids, false);
			}
		}
	}

	public TypeDefinitionDefaultView[] getAncestors(long branchId) throws WTException
	{
		List<TypeDefinitionDefaultView> ancestors = new ArrayList<>();
		TypeDefinitionDefaultView view = getTypeDefinition(Long.valueOf(branchId));
		if (view != null) {
			TypeDefinition definition = (TypeDefinition) PersistenceHelper.manager.refresh(view.getObjectID());
			for (TypeDefinition parent = definition.getParent(); parent != null; parent = parent.getParent())
				ancestors.add(TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView((WTTypeDefinition) parent));
		}
		return ancestors.toArray(new TypeDefinitionDefaultView[ancestors.size()]);
	}

	public TypeDefinitionDefaultView getParent(Long branchId) throws WTException
	{
		TypeDefinitionDefaultView view = getTypeDefinition(branchId);
		if (view == null || view.getParentID() == null)
			return null;
		WTTypeDefinition parent = (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getParentID());
		return getTypeDefinition(Long.valueOf(parent.getBranchIdentifier()));
	}

	public TypeDefinitionDefaultView[] getDescendants(Long branchId, boolean childrenOnly) throws WTException
	{
		List<TypeDefinitionDefaultView> descendants = new ArrayList<>();
		TypeDefinitionDefaultView view = getTypeDefinition(branchId);
		if (view != null) {
			List<Long> branchIds = new ArrayList<>();
			addDescendantBranchIds(view.getObjectID().getId(), branchIds, childrenOnly);
			for (Long branch : branchIds) {
				TypeDefinitionDefaultView descendant = getTypeDefinition(branch);
				if (descendant != null)
					descendants.add(descendant);
			}
		}
		return descendants.toArray(new TypeDefinitionDefaultView[descendants.size()]);
	}

	public boolean contains(Long branchId) throws WTException
	{
		return getTypeDefinition(branchId) != null;
	}

	private boolean prefer(WTTypeDefinition candidate)
	{
		return includesWorkingCopies() == WorkInProgressHelper.isWorkingCopy(candidate);
	}

	private static boolean matchesAncestors(TypeDefinition typeDefinition, String[] names, boolean fromRoot)
	{
		TypeDefinition current = typeDefinition.getParent();
		for (int i = names.length - 2; i >= 0; i--) {
			if (current == null || !names[i].equals(current.getName()))
				return false;
			current = current.getParent();
		}
		return !fromRoot || current == null;
	}
}
