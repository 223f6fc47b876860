package wt.fv;

import java.sql.Timestamp;

import wt.scheduler.CountedHistory;
import wt.scheduler.SchedStatusInfo;

public class RevaultingSession extends CountedHistory {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RevaultingSession.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public boolean isSessionInProgress() {
		SchedStatusInfo status = getInstanceStatus();
		if (status == null)
			return true;
		String code = status.getCode();
		return "READY".equals(code) || "EXECUTING".equals(code) || "ERROR CONTINUED".equals(code);
	}

	public void incrementExecutedRuns() {
		setNumberExecuted(getNumberExecuted() + 1);
	}

	public void incrementErrorRuns() {
		setNumErrorExecuted(getNumErrorExecuted() + 1);
	}

	public RevaultingSession checkForCompletition() {
		return checkForCompletition(false);
	}

	public RevaultingSession checkForCompletition(boolean aborted) {
		if (aborted) {
			complete("ABORTED");
		} else if (getNumberExecuted() + getNumErrorExecuted() >= getTotalRuns()) {
			complete(getNumErrorExecuted() > 0 ? "ERROR COMPLETED" : "COMPLETED");
		}
		return this;
	}

	private void complete(String code) {
		setInstanceStatus(SchedStatusInfo.newSchedStatusInfo(code));
		setCompletionTime(new Timestamp(System.currentTimeMillis()));
	}
}
