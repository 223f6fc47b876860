package com.ptc.core.lwc.server.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;

import wt.util.WTException;

public class ExternalTypeValidatorHelper {

	private static final List<TypeCrudValidator> validators = new CopyOnWriteArrayList<TypeCrudValidator>();

	private ExternalTypeValidatorHelper() {
	}

	public static void register(TypeCrudValidator validator) {
		if (!validators.contains(validator)) {
			validators.add(validator);
		}
	}

	public static void validatePreCreate(TypeDefinitionWriteView type) throws WTException {
		for (TypeCrudValidator validator : validators) {
			validator.validatePreCreate(type);
		}
	}

	public static void validatePostCreate(TypeDefinitionReadView type) throws WTException {
		for (TypeCrudValidator validator : validators) {
			validator.validatePostCreate(type);
		}
	}
}
