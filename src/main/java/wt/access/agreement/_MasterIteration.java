/*
 * Links an agreement master (role A) to one agreement iteration (role B) through a foreign-key
 * link. The typed accessors cast the superclass's role objects, and the iteration setter is
 * protected. This class adds no fields, so its Java stream form is just a version number followed
 * by the ForeignKeyLink data. Its database form is exactly the superclass's. On read, the version
 * number selects the current-format reader; any other number is rejected by readOldVersion.
 */
package wt.access.agreement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable {
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.access.agreement.agreementResource";

   static final String CLASSNAME = MasterIteration.class.getName();

   /**
    * Role name for the role-A end, which getMaster and setMaster reach.
    */
   public static final String MASTER_ROLE = "master";

   /**
    * Role name for the role-B end, reached through getIteration and setIteration.
    */
   public static final String ITERATION_ROLE = "iteration";

   public AuthorizationAgreementMaster getMaster() {
      // The cast throws ClassCastException if role A holds an object of some other type.
      return (AuthorizationAgreementMaster) getRoleAObject();
   }

   public void setMaster(AuthorizationAgreementMaster master) throws WTPropertyVetoException {
      setRoleAObject(master);
   }

   public AuthorizationAgreement getIteration() {
      // The cast fails the same way if role B holds something other than an
      // AuthorizationAgreement.
      return (AuthorizationAgreement) getRoleBObject();
   }

   /**
    * Protected, so outside code can set the master but not the iteration.
    */
   protected void setIteration(AuthorizationAgreement iteration) throws WTPropertyVetoException {
      setRoleBObject(iteration);
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      String displayName;
      try {
         // Falls back to a tail of the conceptual class name if introspection throws, so a display
         // name is still returned.
         displayName = getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         displayName = WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return displayName;
   }

   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

   public void writeExternal(ObjectOutput output) throws IOException {
      // The version number precedes the link data, matching what readExternal reads first.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   }

   /**
    * Gives subclasses that override writeExternal access to ForeignKeyLink's version.
    */
   protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      long readEVUID = input.readLong();
      // follow is false, so the current-version reader also reads the ForeignKeyLink data.
      readVersion((MasterIteration) this, (ObjectInput) input, readEVUID, false, false);
   }

   protected void super_readExternal_MasterIteration(ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Delegates fully, so the row holds only the columns ForeignKeyLink writes.
    */
   public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(output);
   }

   public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(input);
   }

   boolean readVersion2454203546147727912L(ObjectInput input, long readEVUID, boolean follow) throws IOException, java.lang.ClassNotFoundException {
      boolean success = true;
      // Skips the superclass read when the caller has already consumed that data. There is nothing
      // else to read.
      if (!follow) {
         super.readExternal(input);
      }
      return success;
   }

   protected boolean readVersion(MasterIteration resolvedLink, ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag,
         boolean readAttributesFromClassExternalizable) throws IOException, java.lang.ClassNotFoundException {
      boolean success = false;

      if (readEVUID == EXTERNALIZATION_VERSION_UID) {
         success = readVersion2454203546147727912L(input, readEVUID, readAttributesFromClassExternalizable);
      } else {
         // readOldVersion throws unless a same-package subclass overrides it. Only then can a PDS
         // read reach the rewrite request.
         success = readOldVersion(input, readEVUID, readEvolvedBlobbedObjectFlag, readAttributesFromClassExternalizable);
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return success;
   }

   protected boolean super_readVersion_MasterIteration(_MasterIteration resolvedLink, ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag,
         boolean readAttributesFromClassExternalizable) throws IOException, java.lang.ClassNotFoundException {
      // Lets subclasses that override readVersion still use ForeignKeyLink's version handling.
      return super.readVersion(resolvedLink, input, readEVUID, readEvolvedBlobbedObjectFlag, readAttributesFromClassExternalizable);
   }

   boolean readOldVersion(ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag, boolean readAttributesFromClassExternalizable)
         throws IOException, java.lang.ClassNotFoundException {
      // Reports the stream's version number next to the local one when they differ.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readEVUID
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
