package wt.part;

import wt.services.ServiceFactory;

public class WTPartHelper {

    public static final WTPartService service = ServiceFactory.getService(WTPartService.class);
}
