package wt.iba.definition;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class AbstractAttributeDefinition extends WTObject implements AttributeDefinition, AttributeHierarchyParent, Externalizable {
   static final long serialVersionUID = 1L;
   static final String CLASSNAME = AbstractAttributeDefinition.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 1L;

   public static final String NAME = "name";
   public static final String DISPLAY_NAME = "displayName";
   public static final String DESCRIPTION = "description";
   public static final String HIERARCHY_ID = "hierarchyID";
   public static final String HIERARCHY_DISPLAY_NAME = "hierarchyDisplayName";
   public static final String LOGICAL_IDENTIFIER = "logicalIdentifier";
   public static final String DEFINITION_PARENT_REFERENCE = "definitionParentReference";
   public static final String SIBLING_ID = "siblingID";
   public static final String COUNTERPART_ID = "counterpartID";

   String name;
   String displayName;
   String description;
   String hierarchyID;
   String hierarchyDisplayName;
   String logicalIdentifier;
   ObjectReference definitionParentReference;
   int siblingID;
   String counterpartID;

   public String getName() {
      return name;
   }

   public void setName(String name) throws WTPropertyVetoException {
      this.name = name;
   }

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) throws WTPropertyVetoException {
      this.displayName = displayName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) throws WTPropertyVetoException {
      this.description = description;
   }

   public String getHierarchyID() {
      return hierarchyID;
   }

   public void setHierarchyID(String hierarchyID) throws WTPropertyVetoException {
      this.hierarchyID = hierarchyID;
   }

   public String getHierarchyDisplayName() {
      return hierarchyDisplayName;
   }

   public void setHierarchyDisplayName(String hierarchyDisplayName) throws WTPropertyVetoException {
      this.hierarchyDisplayName = hierarchyDisplayName;
   }

   public String getLogicalIdentifier() {
      return logicalIdentifier;
   }

   public void setLogicalIdentifier(String logicalIdentifier) throws WTPropertyVetoException {
      this.logicalIdentifier = logicalIdentifier;
   }

   public ObjectReference getDefinitionParentReference() {
      return definitionParentReference;
   }

   public void setDefinitionParentReference(ObjectReference definitionParentReference) throws WTPropertyVetoException {
      this.definitionParentReference = definitionParentReference;
   }

   public int getSiblingID() {
      return siblingID;
   }

   public void setSiblingID(int siblingID) throws WTPropertyVetoException {
      this.siblingID = siblingID;
   }

   public String getCounterpartID() {
      return counterpartID;
   }

   public void setCounterpartID(String counterpartID) throws WTPropertyVetoException {
      this.counterpartID = counterpartID;
   }

   public String getValueClassname() {
      String definition = getConceptualClassname();
      String type = definition.substring(definition.lastIndexOf('.') + 1, definition.length() - "Definition".length());
      return "wt.iba.value." + type + "Value";
   }

   public AttributeDefinitionReference getAttributeDefinitionReference() throws WTException {
      if (this instanceof BooleanDefinition) {
         return BooleanDefinitionReference.newBooleanDefinitionReference((BooleanDefinition) this);
      } else if (this instanceof FloatDefinition) {
         return FloatDefinitionReference.newFloatDefinitionReference((FloatDefinition) this);
      } else if (this instanceof IntegerDefinition) {
         return IntegerDefinitionReference.newIntegerDefinitionReference((IntegerDefinition) this);
      } else if (this instanceof RatioDefinition) {
         return RatioDefinitionReference.newRatioDefinitionReference((RatioDefinition) this);
      } else if (this instanceof ReferenceDefinition) {
         return ReferenceDefinitionReference.newReferenceDefinitionReference((ReferenceDefinition) this);
      } else if (this instanceof StringDefinition) {
         return StringDefinitionReference.newStringDefinitionReference((StringDefinition) this);
      } else if (this instanceof TimestampDefinition) {
         return TimestampDefinitionReference.newTimestampDefinitionReference((TimestampDefinition) this);
      } else if (this instanceof URLDefinition) {
         return URLDefinitionReference.newURLDefinitionReference((URLDefinition) this);
      } else if (this instanceof UnitDefinition) {
         return UnitDefinitionReference.newUnitDefinitionReference((UnitDefinition) this);
      }
      AttributeDefinitionReference reference = new AttributeDefinitionReference();
      reference.initialize(this);
      return reference;
   }

   public AttributeHierarchyParent getParent() {
      return definitionParentReference == null ? null : (AttributeHierarchyParent) definitionParentReference.getObject();
   }

   public void setParent(AttributeHierarchyParent parent) throws WTException {
      definitionParentReference = parent == null ? null : ObjectReference.newObjectReference(parent);
   }

   @Override
   public String getIdentity() {
      return name == null ? super.getIdentity() : name;
   }

   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(name);
      output.writeObject(displayName);
      output.writeObject(description);
      output.writeObject(hierarchyID);
      output.writeObject(hierarchyDisplayName);
      output.writeObject(logicalIdentifier);
      output.writeObject(definitionParentReference);
      output.writeInt(siblingID);
      output.writeObject(counterpartID);
   }

   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      readVersion(this, input, input.readLong(), false, false);
   }

   @Override
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      super.writeExternal(store);
      store.setString(NAME, name);
      store.setString(DISPLAY_NAME, displayName);
      store.setString(DESCRIPTION, description);
      store.setString(HIERARCHY_ID, hierarchyID);
      store.setString(HIERARCHY_DISPLAY_NAME, hierarchyDisplayName);
      store.setString(LOGICAL_IDENTIFIER, logicalIdentifier);
      store.writeObject(DEFINITION_PARENT_REFERENCE, definitionParentReference, ObjectReference.class, true);
      store.setInt(SIBLING_ID, siblingID);
      store.setString(COUNTERPART_ID, counterpartID);
   }

   @Override
   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      name = retrieve.getString(NAME);
      displayName = retrieve.getString(DISPLAY_NAME);
      description = retrieve.getString(DESCRIPTION);
      hierarchyID = retrieve.getString(HIERARCHY_ID);
      hierarchyDisplayName = retrieve.getString(HIERARCHY_DISPLAY_NAME);
      logicalIdentifier = retrieve.getString(LOGICAL_IDENTIFIER);
      definitionParentReference = (ObjectReference) retrieve.readObject(DEFINITION_PARENT_REFERENCE, definitionParentReference, ObjectReference.class, true);
      siblingID = retrieve.getInt(SIBLING_ID);
      counterpartID = retrieve.getString(COUNTERPART_ID);
   }

   boolean readVersion1L(ObjectInput input, long versionUid, boolean superDone) throws IOException, ClassNotFoundException {
      if (!superDone) {
         super.readExternal(input);
      }
      name = (String) input.readObject();
      displayName = (String) input.readObject();
      description = (String) input.readObject();
      hierarchyID = (String) input.readObject();
      hierarchyDisplayName = (String) input.readObject();
      logicalIdentifier = (String) input.readObject();
      definitionParentReference = (ObjectReference) input.readObject();
      siblingID = input.readInt();
      counterpartID = (String) input.readObject();
      return true;
   }

   protected boolean readVersion(AbstractAttributeDefinition definition, ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (versionUid == EXTERNALIZATION_VERSION_UID) {
         return readVersion1L(input, versionUid, superDone);
      }
      return readOldVersion(input, versionUid, passThrough, superDone);
   }

   boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
