package wt.fv.uploadtocache;

import java.io.IOException;

import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public final class UploadToCacheHelper {

	public static final UploadToCacheService service = ServiceFactory.getService(UploadToCacheService.class);

	private UploadToCacheHelper() {
	}

	public static boolean isEmptyFileValid() throws WTException {
		try {
			return WTProperties.getLocalProperties().getProperty("wt.content.validEmptyFile", false);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public static boolean isIgnoreFileMoveCheckEnabled() throws IOException {
		return WTProperties.getLocalProperties().getProperty("wt.fv.uploadtocache.ignoreFileMoveCheck", false);
	}
}
