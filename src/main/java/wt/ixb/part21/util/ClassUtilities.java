package wt.ixb.part21.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

import wt.ixb.impl.jaxb.JAXBUtil;
import wt.util.Cache;
import wt.util.WTException;

/**
 * Utility class with some utility methods.This caches methods, classes into
 * HashMap for better performance
 * 
 */
public class ClassUtilities {

	public static final String GET_PREFIX = "get";

	public static final String SET_PREFIX = "set";

	private static final int CAPACITY = 100;

	// HashMap to store getter methods
	private static Map<String, String> getterMethodCache = new HashMap<String, String>(
			CAPACITY);
	// HashMap to store setter methods
	private static Map<String, String> setterMethodCache = new HashMap<String, String>(
			CAPACITY);

	// HashMap to store class hierarchy
	private static Map<String, List<Class>> classHierarchyCache = new HashMap<String, List<Class>>(
			CAPACITY);

	// Cache to store optional attributes
	private static Cache optionalAttributeCache = new Cache(CAPACITY * 2);

	// HashMap to store prop order
	private static Map<String, String[]> propOrderCache = new HashMap<String, String[]>(
			CAPACITY);

	// HashMap to store class name vs public methods
	private static Map<String, List<Method>> classMethodCache = new HashMap<String, List<Method>>(
			CAPACITY);

	// HashMap to store class name vs public method names
	private static Map<String, List<String>> classMethodNameCache = new HashMap<String, List<String>>(
			CAPACITY);

	// HashMap to store impl name space
	private static Map<String, String> nameSpaceCache = new HashMap<String, String>(
			CAPACITY);

	// HashMap to store Member classes
	private static Map<String, Boolean> isMemeberClassCache = new HashMap<String, Boolean>(
			CAPACITY);

	// HashMap to store Is Collection
	private static Map<String, Boolean> isCollectionCache = new HashMap<String, Boolean>(
			CAPACITY);

	// class name ,tag name xml
	private static Map<String, String> wrapperClassNameCache = new HashMap<String, String>(
			CAPACITY);

	// class name, getter methods
	private static Map<String, List<Method>> classGetterMethods = new HashMap<String, List<Method>>(
	        CAPACITY);
	
	/**
	 * Check whether method is a getter method
	 * 
	 * @param method
	 * @return
	 */
	public static boolean isGetterMethod(Method method) {
		return isGetterMethod(method.getName());
	}

	public static boolean isGetterMethod(String method) {
		if (method == null) {
			throw new IllegalArgumentException(
					"Argument method should not be null");
		}
		// This is a plain prefix test, so a method named "getaway" also matches, and so does
		// getClass.
		return method.startsWith(GET_PREFIX);
	}

	/**
	 * Get the getter method for the variable
	 * 
	 * @param variable
	 * @return
	 */
	public static String getGetter(String variable) {
		if (variable == null) {
			throw new IllegalArgumentException(
					"Argument variable should not be null");
		}
		// Results are cached per variable name, so a change to JAXBUtil.getValidJavaTypeName only
		// takes effect for names not yet looked up.
		String method = getterMethodCache.get(variable);
		if (method == null) {
			method = GET_PREFIX + JAXBUtil.getValidJavaTypeName(variable);
			getterMethodCache.put(variable, method);
		}
		return method;
	}

	/**
	 * Check whether method is a setter method
	 * 
	 * @param method
	 * @return
	 */
	public static boolean isSetterMethod(Method method) {
		return isSetterMethod(method.getName());
	}

	public static boolean isSetterMethod(String method) {
		if (method == null) {
			throw new IllegalArgumentException(
					"Argument method should not be null");
		}
		return method.startsWith(SET_PREFIX);
	}

	/**
	 * Get the setter method for the variable
	 * 
	 * @param variable
	 * @return
	 */
	public static String getSetter(String variable) {
		if (variable == null) {
			throw new IllegalArgumentException(
					"Argument variable should not be null");
		}
		String method = setterMethodCache.get(variable);
		if (method == null) {
			method = SET_PREFIX + JAXBUtil.getValidJavaTypeName(variable);
			setterMethodCache.put(variable, method);
		}
		return method;
	}

	/**
	 * Get the hierarchy of classes for the object up to the stop class
	 * 
	 * @param obj
	 * @param stopClass
	 * @param reverse
	 * @return
	 */
	public static List getClassHierarchy(Object obj, Class stopClass,
			Boolean reverse) {

		if (obj == null) {
			throw new IllegalArgumentException(
					"Argument obj should not be null");
		}
		return getClassHierarchy(obj.getClass(), stopClass, reverse);

	}

