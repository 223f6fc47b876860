/*
 * Serializes a type that has no fields, identified by the conceptual class name of
 * ImpactsTypeInfo. The stream form is just one long version tag. writeExternal emits it, and
 * readExternal reads it and passes it to readVersion. A matching tag is accepted as is. Any other
 * tag goes to readOldVersion, which raises InvalidClassException here. The database read and write
 * methods store and load nothing.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

// The Java class _ImpactsTypeInfo is externalizable
public abstract class _ImpactsTypeInfo implements wt.fc.ObjectMappable, Externalizable {
  final static long serialVersionUID = 1L;

  final static String RESOURCE = "wt.change2.change2Resource";
  /**
   * Uses the concrete ImpactsTypeInfo name, so introspection lookups and toString describe that
   * class, not this abstract parent.
   */
  final static String CLASSNAME = ImpactsTypeInfo.class.getName();

  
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
   * Every stream written by this class starts with this value. readVersion rejects a stream whose
   * stored value differs, so changing this constant breaks reading of existing data.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  public void writeExternal(java.io.ObjectOutput output)
                throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

  }

  public void readExternal(java.io.ObjectInput input)
                throws java.io.IOException, java.lang.ClassNotFoundException {
    long version = input.readLong();
    // Both flags are false because nothing from any parent or new field has been read at this
    // point. The returned boolean is discarded.
    readVersion((ImpactsTypeInfo)this, input, version, false,  false);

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

  protected boolean readVersion(ImpactsTypeInfo theObject, java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    int thisVersion = 1;

    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, version, wereAnyNewFieldsNonDefault);
    }
    // readOldVersion always throws in this class. The rewrite request below runs only if a
    // same-package subclass overrides it to handle an older tag.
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
