package wt.httpgw.filter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import wt.util.WTContext;

/**
 * Filter that runs the filter chain in WTContext isolation mode.
 */
public final class WTContextIsolationFilter implements javax.servlet.Filter {

	public void init(javax.servlet.FilterConfig config) throws ServletException {

	}

	/**
	 * Enters isolation mode only when not already in it, so a nested pass through this filter
	 * leaves the exit to the outermost call.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, javax.servlet.FilterChain chain) throws IOException,
			ServletException {
		// If we are already in isolation mode, there is no point entering it again - just
		// carry on as normal
		if (WTContext.isInIsolationMode()) {
			// No leave call here: the outer entry owns isolation mode and ends it.
			chain.doFilter(request, response);
			return;
		}
		
		// Isolate the rest of the chain and always leave isolation mode afterwards
		WTContext.enterIsolationMode();
		try {
			chain.doFilter(request, response);
		} finally {
			WTContext.leaveIsolationMode();
		}

	}

	public void destroy() {

	}

}
