package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.ApplicationIdentifier;
import com.ptc.core.meta.common.ApplicationTypeIdentifier;

public class WCApplicationIdentifier implements ApplicationIdentifier
{
	static final long serialVersionUID = 1;

	public static final String PREFIX = "WCAPPI|";
	public static final String CONTEXT_SEPARATOR = "~~";

	private final String instanceName;
	private final ApplicationTypeIdentifier definition;

	public WCApplicationIdentifier(String instanceName, ApplicationTypeIdentifier definition)
	{
		this.instanceName = instanceName;
		this.definition = definition;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public ApplicationTypeIdentifier getDefinitionIdentifier()
	{
		return definition;
	}

	public String toExternalForm()
	{
		String app = definition == null ? "" : ((WCApplicationTypeIdentifier) definition).toExternalForm();
		return instanceName == null ? app : app + CONTEXT_SEPARATOR + PREFIX + instanceName;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof WCApplicationIdentifier && toExternalForm().equals(((WCApplicationIdentifier) obj).toExternalForm());
	}

	public int hashCode()
	{
		return toExternalForm().hashCode();
	}

	public String toString()
	{
		return toExternalForm();
	}
}
