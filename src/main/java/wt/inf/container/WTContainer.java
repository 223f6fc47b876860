package wt.inf.container;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.identity.DisplayIdentification;
import wt.notify.Notifiable;
import wt.org.DirectoryContextProvider;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface WTContainer extends WTContained, DomainAdministered, PolicyAccessControlled, AdHocControlled, SecurityLabeled, Notifiable, Federatable, DisplayIdentification, Identified {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    public WTContainerInfo getContainerInfo();

    public default DirectoryContextProvider getContextProvider() throws WTException {
        return WTContainerHelper.service.getContextProvider(this);
    }

    public String getName();

    public void setName(String name) throws WTPropertyVetoException;

    public String getDescription();

    public void setDescription(String description) throws WTPropertyVetoException;

    public String getInternetDomain() throws WTException;

    public boolean isBusinessNamespace();

    public default boolean isMetaDataNamespace() {
        return this instanceof ExchangeContainer || this instanceof OrgContainer;
    }

    public WTGroup getAdministrators();

    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException;

    public WTPrincipalReference getAdministratorsReference();

    public void setAdministratorsReference(WTPrincipalReference administratorsRef) throws WTPropertyVetoException;

    public WTPrincipal getCreator();

    public void setCreator(WTPrincipal creator) throws WTPropertyVetoException, WTException;

    public WTPrincipalReference getCreatorReference();

    public void setCreatorReference(WTPrincipalReference creatorRef) throws WTPropertyVetoException;

    public WTPrincipal getOwner();

    public void setOwner(WTPrincipal owner) throws WTPropertyVetoException, WTException;

    public WTPrincipalReference getOwnerReference();

    public void setOwnerReference(WTPrincipalReference ownerRef) throws WTPropertyVetoException;

    public Cabinet getDefaultCabinet();

    public void setDefaultCabinet(Cabinet defaultCabinet) throws WTPropertyVetoException, WTException;

    public CabinetReference getDefaultCabinetReference();

    public void setDefaultCabinetReference(CabinetReference defaultCabinetRef) throws WTPropertyVetoException;

    public Cabinet getSystemCabinet();

    public void setSystemCabinet(Cabinet systemCabinet) throws WTPropertyVetoException, WTException;

    public CabinetReference getSystemCabinetReference();

    public void setSystemCabinetReference(CabinetReference systemCabinetRef) throws WTPropertyVetoException;

    public AdministrativeDomain getDefaultDomain();

    public void setDefaultDomain(AdministrativeDomain defaultDomain) throws WTPropertyVetoException, WTException;

    public AdminDomainRef getDefaultDomainReference();

    public void setDefaultDomainReference(AdminDomainRef defaultDomainRef) throws WTPropertyVetoException;

    public AdministrativeDomain getSystemDomain();

    public void setSystemDomain(AdministrativeDomain systemDomain) throws WTPropertyVetoException, WTException;

    public AdminDomainRef getSystemDomainReference();

    public void setSystemDomainReference(AdminDomainRef systemDomainRef) throws WTPropertyVetoException;

    public AdministrativeDomain getPublicParentDomain();

    public AdminDomainRef getPublicParentDomainReference();

    public boolean isPrivateAccess();

    public boolean isSharingEnabled();

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException;

    public WTContainerTemplate getContainerTemplate();

    public WTContainerTemplateRef getContainerTemplateReference();

    public void setContainerTemplate(WTContainerTemplate containerTemplate) throws WTPropertyVetoException, WTException;

    public void setContainerTemplateReference(WTContainerTemplateRef containerTemplateReference) throws WTPropertyVetoException;

    public void setEntrySet(AclEntrySet entrySet);

    public AdministrativeLock getAdministrativeLock();

    public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException;

    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException;

    public WTPrincipalReference getOrganizationReference();

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException;

    public WTOrganization getOrganization();

    public default void setOrganization(WTOrganization organization) throws WTPropertyVetoException, WTException {
        setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
    }

    public default IdentificationObject getIdentificationObject() throws WTException {
        return WTContainerIdentity.newWTContainerIdentity(this);
    }

    public String getOrganizationUniqueIdentifier();

    public String getOrganizationCodingSystem();

    public String getOrganizationName();

    public SecurityLabels getSecurityLabels();

    public void setSecurityLabels(SecurityLabels securityLabels);
}
