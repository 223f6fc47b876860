/*
 * Collects, for one database transaction, the EPM documents whose content may have gone stale, and
 * at transaction finish marks their application data stale in one batch update. The static event
 * entry points obtain the single per-transaction listener, then record per document a set of old
 * objects and a list of changed attribute values. At finish, the collected documents are passed
 * through the content service and the stale-content delegate, and the ids it returns drive the
 * update. Callers must go through getTransactionListener so every event in a transaction feeds the
 * same cache.
 */
package wt.epm;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.epm.delegate.EPMOperationWrapper;
import wt.epm.delegate.StaleDocumentInfo;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.util.EPMQueryHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressState;

/**
 * This class is the transaction listener for updating the stale flag on application data.
 */
public class ContentTransactionListener
        implements TransactionCommitListener {
    /**
     * Keyed by EPMDocument; each value is the two-slot array built by add(EPMDocument): slot 0 a
     * WTHashSet of olds, slot 1 an ArrayList of AbstractValueView.
     */
    private WTKeyedMap documents = new WTKeyedHashMap();
    /**
     * Identity-only key under which the listener is stored in the transaction's global map, so one
     * instance is found per transaction.
     */
    private static final Object TRX_LISTENER_KEY = new Object();

    /**
     * Construct an instance of this class.
     */
    private ContentTransactionListener() {
    }

    /**
     * marks the application data of the collected documents as stale where needed.
     * used to implement the TransactionListener interface.
     *
     * @throws WTException if the associated transaction must roll back
     */
    public void finishTransaction() throws WTException {
        // Nothing was collected, so no content lookup or update is run.
        if (documents.size() == 0) {
            return;
        } else {
            try {
                // The content service takes a map keyed by Integer; a running counter gives keys
                // 0..n-1, for example 0, 1, 2 for three documents.
                HashMap documentsByIndex = new HashMap(documents.size());
                int stamp = 0;
                for (Iterator iterator = documents.wtKeySet().persistableIterator(); iterator.hasNext(); ) {
                    documentsByIndex.put(new Integer(stamp++), iterator.next());
                }

                // The values of the returned map are read back as EPMDocuments and used to find
                // their cached olds and changed attributes.
                HashMap contents = ContentHelper.service.getContents(documentsByIndex);
                WTCollection staleContents = new WTArrayList();
                Collection staleInfos = new ArrayList();
                for (Iterator iterator = contents.values().iterator(); iterator.hasNext(); ) {
                    EPMDocument document = (EPMDocument) iterator.next();
                    Object[] cached = (Object[]) documents.get(document);
                    WTCollection olds = (WTCollection) cached[0];
                    List changedAttributes = (List) cached[1];
                    // The cached list is copied into an array because StaleDocumentInfo takes the
                    // changed values as AbstractValueView[].
                    AbstractValueView[] views = (AbstractValueView[]) changedAttributes.toArray(new AbstractValueView[changedAttributes.size()]);
                    staleInfos.add(new StaleDocumentInfo(document, olds, views));
                }
                // The delegate returns stale contents grouped per document; null or empty groups
                // are skipped and the rest are merged into one collection.
                for (Iterator iterator = EPMOperationWrapper.getStaleContents(staleInfos).values().iterator(); iterator.hasNext(); ) {
                    WTCollection documentStaleContents = (WTCollection) iterator.next();
                    if (documentStaleContents != null && documentStaleContents.size() > 0)
                        staleContents.addAll(documentStaleContents);
                }

                // The update runs only when at least one stale content exists, so no update is
                // issued with an empty id list.
                if (staleContents.size() > 0) {
                    ClassTableExpression tableExpression = new ClassTableExpression(ApplicationData.class);
                    // Matches ApplicationData rows by object id, using the ids taken from the
                    // stale contents.
                    WhereExpression whereExpression = EPMQueryHelper.buildExpression(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", EPMQueryHelper.extractIds(staleContents));
                    UpdateColumnExpression staleColumn = new UpdateColumnExpression(new ClassAttribute(ApplicationData.class, "stale"), new ConstantExpression(Boolean.TRUE));
                    // Sets the stale column to TRUE on all matched rows in a single batch
                    // statement.
                    UpdateBatchSpec updateSpec = new UpdateBatchSpec(tableExpression, whereExpression, new UpdateColumnExpression[]{staleColumn});
                    PersistenceServerHelper.manager.execute(updateSpec);
                }
                return;
            } catch (PropertyVetoException e) {
                throw new WTException(e);
            }
        }
    }

    /**
     * Not used.
     * used to implement the TransactionListener interface.
     *
     * @throws WTException if the associated transaction must roll back
     */
    public void beforeCompletion() throws WTException {
    }

    /**
     * Not used.
     * used to implement the TransactionListener interface.
     */
    public void notifyCommit() {
    }

    /**
     * Not used.
     * used to implement the TransactionListener interface.
     */
    public void notifyRollback() {
    }

    /**
     * add a <code>EPMDocument</code>, and some olds,
     * to the transaction's internal caches.
     *
     * @param document The <code>EPMDocument</code>.
     */
    protected void add(EPMDocument document, WTCollection olds) {
        ((WTCollection) add(document)[0]).addAll(olds);
    }

    /**
     * Each key is cast to EPMDocument and its value to WTCollection, then merged into that
     * document's olds set.
     */
    protected void add(WTKeyedMap olds) throws WTException {
        for (Iterator iterator = olds.wtKeySet().persistableIterator(); iterator.hasNext(); ) {
            EPMDocument document = (EPMDocument) iterator.next();
            add(document, (WTCollection) olds.get(document));
        }

    }

    /**
     * Appends to the document's list; repeated calls for the same document accumulate values, and
     * duplicates are kept since slot 1 is a list.
     */
    protected void add(EPMDocument document, AbstractValueView[] changedAttributes) {
        ((List) add(document)[1]).addAll(Arrays.asList(changedAttributes));
    }

    /**
     * The add call sits in the loop's update clause, so each artifact gets an empty cache entry,
     * which puts it in the finish-time processing even without olds or attribute changes.
     */
    protected void add(WTCollection artifacts) throws WTException {
        for (Iterator iterator = artifacts.persistableIterator(); iterator.hasNext(); add((EPMDocument) iterator.next())) {
        }

    }

    /**
     * Returns the cache entry of the document: [0] olds, [1] changed attribute values.
     */
    private Object[] add(EPMDocument document) {
        // Creates the entry lazily on first use and returns the live arrays, so callers fill them
        // in place.
        Object[] cached = (Object[]) documents.get(document);
        if (cached == null) {
            cached = new Object[2];
            cached[0] = new WTHashSet();
            cached[1] = new ArrayList();
            documents.put(document, cached);
        }
        return cached;
    }

    protected static ContentTransactionListener getTransactionListener()
            throws WTException {
        Transaction t = Transaction.getCurrentTransaction();

        // When the key is absent, a new listener is registered with the transaction and stored
        // under the key; otherwise the stored instance is returned.
        if (!Transaction.containsKeyInContext(TRX_LISTENER_KEY, true, false)) {
            ContentTransactionListener trxListener = new ContentTransactionListener();

            Transaction.addTransactionListener(trxListener);

            t = Transaction.getCurrentTransaction();

            Transaction.getGlobalMap().put(TRX_LISTENER_KEY, trxListener);

            return trxListener;
        } else {

            t = Transaction.getCurrentTransaction();

            ContentTransactionListener trxListener = (ContentTransactionListener) Transaction.getGlobalMap().get(TRX_LISTENER_KEY);

            return trxListener;
        }

    }

    /**
     * Only EPMDocuments are considered, and only those with at least one changed attribute value
     * reach the listener.
     */
    protected static void processPreModifyEvent(WTCollection artifacts)
            throws WTException {
        ContentTransactionListener listener = getTransactionListener();
        WTCollection documentArtifacts = artifacts.subCollection(EPMDocument.class, true);
        WTKeyedMap changedAttributes = getChangedAttributes(documentArtifacts);
        EPMDocument document;
        // The loop body assigns document first and the update clause then adds it, so each key is
        // read before its values are recorded.
        for (Iterator iterator = changedAttributes.wtKeySet().persistableIterator(); iterator.hasNext(); listener.add(document, (AbstractValueView[]) changedAttributes.get(document)))
            document = (EPMDocument) iterator.next();

    }

    /**
     * Values of newContent are taken as the olds of each document; separate family tables among
     * the keys also add the documents found by the family query, with empty entries.
     */
    protected static void processContentUploadEvent(WTKeyedMap newContent)
            throws WTException {
        ContentTransactionListener listener = getTransactionListener();
        listener.add(filterDocuments(newContent));
        WTCollection familyTables = newContent.wtKeySet().subCollection(EPMSepFamilyTable.class, true);
        if (familyTables.isEmpty()) {
            return;
        } else {
            WTCollection familyMembers = getUploadAffectedFamilyMembers(familyTables);
            listener.add(familyMembers);
            return;
        }
    }

    private static WTKeyedMap filterDocuments(WTKeyedMap contentMap)
            throws WTException {
        // Sized from the input map; kept entries carry their original values unchanged.
        WTKeyedMap filtered = new WTKeyedHashMap(contentMap.size());
        for (Iterator iterator = contentMap.wtKeySet().persistableIterator(); iterator.hasNext(); ) {
            ContentHolder holder = (ContentHolder) iterator.next();

            if (holder.getClass().isAssignableFrom(EPMDocument.class))

            {
                filtered.put(holder, contentMap.get(holder));
            }
        }

        return filtered;
    }

    private static WTKeyedMap getChangedAttributes(WTCollection artifacts)
            throws WTException {
        WTKeyedMap changedAttributes = new WTKeyedHashMap(artifacts.size());
        IBAHolder holder;
        for (Iterator iterator = artifacts.persistableIterator(); iterator.hasNext(); ) {
            holder = (IBAHolder) iterator.next();
            // Documents without an attribute container, or with no changed values, are left out of
            // the result.
            DefaultAttributeContainer attributeContainer = (DefaultAttributeContainer) holder.getAttributeContainer();
            if (attributeContainer != null) {
                AbstractValueView[] changedValues = attributeContainer.getChangedAttributeValues();
                if (changedValues.length > 0)
                    changedAttributes.put(holder, changedValues);
            }
        }

        return changedAttributes;
    }

    /**
     * An empty input returns an empty set without running a query.
     */
    private static WTCollection getUploadAffectedFamilyMembers(
            WTCollection sepFamilyTables) throws WTException {
        WTSet familyMembers = new WTHashSet();
        if (sepFamilyTables.isEmpty()) {
            return familyMembers;
        }
        StringBuffer stringbuffer = new StringBuffer();
        // Selects documents whose checkout state is WORKING or PRIVATE_WORKING, or that have an
        // EPMInitialCheckinData row whose new object reference points at them, with the family
        // table ids bound to the fts parameter.
        stringbuffer.append("select doc  from     (wt.epm.EPMDocument doc, wt.epm.structure.EPMContainedIn cl, wt.epm.familytable.EPMSepFamilyTable ft)  where    ft.id in (:fts) and      (doc.checkoutInfo.state in ('");
        stringbuffer.append(WorkInProgressState.WORKING);
        stringbuffer.append("','");
        stringbuffer.append(WorkInProgressState.PRIVATE_WORKING);
        stringbuffer.append("')  ");
        stringbuffer.append("      or ");
        stringbuffer.append("      exists(  select init.id ");
        stringbuffer.append("               from wt.epm.workspaces.EPMInitialCheckinData init ");
        stringbuffer.append("               where doc.id=init.newObjectReference.key.id ");
        stringbuffer.append("            ) ");
        stringbuffer.append("     )");
        Query query = new Query(stringbuffer.toString());
        query.setParam("fts", sepFamilyTables);
        // Authorization is switched off, so the result does not depend on the current user's read
        // access.
        query.setUseAuthorization(false);
        List listEPMDocs = query.executeList("doc");
        // A null result leaves the returned set empty; the WTHashSet also drops duplicate
        // documents.
        if (listEPMDocs != null) {
            familyMembers.addAll(listEPMDocs);
        }
        return familyMembers;
    }
}
