package wt.epm.familytable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTStringUtilities;

public abstract class _EPMFamilyTableAttribute extends wt.epm.familytable.EPMFamilyTableColumn implements Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableAttribute.class.getName();

  public _EPMFamilyTableAttribute () {
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  public String getType () {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException ignored) {
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public static final long EXTERNALIZATION_VERSION_UID = -6419207719521738351L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMFamilyTableAttribute) this, input, versionUID, false, false);
  }

  public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
  }

  public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
  }

  protected boolean readVersion (EPMFamilyTableAttribute thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      if (!superDone) {
        super.readExternal(input);
      }
      return true;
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
