package com.ptc.core.lwc.common;

import com.ptc.core.lwc.common.view.PropertyDefinitionReadView;

import wt.util.WTException;

public interface BaseDefinitionService {

	public PropertyDefinitionReadView getPropertyDefView(String ownerClassname, String propertyName) throws WTException;
}
