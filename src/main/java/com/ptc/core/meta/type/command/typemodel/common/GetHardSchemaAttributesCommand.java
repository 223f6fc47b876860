package com.ptc.core.meta.type.command.typemodel.common;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.command.common.CommandException;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAttributeTypeIdentifier;

import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public class GetHardSchemaAttributesCommand implements Serializable
{
	static final long serialVersionUID = 1;

	private TypeIdentifier type_id;
	private Set<AttributeTypeIdentifier> attributes;

	public void setType_id(TypeIdentifier type_id)
	{
		this.type_id = type_id;
	}

	public Set<AttributeTypeIdentifier> getAttributes()
	{
		return attributes;
	}

	public GetHardSchemaAttributesCommand execute() throws CommandException
	{
		attributes = new LinkedHashSet<AttributeTypeIdentifier>();
		try {
			for (PropertyDescriptor property : WTIntrospector.getClassInfo(type_id.getClassnameFromTypename()).getPropertyDescriptors())
				attributes.add(new ModeledAttributeTypeIdentifier(property.getName(), type_id));
		}
		catch (WTIntrospectionException e) {
			throw new CommandException(e);
		}
		return this;
	}
}
