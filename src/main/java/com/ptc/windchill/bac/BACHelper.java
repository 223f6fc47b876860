package com.ptc.windchill.bac;

import wt.services.ServiceFactory;

public final class BACHelper {

	public static final BACService service = ServiceFactory.getService(BACService.class);

	private BACHelper() {
	}
}
