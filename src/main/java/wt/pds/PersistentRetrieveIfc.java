package wt.pds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.pom.DatastoreException;

public interface PersistentRetrieveIfc
{
	String getString(String name) throws SQLException, DatastoreException;

	boolean getBoolean(String name) throws SQLException, DatastoreException;

	Boolean getBooleanObject(String name) throws SQLException, DatastoreException;

	byte getByte(String name) throws SQLException, DatastoreException;

	Byte getByteObject(String name) throws SQLException, DatastoreException;

	byte[] getBytes(String name) throws SQLException, DatastoreException;

	char getChar(String name) throws SQLException, DatastoreException;

	Character getCharObject(String name) throws SQLException, DatastoreException;

	short getShort(String name) throws SQLException, DatastoreException;

	Short getShortObject(String name) throws SQLException, DatastoreException;

	int getInt(String name) throws SQLException, DatastoreException;

	Integer getIntObject(String name) throws SQLException, DatastoreException;

	long getLong(String name) throws SQLException, DatastoreException;

	Long getLongObject(String name) throws SQLException, DatastoreException;

	float getFloat(String name) throws SQLException, DatastoreException;

	Float getFloatObject(String name) throws SQLException, DatastoreException;

	double getDouble(String name) throws SQLException, DatastoreException;

	Double getDoubleObject(String name) throws SQLException, DatastoreException;

	BigDecimal getBigDecimal(String name) throws SQLException, DatastoreException;

	Date getDate(String name) throws SQLException, DatastoreException;

	Time getTime(String name) throws SQLException, DatastoreException;

	Timestamp getTimestamp(String name) throws SQLException, DatastoreException;

	String getStringLargeObject(String name) throws SQLException, DatastoreException;

	String getSQLXML(String name) throws SQLException, DatastoreException;

	Object getObject(String name) throws SQLException, DatastoreException;

	InputStream getAsciiStream(String name) throws SQLException, DatastoreException;

	InputStream getBinaryStream(String name) throws SQLException, DatastoreException;

	InputStream getUnicodeStream(String name) throws SQLException, DatastoreException;

	Object getSmallObject(String name) throws SQLException, DatastoreException;

	Object getInlineObject(String name, String blobName) throws SQLException, DatastoreException;

	ObjectMappable readObject(String name, ObjectMappable value, Class type, boolean nested) throws SQLException, DatastoreException;

	LobLocator getLobLocator(String name) throws SQLException, DatastoreException;
	String getContainer();
	boolean next() throws SQLException;
	void close();
	boolean wasNull() throws SQLException, DatastoreException;
}
