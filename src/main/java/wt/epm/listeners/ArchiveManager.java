package wt.epm.listeners;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.query.Query;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMResource;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressState;

public class ArchiveManager {

    private static final EPMLogger logger = EPMLogger.getLogger(ArchiveManager.class);

    /**
     * Builds one identifier of the given type per id. Duplicate ids collapse into one entry in the
     * set.
     */
    private static WTSet toObjectIdentifier(Collection<Number> numbers, Class<?> type) throws WTException {

        WTSet oids = new WTHashSet(numbers.size());
        for (Number number : numbers) {
            ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(type, number.longValue());
            oids.add(oid);
        }
        return oids;
    }

    /**
     * Every row must have a Number or null at the given column. Otherwise this fails with
     * ArrayIndexOutOfBounds or ClassCastException. Duplicates are dropped.
     */
    private static Set<Number> extractIDs(Collection<Object[]> queryResult, int column) throws WTException {

        Set<Number> ids = new HashSet<Number>();

        for (Object[] result : queryResult) {
            ids.add((Number) result[column]);
        }

        return ids;
    }

    private static WTCollection getDocumentsAssociatedToLatestFT(WTCollection objects) throws WTException {

        // Check if EPMDocument is in the WTCollection parameter
        if (objects.size() == 0 || !objects.containsInstance(EPMDocument.class)) {
            // Returning early on empty or non-EPMDocument input skips the database query.
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        // At least one EPMDocument is in the WTCollection parameter
        WTCollection epmDocuments = new WTHashSet();

        // Get a list of EPMDocuments from the WTCollection
        Iterator<EPMDocument> iter = objects.persistableIterator(EPMDocument.class, false);

        while (iter.hasNext()) {
            EPMDocument epmDoc = iter.next();
            // Make sure we are operating only on instances or generic docs
            if (epmDoc.isInstance() || epmDoc.isGeneric()) {
                epmDocuments.add(epmDoc);
            }
        }

        if (epmDocuments.size() == 0) {
            return CollectionsHelper.EMPTY_COLLECTION;
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Family Table Members to Archive: ", epmDocuments);
        }

        // Create the query to find the FT linked to the latest iteration family members AND it not checked out
        String sql = "SELECT d.id FROM (" + wt.epm.EPMDocument.class.getName() + " d, "
                     + wt.epm.structure.EPMContainedIn.class.getName() + " c, "
                     + wt.epm.familytable.EPMSepFamilyTable.class.getName() + " ft) WHERE d in (:docs) " + "AND "
                     + "ft.iterationInfo.latest=1 " + "AND "
                     + "ft.checkoutInfo.state<>'" + WorkInProgressState.PRIVATE_WORKING + "'";

        // Query FT objects associated with latest FT
        Query qs = new Query(sql);
        // The query returns ids from this filtered set whose family table's latest iteration is
        // not checked out to a private working copy.
        qs.setParam("docs", epmDocuments);
        // Execute query
        List<Object[]> queryResult = qs.executeList();

        // Return a collection of EPMDocument based on the FT id returned from the query
        // 0 is column 0 in query result that gives the EPM Document Id
        return toObjectIdentifier(extractIDs(queryResult, 0), EPMDocument.class);
    }

    /**
     * Process the preArchive event for the listener.
     */
    protected static void
    processPreArchiveEvent(WTCollection admobjs) throws WTException {

        // If no archive operation-in-progress, still fine to proceed.
        if (!isArchiveInProgress()) {
            // Outside an archive operation the listener does nothing.
            return;
        }
        // Pass the WTCollection to the above method
        WTCollection wtfacdocs = getDocumentsAssociatedToLatestFT(admobjs);

        // Any matched document blocks the archive. Each one is recorded as an error under message
        // 239 with its identity, and then all of them are raised together.
        if (wtfacdocs.size() > 0) {
            EPMNonoverridableConflicts conflicts = new EPMNonoverridableConflicts("wt.epm.util.EPMResource", EPMResource.ARCHIVE_FAMILY_TABLE_MEMBERS, WTException.class);

            wtfacdocs.connectAll(admobjs, false);

            Iterator<EPMDocument> iterator = wtfacdocs.persistableIterator();
            while (iterator.hasNext()) {
                EPMDocument epmdoc = iterator.next();
                conflicts.addError(epmdoc, "239", new Object[] { epmdoc.getIdentity() });
            }

            conflicts.throwException();
        }
    }

    /**
     * Check to see if an archive operation is in progress in the current method context.
     */
    protected static boolean isArchiveInProgress() throws WTException {
        // If the method context is not-null, examine if the context contains specific keyword
        boolean archiveInProgress = false;
        // Only the presence of the key matters; its value is never examined. A null context means
        // no archive is in progress.
        if (MethodContext.getContext() != null) {
            archiveInProgress = (MethodContext.getContext().get("archive_context_key") != null);
        }

        return archiveInProgress;
    }
}
