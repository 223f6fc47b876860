package wt.indexsearch.xmlSearch;

import wt.util.WTException;

public class XMLQueryParseException extends WTException {

	public XMLQueryParseException(String msg) {
		super(msg);
	}
}
