package wt.projmgmt.msproject;

import java.sql.Timestamp;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.projmgmt.execution.ProjectPlan;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Utils {

	public static WTUser getUser(String name, String email) throws WTException {
		QuerySpec spec = new QuerySpec(WTUser.class);
		spec.appendWhere(new SearchCondition(WTUser.class, WTUser.EMAIL, SearchCondition.EQUAL, email), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
		if (result.hasMoreElements()) {
			return (WTUser) result.nextElement();
		}
		WTUser user = WTUser.newWTUser(name == null ? email : name);
		try {
			user.setEMail(email);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return user;
	}

	public static Timestamp getPlannedFinish(ProjectPlan plan) {
		return plan == null ? null : plan.getPlannedFinish();
	}
}
