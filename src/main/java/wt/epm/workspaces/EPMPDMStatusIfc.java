package wt.epm.workspaces;

import wt.util.WTException;

public interface EPMPDMStatusIfc {

    WorkspacePDMState getWorkspacePDMState();

    String getCheckedOutToLocation() throws WTException;

    boolean isLatestOnLatest() throws WTException;
}
