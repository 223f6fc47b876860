package wt.clients.util;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import wt.util.WTException;

public class WTJSObject {

	private static final String RESOURCE = "wt.clients.util.UtilRB";

	private final JSObject window;

	private WTJSObject(JSObject window) {
		this.window = window;
	}

	public static WTJSObject getWindow(Applet applet) throws WTException {
		for (Method getWindow : JSObject.class.getMethods())
			if (getWindow.getName().equals("getWindow") && getWindow.getParameterCount() == 1
					&& getWindow.getParameterTypes()[0].isInstance(applet))
				return invoke(getWindow, applet);
		throw new WTException(RESOURCE, "40", new Object[] { applet.getClass().getName() });
	}

	private static WTJSObject invoke(Method getWindow, Applet applet) throws WTException {
		try {
			return new WTJSObject((JSObject) getWindow.invoke(null, applet));
		}
		catch (InvocationTargetException e) {
			throw new WTException(e.getTargetException());
		}
		catch (IllegalAccessException e) {
			throw new WTException(e);
		}
	}

	public Object call(String methodName, Object[] args) throws WTException {
		try {
			return window.call(methodName, args);
		}
		catch (JSException e) {
			throw new WTException(e);
		}
	}

	public static void callWithoutReturnValue(Applet applet, String methodName, Object[] args) throws WTException {
		getWindow(applet).call(methodName, args);
	}
}
