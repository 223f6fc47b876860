package com.ptc.windchill.enterprise.attachments.dataUtilities;

import java.io.IOException;

import wt.util.WTException;
import wt.util.WTProperties;

public final class AttachmentsDataUtilityHelper {

	private AttachmentsDataUtilityHelper() {
	}

	public static String getBaseURL() throws WTException {
		try {
			return WTProperties.getLocalProperties().getProperty("wt.server.codebase");
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}
}
