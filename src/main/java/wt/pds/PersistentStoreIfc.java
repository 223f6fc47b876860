package wt.pds;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;

public interface PersistentStoreIfc
{
	void setString(String name, String value) throws SQLException, DatastoreException;

	void setBoolean(String name, boolean value) throws SQLException, DatastoreException;

	void setBooleanObject(String name, Boolean value) throws SQLException, DatastoreException;

	void setByte(String name, byte value) throws SQLException, DatastoreException;

	void setByteObject(String name, Byte value) throws SQLException, DatastoreException;

	void setBytes(String name, byte[] value) throws SQLException, DatastoreException;

	void setChar(String name, char value) throws SQLException, DatastoreException;

	void setCharObject(String name, Character value) throws SQLException, DatastoreException;

	void setShort(String name, short value) throws SQLException, DatastoreException;

	void setShortObject(String name, Short value) throws SQLException, DatastoreException;

	void setInt(String name, int value) throws SQLException, DatastoreException;

	void setIntObject(String name, Integer value) throws SQLException, DatastoreException;

	void setLong(String name, long value) throws SQLException, DatastoreException;

	void setLongObject(String name, Long value) throws SQLException, DatastoreException;

	void setFloat(String name, float value) throws SQLException, DatastoreException;

	void setFloatObject(String name, Float value) throws SQLException, DatastoreException;

	void setDouble(String name, double value) throws SQLException, DatastoreException;

	void setDoubleObject(String name, Double value) throws SQLException, DatastoreException;

	void setBigDecimal(String name, BigDecimal value) throws SQLException, DatastoreException;

	void setDate(String name, Date value) throws SQLException, DatastoreException;

	void setTime(String name, Time value) throws SQLException, DatastoreException;

	void setTimestamp(String name, Timestamp value) throws SQLException, DatastoreException;

	void setStringLargeObject(String name, String value) throws SQLException, DatastoreException;

	void setSQLXML(String name, String value) throws SQLException, DatastoreException;

	void setObject(String name, Object value) throws SQLException, DatastoreException;

	void setAsciiStream(String name, InputStream value, int length) throws SQLException, DatastoreException;

	void setBinaryStream(String name, InputStream value, int length) throws SQLException, DatastoreException;

	void setUnicodeStream(String name, InputStream value, int length) throws SQLException, DatastoreException;

	void setNull(String name, int sqlType) throws SQLException, DatastoreException;

	void setSmallObject(String name, Serializable value) throws SQLException, DatastoreException;

	void setInlineObject(String name, String blobName, Serializable value) throws SQLException, DatastoreException;

	void writeObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException;
}
