package wt.eff.format;

import java.io.Serializable;

public class EffRangeValues implements Serializable {

	static final long serialVersionUID = 1;

	private final String startValue;
	private final String endValue;

	public EffRangeValues(String startValue) {
		this(startValue, null);
	}

	public EffRangeValues(String startValue, String endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
	}

	public String getStartValue() {
		return startValue;
	}

	public String getEndValue() {
		return endValue;
	}

	public String toString() {
		return endValue == null ? String.valueOf(startValue) : startValue + "-" + endValue;
	}
}
