package wt.ixb.part21.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.ixb.part21.formatter.AttributeInfo;
import wt.ixb.part21.schema.ComplexEntity;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

/**
 * Class to provide some utility methods.
 * 
 */
public class Part21Util implements Part21Constants {

	private static Logger logger = Logger.getLogger(Part21Util.class);

	private static final int capacity = 100;

	// Key is the class name followed by the root type name
	private static Map<String, List<AttributeInfo>> attributeInfoListCache = new HashMap<String, List<AttributeInfo>>(
			capacity);

	private static Map<String, Boolean> isSimpleXmlTypeCache = new HashMap<String, Boolean>(
			capacity);

	private static Map<String, Boolean> isSimpleTypeCache = new HashMap<String, Boolean>(
			capacity);

	// Custom parameter key holding the next write offset of the channel
	private static String FILE_CHANNEL_POSTITION = "fileChannelPosition";

	/**
	 * Function to get the attribute name,optional and typeChoice for an XML
	 * complexType
	 * 
	 * @param obj
	 * @param rootType
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws wt.util.WTException
	 */
	public static List<AttributeInfo> getAttributeInfo(Object obj,
			Class rootType) throws SecurityException, NoSuchFieldException,
			WTException {

		if (obj == null || rootType == null) {
			throw new IllegalArgumentException(
					"Arguments object,rootType should not be null");
		}
		return getAttributeInfo(obj.getClass(), rootType);
	}

