package wt.filter;

import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public final class NavigationCriteriaServerHelper {

	private NavigationCriteriaServerHelper() {
	}

	public static QueryResult getNavCriteriaConfigSpecLinks(NavigationCriteria navCriteria) throws WTException {
		if (!PersistenceHelper.isPersistent(navCriteria)) {
			return new QueryResult();
		}
		QuerySpec qs = new QuerySpec(NavCriteriaConfigSpecLink.class);
		qs.appendWhere(new SearchCondition(NavCriteriaConfigSpecLink.class, "roleAObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(navCriteria).getId()), new int[] { 0 });
		qs.appendOrderBy(NavCriteriaConfigSpecLink.class, NavCriteriaConfigSpecLink.CONFIG_SPEC_ORDER, false);
		return PersistenceHelper.manager.find(qs);
	}

	public static List<ConfigSpec> getConfigSpecs(NavigationCriteria navCriteria) throws WTException {
		QueryResult links = getNavCriteriaConfigSpecLinks(navCriteria);
		List<ConfigSpec> configSpecs = new ArrayList<ConfigSpec>(links.size());
		while (links.hasMoreElements()) {
			configSpecs.add(((NavCriteriaConfigSpecLink) links.nextElement()).getConfigSpec());
		}
		return configSpecs;
	}

	public static boolean isShowNavCriteriaLinkExists(WTUser user, NavigationCriteria navCriteria) throws WTException {
		return isShowNavCriteriaLinkExists(user, PersistenceHelper.getObjectIdentifier(navCriteria));
	}

	public static boolean isShowNavCriteriaLinkExists(WTUser user, ObjectIdentifier navCriteriaId) throws WTException {
		QuerySpec qs = new QuerySpec(ShowNavCriteriaLink.class);
		qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class, "roleAObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(user).getId()), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ShowNavCriteriaLink.class, "roleBObjectRef.key.id", "=", navCriteriaId.getId()), new int[] { 0 });
		return PersistenceHelper.manager.find(qs).size() > 0;
	}
}
