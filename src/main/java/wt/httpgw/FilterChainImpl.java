package wt.httpgw;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wt.httpgw.filter.Filter;

final class FilterChainImpl implements FilterChain {
	private final HTTPGatewayServlet servlet;
	private final Filter[] filters;
	private int next = 0;

	private FilterChainImpl(HTTPGatewayServlet servlet, Filter[] filters) {
		this.servlet = servlet;
		this.filters = (filters == null) ? new Filter[0] : filters;
	}

	static FilterChainImpl getInstance(HTTPGatewayServlet servlet, Filter[] filters) {
		return new FilterChainImpl(servlet, filters);
	}

	public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (next < filters.length)
			filters[next++].doFilter(request, response, this);
		else
			servlet.serviceWithoutFilters((HttpServletRequest) request, (HttpServletResponse) response);
	}
}
