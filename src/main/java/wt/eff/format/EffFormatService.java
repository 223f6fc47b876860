package wt.eff.format;

import java.sql.Timestamp;
import java.util.Locale;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface EffFormatService {

	String validateRangeValues(EffRangeValues range, EffState state) throws WTException;

	int compareRangeValues(String rangeValue1, String rangeValue2, EffState state) throws WTException;

	boolean isAdjacentTo(String rangeValueLhs, String rangeValueRhs, EffState state) throws WTException;

	boolean supportsRangeArithmetic(EffState state) throws WTException;

	String addToRangeValue(String rangeValue, int offset, EffState state) throws WTException;

	String incrementRangeValue(String rangeValue, EffState state) throws WTException;

	String decrementRangeValue(String rangeValue, EffState state) throws WTException;

	Timestamp dateStringToTimestamp(String rangeValue, Locale locale, EffState state) throws WTException;

	EffRangeValues formatRangeValues(EffRangeValues range, EffState state) throws WTException;
}
