package com.ptc.core.meta.common.impl;

import java.util.concurrent.ConcurrentHashMap;

import com.ptc.core.meta.common.TypeIdentifier;

public class WCTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	public static final String PREFIX = "WCTYPE|";
	private static final char SEPARATOR = '|';

	private static final ConcurrentHashMap<String, WCTypeIdentifier> INTERNED = new ConcurrentHashMap<String, WCTypeIdentifier>();

	private final String typename;

	public WCTypeIdentifier(String typename)
	{
		this.typename = typename.startsWith(PREFIX) ? typename : PREFIX + typename;
	}

	/** The one shared identifier of this type name. */
	public WCTypeIdentifier intern()
	{
		WCTypeIdentifier shared = INTERNED.putIfAbsent(typename, this);
		return shared == null ? this : shared;
	}

	public String getTypename()
	{
		return typename;
	}

	public String getClassnameFromTypename()
	{
		String name = typename.substring(PREFIX.length());
		int end = name.indexOf(SEPARATOR);
		return (end < 0) ? name : name.substring(0, end);
	}

	public boolean isDescendedFrom(TypeIdentifier ancestor)
	{
		if (!(ancestor instanceof WCTypeIdentifier))
			return false;
		WCTypeIdentifier other = (WCTypeIdentifier) ancestor;
		if (typename.equals(other.typename) || typename.startsWith(other.typename + SEPARATOR))
			return true;
		if (other.typename.indexOf(SEPARATOR, PREFIX.length()) >= 0)
			return false;
		try
		{
			return Class.forName(other.getClassnameFromTypename()).isAssignableFrom(Class.forName(getClassnameFromTypename()));
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	public boolean isInterface()
	{
		try
		{
			return Class.forName(getClassnameFromTypename()).isInterface();
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
	}

	public boolean isEquivalentTypeIdentifier(TypeIdentifier other)
	{
		return other != null && typename.equals(other.getTypename());
	}

	public String toExternalForm()
	{
		return typename;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof WCTypeIdentifier && typename.equals(((WCTypeIdentifier) obj).typename);
	}

	@Override
	public int hashCode()
	{
		return typename.hashCode();
	}

	@Override
	public String toString()
	{
		return typename;
	}
}
