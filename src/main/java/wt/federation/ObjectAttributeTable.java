/*
 * Acts as a PersistentStoreIfc that records attributes in memory instead of storing them. Passing
 * it to a Persistable's writeExternal puts each written value into a Hashtable under the prefix
 * plus the attribute name, and createAttributeTable returns that map. Primitive setters always box
 * and store their value. Object setters, setNull and writeObject record nothing for null, so an
 * absent key stands for null. writeObject descends into nested ObjectMappable values by extending
 * the prefix with "name." for the duration of the nested write.
 */
package wt.federation;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class ObjectAttributeTable implements PersistentStoreIfc {

   private static final String versionID =
      "$Header: $";

   /**
    * Owned by this instance and returned directly by getAttributeTable, so writes made later stay
    * visible to holders of that map.
    */
   private Hashtable attributeTable = new Hashtable();
   /**
    * Starts as an empty string, so top-level attributes are keyed by their bare names.
    */
   private String prefix;

   public ObjectAttributeTable() {
      prefix = "";
   }

   /**
    * The prefix is used exactly as given. Without a trailing dot, prefix "p" and key "name" give
    * "pname".
    */
   public ObjectAttributeTable(String prefix) {
      this.prefix = prefix;
   }

   public static Hashtable createAttributeTable(Persistable object)
      throws FederationServicesException {

      Hashtable attributeTable;

      try {
         ObjectAttributeTable objectAttributes = new ObjectAttributeTable();

         // The object drives the collection by calling the setters below for each attribute it
         // writes.
         object.writeExternal(objectAttributes);

         attributeTable = objectAttributes.getAttributeTable();
      }
      catch (Exception e) {
         // Failures reach the caller only as FederationServicesException, wrapped unless they
         // already are one.
         if (e instanceof FederationServicesException) {
            throw (FederationServicesException) e;
         }
         else {
            throw new FederationServicesException(e);
         }
      }

      return attributeTable;
   }

   public Hashtable getAttributeTable() {
      return attributeTable;
   }

   /**
    * Nothing to release, since the values only go into an in-memory map.
    */
   public void close() {
   }

   /**
    * The stream object itself is stored without being read, and the length is ignored. The binary
    * and Unicode stream setters do the same.
    */
   public void setAsciiStream(String key, InputStream istream, int length) throws SQLException {
      if (istream != null) {
         attributeTable.put(prefix + key, istream);
      }
   }

   public void setBigDecimal(String key, BigDecimal value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setBinaryStream(String key, InputStream istream, int length) throws SQLException {
      if (istream != null) {
         attributeTable.put(prefix + key, istream);
      }
   }

   /**
    * The primitive setters store their value unconditionally, because a primitive cannot be null.
    */
   public void setBoolean(String key, boolean value) throws SQLException {
      attributeTable.put(prefix + key, new Boolean(value));
   }

   public void setBooleanObject(String key, Boolean value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setByte(String key, byte value) throws SQLException {
      attributeTable.put(prefix + key, new Byte(value));
   }

   public void setByteObject(String key, Byte value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setBytes(String key, byte[] value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setChar(String key, char value) throws SQLException {
      attributeTable.put(prefix + key, new Character(value));
   }

   public void setCharObject(String key, Character value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setDate(String key, Date value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setDouble(String key, double value) throws SQLException {
      attributeTable.put(prefix + key, new Double(value));
   }

   public void setDoubleObject(String key, Double value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setFloat(String key, float value) throws SQLException {
      attributeTable.put(prefix + key, new Float(value));
   }

   public void setFloatObject(String key, Float value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   /**
    * The blob name is ignored, and the object is stored under its key like any other value.
    */
   public void setInlineObject(String key, String blobName, Serializable object)
      throws SQLException, DatastoreException {
      if (object != null) {
         attributeTable.put(prefix + key, object);
      }
   }

   public void setInt(String key, int value) throws SQLException {
      attributeTable.put(prefix + key, new Integer(value));
   }

   public void setIntObject(String key, Integer value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setLong(String key, long value) throws SQLException {
      attributeTable.put(prefix + key, new Long(value));
   }

   public void setLongObject(String key, Long value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   /**
    * Records nothing, so an attribute written as null looks the same as one never written.
    */
   public void setNull(String key, int nullType) throws SQLException {
   }

   public void setObject(String key, Object value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setSmallObject(String key, Serializable object) throws SQLException,
      DatastoreException {
      if (object != null) {
         attributeTable.put(prefix + key, object);
      }
   }

   public void setShort(String key, short value) throws SQLException {
      attributeTable.put(prefix + key, new Short(value));
   }

   public void setShortObject(String key, Short value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setSQLXML(String key, String xmlValue) throws SQLException {
      if (xmlValue != null) {
         attributeTable.put(prefix + key, xmlValue);
      }
   }

   public void setString(String key, String value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setStringLargeObject(String key, String value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setTime(String key, Time value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setTimestamp(String key, Timestamp value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   public void setUnicodeStream(String key, InputStream istream, int length) throws SQLException {
      if (istream != null) {
         attributeTable.put(prefix + key, istream);
      }
   }

   public void setLobLocator(String key, LobLocator value) throws SQLException {
      if (value != null) {
         attributeTable.put(prefix + key, value);
      }
   }

   /**
    * Only the name and the value are used. The type and the lock-number flag do not affect what is
    * recorded.
    */
   public void writeObject(String name, ObjectMappable m, Class type, boolean useObjectLockNumber)
      throws SQLException, DatastoreException {

      String currentPrefix;

      // A null nested value adds no keys at all, not even a marker for the attribute.
      if (m == null) {
         return;
      }

      // Nested attributes are keyed with the enclosing attribute name as prefix
      currentPrefix = prefix;
      // For example, with prefix "" and name "a", a nested field "b" is keyed "a.b", and one more
      // level named "c" with field "d" gives "a.c.d".
      prefix += name + ".";

      try {
         m.writeExternal(this);
      }
      catch (Exception e) {
         // Any failure in the nested write is reported as an SQLException carrying the exception's
         // text.
         throw new SQLException(e.toString());
      }
      finally {
         // Restoring the prefix even after a failure keeps later sibling attributes from
         // inheriting the nested prefix.
         prefix = currentPrefix;
      }
   }

   /**
    * Always null for this in-memory store.
    */
   public String getContainer() {
      return null;
   }
}
