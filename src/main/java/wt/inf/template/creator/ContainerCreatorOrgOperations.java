package wt.inf.template.creator;

import wt.inf.container.WTContainer;
import wt.org.DirectoryContextProvider;
import wt.util.WTException;

public interface ContainerCreatorOrgOperations {

    public DirectoryContextProvider getAdminGroupContext(WTContainer container) throws WTException;
}
