package wt.navigation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.filter.FilteredStatus;
import wt.filter.NavigationFilter2;

/**
 * A filter, not persisted, that gives navigated objects the filtered status listed for them: by usage-link component
 * id, by pattern key (start and end node, occurrence path or uses occurrence), and the iterations whose end nodes are
 * to be replaced by their masters. FilterByPatternDelegate applies it.
 */
public class FilterByPattern extends NavigationFilter2 {

	private static final long serialVersionUID = 1L;

	private final Map<Object, FilteredStatus> components = new HashMap<Object, FilteredStatus>();
	private final Map<String, FilteredStatus> pattern = new HashMap<String, FilteredStatus>();
	private final Set<Object> iterationsToReplaceWithMasterEndNode = new HashSet<Object>();
	private boolean filterByPath;
	private boolean filterByNotFilteredPath;
	private boolean filterByFilteredPath;

	public Map<Object, FilteredStatus> getComponents() {
		return components;
	}

	public Map<String, FilteredStatus> getPattern() {
		return pattern;
	}

	public Set<Object> getIterationsToReplaceWithMasterEndNode() {
		return iterationsToReplaceWithMasterEndNode;
	}

	public boolean isFilterByPath() {
		return filterByPath;
	}

	public boolean isFilterByNotFilteredPath() {
		return filterByNotFilteredPath;
	}

	public boolean isFilterByFilteredPath() {
		return filterByFilteredPath;
	}
}
