/*
 * Externalizes a type with no data fields under the conceptual class name of
 * IssueImplementedByTypeInfo. The Java stream carries one long version tag, written by
 * writeExternal and checked by readVersion when readExternal reads it back. A stored tag that
 * differs from EXTERNALIZATION_VERSION_UID goes to readOldVersion, which throws
 * InvalidClassException. The database read and write methods exchange no columns.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

// The Java class _IssueImplementedByTypeInfo is externalizable
public abstract class _IssueImplementedByTypeInfo implements wt.fc.ObjectMappable, Externalizable {
  final static long serialVersionUID = 1L;

  final static String RESOURCE = "wt.change2.change2Resource";
  /**
   * Names the concrete subclass, so toString, getClassInfo and the error text in readOldVersion
   * all report IssueImplementedByTypeInfo.
   */
  final static String CLASSNAME = IssueImplementedByTypeInfo.class.getName();

  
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
   * Written at the start of the stream and compared on read. If it is changed, streams written
   * with the old value are rejected unless readOldVersion is overridden to accept them.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  public void writeExternal(java.io.ObjectOutput output)
                throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

  }

  public void readExternal(java.io.ObjectInput input)
                throws java.io.IOException, java.lang.ClassNotFoundException {
    long version = input.readLong();
    // The false flags mean no parent data has been read yet. The boolean result is ignored.
    readVersion((IssueImplementedByTypeInfo)this, input, version, false,  false);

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

  protected boolean readVersion(IssueImplementedByTypeInfo theObject, java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    int thisVersion = 1;

    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, version, wereAnyNewFieldsNonDefault);
    }
    // Because readOldVersion always throws here, the PDSObjectInput check below runs only in a
    // same-package subclass that overrides it.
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
