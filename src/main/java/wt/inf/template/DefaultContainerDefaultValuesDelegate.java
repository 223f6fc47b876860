package wt.inf.template;

import java.io.File;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DefaultContainerDefaultValuesDelegate implements ContainerDefaultValuesDelegate {

    public WTContainer populateDefaultValues(WTContainerTemplateRef templateRef) throws WTException {
        DefaultWTContainerTemplate template = (DefaultWTContainerTemplate) templateRef.getTemplate();
        WTContainer container;
        try {
            Class containerClass = Class.forName(template.getContainerClassName());
            container = (WTContainer) containerClass.getMethod("new" + containerClass.getSimpleName()).invoke(null);
        }
        catch (ReflectiveOperationException e) {
            throw new WTContainerTemplateException(e);
        }
        return populateDefaultValues(templateRef, container);
    }

    public WTContainer populateDefaultValues(WTContainerTemplateRef templateRef, WTContainer container) throws WTException {
        WTContainerTemplate template = templateRef.getTemplate();
        try {
            if (container.getContainerTemplateReference() == null) {
                container.setContainerTemplateReference(templateRef);
            }
            if (container.getDescription() == null || container.getDescription().length() == 0) {
                container.setDescription(template.getDescription());
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTContainerTemplateException(e);
        }
        return container;
    }

    public WTContainerTemplateRef assignProfile(String stagedFileName, WTContainerTemplateRef templateRef) throws WTException {
        DefaultWTContainerTemplate template = (DefaultWTContainerTemplate) templateRef.getTemplate();
        ContainerTemplateHelper.service.importDefaultValuesSpec(template.getContainerReference(),
                (UploadBusinessXMLRequest) ContainerTemplateHelper.service.getUploadRequest(new File(stagedFileName)), template.getName());
        return ContainerTemplateHelper.service.getLatestIteration(templateRef);
    }
}
