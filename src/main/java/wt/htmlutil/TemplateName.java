package wt.htmlutil;

public final class TemplateName {

	private static final String WINDCHILL_TEMPLATES = "templates/";
	private static final String OBJECT_PROPERTIES = "objectProperties/";
	private static final String MEETING = "meeting/";
	private static final String OBJECT_IDENTIFICATION_VERBOSE = "objectIdentification/verbose/";

	private TemplateName() {
	}

	public static String getWindchill(String name) {
		return WINDCHILL_TEMPLATES + name;
	}

	public static String getObjectProperties(String name) {
		return getWindchill(OBJECT_PROPERTIES + name);
	}

	public static String getObjectIdentificationVerbose(String name) {
		return getWindchill(OBJECT_IDENTIFICATION_VERBOSE + name);
	}

	public static String getMeetingNotification(String name) {
		return getWindchill(MEETING + name);
	}

	public static String getPolicyNotification(String name) {
		return getWindchill("PolicyNotification/" + name);
	}

	public static String getContainerTeam(String name) {
		return getWindchill("containerTeam/" + name);
	}
}
