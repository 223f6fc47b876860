package wt.org;

import java.beans.PropertyVetoException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import javax.naming.SizeLimitExceededException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.org.delegate.OrganizationServicesDelegateFactory;
import wt.org.delegate.PrincipalMatchDelegate;
import wt.pds.PersistenceCloner;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

public class StandardOrganizationServicesManager  extends StandardManager  implements OrganizationServicesManager, Serializable {

    private static final Logger logger;

    static private PrintWriter DEPRECATION_LOG;


    /**
     * Always sends the repair notification. If setRepairNeeded is set, the principal returned by
     * setRepairNeededToTrue replaces the argument, and that is what gets cached and returned.
     */
    private WTPrincipal sendNotificationAndCacheDisconnectedPrincipal(
            WTPrincipal principal,
            String wtMessageCode,
            boolean setRepairNeeded)
            throws WTException {

        OrganizationServicesHelper.ldapManager.notifyPrincipalRepairTask(
                principal, WTMessage.getLocalizedMessage(
                        "wt.org.orgResource", wtMessageCode));

        if (setRepairNeeded) {            
            principal = setRepairNeededToTrue(principal);
        }

        // no point caching a principal with an invalid OID.
        if (!PersistenceHelper.isPersistent(principal)) {
            // A non-persistent principal is returned uncached, after the notification has been
            // sent.
            return principal;
        }

        ObjectIdentifier objId = PersistenceHelper.getObjectIdentifier(principal);
        // An existing cache entry for this OID is kept, not replaced.
        if ( PrincipalCacheUtil.getPrincipal(objId) == null ) {
            PrincipalCacheUtil.cachePrincipal(objId, principal);
        }
        return principal;
    }

    /**
     * Reverses the order of the dot-separated parts of a domain name,
     * so a.b.c becomes c.b.a. Returns null if the name has no parts.
     * @param name The domain name to reverse.
     * @return the reversed name
     */
    private String getServiceFromDomain(String name) {
        String c = null;
        // StringTokenizer skips empty tokens, so "a..b" gives "b.a", and "" or "..." give null.
        StringTokenizer st = new StringTokenizer(name, ".");
        int countTokens = st.countTokens();
        for (int i = 0; i < countTokens; i++) {
            if (c == null) {
                c = st.nextToken();
            } else {
                c = st.nextToken() + "." + c;
            }
        }
        return c;
    }

    /**
     * Audit of NotAuthorizedException is suppressed only for this check and re-enabled in finally,
     * even when the check throws. A denial is reported as false, not as an exception.
     */
    private boolean _hasAccess(WTPrincipal pal, AccessPermission perm)
            throws WTException {
        AccessControlServerHelper.disableNotAuthorizedAudit();
        try {
            // A null or non-persistent principal yields false without calling the access manager.
            return pal != null && PersistenceHelper.isPersistent(pal) && AccessControlHelper.manager.hasAccess(pal, perm);
        } catch (NotAuthorizedException nae) {
            return false;
        } finally {
            AccessControlServerHelper.reenableNotAuthorizedAudit();
        }
    }

    /**
     * Unlike _hasAccess, audit stays enabled and any exception from checkAccess propagates to the
     * caller.
     */
    private boolean checkAccess(WTPrincipal pal, AccessPermission perm) throws WTException {
        return pal != null && PersistenceHelper.isPersistent(pal) && AccessControlHelper.manager.checkAccess(pal, perm);
    }

