package com.ptc.windchill.rd;

public enum ReceivedDeliveryImportState {
	INITIAL, PREPARING_FILES, PREPARING_FILES_FAILED, ADDITIONAL_FILE_REQUIRED, READY, FAILED, SUCCEEDED
}
