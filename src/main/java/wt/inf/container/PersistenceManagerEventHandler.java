package wt.inf.container;

import wt.util.WTException;

final class PersistenceManagerEventHandler {

    private final StandardWTContainerService service;

    PersistenceManagerEventHandler(final StandardWTContainerService newService) throws WTException {
        service = newService;
    }
}