    /**
     * Used for converting ElectronicSignature object to ElectronicIdentificationInfo object
     */
    private ElectronicIdentificationInfo populateElectronicIdentificationInfo(
            wt.org.electronicIdentity.ElectronicSignature identification)
            throws PropertyVetoException, WTException {

        logger.debug("ENTER populateElectronicIdentificationInfo:");

        String oid = identification.getPersistInfo().getObjectIdentifier().toString();
        FormatContentHolder fmtCntHolder = (FormatContentHolder) (ContentHelper.service
                .getContents(identification));
        ContentItem ci = ContentHelper.getPrimary(fmtCntHolder);
        if (ci == null) {
            // A signature without primary content is an error. The primary item must be
            // ApplicationData for the cast below to succeed.
            throw new OrganizationServicesException(null, "wt.org.orgResource", "20", null);
        }
        ApplicationData ad = (ApplicationData) ci;
        String fileName = identification.getName();
        String fileLoc = ContentHelper.getDownloadURL(fmtCntHolder, ad).toString();
        boolean isActive = identification.isActive();
        String createdDate = formatDate(PersistenceHelper.getCreateStamp(identification));
        ObjectReference ref = ObjectReference.newObjectReference(identification);
        ElectronicIdentificationInfo info = new ElectronicIdentificationInfo(oid, fileName,
                fileLoc, isActive, createdDate, ref);

        logger.debug("EXIT populateElectronicIdentificationInfo:");

        return info;
    }

    // to format the create date of an electronic signature
    private String formatDate(java.sql.Timestamp timeStamp) {
        // Formats in the locale of the current WTContext, not a fixed locale.
        return WTStandardDateFormat.format(timeStamp, 19,
                WTContext.getContext().getLocale());
    }


    private QueryResult queryUserElectronicIdentification(boolean getAll, WTUser user) throws QueryException, WTException {
         QueryResult qr = null;
        logger.debug("ENTER queryUserElectronicIdentification:");
        try {
            if (getAll) {
                qr = PersistenceHelper.manager
                        .navigate(user, "signature", wt.org.electronicIdentity.UserElectronicIDLink.class);
            } else {
                qr = queryActiveUserElectronicIdentification(user);
                // With a single active signature no cleanup runs. Two or more trigger deactivation
                // of all but the first, which writes to the database as a side effect of a read.
                if (qr != null && qr.size() >= 2) {
                    qr = enforceSingleActiveElectronicID(qr, user);
                }
            }

            logger.debug("EXIT queryUserElectronicIdentification:");

        } catch (ExceptionInInitializerError except) {
            logger.error("", except);
        } catch (wt.util.WTPropertyVetoException except) {
            logger.error("", except);
            throw new WTException(except);
        }
        return qr;

    }

    /**
     * Relies on the ordering set in queryActiveUserElectronicIdentification: the first row is the
     * one left active and every later active row is set inactive and saved. Changing that sort
     * order changes which signature survives.
     */
    private QueryResult enforceSingleActiveElectronicID(QueryResult qr, WTUser user) throws QueryException, wt.util.WTPropertyVetoException, WTException {
        // 2 or more active IDs.
        // Deactivate them all except the latest.
        logger.debug("ENTER enforceSingleActiveElectronicID:");

        // first is already flagged as active, skip it.
        qr.nextElement();
        while (qr.hasMoreElements()) {
            wt.org.electronicIdentity.ElectronicSignature electronicSignature = (wt.org.electronicIdentity.ElectronicSignature) qr.nextElement();
            if (electronicSignature.isActive()) {
                electronicSignature.setActive(false);
                PersistenceHelper.manager.save(electronicSignature);
            }
        }

        // re-query:
        qr = queryActiveUserElectronicIdentification(user);
        return qr;
    }

    private QueryResult queryActiveUserElectronicIdentification(WTUser user) throws QueryException, WTException {
        QueryResult qr;
        QuerySpec qs = new QuerySpec(wt.org.electronicIdentity.ElectronicSignature.class, wt.org.electronicIdentity.UserElectronicIDLink.class);
        qs.appendWhere(new SearchCondition(wt.org.electronicIdentity.ElectronicSignature.class,
                "active", "TRUE"));
        ClassAttribute classAttribute = new ClassAttribute(wt.org.electronicIdentity.ElectronicSignature.class, "thePersistInfo.createStamp");
        OrderBy orderBy = new OrderBy(classAttribute, true);
        int position = qs.getFromClause().getPosition(wt.org.electronicIdentity.ElectronicSignature.class);
        // The spec joins two classes, so the sort must name the position of ElectronicSignature in
        // the from clause, or it would apply to the wrong table.
        qs.appendOrderBy(orderBy, position);
        qr = PersistenceHelper.manager.navigate(user, "signature", qs, true);
        return qr;
    }

