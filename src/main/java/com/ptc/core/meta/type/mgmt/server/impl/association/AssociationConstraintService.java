package com.ptc.core.meta.type.mgmt.server.impl.association;

import java.util.List;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.Persistable;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface AssociationConstraintService
{
	List<TypeIdentifier> getValidRoleBTypes(Persistable roleAObject, TypeIdentifier linkType, boolean inherited)
			throws WTException;

	boolean isValidAssociation(Persistable roleAObject, TypeIdentifier linkType, Persistable roleBObject)
			throws WTException;
}
