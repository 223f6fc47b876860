package wt.load;

public class wtStringTokenizer {

	private static final String DEFAULT_DELIMITER = ",";

	private final String text;
	private final String delimiter;
	private int position;

	public wtStringTokenizer(String text) {
		this(text, DEFAULT_DELIMITER);
	}

	public wtStringTokenizer(String text, String delimiter) {
		this.text = text;
		this.delimiter = delimiter;
	}

	public boolean hasMoreTokens() {
		return position < text.length();
	}

	public String nextToken() {
		int end = text.indexOf(delimiter, position);
		if (end < 0)
			end = text.length();
		String token = text.substring(position, end);
		position = end + delimiter.length();
		return token;
	}
}
