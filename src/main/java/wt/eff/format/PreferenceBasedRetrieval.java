package wt.eff.format;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * A <code>EffFormatRetrievalStrategy</code> implementation which uses the Windchill
 * preference named "Effectivity/UnitFormat/SerialNumber" or
 * "Effectivity/UnitFormat/LotNumber" to return the applicable effectivity format
 * for an object.
 * This class is specific to the Windchill implementation of the Effectivity
 * framework.
 *
 */
public final class PreferenceBasedRetrieval implements EffFormatRetrievalStrategy, Externalizable {

    private static final String RESOURCE = "wt.eff.format.formatResource";
    private static final String CLASSNAME = PreferenceBasedRetrieval.class.getName();
        
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
        
    /**
     * Name of the preference definition that stores the current system-wide
     * effectivity format definition for the serial number effectivities.
     */
    public static final String SERIAL_FORMAT_PREF_DEF_NAME = "Effectivity/UnitFormat/SerialNumber";
    /**
     * Name of the preference definition that stores the current system-wide
     * effectivity format definition for the lot number effectivities.
     */
    public static final String LOT_FORMAT_PREF_DEF_NAME = "Effectivity/UnitFormat/LotNumber"; // For lot number and block number effectivities both.

    /**
     * Name of the separator in the preference value string, who separates the
     * effectivity format class (type) from the parameter names and values
     * defining the effectivity format instance.
     */
    public static final String PREF_CLASS_PARAMS_SEPARATOR = "|";
    private static final String CLASS_PARAMS_SEPARATOR_REGEX = "\\|"; // due to fact that split method uses regular expression in the separator String.
    /**
     * Name of the separator in the preference value string, who separates the
     * parameter name and parameter value.
     */
    public static final String PREF_PARM_NAME_VALUE_SEPARATOR = "=";
    /**
     * "=" has no special meaning in a regular expression, so it is used unescaped.
     */
    private static final String NAME_VALUE_SEPARATOR_REGEX = "=";

    // Shared default DateEffFormat used for the details of date effectivities.
    private static final DateEffFormat DEFAULT_DATE_FORMAT_INSTANCE = new DefaultDateEffFormat();


    /* *********************** Externalizable methods ********************** */

