package wt.inf.container;

import java.io.Serializable;

import wt.org.WTPrincipal;
import wt.util.WTPropertyVetoException;

public class PrincipalSpec implements Serializable, Cloneable {

    static final long serialVersionUID = 1;

    private WTContainerRef containerReference;
    private Class principalClass;
    private boolean performLookup = true;
    private boolean includeAllServices;
    private String[] internalGroupSet;
    private String searchCriteria;
    private int sizeLimit;
    private boolean restrictedDirectorySearchScope;
    private boolean removeDisabledPrincipals;
    private boolean includeOrganizations = true;
    private boolean filterByOrganization;

    public PrincipalSpec() {
        principalClass = WTPrincipal.class;
        internalGroupSet = new String[] { "ALL" };
    }

    public PrincipalSpec(WTContainerRef containerReference, Class principalClass) {
        this.containerReference = containerReference;
        this.principalClass = principalClass;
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

    public Class getPrincipalClass() {
        return principalClass;
    }

    public void setPrincipalClass(Class principalClass) throws WTPropertyVetoException {
        this.principalClass = principalClass;
    }

    public boolean isPerformLookup() {
        return performLookup;
    }

    public void setPerformLookup(boolean performLookup) throws WTPropertyVetoException {
        this.performLookup = performLookup;
    }

    public boolean isIncludeAllServices() {
        return includeAllServices;
    }

    public void setIncludeAllServices(boolean includeAllServices) throws WTPropertyVetoException {
        this.includeAllServices = includeAllServices;
    }

    public String[] getInternalGroupSet() {
        return internalGroupSet;
    }

    public void setInternalGroupSet(String[] internalGroupSet) throws WTPropertyVetoException {
        this.internalGroupSet = internalGroupSet;
    }

    public void setInternalGroupSet(String internalGroup) {
        this.internalGroupSet = new String[] { internalGroup };
    }

    public boolean isIncludeOrganizations() {
        return includeOrganizations;
    }

    public void setIncludeOrganizations(boolean includeOrganizations) throws WTPropertyVetoException {
        this.includeOrganizations = includeOrganizations;
    }

    public String getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(String searchCriteria) throws WTPropertyVetoException {
        this.searchCriteria = searchCriteria;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) throws WTPropertyVetoException {
        this.sizeLimit = sizeLimit;
    }

    public boolean isRestrictedDirectorySearchScope() {
        return restrictedDirectorySearchScope;
    }

    public void setRestrictedDirectorySearchScope(boolean restrictedDirectorySearchScope) throws WTPropertyVetoException {
        this.restrictedDirectorySearchScope = restrictedDirectorySearchScope;
    }

    public boolean isRemoveDisabledPrincipals() {
        return removeDisabledPrincipals;
    }

    public void setRemoveDisabledPrincipals(boolean removeDisabledPrincipals) throws WTPropertyVetoException {
        this.removeDisabledPrincipals = removeDisabledPrincipals;
    }

    public boolean isFilterByOrganization() {
        return filterByOrganization;
    }

    public void setFilterByOrganization(boolean filterByOrganization) throws WTPropertyVetoException {
        this.filterByOrganization = filterByOrganization;
    }

    public Object clone() {
        try {
            PrincipalSpec copy = (PrincipalSpec) super.clone();
            if (internalGroupSet != null)
                copy.internalGroupSet = (String[]) internalGroupSet.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
