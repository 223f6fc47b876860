package wt.inf.template;

import java.io.Serializable;

import wt.inf.container.WTContainer;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class TemplateServicesFactory implements Serializable {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.inf.template.templateResource";

    public ContainerDefaultValuesDelegate getDefaultValuesDelegate(WTContainer container) throws WTException {
        return (ContainerDefaultValuesDelegate) delegate(ContainerDefaultValuesDelegate.class, null, container,
                templateResource.UNABLE_TO_FIND_VALUES_DELEGATE);
    }

    public WorklistDrivenCopier getContainerCopier(WTContainer container) throws WTException {
        return (WorklistDrivenCopier) delegate(WorklistDrivenCopier.class, null, container,
                templateResource.UNABLE_TO_FIND_CONTAINER_COPIER);
    }

    public WorklistDrivenTemplateGenerator getTemplateGenerator(WTContainer container) throws WTException {
        return (WorklistDrivenTemplateGenerator) delegate(WorklistDrivenTemplateGenerator.class, null, container,
                templateResource.UNABLE_TO_FIND_TEMPLATE_GENERATOR);
    }

    public TemplateRequestFactory getTemplateRequestFactory(int requestType) throws WTException {
        return (TemplateRequestFactory) delegate(TemplateRequestFactory.class, String.valueOf(requestType), null,
                templateResource.UNABLE_FIND_TEMPLATE_REQUEST_FACTORY);
    }

    private static Object delegate(Class type, String selector, WTContainer container, String missingKey) throws WTException {
        Object found = DefaultServiceProvider.getDefault().getConfiguredService(container, type.getName(), selector);
        if (found == null) {
            Object[] params = { container == null ? selector : container.getClass().getName() };
            throw new WTContainerTemplateException(RESOURCE, missingKey, params);
        }
        return found;
    }
}
