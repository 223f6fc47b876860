/*
 * Defines the externalized form of ERPMaterialLinkTypeInfo as a lone version long and reports the
 * subclass's conceptual class name for toString and introspection. Reading takes the long from the
 * stream and lets readVersion compare it with EXTERNALIZATION_VERSION_UID: a match succeeds
 * without further reads, and a mismatch goes to readOldVersion, which throws. Persistent-store
 * mapping is empty.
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

public abstract class _ERPMaterialLinkTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.esi.esiResource";
   static final String CLASSNAME = ERPMaterialLinkTypeInfo.class.getName();
   /**
    * Both written by writeExternal and required by readVersion; changing it makes streams written
    * with the old value unreadable.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

   public String toString() {
      return this.getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      // Uses the conceptual name, so the metadata is that of ERPMaterialLinkTypeInfo.
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Fails with ClassCastException unless the object is an ERPMaterialLinkTypeInfo.
      this.readVersion((ERPMaterialLinkTypeInfo)this, (ObjectInput)input, version, false, false);
   }

   /**
    * With no instance fields, neither store method moves any data.
    */
   public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
   }

   /**
    * Reads nothing further and returns true, since the current format ends at the version long.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long filedVersion, boolean passive) throws IOException, ClassNotFoundException {
      return true;
   }

   protected boolean readVersion(ERPMaterialLinkTypeInfo that, ObjectInput aStream, long version, boolean inheriting, boolean skipSuper) throws IOException, ClassNotFoundException {
      int inheritedVersion = 1;
      if (version == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(aStream, version, skipSuper);
      } else {
         // Any version but the current one, such as 0, ends here in the InvalidClassException
         // thrown by readOldVersion.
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
