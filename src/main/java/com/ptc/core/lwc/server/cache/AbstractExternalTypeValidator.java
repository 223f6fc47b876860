package com.ptc.core.lwc.server.cache;

import wt.util.WTException;

public abstract class AbstractExternalTypeValidator implements TypeCrudValidator {

	public abstract void registerValidator() throws WTException;
}
