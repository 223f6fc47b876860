package wt.pds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.pom.DatastoreException;

public class SQLPersistenceMap implements PersistentStoreIfc, PersistentRetrieveIfc
{
	private static final int MAX_COLUMN_LENGTH = 28;
	private static final Map<String, String> CODES = Map.of("thePersistInfo", "A2", "theObjectIdentifier", "A2", "roleAObjectRef", "A5",
			"roleBObjectRef", "B5", "folderReference", "A4", "vaultReference", "A5", "siteReference", "A5", "streamData", "A5",
			"vaultCleanUpAuditRef", "D3");
	private static final int MAX_NESTING = 8;

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
	private final Map<String, String> paths = new LinkedHashMap<String, String>();
	private Set<String> read;
	private String prefix;
	private int depth;
	private boolean nulled;
	private boolean emptyKey;
	private boolean wasNull;

	public SQLPersistenceMap()
	{
	}

	public SQLPersistenceMap(ObjectMappable userData) throws SQLException, DatastoreException
	{
		userData.writeExternal(this);
	}

	public SQLPersistenceMap(Map<String, Object> row)
	{
		values.putAll(row);
	}

	public static String columnName(String attributePath)
	{
		String[] names = attributePath.split("\\.");
		String leaf = names[names.length - 1];
		StringBuilder path = new StringBuilder(leaf);
		for (int i = names.length - 2; i >= 0; i--)
		{
			String code = CODES.get(names[i]);
			if (code == null && names[i].equals("key"))
				code = leaf.equals("classname") ? "key" : "A3";
			else if (code == null && i > 0 && names[i].equals("identifier"))
				code = "A2";
			path.append((code == null) ? names[i] : code);
		}
		String name = path.toString().toLowerCase(Locale.ROOT);
		if (name.length() <= MAX_COLUMN_LENGTH)
			return name;
		String hash = Integer.toString(name.hashCode() & Integer.MAX_VALUE, Character.MAX_RADIX);
		return name.substring(0, MAX_COLUMN_LENGTH - 1 - hash.length()) + '_' + hash;
	}

	public Map<String, Object> getValues()
	{
		return values;
	}

	public Map<String, Integer> getTypes()
	{
		return types;
	}

	public String getPath(String column)
	{
		return paths.get(column);
	}

	private String column(String name)
	{
		return columnName((prefix == null) ? name : prefix + '.' + name);
	}

	private void put(String name, Object value, int sqlType)
	{
		String column = column(name);
		paths.put(column, (prefix == null) ? name : prefix + '.' + name);
		values.put(column, nulled && !(emptyKey && value instanceof Number) ? null : value);
		types.put(column, Integer.valueOf(sqlType));
	}

	private Object get(String name)
	{
		String column = column(name);
		if (read != null)
			read.add(column);
		Object value = values.get(column);
		wasNull = (value == null);
		return value;
	}

