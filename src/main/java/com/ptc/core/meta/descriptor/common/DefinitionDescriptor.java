package com.ptc.core.meta.descriptor.common;

import java.io.Serializable;

public interface DefinitionDescriptor extends Serializable
{
	String getDisplay();

	String getProperty(String name);
}
