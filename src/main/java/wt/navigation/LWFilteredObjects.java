package wt.navigation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import wt.part.WTPartUsageLink;

public class LWFilteredObjects implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<WTPartUsageLink, Integer> partUsesOccurrenceCounts;

	public LWFilteredObjects(Map<WTPartUsageLink, Integer> partUsesOccurrenceCounts) {
		this.partUsesOccurrenceCounts = new HashMap<WTPartUsageLink, Integer>(partUsesOccurrenceCounts);
	}

	public int getCountOfPartUsesOccurrence(WTPartUsageLink link) {
		Integer count = partUsesOccurrenceCounts.get(link);
		return count == null ? 0 : count.intValue();
	}
}
