package wt.epm.structure;

import java.util.Collection;
import wt.util.WTException;

public interface EPMIDSpaceManager {

    String getLocalServerSpaceName() throws WTException;

    void refreshIDSpaceContainers(Collection<EPMIDSpaceContainer> containers) throws WTException;
}
