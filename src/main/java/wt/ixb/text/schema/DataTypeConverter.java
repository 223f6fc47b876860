package wt.ixb.text.schema;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import wt.ixb.part21.formatter.ObjectIdGenerator;
import wt.util.WTException;

public interface DataTypeConverter {

	public String printObject(Object obj, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator, Class rootType)
			throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			WTException, NoSuchFieldException;

	public String parseAnySimpleType(String text);

	public byte[] parseBase64Binary(String text);

	public boolean parseBoolean(String text);

	public byte parseByte(String text);

	public Calendar parseDate(String text);

	public Calendar parseDateTime(String text);

	public BigDecimal parseDecimal(String text);

	public double parseDouble(String text);

	public float parseFloat(String str);

	public byte[] parseHexBinary(String text);

	public int parseInt(String str);

	public BigInteger parseInteger(String str);

	public long parseLong(String text);

	public QName parseQName(String text, NamespaceContext qnamemap);

	public short parseShort(String text);

	public String parseString(String text);

	public Calendar parseTime(String text);

	public long parseUnsignedInt(String str);

	public int parseUnsignedShort(String str);

	public String printBase64Binary(byte[] data);

	public String printBoolean(boolean value);

	public String printByte(byte value);

	public String printDate(Calendar value);

	public String printDateTime(Calendar value);

	public String printDecimal(BigDecimal value);

	public String printDouble(double value);

	public String printFloat(float value);

	public String printHexBinary(byte[] data);

	public String printInt(int value);

	public String printInteger(BigInteger value);

	public String printLong(long value);

	public String printQName(QName arg, NamespaceContext qnamemap);

	public String printShort(short value);

	public String printString(String str);

	public String printTime(Calendar value);

	public String printUnsignedInt(long value);

	public String printUnsignedShort(int value);

	public String printJaxbElement(JAXBElement par1, Class par2, Collection<Object> par3, ObjectIdGenerator generator, Class aCls) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, WTException, NoSuchFieldException;

	public String printEnumeration(String value);

	public String printMemberClass(Class clazz, Object obj, Class aCls, Collection<Object> par3, ObjectIdGenerator generator) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException, WTException, NoSuchFieldException;

	public String printCollection(Object par1, Class par2, Collection<Object> par3, ObjectIdGenerator generator) throws IllegalArgumentException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, WTException, NoSuchFieldException;

	public String printAnySimpleType(String value);

	public String printXmlType(Object object, Class clazz, Collection<Object> parsedObjects, ObjectIdGenerator generator, Class rootType) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, WTException, NoSuchFieldException;

	public String printEntities(Object object, Collection<Object> parseObjects, ObjectIdGenerator generator) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException;

	public String printComplexEntities(List<Object> objectList, Collection<Object> parsedObjects, ObjectIdGenerator generator);

	public Object parseObject(String par1, String par2, String par3, Class par4, boolean isRoot) throws WTException, InstantiationException, IllegalAccessException, SecurityException, NoSuchFieldException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException;

	public void resolveList(boolean isRoot) throws SecurityException, IllegalArgumentException, WTException, InstantiationException, IllegalAccessException, NoSuchFieldException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException;

	public void setContext(Object par1);
}
