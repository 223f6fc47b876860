package com.ptc.core.meta.common;

import java.io.Serializable;

public interface TypeIdentifier extends Serializable
{
	String getTypename();

	boolean isDescendedFrom(TypeIdentifier ancestor);

	String toExternalForm();
}
