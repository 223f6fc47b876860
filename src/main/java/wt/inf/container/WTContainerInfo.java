package wt.inf.container;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectMappable;
import wt.fc.fcResource;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTContainerInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.inf.container.containerResource";
   static final String CLASSNAME = WTContainerInfo.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 4629167389541726071L;
   public static final String NAME = "name";
   public static final String DESCRIPTION = "description";
   public static final String BUSINESS_NAMESPACE = "businessNamespace";

   String name;
   String description;
   boolean businessNamespace;
   boolean privateAccess;
   boolean sharingEnabled;
   WTPrincipalReference administratorsRef;
   WTPrincipalReference creatorRef;
   WTPrincipalReference ownerRef;
   CabinetReference defaultCabinetRef;
   CabinetReference systemCabinetRef;
   AdminDomainRef defaultDomainRef;
   AdminDomainRef systemDomainRef;
   AdminDomainRef publicParentDomainRef;

   public WTContainerInfo() {
   }

   public static WTContainerInfo newWTContainerInfo() throws WTException {
      return new WTContainerInfo();
   }

   public String getName() {
      return name;
   }

   public void setName(WTContainer container, String value) throws WTPropertyVetoException {
      if (value == null || value.trim().length() == 0) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME) }, new PropertyChangeEvent(container, NAME, name, value));
      }
      name = value;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String value) throws WTPropertyVetoException {
      description = value;
   }

   public boolean isBusinessNamespace() {
      return businessNamespace;
   }

   public void setBusinessNamespace(boolean value) throws WTPropertyVetoException {
      businessNamespace = value;
   }

   public void setBusinessNamespace(WTContainer container, boolean value) throws WTPropertyVetoException {
      if (wt.fc.PersistenceHelper.isPersistent(container)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, BUSINESS_NAMESPACE) }, new PropertyChangeEvent(container, "containerInfo." + BUSINESS_NAMESPACE, Boolean.valueOf(businessNamespace), Boolean.valueOf(value)));
      }
      businessNamespace = value;
   }

   public boolean isPrivateAccess() {
      return privateAccess;
   }

   public void setPrivateAccess(boolean value) throws WTPropertyVetoException {
      privateAccess = value;
   }

   public boolean isSharingEnabled() {
      return sharingEnabled;
   }

   public void setSharingEnabled(boolean value) throws WTPropertyVetoException {
      sharingEnabled = value;
   }

   public WTGroup getAdministrators() {
      return administratorsRef == null ? null : (WTGroup)administratorsRef.getObject();
   }

   public void setAdministrators(WTGroup value) throws WTPropertyVetoException, WTException {
      setAdministratorsRef(value == null ? null : WTPrincipalReference.newWTPrincipalReference(value));
   }

   public WTPrincipalReference getAdministratorsRef() {
      return administratorsRef;
   }

   public void setAdministratorsRef(WTPrincipalReference value) throws WTPropertyVetoException {
      administratorsRef = value;
   }

   public WTPrincipal getCreator() {
      return creatorRef == null ? null : (WTPrincipal)creatorRef.getObject();
   }

   public void setCreator(WTPrincipal value) throws WTPropertyVetoException, WTException {
      setCreatorRef(value == null ? null : WTPrincipalReference.newWTPrincipalReference(value));
   }

   public WTPrincipalReference getCreatorRef() {
      return creatorRef;
   }

   public void setCreatorRef(WTPrincipalReference value) throws WTPropertyVetoException {
      creatorRef = value;
   }

   public WTPrincipal getOwner() {
      return ownerRef == null ? null : (WTPrincipal)ownerRef.getObject();
   }

   public void setOwner(WTPrincipal value) throws WTPropertyVetoException, WTException {
      setOwnerRef(value == null ? null : WTPrincipalReference.newWTPrincipalReference(value));
   }

   public WTPrincipalReference getOwnerRef() {
      return ownerRef;
   }

   public void setOwnerRef(WTPrincipalReference value) throws WTPropertyVetoException {
      ownerRef = value;
   }

   public Cabinet getDefaultCabinet() {
      return defaultCabinetRef == null ? null : defaultCabinetRef.getCabinet();
   }

   public void setDefaultCabinet(Cabinet value) throws WTPropertyVetoException, WTException {
      setDefaultCabinetRef(value == null ? null : CabinetReference.newCabinetReference(value));
   }

   public CabinetReference getDefaultCabinetRef() {
      return defaultCabinetRef;
   }

   public void setDefaultCabinetRef(CabinetReference value) throws WTPropertyVetoException {
      defaultCabinetRef = value;
   }

   public Cabinet getSystemCabinet() {
      return systemCabinetRef == null ? null : systemCabinetRef.getCabinet();
   }

   public void setSystemCabinet(Cabinet value) throws WTPropertyVetoException, WTException {
      setSystemCabinetRef(value == null ? null : CabinetReference.newCabinetReference(value));
   }

   public CabinetReference getSystemCabinetRef() {
      return systemCabinetRef;
   }

   public void setSystemCabinetRef(CabinetReference value) throws WTPropertyVetoException {
      systemCabinetRef = value;
   }

   public AdministrativeDomain getDefaultDomain() {
      return defaultDomainRef == null ? null : (AdministrativeDomain)defaultDomainRef.getObject();
   }

   public void setDefaultDomain(AdministrativeDomain value) throws WTPropertyVetoException, WTException {
      setDefaultDomainRef(value == null ? null : AdminDomainRef.newAdminDomainRef(value));
   }

   public AdminDomainRef getDefaultDomainRef() {
      return defaultDomainRef;
   }

   public void setDefaultDomainRef(AdminDomainRef value) throws WTPropertyVetoException {
      defaultDomainRef = value;
   }

   public AdministrativeDomain getSystemDomain() {
      return systemDomainRef == null ? null : (AdministrativeDomain)systemDomainRef.getObject();
   }

   public void setSystemDomain(AdministrativeDomain value) throws WTPropertyVetoException, WTException {
      setSystemDomainRef(value == null ? null : AdminDomainRef.newAdminDomainRef(value));
   }

   public AdminDomainRef getSystemDomainRef() {
      return systemDomainRef;
   }

   public void setSystemDomainRef(AdminDomainRef value) throws WTPropertyVetoException {
      systemDomainRef = value;
   }

   public AdministrativeDomain getPublicParentDomain() {
      return publicParentDomainRef == null ? null : (AdministrativeDomain)publicParentDomainRef.getObject();
   }

   public AdminDomainRef getPublicParentDomainRef() {
      return publicParentDomainRef;
   }

   public void setPublicParentDomainRef(AdminDomainRef value) throws WTPropertyVetoException {
      publicParentDomainRef = value;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String toString() {
      return getConceptualClassname();
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(administratorsRef);
      output.writeBoolean(businessNamespace);
      output.writeObject(creatorRef);
      output.writeObject(defaultCabinetRef);
      output.writeObject(defaultDomainRef);
      output.writeObject(description);
      output.writeObject(name);
      output.writeObject(ownerRef);
      output.writeBoolean(privateAccess);
      output.writeObject(publicParentDomainRef);
      output.writeBoolean(sharingEnabled);
      output.writeObject(systemCabinetRef);
      output.writeObject(systemDomainRef);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long sUID = input.readLong();
      if (sUID != EXTERNALIZATION_VERSION_UID) {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      administratorsRef = (WTPrincipalReference)input.readObject();
      businessNamespace = input.readBoolean();
      creatorRef = (WTPrincipalReference)input.readObject();
      defaultCabinetRef = (CabinetReference)input.readObject();
      defaultDomainRef = (AdminDomainRef)input.readObject();
      description = (String)input.readObject();
      name = (String)input.readObject();
      ownerRef = (WTPrincipalReference)input.readObject();
      privateAccess = input.readBoolean();
      publicParentDomainRef = (AdminDomainRef)input.readObject();
      sharingEnabled = input.readBoolean();
      systemCabinetRef = (CabinetReference)input.readObject();
      systemDomainRef = (AdminDomainRef)input.readObject();
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.writeObject("administratorsRef", administratorsRef, WTPrincipalReference.class, true);
      output.setBoolean(BUSINESS_NAMESPACE, businessNamespace);
      output.writeObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
      output.writeObject("defaultCabinetRef", defaultCabinetRef, CabinetReference.class, true);
      output.writeObject("defaultDomainRef", defaultDomainRef, AdminDomainRef.class, true);
      output.setString(DESCRIPTION, description);
      output.setString(NAME, name);
      output.writeObject("ownerRef", ownerRef, WTPrincipalReference.class, true);
      output.setBoolean("privateAccess", privateAccess);
      output.writeObject("publicParentDomainRef", publicParentDomainRef, AdminDomainRef.class, true);
      output.setBoolean("sharingEnabled", sharingEnabled);
      output.writeObject("systemCabinetRef", systemCabinetRef, CabinetReference.class, true);
      output.writeObject("systemDomainRef", systemDomainRef, AdminDomainRef.class, true);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      administratorsRef = (WTPrincipalReference)input.readObject("administratorsRef", administratorsRef, WTPrincipalReference.class, true);
      businessNamespace = input.getBoolean(BUSINESS_NAMESPACE);
      creatorRef = (WTPrincipalReference)input.readObject("creatorRef", creatorRef, WTPrincipalReference.class, true);
      defaultCabinetRef = (CabinetReference)input.readObject("defaultCabinetRef", defaultCabinetRef, CabinetReference.class, true);
      defaultDomainRef = (AdminDomainRef)input.readObject("defaultDomainRef", defaultDomainRef, AdminDomainRef.class, true);
      description = input.getString(DESCRIPTION);
      name = input.getString(NAME);
      ownerRef = (WTPrincipalReference)input.readObject("ownerRef", ownerRef, WTPrincipalReference.class, true);
      privateAccess = input.getBoolean("privateAccess");
      publicParentDomainRef = (AdminDomainRef)input.readObject("publicParentDomainRef", publicParentDomainRef, AdminDomainRef.class, true);
      sharingEnabled = input.getBoolean("sharingEnabled");
      systemCabinetRef = (CabinetReference)input.readObject("systemCabinetRef", systemCabinetRef, CabinetReference.class, true);
      systemDomainRef = (AdminDomainRef)input.readObject("systemDomainRef", systemDomainRef, AdminDomainRef.class, true);
   }
}
