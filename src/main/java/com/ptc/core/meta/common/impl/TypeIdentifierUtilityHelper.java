package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import wt.util.WTException;

public final class TypeIdentifierUtilityHelper {

	public static final TypeIdentifierUtilityService service = new TypeIdentifierUtilityService() {
		public TypeIdentifier getTypeIdentifier(Object obj) throws WTException {
			return TypeIdentifierUtility.getTypeIdentifier(obj);
		}
	};

	private TypeIdentifierUtilityHelper() {
	}
}
