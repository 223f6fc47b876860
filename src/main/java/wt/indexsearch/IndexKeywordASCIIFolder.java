package wt.indexsearch;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class IndexKeywordASCIIFolder {
	private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

	public static String deAccent(String input) {
		if (input == null) {
			return null;
		}
		return COMBINING_MARKS.matcher(Normalizer.normalize(input, Normalizer.Form.NFD)).replaceAll("");
	}
}
