package com.ptc.core.meta.type.mgmt.server;

import wt.fc.ObjectReference;
import wt.iba.value.IBAHolder;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface TypeDefinition extends Iterated, IBAHolder
{
	public static final String PARENT_REFERENCE = "parentReference";
	public static final String ICON = "icon";
	public static final String DESCRIPTION_KEY = "descriptionKey";
	public static final String INSTANTIABLE = "instantiable";
	public static final String USER_ATTRIBUTEABLE = "userAttributeable";
	public static final String LOGICAL_IDENTIFIER = "logicalIdentifier";
	public static final String DELETED = "deleted";

	String getName();

	TypeDefinition getParent();

	ObjectReference getParentReference();

	void setParent(TypeDefinition parent) throws WTPropertyVetoException;

	String getIcon();

	void setIcon(String icon) throws WTPropertyVetoException;

	String getDisplayNameKey();

	void setDisplayNameKey(String key) throws WTPropertyVetoException;

	String getHierarchyDisplayNameKey();

	void setHierarchyDisplayNameKey(String key) throws WTPropertyVetoException;

	String getDescriptionKey();

	void setDescriptionKey(String key) throws WTPropertyVetoException;

	boolean isInstantiable();

	void setInstantiable(boolean instantiable) throws WTPropertyVetoException;

	boolean isUserAttributeable();

	void setUserAttributeable(boolean userAttributeable) throws WTPropertyVetoException;

	String getLogicalIdentifier();

	void setLogicalIdentifier(String logicalIdentifier) throws WTPropertyVetoException;

	boolean isDeleted();

	void setDeleted(boolean deleted) throws WTPropertyVetoException;
}
