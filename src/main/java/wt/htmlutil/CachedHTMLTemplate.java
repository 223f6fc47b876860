package wt.htmlutil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import wt.util.WTException;

public class CachedHTMLTemplate {
	private final List<Object> pieces = new ArrayList<Object>();
	private long lastModified;

	void addText(String text) {
		if (text.length() > 0) pieces.add(text);
	}

	void addCall(String method, Properties arguments) {
		pieces.add(new Call(method, arguments));
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void execute(OutputStream oStream, Object params, Locale locale) throws WTException {
		PrintWriter out = TemplateOutputStream.getPrintWriter(oStream, locale);
		for (Object piece : pieces) {
			if (piece instanceof Call) {
				out.flush();
				((Call) piece).invoke(params, locale, oStream);
			} else {
				out.print((String) piece);
			}
		}
		out.flush();
	}

	private static class Call {
		private final String method;
		private final Properties arguments;

		Call(String method, Properties arguments) {
			this.method = method;
			this.arguments = arguments;
		}

		void invoke(Object params, Locale locale, OutputStream oStream) throws WTException {
			try {
				Method m = params.getClass().getMethod(method, Properties.class, Locale.class, OutputStream.class);
				m.invoke(params, (Properties) arguments.clone(), locale, oStream);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				if (t instanceof WTException) throw (WTException) t;
				throw new WTException(t);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
	}
}
