package wt.ixb.logging;

import org.apache.log4j.PatternLayout;

public class CSVLayout extends PatternLayout {

	public CSVLayout(String pattern) {
		super(pattern);
	}

	@Override
	public String getContentType() {
		return "text/csv";
	}
}
