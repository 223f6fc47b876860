package wt.index;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.admin.PolicyRuleAlreadyExistsException;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.admin.Selector;
import wt.admin.adminResource;
import wt.fc.NetFactor;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

class IndexingPolicyServiceImpl {
    private final static String RESOURCE = "wt.index.indexResource";
    private final static String ADMIN_RESOURCE = "wt.admin.adminResource";
    private static final Logger indexLogger = LogR.getLogger(IndexingPolicyServiceImpl.class.getName());

    private final static int NRETRIES = 10;
    private final static int SLEEPTIME = 2;

    private static IndexListCache indexCache;

    /**
     * Returns null, without touching the cache or database, for objects that are not Indexable,
     * DomainAdministered and NetFactor. A missing domain or persisted type throws instead. The
     * selector carries the lifecycle state only for LifeCycleManaged objects, and the event key
     * only when one is given.
     */
    protected IndexPolicyList getIndexPolicyList(String eventKey, Object obj) throws WTException {
        String lcsName = null, typeId = null;
        if (!(obj instanceof Indexable)){
            return null;
        }
        DomainAdministered da;
        if (!(obj instanceof DomainAdministered))
            return null;
        da = (DomainAdministered) obj;
        if (!(obj instanceof NetFactor))
            return null;

        AdminDomainRef domainRef = DomainAdministeredHelper.getAdminDomainRef(da);
        if (domainRef == null)
            throw new WTRuntimeException(ADMIN_RESOURCE, adminResource.MISSING_DOMAIN, null);

        if (obj instanceof LifeCycleManaged) {
            lcsName = ((LifeCycleManaged)obj).getLifeCycleState().toString();
            indexLogger.debug("Index event: lifecycleState = " + lcsName);
        }

        Selector testSel = Selector.newSelector();
        testSel.setOwnerRef(domainRef);
        String persistableTypeId = TypedUtility.getPersistedType(obj);
        if (persistableTypeId != null)
            typeId = persistableTypeId;
        else
            throw new WTException("The Type for object " + obj + " was not found, skipping object");
        testSel.setTypeId(typeId);
        if (eventKey != null)
            testSel.setEventKey(eventKey);
        if (lcsName != null)
            testSel.setStateName(lcsName);

        return getIndexPolicyListStatic(testSel);
    }

    public static IndexPolicyList getIndexPolicyListStatic(Selector testSel) throws WTException {
        indexLogger.debug("=> getIndexPolicyList - IN: = " + testSel);
        IndexPolicyList list = null;
        // The cache is keyed by Selector, so equal selectors share one list. A hit skips the
        // database entirely until an update or create step puts a new entry.
        list = (IndexPolicyList) getIndexCache().get(testSel);
        if (list != null) {
            indexLogger.debug("<= getIndexPolicyList - OUT - list from cache: " + list);
            return list;
        }
        QuerySpec qs = testSel.getQuerySpec(IndexPolicyList.class);
        wt.fc.QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if (qr.size()==1)
            list = (IndexPolicyList) qr.nextElement();
        else if (qr.size() > 1) {
            indexLogger.debug("Choosing arbitrary IndexPolicyList because multiple returned for selector " + testSel);
            list = (IndexPolicyList) qr.nextElement();
        }

        if (list != null) {
            indexLogger.debug("<= getIndexPolicyList - OUT - list from database: " + list);
            // Refers to the field directly; this is valid because getIndexCache above has already
            // created it.
            indexCache.put(testSel, list);
            return list;
        }
        // No list exists yet, so one is built from the ancestor rules and stored. This means a
        // lookup never returns null once the object checks in the caller have passed.
        list = createIndexPolicyList(testSel);
        indexLogger.debug("<= getIndexPolicyList - OUT - created list: " + list);
        indexCache.put(testSel, list);
        return list;
    }

