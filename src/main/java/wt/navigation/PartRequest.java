package wt.navigation;

import wt.fc.collections.WTCollection;
import wt.filter.NavigationCriteria;

public class PartRequest extends DTRequest {

	static final long serialVersionUID = 1;

	public PartRequest(WTCollection seeds, NavigationCriteria navCriteria, Scope scope, int recursionDepth, DependencyTracing dt) {
		super(seeds, navCriteria, scope, recursionDepth, dt);
	}
}
