package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _WTProductInstanceMaster extends wt.enterprise.Master
      implements wt.inf.container.WTContained, java.io.Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   static final String CLASSNAME = WTProductInstanceMaster.class.getName();

   public static final String SERIAL_NUMBER = "serialNumber";

   String serialNumber;
   WTContainerRef containerReference;

   public String getSerialNumber() {
      return serialNumber;
   }

   public void setSerialNumber(String serialNumber) throws WTPropertyVetoException {
      this.serialNumber = serialNumber;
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

   public static final long EXTERNALIZATION_VERSION_UID = 3809114745902618151L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(containerReference);
      output.writeObject(serialNumber);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject();
      serialNumber = (String) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      output.setString(SERIAL_NUMBER, serialNumber);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      serialNumber = input.getString(SERIAL_NUMBER);
   }
}
