package wt.projmgmt.msproject;

import java.sql.Timestamp;

import wt.projmgmt.execution.ProjectPlan;

public class Utils {

	public static Timestamp getPlannedFinish(ProjectPlan plan) {
		return plan == null ? null : plan.getPlannedFinish();
	}
}
