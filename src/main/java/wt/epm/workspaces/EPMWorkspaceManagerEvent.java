package wt.epm.workspaces;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;

public class EPMWorkspaceManagerEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String NEW_TO_WORKSPACE = "NEW_TO_WORKSPACE";
    public static final String CHECKOUT_TO_WORKSPACE = "CHECKOUT_TO_WORKSPACE";
    public static final String PRE_WORKSPACE_CHECKIN = "PRE_WORKSPACE_CHECKIN";
    public static final String POST_WORKSPACE_CHECKIN = "POST_WORKSPACE_CHECKIN";

    private final EPMWorkspace workspace;

    public EPMWorkspaceManagerEvent(String eventType, EPMWorkspace workspace, Object target) {
        super(eventType, target);
        this.workspace = workspace;
    }

    public EPMWorkspace getWorkspace() {
        return workspace;
    }

    public WTCollection getWorkspaceObjects() {
        Object target = getEventTarget();
        return target instanceof WTKeyedMap ? ((WTKeyedMap) target).wtKeySet() : (WTCollection) target;
    }

    public WTKeyedMap getWIPMap() {
        return (WTKeyedMap) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(EPMWorkspaceManagerEvent.class.getName(), eventType);
    }
}
