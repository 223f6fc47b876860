package wt.content;

import java.beans.PropertyVetoException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.facade.scm.ScmFacade;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.FromClause;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.services.StandardManager;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Server-side content service that copies content items and reads a holder's content by role or
 * category. It attaches each item's HolderToContent link to the item it returns.
 */
public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable {
    private static Logger logger = LogR.getLogger("wt.content");

    @Override
    public ContentItem copyContentItem(ContentHolder holder, ContentItem contentitem) throws WTException, PropertyVetoException {
        logger.debug("DEBUG: copyContentItem enter");
        // debug
        ContentHolder contentholder = getContents(holder);
        if (logger.isDebugEnabled()) {
            if (contentitem instanceof ApplicationData) {
                ApplicationData applicationdata = (ApplicationData) contentitem;
                String s1 = "AppData with id = " + PersistenceHelper.getObjectIdentifier(applicationdata) +
                        " FileName = " + applicationdata.getFileName() + ", Streamed = " + (applicationdata.getStreamData() == null ? "null" : applicationdata.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentholder);
                logger.debug("CONTENT_ITEM_DEBUG: copyContentItem(): Start: \n\t" + s1);
            }
        }
        //end debug
        if ((contentholder instanceof FormatContentHolder) && contentitem.getRole().equals(ContentRoleType.PRIMARY)) {
            FormatContentHolder fch = (FormatContentHolder) contentholder;
            ContentItem primary = ContentHelper.getPrimary(fch);
            if (primary != null) {
                throw new ContentException("wt.content.contentResource", "45", null);
            }
        }
        // The existing holder link is needed: it is reused below as the template for the new link
        // row.
        QueryResult result = PersistenceHelper.manager.navigate(contentitem, "theContentHolder", HolderToContent.class, false);
        if (result.size() <= 0) {
            throw new ContentException("wt.content.contentResource", "46", null);
        }
        HolderToContent htp = (HolderToContent) result.nextElement();
        Transaction trx = null;
        // trx is set to null only after commit, so the finally block rolls back on every exception
        // path and never after a successful commit.
        try {
            trx = new Transaction();
            trx.start();
            // Locks the source item before refreshing it, so the state read and copied is not
            // changed concurrently while the transaction runs.
            PersistenceServerHelper.manager.lock(contentitem, 10, 1);
            ContentItem contentItemToCopy = (ContentItem) PersistenceHelper.manager.refresh(contentitem);
            PersistInfo persistinfo = contentItemToCopy.getPersistInfo();
            logger.debug("DEBUG: copying persist info create and mod dates");
            // The refreshed item's persist info is reset via makeDeleted and then inserted through
            // the POM. The copy keeps the source's create and modify stamps instead of getting new
            // ones.
            persistinfo.makeDeleted();
            contentItemToCopy.setPersistInfo(persistinfo);
            PersistentObjectManager pom = PersistentObjectManager.getPom();
            pom.insert(contentItemToCopy, persistinfo.getCreateStamp(), persistinfo.getModifyStamp());
            try {
                htp.setContentHolder(contentholder);
                htp.setContentItem(contentItemToCopy);
            } catch (WTPropertyVetoException wtpropertyvetoexception1) {
                throw new WTException(wtpropertyvetoexception1);
            }
            // Clearing the persist info makes store() write the reused link as a new row that
            // points at the copy. The source item's link is left in place.
            htp.setPersistInfo(null);
            PersistenceHelper.manager.store(htp);
            //AggregatedContent
            if (contentItemToCopy instanceof Aggregate) {
                Aggregate agg = (Aggregate) contentItemToCopy;
                QueryResult queryresult1 = PersistenceHelper.manager.navigate(agg, "theApplicationData", AggToAppData.class, false);
                logger.debug("DEBUG: copying files for aggregate");
                Object object1 = null;
                do {
                    if (!queryresult1.hasMoreElements()) {
                        break;
                    }
                    AggToContentItem aggToContent = (AggToContentItem) queryresult1.nextElement();
                    ContentItem contentItem = aggToContent.getContentItem();
                    PersistInfo persistinfo1 = contentItem.getPersistInfo();
                    persistinfo1.makeDeleted();
                    contentItem.setPersistInfo(persistinfo1);
                    if (contentItem instanceof ApplicationData) {
                        ApplicationData appData = (ApplicationData) contentItem;
                        try {
                            // The upload path is blanked on copied members of an aggregate. The
                            // top-level copied item keeps its own.
                            appData.setUploadedFromPath("");
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                    }//if application data
                    pom.insert(contentItem, persistinfo1.getCreateStamp(), persistinfo1.getModifyStamp());
                    try {
                        aggToContent.setAggregate(agg);
                        aggToContent.setContentItem(contentItem);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    // As above, a null persist info makes store() insert a new link row.
                    aggToContent.setPersistInfo(null);
                    PersistenceHelper.manager.store(aggToContent);
                } while (true);
            }//if aggregate
            if (logger.isDebugEnabled()) {
                if (contentItemToCopy instanceof ApplicationData) {
                    ApplicationData applicationdata1 = (ApplicationData) contentItemToCopy;
                    String s2 = "AppData with id = " + PersistenceHelper.getObjectIdentifier(applicationdata1) +
                            " FileName = " + applicationdata1.getFileName() + ", Streamed = " + (applicationdata1.getStreamData() == null ? "null" : applicationdata1.getStreamData().getObjectId().toString()) +
                            ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentholder);
                    logger.debug("CONTENT_ITEM_DEBUG: copyContentItem(): this is the copy: \n\t" + s2);
                }
            }
            trx.commit();
            trx = null;
            return contentItemToCopy;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    @Override
    public QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype) throws WTException {
        logger.trace("Enter StandardContentService.getContentsByRole");
        // Position 0 in the spec is ContentItem, which is why the role condition below targets
        // index 0.
        QuerySpec QueryContentsByRole = new QuerySpec(ContentItem.class, HolderToContent.class);
        if (contentroletype != null) {
            QueryContentsByRole.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletype), 0);
        }
        // navigate yields the link objects, not the items. The loop unpacks each link into its
        // item and attaches the link to it.
        QueryResult ContentsByRole = PersistenceHelper.manager.navigate(contentholder, "theContentItem", QueryContentsByRole, false);
        logger.debug("---n contents of this role = " + ContentsByRole.size());
        ObjectVector objectvector = new ObjectVector(new Vector());
        while (ContentsByRole.hasMoreElements()) {
            HolderToContent RelContent = (HolderToContent) ContentsByRole.nextElement();
            ContentItem Content = RelContent.getContentItem();
            try {
                Content.setHolderLink(RelContent);
            } catch (PropertyVetoException e) {

                throw new ContentException(e);
            }
            objectvector.addElement(Content);
        }
        return new QueryResult(objectvector);
    }

    @Override
    public QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype, boolean flag) throws WTException {
        logger.trace("Enter StandardContentService.getContentsByRole");
        if (flag) {

            NavigateSpec navigatespec = PersistenceHelper.buildNavigateSpec(contentholder, "theContentItem", HolderToContent.class, false);
            if (contentroletype != null) {
                int positions[] = { 0 };
                // positions {0} applies the role condition to the ContentItem entry of the from
                // clause.
                navigatespec.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletype), positions);
            }
            FromClause fromclause = navigatespec.getFromClause();
            int position = fromclause.getPosition(ContentItem.class);
            String appname = fromclause.getAliasAt(position);
            // Ordering uses the item's object id column, qualified with the alias the from clause
            // gave ContentItem. That is why no from-clause positions are passed to appendOrderBy.
            String colname = DatabaseInfoUtilities.getPersistableColumnName(ContentItem.class, "thePersistInfo.theObjectIdentifier.id");
            TableColumn tablecolumn = new TableColumn(appname, colname);
            OrderBy orderby = new OrderBy(tablecolumn, false);
            int noPositions[] = {};
            navigatespec.appendOrderBy(orderby, noPositions);
            // Advanced query mode is needed for the navigate spec to be run through find() as a
            // StatementSpec.
            navigatespec.setAdvancedQueryEnabled(true);
            QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec) navigatespec);
            logger.debug("---n contents of this role = " + queryresult.size());
            ObjectVector objectvector = new ObjectVector(new Vector());
            while (queryresult.hasMoreElements()) {

                // Each row is [ContentItem, HolderToContent] in from-clause order; the indices
                // below depend on that order.
                Object row[] = (Object[]) queryresult.nextElement();
                ContentItem contentitem = (ContentItem) row[0];
                HolderToContent htc = (HolderToContent) row[1];
                try {
                    contentitem.setHolderLink(htc);
                } catch (PropertyVetoException propertyvetoexception) {

                    throw new ContentException(propertyvetoexception);
                }
                objectvector.addElement(contentitem);

            }
            return new QueryResult(objectvector);
        } else {
            return getContentsByRole(contentholder, contentroletype);
        }
    }

    @Override
    public WTKeyedMap getContentsByCategory(WTSet contentholders, String category) throws WTException {
        if (contentholders.size() == 0) {
            return null;
        }
        QuerySpec navigatespec = PersistenceHelper.buildNavigateSpec(contentholders, "theContentItem", HolderToContent.class, false);
        if (category != null) {
            int positions[] = { 0 };
            navigatespec.appendWhere(new SearchCondition(ContentItem.class, "category", "=", category), positions);
        }
        QueryResult queryresult = PersistenceServerHelper.manager.query(navigatespec);
        WTKeyedHashMap wtkeyedhashmap = null;
        do {
            if (!queryresult.hasMoreElements()) {
                break;
            }
            Object objs[] = (Object[]) queryresult.nextElement();
            // Rows that are not exactly [ContentItem, HolderToContent] are skipped silently.
            if (objs.length == 2 &&
                    (objs[0] instanceof ContentItem) && (objs[1] instanceof HolderToContent)) {
                ContentItem contentitem = (ContentItem) objs[0];
                HolderToContent holderto = (HolderToContent) objs[1];
                try {
                    contentitem.setHolderLink(holderto);
                } catch (PropertyVetoException propertyvetoexception) {
                    throw new ContentException(propertyvetoexception);
                }

                if (wtkeyedhashmap == null) {
                    wtkeyedhashmap = new WTKeyedHashMap();
                }
                // Keys are the holder's QueryKey taken from the link's role A, so items of the
                // same holder collect into one set.
                QueryKey obj = holderto.getRoleAObjectId();

                WTCollection contentsCollection = (WTCollection) wtkeyedhashmap.get(obj);
                if (contentsCollection == null) {
                    contentsCollection = new WTHashSet();
                    wtkeyedhashmap.put(obj, contentsCollection);
                }
                contentsCollection.add(contentitem);
                logger.debug("getContentsByCategory - content item " + contentitem.getDisplayIdentity() + " found for holder - " + obj);
            }
        } while (true);
        if (wtkeyedhashmap != null) {
            // Connects the keys to the holder objects from the input set, so callers can resolve
            // keys without another fetch.
            wtkeyedhashmap.wtKeySet().connectAll(contentholders, false);
        }
        return wtkeyedhashmap;
    }

    @Override
    public Map getInputStreamsByRoles(ContentHolder contentholder, ContentRoleType contentroletypes[]) throws WTException {
        boolean isDebugEnabled = logger.isDebugEnabled();
        if (logger.isTraceEnabled()) {
            logger.trace("Enter StandardContentService.getInputStreamsByRoles");
        }
        Map map = new HashMap();
        QuerySpec queryspec = new QuerySpec(ContentItem.class, HolderToContent.class);
        // Roles are ORed together. A null or empty array, or one with only null entries, adds no
        // condition, so every role matches.
        if (contentroletypes != null && contentroletypes.length > 0) {
            for (int i = 0; i < contentroletypes.length; i++) {
                if (contentroletypes[i] != null) {
                    if (queryspec.getWhereClause().getCount() > 0) {
                        queryspec.appendOr();
                    }
                    int positions[] = { 0 };
                    queryspec.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletypes[i]), positions);
                }
            }
        }
        QueryResult queryresult = PersistenceHelper.manager.navigate(contentholder, "theContentItem", queryspec, false);
        // Maps each ApplicationData to its stream key, so one inflate call fetches all Streamed
        // objects together. The second map keeps the link for each item in case the items must be
        // re-read.
        WTKeyedMap wtkeyedmap = new WTValuedHashMap(queryresult.size());
        WTValuedHashMap wtvaluedmap = new WTValuedHashMap(queryresult.size());
        try {
            while (queryresult.hasMoreElements()) {
                HolderToContent holderto = (HolderToContent) queryresult.nextElement();
                ContentItem contentitem = holderto.getContentItem();
                try {
                    contentitem.setHolderLink(holderto);
                } catch (PropertyVetoException propertyvetoexception) {
                    throw new ContentException(propertyvetoexception);
                }
                if (contentitem instanceof ApplicationData) {
                    ApplicationData applicationdata = (ApplicationData) contentitem;
                    ObjectIdentifier objectidentifier = (ObjectIdentifier) applicationdata.getStreamData().getKey();
                    wtkeyedmap.put(applicationdata, objectidentifier);
                    wtvaluedmap.put(applicationdata, holderto);
                }
            }//while
            CollectionsHelper.inflate(wtkeyedmap);
        } catch (CollectionContainsDeletedException collectioncontainsdeletedexception) {
            WTCollection wtcollection = CollectionsHelper.manager.refresh(wtkeyedmap.wtKeySet());
            wtkeyedmap = new WTValuedHashMap(wtcollection.size());
            for (Iterator iterator1 = wtcollection.persistableIterator(); iterator1.hasNext(); ) {
                ApplicationData applicationdata1 = (ApplicationData) iterator1.next();
                HolderToContent holderto1 = (HolderToContent) wtvaluedmap.getPersistable(applicationdata1);
                try {
                    applicationdata1.setHolderLink(holderto1);
                } catch (WTPropertyVetoException wtpropertyvetoexception) {
                    throw new ContentException(wtpropertyvetoexception);
                }
                wtkeyedmap.put(applicationdata1, (ObjectIdentifier) applicationdata1.getStreamData().getKey());
            }

            CollectionsHelper.inflate(wtkeyedmap);
        }
        for (Iterator iterator = wtkeyedmap.entrySet().iterator(); iterator.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            ApplicationData applicationdata2 = (ApplicationData) ((WTKeyedMap.WTEntry) entry).getKeyAsPersistable();
            String s = null;

            // After inflate, each value is a reference whose object is the Streamed row.
            Streamed streamed = (Streamed) ((ObjectReference) wtkeyedmap.get(applicationdata2)).getObject();
            if (isDebugEnabled) {
                String s1 = "AppData with id = " + PersistenceHelper.getObjectIdentifier(applicationdata2) +
                        " FileName = " + applicationdata2.getFileName() + ", Streamed = " + applicationdata2.getStreamData().getObjectId() +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentholder);
                logger.debug("CONTENT_ITEM_DEBUG: getInputStreamsByRoles(): Start: \n\t" + s1);
            }
        
            // The stream is opened before the size checks, so every returned item has an open
            // stream, including one just quarantined.
            InputStream inputstream = streamed.retrieveStream();
            long filesize = applicationdata2.getFileSize();
            if (ScmFacade.getInstance().isInstalled()) {
                // For SCM-specific data, the recorded file size is replaced with the stored
                // stream's size before the comparison below.
                if (ScmFacade.getInstance().isScmSpecData(applicationdata2)) {
                    try {
                        applicationdata2.setFileSize(streamed.getFileSize());
                    } catch (PropertyVetoException propertyvetoexception) {
                        throw new WTException(propertyvetoexception);
                    }
                }
            }
            filesize = applicationdata2.getFileSize();
            long streamedfilesize = streamed.getFileSize();
        
            // A size mismatch counts only when both sizes are positive. For example, 0 against
            // 1024 is ignored, but 2048 against 1024 quarantines the stream and records a download
            // attempt.
            if (streamedfilesize > 0L && filesize > 0L &&
                    streamedfilesize != filesize) {
                QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_SizeInconsistency(streamed);
                QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt(streamed);
            }
            // group the streams by role
            Map rolemap = new HashMap();
            if (map.get(applicationdata2.getRole()) != null) {
                rolemap = (HashMap) map.get(applicationdata2.getRole());
            }
            rolemap.put(applicationdata2, inputstream);
            map.put(applicationdata2.getRole(), rolemap);
        }//for
        // PRE_DOWNLOAD is sent only when at least one item was found, with the holder mapped to
        // the set of items. A veto becomes a ContentException, and the map is then not returned.
        if (!wtkeyedmap.isEmpty()) {
            WTKeyedHashMap wtkeyedhashmap = new WTKeyedHashMap(1);
            wtkeyedhashmap.put(contentholder, wtkeyedmap.wtKeySet());
            try {
                dispatchVetoableEvent("PRE_DOWNLOAD", wtkeyedhashmap);
            } catch (WTPropertyVetoException wtpropertyvetoexception1) {
                throw new ContentException(wtpropertyvetoexception1);
            }
        }
        return map;
    }

    @Override
    public WTKeyedMap getContentsByRoles(WTSet contentholders, ContentRoleType contentroletypes[], boolean flag) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter StandardContentService.getContentsByRoles");
        }
        WTHashSet wthashset = null;
        // A copy is made only when the input is not already a WTHashSet. Otherwise inflate() below
        // fills in the caller's own set.
        if (!(contentholders instanceof WTHashSet)) {
            wthashset = new WTHashSet(contentholders);
        } else {
            wthashset = (WTHashSet) contentholders;
        }
        WTKeyedHashMap wtkeyedhashmap = new WTKeyedHashMap();
        if (wthashset.size() == 0) {
            return wtkeyedhashmap;
        }
        if (flag) {
            wthashset.inflate();
        }
        QuerySpec navigatespec = PersistenceHelper.buildNavigateSpec(wthashset, "theContentItem", HolderToContent.class, false);
        if (contentroletypes != null) {
            for (int i = 0; i < contentroletypes.length; i++) {
                if (contentroletypes[i] != null) {
                    // Each non-null role is ORed onto the where clause. A null array or only null
                    // entries leave the query unfiltered.
                    if (navigatespec.getWhereClause().getCount() > 0) {
                        navigatespec.appendOr();
                    }
                    int positions[] = { 0 };
                    navigatespec.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletypes[i]), positions);
                }
            }
        }
        QueryResult queryresult = PersistenceServerHelper.manager.query(navigatespec);
        WTValuedHashMap wtvaluedmap = new WTValuedHashMap();
        do {
            if (!queryresult.hasMoreElements()) {
                break;
            }
            Object objs[] = (Object[]) queryresult.nextElement();
            if (objs.length == 2 &&
                    (objs[0] instanceof ContentItem) && (objs[1] instanceof HolderToContent)) {
                ContentItem contentitem = (ContentItem) objs[0];
                HolderToContent holderto = (HolderToContent) objs[1];
                ContentRoleType c2r = contentitem.getRole();
                // Items without a role are dropped entirely, as they have no key in the role map.
                if (c2r != null) {
                    try {
                        if (flag && (contentitem instanceof ApplicationData)) {
                            // Points the link at the inflated holder from the set, so that
                            // item.getHolderLink() leads to a fully loaded holder.
                            WTReference theObjectRef = wthashset.getReference(holderto.getRoleAObjectId());
                            if (theObjectRef != null) {
                                holderto.setContentHolder((ContentHolder) theObjectRef.getObject());
                            }
                            // The stream key is collected here, so all Streamed objects are
                            // fetched by one inflate call after the loop.
                            wtvaluedmap.put(contentitem, ((ApplicationData) contentitem).getStreamData().getKey());
                            if (logger.isDebugEnabled()) {
                                String s1 = "AppData with id = " + PersistenceHelper.getObjectIdentifier(contentitem) +
                                        " FileName = " + ((ApplicationData) contentitem).getFileName() + ", Streamed = " + ((ApplicationData) contentitem).getStreamData().getObjectId() +
                                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holderto.getContentHolder());
                                logger.debug("CONTENT_ITEM_DEBUG: getContentsByRoles(): Start: \n\t" + s1);
                            }
                        }
                        contentitem.setHolderLink(holderto);
                    } catch (PropertyVetoException propertyvetoexception) {
                        throw new ContentException(propertyvetoexception);
                    }
                    QueryKey obj = holderto.getRoleAObjectId();
                    HashMap contentrolemap = (HashMap) wtkeyedhashmap.get(obj);
                    if (contentrolemap == null) {
                        contentrolemap = new HashMap();
                        wtkeyedhashmap.put(obj, contentrolemap);
                    }
                    WTHashSet contentsHashSet = (WTHashSet) contentrolemap.get(c2r);
                    if (contentsHashSet == null) {
                        contentsHashSet = new WTHashSet();
                        contentrolemap.put(c2r, contentsHashSet);
                    }
                    contentsHashSet.add(contentitem);
                }
            }
        } while (true);
        // Inflates every stream at once and attaches each Streamed object to its ApplicationData.
        if (flag && !wtvaluedmap.isEmpty()) {
            wtvaluedmap.wtValues().inflate();
            for (Iterator iterator = wtvaluedmap.entrySet().iterator(); iterator.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                ((ApplicationData) entry.getKeyAsPersistable()).getStreamData().setObject((Streamed) entry.getValueAsPersistable());
            }

        }
        // Turns the QueryKey keys into references bound to the holders in wthashset. The loop
        // below relies on this to iterate the inflated holder objects.
        wtkeyedhashmap.wtKeySet().connectAll(wthashset, false);
        if (flag) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding contnetsVector to inflated content holders");
            }
            for (Iterator iterator1 = wtkeyedhashmap.wtKeySet().persistableIterator(); iterator1.hasNext(); ) {
                ContentHolder contentholder = (ContentHolder) iterator1.next();
                Map map = (Map) wtkeyedhashmap.get(contentholder.getPersistInfo().getObjectIdentifier());
                // Holders that have no matching content are left unchanged, so their content
                // vector and hasContents are not touched.
                if (map == null) {
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding contnetsVector to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                }
                Vector filteredContentVector = new Vector();
                if (contentholder instanceof FormatContentHolder) {
                    WTCollection primaryContent = (WTCollection) map.get(ContentRoleType.PRIMARY);
                    // If several PRIMARY items exist, whichever the set iterates first becomes the
                    // primary.
                    if (primaryContent != null && !primaryContent.isEmpty()) {
                        ContentItem primary = (ContentItem) primaryContent.persistableCollection().iterator().next();
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding primary to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                            }
                            ((FormatContentHolder) contentholder).setPrimary(primary);
                        } catch (WTPropertyVetoException propertyvetoexception1) {
                            throw new ContentException(propertyvetoexception1);
                        }
                    }
                }
                // Items of all found roles, the primary included, are merged into one set for the
                // content vector.
                Collection contentsCollection = map.values();
                if (contentsCollection != null && !contentsCollection.isEmpty()) {
                    Iterator iterator2 = contentsCollection.iterator();

                    WTCollection contents = new WTHashSet();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding contentsVector  to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                    }
                    while (iterator2.hasNext()) {
                        contents.addAll((WTCollection) iterator2.next());
                    }
                    Vector sortedContentsVector = new Vector();
                    if (!contents.isEmpty()) {
                        Iterator iterator3 = contents.persistableIterator();
                        while (iterator3.hasNext()) {
                            ContentItem contentitem1 = (ContentItem) iterator3.next();
                            if (logger.isDebugEnabled()) {
                                logger.debug("contentsVector: " + contentitem1.getPersistInfo().getObjectIdentifier().getStringValue());
                            }
                            filteredContentVector.add(contentitem1);
                        }

                        // Sorts by identity collation keys, so the content vector order does not
                        // depend on query or hash order.
                        IdentityCollationKeyFactory factoryid = new IdentityCollationKeyFactory();
                        SortedEnumeration sortedcontents = new SortedEnumeration(filteredContentVector.elements(), factoryid);
                        // Drains the sorted enumeration into the vector. The loop has no body.
                        for (; sortedcontents.hasMoreElements(); sortedContentsVector.addElement(sortedcontents.nextElement()))
                        ;
                        try {
                            contentholder.setContentVector(sortedContentsVector);
                            // hasContents is set only when at least one item was attached.
                            contentholder.setHasContents(true);
                        } catch (WTPropertyVetoException propertyvetoexception2) {
                            throw new ContentException(propertyvetoexception2);
                        }
                    }
                }
            }
        }
        return wtkeyedhashmap;
    }

    @Override
    public ApplicationData getThumbnail(ContentHolder contentholder) throws WTException {
        return getThumbnail(contentholder, ContentRoleType.THUMBNAIL);
    }


}
