package wt.httpgw;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

final class FilterConfigImpl implements FilterConfig {
	private final ServletContext servletContext;
	private final String filterName;
	private final Properties parameters = new Properties();

	private FilterConfigImpl(ServletContext servletContext, Class filterClass) {
		this.servletContext = servletContext;
		this.filterName = filterClass.getName();
		try {
			WTProperties props = WTProperties.getLocalProperties();
			String prefix = filterName + '.';
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (name.startsWith(prefix))
					parameters.setProperty(name.substring(prefix.length()), props.getProperty(name));
			}
		} catch (IOException e) {
			throw new WTRuntimeException(e);
		}
	}

	static FilterConfig getInstance(ServletContext servletContext, Class filterClass) {
		return new FilterConfigImpl(servletContext, filterClass);
	}

	public String getFilterName() {
		return filterName;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getInitParameter(String name) {
		return parameters.getProperty(name);
	}

	public Enumeration getInitParameterNames() {
		return parameters.propertyNames();
	}
}
