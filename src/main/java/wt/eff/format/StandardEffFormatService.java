/*
 * Validates, compares, steps and reformats effectivity range values by handing each call to an
 * EffFormat chosen for the given EffState. Each range operation first rejects null arguments
 * through confirmNonNullParameter, then asks EffFormatFactory for EffFormatDetails, which supplies
 * both the format object and the parameter map passed back into every format call. The service
 * holds only static constants, so its methods can be called in any order. Range validation runs in
 * a fixed sequence: start value, then end value, then their ordering, stopping at the first
 * localized message.
 */
package wt.eff.format;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;

public class StandardEffFormatService extends StandardManager implements
		EffFormatService, Serializable {

	private static final String RESOURCE = "wt.eff.format.formatResource";
	private static final String CLASSNAME = StandardEffFormatService.class
			.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	protected void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
	}

	/**
	 * Builds the service through initialize(), so callers get an instance that has already run the
	 * manager setup.
	 */
	public static StandardEffFormatService newStandardEffFormatService()
			throws WTException {
		StandardEffFormatService instance = new StandardEffFormatService();
		instance.initialize();
		return instance;
	}

	/**
	 * {@inheritDoc}
	 */
	public String validateRangeValues(EffRangeValues range, EffState state)
			throws WTException {

		EffFormatHelper.confirmNonNullParameter(range, "range");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		// The format and parameter map are resolved once here and reused for the start check, the
		// end check and the ordering check.
		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		// A null start value is kept as null and makes validateRangeValue throw
		// NullPointerException instead of returning a message.
		String sValue = range.getStartValue();
		String eValue = range.getEndValue();;
		if (sValue != null)
			sValue = sValue.trim();
		if (eValue != null)
			eValue = eValue.trim();
		String msg = null;

		// The start is validated with isStartValue true; a non-empty message returns at once, so
		// the end value is never examined.
		msg = validateRangeValue(sValue, format, state, formatParams, true);
		if (!(EffFormatHelper.isEmptyOrNull(msg))) {
			return msg;
		}

		// After trimming, a whitespace-only end such as "  " becomes "" and counts as absent, so
		// the range is treated as a single value and the start's result is returned.
		if (endRangeExists(eValue)) {
			msg = validateRangeValue(eValue, format, state, formatParams, false);
			if (!(EffFormatHelper.isEmptyOrNull(msg))) {
				return msg;
			}

			// Ordering is checked only once both values have passed validation, so the format's
			// comparison sees well-formed values.
			boolean startLessThanEnd = isStartLessThanOrEqualToEnd(sValue,
					eValue, state, effFormatDetails);
			if (!startLessThanEnd) {
				// The message arguments are the untrimmed values from the range, as the caller
				// supplied them.
				Object args[] = { range.getStartValue(), range.getEndValue() };
				msg = WTMessage.getLocalizedMessage(
						"wt.eff.format.formatResource",
						"START_GREATER_THAN_END", args);
			}
		}
		// When every check passes this is the end value's validation result, which is null or
		// empty.
		return msg;
	}

	/**
	 * {@inheritDoc}
	 */
	public int compareRangeValues(String rangeValue1, String rangeValue2,
			EffState state) throws WTException {
		EffFormatHelper.confirmNonNullParameter(rangeValue1, "leftValue");
		EffFormatHelper.confirmNonNullParameter(rangeValue2, "rightValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");
		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		// Both values are trimmed before delegation; the comparison result is returned unchanged
		// from the format.
		String sValue = rangeValue1.trim();
		String eValue = rangeValue2.trim();
		return format.compareRangeValues(sValue, eValue, state, formatParams);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAdjacentTo(String rangeValueLhs, String rangeValueRhs,
			EffState state) throws WTException {

		// Unless dates are kept as timestamps, the right value is stepped
		// back by one so that adjacent values compare as equal.

		EffFormatHelper.confirmNonNullParameter(rangeValueLhs, "leftValue");
		EffFormatHelper.confirmNonNullParameter(rangeValueRhs, "rightValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();

		// Only the right value is ever stepped; the left value is just trimmed. With timestamp
		// dates no step is made, so only equal values count as adjacent.
		String rangeValueRhsCopy = rangeValueRhs.trim();
		if (!((format instanceof DateEffFormat) && EffDateFormatHelper
				.isEffDatesInTimestamp())) {
			// if it is not a date range, or
			// if it is a date range that uses truncated dates
			rangeValueRhsCopy = format.addToRangeValue(rangeValueRhsCopy, -1, state,
					formatParams);
		}
		// With a format whose addToRangeValue steps by one unit, left "10" and right "11" turn the
		// right copy into "10", the comparison gives 0, and the result is true.
		return (format.compareRangeValues(rangeValueLhs.trim(),
				rangeValueRhsCopy, state, formatParams) == 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean supportsRangeArithmetic(EffState state) throws WTException {

		EffFormatHelper.confirmNonNullParameter(state, "state");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		// The answer depends only on the format picked for the state, not on any range value.
		return effFormatDetails.getFormat().supportsRangeArithmetic();
	}

	/**
	 * {@inheritDoc}
	 */
	public String addToRangeValue(String rangeValue, int offset, EffState state)
			throws WTException {

		EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		// The offset is passed through as given, so a negative offset steps backwards.
		return format.addToRangeValue(rangeValue.trim(), offset, state,
				formatParams);
	}

	/**
	 * {@inheritDoc}
	 */
	public String incrementRangeValue(String rangeValue, EffState state)
			throws WTException {

		EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		// Same as addToRangeValue with an offset of 1.
		return format.addToRangeValue(rangeValue.trim(), 1, state, formatParams);
	}

	/**
	 * {@inheritDoc}
	 */
	public String decrementRangeValue(String rangeValue, EffState state)
			throws WTException {

		EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		// Same as addToRangeValue with an offset of -1.
		return format.addToRangeValue(rangeValue.trim(), -1, state, formatParams);
	}

	/**
	 * {@inheritDoc}
	 */
	public Timestamp dateStringToTimestamp(String rangeValue, Locale locale,
			EffState state) throws WTException {

		EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");
		EffFormatHelper.confirmNonNullParameter(state, "state");

		// The cast below relies on the factory returning a DateEffFormat for DATE states; the
		// locale is passed through without a null check.
		if (state.getEffType() == EffType.DATE) {
			EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
			DateEffFormat format = (DateEffFormat) effFormatDetails.getFormat();
			return format.dateStringToTimestamp(rangeValue.trim(), locale);
		}

		// Every non-DATE effectivity type ends here with an EffFormatException.
		throw new EffFormatException(
				"getParsedDate() can only be called for date effectivity types.");
	}

	/**
	 * {@inheritDoc}
	 */
	public EffRangeValues formatRangeValues(EffRangeValues range,
			EffState state) throws WTException {

		EffFormatHelper.confirmNonNullParameter(range, "effRangeValues");
		EffFormatHelper.confirmNonNullParameter(state, "effState");

		EffFormatDetails effFormatDetails = getFormatDetailsInstance(state);
		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		String sValue = format.formatRangeValue(range.getStartValue(), state,
				formatParams);
		String eValue = null;

		// The end is formatted only when present and not exactly equal to the start; start "5"
		// with end "5" yields a single-value range.
		if (range.getEndValue() != null
				&& !range.getEndValue().equals(range.getStartValue()))
			eValue = format.formatRangeValue(range.getEndValue(), state,
					formatParams);

		return eValue == null ? new EffRangeValues(sValue)
				: new EffRangeValues(sValue, eValue);
	}

	// Private helper methods

	private String validateRangeValue(String rangeValue, EffFormat format,
			EffState state, Map<String, String> formatParams, boolean isStartValue) {
		// Only null is rejected here; an empty string goes on to the format's own validation.
		if (rangeValue == null) {
			throw new NullPointerException(
					"Null/empty effectivity range value passed for validation.");
		}
		String message = format.validateRangeValue(rangeValue, state,
				formatParams, isStartValue);
		return message;
	}

	/**
	 * The lookup is repeated on every call; nothing is cached in this service.
	 */
	private EffFormatDetails getFormatDetailsInstance(EffState state) {
		return EffFormatFactory.getEffFormatDetails(state);
	}

	/**
	 * Validates as an end value (isStartValue false); it is called only inside assert statements,
	 * so it runs only when assertions are enabled.
	 */
	private boolean isRangeValueValid(String rangeValue, EffState state,
			EffFormatDetails effFormatDetails) {

		EffFormat format = effFormatDetails.getFormat();
		Map formatParams = effFormatDetails.getFormatParams();
		String result = format.validateRangeValue(rangeValue, state,
				formatParams, false);
		return EffFormatHelper.isEmptyOrNull(result);
	}

	/**
	 * True only for a non-null, non-empty string; callers trim first, so whitespace alone counts
	 * as no end.
	 */
	private boolean endRangeExists(String eValue) {
		return ((eValue == null) || (eValue.length() <= 0)) ? false : true;
	}

	private boolean isStartLessThanOrEqualToEnd(String sValue, String eValue,
			EffState state, EffFormatDetails effFormatDetails) {

		EffFormat format = effFormatDetails.getFormat();
		// For date formats both values are replaced by their getTime() millisecond counts as
		// strings, so ordering is decided on the parsed instants rather than the text.
		if (DateEffFormat.class.isAssignableFrom(format.getClass())) {
			assert (isRangeValueValid(sValue, state, effFormatDetails));
			sValue = String.valueOf(((DateEffFormat) format)
					.dateStringToTimestamp(sValue, null).getTime());
			if (endRangeExists(eValue)) {
				assert (isRangeValueValid(eValue, state, effFormatDetails));
				eValue = String.valueOf(((DateEffFormat) format)
						.dateStringToTimestamp(eValue, null).getTime());
			}
		}
		Map formatParams = effFormatDetails.getFormatParams();
		// Uses "<= 0", so a start equal to the end is accepted.
		return (format.compareRangeValues(sValue, eValue, state, formatParams) <= 0);
	}
}
