package wt.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.access.configuration.SecurityLabelValue;
import wt.access.configuration.SecurityLabelsConfiguration;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.verification.VerificationHelper;

/**
 * Access control service. It sends access events, reads security labels and download
 * acknowledgments, and reports how policy and ad hoc ACL entries grant or deny permissions to a
 * principal.
 */
public class StandardAccessControlManager
        extends StandardManager
        implements AccessControlManager, Serializable, AccessControlManagerSvr {

    /**
     * Shared by all instances. When false, no download acknowledgments are produced and the labels
     * glyph is never shown.
     */
    private static boolean securityLabelsEnabled;

    private SecurityLabelsConfiguration slConfig;

    /**
     * At trace level, each public entry point that checks this logger records its caller.
     */
    private static final Logger API_CALLER_LOGGER = LogR.getLogger("wt.access.API.caller");


    private static final Logger API_PARAMETERS_LOGGER = LogR.getLogger("wt.access.API.parameters");

    public void emitAccessEvent(String eventType,
                                Object target,
                                AccessPermission permission,
                                WTMessage message)
            throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        // With NOT_AUTHORIZED auditing off, this returns before any logging or dispatch, so the
        // trace and debug output below never appear for a non-audited denial.
        if (eventType.equals("NOT_AUTHORIZED")) {
            if (!(AccessControlServerHelper.isNotAuthorizedAuditEnabled())) {
                return;
            }
            if (API_PARAMETERS_LOGGER.isTraceEnabled())
                API_PARAMETERS_LOGGER.trace("emitAccessEvent: event type " + eventType);
            if (AUTHORIZATION_LOGGER.isDebugEnabled()
                    && "NOT_AUTHORIZED".equals(eventType)
                    && AccessControlServerHelper.isNotAuthorizedAuditEnabled()) {
                AUTHORIZATION_LOGGER.debug("dispatching AccessControlEvent.NOT_AUTHORIZED, target = " + target + ", permission = " + permission + ", message = " + message);
                // Debug level writes the current stack to standard error so the code path that
                // caused the denial can be found.
                Thread.dumpStack();
            }
            if (AUTHORIZATION_LOGGER.isTraceEnabled()) {
                addNotAuthorizedCommitListener();
            }
            // A collection target produces one event per persistable member. The message is
            // localized once and the session principal is read once for all of them.
            if (target instanceof WTCollection) {
                String localizedMessage = message.getLocalizedMessage();
                WTPrincipal userPrincipal = SessionHelper.manager.getPrincipal();
                WTCollection collection = (WTCollection) target;
                Iterator iterator = collection.persistableIterator();
                AccessControlEvent event;
                while (iterator.hasNext()) {
                    target = iterator.next();
                    event = new AccessControlEvent(eventType, target);
                    event.setPermission(permission);
                    event.setUser(userPrincipal);
                    event.setMessage(localizedMessage);
                    this.getManagerService().dispatchVetoableEvent(event, event.getEventKey());
                }
            } else {
                AccessControlEvent event;
                event = new AccessControlEvent(eventType, target);
                event.setPermission(permission);
                event.setUser(SessionHelper.manager.getPrincipal());
                event.setMessage(message.getLocalizedMessage());
                this.getManagerService().dispatchVetoableEvent(event, event.getEventKey());
            }
        } else if (eventType.equals("MODIFY_SECURITY_LABELS")) {
            if (API_PARAMETERS_LOGGER.isTraceEnabled())
                API_PARAMETERS_LOGGER.trace("emitAccessEvent: event type " + eventType);
            dispatchAccessEvent(eventType, target);
        } else {
            // Only NOT_AUTHORIZED and MODIFY_SECURITY_LABELS are accepted. Any other event type,
            // including one with different case, is rejected as an invalid parameter.
            Object args[] = {"event_type", eventType};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }
    }


    private static final Logger AUTHORIZATION_LOGGER = LogR.getLogger("wt.access.authorization");


    /**
     * Get the Defined Labels and Values for a given group.
     *
     * @param groupName the group name.
     * @return Map of Labels to Values.
     * @throws WTException
     */
    public Map<String, String> getDefinedSecurityLabels(String groupName) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        return SecurityLabels.getSecurityLabelsMap(groupName, false);
    }


    /**
     * Get the SecurityLabel value for a Label.
     */
    public String getSecurityLabel(SecurityLabeled target, String label) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        // An unknown label name fails here, before the target is verified or its cookie read.
        if (!(SecurityLabels.definedLabelsToValues.containsKey(label))) {
            Object args[] = {"label_name", label};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }
        // Verification has to run before the cookie is read, so that the security labels cookie of
        // a persistable is loaded. A non-persistable target is read as is.
        if (target instanceof Persistable)  // load the security labels cookie if needed
            VerificationHelper.verify((Persistable) target);
        return getSecurityLabelsCookie(target).getLabelValue(label);
    }


    /**
     * Get the Security Label value for a given group name.
     *
     * @param groupName   the group name we want to label.
     * @param labelsCheck the label name.
     * @return The value of the given Label for the given group.
     * @throws WTException
     */
    public String getSecurityLabel(String groupName, String labelsCheck) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (!(SecurityLabels.definedLabelsToValues.containsKey(labelsCheck))) {
            Object args[] = {"label_name", labelsCheck};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", args);
        }
        Map sl = SecurityLabels.getSecurityLabelsMap(groupName, true);
        return (String) sl.get(labelsCheck);
    }

    /**
     * Get a SecurityLabelsMap for a single Object.
     *
     * @throws WTException
     */
    public Map<String, String> getSecurityLabels(SecurityLabeled target) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        if (target instanceof Persistable)  // load the security labels cookie if needed
            VerificationHelper.verify((Persistable) target);
        return getSecurityLabelsCookie(target).getSecurityLabelsMap();
    }

    /**
     * Get a SecurityLabelsMap for a Collection of Objects.
     *
     * @param targets Collection of SecurityLabeled objects.
     * @return WTKeyedMap of the objects and their matching SecurityLabelsMap.
     * @throws WTException
     */
    public WTKeyedMap getSecurityLabels(WTCollection targets) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        // A null or empty collection is rejected with its own resource message, not silently
        // answered with an empty map.
        if (targets == null || targets.isEmpty()) {
            Object[] args = {"objects"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource", "24", args);
        }
        // Every member has to be SecurityLabeled before the cast in the loop below. The whole
        // collection is then verified in one call, so all cookies are loaded before the per-object
        // reads.
        CollectionsHelper.validate(targets, SecurityLabeled.class);
        VerificationHelper.verify(targets);    // load the security labels cookies if needed
        WTKeyedMap result = new WTKeyedHashMap(targets.size());
        Iterator it = targets.persistableIterator();
        while (it.hasNext()) {
            SecurityLabeled key = (SecurityLabeled) it.next();
            result.put(key, getSecurityLabelsCookie(key).getSecurityLabelsMap());
        }
        return result;
    }

    /**
     * Get a SecurityLabels by Group Name.
     *
     * @param groupName the group name for which to retrieve labels
     * @return the LabelsName and LabelValues for the group.
     * @throws WTException
     */
    public Map<String, String> getSecurityLabels(String groupName) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        return SecurityLabels.newSecurityLabels(groupName, true).getSecurityLabelsMap();
    }

    /**
     * Get the internal String representation of this object's SecurityLabels.
     *
     * @param target the SecurityLabeled object.
     * @return the labels in their internal string form.
     * @throws WTException
     */
    public String getSecurityLabelsStringRepresentation(SecurityLabeled target) throws WTException {
        // No null check and no caller logging here, unlike the other label getters.
        return getSecurityLabelsCookie(target).getInternalValue();
    }

    /**
     * Get whether or not the Security Labels Glpyh/Icon for the object
     *
     * @param target the SecurityLabeled object.
     * @return true if the Sec Labels glyph should be displayed for the object.
     * @throws WTException
     */
    public boolean showSecurityLabelsGlyph(SecurityLabeled target) throws WTException {
        if (API_CALLER_LOGGER.isTraceEnabled())
            logCaller();
        if (target == null) {
            Object args[] = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", args);
        }
        // True only when security labels are enabled and the object's internal labels string is
        // not null.
        return securityLabelsEnabled && getSecurityLabelsCookie(target).getInternalValue() != null;
    }

    /**
     * Retrieve a list of download acknowledgment requirements for the session
     * principal and the given object.
     *
     * @param securityLabeled the object to check for
     * @return generated ArrayList
     * @throws WTException
     */
    public ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(SecurityLabeled securityLabeled) throws WTException {
        return getSecurityLabeledDownloadAcknowledgments(securityLabeled, getCurrentPrincipal());
    }

    public ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(SecurityLabeled securityLabeled, WTPrincipal user) throws WTException {
        if (securityLabeled == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        // Read access for the given principal is checked before any label information is gathered
        // for it.
        checkAccess(user, securityLabeled, AccessPermission.READ);
        ArrayList<SecurityLabeledDownloadAcknowledgment> result = new ArrayList<>();
        // The result is an empty list when security labels are off or this object's type needs no
        // download acknowledgment.
        if (securityLabelsEnabled && slConfig.isDownloadAckRequiredForType(securityLabeled)) {
            Map<String, String> myLabels = getSecurityLabels(securityLabeled);
            for (Map.Entry<String, String> obj : myLabels.entrySet()) {
                String labelName = obj.getKey();
                String labelValue = obj.getValue();
                // Labels with no value are skipped, and so are values the configuration does not
                // know.
                if (labelValue != null) {
                    SecurityLabelValue slv = slConfig.getSecurityLabelValue(labelName, labelValue);
                    if (slv != null) {
                        SecurityLabelValue.DownloadAckUsers downloadAckUsers = slv.getDownloadAckUsers();
                        // ALL_AUTHORIZED always needs an acknowledgment. AGREEMENT_AUTHORIZED
                        // needs one only when the user is restricted by this label value. Any
                        // other setting adds nothing.
                        switch (downloadAckUsers) {
                            case ALL_AUTHORIZED:
                                result.add(new SecurityLabeledDownloadAcknowledgment(labelName, labelValue, slv.getDownloadAckMessage()));
                                break;
                            case AGREEMENT_AUTHORIZED:
                                if (isRestrictedBySecurityLabelValue(user, labelName, labelValue)) {
                                    result.add(new SecurityLabeledDownloadAcknowledgment(labelName, labelValue, slv.getDownloadAckMessage()));
                                }
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    //
    //  AccessControlManager methods to retrieve administrative information
    //

    /**
     * Get the AccessDetails describing how permissions on the object are
     * granted or denied to the given principal by policy and ad hoc ACL entries.
     * Permission masks are limited to the permissions applicable to the object.
     *
     * @param directOnly if <code>true</code>, then only all-except policy entries
     *                   naming the principal itself are considered and ad hoc
     *                   entries are skipped; otherwise, entries for the owner,
     *                   all, the principal and its groups are included.
     * @return non-null collection of instances of {@link wt.access.AccessDetails}.
     */
    public Collection<AccessDetails> getAccessDetails(WTPrincipal user,
                                             boolean directOnly,
                                             AccessControlled target)
            throws WTException {
        // Both the principal and the target are required. Null fails with an invalid parameter
        // before any lookup.
        if (user == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        Collection accessDetailsVec = new ArrayList();
        /* groups in which user is direct member */
        Collection groups = OrganizationServicesHelper.manager.parentGroupMap(user).values();
        // Entries are compared with a reference to the user rather than the user itself, so the
        // reference is built once for the loop.
        WTPrincipalReference userPrincipalRef = WTPrincipalReference.newWTPrincipalReference(user);
        // Groups and the session administrator are never caught by an all-except entry. For them
        // this flag is false, so the all-except branch of the match below cannot be true.
        boolean userIsNonAdmin = (user instanceof WTUser)
                && !(user.equals(SessionHelper.manager.getAdministrator()));
        PolicyAcl policyAcl = getPolicyAcl(target);
        AclEntrySet aclEntrySet = (policyAcl == null) ? null : policyAcl.getEntrySet();
        if (aclEntrySet != null) {
            Enumeration entries = aclEntrySet.getEntries();
            HashMap directDetailsMap = new HashMap();
            HashMap allExceptDetailsMap = new HashMap();
            while (entries.hasMoreElements()) {
                WTAclEntry entry = (WTAclEntry) entries.nextElement();
                WTPrincipalReference principalRef = entry.getPrincipalReference();
                boolean isAllExcept = entry.isAllExceptPrincipal();
                // Reading the nested conditional for the normal case: the OWNER entry matches only
                // when the target is Ownable and owned by the user. ALL always matches. An
                // ordinary entry matches when it names the user or one of the user's direct
                // groups. An all-except entry matches only a non-administrator WTUser who is
                // neither named nor in a named direct group. In directOnly mode only all-except
                // entries that name the user itself match, so they show what that user is excluded
                // from.
                boolean matches
                        = (!directOnly)
                        ? principalRef.equals(WTPrincipalReference.OWNER)
                        ? (target instanceof Ownable)
                        && OwnershipHelper.isOwnedBy((Ownable) target, user)
                        : principalRef.equals(WTPrincipalReference.ALL)
                        || ((!isAllExcept)
                        ? principalRef.equals(userPrincipalRef)
                        || groups.contains(principalRef)
                        : userIsNonAdmin
                        && !principalRef.equals(userPrincipalRef)
                        && !groups.contains(principalRef))
                        : isAllExcept
                        && (principalRef.equals(userPrincipalRef) /* special case */);
                if (matches) {
                    long permissionMask = entry.getPermissionMask();
                    // Only a positive mask is cut down to the permissions that apply to the
                    // target. A zero mask, or one with the sign bit set, is kept as read.
                    if (permissionMask > 0) {
                        permissionMask &= getApplicablePermissionsMask(target);
                    }
                    // Direct and all-except entries go into separate maps, so a grant to a
                    // principal and an all-except entry for that same principal stay as two
                    // AccessDetails. Further entries of the same kind for a principal are merged
                    // into its one AccessDetails by permission type.
                    HashMap detailsMap = (isAllExcept) ? allExceptDetailsMap : directDetailsMap;
                    AccessDetails details = (AccessDetails) detailsMap.get(principalRef);
                    if (details == null) {
                        detailsMap.put(principalRef,
                                new AccessDetails(principalRef,
                                        isAllExcept,
                                        entry.getAccessPermissionType(),
                                        permissionMask));
                    } else {
                        details.setPermissionSet(entry.getAccessPermissionType(),
                                permissionMask);
                    }
                }
            }
            // Direct details come before all-except details in the result. The order within each
            // group follows HashMap iteration, so it is not the order of the policy entries.
            accessDetailsVec.addAll(directDetailsMap.values());
            accessDetailsVec.addAll(allExceptDetailsMap.values());
        }
        //
        //  Check if AdHoc acl entries are supported for the target, check for
        //  adHoc ACL entries, and add to result set.
        //
        if ((!directOnly) && (target instanceof AdHocControlled)) {
            AdHocControlled adHocControlledTarget = (AdHocControlled) target;
            if (AccessControlHelper.hasPermissions(adHocControlledTarget)) {
                Enumeration entries = getEntries(adHocControlledTarget);
                while (entries.hasMoreElements()) {
                    WTAclEntry entry = (WTAclEntry) entries.nextElement();
                    WTPrincipalReference principalRef = entry.getPrincipalReference();
                    if (principalRef.equals(userPrincipalRef)
                            || groups.contains(principalRef)) {
                        long permissionMask = entry.getPermissionMask();
                        if (permissionMask > 0) {
                            permissionMask &= getApplicablePermissionsMask(target);
                        }
                        accessDetailsVec.add(new AccessDetails(principalRef,
                                entry.getOwnerKey(),
                                entry.getOwnerId(),
                                permissionMask));
                    }
                }
            }
        }  // adHoc check
        return accessDetailsVec;

    }


    /**
     * Get a text representation of the access information for a user and an object.
     *
     * @param user   the principal for which to get access info.
     * @param target the object for which to get access info.
     * @return the results of the user or group access query.
     * @throws WTException
     */
    public ArrayList<String> logAccessDetails(WTPrincipal user, AccessControlled target)
            throws WTException {
        if (user == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        // Returns readable lines: granted permissions first, then policy ACL lines, then ad hoc
        // rule lines.
        ArrayList<String> log = new ArrayList<String>();
        log.add("Access Information:");
        final AccessPermissionSet permissions = getPermissions(user, target);
        log.add("Permissions Granted: " + permissions.getDisplay());
        final Collection<AccessDetails> ads = getAccessDetails(user, false, target);
        final ArrayList<String> adHocDetails = new ArrayList<String>();
        final ArrayList<String> accessDetails = new ArrayList<String>();
        // The log text is built with Locale.US no matter what the session locale is, so the output
        // reads the same for every user.
        final String allExcept = new WTMessage("wt.access.accessResource",
                "36", (Object[]) null).getLocalizedMessage(Locale.US);
        final String incl = new WTMessage("wt.access.accessResource",
                "35", (Object[]) null).getLocalizedMessage(Locale.US);
        for (AccessDetails accessDetails1 : ads) {
            WTPrincipalReference ref = accessDetails1.getPrincipalReference();
            StringBuilder text = new StringBuilder();
            if (accessDetails1.isAllExceptPrincipal()) {
                text.append(allExcept);
            } else
                text.append(incl);
            text.append(": ");
            String name = AccessControlHelper.getPrincipalDisplayName(ref, true, Locale.US);
            text.append(name);
            text.append(" (");
            text.append(ref);
            text.append(")");
            String princName = text.toString();
            StringBuilder grantText = null;
            StringBuilder denyText = null;
            StringBuilder absoluteDenyText = null;
            AccessPermissionSet grantSet = accessDetails1.getGrantPermissionSet();
            if (!grantSet.isEmpty()) {
                // Each line is prefixed by its kind: "+" for grant, "-" for deny, "!" for absolute
                // deny.
                grantText = new StringBuilder("+");
                grantText.append(" ");
                grantText.append(princName);
                grantText.append(": ");
                grantText.append(grantSet.getDisplay());
            }
            AccessPermissionSet denySet = accessDetails1.getDenyPermissionSet();
            if (!denySet.isEmpty()) {
                denyText = new StringBuilder("-");
                denyText.append(" ");
                denyText.append(princName);
                denyText.append(": ");
                denyText.append(denySet.getDisplay());
            }
            AccessPermissionSet absoluteDenySet = accessDetails1.getAbsoluteDenyPermissionSet();
            if (!absoluteDenySet.isEmpty()) {
                absoluteDenyText = new StringBuilder("!");
                absoluteDenyText.append(" ");
                absoluteDenyText.append(princName);
                absoluteDenyText.append(": ");
                absoluteDenyText.append(absoluteDenySet.getDisplay());
            }
            // For ad hoc rules only granted permissions are listed. Any deny sets on an ad hoc
            // AccessDetails are not shown.
            if (accessDetails1.isAdHocRule()) {
                StringBuilder adHocText = new StringBuilder();
                adHocText.append(accessDetails1.getOwnerKey().getDisplay());
                long ownerId = accessDetails1.getOwnerId();
                // An owner id of 0 means there is no owner id, so only the owner key is printed.
                if (ownerId != 0) {
                    adHocText.append(" (");
                    adHocText.append(ownerId);
                    adHocText.append(")");
                }
                adHocText.append(" ");
                if (grantText != null) {
                    adHocDetails.add(adHocText.toString() + grantText.toString());
                }
            } else {
                if (grantText != null) {
                    accessDetails.add(grantText.toString());
                }
                if (denyText != null) {
                    accessDetails.add(denyText.toString());
                }
                if (absoluteDenyText != null) {
                    accessDetails.add(absoluteDenyText.toString());
                }
            }
        }
        // A section header is added only when that section has at least one line.
        if (!accessDetails.isEmpty()) {
            log.add("Policy Access Control Lists:");
            log.addAll(accessDetails);
        }
        if (!adHocDetails.isEmpty()) {
            log.add("Ad Hoc Access Control Rules:");
            log.addAll(adHocDetails);
        }
        return log;
    }

    //
    // AdHocControlled accessor methods
    //

    /**
     * Get the ad hoc ACL entries of an object for a given owner key.
     *
     * @param target   the target AdHocControlled object from which to
     *                 return the ad hoc ACLs.
     * @param ownerKey the owner key for which to query
     * @return reuturn the AdHocACLs
     */
    public WTCollection getAdHocEntries(AdHocControlled target, AdHocAccessKey ownerKey)
            throws WTException {
        // Without an owner id, the ad hoc query uses the plain key text.
        if (ownerKey == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        return getAdHocEntries(target, ownerKey.toString());
    }

    /**
     * Get the ad hoc ACL entries of an object for a given owner key and owner id.
     *
     * @param target   the target AdHocControlled object from which to
     *                 return the ad hoc ACLs.
     * @param ownerKey the owner key for which to query
     * @param ownerId  the owner id ("owned by") for which to query
     * @return reuturn the AdHocACLs
     */
    public WTCollection getAdHocEntries(AdHocControlled target, AdHocAccessKey ownerKey, long ownerId)
            throws WTException {
        if (ownerKey == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        // An owner id of 0 is rejected because the composite key needs a real id. The string
        // passed on is the key text, a dot, and the id. For example, key text "K" with id 42
        // becomes "K.42".
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    "23", errArgs);
        }
        StringBuilder ownerSsBuilder = new StringBuilder();
        ownerSsBuilder.append(ownerKey.toString());
        ownerSsBuilder.append(".");
        ownerSsBuilder.append(Long.toString(ownerId));
        return getAdHocEntries(target, ownerSsBuilder.toString());
    }


    //
    // Methods and classes used to provide access table data
    //

    /**
     * Get the access table rows for the given principal references and ad hoc
     * access key, fit to be displayed by the ad hoc access table.
     *
     * @param target the target object.
     * @param refs   a collection of WTPrincipalRefences to be displayed in the access table.
     * @return a table of refs and names and permission details for an access table.
     */
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(final WTPrincipal currentUser,
                                                                                         final AccessControlled target,
                                                                                         final WTCollection refs,
                                                                                         final AdHocAccessKey key) throws WTException {
        // All four arguments are required, and the principal references may not be null. An empty
        // collection still passes this check.
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (refs == null) {
            Object[] errArgs = {"principal_refs"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        final String adHocServerString = key.toString();
        // Only WNC_SHARING row data is marked cacheable. No group collection is passed, and the
        // final flag is always false from this entry point.
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        final WTCollection groups = null;
        return getAccessTableRowData(currentUser, target, refs, groups, adHocServerString, cacheable, false);
    }

    /**
     * Get the access table rows for the given principal references, ad hoc
     * access key and owner id, fit to be displayed by the ad hoc access table.
     *
     * @param target  the target object.
     * @param refs    a collection of WTPrincipalRefences to be displayed in the access table.
     * @param ownerId the owner id for which to query
     * @return a table of refs and names and permission details for an access table.
     */
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(final WTPrincipal currentUser,
                                                                                         final AccessControlled target,
                                                                                         final WTCollection refs,
                                                                                         final AdHocAccessKey key,
                                                                                         final long ownerId) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (refs == null) {
            Object[] errArgs = {"principal_refs"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    "23", errArgs);
        }
        // Same composite "key.ownerId" string as in getAdHocEntries, so rows match the entries
        // stored under that owner id.
        final String adHocServerString = key.toString() + "." + Long.toString(ownerId);
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        final WTCollection groups = null;
        return getAccessTableRowData(currentUser, target, refs, groups, adHocServerString, cacheable, false);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(final WTPrincipal currentUser,
                                                                                                 final AccessControlled target,
                                                                                                 final AdHocAccessKey key) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        final String adHocServerString = key.toString();
        // Only WNC_SHARING results are marked cacheable.
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        return getAccessTableRowDataForRules(currentUser, target, adHocServerString, cacheable);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(final WTPrincipal currentUser,
                                                                                                 final AccessControlled target,
                                                                                                 final AdHocAccessKey key,
                                                                                                 final long ownerId) throws WTException {
        if (currentUser == null) {
            Object[] errArgs = {"principal"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (target == null) {
            Object[] errArgs = {"object"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (key == null) {
            Object[] errArgs = {"owner_key"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", errArgs);
        }
        if (ownerId == 0) {
            Object[] errArgs = {"owner_id"};
            throw new WTInvalidParameterException(null, "wt.access.accessResource",
                    "23", errArgs);
        }
        // The ownerId form of the rules query uses the same "key.ownerId" string, and it rejects
        // an owner id of 0 in the same way.
        final String adHocServerString = key.toString() + "." + Long.toString(ownerId);
        final boolean cacheable = key.equals(AdHocAccessKey.WNC_SHARING);
        return getAccessTableRowDataForRules(currentUser, target, adHocServerString, cacheable);
    }

}
