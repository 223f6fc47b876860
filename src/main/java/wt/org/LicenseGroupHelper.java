package wt.org;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlRule;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * A helper class that assists in obtaining, manipulating and gathering data pertaining to software administration
 * license groups.
 */

public class LicenseGroupHelper {
    private static final String RESOURCE = "wt.org.licenseGroupResource";
    private static final Logger logger;

    private static final ExchangeContainer exchangeContainer;

    private static final String defaultAdapterBaseDn;
    private static final String defaultAdapter;
    private static final String groupIdAttr;
    private static WTGroup ROOT_GROUP = null;

    private static StringBuilder LOG = null;

    // set of oids of all license groups
    protected static Set<ObjectIdentifier> LICENSE_GROUP_OIDS;

    static {
        try {
            logger = LogR.getLogger(LicenseGroupHelper.class.getName());
            exchangeContainer = WTContainerHelper.service.getExchangeContainer();
            defaultAdapter = DirContext.getDefaultJNDIAdapter();
            defaultAdapterBaseDn = DirContext.getJNDIAdapterSearchBase(defaultAdapter);
            groupIdAttr = DirContext.getMapping(defaultAdapter, "group.uniqueIdAttribute", DirContext
                                                                                               .getMapping(defaultAdapter, "group.cn"));
            setupLicenseGroupCache();
        }
        catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * set-up or refresh set of license group object identifiers to be used for in memory comparing
     * @throws WTException
     */
    protected static void setupLicenseGroupCache() throws WTException {
        // Cleared first so a failure part-way leaves the cache null and forces a rebuild on next
        // use instead of serving a partial set.
        LICENSE_GROUP_OIDS = null;
        HashSet<ObjectIdentifier> set = new HashSet<ObjectIdentifier>();
        for (LicenseGroups target : LicenseGroups.values()) {
            WTGroup group = findGroup(target, true /* internalOnly */);
            if (group == null) {    // not found
                // Access enforcement is turned off only for the on-the-fly install and restored in
                // finally, so the caller's session state survives an exception from the install.
                boolean original = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    logger.debug("The license group <" + target.intName + "> was not found.  Creating it on-the-fly.");
                    group = installLicenseGroup(target);  // try to add them if find missing ones
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(original);
                }
            }
            // A group that still cannot be found or created is skipped, so the cache may hold
            // fewer entries than there are license groups.
            if (group == null) {
                continue;
            }
            set.add(group.getPersistInfo().getObjectIdentifier());
            if (target.createExternal) {
                // allowDisabled is true so disabled or disconnected external groups still enter
                // the cache and are recognised as license groups; a missing one is simply left
                // out.
                WTGroup group_ext = findGroup(target, false, true /* allowDisabled */);
                if (group_ext != null) {
                    set.add(group_ext.getPersistInfo().getObjectIdentifier());
                }
            }
        }
        // An empty set leaves the cache null, which makes isLicenseGroup rebuild it on each call
        // until at least one group resolves.
        if (set != null && set.size() > 0) {
            LICENSE_GROUP_OIDS = set;
        }
    }

    /**
     * Iterates over all license groups and ensures they exist in the ldap
     * 
     * @throws WTException
     */
    public static void installDefaultLicenseGroups() throws WTException {
        // The cache is dropped before installing because installs may delete and recreate external
        // groups, changing their object identifiers.
        LICENSE_GROUP_OIDS = null;
        LicenseGroups[] licenseGroups = LicenseGroups.values();
        for (LicenseGroups group : licenseGroups) {
            installLicenseGroup(group);
        }
        setupLicenseGroupCache();
    }

