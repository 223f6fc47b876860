package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.InstanceIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

public class WCTypeInstanceIdentifier implements TypeInstanceIdentifier
{
	static final long serialVersionUID = 1;

	private static final String VERSION_REFERENCE_PREFIX = "VR:";

	private final TypeIdentifier definition;
	private final String persistenceIdentifier;

	public WCTypeInstanceIdentifier(TypeIdentifier definition, String persistenceIdentifier)
	{
		this.definition = definition;
		this.persistenceIdentifier = persistenceIdentifier;
	}

	public String getPersistenceIdentifier()
	{
		return persistenceIdentifier;
	}

	public InstanceIdentifier getInstanceIdentifier()
	{
		if (persistenceIdentifier == null)
			return null;
		long id = Long.parseLong(persistenceIdentifier.substring(persistenceIdentifier.lastIndexOf(':') + 1));
		return persistenceIdentifier.startsWith(VERSION_REFERENCE_PREFIX) ? new WCIteratedInstanceIdentifier(id) : new WCPersistableInstanceIdentifier(id);
	}

	public TypeIdentifier getDefinitionIdentifier()
	{
		return definition;
	}

	public boolean isInitialized()
	{
		return persistenceIdentifier != null;
	}

	public boolean isInstanceOf(TypeIdentifier type)
	{
		return definition.isEquivalentTypeIdentifier(type) || definition.isDescendedFrom(type);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WCTypeInstanceIdentifier))
			return false;
		WCTypeInstanceIdentifier other = (WCTypeInstanceIdentifier) obj;
		return definition.equals(other.definition)
			&& (persistenceIdentifier == null ? other.persistenceIdentifier == null : persistenceIdentifier.equals(other.persistenceIdentifier));
	}

	@Override
	public int hashCode()
	{
		return definition.hashCode() * 31 + (persistenceIdentifier == null ? 0 : persistenceIdentifier.hashCode());
	}

	@Override
	public String toString()
	{
		return persistenceIdentifier == null ? definition.toString() : definition + "~OR|" + persistenceIdentifier;
	}
}
