package wt.calendar;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ComponentLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ComponentLink.class.getName();

	public static final String COMPONENT_ROLE = "component";
	public static final String CALENDAR_ROLE = "calendar";

	public static ComponentLink newComponentLink(CalendarComponent component, WTCalendar calendar) throws WTException {
		ComponentLink link = new ComponentLink();
		link.setRoleAObject(component);
		link.setRoleBObject(calendar);
		return link;
	}

	public CalendarComponent getComponent() {
		return (CalendarComponent) getRoleAObject();
	}

	public WTCalendar getCalendar() {
		return (WTCalendar) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
