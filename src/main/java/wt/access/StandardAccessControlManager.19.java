package wt.access;
import com.ptc.core.meta.common.TypeIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;

import wt.access.agreement.AdditionalEvaluationParameters;
import wt.access.agreement.AgreementServerHelper;
import wt.access.agreement.AgreementServiceSvr;
import wt.access.configuration.SecurityLabel;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTCollection;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTRolePrincipal;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKey;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.type.TypedUtility;
import wt.util.LocalizableMessage;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;
import wt.verification.VerificationHelper;

public class StandardAccessControlManager extends StandardManager implements AccessControlManager,
        AccessControlManagerSvr, Serializable {

    private static final String CLASSNAME = StandardAccessControlManager.class.getName();
    private static final String WTROLEPRINCIPAL_CLASSNAME = WTRolePrincipal.class.getName();

    /**
     * Index into the query's from clause, used for every condition in processAdHocEntries.
     */
    private final static int FROM_INDEX[] = { 0 };

    private static boolean agreementsEnabled;

    private SecurityLabelsConfiguration slConfig;

    public static ProfilingKey permissionsProfilingKey = new ProfilingKeyAdapter("Access Permissions", "",
            "Evaluation Criteria");
    public static ProfilingKey statusProfilingKey = new ProfilingKeyAdapter("Access Status", "", "Evaluation Criteria");

    private static final Logger REPORT_LOGGER = LogR.getLogger("wt.access.evaluation.report");
    private static final Logger SECURITY_LABELS_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels");
    private static final Logger SECURITY_LABELS_PERFORMANCE_LOGGER = LogR.getLogger("wt.access.evaluation.securityLabels.performance");
    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");
    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

    /**
     * Number of stack frames logged below the direct caller in logCaller.
     */
    private static int TRACE_DEPTH;


    /**
     * Treats a principal whose reference can no longer be resolved as deleted. The nested cause
     * chain is walked only while each cause is a WTException. Any ObjectNoLongerExistsException in
     * that chain gives true, and every other failure is rethrown unchanged.
     */
    private boolean isPrincipalDeleted(WTPrincipalReference principalRef) throws WTException {
        WTPrincipalReference plainRef = WTPrincipalReference.newWTPrincipalReference(principalRef);
        try {
            return plainRef.isDisabled();
        } catch (WTRuntimeException ex) {
            Throwable cause = ex.getNestedThrowable();
            while (cause != null && cause instanceof WTException) {
                if (cause instanceof ObjectNoLongerExistsException) {
                    return true;
                }
                cause = ((WTException) cause).getNestedThrowable();
            }
            throw ex;
        }
    }


    /**
     * Returns the first restricting label as a two-element array of name and value, or null when
     * nothing restricts the user. Label values that are null or the literal "NULL" are skipped.
     */
    private Object[] getRestrictedBySecurityLabel(WTPrincipal user, SecurityLabeled object) throws WTException {
        Object[] restrictingLabelNameAndValue = null;
        AdditionalEvaluationParameters additionalParameters = new AdditionalEvaluationParameters();

        SecurityLabels slCookie = getSecurityLabelsCookie(object);
        for (Map.Entry entry : slCookie.getOriginalSecurityLabelsMap().entrySet()) {
            String labelName = (String) entry.getKey();
            String labelValue = (String) entry.getValue();

            if ((labelValue != null) && (!labelValue.equals("NULL")) &&
                    _isRestrictedBySecurityLabelValue(user, false, labelName, labelValue, object)) {
                // Remember agreement-enabled labels for later evaluation
                if (agreementsEnabled) {
                    TypeIdentifier agreementType = slConfig.getAgreementType(labelName, labelValue);
                    if (agreementType != null) {
                        additionalParameters.add(agreementType, labelName, labelValue);
                        continue;
                    }
                }

                restrictingLabelNameAndValue = new String[2];
                restrictingLabelNameAndValue[0] = labelName;

                // Custom labels report the value from the cookie's getLabelValue rather than the
                // raw value in the original map.
                if (slConfig.getCustomSecurityLabels().containsKey(labelName)) {
                    restrictingLabelNameAndValue[1] = slCookie.getLabelValue(labelName);
                } else {
                    restrictingLabelNameAndValue[1] = labelValue;
                }

                if (REPORT_LOGGER.isDebugEnabled()) {
                    REPORT_LOGGER.debug("   restricted by security label: " + labelName + " = " +
                                        restrictingLabelNameAndValue[1]);
                }
                break;
            }
        }

        // Check the remembered agreement-enabled labels, if any were encountered
        if ((restrictingLabelNameAndValue == null) && (!additionalParameters.isEmpty())) {
            AgreementServiceSvr.HasAuthorizationResult result = AgreementServerHelper.service.hasAuthorization(
                    additionalParameters, object, user);
            if (result != null) {
                restrictingLabelNameAndValue = result.getRestrictingLabelNameAndValue();
            }
        }
        if (restrictingLabelNameAndValue != null) {
            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("   restricted by security label: " + restrictingLabelNameAndValue[0] + " = " +
                                    restrictingLabelNameAndValue[1]);
            }
        }
        return restrictingLabelNameAndValue;
    }


    /**
     * The label value "NULL" is handled by the null-value evaluator rather than a per-value one.
     * With no evaluator, modifying is allowed exactly when the standard check finds no
     * restriction.
     */
    private boolean isAllowedToModifySecurityLabelValue(WTPrincipal user, SecurityLabeled object,
                                                        String labelName, String labelValue) throws WTException {
        boolean rtn = false;
        String callerClassName = null;

        UnrestrictedPrincipalEvaluator evaluator = null;
        if (!"NULL".equals(labelValue)) {
            evaluator = slConfig.getEvaluatorClass(labelName, labelValue);
        } else {
            evaluator = slConfig.getNullLabelValueEvaluatorClass();
        }
        if (evaluator != null) {
            if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Calling custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\", user = ");
                buffer.append(user.getName());
                buffer.append(", object = ");
                buffer.append(AccessControlUtilities.getObjectString(object));
                buffer.append(", label name = ");
                buffer.append(labelName);
                buffer.append(", label value = ");
                buffer.append(labelValue);
                SECURITY_LABELS_LOGGER.debug(buffer.toString());
            }
            // Timing covers only the evaluator call, not the whole method.
            long startTime = System.currentTimeMillis();
            rtn = evaluator.isAllowedToModifySecurityLabelValue(user, object, labelName, labelValue);

            // Log evaluator's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Time spent in call to custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\": ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        } else {
            long startTime = System.currentTimeMillis();
            rtn = !SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(user, false, labelName, labelValue);

            // Log the standard check's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("isAllowedToModifySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        }
        return rtn;
    }


    /**
     * Shared check behind the security-label restriction queries. Null or disabled principals and
     * null objects are rejected, and persistable objects pass through VerificationHelper.verify
     * before any label is read. The result is true as soon as one label value restricts the user,
     * or when the agreement service reports a restriction.
     */
    private boolean _isRestrictedBySecurityLabels(WTPrincipal user, boolean omitStandard, SecurityLabeled object)
            throws WTException {
        if (user == null) {
            Object[] args = { "principal" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        } else if (user.isDisabled()) {
            Object[] args = { "principal", WTPrincipalReference.newWTPrincipalReference(user) };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        if (object == null) {
            Object[] args = { "object" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        } else if (object instanceof Persistable) {
            Persistable persistable = (Persistable) object;
            VerificationHelper.verify(persistable);
        }

        String[] restrictingLabelNameAndValue = null;
        AdditionalEvaluationParameters additionalParameters = new AdditionalEvaluationParameters();

        SecurityLabels slCookie = getSecurityLabelsCookie(object);
        for (Map.Entry entry : slCookie.getOriginalSecurityLabelsMap().entrySet()) {
            String labelName = (String) entry.getKey();
            String labelValue = (String) entry.getValue();

            if ((labelValue != null) && (!labelValue.equals("NULL")) &&
                    _isRestrictedBySecurityLabelValue(user, omitStandard, labelName, labelValue, object)) {
                // Remember agreement-enabled labels for later evaluation
                if (agreementsEnabled && !omitStandard) {
                    TypeIdentifier agreementType = slConfig.getAgreementType(labelName, labelValue);
                    if (agreementType != null) {
                        additionalParameters.add(agreementType, labelName, labelValue);
                        continue;
                    }
                }

                restrictingLabelNameAndValue = new String[2];
                restrictingLabelNameAndValue[0] = labelName;
                restrictingLabelNameAndValue[1] = labelValue;
                break;
            }
        }

        // Check the remembered agreement-enabled labels, if any were encountered
        if ((restrictingLabelNameAndValue == null) && (!additionalParameters.isEmpty())) {
            AgreementServiceSvr.HasAuthorizationResult result = AgreementServerHelper.service.hasAuthorization(
                    additionalParameters, object, user);
            if (result != null) {
                restrictingLabelNameAndValue = result.getRestrictingLabelNameAndValue();
            }
        }
        if (restrictingLabelNameAndValue != null) {
            if (REPORT_LOGGER.isDebugEnabled()) {
                REPORT_LOGGER.debug("   restricted by security label: " + restrictingLabelNameAndValue[0] + " = " +
                                    restrictingLabelNameAndValue[1]);
            }
        }
        return (restrictingLabelNameAndValue != null);
    }


    /**
     * The custom evaluator is only used when omitStandard is false and one is configured for this
     * name and value pair. Otherwise the standard principal check decides.
     */
    private boolean _isRestrictedBySecurityLabelValue(WTPrincipal user, boolean omitStandard, String labelName,
                                                      String labelValue, SecurityLabeled object) throws WTException {
        boolean rtn = false;

        UnrestrictedPrincipalEvaluator evaluator = slConfig.getEvaluatorClass(labelName, labelValue);
        if (omitStandard || (evaluator == null)) {
            // Use the standard check unless a custom evaluator applies
            long startTime = System.currentTimeMillis();
            rtn = SecurityLabelsUtilities.isRestrictedBySecurityLabelValue(user, omitStandard, labelName, labelValue);

            // Log the standard check's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Time spent in call to standard unrestricted principal check: ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        } else {
            if (SECURITY_LABELS_LOGGER.isDebugEnabled()) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Calling custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\", user = ");
                buffer.append(user.getName());
                buffer.append(", label name = ");
                buffer.append(labelName);
                buffer.append(", label value = ");
                buffer.append(labelValue);
                SECURITY_LABELS_LOGGER.debug(buffer.toString());
            }
            long startTime = System.currentTimeMillis();
            rtn = evaluator.isRestrictedBySecurityLabelValue(user, object, labelName, labelValue);

            // Log evaluator's execution time (nothing to do with method's processing time)
            if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()) {
                long elapsed = System.currentTimeMillis() - startTime;
                StringBuilder buffer = new StringBuilder();
                buffer.append("_isRestrictedBySecurityLabelValue: Time spent in call to custom evaluator \"");
                buffer.append(evaluator.getClass().getName());
                buffer.append("\": ");
                buffer.append(String.valueOf(elapsed));
                buffer.append(" ms");
                SECURITY_LABELS_PERFORMANCE_LOGGER.debug(buffer.toString());
            }
        }
        return rtn;
    }


    /**
     * Splits multi-line text so each line is a separate debug entry.
     */
    private void logDebugLines(Logger logger, String string) {
        String[] lines = string.split("\n");
        for (String line : lines) {
            logger.debug(line);
        }
    }


    /**
     * Logs and emits only when not-authorized auditing or the report debug log is enabled. The
     * message lists the requested permissions and the change-permission permissions.
     */
    private void logNotAuthorized(AccessControlled object, WTPrincipal caller, long accessSet,
                                  long changePermissionPermissionSet) throws WTException {
        if (AccessControlServerHelper.isNotAuthorizedAuditEnabled() || REPORT_LOGGER.isDebugEnabled()) {
            final WTMessage msg;
            DisplayIdentity id;

            // Access enforcement is switched off only while the display identity is built. It is
            // restored in finally so a failure cannot leave the session unenforced.
            boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                id = IdentityFactory.getDisplayIdentity(object);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enforced);
            }

            Object[] args = { caller.getName(), id,
                              new LocalizableMessageCollection(new AccessPermissionSet(accessSet)),
                              new LocalizableMessageCollection(new AccessPermissionSet(changePermissionPermissionSet)) };
            msg = new WTMessage("wt.access.accessResource", "20", args);
            REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
            emitAccessEvent("NOT_AUTHORIZED", object, AccessPermission.CHANGE_PERMISSIONS, msg);
        }
    }


    /**
     * Each entry holds label name, label value string and a principal reference that may be null.
     * The name must be a configured security label, or sl is null and the message cannot be built.
     */
    private void logNotAuthorized(Object obj, WTPrincipal caller, ArrayList<Object[]> entries) throws WTException {
        if (AccessControlServerHelper.isNotAuthorizedAuditEnabled() || REPORT_LOGGER.isDebugEnabled()) {
            Map securityLabels = slConfig.getSecurityLabels();
            ArrayList<WTMessage> componentMsgs = new ArrayList<WTMessage>(entries.size());
            boolean curState = SessionServerHelper.manager.setAccessEnforced(false);
            DisplayIdentity id = null;
            try {
                id = IdentityFactory.getDisplayIdentity(obj);

                for (Object[] currentEntry : entries) {
                    SecurityLabel sl = (SecurityLabel) securityLabels.get((String) currentEntry[0]);
                    LocalizableMessage attLbl = TypedUtility.getLocalizableMessage(sl.getSecurityLabelAttributeTypeId());
                    Object labelValObj = null;

                    // Custom label values are shown as stored. Standard ones become the enumerated
                    // type of the label's resource class, so the message shows a localizable
                    // value.
                    if (sl.isCustomLabel()) {
                        labelValObj = currentEntry[1];
                    } else {
                        labelValObj = EnumeratedTypeUtil.toEnumeratedType(sl.getSecurityLabelValueResourceClass(),
                                                                          (String) currentEntry[1]);
                    }
                    WTPrincipalReference userRef = (WTPrincipalReference) currentEntry[2];
                    // An uninflated reference has no DN yet, so a new reference is inflated rather
                    // than the caller's entry.
                    if (userRef != null && !userRef.isInflated()) {
                        // Inflate a copy so the DN is available
                        userRef = WTPrincipalReference.newWTPrincipalReference(userRef);
                        userRef.inflate();
                    }
                    String userName = (userRef == null) ? null : userRef.getDn();

                    Object[] args = { attLbl, labelValObj, userName };
                    WTMessage compMsg = new WTMessage("wt.access.accessResource", "31", args);
                    componentMsgs.add(compMsg);
                }
            } finally {
                // The identity lookup and every per-entry lookup run with enforcement off, and
                // enforcement is restored even if one of them throws.
                SessionServerHelper.manager.setAccessEnforced(curState);
            }
            Object[] args = { caller.getName(), id, new LocalizableMessageCollection(componentMsgs) };

            WTMessage msg = new WTMessage("wt.access.accessResource", "30", args);
            REPORT_LOGGER.error(msg.getLocalizedMessage(Locale.US));
            emitAccessEvent("NOT_AUTHORIZED", obj, AccessPermission.MODIFY, msg);
        }
    }


    /**
     * Traces which code called a public method of this class. The first frame of this class is
     * logCaller itself, and inx ends one past it. So calls[inx] is the API method and
     * calls[caller] is its caller.
     */
    private void logCaller() {
        StackTraceElement[] calls = Thread.currentThread().getStackTrace();
        int stackLen1 = calls.length + 1;

        int inx = 0; // Preincrement
        for (StackTraceElement ste : calls) {
            ++inx; // Preincrement
            String currentCallerClassName = ste.getClassName();
            if (currentCallerClassName.equals(CLASSNAME)) {
                break;
            }
        }

        // We want the caller *above* this one, so we adjust the index by 1.
        int caller = inx + 1;
        // stackLen1 is the stack length plus one. If no frame of this class was found, inx equals
        // calls.length, caller exceeds it, and nothing is logged.
        if (caller < stackLen1) {
            // Detail trace when there's something interesting to see...
            StringBuffer buffer = new StringBuffer(CLASSNAME);
            buffer.append(".");
            buffer.append(calls[inx].getMethodName());
            buffer.append(" called by ");
            buffer.append(calls[caller++].toString());
            buffer.append(", access enforced = ");
            buffer.append(SessionServerHelper.manager.isAccessEnforced());

            // TRACE_DEPTH extra frames are appended below the direct caller. It is zero unless
            // assigned, giving a single-line trace.
            for (int j = 0; (j < TRACE_DEPTH) && (caller < calls.length); ++j) {
                buffer.append("\n");
                buffer.append("    ");
                buffer.append(calls[caller++].toString());
            }

            API_CALLER_LOGGER.trace(buffer);
        }
    }


    /**
     * Queries the ad hoc ACL entries of the given ACLs, optionally limited to
     * one principal, and hands them to the result processor.
     */
    private void processAdHocEntries(WTCollection aclList, WTPrincipalReference principalReference,
                                     ResultProcessor resultProcessor) throws WTException {
        QuerySpec query = new QuerySpec(WTAclEntry.class);
        query.setQueryLimit(-1);

        // The principal condition has to be joined by appendAnd before the ACL id condition.
        // Without a principal, entries for every principal on the listed ACLs are returned.
        if (principalReference != null) {
            SearchCondition cond = new SearchCondition(WTAclEntry.class, "principalReference.key", "=",
                                                       (ObjectIdentifier) principalReference.getKey());
            query.appendWhere(cond, FROM_INDEX);
            query.appendAnd();
        }

        // One query covers all ACLs in the collection through their id array.
        query.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", aclList.toIdArray()),
                          FROM_INDEX);

        PersistenceServerHelper.manager.query(query, resultProcessor);
    }


    private void profileHasAccess(WTPrincipal principal, String objectType, AdminDomainRef domainRef, State state,
                                  AccessPermission accessPermission, boolean allVersions) throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(objectType);
        String objDesc = "type=" + typeEI;
        String stateStr = null;

        // State only applicable for LifeCycleManaged instances.
        if (TypedUtility.isInstanceOf(objectType, LifeCycleManaged.class.getName())) {
            stateStr = ((state == null) ? "ALL" : state.getDisplay(Locale.US));
        }

        String desc = describeForProfiler(principal, objDesc, domainRef, stateStr, new AccessPermissionSet(
                accessPermission), allVersions);

        ProfilerServerHelper.repProfilingData(statusProfilingKey, typeEI, 1, desc);
    }


    private void profileHasAccess(WTPrincipal principal, Object object, AccessPermissionSet controlSet,
                                  boolean allVersions) throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(object);
        String objDesc = "object=" + AccessControlUtilities.getObjectString(object);
        AdminDomainRef ref = null;
        // The domain is read only for policy-controlled objects, which are assumed to be
        // DomainAdministered for the cast to hold.
        if (object instanceof PolicyAccessControlled) {
            ref = ((DomainAdministered) object).getDomainRef();
        }
        String stateStr = null;

        // State only applicable for LifeCycleManaged instances.
        if (object instanceof LifeCycleManaged) {
            State state = ((LifeCycleManaged) object).getLifeCycleState();
            stateStr = ((state == null) ? "ALL" : state.getDisplay(Locale.US));
        }

        String desc = describeForProfiler(principal, objDesc, ref, stateStr, controlSet, allVersions);
        ProfilerServerHelper.repProfilingData(statusProfilingKey, typeEI, 1, desc);
    }


    private void profileGetPermissions(WTPrincipal principal, Object object, AccessPermissionSet defaultSet)
            throws WTException {
        String typeEI = TypedUtility.getExternalTypeIdentifier(object);

        String desc = describeForProfiler(principal, object, defaultSet);
        ProfilerServerHelper.repProfilingData(permissionsProfilingKey, typeEI, 1, desc);
    }


    /**
     * Both principals must be non-null concrete principals. The OWNER pseudo user, the ALL pseudo
     * group and role principals are rejected. The new principal must also not be disabled.
     */
    private void reassignPermissions(AdHocControlled object, WTPrincipalReference oldPrincipalRef,
                                     WTPrincipalReference newPrincipalRef, String permissions) throws WTException {
        if (oldPrincipalRef == null) {
            Object[] args = { "old_principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        } else if ((oldPrincipalRef.equals(WTPrincipalReference.OWNER)) ||
                   (oldPrincipalRef.equals(WTPrincipalReference.ALL)) ||
                   (oldPrincipalRef.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME))) {
            API_PARAMETERS_LOGGER
                    .error("reassignPermissions: \"old_principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] args = { "old_principal_ref", oldPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }

        if (newPrincipalRef == null) {
            Object[] args = { "new_principal_ref" };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        } else if ((newPrincipalRef.equals(WTPrincipalReference.OWNER)) ||
                   (newPrincipalRef.equals(WTPrincipalReference.ALL)) ||
                   (newPrincipalRef.getObjectId().getClassname().equals(WTROLEPRINCIPAL_CLASSNAME))) {
            API_PARAMETERS_LOGGER
                    .error("reassignPermissions: \"new_principal_ref\" cannot be a dynamic role, the pseudo user \"OWNER\" or pseudo group \"ALL\"");
            Object[] args = { "new_principal_ref", newPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        } else if (newPrincipalRef.isDisabled()) {
            Object[] args = { "new_principal_ref", newPrincipalRef };
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "25", args);
        }

        Transaction t = new Transaction();
        try {
            t.start();

            // The object is restored inside the transaction before the database call, so the later
            // update works on its current persisted state.
            PersistenceServerHelper.manager.restore(object, false, true, false, true);

            // The call takes the object id, old and new principal ids, the permission string and a
            // trailing zero. input_types gives one type code per value, in the same order.
            Object[] input_values = { new Long(PersistenceHelper.getObjectIdentifier(object).getId()),
                                      new Long(((ObjectIdentifier) oldPrincipalRef.getKey()).getId()),
                                      new Long(((ObjectIdentifier) newPrincipalRef.getKey()).getId()), permissions,
                                      new Long(0) };
            int[] input_types = { 2, 2, 2, 12, 2 };

            PersistentObjectManager.getPom().executeCall("AdHocAccessPK.ReassignPermissions", input_values,
                                                         input_types, (Integer) null);

            // Both principals' ad hoc ACL entries are refreshed, since the call moves permissions
            // from one to the other.
            updateAdHocAcl(object, oldPrincipalRef);
            updateAdHocAcl(object, newPrincipalRef);

            PersistenceServerHelper.manager.update(object, false);

            t.commit();
            // Clearing t after commit keeps the finally block from rolling back. Any earlier
            // exception leaves t set and undoes the call and the ACL updates.
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        // The summary event is contributed only after a successful commit, and only for notifiable
        // objects.
        if (object instanceof Notifiable) {
            ModifyObjectAccessSummaryEvent.getSummaryEvent().contribute((Notifiable) object, "AD_HOC_CHANGE");
        }
    }
    
}
