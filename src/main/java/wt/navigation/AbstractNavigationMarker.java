package wt.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation marker that hands the tags of what it marks to the tag handlers registered with it.
 */
public abstract class AbstractNavigationMarker implements NavigationMarker {

	private static final long serialVersionUID = 1L;

	protected final List<TagHandler> registeredTagHandlers = new ArrayList<TagHandler>();

	public void registerTagHandler(TagHandler tagHandler) {
		registeredTagHandlers.add(tagHandler);
	}
}
