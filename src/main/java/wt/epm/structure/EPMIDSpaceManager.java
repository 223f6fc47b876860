package wt.epm.structure;

import java.util.Collection;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface EPMIDSpaceManager {

    String getLocalServerSpaceName() throws WTException;

    void refreshIDSpaceContainers(Collection<EPMIDSpaceContainer> containers) throws WTException;
}
