package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.LogicalAttributeFormatException;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import wt.services.ServiceFactory;

public final class AssociationConstraintHelper
{
	public static final AssociationConstraintService service = ServiceFactory
			.getService(AssociationConstraintService.class);

	private AssociationConstraintHelper()
	{
	}

	public static TypeIdentifier getTypeIdentifier(String typename) throws LogicalAttributeFormatException
	{
		if (typename == null || typename.trim().isEmpty() || typename.trim().endsWith("|")
				|| typename.contains("||"))
			throw new LogicalAttributeFormatException(String.valueOf(typename));
		WCTypeIdentifier type = new WCTypeIdentifier(typename.trim());
		try
		{
			Class.forName(type.getClassnameFromTypename());
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		return type;
	}
}
