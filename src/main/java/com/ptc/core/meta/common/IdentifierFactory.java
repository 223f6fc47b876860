package com.ptc.core.meta.common;

import wt.util.WTException;

public interface IdentifierFactory
{
	Identifier get(String name) throws WTException;

	Identifier get(String name, String context) throws WTException;

	Identifier get(String name, TypeIdentifier context) throws IllegalFormatException;

	Identifier get(String name, ElementIdentifier context) throws WTException;

	TypeIdentifier newWCTypeIdentifier(String typename);
}
