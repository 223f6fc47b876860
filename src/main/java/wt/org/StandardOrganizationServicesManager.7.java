package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import javax.naming.directory.AttributeInUseException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.federation.PrincipalManager.DirContext;
import wt.lifecycle.LifeCycleServerHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable {

	private static WTPrincipalCache principalCache;

	private static final Logger logger;

	/**
	 * Resolves the users with the given email address, optionally creating a
	 * pending user when none is found.
	 */
	private ArrayList resolveUserByEmail(String userEmail, boolean createNew) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("resolveUserByEmail: email is <" + userEmail + ">, and " + "createIfNeeded is <" + createNew + ">");
		}

		// Null or blank input returns null rather than an empty list.
		if (userEmail == null || userEmail.trim().isEmpty()) {
			return null;
		}
		// The address is lowercased before lookup, because stored addresses are lowercase.
		userEmail = userEmail.toLowerCase();// email addr are all in lowercase.
		// Lookups run as administrator in a fresh session context, and the caller's context is
		// restored in finally.
		SessionContext prevContext = SessionContext.newContext();
		try {
			SessionHelper.manager.setAdministrator();
			ArrayList result = new ArrayList();

			Enumeration enumtemp = findLikeUsers("eMail", userEmail,
					OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[]) null));

			// Directory matches take precedence. The database is searched only when the directory
			// has none, and a pending user is created only when both come up empty.
			if (enumtemp.hasMoreElements()) {
				boolean debug = logger.isDebugEnabled();
				while (enumtemp.hasMoreElements()) {
					WTUser usertemp = (WTUser) enumtemp.nextElement();
					// A directory entry that has a repository but is not yet persistent is
					// replaced with the result of _getPersistable.
					if (usertemp.getRepository() != null && !PersistenceHelper.isPersistent(usertemp)) {
						usertemp = (WTUser) _getPersistable(usertemp, true);
					}
					if (debug) {
						logger.debug("resolveUserByEmail found existing user " + (usertemp != null ? usertemp.toString() : "null"));
					}
					result.add(usertemp);
				}
				return result;
			}

			// Not found in the directory, so look in the internal database
			WTUser theDBUser = QueryPrincipalsServerHelper.findPersistedUser(null, userEmail, null, null, null, Boolean.TRUE, Boolean.FALSE);
			if (theDBUser != null) {

				result.add(theDBUser);

				if (logger.isDebugEnabled()) {
					logger.debug("resolveUserByEmail found existing internal user " + (theDBUser != null ? theDBUser.toString() : "null"));
				}
				return result;
			}

			if (createNew) {
				// The user was not found in either the authentication service or
				// our internal database. Create a new pending user.
				WTUser newUser = _createPendingUser(userEmail);
				if (logger.isDebugEnabled()) {
					logger.debug("resolveUserByEmail create new user " + (newUser != null ? newUser.toString() : "null"));
				}
				result.add(newUser);
			}

			// With createNew false and no match, the list is empty rather than null.
			return result;

		} finally {
			SessionContext.setContext(prevContext);
		}
	}

	/**
	 * Creates a replicated user.
	 * 
	 * @param name
	 *            The authentication name of user to create.
	 * @param fullName
	 *            The full name of user to create; required.
	 * @param desc
	 *            Optional last name for the user.
	 * @param email
	 *            Optional email address for the user.
	 * @return The replicated user that was created.
	 */
	@Override
	public WTUser createReplicatedUser(String name, String fullName, String desc, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" " + "Creating Replicated User with email: " + email + " userName: " + name + " fullName: " + fullName);
		}
		// Enforcement is off for the creation and always restored to its previous value in
		// finally.
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTUser result = null;
			result = WTUser.newWTUser(name, true);
			result.setStatus(PrincipalStatus.REPLICATED);
			// The missing full name is rejected after the in-memory user exists but before
			// anything is persisted.
			if (fullName == null || fullName.trim().length() == 0) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", "12", new Object[] { name });
				throw ex;
			}
			// The email is trimmed and lowercased, and a blank value is stored as null.
			if (email != null) {
				email = email.trim().toLowerCase();
				if (email.length() == 0) {
					email = null;
				}
				// setting null is OK
			}
			result.setEMail(email);
			result.setFullName(fullName);
			result.setLast(desc);
			return (WTUser) _createNewPrincipal(result);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * Creates a disabled replicated user.
	 * 
	 * @param name
	 *            The authentication name of user to create.
	 * @param fullName
	 *            The full name of user to create; required.
	 * @param desc
	 *            Optional last name for the user.
	 * @param email
	 *            Optional email address for the user.
	 * @return The replicated user that was created.
	 */
	@Override
	public WTUser createDisabledReplicatedUser(String name, String fullName, String desc, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug(" " + "Creating Disabled Replicated User with email: " + email + " userName: " + name + " fullName: " + fullName + " lastName: " + desc);
		}
		// Full name is checked before the transaction starts, so a bad request writes nothing.
		if (fullName == null || fullName.trim().length() == 0) {
			OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", "12", new Object[] { name });
			throw ex;
		}
		WTUser result = null;
		Transaction trans = new Transaction(); // to ensure atomic save and update
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			trans.start();
			// create uniquely-named user
			result = WTUser.newWTUser(name + "$" + System.currentTimeMillis(), true);
			result.setStatus(PrincipalStatus.REPLICATED);

			if (email != null) {
				email = email.trim().toLowerCase();
				if (email.length() == 0)
					email = null;
			}
			result.setEMail(email); // setting null is OK
			result.setFullName(fullName);
			result.setLast(desc);
			result.setDisabled(true);
			result = (WTUser) PersistenceHelper.manager.save(result);
			// rename the saved user to its real, mangled name
			WTUser decoy = result;
			decoy.setName(name);
			decoy.setName(decoy._mangleName());
			result = (WTUser) PersistenceHelper.manager.save(decoy);
			trans.commit();
			// Clearing trans marks the commit as done, so the finally block does not roll it back.
			trans = null;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trans != null)
				trans.rollback();
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
		return result;
	}

	@Override
	public WTUser findReplicatedUser(String[] name, String email) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In findReplicatedUser() with userNames <" + (name != null && name.length > 0 ? Arrays.toString(name) : "null") + " >, email =<" + email + ">");
		}
		// Only users with REPLICATED status are matched.
		WTUser result = QueryPrincipalsServerHelper.findPersistedUser(name, email, null, null, PrincipalStatus.REPLICATED, Boolean.TRUE, Boolean.FALSE);

		if (logger.isDebugEnabled()) {
			logger.debug("In findReplicatedUser() result =<" + result + ">");
		}

		return result;
	}

	/**
	 * Finds the first user that matches the search criteria specified. When
	 * only user names are given, the principal cache is checked first.
	 * 
	 * @param userNames
	 *            The authentication names of the user to find.
	 * @param email
	 *            The email address of the user to find.
	 * @param fullName
	 *            The full name of the user to find.
	 * @param description
	 *            The description of the user to find.
	 * @param status
	 *            The status of the user to find.
	 * @param returnInternal
	 *            Passed to the database query.
	 * @param withOrgAttr
	 *            Passed to the database query; when true, the cache is
	 *            neither read nor updated.
	 * @return <code>WTUser</code> the first user found, or null.
	 */
	@Override
	public WTUser findPersistedUser(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr) throws WTException {
		WTUser result = null;

		// We use a more efficient method here for the normal case.
		// PART 1: check cache
		if (!withOrgAttr && (userNames != null && userNames.length > 0) && (email == null || email.trim().isEmpty()) && (fullName == null || fullName.trim().isEmpty())
				&& (description == null || description.trim().isEmpty())) {

			// Names are tried in order and the first cache hit decides the result.
			for (String userName : userNames) {
				if (userName != null && !userName.isEmpty()) {
					result = PrincipalCacheUtil.getAuthUser(userName);
					if (logger.isDebugEnabled()) {
						logger.debug("Auth name <" + userName + "> yielded user in cache <" + (result != null ? result.toString() : null) + ">");
					}
					if (result != null) {
						// Do one more check here
						if (AccessControlHelper.manager.hasAccess(result, AccessPermission.READ)) {
							return result; // Got it from the cache.
						} else {
							// An unreadable cache hit returns null without querying the database.
							return null; // Unauthorized request.
						}
					}
				}
			}
		}
		// PART 2: Not found in the cache so query the database
		result = QueryPrincipalsServerHelper.findPersistedUser(userNames, email, fullName, description, status, returnInternal, withOrgAttr);
		if (logger.isDebugEnabled()) {
			logger.debug("Query yielded user <" + (result != null ? result.toString() : null) + ">");
		}

		// PART 3: got the result so will add result to cache
		if (result != null && !withOrgAttr) {
			// The user is cached under its object identifier, and its authentication name is
			// mapped to that identifier. Each is added only when absent.
			ObjectIdentifier key = result.getPersistInfo().getObjectIdentifier();

			// Add User to Cache if not already there
			if (PrincipalCacheUtil.getPrincipal(key) == null) {
				PrincipalCacheUtil.cachePrincipal(key, result);
			}

			// Add authentication name if not already there
			AuthNameKey authKey = new AuthNameKey(result.getName());
			if (PrincipalCacheUtil.getPrincipal(authKey) == null) {
				PrincipalCacheUtil.cacheAuthNameKey(authKey, key);
			}

		}
		if (logger.isDebugEnabled()) {
			logger.debug("Result returned is <" + (result != null ? result.toString() : null) + ">");
		}

		return result;
	}

	/**
	 * Finds all users that match the criteria specified and that the caller
	 * may read.
	 * 
	 * @param userNames
	 *            The authentication names of the users to find.
	 * @param email
	 *            The email address of the users to find.
	 * @param fullName
	 *            The full name of the users to find.
	 * @param description
	 *            The description of the users to find.
	 * @param status
	 *            The status of the users to find.
	 * @param returnInternal
	 *            Passed to the database query.
	 * @param withOrgAttr
	 *            Passed to the database query.
	 * @return <code>java.util.Enumeration</code> of the matching users.
	 */
	@Override
	public Enumeration findPersistedUsers(String[] userNames, String email, String fullName, String description, PrincipalStatus status, Boolean returnInternal, Boolean withOrgAttr)
			throws WTException {
		Enumeration result = Collections.emptyEnumeration();

		// Query the object identifiers of the matching users
		ArrayList persitables = QueryPrincipalsServerHelper.queryUsersFromDB(userNames, email, fullName, description, status, returnInternal, withOrgAttr);

		if (logger.isDebugEnabled()) {
			logger.debug("Query yielded results <" + (persitables != null ? persitables.size() : "null") + ">");

		}

		WTHashSet set = new WTHashSet();
		ObjectIdentifier key;
		Iterator it = persitables.iterator();
		while (it.hasNext()) {
			key = (ObjectIdentifier) it.next();
			// Null identifiers from the query are skipped.
			if (key != null) {
				WTPrincipalReference prref = WTPrincipalReference.newWTPrincipalReference(key);
				set.add(prref);
			}
		}

		// When nothing matched, the empty enumeration is returned without an access filter call.
		if (set.size() > 0) {

			// Inflate the PrincipalReference (initialize)
			HashSet<WTPrincipal> list = inflatedMembers(set);

			// Get the domains for each inflated principal and filter out
			// principals we don't have read on
			result = AccessControlHelper.manager.filterObjects(_getDomainsForPrincipals(list), AccessPermission.READ).elements();

		}

		return result;
	}

	/**
	 * Repairs a principal that was renamed or moved in the directory. Among the
	 * persisted principals with the given name, the ones without a valid
	 * directory entry are considered; when there are several, the one whose
	 * Ufid object id matches <code>dnKey</code> is repaired.
	 * 
	 * @param displayName
	 *            - the name of the principal to repair
	 * @param newDN
	 *            - the new location (DN) of the <code>WTPrincipal</code>
	 * @param dnKey
	 *            - the old DN identifying the Ufid of the principal to repair;
	 *            required only when several principals qualify.
	 * @return the repaired principal
	 * @throws wt.org.AmbiguousPrincipalException
	 *             - if several principals qualify and no dnKey was given.
	 * @throws wt.org.OrganizationServicesException
	 *             - if the newDN is not valid or no principal can be repaired
	 */
	@Override
	public WTPrincipal repairPrincipal(String displayName, String newDN, String dnKey) throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("StandardOrganizationServicesManager.repairPrincipal, oldName: " + displayName + ", and newDn: " + newDN);
		}

		try {
			// Validate that newDN exists in the service it belongs to
			if (!this.validateDn(newDN, OrganizationServicesHelper.ldapManager.getServiceForDn(newDN))) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", "16", new Object[] { newDN });
				throw ex;
			}

			// Query the name from the database
			QuerySpec qs = new QuerySpec(WTPrincipal.class);
			SearchCondition sc = new SearchCondition(WTPrincipal.class, "name", "=", displayName, false);
			qs.appendWhere(sc);
			WTHashSet rset = new WTHashSet();
			WTCollection result = (WTCollection) PersistenceHelper.manager.find(qs, (ResultProcessor) rset);

			// If we don't find it in the database then we are in big trouble
			if (result.size() == 0) {
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", "16", new Object[] { displayName });
				throw ex;
			}

			// Keep only the principals without a valid directory entry
			WTCollection temp = new WTHashSet();
			temp.addAll(result);
			validDirectoryEntries(temp);
			result.removeAll(temp);

			int size = result.size();
			if (size < 1) {
				// no entry left to repair
				OrganizationServicesException ex = new OrganizationServicesException(null, "wt.org.orgResource", "35", new Object[] { displayName });
				throw ex;
			} else if (size == 1) {
				// If we found only one entry then we just need to repair
				// that one and we don't need the user to tell us which
				// one was confused.
				WTPrincipal principal = (WTPrincipal) result.persistableIterator().next();
				// With a single candidate, dnKey is optional and is simply passed on as the old
				// DN.
				return fixUfid(newDN, principal, dnKey);
			} else {
				// If we found many then we need the user to tell us
				// which one got confused or we can't repair
				if (dnKey == null || dnKey.equals(""))
					throw new AmbiguousPrincipalException(null, "wt.org.orgResource", "18", new Object[] { displayName });
				// The key is normalized and then matched case-insensitively against each Ufid
				// object id.
				String normalizedKey = OrganizationServicesServerHelper.normalizeDn(dnKey);
				WTKeyedHashMap map = FederatableServerHelper.service.getUfids(result);
				Iterator i = map.wtKeySet().persistableIterator();
				while (i.hasNext()) {
					WTPrincipal principal = (WTPrincipal) (i.next());
					Ufid ufid = (Ufid) map.get(principal);
					if (ufid.getObjectId().equalsIgnoreCase(normalizedKey)) {
						return fixUfid(newDN, principal, dnKey);
					}
				}
				// No Ufid matches the key
				throw new OrganizationServicesException(null, "wt.org.orgResource", "24", new Object[] { displayName, dnKey });
			}
		} catch (Exception ex) {
			// Checked non-WT exceptions are wrapped so that callers see only WTException.
			if (ex instanceof WTException) {
				throw (WTException) ex;
			}
			throw new WTException(ex);
		}
	}

	/**
	 * Determines if the DN passed is an entry in the given directory service.
	 * 
	 * @param dn
	 *            The DN to query
	 * @param providerName
	 *            The directory service to query
	 */
	@Override
	public boolean validateDn(String dn, String providerName) throws WTException {
		String[] res = OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(providerName, dn, "objectclass");
		// Any entry returned for the DN counts as valid.
		return (res != null && res.length > 0 ? true : false);
	}

	/**
	 * Re-links the principal to the directory entry at the new DN, using the
	 * user auto reconnect preference.
	 * 
	 * @param newDn
	 *        The DN to repair the Ufid to.
	 * @param princ
	 *        The WTPrincipal being repaired
	 * @param oldDN
	 *        (optional) the old DN of the principal if known.
	 * @return wt.org.WTPrincipal
	 * @throws wt.util.WTException
	 */
	@Override
	public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN) throws WTException {

		// The preference is read again on each call.
		return fixUfid(newDn, princ, oldDN, OrganizationServicesHelper.getUserAutoReconnectPreference());
	}

	/**
	 * Re-links the principal to the directory entry at the new DN, moves its
	 * group memberships from the old DN and syncs its names. For an
	 * organization, its subordinates are repaired as well.
	 * 
	 * @param newDn - The DN to repair the Ufid to.
	 * @param princ - The WTPrincipal being repaired.
	 * @param oldDN - (optional) the old DN of the principal if known.
	 * @param autoReconnect - The user auto reconnect preference.
	 * @return wt.org.WTPrincipal, or null if a user may not be reconnected
	 * @throws wt.util.WTException
	 */
	@Override
	public WTPrincipal fixUfid(String newDn, WTPrincipal princ, String oldDN, String autoReconnect) throws WTException {
		// Access is checked as the caller, before the session switches to administrator and
		// enforcement is turned off.
		AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
		SessionContext prevContext = SessionContext.newContext();
		Transaction trans = null;
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			// run the repair as administrator
			SessionMgr.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
			if (princ instanceof WTUser) {
				logger.debug(" " + "User auto reconnect preference is set to: " + autoReconnect);
				// A user who may not be reconnected returns null before any cache entry or
				// directory group is touched.
				if (!OrganizationServicesHelper.isUserAutoReconnectPossible((WTUser) princ, autoReconnect))
					return null;
			}

			// An empty oldDN counts as no old DN, which skips the old cache eviction, the group
			// membership move and the subordinate repair.
			if ("".equals(oldDN)) {
				oldDN = null;
				logger.debug("fixUfid DN is null AND userIsInternal  : " + princ.isInternal());
			}
			// Cache entries for both DNs are evicted so that the directory read below is not
			// served a stale principal.
			if (oldDN != null) {
				String oldService = OrganizationServicesHelper.ldapManager.getServiceForDn(oldDN);
				PrincipalCacheUtil.removePrincipal(new DirectoryKey(oldDN, oldService));
			}
			String service = OrganizationServicesHelper.ldapManager.getServiceForDn(newDn);
			PrincipalCacheUtil.removePrincipal(new DirectoryKey(newDn, service));

			// the principal as found in the directory
			WTPrincipal ldapPrincipal = _readPrincipal(newDn, service);
			String newName = ldapPrincipal.getName();
			OrganizationServicesHelper.validatePrincipalName(newName);
			String oldName = princ.getName();
			if (newName == null) {
				throw new OrganizationServicesException(null, "wt.org.orgResource", "16", new Object[] { newDn });
			}
			if (logger.isDebugEnabled()) {
				logger.debug("fixUfid new name: " + newName);
				logger.debug("fixUfid new   DN: " + newDn);
				logger.debug("fixUfid old name: " + princ.getName());
				logger.debug("fixUfid old   DN: " + oldDN);
			}

			trans = new Transaction();
			trans.start();
			boolean nameChanged = false;
			boolean internalChanged = false;
			// The administrator is never renamed, and a name that differs only in case is not
			// treated as a change.
			if (!princ.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME)
					&& !newName.equalsIgnoreCase(princ.getName())) {
				princ.setName(newName);
				nameChanged = true;
			}

			// Move the group memberships from the old DN to the new DN
			if (oldDN != null) {
				String[] allServices = OrganizationServicesHelper.ldapManager.getAllServices();
				Collection filteredServices = Collections.list(DirContext.getFilteredJNDIAdapterNames());
				Collection groupServices = Collections.list(DirContext.getFilteredJNDIAdapterNamesForGroups());
				boolean enabled = logger.isDebugEnabled();

				for (int i = 0; i < allServices.length; i++) {
					String currService = allServices[i];
					// Only services present in both filtered adapter lists get their groups
					// edited; every other service is logged and skipped.
					if (filteredServices.contains(currService) && groupServices.contains(currService)) {
						String[] parentForThatUsers = OrganizationServicesHelper.ldapManager.queryParentsFromLdap(currService, oldDN);
						if (parentForThatUsers != null) {
							for (int d = 0; d < parentForThatUsers.length; d++) {
								String parentDnDown = parentForThatUsers[d];
								if (parentDnDown != null) {
									try {
										// The member value has the form "<mapped uniqueMember
										// attribute>=<DN>". The old value is deleted before the
										// new one is added.
										String[] newVal = new String[] { DirContext.getMapping(currService, "group.uniqueMember") + '=' + oldDN };
										OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(currService, parentDnDown, "delete", newVal);
										if (enabled)
											logger.debug("fixUfid update group, deleting uniqueMember " + oldDN + " to " + parentDnDown);
										newVal = new String[] { DirContext.getMapping(currService, "group.uniqueMember") + '=' + newDn };
										OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(currService, parentDnDown, "add", newVal);
										if (enabled)
											logger.debug("fixUfid update group, adding uniqueMember" + newDn + " to " + parentDnDown);
									} catch (WTException e) {
										// the new member value may already be present
										Throwable t = e.getNestedThrowable();
										if (t != null && t instanceof AttributeInUseException) {
										} else {
											throw e;
										}
									}
								}
							}
						}
					} else {

						logger.debug("Skipping service <" + currService + "> for parent group check because it is marked "
								+ "either as readOnly or as doesNotContainGroups");

					}
				}
			}

			princ.setInflated(true);
			// The old Ufid is deleted only for directory-stored principals. The DN and repository
			// must be set before the new Ufid is stored below.
			if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(princ)) {
				FederatableServerHelper.deleteUfid(princ);
			}
			if (princ.isInternal()) {
				princ.setInternal(false);
				internalChanged = true;
			}
			princ.setDn(newDn);
			princ.setRepository(service);
			_storeUfid(princ, true, false);

			// Compare the full and last names of a user with the directory
			boolean fullNameChanged = false;
			// Names are compared with null handled: null against a value counts as a change. The
			// last name is compared only when the full name still matches.
			if (princ instanceof WTUser) {
				String oldFullName = ((WTUser) princ).getFullName();
				String newFullName = ((WTUser) ldapPrincipal).getFullName();
				if (oldFullName != null) {
					fullNameChanged = !oldFullName.equals(newFullName);
				} else if (newFullName != null) {
					fullNameChanged = true;
				}
				if (logger.isDebugEnabled() && fullNameChanged) {
					logger.debug("Old full name is <" + oldFullName + ">");
					logger.debug("New full name is <" + newFullName + ">");
				}
				if (!fullNameChanged) {
					String oldLast = ((WTUser) princ).getLast();
					String newLast = ((WTUser) ldapPrincipal).getLast();
					if (oldLast != null) {
						fullNameChanged = !oldLast.equals(newLast);
					} else if (newLast != null) {
						fullNameChanged = true;
					}
					if (logger.isDebugEnabled() && fullNameChanged) {
						logger.debug("Old last name is <" + oldLast + ">");
						logger.debug("New last name is <" + newLast + ">");
					}
				}
			}
			if (nameChanged || fullNameChanged) {
				logger.debug(" " + "nameChanged is :" + nameChanged + " fullNamesMatch is: " + fullNameChanged);
				if (princ instanceof WTUser) {

					if (nameChanged) {
						// History is updated only for users whose name actually changed.
						LifeCycleServerHelper.service.updateHistory(newName, oldName);
					}
					logger.debug(" " + "Syncing user persisted name fields");
					princ = OrganizationServicesServerHelper.syncUserPersistedNameFields((WTUser) princ, (WTUser) ldapPrincipal);
				}
			}

			// Without a name, full name, internal or repair-needed change, no database update is
			// made, although the Ufid has still been re-stored above. The persist info is
			// refreshed from a restored copy before the update, and the cache entry is evicted
			// afterwards.
			if (nameChanged || fullNameChanged || internalChanged || princ.isRepairNeeded()) {
				princ.setPersistInfo(((WTPrincipal) PersistenceServerHelper.manager.restore(princ)).getPersistInfo());
				princ.setRepairNeeded(false);
				PersistenceServerHelper.manager.update(princ);
				principalCache.remove(PersistenceHelper.getObjectIdentifier(princ));
			}
			// The commit happens before the subordinates are repaired, so each subordinate repair
			// runs separately and cannot roll back this principal.
			trans.commit();
			trans = null;

			// Repair the subordinates of a moved organization
			if (princ instanceof WTOrganization && oldDN != null) {
				// Subordinates are found under the new DN, and each one's old DN is rebuilt by
				// swapping the suffix. For example, newDn "ou=Eng,o=Org" gives the suffix
				// ",ou=eng,o=org", which is 13 characters. Then "uid=jdoe,ou=Eng,o=Org" loses its
				// last 13 characters, and the remaining "uid=jdoe" plus "," plus oldDN
				// "ou=Dev,o=Org" becomes "uid=jdoe,ou=Dev,o=Org".
				String suffix = ',' + newDn.toLowerCase();
				int suffixLength = suffix.length();
				Class[] classes = new Class[] { WTUser.class, WTGroup.class, WTOrganization.class };
				for (int i = 0; i < classes.length; i++) {
					Class clazz = classes[i];
					String objectClass = OrganizationServicesHelper.ldapManager.getLdapObjectClass(service, clazz);
					if (!objectClass.equals("")) {
						String nameAttribute = (String) OrganizationServicesHelper.getAttributeMap(service, clazz).get("name");
						String filter = "(objectClass=" + objectClass + ')';
						try {
							String[][] results = OrganizationServicesHelper.ldapManager.queryOrganizationSubordinatesFromLdap(service, newDn, filter, nameAttribute);
							if (results != null) {
								for (int r = 0; r < results.length; r++) {
									String[] row = results[r];
									String dn = row[0];
									String val = row[1];
									// The suffix match ignores case, and a row is used only when
									// it has both a DN and a name value.
									if (dn != null && dn.toLowerCase().endsWith(suffix) && val != null) {
										String subordinateOldDn = dn.substring(0, dn.length() - suffixLength) + ',' + oldDN;
										try {
											repairPrincipal(val, dn, subordinateOldDn);
										} catch (Exception ex) {
											if (logger.isDebugEnabled()) {
												logger.debug("fixUfid unable to repair " + clazz.getName() + " subordinate '" + dn + "'", ex);
											}
										}
									}
								}
							}
						} catch (Exception ex) {
							if (logger.isDebugEnabled()) {
								logger.debug("fixUfid unable to query " + clazz.getName() + " subordinates of '" + newDn + "'", ex);
							}
						}
					}
				}
			}

			// The return value is looked up again by the new DN rather than being princ itself.
			return getPrincipalByDN(newDn);
		} catch (Exception ex) {
			if (ex instanceof WTException)
				throw (WTException) ex;
			throw new WTException(ex);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
			SessionContext.setContext(prevContext);
			// A non-null trans here means the commit was never reached.
			if (trans != null) {
				trans.rollback();
			}
		}
	}

	/**
	 * Lists the invalid principals of all types.
	 * 
	 * @return java.util.Vector
	 */
	@Override
	public Vector listOfInvalidPrincipals() throws WTException {
		// Both filters are null, so principals of every type are listed.
		return listofInvalidPrincipals(null, null);
	}

}
