/*
 * Exports and imports SupersedeGroup objects through the IXB framework, carrying each group's
 * supersede links as UFID triples inside the group's XML element. On export, prepareForExport
 * fills two instance caches, group to links and object to UFID, which exportAttributes then reads,
 * so prepareForExport must run on the same handler instance before groups are exported. On import
 * a new empty group is created and given its UFID and IBA attributes, and only after the group is
 * stored are its links rebuilt. That rebuild resolves each UFID to a local object, deletes the
 * group's existing links and stores new ones; if any link's roles cannot be resolved, the group's
 * links are left untouched.
 */
package wt.supersede.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeHelper;
import wt.supersede.SupersedeLink;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * Support for IXB <i>Export Import API</i> data components of class <code>wt.supersede.SupersedeGroup</code>.
 * @also wt.supersede.SupersedeGroup
 * @also wt.ixb.publicforhandlers.ClassExporterImporterTemplate
 */
@ExportableType(handlerType = "Class", className = SupersedeGroup.class,
                generateCode = false, superClass = ClassExporterImporterTemplate.class,
                rootTag = "SupersedeGroup")
public class ExpImpForSupersedeGroup extends _ExpImpForSupersedeGroup
{
    private static final Logger log = LogR.getLogger(ExpImpForSupersedeGroup.class.getName());
    
    /**
     * Maps exported objects to UFID strings: groups whose federatable info is null, plus every
     * supersede link and both role objects of each link; replaced at the start of each export
     * preparation, then extended.
     */
    protected WTKeyedHashMap ufidFromObjectCache = new WTKeyedHashMap();
    /**
     * Maps each exported group to the WTSet of its supersede links as returned by
     * findSupersedeLinks; it stays the initial empty map when no groups are exported.
     */
    WTKeyedMap supersedeGroupToLinksMapCache = new WTKeyedHashMap();
    
    /**
     * Gets an XML tag for the root element of the class in an XML Document.
     * @return <p>The root tag.</p>
     */
    @Override
    protected String getRootTag() {
        return "SupersedeGroup";
    }
    
    /**
     * Gets an import priority of the class encoded by this export import handler.
     * @return <p>Priority assigned to current export import handler.</p>
     */
    @Override
    public int getImportPriority() throws WTException
    {
        return 80;
    }
    
    @Override
    public void prepareForExport(WTCollection persistables, Exporter exporter) throws WTException
    {
        super.prepareForExport(persistables, exporter);
        // setGroupAndLinkUfidCacheForExport assigns a new UFID map, so it must run before
        // getSupersedeLinksForExportAndPopulateUfidCache, which adds to it; reversed, the link and
        // role UFIDs would be discarded.
        WTCollection supersededSet = persistables.subCollection(SupersedeGroup.class);
    /*--- Cache Ufids for groups being exported ---*/
    
        setGroupAndLinkUfidCacheForExport(supersededSet);
    /*--- Get all the supersede links and populate cache ---*/
    
        getSupersedeLinksForExportAndPopulateUfidCache(supersededSet);
        // Filters the same collection to SupersedeGroup again so each group's links are registered
        // as objects embedded in that group.
        registerSupersedeLinks(exporter, persistables.subCollection(SupersedeGroup.class));
    }
    
    /**
     * Queries findSupersedeLinks a second time instead of reading supersedeGroupToLinksMapCache,
     * and copies each group's WTSet into a WTArrayList, the value form passed to
     * registerEmbeddedObjects here, keyed by the same group.
     */
    private void registerSupersedeLinks(Exporter exporter, WTCollection persistables) throws WTException
    {
        WTKeyedMap links = SupersedeHelper.service.findSupersedeLinks(persistables);
        WTKeyedMap copy = new WTKeyedHashMap();
        Iterator iter = links.entrySet().iterator();
        while (iter.hasNext())
        {
            java.util.Map.Entry el = (java.util.Map.Entry) iter.next();
            WTArrayList inner = new WTArrayList();
            inner.addAll((WTSet) el.getValue());
            copy.put(el.getKey(), inner);
        }
        IxbHndHelper.registerEmbeddedObjects(exporter, copy);
    }
    