    private WTUser _createPendingUser(String email)
            throws WTException {
        // Work runs as administrator in a fresh session context. The caller's context is restored
        // in finally on every path.
        SessionContext ctx = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();

            // A null email fails here. The trimmed value becomes the user name, email and full
            // name of a user with PENDING status.
            String emailStr = email.trim();

            WTUser pendingUser = null;
            pendingUser = WTUser.newWTUser(emailStr, true);
            pendingUser.setStatus(PrincipalStatus.PENDING);
            pendingUser.setEMail(emailStr);
            pendingUser.setFullName(emailStr);
            pendingUser = (WTUser) _createNewPrincipal(pendingUser);

            return pendingUser;
        } catch (WTPropertyVetoException wtpv) {
            throw new WTException(wtpv);
        } catch (WTException wte) {
            throw wte;
        } finally {
            SessionContext.setContext(ctx);
        }

    }


    private WTUser findPendingOrReplicatedUserToActivate(final WTUser userToMatch)
            throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingOrReplicatedUserToActivate() with userToMatch =<" + userToMatch + ">");
        }

        // A null user short-circuits to null before any query or delegate lookup.
        if (userToMatch == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Return null result because userToMatch is null");
            }
            return null;
        }
        WTUser result = null;
        // Build the debugging info
        final StringBuffer userEnteredData = new StringBuffer();
        String name = null;
        try {
            WTHashSet resultPrincipals = new WTHashSet();

            final String eMail = userToMatch.getEMail();
            name = userToMatch.getName();

            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Checking for pending users with email <" + eMail + ">");
            }

            if (eMail != null) {
                userEnteredData.append("\n").append(new PropertyDisplayName(WTUser.class.getName(),
                        "eMail")).append(": ").append(eMail);
            }

            final WTUser pendingUser = findPendingUser(eMail);

            if (pendingUser == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("In findPendingOrReplicatedUserToActivate(). No match among pending users");
                }
            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug("In findMatchingPendingOrReplicatedUserToActivate(). Pending user found <" + (pendingUser != null ? PersistenceHelper.getObjectIdentifier(pendingUser) : "null"));
                }

                resultPrincipals.add(pendingUser);
            }


            final PrincipalMatchDelegate pmd = new OrganizationServicesDelegateFactory().getPrincipalMatchDelegate(
                            userToMatch, "ReplicatedUserForActivation");

            // The criteria user gets only a non-empty email and name, plus the DN and repository
            // of the user to match. Its other attributes are then filled from userToMatch by
            // copyAttributes.
            WTUser criteriaUserForMatch = (WTUser) new WTUser().cloneAsInflated();

            try {
                if (eMail != null && !eMail.isEmpty()) {
                    criteriaUserForMatch.setEMail(eMail);
                }
                if (name != null && !name.isEmpty()) {
                    criteriaUserForMatch.setName(name);
                }

            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }

            criteriaUserForMatch.setDn(userToMatch.getDn());
            criteriaUserForMatch.setRepository(userToMatch.getRepository());

            //  Copy all the attributes from the supplied user (important)            
            userToMatch.copyAttributes(criteriaUserForMatch);


            // Add all the name(s)/alias(es) of the principal to the exception
            // We prefer to use attributes specified via the DirectoryContextProvider as we want the
            // exception to show s "qualified" alias
            userEnteredData.append("\n").append(new PropertyDisplayName(WTUser.class.getName(), "name")).append(": ").append(name);
            final Enumeration attributeValues = criteriaUserForMatch.getAttributes().getValues("uid");
            // Seeding with the name keeps an alias equal to the name from being listed twice. Each
            // later uid value is appended only the first time it is seen.
            Set<String> usedValues = new HashSet<String>();
            if (name != null) {
                usedValues.add(name);
            }

            while (attributeValues != null && attributeValues.hasMoreElements()) {
                String nextValue = (String) attributeValues.nextElement();
                if (nextValue != null && usedValues.add(nextValue)) {
                    userEnteredData.append(", ").append(nextValue);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("In findPendingOrReplicatedUserToActivate(). Checking for replicated users with query spec <" + criteriaUserForMatch + ">");
            }

            final WTUser replicatedUser = (WTUser) pmd.match(criteriaUserForMatch);

            if (replicatedUser != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("In findMatchingPendingOrReplicatedUserToActivate(). Replicated user found <" + (replicatedUser != null ? PersistenceHelper.getObjectIdentifier(replicatedUser) : "null"));
                }
                resultPrincipals.add(replicatedUser);
            }


            // WTHashSet holds each object once, so a pending user that is also the replicated
            // match counts once. Two distinct hits, one pending and one replicated, are ambiguous
            // and abort activation.
            if (resultPrincipals.size() > 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("More results than expected <" + resultPrincipals.size() + ">");
                }

                AmbiguousPrincipalException ape = new AmbiguousPrincipalException(null, "wt.org.orgResource",
                        "AMBIGUOUS_RESULTS_IN_INTERNAL_QUERY", null);
                OrganizationServicesServerHelper
                        .logAmbiguousPrincipalException(ape, userEnteredData.toString(), resultPrincipals);
                throw ape;
            }

            // When exactly one candidate exists, the pending user is checked first, then the
            // replicated one. The caller gets a PersistenceCloner copy rather than the found
            // instance.
            result = pendingUser != null ? pendingUser : replicatedUser;
            
            if (result != null) {
                result = (WTUser) new PersistenceCloner(result).getClone();
            }

        } catch (AmbiguousPrincipalException ape) {
            // The inner ambiguity is rethrown under an activation-specific message that carries
            // the entered name and the collected email, name and uid aliases.
            throw new AmbiguousPrincipalException(null, "wt.org.orgResource",
                    "AMBIGUOUS_RESULTS_IN_USER_ACTIVATION", new String[]{name, userEnteredData.toString()});
        }
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingOrReplicatedUserToActivate(). Result is <" + result + ">");
        }
        return result;
    }


    /**
     * Returns the pending user having the email address provided as a parameter
     */
    @Override
    public WTUser findPendingUser(final String email)
            throws WTException {

        // The lookup matches only users in PENDING status with this email.
        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingUser() with email =<" + email + ">");
        }

        WTUser result = QueryPrincipalsServerHelper
                .findPersistedUser(null,
                        email,
                        null,
                        null,
                        PrincipalStatus.PENDING,
                        Boolean.TRUE,
                        Boolean.FALSE);

        if (logger.isDebugEnabled()) {
            logger.debug("In findPendingUser() result =<" + result + ">");
        }

        return result;
    }


    /**
     * _hookTransaction registers TransactionMonitor on each of the Persistables
     * in the specified WTCollection.
     * @param id - a unique identifier to prefix on any monitoring outputs
     * @param wtc - the WTCollection who's Pesistables to monitor
     * @throws WTException
     */
    private void _hookTransaction(String id, WTCollection wtc)
            throws WTException {

        // A null or empty collection is a no-op. Otherwise one TransactionMonitor is registered
        // per persistable, each tagged with the same id.
        if ((wtc == null) || (wtc.isEmpty())) {
            return;
        }

        Iterator iter = wtc.persistableIterator();
        while (iter.hasNext()) {
            _hookTransaction(id, (Persistable) iter.next());
        }
    }

    /**
     * _hookTransaction registers TransactionMonitor on the specified Persistable.
     * @param id - a unique identifier to prefix on any monitoring outputs
     * @param p - the Persistable who to monitor
     */
    private void _hookTransaction(String id, Persistable p) {
        // A null persistable is ignored. A failure to register surfaces as an unchecked
        // WTRuntimeException.
        if (p == null) {
            return;
        }

        try {
            Transaction.addTransactionListener(new TransactionMonitor(id, p));
        } catch (PersistenceException e) {
            throw new WTRuntimeException(e, "Couldn't add transaction listener.");
        }

    }

    /**
     * Return a default set of DirectoryContextProvider for the specified
     * group names.  These are limited to the services of the given groups;
     * with no group names, all public contexts are returned.
     * @param groupNames - String[] list of group names.
     * @throws WTException
     */
    private DirectoryContextProvider[] _getWindchillPDMGroupContexts(String[] groupNames)
            throws WTException {

        try {

            WTContainerRef containerRef = null;
            // Falls back to the exchange container when no classic container exists, so a context
            // provider set is always obtained.
            try {
                containerRef = WTContainerHelper.getClassicRef();
            } catch (wt.inf.container.ClassicContainerNotFoundException e) {
                logger.debug("Windchill PDM container not defined, using Site context");
                containerRef = WTContainerHelper.getExchangeRef();
            }

            PrincipalSpec ps = new PrincipalSpec(containerRef, WTGroup.class);
            ps.setIncludeAllServices(true);

            DirectoryContextProvider[] contexts = WTContainerHelper.service.getPublicContextProviders(ps);

            // A null or empty group list returns the public contexts unchanged, covering all
            // services.
            if (groupNames == null || groupNames.length < 1) {
                return contexts;
            }

            ArrayList names = new ArrayList(2);

            // Collects each distinct service name of the named groups, in first-seen order.
            for (int i = 0; i < groupNames.length; i++) {
                DirectoryService ds = getDirectoryService(groupNames[i]);
                String serviceName = ds.getName();
                if (!names.contains(serviceName)) {
                    names.add(serviceName);
                }
            }

            String[] slimNames = (String[]) names.toArray(new String[names.size()]);

            // copy each context's settings for the services of the groups only
            ArrayList ctxts = new ArrayList(contexts.length);
            // Builds one restricted provider per public context, so the result has the same length
            // as the public context array. Only the creation base, search base, scope, size limit
            // and search criteria of the groups' services are copied.
            for (int i = 0; i < contexts.length; i++) {
                DirectoryContextProvider ctxt = contexts[i];

                DirectoryContextProvider dcp = newDirectoryContextProvider(slimNames, null);

                for (int j = 0; j < slimNames.length; j++) {
                    String serviceName = slimNames[j];

                    dcp.setCreationBase(serviceName, ctxt.getCreationBase(serviceName));
                    dcp.setSearchBase(serviceName, ctxt.getSearchBase(serviceName));
                    dcp.setSearchScope(serviceName, ctxt.getSearchScope(serviceName));
                    dcp.setSizeLimit(serviceName, ctxt.getSizeLimit(serviceName));

                    Enumeration enn =
                            ctxt.getSearchCriteriaClasses(serviceName);
                    while (enn.hasMoreElements()) {
                        Class clazz = (Class) enn.nextElement();
                        dcp.setSearchCriteria(serviceName, clazz, ctxt.getSearchCriteria(serviceName, clazz));
                    }
                }
                ctxts.add(dcp);
            }

            return (DirectoryContextProvider[]) ctxts.toArray(new DirectoryContextProvider[ctxts.size()]);
        } catch (Exception e) {
            if (e instanceof WTException) {
                throw (WTException) e;
            }
            throw new WTException(e);
        }
    }

    // Writes the current stack to the deprecation log to show where
    // deprecated methods are called from
    private void _dumpStack() {
        try {
            // The exception is thrown only to capture the current stack. Any failure while writing
            // the log is ignored so the deprecated call itself still proceeds.
            throw new Exception("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        } catch (Exception ex) {
            try {
                DEPRECATION_LOG.println("");
                ex.printStackTrace(DEPRECATION_LOG);
                DEPRECATION_LOG.flush();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The outer loop only detects whether any member is non-persistent. On the first one it
     * rebuilds the whole set and returns, so it never continues past that member.
     */
    private void _cacheMembers(Object group, Set allMembers, boolean disable)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("===>_cacheMembers: Size of the complete members set size : " + allMembers.size());
        }
        WTPrincipal principal;
        for (Iterator it = allMembers.iterator(); it.hasNext(); ) {
            principal = (WTPrincipal) it.next();
            if (!PersistenceHelper.isPersistent(principal)) {
                HashSet persistedMember = new HashSet(allMembers.size());
                Iterator principalIterator = allMembers.iterator();
                WTArrayList nonPersistedMemberArrayList = new WTArrayList(allMembers.size());
                while (principalIterator.hasNext()) {
                    WTPrincipal pnc = (WTPrincipal) principalIterator.next();

                    // A non-persistent member is replaced by its cached counterpart when one
                    // exists. Only uncached ones go to _getPersistables, to limit database
                    // lookups.
                    if (!PersistenceHelper.isPersistent(pnc)) {
                        WTPrincipal cachedPrincipal = PrincipalCacheUtil.getPrincipal(pnc);

                        if (cachedPrincipal != null) {
                            persistedMember.add(cachedPrincipal);
                        } else {
                            nonPersistedMemberArrayList.add(pnc);
                        }
                    } else { // Else member is already persisted
                        persistedMember.add(pnc);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Size of the persisted set " + persistedMember.size());
                    logger.debug(" ===>_cacheMembers: Size of the non-persisted set " + nonPersistedMemberArrayList.size());
                }

                WTArrayList nonPersistedMemberPersistedArrayList = _getPersistables(nonPersistedMemberArrayList, disable, true);

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Size of the newly persisted set " + nonPersistedMemberPersistedArrayList.size());
                }

                // Fewer resolved than requested means some members could not be found. The
                // existing cached membership is reset, and the smaller set below is what gets
                // cached.
                if (nonPersistedMemberPersistedArrayList.size() != nonPersistedMemberArrayList.size()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ===>_cacheMembers: Size of the newly persisted set is NOT EQUAL to size of the non-persisted set");
                    }

                    // Now reset the cached group membership
                    PrincipalCacheUtil.resetGroupMembership(group);
                }

                Iterator principalItor = nonPersistedMemberPersistedArrayList.persistableIterator();    // Some of the users may not have been returned, so they may be missing from this list
                while (principalItor.hasNext()) {
                    persistedMember.add((WTPrincipal) principalItor.next());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheMembers: Updated size of the persisted set " + persistedMember.size());
                }

                PrincipalCacheUtil.cacheGroupMembers(group, persistedMember);
                return;
            }
        }

        // If here then all objects are persistent
        PrincipalCacheUtil.cacheGroupMembers(group, allMembers);

    }

    /**
     * Same rules as _cacheMembers, applied to the immediate-membership cache.
     */
    private void _cacheImmediateMembers(Object group, Set allImediateMembers, boolean disable)
            throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("===>_cacheImmediateMembers: Size of the complete members set size : " + allImediateMembers.size());
        }
        WTPrincipal principal;
        for (Iterator it = allImediateMembers.iterator(); it.hasNext(); ) {
            principal = (WTPrincipal) it.next();
            if (!PersistenceHelper.isPersistent(principal)) {
                HashSet persistedMember = new HashSet(allImediateMembers.size());
                Iterator principalIterator = allImediateMembers.iterator();
                WTArrayList nonPersistedMemberArrayList = new WTArrayList(allImediateMembers.size());
                while (principalIterator.hasNext()) {
                    WTPrincipal pnc = (WTPrincipal) principalIterator.next();

                    if (!PersistenceHelper.isPersistent(pnc)) {
                        WTPrincipal cachedPrincipal = PrincipalCacheUtil.getPrincipal(pnc);

                        if (cachedPrincipal != null) {
                            persistedMember.add(cachedPrincipal);
                        } else {
                            nonPersistedMemberArrayList.add(pnc);
                        }
                    } else { // Else member is already persisted
                        persistedMember.add(pnc);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Size of the persisted set " + persistedMember.size());
                    logger.debug(" ===>_cacheImmediateMembers: Size of the non-persisted set " + nonPersistedMemberArrayList.size());
                }

                WTArrayList nonPersistedMemberPersistedArrayList = _getPersistables(nonPersistedMemberArrayList, disable, true);

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Size of the newly persisted set " + nonPersistedMemberPersistedArrayList.size());
                }

                // Unresolved members reset the cached immediate membership before the partial set
                // is cached.
                if (nonPersistedMemberPersistedArrayList.size() != nonPersistedMemberArrayList.size()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ===>_cacheImmediateMembers: Size of the newly persisted set is NOT EQUAL to size of the non-persisted set");
                    }
                    // Now reset the cached immediate group membership
                    PrincipalCacheUtil.resetImmediateGroupMembership(group);
                }

                Iterator principalItor = nonPersistedMemberPersistedArrayList.persistableIterator();    // Some of the users may not have been returned, so they may be missing from this list
                while (principalItor.hasNext()) {
                    persistedMember.add((WTPrincipal) principalItor.next());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(" ===>_cacheImmediateMembers: Updated size of the persisted set " + persistedMember.size());
                }

                PrincipalCacheUtil.cacheImmediateGroupMembers(group, persistedMember);
                return;
            }
        }

        // If here then all objects are persistent
        PrincipalCacheUtil.cacheImmediateGroupMembers(group, allImediateMembers);

    }

    /**
     * Clears the cached parent maps of this principal and, for a group, of every member, recursing
     * through nested groups.
     */
    private void _removeCachedParents(WTPrincipal principal)
            throws WTException {

        WTPrincipal theCachedParent = PrincipalCacheUtil.getPrincipal(principal);

        if (theCachedParent != null) {
            PrincipalCacheUtil.resetParentAndImmediateParentGroupMap(theCachedParent);
        }
        if (principal instanceof WTGroup) {
            try {
                HashSet members =
                        _members((WTGroup) principal, false, (HashSet) null, false);

                Iterator it = members.iterator();

                while (it.hasNext()) {
                    _removeCachedParents((WTPrincipal) it.next());
                }
            } catch (WTException ex) {
                Throwable t = ex.getNestedThrowable();

                // Only a nested SizeLimitExceededException is tolerated, and only for an
                // organization. Any other failure, or a size limit on a plain group, is rethrown
                // wrapped.
                if (t == null || (!(t instanceof SizeLimitExceededException))) {
                    throw new WTException(ex);
                }

                if (!(principal instanceof WTOrganization)) {
                    throw new WTException(ex);
                }

                // Too many organization members to walk; reset the whole cache instead.
                try {
                    // Clears the entire principal cache, since the members to reset could not be
                    // listed.
                    PrincipalCacheUtil.reset();
                } catch (RemoteException e) {
                    throw new WTException(e);
                }
            }
        }
    }

    private void _removeCachedMembersFromParents(WTPrincipal principal)
            throws WTException {

        // The keys of the returned map are the ObjectIdentifiers of the parent groups; each one's
        // membership caches are reset. A null map means there is nothing to reset.
        Map groups = _parentGroups(principal, (String) null, (String) null,
                (HashSet) null, (HashMap) null, (HashMap) null, true);

        if (groups == null || groups.keySet() == null) {
            return;
        }

        Iterator itt = groups.keySet().iterator();
        ObjectIdentifier goid;
        while (itt.hasNext()) {
            goid = (ObjectIdentifier) itt.next();

            // reset the cached membership of each parent group
            PrincipalCacheUtil.resetGroupAndImmediateGroupMembership(goid);

        }

    }

}
