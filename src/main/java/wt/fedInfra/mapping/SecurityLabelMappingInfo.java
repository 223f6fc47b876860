package wt.fedInfra.mapping;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class SecurityLabelMappingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String LABEL_VALUE_SEPARATOR = "=";

	private static final String LABEL_VALUE_PAIR_SEPARATOR = ",";

	private final Map<String, String> securityLabels = new TreeMap<String, String>();

	public SecurityLabelMappingInfo(Map<String, String> securityLabels) {
		if (securityLabels != null) {
			this.securityLabels.putAll(securityLabels);
		}
	}

	public SecurityLabelMappingInfo(String securityLabels) {
		if (securityLabels == null) {
			return;
		}
		for (String pair : securityLabels.split(LABEL_VALUE_PAIR_SEPARATOR)) {
			int split = pair.indexOf(LABEL_VALUE_SEPARATOR);
			if (split > 0) {
				this.securityLabels.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
			}
		}
	}

	public Map<String, String> getSecurityLabelMap() {
		return securityLabels.isEmpty() ? null : new TreeMap<String, String>(securityLabels);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : securityLabels.entrySet()) {
			if (sb.length() > 0) {
				sb.append(LABEL_VALUE_PAIR_SEPARATOR);
			}
			sb.append(entry.getKey()).append(LABEL_VALUE_SEPARATOR).append(entry.getValue());
		}
		return sb.toString();
	}
}
