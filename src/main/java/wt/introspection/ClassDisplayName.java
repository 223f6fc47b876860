package wt.introspection;

import java.io.Serializable;
import java.util.Locale;

import wt.util.LocalizableMessage;
import wt.util.WTStringUtilities;

public class ClassDisplayName implements LocalizableMessage, Serializable {
	static final long serialVersionUID = 1;

	private final String classname;

	public ClassDisplayName(String classname) {
		this.classname = classname;
	}

	@Override
	public String getLocalizedMessage(Locale locale) {
		try {
			return WTIntrospector.getClassInfo(classname).getDisplayName(locale);
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.toDisplayName(WTStringUtilities.tail(classname, '.'));
		}
	}

	@Override
	public String toString() {
		return getLocalizedMessage(Locale.getDefault());
	}
}
