package wt.iba.definition;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AttributeDefinitionReference extends ObjectReference {
   static final long serialVersionUID = 1L;
   static final String CLASSNAME = AttributeDefinitionReference.class.getName();
   public static final String HIERARCHY_ID = "hierarchyID";

   String hierarchyID;

   public static AttributeDefinitionReference newAttributeDefinitionReference(AttributeDefDefaultView view) throws WTException {
      AttributeDefinitionReference reference = new AttributeDefinitionReference();
      reference.initialize(view);
      return reference;
   }

   protected void initialize(AbstractAttributeDefinition definition) throws WTException {
      setObject(definition);
      hierarchyID = definition.getHierarchyID();
   }

   protected void initialize(AttributeDefDefaultView view) throws WTException {
      setKey(view.getObjectID());
      hierarchyID = view.getHierarchyID();
   }

   public String getHierarchyID() {
      return hierarchyID;
   }

   public void setHierarchyID(String hierarchyID) throws WTPropertyVetoException {
      this.hierarchyID = hierarchyID;
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(hierarchyID);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
      hierarchyID = (String) input.readObject();
   }

   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
      store.setString(HIERARCHY_ID, hierarchyID);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      hierarchyID = retrieve.getString(HIERARCHY_ID);
   }

   protected boolean readVersion(AttributeDefinitionReference reference, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      return readOldVersion(input, versionUid, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid);
   }
}
