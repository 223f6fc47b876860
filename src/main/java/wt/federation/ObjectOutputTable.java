/*
 * Flattens a Persistable's attributes into a Hashtable by acting as the output sink for the
 * object's writeExternal call. Each typed setter turns its value into a String, or a byte array
 * for streams, and stores it under the current prefix plus the attribute name. writeObject
 * recurses into nested ObjectMappable values by appending the attribute name and a dot to the
 * shared prefix field while the nested write runs, so nested fields get dotted keys.
 * createAttributeTable drives the whole process and then adds class, identity and link-role
 * entries whose keys start with a dot.
 */
package wt.federation;

import java.io.EOFException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

import wt.fc.BinaryLink;
import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.introspection.LinkInfo;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * ObjectOutputTable implements the PersistentStoreIfc interface,
 * allows to create a hashtable of attributes
 */
public class ObjectOutputTable implements PersistentStoreIfc {
	private static final String versionID = "$Header: $";

	/**
	 * Holds every written attribute. Hashtable rejects null values, which is why the setters skip
	 * null inputs instead of storing them.
	 */
	private Hashtable attributeTable;
	/**
	 * Put in front of every key. writeObject changes it only while a nested object writes itself.
	 */
	private String prefix;

	public ObjectOutputTable() {
		attributeTable = new Hashtable();
		prefix = "";
	}

	public ObjectOutputTable(String prefix) {
		attributeTable = new Hashtable();
		this.prefix = prefix;
	}

	/**
	 * Creates an attribute hashtable and fills it with object's data
	 * 
	 * @param obj
	 *            Object to create hashtable from.
	 */
	public static Hashtable createAttributeTable(Persistable obj) throws FederationServicesException {
		Hashtable ht = null;
		try {
			// A fresh instance is used for each call, so entries from separate objects never mix.
			ObjectOutputTable oot = new ObjectOutputTable();
			obj.writeExternal(oot);
			ht = oot.getAttributeTable();
			// add some misc info if it's not already there
			ht.put(".CLASS", obj.getClass().getName());
			// The .ID entry is added only when PersistenceHelper reports the object as persistent;
			// an object not yet stored gets no .ID key.
			ReferenceFactory ref_fact = new ReferenceFactory();
			if (PersistenceHelper.isPersistent(obj))
				ht.put(".ID", ref_fact.getReferenceString(obj));

			// For binary links, each role reference goes under ".ROLE." plus the role name from
			// the link's LinkInfo. For example, a role A named "parent" gives ".ROLE.parent". A
			// null role reference adds no entry.
			if (obj instanceof BinaryLink) {
				LinkInfo linkInfo = ((BinaryLink) obj).getLinkInfo();
				WTReference roleA = ((BinaryLink) obj).getRoleAObjectRef();
				if (roleA != null)
					ht.put(".ROLE." + linkInfo.getRoleA().getName(), ref_fact.getReferenceString(roleA));
				WTReference roleB = ((BinaryLink) obj).getRoleBObjectRef();
				if (roleB != null)
					ht.put(".ROLE." + linkInfo.getRoleB().getName(), ref_fact.getReferenceString(roleB));
			}
		} catch (Exception e) {
			// A FederationServicesException passes through unchanged so it is not wrapped twice.
			// Any other failure, including an SQLException from a setter, is wrapped.
			if (e instanceof FederationServicesException)
				throw (FederationServicesException) e;
			else
				throw new FederationServicesException(e);
		}

		return ht;
	}

	/**
	 * getAttributeTable returns object's attribute hashtable
	 */
	public Hashtable getAttributeTable() {
		// Returns the live table, not a copy, so later writes through this instance show up in it.
		return attributeTable;
	}

	/**
	 * close method should be called to free resources only after attribute table
	 * will be formed completely
	 */
	public void close() {
	}

