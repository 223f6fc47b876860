package wt.filter;

public class FilterArguments {

	private final Filterable filterable;

	public FilterArguments(Filterable filterable) {
		this.filterable = filterable;
	}

	public Filterable getFilterable() {
		return filterable;
	}
}
