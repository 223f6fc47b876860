package wt.httpgw;

import java.net.URL;
import java.util.HashMap;

import wt.util.WTException;

public class GatewayServletHelper {

	public static String buildAuthenticatedHREF(URLFactory factory, String className, String method, HashMap params) throws WTException {
		return buildAuthenticatedHREF(factory, className, method, null, params);
	}

	public static String buildAuthenticatedHREF(URLFactory factory, String className, String method, String fileName, HashMap params)
			throws WTException {
		return GatewayURL.getAuthenticatedGateway(factory).getHREF(GatewayURL.buildPathInfo(className, method, fileName, null), params);
	}

	public static URL buildAuthenticatedURL(URLFactory factory, String className, String method, HashMap params) throws WTException {
		return GatewayURL.getAuthenticatedGateway(factory).getURL(GatewayURL.buildPathInfo(className, method, null, null), params);
	}
}
