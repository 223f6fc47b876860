package com.ptc.windchill.bac;

public final class BACPackageIDSeq {

	private BACPackageIDSeq() {
	}
}
