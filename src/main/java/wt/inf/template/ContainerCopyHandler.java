package wt.inf.template;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface ContainerCopyHandler {

    public void setCopier(WorklistDrivenCopier copier);

    public void setWorklist(ContainerCopyWorklist worklist);

    public WTContainerRef copyObjects(WTContainerRef from, WTContainerRef to, ContainerCopyWorklist worklist) throws WTException;
}
