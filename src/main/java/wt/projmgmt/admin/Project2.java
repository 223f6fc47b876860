package wt.projmgmt.admin;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.folder.Cabinet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Project2 extends WTObject implements WTContainer {

    static final long serialVersionUID = 1;

    public static final int PROGRAM = 2;

    public static final String PSEUDO_TYPE = "pseudoType";
    public static final String SEND_INVITATIONS = "sendInvitations";
    public static final String EXTENDABLE = "extendable";
    public static final String SHOW_OUT_OF_DATE_SHARE_INDICATOR = "showOutOfDateShareIndicator";
    public static final String SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED = "sharedDocumentsAndFoldersAllowed";
    public static final String PRIVATE_ACCESS = "privateAccess";
    public static final String SHARING_ENABLED = "sharingEnabled";
    public static final String ADMINISTRATORS_REFERENCE = "administratorsReference";
    public static final String OWNER_REFERENCE = "ownerReference";
    public static final String CREATOR_REFERENCE = "creatorReference";
    public static final String ORGANIZATION_REFERENCE = "organizationReference";
    public static final String DEFAULT_CABINET_REFERENCE = "defaultCabinetReference";
    public static final String SYSTEM_CABINET_REFERENCE = "systemCabinetReference";
    public static final String DEFAULT_DOMAIN_REFERENCE = "defaultDomainReference";
    public static final String SYSTEM_DOMAIN_REFERENCE = "systemDomainReference";
    public static final String PUBLIC_PARENT_DOMAIN_REFERENCE = "publicParentDomainReference";

    String name;
    String description;
    int pseudoType;
    boolean sendInvitations;
    boolean extendable;
    boolean showOutOfDateShareIndicator;
    boolean sharedDocumentsAndFoldersAllowed;
    boolean privateAccess;
    boolean sharingEnabled;
    WTPrincipalReference administratorsReference;
    WTPrincipalReference ownerReference;
    WTPrincipalReference creatorReference;
    WTPrincipalReference organizationReference;
    ObjectReference defaultCabinetReference;
    ObjectReference systemCabinetReference;
    AdminDomainRef defaultDomainReference;
    AdminDomainRef systemDomainReference;
    AdminDomainRef publicParentDomainReference;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    WTContainerRef containerReference;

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

    public int getPseudoType() {
        return pseudoType;
    }

    public void setPseudoType(int pseudoType) throws WTPropertyVetoException {
        this.pseudoType = pseudoType;
    }

    public boolean isProgram() {
        return pseudoType == PROGRAM;
    }

    public boolean isSendInvitations() {
        return sendInvitations;
    }

    public void setSendInvitations(boolean sendInvitations) throws WTPropertyVetoException {
        this.sendInvitations = sendInvitations;
    }

    public boolean isExtendable() {
        return extendable;
    }

    public void setExtendable(boolean extendable) throws WTPropertyVetoException {
        this.extendable = extendable;
    }

    public boolean isShowOutOfDateShareIndicator() {
        return showOutOfDateShareIndicator;
    }

    public void setShowOutOfDateShareIndicator(boolean showOutOfDateShareIndicator) throws WTPropertyVetoException {
        this.showOutOfDateShareIndicator = showOutOfDateShareIndicator;
    }

    public boolean isSharedDocumentsAndFoldersAllowed() {
        return sharedDocumentsAndFoldersAllowed;
    }

    public void setSharedDocumentsAndFoldersAllowed(boolean sharedDocumentsAndFoldersAllowed) throws WTPropertyVetoException {
        this.sharedDocumentsAndFoldersAllowed = sharedDocumentsAndFoldersAllowed;
    }

    public boolean isPrivateAccess() {
        return privateAccess;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
        this.sharingEnabled = sharingEnabled;
    }

    public WTGroup getAdministrators() {
        return administratorsReference == null ? null : (WTGroup) administratorsReference.getPrincipal();
    }

    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException {
        administratorsReference = administrators == null ? null : WTPrincipalReference.newWTPrincipalReference(administrators);
    }

    public WTPrincipalReference getAdministratorsReference() {
        return administratorsReference;
    }

    public WTPrincipal getOwner() {
        return ownerReference == null ? null : ownerReference.getPrincipal();
    }

    public WTPrincipalReference getOwnerReference() {
        return ownerReference;
    }

    public WTPrincipalReference getCreatorReference() {
        return creatorReference;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public String getOrganizationName() {
        return organizationReference == null ? null : organizationReference.getName();
    }

    public Cabinet getDefaultCabinet() {
        return defaultCabinetReference == null ? null : (Cabinet) defaultCabinetReference.getObject();
    }

    public Cabinet getSystemCabinet() {
        return systemCabinetReference == null ? null : (Cabinet) systemCabinetReference.getObject();
    }

    public AdminDomainRef getDefaultDomainReference() {
        return defaultDomainReference;
    }

    public AdminDomainRef getSystemDomainReference() {
        return systemDomainReference;
    }

    public AdminDomainRef getPublicParentDomainReference() {
        return publicParentDomainReference;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : containerReference.getReferencedContainer();
    }

    public String getContainerName() {
        return containerReference == null ? null : containerReference.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeInt(pseudoType);
        output.writeBoolean(sendInvitations);
        output.writeBoolean(extendable);
        output.writeBoolean(showOutOfDateShareIndicator);
        output.writeBoolean(sharedDocumentsAndFoldersAllowed);
        output.writeBoolean(privateAccess);
        output.writeBoolean(sharingEnabled);
        output.writeObject(administratorsReference);
        output.writeObject(ownerReference);
        output.writeObject(creatorReference);
        output.writeObject(organizationReference);
        output.writeObject(defaultCabinetReference);
        output.writeObject(systemCabinetReference);
        output.writeObject(defaultDomainReference);
        output.writeObject(systemDomainReference);
        output.writeObject(publicParentDomainReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        pseudoType = input.readInt();
        sendInvitations = input.readBoolean();
        extendable = input.readBoolean();
        showOutOfDateShareIndicator = input.readBoolean();
        sharedDocumentsAndFoldersAllowed = input.readBoolean();
        privateAccess = input.readBoolean();
        sharingEnabled = input.readBoolean();
        administratorsReference = (WTPrincipalReference) input.readObject();
        ownerReference = (WTPrincipalReference) input.readObject();
        creatorReference = (WTPrincipalReference) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
        defaultCabinetReference = (ObjectReference) input.readObject();
        systemCabinetReference = (ObjectReference) input.readObject();
        defaultDomainReference = (AdminDomainRef) input.readObject();
        systemDomainReference = (AdminDomainRef) input.readObject();
        publicParentDomainReference = (AdminDomainRef) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setInt(PSEUDO_TYPE, pseudoType);
        output.setBoolean(SEND_INVITATIONS, sendInvitations);
        output.setBoolean(EXTENDABLE, extendable);
        output.setBoolean(SHOW_OUT_OF_DATE_SHARE_INDICATOR, showOutOfDateShareIndicator);
        output.setBoolean(SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED, sharedDocumentsAndFoldersAllowed);
        output.setBoolean(PRIVATE_ACCESS, privateAccess);
        output.setBoolean(SHARING_ENABLED, sharingEnabled);
        output.writeObject(ADMINISTRATORS_REFERENCE, administratorsReference, WTPrincipalReference.class, true);
        output.writeObject(OWNER_REFERENCE, ownerReference, WTPrincipalReference.class, true);
        output.writeObject(CREATOR_REFERENCE, creatorReference, WTPrincipalReference.class, true);
        output.writeObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        output.writeObject(DEFAULT_CABINET_REFERENCE, defaultCabinetReference, ObjectReference.class, true);
        output.writeObject(SYSTEM_CABINET_REFERENCE, systemCabinetReference, ObjectReference.class, true);
        output.writeObject(DEFAULT_DOMAIN_REFERENCE, defaultDomainReference, AdminDomainRef.class, true);
        output.writeObject(SYSTEM_DOMAIN_REFERENCE, systemDomainReference, AdminDomainRef.class, true);
        output.writeObject(PUBLIC_PARENT_DOMAIN_REFERENCE, publicParentDomainReference, AdminDomainRef.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        pseudoType = input.getInt(PSEUDO_TYPE);
        sendInvitations = input.getBoolean(SEND_INVITATIONS);
        extendable = input.getBoolean(EXTENDABLE);
        showOutOfDateShareIndicator = input.getBoolean(SHOW_OUT_OF_DATE_SHARE_INDICATOR);
        sharedDocumentsAndFoldersAllowed = input.getBoolean(SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED);
        privateAccess = input.getBoolean(PRIVATE_ACCESS);
        sharingEnabled = input.getBoolean(SHARING_ENABLED);
        administratorsReference = (WTPrincipalReference) input.readObject(ADMINISTRATORS_REFERENCE, administratorsReference, WTPrincipalReference.class, true);
        ownerReference = (WTPrincipalReference) input.readObject(OWNER_REFERENCE, ownerReference, WTPrincipalReference.class, true);
        creatorReference = (WTPrincipalReference) input.readObject(CREATOR_REFERENCE, creatorReference, WTPrincipalReference.class, true);
        organizationReference = (WTPrincipalReference) input.readObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        defaultCabinetReference = (ObjectReference) input.readObject(DEFAULT_CABINET_REFERENCE, defaultCabinetReference, ObjectReference.class, true);
        systemCabinetReference = (ObjectReference) input.readObject(SYSTEM_CABINET_REFERENCE, systemCabinetReference, ObjectReference.class, true);
        defaultDomainReference = (AdminDomainRef) input.readObject(DEFAULT_DOMAIN_REFERENCE, defaultDomainReference, AdminDomainRef.class, true);
        systemDomainReference = (AdminDomainRef) input.readObject(SYSTEM_DOMAIN_REFERENCE, systemDomainReference, AdminDomainRef.class, true);
        publicParentDomainReference = (AdminDomainRef) input.readObject(PUBLIC_PARENT_DOMAIN_REFERENCE, publicParentDomainReference, AdminDomainRef.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }
}
