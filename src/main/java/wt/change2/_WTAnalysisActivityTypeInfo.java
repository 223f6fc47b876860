/*
 * Carries type information for an analysis activity with no persistent fields of its own. The
 * stream form consists only of a version long. Reading checks that long and then reads nothing
 * more. The column form writes and reads nothing, and toString returns the class name.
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

public abstract class _WTAnalysisActivityTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   static final String CLASSNAME = WTAnalysisActivityTypeInfo.class.getName();

   public String toString() {
      return getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is the entire stream content, since the class declares no fields to write
      // after it.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long externalizationVersionUID_Stream = input.readLong();
      readVersion((WTAnalysisActivityTypeInfo)this, input, externalizationVersionUID_Stream, false, false);
   }

   /**
    * No columns are stored, and readExternal below has none to read.
    */
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
   }

   /**
    * Nothing follows the version in the stream, so this just reports success.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long version, boolean useDefaults) throws IOException, ClassNotFoundException {
      return true;
   }

   protected boolean readVersion(WTAnalysisActivityTypeInfo classInstance, ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      // A version other than EXTERNALIZATION_VERSION_UID is passed to readOldVersion, which throws
      // InvalidClassException. Because of this, the rewrite request that follows is reached only
      // if an override returns normally.
      if (externalizationVersionUID_Stream == EXTERNALIZATION_VERSION_UID)
         return readVersion957977401221134810L(input, externalizationVersionUID_Stream, computed_);
      computed_ = readOldVersion(input, externalizationVersionUID_Stream, useDefaults, computed_);
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return computed_;
   }

   boolean readOldVersion(ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+externalizationVersionUID_Stream+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
   }
}
