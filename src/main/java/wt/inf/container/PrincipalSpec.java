package wt.inf.container;

import java.io.Serializable;

public class PrincipalSpec implements Serializable {

    static final long serialVersionUID = 1;

    private WTContainerRef containerReference;
    private Class principalClass;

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
}
