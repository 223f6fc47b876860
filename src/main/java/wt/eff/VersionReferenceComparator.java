package wt.eff;

import java.util.Comparator;

import wt.series.MultilevelSeries;

class VersionReferenceComparator implements Comparator<PropagationCache.VersionData> {

	public int compare(PropagationCache.VersionData first, PropagationCache.VersionData second) {
		MultilevelSeries a = first.getSeries();
		MultilevelSeries b = second.getSeries();
		if (a.lessThan(b))
			return -1;
		if (b.lessThan(a))
			return 1;
		return 0;
	}
}
