package wt.inf.template;

import wt.services.ServiceFactory;

public final class ContainerTemplateServerHelper {

    public static final ContainerTemplateServiceSvr service = ServiceFactory.getService(ContainerTemplateServiceSvr.class);

    private ContainerTemplateServerHelper() {
    }
}
