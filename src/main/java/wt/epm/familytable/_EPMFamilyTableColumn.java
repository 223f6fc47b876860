package wt.epm.familytable;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMFamilyTableColumn implements Persistable, Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableColumn.class.getName();

  public static final String NAME = "name";
  public static final String TITLE = "title";
  public static final String COLUMN_TYPE = "columnType";
  public static final String ATTRIBUTE = "attribute";
  public static final String FAMILY_TABLE = "familyTable";
  public static final String FAMILY_TABLE_REFERENCE = "familyTableReference";

  String name;
  String title;
  int columnType;
  int attribute;
  ObjectReference familyTableReference;
  PersistInfo thePersistInfo = new PersistInfo();

  public String getName () {
    return name;
  }
  public void setName (String name) throws WTPropertyVetoException {
    this.name = name;
  }

  public String getTitle () {
    return title;
  }
  public void setTitle (String title) throws WTPropertyVetoException {
    this.title = title;
  }

  public int getColumnType () {
    return columnType;
  }
  public void setColumnType (int columnType) throws WTPropertyVetoException {
    this.columnType = columnType;
  }

  public int getAttribute () {
    return attribute;
  }
  public void setAttribute (int attribute) throws WTPropertyVetoException {
    this.attribute = attribute;
  }

  public EPMFamilyTable getFamilyTable () {
    return (EPMFamilyTable) ((familyTableReference != null) ? (familyTableReference.getObject()) : (null));
  }
  public ObjectReference getFamilyTableReference () {
    return familyTableReference;
  }
  public void setFamilyTable (EPMFamilyTable familyTable) throws WTPropertyVetoException, WTException {
    setFamilyTableReference(familyTable == null ? null : ObjectReference.newObjectReference(familyTable));
  }
  public void setFamilyTableReference (ObjectReference familyTableReference) throws WTPropertyVetoException {
    if (familyTableReference == null || familyTableReference.getReferencedClass() == null) {
      throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, FAMILY_TABLE_REFERENCE) }, new PropertyChangeEvent(this, FAMILY_TABLE_REFERENCE, this.familyTableReference, familyTableReference));
    }
    this.familyTableReference = familyTableReference;
  }

  public PersistInfo getPersistInfo () {
    return thePersistInfo;
  }
  public void setPersistInfo (PersistInfo thePersistInfo) {
    this.thePersistInfo = thePersistInfo;
  }

  public void checkAttributes () throws InvalidAttributeException {
    if (familyTableReference == null) {
      throw new InvalidAttributeException(FAMILY_TABLE_REFERENCE);
    }
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public boolean equals (Object obj) {
    return PersistenceHelper.equals(this, obj);
  }
  public int hashCode () {
    return PersistenceHelper.hashCode(this);
  }

  public static final long EXTERNALIZATION_VERSION_UID = -1432429372159572371L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeInt(attribute);
    output.writeInt(columnType);
    output.writeObject(familyTableReference);
    output.writeObject(name);
    output.writeObject(thePersistInfo);
    output.writeObject(title);
  }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMFamilyTableColumn) this, input, versionUID, false, false);
  }

  public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    output.setInt(ATTRIBUTE, attribute);
    output.setInt(COLUMN_TYPE, columnType);
    output.writeObject(FAMILY_TABLE_REFERENCE, familyTableReference, ObjectReference.class, true);
    output.setString(NAME, name);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    output.setString(TITLE, title);
  }

  public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    attribute = input.getInt(ATTRIBUTE);
    columnType = input.getInt(COLUMN_TYPE);
    familyTableReference = (ObjectReference) input.readObject(FAMILY_TABLE_REFERENCE, familyTableReference, ObjectReference.class, true);
    name = input.getString(NAME);
    thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    title = input.getString(TITLE);
  }

  boolean readVersion_1432429372159572371L (ObjectInput input, long serialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
    attribute = input.readInt();
    columnType = input.readInt();
    familyTableReference = (ObjectReference) input.readObject();
    name = (String) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    title = (String) input.readObject();
    return true;
  }

  protected boolean readVersion (EPMFamilyTableColumn thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion_1432429372159572371L(input, serialVersionUID, superDone);
    }
    boolean success = readOldVersion(input, serialVersionUID, passThrough, superDone);
    if (input instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  boolean readOldVersion (ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
