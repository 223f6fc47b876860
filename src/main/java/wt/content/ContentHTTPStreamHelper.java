package wt.content;

import java.beans.PropertyVetoException;
import java.io.IOException;

import wt.util.WTException;

public final class ContentHTTPStreamHelper {

	private ContentHTTPStreamHelper() {
	}

	public static void processContentStream(ContentHolder holder, ContentHTTPStream stream)
			throws WTException, PropertyVetoException, IOException {
		String roleName = null;
		while (stream.hasMoreObjectBodies()) {
			String fileName = stream.getBodyHeader(ContentHttp.FILENAME_HDR);
			if (fileName == null || fileName.length() == 0) {
				String value = stream.readString();
				if ("roleName".equals(stream.getBodyHeader(ContentHttp.NAME_HDR))) {
					roleName = value.trim();
				}
				continue;
			}
			ApplicationData data = null;
			if (ContentRoleType.PRIMARY.toString().equals(roleName) && holder instanceof FormatContentHolder) {
				ContentItem primary = ContentHelper.getPrimary((FormatContentHolder) ContentHelper.service.getContents(holder));
				if (primary instanceof ApplicationData) {
					data = (ApplicationData) primary;
				} else if (primary != null) {
					ContentServerHelper.service.deleteContent(holder, primary);
				}
				if (data == null) {
					data = ApplicationData.newApplicationData(holder);
					data.setRole(ContentRoleType.PRIMARY);
				}
			} else {
				data = ApplicationData.newApplicationData(holder);
			}
			roleName = null;
			data.setFileName(ContentServerHelper.getFileName(fileName));
			data.setUploadedFromPath(fileName);
			ContentServerHelper.service.updateContent(holder, data, stream);
		}
	}
}
