package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.enterprise.RevisionControlled;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _WTProductInstance2 extends RevisionControlled
      implements wt.inf.container.WTContained, java.io.Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   static final String CLASSNAME = WTProductInstance2.class.getName();

   public static final String SERIAL_NUMBER = "master>serialNumber";
   public static final String INCORPORATED = "incorporated";
   public static final String CONFIGURATION_REFERENCE = "configurationReference";

   Timestamp incorporated;
   ObjectReference configurationReference;
   WTContainerRef containerReference;

   public WTProductInstanceMaster getProductInstanceMaster() {
      return (WTProductInstanceMaster) getMaster();
   }

   public String getSerialNumber() {
      WTProductInstanceMaster master = getProductInstanceMaster();
      return master == null ? null : master.getSerialNumber();
   }

   public Timestamp getIncorporated() {
      return incorporated;
   }

   public void setIncorporated(Timestamp incorporated) throws WTPropertyVetoException {
      this.incorporated = incorporated;
   }

   public ObjectReference getConfigurationReference() {
      return configurationReference;
   }

   public void setConfigurationReference(ObjectReference configurationReference) throws WTPropertyVetoException {
      this.configurationReference = configurationReference;
   }

   public Object getConfiguration() {
      return configurationReference == null ? null : configurationReference.getObject();
   }

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
      this.containerReference = containerReference;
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

   public static final long EXTERNALIZATION_VERSION_UID = -6281750933447103126L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(configurationReference);
      output.writeObject(containerReference);
      output.writeObject(incorporated);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      super.readExternal(input);
      configurationReference = (ObjectReference) input.readObject();
      containerReference = (WTContainerRef) input.readObject();
      incorporated = (Timestamp) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(CONFIGURATION_REFERENCE, configurationReference, ObjectReference.class, true);
      output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      output.setTimestamp(INCORPORATED, incorporated);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      configurationReference = (ObjectReference) input.readObject(CONFIGURATION_REFERENCE, configurationReference, ObjectReference.class, true);
      containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      incorporated = input.getTimestamp(INCORPORATED);
   }
}