    /**
     * validate license groups and their permissions in the ldap and return the validation log
     * @throws WTException 
     */
    public static String validateLicenseGroups() throws WTException {
        // LOG is a shared static buffer replaced on every call, so concurrent validations
        // interleave or lose messages.
        LOG = new StringBuilder();
        WTGroup wtGroup = null;
        String objectType = WTObject.class.getName();
        AdminDomainRef domainRef = AdministrativeDomainHelper.getRootDomainReference();
        State lcState = null;
        boolean allExcept = false;
        for (LicenseGroups target : LicenseGroups.values()) {
            WTGroup group = findGroup(target, true /* internalOnly */);
            if (group == null) {
                validationLog("ERROR: The license group " + target.intName + " could not be found.");
            }
            if (target.intName.equals(LicenseGroups.ROOT.intName)) {
                wtGroup = group;
            }
            else {
                // Relies on ROOT being the first value of LicenseGroups so wtGroup is set before
                // any other group is checked; a missing group is logged but its later use here is
                // not guarded.
                if (!wtGroup.isMember(group)) {
                    validationLog("ERROR: The license group " + group.getName() + " (" + group.getPersistInfo().getObjectIdentifier()
                            + ") was not a member of the ROOT license group.");
                }
                if (target.createExternal) {
                    WTGroup extGroup = findGroup(target, false /* internalOnly */);
                    if (extGroup == null) {
                        validationLog("ERROR: The external license group " + target.name + " could not be found.");
                    }
                    else {
                        if (OrganizationServicesHelper.manager.listofInvalidPrincipals(WTGroup.class, extGroup.getName()).size() > 0) {
                            validationLog("ERROR: The external license group " + extGroup.getName() + " ("
                                    + extGroup.getPersistInfo().getObjectIdentifier() + ") is disconnected.");
                        }
                        if (extGroup.isDisabled()) {
                            validationLog("ERROR: The external license group " + extGroup.getName() + " ("
                                    + extGroup.getPersistInfo().getObjectIdentifier() + ") is disabled.");
                        }
                        if (extGroup.isRepairNeeded()) {
                            validationLog("ERROR: The external license group " + extGroup.getName() + " ("
                                    + extGroup.getPersistInfo().getObjectIdentifier() + ") needs to be repaired.");
                        }
                        if (!group.isMember(extGroup)) {
                            validationLog("ERROR: The external license group " + extGroup.getName() + " ("
                                    + extGroup.getPersistInfo().getObjectIdentifier() + ") was not a member of the associated internal license group "
                                    + group.getName() + " (" + group.getPersistInfo().getObjectIdentifier() + ") could not be found.");
                        }

                    }
                }

            }
            // Permissions are checked against the internal group's rule in the root domain for
            // WTObject, with no lifecycle state and allExcept false, matching how rules are looked
            // up elsewhere in this class.
            validateLicenseGroupsPermission(target, group, domainRef, objectType, lcState, allExcept);
        }
        System.out.println(LOG.toString());
        return LOG.toString();

    }

    /**
     * validate assigned permissions for a license group in the ldap
     * @param LicenseGroups, target
     * @param WTGroup, group
     * @param AdminDomainRef, domainRef
     * @param String, objectType
     * @param State, lcState
     * @param boolean, allExcept
     * @throws WTException 
     */
    private static void validateLicenseGroupsPermission(LicenseGroups target, WTGroup group, AdminDomainRef domainRef, String objectType,
            State lcState, boolean allExcept) throws WTException {
        WTPrincipalReference principal = WTPrincipalReference.newWTPrincipalReference(group);
        AccessControlRule existingRule = AccessControlHelper.manager.getAccessControlRule(domainRef, objectType, lcState, principal, allExcept);
        if (existingRule == null) {
            return; // Nothing to do...
        }
        validatePermission(target.getGrantPermissions(), existingRule.getGrantPermissions(),
                "ERROR: For the object type " + objectType + " and state " + lcState + " in the domain " + domainRef.getName()
                        + " the license group " + group.getName() + " (" + group.getPersistInfo().getObjectIdentifier()
                        + ") is missing the grant permission: ");
        validatePermission(target.getDenyPermissions(), existingRule.getDenyPermissions(),
                "ERROR: For the object type " + objectType + " and state " + lcState + " in the domain " + domainRef.getName()
                        + " the license group " + group.getName() + " (" + group.getPersistInfo().getObjectIdentifier()
                        + ") is missing the deny permission: ");
        validatePermission(target.getAbsDenyPermissions(), existingRule.getAbsoluteDenyPermissions(),
                "ERROR: For the object type " + objectType + " and state " + lcState + " in the domain " + domainRef.getName()
                        + " the license group " + group.getName() + " (" + group.getPersistInfo().getObjectIdentifier()
                        + ") is missing the absolute deny permission: ");

    }

