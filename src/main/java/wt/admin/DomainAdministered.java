package wt.admin;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface DomainAdministered extends Persistable {

    public static final String DOMAIN_REF = "domainRef";
    public static final String INHERITED_DOMAIN = "inheritedDomain";

    public AdminDomainRef getDomainRef();

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException;

    public boolean isInheritedDomain();

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException;
}
