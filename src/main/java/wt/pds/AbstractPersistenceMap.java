package wt.pds;

import wt.fc.LobLocator;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;
import wt.util.WTRuntimeException;

public abstract class AbstractPersistenceMap implements PersistentStoreIfc, PersistentRetrieveIfc
{
	private final Map attributeMap = new HashMap();
	private boolean wasNull;

	protected AbstractPersistenceMap(ObjectMappable userData)
	{
		try
		{
			userData.writeExternal(this);
		}
		catch (SQLException | DatastoreException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public Map getAttributeMap()
	{
		return attributeMap;
	}

	protected String getFullName(String attName)
	{
		return attName;
	}

	protected void putAttribute(String attName, Object value)
	{
		attributeMap.put(getFullName(attName), value);
	}

	protected Object getAttribute(String attName)
	{
		Object value = attributeMap.get(getFullName(attName));
		wasNull = (value == null);
		return value;
	}

	public boolean wasNull()
	{
		return wasNull;
	}

	private static byte[] readStream(InputStream value, int length) throws DatastoreException
	{
		if (value == null)
		{
			return null;
		}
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

	private Number getNumber(String name)
	{
		Object value = getAttribute(name);
		return (value == null) ? Integer.valueOf(0) : (Number) value;
	}

	public void setString(String name, String value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setBoolean(String name, boolean value) throws SQLException, DatastoreException
	{
		putAttribute(name, Boolean.valueOf(value));
	}

	public void setBooleanObject(String name, Boolean value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setByte(String name, byte value) throws SQLException, DatastoreException
	{
		putAttribute(name, Byte.valueOf(value));
	}

	public void setByteObject(String name, Byte value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setBytes(String name, byte[] value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setChar(String name, char value) throws SQLException, DatastoreException
	{
		putAttribute(name, Character.valueOf(value));
	}

	public void setCharObject(String name, Character value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setShort(String name, short value) throws SQLException, DatastoreException
	{
		putAttribute(name, Short.valueOf(value));
	}

	public void setShortObject(String name, Short value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setInt(String name, int value) throws SQLException, DatastoreException
	{
		putAttribute(name, Integer.valueOf(value));
	}

	public void setIntObject(String name, Integer value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setLong(String name, long value) throws SQLException, DatastoreException
	{
		putAttribute(name, Long.valueOf(value));
	}

	public void setLongObject(String name, Long value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setFloat(String name, float value) throws SQLException, DatastoreException
	{
		putAttribute(name, Float.valueOf(value));
	}

	public void setFloatObject(String name, Float value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setDouble(String name, double value) throws SQLException, DatastoreException
	{
		putAttribute(name, Double.valueOf(value));
	}

	public void setDoubleObject(String name, Double value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setBigDecimal(String name, BigDecimal value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setDate(String name, Date value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setTime(String name, Time value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setTimestamp(String name, Timestamp value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setStringLargeObject(String name, String value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setSQLXML(String name, String value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setObject(String name, Object value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setAsciiStream(String name, InputStream value, int length) throws SQLException, DatastoreException
	{
		putAttribute(name, readStream(value, length));
	}

	public void setBinaryStream(String name, InputStream value, int length) throws SQLException, DatastoreException
	{
		putAttribute(name, readStream(value, length));
	}

	public void setUnicodeStream(String name, InputStream value, int length) throws SQLException, DatastoreException
	{
		putAttribute(name, readStream(value, length));
	}

	public void setNull(String name, int sqlType) throws SQLException, DatastoreException
	{
		putAttribute(name, null);
	}

	public void setSmallObject(String name, Serializable value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public void setInlineObject(String name, String blobName, Serializable value) throws SQLException, DatastoreException
	{
		putAttribute(name, value);
	}

	public String getString(String name) throws SQLException, DatastoreException
	{
		return (String) getAttribute(name);
	}

	public boolean getBoolean(String name) throws SQLException, DatastoreException
	{
		return Boolean.TRUE.equals(getAttribute(name));
	}

	public Boolean getBooleanObject(String name) throws SQLException, DatastoreException
	{
		return (Boolean) getAttribute(name);
	}

	public byte getByte(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).byteValue();
	}

	public Byte getByteObject(String name) throws SQLException, DatastoreException
	{
		return (Byte) getAttribute(name);
	}

	public byte[] getBytes(String name) throws SQLException, DatastoreException
	{
		return (byte[]) getAttribute(name);
	}

	public char getChar(String name) throws SQLException, DatastoreException
	{
		Character c = (Character) getAttribute(name);
		return (c == null) ? '\0' : c.charValue();
	}

	public Character getCharObject(String name) throws SQLException, DatastoreException
	{
		return (Character) getAttribute(name);
	}

	public short getShort(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).shortValue();
	}

	public Short getShortObject(String name) throws SQLException, DatastoreException
	{
		return (Short) getAttribute(name);
	}

	public int getInt(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).intValue();
	}

	public Integer getIntObject(String name) throws SQLException, DatastoreException
	{
		return (Integer) getAttribute(name);
	}

	public long getLong(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).longValue();
	}

	public Long getLongObject(String name) throws SQLException, DatastoreException
	{
		return (Long) getAttribute(name);
	}

	public float getFloat(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).floatValue();
	}

	public Float getFloatObject(String name) throws SQLException, DatastoreException
	{
		return (Float) getAttribute(name);
	}

	public double getDouble(String name) throws SQLException, DatastoreException
	{
		return getNumber(name).doubleValue();
	}

	public Double getDoubleObject(String name) throws SQLException, DatastoreException
	{
		return (Double) getAttribute(name);
	}

	public BigDecimal getBigDecimal(String name) throws SQLException, DatastoreException
	{
		return (BigDecimal) getAttribute(name);
	}

	public Date getDate(String name) throws SQLException, DatastoreException
	{
		return (Date) getAttribute(name);
	}

	public Time getTime(String name) throws SQLException, DatastoreException
	{
		return (Time) getAttribute(name);
	}

	public Timestamp getTimestamp(String name) throws SQLException, DatastoreException
	{
		return (Timestamp) getAttribute(name);
	}

	public String getStringLargeObject(String name) throws SQLException, DatastoreException
	{
		return (String) getAttribute(name);
	}

	public String getSQLXML(String name) throws SQLException, DatastoreException
	{
		return (String) getAttribute(name);
	}

	public Object getObject(String name) throws SQLException, DatastoreException
	{
		return getAttribute(name);
	}

	public InputStream getAsciiStream(String name) throws SQLException, DatastoreException
	{
		return getBinaryStream(name);
	}

	public InputStream getBinaryStream(String name) throws SQLException, DatastoreException
	{
		byte[] b = (byte[]) getAttribute(name);
		return (b == null) ? null : new ByteArrayInputStream(b);
	}

	public InputStream getUnicodeStream(String name) throws SQLException, DatastoreException
	{
		return getBinaryStream(name);
	}

	public Object getSmallObject(String name) throws SQLException, DatastoreException
	{
		return getAttribute(name);
	}

	public Object getInlineObject(String name, String blobName) throws SQLException, DatastoreException
	{
		return getAttribute(name);
	}

	public LobLocator getLobLocator(String name) throws SQLException, DatastoreException
	{
		return (LobLocator) getAttribute(name);
	}

	public String getContainer()
	{
		return null;
	}

	public boolean next()
	{
		return true;
	}

	public void close()
	{
	}
}
