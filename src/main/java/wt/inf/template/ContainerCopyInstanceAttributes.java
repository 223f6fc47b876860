package wt.inf.template;

import wt.inf.container.WTContainer;
import wt.util.WTException;

public interface ContainerCopyInstanceAttributes {

    public WTContainer populateContainer(WTContainer container) throws WTException;
}
