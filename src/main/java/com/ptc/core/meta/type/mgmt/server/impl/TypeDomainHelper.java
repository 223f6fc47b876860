package com.ptc.core.meta.type.mgmt.server.impl;

import java.util.ArrayList;
import java.util.List;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class TypeDomainHelper
{
	public static final String PTC_DOMAIN = "com.ptc";

	private static final char TYPE_SEPARATOR = '|';

	private TypeDomainHelper()
	{
	}

	public static String getDomain(String typeName)
	{
		String name = lastName(typeName);
		int index = name.lastIndexOf('.');
		return index <= 0 ? "" : name.substring(0, index);
	}

	public static String getDomain(WTContainerRef ref) throws WTException
	{
		boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			if (WTContainerHelper.isExchangeRef(ref))
				return getExchangeDomain();
			return reverse(ref.getReferencedContainer().getInternetDomain(), '-', '_');
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previous);
		}
	}

	public static String getExchangeDomain() throws WTException
	{
		boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			return reverse(WTContainerServerHelper.getExchangeInternetDomain(), '-', '_');
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previous);
		}
	}

	public static WTContainerRef getContainerRef(String domain) throws WTException
	{
		boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			if (domain == null || domain.equals(PTC_DOMAIN) || domain.startsWith(PTC_DOMAIN + "."))
				return WTContainerHelper.getExchangeRef();
			String internetDomain = reverse(domain, '_', '-');
			if (internetDomain.equals(WTContainerServerHelper.getExchangeInternetDomain()))
				return WTContainerHelper.getExchangeRef();
			WTContainerRef ref = WTContainerHelper.service.getByInternetDomain(internetDomain);
			return ref == null ? WTContainerHelper.getExchangeRef() : ref;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previous);
		}
	}

	public static WTContainerRef getContainerRefFromTypeName(String typeName) throws WTException
	{
		String name = lastName(typeName);
		int index = name.lastIndexOf('.');
		return index < 0 ? WTContainerHelper.getExchangeRef() : getContainerRef(name.substring(0, index));
	}

	public static boolean isExchangeType(String typeName) throws WTException
	{
		return WTContainerHelper.isExchangeRef(getContainerRefFromTypeName(typeName));
	}

	public static TypeIdentifier[] filterForDomain(TypeIdentifier[] types, WTContainerRef containerRef, boolean ancestor, boolean descendant)
			throws WTException
	{
		String domain = getDomain(containerRef);
		List<TypeIdentifier> result = new ArrayList<>();
		for (TypeIdentifier type : types)
			if (isAssociatedWith(type.getTypename(), domain, ancestor, descendant))
				result.add(type);
		return result.toArray(new TypeIdentifier[result.size()]);
	}

	private static String lastName(String typeName)
	{
		return typeName.substring(typeName.lastIndexOf(TYPE_SEPARATOR) + 1);
	}

	public static boolean isAssociatedWith(String typeName, String domain, boolean ancestor, boolean descendant) throws WTException
	{
		WTContainerRef typeDomainRef = getContainerRefFromTypeName(typeName);
		WTContainerRef currentRef = getContainerRef(domain);
		if (typeDomainRef.equals(currentRef))
			return true;
		boolean previous = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			if (ancestor && WTContainerHelper.service.isDescendedFrom(currentRef, typeDomainRef))
				return true;
			return descendant && WTContainerHelper.service.isDescendedFrom(typeDomainRef, currentRef);
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(previous);
		}
	}

	private static String reverse(String in, char from, char to)
	{
		if (in == null || in.length() < 2)
			return in;
		String[] parts = in.replace(from, to).split("\\.", -1);
		StringBuilder sb = new StringBuilder(in.length());
		for (int i = parts.length - 1; i >= 0; i--) {
			sb.append(parts[i]);
			if (i > 0)
				sb.append('.');
		}
		return sb.toString();
	}
}