	/**
	 * Get the hierarchy of classes for the class up to the stop class
	 * 
	 * @param objClass
	 * @param stopClass
	 * @param reverse
	 * @return
	 */
	public static List getClassHierarchy(Class objClass,
			Class stopClass, Boolean reverse) {
		if (objClass == null) {
			throw new IllegalArgumentException(
					"Argument objClass should not be null");
		}
		String className = objClass.getName();
		List<Class> hierarchy = reverse ? null : classHierarchyCache.get(className);
		// An empty cached list counts as a miss, so a class equal to stopClass, which yields an
		// empty hierarchy, is rebuilt on every call.
		if (hierarchy == null || hierarchy.isEmpty()) {
			hierarchy = new ArrayList<Class>();
			// Walks up the superclass chain from objClass, stopping before stopClass. If stopClass
			// is null or not an ancestor, the walk reaches Object and ends when getSuperclass
			// returns null. Example: C extends B extends A with stopClass A gives [C, B].
			while (objClass != null && !objClass.equals(stopClass)) {
				hierarchy.add(objClass);
				objClass = objClass.getSuperclass();
			}
			// A reversed list is never cached, so every call with reverse true rebuilds it,
			// ordered from the root side down (example [B, C]). The unreversed list is stored
			// under the name of the requested class.
			if (reverse) {
				java.util.Collections.reverse(hierarchy);
			} else {
				// When the walk ran out without meeting stopClass, objClass is null here, so the
				// name taken before the walk is used.
				classHierarchyCache.put(className, hierarchy);
			}
		}
		return hierarchy;
	}

