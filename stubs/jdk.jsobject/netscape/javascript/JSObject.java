package netscape.javascript;

/**
 * Stand-in for the JDK's netscape.javascript.JSObject (module jdk.jsobject), patched into that module with
 * --patch-module jdk.jsobject=stubs/jdk.jsobject when compiling and, compiled on its own, when running: Java 17's
 * class has no getWindow, which applets call to reach the window of the page that holds them. Here the page is the
 * applet's context: a host whose AppletContext is also a JSObject hands that out; any other host has no window.
 */
public abstract class JSObject {

	protected JSObject() {
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object eval(String s) throws JSException;

	public abstract Object getMember(String name) throws JSException;

	public abstract void setMember(String name, Object value) throws JSException;

	public abstract void removeMember(String name) throws JSException;

	public abstract Object getSlot(int index) throws JSException;

	public abstract void setSlot(int index, Object value) throws JSException;

	public static JSObject getWindow(Object applet) throws JSException {
		Object context;
		try {
			context = applet.getClass().getMethod("getAppletContext").invoke(applet);
		}
		catch (ReflectiveOperationException e) {
			throw new JSException(e.toString());
		}
		if (context instanceof JSObject)
			return (JSObject) context;
		throw new JSException("no window for " + applet);
	}
}
