/*
 * Gathers, for a set of documents being deleted, the family tables that should be deleted with
 * them, and checks whether other documents still depend on the tables passed in for checking. The
 * constructor copies the documents and those tables, then queries the links from the documents to
 * find the family table ids to delete, recording which documents point at each table.
 * isFamilyTableConflicts then finds documents outside the delete set whose links all lead to the
 * checked tables and records one error per table or per seed document in a shared conflicts
 * object. reverifyUncheckoutConflicts adds undo-checkout conflicts to that same object and throws
 * when it reports conflicts. The tables to delete are resolved lazily from the stored ids, and a
 * static helper removes given tables from checkpoint baselines.
 */
package wt.epm.familytable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.conflict.EPMErrorType;
import wt.epm.query.Query;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMCheckpoint;
import wt.epm.workspaces.EPMUndoCheckoutDataContainer;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.baseline.BaselineHelper;

/**
 * Holds the state for one delete request; the id lookups run in the constructor, so the stored ids
 * reflect the database when the instance was built.
 */
public class EPMDeleteDataContainer
{

    //logger for this package
    private static final EPMLogger logger = EPMLogger.getLogger(EPMDeleteDataContainer.class);

    /**
     * Documents to delete, copied into a new list in initCollections; later used as the excluded
     * set when searching for blocking documents and as the set removed from the undo-checkout
     * conflicts.
     */
    List m_docs;
    // Family Tables to be deleted.
    WTSet m_familyTables = null;
    // Family Table OIDs to be deleted.
    Collection<Number> m_familyTableIds = null;
    // Family Tables that must be checked if data will be deleted.
    Collection m_familyTablesToCheck = null;
    /**
     * Receives every error raised by addErrors and reverifyUncheckoutConflicts; created for the
     * delete exception class.
     */
    EPMNonoverridableConflicts m_conflicts;
    // family table id -> docs linked to that family table
    private Map<Long, Collection<Persistable>> m_ftIdToSourceDocMap = null;

