/*
 * Supplies introspection and externalization for ERPMaterialDocumentDescribeLinkTypeInfo, which
 * carries no data of its own. writeExternal writes only the version constant. readExternal reads a
 * long and sends it through readVersion: the current version reads nothing further and reports
 * complete, and any other value goes to readOldVersion, which throws InvalidClassException. The
 * datastore overloads store and retrieve nothing, and the concrete class name serves as both
 * toString and the introspection key.
 */
package wt.esi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _ERPMaterialDocumentDescribeLinkTypeInfo implements ObjectMappable, Externalizable {

  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.esi.esiResource";
  /**
   * Taken from the concrete subclass, so toString, introspection and error messages all report
   * that class.
   */
  static final String CLASSNAME = ERPMaterialDocumentDescribeLinkTypeInfo.class.getName();

  /**
   *  externalization version
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

  public String toString() {
    return getConceptualClassname();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  /**
   *  writes externalization data for objects of class <b>_ERPMaterialDocumentDescribeLinkTypeInfo</b>.
   */
  public void writeExternal( ObjectOutput output) throws IOException {
    // The version marker is the whole externalized payload.
    output.writeLong( EXTERNALIZATION_VERSION_UID );
  }

  /**
   *  reads externalization data for objects of class <b>_ERPMaterialDocumentDescribeLinkTypeInfo</b>.
   */
  public void readExternal( ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // The cast requires this object to be an ERPMaterialDocumentDescribeLinkTypeInfo instance.
    readVersion( (ERPMaterialDocumentDescribeLinkTypeInfo) this, input, version, false, false );
  }

  /**
   * There are no columns to write, because the class declares no persistent fields.
   */
  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
  }

  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
  }

  /**
   * reads data for current externalization version
   */ 
  boolean readVersion957977401221134810L( ObjectInput input, long version, boolean superAlreadyRead ) throws IOException, ClassNotFoundException {
    boolean complete = true;
    return complete;
  }
  
  /**
   * reads data for the given externalization version.
   */
  protected boolean readVersion( ERPMaterialDocumentDescribeLinkTypeInfo obj, ObjectInput input, long version, boolean complete, boolean superAlreadyRead ) throws IOException, ClassNotFoundException {
    // A matching version reads no further bytes and returns true.
    if( version==EXTERNALIZATION_VERSION_UID ) {
      complete = readVersion957977401221134810L( input, version, superAlreadyRead );
    } else {
      complete = readOldVersion( input, version, complete, superAlreadyRead );
      // If readOldVersion returns normally for a stream from the datastore, the stored blob is
      // flagged to be rewritten in the current format.
      if ( input instanceof PDSObjectInput) {
        // request reserialization of this object
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return complete;
  }

  /**
   * older externalization versions are not supported.
   */
  boolean readOldVersion( ObjectInput input, long version, boolean complete, boolean superAlreadyRead ) throws IOException, ClassNotFoundException {
    // The message carries both the stream's version and the local version.
    throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }

}
