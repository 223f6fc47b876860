package wt.navigation;

import wt.filter.FilteredStatus;

public class EmptyAssembliesEraserUpdatePathTag implements UpdatePathTag {

	private static final long serialVersionUID = 1L;

	private final FilteredStatus filteredStatus;

	public EmptyAssembliesEraserUpdatePathTag(FilteredStatus filteredStatus) {
		this.filteredStatus = filteredStatus;
	}

	public FilteredStatus getFilteredStatus() {
		return filteredStatus;
	}
}
