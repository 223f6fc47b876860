package wt.workflow.engine;

@SuppressWarnings("serial")
public class WfTransition extends _WfTransition {

	protected WfTransition() {}

	public static final WfTransition COMPLETE = toWfTransition("COMPLETE");
	public static final WfTransition TERMINATE = toWfTransition("TERMINATE");
}
