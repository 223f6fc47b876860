package wt.inf.container;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.folder.Cabinet;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface WTContainer extends WTContained, DomainAdministered {

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    public String getName();

    public String getDescription();

    public WTGroup getAdministrators();

    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException;

    public WTPrincipalReference getAdministratorsReference();

    public Cabinet getDefaultCabinet();

    public Cabinet getSystemCabinet();

    public AdminDomainRef getDefaultDomainReference();

    public AdminDomainRef getSystemDomainReference();

    public AdminDomainRef getPublicParentDomainReference();

    public boolean isPrivateAccess();

    public boolean isSharingEnabled();

    public WTPrincipalReference getOrganizationReference();

    public String getOrganizationName();

    public WTPrincipal getOwner();

    public WTPrincipalReference getOwnerReference();

    public WTPrincipalReference getCreatorReference();
}
