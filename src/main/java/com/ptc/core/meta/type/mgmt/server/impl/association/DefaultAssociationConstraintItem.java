package com.ptc.core.meta.type.mgmt.server.impl.association;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

public class DefaultAssociationConstraintItem extends _DefaultAssociationConstraintItem implements AssociationConstraintItem {

	static final long serialVersionUID = 1;

	public String getLink_baseType() {
		return WCTypeIdentifier.PREFIX + new WCTypeIdentifier(linkPersistedType).getClassnameFromTypename();
	}

	public TypeIdentifier getLinkTypeIdentifier() {
		return TypeIdentifierUtility.getTypeIdentifierFromPersistedType(linkPersistedType);
	}

	public TypeIdentifier getRoleATypeIdentifier() {
		return TypeIdentifierUtility.getTypeIdentifierFromPersistedType(roleAPersistedType);
	}

	public TypeIdentifier getRoleBTypeIdentifier() {
		return TypeIdentifierUtility.getTypeIdentifierFromPersistedType(roleBPersistedType);
	}
}
