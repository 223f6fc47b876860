package wt.ixb.part21.schema;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

import wt.ixb.impl.jaxb.JAXBUtil;
import wt.ixb.part21.formatter.AttributeInfo;
import wt.ixb.part21.formatter.ObjectIdGenerator;
import wt.ixb.part21.parser.Part21ParserCache;
import wt.ixb.part21.parser.Part21ParserCacheHandler;
import wt.ixb.part21.util.ClassUtilities;
import wt.ixb.part21.util.Part21Constants;
import wt.ixb.part21.util.Part21Util;
import wt.ixb.text.schema.DataTypeConverter;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * This class is responsible for handling the type conversion between Java data
 * type and Data type present in ISO- Part 21 specification This class is
 * responsible for converting the java Object and Class Name to IX characters
 * and vice versa.
 */
public class Part21DataTypeConverter implements DataTypeConverter, Part21Constants {

	/**
	 * This is the name of the method through which an object is handed a reference to itself. It
	 * is called reflectively after creation when present.
	 */
	public static final String SET_REF = "setRef";
	/**
	 * The Constant logger.
	 */
	private static Logger logger = Logger.getLogger(Part21DataTypeConverter.class);
	
	/**
	 * null value in the IX file
	 * */
	protected static final String IX_NULL = " ((null))";

	/** The select complex type cache. */
	private static Map<String,Boolean> selectComplexTypeCache = new HashMap<String, Boolean>();

	/** The select simple xml type cache. */
	private static Map<String,Boolean> selectSimpleXmlTypeCache = new HashMap<String, Boolean>();
    
	/** The context. */
	private Object context;

	/**
	 * This method is used to parse String to String in the IX File type
	 * 
	 * @param text
	 *            String value to be parsed
	 * @return String
	 */
	@Override
	public String parseAnySimpleType(String text) {

		return null;
	}

	/**
	 * This method is used to parse Base64Binary in the IX File type
	 * 
	 * @param text
	 * @return byte[]
	 */
	@Override
	public byte[] parseBase64Binary(String text) {

		return null;
	}

	/**
	 * This method is used to parse String to boolean Type in IX File
	 * 
	 * @param text
	 *            value to be parsed
	 * @return true/false
	 */
	@Override
	public boolean parseBoolean(String text) {

		// "t" or "true" in any case gives true; everything else is false. text must not be null.
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("true".substring(0, 1))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method is used to parse byte type to Byte in IX file
	 * 
	 * @param text
	 *            value to be parsed
	 * @return Byte
	 */
	@Override
	public byte parseByte(String text) {

		return 0;
	}

	/**
	 * This method is used to parse Date in the file to Java type
	 * 
	 * @param text
	 *            Date value in the File
	 * @return Clalendar
	 */
	@Override
	public Calendar parseDate(String text) {

		return null;
	}

	/**
	 * This method is used to parse DateTime in the file to Java type
	 * 
	 * @param text
	 * @return Calendar
	 */
	@Override
	public Calendar parseDateTime(String text) {

		return null;
	}

	/**
	 * This method is used to parse Decimal in the IX file to BigDecimal instance
	 * 
	 * @param text
	 *            Decimal form in IX file
	 * @return BigDecimal
	 */
	@Override
	public BigDecimal parseDecimal(String text) {
		if(null == text) {
    		return null;
    	}
		// A trailing '.' gets a "0" appended, so "43." is read as 43.0.
		if (text.endsWith("."))
			text = text + "0";
		return new BigDecimal(text);
	}

	/**
	 * This method is used to parse Double in the IX file to Double Type
	 * @param text Double in the IX file
	 * @return Double Double value to be parsed
	 */
	@Override
	public double parseDouble(String text) {
        
		if(text == null)
			throw new IllegalArgumentException("Argument should not be null");
		// Accept values such as 43. by appending a trailing zero
		if (text.endsWith("."))
			text = text.concat("0");
		return Double.valueOf(text);
	}

	/**
	 * This method is used to parse Float in the IX file to Float Type
	 * @param str Float in the IX file
	 * @return float Float value to be parsed
	 */
	@Override
	public float parseFloat(String str) {
		if(str == null)
			throw new IllegalArgumentException("Argument should not be null");
		return Float.valueOf(str);
	}

	/**
	 * This method is used to parse HexaBinary in the IX file to Binary Type
	 * 
	 * @param text
	 *            is HexaBinary in the IX file
	 * @return byte[]
	 */
	@Override
	public byte[] parseHexBinary(String text) {

		return null;
	}

	/**
	 * This method is used to parse Integer in the IX file to int Type
	 * @param str Integer in the IX file
	 * @return int integer value to be parsed
	 */
	@Override
	public int parseInt(String str) {
    	if(str == null)
    		throw new IllegalArgumentException("Argument should not be null");
		    int ii = Integer.valueOf(str);
		    return ii;
	}

	/**
	 * This method is used to parse Integer in the IX file to BigInteger instance
	 * 
	 * @param str Integer in the IX file
	 * @return BigInteger Integer value to be parsed
	 */
	@Override
	public BigInteger parseInteger(String str) {
		if(str == null)
			return null;
		BigInteger bi = new BigInteger(str);
		return bi;
	}

	/**
	 * This method is used to parse Long in the IX file to Long Type
	 * @param text Long in the IX file
	 * @return long Long value to be parsed
	 */
	@Override
	public long parseLong(String text) {
		
		if(text == null)
			throw new IllegalArgumentException("Argument should not be null");
		long l = Long.valueOf(text).longValue();
		return l;
	}

	/**
	 * This method is used to parse QNAME in the File into Java QName Type Note
	 * :- Part21 file does not support QName
	 * 
	 * @param text
	 * @param qnamemap
	 * @return QName
	 */
	@Override
	public QName parseQName(String text, NamespaceContext qnamemap) {

		throw new UnsupportedOperationException("QNAME not supported for Part 21");
	}

	/**
	 * This method is used to parse Short in the IX file to Short Type
	 * @param text Short in the IX file
	 * @return Short Short value to be parsed
	 */
	@Override
	public short parseShort(String text) {

		if(text == null)
			throw new IllegalArgumentException("Argument should not be null");
		return Short.valueOf(text).shortValue();
	}

	/**
	 * This method is used to parse String in the IX file to String Type
	 * @param text String in the IX file
	 * @return String String value to be parsed
	 */
	@Override
	public String parseString(String text) {

		// One pair of enclosing quotes is stripped, then doubled quotes are collapsed, so 'it''s'
		// becomes it's.
		if (text.startsWith("'") && text.endsWith("'"))
			text = text.substring("'".length(), text.length() - "'".length());
        
		final String QUOTE_PATTERN = "''";
        if (text.contains(QUOTE_PATTERN))
            text = text.replaceAll(QUOTE_PATTERN, "'");
		return text;
	}

	/**
	 * This method is used to parse Time type in the IX file to Time Type
	 * 
	 * @param text
	 * @return java.util.Calendar type Time
	 */
	@Override
	public Calendar parseTime(String text) {

		return null;
	}

	/**
	 * This method is used to parse UnsigndInt in the IX file to long Type
	 * 
	 * @param str UnsignedInt in the IX file
	 * @return long 
	 */
	@Override
	public long parseUnsignedInt(String str) {
        
		if(str == null)
			throw new IllegalArgumentException("Argument should not be null");
		long l = parseLong(str);
		return l;
	}

	/**
	 * This method is used to parse UnsignedShort in the IX file to Short Type
	 * 
	 * @param str UnsignedShort in the IX file
	 * @return Short
	 */
	@Override
	public int parseUnsignedShort(String str) {

		if(str == null)
			throw new IllegalArgumentException("Argument should not be null");
		// This goes through parseShort, so only values from -32768 to 32767 are accepted.
		int l = parseShort(str);
		return l;
	}

	/**
	 * This method is used to convert the BaseBinary to IX file format
	 * 
	 * @param data
	 *            the byte[] value
	 * @return String represents teh BaseBinary
	 */
	@Override
	public String printBase64Binary(byte[] data) {

		return null;
	}

	/**
	 * This method is used to convert the Boolean value to IX file format
	 * 
	 * @param value
	 *            the boolean value
	 * @return String value represents boolean value in IX file format
	 */
	@Override
	public String printBoolean(boolean value) {
		StringBuilder sb = new StringBuilder();
		String strValue = value + "";
		sb.append(".");
		// This writes .T. or .F. to the file.
		sb.append(strValue.toUpperCase().charAt(0));
		sb.append(".");
		return sb.toString();
	}

	/**
	 * This method is used to convert the byte value to IX file format
	 * 
	 * @param value the
	 *            byte value
	 * @return String value represents byte value in IX file format
	 */
	@Override
	public String printByte(byte value) {
		// All integer kinds print as plain decimals through printLong.
		return printLong(value);
	}

	/**
	 * This method is used to convert the Calendar to IX file format
	 * 
	 * @param value the
	 *            Calendar instance
	 * @return String value represents Date value in IX file format
	 */
	@Override
	public String printDate(Calendar value) {
		WTContext wtContext = WTContext.getContext();
		Locale locale = Locale.getDefault();
		TimeZone tz = TimeZone.getDefault();
		if (wtContext != null) {
			locale = wtContext.getLocale();
			tz = wtContext.getTimeZone();
		} else {
			logger.warn("WT Context not available: Time Zone and locale set to default");
		}

		Date date = ((Calendar) (value)).getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale);
		sdf.setTimeZone(tz);

		String dateString = sdf.format(date);
		// SimpleDateFormat's Z writes the offset as +hhmm, for example +0530. The pattern before
		// it is 19 characters wide, so with a four-digit year, index 22 falls between the offset's
		// hours and minutes, giving +05:30. A year of any other width moves the colon.
		dateString = dateString.substring(0, 22) + ":" + dateString.substring(22);
		return dateString;
	}

