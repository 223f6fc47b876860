package com.ptc.windchill.bac;

public final class BACDeliveryIDSeq {

	private BACDeliveryIDSeq() {
	}
}
