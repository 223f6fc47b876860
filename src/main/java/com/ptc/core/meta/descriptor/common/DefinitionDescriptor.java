package com.ptc.core.meta.descriptor.common;

import java.io.Serializable;

public interface DefinitionDescriptor extends Serializable
{
	String getDisplay();

	/** The display with the displays of the definition's ancestors, where it has any. */
	default String getFullDisplay()
	{
		return getDisplay();
	}

	String getProperty(String name);
}
