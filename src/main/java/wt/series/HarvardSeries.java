package wt.series;

public class HarvardSeries extends MultilevelSeries {

	static final long serialVersionUID = 1;

	private static final String DELIMITER = ".";

	public static String getDelimiter() {
		return DELIMITER;
	}

	protected String getLevelDelimiter() {
		return DELIMITER;
	}

	protected Series newLevel(int level) {
		return level == 1 ? new Letters() : new IntegerSeries();
	}

	private static class Letters extends Series {

		static final long serialVersionUID = 1;

		protected String valueAt(int position) {
			StringBuilder value = new StringBuilder();
			for (long n = position + 1L; n > 0; n = (n - 1) / 26)
				value.insert(0, (char) ('A' + (n - 1) % 26));
			return value.toString();
		}

		protected int positionOf(String value) {
			long n = 0;
			for (char c : value.toCharArray()) {
				if (c < 'A' || c > 'Z' || n > Integer.MAX_VALUE / 26)
					return -1;
				n = n * 26 + (c - 'A' + 1);
			}
			return n > 0 ? (int) (n - 1) : -1;
		}
	}
}
