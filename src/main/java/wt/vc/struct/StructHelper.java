package wt.vc.struct;

import wt.services.ServiceFactory;

public final class StructHelper {

    public static final StructService service = ServiceFactory.getService(StructService.class);

    private StructHelper() {
    }
}