	/**
	 * This method is used to convert the DateTime to IX file format
	 * 
	 * @param value the
	 *            Calendar instance
	 * @return String value represents DateTime value in IX file format
	 */
	@Override
	public String printDateTime(Calendar value) {

		// Date, date-time and time values all share the format of printDate.
		return printDate(value);
	}

	/**
	 * This method is used to convert the BigDecimal object to IX file format
	 * 
	 * @param value the
	 *            BigDecimal value
	 * @return String value represents the BigDecimal value in IX file format
	 */
	@Override
	public String printDecimal(BigDecimal value) {
		if(null == value) {
			// A null decimal is written as ''.
			return "''";
		}
        return new BigDecimalWrapper(value).toString();
	}

	/**
	 * This method is used to convert the double primitive to IX file format
	 * 
	 * @param value the
	 *            double value
	 * @return String value represents the double value in IX file format
	 */
	@Override
	public String printDouble(double value) {
		return toDecimal(Double.valueOf(value).toString());
	}

	private String toDecimal(String processedString) {
		StringBuilder sb = new StringBuilder();
		int position = processedString.indexOf(".");
		String substr1 = processedString.substring(position + 1);
		// A substring taken at the string's length is always empty, so parsedStr is just the text
		// after the first '.'.
		String substr2 = processedString.substring(processedString.length());
		String parsedStr = substr1 + substr2;
		// When the fraction is exactly "0", the trailing zero is dropped. So 43.0 becomes "43.",
		// 43.25 stays as it is, and 1.0E10 keeps its zero because its fraction is "0E10".
		// parseDouble reads "43." back by appending the zero again.
		if (parsedStr.length() == 1 && parsedStr.equals("0")) {
			sb.append(processedString);
			sb.deleteCharAt(sb.toString().length() - 1);
		} else {
			sb.append(processedString);
		}
		return sb.toString();
	}

	/**
	 * This method is used to convert the float primitive to IX file format
	 * 
	 * @param value the
	 *            float value
	 * @return String value represents the float value in IX file format
	 */
	@Override
	public String printFloat(float value) {
		return toDecimal(Float.valueOf(value).toString());
	}

	/**
	 * This method is used to convert the Binary to IX file format
	 * 
	 * @param data byte[] value
	 * @return String value represents the Binary value in IX file format
	 */
	@Override
	public String printHexBinary(byte[] data) {
		if (data == null)
			throw new IllegalArgumentException("argument should not be null");

		// Bytes are decoded with the platform default charset and enclosed in double quotes.
		String bString = new String(data);
		bString = "\"" + bString + "\"";
		return bString;
	}

	/**
	 * This method is used to convert the int primitive to IX file format
	 * 
	 * @param value the
	 *            int value
	 * @return String value represents the int value in IX file format
	 */
	@Override
	public String printInt(int value) {
		return printLong(value);
	}

	/**
	 * This method is used to convert the BigInteger object to IX file format
	 * 
	 * @param value
	 *            the BigInteger value
	 * @return String value represents the BigInteger value in IX file format
	 */
	@Override
	public String printInteger(BigInteger value) {
		return printInt(value.intValue());
	}

	/**
	 * This method is used to convert the long primitive to IX file format
	 * 
	 * @param value the
	 *            long value
	 * @return String value represents the long value in IX file format
	 */
	@Override
	public String printLong(long value) {
		StringBuilder sb = new StringBuilder();
		sb.append(value);
		return sb.toString();
	}

	/**
	 * This method is used to convert the QName object to IX file format
	 * 
	 * @param arg the QName value
	 * @return String value represents the QName value in IX file format
	 */
	@Override
	public String printQName(QName arg, NamespaceContext qnamemap) {

		throw new UnsupportedOperationException("QName not supported in Part21");
	}

	/**
	 * This method is used to convert the Short primitive to IX file format
	 * 
	 * @param value the Short value
	 * @return String value represents the Short value in IX file format
	 */
	@Override
	public String printShort(short value) {
		return printLong(value);

	}

	/**
	 * This method is used to convert the String object to IX file format
	 * 
	 * @param str the String value
	 * @return String value represents the String value in IX file format
	 */
	@Override
	public String printString(String str) {
        final String QUOTE_PATTERN = "''";
		StringBuilder sb = new StringBuilder();
		sb.append("'");
        if(str.contains(QUOTE_PATTERN))
            str = str.replaceAll(QUOTE_PATTERN, "'\\'");
        
        // Each quote is doubled so the value survives parseString; it's is written as 'it''s'.
        if (str.contains("'"))
            str = str.replaceAll("'", "''");
        
        // The IX_NULL marker is written as an empty string ''.
        if (str.equals(IX_NULL))
        	return "''";
        
		sb.append(str);
		sb.append("'");
		return sb.toString();
	}

	/**
	 * This method is used to convert the Calendar object to IX file format
	 * 
	 * @param value the Calendar instance
	 * @return String value represents the Calendar value in IX file format
	 */
	@Override
	public String printTime(Calendar value) {
		return printDate(value);
	}

	/**
	 * This method is used to convert the unsignedInt primitive to IX file
	 * format
	 * 
	 * @param value the long value
	 * @return String value represents the unsignedInt value in IX file format
	 */
	@Override
	public String printUnsignedInt(long value) {
		return printLong(value);
	}

	/**
	 * This method is used to convert the unsignedShort primitive to IX file
	 * format
	 * 
	 * @param value the Short value
	 * @return String value represents the unsignedShort value in IX file format
	 */
	@Override
	public String printUnsignedShort(int value) {

		return printLong(value);
	}

	/**
	 * This method is used to convert the JAXBEleemnt object to IX file format
	 * 
	 * @param par1
	 *            the JAXBElement instance
	 * @param par2
	 *            the Class instance of the JAXBElement value
	 * @param par3
	 *            the Collection instance which has all the value to be parsed
	 * @param generator
	 *            the ObjectIdGenerator instance responsible for generating the ENTITY
	 *            names by IX file format
	 * @param aCls
	 *            the Class instance of the parsing root
	 * @return String value represents the JAXBElement value in IX file format
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public String printJaxbElement(JAXBElement par1, Class par2, Collection<Object> par3, ObjectIdGenerator generator, Class aCls)
			throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			WTException, NoSuchFieldException {
		StringBuilder s = new StringBuilder();
		Object obj = par1.getValue();
		// $ is the Part 21 marker for an unset value.
		if (obj == null) {
			logger.debug("print JAXBElement with null value");
			s.append("$");
		} else {
			Class<? extends Object> cls = obj.getClass();
			s.append(printObject(obj, cls, par3, generator, aCls));
		}
		return s.toString();
	}

	/**
	 * This method is used to format the enumerations
	 * 
	 * @param value
	 *            the String value
	 * @return String value represents the enumeration value
	 */
	@Override
	public String printEnumeration(String value) {
		StringBuilder sb = new StringBuilder();
		sb.append(".");
		// The value is written as .VALUE. in upper case. parseEnum strips the dots and matches
		// case-insensitively, so the constant's case does not matter on read-back.
		sb.append(value.toUpperCase());
		sb.append(".");
		return sb.toString();
	}

