package wt.change2;

import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTStringUtilities;

public abstract class ChangeIdentificationObject extends _ChangeIdentificationObject {
	static final long serialVersionUID = 1;

	private static final String SEPARATOR = " - ";

	protected abstract String getChangeClassname();

	public String getIdentity() {
		String classname = getChangeClassname();
		try {
			return WTIntrospector.getClassInfo(classname).getDisplayName() + SEPARATOR;
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(classname, '.') + SEPARATOR;
		}
	}
}
