package com.ptc.core.lwc.common.view;

import java.io.Serializable;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainerRef;

public class TypeDefinitionReadView implements Serializable {

	static final long serialVersionUID = 1;

	private final String name;
	private final boolean deleted;
	private final WTContainerRef containerRef;
	private final ObjectIdentifier parentId;
	private final ObjectIdentifier oid;
	private final TypeIdentifier typeIdentifier;
	private final String logicalIdentifier;
	private final boolean userAttributeable;
	private final boolean instantiable;

	public TypeDefinitionReadView(String name, boolean deleted, WTContainerRef containerRef, ObjectIdentifier parentId, ObjectIdentifier oid,
			TypeIdentifier typeIdentifier, String logicalIdentifier, boolean userAttributeable, boolean instantiable) {
		this.name = name;
		this.deleted = deleted;
		this.containerRef = containerRef;
		this.parentId = parentId;
		this.oid = oid;
		this.typeIdentifier = typeIdentifier;
		this.logicalIdentifier = logicalIdentifier;
		this.userAttributeable = userAttributeable;
		this.instantiable = instantiable;
	}

	public String getName() {
		return name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public WTContainerRef getContainerRef() {
		return containerRef;
	}

	public ObjectIdentifier getParentId() {
		return parentId;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	public TypeIdentifier getTypeIdentifier() {
		return typeIdentifier;
	}

	public String getLogicalIdentifier() {
		return logicalIdentifier;
	}

	public boolean isUserAttributeable() {
		return userAttributeable;
	}

	public boolean isInstantiable() {
		return instantiable;
	}

	public TypeDefinitionWriteView getWritableView() {
		return new TypeDefinitionWriteView(this);
	}
}
