package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class ReferenceDefinition extends AbstractAttributeDefinition {
   static final long serialVersionUID = 1L;

   public static final String REFERENCED_CLASSNAME = "referencedClassname";

   String referencedClassname;

   public String getReferencedClassname() {
      return referencedClassname;
   }

   public void setReferencedClassname(String referencedClassname) throws WTPropertyVetoException {
      this.referencedClassname = referencedClassname;
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(referencedClassname);
   }

   @Override
   boolean readVersion1L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      super.readVersion1L(input, versionUid, superDone);
      referencedClassname = (String) input.readObject();
      return true;
   }

   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
      store.setString(REFERENCED_CLASSNAME, referencedClassname);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      referencedClassname = retrieve.getString(REFERENCED_CLASSNAME);
   }
}
