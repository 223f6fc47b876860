package wt.htmlutil;

public final class TemplateName {

	private static final String WINDCHILL_TEMPLATES = "templates/";

	private TemplateName() {
	}

	public static String getWindchill(String name) {
		return WINDCHILL_TEMPLATES + name;
	}
}
