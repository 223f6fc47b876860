package wt.pdmlink;

public class PDMProductConstants {

	public static class LibraryConfigInfo {
	}

	public static class ProductConfigInfo {
	}

	public static class ProductTemplateInfo {
	}
}
