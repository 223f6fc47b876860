package com.ptc.core.meta.type.runtime.server;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

import wt.type.TypeDefinitionReference;
import wt.util.WTException;

public interface TypeModel
{
	TypeIdentifier[] getDescendants(TypeIdentifier type) throws WTException;

	boolean contains(TypeIdentifier type) throws WTException;

	TypeIdentifier[] getDescendants(TypeIdentifier type, TypeInstanceIdentifier context) throws WTException;

	TypeIdentifier[] getChildren(TypeIdentifier type) throws WTException;

	TypeIdentifier[] getChildren(TypeIdentifier type, TypeInstanceIdentifier context) throws WTException;

	TypeIdentifier[] getAncestors(TypeIdentifier type) throws WTException;

	TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException;
}
