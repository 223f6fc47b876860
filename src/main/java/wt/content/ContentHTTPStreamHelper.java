package wt.content;

import java.beans.PropertyVetoException;
import java.io.IOException;

import wt.util.WTException;

public final class ContentHTTPStreamHelper {

	private ContentHTTPStreamHelper() {
	}

	public static void processContentStream(ContentHolder holder, ContentHTTPStream stream)
			throws WTException, PropertyVetoException, IOException {
		while (stream.hasMoreObjectBodies()) {
			String fileName = stream.getBodyHeader(ContentHttp.FILENAME_HDR);
			if (fileName == null || fileName.length() == 0) {
				stream.readString();
				continue;
			}
			ApplicationData data = ApplicationData.newApplicationData(holder);
			data.setFileName(ContentServerHelper.getFileName(fileName));
			data.setUploadedFromPath(fileName);
			ContentServerHelper.service.updateContent(holder, data, stream);
		}
	}
}
