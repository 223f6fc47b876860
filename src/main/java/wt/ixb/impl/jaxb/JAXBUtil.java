package wt.ixb.impl.jaxb;

import java.beans.Introspector;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.xml.bind.api.impl.NameConverter;

import wt.ixb.part21.util.ClassUtilities;
import wt.util.WTException;

public class JAXBUtil {

	private static final String DEFAULT = "##default";

	private static final String RESOURCE = jaxbResource.class.getName();

	public static String getValidJavaTypeName(String name) {
		return NameConverter.standard.toPropertyName(name);
	}

	public static String concatString(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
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
		return getXmlTagName(object, true);
	}

	public static QName getXmlTagName(Object object, boolean useClassName) {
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
		return useClassName ? new QName(Introspector.decapitalize(klass.getSimpleName())) : null;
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

	public static final Pattern COMMON_SEPERATOR_PATTERN = Pattern.compile("\\s*,\\s*");

	public static final Pattern ELEMENT_SEPERATOR_PATTERN = Pattern.compile("/");

	private static final String KEY_SEPERATOR = "#";

	private static final String ID_SEPERATOR = "-";

	private static final Map<Object, String> serializeCache = Collections.synchronizedMap(new IdentityHashMap<Object, String>());

	private static final AtomicLong idCounter = new AtomicLong();

	public static void clearSerializeCache() {
		serializeCache.clear();
		reusableEntries.clear();
		reuseMaps.clear();
	}

	public static List<String> split(String value, Pattern pattern) {
		List<String> result = new ArrayList<String>();
		if (value != null) {
			for (String part : pattern.split(value)) {
				if (part.length() > 0) {
					result.add(part);
				}
			}
		}
		return result;
	}

	public static String buildKey(String id, String key) {
		return concatString(id, KEY_SEPERATOR, key);
	}

	public static String normalizeStringForId(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '.' ? c : '_');
		}
		if (sb.length() == 0 || !Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_') {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	public static Object convertObjectFromList(Object value) {
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			return list.isEmpty() ? null : list.get(0);
		}
		return value;
	}

	public static List<Object> getElementListFromMap(Map<String, Map<String, List<Object>>> map, String tagName, String key) {
		Map<String, List<Object>> byKey = map.get(tagName);
		if (byKey == null) {
			byKey = new HashMap<String, List<Object>>();
			map.put(tagName, byKey);
		}
		List<Object> list = byKey.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
			byKey.put(key, list);
		}
		return list;
	}

	public static Object getObjectValue(String schemaType, Object object, String name) throws WTException {
		return getObjectValue(schemaType, object, null, name, false);
	}

	public static Object getObjectValue(String schemaType, Object object, String tagName, String name, boolean searchSuperclasses)
			throws WTException {
		List<String> path = split(name, ELEMENT_SEPERATOR_PATTERN);
		Object current = object;
		for (int i = 0; i < path.size() && current != null; i++) {
			if (current instanceof List) {
				List<Object> values = new ArrayList<Object>();
				for (Object item : (List<?>) current) {
					Object value = readProperty(item, path.get(i), searchSuperclasses);
					if (value instanceof List) {
						values.addAll((List<?>) value);
					} else if (value != null) {
						values.add(value);
					}
				}
				current = values;
			} else {
				current = readProperty(current, path.get(i), searchSuperclasses);
			}
		}
		return current;
	}

	private static Object readProperty(Object object, String name, boolean searchSuperclasses) throws WTException {
		if (object instanceof JAXBElement) {
			object = ((JAXBElement<?>) object).getValue();
		}
		String property = getValidJavaTypeName(name);
		Method getter = findMethod(object.getClass(), ClassUtilities.GET_PREFIX + property, 0, searchSuperclasses);
		if (getter == null) {
			getter = findMethod(object.getClass(), "is" + property, 0, searchSuperclasses);
		}
		if (getter == null) {
			throwsException("NO_ATTRIBUTE_FOUND", new Object[] { name, object.getClass().getName() });
		}
		try {
			return getter.invoke(object);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	private static Method findMethod(Class<?> klass, String methodName, int parameterCount, boolean searchSuperclasses) {
		for (Method method : searchSuperclasses ? klass.getMethods() : klass.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == parameterCount) {
				method.setAccessible(true);
				return method;
			}
		}
		return searchSuperclasses ? null : findMethod(klass, methodName, parameterCount, true);
	}

	public static void setObjectValue(String schemaType, Object object, String tagName, String name, Object value) throws WTException {
		setObjectValue(schemaType, object, tagName, name, value, false, null);
	}

	public static void setObjectValue(String schemaType, Object object, String tagName, String name, Object value, boolean overwrite)
			throws WTException {
		setObjectValue(schemaType, object, tagName, name, value, overwrite, null);
	}

	@SuppressWarnings("unchecked")
	public static void setObjectValue(String schemaType, Object object, String tagName, String name, Object value, boolean overwrite,
			String elementName) throws WTException {
		if (object instanceof JAXBElement) {
			object = ((JAXBElement<?>) object).getValue();
		}
		if (elementName != null && value != null && !(value instanceof JAXBElement)
				&& !value.getClass().isAnnotationPresent(XmlRootElement.class)) {
			value = new JAXBElement<Object>(new QName(getXmlTagName(object).getNamespaceURI(), elementName), (Class<Object>) value.getClass(), value);
		}
		String property = getValidJavaTypeName(name);
		try {
			Method getter = findMethod(object.getClass(), ClassUtilities.GET_PREFIX + property, 0, true);
			if (getter != null && List.class.isAssignableFrom(getter.getReturnType())) {
				List<Object> list = (List<Object>) getter.invoke(object);
				if (overwrite) {
					list.clear();
				}
				if (value instanceof List) {
					list.addAll((List<Object>) value);
				} else if (value != null) {
					list.add(value);
				}
				return;
			}
			Method setter = findMethod(object.getClass(), ClassUtilities.SET_PREFIX + property, 1, true);
			if (setter == null) {
				throwsException("NO_ATTRIBUTE_FOUND", new Object[] { name, tagName });
			}
			setter.invoke(object, convertValue(setter.getParameterTypes()[0], convertObjectFromList(value)));
		} catch (WTException e) {
			throw e;
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	private static Object convertValue(Class<?> type, Object value) throws Exception {
		if (!(value instanceof String) || type.isInstance(value)) {
			return value;
		}
		String s = (String) value;
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(s);
		}
		if (type.isPrimitive()) {
			type = MethodType.methodType(type).wrap().returnType();
		}
		if (type.isEnum()) {
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(s)) {
					return constant;
				}
			}
		}
		if (type == BigInteger.class || type == BigDecimal.class) {
			return type.getConstructor(String.class).newInstance(s.trim());
		}
		if (type == XMLGregorianCalendar.class) {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim());
		}
		return type.getMethod("valueOf", String.class).invoke(null, s.trim());
	}


	public static String getNewObjectId(String schemaType, Object element, String[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < args.length; i++) {
			if (args[i] != null) {
				sb.append(args[i]).append('_');
			}
		}
		return concatString(normalizeStringForId(args[0]), ID_SEPERATOR, normalizeStringForId(sb.toString()));
	}

	public static String getTagNameById(String id) {
		if (id == null) {
			return null;
		}
		int index = id.lastIndexOf(ID_SEPERATOR);
		return index > 0 ? id.substring(0, index) : id;
	}

	private static final Map<Object, Map<String, Map<String, List<Object>>>> reusableEntries = Collections
			.synchronizedMap(new WeakHashMap<Object, Map<String, Map<String, List<Object>>>>());

	private static final Map<Object, Map<String, List<Object>>> reuseMaps = Collections
			.synchronizedMap(new WeakHashMap<Object, Map<String, List<Object>>>());

	public static class GroupByValues {

		private final List<Object> values = new ArrayList<Object>();

		public void addValue(Object value) {
			values.add(value);
		}

		int size() {
			return values.size();
		}

		String getKey() {
			StringBuilder sb = new StringBuilder();
			for (Object value : values) {
				sb.append(value).append(KEY_SEPERATOR);
			}
			return sb.toString();
		}
	}

	public static GroupByValues constructTempReusableMap(String schemaType, Object object, String reusedBy) throws WTException {
		return constructTempReusableMap(schemaType, object, null, reusedBy);
	}

	public static GroupByValues constructTempReusableMap(Map<String, Object> primaryKeys, String reusedBy) throws WTException {
		return constructTempReusableMap(null, null, primaryKeys, reusedBy);
	}

	public static GroupByValues constructTempReusableMap(String schemaType, Object object, Map<String, Object> primaryKeys, String reusedBy)
			throws WTException {
		GroupByValues groupByValues = new GroupByValues();
		for (String attribute : split(reusedBy, COMMON_SEPERATOR_PATTERN)) {
			Object value = primaryKeys == null ? null : primaryKeys.get(attribute);
			if (value == null && object != null) {
				try {
					value = convertObjectFromList(getObjectValue(schemaType, object, null, attribute, true));
				} catch (WTException e) {
					value = null;
				}
			}
			if (value != null) {
				groupByValues.addValue(value);
			}
		}
		return groupByValues;
	}

	public static boolean containsAllGroupByAttributes(String reusedBy, GroupByValues groupByValues) {
		return groupByValues != null && groupByValues.size() == split(reusedBy, COMMON_SEPERATOR_PATTERN).size();
	}

	private static Object contextKey(Object contextObject) {
		return contextObject == null ? JAXBUtil.class : contextObject;
	}

	public static Map<String, Map<String, List<Object>>> getReusableEntries(Object contextObject) {
		synchronized (reusableEntries) {
			Map<String, Map<String, List<Object>>> entries = reusableEntries.get(contextKey(contextObject));
			if (entries == null) {
				entries = new LinkedHashMap<String, Map<String, List<Object>>>();
				reusableEntries.put(contextKey(contextObject), entries);
			}
			return entries;
		}
	}

	public static Object setReusableValue(String name, GroupByValues keys, Object value, Object contextObject) {
		if (value == null) {
			return null;
		}
		List<Object> list = getElementListFromMap(getReusableEntries(contextObject), name, keys.getKey());
		if (list.isEmpty()) {
			list.add(value);
		}
		return list.get(0);
	}

	public static String[] getKeyAndValue(String requiredAttribute, String tagName, String parentTagName) {
		int index = requiredAttribute.indexOf('=');
		if (index < 0) {
			return new String[] { requiredAttribute.trim(), null };
		}
		return new String[] { requiredAttribute.substring(0, index).trim(), requiredAttribute.substring(index + 1).trim() };
	}


	public static void realMarshall(String schemaType, Marshaller marshaller, Document output, Object object) throws WTException {
		try {
			if (object instanceof JAXBElement || object.getClass().isAnnotationPresent(XmlRootElement.class)) {
				marshaller.marshal(object, output);
			} else {
				marshaller.marshal(new JAXBElement<Object>(getXmlTagName(object), Object.class, object), output);
			}
		} catch (JAXBException e) {
			throw new WTException(e);
		}
	}

	public static void normalize(Document input, Document output, String schemaType) {
		if (input != output) {
			output.appendChild(output.importNode(input.getDocumentElement(), true));
		}
		removeNilElements(output.getDocumentElement());
	}

	private static void removeNilElements(Element element) {
		Node child = element.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if ("true".equals(childElement.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil"))) {
					element.removeChild(childElement);
				} else {
					removeNilElements(childElement);
				}
			}
			child = next;
		}
	}

	public static String getTagName(Object object) {
		return getXmlTagName(object).getLocalPart();
	}
}
