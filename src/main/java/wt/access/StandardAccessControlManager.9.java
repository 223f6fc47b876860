package wt.access;
import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.agreement.AdditionalEvaluationParameters;
import wt.access.agreement.AgreementServerHelper;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.access.configuration.SecurityLabelsHelper;
import wt.events.summary.ModifySecurityLabelsSummaryEvent;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.verification.VerificationHelper;

/*
 * This class implements the AccessControlManagerSvr interface
 */

public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable {

    private static boolean agreementsEnabled;

    private SecurityLabelsConfiguration slConfig;

    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");

    private static final Logger API_EXECUTION_LOGGER = LogR.getLogger("wt.access.API.execution");

    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

    private static final AccessPermission MODIFY_SECURITY_LABELS_PERMISSION;

    /**
     * Returns, for each label in the object's original label map, whether the principal may change
     * its value. Without the modify-security-labels permission, every label is reported
     * non-editable. The permission is checked once, before any label is looked at.
     */
    @Override
    public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal, SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        // A disabled principal is rejected outright rather than evaluated as having no access.
        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        if (object == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        Map<String, Boolean> statuses;

        if (_hasAccess(principal, object, MODIFY_SECURITY_LABELS_PERMISSION)) {
            final SecurityLabels secLabels = getSecurityLabelsCookie(object);
            final Map<String, String> originalLabels = secLabels.getOriginalSecurityLabelsMap();
            // Only labels present in the object's original label map appear in the result, so a
            // label missing there is missing from the returned map too.
            statuses = new HashMap<String, Boolean>(SecurityLabels.numberOfLabels);
            String label;
            Boolean status;
            for (Map.Entry<String, String> entry : originalLabels.entrySet()) {
                label = entry.getKey();
                if ((isAllowedToModifySecurityLabelValue(principal, object, label, entry.getValue())) == true) {
                    status = Boolean.TRUE;
                } else {
                    status = Boolean.FALSE;
                }
                statuses.put(label, status);
            }
        } else {
            // A copy of the shared non-editable map is returned, so callers can modify the result
            // without altering the static defaults.
            statuses = new HashMap<String, Boolean>(SecurityLabels.nonEditableStatus);
        }

        return statuses;
    }

    /**
     * Aggregate form: a label is editable only if the principal may change it on every persisted
     * object in the collection. The permission check covers the whole collection.
     */
    @Override
    public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal, WTCollection objects)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        // A null or empty collection is rejected before any access check runs.
        if (objects != null && !objects.isEmpty()) {
            CollectionsHelper.validate(objects, SecurityLabeled.class);
        } else {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }

        Map<String, Boolean> statuses;

        if (_hasAccess(principal, objects, MODIFY_SECURITY_LABELS_PERMISSION)) {
            statuses = new HashMap<String, Boolean>(SecurityLabels.numberOfLabels);
            // allow only WT objects to be processed for status
            WTSet objects_wt = CollectionsHelper.getPersistedSubSet(objects, true);
            // If no object is persisted, the empty map is returned, not the non-editable defaults.
            if (!objects_wt.isEmpty()) {
                String label;
                String value;
                Boolean oldStatus;
                Boolean newStatus;
                Iterator<Persistable> iter = objects_wt.persistableIterator();
                while (iter.hasNext()) {
                    SecurityLabeled object = (SecurityLabeled) iter.next();
                    final SecurityLabels secLabels = getSecurityLabelsCookie(object);
                    final Map<String, String> originalLabels = secLabels.getOriginalSecurityLabelsMap();
                    for (Map.Entry<String, String> entry : originalLabels.entrySet()) {
                        label = entry.getKey();
                        value = entry.getValue();
                        oldStatus = statuses.get(label);
                        if ((isAllowedToModifySecurityLabelValue(principal, object, label, value)) == true) {
                            // TRUE is written only when no earlier object has decided this label,
                            // so it never overwrites a FALSE.
                            if (oldStatus == null) {
                                statuses.put(label, Boolean.TRUE);
                            }
                        } else {
                            // FALSE always wins and is never reset. For example, if a label is
                            // editable on the first object but not on the second, the result is
                            // FALSE whatever the iteration order.
                            if (oldStatus == null || oldStatus == Boolean.TRUE) {
                                statuses.put(label, Boolean.FALSE);
                            }
                        }
                    }
                }
            }
        } else {
            statuses = new HashMap<String, Boolean>(SecurityLabels.nonEditableStatus);
        }

        return statuses;
    }

    /**
     * Tells whether one label on the object blocks the principal. The ACL result is checked first,
     * and agreements can only lift a restriction, never add one.
     */
    @Override
    public boolean isRestrictedBySecurityLabel(WTPrincipal principal, boolean ignoreAgreements,
                                               SecurityLabeled object, String label_name)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (object == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        // Only persistable objects can be checked for dangling references. Other SecurityLabeled
        // objects go straight to evaluation.
        if (object instanceof Persistable) {
            VerificationHelper.verify((Persistable) object);
        }

        boolean is_restricted = false;

        final SecurityLabels securityLabels = getSecurityLabelsCookie(object);
        final String label_value = securityLabels.getInternalLabelValue(label_name);

        // An unset label, or one holding the literal "NULL", never restricts anyone.
        if (label_value != null && !label_value.equals("NULL")) {
            final boolean is_ACL_restricted = _isRestrictedBySecurityLabelValue(principal,
                    ignoreAgreements, label_name, label_value, object);
            if (is_ACL_restricted) {
                is_restricted = true;

                // Agreements may lift the restriction imposed by the ACL.
                if (agreementsEnabled && !ignoreAgreements) {
                    // Agreement types are configured per label value. When no type is configured,
                    // the ACL restriction stands.
                    final TypeIdentifier agreementTypeId =
                            slConfig.getAgreementType(label_name, label_value);
                    if (agreementTypeId != null) {
                        final AdditionalEvaluationParameters aep = new AdditionalEvaluationParameters();
                        aep.add(agreementTypeId, label_name, label_value);
                        // A null result from hasAuthorization is taken as an authorization that
                        // lifts the restriction. Any non-null result leaves the object restricted.
                        if (AgreementServerHelper.service.hasAuthorization(aep, object, principal) == null) {
                            is_restricted = false;
                        }
                    }
                }
            }
        }

        return is_restricted;
    }

    @Override
    public boolean isRestrictedBySecurityLabels(WTPrincipal principal, SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        // This overload always evaluates agreements.
        return _isRestrictedBySecurityLabels(principal, false, object);
    }

    @Override
    public boolean isRestrictedBySecurityLabels(WTPrincipal principal, boolean ignoreAgreements,
                                                SecurityLabeled object)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }
        return _isRestrictedBySecurityLabels(principal, ignoreAgreements, object);
    }

    @Override
    public boolean isRestrictedBySecurityLabelValue(WTPrincipal principal, String label_name, String label_value)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (principal == null) {
            Object[] args = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (principal.isDisabled()) {
            Object[] args = {"principal", WTPrincipalReference.newWTPrincipalReference(principal)};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        // The value must be defined for this label, not just for some label.
        if (!SecurityLabels.isLabelValueDefined(label_name, label_value)) {
            Object[] args = {"label_value", label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        // No target object is known here.
        return _isRestrictedBySecurityLabelValue(principal, false, label_name,
                label_value, null);
    }

    @Override
    public void setSecurityLabel(SecurityLabeled obj, String label_name, String label_value,
                                 boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (!SecurityLabels.definedLabelsToValues.containsKey(label_name)) {
            Object[] args = {"label_name", label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (!SecurityLabels.isLabelValueDefined(label_name, label_value)) {
            Object[] args = {"label_value", label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabel: " + IdentityFactory.getDisplayIdentity(obj)
                    + ", " + label_name + " = " + label_value
                    + ", persist updates = " + persist_update);
        }

        // The single label is wrapped in a one-entry map, so single-label and multi-label updates
        // share one code path.
        Map<String, String> securityLabels = new HashMap<String, String>(1);
        securityLabels.put(label_name, label_value);

        _setSecurityLabels(obj, securityLabels, persist_update, true);
    }

    @Override
    public void setSecurityLabel(WTCollection objects, String sec_label_name,
                                 String sec_label_value, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects == null || objects.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }
        // This check runs after the null/empty check, so an empty collection reports code 24
        // rather than a type error.
        CollectionsHelper.validate(objects, SecurityLabeled.class);

        if (!SecurityLabels.definedLabelsToValues.containsKey(sec_label_name)) {
            Object[] args = {"label_name", sec_label_name};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }
        if (!SecurityLabels.isLabelValueDefined(sec_label_name, sec_label_value)) {
            Object[] args = {"label_value", sec_label_value};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabel: objects size = " + objects.size()
                    + ", " + sec_label_name + " = " + sec_label_value
                    + ", persist updates = " + persist_update);
        }

        Map<String, String> securityLabels = new HashMap<String, String>(1);
        securityLabels.put(sec_label_name, sec_label_value);

        // Every object is mapped to the same map instance, so the whole collection receives an
        // identical label set.
        WTKeyedMap objects_to_security_labels = new WTKeyedHashMap(objects.size());
        for (Iterator<Persistable> persistableIterator = objects.persistableIterator(); persistableIterator.hasNext(); ) {
            objects_to_security_labels.put(persistableIterator.next(), securityLabels);
        }

        _setSecurityLabels(objects_to_security_labels, persist_update);
    }

    @Override
    public void setSecurityLabels(SecurityLabeled obj, Map<String, String> security_labels,
                                  boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (security_labels == null || security_labels.isEmpty()) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }

        if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
            Object[] args = {"security_labels", security_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj)
                    + ", " + security_labels
                    + ", persist updates = " + persist_update);
        }

        _setSecurityLabels(obj, security_labels, persist_update, true);
    }

    /**
     * Accepts labels encoded as "name=value" pairs separated by "/". For example, "A=x/B=y"
     * becomes {A=x, B=y}.
     */
    @Override
    public void setSecurityLabels(SecurityLabeled obj, String encoded_sec_labels, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (obj == null) {
            Object[] args = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }

        if (encoded_sec_labels == null || encoded_sec_labels.length() == 0) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }

        // Check representation of security labels in the string.
        Map<String, String> secLabelsMap = new HashMap<String, String>();
        // String.split drops trailing empty pieces, so "A=x/" is accepted. However, "A=x//B=y"
        // yields an empty piece with no "=" and is rejected.
        final String[] sec_labels_pairs = encoded_sec_labels.split("/");
        String secLabel, secLabelValue;
        int pos;
        boolean is_sec_label_string_correct = true;
        for (String sec_labels_pair : sec_labels_pairs) {
            // Only the first "=" splits a pair, so a value may itself contain "=". For example,
            // "A=x=y" gives A -> "x=y".
            pos = sec_labels_pair.indexOf("=");
            if (pos < 0) {
                is_sec_label_string_correct = false;
                break;
            }

            secLabel = sec_labels_pair.substring(0, pos);
            if (secLabel.length() == 0) {
                is_sec_label_string_correct = false;
                break;
            }

            secLabelValue = sec_labels_pair.substring(pos + 1);
            // An empty value is allowed only for custom labels.
            if (secLabelValue.length() == 0 && !SecurityLabelsHelper.isCustomLabel(secLabel)) {
                is_sec_label_string_correct = false;
                break;
            }

            // If a label name repeats, the later pair overwrites the earlier one.
            secLabelsMap.put(secLabel, secLabelValue);
        }

        // The string must be well formed and every name and value must be defined. Otherwise the
        // whole string is reported as invalid and nothing is set.
        if (is_sec_label_string_correct && SecurityLabels.areLabelsAndValuesDefined(secLabelsMap)) {
            if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                API_PARAMETERS_LOGGER.trace("setSecurityLabels: " + IdentityFactory.getDisplayIdentity(obj)
                        + ", " + secLabelsMap
                        + ", persist updates = " + persist_update);
            }
            _setSecurityLabels(obj, secLabelsMap, persist_update, true);
        } else {
            Object[] args = {"security_labels", encoded_sec_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }
    }

    @Override
    public void setSecurityLabels(WTCollection objects, Map<String, String> security_labels,
                                  boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects == null || objects.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }
        CollectionsHelper.validate(objects, SecurityLabeled.class);

        if (security_labels == null || security_labels.isEmpty()) {
            Object[] args = {"security_labels"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }
        if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
            Object[] args = {"security_labels", security_labels};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: objects size = " + objects.size()
                    + ", " + security_labels
                    + ", persist updates = " + persist_update);
        }

        WTKeyedMap objects_to_security_labels = new WTKeyedHashMap(objects.size());
        for (Iterator<Persistable> persistableIterator = objects.persistableIterator(); persistableIterator.hasNext(); ) {
            objects_to_security_labels.put(persistableIterator.next(), security_labels);
        }

        _setSecurityLabels(objects_to_security_labels, persist_update);
    }

    /**
     * Each key may carry its own label map. All maps are validated before any update, so one bad
     * entry rejects the entire call.
     */
    @Override
    public void setSecurityLabels(WTKeyedMap objects_to_security_labels_map, boolean persist_update)
            throws WTException, WTPropertyVetoException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        if (objects_to_security_labels_map == null || objects_to_security_labels_map.isEmpty()) {
            Object[] args = {"objects_to_security_labels_map"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }

        CollectionsHelper.validate(objects_to_security_labels_map.wtKeySet(), SecurityLabeled.class);

        // The cast assumes every value in the map is a Map<String, String>.
        final Collection<Map<String, String>> all_security_label_maps =
                (Collection<Map<String, String>>) objects_to_security_labels_map.values();
        for (Map<String, String> security_labels : all_security_label_maps) {
            if (security_labels == null || security_labels.isEmpty()) {
                API_PARAMETERS_LOGGER.error("setSecurityLabels: A security label map in the "
                        + "\"objects_to_security_labels_map\" parameter is empty or null.");
                Object[] args = {"objects_to_security_labels_map",
                        objects_to_security_labels_map};
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
            }

            if (!SecurityLabels.areLabelsAndValuesDefined(security_labels)) {
                API_PARAMETERS_LOGGER.error("setSecurityLabels: A security label map in the "
                        + "\"objects_to_security_labels_map\" contains undefined label names or values.");
                Object[] args = {"objects_to_security_labels_map",
                        objects_to_security_labels_map};
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
            }
        }

        if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
            API_PARAMETERS_LOGGER.trace("setSecurityLabels: objects_to_security_labels_map size = "
                    + objects_to_security_labels_map.size()
                    + ", persist updates = " + persist_update);
        }

        _setSecurityLabels(objects_to_security_labels_map, persist_update);
    }

    @Override
    public void syncSecurityLabels(WTKeyedMap sources_to_targets) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled()) {
            logCaller();
        }

        // When no labels are defined, the call returns before validating its argument, so even a
        // null map is accepted silently.
        if (SecurityLabels.numberOfLabels == 0) {
            API_EXECUTION_LOGGER.trace("syncSecurityLabels: no security labels defined");
            return;
        }

        if (sources_to_targets == null || sources_to_targets.isEmpty()) {
            Object[] args = {"sources_to_targets"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }

        final WTSet objects_set = sources_to_targets.wtKeySet();

        // Verify sources_to_targets contains persisted SecurityLabeled objects.
        CollectionsHelper.validate(objects_set, SecurityLabeled.class);
        // Sources must already be persisted. A transient source makes the whole call fail with
        // code 34 before the transaction starts.
        WTSet nonPersistedObjects = CollectionsHelper.getNonPersistedSubSet(objects_set, true);
        if (!nonPersistedObjects.isEmpty()) {
            Object[] args = {"sources_to_targets"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    "34", args);
        }

        // Verify sources_to_targets doesn't contain dangling references.
        VerificationHelper.verify(objects_set);

        API_PARAMETERS_LOGGER.trace("syncSecurityLabels: sources_to_targets size = " + sources_to_targets.size());

        WTCollection changedTargetObjects = new WTArrayList();

        // All target changes, the access event and the database update share one transaction. Any
        // exception, including a bad target collection found partway through, rolls back the
        // labels already copied for earlier sources.
        Transaction trx = new Transaction();
        try {
            trx.start();

            // The sources are inflated so their label cookies can be read. They are deflated again
            // after the loop only if they arrived deflated, which keeps the caller's collection
            // state. On an exception, the collection stays inflated.
            final boolean is_objects_set_deflated = !CollectionsHelper.isInflated(objects_set);
            if (is_objects_set_deflated) {
                CollectionsServerHelper.inflate(objects_set);
            }

            String prev_label_value;
            Iterator<Persistable> src_objects_iter = objects_set.persistableIterator();
            while (src_objects_iter.hasNext()) {
                SecurityLabeled source_object = (SecurityLabeled) src_objects_iter.next();

                SecurityLabels tgt_secLabelsCookie;
                final SecurityLabels src_secLabelsCookie = getSecurityLabelsCookie(source_object);
                // Each value is expected to be a WTCollection of persisted SecurityLabeled
                // targets.
                final WTCollection target_objects = (WTCollection) sources_to_targets.get(source_object);
                if (target_objects != null && !target_objects.isEmpty()) {
                    // verify target_objects contains SecurityLabeled objects
                    CollectionsHelper.validate(target_objects, SecurityLabeled.class);
                    // verify target_objects contains only persisted objects
                    final WTSet expected_objects = CollectionsHelper.getNonPersistedSubSet(target_objects, true);
                    // Non-persisted targets are rejected with the same code 34 used for sources.
                    if (!expected_objects.isEmpty()) {
                        Object[] args = {"sources_to_targets"};
                        throw new WTInvalidParameterException(null, "wt.access.accessResource",
                                "34", args);
                    }

                    if (API_PARAMETERS_LOGGER.isTraceEnabled()) {
                        API_PARAMETERS_LOGGER.trace("syncSecurityLabels: target objects size = "
                                + target_objects.size() + " for source object "
                                + IdentityFactory.getDisplayIdentity(source_object));
                    }

                    final boolean is_target_objects_coll_deflated = !CollectionsHelper.isInflated(target_objects);
                    if (is_target_objects_coll_deflated) {
                        CollectionsServerHelper.inflate(target_objects);
                    }

                    SecurityLabeled target_object;
                    Iterator<Persistable> tgt_objects_iter = target_objects.persistableIterator();
                    while (tgt_objects_iter.hasNext()) {
                        target_object = (SecurityLabeled) tgt_objects_iter.next();
                        tgt_secLabelsCookie = getSecurityLabelsCookie(target_object);

                        // The previous value is captured before copyLabels overwrites it, so the
                        // summary event can report what changed.
                        prev_label_value = tgt_secLabelsCookie.getInternalValue();
                        // If a target appears under more than one source, the source iterated last
                        // determines its final labels.
                        tgt_secLabelsCookie.copyLabels(src_secLabelsCookie);

                        if (target_object instanceof Notifiable) {
                            ModifySecurityLabelsSummaryEvent.getSummaryEvent().contribute((Notifiable) target_object, prev_label_value);
                        }
                        // Only objects that received copied labels are dispatched and updated.
                        changedTargetObjects.add(target_object);
                    }

                    if (is_target_objects_coll_deflated) {
                        target_objects.deflate();
                    }
                } else {
                    if (API_PARAMETERS_LOGGER.isEnabledFor(Level.ERROR)) {
                        API_PARAMETERS_LOGGER.error("syncSecurityLabels: target collection for"
                                + " source object " + IdentityFactory.getDisplayIdentity(source_object) + " is "
                                + ((target_objects == null) ? "null" : "empty"));
                    }
                    Object[] args = {"sources_to_targets"};
                    throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
                }
            }

            if (is_objects_set_deflated) {
                objects_set.deflate();
            }

            // W.r.t. the changed objects, fire access control event and store changes in database
            dispatchAccessEvent("MODIFY_SECURITY_LABELS", changedTargetObjects);

            PersistenceServerHelper.manager.update(changedTargetObjects, false);

            trx.commit();
            // Clearing the reference after a successful commit keeps the finally block from
            // rolling back committed work.
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }


}
