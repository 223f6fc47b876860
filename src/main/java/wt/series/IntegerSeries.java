package wt.series;

public class IntegerSeries extends Series {

	static final long serialVersionUID = 1;

	protected String valueAt(int position) {
		return position < Integer.MAX_VALUE ? String.valueOf(position + 1) : null;
	}

	protected int positionOf(String value) {
		try {
			int n = Integer.parseInt(value.trim());
			return n > 0 ? n - 1 : -1;
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
}
