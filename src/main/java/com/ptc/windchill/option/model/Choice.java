package com.ptc.windchill.option.model;

import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public class Choice extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = Choice.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
}
