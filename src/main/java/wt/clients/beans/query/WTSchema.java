package wt.clients.beans.query;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTContext;
import wt.util.WTRuntimeException;

public class WTSchema {

	private static final String RESOURCE = "wt.clients.beans.query.BeansQueryRB";

	private WTBusinessInfo businessInfo;
	private Vector<String> headings = new Vector<String>();
	private Vector<Vector<String>> groups = new Vector<Vector<String>>();

	public WTSchema(String schema) {
		setSchema(schema);
	}

	public void setSchema(String schema) {
		WTBusinessInfo info = null;
		Vector<String> newHeadings = new Vector<String>();
		Vector<Vector<String>> newGroups = new Vector<Vector<String>>();
		StringTokenizer entries = new StringTokenizer(schema, ";");
		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken().trim();
			if (entry.startsWith("C:") && info == null) {
				try {
					info = new WTBusinessInfo(entry.substring(2).trim());
				}
				catch (WTIntrospectionException e) {
					throw new WTRuntimeException(e);
				}
			}
			else if (info != null && entry.startsWith("G:")) {
				newGroups.addElement(new Vector<String>());
			}
			else if (info != null && entry.startsWith("A:")) {
				String attribute = entry.substring(2).trim();
				if (newGroups.isEmpty())
					newHeadings.addElement(attribute);
				else
					newGroups.lastElement().addElement(attribute);
			}
			else {
				throw new WTRuntimeException(RESOURCE, BeansQueryRB.INVALID_SCHEMA_TYPE, new Object[] { schema, entry });
			}
		}
		if (info == null)
			throw new WTRuntimeException(RESOURCE, BeansQueryRB.INVALID_SCHEMA_TYPE, new Object[] { schema, "" });
		businessInfo = info;
		headings = newHeadings;
		groups = newGroups;
	}

	public WTBusinessInfo getBusinessInfo() {
		return businessInfo;
	}

	public int totalHeadings() {
		return headings.size();
	}

	public String getHeadingName(int heading) {
		return displayName(headings.elementAt(heading));
	}

	public int totalGroups() {
		return groups.size();
	}

	public int totalAttributes(int group) {
		return groups.elementAt(group).size();
	}

	public String getAttributeName(int group, int attribute) {
		return displayName(groups.elementAt(group).elementAt(attribute));
	}

	public String getHeading(int heading) {
		return headings.elementAt(heading);
	}

	public String getAttribute(int group, int attribute) {
		return groups.elementAt(group).elementAt(attribute);
	}

	public String getAttributeValue(int group, int attribute, WTObject object) {
		return value(groups.elementAt(group).elementAt(attribute), object);
	}

	public String getAttributeValue(int heading, WTObject object) {
		return value(headings.elementAt(heading), object);
	}

	private String displayName(String attribute) {
		try {
			PropertyDescriptor descriptor = classInfo().getPropertyDescriptor(attribute);
			return ClassInfo.getPropertyDisplayName(descriptor, WTContext.getContext().getLocale());
		}
		catch (WTIntrospectionException e) {
			return attribute;
		}
	}

	private String value(String attribute, WTObject object) {
		if (object == null)
			return "";
		try {
			Object value = object;
			StringTokenizer path = new StringTokenizer(attribute, ".");
			while (value != null && path.hasMoreTokens()) {
				ClassInfo info = WTIntrospector.getClassInfo(value.getClass());
				Method read = info.getReadPropertyDescriptor(path.nextToken()).getReadMethod();
				value = read.invoke(value);
			}
			return value == null ? "" : value.toString();
		}
		catch (Exception e) {
			throw new WTRuntimeException(e);
		}
	}

	private ClassInfo classInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(businessInfo.getClassname());
	}
}
