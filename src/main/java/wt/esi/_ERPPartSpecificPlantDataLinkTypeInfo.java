/*
 * Gives ERPPartSpecificPlantDataLinkTypeInfo a serialized form consisting solely of a version
 * long, and identifies instances by the subclass's conceptual class name. writeExternal and
 * readExternal pair up through that long: readVersion accepts the current
 * EXTERNALIZATION_VERSION_UID with no further reads and sends anything else to readOldVersion,
 * which throws. The persistent-store methods are empty.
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

public abstract class _ERPPartSpecificPlantDataLinkTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.esi.esiResource";
   static final String CLASSNAME = ERPPartSpecificPlantDataLinkTypeInfo.class.getName();
   /**
    * Must match on both sides; a stream written with another value fails to read.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

   public String toString() {
      return this.getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      // Introspection is keyed by the conceptual name, so this returns the subclass's metadata.
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Throws ClassCastException unless this object is an ERPPartSpecificPlantDataLinkTypeInfo.
      this.readVersion((ERPPartSpecificPlantDataLinkTypeInfo)this, (ObjectInput)input, version, false, false);
   }

   /**
    * The class has no instance fields to store or retrieve.
    */
   public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
   }

   /**
    * Nothing follows the version long in the current format, so this returns true at once.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long filedVersion, boolean passive) throws IOException, ClassNotFoundException {
      return true;
   }

   protected boolean readVersion(ERPPartSpecificPlantDataLinkTypeInfo that, ObjectInput aStream, long version, boolean inheriting, boolean skipSuper) throws IOException, ClassNotFoundException {
      int inheritedVersion = 1;
      if (version == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(aStream, version, skipSuper);
      } else {
         // For example, version 2 from the stream lands here, and readOldVersion throws
         // InvalidClassException quoting 2 and the local value.
         boolean badRead = this.readOldVersion(aStream, version, inheriting, skipSuper);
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
