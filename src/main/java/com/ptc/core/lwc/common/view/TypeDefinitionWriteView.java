package com.ptc.core.lwc.common.view;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TypeDefinitionWriteView extends TypeDefinitionReadView {

	static final long serialVersionUID = 1;

	private final Map<String, PropertyValueWriteView> properties = new LinkedHashMap<String, PropertyValueWriteView>();

	public TypeDefinitionWriteView(TypeDefinitionReadView view) {
		super(view.getName(), view.isDeleted(), view.getContainerRef(), view.getParentId(), view.getOid(), view.getTypeIdentifier(),
				view.getLogicalIdentifier(), view.isUserAttributeable(), view.isInstantiable());
	}

	public void setProperty(PropertyValueWriteView property) {
		properties.put(property.getName(), property);
	}

	public Collection<PropertyValueWriteView> getProperties() {
		return properties.values();
	}
}
