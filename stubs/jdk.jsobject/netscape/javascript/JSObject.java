package netscape.javascript;

/**
 * Stand-in for the JDK's netscape.javascript.JSObject (module jdk.jsobject), patched into that module with
 * --patch-module jdk.jsobject=stubs/jdk.jsobject when compiling and, compiled on its own, when running: Java 17's
 * class has no getWindow, which applets call to reach the window of the page that holds them. Here the page is the
 * applet's context: a host whose AppletContext is also a JSObject hands that out; any other host gets a page whose
 * form holds the applet parameters that the parameter "form" names (comma-separated), whose submitForm and
 * changeLocation print the next address, whose validateFormData refuses the form while one of its fields is empty,
 * whose getConfirmation asks the user Yes or No and displayErrorMsg shows the message in a dialog over the applet,
 * and whose finish prints "finish" and closes the applet's window.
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
		return new ParameterPage(applet);
	}

	private static final class ParameterPage extends JSObject {

		private final Object applet;
		private final String[] form;

		ParameterPage(Object applet) {
			this.applet = applet;
			String names = parameter("form");
			form = names == null || names.trim().isEmpty() ? new String[0] : names.trim().split("\\s*,\\s*");
		}

		private String parameter(String name) {
			try {
				return (String) applet.getClass().getMethod("getParameter", String.class).invoke(applet, name);
			}
			catch (ReflectiveOperationException e) {
				throw new JSException(e.toString());
			}
		}

		public Object call(String methodName, Object... args) throws JSException {
			switch (methodName) {
			case "getFormElementsLength":
				return Double.valueOf(form.length);
			case "getFormElementName":
				return form[Integer.parseInt(args[0].toString())];
			case "getFormElementValue":
				return parameter(form[Integer.parseInt(args[0].toString())]);
			case "validateFormData":
				for (String name : form) {
					String value = parameter(name);
					if (value == null || value.trim().isEmpty())
						return Boolean.FALSE;
				}
				return Boolean.TRUE;
			case "submitForm":
			case "changeLocation":
				System.out.println(methodName + " " + args[0]);
				return null;
			case "getConfirmation":
				return Boolean.valueOf(dialog("showConfirmDialog", args[0], "Confirm", 0).equals(Integer.valueOf(0)));
			case "displayErrorMsg":
				return dialog("showMessageDialog", args[0], "Error", 0);
			case "finish":
				System.out.println(methodName);
				try {
					Class<?> component = Class.forName("java.awt.Component");
					Object window = Class.forName("javax.swing.SwingUtilities").getMethod("getWindowAncestor", component)
							.invoke(null, applet);
					Class.forName("java.awt.Window").getMethod("dispose").invoke(window);
				}
				catch (ReflectiveOperationException e) {
					throw new JSException(e.toString());
				}
				return null;
			default:
				throw new JSException("the page has no function " + methodName);
			}
		}

		private Object dialog(String kind, Object message, String title, int type) {
			try {
				return Class.forName("javax.swing.JOptionPane")
						.getMethod(kind, Class.forName("java.awt.Component"), Object.class, String.class, int.class)
						.invoke(null, applet, message, title, Integer.valueOf(type));
			}
			catch (ReflectiveOperationException e) {
				throw new JSException(e.toString());
			}
		}

		public Object eval(String s) throws JSException {
			throw new JSException("the page runs no scripts");
		}

		public Object getMember(String name) throws JSException {
			throw new JSException("the page has no member " + name);
		}

		public void setMember(String name, Object value) throws JSException {
			throw new JSException("the page has no member " + name);
		}

		public void removeMember(String name) throws JSException {
			throw new JSException("the page has no member " + name);
		}

		public Object getSlot(int index) throws JSException {
			throw new JSException("the page has no slots");
		}

		public void setSlot(int index, Object value) throws JSException {
			throw new JSException("the page has no slots");
		}
	}
}
