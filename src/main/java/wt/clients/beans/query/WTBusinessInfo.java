package wt.clients.beans.query;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTContext;

public class WTBusinessInfo {

	private final String classname;
	private final ClassInfo classInfo;

	public WTBusinessInfo(String classname) throws WTIntrospectionException {
		this.classname = classname;
		classInfo = WTIntrospector.getClassInfo(classname);
	}

	public String getClassname() {
		return classname;
	}

	public String getBusinessClassDisplayName() {
		return classInfo.getDisplayName(WTContext.getContext().getLocale());
	}
}
