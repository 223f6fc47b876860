package com.ptc.core.lwc.common;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface TypeDefinitionService extends BaseDefinitionService {

	public TypeDefinitionReadView getTypeDefView(String name) throws WTException;

	public TypeDefinitionReadView getTypeDefView(TypeIdentifier type) throws WTException;

	public TypeDefinitionReadView getParentTypeDefView(TypeDefinitionReadView type) throws WTException;

	public TypeDefinitionReadView getRootTypeDefView(TypeDefinitionReadView type) throws WTException;

	public TypeDefinitionReadView createTypeDef(TypeDefinitionWriteView type) throws WTException;
}
