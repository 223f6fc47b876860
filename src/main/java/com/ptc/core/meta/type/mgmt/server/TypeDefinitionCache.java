package com.ptc.core.meta.type.mgmt.server;

import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;

import wt.util.WTException;

public interface TypeDefinitionCache
{
	TypeDefinitionDefaultView getTypeDefinition(String path, boolean fromRoot) throws WTException;

	TypeDefinitionDefaultView getTypeDefinition(Long branchId) throws WTException;

	boolean contains(Long branchId) throws WTException;

	TypeDefinitionDefaultView getParent(Long branchId) throws WTException;

	TypeDefinitionDefaultView[] getDescendants(Long branchId, boolean childrenOnly) throws WTException;
}
