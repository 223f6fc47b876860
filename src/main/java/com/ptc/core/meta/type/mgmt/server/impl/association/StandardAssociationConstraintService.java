package com.ptc.core.meta.type.mgmt.server.impl.association;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardAssociationConstraintService extends StandardManager implements AssociationConstraintService, Serializable
{
	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardAssociationConstraintService.class.getName();

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardAssociationConstraintService newStandardAssociationConstraintService() throws WTException
	{
		StandardAssociationConstraintService instance = new StandardAssociationConstraintService();
		instance.initialize();
		return instance;
	}

	public List<TypeIdentifier> getValidRoleBTypes(Persistable roleAObject, TypeIdentifier linkType, boolean inherited)
			throws WTException
	{
		List<TypeIdentifier> result = new ArrayList<TypeIdentifier>();
		for (AssociationConstraintItem item : getItems(roleAObject, linkType, inherited))
		{
			TypeIdentifier roleBType = item.getRoleBTypeIdentifier();
			if (!result.contains(roleBType))
				result.add(roleBType);
		}
		return result;
	}

	public boolean isValidAssociation(Persistable roleAObject, TypeIdentifier linkType, Persistable roleBObject)
			throws WTException
	{
		if (roleBObject == null)
			return false;
		TypeIdentifier roleBType = TypeIdentifierUtility.getTypeIdentifier(roleBObject);
		for (AssociationConstraintItem item : getItems(roleAObject, linkType, true))
		{
			if (roleBType.isDescendedFrom(item.getRoleBTypeIdentifier()))
				return true;
		}
		return false;
	}

	private List<AssociationConstraintItem> getItems(Persistable roleAObject, TypeIdentifier linkType, boolean inherited)
			throws WTException
	{
		List<AssociationConstraintItem> items = new ArrayList<AssociationConstraintItem>();
		if (roleAObject == null || linkType == null)
			return items;
		TypeIdentifier roleAType = TypeIdentifierUtility.getTypeIdentifier(roleAObject);
		QueryResult qr = PersistenceHelper.manager.find(new QuerySpec(DefaultAssociationConstraintItem.class));
		while (qr.hasMoreElements())
		{
			AssociationConstraintItem item = (AssociationConstraintItem) qr.nextElement();
			TypeIdentifier itemLinkType = item.getLinkTypeIdentifier();
			boolean linkMatches = inherited ? linkType.isDescendedFrom(itemLinkType)
					: linkType.isEquivalentTypeIdentifier(itemLinkType);
			if (linkMatches && roleAType.isDescendedFrom(item.getRoleATypeIdentifier()))
				items.add(item);
		}
		return items;
	}
}
