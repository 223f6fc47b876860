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
			return new QName(DEFAULT.equals(root.namespace()) ? "" : root.namespace(), DEFAULT.equals(root.name()) ? Introspector.decapitalize(klass.getSimpleName()) : root.name());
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
		synchronized (reusableEntries) {
			List<Object> list = getElementListFromMap(getReusableEntries(contextObject), name, keys.getKey());
			if (list.isEmpty()) {
				list.add(value);
			}
			return list.get(0);
		}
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
	public static boolean isValidSpecialElement(String schemaType, String name) throws WTException {
		return name != null && Mapping.getAliasTypeByName(schemaType, name) != null;
	}

	public static boolean isValidDescribeElement(String schemaType, String name) throws WTException {
		return name != null && Mapping.getDescribeElementById(schemaType, name) != null;
	}

	public static boolean isDescribeTagName(String schemaType, String tagName) throws WTException {
		return tagName != null && Mapping.getAllDescribeElementNames(schemaType).contains(tagName);
	}

	public static boolean isSupportedWNCTag(String schemaType, String tagName) throws WTException {
		return tagName != null && Mapping.getAllRootElementNames(schemaType).contains(tagName);
	}

	public static boolean isSupportedWNCTag(String schemaType, String tagName, String parentName) throws WTException {
		return isSupportedWNCTag(schemaType, tagName)
				|| tagName != null && parentName != null && Mapping.isValidWNCSubElementName(schemaType, parentName, tagName);
	}

	public static boolean isSupportedCoreTag(String schemaType, String tagName) throws WTException {
		return tagName != null && Mapping.getAllRootMappedElementNames(schemaType).contains(tagName);
	}

	public static boolean isWNCLinkCoreTag(String schemaType, String tagName) throws WTException {
		return tagName != null && Mapping.getAllRootLinkElementNames(schemaType).contains(tagName);
	}

	public static boolean isIdTag(String schemaType, String tagName, String name) throws WTException {
		String idTag = Mapping.getIdTagName(schemaType);
		return idTag != null && name != null && (idTag.equals(name) || idTag.equals(Mapping.getFullPathByAlias(schemaType, name)));
	}

	public static boolean hasIdTagName(String schemaType, String tagName, List<String> names) throws WTException {
		if (names != null) {
			for (String name : names) {
				if (isIdTag(schemaType, tagName, name)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getRefAttribute(String schemaType, String attribute) throws WTException {
		return Mapping.getFullPathByAlias(schemaType, attribute);
	}

	public static String getTagNameFromStartWithMappedTagName(String schemaType, String mappedValue) throws WTException {
		if (mappedValue == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : Mapping.getElementNameReverseMappingForStartWith(schemaType).entrySet()) {
			if (mappedValue.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static String[] getKeyAndValue(String requiredAttribute, String tagName, String parentTagName, IxbJaxbElement element) {
		String[] keyAndValue = getKeyAndValue(requiredAttribute, tagName, parentTagName);
		if (keyAndValue[1] == null) {
			keyAndValue[1] = keyAndValue[0];
		}
		return keyAndValue;
	}

	private static boolean hasIdProperty(Object object, String idTag) {
		return idTag != null && findMethod(object.getClass(), ClassUtilities.SET_PREFIX + getValidJavaTypeName(idTag), 1, true) != null;
	}

	private static Object readId(String schemaType, Object object) throws WTException {
		String idTag = Mapping.getIdTagName(schemaType);
		if (idTag == null || object == null) {
			return null;
		}
		try {
			return convertObjectFromList(getObjectValue(schemaType, object, null, idTag, true));
		} catch (WTException e) {
			return null;
		}
	}

	public static String getId(String schemaType, Object object, Object contextObject) throws WTException {
		return getId(schemaType, object, contextObject, "", false);
	}

	public static String getId(String schemaType, Object object, String tagName, boolean setIfMissing) throws WTException {
		return getId(schemaType, object, null, tagName, setIfMissing);
	}

	public static String getId(String schemaType, Object object, Object contextObject, String tagName, boolean setIfMissing)
			throws WTException {
		if (object instanceof JAXBElement) {
			object = ((JAXBElement<?>) object).getValue();
		}
		if (object == null) {
			return null;
		}
		Object id = readId(schemaType, object);
		if (id != null) {
			return id.toString();
		}
		String newId;
		synchronized (serializeCache) {
			newId = serializeCache.get(object);
			if (newId == null) {
				String tag = tagName == null || tagName.length() == 0 ? getTagName(object) : tagName;
				newId = getNewObjectId(schemaType, object, new String[] { tag, String.valueOf(idCounter.incrementAndGet()) });
				serializeCache.put(object, newId);
			}
		}
		String idTag = Mapping.getIdTagName(schemaType);
		if (setIfMissing && hasIdProperty(object, idTag)) {
			setObjectValue(schemaType, object, tagName, idTag, newId);
		}
		return newId;
	}

	public static String getTagNameById(String schemaType, Object object, Object parentObject) throws WTException {
		return getTagNameById(schemaType, object, parentObject, false);
	}

	public static String getTagNameById(String schemaType, Object object, Object parentObject, boolean setIfMissing) throws WTException {
		if (object instanceof JAXBElement) {
			object = ((JAXBElement<?>) object).getValue();
		}
		if (object == null) {
			return null;
		}
		Object id = readId(schemaType, object);
		if (id != null) {
			return getTagNameById(id.toString());
		}
		String parentName = parentObject == null ? null : Mapping.getNameByJAXBClass(schemaType, null, parentObject.getClass());
		String name = Mapping.getNameByJAXBClass(schemaType, parentName, object.getClass());
		if (name == null && parentName != null) {
			name = Mapping.getNameByJAXBClass(schemaType, null, object.getClass());
		}
		if (name != null && setIfMissing) {
			getId(schemaType, object, null, name, true);
		}
		return name;
	}

	public static void setIdIfNeeded(String schemaType, String tagName, IxbJaxbElement element) throws WTException {
		setIdIfNeeded(schemaType, tagName, element.getRootObject(), element);
	}

	public static void setIdIfNeeded(String schemaType, String tagName, Object object, IxbJaxbElement element) throws WTException {
		setIdIfNeeded(schemaType, tagName, null, object, element);
	}

	public static void setIdIfNeeded(String schemaType, String tagName, String parentId, Object object, IxbJaxbElement element)
			throws WTException {
		String idTag = Mapping.getIdTagName(schemaType);
		if (object == null || !hasIdProperty(object, idTag) || readId(schemaType, object) != null) {
			return;
		}
		String tag = tagName == null || tagName.length() == 0 ? getTagName(object) : tagName;
		String id = getNewObjectId(schemaType, element, new String[] { tag, parentId, String.valueOf(idCounter.incrementAndGet()) });
		setObjectValue(schemaType, object, tag, idTag, id);
		serializeCache.put(object, id);
	}

	private static Object navigate(IxbJaxbElement element, String path) throws WTException {
		IxbJaxbElement current = element;
		String rest = path;
		if (rest.startsWith("/")) {
			IxbJaxbElement root = (IxbJaxbElement) element.getRootParent();
			if (root != null) {
				current = root;
			}
			rest = rest.substring(1);
		}
		while (rest.startsWith("../")) {
			if (current.parent != null) {
				current = current.parent;
			}
			rest = rest.substring(3);
		}
		if (rest.length() == 0) {
			return current.getRootObject();
		}
		return getObjectValue(current.getSchemaType(), current.getRootObject(), current.getTag(), rest, true);
	}

	public static Object getValueSpecially(IxbJaxbElement element, String alias) throws WTException {
		return convertObjectFromList(navigate(element, Mapping.getFullPathByAlias(element.getSchemaType(), alias)));
	}

	public static Object getValueSpecially(IxbJaxbElement element, String alias, String elementName, boolean forAttribute)
			throws WTException {
		Object value = navigate(element, Mapping.getFullPathByAlias(element.getSchemaType(), alias));
		if (forAttribute) {
			value = convertObjectFromList(value);
			return value == null || value instanceof String ? value : value.toString();
		}
		return value;
	}

	public static void setValueSpecially(IxbJaxbElement element, String alias, Object value) throws WTException {
		setValueSpecially(element, alias, value, element.getTag(), false);
	}

	public static void setValueSpecially(IxbJaxbElement element, String alias, String value, String tagName) throws WTException {
		setValueSpecially(element, alias, (Object) value, tagName, false);
	}

	public static void setValueSpecially(IxbJaxbElement element, String alias, Object value, String tagName) throws WTException {
		setValueSpecially(element, alias, value, tagName, false);
	}

	public static void setValueSpecially(IxbJaxbElement element, String alias, Object value, String tagName, boolean overwrite)
			throws WTException {
		String path = Mapping.getFullPathByAlias(element.getSchemaType(), alias);
		int index = path.lastIndexOf('/');
		Object holder = index < 0 ? element.getRootObject() : convertObjectFromList(navigate(element, path.substring(0, index + 1)));
		if (holder == null) {
			throwsException("NO_ATTRIBUTE_FOUND", new Object[] { alias, tagName });
		}
		setObjectValue(element.getSchemaType(), holder, tagName, path.substring(index + 1), value, overwrite);
	}

	public static Object resolveValue(String valuePath, IxbJaxbElement element) throws WTException {
		if (valuePath == null || valuePath.startsWith("/") || element == null) {
			return valuePath;
		}
		if (valuePath.length() > 1 && (valuePath.startsWith("'") && valuePath.endsWith("'") || valuePath.startsWith("\"") && valuePath.endsWith("\""))) {
			return valuePath.substring(1, valuePath.length() - 1);
		}
		String schemaType = element.getSchemaType();
		if (isValidSpecialElement(schemaType, valuePath)) {
			return getValueSpecially(element, valuePath);
		}
		try {
			Object value = convertObjectFromList(navigate(element, valuePath));
			return value == null ? valuePath : value;
		} catch (WTException e) {
			return valuePath;
		}
	}

	public static Object getAttributeValue(String schemaType, String attribute, IxbJaxbElement element, Object object) throws WTException {
		if (attribute == null || object == null) {
			return null;
		}
		String path = Mapping.getFullPathByAlias(schemaType, attribute);
		if (path.startsWith("/") || path.startsWith("../")) {
			return convertSingle(navigate(element, path));
		}
		return convertSingle(getObjectValue(schemaType, object, element == null ? null : element.getTag(), path, true));
	}

	private static Object convertSingle(Object value) {
		if (value instanceof JAXBElement) {
			return ((JAXBElement<?>) value).getValue();
		}
		if (value instanceof List && ((List<?>) value).size() == 1) {
			return convertSingle(((List<?>) value).get(0));
		}
		return value;
	}

	public static boolean checkAttributeValueWithException(String schemaType, String attribute, IxbJaxbElement element, Object object,
			String expected) throws WTException {
		if (element == null || element.getRootObject() == null || element.getRootObject() == object || expected == null) {
			return false;
		}
		Object actual;
		try {
			actual = getAttributeValue(schemaType, attribute, element, element.getRootObject());
		} catch (WTException e) {
			return false;
		}
		if (actual == null) {
			return false;
		}
		if (expected.startsWith("startsWith(") && expected.endsWith(")")) {
			return actual.toString().startsWith(expected.substring("startsWith(".length(), expected.length() - 1));
		}
		return expected.equals(actual.toString());
	}

	public static void setAttributeValue(String schemaType, Object object, String attribute, Object value, IxbJaxbElement element)
			throws WTException {
		if (attribute == null || object == null) {
			return;
		}
		String path = Mapping.getFullPathByAlias(schemaType, attribute);
		int index = path.lastIndexOf('/');
		Object holder = object;
		if (index > 0 || path.startsWith("/")) {
			holder = convertObjectFromList(path.startsWith("/") || path.startsWith("../") ? navigate(element, path.substring(0, index + 1))
					: getObjectValue(schemaType, object, null, path.substring(0, index), true));
			if (holder == null) {
				throwsException("NO_ATTRIBUTE_FOUND", new Object[] { attribute, element == null ? null : element.getTag() });
			}
		}
		setObjectValue(schemaType, holder, element == null ? null : element.getTag(), path.substring(index + 1), value);
	}

	public static Object getRefObject(String schemaType, Object reference) throws WTException {
		Object value = convertObjectFromList(reference);
		if (value instanceof JAXBElement) {
			value = ((JAXBElement<?>) value).getValue();
		}
		if (value == null || value instanceof String) {
			return value;
		}
		String refTag = Mapping.getRefTagName(schemaType);
		if (refTag != null) {
			try {
				Object referred = convertObjectFromList(getObjectValue(schemaType, value, null, refTag, true));
				if (referred != null) {
					return referred instanceof JAXBElement ? ((JAXBElement<?>) referred).getValue() : referred;
				}
			} catch (WTException e) {
				return value;
			}
		}
		return value;
	}

	public static Object getRealReferenceObject(String xpath, Object rootObject, IxbJaxbElement element) throws WTException {
		Object value;
		try {
			value = getObjectValue(element.getSchemaType(), rootObject, null, Mapping.getFullPathByAlias(element.getSchemaType(), xpath), true);
		} catch (WTException e) {
			return null;
		}
		if (value instanceof List) {
			List<Object> result = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				Object referred = getRefObject(element.getSchemaType(), item);
				if (referred != null && !(referred instanceof String)) {
					result.add(referred);
				}
			}
			return result;
		}
		Object referred = getRefObject(element.getSchemaType(), value);
		return referred instanceof String ? null : referred;
	}

	public static Object getRealRefObject(String referenceTo, Object object, IxbJaxbDocElement doc) throws WTException {
		return convertObjectFromList(getRealReferenceObject(referenceTo, object, doc));
	}

	private static List<Object> asList(Object value) {
		if (value instanceof List) {
			return new ArrayList<Object>((List<?>) value);
		}
		List<Object> result = new ArrayList<Object>();
		if (value != null) {
			result.add(value);
		}
		return result;
	}

	public static Object getSubObjectById(String id, String xpath, List<Object> context, IxbJaxbDocElement doc) throws WTException {
		String tag = xpath.substring(xpath.lastIndexOf('/') + 1);
		Map<String, List<Object>> byKey = doc.getChildrenMap().get(tag);
		if (byKey == null) {
			return null;
		}
		for (List<Object> list : byKey.values()) {
			for (Object object : list) {
				if (id.equals(getId(doc.getSchemaType(), object, doc.getContextObject()))) {
					Object parent = doc.getParentMap().get(object);
					if (parent != null) {
						context.add(parent);
					}
					return object;
				}
			}
		}
		return null;
	}

	public static Object getSubObject(String id, String xpath, Object rootObject, List<Object> context, IxbJaxbDocElement doc)
			throws WTException {
		for (Object object : asList(getRealReferenceObject(xpath, rootObject, doc))) {
			if (id.equals(getId(doc.getSchemaType(), object, doc.getContextObject()))) {
				context.add(rootObject);
				return object;
			}
		}
		return null;
	}

	public static IxbJaxbElement findJaxbElemenByRefId(IxbJaxbElement root, Object refId) throws WTException {
		if (root == null || refId == null) {
			return null;
		}
		String id = refId.toString();
		String schemaType = root.getSchemaType();
		List<Map<String, Map<String, List<Object>>>> maps = new ArrayList<Map<String, Map<String, List<Object>>>>();
		maps.add(root.getChildrenMap());
		if (root.getVirtualRootChildrenMap() != null) {
			maps.add(root.getVirtualRootChildrenMap());
		}
		for (Map<String, Map<String, List<Object>>> map : maps) {
			for (Map.Entry<String, Map<String, List<Object>>> byTag : map.entrySet()) {
				for (List<Object> list : byTag.getValue().values()) {
					for (Object object : list) {
						if (object != null && id.equals(getId(schemaType, object, root.getContextObject()))) {
							IxbJaxbElement element = new IxbJaxbElement(schemaType, byTag.getKey(), object);
							element.setContextObject(root.getContextObject());
							return element;
						}
					}
				}
			}
		}
		if (root.getRootObject() != null && id.equals(getId(schemaType, root.getRootObject(), root.getContextObject()))) {
			return root;
		}
		return null;
	}

	private static Object connect(String schemaType, Object object, String connectReference) throws WTException {
		if (connectReference == null || connectReference.length() == 0 || ".".equals(connectReference) || object == null) {
			return object;
		}
		return convertObjectFromList(getObjectValue(schemaType, object, null, Mapping.getFullPathByAlias(schemaType, connectReference), true));
	}

	public static void setRefElement(String schemaType, String tagName, Object holder, String name, String connectReference,
			IxbJaxbElement refElement) throws WTException {
		if (refElement == null || holder == null) {
			return;
		}
		setAttributeValue(schemaType, holder, name, connect(schemaType, refElement.getRootObject(), connectReference), refElement);
	}

	public static Object getRefElement(String schemaType, String tagName, Object holder, String name, String connectReference,
			IxbJaxbElement refElement) throws WTException {
		if (refElement != null && refElement.getRootObject() != null) {
			return connect(schemaType, refElement.getRootObject(), connectReference);
		}
		return holder == null ? null : getAttributeValue(schemaType, name, null, holder);
	}

	public static void addtoParentElement(String schemaType, Object parentObject, String toTagName, IxbJaxbElement fromElement, String tagName)
			throws WTException {
		if (fromElement == null || parentObject == null) {
			return;
		}
		setObjectValue(schemaType, parentObject, tagName, Mapping.getFullPathByAlias(schemaType, toTagName), fromElement.getRootObject());
	}

	public static List<Object> getElementListFromMapForRead(Map<String, Map<String, List<Object>>> virtualRootChildrenMap,
			Map<String, Map<String, List<Object>>> childrenMap, String tagName, String key, Object contextObject) {
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Map<String, List<Object>>> map : new Map[] { childrenMap, virtualRootChildrenMap, getReusableEntries(contextObject) }) {
			if (map != null) {
				Map<String, List<Object>> byKey = map.get(tagName);
				List<Object> list = byKey == null ? null : byKey.get(key);
				if (list != null) {
					for (Object object : list) {
						if (!result.contains(object)) {
							result.add(object);
						}
					}
				}
			}
		}
		return result;
	}

	public static List<Object> getElementListFromReuseMap(IxbJaxbElement element, String key) {
		synchronized (reuseMaps) {
			Map<String, List<Object>> map = reuseMaps.get(element);
			if (map == null) {
				map = new HashMap<String, List<Object>>();
				reuseMaps.put(element, map);
			}
			List<Object> list = map.get(key);
			if (list == null) {
				list = new ArrayList<Object>();
				map.put(key, list);
			}
			return list;
		}
	}

	public static List<Object> getReusableValueList(IxbJaxbElement element, String keyName, GroupByValues groupByValues) {
		return getElementListFromMap(getReusableEntries(element.getContextObject()), keyName, groupByValues.getKey());
	}
}
