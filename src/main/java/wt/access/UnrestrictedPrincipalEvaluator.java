package wt.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * This class is an extension point for enforcing business logic on the way a {@link wt.org.WTPrincipal user} can change an object's security label
 * values. A single custom evaluator may be assigned to multiple security labels and values.
 * <p>
 * Clients should ensure that any classes which extend from this class do not persist any data (i.e. the class should not have any fields).
 *
 */
public abstract class UnrestrictedPrincipalEvaluator implements Serializable {
    /**
     * The class is Serializable and subclasses are expected to carry no fields, so instances can
     * be compared and shipped without state.
     */
    private final static long serialVersionUID = 1L;
    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
    private static final Logger SECURITY_LABELS_PERFORMANCE_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels.performance");

    /**
     * Determines whether a user can access an object for a specified security label value. Default security label processing is performed
     * so that if the user is equal to or a member of the unrestricted {@link wt.org.WTPrincipal user}/group, the {@link wt.org.WTPrincipal user} is allowed
     * to access the object.
     * <p>
     *
     * @param aUser The current {@link wt.org.WTPrincipal user}.
     * @param aSecurityLabelName     The name of the security label.
     * @param aSecurityLabelValue    The value of the security label.
     * @return <code>true</code> if the active {@link wt.org.WTPrincipal user} is blocked from viewing the object, <code>false</code> if the
     * the active {@link wt.org.WTPrincipal user} is unrestricted from viewing the object on the basis of security labels
     * (though other permissions may still prohibit him/her from viewing it).
     * @throws WTException If there are any underlying errors.
     *
     */
    public boolean isRestrictedBySecurityLabelValue(WTPrincipal aUser, String aSecurityLabelName, String aSecurityLabelValue) throws WTException {
        // The debug state is read once, so the entry and exit messages are logged as a pair even
        // if the level changes mid-call.
        boolean isDebugEnabled = SECURITY_LABELS_LOGGER.isDebugEnabled();
        boolean result;
        if(isDebugEnabled) {
            StringBuilder buf = new StringBuilder();
            buf.append("=> isRestrictedBySecurityLabelValue: custom evaluator \"");
            buf.append(this.getClass().getName());
            buf.append("\", user = ");
            buf.append(aUser.getName());
            buf.append(", label name = ");
            buf.append(aSecurityLabelName);
            buf.append(", label value = ");
            buf.append(aSecurityLabelValue);
            SECURITY_LABELS_LOGGER.debug(buf.toString());
        }

        long startTime = System.currentTimeMillis();
        // Passing false runs the full check: ALL, then the user itself, then membership in an
        // unrestricted group.
        result = SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(aUser, false, aSecurityLabelName, aSecurityLabelValue);

        if(SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            StringBuilder buf = new StringBuilder();
            buf.append("isRestrictedBySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
            buf.append(String.valueOf(elapsedTime));
            buf.append(" ms");
            SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buf.toString());
        }

        if(isDebugEnabled) {
            SECURITY_LABELS_LOGGER.debug("<= isRestrictedBySecurityLabelValue returning " + result);
        }
        return result;
    }

    /**
     * Determines whether a user can access an object for a specified security label value. By default this delegates to
     * {@link #isRestrictedBySecurityLabelValue(WTPrincipal, String, String)}, ignoring the object.
     * <p>
     *
     * @param aUser The current {@link wt.org.WTPrincipal user}.
     * @param aSecurityLabeled   The object assigned the specified security label.
     * @param aSecurityLabelName     The name of the security label.
     * @param aSecurityLabelValue    The value of the security label.
     * @return <code>true</code> if the active {@link wt.org.WTPrincipal user} is blocked from viewing the object, <code>false</code> if the
     * the active {@link wt.org.WTPrincipal user} is unrestricted from viewing the object on the basis of security labels
     * (though other permissions may still prohibit him/her from viewing it).
     * @throws WTException If there are any underlying errors.
     *
     */
    public boolean isRestrictedBySecurityLabelValue(WTPrincipal aUser, SecurityLabeled aSecurityLabeled, String aSecurityLabelName, String aSecurityLabelValue)
            throws WTException {
        // The object is ignored here; subclasses that need it must override this overload.
        return isRestrictedBySecurityLabelValue(aUser, aSecurityLabelName, aSecurityLabelValue);
    }