    /**
     * The selector must pass isGoodForList, otherwise an IndexPolicyException is thrown before any
     * transaction starts.
     */
    private static IndexPolicyList createIndexPolicyList(Selector sel) throws WTException {
        indexLogger.debug("=> createIndexPolicyList - IN: " + sel);
        if (!sel.isGoodForList()) {
            throw new IndexPolicyException(null, RESOURCE, "1", null);
        }
        IndexPolicyList list = null;
        Transaction t = new Transaction();
        try {
            t.start();

            ObjectReference rf = sel.getOwnerRef();
            // Lock the domain node
            PersistenceServerHelper.manager.lock(rf.getObject(), NRETRIES, SLEEPTIME);

            // Now try to find an existing list. The list may already exist if the caller has
            // two threads going, both calling getIndexPolicyList on the same Selector.
            // Only one will create a list. The other will find it here.
            QuerySpec qs = sel.getQuerySpec(IndexPolicyList.class);
            wt.fc.QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.size() == 0) {
                list = IndexPolicyList.newIndexPolicyList(sel);
                list.setIndexers(constructIndexerSet(sel));
                PersistenceServerHelper.manager.insert(list);
            }
            else if (qr.size() == 1) {
                list = (IndexPolicyList) qr.nextElement();
            }
            else if (qr.size() > 1) {
                indexLogger.debug("WARNING: createIndexPolicyList found more than one IndexPolicyList for selector " + sel);
                list = (IndexPolicyList) qr.nextElement();
            }
            // Clearing t after commit leaves the finally block to roll back only when an exception
            // skipped the commit.
            t.commit();
            t = null;
        }
        finally {
            if (t != null)
                t.rollback();
        }
        indexLogger.debug("<= createIndexPolicyList - OUT: " + list);
        return list;
    }

    /**
     * Builds an indexer set by merging the indexers of every rule in the owner's ancestor domains
     * whose selector is more general than sel. If no rule matches, the result is an empty set
     * rather than null.
     */
    private static IndexerSet constructIndexerSet(Selector sel) throws WTException {
        indexLogger.debug("=> constructIndexerSet - IN: " + sel);
        IndexerSet indexerSet= new IndexerSet();
        QuerySpec rulesForAncestors = new QuerySpec(IndexPolicyRule.class);

        // The id list comes from the domain service and, going by the method name, includes the
        // ancestors of the owner. Only rules owned by those domains are candidates.
        SearchCondition sc = new SearchCondition(IndexPolicyRule.class, "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getAncestorDomainIds(sel.getOwnerRef()));
        rulesForAncestors.appendWhere(sc, new int[] {0});

        wt.fc.QueryResult rules = PersistenceServerHelper.manager.query(rulesForAncestors);
        while (rules.hasMoreElements()) {
            IndexPolicyRule rule = (IndexPolicyRule) rules.nextElement();
            // Any rule that isn't more general is ignored
            if (rule.getSelector().isMoreGeneral(sel)) {
                indexLogger.debug("... indexerSet - before = " + indexerSet);
                indexLogger.debug("... parent rule = " + rule);
                indexerSet.merge(rule.getIndexers());
                indexLogger.debug("\t... indexerSet - after: " + indexerSet);
            }
        }
        indexLogger.debug("<= constructIndexerSet - OUT = " + indexerSet);
        return indexerSet;
    }

    /**
     * Lazily creates the shared cache on first use. A RemoteException from construction is
     * rethrown unchecked as a MethodServerException.
     */
    protected static synchronized IndexListCache getIndexCache() {
        if (indexCache == null) {
            try {
                indexCache = new IndexListCache();
            }
            catch (RemoteException re) {
                throw new MethodServerException("Unable to create index cache", re);
            }
        }
        return indexCache;
    }

    /**
     * Refresh a node in the Indexing Policy List tree with the rules of its ancestor domains.
     */
    private void updateIndexPolicyList(IndexPolicyList ipl) throws WTException {
        indexLogger.debug("=> updateIndexPolicyList - IN: " + ipl);
        Transaction t = new Transaction();
        IndexPolicyList refreshedList;
        try {
            t.start();
            Selector ruleSelector = ipl.getSelector();
            // The list is locked and then restored so the indexers are recomputed on the current
            // database row, not on the possibly stale copy passed in.
            PersistenceServerHelper.manager.lock(ipl, NRETRIES, SLEEPTIME);
            refreshedList = (IndexPolicyList) PersistenceServerHelper.manager.restore(ipl);
            refreshedList.setIndexers(constructIndexerSet(ruleSelector));
            PersistenceServerHelper.manager.update(refreshedList);
            // The cache is updated inside the transaction, so a later rollback would leave the new
            // set cached.
            getIndexCache().put(ruleSelector, refreshedList);
            t.commit();
            t = null;
        }
        finally {
            if (t != null)
                t.rollback();
        }
        indexLogger.debug("<= updateIndexPolicyList - OUT: " + refreshedList);
    }

    /**
     * Refresh a subtree in the Indexing Policy List tree: every list in a descendant
     * domain whose selector is more specific than the given one.
     */
    public void updateIndexPolicyLists(Selector sel) throws WTException {
        indexLogger.debug("=> updateIndexPolicyLists - IN: " + sel);

        QuerySpec descendentsOfOwner = new QuerySpec(IndexPolicyList.class);

        SearchCondition sc = new SearchCondition(IndexPolicyList.class, "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getDescendentDomainIds(sel.getOwnerRef()));
        descendentsOfOwner.appendWhere(sc, new int[] {0});

        wt.fc.QueryResult children = PersistenceServerHelper.manager.query(descendentsOfOwner);

        while (children.hasMoreElements()) {
            IndexPolicyList child = (IndexPolicyList) children.nextElement();
            // Don't need to update a list if it isn't more specific
            if (sel.isMoreGeneral(child.getSelector())) {
                indexLogger.debug("... child list = " + child);
                updateIndexPolicyList(child);
            }
        }
        indexLogger.debug("<= updateIndexPolicyLists - OUT");
    }


    /** Retrieve an IndexingPolicyList. The IndexingPolicyList information
    is cached for faster response.
     
    @param sel A Selector that tells which Index Policy List to retrieve.
    @return The IndexingPolicyList for that Selector, creating it if necessary. */
    public IndexPolicyList getIndexPolicyList(Selector sel) throws WTException {
        indexLogger.debug("=> getIndexPolicyList - IN: = " + sel);
        IndexPolicyList list = null;
        list = (IndexPolicyList) getIndexCache().get(sel);
        if (list != null) {
            indexLogger.debug("<= getIndexPolicyList - OUT - list from cache: " + list);
            return list;
        }
        QuerySpec qs = sel.getQuerySpec(IndexPolicyList.class);
        wt.fc.QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if (qr.size() == 1)
            list = (IndexPolicyList) qr.nextElement();
        else if (qr.size() > 1) {
            indexLogger.debug("Choosing arbitrary IndexPolicyList because multiple returned for selector " + sel);
            list = (IndexPolicyList) qr.nextElement();
        }

        if (list != null) {
            indexLogger.debug("<= getIndexPolicyList - OUT - list from database: " + list);
            indexCache.put(sel, list);
            return list;
        }
        list = createIndexPolicyList(sel);
        indexLogger.debug("<= getIndexPolicyList - OUT - created list: " + list);
        indexCache.put(sel, list);
        return list;
    }

    /**
     * Refresh every list in the descendant domains of an administrative domain.
     *
     * @param domainRef The administrative domain for which IndexPolicyLists are to be updated
     */
    public void updateIndexPolicyLists(AdminDomainRef domainRef) throws WTException
    {
        indexLogger.debug("=> updateIndexPolicyLists - IN: " + domainRef);
        QuerySpec descendentsOfOwner = new QuerySpec(IndexPolicyList.class);

        SearchCondition sc = new SearchCondition(IndexPolicyList.class, "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getDescendentDomainIds(domainRef));
        descendentsOfOwner.appendWhere(sc, new int[] {0});

        wt.fc.QueryResult children = PersistenceServerHelper.manager.query(descendentsOfOwner);

        while (children.hasMoreElements()) {
            IndexPolicyList child = (IndexPolicyList)children.nextElement();
            indexLogger.debug("... child list = " + child);
                updateIndexPolicyList(child);
        }
        indexLogger.debug("<= updateIndexPolicyLists - OUT");
    }


    /** Create a cross-product of administrator domain, type, and state.
     * Add the indexers to the IndexingPolicyRule.
     */
        public void createIndexingRule(AdminDomainRef dom, String obj, String state, Vector indexers) throws WTException {
        Selector sel = getRuleSelector(dom, obj, state);
        QuerySpec querySpec = sel.getQuerySpec(IndexPolicyRule.class);
        wt.fc.QueryResult qr = PersistenceServerHelper.manager.query(querySpec);
        if (qr.size()>0) {
            IndexPolicyRule rule = (IndexPolicyRule) qr.nextElement();
            Object[] msgParams = new Object[4];
            msgParams[0] = AdministrativeDomainHelper.manager.getDomainPath(dom);
            msgParams[1] = TypedUtility.getExternalTypeIdentifier(obj);
            // A null state is shown with the admin resource message for no state instead of a
            // State value.
            msgParams[2] =  (state == null) ? new WTMessage(ADMIN_RESOURCE, adminResource.ALL_STATES, null) : State.toState(state);
            msgParams[3] = collectionsToString(rule.getIndexers().elements());
            throw new PolicyRuleAlreadyExistsException(RESOURCE, "17", msgParams);
        }

        Transaction t = new Transaction();
        try {
            t.start();
            PersistenceServerHelper.manager.lock(dom.getObject(), NRETRIES, SLEEPTIME);

            qr = PersistenceServerHelper.manager.query(querySpec);
            if (qr.size()>0) {
                IndexPolicyRule rule = (IndexPolicyRule) qr.nextElement();
                Object[] msgParams = new Object[4];
                msgParams[0] = AdministrativeDomainHelper.manager.getDomainPath(dom);
                msgParams[1] = TypedUtility.getExternalTypeIdentifier(obj);
                msgParams[2] =  (state == null) ? new WTMessage(ADMIN_RESOURCE, adminResource.ALL_STATES, null) : State.toState(state);
                msgParams[3] = collectionsToString(rule.getIndexers().elements());
                throw new PolicyRuleAlreadyExistsException(RESOURCE, "17", msgParams);
            }

            IndexPolicyRule rule = IndexPolicyRule.newIndexPolicyRule(sel);
            IndexerSet indexerSet = new IndexerSet();
            for(Enumeration index = indexers.elements(); index.hasMoreElements();){
                indexerSet.addIndexer((String)index.nextElement());
            }
            rule.setIndexers(indexerSet);
            IndexPolicyRule result = (IndexPolicyRule) PersistenceHelper.manager.store(rule);
            indexLogger.debug("createIndexingRule: created IndexPolicyRule " + result);
            t.commit();
            t = null;
        }
        finally {
            if (t != null)
                t.rollback();
        }
        // Refresh the policy lists (and their cache entries) in descendant domains
        // whose selectors are more specific than the new rule.
        updateIndexPolicyLists(sel);
    }

    /** Removes all IndexPolicyRules corresponding to a provided Selector. */
    public IndexPolicyRule removeIndexPolicyRule(Selector sel) throws WTException {
        IndexPolicyRule ipr = null;
        // The copy is cleared of its event key, so rules for the same domain, type and state are
        // removed whatever their event key is.
        Selector newSel = Selector.newSelector(sel); // to avoid changing caller's Selector
        newSel.setEventKey(null);
        Transaction t = new Transaction();
        try {
            t.start();
            QuerySpec qs = newSel.getQuerySpec(IndexPolicyRule.class);
            Enumeration rules = PersistenceServerHelper.manager.query(qs);
            while (rules.hasMoreElements()) {
                ipr = (IndexPolicyRule) rules.nextElement();
                PersistenceHelper.manager.delete(ipr);
            }
            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        // Returns the last rule deleted, or null when none matched. deleteIndexingRule relies on
        // this null to detect a missing rule.
        return ipr;
    }

    // Remove an IndexingRule from a domain, if an indexing rule for
    // this object-, state-, and domain already exists.
    public void deleteIndexingRule(AdminDomainRef dom, String obj, String state) throws WTException {
        Selector sel = getRuleSelector(dom, obj, state);
        if (removeIndexPolicyRule(sel) == null)
            throw new PolicyRuleDoesNotExistException();

        // Recompute IndexPolicyLists for domains more specific than the one for which this rule was deleted
        updateIndexPolicyLists(sel);
    }

    // Get a selector for use with rules only, not indexing policy lists
    protected Selector getRuleSelector(AdminDomainRef dom, String obj, String state) throws WTException {
        Selector sel = Selector.newSelector();
        sel.setOwnerRef(dom);
        
        String persitableObj = null;
        String externalTypeId = TypedUtility.getExternalTypeIdentifier(obj);
        
        if(externalTypeId == null){
            persitableObj = TypedUtility.getPersistedType(obj);
        }
        else{
            if(obj.equals(TypedUtility.getPersistedType(externalTypeId))){
                persitableObj = obj;
            }
        } 
        
        if(persitableObj == null || !(persitableObj.equals(Selector.TOP_CLASS) || TypedUtility.isInstanceOf(persitableObj, Indexable.class.getName())))
            throw new WTInvalidParameterException(null, RESOURCE, "2", null);
        
        sel.setTypeId(persitableObj);
        
        if (state != null) {
            // validates the state name
            State.toState(state);
            sel.setStateName(state);
        }

        if (sel.isGoodForRule()) {
            return sel;
        }
        else {
            throw new WTInvalidParameterException(null, RESOURCE, "2", null);
        }
    }

    // Join a list of indexers, separated by a space character
    // instead of commas
    private String collectionsToString(Enumeration indexers) {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        while (indexers.hasMoreElements()) {
            String indexer = (String) indexers.nextElement();
            if (first)
                first = false;
            else
                sb.append(' ');
            sb.append(indexer);
        }
        return sb.toString();
    }

    /**
     * Delete all IndexingPolicyRules owned by an administrator domain,
     * together with the IndexPolicyLists of that domain.
     * 
     * @param dom the administrator domain.
     */
    public void deleteIndexingRules(AdminDomainRef dom) throws WTException {
        if (dom == null) {
            Object[] params = { "domain_ref" };
            throw new WTInvalidParameterException( null, ADMIN_RESOURCE, adminResource.NULL_PARAMETER, params);
        }

        // Only allow if user has delete access to object.
        AccessControlHelper.manager.checkAccess(dom, IndexPolicyRule.class.getName(), AccessPermission.DELETE);
        
        // get the rows for the given domain.
        QuerySpec qs = new QuerySpec(IndexPolicyRule.class);
        // Matches the exact owner key only. Rules and lists of descendant domains are neither
        // removed nor recomputed here.
        qs.appendWhere(new SearchCondition(IndexPolicyRule.class, "selector.ownerRef.key", "=", (ObjectIdentifier)dom.getKey()),new int[] { 0 });
        wt.fc.QueryResult queryResult = PersistenceServerHelper.manager.query(qs);
        while (queryResult.hasMoreElements()) {
            IndexPolicyRule rules = (IndexPolicyRule) queryResult.nextElement();
            PersistenceServerHelper.manager.remove(rules);
        }

        // Delete the IndexPolicyLists of this domain
        deleteIndexPolicyLists(dom);
    }
    
    /**
     * Delete all IndexPolicyLists for an administrator domain
     */
    public void deleteIndexPolicyLists(AdminDomainRef dom) throws WTException {
        QuerySpec qs = new QuerySpec(IndexPolicyList.class);
        qs.appendWhere(new SearchCondition(IndexPolicyList.class, "selector.ownerRef.key", "=", (ObjectIdentifier) dom.getKey()),new int[] { 0 });

        wt.fc.QueryResult queryResult = PersistenceServerHelper.manager.query(qs);
        while (queryResult.hasMoreElements()) {
            IndexPolicyList indexPolicyList = (IndexPolicyList) queryResult.nextElement();
            PersistenceServerHelper.manager.remove(indexPolicyList);
            getIndexCache().remove(indexPolicyList.getSelector());
        }        
    
    }
    

    /**
     * Replace the indexers of the existing IndexingPolicyRule for an
     * administrator domain, type, and state.
     *
     * @param dom    the administrator domain.
     * @param obj    the object.
     * @param state  the state.
     * @param indexers  the Vector of indexers.
     */
    public void updateIndexingRule(AdminDomainRef dom, String obj, String state, Vector indexers) throws WTException {
        updateIndexingRule(dom, obj, state, indexers, false);
    }
    // addTo merges the indexers into the rule instead of replacing them
    public void updateIndexingRule(AdminDomainRef dom, String obj, String state, Vector indexers, boolean addTo) throws WTException {
        Selector sel = getRuleSelector(dom, obj, state);
        QuerySpec querySpec = sel.getQuerySpec(IndexPolicyRule.class);
        wt.fc.QueryResult qr = dbQuery(querySpec);
        if (qr.size() == 0)
            throw new PolicyRuleDoesNotExistException();
        IndexPolicyRule rule = (IndexPolicyRule) qr.nextElement();
        if (qr.size() > 1)
            indexLogger.debug("WARNING: updateIndexingRule found more than one IndexPolicyRule for selector " + sel);

        IndexerSet indexerSet = new IndexerSet();
        for(Enumeration index = indexers.elements(); index.hasMoreElements();){
            indexerSet.addIndexer((String)index.nextElement());
        }
        if (addTo)
            rule.getIndexers().merge(indexerSet);
        else
            rule.setIndexers(indexerSet);
        dbModify(rule);
        updateIndexPolicyLists(sel);
    }

    /**
     * Execute a query for an IndexPolicyRule(s).
     * @param qs Query specification describing the IndexPolicyRule(s)
     * @return QueryResult of IndexPolicyRules
     * @throws WTException if there is a persistent service failure.
     */
    protected QueryResult dbQuery(QuerySpec qs) throws WTException {
            return PersistenceServerHelper.manager.query(qs);
    }

    /**
     * Modify a IndexPolicyRule.
     * @param rule the IndexPolicyRule to modify.
     * @return the modified IndexPolicyRule.
     * @throws WTException if there is a persistent service failure.
     */
    protected IndexPolicyRule dbModify(IndexPolicyRule rule) throws WTException {
            return (IndexPolicyRule)PersistenceHelper.manager.modify(rule);
    }


    /**
     * Add an IndexPolicyRule. If a rule for the Selector given already exists, that
     * rule is returned. Otherwise, a new rule is constructed. The event key of the
     * given selector is set to "ALL".
     * 
     * @param sel the selector representing the IndexingPolicyRule.
     * @return a newly added IndexPolicyRule. If an IndexPolicyRule for this Selector already
     * exists, then the existing rule is returned.
     * @exception wt.index.IndexPolicyException  if the attributes of the selector
     * are not specific enough for a rule.
     */
    public IndexPolicyRule addIndexPolicyRule(Selector sel) throws WTException {
        // Overwrites the caller's selector event key with "ALL" before checking or querying, so
        // the caller sees that change after the call.
        sel.setEventKey("ALL");
        if (!sel.isGoodForRule()) {
            // Incorrect attributes for addIndexPolicyRule (owner, type may be null)
            throw new IndexPolicyException(null, RESOURCE, "2", null);
        }

        // The unlocked lookup handles the common case. The locked requery below covers a
        // concurrent add between this check and the lock.
        IndexPolicyRule rule = getIndexPolicyRule(sel);
        if (rule != null) {
            indexLogger.debug("addIndexPolicyRule: returning existing IndexPolicyRule " + rule);
            return rule;
        }

        Transaction t = new Transaction();
        try {
            t.start();
            ObjectReference rf = sel.getOwnerRef();
            PersistenceServerHelper.manager.lock(rf.getObject(), NRETRIES, SLEEPTIME);

            // Now try to find an existing rule. The rule may already exist if the caller has
            // two threads going, both calling addIndexPolicyRule on the same Selector.
            // Only one will create a rule. The other will find it here.
            QuerySpec qs = sel.getQuerySpec(IndexPolicyRule.class);
            wt.fc.QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.size() > 0) {
                rule = (IndexPolicyRule) qr.nextElement();
                indexLogger.debug("addIndexPolicyRule: returning existing IndexPolicyRule " + rule);
            }
            else {
                rule = IndexPolicyRule.newIndexPolicyRule(sel);
                rule = (IndexPolicyRule) PersistenceHelper.manager.store(rule);
                indexLogger.debug("addIndexPolicyRule: created IndexPolicyRule " + rule);
            }
            t.commit();
            t = null;
        } catch (PersistenceException persEx) {
            throw persEx;
        } catch (WTException wex) {
            // We don't wrap any WTExceptions, however they are thrown.
            throw wex;
        } finally {
            // If the transaction was not committed then roll it back.
            if (t != null)
                t.rollback();
        }
        return rule;
    }


    /**
     * Retrieve an existing IndexPolicyRule associated with this Selector, if one exists.
     *
     * @param sel The selector specifying which rule to retrieve
     * @return the IndexPolicyRule with this selector, or null if there is none or the
     * selector is not specific enough for a rule.
     */
    public IndexPolicyRule getIndexPolicyRule(Selector sel) throws WTException {
        // A selector that fails isGoodForRule yields null rather than an exception.
        if (!sel.isGoodForRule())
            return null;

        QuerySpec qs = sel.getQuerySpec(IndexPolicyRule.class);
        wt.fc.QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        IndexPolicyRule rule = null;
        if (qr.size() == 1)
            rule = (IndexPolicyRule) qr.nextElement();
        else if (qr.size() > 1) {
            indexLogger.debug("WARNING: getIndexPolicyRule found more than one IndexPolicyRule for selector " + sel);
            rule = (IndexPolicyRule) qr.nextElement();
        }
        return rule;
    }

    /**
     * Retrieve IndexPolicyRules associated with the input AdminDomainRef and its
     * ancestor domains.
     *
     * @param adr The AdminDomainRef whose rules are desired.
     * @return an Enumeration of the IndexPolicyRules.
     */
    public Enumeration getIndexPolicyRules(AdminDomainRef adr) throws WTException {
        // There can be more than one rule with the same AdminDomainRef, but
        // different event, type, and if it is lifecycle managed, lifecycle state
        // combination.
        QuerySpec qs = new QuerySpec(IndexPolicyRule.class);
        // Rules from every ancestor domain are returned, across all event, type and state
        // combinations.
        SearchCondition sc = new SearchCondition(IndexPolicyRule.class, "selector.ownerRef.key.id",
                AdministrativeDomainServerHelper.manager.getAncestorDomainIds(adr));
        qs.appendWhere(sc, new int[] {0});

        Enumeration rules = PersistenceHelper.manager.find((StatementSpec) qs);
        return rules;
    }

    /** This method queries Indexer Object to identify indexers for IndexableObjects
     * based on Policy rules defined.
     * @param indexableCollection the objects to check
     * @param parentOid the indexer to check for, or null for all federated indexers
     * @return a list holding the WTArrayList of objects to index and the map of
     * indexer to objects that have no policy for it
     * @throws wt.util.WTException
     */
    public List checkIndexingRule(WTCollection indexableCollection, String parentOid) throws WTException{
        indexLogger.debug("checkIndexingRule: indexableCollection is "+indexableCollection);

        Iterator indexableIterator = indexableCollection.persistableIterator();
        WTArrayList toBeIndexed = new WTArrayList();
        Map noPolicyMap = new HashMap();

        while(indexableIterator.hasNext()){
            boolean indexerSet = false;
            Indexable indexableObject = (Indexable) indexableIterator.next();
            IndexPolicyList policyList = getIndexPolicyList(null,indexableObject);
            if(policyList != null
                    && policyList.getIndexers() != null
                    && !policyList.getIndexers().isEmpty()) {
                // The federated filter is computed once for the test and again for the assignment.
                // Both calls take the same inputs, so the object only receives a set that was
                // already found to be non-empty.
                if( !(IndexConstants.getOnlyFederated(policyList.getIndexers(),parentOid)).isEmpty() ){
                    indexLogger.debug("checkIndexingRule - IndexableObject has Indexing Rule defined, so sending this object to the IndexingQueue." + indexableObject);
                    indexableObject.setIndexerSet(IndexConstants.getOnlyFederated(policyList.getIndexers(),parentOid));
                    toBeIndexed.add(indexableObject);
                    indexerSet = true;
                }
            }
            // With no parent indexer, every federated indexer not named in the object's indexer
            // set is reported as having no policy. The set read here is the one assigned a few
            // lines above when a policy matched, otherwise whatever the object already carried.
            if(parentOid == null){
                // collect the federated indexers for which there's no policy here, so a
                // corresponding NO_POLICY status is recorded for them.
                IndexerSet set = indexableObject.getIndexerSet();
                String indexerToAdd = "";
                if(set != null) {
                    indexerToAdd = set.getIndexers();
                }
                // An object with no indexer set leaves indexerToAdd empty, so the split yields a
                // single empty entry. That entry removes nothing real from the copy, and blank
                // names are skipped by the trim check below.
                List indexersWithPolicy = Arrays.asList(indexerToAdd.split(","));
                /* we need to clone & init IndexConstants.FEDERATED_LIBRARIES in this manner, cause if we declare it as below:
                 *    List indexersWithNoPolicy = IndexConstants.FEDERATED_LIBRARIES;
                 * then, indexersWithNoPolicy also will point to the same List IndexConstants.FEDERATED_LIBRARIES.
                 * Therefore, any changes made to indexersWithNoPolicy will be reflected in the copy - IndexConstants.FEDERATED_LIBRARIES as well.
                 */
                ArrayList indexersWithNoPolicy = new ArrayList(IndexConstants.FEDERATED_LIBRARIES);
                // now, eliminate the indexers for which we have actual policies defined
                indexersWithNoPolicy.removeAll(indexersWithPolicy);
                for (String indexerWithNoPolicy : (ArrayList<String>) indexersWithNoPolicy) {
                    if (indexerWithNoPolicy.trim().length() > 0) {
                        indexLogger.debug("checkIndexingRule - IndexableObject doesn't have Indexing Rule defined for core '" + indexerWithNoPolicy + "', hence adding NO_POLICY status entry. " + indexableObject);
                        addToMap(noPolicyMap, indexerWithNoPolicy, indexableObject);
                    }
                }
            } else if (!indexerSet){
                // record the indexables for which there's no policy for the parent indexer
                // so that the corresponding status is set as NO_POLICY.
                addToMap(noPolicyMap, parentOid, indexableObject);
            }
        }
        // The returned list always has two entries in fixed order: index 0 is the WTArrayList to
        // index and index 1 is the map from indexer name to a List of objects without a policy.
        // Callers read them by position.
        List methodReturns = new ArrayList();
        methodReturns.add(toBeIndexed);
        methodReturns.add(noPolicyMap);
        return methodReturns;
    }

    /**
     * Groups objects per indexer name, creating the list on the first object for that name. Adding
     * the same object twice for one name stores it twice.
     */
    private void addToMap(Map map, String indexerWithNoPolicy, Indexable indexableObject) {
        List indexableList = (List) map.get(indexerWithNoPolicy);
        if (indexableList == null) {
            indexableList = new ArrayList();
            map.put(indexerWithNoPolicy, indexableList);
        }
        indexableList.add(indexableObject);
    }
}
