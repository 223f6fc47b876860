/*
 * Base for an ObjectMappable type-info object with no fields of its own. Its Java serialized form
 * is just EXTERNALIZATION_VERSION_UID, and its datastore read and write do nothing. readExternal
 * reads the UID, and readVersion either accepts it and reads nothing more or hands it to
 * readOldVersion.
 */
package wt.change2;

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

public abstract class _WTChangeProposalTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   /**
    * Names the concrete WTChangeProposalTypeInfo subclass; toString, getConceptualClassname and
    * introspection all return or use this value.
    */
   static final String CLASSNAME = WTChangeProposalTypeInfo.class.getName();
   
   public String toString() {
      return this.getConceptualClassname();
   }
   
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }
   
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   
   public void writeExternal(ObjectOutput output) throws IOException {
      // Writes only the version UID, since no parent or field data follows it.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }
   
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long anEvolutionVersionUID = input.readLong();
      // The cast throws ClassCastException unless this object is a WTChangeProposalTypeInfo; both
      // suppress flags are false on this path.
      this.readVersion((WTChangeProposalTypeInfo)this, input, anEvolutionVersionUID, false, false);
   }
   
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
   }
   
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
   }
   
   /**
    * Nothing follows the UID in the current layout, so this reads no further input and returns
    * true whatever suppressRead is.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long anEvolutionVersionUID, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      return result;
   }
   
   protected boolean readVersion(WTChangeProposalTypeInfo _this, ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      // Any UID other than the local one reaches readOldVersion, which here throws
      // InvalidClassException with both values. The rewrite request after it runs only if an
      // override returns normally on a PDSObjectInput.
      if (anEvolutionVersionUID == EXTERNALIZATION_VERSION_UID) {
         result = this.readVersion957977401221134810L(input, anEvolutionVersionUID, suppressRead);
      } else {
         result = this.readOldVersion(input, anEvolutionVersionUID, suppressSuper, suppressRead);
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return result;
   }
   
   boolean readOldVersion(ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(WTChangeProposalTypeInfo.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + anEvolutionVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
