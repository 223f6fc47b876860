package wt.facade.rema;

import java.util.StringTokenizer;

import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class RemaFacade implements RemaFacadeIfc {

	private static RemaFacade instance;

	public static synchronized RemaFacade getInstance() {
		if (instance == null) {
			Object configured = DefaultServiceProvider.getDefault().getConfiguredService(null, RemaFacade.class.getName(), null);
			instance = configured != null ? (RemaFacade) configured : new RemaFacade();
		}
		return instance;
	}

	public boolean isInstalled() {
		try {
			return WTProperties.getLocalProperties().getProperty(RemaFacade.class.getName() + ".classes", "").trim().length() > 0;
		} catch (java.io.IOException e) {
			throw new WTRuntimeException(e);
		}
	}

	public boolean isRemaObject(Object o) {
		try {
			return o != null && isRemaObject(o.getClass());
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public boolean isRemaObject(Class c) throws WTException {
		try {
			String names = WTProperties.getLocalProperties().getProperty(RemaFacade.class.getName() + ".classes", "");
			for (StringTokenizer tokens = new StringTokenizer(names, ", "); tokens.hasMoreTokens();) {
				if (Class.forName(tokens.nextToken()).isAssignableFrom(c))
					return true;
			}
			return false;
		} catch (Exception e) {
			throw new WTException(e);
		}
	}
}
