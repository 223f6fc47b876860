package com.ptc.windchill.bac;

import com.ptc.windchill.bac.delivery.BACReceivedDelivery;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import wt.content.ApplicationData;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.services.ServiceFactory;
import wt.util.WTException;

public final class BACImportHelper {

	public static final BACImportService service = ServiceFactory.getService(BACImportService.class);

	static final String MAPPING_FILE = "rdMappingFile";

	private BACImportHelper() {
	}

	public static void uploadMappingFileToRD(BACReceivedDelivery delivery, String xslFilePath) throws WTException, PropertyVetoException, IOException {
		ApplicationData data = ApplicationData.newApplicationData(delivery);
		data.setRole(ContentRoleType.SECONDARY);
		data.setDescription(MAPPING_FILE);
		data.setFileName(new File(xslFilePath).getName());
		ContentServerHelper.service.updateContent(delivery, data, xslFilePath);
	}
}
