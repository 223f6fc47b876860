package wt.iba.definition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AttributeOrganizer extends WTObject implements AttributeHierarchyParent, AttributeHierarchyChild, Externalizable {
   static final long serialVersionUID = 1L;

   public static final String NAME = "name";
   public static final String DESCRIPTION = "description";
   public static final String HIERARCHY_DISPLAY_NAME = "hierarchyDisplayName";
   public static final String ORGANIZER_PARENT_REFERENCE = "organizerParentReference";
   public static final String COUNTERPART_ID = "counterpartID";

   String name;
   String description;
   String hierarchyDisplayName;
   ObjectReference organizerParentReference;
   String counterpartID;

   public String getName() {
      return name;
   }

   public void setName(String name) throws WTPropertyVetoException {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) throws WTPropertyVetoException {
      this.description = description;
   }

   public String getHierarchyDisplayName() {
      return hierarchyDisplayName;
   }

   public void setHierarchyDisplayName(String hierarchyDisplayName) throws WTPropertyVetoException {
      this.hierarchyDisplayName = hierarchyDisplayName;
   }

   public ObjectReference getOrganizerParentReference() {
      return organizerParentReference;
   }

   public void setOrganizerParentReference(ObjectReference organizerParentReference) throws WTPropertyVetoException {
      this.organizerParentReference = organizerParentReference;
   }

   public String getCounterpartID() {
      return counterpartID;
   }

   public void setCounterpartID(String counterpartID) throws WTPropertyVetoException {
      this.counterpartID = counterpartID;
   }

   public boolean isValidChild(AttributeOrganizer child) {
      if (!PersistenceHelper.isPersistent(child)) {
         return true;
      }
      ObjectIdentifier childId = PersistenceHelper.getObjectIdentifier(child);
      for (AttributeOrganizer organizer = this; organizer != null; organizer = (AttributeOrganizer) organizer.getParent()) {
         if (childId.equals(PersistenceHelper.getObjectIdentifier(organizer))) {
            return false;
         }
      }
      return true;
   }

   public AttributeHierarchyParent getParent() {
      return organizerParentReference == null ? null : (AttributeHierarchyParent) organizerParentReference.getObject();
   }

   public void setParent(AttributeHierarchyParent parent) throws WTException {
      organizerParentReference = parent == null ? null : ObjectReference.newObjectReference(parent);
   }

   @Override
   public String getIdentity() {
      return name == null ? super.getIdentity() : name;
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      super.writeExternal(output);
      output.writeObject(name);
      output.writeObject(description);
      output.writeObject(hierarchyDisplayName);
      output.writeObject(organizerParentReference);
      output.writeObject(counterpartID);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
      name = (String) input.readObject();
      description = (String) input.readObject();
      hierarchyDisplayName = (String) input.readObject();
      organizerParentReference = (ObjectReference) input.readObject();
      counterpartID = (String) input.readObject();
   }

   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
      store.setString(NAME, name);
      store.setString(DESCRIPTION, description);
      store.setString(HIERARCHY_DISPLAY_NAME, hierarchyDisplayName);
      store.writeObject(ORGANIZER_PARENT_REFERENCE, organizerParentReference, ObjectReference.class, true);
      store.setString(COUNTERPART_ID, counterpartID);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      name = retrieve.getString(NAME);
      description = retrieve.getString(DESCRIPTION);
      hierarchyDisplayName = retrieve.getString(HIERARCHY_DISPLAY_NAME);
      organizerParentReference = (ObjectReference) retrieve.readObject(ORGANIZER_PARENT_REFERENCE, organizerParentReference, ObjectReference.class, true);
      counterpartID = retrieve.getString(COUNTERPART_ID);
   }
}
