package wt.workflow.engine;

import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("serial")
public class WfState extends _WfState {

	protected WfState() {}

	public static final WfState OPEN = toWfState("OPEN");
	public static final WfState OPEN_NOT_RUNNING = toWfState("OPEN_NOT_RUNNING");
	public static final WfState OPEN_RUNNING = toWfState("OPEN_RUNNING");
	public static final WfState CLOSED = toWfState("CLOSED");
	public static final WfState CLOSED_COMPLETED = toWfState("CLOSED_COMPLETED");
	public static final WfState CLOSED_TERMINATED = toWfState("CLOSED_TERMINATED");

	public boolean includes(WfState state) {
		return state != null && (equals(state) || state.toString().startsWith(toString() + "_"));
	}

	public Enumeration getSubstates() {
		Vector substates = new Vector();
		for (WfState state : getWfStateSet()) {
			if (!equals(state) && includes(state)) {
				substates.addElement(state);
			}
		}
		return substates.elements();
	}
}
