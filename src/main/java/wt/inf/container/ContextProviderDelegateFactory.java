package wt.inf.container;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public final class ContextProviderDelegateFactory {

    private static final String RESOURCE = "wt.inf.container.containerResource";
    private static final ContextProviderDelegateFactory INSTANCE = new ContextProviderDelegateFactory();

    private ContextProviderDelegateFactory() {
    }

    public static ContextProviderDelegateFactory getInstance() {
        return INSTANCE;
    }

    public ContextProviderDelegate get(WTContainerRef containerRef, String selector) throws WTException {
        Object requestor = containerRef == null ? WTContainer.class : containerRef.getReferencedClass();
        ContextProviderDelegate delegate = (ContextProviderDelegate) DefaultServices.getService(requestor, ContextProviderDelegate.class, selector);
        if (delegate == null)
            throw new WTContainerException(RESOURCE, containerResource.OPERATION_FAILED, new Object[] { "ContextProviderDelegateFactory.get" });
        return delegate;
    }
}
