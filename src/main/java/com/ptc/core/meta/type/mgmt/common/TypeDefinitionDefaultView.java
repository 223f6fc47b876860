package com.ptc.core.meta.type.mgmt.common;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintContainer;

import wt.util.WTPropertyVetoException;

public class TypeDefinitionDefaultView extends TypeDefinitionNodeView
{
	static final long serialVersionUID = 1;

	ElementIdentifier identifier;
	AttributeContainer attributeContainer;

	public TypeDefinitionDefaultView()
	{
	}

	public TypeDefinitionDefaultView(TypeDefinitionNodeView node, ElementIdentifier identifier, AttributeContainer attributeContainer)
	{
		node.copyTo(this);
		this.identifier = identifier;
		this.attributeContainer = attributeContainer;
	}

	public ElementIdentifier getIdentifier()
	{
		return identifier;
	}

	public AttributeContainer getAttributeContainer()
	{
		return attributeContainer;
	}

	public void setAttributeContainer(AttributeContainer attributeContainer) throws WTPropertyVetoException
	{
		this.attributeContainer = attributeContainer;
	}

	public ConstraintContainer getConstraintContainer()
	{
		return attributeContainer == null ? null : attributeContainer.getConstraintContainer();
	}

	public AttributeTypeIdentifier[] getAttributeTypeIdentifiers()
	{
		return attributeContainer == null ? new AttributeTypeIdentifier[0] : attributeContainer.getAttributeTypeIdentifiers();
	}

	public Object get(AttributeTypeIdentifier attribute)
	{
		return attributeContainer == null ? null : attributeContainer.get(attribute);
	}

	public void put(AttributeIdentifier attribute, Object value)
	{
		attributeContainer.put(attribute, value);
	}

	public TypeDefinitionNodeView toTypeDefinitionNodeView()
	{
		TypeDefinitionNodeView node = new TypeDefinitionNodeView();
		copyTo(node);
		return node;
	}
}