    /**
     * validate assigned permissions for a license group in the ldap
     * @param AccessPermission[], permissions
     * @param AccessPermissionSet, existingSet
     * @param String,  message
     */

    private static void validatePermission(AccessPermission[] permissions, AccessPermissionSet existingSet, String message) {
        if (permissions == null || permissions.length == 0) {
            return; // nothing to do
        }
        // A rule with no permission entries in this category is not reported, so missing
        // permissions go unlogged in that case.
        if (existingSet == null || existingSet.size() == 0) {
            return; // Something is wrong since we got a rule but no rule permissions
        }
        for (AccessPermission accessPermission : permissions) {
            if (!existingSet.contains(accessPermission)) { // Existing rule does not include this permission
                validationLog(message + accessPermission);
            }

        }

    }

    /**
     * log for validate assigned permissions for a license group in the ldap
     * @param String,  message
     */
    private static void validationLog(String message) {

        LOG.append(message + "\r\n");
    }

    /**
     * Installs a license group and assigns permissions to its external group if necessary.
     * 
     * @param target
     * @throws WTException
     */
    protected static WTGroup installLicenseGroup(LicenseGroups target) throws WTException {
        logger.debug("Installing license group <" + target.intName + "> external: " + target.createExternal);
        WTGroup grp = findGroup(target, true /* internal */);
        if (grp == null) {
            grp = createInternalGroup(target.intName, target.desc);
        }

        // Remembering ROOT lets later installs add their groups to it without another query; when
        // ROOT was not installed in this run it is looked up on first need.
        if (target.intName.equals(LicenseGroups.ROOT.intName)) {
            ROOT_GROUP = grp;
        }
        else {
            if (ROOT_GROUP == null) {
                ROOT_GROUP = findGroup(LicenseGroups.ROOT, true);
            }
            // addMember is called on every install, including when the group already belongs to
            // ROOT.
            ROOT_GROUP.addMember(grp);
        }

        if (target.createExternal) {

            // if external group is disabled or needs repair
            WTGroup grp_ext = findGroup(target, false /* external group */, true /* allowDisabled*/);
            Enumeration<?> lstGrpMembers = null;
            // A disabled or repair-needed external group is rebuilt: its members are saved, the
            // group deleted, a new one created and the members re-added.
            if (grp_ext != null && (grp_ext.isRepairNeeded() || grp_ext.isDisabled())) {
                StandardOrganizationServicesManager mgr = StandardOrganizationServicesManager.newStandardOrganizationServicesManager();
                // save group members
                lstGrpMembers = mgr.getMembersFromMembershipLink(grp_ext);
                deleteLicenseGroup(grp_ext); // delete current group
                grp_ext = null; // create a new group and add the members
            }

            // try to remove LDAP node
            if (grp_ext == null) {
                // Runs whenever no usable external group exists, to clear a leftover directory
                // entry with the same name that would block creating the new group.
                tryToRemoveLdapNode(target);
            }

            if (grp_ext == null) {
                grp_ext = createGroup(target.name, target.desc);
                // add the saved members
                if (lstGrpMembers != null) {
                    while (lstGrpMembers.hasMoreElements()) {
                        grp_ext.addMember((WTPrincipal) lstGrpMembers.nextElement());
                    }
                }
                // The new external group becomes the sole member of the internal group, which is
                // how findCorrespondingExternalGroup later locates it.
                grp.addMember(grp_ext);
            }

            // validate the group
            validateGroup(grp_ext);

            // create policy rules
            createPolicyRulesForLicenseGroups(target, grp_ext);
        }

        // validate the group
        validateGroup(grp);

        return grp;
    }

    private static void deleteLicenseGroup(WTGroup grp_ext) throws WTException {
        // remove from OIDs cache
        if (LICENSE_GROUP_OIDS == null) {
            LICENSE_GROUP_OIDS = new HashSet<ObjectIdentifier>();
        }
        else {
            LICENSE_GROUP_OIDS.remove(grp_ext.getPersistInfo().getObjectIdentifier());
        }

        OrganizationServicesHelper.manager.delete(grp_ext);

        // Deleting changes which groups exist, so the whole cache is rebuilt rather than only
        // patched by the removal above.
        setupLicenseGroupCache(); // re-set objectIdentifiers
    }

