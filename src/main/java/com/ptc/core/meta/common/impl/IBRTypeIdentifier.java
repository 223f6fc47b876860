package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class IBRTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	public static final String PREFIX = "IBRTYPE|";

	private final String extHID;

	public IBRTypeIdentifier(String extHID)
	{
		this.extHID = extHID;
	}

	public String getExtHID()
	{
		return extHID;
	}

	public String getTypename()
	{
		return PREFIX + extHID;
	}

	public boolean isDescendedFrom(TypeIdentifier ancestor)
	{
		return equals(ancestor);
	}

	public String toExternalForm()
	{
		return getTypename();
	}

	public boolean isEquivalentTypeIdentifier(TypeIdentifier other)
	{
		return equals(other);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof IBRTypeIdentifier && extHID.equals(((IBRTypeIdentifier) obj).extHID);
	}

	@Override
	public int hashCode()
	{
		return extHID.hashCode();
	}

	@Override
	public String toString()
	{
		return toExternalForm();
	}
}
