package wt.httpgw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.auth.AuthenticationServer;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.util.WTException;
import wt.util.WTProperties;

public final class HTTPServer implements RemoteAccess {
	private static final Logger serverLogger = LogR.getLogger("wt.method.server.httpgw");
	private static final String REALM;
	private static final ThreadLocal<HTTPRequest> currentRequest = new ThreadLocal<HTTPRequest>();

	static {
		try {
			REALM = WTProperties.getLocalProperties().getProperty("wt.httpgw.realm", "wt");
		} catch (Throwable t) {
			serverLogger.error("Error initializing " + HTTPServer.class.getName(), t);
			throw new ExceptionInInitializerError(t);
		}
	}

	private HTTPServer() {
	}

	public static HTTPRequest getHTTPRequest() {
		return currentRequest.get();
	}

	public static HTTPResponse processRequest(Integer gatewayId, HTTPRequest request) {
		HTTPGatewayResponse response = (HTTPGatewayResponse) request.response;
		if (response == null) {
			response = new HTTPGatewayResponse(gatewayId);
			request.response = response;
			response.setRemoteHost(MethodContext.getContext().getClientHost());
			try {
				processRequest(request, response);
				response.invoke();
			} catch (WTException e) {
				response.respException = e;
			} finally {
				endRequest();
			}
		} else if (response.respException instanceof AuthenticationException) {
			throw (AuthenticationException) response.respException;
		}
		return response;
	}

	public static void processRequest(HTTPRequest request, HTTPResponse response) throws WTException {
		String path = request.getProperty("cgi.path_info", "");
		String[] parts = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
		if (parts.length < 2)
			throw new WTException(new IllegalArgumentException(path));
		try {
			Class<?> targetClass = Class.forName(parts[0]);
			Method input = findMethod(targetClass, parts[1], HTTPRequest.class, HTTPResponse.class, InputStream.class);
			Method target = findMethod(targetClass, parts[1], HTTPRequest.class, HTTPResponse.class);
			if (target == null && input == null)
				throw new WTException(new NoSuchMethodException(parts[0] + '.' + parts[1]));
			InputStream body = request.isPostRequest() ? request.inputStream : null;
			serverLogger.trace("Target " + target);
			String remoteUser = request.getProperty("cgi.remote_user");
			if (remoteUser != null && remoteUser.length() > 0) {
				AuthenticationServer.setUserName(remoteUser);
				MethodContext.getContext().setSessionContext(null);
			}
			currentRequest.set(request);
			if (target == null)
				response.setRespTarget(input, new Object[] { request, response, body });
			else {
				if (input != null && body != null)
					input.invoke(null, request, response, body);
				response.setRespTarget(target, new Object[] { request, response });
			}
		} catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
	}

	private static Method findMethod(Class<?> targetClass, String name, Class<?>... parameterTypes) {
		try {
			Method method = targetClass.getMethod(name, parameterTypes);
			return Modifier.isStatic(method.getModifiers()) ? method : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	static void endRequest() {
		currentRequest.remove();
	}

	public static void ping(HTTPRequest request, HTTPResponse response) throws IOException {
		response.setHeader("content-type", "text/plain");
		OutputStream out = response.getOutputStream();
		out.write("OK\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	static boolean handleAuthenticationException(HTTPRequest request, HTTPResponse response) {
		serverLogger.debug("Authentication required for " + request.getProperty("cgi.path_info", ""));
		response.setHeader("www-authenticate", "Basic realm=\"" + REALM + "\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return true;
	}
}
