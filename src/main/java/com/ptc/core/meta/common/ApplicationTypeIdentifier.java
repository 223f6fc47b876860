package com.ptc.core.meta.common;

public interface ApplicationTypeIdentifier extends DefinitionIdentifier
{
	String getApplicationName();
}