    /**
     * try to remove LDAP node by deleting the matching group according to the provided group name and directory adapters
     * 
     * @param target
     * @throws WTException
     */
    private static void tryToRemoveLdapNode(LicenseGroups target) throws WTException {
        PrincipalSpec spec = new PrincipalSpec();

        try {
            spec.setContainerReference(WTContainerHelper.getExchangeRef());
            spec.setIncludeOrganizations(false);
            spec.setRestrictedDirectorySearchScope(false);
        }
        catch (WTPropertyVetoException e) {
            // A veto here is only printed; the search proceeds with whatever properties were set
            // before it.
            e.printStackTrace();
        }

        DirectoryContextProvider[] dps = WTContainerHelper.service.getPublicContextProviders(spec);
        for (final DirectoryContextProvider element : dps) {
            element.setInternalGroupsSearchCriteria(spec);
        }

        // now search for external group that matches 'name' part of the spec
        String name_crt = "(name='" + target.name + "')";
        logger.debug("Searching for group with criteria: " + name_crt);

        Enumeration<?> result = OrganizationServicesHelper.manager.queryPrincipals(WTGroup.class, name_crt, dps);

        WTCollection principals = new WTHashSet();
        while (result.hasMoreElements()) {
            principals.add(result.nextElement());
        }

        WTGroup nodeToRemove = null;
        if (principals != null && principals.size() > 0) {
            // More than one directory group with this name is ambiguous and aborts the install
            // rather than deleting an arbitrary one.
            if (principals.size() > 1) {
                // more than one group - this is not right - log the exception
                throw new WTException(null, RESOURCE, "MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", new String[] { target.name });
            }
            Iterator<?> iter = principals.persistableCollection().iterator();
            nodeToRemove = (WTGroup) iter.next();
        }
        logger.debug("Number of results found matching group name from principal spec <" + target.name + "> is <"
                + ((principals != null) ? principals.size() : 0) + ">");

        if (nodeToRemove != null) {
            // delete the node and remove from OIDs cache
            deleteLicenseGroup(nodeToRemove);
            logger.debug("Deleting ldap node");
        }
    }

    /**
     * Returns the number of immediate members of the license group's external group.
     * 
     * @param target
     * @return
     * @throws WTException
     */
    public static int getLicenseGroupMembersCount(LicenseGroups target) throws WTException {
        // Counts immediate members only; a missing external group counts as 0.
        return getGroupUserMembershipCount(getLicenseGroupMembers(target));
    }

    /**
     * Obtains the total number of external license group users and returns the result in a map.
     * 
     * @return
     * @throws WTException
     */
    public static Map<LicenseGroups, Integer> getAllLicenseGroupMemberCounts() throws WTException {
        // Iterate over all license groups with external users and obtain the current users per license group
        LicenseGroups[] licenseGroups = LicenseGroups.values();
        Map<LicenseGroups, Integer> resultMap = new HashMap<LicenseGroups, Integer>(licenseGroups.length);
        for (LicenseGroups target : licenseGroups) {
            // Only groups with an external part appear in the map, so absent keys mean no external
            // group is defined, not zero members.
            if (target.createExternal) {
                resultMap.put(target, getLicenseGroupMembersCount(target));
            }
        }
        return resultMap;
    }

    /**
     * Returns the immediate members of the license group's external group, or null if the group is not found
     * 
     * @param target
     * @return
     * @throws WTException
     */
    public static Enumeration<?> getLicenseGroupMembers(LicenseGroups target) throws WTException {
        WTGroup group = findGroup(target, false);

        Enumeration<?> grpMembers = null;
        if (group != null) {
            StandardOrganizationServicesManager mgr = StandardOrganizationServicesManager.newStandardOrganizationServicesManager();

            grpMembers = mgr.getMembersFromMembershipLink(group);
        }
        return grpMembers;
    }