    /**
     * Writes local id, UFID and IBA attributes, then one supersedeLinkInfo child per link under
     * supersedeLinks; e.g. a group with two links gets two supersedeLinkInfo elements holding six
     * UFID values.
     */
    @Override
    protected void exportAttributes(Object persistable, IxbDocument element, Exporter exporter) throws WTException
    {
        log.debug("Begin exportAttributes.");
        SupersedeGroup group = (SupersedeGroup) persistable;
    /*--- Class attributes ---*/
    
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, group, element, exporter);
        IxbHndHelper.exportAttribute(wt.ixb.handlers.forattributes.ExpImpForUfidAttr.class, group, element, exporter);
        IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, group, element, exporter);
        // Reads the link set cached by prepareForExport; any object absent from
        // ufidFromObjectCache makes its get call return null.
        Iterator supersedeLinks = ((WTSet) supersedeGroupToLinksMapCache.get(group)).persistableIterator();
        IxbElement supersedeLinksElem = element.addElement("supersedeLinks");
        while (supersedeLinks.hasNext())
        {
            SupersedeLink link = (SupersedeLink) supersedeLinks.next();
            String slUfid = (String) ufidFromObjectCache.get(link);
            // Role A is written as superseded and role B as superseding, the same meaning
            // addLinksToSupersedeGroup gives them when reading back.
            String releaseUfid = (String) ufidFromObjectCache.get(link.getRoleAObject());
            String nextReleaseUfid = (String) ufidFromObjectCache.get(link.getRoleBObject());
            IxbElement supersedeLinkInfo = supersedeLinksElem.addElement("supersedeLinkInfo");
            supersedeLinkInfo.addValue("supersedeLinkUfid", slUfid);
            supersedeLinkInfo.addValue("supersededUfid", releaseUfid);
            supersedeLinkInfo.addValue("supersedingUfid", nextReleaseUfid);
        }
        log.debug("End exportAttributes.");
    }
    
    @Override
    public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException
    {
        // After the parent's attribute import, UFID is applied before IBAs.
        super.importObjectsAttributes(elementObjectPairs, importer);
    /*--- UFID attribute ---*/
    
        IxbHndHelper.importAttributeBatch(wt.ixb.handlers.forattributes.ExpImpForUfidAttr.class, elementObjectPairs, importer);
    /*--- IBAs ---*/
    
        IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, elementObjectPairs, importer);
        return elementObjectPairs;
    }
    
    @Override
    protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer) throws WTException
    {
        return super.findAmongExistingObjectsInternal(elements, importer);
    }
    
    @Override
    public List<ElementObjectPair> updateObjectsAttributes(List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException
    {
        // Update reapplies only IBAs, not the UFID; each Persistable is then marked verified, and
        // a veto from that setter is rethrown wrapped in WTException.
        IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, elementObjectPairs, importer);
        for (ElementObjectPair elmObj : elementObjectPairs) {
			if (elmObj.object != null &&  elmObj.object instanceof Persistable) {
		        try
		        {
		          ((Persistable) elmObj.object).getPersistInfo().setVerified(true);
		        }
		        catch (WTPropertyVetoException e)
		        {
		          throw new WTException(e);
		        }
			}

		}
        return elementObjectPairs;
    }
    
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException
    {
        // The group starts with no attributes; they come from importObjectsAttributes, and its
        // links only after it is stored.
        return new SupersedeGroup();
    }
    
    /**
     * Collects only groups whose federatable info is null and fetches their UFIDs; the result
     * replaces ufidFromObjectCache entirely.
     */
    private void setGroupAndLinkUfidCacheForExport(WTCollection groups) throws WTException
    {
        WTSet nullGroups = new WTHashSet();
        Iterator iter = groups.persistableIterator();
        while (iter.hasNext())
        {
            SupersedeGroup group = (SupersedeGroup) iter.next();
            if (group.getFederatableInfo() == null) nullGroups.add(group);
        }
        ufidFromObjectCache = IxbHndHelper.getUfidsOfObjectsMap(nullGroups);
    }
    
    /**
     * Links need stored groups, so they are rebuilt here rather than in importObjectsAttributes;
     * pairs are handled in order, and the profiling activity is closed in finally even when a
     * group fails.
     */
    @Override
    public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> elementObjectPairs, Importer importer) throws WTException
    {
        ProfilePoint profActivity = null;
        try
        {
            profActivity = ProfilePoint.profileActivity("ProfActivity_ExpImpForSupersedeGroup_importObjectsAttributesAfterStore");
            for (ElementObjectPair elmObj: elementObjectPairs)
            {
                SupersedeGroup group = (SupersedeGroup) elmObj.object;
                addLinksToSupersedeGroup(group, (IxbElement) elmObj.element, importer);
            }
            return elementObjectPairs;
        }
        finally
        {
            if (profActivity != null)
            {
                profActivity.close();
            }
        }
    }
    
    private void addLinksToSupersedeGroup(SupersedeGroup group, IxbElement element, Importer importer) throws WTException
    {
        // One batch lookup covers every UFID named in the element, so most roles resolve without a
        // per-link query.
        HashMap ufidCache = createUfidToFederatableCache(element);
        WTCollection supersededObjects = new WTHashSet();
        WTCollection supersedingObjects = new WTHashSet();
        Enumeration linksEnum = element.getElements("supersedeLinks/supersedeLinkInfo");
        boolean rolesFound = true;
        while (linksEnum.hasMoreElements())
        {
            IxbElement link = (IxbElement) linksEnum.nextElement();
            String nextReleaseUfid = link.getValue("supersedingUfid");
            String releaseReferenceUfid = link.getValue("supersededReferenceUfid");
            String releaseUfid = link.getValue("supersededUfid");
            Persistable supersededRef = null;
            // A supersededReferenceUfid, when present, wins over supersededUfid; exportAttributes
            // writes only the latter. Either is resolved from the batch cache first, then through
            // the importer's old-to-new id mapping.
            if (releaseReferenceUfid != null) supersededRef = resolveLocalObjectByUfid(releaseReferenceUfid, ufidCache, importer);
            else if (releaseUfid != null) supersededRef = resolveLocalObjectByUfid(releaseUfid, ufidCache, importer);
            Mastered supersedingFederatable = (Mastered) ufidCache.get(nextReleaseUfid);
            // Same two-step lookup for the superseding role, with the result cast to Mastered.
            if (supersedingFederatable == null) supersedingFederatable = (Mastered) IxbHndHelper.getNewObjectByOldObjectId(nextReleaseUfid, importer);
            // An unresolved link clears rolesFound, but the loop goes on, so every link is still
            // checked and logged.
            if (supersededRef == null || supersedingFederatable == null)
            {
                log.debug("One of the roles wasn't resolved to a local object.\n\tsupersededRefFederatable - " + supersededRef + "\n\t" + "supersedingFederatable - " + supersedingFederatable);
                log.debug("Returning without creating a SupersedeGroup");
                rolesFound = false;
            }
            else
            {
                // Sets collapse duplicates, e.g. three links sharing one superseding object leave
                // one entry in supersedingObjects.
                supersededObjects.add(supersededRef);
                supersedingObjects.add(supersedingFederatable);
            }
        }
        WTSet groupSet = new WTHashSet();
        groupSet.add(group);
    /*--- Existing supersede links of the group are replaced ---*/
    
        if (rolesFound)
        {
            // With rolesFound false nothing is deleted or created; an element with no
            // supersedeLinkInfo keeps rolesFound true, so existing links are still deleted and the
            // create call gets two empty sets.
            WTSet existingLinks = (WTSet) SupersedeHelper.service.findSupersedeLinks(groupSet).get(group);
            if (existingLinks != null && !existingLinks.isEmpty())
            {
              // The DISABLE_SUPERSEDELINK_DELETE_LISTENER entry sits in the current transaction
              // map only around this delete; its value is a plain placeholder object.
              SupersedeHelper.getCurrentTransactionMap().put(SupersedeHelper.DISABLE_SUPERSEDELINK_DELETE_LISTENER, new Object());
              PersistenceHelper.manager.delete(existingLinks);
              SupersedeHelper.getCurrentTransactionMap().remove(SupersedeHelper.DISABLE_SUPERSEDELINK_DELETE_LISTENER);
            }
            // The service builds the new links from the group and both role sets, and they are
            // stored together in one call.
            WTSet supersedeLinks = SupersedeHelper.service.createSupersedeLinksForGroup(group, supersededObjects, supersedingObjects);
            PersistenceHelper.manager.store(supersedeLinks);
        }
    }
    
    private HashMap<String, Federatable> createUfidToFederatableCache(IxbElement element) throws WTException
    {
        HashMap<String, Federatable> ufidCache;
        // Gathers distinct non-null superseded, superseding and superseded-reference UFIDs across
        // all link infos; e.g. two links sharing a superseding UFID give three entries, not four.
        Enumeration linksEnum = element.getElements("supersedeLinks/supersedeLinkInfo");
        Collection<String> ufidList = new ArrayList<String>();
        while (linksEnum.hasMoreElements())
        {
            IxbElement link = (IxbElement) linksEnum.nextElement();
            String releaseUfid = link.getValue("supersededUfid");
            String nextReleaseUfid = link.getValue("supersedingUfid");
            String releaseReferenceUfid = link.getValue("supersededReferenceUfid");
            if (releaseUfid != null && !ufidList.contains(releaseUfid)) ufidList.add(releaseUfid);
            if (nextReleaseUfid != null && !ufidList.contains(nextReleaseUfid)) ufidList.add(nextReleaseUfid);
            if (releaseReferenceUfid != null && !ufidList.contains(releaseReferenceUfid)) ufidList.add(releaseReferenceUfid);
        }
        // Access enforcement is switched off so the lookup runs without access checks; the prior
        // setting returned here is restored in finally even if the lookup throws.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            ufidCache = IxbHndCommonHelper.getObjectsOfUfids(ufidList);
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
        return ufidCache;
    }
    
    private void getSupersedeLinksForExportAndPopulateUfidCache(WTCollection groups) throws WTException
    {
        // With an empty collection neither cache gains any entry.
        if (groups.size() > 0)
        {
            supersedeGroupToLinksMapCache = SupersedeHelper.service.findSupersedeLinks(groups);
            WTSet supersedeLinks = new WTHashSet();
            // Walks group keys as references and gathers every link with both its role objects
            // into one set, so an object shared by several links is looked up once.
            Iterator linksIter = supersedeGroupToLinksMapCache.wtKeySet().referenceIterator();
            while (linksIter.hasNext())
            {
                Iterator iter = ((WTSet) supersedeGroupToLinksMapCache.get(linksIter.next())).persistableIterator();
                while (iter.hasNext())
                {
                    SupersedeLink link = (SupersedeLink) iter.next();
                    supersedeLinks.add(link);
                    supersedeLinks.add(link.getRoleAObject());
                    supersedeLinks.add(link.getRoleBObject());
                }
            }
            WTKeyedHashMap cachedUfids = IxbHndHelper.getUfidsOfObjectsMap(supersedeLinks);
            // putAll adds to the group UFIDs cached earlier instead of replacing them.
            ufidFromObjectCache.putAll(cachedUfids);
        }
    }
    
    /**
     * Returns the object from the batch cache, else the object the importer created for that old
     * id, else null.
     */
    private Persistable resolveLocalObjectByUfid(String ufid, HashMap<String, Federatable> ufidCache, Importer importer) throws WTException
    {
        Persistable persistableObj = ((Persistable) ufidCache.get(ufid));
        if (persistableObj == null)
        {
            persistableObj = IxbHndHelper.getNewObjectByOldObjectId(ufid, importer);
        }
        return persistableObj;
    }
}
