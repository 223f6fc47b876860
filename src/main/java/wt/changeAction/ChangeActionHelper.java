package wt.changeAction;

import wt.services.ServiceFactory;

public final class ChangeActionHelper {

    public static final ChangeActionService service = ServiceFactory.getService(ChangeActionService.class);

    private ChangeActionHelper() {
    }
}
