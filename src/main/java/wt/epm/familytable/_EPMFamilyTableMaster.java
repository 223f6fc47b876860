package wt.epm.familytable;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMAuthoringAppType;
import wt.fc.EnumeratedTypeUtil;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMFamilyTableMaster extends wt.enterprise.Master
      implements wt.epm.EPMObject, wt.org.OrganizationOwnedMaster, wt.inf.container.WTContainedIdentified, java.io.Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.epm.familytable.familytableResource";
   static final String CLASSNAME = EPMFamilyTableMaster.class.getName();

   public static final String NAME = "name";
   public static final String AUTHORING_APPLICATION = "authoringApplication";
   public static final String ORGANIZATION_REFERENCE = "organizationReference";

   String name;
   EPMAuthoringAppType authoringApplication;
   WTPrincipalReference organizationReference;
   WTContainerRef containerReference;

   public String getName() {
      return name;
   }

   public void setName(String name) throws WTPropertyVetoException {
      this.name = name;
   }

   public EPMAuthoringAppType getAuthoringApplication() {
      return authoringApplication;
   }

   public void setAuthoringApplication(EPMAuthoringAppType authoringApplication) throws WTPropertyVetoException {
      this.authoringApplication = authoringApplication;
   }

   public WTPrincipalReference getOrganizationReference() {
      return organizationReference;
   }

   public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
      this.organizationReference = organizationReference;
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

   public static final long EXTERNALIZATION_VERSION_UID = 5513357227327218446L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(authoringApplication == null ? null : authoringApplication.getStringValue());
      output.writeObject(containerReference);
      output.writeObject(name);
      output.writeObject(organizationReference);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long readSerialVersionUID = input.readLong();
      if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      super.readExternal(input);
      String rawAuthoringApplication = (String) input.readObject();
      authoringApplication = (EPMAuthoringAppType) EnumeratedTypeUtil.toEnumeratedType(rawAuthoringApplication);
      containerReference = (WTContainerRef) input.readObject();
      name = (String) input.readObject();
      organizationReference = (WTPrincipalReference) input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.setString(AUTHORING_APPLICATION, authoringApplication == null ? null : authoringApplication.toString());
      output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      output.setString(NAME, name);
      output.writeObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      String rawAuthoringApplication = input.getString(AUTHORING_APPLICATION);
      if (rawAuthoringApplication != null) {
         authoringApplication = EPMAuthoringAppType.toEPMAuthoringAppType(rawAuthoringApplication);
      }
      containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      name = input.getString(NAME);
      organizationReference = (WTPrincipalReference) input.readObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
   }
}
