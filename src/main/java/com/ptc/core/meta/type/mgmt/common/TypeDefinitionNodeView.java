package com.ptc.core.meta.type.mgmt.common;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.util.WTPropertyVetoException;

public class TypeDefinitionNodeView implements Serializable
{
	static final long serialVersionUID = 1;

	String name;
	String displayName;
	String hierarchyDisplayName;
	String description;
	ObjectIdentifier objectID;
	ObjectIdentifier parentID;
	long branchId;
	long originalCopyBranchId;
	boolean checkedout;
	boolean instantiable;
	boolean deleted;
	boolean modeled;
	String extHid;
	String logicalIdentifier;

	public TypeDefinitionNodeView()
	{
	}

	public TypeDefinitionNodeView(String name, ObjectIdentifier parentID)
	{
		this.name = name;
		this.parentID = parentID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException
	{
		this.name = name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName) throws WTPropertyVetoException
	{
		this.displayName = displayName;
	}

	public String getHierarchyDisplayName()
	{
		return hierarchyDisplayName;
	}

	public void setHierarchyDisplayName(String hierarchyDisplayName) throws WTPropertyVetoException
	{
		this.hierarchyDisplayName = hierarchyDisplayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException
	{
		this.description = description;
	}

	public ObjectIdentifier getObjectID()
	{
		return objectID;
	}

	public void setObjectID(ObjectIdentifier objectID)
	{
		this.objectID = objectID;
	}

	public ObjectIdentifier getParentID()
	{
		return parentID;
	}

	public void setParentID(ObjectIdentifier parentID)
	{
		this.parentID = parentID;
	}

	public long getBranchId()
	{
		return branchId;
	}

	public void setBranchId(long branchId)
	{
		this.branchId = branchId;
	}

	public long getOriginalCopyBranchId()
	{
		return originalCopyBranchId;
	}

	public void setOriginalCopyBranchId(long originalCopyBranchId)
	{
		this.originalCopyBranchId = originalCopyBranchId;
	}

	public boolean isCheckedout()
	{
		return checkedout;
	}

	public void setCheckedout(boolean checkedout)
	{
		this.checkedout = checkedout;
	}

	public boolean isInstantiable()
	{
		return instantiable;
	}

	public void setInstantiable(boolean instantiable) throws WTPropertyVetoException
	{
		this.instantiable = instantiable;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted) throws WTPropertyVetoException
	{
		this.deleted = deleted;
	}

	public boolean isModeled()
	{
		return modeled;
	}

	public void setModeled(boolean modeled)
	{
		this.modeled = modeled;
	}

	public String getExtHid()
	{
		return extHid;
	}

	public void setExtHid(String extHid)
	{
		this.extHid = extHid;
	}

	public String getLogicalIdentifier()
	{
		return logicalIdentifier;
	}

	public void setLogicalIdentifier(String logicalIdentifier)
	{
		this.logicalIdentifier = logicalIdentifier;
	}

	void copyTo(TypeDefinitionNodeView other)
	{
		other.name = name;
		other.displayName = displayName;
		other.hierarchyDisplayName = hierarchyDisplayName;
		other.description = description;
		other.objectID = objectID;
		other.parentID = parentID;
		other.branchId = branchId;
		other.originalCopyBranchId = originalCopyBranchId;
		other.checkedout = checkedout;
		other.instantiable = instantiable;
		other.deleted = deleted;
		other.modeled = modeled;
		other.extHid = extHid;
		other.logicalIdentifier = logicalIdentifier;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof TypeDefinitionNodeView))
			return false;
		TypeDefinitionNodeView other = (TypeDefinitionNodeView) obj;
		return objectID == null ? other.objectID == null && name != null && name.equals(other.name) : objectID.equals(other.objectID);
	}

	public int hashCode()
	{
		return objectID != null ? objectID.hashCode() : name == null ? 0 : name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
