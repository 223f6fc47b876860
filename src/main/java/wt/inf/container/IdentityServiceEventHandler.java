/*
 * Keeps namespaces and directory entries in step when a container's identity changes, and resolves
 * which container namespaces a given contained type. The constructor registers two listeners on
 * the container service's manager, one for pre-change and one for post-change identity events, and
 * loads the configured set of business-namespace types. Before a change, if the container's
 * business namespace or organization will differ, preChangeIdentity pages through the container's
 * child containers and then its other identified contained objects, rewrites each identification
 * object and applies each page with one changeIdentities call. After a change, postChangeIdentity
 * renames and/or moves the container's directory node, or for an org container its organization,
 * through a SubtreeUpdater. Both listeners switch off access enforcement and act as administrator,
 * and they put the prior settings back in finally blocks.
 */
package wt.inf.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.IdentityServiceEvent;
import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Package-private and final; each instance is built by a StandardWTContainerService and keeps that
 * service for its lifetime.
 */
final class IdentityServiceEventHandler {

    /**
     * Resource bundle name passed with the message keys of the WTContainerException thrown when a
     * rename or move would clash with an existing directory entry.
     */
    private static final String RESOURCE = "wt.inf.container.containerResource";

    /**
     * Name of class for which report messages are logged.
     */
    private static final String CLASSNAME = IdentityServiceEventHandler.class.getName();