    public void writeExternal(ObjectOutput oo) throws IOException {
        // The class has no instance fields, so the version is the whole serialized form.
        oo.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        long local = 0, recorded = 0;
        // A matching version leaves nothing further to read.
        if ((local = EXTERNALIZATION_VERSION_UID) == 
            (recorded = oi.readLong())) {
        } else {
            throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: " +
                "stream classdesc externalizationVersionUID=" + recorded +
                " local class externalizationVersionUID=" + local);
        }
    }


    /* *********** Methods to be implemented from EffFormatRetrievalStrategy ********** */

        public EffFormatDetails getEffFormatDetails(EffState effState) {
            // Lot and block share the lot preference, and manufacturing sequence and serial share
            // the serial preference. Dates use the fixed default format with no preference lookup;
            // any other type throws IllegalArgumentException.
            EffFormatHelper.confirmNonNullParameter(effState, "state");

            String prefValue = null;

            switch (effState.effType) {
                case LOT_NUMBER: case BLOCK:
                    prefValue = getEffFormatPrefValue(effState, LOT_FORMAT_PREF_DEF_NAME);
                    return constructEffFormatDetailsInstance(prefValue, LOT_FORMAT_PREF_DEF_NAME);
                case MANUFACTURING_SEQUENCE_NUMBER : case SERIAL_NUMBER:
                    prefValue = getEffFormatPrefValue(effState, SERIAL_FORMAT_PREF_DEF_NAME);
                    return constructEffFormatDetailsInstance(prefValue, SERIAL_FORMAT_PREF_DEF_NAME);
                case DATE:
                    return getDateEffFormatDetailsInstance(effState);
                default:
                    throw new IllegalArgumentException("Illegal EffState parameter (missing effectivity type value): " + effState);
            }
        } // end of getEffFormatDetails()


    /* ************************* Private methods *************************** */

    /*
     * Returns an EffFormatDetails instance using the default date format
     * for the specified EffState <code>state</code>.
     */
    private static EffFormatDetails getDateEffFormatDetailsInstance(EffState effState) {
        EffFormatDetails result = null;

        // Every date state gets the same shared format instance and a null parameter map.
        result = new EffFormatDetails(DEFAULT_DATE_FORMAT_INSTANCE, null);
        return result;
    }

    /*
     * Retrieves the value of the given effectivity format preference for the
     * container of <code>state</code> and the user of the current session.
     */
    private String getEffFormatPrefValue(EffState effState, String prefName) {
        assert effState != null;
        assert prefName != null;

        Object prefValue = null;

        try {
            // The value is resolved for the state's container and the session user; lookup
            // failures are rethrown unchecked. A null value is passed on and rejected by
            // constructEffFormatDetailsInstance.
            prefValue = PreferenceHelper.service.getValue(
                                                prefName,
                                                "WINDCHILL", 
                                                effState.getContainerRef().getReferencedContainerReadOnly(),
                                                getUserFromSession());
        }
        catch (WTException wx) {
            throw new WTRuntimeException(wx, "Unable to retrieve the preference value for the preference: " + prefName);
        }

        return (prefValue == null) ? null : prefValue.toString();
    } // end of getEffFormatPrefValue()

    /*
     * Retrieves the current user based on the user's session.
     * 
     * @return WTUser WTUser extracted from the user's session.
     */
    private static WTUser getUserFromSession() {
        WTUser user = null;
        try {
            // A principal that is not a WTUser fails the cast, and that failure is wrapped like
            // any other.
            user = (WTUser) SessionHelper.getPrincipal();
        } catch (Exception e) {
            throw new WTRuntimeException(e, "Error while retrieving current user (WTUser) from the session.");
        }
        return (WTUser) user;
    }

    /*
     * @param prefValue format+params definition for the effectivity format that is configured
     * with the preference "prefName".
     * @param prefName name of the effectivity format preference that is being interpreted during
     * effectivity format details extraction.
     * @return EffFormatDetails instance.
     * @throws WTRuntimeException if prefValue is empty or cannot be used to produce an
     * EffFormatDetails instance.
     */
    static EffFormatDetails constructEffFormatDetailsInstance(final String prefValue, final String prefName) {

        // Expected form: "className|name=value|...". For example,
        // "wt.eff.format.AlphaNumericUnitEffFormat|prefix=SN|length=8" gives that class with
        // {prefix=SN, length=8}.
        if ((prefValue == null) || (prefValue.length() == 0)) {
            String errMsg = "\nEmpty preference value encountered for " + prefName;
            errMsg += "\nThe preference value is either set empty or not loaded in the system.";
            errMsg += "\nIf this preference's default value is overriden, it must be set with a valid preference value.";
            throw new WTRuntimeException(errMsg);
        }

        String[] prefValueArray = null;
        // split keeps a leading empty element but drops trailing ones: "|x" gives ["", "x"], which
        // fails verification, and "Cls|" gives ["Cls"].
        if (prefValue.indexOf(PREF_CLASS_PARAMS_SEPARATOR) != -1)
            prefValueArray = prefValue.split(CLASS_PARAMS_SEPARATOR_REGEX);
        else
            prefValueArray = new String[] {prefValue}; // Only effectivity format type, no params.
        
        verifyPrefValueValid(prefValueArray, prefName);

        return instantiateEffFormatDetailsInstance(prefValueArray, prefName);
    } // end of constructEffFormatDetailsInstance()

    /*
     * @throws WTRuntimeException if the preference value does not contain the effectivity format
     * type name.
     */
    private static void verifyPrefValueValid(String[] prefValueArray, String prefName) {

        String errMsg = null;
        if ((prefValueArray == null) || (prefValueArray.length == 0)) {
            errMsg = "\nIllegal preference value specified for the preference: " + prefName;
            errMsg += "\nEmpty preference value encountered. The preference, if overriden, must specify a valid value. Please refer to"
                        + "the documentation of the effectivity format that is being considered for more details on this value and the parameters it expects.";
        }
        else if ((prefValueArray[0] == null) || (prefValueArray[0].length() == 0)) {
            errMsg = "\nIllegal preference value specified for the preference: " + prefName;
            errMsg += "\nThe effectivity format type (class name) is not specified in the preference value.";
        }

        if (errMsg != null) throw new WTRuntimeException(errMsg);
    } // end of verifyPrefValueValid()

    /*
     * @return EffFormatDetails
     * @throw WTRuntimeException in case of any problem in preparing the
     * EffFormatDetails instance.
     */
    private static EffFormatDetails instantiateEffFormatDetailsInstance(final String[] prefValueArray, final String prefName) {
        assert prefValueArray != null;
        assert prefValueArray.length > 0;
        assert prefValueArray[0] != null;
        assert prefValueArray[0].length() > 0;

        // The class name is not trimmed, and the class needs a public no-arg constructor. Any
        // failure, including a class that is not an EffFormat, becomes a WTRuntimeException.
        String className = prefValueArray[0];
        EffFormat effFormat = null;
        try {
            effFormat = (EffFormat)Class.forName(className).newInstance();
        }
        catch (Exception ex) {
            String errMsg = "\nIllegal effectivity format type specified: " + className;
            errMsg += "\nPreference definition name: " + prefName;
            throw new WTRuntimeException(ex, errMsg);
        }

        Map<String,String> params = new HashMap<String,String>();

        // Process parameter name and values, if any.
        for (int i = 1; i < prefValueArray.length; i++) {
            // Entries without "=" are skipped silently.
            if (prefValueArray[i] == null || prefValueArray[i].indexOf(PREF_PARM_NAME_VALUE_SEPARATOR) == -1)
                continue; // Not a valid or interpretable parameter definition.

            // "length=8" gives a name and a value. "a=b=c" has three parts and is skipped,
            // "prefix=" splits to one part and is skipped, and "=8" stores an empty name. Names
            // and values are not trimmed, and a later duplicate name overwrites an earlier one.
            String[] paramNameAndValue = prefValueArray[i].split(NAME_VALUE_SEPARATOR_REGEX);
            if (paramNameAndValue != null && paramNameAndValue.length == 2)
                params.put(paramNameAndValue[0], paramNameAndValue[1]);
            // else regard it as wrong specification and skip
        }

        return new EffFormatDetails(effFormat, params);
    } // end of instantiateEffFormatDetailsInstance()


} // end class PreferenceBasedRetrieval