	/**
	 * Function to get the attribute name,optional and typeChoice for an XML
	 * complexType
	 * 
	 * @param objectClass
	 * @param rootType
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws wt.util.WTException
	 */
	public static List<AttributeInfo> getAttributeInfo(Class objectClass,
			Class rootType) throws SecurityException, NoSuchFieldException,
			WTException {

		if (objectClass == null || rootType == null) {
			throw new IllegalArgumentException(
					"Arguments objectClass,rootType should not be null");
		}
		StringBuilder sb = new StringBuilder();
		// The key is the two class names joined with no separator.
		sb.append(objectClass.getName()).append(rootType.getName());
		String cacheKey = sb.toString();
		List<AttributeInfo> attributeList = attributeInfoListCache
				.get(cacheKey);
		if (attributeList == null) {
			attributeList = new ArrayList<AttributeInfo>();
			// The reversed hierarchy lists superclass attributes before subclass ones, and
			// rootType's own attributes are left out.
			List<Class> classHeirarchy = ClassUtilities.getClassHierarchy(
					objectClass, rootType, true);
			for (Class attrClass : classHeirarchy) {
				String[] propNames = null;
				try {
					propNames = ClassUtilities.getPropOrder(attrClass);
				} catch (WTException ex) {
					logger.error(ex.getMessage());
					throw ex;
				}

				int noOfAttributes = propNames.length;
				for (int a = 0; a < noOfAttributes; a++) {
					String attr = propNames[a];
					if (!attr.trim().isEmpty()) {
						AttributeInfo attrInfo = new AttributeInfo();
						attrInfo.setAttribute(attr);
						// Each propOrder name must be a field declared on that exact class, or
						// NoSuchFieldException escapes and nothing is cached.
						Field attributeField = attrClass
								.getDeclaredField(attr);
						attrInfo.setOptional(ClassUtilities.isOptionalAttribute(
								attributeField, attrClass));
						try {
							// To check whether attr is a simple type or not
							attrInfo.setSimpleType(isSimpleType(attributeField));
							attrInfo.setSimpleXmlType(isSimpleXmlType(attributeField
									.getType()));
						} catch (NoSuchMethodException ex1) {
							throw new NoSuchFieldException(
									"No getter method for " + attr);
						}
						attributeList.add(attrInfo);
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("AttributeList for key " + cacheKey + "::"
						+ attributeList);
			}
			attributeInfoListCache.put(cacheKey, attributeList);
		}
		return attributeList;
	}

	/**
	 * Checks type of the given field
	 * 
	 * @param attributeField
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public static boolean isSimpleType(Field attributeField)
			throws SecurityException, NoSuchMethodException {
		if (attributeField == null) {
			throw new IllegalArgumentException("Field should not be null");
		}
		return isSimpleType(attributeField.getType());
	}

	/**
	 * Check for the xml type to find whether it maps to simple or complex type
	 * 
	 * @param attributeType
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws wt.util.WTException
	 */
	public static boolean isSimpleXmlType(Class attributeType)
			throws SecurityException, NoSuchMethodException, WTException {
		if (attributeType == null) {
			throw new IllegalArgumentException("Type cannot be null");
		}
		Boolean isSimpleXml = isSimpleXmlTypeCache
				.get(attributeType.getName());
		if (isSimpleXml == null) {
			String[] propOrder = ClassUtilities.getPropOrder(attributeType);
			// A type counts as a simple XML type only when its propOrder holds exactly one
			// non-empty name and that property's getter returns a simple type. If no getter has
			// that name, getMethod returns null and getReturnType throws NullPointerException.
			if (propOrder.length == 1 && propOrder[0] != null
					&& !propOrder[0].isEmpty()) {
				isSimpleXml = isSimpleType(ClassUtilities.getMethod(
						attributeType,
						ClassUtilities.getGetter(propOrder[0])).getReturnType());
			} else {
				isSimpleXml = false;
			}
			isSimpleXml = isSimpleXml == null ? false : isSimpleXml;
			isSimpleXmlTypeCache.put(attributeType.getName(), isSimpleXml);
		}
		return isSimpleXml;
	}

	/**
	 * Checks whether the class is a primitive or simple wrapper/value class.
	 * 
	 * @param type
	 * @return true if simple type
	 * @throws java.lang.SecurityException
	 */
	public static boolean isSimpleType(Class<?> type)
			throws java.lang.SecurityException {

		if (type == null) {
			throw new IllegalArgumentException("Type should not be null");
		}
		Boolean isSimple = isSimpleTypeCache.get(type.getName());
		if (isSimple == null) {
			// Only these exact classes match, by equality, so subclasses of Number other than
			// those listed, such as AtomicInteger, are not simple.
			Class[] simpleTypes = { Integer.class, Long.class,
					BigInteger.class, Boolean.class, Double.class, Float.class,
					Number.class, BigDecimal.class, Character.class,
					Short.class, String.class, Byte.class };
			if (!type.isPrimitive()) {
				for (Class simpleType : simpleTypes) {
					if (simpleType.equals(type)) {
						isSimple = true;
						break;
					}
				}
			} else {
				isSimple = true;
			}
			isSimple = isSimple == null ? false : isSimple;
			isSimpleTypeCache.put(type.getName(), isSimple);
		}
		return isSimple;
	}

	/**
	 * This method is to wrap the primitive type into respective wrapper class
	 * 
	 * @param type
	 * @return
	 */
	public static Class convertPrimitiveToWrapper(Class type) {
		// Names are compared ignoring case, so java.lang.String does not match "string". Types not
		// listed, such as byte, give null.
		if (type.getName().equalsIgnoreCase("long")) {
			return LONG_CLASS;
		} else if (type.getName().equalsIgnoreCase("int")) {
			return INTEGER_CLASS;
		} else if (type.getName().equalsIgnoreCase("boolean")) {
			return BOOLEAN_CLASS;
		} else if (type.getName().equalsIgnoreCase("float")) {
			return FLOAT_CLASS;
		} else if (type.getName().equalsIgnoreCase("short")) {
			return SHORT_CLASS;
		} else if (type.getName().equalsIgnoreCase("string")) {
			return STRING_CLASS;
		} else if (type.getName().equalsIgnoreCase("double")) {
			return DOUBLE_CLASS;
		} else if (type.getName().equalsIgnoreCase("char")) {
			return CHAR_CLASS;
		}
		return null;
	}

	/**
	 * Checks whether the given object instance is {@link ComplexEntity}
	 * instance or not.
	 * 
	 * @param object
	 *            Any objects.
	 * @return true if the class of object is {@link ComplexEntity}.
	 */
	public static boolean isComplexEntity(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("Argument object should not be null");
		}
		return isComplexEntity(object.getClass());
	}

	/**
	 * Checks whether the given class is of type {@link ComplexEntity}.
	 * 
	 * @param type
	 *            Any java class.
	 * @return true if the class is {@link ComplexEntity} itself.
	 */
	public static boolean isComplexEntity(Class type) {

		if (type == null) {
			throw new IllegalArgumentException("Argument type should not be null");
		}
		return type.equals(ComplexEntity.class);
	}

	/**
	 * A quick and dirty implementation of channel mapping implementation.
	 * @param msg             String to written into channel.
	 * @param channel         Channel to be written.
	 * @param object          Any instance. If the instance is of type
	 *                        Exporter, information on offset position are
	 *                        maintained in the Exporter's custom parameters thus
	 *                        successive calls use the same channel offset
	 *                        appending message into channel. If the object is not
	 *                        exporter, the message is written at the channel's
	 *                        current position.
	 * @throws IOException    In case of any exceptions.
	 */
	public static void writeToChannel(String msg, FileChannel channel, Object object)
			throws IOException {

		// ISO-8859-1 gives one byte per char, so length equals msg.length(). Characters outside
		// that set become '?'.
		final byte strBytes[] = msg.getBytes(Charset.forName("ISO-8859-1"));
		MappedByteBuffer buffer = null;
		// When an exporter already has a stored offset, that offset replaces the channel position,
		// and the channel's own position is never advanced.
		Long position = channel.position();
		int length = strBytes.length;
		if (object instanceof Exporter) {
			Exporter exporter = (Exporter) object;
			Long inPosition = null;
			try {
				HashMap map = exporter.getContextData().getCustomParams();
				Object temp = map.get(FILE_CHANNEL_POSTITION);
				if (temp instanceof Long) {
					inPosition = (Long) temp;
				}
				if (inPosition == null) {
					inPosition = position;
				} else {
					position = inPosition;
				}
				// Mapping past the end of the file grows it, and READ_WRITE needs a channel opened
				// for both reading and writing.
				buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, length);
				// The next offset is stored before the bytes are put. Example: position 100 and 20
				// bytes stores 120.
				inPosition = position + length;
				map.put(FILE_CHANNEL_POSTITION, inPosition);
				buffer.put(strBytes);
				if (logger.isDebugEnabled()) {
					logger.debug("writeToChannel :: Position= " + inPosition + " Length= " + length);
				}
			} catch (WTException e) {
				throw new IOException(e);
			}
		} else {
			buffer = channel.map(FileChannel.MapMode.READ_WRITE, position,
					length);
			buffer.put(strBytes);
			channel.position(position + length);
		}
	}

}
