package wt.access;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _AdHocAclSpec extends WTObject implements Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.access.accessResource";
   static final String CLASSNAME = AdHocAclSpec.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 2616356170591962670L;
   public static final String ROLE_PERMISSIONS = "rolePermissions";

   Serializable rolePermissions;

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(rolePermissions);
   }
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long sUID = input.readLong();
      readVersion((AdHocAclSpec) this, input, sUID, false, false);
   }
   protected void super_readExternal_AdHocAclSpec(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setInlineObject(ROLE_PERMISSIONS, "blob$" + ROLE_PERMISSIONS, rolePermissions);
   }
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      rolePermissions = (Serializable) input.getInlineObject(ROLE_PERMISSIONS, "blob$" + ROLE_PERMISSIONS);
   }

   boolean readVersion2616356170591962670L(ObjectInput input, long sUID, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         super.readExternal(input);
      }
      rolePermissions = (Serializable) input.readObject();
      return true;
   }

   protected boolean readVersion(AdHocAclSpec thisObject, ObjectInput input, long sUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (sUID == EXTERNALIZATION_VERSION_UID) {
         return thisObject.readVersion2616356170591962670L(input, sUID, superDone);
      }
      boolean success = readOldVersion(input, sUID, passThrough, superDone);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   protected boolean super_readVersion_AdHocAclSpec(_AdHocAclSpec thisObject, ObjectInput input, long sUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return super.readVersion((WTObject) thisObject, input, sUID, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long sUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
