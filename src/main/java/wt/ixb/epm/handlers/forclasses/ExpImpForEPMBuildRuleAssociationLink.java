/*
 * Exports and imports EPMBuildRuleAssociationLink objects, which tie a build source (an
 * EPMDocument or a ModelItem) to a WTPart target with a build rule id and a build type. On export,
 * prepareForExport fills a per-thread ExportCache that bulk-resolves the end points of every link
 * in the batch, and exportAttributes then writes each link's end-point UFIDs, container paths,
 * build type and build rule id into its IXB element. On import, prepareForCheckConflicts fills a
 * per-thread ImportCache that resolves all end points in one call and precomputes build rule ids
 * per part. checkConflicts, createLinkObject and getBuildRuleID read from that cache, so
 * prepareForCheckConflicts must run first on the same thread. storeObjects inserts the non-ignored
 * links in one batch, while updateObjects and the attribute hooks pass objects through unchanged.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.modelitems.ModelItem;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.inf.container.WTContained;
import wt.introspection.ClassDisplayName;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

@SuppressWarnings({
		"rawtypes",
		"unchecked"
})
@ExportableType(handlerType = "Class", className = EPMBuildRuleAssociationLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "EPMBuildRuleAssociationLink")
public class ExpImpForEPMBuildRuleAssociationLink extends _ExpImpForEPMBuildRuleAssociationLink {

    // Resource bundle name used with message keys 8 and 9 for dangling-link warnings and key 10
    // for the build-rule conflict raised in checkConflicts.
    private static final String RESOURCE = "wt.ixb.epm.EPMResource";
    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMBuildRuleAssociationLink.class);

    @Override
    @SuppressWarnings("unused")
    protected String getRootTag() {
        // Same value as the rootTag given in the class's ExportableType annotation.
        return "EPMBuildRuleAssociationLink";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void exportAttributes(final Object anObject, final IxbElement anIxbClassElement, final Exporter anExporter) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering exportAttributes "+anObject);
         final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRuleAssociationLink_exportAttributes");
 		try{

        // A link whose target part is a working copy produces no attributes at all. The early
        // return still runs the finally block, so the profile point is closed, but the Leaving
        // trace after it is not logged.
        if (WorkInProgressHelper.isWorkingCopy(((EPMBuildRuleAssociationLink) anObject).getBuildTarget())) {
            if (logger.isDebugEnabled()) {
                logger.debug("ignoring " + anObject + " since part is workign copy");
            }
            return;
        }

        // ExportCache is only checked here, never read, in this method; its bulk UFID work was
        // already done in prepareForExport.
        if (ExportCache.getCache() == null) {
            // we should not reach this exception
            // since prepareForExport should have
            // been called by Windchill Export Framework
            // and should have initialised the thread
            // cache
            final WTException aWTException = new WTException("Export cache is not available.");
            LogHelper.devExc(aWTException, "Export cache is not available. Should not happen.");
        }

        final EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) anObject;

        if (logger.isDebugEnabled())
            logger.debug("exporting object " + IxbHndHelper.getDisplayIdentityForIxb(link));

        // set the "localId" attribute
        // this attribute is two-fold.
        // It is also used differentiate
        // exported objects within the IXB file.
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, anIxbClassElement, anExporter);

        {
            // - - - - - - - - - - - - - - - - - - -
            final BuildSource source = link.getBuildSource();

            // An EPMDocument source gets both its UFID and its container path, while a ModelItem
            // source below gets only a UFID. Any other source type writes no buildSource values at
            // all.
            if (source instanceof EPMDocument) {
                final EPMDocument doc = (EPMDocument) source;

                final String sourceDocUfid = IxbHndHelper.getUfidString(doc, anExporter);
                final String sourceDocContainerPath = IxbHndHelper.getPathOfContainer(((WTContained) source).getContainerReference());

                // set UFID of role-A element
                anIxbClassElement.addValue("buildSource/ObjectReference/ufid", sourceDocUfid);
                IxbHndHelper.exportContainerPathAttribute(anExporter, anIxbClassElement, "buildSource/ObjectReference/objectContainerPath", sourceDocContainerPath);

            } else if (source instanceof ModelItem) {
                final ModelItem item = (ModelItem) source;

                final String ufid = IxbHndHelper.getUfidString(item, anExporter);

                // set UFID of role-A element
                anIxbClassElement.addValue("buildSource/ObjectReference/ufid", ufid);

            }
            // - - - - - - - - - - - - - - - - - - -
            final WTPart part = link.getBuildTarget();

            // The target is typed as WTPart, so it always gets both a UFID and a container path.
            final String partUfid = IxbHndHelper.getUfidString(part, anExporter);
            final String partContainerPath = IxbHndHelper.getPathOfContainer(part.getContainerReference());

            // set UFID of role-B element
            anIxbClassElement.addValue("buildTarget/ObjectReference/ufid", partUfid);
            IxbHndHelper.exportContainerPathAttribute(anExporter, anIxbClassElement, "buildTarget/ObjectReference/objectContainerPath", partContainerPath);
            // - - - - - - - - - - - - - - - - - - -
        }

        // On import, createLinkObject reads buildType back as an int. buildRuleID is read back
        // only during archive restore; otherwise getBuildRuleID derives it again from the cache.
        anIxbClassElement.addValue("buildType", link.getBuildType());
 		anIxbClassElement.addValue("buildRuleID", link.getBuildRuleID());
 		} finally {
 			if (pPartPubUsIns != null)
 				pPartPubUsIns.close();
 			}
       if (logger.isTraceEnabled())
            logger.trace("Leaving exportAttributes "+anObject);
    }


    // Runs in two passes. First, links that already exist in the database are checked by
    // EPMHndHelper.checkConflictsForLink. Then every cached link whose two end points both
    // resolved is asked for its build rule id, and a lookup that throws WTException is recorded as
    // a default IXB conflict with key 10. Relies on the thread's ImportCache filled by
    // prepareForCheckConflicts.
    @Override
    public void checkConflicts(final List<IxbElement> anIxbElements, final Importer anImporter) throws WTException
    {
    	  if (logger.isTraceEnabled())
              logger.trace("Entering checkConflicts");
     	final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_checkConflicts");
    	try {
        // the cache object may be null if
        // prepareForCheckConflicts has not been
        // called first.

        final ImportCache cache = ImportCache.getCache();
        if (cache == null) {
            // we should not reach this exception
            // since prepareForCheckConflicts should have
            // been called by Windchill Import Framework
            // and should have initialised the thread
            // cache
            final WTException aWTException = new WTException("Import cache is not available.");
            LogHelper.devExc(aWTException, "Import cache is not available. Should not happen.");
        }

        // Each pair holds an incoming element and the stored object matched to it; that object is
        // cast to BinaryLink.
        for (final ElementObjectPair pair : _findAmongExistingObjects(anIxbElements, anImporter)) {
            final IxbElement anIxbElement = pair.element;
            final BinaryLink link = (BinaryLink) pair.object;

            // DO NOT call ImportStateHelper.isIgnoredDuringConflict
            // here since for some link helpers e.g. PDM the ignored
            // state is decided based on a link attribute which
            // needs to be read from the IXB or the existing object.
            // Doing so would require this method to be provided with
            // an ImportPair instead of just an IxbElement.
            EPMHndHelper.checkConflictsForLink(anIxbElement, anImporter, link);
        }

        // for links which actual target object has not
        // been asserted yet, we request the link helper
        // to validate the link based on the end points
        // objects even though they are cannot be stored
        // in the DB because they haven't been imported
        // yet

        // Use cached data as much as possible instead of
        // operations which create an access to the DB

        // retrieve actual end-point objects
        final Map<IxbElement, Persistable> map = cache.objCache;

        // Each entry is the triple stored by ImportCache.cacheData: index 0 is the buildSource
        // reference element, index 1 the buildTarget reference element, and index 2 the whole link
        // element. During archive restore this list is empty, so the loop below does nothing.
        final ArrayList<Object[]> mapValues = cache.links;

        Iterator<Object[]> values = mapValues.iterator();
        while (values.hasNext()) {

            final Object[] objects = values.next();
            final IxbElement anIxbLinkElement = (IxbElement) objects[0];
            final IxbElement anIxbWTPartElement = (IxbElement) objects[1];
            final IxbElement anIxbDocElement = (IxbElement) objects[2];

            // aObject1 is the resolved build source from index 0 and aWTPart the resolved target
            // from index 1. anIxbDocElement holds index 2, the whole link element, which is what
            // getBuildRuleID reads buildRuleID from.
            final Persistable aObject1 = map.get(anIxbLinkElement);
            final Persistable aWTPart = map.get(anIxbWTPartElement);

            // Triples with an unresolved end are skipped; cacheData computed no id for them
            // either.
            if (aWTPart != null && aObject1 != null) {
                final IxbElement elem = anIxbDocElement;
                try {
                    final BuildSource doc = (BuildSource) aObject1;
                    final WTPart part = (WTPart) aWTPart;

                    // Called only to test that an id can be derived; the returned value is
                    // discarded.
                    getBuildRuleID(elem, doc, part, anImporter);
                } catch (final WTException e) {
                    // The conflict carries the source and target as message arguments and is tied
                    // to the importer's current object id.
                    final IXBImpConflict aConflict = new IXBImpConflict(RESOURCE, "10", new Object[] {
                            aObject1,
                            aWTPart
                    }, anImporter.generalConflictSet.getCurrentObjectID(), false);
                    anImporter.generalConflictSet.addConflict(IXBConflictType.DEFAULT_IXB_CONFLICT, aConflict, elem, anImporter, null);
                }
            }
        }
        } finally{
        	  if (pPartPubUsIns != null)
        		  pPartPubUsIns.close();
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving checkConflicts");
    }

    @Override
    public void prepareForCheckConflicts(final List<IxbElement> ixbElementLst, final Importer importer) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering prepareForCheckConflicts");
        final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRule_prepareForCheckConflicts");
    	try {
        // The superclass preparation runs before this handler's cache is rebuilt.
        super.prepareForCheckConflicts(ixbElementLst, importer);

        // Drops any cache left on this thread by an earlier batch. Without this step, getCache
        // below would return that stale data, because it only builds a cache when the slot is
        // empty.
        ImportCache.resetCache();

        // only fill the cache after
        // the thread local cache has
        // been reset to avoid a vicious
        // circle!!
        ImportCache.getCache(ixbElementLst, importer);

    	} finally{
        	  if (pPartPubUsIns != null)
        		  pPartPubUsIns.close();
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving prepareForCheckConflicts");
    }

    // Logs key 91 for a missing source and key 92 for a missing target, so both errors are logged
    // when both are null. Non-null ends log nothing.
    @Override
    protected void logMissingEndpointsError(final Persistable source, final Persistable target) throws WTException {
        final Object[] params = new Object[] {};

        if (source == null) {
            LogHelper.userError("91", params);
        }

        if (target == null) {
            LogHelper.userError("92", params);
        }

    }


    // Builds, but does not store, a new link from the resolved source and part. It uses the id
    // from getBuildRuleID and the integer buildType read from the element. The source type picks
    // the factory overload, EPMDocument or ModelItem; any other source yields null.
    @Override
    protected Object createLinkObject(final IxbElement anIxbElement, final Importer anImporter, final Persistable aObject1, final Persistable aWTPart) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering createLinkObject with source " + aObject1 + " and tagret " + aWTPart);
        }
        try {
            if (aObject1 instanceof EPMDocument) {
                final EPMDocument epmDocument = (EPMDocument) aObject1;
                long buildRuleId = getBuildRuleID(anIxbElement, epmDocument, (WTPart) aWTPart, anImporter);
                final EPMBuildRuleAssociationLink link = EPMBuildRuleAssociationLink.newEPMBuildRuleAssociationLink(epmDocument, (WTPart) aWTPart, buildRuleId, anIxbElement.getIntValue("buildType"));
                if (logger.isTraceEnabled()) {
                    logger.trace("Leaving createLinkObject with " + link + " buildRuleID " + buildRuleId);
                }

                return link;

            } else if (aObject1 instanceof ModelItem) {
                final ModelItem modelItem = (ModelItem) aObject1;
                long buildRuleId = getBuildRuleID(anIxbElement, modelItem, (WTPart) aWTPart, anImporter);
                final EPMBuildRuleAssociationLink link = EPMBuildRuleAssociationLink.newEPMBuildRuleAssociationLink(modelItem, (WTPart) aWTPart, buildRuleId, anIxbElement.getIntValue("buildType"));

                if (logger.isTraceEnabled()) {
                    logger.trace("Leaving createLinkObject with " + link + " buildRuleID " + buildRuleId);
                }
                return link;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Leaving createLinkObject with null");
            }

            return null;

        } catch (final Exception e) {
            // Any exception here, including a failed cast of the target to WTPart, is passed to
            // LogHelper.devExc.
            LogHelper.devExc(e, "ExpImpForEPMBuildRuleAssociationLink: could not create a EPMBuildRuleAssociationLink");
        }

        return null;
    }


    // Runs before exportAttributes for the batch and rebuilds this thread's ExportCache from
    // objsToExport once the superclass preparation is done.
    @Override
    public void prepareForExport(final WTCollection objsToExport, final Exporter exporter) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering prepareForExport with objsToExport " + objsToExport);
         final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRuleAssociationLink_prepareForExport.");
 		try {

        // this method is called by the
        // Windchill Export Framework and
        // allows one to initiate a thread cache
        super.prepareForExport(objsToExport, exporter);

        // Drops a cache left on this thread by an earlier export, since getCache only builds a
        // cache when the slot is empty.
        ExportCache.resetCache();
        // only fill the cache after
        // the thread local cache has
        // been reset to avoid a vicious
        // circle
        ExportCache.getCache(objsToExport, exporter);

 		} finally {
 			if (pPartPubUsIns != null)
 				pPartPubUsIns.close();
 			}
		
        if (logger.isTraceEnabled())
            logger.trace("Leaving prepareForExport");
    }

    // Returns the id for one source-target pair. In archive restore it is the link element's
    // buildRuleID, an int widened to long. Otherwise it is looked up in the thread's ImportCache:
    // an EPMDocument by part and then by document, a ModelItem by part and then by the item's
    // master, so two items sharing a master get the same id. Any other source type is logged
    // through devExc and gets null.
    protected Long getBuildRuleID(final IxbElement anIxbElement, final BuildSource aSource, final WTPart aWTPart, final Importer anImporter) throws WTException {
        // during archive restore the id should be kept
        if (ArchiveHelper.isArchiveRestoreContext(anImporter)) {
            if (logger.isDebugEnabled()) {
                logger.debug(" archive restore - using id from xml ");
            }
            return (long) anIxbElement.getIntValue("buildRuleID");
        }
        // This cache must have been built by prepareForCheckConflicts on the current thread.
        final ImportCache cache = ImportCache.getCache();
        if (cache == null) {
            // we should not reach this exception
            // since prepareForCheckConflict should have
            // been called by Windchill Import Framework
            // and should have initialised the thread
            // cache
            final WTException aWTException = new WTException("Import cache is not available.");
            LogHelper.devExc(aWTException, "Import cache is not available. Should not happen.");
        }
        if (aSource instanceof EPMDocument) {
            return (Long) ((WTKeyedMap) cache.idsForDocs.get(aWTPart)).get(aSource);
        }
        if (aSource instanceof ModelItem) {
            return (Long) ((WTKeyedMap) cache.idsForModelItems.get(aWTPart)).get(((ModelItem)aSource).getMaster());
        }
        // the source is neither a document nor a model item
        final WTException aWTException = new WTException("Build Rule Id not found.");
        LogHelper.devExc(aWTException, "Build Rule Id not found. Should not happen.");
        return null;
    }

    // Per-thread import state for one batch of link elements: the resolved end points, the element
    // triples and the precomputed build rule ids. It is held in a ThreadLocal so the handler's
    // methods running on the same thread share one instance without passing it around.
    private static final class ImportCache {


        private static final ThreadLocal<ImportCache> thBatchCache = new ThreadLocal<ImportCache>();

        private List<IxbElement> ixbElementLst = null;
        private Importer importer = null;

        /**
         * Keyed by part; each value is a keyed map from EPMDocument to its Long build rule id.
         * Stays empty during archive restore or when no link had both ends resolved.
         */
        WTKeyedMap idsForDocs = new WTKeyedHashMap();
        /**
         * Keyed by part; each value maps a ModelItem master to its Long build rule id.
         */
        WTKeyedMap idsForModelItems = new WTKeyedHashMap();





        /**
         * One triple per link element, in input order: source reference element, target reference
         * element, then the link element itself.
         */
        ArrayList<Object[]> links = new ArrayList<Object[]>();

        /**
         * Resolved end points keyed by reference element. Stays null when cacheData runs in
         * archive restore.
         */
        Map<IxbElement, Persistable> objCache = null;

        /**
         * Returns null when prepareForCheckConflicts has not run on this thread.
         */
        static ImportCache getCache() throws WTException {
            return thBatchCache.get();
        }

        /**
         * Builds a cache only when the slot is empty, so an existing cache is returned even if it
         * was built for other elements. Callers reset the slot first for that reason.
         */
        static ImportCache getCache(final List<IxbElement> ixbElementLst, final Importer importer) throws WTException {
            if (thBatchCache.get() == null)
                thBatchCache.set(newCache(ixbElementLst, importer));
            return thBatchCache.get();
        }

        /**
         * Builds a fresh cache without reading from or storing into the thread slot.
         */
        static ImportCache getNonCachedInstance(final List<IxbElement> ixbElementLst, final Importer importer) throws WTException {
            return newCache(ixbElementLst, importer);
        }

        static void resetCache() throws WTException {
            thBatchCache.set(null);
        }

        /**
         * All data is loaded eagerly. If cacheData throws, newCache never returns, so getCache
         * never stores a cache in the slot.
         */
        private static ImportCache newCache(final List<IxbElement> ixbElementLst, final Importer importer) throws WTException {
            final ImportCache cache = new ImportCache();
            cache.ixbElementLst = ixbElementLst;
            cache.importer = importer;
            cache.cacheData();

            return cache;
        }

        /**
         * Does nothing in archive restore, where ids come from the XML. Otherwise it reads the
         * buildSource and buildTarget reference elements of every link and resolves them all with
         * one getObjectByObjectReferenceElement call. It then groups the resolved sources by their
         * part and asks ExpImpLinkHelper.getUniqueIds for the ids. For example, links from
         * documents D1 and D2 to part P give the set {D1, D2} under key P.
         */
        private void cacheData() throws WTException {
            if (logger.isTraceEnabled())
                logger.trace("Entering cacheData");
            final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRuleAssociationLink_ImportCache_cacheData");
        	try {
            final WTKeyedHashMap docsForExistingObj = new WTKeyedHashMap();

            final List allAnswers = new ArrayList();

            // during archive restore the ids are taken from the XML
            if (!ArchiveHelper.isArchiveRestoreContext(importer)) {
                {
                    // loop over the IxbElements that will be
                    // imported and extract the source object
                    // (a document or model item) and target object
                    // (a part) elements.
                    // We do not check for value nor null here
                    // because we simply attempt to gather as
                    // much data as possible.

                    // The end-point objects are then read with
                    // a single call to
                    // IxbHndHelper.getObjectByObjectReferenceElement.

                    // NB: we do not do any check in here.
                    Iterator<IxbElement> e = ixbElementLst.iterator();
                    while (e.hasNext()) {

                        final IxbElement anIxbElement = e.next();

                        final String roleATag = "buildSource/ObjectReference";
                        final String roleBTag = "buildTarget/ObjectReference";

                        final IxbElement anIxbDocElement = anIxbElement.getElement(roleATag);
                        final IxbElement anIxbWTPartElement = anIxbElement.getElement(roleBTag);
                        allAnswers.add(anIxbDocElement);
                        allAnswers.add(anIxbWTPartElement);
                        links.add(new Object[] {
                                anIxbDocElement,
                                anIxbWTPartElement,
                                anIxbElement
                        });
                    }

                    // One lookup for every collected reference element; checkConflicts later
                    // reuses this map.
                    objCache = IxbHndHelper.getObjectByObjectReferenceElement(allAnswers, importer);
                    Iterator<Object[]> it = links.iterator();
                    while (it.hasNext()) {

                        final Object[] objects = it.next();
                        final IxbElement anIxbLinkElement = (IxbElement) objects[0];
                        final IxbElement anIxbWTPartElement = (IxbElement) objects[1];

                        final Persistable aObject1 = objCache.get(anIxbLinkElement);
                        final Persistable aWTPart = objCache.get(anIxbWTPartElement);

                        // role A and B could be null at this point;
                        // only links with both end points found
                        // are collected
                        if (aWTPart != null && aObject1 != null) {
                            // The map is keyed by part. Sources go into a WTHashSet per part, so a
                            // source linked twice to the same part is counted once.
                            WTCollection parts = (WTCollection) docsForExistingObj.get(aWTPart);
                            if (parts == null) {
                                parts = new WTHashSet();
                                docsForExistingObj.put(aWTPart, parts);
                            }
                            parts.add(aObject1);

                        }
                    }

                }
            }

            if (!docsForExistingObj.isEmpty()) {


                // Index 0 is taken as the document id map and index 1 as the model-item id map.
                // When no link resolved, the empty maps created with the fields are kept.
                final Object[] aObjects = ExpImpLinkHelper.getUniqueIds(docsForExistingObj);


                idsForDocs = (WTKeyedMap) aObjects[0];
                idsForModelItems = (WTKeyedMap) aObjects[1];
            }
        	} finally {
        		if (pPartPubUsIns != null)
        			pPartPubUsIns.close();
        		}
            if (logger.isDebugEnabled()) {

                logger.debug(" idsForDocs = " + idsForDocs);
                logger.debug(" idsForModelItems = " + idsForModelItems);
            }
            if (logger.isTraceEnabled())
                logger.trace("Leaving cacheData");
        }

    }

    // Per-thread export state: a copy of the objects to export, whose link end points are resolved
    // and given UFIDs in bulk before any exportAttributes call.
    private static final class ExportCache {


        private static final ThreadLocal<ExportCache> thBatchCache = new ThreadLocal<ExportCache>();

        private WTCollection objsToExport = null;
        private Exporter exporter = null;

        static ExportCache getCache() throws WTException {
            return thBatchCache.get();
        }

        static ExportCache getCache(final WTCollection objsToExport, final Exporter exporter) throws WTException {
            if (thBatchCache.get() == null)
                thBatchCache.set(newCache(objsToExport, exporter));
            return thBatchCache.get();
        }

        static void resetCache() throws WTException {
            thBatchCache.set(null);
        }

        private static ExportCache newCache(final WTCollection objsToExport, final Exporter exporter) throws WTException {
            final ExportCache cache = new ExportCache();
            cache.exporter = exporter;
            // Copied into a new WTHashSet, so later changes to the caller's collection are not
            // seen by this cache.
            cache.objsToExport = new WTHashSet();
            cache.objsToExport.addAll(objsToExport);

            cache.cacheData();

            return cache;
        }

         /**
          * Collects the role A and role B references of each EPMBuildRuleAssociationLink among the
          * objects to export and skips every other type. The UFID strings returned at the end are
          * not kept in this class.
          */
         protected void cacheData() throws WTException {
         if (logger.isTraceEnabled())
         logger.trace("Entering cacheData");
         // The profile label includes the size of the batch.
         final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRuleAssociationLink_ExportCache_cacheData "+objsToExport.size());

         try {
         // here we collect the end-point objects
         // of the links which are about to be exported.
         // With these objects in place, their UFIDs
         // can be computed in bulk. This avoids
         // the exporter to have to do so for each and
         // every link.



        final WTArrayList objs = new WTArrayList();

        final Iterator btoIter = objsToExport.persistableIterator();

         while(btoIter.hasNext()) {
        
         final Object anObject = btoIter.next();

         if (anObject instanceof EPMBuildRuleAssociationLink) {

         final EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) anObject;

         // - - - - - - - - - - - - - - - - - - -
         final ObjectReference role1Obj = link.getRoleAObjectRef();
         final ObjectReference role2Obj = link.getRoleBObjectRef();
         // - - - - - - - - - - - - - - - - - - -

         objs.add(role1Obj);
         objs.add(role2Obj);
         }
        
         }

        // A batch with no build rule links makes no inflate or UFID call.
        if (!objs.isEmpty()) {

         // although the objects have been
         // retrieved, they have not been
         // read into the pool yet.
         // We do it now
         objs.inflate();

        IxbHndHelper.getUfidStrings(objs, exporter);
        }
       
        } finally {
	    	  if (pPartPubUsIns != null)
	    		  pPartPubUsIns.close();
	        }
         if (logger.isTraceEnabled())
         logger.trace("Leaving cacheData");


         
         }

    }

    // Ignored links come back paired with null. Every other pair is returned as given, and its
    // link is inserted in a single PersistenceServerHelper insert call. The answer keeps input
    // order. Any exception is passed to LogHelper.devExc.
    @Override
    public List<ElementObjectPair> storeObjects(final List<ElementObjectPair> objectsToStore, final Importer importer) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering storeObjects");
        final ProfilePoint pPartPubUsIns = ProfilePoint.profileAction("ProfAction_ExpImpForEPMBuildRuleAssociationLink_storeObjects");
    	try {
        final WTArrayList mustTobeAddedToWTPartLst = new WTArrayList();

        final List answer = new ArrayList();

        Iterator<ElementObjectPair> e = objectsToStore.iterator();
        while (e.hasNext()) {
            final ElementObjectPair epair = e.next();

            final IxbElement anIxbElement = epair.element;
            if (isLinkIgnored(anIxbElement, importer)) {
                answer.add(new ElementObjectPair(anIxbElement, null));
                continue;
            }

            final EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) epair.object;

            answer.add(epair);
            mustTobeAddedToWTPartLst.add(link);
        }

        // One insert for the whole batch; this call is made even when every link was ignored and
        // the list is empty.
        PersistenceServerHelper.manager.insert(mustTobeAddedToWTPartLst);

        if (logger.isTraceEnabled())
            logger.trace("Leaving storeObjects " + mustTobeAddedToWTPartLst);
        return (ArrayList) answer;
        } catch (final Exception e) {
            LogHelper.devExc(e, "ExpImpForEPMBuildRuleAssociationLink.storeObject: could not store an object");
        } finally {
    	  if (pPartPubUsIns != null)
    		  pPartPubUsIns.close();
        }
        return null;
    }

   // Inserts one already created link on its own, outside the batch path used by storeObjects. Any
   // exception is passed to LogHelper.devExc.
   protected Object storeEPMBuildRuleAssociationLinkObject(final Object createdObject, final IxbElement anIxbElement, final Importer importer) throws WTException
    {
        if (logger.isTraceEnabled())
            logger.trace("Entering storeEPMBuildRuleAssociationLinkObject with " + createdObject);
        try {

            final EPMBuildRuleAssociationLink link = (EPMBuildRuleAssociationLink) createdObject;
            PersistenceServerHelper.manager.insert(link);

            if (logger.isTraceEnabled())
                logger.trace("Leaving storeEPMBuildRuleAssociationLinkObject");
            return link;

        } catch (final Exception e) {
            LogHelper.devExc(e, "ExpImpForEPMBuildRuleAssociationLink.storeObject: could not store an object");
        }
        return null;
    }


    // Sets no attributes, since createLinkObject already filled the link. Returns null for an
    // ignored link, otherwise the object unchanged.
    @Override
    public Object importObjectAttributes(final Object wtObject, final IxbElement anIxbElement, final Importer anImporter) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering importObjectAttributes with " + wtObject);

        if (isLinkIgnored(anIxbElement, anImporter)) {
            if (logger.isDebugEnabled()) {
                logger.debug("link ignored ");
            }
            return null;
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving importObjectAttributes ");
        return wtObject;
    }

    // Repeats the same ignore check after storing; nothing is written back to the link.
    @Override
    public Object importObjectAttributesAfterStore(final Object wtObject, final IxbElement anIxbElement, final Importer anImporter) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering importObjectAttributesAfterStore with " + wtObject);

        if (isLinkIgnored(anIxbElement, anImporter)) {
            if (logger.isDebugEnabled()) {
                logger.debug("link ignored ");
            }
            return null;
        }
        if (logger.isTraceEnabled())
            logger.trace("Leaving importObjectAttributesAfterStore ");

        return wtObject;
    }

    // Existing links are returned as found, in input order, with no database write.
    @Override
    @SuppressWarnings("unchecked")
    public WTList updateObjects(final List<ElementObjectPair> objectsToUpdate, @SuppressWarnings("unused") final Importer anImporter) throws WTException {
        if (logger.isTraceEnabled())
            logger.trace("Entering updateObjects");
        // they have all been created already
        final WTList objs = new WTArrayList();

        final Iterator iter = objectsToUpdate.iterator();
        while (iter.hasNext()) {
            final ElementObjectPair anEPair = (ElementObjectPair) iter.next();
            objs.add(anEPair.object);
        }
        if (logger.isTraceEnabled())
            logger.trace("LEaving updateObjects with " + objs);
        return objs;
    }

    @Override
    public int getImportPriority() throws WTException {

        // Evaluates to 89.
        return 80 + 9;
    }

    // Writes the message to the developer log with the class-name prefix, and also to this class's
    // debug logger without the prefix.
    protected static void printout(final String message) {
        LogHelper.devLog("ExpImpForEPMBuildRuleAssociationLink." + message);
        logger.debug(message);
    }

    // Logs one warning at most. It uses key 8 when both ends are null. It uses key 9 with the
    // source identity when the source is an EPMDocument or ModelItem. Otherwise it uses key 9 with
    // the part identity when the target is a WTPart. Any other combination logs nothing.
    @Override
    protected void logWarningMessageForDanglingLinks(final Persistable aObject1, final Persistable aObject2) throws WTException {
        final String className = new ClassDisplayName(EPMBuildRuleAssociationLink.class.getName()).toString();

        final String resourcekey0 = "8";
        final String resourcekey1 = "9";

        if (aObject1 == null && aObject2 == null) {

            LogHelper.userWarning(RESOURCE, resourcekey0, new Object[] {});
        }

        else if (aObject1 != null && (aObject1 instanceof EPMDocument || aObject1 instanceof ModelItem)) {

            String aIdentity = null;

            if (aObject1 instanceof EPMDocument) {
                final EPMDocument doc = (EPMDocument) aObject1;
                aIdentity = doc.getDisplayIdentity().toString();
            } else if (aObject1 instanceof ModelItem) {
                final ModelItem doc = (ModelItem) aObject1;
                aIdentity = doc.getDisplayIdentity().toString();
            }
            LogHelper.userWarning(RESOURCE, resourcekey1, new Object[] {
                    aIdentity,
                    className
            });
        } else if (aObject2 != null && aObject2 instanceof WTPart) {

            final WTPart wtPart = (WTPart) aObject2;
            final String wtPartIdentity = wtPart.getDisplayIdentity().toString();
            LogHelper.userWarning(RESOURCE, resourcekey1, new Object[] {
                    wtPartIdentity,
                    className
            });
        }
    }

    @Override
    protected Class getLinkClass() {
        return EPMBuildRuleAssociationLink.class;
    }

    @Override
    protected String getLinkRoleATag() {
        return "buildSource/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "buildTarget/ObjectReference";
    }

    @Override
    protected Map<IxbElement, Persistable> getRoleAObject(final List<IxbElement> anIxbElementList, final Importer anImporter) throws WTException {
        // Resolves the buildSource reference of every element in one call.
        return IxbHndHelper.getEndOftheLink(anIxbElementList, anImporter, getLinkRoleATag(), false, null);
    }

    @Override
    protected Map<IxbElement, Persistable> getRoleBObject(final List<IxbElement> anIxbElementList, final Importer anImporter) throws WTException {
        // Resolves the buildTarget reference of every element in one call.
        return IxbHndHelper.getEndOftheLink(anIxbElementList, anImporter, getLinkRoleBTag(), false, null);
    }

    @Override
    protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
        return LinkStoreOwnershipType.NONE;
    }

    @Override
    protected boolean isDanglingLinkAllowed(@SuppressWarnings("unused") final IxbElement anIxbElement, @SuppressWarnings("unused") final Importer anImporter) {
        // Accepted for every element, whatever its content or importer.
        return true;
    }

    @Override
    protected boolean isLinkIgnored(final IxbElement anIxbElement, final Importer anImporter) throws WTException {
        // the result of this call is ignored
        EPMHndHelper.isActionSupported(anIxbElement);
        // Boolean.valueOf boxes the superclass answer, which is then unboxed again for the boolean
        // return.
        return Boolean.valueOf(super.isLinkIgnored(anIxbElement, anImporter));
    }

}
