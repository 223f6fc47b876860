package com.ptc.core.meta.type.runtime.server.impl;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.runtime.server.TypeModel;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;

public class StandardTypeModel implements TypeModel
{
	private static final char SEPARATOR = '|';

	public TypeIdentifier[] getDescendants(TypeIdentifier type) throws WTException
	{
		return TypedUtility.getSubtypes(type, false, true, null);
	}

	public TypeIdentifier[] getDescendants(TypeIdentifier type, TypeInstanceIdentifier context) throws WTException
	{
		return TypedUtility.getSubtypes(type, false, true, getContainerRef(context));
	}

	public TypeIdentifier[] getChildren(TypeIdentifier type) throws WTException
	{
		return TypedUtility.getSubtypes(type, false, false, null);
	}

	public TypeIdentifier[] getChildren(TypeIdentifier type, TypeInstanceIdentifier context) throws WTException
	{
		return TypedUtility.getSubtypes(type, false, false, getContainerRef(context));
	}

	public TypeIdentifier[] getAncestors(TypeIdentifier type) throws WTException
	{
		Set<TypeIdentifier> ancestors = new LinkedHashSet<TypeIdentifier>();
		String typename = type.getTypename();
		for (int end = typename.lastIndexOf(SEPARATOR); end >= WCTypeIdentifier.PREFIX.length(); end = typename.lastIndexOf(SEPARATOR, end - 1))
			ancestors.add(new WCTypeIdentifier(typename.substring(0, end)));
		try {
			Class<?> modeled = Class.forName(new WCTypeIdentifier(typename).getClassnameFromTypename());
			if (typename.indexOf(SEPARATOR, WCTypeIdentifier.PREFIX.length()) >= 0)
				ancestors.add(new WCTypeIdentifier(modeled.getName()));
			addClassAncestors(modeled, ancestors);
		}
		catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
		return ancestors.toArray(new TypeIdentifier[ancestors.size()]);
	}

	private static void addClassAncestors(Class<?> type, Set<TypeIdentifier> ancestors)
	{
		for (Class<?> iface : type.getInterfaces())
			if (ancestors.add(new WCTypeIdentifier(iface.getName())))
				addClassAncestors(iface, ancestors);
		Class<?> superclass = type.getSuperclass();
		if (superclass != null && superclass != Object.class && ancestors.add(new WCTypeIdentifier(superclass.getName())))
			addClassAncestors(superclass, ancestors);
	}

	public boolean contains(TypeIdentifier type) throws WTException
	{
		if (type == null || TypedUtility.getTypeIdentifier(type.getTypename()) == null)
			return false;
		return type.getTypename().indexOf(SEPARATOR, WCTypeIdentifier.PREFIX.length()) < 0
			|| TypedUtility.getTypeDefinitionReference(type.getTypename()) != null;
	}

	public TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException
	{
		return TypedUtility.getTypeDefinitionReference(typename);
	}

	private static WTContainerRef getContainerRef(TypeInstanceIdentifier context) throws WTException
	{
		ObjectReference reference = context == null ? null : TypeIdentifierUtility.getObjectReference(context);
		return reference == null ? null : WTContainerRef.newWTContainerRef(reference.getObjectId());
	}
}
