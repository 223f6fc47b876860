package com.ptc.core.meta.type.admin.common.impl;

import wt.services.ServiceFactory;

public class TypeAdminHelper
{
	public static final TypeAdminService service = ServiceFactory.getService(TypeAdminService.class);

	private TypeAdminHelper()
	{
	}
}
