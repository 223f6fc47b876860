package wt.eff.format;

import java.io.InvalidClassException;
import java.util.Map;

/**
 * Abstract base class for all EffFormat implementations. Sub-class this class to create your own EffFormat implementation.
 */
@SuppressWarnings("all")
public abstract class AbstractEffFormat implements EffFormat, java.io.Externalizable {

    /**
     * The resource bundle name for this package.
     */
    @SuppressWarnings("all")
    private static final String RESOURCE = "wt.eff.format.formatResource";
    private static final String CLASSNAME = AbstractEffFormat.class.getName();
    static final long serialVersionUID = 1;

    /**
     * Externalizable compatibility method specific to WT; allows the object to package itself up properly for storage or communication.
     *
     * @param output the output stream to write into
     * @throws java.io.IOException standard Externalizable stipulation
     * @see java.io.Externalizable
     */
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // Only the version is written; this class has no serialized fields of its own.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

    }

    /**
     * Externalizable compatibility method specific to WT; allows the object to package itself up properly for storage or communication.
     *
     * @param input the input stream to read from
     * @throws java.io.IOException standard Externalizable stipulation
     * @see java.io.Externalizable
     */
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long version;
        version = input.readLong();
        // There is no evolution path: any other version is rejected outright.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME,
                                            "Local class not compatible: stream classdesc externalizationVersionUID="
                                                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

    }

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Defaults to false; addToRangeValue below matches this by returning an empty string instead
     * of computing a value.
     */
    public boolean supportsRangeArithmetic() {
        return false;
    }

    public String addToRangeValue(String rangeValue, int increment, EffState effState, Map<String, String> params)
            throws EffFormatException {
        return "";
    }

    public String toString() {
        return getDisplayName(null);
    }

    public String formatRangeValue(String rangeValue, EffState effState, Map<String, String> params) {
        return rangeValue;
    }

    /**
     * An empty string returns true. Character.isDigit also accepts non-ASCII Unicode digits.
     */
    protected boolean containsOnlyDigitChars(String rangeStr) {
        boolean onlyDigits = true;
        for (int i = 0; i < rangeStr.length(); i++) {
            if (!Character.isDigit(rangeStr.charAt(i))) {
                onlyDigits = false;
                break;
            }
        }
        return onlyDigits;
    }

    protected void confirmValueExists(String parameterName, Map<String, String> params, EffState effState) {
        if (EffFormatHelper.isEmptyOrNull(params.get(parameterName)))
            throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null), parameterName,
                                                                                effState.getContextObjRef(), "Required parameter missing.");
    }

    protected void confirmValueIsAPositiveInt(String parameterName, Map<String, String> params, EffState effState) {
        String tmpStr = params.get(parameterName);

        try {
            // A null or absent parameter, or a value outside int range, raises
            // NumberFormatException and is reported as "Unable to convert".
            int i = Integer.parseInt(tmpStr);
            if (i <= 0) // Zero and negative integers should not be accepted
                throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null), parameterName,
                                                                                    effState.getContextObjRef(),
                                                                                    "Parameter value is not a positive integer.");
        } catch (NumberFormatException nfe) {
            throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null), parameterName,
                                                                                effState.getContextObjRef(), "Unable to convert to a numeric value.");
        }
    }

    protected void confirmValueIsABoolean(String parameterName, Map<String, String> params, EffState effState) {
        String tmpStr = params.get(parameterName);

        // Case-insensitive, so "TRUE" and "False" are accepted; "yes" or "1" are rejected.
        if (!(tmpStr.toLowerCase().equals("true") || tmpStr.toLowerCase().equals("false")))
            throw EffFormatException.getInstanceForIllegalParameterSpecification(getDisplayName(null), parameterName,
                                                                                effState.getContextObjRef(), "Unable to convert to a boolean value.");
    }

    protected String leftFillWithPadCharacters(String origString, int totalChars, char padCharacter) {
        StringBuffer newStr = new StringBuffer();
        // Always prepends exactly totalChars pad characters, whatever the input length: ("42", 3,
        // '0') gives "00042".
        for (int i = 0; i < totalChars; i++)
            newStr.append(padCharacter);
        newStr.append(origString);
        return newStr.toString();
    }

}
