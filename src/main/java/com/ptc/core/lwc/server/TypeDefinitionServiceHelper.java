package com.ptc.core.lwc.server;

import com.ptc.core.lwc.common.TypeDefinitionService;

import wt.services.ServiceFactory;

public class TypeDefinitionServiceHelper {

	public static final TypeDefinitionService service = ServiceFactory.getService(TypeDefinitionService.class);

	private TypeDefinitionServiceHelper() {
	}
}