	// ---------------------------------------------------------------------------------
	public void setAsciiStream(String attr, InputStream data, int size) throws SQLException {
		// A null stream stores nothing. Otherwise exactly size bytes are read, looping because
		// read may return fewer bytes than asked for. For example, size 10 read as 6 then 4 fills
		// offsets 0–5, then 6–9. A stream that ends early raises EOFException, reported as an
		// SQLException, and size 0 stores an empty array.
		if (data == null)
			return;

		try {
			byte[] b = new byte[size];
			int offs = 0;
			int n;
			for (; size > 0; size -= n, offs += n) {
				n = data.read(b, offs, size);
				if (n < 1)
					throw new EOFException();
			}
			attributeTable.put(this.prefix + attr, b);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	public void setBigDecimal(String attr, BigDecimal data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data.toString());
	}

	/**
	 * Uses the same fill loop as setAsciiStream: the raw bytes are stored as an array, not text,
	 * and a short stream fails with an SQLException.
	 */
	public void setBinaryStream(String attr, InputStream data, int size) throws SQLException {
		if (data == null)
			return;

		try {
			byte[] b = new byte[size];
			int offs = 0;
			int n;
			for (; size > 0; size -= n, offs += n) {
				n = data.read(b, offs, size);
				if (n < 1)
					throw new EOFException();
			}
			attributeTable.put(this.prefix + attr, b);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	public void setBoolean(String attr, boolean data) throws SQLException {
		// Stored as the text "true" or "false". Each wrapper-type setter checks for null, then
		// delegates to its primitive form.
		attributeTable.put(this.prefix + attr, data ? "true" : "false");
	}

	public void setBooleanObject(String attr, Boolean data) throws SQLException {
		if (data != null)
			setBoolean(attr, data.booleanValue());
	}

	public void setByte(String attr, byte data) throws SQLException {
		attributeTable.put(this.prefix + attr, Byte.toString(data));
	}

	public void setByteObject(String attr, Byte data) throws SQLException {
		if (data != null)
			setByte(attr, data.byteValue());
	}

	/**
	 * Each byte is written as a signed decimal number, with single spaces between them. For
	 * example, {1, -2, 127} becomes "1 -2 127".
	 */
	public void setBytes(String attr, byte data[]) throws SQLException {
		if (data == null)
			return;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(Byte.toString(data[i]));
			if (i + 1 < data.length)
				sb.append(' ');
		}
		attributeTable.put(this.prefix + attr, sb.toString());
	}

	public void setChar(String attr, char data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setCharObject(String attr, Character data) throws SQLException {
		if (data != null)
			setChar(attr, data.charValue());
	}

	public void setDate(String attr, Date data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data.toString());
	}

	public void setDouble(String attr, double data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setDoubleObject(String attr, Double data) throws SQLException {
		if (data != null)
			setDouble(attr, data.doubleValue());
	}

	public void setFloat(String attr, float data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setFloatObject(String attr, Float data) throws SQLException {
		if (data != null)
			setFloat(attr, data.floatValue());
	}

	public void setInlineObject(String name, String oc_id, Serializable i_Object) throws SQLException, DatastoreException {
		if (i_Object == null) {
			return;
		}
		try {

			// Inline objects are flattened to their toString text. Any exception thrown by
			// toString becomes an SQLException.
			attributeTable.put(this.prefix + name, i_Object.toString());
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}
	
	public void setInt(String attr, int data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setIntObject(String attr, Integer data) throws SQLException {
		if (data != null)
			setInt(attr, data.intValue());
	}

	public void setLong(String attr, long data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setLongObject(String attr, Long data) throws SQLException {
		if (data != null)
			setLong(attr, data.longValue());
	}

	/**
	 * Stores the given SQL type code as decimal text, so the key exists even though the attribute
	 * has no value.
	 */
	public void setNull(String attr, int data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setObject(String name, Object i_Object) throws SQLException {
		if (i_Object == null) {
			return;
		}
		try {

			// Like the inline and small object setters, this keeps only the object's toString
			// text, not the object itself.
			attributeTable.put(this.prefix + name, i_Object.toString());
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	public void setSmallObject(String i_Name, Serializable i_Object)
			throws SQLException, DatastoreException {
		if (i_Object == null) {
			return;
		}
		try {

			attributeTable.put(this.prefix + i_Name, i_Object.toString());
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	public void setShort(String attr, short data) throws SQLException {
		attributeTable.put(this.prefix + attr, String.valueOf(data));
	}

	public void setShortObject(String attr, Short data) throws SQLException {
		if (data != null)
			setShort(attr, data.shortValue());
	}
	
	public void setSQLXML(String attr, String data) throws SQLException {
	    
	    if ( data != null ) {
	        attributeTable.put(this.prefix + attr, data);
        }
	    
	}

	public void setString(String attr, String data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data);
	}

	public void setStringLargeObject(String attr, String data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data);
	}

	public void setTime(String attr, Time data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data.toString());
	}

	public void setTimestamp(String attr, Timestamp data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data.toString());
	}

	/**
	 * Uses the same fill loop as the other stream setters; the bytes are kept as read, with no
	 * character decoding.
	 */
	public void setUnicodeStream(String attr, InputStream data, int size) throws SQLException {
		if (data == null)
			return;

		try {
			byte[] b = new byte[size];
			int offs = 0;
			int n;
			for (; size > 0; size -= n, offs += n) {
				n = data.read(b, offs, size);
				if (n < 1)
					throw new EOFException();
			}
			attributeTable.put(this.prefix + attr, b);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		}
	}

	public void setLobLocator(String attr, LobLocator data) throws SQLException {
		if (data != null)
			attributeTable.put(this.prefix + attr, data.toString());
	}

	// ---------------------------------------------------------------------------------
	public void writeObject(String attr, ObjectMappable data, Class clazz, boolean shouldDecorate)
			throws SQLException, DatastoreException {
		// need to decide what to do with shouldDecorate argument
		if (data == null)
			return;
		// The prefix is saved so that the finally block restores it, even when the nested write
		// fails. For example, prefix "" with attr "owner" makes the nested field "name" land under
		// "owner.name", and each deeper level adds another dotted segment.
		String old = this.prefix;
		this.prefix = this.prefix + attr + ".";
		try {
			data.writeExternal(this);
		} catch (Exception e) {
			throw new SQLException(e.toString());
		} finally {
			this.prefix = old;
		}
	}

	public String getContainer() {
		// Always null; this sink records no container.
		return null;
	}

}
