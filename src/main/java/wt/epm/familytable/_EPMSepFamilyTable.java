package wt.epm.familytable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.HttpContentOperation;
import wt.epm.EPMAuthoringAppType;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectReference;
import wt.fc.fcResource;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.util.WTPropertyVetoException;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersionInfo;

public abstract class _EPMSepFamilyTable extends RevisionControlled
      implements EPMFamilyTable, wt.sandbox.Interoperable, wt.vc.OneOffVersioned, java.io.Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.epm.familytable.familytableResource";
   static final String CLASSNAME = EPMSepFamilyTable.class.getName();

   public static final String NAME = "master>name";
   public static final String AUTHORING_APPLICATION = "master>authoringApplication";

   WTContainerRef containerReference;
   InteropInfo interopInfo = InteropInfo.newDefaultInteropInfo();
   OneOffVersionInfo oneOffVersionInfo;

   public EPMFamilyTableMaster getFamilyTableMaster() {
      return (EPMFamilyTableMaster) getMaster();
   }

   public ObjectReference getFamilyTableMasterReference() {
      return getMasterReference();
   }

   public String getName() {
      EPMFamilyTableMaster master = getFamilyTableMaster();
      return master == null ? null : master.getName();
   }

   public EPMAuthoringAppType getAuthoringApplication() {
      EPMFamilyTableMaster master = getFamilyTableMaster();
      return master == null ? null : master.getAuthoringApplication();
   }

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
      this.containerReference = containerReference;
   }

   public InteropInfo getInteropInfo() {
      return interopInfo;
   }

   public void setInteropInfo(InteropInfo interopInfo) throws WTPropertyVetoException {
      if (interopInfo == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, Interoperable.INTEROP_INFO) }, new java.beans.PropertyChangeEvent(this, Interoperable.INTEROP_INFO, this.interopInfo, interopInfo));
      }
      this.interopInfo = interopInfo;
   }

   public OneOffVersionInfo getOneOffVersionInfo() {
      return oneOffVersionInfo;
   }

   public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo) throws WTPropertyVetoException {
      this.oneOffVersionInfo = oneOffVersionInfo;
   }

   public OneOffVersionIdentifier getOneOffVersionIdentifier() {
      return oneOffVersionInfo == null ? null : oneOffVersionInfo.getIdentifier();
   }

   public WTContainer getContainer() {
      return containerReference == null ? null : (WTContainer) containerReference.getObject();
   }

   public String getContainerName() {
      return containerReference == null ? null : containerReference.getName();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public static final long EXTERNALIZATION_VERSION_UID = -2749306219462081718L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(containerReference);
      output.writeObject(interopInfo);
      output.writeObject(oneOffVersionInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject();
      interopInfo = (InteropInfo) input.readObject();
      oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      output.writeObject(Interoperable.INTEROP_INFO, interopInfo, InteropInfo.class, true);
      output.writeObject(ONE_OFF_VERSION_INFO, oneOffVersionInfo, OneOffVersionInfo.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      interopInfo = (InteropInfo) input.readObject(Interoperable.INTEROP_INFO, interopInfo, InteropInfo.class, true);
      oneOffVersionInfo = (OneOffVersionInfo) input.readObject(ONE_OFF_VERSION_INFO, oneOffVersionInfo, OneOffVersionInfo.class, true);
   }

   Vector contentVector;
   public Vector getContentVector () { return contentVector; }
   public void setContentVector (Vector contentVector) throws WTPropertyVetoException { this.contentVector = contentVector; }
   boolean hasContents;
   public boolean isHasContents () { return hasContents; }
   public void setHasContents (boolean hasContents) throws WTPropertyVetoException { this.hasContents = hasContents; }
   Vector httpVector;
   public Vector getHttpVector () { return httpVector; }
   public void setHttpVector (Vector httpVector) throws WTPropertyVetoException { this.httpVector = httpVector; }
   HttpContentOperation operation;
   public HttpContentOperation getOperation () { return operation; }
   public void setOperation (HttpContentOperation operation) throws WTPropertyVetoException { this.operation = operation; }
}
