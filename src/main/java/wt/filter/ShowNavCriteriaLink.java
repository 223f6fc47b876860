package wt.filter;

import wt.fc.ObjectToObjectLink;
import wt.org.WTUser;
import wt.util.WTException;

public class ShowNavCriteriaLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	public static ShowNavCriteriaLink newShowNavCriteriaLink(WTUser user, NavigationCriteria navCriteria) throws WTException {
		ShowNavCriteriaLink link = new ShowNavCriteriaLink();
		link.initialize(user, navCriteria);
		return link;
	}

	public WTUser getUser() {
		return (WTUser) getRoleAObject();
	}

	public NavigationCriteria getNavCriteria() {
		return (NavigationCriteria) getRoleBObject();
	}
}
