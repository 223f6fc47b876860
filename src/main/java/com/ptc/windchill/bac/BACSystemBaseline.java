package com.ptc.windchill.bac;

import wt.fc.WTObject;
import wt.util.WTException;

public class BACSystemBaseline extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACSystemBaseline.class.getName();

	public static BACSystemBaseline newBACSystemBaseline() throws WTException {
		BACSystemBaseline instance = new BACSystemBaseline();
		instance.initialize();
		return instance;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
