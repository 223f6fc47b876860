package wt.epm.workspaces;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baselineable;

public abstract class _EPMInitialCheckinData implements Persistable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
   static final String CLASSNAME = EPMInitialCheckinData.class.getName();

   public static final String ORIGINAL_NUMBER = "originalNumber";
   public static final String NEW_OBJECT = "newObject";
   public static final String NEW_OBJECT_REFERENCE = "newObjectReference";
   public static final String TARGET_FOLDER = "targetFolder";
   public static final String TARGET_FOLDER_REFERENCE = "targetFolderReference";

   static int ORIGINAL_NUMBER_UPPER_LIMIT = -1;

   String originalNumber;
   ObjectReference newObjectReference;
   ObjectReference targetFolderReference;
   PersistInfo thePersistInfo = new PersistInfo();

   public String getOriginalNumber() {
      return originalNumber;
   }

   public void setOriginalNumber(String originalNumber) throws WTPropertyVetoException {
      originalNumberValidate(originalNumber);
      this.originalNumber = originalNumber;
   }

   void originalNumberValidate(String originalNumber) throws WTPropertyVetoException {
      if (ORIGINAL_NUMBER_UPPER_LIMIT < 1) {
         try {
            ORIGINAL_NUMBER_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(ORIGINAL_NUMBER).getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte) {
            ORIGINAL_NUMBER_UPPER_LIMIT = 200;
         }
      }
      if (originalNumber != null && !PersistenceHelper.checkStoredLength(originalNumber, ORIGINAL_NUMBER_UPPER_LIMIT, true)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
               new Object[] { new PropertyDisplayName(CLASSNAME, ORIGINAL_NUMBER),
                     String.valueOf(Math.min(ORIGINAL_NUMBER_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) },
               new PropertyChangeEvent(this, ORIGINAL_NUMBER, this.originalNumber, originalNumber));
      }
   }

   public Baselineable getNewObject() {
      return (newObjectReference != null) ? (Baselineable) newObjectReference.getObject() : null;
   }

   public void setNewObject(Baselineable newObject) throws WTPropertyVetoException, WTException {
      setNewObjectReference(newObject == null ? null : ObjectReference.newObjectReference(newObject));
   }

   public ObjectReference getNewObjectReference() {
      return newObjectReference;
   }

   public void setNewObjectReference(ObjectReference newObjectReference) throws WTPropertyVetoException {
      newObjectReferenceValidate(newObjectReference);
      this.newObjectReference = newObjectReference;
   }

   void newObjectReferenceValidate(ObjectReference newObjectReference) throws WTPropertyVetoException {
      if (newObjectReference == null || newObjectReference.getReferencedClass() == null) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, NEW_OBJECT_REFERENCE) },
               new PropertyChangeEvent(this, NEW_OBJECT_REFERENCE, this.newObjectReference, newObjectReference));
      }
      if (!Baselineable.class.isAssignableFrom(newObjectReference.getReferencedClass())) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, NEW_OBJECT_REFERENCE), "ObjectReference" },
               new PropertyChangeEvent(this, NEW_OBJECT_REFERENCE, this.newObjectReference, newObjectReference));
      }
   }

   public Folder getTargetFolder() {
      return (targetFolderReference != null) ? (Folder) targetFolderReference.getObject() : null;
   }

   public void setTargetFolder(Folder targetFolder) throws WTPropertyVetoException, WTException {
      setTargetFolderReference(targetFolder == null ? null : ObjectReference.newObjectReference(targetFolder));
   }

   public ObjectReference getTargetFolderReference() {
      return targetFolderReference;
   }

   public void setTargetFolderReference(ObjectReference targetFolderReference) throws WTPropertyVetoException {
      this.targetFolderReference = targetFolderReference;
   }

   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }

   public void setPersistInfo(PersistInfo persistInfo) {
      thePersistInfo = persistInfo;
   }

   public String toString() {
      return getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public abstract String getType();

   public abstract String getIdentity();

   public boolean equals(Object theObj) {
      return PersistenceHelper.equals(this, theObj);
   }

   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   public static final long EXTERNALIZATION_VERSION_UID = 6384628929340192667L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(newObjectReference);
      output.writeObject(targetFolderReference);
      output.writeObject(thePersistInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long serialVersionUID = input.readLong();
      readVersion((EPMInitialCheckinData) this, input, serialVersionUID, false, false);
   }

   public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
      pstore.writeObject(NEW_OBJECT_REFERENCE, newObjectReference, ObjectReference.class, true);
      pstore.setString(ORIGINAL_NUMBER, originalNumber);
      pstore.writeObject(TARGET_FOLDER_REFERENCE, targetFolderReference, ObjectReference.class, true);
      pstore.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
      newObjectReference = (ObjectReference) pstore.readObject(NEW_OBJECT_REFERENCE, newObjectReference, ObjectReference.class, true);
      originalNumber = pstore.getString(ORIGINAL_NUMBER);
      targetFolderReference = (ObjectReference) pstore.readObject(TARGET_FOLDER_REFERENCE, targetFolderReference, ObjectReference.class, true);
      thePersistInfo = (PersistInfo) pstore.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   abstract boolean readVersion6384628929340192667L(ObjectInput input, long readSerialVersionUID, boolean superDone)
         throws IOException, ClassNotFoundException;

   protected boolean readVersion(EPMInitialCheckinData thisObject, ObjectInput input, long readSerialVersionUID,
         boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion6384628929340192667L(input, readSerialVersionUID, superDone);
      }
      boolean success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }

   boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
         throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