	/**
	 * Check whether a field is optional field. If XmlElement or XmlElementRef
	 * annotation present for a field with required=true, it is a mandatory
	 * field. Otherwise it is optional.
	 * 
	 * @param attributeField
	 * @param clazz
	 * @return
	 * @throws java.lang.SecurityException
	 * @throws java.lang.NoSuchFieldException
	 */
	public static Boolean isOptionalAttribute(Field attributeField,
			Class clazz) throws java.lang.SecurityException,
			java.lang.NoSuchFieldException {
		if (attributeField == null || clazz == null) {
			throw new IllegalArgumentException(
					"Argument attributeField should not be null");
		}
		// Only a field whose XmlElement, or XmlElementRef when XmlElement is absent, says
		// required=true is mandatory. A present XmlElement with required=false wins over any
		// XmlElementRef.
		Boolean isOptional = true;
		try {
			String fieldName = JAXBUtil.concatString(clazz.getName(), "-",
					attributeField.getName());
			isOptional = (Boolean) optionalAttributeCache.get(fieldName);
			if (isOptional == null) {
				XmlElement xmlElement = attributeField
						.getAnnotation(XmlElement.class);
				if (xmlElement != null && xmlElement.required()) {
					isOptional = false;
				} else if (xmlElement == null) {
					XmlElementRef xmlElementRef = attributeField
							.getAnnotation(XmlElementRef.class);
					if (xmlElementRef != null && xmlElementRef.required()) {
						isOptional = false;
					} else {
						isOptional = true;
					}
				} else {
					isOptional = true;
				}
				optionalAttributeCache.put(fieldName, isOptional);
			}
			return isOptional;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Checks if a class is xmlType class or not
	 * 
	 * @param klass
	 * @return
	 */
	public static Boolean isXmlType(Class klass) {
		if (klass == null) {
			throw new IllegalArgumentException(
					"Argument klass should not be null");
		}
		boolean isXmlType = false;
		try {
			// A WTException from the lookup reads as "not an XmlType", the same as a null result.
			isXmlType = JAXBUtil.getXmlTypeByClass(klass, false) != null;
		} catch (WTException e) {
			isXmlType = false;
		}
		return isXmlType;
	}

	/**
	 * Get the propOrder from XmlType annotation. If there is no xmlType
	 * annotation and returns 0 size array
	 * 
	 * @param klass
	 * @return
	 * @throws wt.util.WTException
	 */
	public static String[] getPropOrder(Class klass) throws WTException {
		if (klass == null) {
			throw new IllegalArgumentException(
					"Argument klass should not be null");
		}
		String className = klass.getName();
		String[] names = propOrderCache.get(className);
		if (names == null) {
			XmlType xmlType = JAXBUtil.getXmlTypeByClass(klass, false);
			if (xmlType == null) {
				// A class without XmlType is cached with an empty array so later calls skip the
				// lookup. The array from propOrder is cached and shared, so callers must not
				// modify it.
				names = new String[0];
			} else {
				names = xmlType.propOrder();
			}
			propOrderCache.put(className, names);
		}
		return names;
	}

	/**
	 * Get the list of methods available on a class
	 * 
	 * @param objClass
	 * @return
	 */
	public static List<Method> getClassMethods(Class objClass) {
		if (objClass == null) {
			throw new IllegalArgumentException(
					"Argument objClass should not be null");
		}
		List<Method> methodList = classMethodCache.get(objClass.getName());
		// The method list and the name list are built in the same order, so an index in one picks
		// the same method in the other. getMethod relies on this.
		if (methodList == null || methodList.isEmpty()) {
			Method[] methods = objClass.getMethods();
			methodList = new ArrayList<Method>();
			List<String> methodNames = new ArrayList<String>();
			for (int j = 0, n = methods.length; j < n; j++) {
				methodList.add(methods[j]);
				methodNames.add(methods[j].getName());
			}
			classMethodCache.put(objClass.getName(), methodList);
			classMethodNameCache.put(objClass.getName(), methodNames);
		}
		return methodList;
	}

	public static List<String> getClassMethodNames(Class objClass) {
		if (objClass == null) {
			throw new IllegalArgumentException(
					"Argument objClass should not be null");
		}
		List<String> methodNameList = classMethodNameCache
				.get(objClass.getName());
		// An empty or missing name list sends the call on to getClassMethods, which fills both
		// caches before the second lookup.
		if (methodNameList == null || methodNameList.isEmpty()) {
			getClassMethods(objClass);
		}
		return classMethodNameCache.get(objClass.getName());
	}

	/**
	 * Get the Method object from the class matching given method name
	 * 
	 * @param objClass
	 * @param methodName
	 * @return
	 */
	public static Method getMethod(Class objClass, String methodName) {
		if (objClass == null) {
			throw new IllegalArgumentException(
					"Argument objClass should not be null");
		}
		Method method = null;
		List<String> methoNameList = getClassMethodNames(objClass);
		// indexOf gives the first method with this name. With overloads, which one wins follows
		// getMethods order, and parameter types are not compared. An unknown name gives null.
		int index = methoNameList.indexOf(methodName);
		if (index > -1) {
			List<Method> methodList = getClassMethods(objClass);
			method = methodList.get(index);
		}
		return method;
	}

	/**
	 * Method to get the XmlTagName
	 * 
	 * @param object
	 * @return
	 * @throws wt.util.WTException
	 */
	public static String getXmlTagName(Object object) throws WTException {
		if (object == null) {
			throw new IllegalArgumentException(
					"Argument object should not be null");
		}
		return getXmlTagName(object.getClass());
	}

	/**
	 * Method to get the XmlTagName
	 * 
	 * @param objectClass
	 * @return
	 * @throws wt.util.WTException
	 */
	public static String getXmlTagName(Class objectClass) throws WTException {
		String className = objectClass.getName();
		String methodName = wrapperClassNameCache.get(className);
		if (methodName == null) {
			XmlType xmlType = JAXBUtil.getXmlTypeByClass(objectClass, false);
			if (xmlType == null) {
				throw new WTException("No XmlType on class " + className);
			}
			methodName = xmlType.name();
			// An empty XmlType name falls back to the simple class name. For a class ending in
			// WRAPPER_SUFFIX, the suffix is cut and the rest is split before each upper-case
			// letter, then joined with TAG_WORD_SEPARATOR. Example: FooBarWrapper gives Foo_Bar.
			// Only this fallback path is cached, so a non-empty XmlType name is looked up again on
			// every call.
			if (methodName.isEmpty()) {
				String shortClassName = objectClass.getSimpleName();
				if (shortClassName.endsWith(WRAPPER_SUFFIX)) {
					// indexOf cuts at the first "Wrapper", so XWrapperYWrapper becomes X, not
					// XWrapperY.
					shortClassName = shortClassName.substring(0,
							shortClassName.indexOf(WRAPPER_SUFFIX));
					String[] propertyNames = WRAPPER_SPLIT
							.split(shortClassName);
					StringBuilder buffer = new StringBuilder();
					String separator = "";
					for (String propertyName : propertyNames) {
						// The lookahead split gives an empty first piece when the name starts with
						// an upper-case letter, and that piece is skipped here so no leading
						// separator appears.
						if (!propertyName.isEmpty()) {
							buffer.append(separator);
							separator = (TAG_WORD_SEPARATOR);
							buffer.append(propertyName);
						}
					}
					methodName = buffer.toString();
				}
				wrapperClassNameCache.put(className, methodName);
			}
		}
		return methodName;
	}

	/**
	 * Get the name from XMLElement annotation of a field or XMLElementRef
	 * annotation field
	 * 
	 * @param attributeField
	 * @return
	 */
	public static String getFieldNameFromXMLElement(Field attributeField) {
		if (attributeField == null) {
			throw new IllegalArgumentException(
					"Argument attributeField should not be null");
		}
		String name = null;
		try {
			XmlElement xmlElement = attributeField
					.getAnnotation(XmlElement.class);
			if (xmlElement != null) {
				name = xmlElement.name();
			} else {
				XmlElementRef xmlElementRef = attributeField
						.getAnnotation(XmlElementRef.class);
				if (xmlElementRef != null) {
					name = xmlElementRef.name();
				}
			}
		} catch (Throwable e) {
			// annotation lookup failed, return what was found so far
		}
		return name;
	}

	/**
	 * Get the impl namespace for class.
	 * 
	 * @param className
	 * @return
	 * @throws java.lang.ClassNotFoundException
	 * @throws wt.util.WTException
	 */
	public static String getNameSpace(String className)
			throws java.lang.ClassNotFoundException, WTException {
		if (className == null) {
			throw new IllegalArgumentException(
					"Class name must not be null for retrieving namespace");
		}
		return getNameSpace(Class.forName(className));
	}

	/**
	 * Get the impl namespace for class.
	 * 
	 * @param klass
	 * @return
	 * @throws wt.util.WTException
	 */
	public static String getNameSpace(Class klass) throws WTException {
		if (klass == null) {
			throw new IllegalArgumentException(
					"Class must not be null for retrieving namespace");
		}
		String nameSpace = nameSpaceCache.get(klass.getName());
		if (nameSpace == null) {
			XmlType xmlType = JAXBUtil.getXmlTypeByClass(klass, false);
			if (xmlType != null) {
				nameSpace = xmlType.namespace();
			}
			// A null namespace is cached too, but a null from get is taken as a miss, so classes
			// without XmlType are looked up again each time.
			nameSpaceCache.put(klass.getName(), nameSpace);
		}
		return nameSpace;
	}

	/**
	 * Check whether the given type is a member class.
	 * 
	 * @param type
	 * @return
	 */
	public static boolean isMemberClass(Class type) {
		if (type == null) {
			throw new IllegalArgumentException(
					"Argument type should not be null");
		}
		Boolean flag = isMemeberClassCache.get(type.getName());
		if (flag == null) {
			flag = type.isMemberClass();
			isMemeberClassCache.put(type.getName(), flag);
		}
		// flag is never null here, because it is filled from isMemberClass on a miss.
		return flag == null ? false : (boolean) flag;
	}

	/**
	 * Check whether the given type is a Collection type.
	 * 
	 * @param type
	 * @return true if it is a collection type
	 */
	public static boolean isCollection(Class type) {
		String className = type.getName();
		Boolean flag = isCollectionCache.get(className);
		if (flag == null) {
			flag = Collection.class.isAssignableFrom(type);
			isCollectionCache.put(className, flag);
		}
		return flag == null ? false : (boolean) flag;
	}

	/**
	 * Get list of getter methods for given class instance
	 * @param objClass
	 * @return
	 */
	public static List<Method> getGetterMethods(Class objClass) {
	    String className = objClass.getName();
	    List<Method> getterMethods = classGetterMethods.get(className);
	    // Only getter-named methods from getMethods are kept, so inherited ones are included as
	    // well.
	    if (getterMethods == null) {
	        List<Method> methods = getClassMethods(objClass);
	        getterMethods = new ArrayList<Method>(methods.size());
	        for (Method method : methods) {
	            if (isGetterMethod(method)) {
	                getterMethods.add(method);
	            }
	        }
	        classGetterMethods.put(className, getterMethods);
	    }
	    return getterMethods;
	}
	
	public static final String WRAPPER_SUFFIX = "Wrapper";

	public static final String TAG_WORD_SEPARATOR = "_";

	/**
	 * Zero-width lookahead, so the split keeps each upper-case letter at the start of its word.
	 */
	private static final Pattern WRAPPER_SPLIT = Pattern
			.compile("(?=\\p{Lu})");
}
