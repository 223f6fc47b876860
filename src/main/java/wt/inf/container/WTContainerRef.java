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
        WTContainerRef ref = newWTContainerRef(containerRef.getKey());
        ref.name = containerRef.name;
        ref.description = containerRef.description;
        return ref;
    }

    public static WTContainerRef newWTContainerRef(Object[] args, int index) throws WTException {
        Object arg = args[index];
        if (arg instanceof WTContainerRef)
            return newWTContainerRef((WTContainerRef) arg);
        if (arg instanceof WTContainer)
            return newWTContainerRef((WTContainer) arg);
        if (arg instanceof WTContained)
            return newWTContainerRef(((WTContained) arg).getContainerReference());
        if (arg instanceof ObjectIdentifier)
            return newWTContainerRef((ObjectIdentifier) arg);
        if (arg instanceof String)
            return newWTContainerRef((ObjectIdentifier) WTContainerHelper.getObjectReference(new Object[] { arg, args[index + 1] }).getKey());
        throw new WTContainerException("Bad class: " + (arg == null ? null : arg.getClass().getName()));
    }

    protected void initialize(WTContainer container) throws WTException {
        setObject(container);
        name = container.getName();
        description = container.getDescription();
    }

    public String getName() {
        if (name == null && getKey() != null)
            name = getReferencedContainerReadOnly().getName();
        return name;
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
