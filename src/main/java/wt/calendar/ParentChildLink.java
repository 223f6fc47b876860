package wt.calendar;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ParentChildLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ParentChildLink.class.getName();

	public static final String PARENT_ROLE = "parent";
	public static final String CHILD_ROLE = "child";

	public static ParentChildLink newParentChildLink(WTCalendar parent, WTCalendar child) throws WTException {
		ParentChildLink link = new ParentChildLink();
		link.setRoleAObject(parent);
		link.setRoleBObject(child);
		return link;
	}

	public WTCalendar getParent() {
		return (WTCalendar) getRoleAObject();
	}

	public WTCalendar getChild() {
		return (WTCalendar) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
