package wt.ixb.impl.jaxb;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import com.sun.xml.bind.api.impl.NameConverter;

import wt.util.WTException;

public class JAXBUtil {

	private static final String DEFAULT = "##default";

	private static final String RESOURCE = jaxbResource.class.getName();

	public static String getValidJavaTypeName(String name) {
		return NameConverter.standard.toPropertyName(name);
	}

	public static String concatString(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static XmlType getXmlTypeByClass(Class klass, boolean searchSuperclasses) throws WTException {
		if (klass == null) {
			throw new WTException("No class given");
		}
		for (Class c = klass; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
			XmlType xmlType = (XmlType) c.getAnnotation(XmlType.class);
			if (xmlType != null) {
				return xmlType;
			}
		}
		return null;
	}

	public static String xmlTagNameToClassName(String tagName) {
		return NameConverter.standard.toClassName(tagName);
	}

	public static QName getXmlTagName(Object object) {
		if (object instanceof JAXBElement) {
			return ((JAXBElement<?>) object).getName();
		}
		Class<?> klass = object instanceof Class ? (Class<?>) object : object.getClass();
		XmlRootElement root = klass.getAnnotation(XmlRootElement.class);
		if (root != null) {
			return new QName(root.namespace(), DEFAULT.equals(root.name()) ? Introspector.decapitalize(klass.getSimpleName()) : root.name());
		}
		XmlType xmlType = klass.getAnnotation(XmlType.class);
		if (xmlType != null && !DEFAULT.equals(xmlType.name()) && xmlType.name().length() > 0) {
			return new QName(DEFAULT.equals(xmlType.namespace()) ? "" : xmlType.namespace(), xmlType.name());
		}
		return new QName(Introspector.decapitalize(klass.getSimpleName()));
	}

	public static List<String> getRequiredAttributes(String type, String requiredAttributes) {
		List<String> result = new ArrayList<String>();
		if (requiredAttributes != null) {
			for (String attribute : requiredAttributes.split(",")) {
				if (attribute.trim().length() > 0) {
					result.add(attribute.trim());
				}
			}
		}
		return result;
	}

	public static void throwsException(String key, Object[] params) throws WTException {
		throw new WTException(RESOURCE, key, params);
	}
}
