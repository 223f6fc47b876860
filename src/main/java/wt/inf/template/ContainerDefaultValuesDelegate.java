package wt.inf.template;

import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerTemplateRef;
import wt.util.WTException;

public interface ContainerDefaultValuesDelegate {

    public WTContainer populateDefaultValues(WTContainerTemplateRef templateRef) throws WTException;

    public WTContainer populateDefaultValues(WTContainerTemplateRef templateRef, WTContainer container) throws WTException;

    public WTContainerTemplateRef assignProfile(String stagedFileName, WTContainerTemplateRef templateRef) throws WTException;
}
