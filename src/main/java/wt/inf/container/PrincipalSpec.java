package wt.inf.container;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class PrincipalSpec implements Serializable {

    static final long serialVersionUID = 1;

    private WTContainerRef containerReference;
    private Class principalClass;
    private boolean performLookup = true;
    private boolean includeAllServices;
    private String[] internalGroupSet;

    public PrincipalSpec() {
    }

    public PrincipalSpec(WTContainerRef containerReference, Class principalClass) {
        this.containerReference = containerReference;
        this.principalClass = principalClass;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : containerReference.getReferencedContainer();
    }

    public Class getPrincipalClass() {
        return principalClass;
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

    public void setInternalGroupSet(String[] internalGroupSet) {
        this.internalGroupSet = internalGroupSet;
    }

    public void setInternalGroupSet(String internalGroup) {
        this.internalGroupSet = new String[] { internalGroup };
    }
}
