package com.ptc.core.meta.common;

import java.util.Objects;

public class EnumerationEntryIdentifier implements DefinitionIdentifier
{
	static final long serialVersionUID = 1;

	private final String enumeration;
	private final Object key;

	public EnumerationEntryIdentifier(String enumeration, Object key)
	{
		this.enumeration = enumeration;
		this.key = key;
	}

	public String getEnumeration()
	{
		return enumeration;
	}

	public Object getKey()
	{
		return key;
	}

	public String toExternalForm()
	{
		return "ENUM|" + enumeration + "|" + key;
	}

	public boolean equals(Object other)
	{
		return other instanceof EnumerationEntryIdentifier && Objects.equals(enumeration, ((EnumerationEntryIdentifier) other).enumeration)
				&& Objects.equals(key, ((EnumerationEntryIdentifier) other).key);
	}

	public int hashCode()
	{
		return Objects.hash(enumeration, key);
	}

	public String toString()
	{
		return toExternalForm();
	}
}
