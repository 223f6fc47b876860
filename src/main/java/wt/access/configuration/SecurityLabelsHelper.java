/*
 * Answers security label questions from one lazily cached SecurityLabelsConfiguration, which every
 * public method obtains through getSecurityLabelsConfiguration. Name and value lookups reject a
 * null argument, and a label name missing from the configuration, with
 * WTInvalidParameterException, using message keys from the admin and access resource bundles.
 * Localized text uses the caller's locale, or the session locale when that is null. A failure to
 * load the configuration surfaces as WTRuntimeException from whichever method first triggers the
 * load.
 */
package wt.access.configuration;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.accessResource;
import wt.admin.adminResource;
import wt.fc.EnumeratedTypeUtil;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTRuntimeException;

public class SecurityLabelsHelper {

    private static final String CLASSNAME = SecurityLabelsHelper.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Stays null until getSecurityLabelsConfiguration gets a non-null configuration, then is
     * reused by every method.
     */
    private static SecurityLabelsConfiguration slConfig = null;

    private static final String ACCESS_RESOURCE = "wt.access.accessResource";
    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";


    /**
     * The display text comes from the localizable message of the label's attribute type id, not
     * from the label name, so two labels sharing a type id would localize alike.
     */
    public static String getLocalizedSecurityLabelName(String labelName, Locale locale) throws WTException {
        if (labelName == null)
        {
            Object[] args = { "label_name" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }
        SecurityLabel label = getSecurityLabelsConfiguration().getSecurityLabels().get(labelName);
        if (label == null) {
            Object[] args= {labelName};
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, args);
        }
        return TypedUtility.getLocalizableMessage(label.getSecurityLabelAttributeTypeId()).getLocalizedMessage((locale != null) ? locale : SessionHelper.getLocale());
    }



    /**
     * Standard labels translate labelValue through the enumerated type named by the label's value
     * resource class, so labelValue must be a key of that type; custom labels skip translation and
     * return the input value unchanged.
     */
    public static String getLocalizedSecurityLabelValue(String labelName, String labelValue, Locale locale) throws WTException {
        String localizedValue = null;
        if (labelName == null)
        {
            Object[] args = { "label_name" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }
        if (labelValue == null)
        {
            Object[] args = { "label_value" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }
        SecurityLabel label = getSecurityLabelsConfiguration().getSecurityLabels().get(labelName);
        if (label == null) {
            Object[] args= {labelName};
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, args);
        }
        if (!(label.isCustomLabel())) {
            localizedValue = EnumeratedTypeUtil.toEnumeratedType(label.getSecurityLabelValueResourceClass(), labelValue).getLocalizedMessage((locale != null) ? locale: SessionHelper.getLocale());
            if(logger.isDebugEnabled()) {logger.debug("label is NOT a custom label. Returning: " + localizedValue);}
        } else {
            localizedValue = labelValue;
            if(logger.isDebugEnabled()) {logger.debug("label is a custom label. Input values are: label_name = " + labelName + " and label_value = " + labelValue + ". Returning: " + localizedValue);}
        }
        return localizedValue;
    }



    /**
     * Returns a map where the key is the label name, and the value is the set of values that the label defines.
     * @return the security labels and their possible values
     */
    public static Map<String, Set<String>> getSecurityLabelsAndValues()
    {
        return getSecurityLabelsConfiguration().getSecurityLabelsAndValues();
    }

    public static boolean isSecurityLabelFeatureEnabled() {
        // A null configuration reads as the feature being off instead of a NullPointerException;
        // inside the branch the second getter call returns the cached instance.
        if (getSecurityLabelsConfiguration() != null) {
            return getSecurityLabelsConfiguration().isSecurityLabelsEnabled();
        } else {
            return false;
        }
    }

    public static boolean isSecurityLabelConfigured(String labelName) {
        return getSecurityLabelsConfiguration().isLabelValid(labelName, false);
    }

    public static boolean isSecurityLabelValueConfigured(String labelName, String labelValue) {
        return getSecurityLabelsConfiguration().isValueValid(labelName, labelValue, false);
    }

    /**
     * Scans every configured label, skipping null entries and labels with no parameter, and
     * returns the key of the first label whose parameter equals parameterName exactly; if two
     * labels share a parameter, the map's iteration order decides which name wins.
     */
    public static String getSecurityLabelName(String parameterName) throws WTException {
        String labelName = null;
        if (parameterName == null)
        {
            Object[] args = { "parameterName" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }
        for (Map.Entry<String, SecurityLabel> entry : getSecurityLabelsConfiguration().getSecurityLabels().entrySet()) {
            SecurityLabel label = entry.getValue();
            if (label == null) continue;
            String securityLabelParameter = label.getSecurityLabelParameter();
            if ((securityLabelParameter == null) || (!(securityLabelParameter.equals(parameterName)))) continue;
            labelName = entry.getKey();
            break;
        }
        if (labelName == null) {
            Object[] args= {parameterName};
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS_FOR_PARAMETER, args);
        } else {
            return labelName;
        }
    }


    public static String getSecurityLabelParameterName(String labelName) throws WTException {
        if (labelName == null)
        {
            Object[] args = { "labelName" };
            throw new WTInvalidParameterException(ADMIN_RESOURCE, adminResource.NULL_PARAMETER, args);
        }
        SecurityLabel label = getSecurityLabelsConfiguration().getSecurityLabels().get(labelName);
        if (label == null) {
            Object[] args= {labelName};
            throw new WTInvalidParameterException(ACCESS_RESOURCE, accessResource.SECURITY_LABEL_NOT_EXISTS, args);
        } else {
            // The parameter may be null, a case the scan in getSecurityLabelName also allows for.
            return label.getSecurityLabelParameter();
        }
    }

    public static boolean isCustomLabel(String labelName) {
        // Checks the key only against the custom label map, without the null check the lookup
        // methods perform.
        return getSecurityLabelsConfiguration().getCustomSecurityLabels().containsKey(labelName);
    }


    /**
     * A null name yields false instead of throwing; otherwise the name counts as valid only when
     * it appears among the mapping's values, not its keys.
     */
    public static boolean isParameterNameValid(String parameterName) throws WTException {
        boolean retVal = false;
        if (parameterName == null){
            return retVal;
        }
        Map<String, String> list = getSecurityLabelsConfiguration().getParameterMappings();
        retVal = list.containsValue(parameterName);
        return retVal;
    }

    /**
     * Loads on first use and returns the cached instance afterwards; a null result is not cached,
     * so the next call tries again. The checked WTException is wrapped, which lets methods without
     * a throws clause, such as isCustomLabel, call this.
     */
    protected static SecurityLabelsConfiguration getSecurityLabelsConfiguration() {
        if (slConfig == null) {
            try {
                slConfig = SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
            } catch (WTException ex) {
                throw new WTRuntimeException(ex);
            }
        }
        return slConfig;
    }
}
