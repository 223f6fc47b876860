package wt.intersvrcom;

import java.io.IOException;
import java.util.StringTokenizer;

import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

public final class InterSvrComHelper {

	public static final InterSvrComService service = ServiceFactory.getService(InterSvrComService.class);

	private InterSvrComHelper() {
	}

	public static boolean isFilePathLengthValid(String path) throws WTException {
		if (path == null) {
			return false;
		}
		int max;
		try {
			max = WTProperties.getLocalProperties().getProperty("wt.intersvrcom.maxFilePathLength", 260);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		StringTokenizer paths = new StringTokenizer(path, ";");
		while (paths.hasMoreTokens()) {
			if (paths.nextToken().trim().length() > max) {
				return false;
			}
		}
		return true;
	}
}
