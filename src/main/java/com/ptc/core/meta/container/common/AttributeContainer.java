package com.ptc.core.meta.container.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;

public interface AttributeContainer
{
	Object get(AttributeTypeIdentifier attribute);

	Object get(AttributeIdentifier attribute);

	void put(AttributeIdentifier attribute, Object value);

	Object remove(AttributeTypeIdentifier attribute);

	AttributeTypeIdentifier[] getAttributeTypeIdentifiers();

	ConstraintContainer getConstraintContainer();

	void setConstraintContainer(ConstraintContainer constraints);
}
