package wt.epm.workspaces;

import wt.util.WTException;
import wt.vc.wip.Workable;

public class EPMPDMStatusImpl implements EPMPDMStatusIfc {

    private final EPMPDMStatusCache cache;
    private final Workable object;
    private final WorkspacePDMState state;

    public EPMPDMStatusImpl(EPMPDMStatusCache cache, Workable object, WorkspacePDMState state) {
        this.cache = cache;
        this.object = object;
        this.state = state;
    }

    public WorkspacePDMState getWorkspacePDMState() {
        return state;
    }

    public String getCheckedOutToLocation() throws WTException {
        return cache.getCheckedOutToLocation(object, state);
    }

    public boolean isLatestOnLatest() throws WTException {
        return cache.isLatestOnLatest(object, state);
    }
}
