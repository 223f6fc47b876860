package wt.fedInfra.mapping;

import java.io.Serializable;

public class LifeCycleMappingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = ",";

	private String objectType;

	private String lifeCycle;

	private String state;

	public LifeCycleMappingInfo(String objectType, String lifeCycle, String state) {
		this.objectType = objectType;
		this.lifeCycle = lifeCycle;
		this.state = state;
	}

	public LifeCycleMappingInfo(String lifecycle) {
		this(lifecycle, false);
	}

	public LifeCycleMappingInfo(String lifecycle, boolean target) {
		String rest = lifecycle;
		int last = rest.lastIndexOf(SEPARATOR);
		if (last >= 0) {
			state = rest.substring(last + 1);
			rest = rest.substring(0, last);
		}
		int first = target ? -1 : rest.indexOf(SEPARATOR);
		if (first >= 0) {
			objectType = rest.substring(0, first);
			rest = rest.substring(first + 1);
		}
		lifeCycle = rest;
	}

	public String getLifeCycle() {
		return lifeCycle;
	}

	public String getState() {
		return state;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean target) {
		StringBuilder sb = new StringBuilder();
		if (!target) {
			sb.append(objectType == null ? "" : objectType).append(SEPARATOR);
		}
		sb.append(lifeCycle == null ? "" : lifeCycle).append(SEPARATOR).append(state == null ? "" : state);
		return sb.toString();
	}
}
