package wt.epm.familytable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.structure.EPMContainedIn;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMFamilyTableCell extends WTObject implements java.io.Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableCell.class.getName();

  public static final String INHERITED = "inherited";
  public static final String DEFINED_HERE = "definedHere";
  public static final String COLUMN_REFERENCE = "columnReference";
  public static final String CONTAINER_REFERENCE = "containerReference";

  boolean inherited;
  boolean definedHere;
  ObjectReference columnReference;
  ObjectReference containerReference;

  public boolean isInherited () {
    return inherited;
  }
  public void setInherited (boolean inherited) throws WTPropertyVetoException {
    this.inherited = inherited;
  }

  public boolean isDefinedHere () {
    return definedHere;
  }
  public void setDefinedHere (boolean definedHere) throws WTPropertyVetoException {
    this.definedHere = definedHere;
  }

  public EPMFamilyTableColumn getColumn () {
    return columnReference == null ? null : (EPMFamilyTableColumn) columnReference.getObject();
  }
  public ObjectReference getColumnReference () {
    return columnReference;
  }
  public void setColumn (EPMFamilyTableColumn column) throws WTPropertyVetoException, WTException {
    columnReference = column == null ? null : ObjectReference.newObjectReference(column);
  }

  public EPMContainedIn getContainer () {
    return containerReference == null ? null : (EPMContainedIn) containerReference.getObject();
  }
  public ObjectReference getContainerReference () {
    return containerReference;
  }
  public void setContainer (EPMContainedIn container) throws WTPropertyVetoException, WTException {
    containerReference = container == null ? null : ObjectReference.newObjectReference(container);
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public static final long EXTERNALIZATION_VERSION_UID = 2093671559408223786L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(columnReference);
    output.writeObject(containerReference);
    output.writeBoolean(definedHere);
    output.writeBoolean(inherited);
  }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    if (versionUID != EXTERNALIZATION_VERSION_UID) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
    super.readExternal(input);
    columnReference = (ObjectReference) input.readObject();
    containerReference = (ObjectReference) input.readObject();
    definedHere = input.readBoolean();
    inherited = input.readBoolean();
  }

  public void writeExternal (PersistentStoreIfc output) throws SQLException, DatastoreException {
    super.writeExternal(output);
    output.writeObject(COLUMN_REFERENCE, columnReference, ObjectReference.class, true);
    output.writeObject(CONTAINER_REFERENCE, containerReference, ObjectReference.class, true);
    output.setBoolean(DEFINED_HERE, definedHere);
    output.setBoolean(INHERITED, inherited);
  }

  public void readExternal (PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    super.readExternal(input);
    columnReference = (ObjectReference) input.readObject(COLUMN_REFERENCE, columnReference, ObjectReference.class, true);
    containerReference = (ObjectReference) input.readObject(CONTAINER_REFERENCE, containerReference, ObjectReference.class, true);
    definedHere = input.getBoolean(DEFINED_HERE);
    inherited = input.getBoolean(INHERITED);
  }
}
