package wt.navigation;

import wt.fc.collections.WTCollection;
import wt.filter.NavigationCriteria;

public class CADRequest extends DTRequest {

	static final long serialVersionUID = 1;

	public static enum Links {
		MEMBER_LINKS
	}

	public static enum TraversalMode {
		STRUCTURE_AND_PATH_OCCURRENCES
	}

	private Links links;
	private TraversalMode traversalMode;
	private String[] occurrenceNDI;

	public CADRequest(WTCollection seeds, NavigationCriteria navCriteria, Scope scope, int recursionDepth, DependencyTracing dt) {
		super(seeds, navCriteria, scope, recursionDepth, dt);
	}

	public Links getLinks() {
		return links;
	}

	public void setLinks(Links links) {
		this.links = links;
	}

	/**
	 * @param occurrenceNDI the unique ND id path of the occurrence the request is to find
	 */
	public void setOccurrenceNDI(String[] occurrenceNDI) {
		this.occurrenceNDI = occurrenceNDI;
	}

	public TraversalMode getTraversalMode() {
		return traversalMode;
	}

	public void setTraversalMode(TraversalMode traversalMode) {
		this.traversalMode = traversalMode;
	}
}
