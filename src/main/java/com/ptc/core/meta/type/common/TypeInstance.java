package com.ptc.core.meta.type.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeTypeSummary;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ContentChangedListener;
import com.ptc.core.meta.container.common.State;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;

public interface TypeInstance
{
	Object get(AttributeTypeIdentifier attribute);

	TypeInstanceIdentifier getIdentifier();

	DefinitionDescriptor getDescriptor(DefinitionIdentifier definition);

	void addContentChangedListener(ContentChangedListener listener);

	AttributeIdentifier[] getAttributeIdentifiers(State state);

	ConstraintContainer getConstraintContainer();

	void setConstraintContainer(ConstraintContainer constraints);

	AttributeTypeIdentifier[] getAttributeTypeIdentifiers();

	void merge(TypeInstance other);

	default AttributeTypeSummary getAttributeTypeSummary(AttributeTypeIdentifier attribute)
	{
		return new AttributeTypeSummary(getConstraintContainer(), attribute);
	}
}
