package com.ptc.core.meta.type.command.typemodel.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;

import wt.util.WTException;

public class GetSchemaAttributesCommand implements Serializable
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

	public GetSchemaAttributesCommand execute() throws WTException
	{
		String typename = type_id.getTypename();
		TypeDefinitionDefaultView definition = StandardTypeDefinitionCache.getInstance().getTypeDefinition(typename.substring(typename.indexOf('|') + 1), true);
		attributes = new LinkedHashSet<AttributeTypeIdentifier>();
		if (definition != null)
			attributes.addAll(Arrays.asList(definition.getAttributeTypeIdentifiers()));
		return this;
	}
}
