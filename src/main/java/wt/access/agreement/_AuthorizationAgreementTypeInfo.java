/*
 * Describes an agreement type whose Java-serialized form is only a version number. writeExternal
 * writes EXTERNALIZATION_VERSION_UID, and readExternal reads it back and hands it to readVersion.
 * readVersion accepts a matching number and reads nothing more. Any other number goes to
 * readOldVersion, which throws here. The database read and write methods transfer no columns.
 */
package wt.access.agreement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

public abstract class _AuthorizationAgreementTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;

   /**
    * Resource bundle name for this package's localized text.
    */
   static final String RESOURCE = "wt.access.agreement.agreementResource";

   /**
    * Taken from the concrete subclass, so getConceptualClassname and the error message name that
    * class rather than this abstract one.
    */
   static final String CLASSNAME = AuthorizationAgreementTypeInfo.class.getName();

   public String toString() {
      return getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      // Looks up introspection metadata by the conceptual class name, not by getClass().
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version number is the entire serialized payload. readExternal must see it first.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   public void readExternal(ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      long readEVUID = input.readLong();
      // Both flags are false, which marks a plain stream read rather than an evolved-blob or
      // class-externalizable read.
      readVersion((AuthorizationAgreementTypeInfo) this, (ObjectInput) input, readEVUID, false, false);
   }

   /**
    * Writes no columns, so this type adds nothing to a database row.
    */
   public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
   }

   public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
   }

   /**
    * The current-version reader has no fields to read, so it always reports success.
    */
   boolean readVersion957977401221134810L(ObjectInput input, long readEVUID, boolean follow) throws IOException, java.lang.ClassNotFoundException {
      boolean success = true;
      return success;
   }

   protected boolean readVersion(AuthorizationAgreementTypeInfo resolvedLink, ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag,
         boolean readAttributesFromClassExternalizable) throws IOException, java.lang.ClassNotFoundException {
      boolean success = false;

      if (readEVUID == EXTERNALIZATION_VERSION_UID) {
         success = readVersion957977401221134810L(input, readEVUID, readAttributesFromClassExternalizable);
      } else {
         // readOldVersion throws here. The rewrite request below can run only if a same-package
         // subclass overrides readOldVersion to return normally.
         success = readOldVersion(input, readEVUID, readEvolvedBlobbedObjectFlag, readAttributesFromClassExternalizable);
         if (input instanceof PDSObjectInput) {
            // Asks for a stored blob read from an older version to be written back in the current
            // format.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag, boolean readAttributesFromClassExternalizable)
         throws IOException, java.lang.ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readEVUID
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
