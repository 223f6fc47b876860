/*
 * Supplies ERPMaterialTypeInfo with version-only externalization and a conceptual class name used
 * for toString and introspection lookup. readExternal pulls the leading long and hands it to
 * readVersion; the current value is accepted without reading more, and any other value is passed
 * to readOldVersion, which throws InvalidClassException. No data is mapped to the persistent
 * store.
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

public abstract class _ERPMaterialTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.esi.esiResource";
   /**
    * Holds the concrete subclass's name, not this abstract base's, for every name-based method
    * here.
    */
   static final String CLASSNAME = ERPMaterialTypeInfo.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

   public String toString() {
      return this.getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      // Writes only the version, which readVersion compares with EXTERNALIZATION_VERSION_UID.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast succeeds only when the runtime object is an ERPMaterialTypeInfo.
      this.readVersion((ERPMaterialTypeInfo)this, (ObjectInput)input, version, false, false);
   }

   /**
    * No instance fields are declared, so the store write and read are empty.
    */
   public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
   }

   /**
    * Success needs no further reads because nothing follows the version long.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long filedVersion, boolean passive) throws IOException, ClassNotFoundException {
      return true;
   }

   protected boolean readVersion(ERPMaterialTypeInfo that, ObjectInput aStream, long version, boolean inheriting, boolean skipSuper) throws IOException, ClassNotFoundException {
      int inheritedVersion = 1;
      if (version == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(aStream, version, skipSuper);
      } else {
         // A stream holding, say, version 5 reaches this call; the exception message quotes 5
         // beside the local value.
         boolean badRead = this.readOldVersion(aStream, version, inheriting, skipSuper);
         // Only reached if readOldVersion returns, and limited to PDSObjectInput streams.
         if (aStream instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

         return badRead;
      }
   }

   boolean readOldVersion(ObjectInput aStream, long version, boolean inheriting, boolean skipSuper) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