    /**
     * Helper method that counts the members in the enumeration passed in
     * 
     * @param memberList
     * @return
     * @throws WTException
     */
    private static int getGroupUserMembershipCount(Enumeration<?> memberList) throws WTException {
        if (memberList == null) {
            return 0;
        }
        int returnInt = 0;
        while (memberList.hasMoreElements()) {
            returnInt++;
            memberList.nextElement();
        }
        return returnInt;
    }

    /**
     * Creates policy rules for a group
     * 
     * @param target
     * @param grp_ext
     * @throws WTException
     */
    private static void createPolicyRulesForLicenseGroups(LicenseGroups target, WTGroup grp_ext) throws WTException {
        String objectType = WTObject.class.getName();
        AdminDomainRef domainRef = AdministrativeDomainHelper.getRootDomainReference();
        createPolicyRules(target.getGrantPermissions(), target.getDenyPermissions(), target.getAbsDenyPermissions(), grp_ext, objectType,
                domainRef, null, false);
    }

    /**
     * Helper method that creates (or updates if it already exists) a policy rule according to the parameters passed in
     * 
     * @param gp
     * @param dp
     * @param adp
     * @param grp
     * @param objectType
     * @param domainRef
     * @param lcState
     * @param allExcept
     * @throws WTException
     */
    private static void createPolicyRules(AccessPermission[] gp, AccessPermission[] dp, AccessPermission[] adp, WTGroup grp,
            String objectType, AdminDomainRef domainRef, State lcState, boolean allExcept) throws WTException {
        // Nothing is created when all three permission lists are null or empty.
        if ((gp == null || gp.length == 0) && (dp == null || dp.length == 0) && (adp == null || adp.length == 0)) {
            return; // Nothing to do
        }
        // Make into access permission sets for crank into create or update method
        AccessPermissionSet gpSet = new AccessPermissionSet();
        for (int inc = 0; (gp != null) && (inc < gp.length); inc++) {
            gpSet.add(gp[inc]);
        }
        AccessPermissionSet dpSet = new AccessPermissionSet();
        for (int inc = 0; (dp != null) && (inc < dp.length); inc++) {
            dpSet.add(dp[inc]);

        }
        AccessPermissionSet adpSet = new AccessPermissionSet();
        for (int inc = 0; (adp != null) && (inc < adp.length); inc++) {
            adpSet.add(adp[inc]);
        }
        // See if the rule is already in existence
        WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(grp);
        // The lookup always uses allExcept false, while create and update receive the caller's
        // value; the two agree only when allExcept is false.
        AccessControlRule existingRule = AccessControlHelper.manager.getAccessControlRule(domainRef, objectType, lcState, principalRef, false);
        logger.debug("Policy Rule Required = DomainRef <" + domainRef.toString() + ">" + ", ObjectType <" + objectType + ">" + ", LC State <"
                + lcState + ">" + ", Principal <" + grp + ">" + ", All-Except-Principal Flag <" + allExcept + ">" + ", GrantPermissions <"
                + gpSet.toString() + ">" + ", DenyPermissions <" + dpSet.toString() + ">" + ", AbsDenyPermissions <" + adpSet.toString());
        // Update replaces the rule's permissions with the sets built here, so permissions granted
        // by hand on the same rule can be overwritten.
        if (existingRule == null) {
            AccessControlHelper.manager.createAccessControlRule(domainRef, objectType, lcState, principalRef, allExcept, gpSet, dpSet,
                    adpSet);
            logger.debug("A Policy Rule of this form does not exist. A new one has been created.");
        }
        else {
            AccessControlHelper.manager.updateAccessControlRule(domainRef, objectType, lcState, principalRef, allExcept, gpSet, dpSet,
                    adpSet);
            logger.debug("A Policy Rule of this form exists. The existing one has been updated.");
        }
    }

    /**
     * Creates a WTGroup object for an internal (non-LDAP) group
     * 
     * @param name
     * @param desc
     * @return
     * @throws WTException
     */
    protected static WTGroup createInternalGroup(String name, String desc) throws WTException {
        WTGroup grp = WTGroup.newWTGroup(name);
        try {
            grp.setDescription(desc);
        }
        catch (WTPropertyVetoException py) {
            throw new WTException(py);
        }

        DirectoryHelperSvr.createInternalGroup(grp, exchangeContainer);
        logger.debug("Successfully created internal group <" + name + ">");
        return grp;
    }

