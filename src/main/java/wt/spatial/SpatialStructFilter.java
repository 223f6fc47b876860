package wt.spatial;

import wt.filter.NavigationFilter2;
import wt.util.WTPropertyVetoException;

/**
 * A navigation filter, not persisted, that keeps the objects in a space: its rule, and the structure it applies to,
 * which chooses the delegate that filters by it.
 */
public class SpatialStructFilter extends NavigationFilter2 {

	private static final long serialVersionUID = 1L;

	private final SpatialStructFilterRule rule = new SpatialStructFilterRule();
	private SpatialFilterDelegateType spatialDelegateType;

	public static SpatialStructFilter newSpatialStructFilter() {
		return new SpatialStructFilter();
	}

	public SpatialStructFilterRule getRule() {
		return rule;
	}

	public void setSpatialDelegateType(SpatialFilterDelegateType spatialDelegateType) throws WTPropertyVetoException {
		this.spatialDelegateType = spatialDelegateType;
	}
}
