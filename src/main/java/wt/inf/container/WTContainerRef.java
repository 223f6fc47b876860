package wt.inf.container;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public class WTContainerRef extends _WTContainerRef {

    static final long serialVersionUID = 1;

    public static WTContainerRef newWTContainerRef(WTContainer container) throws WTException {
        WTContainerRef ref = new WTContainerRef();
        ref.initialize(container);
        return ref;
    }

    public static WTContainerRef newWTContainerRef(ObjectIdentifier oid) throws WTException {
        WTContainerRef ref = new WTContainerRef();
        ref.setKey(oid);
        return ref;
    }

    public static WTContainerRef newWTContainerRef(WTContainerRef containerRef) throws WTException {
        return newWTContainerRef(containerRef.getKey());
    }

    protected void initialize(WTContainer container) throws WTException {
        setObject(container);
        name = container.getName();
        description = container.getDescription();
    }

    public WTContainer getReferencedContainer() {
        return (WTContainer) getObject();
    }

    public WTContainer getReferencedContainerReadOnly() {
        return (WTContainer) getReadOnlyObject();
    }

    public WTContainer getContainer() {
        return getReferencedContainer();
    }

    public WTContainerRef getParentRef() {
        return getReferencedContainerReadOnly().getContainerReference();
    }
}
