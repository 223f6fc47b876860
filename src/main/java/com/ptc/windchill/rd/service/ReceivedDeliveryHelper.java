package com.ptc.windchill.rd.service;

import wt.services.ServiceFactory;

public final class ReceivedDeliveryHelper {

	public static final ReceivedDeliveryService service = ServiceFactory.getService(ReceivedDeliveryService.class);

	private ReceivedDeliveryHelper() {
	}
}
