/*
 * Looks up current effectivity records for holders and configuration items, finds configuration
 * items and product instances, and persists batches of effectivity changes. The effectivity
 * queries join QueryHelper.newCurrentEffCondition with one key condition and run through
 * PersistenceServerHelper. Batch persistence walks a TransactionContainer's assertions inside one
 * Transaction, passing each to processAssertion, which stores, modifies or deletes the targeted
 * Effectivity by assertion kind. Instances come from newStandardEffectivityService, which runs
 * initialize().
 */
package wt.effectivity;

import java.io.Serializable;
import java.util.Enumeration;

import wt.container.batch.AddAssertion;
import wt.container.batch.Assertion;
import wt.container.batch.BatchContainer;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.eff.EffHelper;
import wt.eff.EffManagedVersion;
import wt.eff.QueryHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardEffectivityService extends StandardManager implements EffectivityService, Serializable {
    private static final String RESOURCE = "wt.effectivity.effectivityResource";
    private static final String CLASSNAME = StandardEffectivityService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardEffectivityService newStandardEffectivityService() throws WTException {
        StandardEffectivityService theStandardEffectivityService = new StandardEffectivityService();
        theStandardEffectivityService.initialize();
        return theStandardEffectivityService;
    }

    public QueryResult getEffectivities(EffectivityHolder eHolder) throws WTException {
        // A null holder yields an empty result without querying.
        if (eHolder == null) {
            return new QueryResult();
        }
        // Version-managed holders are answered entirely by EffHelper.service; the
        // current-effectivity condition below is not applied to them.
        if (eHolder instanceof EffManagedVersion) {
            return EffHelper.service.getEffs((EffManagedVersion) eHolder);
        }
        QuerySpec q = new QuerySpec(Effectivity.class);
        SearchCondition sc = null;
        // Manageable holders match on branch identifier, so all versions on a branch share their
        // effectivities; a working copy is first mapped to its original so the query uses the
        // original's branch. Both casts require the holder to be Workable.
        if (eHolder instanceof EffectivityManageable) {
            EffectivityManageable referencedEM = (EffectivityManageable) eHolder;
            if (WorkInProgressHelper.isWorkingCopy((Workable) eHolder)) {
                referencedEM = (EffectivityManageable) WorkInProgressHelper.service.originalCopyOf((Workable) eHolder);
            }
            sc = new SearchCondition(Effectivity.class, "targetReference.key.branchId", "=",
                    VersionControlHelper.getBranchIdentifier(referencedEM));
        } else {
            // Any other holder matches on its own object identifier through
            // standardTargetReference.
            ObjectReference sref = ObjectReference.newObjectReference(eHolder);
            sc = new SearchCondition(Effectivity.class, "standardTargetReference.key", "=", (ObjectIdentifier) sref.getKey());
        }
        WhereExpression currWe = QueryHelper.newCurrentEffCondition();
        // The current-effectivity expression is appended first with its own from indices, then
        // AND, then the key condition.
        q.appendWhere(currWe, currWe.getFromIndicies());
        q.appendAnd();
        q.appendSearchCondition(sc);
        QueryResult qr = PersistenceServerHelper.manager.query(q);
        return qr;
    }

    public TransactionResult persistEffectivityBatch(TransactionContainer tc) throws WTException {
        int assersionNum = 0;
        // A null container is rejected with message key "2" before any transaction starts.
        if (tc == null) {
            throw new EffectivityException(RESOURCE, "2", null);
        }
        Transaction tx = new Transaction();
        try {
            tx.start();
            Enumeration assertions = tc.getAssertions();
            // The counter equals the number of assertions already processed, so it is the index of
            // the one that fails: with three assertions and a failure on the second, the result
            // carries 1.
            for (assersionNum = 0; assertions.hasMoreElements(); ++assersionNum) {
                Assertion assertion = (Assertion) assertions.nextElement();
                StandardEffectivityService.processAssertion(assertion);
            }
            tx.commit();
            // Clearing tx after commit keeps the finally block from rolling back; any exception
            // leaves tx set, so all work in the batch is undone.
            tx = null;
        } catch (WTException wte) {
            // A WTException becomes a TransactionResult rather than being thrown; other exceptions
            // still propagate after rollback.
            return new TransactionResult(assersionNum, wte);
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        // A successful batch returns null.
        return null;
    }

    public ConfigurationItem findConfigurationItem(String name) throws WTException, ConfigItemNotFoundException {
        QuerySpec qs = new QuerySpec(ConfigurationItem.class);
        // A null name fails with key "0"; otherwise the first match is returned and no match fails
        // with key "1" carrying the name.
        if (name == null) {
            throw new ConfigItemNotFoundException(RESOURCE, "0", null);
        }
        qs.appendSearchCondition(new SearchCondition(ConfigurationItem.class, "name", "=", name));
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        if (qr.hasMoreElements()) {
            return (ConfigurationItem) qr.nextElement();
        }
        throw new ConfigItemNotFoundException(RESOURCE, "1", new Object[]{name});
    }

    public QueryResult getEffectivities(ConfigurationItem ec) throws WTException {
        // A null or not-yet-persisted item yields an empty result; saved items match on
        // effContextReference.
        if (ec == null || !PersistenceHelper.isPersistent(ec)) {
            return new QueryResult();
        }
        QuerySpec q = new QuerySpec(Effectivity.class);
        ConfigurationItemReference itemRef = ConfigurationItemReference.newConfigurationItemReference(ec);
        SearchCondition sc = new SearchCondition(Effectivity.class, "effContextReference.key", "=", (ObjectIdentifier) itemRef.getKey());
        WhereExpression currWe = QueryHelper.newCurrentEffCondition();
        q.appendWhere(currWe, currWe.getFromIndicies());
        q.appendAnd();
        q.appendSearchCondition(sc);
        QueryResult qr = PersistenceServerHelper.manager.query(q);
        return qr;
    }

    public WTProductInstance getWTProductInstance(String configItemId, String serialNumber) throws WTException {
        WTProductInstance res = null;
        QuerySpec qs = new QuerySpec(WTProductInstance.class);
        // ConfigurationItem joins the query as index 1 without being selected, so each row holds
        // the product instance at index 0.
        qs.addClassList(ConfigurationItem.class, false);
        SearchCondition sc1 = new SearchCondition(WTProductInstance.class, "serialNumber", "=", serialNumber);
        qs.appendWhere(sc1);
        qs.appendAnd();
        // Joins the instance's configItemReference id to the item's object id; the serial number
        // and item name filter the two sides.
        SearchCondition sc2 = new SearchCondition(WTProductInstance.class, "configItemReference.key.id", ConfigurationItem.class, "thePersistInfo.theObjectIdentifier.id");
        qs.appendWhere(sc2, 0, 1);
        qs.appendAnd();
        SearchCondition sc3 = new SearchCondition(ConfigurationItem.class, "name", "=", configItemId);
        qs.appendWhere(sc3, 1, 1);
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.hasMoreElements()) {
            Object[] content = (Object[]) qr.nextElement();
            res = (WTProductInstance) content[0];
        }
        // Returns the first matching instance, or null when none matches.
        return res;
    }

    private static void processAssertion(Assertion assertion) throws WTException {
        // Both the container and target checks fail with the same key "3".
        if (!(assertion.getContainer() instanceof BatchContainer)) {
            throw new EffectivityException(RESOURCE, "3", null);
        }
        if (!(assertion.getTarget() instanceof Effectivity)) {
            throw new EffectivityException(RESOURCE, "3", null);
        }
        Effectivity eff = (Effectivity) assertion.getTarget();
        // An assertion that is none of the three kinds is accepted and does nothing.
        if (assertion instanceof AddAssertion) {
            PersistenceHelper.manager.store(eff);
        } else if (assertion instanceof ReplaceAssertion) {
            PersistenceHelper.manager.modify(eff);
        } else if (assertion instanceof RemoveAssertion) {
            PersistenceHelper.manager.delete(eff);
        }
    }
}
