package wt.httpgw;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import wt.util.WTException;

public class GatewayURL {

	private static final String AUTHENTICATED_GATEWAY = "servlet/WindchillAuthGW";
	private static final String ANONYMOUS_GATEWAY = "servlet/WindchillGW";

	private final URLFactory factory;
	private final String gateway;

	private GatewayURL(URLFactory factory, String gateway) throws WTException {
		this.factory = (factory == null) ? new URLFactory() : factory;
		this.gateway = gateway;
	}

	public static GatewayURL getAuthenticatedGateway(URLFactory factory) throws WTException {
		return new GatewayURL(factory, AUTHENTICATED_GATEWAY);
	}

	public static GatewayURL getAnonymousGateway(URLFactory factory) throws WTException {
		return new GatewayURL(factory, ANONYMOUS_GATEWAY);
	}

	public URL getURL(String pathInfo) {
		return factory.getURL('/' + ((pathInfo == null) ? gateway : gateway + pathInfo));
	}

	public String getHREF(String pathInfo, HashMap queries) {
		return factory.getHREF(gateway + pathInfo, queries);
	}

	public URL getURL(String pathInfo, HashMap queries) {
		return factory.getURL(gateway + pathInfo, queries);
	}

	public URL getURL(String className, String method, String fileName, Properties props) {
		return getURL(buildPathInfo(className, method, fileName, props));
	}

	public static String buildPathInfo(String className, String method, String fileName, Properties props) {
		StringBuilder path = new StringBuilder("/").append(className).append('/').append(method);
		if (fileName != null && fileName.length() > 0)
			path.append('/').append(WTURLEncoder.encode(fileName));
		if (props != null && !props.isEmpty()) {
			char separator = '?';
			for (Enumeration names = props.propertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				path.append(separator).append(WTURLEncoder.encode(name)).append('=')
						.append(WTURLEncoder.encode(props.getProperty(name)));
				separator = '&';
			}
		}
		return path.toString();
	}

	public static URL buildAuthenticatedURL(String className, String method, Properties props) throws WTException {
		return buildAuthenticatedURL(className, method, null, props);
	}

	public static URL buildAuthenticatedURL(String className, String method, String query) throws WTException {
		String pathInfo = buildPathInfo(className, method, null, null);
		return getAuthenticatedGateway(null).getURL((query == null) ? pathInfo : pathInfo + '?' + query);
	}

	public static URL buildAuthenticatedURL(String className, String method, String fileName, Properties props) throws WTException {
		return getAuthenticatedGateway(null).getURL(buildPathInfo(className, method, fileName, props));
	}
}
