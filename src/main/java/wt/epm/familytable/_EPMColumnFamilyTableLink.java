package wt.epm.familytable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class _EPMColumnFamilyTableLink extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.epm.familytable.familytableResource";

  static final String CLASSNAME = EPMColumnFamilyTableLink.class.getName();

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public static final String FAMILY_TABLE_ROLE = "familyTable";
  public static final String COLUMN_ROLE = "column";

  public EPMFamilyTable getFamilyTable() {
    return (EPMFamilyTable) getRoleAObject();
  }

  public EPMFamilyTableColumn getColumn() {
    return (EPMFamilyTableColumn) getRoleBObject();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMColumnFamilyTableLink) this, input, versionUID, false, false);
  }

  public void writeExternal(wt.pds.PersistentStoreIfc p_store_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    super.writeExternal(p_store_);
  }

  public void readExternal(wt.pds.PersistentRetrieveIfc p_retrieve_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    super.readExternal(p_retrieve_);
  }

  protected boolean readVersion(EPMColumnFamilyTableLink thisObject, ObjectInput input, long withId,
      boolean currentTypeIn, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    if (withId == EXTERNALIZATION_VERSION_UID) {
      if (!skipHierarchyOps) {
        super.readExternal(input);
      }
      return true;
    }
    boolean currentType = readOldVersion(input, withId, false, skipHierarchyOps);
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return currentType;
  }

  boolean readOldVersion(ObjectInput input, long oldID, boolean currentType,
      boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
        + " stream classdesc externalizationVersionUID=" + oldID
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