    /**
     * Creates a WTGroup object for an LDAP group
     * 
     * @param name
     * @param desc
     * @return
     * @throws WTException
     */
    protected static WTGroup createGroup(String name, String desc) throws WTException {
        // Builds the distinguished name as attribute=escapedName,baseDn; for example, with
        // attribute cn, name "A,B" and base "ou=g" the escaped comma keeps it one value:
        // cn=A\,B,ou=g.
        String dn = groupIdAttr + '=' + FederationUtilities.escapeDn(name) + ',' + defaultAdapterBaseDn;

        WTGroup grp = WTGroup.newWTGroup(name, dn, defaultAdapter);
        try {
            grp.setDescription(desc);
            grp.setContainerReference(WTContainerRef.newWTContainerRef(exchangeContainer));
            grp.setDomainRef(exchangeContainer.getSystemDomainReference());
        }
        catch (WTPropertyVetoException py) {
            throw new WTException(py);
        }
        // The stored principal returned by createPrincipal replaces the local instance so callers
        // get the persisted object.
        grp = (WTGroup) OrganizationServicesHelper.manager.createPrincipal(grp);
        logger.debug("Successfully created group <" + name + "> with dn <" + dn + "> in adapter <" + defaultAdapter + ">");
        return grp;
    }

    /**
     * Finds a group
     * 
     * @param target
     * @return
     * @throws WTException
     */
    protected static WTGroup findGroup(LicenseGroups target, boolean internalOnly) throws WTException {
        return findGroup(target, internalOnly, false /* allowDisabled */);
    }

    protected static WTGroup findGroup(LicenseGroups target, boolean internalOnly, boolean allowDisabled) throws WTException {
        return findGroup(target, internalOnly, allowDisabled, true /* allowMissing */);
    }

