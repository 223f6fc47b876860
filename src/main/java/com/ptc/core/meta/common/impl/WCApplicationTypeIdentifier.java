package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.ApplicationTypeIdentifier;

public class WCApplicationTypeIdentifier implements ApplicationTypeIdentifier
{
	static final long serialVersionUID = 1;

	public static final String PREFIX = "WCAPP|";

	private final String applicationName;

	public WCApplicationTypeIdentifier(String applicationName)
	{
		this.applicationName = applicationName != null && applicationName.startsWith(PREFIX) ? applicationName.substring(PREFIX.length()) : applicationName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String toExternalForm()
	{
		return PREFIX + applicationName;
	}

	public boolean equals(Object obj)
	{
		return obj instanceof WCApplicationTypeIdentifier && toExternalForm().equals(((WCApplicationTypeIdentifier) obj).toExternalForm());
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
