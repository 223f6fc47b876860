/*
 * Represents a type with no data fields of its own. Its stream form is a single long version tag,
 * and its conceptual class name is that of the concrete HangingChangeLinkTypeInfo class.
 * writeExternal writes the tag. readExternal reads the tag back and passes it to readVersion,
 * which accepts only the current value and sends any other value to readOldVersion, which throws.
 * The database read and write methods move no columns.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

// The Java class _HangingChangeLinkTypeInfo is externalizable
public abstract class _HangingChangeLinkTypeInfo implements wt.fc.ObjectMappable, Externalizable {
  final static long serialVersionUID = 1L;

  final static String RESOURCE = "wt.change2.change2Resource";
  /**
   * Taken from the concrete subclass, so toString, getClassInfo and the incompatibility message
   * report that class name rather than this abstract base.
   */
  final static String CLASSNAME = HangingChangeLinkTypeInfo.class.getName();

  
  public String toString() {
    return getConceptualClassname();
  }
  

  public String getConceptualClassname() {
    return CLASSNAME;
  }
  
  public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname()) ;
  }
  
  /**
   * This is the first and only value in the stream form, and readVersion compares the stored value
   * with it. Changing it makes every stream written earlier fail to load unless readOldVersion
   * accepts the old value.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  public void writeExternal(java.io.ObjectOutput output)
                throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

  }

  public void readExternal(java.io.ObjectInput input)
                throws java.io.IOException, java.lang.ClassNotFoundException {
    long version = input.readLong();
    readVersion((HangingChangeLinkTypeInfo)this, input, version, false,  false);

  }

  public void writeExternal(wt.pds.PersistentStoreIfc output)
                throws SQLException, wt.pom.DatastoreException {
  }

  public void readExternal(wt.pds.PersistentRetrieveIfc input)
                throws SQLException, wt.pom.DatastoreException {
  }

  boolean readVersion957977401221134810L(java.io.ObjectInput input, long version, boolean wasSuperRead) throws IOException, ClassNotFoundException {
    return true;
  }

  protected boolean readVersion(HangingChangeLinkTypeInfo theObject, java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    int thisVersion = 1;

    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, version, wereAnyNewFieldsNonDefault);
    }
    // In this class readOldVersion always throws, so the lines below run only when a same-package
    // subclass overrides it to accept an older tag.
    boolean wereAnyOfHisParentsFieldsNonDefault =  readOldVersion(input, version, wasSuperRead, wereAnyNewFieldsNonDefault);
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return wereAnyOfHisParentsFieldsNonDefault;
  }
  boolean readOldVersion(java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