    /**
     * Determines whether a user can change the security label value of an object. A null value ("NULL" or empty) may always be set;
     * otherwise the user is allowed if the user is equal to or a member of the unrestricted {@link wt.org.WTPrincipal user}/group.
     * <p>
     * @param aUser The current {@link wt.org.WTPrincipal user}.
     * @param aSecurityLabeled   The object assigned the specified security label.
     * @param aSecurityLabelName     The name of the security label.
     * @param aSecurityLabelValue    The value of the security label.
     * @return <code>true</code> if the active {@link wt.org.WTPrincipal user} is allowed to change the security label value,
     * <code>false</code> otherwise.
     * @throws WTException If there are any underlying errors.
     */
    public boolean isAllowedToModifySecurityLabelValue(WTPrincipal aUser, SecurityLabeled aSecurityLabeled, String aSecurityLabelName, String aSecurityLabelValue)
            throws WTException {
        boolean isDebugEnabled = SECURITY_LABELS_LOGGER.isDebugEnabled();

        if(isDebugEnabled) {
            StringBuilder buf = new StringBuilder();
            buf.append("=> isAllowedToModifySecurityLabelValue: custom evaluator \"");
            buf.append(this.getClass().getName());
            buf.append("\", user = ");
            buf.append(aUser.getName());
            buf.append(", object = ");
            buf.append(AccessControlUtilities.getObjectString(aSecurityLabeled));
            buf.append(", label name = ");
            buf.append(aSecurityLabelName);
            buf.append(", label value = ");
            buf.append(aSecurityLabelValue);
            SECURITY_LABELS_LOGGER.debug(buf.toString());
        }

        long startTime = System.currentTimeMillis();
        boolean result = false;

        // Clearing a label is always allowed, matching the null value routing in
        // SecurityLabelsUtilities.
        if("NULL".equals(aSecurityLabelValue) || "".equals(aSecurityLabelValue)) {
            result = true;
        } else {
            // Negated because the helper answers "restricted" while this method answers "allowed".
            result = !SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(aUser, false, aSecurityLabelName, aSecurityLabelValue);
        }

        if(SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            StringBuilder buf = new StringBuilder();
            buf.append("isAllowedToModifySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
            buf.append(String.valueOf(elapsedTime));
            buf.append(" ms");
            SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buf.toString());
        }

        if(isDebugEnabled) {
            SECURITY_LABELS_LOGGER.debug("<= isAllowedToModifySecurityLabelValue returning " + result);
        }

        return result;
    }

    /**
     * Determines whether a user can change the security label values of a collection of objects by calling
     * {@link #isAllowedToModifySecurityLabelValue} for each security label name/value pair.
     * <p>
     * Override this method to alter the above logic and control whether the user is allowed to modify security label values.
     * @param aUser The current {@link wt.org.WTPrincipal user}.
     * @param anObjects   A map keyed by object, where each entry is a map of security label names to security label values.
     * @return a map keyed by object, where each entry is a map keyed by security label name whose value is a {@link java.util.Boolean Boolean}
     * indicating whether the user may change that security label value.
     * @throws WTException If there are any underlying errors.
     *
     */
    public WTKeyedHashMap isAllowedToModifySecurityLabelValues(WTPrincipal aUser, WTKeyedMap anObjects) throws WTException {
        // Unlike the utility method, this keys the result by the persistable itself, so the caller
        // is responsible for building the object map with persistable keys.
        WTKeyedHashMap result = new WTKeyedHashMap(anObjects.size());

        for (Iterator iter = anObjects.entrySet().iterator(); iter.hasNext();) {
            HashMap slValuesMap = new HashMap();
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
            // Every key in the map must be a SecurityLabeled, or the cast fails with
            // ClassCastException.
            SecurityLabeled objectRef = (SecurityLabeled) entry.getKeyAsPersistable();
            Map slValues = (Map) entry.getValue();
            HashMap resultValues = new HashMap();

            // The entry is added before it is filled, so an object with no labels still gets an
            // empty map in the result.
            result.put(objectRef, resultValues);

            for (Iterator iter2 = slValues.keySet().iterator(); iter2.hasNext();) {
                String slName = (String) iter2.next();
                String slValue = (String) slValues.get(slName);
                boolean allowed = isAllowedToModifySecurityLabelValue(aUser, objectRef, slName, slValue);

                // Each label name on the object gets exactly one Boolean.
                resultValues.put(slName, new Boolean(allowed));
            }
        }

        return result;
    }
}
