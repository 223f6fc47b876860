package wt.content;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.enterprise.CopyRules;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Service that reacts to persistence events on content holders, content items and data formats,
 * keeping formats, file names and stored streams consistent with them.
 */
public class StandardContentService extends StandardManager
implements ContentServiceSvr, ContentService, Serializable {

    static private Logger logger = LogR.getLogger("wt.content");

    /**
     * Private object identity is the key, so no other code can read or overwrite the
     * transaction-local entry by accident.
     */
    static private final Object CONTENT_HOLDERS_BEING_DELETED_KEY = new Object();
    /**
     * Upper bound on the number of ids put into one IN list by the chunked Streamed check in
     * cleanUpContent(WTSet, boolean).
     */
    private int POM_CHUNKSIZE = 500; // Chunk size for POM queries.

    //
    // Hashtable to hold format-names as the keys and
    // references to the DataFormat objects as values.
    //
    private static Hashtable FORMAT_NAME_MAP = null;
    /**
     * Both format maps stay null until cacheDataFormatInfo() first runs, and every reader checks
     * for null before use. They are reloaded whenever a DataFormat is stored or modified.
     */
    private static Hashtable EXTENSION_MAP = null;

    /**
     * Only one link type is cleaned per call: when a collection holds both link types, only the
     * AppDataToFvFractionLink ones are passed on.
     */
    protected void processRemoveMultiObjectEvent(WTCollection objects) throws WTException {
        // If the collection contains the link objects AppDataToFvFractionLink, try to cleanup the unreferenced objects AppDataFvFraction only.
        if (objects.containsInstance(AppDataToFvFractionLink.class)) {
            WTCollection links = objects.subCollection(AppDataToFvFractionLink.class);
            cleanupUnReferencedFvFractions(links);
            // If the collection does not contain AppDataToFvFractionLink, but StreamedToFvFractionLink, cleanup the related AppDataFvFraction.
        } else if (objects.containsInstance(StreamedToFvFractionLink.class)) {
            WTCollection fractionStreamedLinks = objects.subCollection(StreamedToFvFractionLink.class);
            cleanupUnReferencedFvFractions(fractionStreamedLinks);
        }


        if (!objects.containsInstance(ApplicationData.class)) {
            return;
        }

        logger.debug("Checking if appdata's need to be removed from MethodContext");

        // Each ApplicationData is dropped from the list kept in the MethodContext under its
        // Streamed's id. Any missing step (no stream, no id, no context, no list) just skips that
        // item.
        Iterator iter = objects.subCollection(ApplicationData.class).persistableIterator();
        while (iter.hasNext()) {
            ApplicationData appData = (ApplicationData) iter.next();
            ObjectReference or = appData.getStreamData();
            if (or != null) {
                ObjectIdentifier oid = or.getObjectId();
                if (oid != null) {
                    Long id = oid.getId();
                    MethodContext mc = MethodContext.getContext();
                    if (mc != null) {
                        WTArrayList al = (WTArrayList) mc.get(id);
                        if (al != null) {
                            al.remove(appData);
                        }
                    }
                }
            }
        }

    }

    protected void processPreDeleteMultiObjectEvent(WTCollection objects) throws WTException {
        // Only ContentHolders are kept. An empty selection leaves the transaction map untouched.
        WTArrayList WTAL = new WTArrayList(objects.subCollection(ContentHolder.class));

        if (!WTAL.isEmpty()) {

            // Inflate now, while the holders still exist, so later steps in the same transaction
            // can read their full state after the delete.
            if (!CollectionsHelper.isInflated(WTAL)) {
                CollectionsHelper.inflate(WTAL);
            }

            Transaction t = Transaction.getCurrentTransaction();

            // Remember the holders being deleted for the rest of the transaction.
            t.getLocalMap().put(CONTENT_HOLDERS_BEING_DELETED_KEY, WTAL);
        }

    }

    protected void processCleanupLinkEvent(Persistable first, Persistable second) throws WTException {

        //
        // The first persistable is the ContentHolder.
        //
        if ((first instanceof ContentHolder) && (second instanceof OpLink)) {
            logger.debug("ContentService: CLEANUP_LINK of class OpLink");

            OpLink op = (OpLink) second;

            HttpContentOperation cop = op.getHttpContentOperation();

            //
            // Delete the HttpContentOperation hanging off the removed OpLink.
            //
            if (cop != null) {
                PersistenceHelper.manager.delete(cop);
            }

        }

        // Checked independently of the OpLink case above.
        if ((first instanceof ContentHolder) && (second instanceof HolderToContent)) {

            logger.debug("ContentService: CLEANUP_LINK of class HolderToContent");

            HolderToContent link = (HolderToContent) second;
            ContentItem item = link.getContentItem();

            if (logger.isDebugEnabled() && (item instanceof ApplicationData)) {
                ApplicationData iAd = (ApplicationData) item;
                logger.debug("CONTENT_ITEM_DEBUG: processCleanupLinkEvent(): deleting AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(iAd) +
                        " FileName = " + iAd.getFileName() +
                        ", Streamed = " +
                        (iAd.getStreamData() == null ? "null" : iAd.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(link.getContentHolder()));
            }
            // true allows the stream to be removed only when the ApplicationData being deleted is
            // its sole reference; see cleanUpContent(Streamed, boolean).
            cleanUpAllContent((ContentHolder) first, item, true);

        }

    }

    private void setFormatContentHolderFormat(FormatContentHolder fContentHolder)
            throws WTException {
        // A format already set is never overwritten here.
        if (fContentHolder.getFormat() == null) {
            if (FORMAT_NAME_MAP == null) {
                logger.debug("DEBUG: hashtable is null");
                cacheDataFormatInfo();
            }
            try {
                // If the change is vetoed, the format stays null.
                fContentHolder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("NONE"));
            } catch (PropertyVetoException err) {
                // It doesn't matter
            }
        }
    }


    protected void processPreStoreEvent(Persistable obj) throws WTException {
        if (obj instanceof FormatContentHolder) {
            logger.debug("ContentService: setting format of created FormatContentHolder");
            setFormatContentHolderFormat((FormatContentHolder) obj);
        }
    }

    protected void processPreStoreMultiObjectEvent(WTCollection c) throws WTException {
        Persistable pers;
        for (Iterator iter = c.subCollection(FormatContentHolder.class).persistableIterator(); iter.hasNext(); ) {
            pers = (Persistable) iter.next();
            setFormatContentHolderFormat((FormatContentHolder) pers);
        }

    }

    /**
     * Reload the format cache so a newly stored DataFormat is found by name and extension.
     */
    protected void processPostStoreEvent(Persistable obj) throws WTException {

        logger.debug("ContentService: POST_STORE caught ");
        if (obj instanceof DataFormat) {
            cacheDataFormatInfo();
            logger.debug("ContentService: POST_STORE of dataFormat processed");
        }
    }

    protected void processPostStoreMultiObjectEvent(WTCollection c) throws WTException {
        if (c.subCollection(DataFormat.class).size() > 0)
            cacheDataFormatInfo();
    }

    protected void processPostModifyMultiObjectEvent(WTCollection c) throws WTException {
        if (c.subCollection(DataFormat.class).size() > 0)
            cacheDataFormatInfo();
        logger.debug("ContentService: POST_MODIFY_MULTI_OBJECT of dataFormat processed");
    }

    protected void processNewIterationEvent(ContentHolder newIteration)
            throws WTException {
        logger.debug("ContentService:  NEW_ITERATION caught ");

        ContentHolder oldHolder =
                (ContentHolder) VersionControlHelper.service.predecessorOf((Iterated) newIteration);

        // No predecessor means there is nothing to copy.
        if (oldHolder == null) {
            //
            // This is the case of the first iteration.
            //
            return;
        }

        //
        // Copy the content of the predecessor to the new iteration.
        //

        copyContentFromHolder(oldHolder, newIteration, false);

    }


    protected void processPostCopyEvent(ContentHolder original,
                                        ContentHolder copy,
                                        CopyRules rules)
            throws WTException {
        logger.debug("ContentService:  POST_COPY caught ");

        // rules must be non-null whenever both holders are given.
        if (original != null && copy != null) {
            //
            // ---- The content is copied only if the CopyRules allow it.
            //
            if (rules.getContent(original.getClass())) {
                copyContentFromHolder(original, copy, false);
            }

            //
            // ---- Update the DataFormatReference of a FormatContentHolder copy.
            //
            if (copy instanceof FormatContentHolder) {
                try {
                    updateHolderFormat((FormatContentHolder) copy);
                } catch (PropertyVetoException err) {
                    throw new WTException(err);
                }
            }
        }

    }

    private void copyContentFromHolder(ContentHolder original,
                                       ContentHolder copy,
                                       boolean isMultiHolder)
            throws WTException {

        // Wraps the single pair into a one-entry map so the multi-holder copy does the work; a
        // veto becomes a WTException.
        WTKeyedMap map = new WTKeyedHashMap();
        map.put(original, copy);
        try {
            copyContentFromMultiHolders(map, isMultiHolder);
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }
    }


    private Aggregate resolveAgg(Aggregate agg)
            throws WTException, WTPropertyVetoException {
        logger.debug("DEBUG: resolveAgg querying");
        // The final true returns the ContentItems on the other side of each link, not the links,
        // and they replace the aggregate's file list entirely.
        QueryResult qr = PersistenceHelper.manager.
                navigate(agg, "theContentItem", AggToContentItem.class, true);
        logger.debug("DEBUG: getContents done querying for content");
        Vector vector = new Vector();
        Object object = null;
        ContentItem item = null;

        while (qr.hasMoreElements()) {
            item = (ContentItem) qr.nextElement();
            vector.addElement(item);
        }

        agg.setFiles(vector);
        return agg;
    }

    private void collectStreamedForContentItem(ContentItem item,
                                               boolean persist,
                                               WTCollection collection)
            throws WTException {
        logger.debug("DEBUG: collectStreamedForContentItem - enter");

        // Only ApplicationData with a stored stream contributes. Other items are ignored, and the
        // refreshed Streamed is added, not the reference.
        if (item instanceof ApplicationData) {

            ApplicationData adata = (ApplicationData) item;

            if (adata.getStreamData() != null && adata.getStreamData().getObjectId() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.
                        refresh(adata.getStreamData().getObjectId());
                collection.add((Persistable) streamed);
            }

        }

    }

    private void cleanUpAllContent(ContentHolder holder,
                                   ContentItem item, boolean checkOtherContentHolders)
            throws WTException {
        logger.debug("DEBUG: cleanUpAllContent - enter");

        // The stream is handled before the item is removed. The item itself is removed in every
        // case, including non-ApplicationData items.
        if (item instanceof ApplicationData) {

            ApplicationData adata = (ApplicationData) item;

            if (adata.getStreamData() != null && adata.getStreamData().getObjectId() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.refresh(adata.getStreamData().getObjectId());

                logger.debug("CONTENT_ITEM_DEBUG: cleanUpAllContentFrom(): remove content of AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(adata) +
                        " FileName = " + adata.getFileName() +
                        ", Streamed = " + (adata.getStreamData() == null ? "null" : adata.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
                cleanUpContent(streamed, checkOtherContentHolders);
            }
        }

        PersistenceServerHelper.manager.remove(item);
    }

    private void cleanUpContent(ContentItem item, boolean checkOtherContentHolders)
            throws WTException {
        logger.debug("DEBUG: cleanUpContent - enter");

        if (item instanceof ApplicationData) {
            ApplicationData adata = (ApplicationData) item;
            if (adata.getStreamData() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.refresh(adata.getStreamData().getObjectId());

                logger.debug("CONTENT_ITEM_DEBUG: cleanUpContent(): remove content of AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(adata) +
                        " FileName = " + adata.getFileName() +
                        ", Streamed = " + PersistenceHelper.getObjectIdentifier(streamed));

                // streamed is a Streamed, so this resolves to the Streamed overload, not a
                // recursive call to this method.
                cleanUpContent(streamed, checkOtherContentHolders);
            }
        }

        PersistenceServerHelper.manager.remove(item);
    }

    private void cleanUpContent(Streamed streamed, boolean checkOtherContentHolders)
            throws WTException {

        // The stream is removed when at most deleteSize ApplicationData rows reference it. With
        // checkOtherContentHolders, 1 reference (the one being deleted) removes it and 2 keep it.
        // Without it, up to 2 references are tolerated.
        int checkSize = 0;
        int deleteSize = 0;

        if (checkOtherContentHolders) {
            deleteSize = 1;
        } else {
            deleteSize = 2;
        }

        //
        // Find the ApplicationData objects that reference the Streamed.
        //
        QueryResult qrApps = null;

        QuerySpec spec = new QuerySpec(ApplicationData.class);

        spec.appendSearchCondition(new SearchCondition(ApplicationData.class, "streamData.key",
                "=", PersistenceHelper.getObjectIdentifier(streamed)));

        qrApps = PersistenceHelper.manager.find(spec);

        checkSize = qrApps.size();

        logger.debug("DEBUG: cleanUpContent( StreamData, boolean ) results size = "
                + String.valueOf(checkSize) +
                " deleteSize = " + String.valueOf(deleteSize));

        if (checkSize <= deleteSize) {
            //
            // No more references than allowed, so the stream can go.
            //
            logger.debug("DEBUG: deleting StreamData with id " + PersistenceHelper.getObjectIdentifier(streamed));
            streamed.removeStream();
        }

    }

    /**
     * The items are removed before any Streamed is checked, so the removed ApplicationData rows no
     * longer count as references.
     */
    private void cleanUpContent(WTSet collection, boolean lastStreamed)
            throws WTException {
        //
        // Removes the given content items and then the Streamed objects
        // that are no longer referenced, checked in chunks of POM_CHUNKSIZE.
        //
        int deleteSize = 0;

        if (lastStreamed) {
            deleteSize = 0;
        } else {
            // Keep a Streamed that is still referenced by more than one ApplicationData.
            deleteSize = 1;
        }

        if (collection.size() == 0)
            return;

        WTCollection adatas = collection.subCollection(ApplicationData.class);
        WTSet streameds = new WTHashSet();
        Iterator iter = adatas.persistableIterator();
        while (iter.hasNext()) {
            ApplicationData a = (ApplicationData) iter.next();
            // Every ApplicationData in the set is expected to carry stream data. The set collapses
            // a Streamed shared by several items to one id.
            logger.debug("Removing Streamed with ID: " + a.getStreamData().getObjectId());
            streameds.add(a.getStreamData());
        }

        long[] streamed = streameds.toIdArray();
        if (logger.isDebugEnabled()) {
            logger.debug("Streamed IDs to remove: ");
            for (int i = 0; i < streamed.length; i++) {
                logger.debug("\t" + streamed[i]);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Removing ContentItems with ID: ");
            long[] ids = collection.toIdArray();
            for (int i = 0; i < ids.length; i++) {
                System.out.println("\t" + ids[i]);
            }
        }
        PersistenceServerHelper.manager.remove(collection);

        // With no streams referenced, the items have already been removed and nothing is left to
        // check.
        if (streamed.length == 0)
            return;

        QuerySpec spec = null;

        WTHashSet streamedToDelete = new WTHashSet();
        if (lastStreamed) {
            int a1IDX;
            int fString;
            // get the suspects
            QuerySpec joinSpec = new QuerySpec();

            // Outer query over the candidate Streamed rows, with a lock requested on the selected
            // rows.
            fString = joinSpec.addClassList(Streamed.class, true);

            joinSpec.setAdvancedQueryEnabled(true);
            // lock them
            joinSpec.setLock(true);

            QuerySpec a1Spec = new QuerySpec();
            try {
                // A distinct alias prefix keeps the subselect's aliases apart from the outer
                // query's, since the correlated condition names tables from both.
                a1Spec.getFromClause().setAliasPrefix("S");
            } catch (WTPropertyVetoException wte) {
                throw new QueryException(wte);
            }

            a1IDX = a1Spec.addClassList(ApplicationData.class, false);

            a1Spec.setAdvancedQueryEnabled(true);

            a1Spec.appendSelectAttribute(new String("streamData.key.id"), a1IDX, true);

            // Correlates each ApplicationData row with the outer Streamed row by id.
            a1Spec.appendWhere(
                    new SearchCondition(
                            new ClassAttribute(ApplicationData.class, "streamData.key.id"),
                            "=",
                            new ClassAttribute(Streamed.class, "thePersistInfo.theObjectIdentifier.id")),
                    new TableExpression[]{
                            a1Spec.getFromClause().getTableExpressionAt(a1IDX),
                            joinSpec.getFromClause().getTableExpressionAt(fString)},
                    new String[]{
                            a1Spec.getFromClause().getAliasAt(a1IDX),
                            joinSpec.getFromClause().getAliasAt(fString)});

            // All candidate ids go into one condition here; only the other branch splits them into
            // chunks.
            joinSpec.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", streamed), new int[]{fString});
            joinSpec.appendAnd();

            // only those without any referencing ApplicationData
            joinSpec.appendWhere(new NegatedExpression(new ExistsExpression(a1Spec)));

            // Result: candidate Streamed rows that no remaining ApplicationData references.
            streamedToDelete.addAll(PersistenceServerHelper.manager.query(joinSpec));
        } else {
            // Ids are handled in slices of POM_CHUNKSIZE, for example 1234 ids give slices of 500,
            // 500 and 234.
            for (int start = 0; start < streamed.length; start += POM_CHUNKSIZE) {

                // Make sure that the size of this array is the smaller of the remains or the POM_CHUNKSIZE
                int size = Math.min(POM_CHUNKSIZE, streamed.length - start);
                long[] subset = new long[size];
                for (int k = 0; k < subset.length; k++) {
                    subset[k] = streamed[start + k];
                }

                // First Query: Get the ID's of Streamed objects which are still referenced by ApplicationData.
                spec = new QuerySpec();
                int index = spec.addClassList(ApplicationData.class, false);
                spec.setAdvancedQueryEnabled(true);

                spec.appendSelectAttribute(new String("streamData.key.id"), index, true);

                spec.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", subset));
                // Only Streamed ids referenced more than deleteSize times are returned, and those
                // are kept. With deleteSize 1, a stream left with one reference is not in this
                // result and is removed, as is one with none.
                if (deleteSize > 0) {

                    ClassAttribute keyAtt = new ClassAttribute(ApplicationData.class, "streamData.key.id");

                    spec.appendGroupBy(keyAtt, index, false);
                    spec.appendHaving(new SearchCondition(
                            SQLFunction.newSQLFunction("COUNT", keyAtt),
                            ">",
                            new ConstantExpression(new Integer(deleteSize))), new int[]{index});
                }

                // Second Query: Find the IDs of Streamed, that are eligible for deletion.
                QuerySpec specStreamed = new QuerySpec(Streamed.class);
                specStreamed.setAdvancedQueryEnabled(true);
                // Locks the Streamed rows that the second query selects for removal.
                specStreamed.setLock(true);

                specStreamed.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", subset));
                specStreamed.appendAnd();

                specStreamed.appendSearchCondition(new SearchCondition(
                        new ClassAttribute(Streamed.class, "thePersistInfo.theObjectIdentifier.id"),
                        "NOT IN", new SubSelectExpression(spec))
                );

                logger.debug(specStreamed.toString());

                QueryResult qrResults = PersistenceServerHelper.manager.query(specStreamed);
                logger.debug("Loop " + start + " - Number of Streamed IDs to remove after check: " + qrResults.size());

                streamedToDelete.addAll(qrResults);

            }
        }

        // The removal runs once, after every slice has been checked.
        if (streamedToDelete.size() > 0) {
            logger.debug("Total Number of Streamed IDs to remove after check: " + streamedToDelete.size());
            PersistenceServerHelper.manager.remove(streamedToDelete);
        }
    }

    /**
     * Set the format of the content item from its own file name.
     */
    private void setFormat(ContentItem item)
            throws WTPropertyVetoException, WTException {
        setFormat((String) null, item);
    }

    /**
     * With nameToUse null, the item's own file name is used. Extensions are matched in upper case,
     * for example "report.pdf" looks up "PDF".
     */
    public static void setFormat(String nameToUse, ContentItem item) throws WTPropertyVetoException, WTException {
        if (EXTENSION_MAP == null) {
            logger.debug("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        DataFormatReference format = null;

        logger.debug("DEBUG: setFormat( ) ");

        // Determine the format based on type; the file extension is only used for Application Data
        if (item instanceof ApplicationData) {
            logger.debug("DEBUG: setFormat( ) for ApplicationData");
            ApplicationData appData = (ApplicationData) item;
            String fName = nameToUse == null ? appData.getFileName() : nameToUse;
            boolean noPrevFmt;

            if (fName != null && fName.length() != 0) {
                logger.debug("DEBUG: setFormat( ) for ApplicationData based on file ext");
                String ext = getFileExtension(fName);
                // A previous format counts as absent when the reference, its object id, or the id
                // value is missing or 0.
                noPrevFmt = (item.getFormat() == null) || (item.getFormat().getObjectId() == null)
                    || (item.getFormat().getObjectId().getId() == 0);
                logger.debug("DEBUG: Prev Format for ApplicationData " + noPrevFmt);
                // With no extension, an existing format is kept. Only an item without one gets
                // "???" as the lookup key.
                if ((ext == null || ext.length() == 0) && !noPrevFmt) {
                    logger.debug("DEBUG: setFormat( ) ext. is null AND prev format exists. Leaving as is. ");
                    return;
                } else if (ext == null || ext.length() == 0) {
                    ext = "???";
                }

                format = (DataFormatReference) EXTENSION_MAP.get(ext);
                // Any extension with no entry in EXTENSION_MAP falls back to the "Unknown" format.
                if (format == null) {
                    logger.debug("DEBUG: setFormat( ) for ApplicationData is Unknown");
                    format = (DataFormatReference) FORMAT_NAME_MAP.get("Unknown");
                }

            } else {
                // A null or empty file name maps to "NONE".
                logger.debug("DEBUG: setFormat( ) to NONE for ApplicationData");
                format = (DataFormatReference) FORMAT_NAME_MAP.get("NONE");
            }
        } else if (item instanceof URLData) {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("URL Link");
        } else if (item instanceof ExternalStoredData) {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("External Storage");
        } else {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("Unknown");
        }

        // change the format
        item.setFormat(format);
    }

    /**
     * Returns the text after the last dot, in upper case, or null when the name splits into a
     * single token. Empty tokens are skipped, so "a.tar.gz" gives "GZ", while "README", ".profile"
     * and "name." give null.
     */
    private static String getFileExtension(String fileName) {

        StringTokenizer st = new StringTokenizer(fileName, ".", false);
        String fileExtension = null;
        if (st.countTokens() == 1) {

            logger.debug("DEBUG: getFileExtension - no file extension for filename = " + fileName );
            return null;
        } else {
            while (st.hasMoreElements()) {
                fileExtension = (String) st.nextElement();
            }
        }
        fileExtension = fileExtension.toUpperCase();
        logger.debug("DEBUG: getFileExtension - ext for filename " + fileName + " = " + fileExtension );
        return fileExtension;
    }

    // Return the HttpContentOperations of the holder owned by the current user,
    // only the incomplete ones if statusActive is set.
    private QueryResult getContentStatuses(ContentHolder holder, boolean statusActive)
            throws WTException {

        logger.debug("DEBUG: querying based on ContentHolder and User");

        QueryResult qr = null;

        // Matches only operations owned by the session principal. With statusActive, anything not
        // COMPLETE is included.
        QuerySpec spec = new QuerySpec(HttpContentOperation.class, OpLink.class);

        spec.appendSearchCondition(
                OwnershipHelper.getSearchCondition(
                        HttpContentOperation.class, SessionMgr.getPrincipal(),
                        true));

        if (statusActive) {
            spec.appendAnd();
            spec.appendSearchCondition(new SearchCondition(HttpContentOperation.class,
                    "operationStatus", "<>", HttpOperationStatus.COMPLETE.toString()));


        }

        qr = PersistenceHelper.manager.navigate(holder, "theHttpContentOperation", spec);

        logger.debug("DEBUG: DONE querying based on ContentHolder and User");

        return qr;

    }


    /**
     * updateHolderFormat() is used in the following manner:
     * 1. If one applicationData is in holder then the holder gets the format of the given item
     * 2. If more than one application data exists in the holder then the format is "File Set"
     * 3. If no application data exists then NONE
     */

    public FormatContentHolder updateHolderFormat(FormatContentHolder contentHolder,
                                                  ContentItem item)
            throws WTException, PropertyVetoException {
        // The modify access check comes before any lookup or change.
        checkModifyAccess(contentHolder, item);

        if (FORMAT_NAME_MAP == null) {
            System.out.println("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        // The returned holder is the one loaded by getContents, not necessarily the argument.
        FormatContentHolder holder =
                (FormatContentHolder) getContents(contentHolder);

        // get the content (should be none, one, or many)
        Vector contentVector = ContentHelper.getApplicationData(holder);

        // if there are no ContentItems
        if (contentVector == null || contentVector.size() == 0) {
            logger.debug("DEBUG: updateHolderFormat holderFormat being set to NONE");

            holder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("NONE"));
        }
        // if there is only one ContentItem
        else if (contentVector.size() == 1) {

            logger.debug("DEBUG: updateHolderFormat holderFormat being set to " +
                    ((ContentItem) contentVector.firstElement()).getFormat().getObjectId().getId());

            // The given item's format is used, not that of the single element found in the holder.
            holder.setFormat(item.getFormat());
        }
        // if there is more than one ContentItem
        else {
            logger.debug("DEBUG: updateHolderFormat holderFormat being set to FILE_SET");

            holder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("File Set"));
        }

        // Only the format attribute is written. The content vector is attached to the returned
        // object afterwards and is not persisted here.
        PersistenceServerHelper.manager.update(holder, "format", holder.getFormat());
        holder.setContentVector(contentVector);

        return holder;
    }

    private void setFormat(ContentItem item, String formatName)
            throws WTException, PropertyVetoException {

        if (FORMAT_NAME_MAP == null) {
            logger.debug("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        logger.debug("DEBUG: setFormat attempting to set format to " + formatName);

        // A null name and a name missing from the cache both raise ContentException, and the item
        // is left unchanged in either case.
        if (formatName == null) {
            throw new ContentException("wt.content.contentResource", "8", null);
        }
        DataFormatReference format = (DataFormatReference) FORMAT_NAME_MAP.get(formatName);
        if (format == null) {
            String[] args = {formatName};
            throw new ContentException("wt.content.contentResource", "1", args);
        } else {
            item.setFormat(format);
        }
    }

    /**
     * Set the file name on the ApplicationData object as given by the
     * RenameFileDelegate for the holder.
     */
    private void setFileName(ContentHolder holder,
                             ApplicationData data)
            throws WTException, PropertyVetoException {
        // Validation is on by default, and no cache map is updated.
        setFileName(holder, data, true, null);
    }

    private void setFileName(ContentHolder holder,
                             ApplicationData data,
                             boolean isValidate)
            throws WTException, PropertyVetoException {

        setFileName(holder, data, isValidate, null);
    }

    private void setFileName(ContentHolder holder,
                             ApplicationData data,
                             boolean isValidate,
                             WTKeyedMap map)
            throws WTException, PropertyVetoException {

        RenameFileDelegate delegate =
                new RenameFileDelegateFactory().getDelegate(holder);

        String newName =
                delegate.getFileName(holder, data, isValidate, map);

        data.setFileName(newName);
        // The cached ApplicationData is refreshed only when a map is supplied, after the new name
        // has been set.
        if (map != null) {
            updateCacheAppData(map, holder, data);
        }
    }

}
