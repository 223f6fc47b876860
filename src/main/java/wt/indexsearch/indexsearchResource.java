package wt.indexsearch;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.indexsearch.indexsearchResource")
public final class indexsearchResource extends WTListResourceBundle {
	@RBEntry("The index search engine could not be queried.")
	public static final String QUERY_FAILED = "3";

	@RBEntry("Name")
	public static final String KEYWORD_SEARCH_NAME = "KEYWORD_SEARCH_NAME";

	@RBEntry("Number")
	public static final String KEYWORD_SEARCH_NUMBER = "KEYWORD_SEARCH_NUMBER";
}
