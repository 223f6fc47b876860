package wt.access;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.configuration.SecurityLabelsConfiguration;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * This class provides utility methods for determining whether a user can access
 * objects based on security labels values.
 * <p>
 */
public final class SecurityLabelsUtilities {
    // Security labels configuration.
    private static SecurityLabelsConfiguration slConfig = null;
    // Logging
    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
    // Default custom evaluator
    private static DefaultUnrestrictedPrincipalEvaluator defaultEvaluator = new DefaultUnrestrictedPrincipalEvaluator();
    
    static {
        // A failure here is rethrown as ExceptionInInitializerError, so the class is then unusable
        // for the life of the class loader and every later use fails with NoClassDefFoundError.
        try {
            // get security labels configuration
            slConfig = SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
        } catch (Throwable t) {
            SECURITY_LABELS_LOGGER.error("Error initializing " + SecurityLabelsUtilities.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Directly evaluates the security label values on a collection of objects to determine whether the user is allowed to change them.
     * <P>
     * The objects are grouped by the evaluator configured for each security label name/value pair, and each evaluator is called once
     * for all of its objects. Returns a map object, where for each object specified, an entry exists that is keyed by the specified object.
     * The map entry references another map, where there is an entry for each security label name on the object and the value is a boolean
     * containing whether the user is allowed to change that value.
     *
     * @param aUser [in] the {@link wt.org.WTPrincipal user} on behalf of whom the evaluation should be performed.
     * @param anObjects [in] a map keyed by object, where each entry is a map of security label names to security label values.
     * @return A map keyed by object, where each entry is a map of security label names to booleans.
     * @throws WTException Thrown if there are any underlying errors.
     */
    public static WTKeyedHashMap isAllowedToModifySecurityLabelValues(WTPrincipal aUser, WTKeyedMap anObjects) throws WTException {
        
        // Holds one entry per object that appeared in any evaluator's answer; each value is a map
        // of label name to the Boolean that evaluator returned.
        WTKeyedHashMap resultMap = new WTKeyedHashMap();
        
        // Build up a map keyed by evaluator to calls into the evaluator with
        // security labels names/values defined for multiple objects in a single call.
        HashMap evaluators = new HashMap();

        // Security label translators are cached by the security label name and only loaded once per security label name.
        HashMap translators = new HashMap();

        // Build up the map of calls to multiple objects for each evaluator
        for (Iterator iter = anObjects.entrySet().iterator(); iter.hasNext();) {
            // The key is read as a reference so that the same object lands on the same entry in
            // every per-evaluator map and in the result map.
            WTKeyedMap.WTEntry objectEntry = (WTKeyedMap.WTEntry) iter.next();
            WTReference objectRef = objectEntry.getKeyAsReference();
            Map slValues = (Map) objectEntry.getValue();
            
            // Get each security label name and value for the current object
            for (Iterator iter2 = slValues.keySet().iterator(); iter2.hasNext();) {
                String slName = (String) iter2.next();
                String slValue = (String) slValues.get(slName);
                String internalValue = null;
                
                // Determine which evaluator to use based on this security label
                // name/value.
                UnrestrictedPrincipalEvaluator evaluator = null;
                // "NULL" and the empty string both count as an unset label and are routed to the
                // null value evaluator, whatever the label name.
                if ("NULL".equals(slValue) || "".equals(slValue)) {
                    // This security label is set to the null value so use the
                    // evaluator for null values.
                    evaluator = slConfig.getNullLabelValueEvaluatorClass();
                } else {
                    evaluator = slConfig.getEvaluatorClass(slName, slValue);
                }
                // Labels with no configured evaluator fall back to the shared default evaluator,
                // so every pair is always evaluated by someone.
                if (evaluator == null) {
                    evaluator = defaultEvaluator;
                }
                // Evaluators are used as HashMap keys, so two configured pairs share a call only
                // if their evaluator objects are equal under equals and hashCode.
                WTKeyedHashMap evaluatorMap = (WTKeyedHashMap) evaluators.get(evaluator);
                if (evaluatorMap == null) {
                    evaluatorMap = new WTKeyedHashMap();
                    evaluators.put(evaluator, evaluatorMap);
                }
                
                // We got the evaluator - add it to the map
                Map namesValues = (Map) evaluatorMap.get(objectRef);
                if (namesValues == null) {
                    namesValues = new HashMap();
                    evaluatorMap.put(objectRef, namesValues);
                }

                // for those labels with custom values, translate them to
                // internal value
                CustomSecurityLabelValueTranslator translator = null;

                // A null translator is also cached, so labels that are not custom are looked up in
                // the configuration at most once per call.
                if (translators.containsKey(slName)) {
                    translator = (CustomSecurityLabelValueTranslator) translators.get(slName);
                } else {
                    if (slConfig.getCustomSecurityLabels().get(slName) != null) {
                        translator = slConfig.getTranslatorClass(slName);
                    }

                    translators.put(slName, translator);
                }

                if (translator != null) {
                    // The evaluator receives the internal value, not the external value passed in
                    // by the caller.
                    internalValue = translator.getInternalValue(slName, slValue);
                } else {
                    // external=internal for labels not configured as custom
                    // security label
                    internalValue = slValue;
                }

                namesValues.put(slName, internalValue);
            }
        }
        
        // Call each evaluator for the multiple objects it has added to the map.
        for (Iterator iter = evaluators.keySet().iterator(); iter.hasNext();) {
            UnrestrictedPrincipalEvaluator evaluator = (UnrestrictedPrincipalEvaluator) iter.next();
           
            WTKeyedHashMap evaluatorMap = (WTKeyedHashMap) evaluators.get(evaluator);
            

            if(SECURITY_LABELS_LOGGER.isDebugEnabled()) {
                SECURITY_LABELS_LOGGER.debug( "isAllowedTOModifySecurityLabelValues: calling evaluator class "
	                    + evaluator.getClass().getName() + " for " + evaluatorMap.size() + " objects." );
            }
            Map resultBooleans = evaluator.isAllowedToModifySecurityLabelValues(aUser, evaluatorMap);
            // Results from different evaluators for the same object are merged; label names are
            // disjoint per evaluator, so putAll never overwrites another evaluator's answer.
            for (Iterator iter2 = resultBooleans.entrySet().iterator(); iter2.hasNext();) {
                WTKeyedMap.WTEntry objectEntry = (WTKeyedMap.WTEntry) iter2.next();
                WTReference objectRef = objectEntry.getKeyAsReference();
                Map slValues = (Map) objectEntry.getValue();
                Map resultValues = (Map) resultMap.get(objectRef);
                
                if (resultValues == null) {
                    resultValues = new HashMap();
                    resultMap.put(objectRef, resultValues);
                }
                resultValues.putAll(slValues);
            }
        }
        
        return resultMap;
    }

    /**
     * Determines if a {@link wt.org.WTPrincipal user} or members of a group is unrestricted by default by ACLs from accessing an object containing
     * the specified security label name/value.
     * <p>
     * When a security label name/value is not in the security labels configuration, the user is restricted.
     * <p>
     * 
     * @param aUser The {@link wt.org.WTPrincipal user} to check.
     * @param aMembersOnly If <code>true</code>, the {@link wt.org.WTPrincipal user} is restricted unless the unrestricted principal is
     *        {@link WTPrincipalReference#ALL ALL}. If <code>false</code>, also checks to see if the {@link wt.org.WTPrincipal user} is the unrestricted
     *        user followed by checking whether the unrestricted user is a {@link WTGroup group} and if the {@link wt.org.WTPrincipal user} is a member
     *        of the group.
     * @param aSecurityLabelName The name of the security label being evaluated.
     * @param aSecurityLabelValue The value of the security label being evaluated.
     * @return A value of <code>true</code> if the user is restricted by ACL permissions in the given scenario, A value of <code>false</code> if the user
     *         is the unrestricted user/group and will be able to access the object despite the ACL security evaluation.
     * @throws WTException If there are any underlying errors.
     */
    protected static boolean isRestrictedBySecurityLabelValue(WTPrincipal aUser, boolean aMembersOnly, String aSecurityLabelName,
            String aSecurityLabelValue) throws WTException {
        // A null reference means the name/value pair is unknown to the configuration, which is
        // treated as restricted.
        WTPrincipalReference unrestrictedPrincipal = slConfig.getUnrestrictedPrincipal(aSecurityLabelName, aSecurityLabelValue);
        if (unrestrictedPrincipal == null) {
            // the security label name and/or value is not in the security
            // label configuration - the user is always restricted
            return true;
        }
        // ALL lifts the restriction for everyone, including when only membership is being checked.
        if (unrestrictedPrincipal.equals(WTPrincipalReference.ALL)) {
            return false;
        }
        if (aMembersOnly) {
            // Only the ALL principal lifts the restriction in this mode
            return true;
        }
        // This is a direct identity match on the object identifier; it runs before the group
        // check, which is only a fallback.
        if (PersistenceHelper.getObjectIdentifier(aUser).equals(unrestrictedPrincipal.getKey())) {
            // if the user is the unrestricted user
            return false;
        }
        // The group membership lookup only happens when the referenced class is WTGroup or a
        // subclass; an unrestricted user reference that did not match above stays restricted.
        Class clazz = unrestrictedPrincipal.getReferencedClass();
        if (clazz != null && WTGroup.class.isAssignableFrom(clazz) && isMember(unrestrictedPrincipal, aUser)) {
            // If the unrestricted user is a group and the current user is
            // in the unrestricted group
            return false;
        }
        return true;
    }
    
    /**
     * Indicates if the current user is a member of a {@link WTGroup group}.  Can also be used to indicate
    * if the user is the same as a {@link WTPrincipal user}.
    * <p>
    * 
    * @param aUserOrGroup
    *            The {@link WTPrincipal user} or group to check against.
    * @param aUser
    *            The current user's {@link WTPrincipal principal}.
    * @return If <code>true</code>, the current user is a member of the
    *         given {@link WTGroup group} or is the same as the {@link WTPrincipal user}.
    * @throws WTException
    *             If there are any underlying errors.
    */
    protected static boolean isMember(WTPrincipalReference aUserOrGroup, WTPrincipal aUser) throws WTException {
        return OrganizationServicesHelper.manager.isMember(aUserOrGroup, aUser);
    }
}
