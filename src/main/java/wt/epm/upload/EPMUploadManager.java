package wt.epm.upload;

import java.util.Collection;
import java.util.Map;
import wt.epm.ndi.EPMNeutralData;
import wt.epm.util.EPMCacheInterface;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public interface EPMUploadManager {

    EPMCacheInterface upload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata) throws WTException;

    EPMCacheInterface upload(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata, Collection<String> collection) throws WTException;

    WTSet uploadAndCheckin(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata) throws WTException;

    WTSet uploadAndCheckin(EPMWorkspace epmworkspace, EPMNeutralData epmneutraldata, Map map) throws WTException;
}
