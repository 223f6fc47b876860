package wt.inf.template;

import wt.services.ServiceFactory;

public final class ContainerTemplateHelper {

    public static final ContainerTemplateService service = ServiceFactory.getService(ContainerTemplateService.class);

    private ContainerTemplateHelper() {
    }
}
