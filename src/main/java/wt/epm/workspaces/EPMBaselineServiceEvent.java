package wt.epm.workspaces;

import java.util.Vector;

import wt.events.KeyedEvent;
import wt.vc.baseline.Baseline;

public class EPMBaselineServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    private final Baseline baseline;
    private final EPMWorkspace workspace;

    public EPMBaselineServiceEvent(String eventType, Baseline baseline, Vector items, EPMWorkspace workspace) {
        super(eventType, items);
        this.baseline = baseline;
        this.workspace = workspace;
    }
}
