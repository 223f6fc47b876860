package wt.navigation;

public class EmptyAssembliesEraserCache implements NavigationMarkerCache {

	private static final long serialVersionUID = 1L;
}