	private Number number(String name)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		return (value == null) ? Integer.valueOf(0) : (Number) value;
	}

	private static byte[] readStream(InputStream value, int length) throws DatastoreException
	{
		if (value == null)
			return null;
		byte[] bytes = new byte[length];
		try
		{
			new DataInputStream(value).readFully(bytes);
		}
		catch (IOException e)
		{
			throw new DatastoreException(e);
		}
		return bytes;
	}

	private static byte[] serialize(Object value) throws DatastoreException
	{
		if (value == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(value);
		}
		catch (IOException e)
		{
			throw new DatastoreException(e);
		}
		return bytes.toByteArray();
	}

	private Object deserialize(String name) throws DatastoreException
	{
		Object value = get(name);
		if (!(value instanceof byte[]))
			return value;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) value)))
		{
			return in.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new DatastoreException(e);
		}
	}

	public void setString(String name, String value) { put(name, value, Types.VARCHAR); }
	public void setBoolean(String name, boolean value) { put(name, Boolean.valueOf(value), Types.BIT); }
	public void setBooleanObject(String name, Boolean value) { put(name, value, Types.BIT); }
	public void setByte(String name, byte value) { put(name, Short.valueOf(value), Types.SMALLINT); }
	public void setByteObject(String name, Byte value) { put(name, (value == null) ? null : Short.valueOf(value.byteValue()), Types.SMALLINT); }
	public void setBytes(String name, byte[] value) { put(name, value, Types.BLOB); }
	public void setChar(String name, char value) { put(name, String.valueOf(value), Types.CHAR); }
	public void setCharObject(String name, Character value) { put(name, (value == null) ? null : value.toString(), Types.CHAR); }
	public void setShort(String name, short value) { put(name, Short.valueOf(value), Types.SMALLINT); }
	public void setShortObject(String name, Short value) { put(name, value, Types.SMALLINT); }
	public void setInt(String name, int value) { put(name, Integer.valueOf(value), Types.INTEGER); }
	public void setIntObject(String name, Integer value) { put(name, value, Types.INTEGER); }
	public void setLong(String name, long value) { put(name, Long.valueOf(value), Types.BIGINT); }
	public void setLongObject(String name, Long value) { put(name, value, Types.BIGINT); }
	public void setFloat(String name, float value) { put(name, Float.valueOf(value), Types.REAL); }
	public void setFloatObject(String name, Float value) { put(name, value, Types.REAL); }
	public void setDouble(String name, double value) { put(name, Double.valueOf(value), Types.DOUBLE); }
	public void setDoubleObject(String name, Double value) { put(name, value, Types.DOUBLE); }
	public void setBigDecimal(String name, BigDecimal value) { put(name, value, Types.NUMERIC); }
	public void setDate(String name, Date value) { put(name, value, Types.DATE); }
	public void setTime(String name, Time value) { put(name, value, Types.TIME); }
	public void setTimestamp(String name, Timestamp value) { put(name, value, Types.TIMESTAMP); }
	public void setStringLargeObject(String name, String value) { put(name, value, Types.CLOB); }
	public void setSQLXML(String name, String value) { put(name, value, Types.CLOB); }
	public void setObject(String name, Object value) throws DatastoreException { put(name, serialize(value), Types.BLOB); }
	public void setAsciiStream(String name, InputStream value, int length) throws DatastoreException { put(name, readStream(value, length), Types.BLOB); }
	public void setBinaryStream(String name, InputStream value, int length) throws DatastoreException { put(name, readStream(value, length), Types.BLOB); }
	public void setUnicodeStream(String name, InputStream value, int length) throws DatastoreException { put(name, readStream(value, length), Types.BLOB); }
	public void setNull(String name, int sqlType) { put(name, null, sqlType); }
	public void setSmallObject(String name, Serializable value) throws DatastoreException { put(name, serialize(value), Types.BLOB); }
	public void setInlineObject(String name, String blobName, Serializable value) throws DatastoreException { put(name, serialize(value), Types.BLOB); }

	public void writeObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException
	{
		ObjectMappable written = value;
		if (written == null)
		{
			if (depth >= MAX_NESTING || type == null || type.isInterface() || Modifier.isAbstract(type.getModifiers()))
				return;
			try
			{
				written = newInstance(type);
			}
			catch (DatastoreException e)
			{
				return;
			}
		}
		String pre = prefix;
		boolean wasNulled = nulled;
		boolean wasEmptyKey = emptyKey;
		prefix = (pre == null) ? name : pre + '.' + name;
		nulled = wasNulled || value == null;
		emptyKey = wasEmptyKey || value == null && isKey(type);
		depth++;
		try
		{
			written.writeExternal(this);
		}
		finally
		{
			depth--;
			prefix = pre;
			nulled = wasNulled;
			emptyKey = wasEmptyKey;
		}
	}

	public String getString(String name) { Object value = get(name); return (value == null) ? null : value.toString(); }
	public boolean getBoolean(String name) { Object value = get(name); return (value instanceof Number) ? ((Number) value).intValue() != 0 : Boolean.TRUE.equals(value); }
	public Boolean getBooleanObject(String name) { boolean value = getBoolean(name); return wasNull ? null : Boolean.valueOf(value); }
	public byte getByte(String name) { return number(name).byteValue(); }
	public Byte getByteObject(String name) { byte value = getByte(name); return wasNull ? null : Byte.valueOf(value); }
	public byte[] getBytes(String name) { return (byte[]) get(name); }
	public char getChar(String name) { String value = getString(name); return (value == null || value.isEmpty()) ? '\0' : value.charAt(0); }
	public Character getCharObject(String name) { char value = getChar(name); return wasNull ? null : Character.valueOf(value); }
	public short getShort(String name) { return number(name).shortValue(); }
	public Short getShortObject(String name) { short value = getShort(name); return wasNull ? null : Short.valueOf(value); }
	public int getInt(String name) { return number(name).intValue(); }
	public Integer getIntObject(String name) { int value = getInt(name); return wasNull ? null : Integer.valueOf(value); }
	public long getLong(String name) { return number(name).longValue(); }
	public Long getLongObject(String name) { long value = getLong(name); return wasNull ? null : Long.valueOf(value); }
	public float getFloat(String name) { return number(name).floatValue(); }
	public Float getFloatObject(String name) { float value = getFloat(name); return wasNull ? null : Float.valueOf(value); }
	public double getDouble(String name) { return number(name).doubleValue(); }
	public Double getDoubleObject(String name) { double value = getDouble(name); return wasNull ? null : Double.valueOf(value); }
	public BigDecimal getBigDecimal(String name) { Object value = get(name); return (value == null || value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(value.toString()); }
	public Date getDate(String name) { Object value = get(name); return (value == null || value instanceof Date) ? (Date) value : new Date(((java.util.Date) value).getTime()); }
	public Time getTime(String name) { Object value = get(name); return (value == null || value instanceof Time) ? (Time) value : new Time(((java.util.Date) value).getTime()); }
	public Timestamp getTimestamp(String name) { Object value = get(name); return (value == null || value instanceof Timestamp) ? (Timestamp) value : new Timestamp(((java.util.Date) value).getTime()); }
	public String getStringLargeObject(String name) { return getString(name); }
	public String getSQLXML(String name) { return getString(name); }
	public Object getObject(String name) throws DatastoreException { return deserialize(name); }
	public InputStream getAsciiStream(String name) { return getBinaryStream(name); }
	public InputStream getBinaryStream(String name) { byte[] value = getBytes(name); return (value == null) ? null : new ByteArrayInputStream(value); }
	public InputStream getUnicodeStream(String name) { return getBinaryStream(name); }
	public Object getSmallObject(String name) throws DatastoreException { return deserialize(name); }
	public Object getInlineObject(String name, String blobName) throws DatastoreException { return deserialize(name); }
	public LobLocator getLobLocator(String name) throws DatastoreException { return (LobLocator) deserialize(name); }
	public String getContainer() { return null; }
	public boolean next() { return true; }
	public void close() { }
	public boolean wasNull() { return wasNull; }

	public ObjectMappable readObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException
	{
		String path = (prefix == null) ? name : prefix + '.' + name;
		boolean present = false;
		Class probed = (value != null) ? value.getClass() : type;
		if (probed != null && depth < MAX_NESTING && !probed.isInterface() && !Modifier.isAbstract(probed.getModifiers()))
		{
			Set<String> outer = read;
			String pre = prefix;
			read = new HashSet<String>();
			prefix = path;
			depth++;
			try
			{
				newInstance(probed).readExternal(this);
			}
			finally
			{
				depth--;
				for (String column : read)
				{
					Object each = values.get(column);
					present |= each != null && !(isKey(type) && each instanceof Number && ((Number) each).doubleValue() == 0);
				}
				if (outer != null)
					outer.addAll(read);
				read = outer;
				prefix = pre;
			}
		}
		if (!present && (!nested || type == null || type.isInterface() || Modifier.isAbstract(type.getModifiers())
				|| isKey(type) || (value == null && depth >= MAX_NESTING)))
			return null;
		ObjectMappable result = (value != null) ? value : newInstance(type);
		String pre = prefix;
		prefix = path;
		depth++;
		try
		{
			result.readExternal(this);
		}
		finally
		{
			depth--;
			prefix = pre;
		}
		return result;
	}

	private static boolean isKey(Class type)
	{
		return type != null && (WTReference.class.isAssignableFrom(type) || QueryKey.class.isAssignableFrom(type));
	}

	public static ObjectMappable newInstance(Class concreteClass) throws DatastoreException
	{
		try
		{
			Constructor constructor = concreteClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (ObjectMappable) constructor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new DatastoreException(e);
		}
	}
}
