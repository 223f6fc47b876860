package wt.change2;

import wt.fc.ObjectToObjectLink;

public class IncludedIn2 extends ObjectToObjectLink implements IncludedInIfc {

	static final long serialVersionUID = 1;

	public static final String THE_CHANGE_ORDER2_ROLE = "theChangeOrder2";

	public static final String THE_CHANGE_ACTIVITY2_ROLE = "theChangeActivity2";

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
