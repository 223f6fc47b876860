package wt.epm.familytable;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMParameterDefinition extends WTObject implements java.io.Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMParameterDefinition.class.getName();

  public static final String NAME = "name";
  public static final String INTERNAL_ID = "internalId";
  public static final String VALUE_TYPE = "valueType";
  public static final String PARAMETER_TYPE = "parameterType";
  public static final String FAMILY_TABLE_MASTER_REFERENCE = "familyTableMasterReference";
  public static final String CONTAINER_REFERENCE = "containerReference";

  String name;
  int internalId;
  int valueType;
  int parameterType;
  ObjectReference familyTableMasterReference;

  public String getName () {
    return name;
  }
  public void setName (String name) throws WTPropertyVetoException {
    this.name = name;
  }

  public int getInternalId () {
    return internalId;
  }
  public void setInternalId (int internalId) throws WTPropertyVetoException {
    this.internalId = internalId;
  }

  public int getValueType () {
    return valueType;
  }
  public void setValueType (int valueType) throws WTPropertyVetoException {
    this.valueType = valueType;
  }

  public int getParameterType () {
    return parameterType;
  }
  public void setParameterType (int parameterType) throws WTPropertyVetoException {
    this.parameterType = parameterType;
  }

  public EPMFamilyTableMaster getFamilyTableMaster () {
    return familyTableMasterReference == null ? null : (EPMFamilyTableMaster) familyTableMasterReference.getObject();
  }
  public ObjectReference getFamilyTableMasterReference () {
    return familyTableMasterReference;
  }
  public ObjectReference getContainerReference () {
    return familyTableMasterReference;
  }
  public void setFamilyTableMaster (EPMFamilyTableMaster familyTableMaster) throws WTPropertyVetoException, WTException {
    setFamilyTableMasterReference(familyTableMaster == null ? null : ObjectReference.newObjectReference(familyTableMaster));
  }
  public void setFamilyTableMasterReference (ObjectReference familyTableMasterReference) throws WTPropertyVetoException {
    if (familyTableMasterReference == null || familyTableMasterReference.getReferencedClass() == null) {
      throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, FAMILY_TABLE_MASTER_REFERENCE) }, new PropertyChangeEvent(this, FAMILY_TABLE_MASTER_REFERENCE, this.familyTableMasterReference, familyTableMasterReference));
    }
    this.familyTableMasterReference = familyTableMasterReference;
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public static final long EXTERNALIZATION_VERSION_UID = 4327802531947623512L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(familyTableMasterReference);
    output.writeInt(internalId);
    output.writeObject(name);
    output.writeInt(parameterType);
    output.writeInt(valueType);
  }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    if (versionUID != EXTERNALIZATION_VERSION_UID) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    super.readExternal(input);
    familyTableMasterReference = (ObjectReference) input.readObject();
    internalId = input.readInt();
    name = (String) input.readObject();
    parameterType = input.readInt();
    valueType = input.readInt();
  }

  public void writeExternal (PersistentStoreIfc output) throws SQLException, DatastoreException {
    super.writeExternal(output);
    output.writeObject(CONTAINER_REFERENCE, familyTableMasterReference, ObjectReference.class, true);
    output.setInt(INTERNAL_ID, internalId);
    output.setString(NAME, name);
    output.setInt(PARAMETER_TYPE, parameterType);
    output.setInt(VALUE_TYPE, valueType);
  }

  public void readExternal (PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    super.readExternal(input);
    familyTableMasterReference = (ObjectReference) input.readObject(CONTAINER_REFERENCE, familyTableMasterReference, ObjectReference.class, true);
    internalId = input.getInt(INTERNAL_ID);
    name = input.getString(NAME);
    parameterType = input.getInt(PARAMETER_TYPE);
    valueType = input.getInt(VALUE_TYPE);
  }
}
