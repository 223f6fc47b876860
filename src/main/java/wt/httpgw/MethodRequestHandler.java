package wt.httpgw;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wt.method.MethodContext;
import wt.util.WTException;

final class MethodRequestHandler implements ServletRequestHandler {
	private final String pathInfo;

	MethodRequestHandler(String pathInfo) {
		this.pathInfo = pathInfo;
	}

	@Override
	public void handleRequest(ServletContext servletContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws ServletException, IOException {
		HTTPRequest request = HTTPServletRequest.getHTTPRequestObj(servletRequest, pathInfo);
		HTTPServletResponse response = new HTTPServletResponse(servletResponse);
		response.setRemoteHost(servletRequest.getRemoteHost());
		MethodContext context = new MethodContext(servletRequest.getRemoteAddr(), null);
		try {
			HTTPServer.processRequest(request, response);
			response.invoke();
		} catch (WTException e) {
			throw new ServletException(e);
		} finally {
			HTTPServer.endRequest();
			context.unregister();
		}
		Throwable failure = response.respException;
		if (failure != null) {
			if (failure instanceof IOException)
				throw (IOException) failure;
			throw new ServletException(failure);
		}
		response.getOutputStream().flush();
	}
}
