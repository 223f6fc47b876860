package wt.eff.format;

import java.util.Collections;
import java.util.Map;

public class EffFormatDetails {

	private final EffFormat format;
	private final Map<String, String> formatParams;

	public EffFormatDetails(EffFormat format, Map<String, String> formatParams) {
		this.format = format;
		this.formatParams = formatParams == null ? Collections.<String, String>emptyMap() : formatParams;
	}

	public EffFormat getFormat() {
		return format;
	}

	public Map<String, String> getFormatParams() {
		return formatParams;
	}
}