    /**
     * Finds a group
     * 
     * @param target
     * @param internalOnly
     * @param allowDisabled
     * @param allowMissing
     * @return
     * @throws WTException
     */
    protected static WTGroup findGroup(LicenseGroups target, boolean internalOnly, boolean allowDisabled, boolean allowMissing)
            throws WTException {
        String objectName = null;
        WTGroup grpresult = null;
        QuerySpec queryspec = null;

        WTGroup result = null;
        queryspec = new QuerySpec();
        int i = queryspec.appendClassList(WTGroup.class, true);

        queryspec.appendWhere(new SearchCondition(WTGroup.class, "name", "=", target.intName), new int[] { i });
        queryspec.appendAnd();
        queryspec.appendWhere(new SearchCondition(WTGroup.class, "disabled", "FALSE"), new int[] { i });
        queryspec.appendAnd();
        // The "internal" condition is tied to class index 0 while the others use i; with a single
        // class in the list both refer to WTGroup, so adding another class before it would
        // retarget this condition.
        queryspec.appendWhere(new SearchCondition(WTGroup.class, "internal", "TRUE"), new int[] { 0 });

        logger.debug("QuerySpec for group <" + target.intName + "> is <" + queryspec.toString() + ">");
        WTCollection persistables = new WTHashSet();
        PersistenceHelper.manager.find(queryspec, (ResultProcessor) persistables);
        logger.debug("Number of results found matching group name <" + target.intName + "> is <"
                + ((persistables != null) ? persistables.size() : 0) + ">");

        // Make sure only one object in the collection
        if (persistables != null && persistables.size() > 0) {
            if (persistables.size() > 1) {
                // Duplicate ROOT groups are tolerated and the first one the set's iterator yields
                // is used; any other license group with more than one match is an error.
                if (!LicenseGroups.ROOT.equals(target)) {
                    throw new WTException(null, RESOURCE, "MULTIPLE_GROUPS_WITH_NAME_EXCEPTION", new String[] { target.intName });
                }
            }
            Iterator<?> iter = persistables.persistableCollection().iterator();
            grpresult = (WTGroup) iter.next();
            logger.debug("Found internal license group named <" + ((grpresult != null) ? grpresult.getName() : "null") + ">");
        }

        // Ensure that a group was found else throw an exception
        if (grpresult == null) {
            // With allowMissing false a missing group throws; otherwise a warning with a stack
            // trace is logged and null returned, which the install path relies on for first-time
            // setup.
            if (!allowMissing) { // missing of group not allowed
                WTMessage[] msgarr = WTMessage.getMessages(RESOURCE, "MISSING_INT_LICENSE_GROUP", new String[] { target.intName });
                throw new WTException(msgarr);
            }
            else {
                logger.warn("Internal license group <" + target.intName + "> not found (ok if group is being initialized first time)",
                        newStackTraceException());
                return null;
            }
        }
        // ROOT never has an external counterpart, so it is returned as the internal group even
        // when internalOnly is false.
        if (internalOnly || grpresult == null || LicenseGroups.ROOT.equals(target)) {
            result = grpresult;
        }
        else {
            // The external group is identified purely as the single immediate member of the
            // internal group; membership layout is therefore part of the data contract.
            WTGroup extGrp = findCorrespondingExternalGroup(grpresult);
            if (extGrp == null) {
                if (!allowMissing) { // missing of group is not allowed
                    WTMessage[] msgarr = WTMessage.getMessages(RESOURCE, "MISSING_EXT_LICENSE_GROUP", new String[] { target.intName });
                    throw new WTException(msgarr);
                }
                else {
                    logger.warn("External license group for internal license group <" + target.intName
                            + "> not found (ok if group is being initialized first time)", newStackTraceException());
                    return null;
                }
            }

            // Make sure external group is not disconnected or disabled
            StandardOrganizationServicesManager.getPrincipalCache().removePrincipal(extGrp);
            WTPrincipalReference ref = WTPrincipalReference.newWTPrincipalReference(extGrp);
            extGrp = (WTGroup) OrganizationServicesHelper.manager.inflate(ref);
            logger.debug("Found external license group named <" + extGrp.getName() + "> with <Repair-Needed=" + extGrp.isRepairNeeded()
                    + "> and <Disabled=" + extGrp.isDisabled() + ">");
            // With allowDisabled the unusable group is still returned after logging an error, so
            // callers must check its flags themselves.
            if (extGrp.isDisabled() || extGrp.isRepairNeeded()) {
                if (!allowDisabled) {
                    WTMessage[] msgarr = WTMessage.getMessages(RESOURCE, "EXTERNAL_LICENSE_GROUP_DISABLED_OR_DISCONNECTED",
                            new String[] { target.name });
                    throw new WTException(msgarr);
                }
                else {
                    logger.error("Disconnected or disabled license group <" + target.name + ">", newStackTraceException());
                }
            }
            result = extGrp;
        }

        // Cache principal since new instance also
        StandardOrganizationServicesManager.getPrincipalCache().putPrincipal(result);
        return result;
    }

    /**
     * Validates a group
     * 
     * @param wtgroup
     * @return
     * @throws WTException
     */
    protected static boolean validateGroup(WTGroup wtgroup) throws WTException {
        String objectName = wtgroup.getName();

        // Passing true asks for parent groups beyond the immediate ones as well, so ROOT is
        // accepted even as an indirect parent.
        Enumeration<?> grpParents = wtgroup.parentGroups(true);

        /**
         * Determine if parent groups exist
         */
        boolean hasRootAsParent = false;
        // Every License Group must have the root license group as its parent
        if (!objectName.equals(LicenseGroups.ROOT.intName)) { // not the top most group, should have a parent
            while (grpParents.hasMoreElements()) {
                WTPrincipalReference grpRef = (WTPrincipalReference) grpParents.nextElement();
                WTGroup parentGrp = (WTGroup) grpRef.getPrincipal();
                String parentName = parentGrp.getName();
                logger.debug("Group <" + objectName + "> has a parent group <" + parentName + ">");
                if (parentName.equals(LicenseGroups.ROOT.intName)) {
                    hasRootAsParent = true; // Found the desired parent group
                    logger.debug("Found required parent group <" + LicenseGroups.ROOT.intName + "> for group <" + objectName
                            + "> and so this must be a valid license group");
                    break;
                }
            }
            if (hasRootAsParent == false) {
                throw new WTException(null, RESOURCE, "NO_ROOT_GROUP_AS_PARENT_EXCEPTION", new String[] { objectName,
                        wtgroup.getPersistInfo().getObjectIdentifier().toString(), LicenseGroups.ROOT.intName });
            }
            return true;
        }
        else { // The top most group, should not have a parent
            if (grpParents.hasMoreElements()) {
                throw new WTException(null, RESOURCE, "ROOT_GROUP_CANNOT_HAVE_PARENT_EXCEPTION", new String[] { objectName,
                        wtgroup.getPersistInfo().getObjectIdentifier().toString() });
            }
            else {
                return true; // valid - has no parents
            }
        }

    }

