package wt.epm.familytable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMFamilyTableCellDependency extends EPMFamilyTableCell implements java.io.Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableCellDependency.class.getName();

  public static final String CHILD_NAME = "childName";
  public static final String UNIQUE_ID = "uniqueId";
  public static final String SUPPRESSED = "suppressed";

  String childName;
  String uniqueId;
  boolean suppressed;

  public String getChildName () {
    return childName;
  }
  public void setChildName (String childName) throws WTPropertyVetoException {
    this.childName = childName;
  }

  public String getUniqueId () {
    return uniqueId;
  }
  public void setUniqueId (String uniqueId) throws WTPropertyVetoException {
    this.uniqueId = uniqueId;
  }

  public boolean isSuppressed () {
    return suppressed;
  }
  public void setSuppressed (boolean suppressed) throws WTPropertyVetoException {
    this.suppressed = suppressed;
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public static final long EXTERNALIZATION_VERSION_UID = 5307913870165237415L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(childName);
    output.writeBoolean(suppressed);
    output.writeObject(uniqueId);
  }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    if (versionUID != EXTERNALIZATION_VERSION_UID) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    super.readExternal(input);
    childName = (String) input.readObject();
    suppressed = input.readBoolean();
    uniqueId = (String) input.readObject();
  }

  public void writeExternal (PersistentStoreIfc output) throws SQLException, DatastoreException {
    super.writeExternal(output);
    output.setString(CHILD_NAME, childName);
    output.setBoolean(SUPPRESSED, suppressed);
    output.setString(UNIQUE_ID, uniqueId);
  }

  public void readExternal (PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    super.readExternal(input);
    childName = input.getString(CHILD_NAME);
    suppressed = input.getBoolean(SUPPRESSED);
    uniqueId = input.getString(UNIQUE_ID);
  }
}
