package wt.esi;

import wt.services.ServiceFactory;

public class ERPMaterialHelper {

    public static final ERPMaterialService service = ServiceFactory.getService(ERPMaterialService.class);
}
