package wt.esi;

import wt.services.ServiceFactory;

public class ERPMaterialConfigurationHelper {

    public static final ERPMaterialConfigurationService service = ServiceFactory.getService(ERPMaterialConfigurationService.class);
}
