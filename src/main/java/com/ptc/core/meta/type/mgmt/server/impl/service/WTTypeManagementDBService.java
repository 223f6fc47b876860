package com.ptc.core.meta.type.mgmt.server.impl.service;

import java.util.ArrayList;
import java.util.List;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.TypeManagementService;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;

public class WTTypeManagementDBService implements TypeManagementService
{
	private final TypeManagementConstraintDBService constraintService = new TypeManagementConstraintDBService();

	public TypeManagementConstraintDBService getTypeManagementConstraintDBService()
	{
		return constraintService;
	}

	public TypeDefinition[] getTypeDefinitionOriginalRoots() throws WTException
	{
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "parentReference.key.id", SearchCondition.IS_NULL), new int[] { 0 });
		List<WTTypeDefinition> roots = new ArrayList<WTTypeDefinition>();
		for (QueryResult found = PersistenceHelper.manager.find(qs); found.hasMoreElements();) {
			WTTypeDefinition definition = (WTTypeDefinition) found.nextElement();
			if (VersionControlHelper.isLatestIteration(definition) && !WorkInProgressHelper.isWorkingCopy(definition))
				roots.add(definition);
		}
		return roots.toArray(new WTTypeDefinition[roots.size()]);
	}

	public TypeDefinition refreshOriginalTypeDefinition(String name) throws WTException
	{
		TypeDefinitionReadView view = TypeDefinitionServiceHelper.service.getTypeDefView(name);
		if (view == null || view.getOid() == null)
			return null;
		WTTypeDefinition definition = (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getOid());
		return WorkInProgressHelper.isWorkingCopy(definition) ? (TypeDefinition) WorkInProgressHelper.service.originalCopyOf(definition) : definition;
	}

	public TypeDefinition refreshOriginalTypeDefinition(long branchId) throws WTException
	{
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "iterationInfo.branchId", new long[] { branchId }), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true), new int[] { 0 });
		for (QueryResult found = PersistenceHelper.manager.find(qs); found.hasMoreElements();) {
			WTTypeDefinition definition = (WTTypeDefinition) found.nextElement();
			if (!WorkInProgressHelper.isWorkingCopy(definition))
				return definition;
		}
		return null;
	}

	public TypeDefinition refreshWorkingTypeDefinition(TypeDefinition definition) throws WTException
	{
		WTTypeDefinition refreshed = (WTTypeDefinition) PersistenceHelper.manager.refresh(definition);
		if (WorkInProgressHelper.isCheckedOut(refreshed) && !WorkInProgressHelper.isWorkingCopy(refreshed))
			return (TypeDefinition) WorkInProgressHelper.service.workingCopyOf(refreshed);
		return refreshed;
	}

	/** Stores a new type definition under its parent and returns its internal hierarchy id (the parent's, a bar, its name). */
	public String createTypeDefinition(TypeDefinition definition) throws WTException
	{
		WTTypeDefinition type = (WTTypeDefinition) definition;
		WTTypeDefinitionMaster master = (WTTypeDefinitionMaster) type.getMaster();
		TypeDefinition parent = type.getParent();
		String intHid = parent == null ? type.getName() : ((WTTypeDefinitionMaster) ((WTTypeDefinition) parent).getMaster()).getIntHid() + "|" + type.getName();
		try {
			master.setIntHid(intHid);
			type.setMaster((Mastered) PersistenceHelper.manager.store(master));
			ControlBranch branch = (ControlBranch) PersistenceHelper.manager.store(new ControlBranch());
			VersionControlHelper.setIterationIdentifier(type, IterationIdentifier.newIterationIdentifier());
			type.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		WTContainerRef containerRef = TypeDomainHelper.getContainerRefFromTypeName(type.getName());
		WTContainer container = (containerRef != null ? containerRef : WTContainerHelper.getExchangeRef()).getReferencedContainer();
		Cabinet cabinet = container.getSystemCabinet() != null ? container.getSystemCabinet() : container.getDefaultCabinet();
		FolderHelper.assignLocation(type, cabinet);
		PersistenceHelper.manager.store(type);
		return intHid;
	}

	public TypeDefinition checkinTypeDefinition(TypeDefinition definition) throws WTException
	{
		WTTypeDefinition type = (WTTypeDefinition) definition;
		if (!WorkInProgressHelper.isWorkingCopy(type))
			return type;
		try {
			return (TypeDefinition) WorkInProgressHelper.service.checkin(type, null);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
}
