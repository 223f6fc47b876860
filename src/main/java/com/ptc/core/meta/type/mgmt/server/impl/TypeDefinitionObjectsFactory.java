package com.ptc.core.meta.type.mgmt.server.impl;

import java.rmi.RemoteException;

import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class TypeDefinitionObjectsFactory
{
	private static final char HID_SEPARATOR = '|';

	private TypeDefinitionObjectsFactory()
	{
	}

	public static TypeDefinitionNodeView newTypeDefinitionNodeView(WTTypeDefinition typeDefinition) throws WTException
	{
		TypeDefinitionNodeView node = new TypeDefinitionNodeView(typeDefinition.getName(), parentID(typeDefinition));
		fill(node, typeDefinition);
		return node;
	}

	public static TypeDefinitionDefaultView newTypeDefinitionDefaultView(WTTypeDefinition typeDefinition) throws WTException
	{
		try {
			if (typeDefinition.getAttributeContainer() == null && PersistenceHelper.isPersistent(typeDefinition))
				IBAValueHelper.service.refreshAttributeContainer(typeDefinition, null, null, null);
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
		TypeInstance attributes = TypeInstanceUtility.getIBAValues(typeDefinition);
		TypeDefinitionDefaultView view = new TypeDefinitionDefaultView(newTypeDefinitionNodeView(typeDefinition), attributes.getIdentifier(),
				(AttributeContainer) attributes);
		return view;
	}

	private static wt.fc.ObjectIdentifier parentID(WTTypeDefinition typeDefinition)
	{
		ObjectReference parent = typeDefinition.getParentReference();
		return parent == null ? null : parent.getObjectId();
	}

	private static boolean isClassName(String name)
	{
		try {
			Class.forName(name);
			return true;
		}
		catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	private static void fill(TypeDefinitionNodeView node, WTTypeDefinition typeDefinition) throws WTException
	{
		try {
			node.setDisplayName(typeDefinition.getDisplayNameKey());
			node.setHierarchyDisplayName(typeDefinition.getHierarchyDisplayNameKey());
			node.setDescription(typeDefinition.getDescriptionKey());
			node.setInstantiable(typeDefinition.isInstantiable());
			node.setDeleted(typeDefinition.isDeleted());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		node.setLogicalIdentifier(typeDefinition.getLogicalIdentifier());
		node.setModeled(isClassName(typeDefinition.getName()));
		StringBuilder extHid = new StringBuilder(typeDefinition.getName());
		for (TypeDefinition parent = typeDefinition.getParent(); parent != null; parent = parent.getParent())
			extHid.insert(0, HID_SEPARATOR).insert(0, parent.getName());
		node.setExtHid(extHid.toString());
		if (PersistenceHelper.isPersistent(typeDefinition))
			node.setObjectID(PersistenceHelper.getObjectIdentifier(typeDefinition));
		node.setBranchId(typeDefinition.getBranchIdentifier());
		boolean workingCopy = WorkInProgressHelper.isWorkingCopy(typeDefinition);
		node.setCheckedout(workingCopy);
		if (workingCopy) {
			Workable original = WorkInProgressHelper.service.originalCopyOf(typeDefinition);
			node.setOriginalCopyBranchId(((WTTypeDefinition) original).getBranchIdentifier());
		}
	}
}
