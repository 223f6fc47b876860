package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.Persistable;
import wt.util.WTException;

public interface AssociationConstraintItem extends Persistable
{
	String getLink_baseType();

	TypeIdentifier getLinkTypeIdentifier() throws WTException;

	TypeIdentifier getRoleATypeIdentifier() throws WTException;

	TypeIdentifier getRoleBTypeIdentifier() throws WTException;
}
