package wt.inf.template;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public interface WorklistDrivenCopier {

    public void initializeScript(WTContainerRef contRef, String scriptId) throws WTException;

    public WTContainerRef copyObjects(WTContainerRef from, WTContainerRef to, ContainerCopyWorklist worklist) throws WTException;
}
