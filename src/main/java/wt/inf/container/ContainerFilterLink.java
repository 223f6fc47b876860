package wt.inf.container;

import wt.util.WTException;

public class ContainerFilterLink extends _ContainerFilterLink {

    static final long serialVersionUID = 1;

    public static ContainerFilterLink newContainerFilterLink(WTContainerFilter filter, WTContainedFilterable filterable) throws WTException {
        ContainerFilterLink instance = new ContainerFilterLink();
        instance.initialize(filter, filterable);
        return instance;
    }
}
