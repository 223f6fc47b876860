package com.ptc.windchill.rd;

import wt.content.ContentHolder;

public interface ReceivedDelivery extends ContentHolder {

	String getNumber();

	ReceivedDeliveryImportState getImportStatus();
}
