package com.ptc.core.command.server.delegate;

import java.beans.PropertyDescriptor;

import com.ptc.core.command.common.CommandException;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public final class ServerCommandDelegateUtility
{
	private ServerCommandDelegateUtility()
	{
	}

	public static PropertyDescriptor getPropertyDescriptor(AttributeTypeIdentifier attribute) throws CommandException
	{
		TypeIdentifier context = attribute.getContext();
		if (context == null)
			throw new CommandException("No context type for attribute " + attribute.getAttributeName());
		PropertyDescriptor descriptor = null;
		try {
			ClassInfo info = WTIntrospector.getClassInfo(context.getClassnameFromTypename());
			for (String part : attribute.getAttributeName().split("\\.")) {
				if (descriptor != null)
					info = WTIntrospector.getClassInfo(descriptor.getPropertyType());
				descriptor = info.getPropertyDescriptor(part);
				if (descriptor == null || descriptor.getPropertyType() == null)
					throw new CommandException("No property " + attribute.getAttributeName() + " in " + context.getTypename());
			}
		}
		catch (WTIntrospectionException e) {
			throw new CommandException(e);
		}
		return descriptor;
	}
}
