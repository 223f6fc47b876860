/*
 * Moves users, with their notebooks and personal cabinets, into the administrative domain of the
 * organization each belongs to. It also takes them out of the administrators and creator groups of
 * an organization container they have left. The public entry points pick users by name, by domain
 * (optionally with its descendant domains) or by organization membership. Called outside the
 * method server, each forwards itself there through RemoteMethodServer. On the server, each checks
 * exchange administrator rights, turns off access enforcement, runs sync on every selected user
 * inside one transaction, and then restores the prior enforcement setting. main maps a
 * command-line option to one of these entry points.
 */
package wt.inf.container;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministeredHelper;
import wt.auth.Authentication;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.team.ContainerTeamServerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;

/**
 * <BLOCKQUOTE><b>Prerequisites</b> - This class must be run as a user
 * with Administrator privileges.</BLOCKQUOTE> Synchronizes the administrative
 * domains of users, their notebooks and personal cabinets with the
 * organizations the users belong to.
 */
public final class OrganizationSync implements RemoteAccess {

    /**
     * Serves as the debug key and also as the target class name when a call is forwarded to the
     * method server.
     */
    private final static String CLASSNAME = OrganizationSync.class.getName();

    private final static String RESOURCE = "wt.inf.container.containerResource";

    /**
     * Read once at class load; when false, LOG stays null, so every LOG call in this class is
     * guarded by DEBUG first.
     */
    private final static boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);

    private final static DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    /**
     * Attribute path of a user's administrative domain id, used by the two query variants in
     * syncDomain.
     */
    private static final String DOMAIN_ID = "domainRef.key.id";

    /**
     * Starts each per-user report that sync builds.
     */
    private final static String SEPARATOR = "--------------------------------------------------------------------------------\n";

    /**
     * Exits with status 1 when authentication fails, when no arguments are given or when the first
     * argument is not a known option. Otherwise each later argument is synced on its own: a
     * failure is printed and the loop goes on, and the process exits with status 0 even if some
     * items failed. For example, "--users a b" syncs a, then b.
     */
    public static void main(String[] args) {
        try {
            // Fails early, before any sync call, if the caller cannot be authenticated.
            Authentication.getUserName();	// Sanity check
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        if (args.length == 0) {
            printUsage();
            System.exit(1);
        }

        if ("--users".equals(args[0])) {
            for (int i = 1; i < args.length; i++) {
                try {
                    syncUser(args[i]);
                }
                catch (Exception e) {
                    System.out.println("Unable to sync user: " + args[i]);
                    e.printStackTrace();
                }
            }
            System.exit(0);
        }
        else if ("--domains".equals(args[0])) {
            for (int i = 1; i < args.length; i++) {
                try {
                    syncDomain(args[i], false);
                }
                catch (Exception e) {
                    System.out.println("Unable to sync domain: " + args[i]);
                    e.printStackTrace();
                }
            }
            System.exit(0);
        }
        else if ("--domain-hierarchies".equals(args[0])) {
            for (int i = 1; i < args.length; i++) {
                try {
                    syncDomain(args[i], true);
                }
                catch (Exception e) {
                    System.out.println("Unable to sync domain hierarchy: " + args[i]);
                    e.printStackTrace();
                }
            }
            System.exit(0);
        }
        else if ("--organizations".equals(args[0])) {
            for (int i = 1; i < args.length; i++) {
                try {
                    syncOrganization(args[i]);
                }
                catch (Exception e) {
                    System.out.println("Unable to sync organization: " + args[i]);
                    e.printStackTrace();
                }
            }
            System.exit(0);
        }
        else {
            printUsage();
            System.exit(1);
        }
    }

    private static void printUsage() {
        System.out.println("Usage: java wt.inf.container.OrganizationSync" + " selection-options");
        System.out.println("\tselection-options:");
        System.out.println("\t\t[--users user-list] | [--domains domain-list] |");
        System.out.println("\t\t[--domain-hierarchies domain-list] |");
        System.out.println("\t\t[--organizations organization-list]");
        System.out.println("\tuser-list:\t\tA space-separated list of user names");
        System.out.println("\tdomain-list:\t\tA space-separated list of domain paths");
        System.out.println("\torganization-list:\tA space-separated list of organization names");
    }

    /**
     * Looks the user up through a directory provider built with no explicit services, requires
     * that user to be persistent, then syncs a re-read, locked copy in its own transaction.
     */
    public static void syncUser(String userName) throws Exception {

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.enter(CLASSNAME, "syncUser", new Object[] {
                userName
            });
        }

        if (RemoteMethodServer.ServerFlag) {
            checkAccess();
            // setAccessEnforced returns the previous setting, which the outer finally restores
            // even when the lookup below throws.
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                DirectoryContextProvider provider =
                    OrganizationServicesHelper.manager.newDirectoryContextProvider(
                        (String[])null, (String[])null);
                WTUser user = OrganizationServicesHelper.manager.getUser(userName, provider);
                // Lookup failures throw before the transaction starts, so they reach the caller;
                // failures during sync are caught below instead.
                if (user == null) {
                    throw new WTException("Unable to find user: " + userName);
                }
                if (!PersistenceHelper.isPersistent(user)) {
                    throw new WTException("Trying to sync user \"" + user.getName()
                        + "\" which is not Persistent in Windchill yet");
                }
                Transaction tx = new Transaction();
                try {
                    tx.start();
                    // Re-reads and locks the user, the same call the other entry points use with
                    // the comment "lock the object".
                    sync((WTUser)PersistenceServerHelper.manager.restore(user, false, true, false, true));
                    tx.commit();
                    // Setting tx to null after commit tells the finally block there is nothing to
                    // roll back; an exception before this point leaves tx set, so the whole sync
                    // is rolled back.
                    tx = null;
                }
                catch (Exception e) {
                    sendFeedback("Could not sync user. Check MethodServer log for details. User: " + user);
                    e.printStackTrace();
                }
                finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
        }
        else {
            // On a client, the same method is invoked by name on the method server with matching
            // parameter types, where it then takes the server branch above.
            RemoteMethodServer.getDefault().invoke(
                "syncUser",
                CLASSNAME,
                (Object)null,
                new Class[] { String.class },
                new Object[] { userName } );
        }

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.exit(CLASSNAME, "syncUser");
        }
    }

    /**
     * With hierarchy false, syncs the enabled users whose domain is exactly the one at domainPath;
     * with true, syncs enabled users in that domain and in every domain returned by
     * getDescendentDomainIds. All users share one transaction, so a failure on any user rolls back
     * the whole call.
     */
    public static void syncDomain(String domainPath, boolean hierarchy) throws Exception {

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.enter(CLASSNAME, "syncDomain", new Object[] {
                domainPath,
                valueOf(hierarchy)
            });
        }

        if (RemoteMethodServer.ServerFlag) {
            checkAccess();
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(domainPath);
                if (domain == null) {
                    throw new WTException("Domain not found: " + domainPath);
                }
                Transaction tx = new Transaction();
                try {
                    tx.start();
                    // Because the queried rows are locked here, sync works on the returned users
                    // directly, without the restore call used by the other entry points.
                    QuerySpec qSpec = new QuerySpec(WTUser.class);
                    qSpec.setLock(true);	// lock the rows coming back
                    if (hierarchy) {
                        AdministrativeDomain ancestorDomain = domain;
                        // The index 0 in the int array ties each condition to the single class in
                        // this query.
                        qSpec.appendWhere(new SearchCondition(
                            WTUser.class,
                            DOMAIN_ID,
                            AdministrativeDomainServerHelper.manager.getDescendentDomainIds(
                                AdminDomainRef.newAdminDomainRef(ancestorDomain))),
                            new int[] { 0 });
                    }
                    else {
                        qSpec.appendWhere(new SearchCondition(
                            WTUser.class,
                            DOMAIN_ID,
                            SearchCondition.EQUAL,
                            PersistenceHelper.getObjectIdentifier(domain).getId()),
                            new int[] { 0 });
                    }
                    // Whichever domain condition was chosen, it is ANDed with a check that the
                    // user is not disabled, so disabled users are skipped.
                    qSpec.appendAnd();
                    qSpec.appendWhere(
                        new SearchCondition(
                            WTUser.class,
                            "disabled",
                            "FALSE"),
                        new int[] { 0 });
                    Enumeration results = PersistenceServerHelper.manager.query(qSpec);
                    while (results.hasMoreElements()) {
                        WTUser user	= (WTUser)results.nextElement();
                        sync(user);
                    }
                    tx.commit();
                    tx = null;
                }
                catch (Exception e) {
                    sendFeedback("Could not sync domain. Check MethodServer log for details. Domain: " + domain);
                    e.printStackTrace();
                }
                finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
        }
        else {
            // hierarchy is boxed with valueOf because invoke takes an Object array, while the
            // Class array declares the primitive boolean parameter.
            RemoteMethodServer.getDefault().invoke(
                "syncDomain",
                CLASSNAME,
                (Object)null,
                new Class[] { String.class, boolean.class },
                new Object[] { domainPath, valueOf(hierarchy) } );
        }

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.exit(CLASSNAME, "syncDomain");
        }
    }

    /**
     * Walks the organization's members and syncs only the persistent ones, each re-read and locked
     * first; non-persistent members are skipped with no report. One transaction covers all
     * members.
     */
    public static void syncOrganization(String organizationName) throws Exception {

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.enter(CLASSNAME, "syncOrganization", new Object[] {
                organizationName
            });
        }

        if (RemoteMethodServer.ServerFlag) {
            checkAccess();
            boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                DirectoryContextProvider provider =
                    OrganizationServicesHelper.manager.newDirectoryContextProvider(
                        (String[])null, (String[])null);
                WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(organizationName, provider);
                if (organization == null) {
                    throw new WTException("Unable to find organization: " + organizationName);
                }
                Transaction tx = new Transaction();
                try {
                    tx.start();
                    Enumeration users = organization.members();
                    while (users.hasMoreElements()) {
                        WTUser user = (WTUser)users.nextElement();
                        if (PersistenceHelper.isPersistent(user)) {
                            // lock the object
                            user = (WTUser)PersistenceServerHelper.manager.restore(user, false, true, false, true);
                            sync(user);
                        }
                    }
                    tx.commit();
                    tx = null;
                }
                catch (Exception e) {
                    sendFeedback("Could not sync organization. Check MethodServer log for details. Organization: " + organization);
                    e.printStackTrace();
                }
                finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
        }
        else {
            RemoteMethodServer.getDefault().invoke(
                "syncOrganization",
                CLASSNAME,
                (Object)null,
                new Class[] { String.class },
                new Object[] { organizationName } );
        }

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.exit(CLASSNAME, "syncOrganization");
        }
    }

    /**
     * Works out the target domain and the organization container the user is leaving. It then
     * applies its steps in order: move the user, fix internal org groups, move notebooks and the
     * personal cabinet to the same domain, and drop the user from the old container's
     * administrators and creators. The outcome is gathered into one report passed to sendFeedback,
     * and the caller owns the transaction.
     */
    private static void sync(WTUser user) throws Exception {

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.enter(CLASSNAME, "sync", new Object[] {
                user.getDn()
            });
        }

        WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(user);
        AdministrativeDomain domain = DomainAdministeredHelper.getAdminDomain(user);
        WTContainer oldContainer = WTContainerHelper.getContainerRef(domain).getReferencedContainerReadOnly();
        AdminDomainRef domainRef = null;
        OrgContainer oldOrgContainer = null;
        // Without an organization, a user keeps its current domain if it has one and otherwise
        // goes to the unaffiliated domain; any org container it currently sits in counts as the
        // old one.
        if (organization == null) {
            domainRef = (domain != null) ? DomainAdministeredHelper.getAdminDomainRef(user) : UnaffiliatedDomain.get();
            oldOrgContainer = (oldContainer instanceof OrgContainer) ? (OrgContainer)oldContainer : null;
        }
        else {
            // With an organization, the target is that organization's domain. The current
            // container counts as old only if it is an org container other than the one of the
            // user's organization.
            domainRef = DomainAdministeredHelper.getAdminDomainRef(organization);
            oldOrgContainer = (oldContainer instanceof OrgContainer)
                  && !PersistenceHelper.isEquivalent(oldContainer,
                          WTContainerHelper.service.getOrgContainer(organization)) ? (OrgContainer)oldContainer : null;
        }

        StringBuffer log = new StringBuffer(SEPARATOR);

        // update the user to the correct new domain
        if (!domainRef.equals(DomainAdministeredHelper.getAdminDomainRef(user))) {
            // changeAdministrativeDomain returns the updated object, which replaces user so that
            // later steps work on the new copy.
            user = (WTUser)AdministrativeDomainHelper.manager.changeAdministrativeDomain(user, domainRef);
            log.append("Moved user: \"").append(user.getName()).append("\" to domain: ").append(
                AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef)).append('\n');
        }
        else {
            log.append("Did not update domain of user: \"").append(user.getName()).append("\"\n");
        }

        // fix the internal org groups of the user
        ContainerTeamServerHelper.service.fixInternalOrgGroups(user);

        // move the user's notebooks to the new domain
        Enumeration notebooks = NotebookHelper.service.getNotebooks(user, true);
        // Every notebook is moved whatever its current domain, unlike the user and cabinet, whose
        // domains are compared first.
        while (notebooks.hasMoreElements()) {
            Notebook notebook = (Notebook)notebooks.nextElement();
            // lock the object
            notebook = (Notebook)PersistenceServerHelper.manager.restore(notebook, false, true, false, true);
            notebook = (Notebook)AdministrativeDomainHelper.manager.changeAdministrativeDomain(notebook, domainRef);
        }

        // update the user's personal cabinet
        Cabinet personalCabinet = FolderHelper.service.getPersonalCabinet(user);
        // A cabinet already in the target domain is neither locked nor changed.
        if (!domainRef.equals(DomainAdministeredHelper.getAdminDomainRef(personalCabinet))) {
            // lock the object
            personalCabinet = (Cabinet)PersistenceServerHelper.manager.restore(personalCabinet, false, true, false, true);
            personalCabinet = (Cabinet)AdministrativeDomainHelper.manager.changeAdministrativeDomain(personalCabinet, domainRef);
            log.append("Moved personal cabinet of user: \"").append(user.getName()).append("\" to domain: ").append(
                AdministrativeDomainServerHelper.manager.getLogDomainPath(domainRef)).append('\n');
        }
        else {
            log.append("Did not update domain of personal cabinet for user: \"").append(user.getName()).append("\"\n");
        }

        // remove the user from administrators and creators on the old org side of things
        if (oldOrgContainer != null) {
            // removeMember reports whether the user was a member, so only real removals are
            // logged.
            if (removeMember(user, oldOrgContainer.getAdministratorsReference())) {
                log.append("Removed user: \"").append(user.getName()).append(
                    "\" from administrators of container: \"").append(
                    WTContainerServerHelper.getLogPath(oldOrgContainer)).append("\"\n");
            }
            // Each creators link of the old container holds its own group, and the user is taken
            // out of every one that contains it.
            Collection creators = oldOrgContainer.getCreatorsMap().values();
            for (Iterator it = creators.iterator(); it.hasNext();) {
                CreatorsLink creator = (CreatorsLink)it.next();
                if (removeMember(user, creator.getCreatorsRef())) {
                    log.append("Removed user: \"").append(user.getName()).append("\" from creators: ").append(creator).append("\n");
                }
            }
        }
        else {
            log.append("No old org container to update for user: \"").append(user.getName()).append("\"\n");
        }

        // The report has one line each for the user, the personal cabinet and the old container,
        // whether or not anything changed.
        sendFeedback(log.toString());

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.exit(CLASSNAME, "sync");
        }
    }

    /**
     * Holds the object id of the unaffiliated domain under the exchange container, looked up once
     * when this nested class is first initialized by a call to get. If the domain is missing,
     * initialization fails with ExceptionInInitializerError, and later uses of the class fail with
     * NoClassDefFoundError.
     */
    private static final class UnaffiliatedDomain {

        private static final ObjectIdentifier oid;

        static {
            try {
                AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(
                    AdministrativeDomainHelper.UNAFFILIATED_DOMAIN,
                    WTContainerHelper.getExchangeRef());
                if (domain == null) {
                    throw new WTException("Could not find unaffiliated domain with path: " +
                        AdministrativeDomainHelper.UNAFFILIATED_DOMAIN);
                }
                oid = PersistenceHelper.getObjectIdentifier(domain);
            }
            catch (WTException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        /**
         * Builds a new reference from the cached id on every call.
         */
        static AdminDomainRef get() throws WTException {
            return AdminDomainRef.newAdminDomainRef(oid);
        }

    } // end of UnaffiliatedDomain class

    /**
     * Lets the call through only if the session principal administers the exchange container.
     * Otherwise it emits a NOT_AUTHORIZED access event for MODIFY on that container and throws
     * NotAuthorizedException naming the principal.
     */
    private static void checkAccess() throws Exception {
        if (! WTContainerHelper.service.isAdministrator(
            WTContainerHelper.getExchangeRef(),
            SessionHelper.getPrincipal())) {
            WTMessage eventMessage;
            WTMessage message =
                eventMessage =
                    new WTMessage(
                        RESOURCE,
                        containerResource.ORG_SYNCH_ADMIN_REQUIRED,
                        new Object[] { WTContainerHelper.getExchangeRef().getReferencedContainer()});
            AccessControlHelper.manager.emitAccessEvent(
                "NOT_AUTHORIZED",
                WTContainerHelper.getExchangeRef().getReferencedContainer(),
                AccessPermission.MODIFY,
                message);
            throw new NotAuthorizedException((Exception)null, RESOURCE,
                containerResource.ORG_SYNCH_ADMIN_REQUIRED,
                new Object[] {SessionHelper.getPrincipal().getName()});
        }
    }

    /**
     * Passes the text to the debug log only when debugging and reporting are on; otherwise the
     * feedback is dropped.
     */
    private static void sendFeedback(String feedback) throws Exception {

        if (DEBUG && DebugProperties.isReport(OrganizationSync.class)) {
            LOG.enter(CLASSNAME, feedback);
        }

    }

    /**
     * Resolves a fresh reference built from ref to its group, and returns true only when the user
     * was a member and has been removed.
     */
    private static boolean removeMember(WTUser user, WTPrincipalReference ref) throws WTException {
        WTGroup group = (WTGroup)WTPrincipalReference.newWTPrincipalReference(ref).getPrincipal();
        if (group.isMember(user)) {
            group.removeMember(user);
            return true;
        }
        return false;
    }

    /**
     * Boxes b by returning one of the two shared Boolean constants.
     */
    private static Boolean valueOf(boolean b) {
        return (b) ? Boolean.TRUE : Boolean.FALSE;
    }

}
