package wt.eff.format;

import java.util.Locale;
import java.util.Map;

public interface EffFormat {

	String getDisplayName(Locale locale);

	String getDisplayDescription(Locale locale);

	String validateRangeValue(String rangeValue, EffState effState, Map<String, String> formatParams, boolean isStart);

	int compareRangeValues(String leftValue, String rightValue, EffState effState, Map<String, String> formatParams) throws EffFormatException;

	boolean supportsRangeArithmetic();

	String addToRangeValue(String rangeValue, int increment, EffState effState, Map<String, String> formatParams) throws EffFormatException;

	String formatRangeValue(String rangeValue, EffState effState, Map<String, String> formatParams);
}
