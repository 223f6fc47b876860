package wt.inf.container;

import wt.util.WTException;

final class OrganizationServiceEventHandler {

    private final StandardWTContainerService service;

    OrganizationServiceEventHandler(final StandardWTContainerService newService) throws WTException {
        service = newService;
    }
}
