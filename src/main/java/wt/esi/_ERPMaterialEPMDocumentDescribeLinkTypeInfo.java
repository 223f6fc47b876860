/*
 * Gives ERPMaterialEPMDocumentDescribeLinkTypeInfo an externalized form holding only a version
 * long, plus identity by conceptual class name. writeExternal emits that long; readExternal reads
 * it back and passes it to readVersion, which accepts only the current value and routes any other
 * to readOldVersion, which throws. The persistent-store methods map no columns.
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

public abstract class _ERPMaterialEPMDocumentDescribeLinkTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.esi.esiResource";
   /**
    * Names the concrete subclass, so toString and getClassInfo report it rather than this abstract
    * base.
    */
   static final String CLASSNAME = ERPMaterialEPMDocumentDescribeLinkTypeInfo.class.getName();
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
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // The cast requires the runtime object to be an ERPMaterialEPMDocumentDescribeLinkTypeInfo,
      // else ClassCastException.
      this.readVersion((ERPMaterialEPMDocumentDescribeLinkTypeInfo)this, (ObjectInput)input, version, false, false);
   }

   /**
    * No instance fields exist here, so nothing goes to or comes from the persistent store.
    */
   public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
   }

   /**
    * The current format holds nothing after the version long, so no bytes are read.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long filedVersion, boolean passive) throws IOException, ClassNotFoundException {
      return true;
   }

   protected boolean readVersion(ERPMaterialEPMDocumentDescribeLinkTypeInfo that, ObjectInput aStream, long version, boolean inheriting, boolean skipSuper) throws IOException, ClassNotFoundException {
      int inheritedVersion = 1;
      if (version == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(aStream, version, skipSuper);
      } else {
         // For example, a stream starting with 1 lands here and readOldVersion throws
         // InvalidClassException quoting 1 and the local version.
         boolean badRead = this.readOldVersion(aStream, version, inheriting, skipSuper);
         // Reached only if readOldVersion returns, and then only for PDSObjectInput streams.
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
