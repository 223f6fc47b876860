/*
 * Checks, compares, steps and zero-pads unit effectivity values made of a masked prefix, a
 * fixed-width numeric part and a masked suffix, all configured through the "length", "prefix" and
 * "suffix" entries of a parameter map. validateRangeValue is the gate: compareRangeValues and
 * addToRangeValue both call it before slicing out the numeric part and parsing it as a long. The
 * slicing helpers cut by the configured widths, not by the value's own layout, so they are only
 * sound once the total length has been checked. In masks, '^' matches a letter, '#' a digit, '_'
 * either, and any other character must match literally.
 */
package wt.eff.format;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class AlphaNumericUnitEffFormat extends UnitEffFormat implements Externalizable {

	private static final String RESOURCE = "wt.eff.format.formatResource";
	private static final String CLASSNAME = AlphaNumericUnitEffFormat.class.getName();
        
        static final long serialVersionUID = 1;
        /**
         * Written ahead of the superclass state and checked on read, so a stream carrying any
         * other value is rejected.
         */
        public static final long EXTERNALIZATION_VERSION_UID = 3520296213710939363L;

	public static final String PREFIX_PARAMETER = "prefix";
	public static final String SUFFIX_PARAMETER = "suffix";
	public static final String LENGTH_PARAMETER = "length";
	public static final char LETTER_WILDCARD         = '^'; // Mask character matching a letter.
	public static final char DIGIT_WILDCARD          = '#'; // Mask character matching a digit.
	public static final char LETTER_OR_DIGIT_WILDCARD = '_'; // Mask character matching a letter or a digit.
	public static final char FILL_CHAR_FOR_NUMERIC_PART = '0'; // Pad character used to fill the numeric part up to the configured length.
	public static final int MAX_LENGTH_FOR_NUMERIC_PART = 18; // Upper bound for the length of the numeric part (length minus prefix and suffix).


	// Java serialization methods

    public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(oo);
    }

    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException
    {
    	long local = 0, recorded = 0;
        // On a mismatch nothing past the version long is read; InvalidClassException reports both
        // values.
        if ((local = EXTERNALIZATION_VERSION_UID) == 
            (recorded = oi.readLong())) {
            super.readExternal(oi);
        } else {
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + recorded +
                " local class externalizationVersionUID=" + local);
        }
    }


    public String getDisplayName(Locale locale) {
    	return WTMessage.getLocalizedMessage(RESOURCE, "ALPHA_NUMERIC_UNIT_FORMAT_NAME", null, locale);
    }

    public String getDisplayDescription(Locale locale) {
    	return WTMessage.getLocalizedMessage(RESOURCE, "ALPHA_NUMERIC_UNIT_FORMAT_DESCRIPTION", null, locale);
    }

    /**
     * Returns "" when valid, otherwise the message for the first failed check. The length check
     * must come first, because getActualNumericalPart takes substrings at indices computed from
     * the length parameter and could throw on a shorter value. An empty or null value skips
     * parameter checks and yields EMPTY_START_RANGE when isStart, else EMPTY_RANGE.
     */
    public String validateRangeValue(String rangeValue, EffState effState, Map<String,String> formatParams, boolean isStart) {
    	String err = null;
        Locale locale=null;
        try{
         // If the session locale cannot be read, locale stays null and the messages are fetched
         // with a null locale.
         locale=SessionHelper.getLocale();
        }
        catch(WTException wx){
        wx.printStackTrace();
        }//end try/catch

    	if (!EffFormatHelper.isEmptyOrNull(rangeValue)) {
    		EffFormatHelper.confirmNonNullParameter(formatParams, "formatParams");
        	// Throws for a missing or non-positive length, or a numeric width outside 1..18,
        	// before any substring is taken.
        	confirmRequiredParamsExist(formatParams, effState);

    		// Example with length 8, prefix "AB", suffix "#": "AB000427" has length 8, prefix "AB"
    		// matches literally, numeric part substring(2,7) is "00042", and suffix "7" matches
    		// '#'.
    		String trimmedValue = rangeValue.trim();
    		if (!validateLength(trimmedValue, formatParams))
    			err = WTMessage.getLocalizedMessage(RESOURCE, "INVALID_LENGTH", null, locale);
    		else if (!validatePrefix(trimmedValue, formatParams))
    			err = WTMessage.getLocalizedMessage(RESOURCE, "INVALID_PREFIX", null, locale);
    		else if (!containsOnlyDigitChars(getActualNumericalPart(trimmedValue, formatParams)))
    			err = WTMessage.getLocalizedMessage(RESOURCE, "INVALID_CHARS", null, locale);
    		else if (!validateSuffix(trimmedValue, formatParams))
    			err = WTMessage.getLocalizedMessage(RESOURCE, "INVALID_SUFFIX", null, locale);
    	}
    	else if (isStart)
    		err = WTMessage.getLocalizedMessage(RESOURCE, "EMPTY_START_RANGE", null, locale);
    	else
			err = WTMessage.getLocalizedMessage(RESOURCE, "EMPTY_RANGE", null, locale);

    	return (err == null) ? "" : err;
	}

    // Both values must be valid; they are compared by the numeric value of their numeric parts.
	public int compareRangeValues(String leftValue, String rightValue, EffState effState, Map<String,String> formatParams) throws EffFormatException {
		EffFormatHelper.confirmNonNullParameter(leftValue, "leftValue");
		EffFormatHelper.confirmNonNullParameter(rightValue, "rightValue");
		EffFormatHelper.confirmNonNullParameter(effState, "state");
		EffFormatHelper.confirmNonNullParameter(formatParams, "formatParams");

		String trimmedLeft = leftValue.trim();
		String trimmedRight = rightValue.trim();

		// Any value that fails validation, including an empty one, raises INVALID_COMPARE instead
		// of a parse error.
		if (!EffFormatHelper.isEmptyOrNull(validateRangeValue(trimmedLeft, effState, formatParams, false)) || !EffFormatHelper.isEmptyOrNull(validateRangeValue(trimmedRight, effState, formatParams, false)))
			throw new EffFormatException(RESOURCE, "INVALID_COMPARE", null);

		// Prefix and suffix are ignored here: with prefix "^^" and length 7, "AA00042" and
		// "ZZ00042" compare as equal. The numeric width of at most 18 digits always fits in a
		// long.
		Long left = new Long(getActualNumericalPart(trimmedLeft, formatParams));
		Long right = new Long(getActualNumericalPart(trimmedRight, formatParams));
		return left.compareTo(right);
	}

    public boolean supportsRangeArithmetic() { return true;	}

    public String addToRangeValue(String rangeValue, int times, EffState effState, Map<String,String> formatParams) throws EffFormatException {
		EffFormatHelper.confirmNonNullParameter(rangeValue, "rangeValue");
		EffFormatHelper.confirmNonNullParameter(effState, "state");
		EffFormatHelper.confirmNonNullParameter(formatParams, "formatParams");

		String result = null;
		// With times of zero the original, untrimmed value is returned without being validated.
		if (times != 0) {
			String trimmedValue = rangeValue.trim();
    		if (!EffFormatHelper.isEmptyOrNull(validateRangeValue(trimmedValue, effState, formatParams, false)))
    			throw new EffFormatException(RESOURCE, "RANGE_ERR", null);

			// Example with length 8, prefix "AB", suffix "#": "AB000427" plus 5 parses "00042" as
			// 42, sums to 47, pads to "00047" and rebuilds "AB000477". times may be negative.
			String numericSum = Long.toString(Long.parseLong(getActualNumericalPart(trimmedValue, formatParams)) + times);
			numericSum = normalizeNumericSum(numericSum, formatParams);
			// The prefix and suffix are taken from the value itself, so the characters matched by
			// wildcards carry over unchanged.
			result = getActualPrefix(trimmedValue, formatParams) + numericSum + getActualSuffix(trimmedValue, formatParams);
		}
		else
			result = rangeValue;

		return (result == null) ?  "" : result;
	}

	/**
	 * Pads a short value by inserting zeros right after the prefix width until the configured
	 * length is reached. It does not validate: a value already at or over the length, or shorter
	 * than prefix plus suffix, is returned trimmed but otherwise unchanged.
	 */
	public String formatRangeValue(String rangeValue, EffState effState, Map<String,String> formatParams) {
        confirmRequiredParamsExist(formatParams, effState);

        int totalLength = getLengthParam(formatParams);
	    String trimmedValue = (rangeValue == null) ? "" : rangeValue.trim();
		int length = trimmedValue.length();

		if (length >= totalLength)
			return trimmedValue;
		else {
		    String prefix = getPrefixParam(formatParams);
            assert prefix != null;
		    String suffix = getSuffixParam(formatParams);
            assert suffix != null;
            if (length < (prefix.length() + suffix.length()))
				return trimmedValue;

			int numOfFiller = totalLength - length;
			StringBuilder buffer = new StringBuilder(trimmedValue);
			// fill in the part between prefix and suffix
			for (int i = 1; i <= numOfFiller; i++) {
                // Every insert uses the same index, pushing earlier zeros and the typed digits
                // right; "AB427" with length 8 and prefix "AB" becomes "AB000427".
                buffer.insert(prefix.length(), String.valueOf(FILL_CHAR_FOR_NUMERIC_PART));
            }

            assert buffer.length() == totalLength;
            return buffer.toString();
		}
	}

    /* ********************************************************************* */
    /* ********************* Private helper methods ************************ */
    /* ********************************************************************* */

	private void confirmRequiredParamsExist(Map<String,String> formatParams, EffState effState) {
		// Both checks run before getLengthParam, whose parseInt would otherwise throw
		// NumberFormatException on a missing or non-numeric length.
		confirmValueExists(LENGTH_PARAMETER, formatParams, effState);
        confirmValueIsAPositiveInt(LENGTH_PARAMETER, formatParams, effState);

        Locale locale=null;
        try{
         locale=SessionHelper.getLocale();
        }
        catch(WTException wx){
        wx.printStackTrace();
        }//end try/catch

		// Numeric width is length minus the prefix and suffix widths; length 8 with "AB" and "#"
		// gives 5. The upper bound of 18 keeps every numeric part within long range.
		int numericPartLength = getLengthParam(formatParams) - getPrefixParam(formatParams).trim().length() - getSuffixParam(formatParams).trim().length();
        if (numericPartLength <= 0){
            throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null), LENGTH_PARAMETER, effState.getContextObjRef(), WTMessage.getLocalizedMessage(RESOURCE, "PREFERENCE_LENGTH_ERR", null, locale));
		}//end if
        if( numericPartLength > MAX_LENGTH_FOR_NUMERIC_PART)
        	throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null),
        			LENGTH_PARAMETER, effState.getContextObjRef(), "Numeric part's length must be a positive number less than " + MAX_LENGTH_FOR_NUMERIC_PART);

	}

	private int getLengthParam(Map<String,String> formatParams) {
		return Integer.parseInt(formatParams.get(LENGTH_PARAMETER));
	}

	private String getPrefixParam(Map<String,String> formatParams) {
		String prefix = formatParams.get(PREFIX_PARAMETER);
		// An absent prefix counts as empty, giving a zero-width prefix; the suffix getter below
		// works the same way.
		return (prefix == null) ? "" : prefix;
	}

	private String getSuffixParam(Map<String,String> formatParams) {
		String suffix = formatParams.get(SUFFIX_PARAMETER);
		return (suffix == null) ? "" : suffix;
	}

	private String getActualPrefix(String user, Map<String,String> formatParams) {
		// Cut by the mask width, then trimmed, so blanks in the prefix positions shorten the
		// result and fail the length check in validateMaskedString.
		return user.substring(0, getPrefixParam(formatParams).length()).trim();
	}

	private String getActualSuffix(String user, Map<String,String> formatParams) {
		// Taken from the end of the value, with the same width as the suffix mask.
		return user.substring(user.length() - getSuffixParam(formatParams).length()).trim();
	}

	private String getActualNumericalPart(String user, Map<String,String> formatParams) {
		int beginIndex = getPrefixParam(formatParams).length();
		int suffixLength = getSuffixParam(formatParams).length();
		// The end index comes from the configured length, not the value's length, so this is only
		// reliable after validateLength has passed.
		int endIndex = getLengthParam(formatParams) - suffixLength;
		return user.substring(beginIndex, endIndex);
	}

	private boolean validateLength(String user, Map<String,String> formatParams) {
		return user.length() == getLengthParam(formatParams);
	}

	private boolean validatePrefix(String user, Map<String,String> formatParams) {
		return validateMaskedString(getActualPrefix(user, formatParams), getPrefixParam(formatParams));
	}

	private boolean validateSuffix(String user, Map<String,String> formatParams) {
		return validateMaskedString(getActualSuffix(user, formatParams), getSuffixParam(formatParams));
	}

	/**
	 * True only when the lengths are equal and every position passes its wildcard or literal test;
	 * an empty mask accepts only an empty string. With the mask "^#", "A7" passes but "77" fails.
	 */
	private boolean validateMaskedString(String user, String maskedValue) {
        boolean valid = true;

        // "length-check"
        if (user.length() == maskedValue.length())
    		if (maskedValue.length() > 0)
	    		for (int i = 0; i < maskedValue.length(); i++) {
		    		char userChar = user.charAt(i);
		    		char maskedChar = maskedValue.charAt(i);
    				// Non-wildcard mask characters fall through to an exact character comparison.
    				if (isWildcard(maskedValue.charAt(i))) {
	    				if (!validateWildcard(userChar, maskedChar)) {
		    				// "Wildcard-check" fails
			    			valid = false;
				    		break;
                        }
                    }
    				else if (userChar != maskedChar) {
	    				// "Literal-check" fails
		    			valid = false;
			    		break;
                    } // end-else-if
                } // end-for
        	else
             valid = true; // maskedValue.length() == 0
        // "length-check" fails
        else
    		valid = false;

        return valid;
    }

	private boolean isWildcard(char c) {
		boolean result = false;
		if (c == LETTER_WILDCARD || c == DIGIT_WILDCARD || c == LETTER_OR_DIGIT_WILDCARD) result = true;
		return result;
	}

	private boolean validateWildcard(char c, char wildcard) {
		boolean valid = false;
		switch (wildcard) {
			case LETTER_WILDCARD:
				valid = Character.isLetter(c);
				break;
			case DIGIT_WILDCARD:
				valid = Character.isDigit(c);
				break;
			case LETTER_OR_DIGIT_WILDCARD:
				valid = Character.isLetterOrDigit(c);
				break;
			default:
				// Reached only if a non-wildcard character is passed in; validateMaskedString
				// guards the call with isWildcard.
				throw new EffFormatException("Unsupported effectivity format mask character: " + wildcard);
		}
		return valid;
	}

	// Left-pads the numeric sum with zeros up to the numeric part length; throws if the sum does not fit.
	private String normalizeNumericSum(String numericSum, Map<String,String> formatParams) {
		// Example with width 5: "47" becomes "00047"; "123456" is too wide and "-3" is negative,
		// and both throw RESULT_RANGE_ERR.
		int numericPartLength = getLengthParam(formatParams) - getPrefixParam(formatParams).length() - getSuffixParam(formatParams).length();
		if (numericSum.startsWith("-"))
			throw new EffFormatException(RESOURCE, "RESULT_RANGE_ERR", null);
		String result = numericSum;
		if (numericSum.length() < numericPartLength)
			result = leftFillWithPadCharacters(result, numericPartLength - numericSum.length(), FILL_CHAR_FOR_NUMERIC_PART);
		else if (result.length() > numericPartLength)
			throw new EffFormatException(RESOURCE, "RESULT_RANGE_ERR", null);

		return result;
	}

}
