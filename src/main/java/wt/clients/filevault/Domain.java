package wt.clients.filevault;

import java.util.Vector;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public class Domain {

	public static Vector getClassesTree(String className) throws WTIntrospectionException {
		Vector classes = new Vector();
		classes.addElement(className);
		for (ClassInfo descendent : WTIntrospector.getClassInfo(className).getDescendentInfos()) {
			classes.addElement(descendent.getClassname());
		}
		return classes;
	}
}