	/**
	 * This method is used to convert the object of the clazz to IX file format
	 * 
	 * @param clazz
	 *            the Class instance
	 * @param obj
	 *            the Object instance of the clazz
	 * @param aCls
	 *            the Class instance of the parsing root
	 * @param par3
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @return String value represents the object in IX file format
	 */
	@Override
	public String printMemberClass(Class clazz, Object obj, Class aCls, Collection<Object> par3, ObjectIdGenerator generator)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException,
			WTException, NoSuchFieldException {
		StringBuilder sb = new StringBuilder();
		List<Method> methodList = ClassUtilities.getGetterMethods(clazz);

		// Getters are read in the order ClassUtilities returns them, and a null result is written
		// as $.
		for (Method m : methodList) {
			Object toSet = m.invoke(obj, new Object[0]);
			if (toSet != null) {
				sb.append(printObject(toSet, toSet.getClass(), par3, generator, aCls));
			} else {
				sb.append("$");
			}
		}
		return sb.toString();
	}

	/**
	 * This method is used to convert the Collection of Objects to IX file format
	 * 
	 * @param par1
	 *            the Object instance of type Collection
	 * @param par2
	 *            the Class instance of parsing root
	 * @param par3
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @return String value of the Collection represented in IX file format
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public String printCollection(Object par1, Class par2, Collection<Object> par3, ObjectIdGenerator generator)
			throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			WTException, NoSuchFieldException {
		if (logger.isDebugEnabled())
			logger.debug("printCollection obj=" + par1 + " rootType=" + par2 + " current Objects=" + par3);

		StringBuilder sb = new StringBuilder(100);
		sb.append("(");
		// Both null and empty collections print as ().
		if (par1 != null && ((Collection) par1).isEmpty()) {
			sb.append(")");
		} else if (par1 != null) {
			String comma = "";
			for (Object entry : (Collection) par1) {
				sb.append(comma);
				comma = ",";

				// A null element is written as $. Root-type elements become entity references and
				// are queued for output through printEntities.
				if (entry == null) {
					sb.append("$");
				} else if (par2.isInstance(entry)) {
					sb.append(printEntities(entry, par3, generator));
				} else {

					sb.append(printObject(entry, entry.getClass(), par3, generator, par2));
				}
			}

			sb.append(")");

		} else {

			sb.append(")");
		}

		return sb.toString();
	}

	@Override
	public String printAnySimpleType(String value) {
		return value;
	}

	/**
	 * This method is used to convert the Object of class clazz to its IX file format
	 * 
	 * @param obj
	 *            the Object instance
	 * @param clazz
	 *            the Class instance
	 * @param par3
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @param aCls
	 *            the Class instance of the parsing root
	 * @return String value represents the object of class clazz in IX file format
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public String printObject(Object obj, Class clazz, Collection<Object> par3, ObjectIdGenerator generator, Class aCls)
			throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			WTException, NoSuchFieldException {
		if (obj == null) {
			logger.debug("printObject with NULL value");
			return "$";
		}
		if (logger.isDebugEnabled())
			logger.debug("printObject obj=" + obj + " type=" + clazz + " current objects " + par3 + " rootType " + aCls);

		// obj is always a boxed value, so the primitive names "char", "int" and so on only match
		// when clazz comes from a declared type, such as the getter return type passed by
		// printXmlType.
		if (clazz.equals(String.class) || (clazz.equals(Character.class)) || (clazz.getName().equals("char"))) {
			String value = obj.toString();
			return printString(value);

		} else if (clazz.equals(Integer.class) || (clazz.getName().equals("int"))) {
			Integer integr = (Integer) obj;
			return printInt(integr.intValue());
		} else if (clazz.equals(BigInteger.class)) {
			BigInteger bint = (BigInteger) obj;
			return printInteger(bint);
		} else if (clazz.equals(BigDecimal.class)) {
			BigDecimal bd = (BigDecimal) obj;
			return printDecimal(bd);
		} else if (clazz.equals(Byte.class) || (clazz.getName().equals("byte"))) {
			Byte b = (Byte) obj;
			return printByte(b.byteValue());
		} else if (clazz.equals(Long.class) || (clazz.getName().equals("long"))) {

			Long l = (Long) obj;
			return printLong(l.longValue());
		} else if (clazz.getName().equals("short") || (clazz.equals(Short.class))) {
			Short ds = (Short) obj;
			return printShort(ds.shortValue());
		} else if (clazz.getName().equals("double") || (clazz.equals(Double.class))) {
			Double dbl = (Double) obj;
			return printDouble(dbl.doubleValue());
		} else if (clazz.getName().equals("float") || (clazz.equals(Float.class))) {
			Float flt = (Float) obj;
			return printFloat(flt.floatValue());
		} else if ((clazz.equals(Boolean.class)) || (clazz.getName().equals("boolean"))) {
			Boolean blt = (Boolean) obj;
			return printBoolean(blt.booleanValue());
		} else if (ClassUtilities.isCollection(clazz)) {
			Collection ct = (Collection) obj;
			return printCollection(ct, aCls, par3, generator);

		} else if (clazz.equals(JAXBElement.class)) {
			JAXBElement<?> jaxbElement = (JAXBElement) obj;
			Class<?> declType = jaxbElement.getDeclaredType();

			return printJaxbElement(jaxbElement, declType, par3, generator, aCls);
		} else if (aCls.isInstance(obj))
			return printEntities(obj, par3, generator);

		else if ((clazz.isEnum())) {
			return printEnumeration(obj.toString());
		} else if ((ClassUtilities.isMemberClass(clazz))) {
			if (ClassUtilities.isXmlType(clazz))
				return printMemberClass(clazz, obj, aCls, par3, generator);
		} else if ((ClassUtilities.isXmlType(clazz)) && (!aCls.isInstance(obj))) {
			return printXmlType(obj, clazz, par3, generator, aCls);
		}
		// Anything unmatched, including a member class that is not an XML type, is written with
		// toString.
		return obj.toString();
	}

	/**
	 * This method is used to convert the Object which has XML type to its IX
	 * file format
	 * 
	 * @param object
	 *            the Object instance
	 * @param clazz
	 *            the Class instance
	 * @param parsedObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @param rootType
	 *            the Class instance of the parsing root
	 * @return String value represents the object which has XML type in IX file
	 *         format
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public String printXmlType(Object object, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator, Class rootType)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			WTException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing XML type " + object + " Class " + clazz + " Parse objects " + parsedObjects);
		}
		List<AttributeInfo> propOrder = Part21Util.getAttributeInfo(clazz, rootType);
		int size = propOrder.size();
		// A single-attribute type is written as that attribute's value alone. A null value becomes
		// $ when the attribute is optional and '' otherwise.
		if (size == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("Only one prop order parsing object=" + object + " class " + clazz);
			}
			AttributeInfo info = propOrder.get(0);
			String getterName = ClassUtilities.getGetter(info.getAttribute());
			Method method = ClassUtilities.getMethod(clazz, getterName);
			Object toSet = method.invoke(object, new Object[0]);
			if (toSet == null) {
				if (info.isOptional()) {
					return "$";
				}
				return "''";
			}
			return printObject(toSet, method.getReturnType(), parsedObjects, generator, rootType);
		}

		// The checks run in this order, so a type passing both tests is written as a complex type.
		if (isSelectComplexType(propOrder, clazz)) {
			return printSelectComplexType(object, clazz, parsedObjects, generator, rootType);
		}

		if (isSelectSimpleXmlType(propOrder, clazz)) {
			return printSelectSimpleXmlType(object, clazz, parsedObjects, generator, rootType);
		}
		return printSelectSimpleType(object, clazz, parsedObjects, generator, rootType);
	}

	/**
	 * This method is used to convert the Object's Simple datatype to IX file format
	 * 
	 * @param object
	 *            the Object instance
	 * @param clazz
	 *            the Class instance
	 * @param parsedObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @param rootType
	 *            the Class instance of the parsing root
	 * @return String value represents the Object's Simple datatype in IX file
	 *         format
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String printSelectSimpleType(Object object, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator,
			Class rootType) throws WTException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("Select simple type parsing object=" + object);
		}
		StringBuilder sb = new StringBuilder(100);
		// The output has the form TAGNAME(v1,v2,...), with the tag in upper case.
		sb.append(JAXBUtil.getTagName(object).toUpperCase());
		sb.append("(");
		String[] propOrder = ClassUtilities.getPropOrder(clazz);
		// When the class declares no propOrder, its superclass's order is used, but getters are
		// still looked up on clazz.
		if (propOrder.length == 0) {
			propOrder = ClassUtilities.getPropOrder(clazz.getSuperclass());
		}
		String sep = "";
		for (String property : propOrder) {
			sb.append(sep);
			sep = ",";
			String getterName = ClassUtilities.getGetter(property);
			Method method = ClassUtilities.getMethod(clazz, getterName);
			String strValue = printObject(method.invoke(object, new Object[0]), method.getReturnType(), parsedObjects, generator, rootType);
			if (logger.isDebugEnabled()) {
				logger.debug("Select simple type string value " + strValue);
			}
			sb.append(strValue);
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * This method is used to convert the Object's Complex datatype to IX file format
	 * 
	 * @param object
	 *            the Object instance
	 * @param clazz
	 *            the Class instance
	 * @param parsedObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @param rootType
	 *            the Class instance of the parsing root
	 * @return String value represents the Object's Complex datatype in IX file
	 *         format
	 */
	@SuppressWarnings("rawtypes")
	private String printSelectComplexType(Object object, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator,
			Class rootType) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException,
			NoSuchMethodException, WTException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("Select complex type parsing object=" + object);
		}

		StringBuilder sb = new StringBuilder(100);
		List<Method> methodList = ClassUtilities.getGetterMethods(clazz);
		List<Object> attrList = new ArrayList<Object>();
		for (Method mthd : methodList) {
			Object obj = mthd.invoke(object, new Object[0]);
			if (obj != null) {
				attrList.add(obj);
			}
		}
		// This removes the first value equal to clazz itself, if any getter returned that Class
		// object.
		attrList.remove(clazz);
		int size = attrList.size();
		// More than one non-null value is written as a complex entity, exactly one as a reference
		// or inline value, and none as ''.
		if (size > 1) {
			sb.append(printComplexEntities(attrList, parsedObjects, generator));
		} else if (attrList.size() > 0) {
			// should be only one value here
			for (Object obj : attrList) {
				if (rootType.isInstance(obj)) {
					sb.append(printEntities(obj, parsedObjects, generator));
				} else {
					if (ClassUtilities.isCollection(clazz)) {
						Collection toRet = (Collection) obj;
						Collection arrList = new ArrayList();
						for (Object entry : toRet) {
							if (rootType.isInstance(entry)) {
								arrList.add(entry);
							}
						}
						if (arrList.size() > 0) {
							sb.append(printCollection(arrList, rootType, parsedObjects, generator));
						}
					} else {
						sb.append(printObject(obj, obj.getClass(), parsedObjects, generator, rootType));
					}
				}
			}
		} else {
			logger.debug("Select complex type NULL object");
			sb.append("''");
		}
		return sb.toString();
	}

	/**
	 * This method checks whether the object is of Complex DataType or not
	 * 
	 * @param attrInfo
	 *            the AttributeInfo list
	 * @param clazz
	 *            the Class instance
	 * @return boolean value which represents whether the object is of complex
	 *         type or not
	 */
	@SuppressWarnings("rawtypes")
	private boolean isSelectComplexType(List<AttributeInfo> attrInfo, Class clazz) {

		// The result is cached per class name in a static map shared by all instances. Only
		// attributes before the last are examined, so with fewer than two attributes the answer is
		// false.
		Boolean isComplexType = selectComplexTypeCache.get(clazz.getName());
		if (isComplexType == null) {
			int sz = attrInfo.size();
			if(sz > 1){
				for (int anI = 0; anI < sz - 1; anI++) {
					AttributeInfo info = attrInfo.get(anI);
					if (!info.isSimpleType() && !info.isSimpleXmlType()) {
						isComplexType = true;
						break;
					}
				}
			}
			selectComplexTypeCache.put(clazz.getName(), isComplexType);
		}
		return isComplexType == null ? false : isComplexType.booleanValue();
	}

	/**
	 * This method checks whether the object is of Simple XMLDataType or not
	 * 
	 * @param attrInfo
	 *            the AttributeInfo list
	 * @param clazz
	 *            the Class instance
	 * @return boolean value which represents whether the object is of Simple
	 *         XMLtype or not
	 */
	@SuppressWarnings("rawtypes")
	private boolean isSelectSimpleXmlType(List<AttributeInfo> attrInfo, Class clazz) {

		Boolean isSelectSimpleXMLType = selectSimpleXmlTypeCache.get(clazz.getName());
		if (isSelectSimpleXMLType == null) {
			// This starts as true, so a type with zero or one attribute counts as simple XML. The
			// last attribute is never examined.
			isSelectSimpleXMLType = true;
			int sz = attrInfo.size();
			if(sz > 1){
				for (int anI = 0; anI < sz - 1; anI++) {
					AttributeInfo info = attrInfo.get(anI);
					if (!info.isSimpleXmlType()) {
						isSelectSimpleXMLType = false;
						break;
					}
				}
			}
			selectSimpleXmlTypeCache.put(clazz.getName(), isSelectSimpleXMLType);
		}
		return isSelectSimpleXMLType == null ? false : isSelectSimpleXMLType.booleanValue();
	}

	/**
	 * This method is used to parse and add the objects to the ObjecIdGenerator,
	 * ObjectIdGenerator represents the ENTITY names in IX file
	 * 
	 * @param object
	 *            the Object instance which holds the rootClass object
	 * @param parseObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 */
	@Override
	public String printEntities(Object object, Collection<Object> parseObjects, ObjectIdGenerator generator)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The object is added to parseObjects only while the generator reports no id for it, so
		// repeated references do not queue it again.
		if (!generator.isIdExists(object)) {
			parseObjects.add(object);
		}
		return generator.getId(object);
	}

	/**
	 * This method is used to convert the Object which has simple XML type to it IX
	 * file format
	 * 
	 * @param object
	 *            the Object instance
	 * @param clazz
	 *            the Class instance
	 * @param parsedObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @param rootType
	 *            the Class instance of the parsing root
	 * @return String value represents the Object which has simple XML type in IX file
	 *         format
	 */
	@SuppressWarnings("rawtypes")
	private String printSelectSimpleXmlType(Object object, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator,
			Class rootType) throws WTException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("Select simple type parsing object=" + object);
		}
		StringBuilder sb = new StringBuilder(100);
		List<Method> methodList = ClassUtilities.getGetterMethods(clazz);
		List<Object> attrList = new ArrayList<Object>();
		for (Method mthd : methodList) {
			Object obj = mthd.invoke(object, new Object[0]);
			if (obj != null) {
				attrList.add(obj);
			}
		}
		attrList.remove(clazz);
		int size = attrList.size();
		if (size > 1) {
			sb.append(printComplexEntities(attrList, parsedObjects, generator));

		} else if (attrList.size() > 0) {
			for (Object obj : attrList) {
				// A root-type value returns its reference at once. Other values are written as
				// TAGNAME(value).
				if (rootType.isInstance(obj)) {
					sb.append(printEntities(obj, parsedObjects, generator));
					// should be only one as it is
					// selectsimplexmltype, so return here
					return sb.toString();
				} else {

					Class cls = obj.getClass();
					sb.append(ClassUtilities.getXmlTagName(cls).toUpperCase());
					sb.append("(");
					sb.append(printObject(obj, cls, parsedObjects, generator, rootType));
					sb.append(")");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * This method is used to convert the List of Objects to its Complex entity
	 * representation in IX file
	 * 
	 * @param objectList
	 *            the List of Objects
	 * @param parsedObjects
	 *            the Collection instance
	 * @param generator
	 *            the ObjectIdGenerator instance
	 * @return The Complex entity Representation of the objects in IX file
	 *         format
	 */
	@Override
	public String printComplexEntities(List<Object> objectList, Collection<Object> parsedObjects, ObjectIdGenerator generator) {
		// A new ComplexEntity is created on every call, so two calls with equal lists give two
		// entities with separate ids.
		ComplexEntity entity = new ComplexEntity();
		entity.addObjects(objectList);
		parsedObjects.add(entity);
		return generator.getId(entity);
	}

	// parse methods

	/**
	 * This method is used to parse and return the IX Object value
	 * 
	 * @param par1:
	 *            Key of the IX Object wrapped by NumberedObject
	 * @param par2:
	 *            Class instance name
	 * @param par3:
	 *            IX Object represented in String format
	 * @param par4:
	 *            RootClass instance of the parsing
	 * @param isRoot:
	 *            Boolean value which indicates the parsing IX Object is rootClass
	 *            type or not
	 * @return the parsed object
	 */
	@Override
	public Object parseObject(String par1, String par2, String par3, Class par4, boolean isRoot) throws WTException,
			InstantiationException, IllegalAccessException, SecurityException, NoSuchFieldException, IllegalArgumentException,
			InvocationTargetException, ClassNotFoundException {

		Map<Object, Object> resolveObjMap = new HashMap<Object, Object>();

		String key = par1;
		String className = par2;
		String values = par3;
		if (logger.isDebugEnabled())
			logger.debug("parseObject key=" + key + " values=" + values);

		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);

		String par3Split[] = splitValues(values);

		if (isRoot) {
			// Keys of root entities whose class is in the cache's root class list are recorded
			// there.
			boolean rootObjectListcheck = part21Cache.verifyInRootClassesList(className);
			if (rootObjectListcheck) {
				part21Cache.addKeyToRootObjectList(key);
			}
		}

		// The class map is looked up by lower-cased name, whatever case the file uses for the
		// entity name.
		className = className.toLowerCase();
		Class<?> clz = (Class<?>) part21Cache.getClassMap().get(className);
		Object parsedObject = createNewInstance(clz);
		// The new instance is registered under its key before any attribute is set. A lookup of
		// this key while its own attributes are converted therefore returns this same instance.
		part21Cache.putNumberObjectMap(key, parsedObject, clz, isRoot);
		if (logger.isDebugEnabled()) {
			logger.debug("Object of the class stored in the map " + parsedObject);
		}
		List<AttributeInfo> propOrder = Part21Util.getAttributeInfo(clz, par4);
		// Parse the getters and setters of the class the use the get and set
		// methods.
		List<Method> methodList = new ArrayList<Method>();
		List<String> methodNameList = new ArrayList<String>();

		List<Class<?>> interfaceList = ClassUtilities.getClassHierarchy(clz, par4, true);

		for (Class<?> intc : interfaceList) {

			// methodList and methodNameList are filled in step, so an index found among the names
			// selects the matching Method. indexOf returns the first match, so the hierarchy order
			// decides between methods of the same name.
			methodList.addAll(ClassUtilities.getClassMethods(intc));
			methodNameList.addAll(ClassUtilities.getClassMethodNames(intc));
		}

		int ArgLength = 0;
		for (AttributeInfo info : propOrder) {
			String property = info.getAttribute();
			String setterName = ClassUtilities.getSetter(property);
			int index = methodNameList.indexOf(setterName);

			if (index >= 0) {
				Method method = methodList.get(index);
				Class<?> parameterType = method.getParameterTypes()[0];
				if (parameterType.isPrimitive()) {
					parameterType = (Class<?>) Part21Util.convertPrimitiveToWrapper(parameterType);
				}
				// par3Split holds one token per attribute, in propOrder order. The values must
				// supply a token for every attribute reached here.
				String valString = par3Split[ArgLength];

				// "$" marks an unset value and '' an empty one. Either leaves the setter uncalled,
				// so the property keeps the value the constructor gave it.
				if (!valString.equalsIgnoreCase("$") && !valString.equalsIgnoreCase("''")) {
					if ((valString.trim().length()) > 0) {
						Object ob = getConvertedValue(parameterType, valString, clz, method, isRoot);
						// A null result, or a bare Object, means the value could not be converted
						// yet, for example a list holding a reference not registered so far. Such
						// values are queued instead of set.
						if (ob != null && !(ob.getClass()).equals(Object.class)) {
							Class<?> obClz = ob.getClass();

							// If neither class is assignable to the other, a fresh parameterType
							// instance is created and setRefObject places the value in it. That
							// holder is then passed to the setter.
							try {
								parameterType.asSubclass(obClz);
							} catch (ClassCastException c) {

								try {
									obClz.asSubclass(parameterType);
								} catch (ClassCastException e) {
									// Create Object
									Object reference = createNewInstance(parameterType);
									ob = setRefObject(reference, ob);
								}
							}
							method.invoke(parsedObject, ob);
						} else {
							// Entries have the form key||methodName||raw value. resolveList splits
							// them at the first and last "||" once all entities are registered.
							String str = key + "||" + method.getName() + "||" + valString;
							if (logger.isDebugEnabled())
								logger.debug("UnresolvedObjectList  Value --> " + str);
							part21Cache.putUnresolvedObjectList(str);
						}
					}
				}
			} else {
				index = methodNameList.indexOf(ClassUtilities.getGetter(property));
				if (index >= 0) {
					Method method = methodList.get(index);
					Class<?> returnType = method.getReturnType();
					// Only getters returning exactly List are filled, by adding to the list the
					// getter returns. Other getter-only attributes are ignored but still consume
					// their token.
					if (returnType.equals(List.class)) {
						List<Object> listObject = (List<Object>) method.invoke(parsedObject);
						String valString = par3Split[ArgLength];
						if (valString.startsWith("(") && valString.endsWith(")"))
							valString = valString.substring("(".length(), valString.length() - ")".length());
						if (!valString.equals("") && (valString.trim().length()) > 0) {
							Object ob = getConvertedValue(returnType, valString, clz, method, isRoot);
							if (ob != null && !(ob.getClass()).equals(Object.class)) {
								listObject.addAll((List<?>) ob);
							} else {
								String str = key + "||" + method.getName() + "||" + valString;
								if (logger.isDebugEnabled())
									logger.debug("UnresolvedObjectList  Value --> " + str);
								part21Cache.putUnresolvedObjectList(str);
							}
						}
					}

				}

			}

			// This advances for every attribute, including those with no setter or List getter, so
			// token positions stay aligned with the attribute order.
			ArgLength++;
		}
		methodList.clear();
		methodNameList.clear();
		interfaceList.clear();
		Object ob = resolveObjMap.get(parsedObject);
		if (ob != null) {
			if (logger.isDebugEnabled())
				logger.debug("NumberObjectMap  key --> " + key + "   Object  --> " + parsedObject);
			part21Cache.putNumberObjectMap(key, parsedObject, clz, isRoot);
			parsedObject = setRefObject(ob, parsedObject);
			resolveObjMap.clear();
		}
		if (logger.isDebugEnabled())
			logger.debug("parseObject ob=" + parsedObject);
		return parsedObject;
	}

	/**
	 * This method is used to set the object into another object's method to
	 * indicate the reference of the object to other object
	 * 
	 * @param parsedObject:
	 *            Object Instance
	 * @param ob:
	 *            Object instance
	 * @return The reference object
	 */
	private Object setRefObject(Object parsedObject, Object ob) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, SecurityException, NoSuchFieldException, WTException {
		// This tries, in order: a setter named after ob's simple class name, any setter whose
		// parameter class is exactly ob's class, and the List getter of the first propOrder
		// property that has one. If none applies, ob is not stored and only a debug line is
		// logged. The return value is always parsedObject.
		boolean methodFound = false;

		if (logger.isDebugEnabled())
			logger.debug("setRefObject  Reference Object --> " + parsedObject + "   Referring Object  --> " + ob);

		Class<? extends Object> paramClass = ob.getClass();
		String paramStrng = paramClass.getSimpleName();
		String methodName = ClassUtilities.getSetter(paramStrng);
		Class<?> clazz = parsedObject.getClass();
		Method method = ClassUtilities.getMethod(clazz, methodName);
		if (method != null) {
			method.invoke(parsedObject, ob);
			methodFound = true;
		}
		if (!methodFound) {
			// search for setter taking referred object class as argument
			List<Method> classMethods = ClassUtilities.getClassMethods(clazz);
			for (Method m : classMethods) {
				// The parameter class must match exactly, so a setter taking a superclass of ob's
				// class is not chosen here.
				if (ClassUtilities.isSetterMethod(m) && m.getParameterTypes()[0].equals(paramClass)) {
					m.invoke(parsedObject, ob);
					methodFound = true;
					break;
				}
			}
		}
		if (!methodFound) {
			// search for get method and then if it is list do add
			String[] propOrder = ClassUtilities.getPropOrder(clazz);
			for (String prop : propOrder) {
				Method ending = ClassUtilities.getMethod(clazz, ClassUtilities.getGetter(prop));
				if (ending != null) {
					if (ending.getReturnType().equals(List.class)) {
						List toAdd = (List) ending.invoke(parsedObject);
						toAdd.add(ob);
						methodFound = true;
						break;
					}
				}
			}
		}
		if (!methodFound && logger.isDebugEnabled()) {
			logger.debug("Method not found to set " + ob + " in " + parsedObject);
		}

		return parsedObject;
	}

	/**
	 * This method is used to return the converted value of the object
	 * represented in IX file format
	 * 
	 * @param parameterType:
	 *            Class instance of the str object
	 * @param str:
	 *            String value which represents the Object method in IX file
	 * @param clz:
	 *            Class instance
	 * @param method:
	 *            Method instance
	 * @param isRoot:
	 *            Boolean value which indicates the parsing IX Object is rootClass
	 *            type or not
	 * @return the converted value
	 */

	private Object getConvertedValue(Class<?> parameterType, String str, Class<?> clz, Method method, boolean isRoot)
			throws InstantiationException, IllegalAccessException, SecurityException, NoSuchFieldException, ClassNotFoundException,
			WTException, IllegalArgumentException, InvocationTargetException {
		if (str == null || (str.trim().length()) == 0) {
			return null;
		}
		if (logger.isDebugEnabled())
			logger.debug("getConvertedValue  parameterType --> " + parameterType + "   str  --> " + str + "  method -->  " + method);
		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);
		if (parameterType.equals(STRING_CLASS) || parameterType.equals(CHAR_CLASS)) {
			return parseString(str);
		} else if (parameterType.equals(INTEGER_CLASS)) {
			return parseInt(str);
		} else if (parameterType.equals(DOUBLE_CLASS)) {
			return parseDouble(str);
		} else if (parameterType.equals(FLOAT_CLASS)) {
			return parseFloat(str);
		} else if (parameterType.equals(BOOLEAN_CLASS)) {
			return parseBoolean(str);
		} else if (parameterType.equals(LONG_CLASS)) {
			return parseLong(str);
		} else if (parameterType.equals(BigDecimal.class)) {
			return parseDecimal(str);
		}

		else if (parameterType.equals(List.class)) {
			// The method must declare a parameterized return type such as List<X>; X becomes the
			// element type.
			ParameterizedType pt = (ParameterizedType) method.getGenericReturnType();
			Class<?> ptclz = (Class<?>) pt.getActualTypeArguments()[0];

			int ot = ptclz.getModifiers();
			// Abstract or interface element types cannot be instantiated by createInternalObject,
			// so such lists are left to later resolution.
			if (Modifier.isAbstract(ot) || (Modifier.isInterface(ot))) {
				return null;
			}
			String splitLst[] = ATTR_SEPARATOR_PATTERN.split(str);
			int len = splitLst.length;
			Object ob = null;
			List<Object> lst = new ArrayList<Object>();
			for (int i = 0; i < len; i++) {
				String objectString = splitLst[i].trim();
				if (objectString.startsWith("#")) {
					objectString = objectString.substring("#".length());
					// One missing reference makes the whole list null. The caller then queues the
					// value for resolveList instead of setting a partial list.
					ob = part21Cache.getValueFromNumberObjectMap(objectString, isRoot);
					if (ob == null) {
						return null;
					}
				} else {
					ob = createInternalObject(ptclz, objectString, isRoot);
				}
				lst.add(ob);
			}
			return lst;
		} else if (parameterType.isEnum()) {
			return parseEnum(str, parameterType);
		} else if (parameterType.equals(JAXBElement.class)) {
			// JAXBElement parameters are built by createJAXBElementObject, not here.
			return null;
		} else if (!parameterType.isInterface()) {
			Object ob = null;
			// Only the text up to the first ')' is kept. For example, "(#5)" becomes "#5", and key
			// "5" is looked up.
			if (str.startsWith("(")) {
				int bracePos = str.indexOf(")");
				str = str.substring("(".length(), bracePos);
			}
			if (str.startsWith("#")) {
				// Several references cannot fill a single-valued parameter here. Returning null
				// queues the value, and resolveList builds the object from all the references.
				if (str.contains(",")) {
					return null;
				}
				String objectString = str.substring("#".length());

				ob = part21Cache.getValueFromNumberObjectMap(objectString, isRoot);

			} else {
				// Create a object and return it
				ob = createInternalObject(parameterType, str, isRoot);
			}

			return ob;
		} else {
			return null;
		}

	}

	/**
	 * This method is used to parse the value to the Enum Type
	 * 
	 * @param value
	 *            the String value
	 * @param clazz
	 *            the Class instance
	 * @return Enum value
	 */
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	private Enum parseEnum(String value, Class<?> clazz) {

		String parsedString = value.trim();
		if (parsedString.startsWith(".") && parsedString.endsWith("."))
			parsedString = parsedString.substring(".".length(), parsedString.length() - ".".length());
		String enumValue = null;
		Object[] enums = clazz.getEnumConstants();
		for (Object enm : enums) {
			if (parsedString.equalsIgnoreCase(enm.toString())) {
				enumValue = enm.toString();
				break;
			}
		}
		// If no constant matched, enumValue is null and Enum.valueOf throws.
		return Enum.valueOf((Class) clazz, enumValue);
	}

	/**
	 * This method is used to split the value into String tokens based on comma
	 * 
	 * @param anOperation
	 *            the String value
	 * @return array of String tokens
	 */
	private String[] splitValues(String anOperation) {
		if (logger.isDebugEnabled()) {
			logger.debug("splitValues  operation --> " + anOperation);
		}
		// Only the text between the first '(' and the last ')' is split. A value with no
		// parentheses is split as it stands.
		String newOperation = anOperation;
		if (anOperation.contains("(") && anOperation.contains(")")) {
			newOperation = anOperation.substring(anOperation.indexOf("(") + "(".length(), anOperation.lastIndexOf(")"));
		}
		String tokens1[] = SPLITTER_REGEX_PATTERN.split(newOperation);

		int len = tokens1.length;
		List<String> stringLst = new ArrayList<String>();
		String specialStrng = "";
		Object ob = null;
		boolean areIXWithinToken = false;
		for (int i = 0; i < len; i++) {
			String trimStrng = tokens1[i].trim();
			// A token that opens a parenthesis without closing it starts a group. Following tokens
			// are rejoined with commas until a token ending in ')'. If the pattern splits at
			// commas, 'a',(#1,#2,#3),$ gives three tokens: 'a', (#1,#2,#3) and $. Groups do not
			// nest: the first token ending in ')' closes the group.
			if ((trimStrng.startsWith("(")) && ((!trimStrng.endsWith(")")) && trimStrng.length() > 2)) {
				areIXWithinToken = true;
				specialStrng = "";
			}
			if (areIXWithinToken) {
				if (!specialStrng.equals("")) {
					specialStrng = specialStrng.concat(",");
				}
				specialStrng = specialStrng.concat(trimStrng);
			} else {

				stringLst.add(trimStrng);
			}

			if (trimStrng.endsWith(")") && areIXWithinToken) {
				areIXWithinToken = false;
				stringLst.add(specialStrng);
				specialStrng = null;
			}
		}
		tokens1 = stringLst.toArray(new String[stringLst.size()]);
		if (logger.isDebugEnabled()) {
			logger.debug("splitValues  stringArray --> " + Arrays.toString(tokens1));
		}
		return tokens1;
	}

	/**
	 * This method is used to create the Internal Objects for a Collection of
	 * Objects or Objects which are not referenced and used for Object creation
	 * 
	 * @param clazz
	 *            the Class instance
	 * @param values
	 *            the String which has the Internal object represented in IX file
	 * @param isRoot
	 *            the boolean value which indicates the parsing IX Object is
	 *            rootClass type or not
	 * @return the created object
	 */
	private Object createInternalObject(Class<?> clazz, String values, boolean isRoot) throws WTException, InstantiationException,
			IllegalAccessException, SecurityException, NoSuchFieldException, IllegalArgumentException, InvocationTargetException,
			ClassNotFoundException {
		String haveWrapper = null;
		String wrapperValues = null;
		Class<?> wrapperClass = null;
		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);
		Object returnObject = null;

		boolean useWrapper = false;
		returnObject = createNewInstance(clazz);
		if (logger.isDebugEnabled())
			logger.debug("createInternalObject  clazz --> " + clazz + "   values  --> " + values);
		if (values.contains("(")) {
			int a = values.indexOf("(");
			int b = values.lastIndexOf(")");
			// Only text with a name before '(' is treated as a wrapper, as in TAG(...). A value
			// starting with '(' is read positionally.
			if (a > 0) {
				haveWrapper = values.substring(0, a);
				wrapperValues = values.substring(a + "(".length(), b);
			}
		}
		if (haveWrapper != null && wrapperValues != null) {
			haveWrapper = haveWrapper.toLowerCase();
			wrapperClass = (Class<?>) part21Cache.getClassMap().get(haveWrapper);
			// If the tag is not in the class map, the class named from the tag plus "_Wrapper" is
			// loaded from clazz's package. Class.forName throws ClassNotFoundException when no
			// such class exists.
			if (wrapperClass == null) {
				// Fall back to the wrapper class in the same package
				String classPackage = (clazz.getName()).substring(0, (clazz.getName()).lastIndexOf(".") + ".".length());
				String className = classPackage
						+ (JAXBUtil.xmlTagNameToClassName(haveWrapper + "_" + "Wrapper"));
				wrapperClass = Class.forName(className);
			}
			if (!clazz.equals(wrapperClass))
				useWrapper = true;
		}

		if (useWrapper) {
			Object wrapperObject = createInternalObject(wrapperClass, wrapperValues, isRoot);
			// The setter is named after the wrapper's simple class name. If clazz has no such
			// setter, the wrapper object is not stored.
			String wrapMethodName = ClassUtilities.getSetter((wrapperClass.getName()).substring(wrapperClass.getName().lastIndexOf(".")
					+ ".".length()));
			Method wrapMethod = ClassUtilities.getMethod(clazz, wrapMethodName);

			if (wrapMethod != null) {
				wrapMethod.invoke(returnObject, wrapperObject);
			}
		} else { // Use the property order to identify
			int valLength = 0;
			boolean customSetter = false;
			String[] tokens = splitValues(values);
			String[] propOrder = ClassUtilities.getPropOrder(clazz);

			/* Identify if a setter is needed for each value or not */
			if (propOrder.length == 1 ) {
				if (tokens.length > 1) {
					customSetter = true;
				}
			}
			List<Method> classMethods = ClassUtilities.getClassMethods(clazz);
			List<String> classMethodNames = ClassUtilities.getClassMethodNames(clazz);
			for (String property : propOrder) {
				int indx = classMethodNames.indexOf(ClassUtilities.getSetter(property));
				if (indx >= 0) { // Usual set
					Method method = classMethods.get(indx);
					Class<?>[] parameterTypes = method.getParameterTypes();
					String str = "''";
					// Properties beyond the last token see '' and are left unset.
					try {
						str = tokens[valLength];
					} catch (ArrayIndexOutOfBoundsException e) {

					}

					// A token is left unset when it contains '$' anywhere or is exactly ''.
					if (!str.contains("$") && !str.equals("''")) {
						if (parameterTypes[0].isPrimitive()) {
							parameterTypes[0] = (Class<?>) Part21Util.convertPrimitiveToWrapper(parameterTypes[0]);
						}
						Object ob = null;
						if (parameterTypes[0].equals(JAXBElement.class)) {
							ob = createJAXBElementObject(method, clazz, str, isRoot);
						} else {
							ob = getConvertedValue(parameterTypes[0], str, clazz, method, isRoot);
						}
						method.invoke(returnObject, ob);
					}
				} else {
					int getterIndx = classMethodNames.indexOf(ClassUtilities.getGetter(property));
					if (getterIndx >= 0) {
						Method method = classMethods.get(getterIndx);
						Class<?> returnType = method.getReturnType();
						Object ob = null;
						if (returnType.equals(List.class)) {
							List<Object> listObject = (List<Object>) method.invoke(returnObject);
							String str;
							if (customSetter) {
								// getConverted value if custom
								str = values;
							} else {
								str = tokens[valLength];
							}
							if (str.startsWith("(") && str.endsWith(")"))
								str = str.substring("(".length(), str.length() - ")".length());
							if (!str.contains("$") && !str.equals("")) {
								ob = getConvertedValue(returnType, str, clazz, method, isRoot);
								if (ob != null) {
									listObject.addAll((List<?>) ob);
								} else {
									returnObject = ob;
								}
							}
						}

					}

				}

				valLength++;
			}
			classMethods.clear();
			classMethodNames.clear();
		}

		if (logger.isDebugEnabled())
			logger.debug("createInternalObject  returnObject --> " + returnObject);

		// setRef was already called in createNewInstance; it is called again here after the
		// properties are filled.
		Method setReferenceMethod = ClassUtilities.getMethod(clazz, SET_REF);
		if (setReferenceMethod != null) {
			setReferenceMethod.invoke(returnObject, returnObject);
		}

		return returnObject;
	}

	/**
	 * This method is used to create the JAXBElement objects based on the Method
	 * parameter
	 * 
	 * @param method
	 *            the Method which has the JAXBElement as parameter
	 * @param clazz
	 *            the Class instance
	 * @param str
	 *            the String value which holds the JAXBElement Object in IX file format
	 * @param isRoot
	 *            the boolean value which indicates the parsing IX Object is
	 *            rootClass type or not
	 * @return the created JAXBElement
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object createJAXBElementObject(Method method, Class clazz, String str, boolean isRoot) throws SecurityException,
			IllegalArgumentException, InstantiationException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException,
			WTException, InvocationTargetException {
		// The element type comes from the setter's generic parameter, JAXBElement<X>.
		ParameterizedType pt = (ParameterizedType) method.getGenericParameterTypes()[0];
		Class<?> ptclz = (Class<?>) pt.getActualTypeArguments()[0];
		Object parameterVal = getConvertedValue(ptclz, str, clazz, method, isRoot);
		// If conversion gives nothing, the value is built as an internal object of the element
		// type.
		if (parameterVal == null) {
			parameterVal = createInternalObject(ptclz, str, isRoot);
		}

		// get Qname from JAXBElement from the parsemethod name
		String methodName = method.getName();
		// The field is found by comparing the setter name without "set" to the declared field
		// names, ignoring case. Its XML element name becomes the QName.
		String fieldName = methodName.substring(methodName.indexOf("set") + "set".length(), methodName.length()).toLowerCase();
		Field[] fields = clazz.getDeclaredFields();
		Field field = null;
		for (Field fi : fields) {
			if (fi.getName().equalsIgnoreCase(fieldName)) {
				field = fi;
				break;
			}

		}
		String fieldLiteralAnnotation = ClassUtilities.getFieldNameFromXMLElement(field);

		QName qname = new QName(fieldLiteralAnnotation);
		JAXBElement jaxbElement = new JAXBElement(qname, ptclz, parameterVal);
		return jaxbElement;
	}

	// Prints whole BigDecimal values without a fractional part
	private static class BigDecimalWrapper {

		private BigDecimal value;

		BigDecimalWrapper(BigDecimal pValue) {
			this.value = pValue;
		}

		@Override
		public String toString() {
			if(value == null) {
				return null;
			}

			// A whole value prints as an int and anything else through doubleValue. For example,
			// 7.00 gives "7" and 12.50 gives "12.5".
			String s = "" + value.doubleValue();
			if (s.endsWith(".0"))
				return "" + value.intValue();
			else
				return "" + value.doubleValue();
		}
	}

	/**
	 * This method is used to create the Parameter object which will be created by
	 * accumulating the String tokens as argument
	 * 
	 * @param paramClass
	 *            the Class instance
	 * @param str
	 *            the String token arguments
	 * @param isRoot
	 *            the boolean value which indicates the parsing IX Object is
	 *            rootClass type or not
	 * @return the created object
	 */
	private Object createParameterTypeObject(Class<?> paramClass, String str[], boolean isRoot) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, WTException {
		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);
		Object newInstance = createNewInstance(paramClass);
		String[] propOrder = ClassUtilities.getPropOrder(paramClass);
		// Only a class with exactly one property, exposed through a List getter, is filled; any
		// other class is returned empty. That getter must exist.
		if (propOrder.length == 1) {
			List<Method> classMethods = ClassUtilities.getClassMethods(paramClass);
			List<String> classMethodNames = ClassUtilities.getClassMethodNames(paramClass);
			int indx = classMethodNames.indexOf(ClassUtilities.getGetter(propOrder[0]));
			Method method = classMethods.get(indx);
			Class<?> returnType = method.getReturnType();
			if (returnType.equals(List.class)) {
				ParameterizedType pt = (ParameterizedType) method.getGenericReturnType();
				Class<?> ptclz = (Class<?>) pt.getActualTypeArguments()[0];
				List<Object> listObject = (List<Object>) method.invoke(newInstance);
				int strLen = str.length;
				for (int i = 0; i < strLen; i++) {
					// Tokens that are not "#" references are ignored. Referenced objects whose
					// class is not a subclass of the list's element type are skipped.
					if (str[i].startsWith("#")) {
						String objectString = str[i].substring("#".length());

						Object referredObject = part21Cache.getValueFromNumberObjectMap(objectString, isRoot);
						try {
							referredObject.getClass().asSubclass(ptclz);
							listObject.add(referredObject);
						} catch (ClassCastException e) {
							continue;
						}
					}
				}
			}

		}
		return newInstance;
	}

	/**
	 * This method is used to create the Complex objects for the unresolved object list
	 * 
	 * @param key
	 *            the String value which represents the Complex object
	 * @param isRoot
	 *            the boolean value which indicates the parsing IX Object is
	 *            rootClass type or not
	 */
	private void createComplexObjects(String key, boolean isRoot) throws SecurityException, IllegalArgumentException, WTException,
			InstantiationException, IllegalAccessException, NoSuchFieldException, InvocationTargetException, ClassNotFoundException {
		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);
		if (key.startsWith("#"))
			key = key.substring("#".length());
		String complexObjectString = part21Cache.getValueFromUnresolvedComplexEntityMap(key);
		// The stored text has the form (A(...) B(...)); and the outer "(" and ");" are removed
		// before the rest is cut after each ") ". For example, "(NAME(#3) VALUE(1.0));" yields
		// "NAME(#3)" and "VALUE(1.0)".
		if (complexObjectString.startsWith("(") && complexObjectString.endsWith(");"))
			complexObjectString = complexObjectString.substring("(".length(), complexObjectString.length() - ");".length());
		List<String> complexObjectList = new ArrayList<String>();
		while (complexObjectString.length() > 0) {
			int token = complexObjectString.indexOf(") ");
			if (token > -1) {
				complexObjectList.add((complexObjectString.substring(0, token + 1)).trim());
				complexObjectString = (complexObjectString.substring(token + 1, complexObjectString.length())).trim();
			} else {
				complexObjectList.add(complexObjectString.trim());
				complexObjectString = "";
			}
		}
		Object parsedObject = part21Cache.getValueFromNumberObjectMap(key, isRoot);
		if (parsedObject != null) {
			Class<?> parsedObjectClass = parsedObject.getClass();
			List<Method> classMethods = ClassUtilities.getClassMethods(parsedObjectClass);
			List<String> classMethodNames = ClassUtilities.getClassMethodNames(parsedObjectClass);
			for (String complexString : complexObjectList) {
				Class<?> clz = null;
				Object complexObject = null;
				if (complexString.contains("(")) {
					int a = complexString.indexOf("(");
					int b = complexString.lastIndexOf(")");
					if (a > 0) {
						String haveWrapper = (complexString.substring(0, a)).toLowerCase();
						String wrapperValues = complexString.substring(a + "(".length(), b);
						clz = (Class<?>) part21Cache.getClassMap().get(haveWrapper);
						complexObject = createInternalObject(clz, wrapperValues, isRoot);
						// Each part is set through the setter named after its tag. Without such a
						// setter, it is added to the List returned by the getter of that name.
						String methodName = ClassUtilities.getSetter((JAXBUtil.xmlTagNameToClassName(haveWrapper)));
						int index = classMethodNames.indexOf(methodName);
						if (index >= 0) {
							Method method = classMethods.get(index);
							method.invoke(parsedObject, complexObject);
						} else {
							String getterName = ClassUtilities.getGetter(JAXBUtil.xmlTagNameToClassName(haveWrapper));
							Method getterMethod = classMethods.get(classMethodNames.indexOf(getterName));
							Class<?> returnType = getterMethod.getReturnType();
							if (returnType.equals(List.class)) {
								List<Object> listObject = (List<Object>) getterMethod.invoke(parsedObject);
								listObject.add(complexObject);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * This method is used to represent the Unresolved list. The unresolved Object
	 * is not candidate for Object creation. The FormaNumber entities have to be
	 * parsed and added as a Object to the class
	 * 
	 * @param isRoot
	 *            the boolean value which indicates the parsing IX Object is
	 *            rootClass type or not
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void resolveList(boolean isRoot) throws SecurityException, IllegalArgumentException, WTException, InstantiationException,
			IllegalAccessException, NoSuchFieldException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException {
		Part21ParserCache part21Cache = Part21ParserCacheHandler.getCacheInstance(context);

		Iterator<?> itr = part21Cache.returnIteratorForUnresolvedObjectList();
		Object ob = null;

		while (itr.hasNext()) {
			String pair = (String) itr.next();
			if (logger.isDebugEnabled())
				logger.debug("pair  --> " + pair);
			// For example, "12||setOwner||#7" gives refNumber "12", methodName "setOwner" and
			// arguments "#7", from which key "7" is looked up. The value part must not contain
			// "||".
			String refNumber = pair.substring(0, pair.indexOf("||"));
			String methodName = pair.substring(pair.indexOf("||") + "||".length(), pair.lastIndexOf("||"));
			String arguments = pair.substring(pair.lastIndexOf("||") + "||".length(), pair.length());
			Object parsedObject = part21Cache.getValueFromNumberObjectMap(refNumber, isRoot);
			Class<?> parsedClass = parsedObject.getClass();
			Method method = ClassUtilities.getMethod(parsedClass, methodName);
			Class<?> paramClass = method.getParameterTypes()[0];

			if (ClassUtilities.isSetterMethod(methodName)) {
				if (arguments.contains("(") && arguments.contains(")")) {
					arguments = arguments.substring(arguments.indexOf("(") + "(".length(), arguments.lastIndexOf(")"));
				}
				// A comma means several references. They become a List for a List parameter;
				// otherwise they fill a new parameter object through createParameterTypeObject.
				if (arguments.contains(",")) {
					String splitArgs[] = ATTR_SEPARATOR_PATTERN.split(arguments);
					if (paramClass.equals(List.class)) {
						List<Object> newList = new ArrayList<Object>();

						for (String temp : splitArgs) {
							ob = part21Cache.getValueFromNumberObjectMap((temp.trim()).substring("#".length()), isRoot);
							newList.add(ob);
						}
						ob = newList;

					} else {
						ob = createParameterTypeObject(paramClass, splitArgs, isRoot);
					}
				} else {
					if (paramClass.equals(JAXBElement.class)) {
						ob = createJAXBElementObject(method, parsedClass, arguments, isRoot);
					} else {
						String strng = arguments.substring("#".length());

						ob = part21Cache.getValueFromNumberObjectMap(strng, isRoot);

						// A reference to a complex entity that has no object yet first gets an
						// empty instance registered under its number. Lookups of that number while
						// createComplexObjects fills it then return the same instance.
						if (ob == null && part21Cache.getValueFromUnresolvedComplexEntityMap(strng) != null) {
							ob = createNewInstance(paramClass);
							part21Cache.putNumberObjectMap(strng, ob, paramClass, isRoot);
							createComplexObjects(arguments, isRoot);
						}
					}
				}
				if (ob != null) {
					Class<?> obClass = ob.getClass();
					// This follows the same holder rule as parseObject: when neither class is
					// assignable to the other, the value is wrapped in a new paramClass instance
					// through setRefObject.
					if (!(paramClass.equals(obClass))) {
						try {
							paramClass.asSubclass(obClass);
						} catch (ClassCastException c) {

							try {
								obClass.asSubclass(paramClass);
							} catch (ClassCastException e) {
								// Create Object
								Object referredObject = createNewInstance(paramClass);
								ob = setRefObject(referredObject, ob);
							}
						}
					}

					method.invoke(parsedObject, ob);
				}
			} else if (ClassUtilities.isGetterMethod(methodName)) {
				if (method.getReturnType().equals(List.class)) {
					List<Object> pList = (List<Object>) method.invoke(parsedObject);
					if (arguments.contains(",")) {
						String splitArgs[] = ATTR_SEPARATOR_PATTERN.split(arguments);
						for (String temp : splitArgs) {
							ob = part21Cache.getValueFromNumberObjectMap((temp.trim()).substring("#".length()), isRoot);
							pList.add(ob);
						}

					} else {
						String strng = arguments.substring("#".length());
						pList.add(part21Cache.getValueFromNumberObjectMap(strng, isRoot));
					}
				}
			}
		}
	}

	/**
	 * Creates a new instance of the class and passes it to its own setRef
	 * method when the class has one
	 * @param clazz the class to instantiate
	 */
	private static Object createNewInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// The class needs an accessible no-argument constructor. A class with a setRef method
		// receives the instance itself right after construction.
		Object instance = clazz.newInstance();
		Method setRef = ClassUtilities.getMethod(instance.getClass(), SET_REF);
		if (setRef != null) {
			setRef.invoke(instance, instance);
		}
		return instance;
	}

	/**
	 * sets the context
	 */
	@Override
	public void setContext(Object par1) {
		// Every parse method looks up the parser cache with this context, so it is set before
		// parsing.
		context = par1;
	}
}
