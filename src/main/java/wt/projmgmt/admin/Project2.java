package wt.projmgmt.admin;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamReference;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pds.StatementSpec;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.filter.NavigationCriteria;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Project2 extends WTObject implements ContainerTeamManaged {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = Project2.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 7726194508213649071L;

    public static final int PROGRAM = 2;

    public static final String PSEUDO_TYPE = "pseudoType";
    public static final String SHOW_OUT_OF_DATE_SHARE_INDICATOR = "showOutOfDateShareIndicator";
    public static final String SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED = "sharedDocumentsAndFoldersAllowed";

    int pseudoType;
    boolean showOutOfDateShareIndicator;
    boolean sharedDocumentsAndFoldersAllowed;
    WTContainerInfo containerInfo;
    ContainerTeamManagedInfo containerTeamManagedInfo;
    WTContainerTemplateRef containerTemplateReference;
    AclEntrySet entrySet;
    AdministrativeLock administrativeLock;
    boolean inheritedDomain;
    AdminDomainRef domainRef;
    FederatableInfo federatableInfo;
    WTContainerRef containerReference;
    WTPrincipalReference organizationReference;
    WTStringSet eventSet;
    SecurityLabels securityLabels;

    public int getPseudoType() {
        return pseudoType;
    }

    public void setPseudoType(int pseudoType) throws WTPropertyVetoException {
        this.pseudoType = pseudoType;
    }

    public boolean isProgram() throws WTException {
        return pseudoType == PROGRAM;
    }

    public static boolean isProgram(WTContainerRef containerRef) throws WTException {
        return containerRef != null && Project2.class.isAssignableFrom(containerRef.getReferencedClass())
                && ((Project2) containerRef.getReferencedContainer()).isProgram();
    }

    public boolean isSendInvitations() {
        return containerTeamManagedInfo != null && containerTeamManagedInfo.isSendInvitations();
    }

    public boolean isExtendable() {
        return containerTeamManagedInfo != null && containerTeamManagedInfo.isExtendable();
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

    public ContainerTeamManagedInfo getContainerTeamManagedInfo() {
        return containerTeamManagedInfo;
    }

    public void setContainerTeamManagedInfo(ContainerTeamManagedInfo containerTeamManagedInfo) throws WTPropertyVetoException {
        this.containerTeamManagedInfo = containerTeamManagedInfo;
    }

    public ContainerTeamReference getContainerTeamReference() {
        return containerTeamManagedInfo == null ? null : containerTeamManagedInfo.getContainerTeamId();
    }

    public ProjectPlan getProjectPlan() throws WTException {
        if (!PersistenceHelper.isPersistent(this))
            return null;
        QuerySpec spec = new QuerySpec(ProjectPlan.class);
        spec.appendWhere(WTContainerHelper.getWhereContainerIs(this), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
        return result.hasMoreElements() ? (ProjectPlan) result.nextElement() : null;
    }

    public ObjectReference getNavigationCriteriaRef() throws WTException {
        if (!PersistenceHelper.isPersistent(this))
            return null;
        QuerySpec spec = new QuerySpec(NavigationCriteria.class);
        spec.appendWhere(new SearchCondition(NavigationCriteria.class, NavigationCriteria.OWNER_REFERENCE + ".key", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(this)), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
        return result.hasMoreElements() ? ObjectReference.newObjectReference((NavigationCriteria) result.nextElement()) : null;
    }

    public ContainerTeamReference getSharedTeamReference() {
        return containerTeamManagedInfo == null ? null : containerTeamManagedInfo.getSharedTeamId();
    }

    public WTContainerInfo getContainerInfo() {
        return containerInfo;
    }

    protected void setContainerInfo(WTContainerInfo containerInfo) throws WTPropertyVetoException {
        this.containerInfo = containerInfo;
    }

    public String getName() {
        return containerInfo == null ? null : containerInfo.getName();
    }

    public void setName(String name) throws WTPropertyVetoException {
        containerInfo.setName(this, name);
    }

    public String getDescription() {
        return containerInfo == null ? null : containerInfo.getDescription();
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        containerInfo.setDescription(description);
    }

    public String getInternetDomain() throws WTException {
        return WTContainerHelper.service.getInternetDomain(this);
    }

    public boolean isBusinessNamespace() {
        return containerInfo != null && containerInfo.isBusinessNamespace();
    }

    public boolean isPrivateAccess() {
        return containerInfo != null && containerInfo.isPrivateAccess();
    }

    public boolean isSharingEnabled() {
        return containerInfo != null && containerInfo.isSharingEnabled();
    }

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
        containerInfo.setSharingEnabled(sharingEnabled);
    }

    public WTGroup getAdministrators() {
        return containerInfo == null ? null : containerInfo.getAdministrators();
    }

    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException {
        containerInfo.setAdministrators(administrators);
    }

    public WTPrincipalReference getAdministratorsReference() {
        return containerInfo == null ? null : containerInfo.getAdministratorsRef();
    }

    public void setAdministratorsReference(WTPrincipalReference administratorsRef) throws WTPropertyVetoException {
        containerInfo.setAdministratorsRef(administratorsRef);
    }

    public WTPrincipal getCreator() {
        return containerInfo == null ? null : containerInfo.getCreator();
    }

    public void setCreator(WTPrincipal creator) throws WTPropertyVetoException, WTException {
        containerInfo.setCreator(creator);
    }

    public WTPrincipalReference getCreatorReference() {
        return containerInfo == null ? null : containerInfo.getCreatorRef();
    }

    public void setCreatorReference(WTPrincipalReference creatorRef) throws WTPropertyVetoException {
        containerInfo.setCreatorRef(creatorRef);
    }

    public WTPrincipal getOwner() {
        return containerInfo == null ? null : containerInfo.getOwner();
    }

    public void setOwner(WTPrincipal owner) throws WTPropertyVetoException, WTException {
        containerInfo.setOwner(owner);
    }

    public WTPrincipalReference getOwnerReference() {
        return containerInfo == null ? null : containerInfo.getOwnerRef();
    }

    public void setOwnerReference(WTPrincipalReference ownerRef) throws WTPropertyVetoException {
        containerInfo.setOwnerRef(ownerRef);
    }

    public Cabinet getDefaultCabinet() {
        return containerInfo == null ? null : containerInfo.getDefaultCabinet();
    }

    public void setDefaultCabinet(Cabinet defaultCabinet) throws WTPropertyVetoException, WTException {
        containerInfo.setDefaultCabinet(defaultCabinet);
    }

    public CabinetReference getDefaultCabinetReference() {
        return containerInfo == null ? null : containerInfo.getDefaultCabinetRef();
    }

    public void setDefaultCabinetReference(CabinetReference defaultCabinetRef) throws WTPropertyVetoException {
        containerInfo.setDefaultCabinetRef(defaultCabinetRef);
    }

    public Cabinet getSystemCabinet() {
        return containerInfo == null ? null : containerInfo.getSystemCabinet();
    }

    public void setSystemCabinet(Cabinet systemCabinet) throws WTPropertyVetoException, WTException {
        containerInfo.setSystemCabinet(systemCabinet);
    }

    public CabinetReference getSystemCabinetReference() {
        return containerInfo == null ? null : containerInfo.getSystemCabinetRef();
    }

    public void setSystemCabinetReference(CabinetReference systemCabinetRef) throws WTPropertyVetoException {
        containerInfo.setSystemCabinetRef(systemCabinetRef);
    }

    public AdministrativeDomain getDefaultDomain() {
        return containerInfo == null ? null : containerInfo.getDefaultDomain();
    }

    public void setDefaultDomain(AdministrativeDomain defaultDomain) throws WTPropertyVetoException, WTException {
        containerInfo.setDefaultDomain(defaultDomain);
    }

    public AdminDomainRef getDefaultDomainReference() {
        return containerInfo == null ? null : containerInfo.getDefaultDomainRef();
    }

    public void setDefaultDomainReference(AdminDomainRef defaultDomainRef) throws WTPropertyVetoException {
        containerInfo.setDefaultDomainRef(defaultDomainRef);
    }

    public AdministrativeDomain getSystemDomain() {
        return containerInfo == null ? null : containerInfo.getSystemDomain();
    }

    public void setSystemDomain(AdministrativeDomain systemDomain) throws WTPropertyVetoException, WTException {
        containerInfo.setSystemDomain(systemDomain);
    }

    public AdminDomainRef getSystemDomainReference() {
        return containerInfo == null ? null : containerInfo.getSystemDomainRef();
    }

    public void setSystemDomainReference(AdminDomainRef systemDomainRef) throws WTPropertyVetoException {
        containerInfo.setSystemDomainRef(systemDomainRef);
    }

    public AdministrativeDomain getPublicParentDomain() {
        return containerInfo == null ? null : containerInfo.getPublicParentDomain();
    }

    public AdminDomainRef getPublicParentDomainReference() {
        return containerInfo == null ? null : containerInfo.getPublicParentDomainRef();
    }

    public WTContainerTemplate getContainerTemplate() {
        return containerTemplateReference == null ? null : (WTContainerTemplate) containerTemplateReference.getObject();
    }

    public WTContainerTemplateRef getContainerTemplateReference() {
        return containerTemplateReference;
    }

    public void setContainerTemplate(WTContainerTemplate containerTemplate) throws WTPropertyVetoException, WTException {
        setContainerTemplateReference(containerTemplate == null ? null : WTContainerTemplateRef.newWTContainerTemplateRef(containerTemplate));
    }

    public void setContainerTemplateReference(WTContainerTemplateRef containerTemplateReference) throws WTPropertyVetoException {
        this.containerTemplateReference = containerTemplateReference;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
        this.administrativeLock = administrativeLock;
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

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : containerReference.getReferencedContainer();
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public String getContainerName() {
        return containerReference == null ? null : containerReference.getName();
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public WTOrganization getOrganization() {
        return organizationReference == null ? null : (WTOrganization) organizationReference.getObject();
    }

    public String getOrganizationUniqueIdentifier() {
        WTOrganization organization = getOrganization();
        return organization == null || organization.getOrganizationIdentifier() == null ? null : organization.getOrganizationIdentifier().getUniqueIdentifier();
    }

    public String getOrganizationCodingSystem() {
        WTOrganization organization = getOrganization();
        return organization == null || organization.getOrganizationIdentifier() == null ? null : organization.getOrganizationIdentifier().getCodingSystem();
    }

    public String getOrganizationName() {
        return organizationReference == null ? null : organizationReference.getName();
    }

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(WTStringSet eventSet) {
        this.eventSet = eventSet;
    }

    public SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    public void setSecurityLabels(SecurityLabels securityLabels) {
        this.securityLabels = securityLabels;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(administrativeLock);
        output.writeObject(containerInfo);
        output.writeObject(containerReference);
        output.writeObject(containerTeamManagedInfo);
        output.writeObject(containerTemplateReference);
        output.writeObject(domainRef);
        output.writeObject(entrySet);
        output.writeObject(eventSet);
        output.writeBoolean(inheritedDomain);
        output.writeObject(organizationReference);
        output.writeInt(pseudoType);
        output.writeObject(securityLabels);
        output.writeBoolean(sharedDocumentsAndFoldersAllowed);
        output.writeBoolean(showOutOfDateShareIndicator);
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(federatableInfo);
        }
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long sUID = input.readLong();
        if (sUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        administrativeLock = (AdministrativeLock) input.readObject();
        containerInfo = (WTContainerInfo) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        containerTeamManagedInfo = (ContainerTeamManagedInfo) input.readObject();
        containerTemplateReference = (WTContainerTemplateRef) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        eventSet = (WTStringSet) input.readObject();
        inheritedDomain = input.readBoolean();
        organizationReference = (WTPrincipalReference) input.readObject();
        pseudoType = input.readInt();
        securityLabels = (SecurityLabels) input.readObject();
        sharedDocumentsAndFoldersAllowed = input.readBoolean();
        showOutOfDateShareIndicator = input.readBoolean();
        if (!(input instanceof PDSObjectInput)) {
            federatableInfo = (FederatableInfo) input.readObject();
        }
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        output.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.writeObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
        output.writeObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
        output.setString("eventSet", eventSet == null ? null : eventSet.toString());
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
        output.setInt(PSEUDO_TYPE, pseudoType);
        output.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
        output.setBoolean(SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED, sharedDocumentsAndFoldersAllowed);
        output.setBoolean(SHOW_OUT_OF_DATE_SHARE_INDICATOR, showOutOfDateShareIndicator);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        administrativeLock = (AdministrativeLock) input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        containerInfo = (WTContainerInfo) input.readObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        containerTeamManagedInfo = (ContainerTeamManagedInfo) input.readObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
        containerTemplateReference = (WTContainerTemplateRef) input.readObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
        eventSet = new WTStringSet(input.getString("eventSet"));
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        organizationReference = (WTPrincipalReference) input.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
        pseudoType = input.getInt(PSEUDO_TYPE);
        securityLabels = (SecurityLabels) input.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
        sharedDocumentsAndFoldersAllowed = input.getBoolean(SHARED_DOCUMENTS_AND_FOLDERS_ALLOWED);
        showOutOfDateShareIndicator = input.getBoolean(SHOW_OUT_OF_DATE_SHARE_INDICATOR);
    }
}
