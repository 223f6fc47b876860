package com.ptc.core.lwc.server.cache;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;

import wt.util.WTException;

public interface TypeCrudValidator {

	public void validatePreCreate(TypeDefinitionWriteView type) throws WTException;

	public void validatePostCreate(TypeDefinitionReadView type) throws WTException;

	public void validatePreUpdate(TypeDefinitionWriteView type) throws WTException;

	public void validatePostUpdate(TypeDefinitionReadView type) throws WTException;

	public void validatePreDelete(TypeDefinitionReadView type) throws WTException;
}
