package com.ptc.core.meta.common;

public interface ApplicationIdentifier extends ElementIdentifier
{
	String getInstanceName();
}
