package wt.httpgw;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServletRequestHandler
{
	public void handleRequest(ServletContext servletContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws ServletException, IOException;
}
