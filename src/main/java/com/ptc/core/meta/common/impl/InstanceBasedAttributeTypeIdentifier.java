package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class InstanceBasedAttributeTypeIdentifier extends AbstractAttributeTypeIdentifier
{
	static final long serialVersionUID = 1;

	private final String extHID;
	private final TypeIdentifier context;

	public InstanceBasedAttributeTypeIdentifier(String extHID, TypeIdentifier context)
	{
		this.extHID = extHID;
		this.context = context;
	}

	public String getExtHID()
	{
		return extHID;
	}

	public String getAttributeName()
	{
		return extHID;
	}

	public TypeIdentifier getContext()
	{
		return context;
	}

	public String toExternalForm()
	{
		return "IBA|" + extHID;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof InstanceBasedAttributeTypeIdentifier))
			return false;
		InstanceBasedAttributeTypeIdentifier other = (InstanceBasedAttributeTypeIdentifier) obj;
		return extHID.equals(other.extHID) && (context == null ? other.context == null : context.equals(other.context));
	}

	@Override
	public int hashCode()
	{
		return extHID.hashCode() * 31 + (context == null ? 0 : context.hashCode());
	}

	@Override
	public String toString()
	{
		return context + "~" + toExternalForm();
	}
}
