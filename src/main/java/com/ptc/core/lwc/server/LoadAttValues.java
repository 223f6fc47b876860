package com.ptc.core.lwc.server;

import wt.load.LoadServerHelper;
import wt.type.TypeManaged;

public class LoadAttValues {

	private static final String CURRENT_TYPE_MANAGED = "LoadAttValues.CURRENT_TYPE_MANAGED";

	public static void establishCurrentTypeManaged(TypeManaged typeManaged) {
		LoadServerHelper.setCacheValue(CURRENT_TYPE_MANAGED, typeManaged);
	}

	public static TypeManaged getCurrentTypeManaged() {
		return (TypeManaged) LoadServerHelper.getCacheValue(CURRENT_TYPE_MANAGED);
	}
}
