package wt.org;
import java.io.Serializable;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import javax.naming.NameNotFoundException;
import org.apache.log4j.Logger;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.ResultProcessor;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.federation.PrincipalManager.DirContext;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionMgr;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Server-side manager that turns directory principals into persisted ones: it matches them against
 * rows already in the database, stores new ones in chunks inside one transaction, and assigns and
 * resolves their UFIDs.
 */
public class StandardOrganizationServicesManager extends StandardManager implements OrganizationServicesManager, Serializable {

    /**
     * Upper bound on how many principals go into one store call in _getPersistablesCreateNew.
     */
    private static final int CHUNK_SIZE;
    private boolean eventListenersRegistered = false;
    /**
     * Key into the transaction global map; a principal stored under it is skipped by _storeUfid.
     */
    private static Object IGNORE_MISSING_DN;
    /**
     * Directory key of the administrator most recently matched by _principalAdminUser.
     */
    private static DirectoryKey adminDirKey;
    private static final Logger logger;
    private static final Logger principalLogger;
    private static final Logger infoLogger;

    /**
     * Determines if the specified principal is an admin user and replaces the specified
     * principal with an admin user from the database
     */
    protected boolean _principalAdminUser(WTPrincipal p, WTArrayList persistables)
        throws WTException {

        // The name match ignores case, and a non-user principal with this name is not handled
        // here.
        if (!(p.getName().equalsIgnoreCase(AdministrativeDomainHelper.ADMINISTRATOR_NAME))) {
            return false;
        }
        // Returning true means the administrator was handled here, not that a replacement was
        // added; callers must check whether persistables grew.
        if (p instanceof WTUser) {

            String dn = p.getDn();
            String serviceName = p.getRepository();
            if (logger.isDebugEnabled()) {
                logger.debug("get persisted " + p.getName() + ", service=" + serviceName + ", dn=" + dn);
            }

            // If you can't find the administrator in the directory, there is no way use it
            if (dn == null || serviceName == null) {
                // Treated as handled with nothing added, so no second administrator object is
                // created.
                return true;
            }

            // Only a single administrator object in the database is used
            QuerySpec spec = new QuerySpec(WTUser.class);

            spec.appendWhere(new SearchCondition(
                WTUser.class, "name", "=",
                AdministrativeDomainHelper.ADMINISTRATOR_NAME, false));
            Enumeration enumeration = PersistenceServerHelper.manager.query(spec);
            if (!enumeration.hasMoreElements()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(AdministrativeDomainHelper.ADMINISTRATOR_NAME + ": no local object in database");
                }
                return true;
            } else {
                WTPrincipal persisted = (WTPrincipal) enumeration.nextElement();

                // Several persisted administrators make the match ambiguous; none is chosen and
                // nothing is added.
                if (enumeration.hasMoreElements()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(AdministrativeDomainHelper.ADMINISTRATOR_NAME + 
                            ": is ambiguous in database");
                    }
                    return true;
                }
                try {
                    // The directory identity is set on the persisted object before the attributes
                    // of p are copied onto it.
                    persisted.setDn(dn);
                    persisted.setRepository(serviceName);
                    p.copyAttributes(persisted);

                    // Cache the objectIdenifier
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(persisted);
                    if (PrincipalCacheUtil.getPrincipal(oi) == null) {
                        PrincipalCacheUtil.cachePrincipal(oi, persisted);
                    }

                    // Cache the directory key
                    adminDirKey = new DirectoryKey(dn, serviceName);
                    // An existing directory key mapping is kept, not overwritten.
                    if (PrincipalCacheUtil.getPrincipal(adminDirKey) == null) {
                        PrincipalCacheUtil.cacheDirectoryKey(adminDirKey, oi);
                    }
                    persistables.add(persisted);
                    return true;
                } catch (Exception e) {
                    // WTExceptions pass through unchanged; anything else, such as a property veto
                    // from the setters, is wrapped.
                    if (e instanceof WTException) {
                        throw (WTException) e;
                    } else {
                        throw new WTException(e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validates new principals against the principals already in the database. Principals
     * matched to existing ones are removed from results and the matching persisted principals
     * are added to principals.
     * @param results A collection of new principals to validate
     * @param principals Receives the persisted principals that replace validated ones
     * @param ignoreBroken If true then we skip broken users
     * @exception wt.util.WTException
     */
    private void _getPersistablesValidateNewPrincipals(WTArrayList results, WTArrayList principals, boolean ignoreBroken)
        throws WTException {

        // Nothing to validate
        if (results == null || results.size() < 1) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In _getPersistablesValidateNewPrincipals with <" + results.size() + "> principals");
        }
        // Principals are collected here and taken out of results only after the loop, so the
        // iterator over results is never disturbed.
        WTArrayList toBeRemoved = new WTArrayList();
        WTArrayList toBeReplaced = new WTArrayList();

        // If we are working with broken users, save them in toBeSkipped
        WTArrayList toBeSkipped = new WTArrayList();
        HashMap failedUsers = null;
        Iterator iterator = results.persistableIterator();

        while (iterator.hasNext()) {
            WTPrincipal p = null;

            try {
                p = (WTPrincipal) iterator.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Checking validity of principal <" + p + ">");
                }
                if (p instanceof WTUser) {
                    WTUser user = (WTUser) p;
                    WTUser pendingUser = findPendingOrReplicatedUserToActivate(user);
                    // Only a user with no FederatableInfo yet is matched to a pending or
                    // replicated user; the activated user replaces p.
                    if (user.getFederatableInfo() == null && pendingUser != null) {
                        WTUser pendingUserActivated = OrganizationServicesServerHelper.promoteInternalUser(pendingUser, user);
                        principals.add(pendingUserActivated);
                        infoLogger.info(
                                "\nEXISTING USER ACTIVATED: Pending/Replicated user was activated <" +
                                PersistenceHelper.getObjectIdentifier(pendingUser) + "> at <" +
                                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(
                                        new Date(System.currentTimeMillis())) + ">\n");

                        // Don't want to store this principal anymore
                        toBeRemoved.add(p);
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Matching internal user activated <" +
                                    pendingUser + ">");
                        }
                        continue;
                    }
                }

                // Look for another instance in DB in case this one is not the only new
                // one. If we find a match that is broken, that's bad.
                Class classToQuery = p.getClass();
                QuerySpec qs = new QuerySpec(classToQuery);

                qs.appendWhere(new SearchCondition(classToQuery, "name", "=", p.getName(), false));
                qs.appendAnd();
                // Internal and disabled principals never count as matches.
                qs.appendWhere(new SearchCondition(classToQuery, "internal", "FALSE"));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(classToQuery, "disabled", "FALSE"));
                WTHashSet set = new WTHashSet();
                WTCollection pqr = (WTCollection) PersistenceHelper.manager.find(qs, (ResultProcessor) set);

                if (logger.isDebugEnabled()) {
                    logger.debug("\tFound <" + (pqr != null ? pqr.size() : "null") + "> principals with the same name");
                }
                // validDirectoryEntries works on a copy, so pqr still yields every match even if
                // the copy is narrowed.
                WTCollection validDirectoryEntries = new WTHashSet();
                validDirectoryEntries.addAll(pqr);
                validDirectoryEntries(validDirectoryEntries);
                if (logger.isDebugEnabled()) {
                    logger.debug("\tvalidDirectoryEntries returned <" +
                            (validDirectoryEntries != null ? validDirectoryEntries.size() : "null") +
                            "> principals");
                }
                for (Iterator itr = pqr.persistableCollection().iterator(); itr.hasNext();) {
                    WTPrincipal persisted = null;

                    persisted = (WTPrincipal) itr.next();
                    if (!(classToQuery.equals(persisted.getClass()))) {
                        continue;
                    }

                    // check UFID for WTUser
                    if (p instanceof WTUser) {
                        Ufid principalUfid = FederatableServerHelper.service.getUfid(persisted);

                        String additionalProp = principalUfid.getDomain();
                        String newVal = getServiceFromDomain(additionalProp);
                        String serviceToCompareWith = p.getRepository();

                        // if user belongs to the same service, try to fix its UFID
                        if (serviceToCompareWith.equals(newVal)) {
                            final WTPrincipal fixUfid = fixUfid(p.getDn(), persisted, principalUfid.getObjectId());

                            if (fixUfid != null) {
                                principals.add(fixUfid);
                                toBeReplaced.add(p);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("\tPrincipal is valid. Disconnected user fixed <" +
                                            fixUfid + ">");
                                }
                                continue;
                            }
                        }
                    } else if (validDirectoryEntries.contains(persisted) && persisted.isRepairNeeded()) {
                        persisted = setRepairNeededToFalse(persisted);
                        persisted.setInflated(p.isInflated());
                        persisted.setDn(p.getDn());
                        persisted.setRepository(p.getRepository());
                        try {
                            p.copyAttributes(persisted);
                        } catch (WTPropertyVetoException wtpve) {
                            throw new WTException(wtpve);
                        }
                        toBeReplaced.add(p);
                        principals.add(persisted);
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Repair flag updated <" + p + ">");
                        }
                        continue;
                    }
                    // Any other broken match fails this principal; message 58 is used when the
                    // user cannot be reconnected automatically under the current preference.
                    if (persisted.isRepairNeeded()) {
                        if (principalLogger.isDebugEnabled()) {
                            principalLogger.debug("Dynamic persistence of " + persisted.getName() +
                                    " disallowed because a broken instance (" + PersistenceHelper
                                    .getObjectIdentifier(persisted) + ") already exists in the database.");
                        }
                        if (persisted instanceof WTUser && !OrganizationServicesHelper
                                .isUserAutoReconnectPossible((WTUser) persisted, OrganizationServicesHelper
                                        .getUserAutoReconnectPreference())) {
                            throw new OrganizationServicesException(null, "wt.org.orgResource",
                                    "58",
                                    new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted),
                                            OrganizationServicesHelper.getUserAutoReconnectPreference()});
                        }
                        throw new OrganizationServicesException(null, "wt.org.orgResource",
                                "54",
                                new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted)});
                    }

                    // Check the cache
                    if (PrincipalCacheUtil.getPrincipal(PersistenceHelper.getObjectIdentifier(persisted)) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("\tPrincipal is valid. Found in cache <" + persisted + ">");
                        }
                        continue;
                    }
                    if (validDirectoryEntries.contains(persisted)) {
                        continue;
                    }
                    if (principalLogger.isDebugEnabled()) {
                        principalLogger.debug("Dynamic persistence of " + persisted.getName() +
                                " disallowed because a broken instance (" + PersistenceHelper.getObjectIdentifier(
                                persisted) + ") already exists in the database.");
                    }

                    // Mark it as broken
                    setRepairNeededToTrue(persisted);
                    throw new OrganizationServicesException(null, "wt.org.orgResource",
                            "54",
                            new Object[]{p.getName(), PersistenceHelper.getObjectIdentifier(persisted)});
                }
            } catch (WTException wte) {
                // Only users can be skipped; a failing group, or any failure when ignoreBroken is
                // false, aborts the whole validation.
                if (ignoreBroken && p instanceof WTUser) {

                    // Since we are ignoring broken users we take note of the user we are about to skip
                    if (failedUsers == null) {
                        failedUsers = new HashMap();
                    }
                    failedUsers.put(p, wte);
                    toBeSkipped.add(p);
                    if (logger.isDebugEnabled()) {
                        logger.debug("\tIgnoring broken user and continuing <" + p + ">", wte);
                    }
                } else {
                    throw new PrincipalRepairFailedException(wte, p);
                }
            }
        }
        results.removeAll(toBeRemoved);
        results.removeAll(toBeReplaced);

        // All skipped users are logged together in one exception, not one by one.
        if (toBeSkipped.size() > 0) {
            results.removeAll(toBeSkipped);
            OrganizationServicesServerHelper.logPrincipalRepairFailedExceptionWithUsers(
                    new PrincipalRepairFailedException(failedUsers));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("_getPersistablesValidateNewPrincipals returning <" +
                    (results != null ? results.size() : "null") + "> results");
        }
    }

    /**
     * Creates new persistent principals for the specified list of principals
     * @param principals A list of non-persistent principals to be created
     * @exception wt.util.WTException
     * @return List of new persistables
     **/
    private WTArrayList _getPersistablesCreateNew(WTArrayList principals)
        throws WTException {

        // Enforce policies on user names
        OrganizationServicesHelper.validatePrincipalNames(principals);
        Iterator iterator = principals.persistableIterator();

        // The caller's session context is saved, the work runs as the administrator, and the
        // finally block restores the context.
        SessionContext defaultCtx = SessionContext.newContext();
        Transaction trx = new Transaction();
        // Cleared only after commit, so any exception, including UniquenessException, rolls back
        // every chunk.
        boolean needsRollBack = true;

        try {
            SessionMgr.setPrincipal(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
            trx.start();
            iterator = principals.persistableIterator();

            // Persist all in a single transaction
            WTArrayList result = new WTArrayList(principals.size());
            // The loop runs numChunks + 1 times, the last one taking the remainder; e.g. 250
            // principals with a chunk size of 100 give 0-99, 100-199 and 200-249, while exactly
            // 200 gives a third, empty chunk.
            int numChunks = ((principals.size() / StandardOrganizationServicesManager.CHUNK_SIZE));

            WTArrayList storedPrincipals = null;
            WTArrayList storedGroups = null;
            WTArrayList currentChunk = null;

            for (int i = 0; i <= numChunks; ++i) {
                int upperBound = (i + 1) * StandardOrganizationServicesManager.CHUNK_SIZE;
                if (upperBound > principals.size()) {
                    upperBound = principals.size();
                }
                currentChunk = new WTArrayList(StandardOrganizationServicesManager.CHUNK_SIZE);
                currentChunk.addAll(principals.subList(i * StandardOrganizationServicesManager.CHUNK_SIZE, upperBound));

                // Two step principal creation for groups
                WTArrayList groupList = new WTArrayList();
                // Groups are taken out of the chunk and stored after the plain principals, once
                // the repository lock is held.
                groupList.addAll(currentChunk.subCollection(wt.org.WTGroup.class, true));
                currentChunk.removeAll(groupList);

                storedPrincipals = (WTArrayList) PersistenceHelper.manager.store(currentChunk);
                result.addAll(storedPrincipals);

                storedGroups = new WTArrayList();
                if (groupList != null && groupList.size() != 0) {
                    Repository localRepository = FederatableServerHelper.getLocalRepository();
                    logger.debug(" >>> locking the default local repository : " + localRepository);
                    // The local repository lock is held until the transaction ends, so concurrent
                    // group creation is serialized.
                    PersistenceServerHelper.manager.lock(localRepository);
                    logger.debug(" >>> locked the local repository " + localRepository);

                    WTArrayList toBeStored = new WTArrayList();
                    _getPrincipalsByUfid(groupList, toBeStored);
                    storedGroups = (WTArrayList) PersistenceHelper.manager.store(groupList);
                    result.addAll(storedGroups);
                    result.addAll(toBeStored);
                }

                WTArrayList combined = new WTArrayList();
                combined.addAll(storedPrincipals);
                combined.addAll(storedGroups);
                iterator = combined.persistableIterator();

                while (iterator.hasNext()) {
                    WTPrincipal persistable = (WTPrincipal) iterator.next();
                    // Looks up the input principal equal to the stored one; this relies on store
                    // returning objects equal to those passed in.
                    WTPrincipal updatedStored = (WTPrincipal) principals.getPersistable(principals.indexOf(persistable));

                    try {
                        updatedStored.copyAttributes(persistable);
                    } catch (WTPropertyVetoException wtpve) {
                        throw new WTException(wtpve);
                    }

                    // If the principal is stored in the directory, save the DN of the new object
                    if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(updatedStored)) {
                        persistable.setDn(updatedStored.getDn());
                        persistable.setRepository(updatedStored.getRepository());
                        // The UFID is assigned and persisted here only while
                        // eventListenersRegistered is false.
                        if (!eventListenersRegistered) {
                            _storeUfid(persistable, true, false);
                        }
                    }

                    // Prime the cache
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(persistable);
                    // An existing cache entry for this identifier is kept, not replaced.
                    if (PrincipalCacheUtil.getPrincipal(oi) == null) {
                        PrincipalCacheUtil.cachePrincipal(oi, persistable);
                    }
                    if (logger.isDebugEnabled()) {
                        if (updatedStored instanceof WTUser) {
                            logger.debug("store " + updatedStored.getClass().getName() + " '" +
                                    updatedStored.getDn(false) + "'");
                        } else {
                            logger.debug("store " + updatedStored.getClass().getName() + " '" +
                                    updatedStored.getPrincipalIdentifier() + "'");
                        }
                    }
                }
            }
            trx.commit();
            needsRollBack = false;
            return result;
        }
        catch (UniquenessException ue) {

            // check if WTUser are throwing Uniqueness exception
            WTCollection col = ue.getObjects();
            // Only users in the failed collection are considered for the uniqueness log.
            WTCollection colWtusr = col != null ? col.subCollection(wt.org.WTUser.class, true) : null;

            if (colWtusr != null && colWtusr.size() > 0) {
                Iterator itrWtusr = colWtusr.persistableCollection().iterator();

                while (itrWtusr.hasNext()) {
                    WTUser wtuser = (WTUser) itrWtusr.next();

                    // skip users already logged
                    if (OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR.get().contains(wtuser
                            .getAuthenticationName())) {
                        continue;
                    }
                    OrganizationServicesServerHelper.logUniquenessExceptionWithUsers(ue, colWtusr);
                    break;
                }
            }
            throw ue;
        } finally {
            if (needsRollBack) {
                if (trx != null) {
                    trx.rollback();
                }
            }
            // Restored whether the transaction committed or rolled back.
            SessionContext.setContext(defaultCtx);
        }
    }

    /**
     * store a list of UFIDs
     * @param objs
     * @param ignoreMissingDn 
     * @exception WTException
     */
    private void _storeUfids(WTCollection objs, boolean ignoreMissingDn)
        throws WTException {
        // UFIDs are built without persisting (persist=false) and then assigned in one batch call.
        WTKeyedHashMap hmUfids = new WTKeyedHashMap(objs.size());

        for (Iterator itr = objs.persistableIterator(); itr.hasNext();) {
            WTPrincipal wtp = (WTPrincipal) itr.next();
            Ufid ufid = _storeUfid(wtp, false, ignoreMissingDn);
            // Null results (disabled, ignored or DN-less principals) are left out, and the batch
            // call is skipped when none remain.
            if (ufid != null) {
                hmUfids.put(wtp, ufid);
            }
        }
        if (hmUfids.size() > 0) {
            FederatableServerHelper.service.assignAndStoreUfid(hmUfids);
        }
    }

     /**
     * store a UFID
     * @param principal
     * @param persist
     * @param ignoreMissingDn 
     * @exception WTException
     */
    private Ufid _storeUfid(WTPrincipal principal, boolean persist, boolean ignoreMissingDn)
        throws WTException {
        // do not assign UFID for disabled user
        if (principal.isDisabled()) {
            return null;
        }

        WTPrincipal ignoreDn = (WTPrincipal) Transaction.getGlobalMap().get(IGNORE_MISSING_DN);

        // The principal registered under IGNORE_MISSING_DN for this transaction is matched by
        // object identifier and gets no UFID.
        if (ignoreDn != null && PersistenceHelper.getObjectIdentifier(ignoreDn).equals(PersistenceHelper
                .getObjectIdentifier(principal))) {
            return null;
        }
        Ufid ufid = null;
        String dn = principal.getDn();
        String service = principal.getRepository();

        if (dn == null) {
            // A missing DN is an error unless ignoreMissingDn, in which case null is returned.
            if (!ignoreMissingDn) {
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: no DN specified for " + principal.getClass().getName() + ' ' +
                            principal.getName());
                }
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        "8", new Object[]{principal.getName()});
            } else {
                return ufid;
            }
        }
        if (service == null) {
            // With no repository set, the service is derived from the DN; failing that is an
            // error.
            service = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            if (service == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: no service for " + principal.getClass().getName() + " '" +
                            dn + "'");
                }
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        "8", new Object[]{dn});
            }
            if (logger.isDebugEnabled()) {
                logger.debug("_storeUfid: derived service name " + service + " from '" + dn + "'");
            }
        } else {
            // sanity checking. compare the derived service name with "service" param
            if (logger.isDebugEnabled()) {
                String derivedSvcName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);

                if (!service.equalsIgnoreCase(derivedSvcName)) {
                    logger.debug("_storeUfid: WARNING service name " + service + " of '" + dn +
                            "' does not match derived service name " + derivedSvcName);
                }
            }
        }
        try {
            String id = OrganizationServicesServerHelper.getLocalId(principal);
            if (id == null) {
                throw new OrganizationServicesException(null, "wt.org.orgResource",
                        "8", new Object[]{principal.getName()});
            }
            String domain = DirContext.getDomain(service);
            Repository repository = FederatableServerHelper.getRepository(domain);

            // The repository for a domain is created and stored on first use.
            if (repository == null) {
                repository = Repository.newRepository(domain, domain);
                repository = (Repository) PersistenceHelper.manager.store(repository);
                if (logger.isDebugEnabled()) {
                    logger.debug("_storeUfid: created new repository: " + domain);
                }
            }

            ufid = new Ufid(id, repository);
            FederatableInfo fInfo = new FederatableInfo();
            fInfo.setUfid(ufid);
            principal.setFederatableInfo(fInfo);

            // With persist false, storing is left to the caller, as in _storeUfids.
            if (persist) {
                FederatableServerHelper.service.storeUfidIfNecessary(principal);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("_storeUfid stored UFID '" + ufid.getObjectId() + ':' + ufid.getGuid() + '@' +
                        ufid.getDomain() + "' for '" + dn + "' of " + service);
            }
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
        return ufid;
    }

    // inflate a single principal by UFID
    private WTPrincipal _inflateByUfid(WTPrincipal principal, boolean checkRepairNeeded) throws WTException {
        // Same lookup with resetRepair false.
        return _inflateByUfid(principal, checkRepairNeeded, false);
    }

    private WTPrincipal _inflateByUfid(WTPrincipal principal, boolean checkRepairNeeded, boolean resetRepair) throws WTException {
        WTPrincipal persistable = null;
        Ufid ufid = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("inflate " + principal.getClass().getName() + ' ' +
                        principal.getName() + " by UFID");
            }
            ufid = FederatableServerHelper.service.getUfid(principal);

            // A UFID found for a principal without FederatableInfo is attached to it.
            if (principal.getFederatableInfo() == null) {
                FederatableServerHelper.service.setUfid(principal, ufid);
            }
            // A UFID whose object id equals the principal's own object identifier
            // (case-insensitive) counts as no UFID.
            if (ufid == null || ufid.getObjectId().toString().equalsIgnoreCase(PersistenceHelper
                    .getObjectIdentifier(principal).toString())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            principal.getClass().getName() + ' ' + principal.getName() + " has no UFID");
                }
                // While a user is being deleted (DELETE_USER set), disconnected principals are
                // neither flagged nor reported.
                if (MethodContext.getContext().get(OrganizationServicesHelper.DELETE_USER) == null) {
                    // no UFID, mark as repair and notify
                    principal = sendNotificationAndCacheDisconnectedPrincipal(principal, "51", true);
                }
                return principal;
            }
            
            String domain = ufid.getDomain();
            // The UFID's object id is used as the DN for the directory read.
            String dn = ufid.getObjectId();
                     
            if (logger.isDebugEnabled()) {
                logger.debug(principal.getClass().getName() + ' ' + principal.getName() + " UFID is " +
                        dn + ':' + ufid.getGuid() + '@' + domain);
            }

            // get service name from domain
            String serviceName = DirContext.getJNDIAdapterForDomain(domain);

            if (serviceName == null) {
                serviceName = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
            }

            // if no service is associated with this domain skip this look-up 
            if (serviceName == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(principal.getClass().getName() + ' ' + principal.getName() +
                            " has no service associated with its domain " + domain);
                }
                String reason = WTMessage.getLocalizedMessage("wt.org.orgResource", "52");

                // Only the repair task is notified; the principal is returned unchanged and is not
                // cached as disconnected.
                OrganizationServicesHelper.ldapManager.notifyPrincipalRepairTask(principal, reason);
                return principal;
            }
            persistable = _readPrincipal(dn, serviceName, resetRepair, checkRepairNeeded);

            if (persistable == null) {
                if (MethodContext.getContext().get(OrganizationServicesHelper.DELETE_USER) == null) {
                    // UFID not found in service
                    principal = sendNotificationAndCacheDisconnectedPrincipal(principal, "53", true);
                }
                return principal;
            }
            else {
                // Persisted?
                if (PersistenceHelper.isPersistent(persistable)) {
                    // A read result that is already persistent is returned as is.
                    return persistable;
                }
                if (PersistenceHelper.isPersistent(principal)) {
                    // Read attributes and get identifier
                    persistable.copyAttributes(principal);
                    // DN and repository from the read are filled in only where the principal lacks
                    // them.
                    if (principal.getDn(false) == null) {
                        principal.setDn(persistable.getDn(false));
                    }
                    if (principal.getRepository(false) == null) {
                        principal.setRepository(persistable.getRepository(false));
                    }
                    ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(principal);

                    // With checkRepairNeeded the cache is always rewritten, even if an entry
                    // exists.
                    if (!checkRepairNeeded && PrincipalCacheUtil.getPrincipal(oi) != null) {
                        return principal;
                    }

                    // If we are here, the cache is wrong and needs to be fixed
                    PrincipalCacheUtil.cachePrincipal(oi, principal);
                    return principal;
                }

                // inflate the Transient to Persistent       
                persistable = _getPersistable(persistable, true);
                if (persistable == null) {
                    // couldn't inflate it
                    return principal;
                }
            }
        } catch (Exception e) {

            Throwable ex = e;

            // Walks the nested WTException chain; a NameNotFoundException anywhere in it reports
            // the principal as disconnected (message 53), but the exception is still rethrown.
            while (ex != null) {
                if (ex instanceof NameNotFoundException) {
                    // UFID not found in service
                    sendNotificationAndCacheDisconnectedPrincipal(principal, "53", true);
                    // prevent going any further
                    break;
                } else if (ex instanceof WTException) {
                    ex = ((WTException) ex).getNestedThrowable();
                } else {
                    break;
                }
            }
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
        return persistable;
    }
    
}
