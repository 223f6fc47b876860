package wt.access.agreement;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import wt.util.WTInvalidParameterException;

public class SecurityLabelFilter implements Serializable {

	static final long serialVersionUID = 1;

	private Map<String, Set<String>> slFilter;

	public SecurityLabelFilter(Map<String, Set<String>> slFilter) throws WTInvalidParameterException {
		setSlFilter(slFilter);
	}

	public Map<String, Set<String>> getSlFilter() {
		return slFilter;
	}

	public void setSlFilter(Map<String, Set<String>> slFilter) throws WTInvalidParameterException {
		this.slFilter = slFilter;
	}

	public String toString() {
		return String.valueOf(slFilter);
	}
}