    /**
     * Determines whether or not the user (or supergroup) is in the desired group
     * 
     * @param target
     * @param principal
     * @return
     * @throws WTException
     */
    public static boolean isMember(LicenseGroups target, WTPrincipal principal) throws WTException {
        // Checks membership in the external group, so a principal added only to the internal group
        // is not counted; a missing group yields false.
        WTGroup wg = findGroup(target, false);
        if (wg == null) {
            return false;
        }
        return OrganizationServicesHelper.manager.isMember(wg, principal);
    }

    /**
     * is the specific group one of the (sub)license groups
     * @param WTGroup, group
     * @return boolean
     * @throws WTException
     */
    public static boolean isLicenseGroup(WTGroup group) throws WTException {
        // check OIDs cache to see if group is a (sub)license group
        if (LICENSE_GROUP_OIDS == null) {
            // Lazily rebuilds when null; if no group resolves the cache stays null and the
            // contains call below fails.
            setupLicenseGroupCache();
        }
        boolean isLicenseGrp = false;

        // Both internal and external license group identifiers are in the cache, so either kind is
        // reported as a license group; null input gives false.
        if (group != null && LICENSE_GROUP_OIDS.contains(group.getPersistInfo().getObjectIdentifier())) {
            isLicenseGrp = true;
        }
        return isLicenseGrp;
    }

    /**
     * Find the related external group
     * @param group
     * @return WTGroup
     * @throws WTException
     */
    private static WTGroup findCorrespondingExternalGroup(WTGroup group) throws WTException {
        WTGroup grp_ext = null;
        logger.debug("Locating immediate members of <" + ((group != null) ? group.getName() : "null") + ">");
        StandardOrganizationServicesManager mgr = StandardOrganizationServicesManager.newStandardOrganizationServicesManager();
        Enumeration<?> groupMembers = mgr.getMembersFromMembershipLink(group);
        // Ensure that the internal license group has only one immediate member
        // and that it is a group
        if (groupMembers.hasMoreElements()) {
            Object member = groupMembers.nextElement();
            logger.debug("Processing a member of <" + ((group != null) ? group.getName() : "null") + ">");
            if (!(member instanceof WTGroup)) { // Member is not a group
                                                // throw an exception
                throw new WTException(null, RESOURCE, "GROUP_HAS_UNEXPECTED_MEMBER_EXCEPTION", new String[] { group.getName(),
                        group.getPersistInfo().getObjectIdentifier().toString() });
            }
            grp_ext = (WTGroup) member;
            if (groupMembers.hasMoreElements()) {
                // More than one member - throw exception
                throw new WTException(null, RESOURCE, "GROUP_HAS_MORE_THAN_ONE_MEMBER_EXCEPTION", new String[] { group.getName(),
                        group.getPersistInfo().getObjectIdentifier().toString() });
            }
        }
        logger.debug("External license group name is <" + ((grp_ext != null) ? grp_ext.getName() : "null") + ">");
        return grp_ext;
    }

    /**
     * Creates an exception used only to log a stack trace
     * @return Throwable
     */
    private static Throwable newStackTraceException() {
        // Never thrown; it is passed to the logger only so the warning carries the caller's stack.
        return new Exception("Stack trace");
    }

}