    /**
     * The conflicts object is created before initCollections so it exists for all later checks;
     * the debug block only logs the inputs and the derived collections.
     */
    public EPMDeleteDataContainer(Collection workables, Collection initFamilyTables)
            throws WTException {
        m_conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.DeleteException.class);
        initCollections(workables, initFamilyTables);
        if (logger.isDebugEnabled())
        {
            logger.debug("EPMDeleteDataContainer workables(I): " + EPMLogHelper.toString(workables));
            logger.debug("EPMDeleteDataContainer initFamilyTables(I): " + EPMLogHelper.toString(initFamilyTables));
            logger.debug("EPMDeleteDataContainer (O)m_docs=" + EPMLogHelper.toString(m_docs));
            logger.debug("EPMDeleteDataContainer (O)m_familyTables=" + EPMLogHelper.toString(m_familyTables));
            logger.debug("EPMDeleteDataContainer (O)m_familyTableIds=" + EPMLogHelper.toString(m_familyTableIds));
            logger.debug("EPMDeleteDataContainer (O)m_familyTablesToCheck=" + EPMLogHelper.toString(m_familyTablesToCheck));
            logger.debug("EPMDeleteDataContainer (O)m_ftIdToSourceDocMap=" + EPMLogHelper.toString(m_ftIdToSourceDocMap));
        }
    }

    private void initCollections(Collection workables, Collection initFamilyTables)
            throws WTException {
        // Created before the id lookup because lookupFamilyTableIdsToDelete writes into this map
        // instead of returning it.
        m_ftIdToSourceDocMap = new HashMap<>();

        // keep workables.
        m_docs = new ArrayList<>();
        m_docs.addAll(workables);

        // keep family tables, make them invalid until they are needed.
        m_familyTablesToCheck = new ArrayList<>();
        m_familyTablesToCheck.addAll(initFamilyTables);
        // Left null so getFamilyTablesToDelete resolves the stored ids on its first call.
        m_familyTables = null;

        // initialize oids of family tables to delete.
        m_familyTableIds = lookupFamilyTableIdsToDelete(m_docs, m_familyTablesToCheck);
    }

    /**
     * Package-level access to the shared conflicts object that addErrors fills.
     */
    EPMNonoverridableConflicts getConflicts() {
        return m_conflicts;
    }

    /**
     * Returns the live map filled during construction; each table id lists the documents linked to
     * it, once per link row, and tables added only through iteration lookups have no entry.
     */
    public Map<Long, Collection<Persistable>> getFamilyToSourceDocMap()
    {
        return m_ftIdToSourceDocMap;
    }

    /**
     * check if the family tables to check have conflicts with docs that are not being deleted
     * @param ftToDocs family table ids mapped to their seed docs
     * @return true if has conflict
     */
    public boolean isFamilyTableConflicts(Map<Long, Collection<Persistable>> ftToDocs)
            throws WTException {
        // With no tables to check nothing is queried and the method returns false.
        if (m_familyTablesToCheck != null && !m_familyTablesToCheck.isEmpty())
        {
            if (logger.isDebugEnabled()) {
                logger.debug("isFamilyTableConflicts: m_docs=" + EPMLogHelper.toString(m_docs));
                logger.debug("isFamilyTableConflicts: m_familyTablesToCheck=" + EPMLogHelper.toString(m_familyTablesToCheck));
                logger.debug("isFamilyTableConflicts: ftToDocs=" + EPMLogHelper.toString(ftToDocs));
            }

            // Ids of documents not being deleted whose every link goes to one of the checked
            // tables; null only when there are no tables, which the guard above already rules out.
            Collection cannotDeleteDocIds = lookupConflictFamilyTables(m_docs, m_familyTablesToCheck);
            if (cannotDeleteDocIds != null && !cannotDeleteDocIds.isEmpty())
            {
                if (logger.isDebugEnabled())
                    logger.debug("isFamilyTableConflicts cannotDeleteDocIds=" + EPMLogHelper.toString(cannotDeleteDocIds));

                // Fetches pairs of a family table and a document for links from the blocking
                // documents into the checked tables, so each error can name the documents blocking
                // a table.
                Query q = new Query("SELECT ft, doc "
                        + "FROM ("
                        + "wt.epm.EPMDocument doc, "
                        + "wt.epm.structure.EPMContainedIn link, "
                        + "wt.epm.familytable.EPMSepFamilyTable ft) "
                        + "WHERE "
                        + "    link.aid in (:confDocIds) "
                        + "    AND link.bid in (:fts)");
                q.setParam("confDocIds", cannotDeleteDocIds);
                q.setParam("fts", m_familyTablesToCheck);
                q.setUseAuthorization(false);

                // result pair row: EPMSepFamilyTable, EPMDocument,...
                Collection associated = q.executeList();
                // Groups the rows into a map from table to the set of its blocking documents.
                WTKeyedMap membersByConflictFT = sortByFT(associated);

                // Tables with no seed documents in ftToDocs get an error on the table itself,
                // tables with seed documents get errors on those documents, so each table is
                // reported through exactly one of these two calls.
                addConflictFTs(ftToDocs, membersByConflictFT);
                addConflictDocs(ftToDocs, membersByConflictFT);

                // True once any blocking document exists; the details are in m_conflicts, not in
                // the return value.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one message for displayFor: a single blocking document fills the keySingle message
     * with its display identity, otherwise the keyMult message gets a list of all their
     * identities; the message is recorded in m_conflicts under displayFor.
     */
    private Collection<WTMessage> addErrors(Persistable displayFor, WTSet conflictDocs, String keySingle, String keyMult)
            throws WTException {
        Collection<WTMessage> errors = new ArrayList<>(conflictDocs.size());
        WTMessage err;
        // Exactly one entry selects keySingle; zero or several select keyMult, and an empty set
        // would give an empty identity list.
        if (conflictDocs.size() == 1)
        {
            Object params[] = new Object[] { IdentityFactory.getDisplayIdentity(displayFor),
                    IdentityFactory.getDisplayIdentity(conflictDocs.persistableIterator().next()), };
            err = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), keySingle, params);
        }
        else
        {
            Collection members = new ArrayList();
            for (Iterator ci = conflictDocs.persistableIterator(); ci.hasNext();)
            {
                // Each element is cast to EPMDocument, so conflictDocs must hold documents; both
                // callers pass sets built by sortByFT, which holds only documents.
                members.add(IdentityFactory.getDisplayIdentity((EPMDocument) ci.next()));
            }
            Object params[] = new Object[] { IdentityFactory.getDisplayIdentity(displayFor), members };
            err = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), keyMult, params);
        }

        m_conflicts.addError(displayFor, err);
        if (logger.isDebugEnabled())
            logger.debug("addErrors added (seed, docs): " + EPMLogHelper.toString(displayFor) + ", " + EPMLogHelper.toString(conflictDocs));
        return errors;
    }

    /**
     *
     * @param ftDocLinks EPMSepFamilyTable, EPMDocument pairs
     * @return key: sepFT, value: WTSet of EPMDocument
     */
    private WTKeyedMap sortByFT(Collection<Object[]> ftDocLinks)
    {
        WTKeyedMap conflictFTs = new WTKeyedHashMap();
        // Each row is [family table, document]; a set is created the first time a table appears,
        // so every value is non-empty and a repeated document is kept once. Example: rows (FT1,
        // A), (FT1, B), (FT2, A) give FT1 -> {A, B} and FT2 -> {A}.
        for (Object[] row : ftDocLinks)
        {
            EPMSepFamilyTable ft = (EPMSepFamilyTable) row[0];
            EPMDocument conflictDoc = (EPMDocument) row[1];

            WTSet sameFtDocs = (WTSet) conflictFTs.get(ft);
            if (sameFtDocs == null)
            {
                sameFtDocs = new WTHashSet();
                conflictFTs.put(ft, sameFtDocs);
            }
            sameFtDocs.add(conflictDoc);
            logger.debug("sortByFT (conflict ft, associated doc in db): " + EPMLogHelper.toString(ft) + ", " + EPMLogHelper.toString(conflictDoc));
        }
        return conflictFTs;
    }

    /**
     * @param seedDocsByFT map of sep family table ids to their seed docs.
     * @param membersByConflictFT sep family tables and the documents that join these family tables
     *      that prohibit them from being deleted.
     */
    private void addConflictFTs(Map<Long, Collection<Persistable>> seedDocsByFT, WTKeyedMap membersByConflictFT)
            throws WTException {
        if (logger.isDebugEnabled())
        {
            logger.debug("addConflictFTs seedDocsByFT: " + EPMLogHelper.toString(seedDocsByFT));
            logger.debug("addConflictFTs membersByConflictFT: " + EPMLogHelper.toString(membersByConflictFT));
        }
        for (Iterator ki = membersByConflictFT.wtKeySet().persistableIterator(); ki.hasNext();)
        {
            EPMSepFamilyTable conflictFt = (EPMSepFamilyTable) ki.next();
            // The seed map is keyed by Long id, so the table's numeric object id is boxed to look
            // it up; a table with id 42 is found only under key 42L.
            Collection seedDocs = seedDocsByFT.get(new Long(PersistenceHelper.getObjectIdentifier(conflictFt).getId()));
            // With no seed document the table itself is blocked, so the error is shown against the
            // table, using 901 for one blocking document and 903 for several.
            if (seedDocs == null || seedDocs.size() == 0)
            {
                logger.debug("addConflictFTs: No seed EPMDocument associated to Conflict FT: " + EPMLogHelper.toString(conflictFt));

                WTSet docsWithMemRefs = (WTSet) membersByConflictFT.get(conflictFt);
                addErrors(conflictFt, docsWithMemRefs, "901", "903");
            }
        }
    }

    private void addConflictDocs(Map<Long, Collection<Persistable>> seedDocsByFT, WTKeyedMap membersByConflictFT)
            throws WTException {
        // keyed by seed doc, value = WTSet of conflicting docs of its family tables

        WTKeyedMap conflictFTsByDoc = new WTKeyedHashMap();
        // First pass inverts the data: each seed document of a blocked table collects the union of
        // the blocking documents of all its tables. Example: seed D linked to FT1 blocked by {A,
        // B} and FT2 blocked by {B} ends with {A, B}.
        for (Iterator ki = membersByConflictFT.wtKeySet().persistableIterator(); ki.hasNext();)
        {
            EPMSepFamilyTable conflictFt = (EPMSepFamilyTable) ki.next();
            Collection seedDocs = seedDocsByFT.get(new Long(PersistenceHelper.getObjectIdentifier(conflictFt).getId()));
            // Tables without seed documents were already reported by addConflictFTs and are
            // skipped here.
            if (seedDocs != null && seedDocs.size() > 0)
            {
                for (Iterator docI = seedDocs.iterator(); docI.hasNext();)
                {
                    Persistable doc = (Persistable) docI.next();
                    WTSet sameDocFTs = (WTSet) conflictFTsByDoc.get(doc);
                    if (sameDocFTs == null)
                    {
                        sameDocFTs = new WTHashSet();
                        conflictFTsByDoc.put(doc, sameDocFTs);
                    }
                    sameDocFTs.addAll((WTSet) membersByConflictFT.get(conflictFt));
                }
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("addConflictDocs: conflictFTs by seed doc - " + EPMLogHelper.toString(conflictFTsByDoc));
        }
        // Second pass records one error per seed document, 904 for a single blocking document and
        // 905 for several; in the example above D gets one 905 message listing A and B.
        Set<WTKeyedMap.WTEntry> hs = conflictFTsByDoc.entrySet();
        for (Iterator<WTKeyedMap.WTEntry> i=hs.iterator(); i.hasNext();)
        {
            WTKeyedMap.WTEntry me = i.next();
            Persistable forDoc = me.getKeyAsPersistable();
            // The value holds the blocking documents gathered in the first pass.
            WTSet conflictFTs = (WTSet) me.getValue();

            addErrors(forDoc, conflictFTs, "904", "905");
        }
    }

    // Return the docs passed into the constructor
    public Collection getDocuments() {
        // Returns the internal list itself, so changes by the caller change what later checks
        // exclude.
        return m_docs;
    }

    // Return the family tables to delete, looked up on first use.
    public WTSet getFamilyTablesToDelete()
            throws WTException {
        // After the first call m_familyTables is never null, since the lookup returns an empty set
        // when nothing matches, so the query runs once per instance; the set holds object
        // identifiers, not loaded tables.
        if (m_familyTables == null)
        {
            m_familyTables = lookupFamilyTablesToDelete(m_familyTableIds);
        }
        return m_familyTables;
    }

    // Remove FTs being deleted from all baselines.
    public static void removeFamilyTablesToDeleteFromBaselines(WTSet ftsToForceDelete)
            throws WTException {
        // Pairs each checkpoint baseline with family table ids for the given tables; the code
        // reads the result as a map from baseline to the collection of those ids.
        Query q = new Query("SELECT bl, f.id "
                + "FROM "
                + "     (wt.epm.workspaces.EPMCheckpoint bl, "
                + "        wt.vc.baseline.BaselineMember no descendants blLink, "
                + "          wt.epm.familytable.EPMSepFamilyTable f) "
                + "WHERE f IN(:ids) ");
        q.setParam("ids", ftsToForceDelete);

        Map result = q.executeNoDistinct("bl", "f.id");
        // Nothing is removed when no baseline holds any of the tables.
        if (result != null && !result.isEmpty())
        {
            for (Iterator i = result.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry me = (Map.Entry) i.next();
                EPMCheckpoint baseline = (EPMCheckpoint) me.getKey();
                Collection ftOids = (Collection) me.getValue();
                WTCollection remove = new WTArrayList(ftOids.size());
                for (Iterator ii = ftOids.iterator(); ii.hasNext();)
                {
                    // Each id is turned back into an EPMSepFamilyTable object identifier so the
                    // baseline service gets it without loading the table.
                    long ftid = ((Number) ii.next()).longValue();
                    remove.add(wt.fc.ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ftid));

                    if (!remove.isEmpty())
                    {
                        // Called inside the id loop, so it runs once per id with the identifiers
                        // collected so far for this baseline; the returned baseline is not used.
                        EPMCheckpoint updateBaseline = (EPMCheckpoint) BaselineHelper.service.removeFromBaseline(remove, baseline);
                    }
                }
            }
        }
    }

    /**
     * Returns the copied list of tables to check; isFamilyTableConflicts both searches and binds
     * its query with this same list.
     */
    public Collection getFamilyTablesToCheck()
    {
        return m_familyTablesToCheck;
    }

    // Resolve the given ids to the family tables that still exist.
    private WTSet lookupFamilyTablesToDelete(Collection<Number> ftIDsToLookup)
            throws WTException {
        WTSet mems = null;

        // A null or empty input skips the query; otherwise only ids still present as
        // EPMSepFamilyTable rows come back, so ids of tables already gone drop out.
        if (ftIDsToLookup != null && !ftIDsToLookup.isEmpty())
        {
            Query q = new Query("SELECT ft.id "
                    + "FROM wt.epm.familytable.EPMSepFamilyTable  ft "
                    + "WHERE ft.id IN(:ftIds) ");
            q.setParam("ftIds", ftIDsToLookup);

            List ftids = q.executeList("ft.id");
            if (ftids != null && ftids.size() > 0)
            {
                mems = new WTHashSet(ftids.size());
                for (Iterator i = ftids.iterator(); i.hasNext();)
                {
                    long ftid = ((Number) i.next()).longValue();
                    mems.add(ObjectIdentifier.newObjectIdentifier(EPMSepFamilyTable.class, ftid));
                }
            }
        }
        // An empty set instead of null lets getFamilyTablesToDelete cache the result.
        return (mems == null) ? new WTHashSet() : mems;
    }

    /**
     * ids of the family tables to delete: those linked to the docs and not in otherFts,
     * plus their unlinked predecessor and latest successor iterations.
     * Also fills m_ftIdToSourceDocMap.
     */
    private Collection<Number> lookupFamilyTableIdsToDelete(Collection theDocs, Collection otherFts)
            throws WTException {
        // A HashSet, so a table linked from several documents is counted once.
        Collection<Number> ftIdsToDelete = new HashSet<>();
        if (theDocs != null && theDocs.size() > 0)
        {
            Map<Long, Persistable> docs = new HashMap<>(theDocs.size());
            Collection docIds = new ArrayList<>(theDocs.size());
            // Maps each document's numeric id to the document, because the link rows carry only
            // ids.
            for (Iterator i = theDocs.iterator(); i.hasNext();)
            {
                Persistable doc = (Persistable) i.next();
                long docId = PersistenceHelper.getObjectIdentifier(doc).getId();
                docIds.add(docId);
                docs.put(docId, doc);
            }

            // True when otherFts is null or empty; then the NOT IN filter and its parameter are
            // both left out, so an empty list is never bound.
            boolean otherFtsIsEmpty = (otherFts != null && !otherFts.isEmpty()) ? false : true;

            if (docIds != null && !docIds.isEmpty())
            {
                // Each row is [family table id, document id] for a link from one of the documents,
                // leaving out links to the tables being checked separately.
                String qs = "SELECT l.bid,l.aid "
                        + "FROM wt.epm.structure.EPMContainedIn l "
                        + "WHERE l.aid IN(:docIds) ";
                if (!otherFtsIsEmpty)
                    qs += " AND l.bid NOT IN(:excludeFTIds) ";
                Query q = new Query(qs);
                q.setParam("docIds", docIds);
                if (!otherFtsIsEmpty)
                    q.setParam("excludeFTIds", otherFts);

                Collection ftdocIds = q.executeList();
                Map<Long, Collection<Persistable>> ftsToDocs = m_ftIdToSourceDocMap;
                for (Iterator<Object[]> i = ftdocIds.iterator(); i.hasNext();)
                {
                    Object[] va = i.next();
                    // Both values arrive as Number and are boxed to Long to match the keys built
                    // above; a row for document 7 and table 42 adds 42 to the result and document
                    // 7 to the list under 42.
                    Long ftid = new Long(((Number) va[0]).longValue());
                    Persistable doc = docs.get(new Long(((Number) va[1]).longValue()));
                    // The WHERE clause limits l.aid to the ids in docs, so every row finds its
                    // document; this check only runs with assertions enabled.
                    assert doc != null;
                    ftIdsToDelete.add(ftid);
                    Collection<Persistable> sourceDocs = ftsToDocs.get(ftid);
                    if (sourceDocs == null)
                    {
                        sourceDocs = new ArrayList<>();
                        ftsToDocs.put(ftid, sourceDocs);
                    }
                    sourceDocs.add(doc);
                }
            }
        }

        // Skipped when no linked table was found, so the fts list is never empty; union all can
        // return the same id from both halves.
        if (!ftIdsToDelete.isEmpty())
        {
            // either the dummy ft is the predecessor or the latest successor of an ft to delete, and is not linked to anything.
            Query ftLookup = new Query("select dummyFT.id " +
                    " from wt.epm.familytable.EPMSepFamilyTable dummyFT, wt.epm.familytable.EPMSepFamilyTable ft " +
                    " where ft in (:fts) and ft.iterationInfo.predecessor.key.id=dummyFT.id " +
                    "       and not exists( " +
                    "                                select 'aa' " +
                    "                     from wt.epm.structure.EPMContainedIn cl " +
                    "                     where   cl.bid=dummyFT.id " +
                    "                     ) " +
                    " union all " +
                    " select dummyFT.id " +
                    " from wt.epm.familytable.EPMSepFamilyTable dummyFT, wt.epm.familytable.EPMSepFamilyTable ft " +
                    " where ft in (:fts) and dummyFT.iterationInfo.predecessor.key.id=ft.id " +
                    "       and dummyFT.iterationInfo.latest=true " +
                    "       and not exists( " +
                    "                                select 'aa' " +
                    "                     from wt.epm.structure.EPMContainedIn cl " +
                    "                     where   cl.bid=dummyFT.id " +
                    "                     ) ");
            ftLookup.setParam("fts", ftIdsToDelete);
            ftLookup.setUseAuthorization(false);
            // Ids found here join the result and are resolved later by lookupFamilyTablesToDelete,
            // but get no entry in m_ftIdToSourceDocMap.
            Collection dummyFts = ftLookup.executeList("dummyFT.id");
            if (dummyFts != null && !dummyFts.isEmpty())
                ftIdsToDelete.addAll(dummyFts);
        }
        return ftIdsToDelete;
    }

    // return ids of docs outside excludeDocs whose links all go to the given family tables.
    // The collection is null if no family tables are given.
    private Collection<Number> lookupConflictFamilyTables(Collection excludeDocs, Collection fts) throws WTException {

        // Stays null when fts is null or empty, which callers must check.
        List conflictsOnFamilyTables = null;

        if (fts != null && fts.size() > 0)
        {
            ////First find all seed document ids that have has same count on to the FTs
            ////and their target links
            StringBuffer q = new StringBuffer("SELECT "
                    + "A0.docId FROM "
                    + " ( "
                    //Start sub-query, return a list of seed document ids, count
                    //of their links to the input FTs
                    + "   SELECT count(l1.aid) links2FT, l1.aid docId "
                    + "    FROM wt.epm.structure.EPMContainedIn l1 "
                    + "    WHERE ");
            // The exclusion clause and its parameter are added under the same condition, only for
            // a non-empty excludeDocs, and must stay in step.
            if (excludeDocs != null && excludeDocs.size() > 0)
            {
                //if input excluded docs list is not empty
                q.append(" l1.aid not in (:excludeDocs) AND ");
            }
            //ids of input FTs
            q.append("      l1.bid in (:fts) "
                    + "    GROUP BY l1.aid "
                    + "  ) A0, "
                    //End of subquery A0, start subquery A1
                    //return a list of all seed document ids, count their links
                    //to any FTs
                    + "  ( "
                    + "    SELECT count(l2.aid) allLinks, l2.aid docId "
                    + "    FROM wt.epm.structure.EPMContainedIn l2 "
                    + "    WHERE "
                    + "      l2.aid IN ("
                    //the inner most sub-query return all seed Doc ids that have a
                    //link to the input FTs
                    + "            SELECT l3.aid FROM wt.epm.structure.EPMContainedIn l3 WHERE l3.bid in (:fts)"
                    + ") "
                    + "   GROUP BY l2.aid "
                    + " ) A1 "
                    //End of A1 sub-query, main query, return the doc ids whose
                    //links all go to the input FTs
                    + " WHERE "
                    + " A0.docId = A1.docId "
                    + " AND A0.links2FT = A1.allLinks");
            // A document is kept only when its count of links into fts equals its count of all
            // links. Example: three links with two into fts give 2 and 3 and it is dropped; two
            // links both into fts give 2 and 2 and it is returned. A1 ignores excludeDocs, but the
            // join on A0 removes excluded documents.
            Query ftLookup = new Query(q.toString());
            ftLookup.setParam("fts", fts);
            if (excludeDocs != null && excludeDocs.size() > 0)
                ftLookup.setParam("excludeDocs", excludeDocs);
            ftLookup.setUseAuthorization(false);
            // Only the document id column is returned.
            conflictsOnFamilyTables = ftLookup.executeList("A0.docId");
        }
        return conflictsOnFamilyTables;
    }

    public void reverifyUncheckoutConflicts() throws WTException {

        // Undo-checkout conflicts stored in the method context under this key for re-checking at
        // delete time; absent or empty means nothing to do.
        WTCollection uncheckoutDocs =
                (WTCollection) MethodContext.getContext().get(EPMUndoCheckoutDataContainer.UNCHECKOUT_CONFLICTS_TO_REVERIFY_ON_DELETE);
        if (uncheckoutDocs != null && !uncheckoutDocs.isEmpty())
        {
            for (Iterator i = m_docs.iterator(); i.hasNext();)
                uncheckoutDocs.remove(i.next());
            if (!uncheckoutDocs.isEmpty())
            {

                // Documents in m_docs were removed above, so only those outside the delete set are
                // added, under code 400 with the undo-checkout family table type; isConflicts is
                // then asked of the whole shared m_conflicts object, not only these entries.
                m_conflicts.addObjects("400", uncheckoutDocs, EPMErrorType.UNDOCHECKOUT_FAMILY_TABLE);
                if (m_conflicts.isConflicts())
                {
                    m_conflicts.throwException();
                }
            }
        }
    }
}
