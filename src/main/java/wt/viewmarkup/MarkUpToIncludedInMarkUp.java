package wt.viewmarkup;

import wt.fc.ObjectToObjectLink;

public class MarkUpToIncludedInMarkUp extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = MarkUpToIncludedInMarkUp.class.getName();

	public static final String MARK_UP_ROLE = "markUp";
	public static final String INCLUDED_IN_MARK_UP_ROLE = "includedInMarkUp";

	public MarkUp getMarkUp() {
		return (MarkUp) getRoleAObject();
	}

	public MarkUp getIncludedInMarkUp() {
		return (MarkUp) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
