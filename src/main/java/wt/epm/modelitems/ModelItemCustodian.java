package wt.epm.modelitems;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.query.Query;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

class ModelItemCustodian implements TransactionCommitListener {

    private static final Object CUSTODIAN_KEY = new Object();
    private static final String REMOVE_IN_PROGRESS = "wt.epm.modelitems.ModelItemCustodian.REMOVE_MODEL_ITEM_IN_PROGRESS";

    private final WTSet releasedItems = new WTHashSet();

    private ModelItemCustodian() {
    }

    static ModelItemCustodian getCustodian() throws WTException {
        Map globalMap = Transaction.getGlobalMap();
        if (globalMap == null) {
            return new ModelItemCustodian();
        }
        ModelItemCustodian custodian = (ModelItemCustodian) globalMap.get(CUSTODIAN_KEY);
        if (custodian == null) {
            custodian = new ModelItemCustodian();
            Transaction.addTransactionListener(custodian);
            globalMap.put(CUSTODIAN_KEY, custodian);
        }
        return custodian;
    }

    static void lockObjects(Class persistableClass, WTSet objects) throws WTException {
        if (objects.isEmpty()) {
            return;
        }
        QuerySpec spec = new QuerySpec(persistableClass);
        spec.appendWhere(new SearchCondition(new ClassAttribute(persistableClass, "thePersistInfo.theObjectIdentifier.id"), "IN",
                new ArrayExpression(objects.toIdArray())), new int[] { 0 });
        spec.setLock(true);
        PersistenceHelper.manager.find(spec);
    }

    boolean isRemoveModelItemInProgress() {
        return MethodContext.getContext().get(REMOVE_IN_PROGRESS) != null;
    }

    void processPreRemoveEvent(WTCollection containedInLinks) throws WTException {
        Iterator iterator = containedInLinks.persistableIterator();
        while (iterator.hasNext()) {
            ModelItemContainedIn link = (ModelItemContainedIn) iterator.next();
            releasedItems.add(link.getRoleBObjectRef());
        }
    }

    public void finishTransaction() throws WTException {
        if (releasedItems.isEmpty()) {
            return;
        }
        Query query = new Query("SELECT link.bid FROM " + ModelItemContainedIn.class.getName() + " link WHERE link.bid IN (:items)");
        query.setUseAuthorization(false);
        query.setParam("items", releasedItems);
        Set<Long> stillContained = new HashSet<Long>();
        for (Object id : query.executeList("link.bid")) {
            stillContained.add(((Number) id).longValue());
        }
        WTSet orphans = new WTHashSet();
        Iterator iterator = releasedItems.queryKeyIterator();
        while (iterator.hasNext()) {
            ObjectIdentifier oid = (ObjectIdentifier) iterator.next();
            if (!stillContained.contains(oid.getId())) {
                orphans.add(oid);
            }
        }
        releasedItems.clear();
        if (orphans.isEmpty()) {
            return;
        }
        orphans.inflate();
        MethodContext.getContext().put(REMOVE_IN_PROGRESS, Boolean.TRUE);
        try {
            PersistenceHelper.manager.delete(orphans);
        } finally {
            MethodContext.getContext().remove(REMOVE_IN_PROGRESS);
        }
    }

    public void beforeCompletion() throws WTException {
    }

    public void notifyCommit() {
    }

    public void notifyRollback() {
    }
}
