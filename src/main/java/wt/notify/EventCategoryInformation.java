package wt.notify;

import java.io.Serializable;

public class EventCategoryInformation implements Serializable {

	static final long serialVersionUID = 1;

	private String eventCategory;
	private String resourcePathname;

	public EventCategoryInformation(String eventCategory, String resourcePathname) {
		this.eventCategory = eventCategory;
		this.resourcePathname = resourcePathname;
	}

	public String getEventCategory() {
		return eventCategory;
	}

	public String getResourcePathname() {
		return resourcePathname;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof EventCategoryInformation))
			return false;
		EventCategoryInformation other = (EventCategoryInformation) obj;
		return same(eventCategory, other.eventCategory) && same(resourcePathname, other.resourcePathname);
	}

	public int hashCode() {
		return (eventCategory == null ? 0 : eventCategory.hashCode()) * 31
				+ (resourcePathname == null ? 0 : resourcePathname.hashCode());
	}

	private static boolean same(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}
}
