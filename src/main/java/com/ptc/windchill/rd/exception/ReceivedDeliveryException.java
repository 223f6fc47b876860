package com.ptc.windchill.rd.exception;

import wt.util.WTException;

public class ReceivedDeliveryException extends WTException {

	static final long serialVersionUID = 1;

	public ReceivedDeliveryException(String resource, String key, Object[] params) {
		super(resource, key, params);
	}
}
