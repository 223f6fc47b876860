package com.ptc.core.meta.type.runtime.server;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTException;

public interface TypeModel
{
	TypeIdentifier[] getDescendants(TypeIdentifier type) throws WTException;

	boolean contains(TypeIdentifier type) throws WTException;
}
