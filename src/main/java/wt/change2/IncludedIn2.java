package wt.change2;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.vc.VersionReference;

public class IncludedIn2 extends ObjectToObjectLink implements IncludedInIfc {

	static final long serialVersionUID = 1;

	public static final String THE_CHANGE_ORDER2_ROLE = "theChangeOrder2";

	public static final String THE_CHANGE_ACTIVITY2_ROLE = "theChangeActivity2";

	public static IncludedIn2 newIncludedIn2(ChangeOrder2 changeOrder, ChangeActivity2 changeActivity) throws WTException {
		IncludedIn2 instance = new IncludedIn2();
		instance.initialize(changeOrder, changeActivity);
		return instance;
	}

	public static IncludedIn2 newIncludedIn2(VersionReference changeOrder, VersionReference changeActivity) throws WTException {
		return newIncludedIn2((ChangeOrder2) changeOrder.getObject(), (ChangeActivity2) changeActivity.getObject());
	}

	public ChangeOrder2 getChangeOrder2() {
		return (ChangeOrder2) getRoleAObject();
	}

	public ChangeActivity2 getChangeActivity2() {
		return (ChangeActivity2) getRoleBObject();
	}

	public String getConceptualClassname() {
		return IncludedIn2.class.getName();
	}
}