    /**
     * Enable/disable debugging
     */
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);

    /**
     * Used for debugging...
     */
    private static final DebugWriter LOG = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;

    /**
     * Index array for appendWhere; it points each condition at the first and only class in each
     * query's from clause.
     */
    private static final int[] ZERO = { 0 };

    final private StandardWTContainerService service;

    /**
     * A set of container types which are in the business namespace.
     */
    final private Set businessNamespace;

    /**
     * The default page size
     */
    private final int PAGE_SIZE = 1000;

    /**
     * The listeners never read businessNamespace, so they can be registered before it is loaded;
     * if loading throws a WTRuntimeException, they are already attached.
     */
    IdentityServiceEventHandler(StandardWTContainerService service) throws WTException {
        this.service = service;
        addEventListeners(this.service);
        this.businessNamespace = loadBusinessNamespace();
    }

    WTContainer getNamespace(Class type, WTContainer container) throws WTException {
        if (!WTContained.class.isAssignableFrom(type))
            throw new WTContainerException("Not WTContained: " + type.getName());

        // Types found in businessNamespace are namespaced by the given container itself; any other
        // WTContained type walks up to the nearest ancestor flagged as a business namespace, which
        // may still be the given container.
        WTContainer ns = !businessNamespace.contains(type) ? getBusinessNamespace(WTContainerRef.newWTContainerRef(container)) : container;
        return ns;
    }

    /**
     * Recurses through parent references until it reaches a container whose business-namespace
     * flag is set; the flag is read from the read-only copy, and the container returned is fetched
     * through getReferencedContainer.
     */
    private WTContainer getBusinessNamespace(WTContainerRef ref) {
        WTContainer container = ref.getReferencedContainerReadOnly();
        WTContainer ns = null;
        if (container.isBusinessNamespace()) {
            ns = ref.getReferencedContainer();
        } else {
            ns = getBusinessNamespace(ref.getParentRef());
        }

        return ns;

    }

    private void addEventListeners(StandardWTContainerService service) {

        // The conceptual class name scopes both adapters to this service's events.
        String conceptualClass = service.getConceptualClassname();

        service.getManagerService().addEventListener(new ServiceEventListenerAdapter(conceptualClass) {
            /**
             * Handle multiple changes executed in a transaction. This method is called when an
             * IdentityServiceEvent with an eventType of <code>PRE_CHANGE_IDENTITY</code> is fired.
             * This call will contain one or more WTContainers in the keyset of the WTKeyedMap.
             *
             * @param event - the <code>IdentityServiceEvent</code> being handled
             **/
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                WTKeyedMap map = (WTKeyedMap) ((IdentityServiceEvent) event).getEventTarget();
                // Events that carry no container keys are ignored before any session or access
                // setting is touched.
                if (!map.wtKeySet().containsInstance(WTContainer.class))
                    return;
                // The value saved from newContext is set back in finally, after access enforcement
                // is restored, so the administrator switch below lasts only for this handler.
                SessionContext current = SessionContext.newContext();
                // setAccessEnforced returns the previous setting, which the finally block restores
                // even when preChangeIdentity throws.
                boolean orgVal = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    SessionHelper.manager.setAdministrator();
                    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                        WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();
                        Persistable key = entry.getKeyAsPersistable();
                        // The map can mix containers with other identified objects; only the
                        // containers are handled here.
                        if (!(key instanceof WTContainer))
                            continue;
                        preChangeIdentity((WTContainer) key, (WTContainerIdentity) entry.getValue());
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(orgVal);
                    SessionContext.setContext(current);
                }
            }
        }, IdentityServiceEvent.generateEventKey("PRE_CHANGE_IDENTITY"));

        service.getManagerService().addEventListener(new ServiceEventListenerAdapter(conceptualClass) {
            /**
             * Handle multiple changes executed in a transaction. This method is called when an
             * IdentityServiceEvent with an eventType of <code>POST_CHANGE_IDENTITY</code> is fired.
             * This call will contain one or more WTContainers in the keyset of the WTKeyedMap.
             *
             * @param event - the <code>IdentityServiceEvent</code> being handled
             **/
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                // Same guard and session handling as the pre-change listener, but each container
                // goes to postChangeIdentity, which updates the directory.
                WTKeyedMap map = (WTKeyedMap) ((IdentityServiceEvent) event).getEventTarget();
                if (!map.wtKeySet().containsInstance(WTContainer.class))
                    return;
                SessionContext current = SessionContext.newContext();
                boolean orgVal = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    SessionHelper.manager.setAdministrator();
                    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                        WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();
                        Persistable key = entry.getKeyAsPersistable();
                        if (!(key instanceof WTContainer))
                            continue;
                        postChangeIdentity((WTContainer) key, (WTContainerIdentity) entry.getValue());
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(orgVal);
                    SessionContext.setContext(current);
                }
            }
        }, IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));
    }

    /**
     * Works out which of the two namespaces actually changes; a null reference means that part is
     * left alone, and if both are null nothing is queried.
     */
    private void preChangeIdentity(WTContainer container, WTContainerIdentity newIdentity) throws WTException {
        WTContainerRef newBusinessNamespaceReference = null;
        // A container that is itself a business namespace keeps being its own namespace, so moving
        // it never changes its children's business namespace.
        if (container.isBusinessNamespace()) {
            newBusinessNamespaceReference = null;
        } else if (container.getContainerReference().equals(newIdentity.getContainerReference())) {
            newBusinessNamespaceReference = null;
        } else {
            // Both ends are resolved by walking parents; a move between two parents under the same
            // business namespace, say from one folder-like container to a sibling, leaves
            // newBusinessNamespaceReference null.
            WTContainer currentBusinessNamespace = getBusinessNamespace(WTContainerRef.newWTContainerRef(container));
            WTContainer futureBusinessNamespace = getBusinessNamespace(newIdentity.getContainerReference());
            if (PersistenceHelper.isEquivalent(futureBusinessNamespace, currentBusinessNamespace)) {
                newBusinessNamespaceReference = null;
            } else {
                newBusinessNamespaceReference = WTContainerRef.newWTContainerRef(futureBusinessNamespace);
            }
        }
        WTPrincipalReference oldOrganizationNamespaceReference = container.getOrganizationReference();
        WTPrincipalReference newOrganizationNamespaceReference = null;
        // The organization counts as changed only when both the old and the new reference are set
        // and they differ; a null on either side leaves it unchanged.
        if (newIdentity.getOrganizationReference() != null && oldOrganizationNamespaceReference != null
                && !oldOrganizationNamespaceReference.equals(newIdentity.getOrganizationReference())) {
            newOrganizationNamespaceReference = newIdentity.getOrganizationReference();
        } else {
            newOrganizationNamespaceReference = null;
        }
        if ((newOrganizationNamespaceReference == null) && (newBusinessNamespaceReference == null)) {
            if (DEBUG && DebugProperties.isReport(this))
                LOG.report("IdentityServiceEventHandler --> " + "Neither the namespace nor the organization changed for container: " + '"'
                        + WTContainerServerHelper.getLogPath(container) + '"' + " and identity: " + '"' + newIdentity + '"');
            return;
        }

        // sid stays 0 until a paging session opens, so the finally block closes a session only if
        // one was opened.
        PagingQueryResult result = null;
        long sid = 0;
        int currentPosition = 0;
        int total = 0;

        // First WTContainers
        try {
            QuerySpec qSpec = new QuerySpec(WTContainer.class);
            // Rows are read with a lock so that no other writer can change these objects while
            // their identities are rewritten.
            qSpec.setLock(true);
            qSpec.appendWhere(WTContainerHelper.getWhereContainerIs(container), ZERO);
            qSpec.appendAnd();
            // Only child containers that are not business namespaces are rewritten; a
            // business-namespace child keeps its own namespace.
            qSpec.appendWhere(new SearchCondition(WTContainer.class, "containerInfo.businessNamespace", "FALSE"), ZERO);
            do {
                // The first pass opens the session and records the total; later passes fetch by
                // offset within that session.
                if (result == null) {
                    result = PagingSessionHelper.openPagingSession(currentPosition, PAGE_SIZE, qSpec, false);
                    sid = result.getSessionId();
                    total = result.getTotalSize();

                } else {
                    result = PagingSessionHelper.fetchPagingSession(currentPosition, PAGE_SIZE, sid);
                }
                // Each page becomes one collection, one changeIdentities call and one refresh.
                WTCollection containerCollection = new WTHashSet(PAGE_SIZE);
                while (result.hasMoreElements()) {
                    containerCollection.add(result.nextElement());
                }
                updateIdentities(containerCollection, newBusinessNamespaceReference, newOrganizationNamespaceReference, oldOrganizationNamespaceReference);
                // The collection is refreshed after changeIdentities so that the objects it holds
                // reflect the updated identities.
                CollectionsHelper.manager.refresh(containerCollection);
                // Advances by the rows actually returned; with 2500 matches the pages start at 0,
                // 1000 and 2000, and the third returns 500, ending the loop at 2500. With no
                // matches total is 0 and the loop runs once on an empty page.
                currentPosition = currentPosition + result.size();

            } while (currentPosition < total);

        } finally {
            if (sid > 0) {
                PagingSessionHelper.closePagingSession(sid);
            }
        }

        // Now the other contained, identified objects
        sid = 0;
        // The counters are reset so that the second query opens a fresh paging session.
        currentPosition = 0;
        total = 0;
        result = null;
        try {
            QuerySpec querySpec = new QuerySpec(WTContained.class);
            querySpec.setLock(true);
            querySpec.appendWhere(WTContainerHelper.getWhereContainerIs(container), ZERO);
            // The first table expression is narrowed to Identified implementors that are not
            // WTContainer descendants, since containers were handled in the first pass.
            ClassTableExpression cachedTE = (ClassTableExpression) querySpec.getFromClause().getTableExpressionAt(0);
            try {
                List list = new ArrayList(1);
                list.add(WTContainer.class);
                cachedTE.setExcludedDescendants(list);
                list = new ArrayList(1);
                list.add(Identified.class);
                cachedTE.setIncludedInterfaces(list);
            } catch (WTPropertyVetoException pve) {
                // A veto on these query settings is rethrown as a WTContainerException, which
                // aborts the whole pre-change handling.
                throw new WTContainerException(pve);
            }
            do {
                if (result == null) {
                    result = PagingSessionHelper.openPagingSession(currentPosition, PAGE_SIZE, querySpec, false);
                    sid = result.getSessionId();
                    total = result.getTotalSize();

                } else {
                    result = PagingSessionHelper.fetchPagingSession(currentPosition, PAGE_SIZE, sid);
                }
                WTCollection objectCollection = new WTHashSet(PAGE_SIZE);
                while (result.hasMoreElements()) {
                    // Like the container query above, this query returns each object directly.
                    objectCollection.add(result.nextElement());
                }
                updateIdentities(objectCollection, newBusinessNamespaceReference, newOrganizationNamespaceReference, oldOrganizationNamespaceReference);
                CollectionsHelper.manager.refresh(objectCollection);
                currentPosition = currentPosition + result.size();

            } while (currentPosition < total);

        } finally {
            if (sid > 0) {
                PagingSessionHelper.closePagingSession(sid);
            }
        }
    }

    /**
     * Every object in the collection must implement Identified, or the cast below throws
     * ClassCastException.
     */
    private void updateIdentities( WTCollection objects, WTContainerRef newBusinessNamespaceRef, WTPrincipalReference newOrganizationNamespaceReference,
            WTPrincipalReference oldOrganizationNamespaceReference ) throws WTException {

        Iterator iter = objects.persistableIterator();
        // Each object maps to its own identification object, edited or not, and the whole page is
        // applied in one changeIdentities call.
        WTKeyedMap map = new WTKeyedHashMap(objects.size());
        while (iter.hasNext()) {
            Identified object = (Identified) iter.next();
            map.put(object, getIdentifiedObject(object, newBusinessNamespaceRef, newOrganizationNamespaceReference, oldOrganizationNamespaceReference));

        }
        IdentityHelper.service.changeIdentities(map);

    }

    /**
     * Edits the object's existing identification object and returns it, so the caller can use it
     * for this object's map entry.
     */
    private IdentificationObject getIdentifiedObject(Identified object, WTContainerRef newBusinessNamespaceRef, WTPrincipalReference newOrganizationNamespaceReference,
            WTPrincipalReference oldOrganizationNamespaceReference) throws WTException {
        IdentificationObject identity = object.getIdentificationObject();

        // Only identities that are container namespaces receive the new business namespace
        // reference.
        if (newBusinessNamespaceRef != null && identity instanceof WTContainerNamespace) {
            WTContainerNamespace containerNamespace = (WTContainerNamespace) identity;
            try {
                containerNamespace.setNamespaceReference(newBusinessNamespaceRef);
                if (DEBUG && DebugProperties.isReport(this))
                    LOG.report("IdentityServiceEventHandler --> " + " Updated container ns for object: " + '"' + IdentityFactory.getDisplayIdentity(object) + '"');
            } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
            }
        }

        // oldOrganizationNamespaceReference is never null when newOrganizationNamespaceReference
        // is set, because preChangeIdentity sets the new one only when both are present.
        if (newOrganizationNamespaceReference != null && identity instanceof OrganizationOwnedIdentificationObjectNamespace) {
            OrganizationOwnedIdentificationObjectNamespace orgNamspace = (OrganizationOwnedIdentificationObjectNamespace) identity;
            // Only identities owned by the container's old organization are moved; an object owned
            // by another organization keeps its owner.
            if (oldOrganizationNamespaceReference.equals(orgNamspace.getOrganizationReference())) {
                try {
                    orgNamspace.setOrganizationReference(newOrganizationNamespaceReference);
                    if (DEBUG && DebugProperties.isReport(this))
                        LOG.report("IdentityServiceEventHandler --> " + " Updated organization ns for object: " + '"' + IdentityFactory.getDisplayIdentity(object) + '"');
                } catch (WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
            }
        }
        return identity;
    }

    /**
     * Exchange containers are skipped entirely; otherwise the directory is updated only when the
     * name or parent really changed.
     */
    private void postChangeIdentity(WTContainer container, WTContainerIdentity newIdentity) throws WTException {
        if (WTContainerHelper.isExchangeContainer(container)) {
            return;
        }
        String oldName = container.getName().trim();
        String newName = null;
        // The new name is compared with the trimmed old name, and the trimmed new name is kept
        // only when they differ.
        if (newIdentity.getName().equals(oldName)) {
            newName = null;
        } else {
            newName = newIdentity.getName().trim();
        }
        WTContainer newParent = null;
        if (container.getContainerReference().equals(newIdentity.getContainerReference())) {
            newParent = null;
        } else {
            // The new parent is resolved to a full container only when the parent reference
            // changed.
            newParent = WTContainerRef.newWTContainerRef(newIdentity.getContainerReference()).getReferencedContainer();
        }
        // A change in case alone, such as "Design" to "design", is not acted on unless the parent
        // also changed.
        if ((newName != null && !oldName.equalsIgnoreCase(newName)) || newParent != null) {
            // doRefresh holds the previous access-enforcement setting, which is restored in
            // finally.
            boolean doRefresh = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Org containers update their organization entry, containers that are neither org
                // containers nor ContainerTeamManaged update an infrastructure node, and any other
                // container is left untouched.
                if (container instanceof OrgContainer) {
                    // newParent and newName fill the updater's oldParent and oldName; a null in
                    // either means no move or no rename.
                    new OrgSubtreeUpdater(container, newParent, newName).update();
                } else if (!(container instanceof ContainerTeamManaged)) {
                    new SubtreeUpdater(container, newParent, newName).update();
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(doRefresh);
            }
        } else {
            if (DEBUG && DebugProperties.isReport(this))
                LOG.report("IdentityServiceEventHandler --> " + "Neither the name nor the parent changed for container: " + '"'
                        + WTContainerServerHelper.getLogPath(container) + '"' + " and identity: " + '"' + newIdentity + '"');
        }
    }

    /**
     * updates the directory
     */
    private static class SubtreeUpdater {

        /**
         * The container whose directory entry is renamed or moved; its getName gives the name the
         * entry ends up with.
         */
        protected final WTContainer target;
        /**
         * Null unless the parent changed; when set, it selects the context in which the entry is
         * looked up before the move.
         */
        protected final WTContainer oldParent;
        /**
         * Null unless the name changed; when set, it is the name used to find the current entry.
         */
        protected final String oldName;

        SubtreeUpdater( WTContainer target, WTContainer oldParent, String oldName ) {

            this.target = target;
            this.oldParent = oldParent;
            this.oldName = oldName;
        }

        /**
         * update the directory
         */
        final void update() throws WTException {

            // The new context is always built, while the old context exists only for a move, where
            // the new subtree is saved for the target's container first.
            DirectorySubtree newSubtree = getNewSubtree();
            DirectoryContextProvider newCtx = OrganizationServicesHelper.manager.newDirectoryContextProvider(newSubtree);
            DirectoryContextProvider oldCtx = null;

            if (oldParent != null) {
                DirectoryHelperSvr.save(newSubtree, target.getContainer());
                oldCtx = OrganizationServicesHelper.manager.newDirectoryContextProvider(getOldSubtree());
            }

            update(newCtx, oldCtx);
        }

        /**
         * the new path to the target
         */
        DirectorySubtree getNewSubtree() throws WTException {

            // The target's own subtree ends with the target itself; dropping that last element
            // gives the parent level where its node lives, so a path [a, b, c] becomes [a, b].
            DirectorySubtree st = WTContainerHelper.service.getSubtree(target);
            Object[] path = st.getPath();
            if (path.length == 0) {
                st.getContext();
            } else {
                // remove "self" from path
                Object newTarget = path[path.length - 1];
                Object[] tmp = new Object[path.length - 1];
                System.arraycopy(path, 0, tmp, 0, tmp.length);
                st.setPath(tmp);
            }
            return st;
        }

        /**
         * the old path to the target
         */
        DirectorySubtree getOldSubtree() throws WTException {
            // The old parent's subtree is extended with a node named after the target's class,
            // giving the level at which the target's node sat before the move.
            DirectorySubtree oldSubtree = WTContainerHelper.service.getSubtree(oldParent);
            oldSubtree.addNode(target.getClass().getName(), DirectoryInfrastructureNode.class);
            return oldSubtree;
        }

        /**
         * moves/renames the target in the directory.
         */
        void update( DirectoryContextProvider contextProvider, DirectoryContextProvider oldContextProvider ) throws WTException {

            // Get the target's node, looking it up by the old name and in the old context when given
            String name = (oldName == null) ? target.getName() : oldName;
            // When oldContextProvider is given the node is searched there, otherwise in the new
            // context.
            DirectoryContextProvider dcp = (oldContextProvider == null) ? contextProvider : oldContextProvider;
            DirectoryInfrastructureNode node = OrganizationServicesHelper.manager.getNode(name, dcp);
            // A missing node is only logged, so a container without a directory entry does not
            // block the identity change.
            if (node == null) {

                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> "
                            + "Could not find current node: " + '"' + name + '"' + " in context: "
                            + '"' + dcp.getSearchBase(dcp.getPrimaryService()) + '"');
                }

                // No reason to blow up
                return;
            }

            // If a node does not exist with the updated name, ok...
            DirectoryInfrastructureNode futureNode = OrganizationServicesHelper.manager.getNode(target.getName(), contextProvider);
            // If an entry with the target's name already exists in the destination context, the
            // change is refused before anything is renamed or moved.
            if (futureNode != null) {
                throw new WTContainerException(RESOURCE, containerResource.UNABLE_TO_CHANGE_CONTAINER_IDENTITY, new Object[] { WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(target)),
                        futureNode.getDistinguishedName() });
            }

            if (oldName != null) {
                // The name changed, rename first
                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> " + "Renaming node " + '"' + node.getDistinguishedName() + '"' + " with new name: " + '"' + target.getName()
                            + '"');
                }
                // The rename runs before the move, and the node it returns is the one passed to
                // move.
                node = OrganizationServicesHelper.manager.rename(node, target.getName());
            }
            if (oldContextProvider != null) {
                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> " + "Moving node " + '"' + node.getDistinguishedName() + '"' + " to context: "
                            + '"' + contextProvider.getCreationBase(contextProvider.getPrimaryService()) + '"');
                }

                // Runs only when a parent change supplied an old context.
                OrganizationServicesHelper.manager.move(node, contextProvider);

            }
        }
    }

    /**
     * Handles org containers, whose directory entry is an organization instead of an
     * infrastructure node.
     */
    private static final class OrgSubtreeUpdater extends SubtreeUpdater {

        OrgSubtreeUpdater( WTContainer target, WTContainer oldParent, String oldName ) {
            // The cast makes construction fail with ClassCastException for any target that is not
            // an OrgContainer.
            super((OrgContainer) target, oldParent, oldName);
        }

        DirectorySubtree getOldSubtree() throws WTException {
            // Unlike the base class, no class-named node is added, so the organization is looked
            // up directly under the old parent's subtree.
            return WTContainerHelper.service.getSubtree(oldParent);
        }

        void update( DirectoryContextProvider contextProvider, DirectoryContextProvider oldContextProvider ) throws WTException {
            // Get the target's organization, looking it up by the old name and in the old context when given
            String name = (oldName == null) ? target.getName() : oldName;
            // Lookup follows the base class: the old name when set, and the old context when a
            // move is in progress.
            DirectoryContextProvider dcp = (oldContextProvider == null) ? contextProvider : oldContextProvider;

            WTOrganization org = OrganizationServicesHelper.manager.getOrganization(name, dcp);
            if (org == null) {

                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> "
                            + "Could not find current org: " + '"' + name + '"' + " in context: "
                            + '"' + dcp.getSearchBase(dcp.getPrimaryService()) + '"');
                }

                // No reason to blow up
                return;
            }

            // If an organization does not exist with the updated name, ok...
            WTOrganization futureGroup = OrganizationServicesHelper.manager.getOrganization(target.getName(), contextProvider);
            // A clash with an existing organization in the destination context refuses the change
            // with the organization-specific message.
            if (futureGroup != null) {

                throw new WTContainerException(RESOURCE, containerResource.UNABLE_TO_CHANGE_ORG_IDENTITY, new Object[] { WTContainerHelper.getDisplayPath(WTContainerRef.newWTContainerRef(target)),
                        futureGroup.getDn() });
            }

            if (oldName != null) {
                // The name changed, rename first
                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> " + "Renaming org " + '"' + org.getDn() + '"' + " with new name: " + '"' + target.getName()
                            + '"');
                }
                // Rename comes first here too, and the renamed organization is the one that is
                // then moved.
                org = (WTOrganization) OrganizationServicesHelper.manager.rename(org, target.getName());
            }
            if (oldContextProvider != null) {
                if (DEBUG && DebugProperties.isReport(this)) {
                    LOG.report("IdentityServiceEventHandler --> "
                            + "Moving org " + '"' + org.getDn() + '"' + " to context: "
                            + '"' + contextProvider.getCreationBase(contextProvider.getPrimaryService()) + '"');
                }

                org = (WTOrganization) OrganizationServicesHelper.manager.move(org, contextProvider);

            }
            // refresh the organization reference in case it was cached
            if (target.getOrganizationReference() != null) {
                // The target's organization reference is refreshed only when it is set.
                target.getOrganizationReference().refresh();
            }
        }
    }

    /**
     * Built once in the constructor; a class that fails to load is skipped, but an introspection
     * failure is rethrown as WTRuntimeException, which fails the constructor.
     */
    private static Set loadBusinessNamespace() {

        // The comma-separated list comes from the "businessNamespace" entry of the container
        // configuration for ExchangeContainer.
        final String nsList = (String) WTContainerHelper.containerConfig.getInfo(ExchangeContainer.class).get("businessNamespace");

        if (nsList == null || "".equals(nsList)) {
            // With no configured list the set is empty, so getNamespace walks up to an ancestor
            // namespace for every type.
            return Collections.EMPTY_SET;
        }
        // Tokens are not trimmed, so a name written with spaces around it fails to load and is
        // skipped.
        StringTokenizer st = new StringTokenizer(nsList, ",");
        Set types = new HashSet(st.countTokens());
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            Class c;
            try {
                c = Class.forName(s);
            } catch (Exception e) {
                // Skip classes that could not be loaded
                if (DEBUG && DebugProperties.isReport(IdentityServiceEventHandler.class)) {
                    LOG.report("IdentityServiceEventHandler --> " + "Unable to load business namespace: " + '"' + s + '"');
                    LOG.exception(e, true);
                }
                continue;
            }
            // Each loaded class is added together with every descendant that introspection
            // reports, so subclasses count as business-namespace types as well.
            types.add(c);
            try {
                ClassInfo ci = WTIntrospector.getClassInfo(c);
                ClassInfo[] kids = ci.getDescendentInfos();
                for (int i = 0; i < kids.length; i++) {
                    types.add(kids[i].getBusinessClass());
                }
            } catch (WTIntrospectionException wie) {
                throw new WTRuntimeException(wie);
            }
        }
        if (DEBUG && DebugProperties.isReport(IdentityServiceEventHandler.class)) {
            LOG.report("IdentityServiceEventHandler --> " + "Loaded business namespace: " + types);
        }
        return types;
    }
}
