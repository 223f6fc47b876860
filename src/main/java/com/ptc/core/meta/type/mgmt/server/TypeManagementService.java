package com.ptc.core.meta.type.mgmt.server;

import wt.util.WTException;

public interface TypeManagementService
{
	TypeDefinition[] getTypeDefinitionOriginalRoots() throws WTException;

	TypeDefinition refreshOriginalTypeDefinition(String name) throws WTException;

	TypeDefinition refreshOriginalTypeDefinition(long branchId) throws WTException;

	TypeDefinition refreshWorkingTypeDefinition(TypeDefinition definition) throws WTException;

	String createTypeDefinition(TypeDefinition definition) throws WTException;

	TypeDefinition checkinTypeDefinition(TypeDefinition definition) throws WTException;
}
