package wt.part.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildHistory;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Filter;
import wt.epm.navigator.configuration.FilterConfigRule;
import wt.epm.navigator.configuration.PDMConfigRule;
import wt.epm.navigator.configuration.ProjectConfigRule;
import wt.epm.navigator.relationship.BuildHistories;
import wt.epm.navigator.relationship.BuildLinks;
import wt.epm.navigator.relationship.BuildRules;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.structure.EPMMemberLink;
import wt.fc.ObjectReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.occurrence.OccurrenceHelper;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.SyncedWithCADStatus;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.projmgmt.admin.Project2;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Helper methods for the WTPartBuild service.
 * 
 */
public class WTPartBuildHelper {

    public static final WTPartBuildService service = ServiceFactory.getService(WTPartBuildService.class);

    /**
     * Retrieves the CAD built for the BUILT occurrences of a collection of usage links.
     * 
     * @param collection
     *            a collection of usage links.
     * @param returninstalledNumber Return cadname rather than the id of the related EPMDocumentMaster
     * @return a Map with key WTPartUsageLink and value the id of the related EPMDocumentMaster or its CADName
     * @exception WTException
     */
    public static Map<WTPartUsageLink, Object> getBuildFromCADFromUsagelinks(WTCollection collection, boolean returninstalledNumber) throws WTException {

        long begin = System.currentTimeMillis();

        Map<WTPartUsageLink, Object> result = new HashMap<WTPartUsageLink, Object>();
        // Empty input returns an empty map without running any query.
        if (collection.size() == 0) {
            logger.debug("No usagelink");
            return result;
        }

        Set<String> uniqueIDs = new HashSet<String>();
        String[] uniqueIDArray = null;
        WTSet set = new WTHashSet();
        Map<String, WTPartUsageLink> id2link = new HashMap<String, WTPartUsageLink>();
        WTSet validUsageLinks = new WTHashSet();

        Iterator<WTPartUsageLink> usesIt = collection.persistableIterator();
        while (usesIt.hasNext()) {
            WTPartUsageLink link = usesIt.next();
            // Only links whose status is YES or SYNCED_PENDING are kept. According to
            // getSyncedWithCADStatus, these are the statuses that imply at least one BUILT
            // occurrence.
            boolean pending = link.getCadSynchronized().equals(SyncedWithCADStatus.SYNCED_PENDING);
            boolean synced = link.getCadSynchronized().equals(SyncedWithCADStatus.YES);
            if (pending || synced) {
                validUsageLinks.add(link);
                // Collects the parent parts, which are the seeds for the build history navigation
                // below.
                set.add(link.getUsedBy());
            }
        }
        if (validUsageLinks.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No valid usage link");
            }
            return result;
        }
        WTKeyedMap keyedMap = OccurrenceHelper.service.getUsesOccurrences(validUsageLinks);
        WTSet keys = keyedMap.wtKeySet();
        usesIt = keys.persistableIterator();
        while (usesIt.hasNext()) {
            WTPartUsageLink link = usesIt.next();
            WTCollection occurrences = (WTCollection) keyedMap.get(link);
            if (occurrences == null) {
                continue;
            }
            Iterator<PartUsesOccurrence> occurrIt = occurrences.persistableIterator();
            while (occurrIt.hasNext()) {
                PartUsesOccurrence occurrence = occurrIt.next();
                // Only the first BUILT occurrence of each link is recorded, because of the break.
                // If two links share a unique ID, the later link overwrites the earlier one in
                // id2link.
                if (occurrence.getBuildStatus().equals(BuildStatus.BUILT)) {
                    String uniqueID = occurrence.getSourceIdentification().getUniqueId();
                    uniqueIDs.add(uniqueID);
                    id2link.put(uniqueID, link);
                    break;
                }
            }
        }
        if (uniqueIDs.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("No valid usage link IDs");
            }
            return result;
        }
        // The IN filter below takes an array, so the set is copied into one.
        uniqueIDArray = new String[uniqueIDs.size()];
        int i = 0;
        for (Iterator<String> it = uniqueIDs.iterator(); it.hasNext(); i++)
            uniqueIDArray[i] = it.next();

        // Get the CAD documents the parent parts are built from
        LinkRelationship buildCAD = new LinkRelationship(WTPart.class, EPMDocument.class, EPMBuildHistory.class);
        buildCAD.filterBy(BuildLinks.BUILDS_STRUCTURE);
        // Finds the CAD documents each parent part is built from, limited to BUILDS_STRUCTURE
        // build history.
        WTValuedMap partToCad = (WTValuedMap) EPMNavigateHelper.navigate(set, buildCAD, new CollectItem[] { CollectItem.SEED_ID, CollectItem.OTHERSIDE_ID }).getResults(new WTValuedHashMap());

        // Get the member links of those documents that match the built occurrences
        LinkRelationship memberLinks = new LinkRelationship(wt.epm.EPMDocument.class, EPMDocumentMaster.class, EPMMemberLink.class);
        // Restricts member links to the unique IDs of the BUILT occurrences, matching each
        // occurrence to its CAD component.
        memberLinks.filterBy(new Filter(ClassAlias.LINK, "uniqueLinkID", Filter.Condition.IN, uniqueIDArray));
        CollectItem otherSide = null;
        if (returninstalledNumber) {
            otherSide = CollectItem.attribute(ClassAlias.OTHERSIDE, "CADName");
        } else {
            otherSide = CollectItem.OTHERSIDE_ID;
        }
        // Rows are read below as [uniqueLinkID, otherSide]. The order of the last two collect
        // items must not change.
        WTKeyedMap partCAD = (WTKeyedMap) EPMNavigateHelper.navigate(partToCad.wtValues(), memberLinks, new CollectItem[] { CollectItem.SEED_ID, CollectItem.attribute(ClassAlias.LINK, "uniqueLinkID"), otherSide }).getResults(new WTKeyedHashMap());

        for (Iterator entriesIt = partCAD.entrySet().iterator(); entriesIt.hasNext();) {

            Set<Object[]> partDocRows = (Set<Object[]>) ((Map.Entry) entriesIt.next()).getValue();

            for (Iterator<Object[]> partDocIt = partDocRows.iterator(); partDocIt.hasNext(); ) {

                Object[] partDocObj = partDocIt.next();
                // The ID comes back as a BigDecimal. toPlainString avoids exponent notation so it
                // matches the string keys in id2link; for example, 1E+3 becomes "1000".
                BigDecimal linkUniqueID = (BigDecimal) partDocObj[0];

                // CAD name or document master id, depending on returninstalledNumber
                result.put(id2link.get(linkUniqueID.toPlainString()), partDocObj[1]);

            }
        }

        if (logger.isTraceEnabled()) {
            long end = System.currentTimeMillis();
            logger.trace("getBuildFromCADFromUsagelinks finished in [" + (end - begin) + "] ms.");
        }
        return result;
    }

    /**
     * Get the appropriate SyncedWithCADStatus based on a collection of occurrences for a particular usesLink
     *
     * @param occurrColl collection of occurrences 
     * @exception WTException
     */
    public static SyncedWithCADStatus getSyncedWithCADStatus(WTCollection occurrColl) throws WTException {

        // NO is also returned for a null collection, an empty collection, or occurrences that are
        // only NOT_BUILT or have a null status.
        SyncedWithCADStatus newSynced = SyncedWithCADStatus.NO;

        boolean isBuilt = false;
        boolean isToBeBuilt = false;
        boolean isNotBuilt = false;
        
        if (occurrColl == null) {
            return newSynced;
        }
        
        for (Iterator<PartUsesOccurrence> it = occurrColl.persistableIterator(); it.hasNext();) {
            PartUsesOccurrence occurrence = it.next();
            // A null build status is treated as NOT_BUILT, so it never raises the result.
            if (occurrence.getBuildStatus() == null || occurrence.getBuildStatus().equals(BuildStatus.NOT_BUILT)) {
                isNotBuilt = true;
            } else if (occurrence.getBuildStatus().equals(BuildStatus.BUILT)) {
                isBuilt = true;
            } else if (occurrence.getBuildStatus().equals(BuildStatus.TO_BE_BUILT)) {
                isToBeBuilt = true;
            }
        }

        // check for Synced map from above rules
        if (isBuilt && !isToBeBuilt) {
            // some BUILT, none TO_BE_BUILT
            newSynced = SyncedWithCADStatus.YES;
        } else if (!isBuilt && isToBeBuilt) {
            // some TO_BE_BUILT, none BUILT
            newSynced = SyncedWithCADStatus.PENDING;
        } else if (isBuilt && isToBeBuilt) {
            // both BUILT and TO_BE_BUILT
            newSynced = SyncedWithCADStatus.SYNCED_PENDING;
        }
        return newSynced;
    }
    
    
    /**
     * Calculates a SyncedWithCADStatus based on a previous WTPartUsageLink SyncedWithCADStatus and a new PartUsesOccurrence entry
     *
     * @param previousSyncedStatus the status before the new occurrence
     * @param newOccurrence the occurrence being added
     */
    public static SyncedWithCADStatus calculateNewSyncedWithCADStatus(SyncedWithCADStatus previousSyncedStatus, PartUsesOccurrence newOccurrence) {

        // Neither argument may be null, since both are dereferenced. A NOT_BUILT or null-status
        // occurrence leaves the previous status unchanged.
        SyncedWithCADStatus newSynced = previousSyncedStatus;
        boolean isBuilt = false;
        boolean isToBeBuilt = false;
        boolean isNotBuilt = false;

        // New occurrence
        if (newOccurrence.getBuildStatus() == null || newOccurrence.getBuildStatus().equals(BuildStatus.NOT_BUILT)) {
            isNotBuilt = true;
        } else if (newOccurrence.getBuildStatus().equals(BuildStatus.BUILT)) {
            isBuilt = true;
        } else if (newOccurrence.getBuildStatus().equals(BuildStatus.TO_BE_BUILT)) {
            isToBeBuilt = true;
        }

        // The transitions are NO+BUILT to YES, NO+TO_BE_BUILT to PENDING, YES+TO_BE_BUILT to
        // SYNCED_PENDING, and PENDING+BUILT to SYNCED_PENDING. Any other combination keeps the
        // previous status, so SYNCED_PENDING never changes here.
        if (previousSyncedStatus.equals(SyncedWithCADStatus.NO)) {
            if (isBuilt) {
                newSynced = SyncedWithCADStatus.YES;
            } else if (isToBeBuilt) {
                newSynced = SyncedWithCADStatus.PENDING;
            }
        } else if (previousSyncedStatus.equals(SyncedWithCADStatus.YES) && isToBeBuilt) {
            newSynced = SyncedWithCADStatus.SYNCED_PENDING;
        } else if (previousSyncedStatus.equals(SyncedWithCADStatus.PENDING) && isBuilt) {
            newSynced = SyncedWithCADStatus.SYNCED_PENDING;
        }
        return newSynced;
    }
    

	/**
	 * Gets a related CAD document from a build through relationship on the part, using the part's container.
	 * This method will only check for a build through relationship in appropriate contexts.
	 * 
     * @param part the part for which to get the CAD
     * @return the related CAD document, or null if none is found
     * @throws WTException
	 */
	public static EPMDocument getRelatedThroughBuildCADDocument( WTPart part ) throws WTException {
        return getRelatedThroughBuildCADDocument(part, null);
	}
	
    private static final Logger logger = LogR.getLogger(WTPartBuildHelper.class.getName());
    /**
     * A single rule instance is shared by every non-project lookup.
     */
    private static PDMConfigRule pdmConfigRule = new PDMConfigRule();

    /**
     * Gets a related CAD document from a build through relationship on the part.
     * This method will only check for a build through relationship in appropriate contexts.
     *
     * @param part The part for which to get the CAD. If the containerRef is not provided, the partcontainer will also be used to get the CAD document
     * @param containerRef optional. See javadoc for part.
     * @return the related CAD document, or null if none is found
     * @throws WTException
     */
    public static EPMDocument getRelatedThroughBuildCADDocument( WTPart part, WTContainerRef containerRef ) throws WTException {
        EPMDocument relatedDoc = null;
        BuildHistories buildHistoryFlags = new BuildHistories( WTPart.class, EPMDocument.class );
        buildHistoryFlags.filterBy( BuildLinks.BUILDS_STRUCTURE );
        // A null containerRef falls back to the part's own container. The container decides
        // between the project rule and the PDM rule.
        containerRef = (containerRef == null) ? part.getContainerReference() : containerRef;
        buildHistoryFlags.setConfiguration(new Configuration(getContainerBasedFilterConfigRule(containerRef)));

        WTList relatedDocs = (WTList) EPMNavigateHelper.navigate(part, buildHistoryFlags,new CollectItem[] {CollectItem.OTHERSIDE  }).getResults(new WTArrayList());

        // If the documents with EPMBuildHistory are not found, fallback on the build links instead
        if (relatedDocs.isEmpty())  {
            BuildLinks buildLinkFlags = new BuildLinks( WTPart.class, EPMDocument.class );
            buildLinkFlags.filterBy( BuildLinks.BUILDS_STRUCTURE );
            buildLinkFlags.setConfiguration(new Configuration(getContainerBasedFilterConfigRule(containerRef)));
            buildLinkFlags.setReturnLatestPerVersion(false);
            relatedDocs = (WTList) EPMNavigateHelper.navigate(part, buildLinkFlags,new CollectItem[] {CollectItem.OTHERSIDE  }).getResults(new WTArrayList());
        }

        if( relatedDocs != null && !relatedDocs.isEmpty() ) {

        	// Only the first result is used. If several documents are related, which one is
        	// returned depends on the navigation order.
        	Object object = relatedDocs.get(0);

        	// Results may be documents or references, so both are handled. Any other type leaves
        	// the result null.
        	if( object instanceof EPMDocument ) {
        		relatedDoc = (EPMDocument)object;
        	} else if( object instanceof ObjectReference ) {
        		relatedDoc = (EPMDocument) ((ObjectReference)object).getObject();
        	}
        }
        return relatedDoc;
    }

    /**
     * Takes a collection of part and filter out any part that does not take a EPMDocument as input of its build that has been built in
     * a build. This methods also returns the appropriate EPMDocument it should use as input to its rebuild.
     * 
     * @param parts the parts to filter
     * @return A WTKeyedMap with references to the parts as keys and references to the EPMDocuments as values.
     * @throws WTException
     */
    public static WTKeyedMap filterOutPartsThatAreNotBuiltFromCAD(WTCollection parts) throws WTException
    {
        return filterOutPartsThatAreNotBuiltFromCAD(parts, null);
    }

    public static WTKeyedMap filterOutPartsThatAreNotBuiltFromCAD(WTCollection parts, WTContainerRef containerRef) throws WTException
    {
        // Keys are part references and values are document references. Parts that are not built
        // from CAD are simply absent.
        WTKeyedHashMap buildPartToEPMDocMap = new WTKeyedHashMap(parts.size());
        BuildRules buildRules = new BuildRules(WTPart.class, EPMDocument.class);
        // return only parts that are built from CAD
        buildRules.filterBy(new Filter(ClassAlias.LINK, "buildType", Filter.Condition.EQUAL, Integer.valueOf(7)));
        if (containerRef == null)
        {
            // Group parts that have the same container together so that a configuration rule can
            // be reused for all parts in the group if possible
            WTCollection otherParts = new WTHashSet();
            WTCollection projectParts = new WTHashSet();
            Iterator it = parts.persistableIterator();
            while (it.hasNext())
            {
                WTPart part = (WTPart) it.next();
                // Project parts need a rule built from their own container. All other parts share
                // pdmConfigRule and are navigated in a single call.
                if (isProjectContainer(part.getContainerReference()))
                {
                    projectParts.add(part);
                }
                else
                {
                    otherParts.add(part);
                }
            }
            if (!otherParts.isEmpty())
            {
                // Use the configuration rule appropriate for this container
                buildRules.setConfiguration(new Configuration(pdmConfigRule));
                filterOutPartsThatAreNotBuiltFromCAD(otherParts, buildRules, buildPartToEPMDocMap);
            }
            if (!projectParts.isEmpty())
            {
                // Use a unique configuration for each part
                it = projectParts.persistableIterator();
                while (it.hasNext())
                {
                    WTPart part = (WTPart) it.next();
                    // Use the configuration rule appropriate for this container
                    buildRules.setConfiguration(new Configuration(new ProjectConfigRule(part.getContainerReference())));
                    WTCollection coll = new WTArrayList();
                    coll.add(part);
                    filterOutPartsThatAreNotBuiltFromCAD(coll, buildRules, buildPartToEPMDocMap);
                }
            }
        }
        else
        {
            FilterConfigRule rule = getContainerBasedFilterConfigRule(containerRef);
            buildRules.setConfiguration(new Configuration(rule));
            filterOutPartsThatAreNotBuiltFromCAD(parts, buildRules, buildPartToEPMDocMap);
        }
        return buildPartToEPMDocMap;
    }

    /** Filter the parts using the passed in rule see filterOutPartsThatAreNotBuiltFromCAD(WTCollection, WTContainerRef) */
    private static void filterOutPartsThatAreNotBuiltFromCAD(WTCollection parts, BuildRules buildRules,
            WTKeyedMap buildPartToEPMDocMap) throws WTException
    {
        // Each row is [seed part, link, document]. The link column is not used.
        Iterator it2 = EPMNavigateHelper.navigate(parts, buildRules, new CollectItem[] {CollectItem.SEED, CollectItem.LINK,
                CollectItem.OTHERSIDE }).getRawResults().iterator();
        while (it2.hasNext())
        {
            Object[] objs = (Object[]) it2.next();
            WTPart part = (WTPart) objs[0];
            EPMDocument epmDoc = (EPMDocument) objs[2];
            addToPartDocMap(part, epmDoc, buildPartToEPMDocMap);
        }
    }

    /** Get the configuration rule for the passed in container */
    private static FilterConfigRule getContainerBasedFilterConfigRule(WTContainerRef containerRef)
    {
        FilterConfigRule rule;
        if (isProjectContainer(containerRef))
        {
            rule = new ProjectConfigRule(containerRef);
        }
        else
        {
            rule = pdmConfigRule;
        }
        return rule;
    }

    /** Check if the container is a project */
    private static boolean isProjectContainer(WTContainerRef containerRef)
    {
        // Any subclass of Project2 counts as a project. containerRef must not be null.
        return Project2.class.isAssignableFrom(containerRef.getReferencedClass());
    }

    /** Add the part and document to the part to Document Map if not added yet */
    private static void addToPartDocMap(WTPart part, EPMDocument epmDoc, WTKeyedMap buildPartToEPMDocMap)
            throws WTException
    {
        ObjectReference partKey = ObjectReference.newObjectReference(part);
        ObjectReference epmDocRef = ObjectReference.newObjectReference(epmDoc);
        // The first document found for a part is kept, and the same document found again is
        // ignored. A different document throws, ending the whole filter call with the map only
        // partly filled.
        if (buildPartToEPMDocMap.get(partKey) == null)
            buildPartToEPMDocMap.put(partKey, epmDocRef);
        else
            if (!((ObjectReference) buildPartToEPMDocMap.get(partKey)).equals(epmDocRef))
                throw new WTException("Part " + IdentityFactory.getDisplayIdentifier(part)
                        + " is associated to multiple Cad documents. This is not expected.");
    }
    

}
