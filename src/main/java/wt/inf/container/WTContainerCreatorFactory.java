package wt.inf.container;

import wt.services.ac.DefaultServices;
import wt.util.WTException;

public final class WTContainerCreatorFactory {

    private static final String RESOURCE = "wt.inf.container.containerResource";
    private static final WTContainerCreatorFactory INSTANCE = new WTContainerCreatorFactory();

    private WTContainerCreatorFactory() {
    }

    public static WTContainerCreatorFactory getInstance() {
        return INSTANCE;
    }

    public WTContainerCreator getCreator(WTContainer container, String selector) throws WTException {
        WTContainerCreator creator = (WTContainerCreator) DefaultServices.getService(container, WTContainerCreator.class, selector);
        if (creator == null)
            throw new WTContainerException(RESOURCE, containerResource.OPERATION_FAILED, new Object[] { "getCreator" });
        return creator;
    }

    public WTContainerCanCreate getCanCreate(Class containerClass) throws WTException {
        WTContainerCanCreate canCreate = (WTContainerCanCreate) DefaultServices.getService(containerClass, WTContainerCanCreate.class, null);
        if (canCreate == null)
            throw new WTContainerException(RESOURCE, containerResource.OPERATION_FAILED, new Object[] { "getCanCreate" });
        return canCreate;
    }

    public WTOrganizationValidator getValidator(Object requestor, String selector) {
        return (WTOrganizationValidator) DefaultServices.getService(requestor, WTOrganizationValidator.class, selector);
    }
}
