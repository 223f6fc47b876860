package com.ptc.core.lwc.common.view;

public class TypeDefinitionWriteView extends TypeDefinitionReadView {

	static final long serialVersionUID = 1;

	public TypeDefinitionWriteView(TypeDefinitionReadView view) {
		super(view.getName(), view.isDeleted(), view.getContainerRef(), view.getParentId(), view.getOid(), view.getTypeIdentifier(),
				view.getLogicalIdentifier(), view.isUserAttributeable(), view.isInstantiable());
	}
}
