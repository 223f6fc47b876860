package wt.epm.util;

import wt.content.ApplicationData;
import wt.content.ContentRoleType;
import wt.epm.EPMDocument;

public class EPMContentHelper {

	public static String getContentName(EPMDocument document, ApplicationData data) {
		if (ContentRoleType.PRIMARY.equals(data.getRole()))
			return document.getCADName();
		return data.getFileName();
	}
}
