/*
 * Exports and imports part usage links, each joining a using part (role A, usedBy) to a used part
 * master (role B, uses), on top of a generic link-object handler. Before export, prepareForExport
 * fetches the uses-occurrences of all the links in one call, registers them as embedded objects
 * and loads the shared occurrence attribute handler with link-to-occurrence and occurrence-to-data
 * maps. Before import, prepareForImport loads the same handler from links already in the database,
 * plus a map from the occurrence globalIds in the incoming XML to occurrence identifiers. Per
 * link, attributes are imported before the link is stored, and occurrences and local id after it
 * is stored, while ownership of the link ends is held.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.ixb.handlers.forattributes.ExpImpForExpressionAssignableAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForLogicComponentAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForPartUsesOccurenceAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTPartUsageLinkAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBOwnershipHelper;
import wt.log4j.LogR;
import wt.occurrence.OccurrenceHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

/**
 * Export/import handler for part usage links.
 *
 */
@ExportableType(
        handlerType = "Class",
        className = wt.part.WTPartUsageLink.class, generateCode = false,
        superClass = ExpImpForLinkObject.class, rootTag = "WTPartUsageLink")
public class ExpImpForWTPartUsageLink extends _ExpImpForWTPartUsageLink {
	protected final static Logger log = LogR.getLogger(ExpImpForWTPartUsageLink.class.getName());

	protected Class getLinkClass() {
		return WTPartUsageLink.class;
	}

	protected String getLinkRoleATag() {
		return "usedBy/ObjectReference";
	}

	protected String getLinkRoleBTag() {
		return "uses/ObjectReference";
	}

	/**
	 * Resolves the usedBy end from the element's usedBy/ObjectReference tag as a WTPartMaster; it
	 * differs from getRoleBObject only in the boolean passed to the helper.
	 */
	protected Persistable getRoleAObject(IxbElement linkElement, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(linkElement, importer, getLinkRoleATag(), false, WTPartMaster.class);
	}

	protected Persistable getRoleBObject(IxbElement linkElement, Importer importer) throws WTException {
		return IxbHndHelper.getEndOftheLink(linkElement, importer, getLinkRoleBTag(), true, WTPartMaster.class);
	}

	/**
	 * The batch variants pass false and a null class for both ends, unlike the single-element
	 * versions, and return a map from each element to its resolved end.
	 */
	protected java.util.Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> linkElements, Importer importer)
			throws WTException {
		return IxbHndHelper.getEndOftheLink(linkElements, importer, getLinkRoleATag(), false, null);
    }

	protected java.util.Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> linkElements, Importer importer)
            throws WTException {
		return IxbHndHelper.getEndOftheLink(linkElements, importer, getLinkRoleBTag(), false, null);
    }

	/**
	 * The link is stored as owned by the role A (usedBy) side.
	 */
	protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
		return LinkStoreOwnershipType.ROLE_A;

	}

	@Override
	public void prepareForImport(List<IxbElement> elements, Importer importer) throws WTException {
		log.debug("prepareForImport - Start (" + elements.size() + " links)");
		// The base preparation runs first; the occurrence setup then finds the elements' existing
		// links through the base class lookup.
		super.prepareForImport(elements, importer);
		initializeOccurrenceHandler(importer, elements);
		log.debug("prepareForImport - End (" + elements.size() + " links)");
	}

	@Override
	public void prepareForExport(WTCollection objects, Exporter exporter) throws WTException {
		super.prepareForExport(objects, exporter);
		WTKeyedMap occurrences = null;
		// Only part usage links get occurrence lookups; when there are none, an empty map is used,
		// so the service is not called and the handler still receives a map.
		WTCollection links = objects.subCollection(WTPartUsageLink.class);
		if (links != null && links.size() > 0) {
			occurrences = OccurrenceHelper.service.getUsesOccurrences(links);
		} else {
			occurrences = new WTKeyedHashMap();
		}
		// Occurrences are registered as embedded objects before the handler is loaded with the
		// same map, so both steps see the same link-to-occurrence data.
		registerOccurrences(exporter, links, occurrences);
		initializeOccurrenceHandler(exporter, occurrences);
	}

	protected void exportAttributes(Object object, IxbDocument xmlDoc, Exporter exporter) throws WTException {
		// The try-with-resources closes the profile point even when export throws.
		try (ProfilePoint p = ProfilePoint.profileAction("_ExpImpForWTPartUsageLink_exportAttributes")) {
			_exportAttributes(object, xmlDoc, exporter);
		}
	}

	private void _exportAttributes(Object object, IxbDocument xmlDoc, Exporter exporter) throws WTException {

		WTPartUsageLink link = (WTPartUsageLink) object;

		// Attributes are written in a fixed order: local id, ufid, end ufids, type, IBA values,
		// usage attributes, occurrences, logic component and expression assignment.
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, xmlDoc, exporter);

		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, link, xmlDoc, exporter);

		// The end ufids go under the same paths that getLinkRoleATag and getLinkRoleBTag name,
		// with "/ufid" appended, so the import side can resolve both ends from them.
		String usedByUFID = IxbHndHelper.getUfidString(link.getUsedBy(), exporter);
		String usesUFID = IxbHndHelper.getUfidString(link.getUses(), exporter);
		xmlDoc.addValue("usedBy/ObjectReference/ufid", usedByUFID);
		xmlDoc.addValue("uses/ObjectReference/ufid", usesUFID);

		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, xmlDoc, exporter);

		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, link, xmlDoc, exporter);

		IxbHndHelper.exportAttribute(ExpImpForWTPartUsageLinkAttr.class, link, xmlDoc, exporter);

		// export occ for the link
		IxbHndHelper.exportAttribute(ExpImpForPartUsesOccurenceAttr.class, link, xmlDoc, exporter);

		IxbHndHelper.exportAttribute(ExpImpForLogicComponentAttr.class, link, xmlDoc, exporter);

		IxbHndHelper.exportAttribute(ExpImpForExpressionAssignableAttr.class, link, xmlDoc, exporter);
	}

	public Object importObjectAttributes(Object object, IxbElement elem, Importer importer) throws WTException {
		try (ProfilePoint p = ProfilePoint.profileAction("_ExpImpForWTPartUsageLink_importObjectAttributes")) {
			return _importObjectAttributes(object, elem, importer);
		}
	}

	private Object _importObjectAttributes(Object object, IxbElement elem, Importer importer) throws WTException {

		// An ignored link returns null and gets no attribute import;
		// importObjectsAttributesAfterStore skips the same elements.
		if (isLinkIgnored(elem, importer)) {
			return null;
		}

		// The base class fills in common attributes first; each helper may return a different
		// object, so the result is passed along from one call to the next.
		Object returnValue = super.importObjectAttributes(object, elem, importer);

		returnValue = IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, returnValue, elem, importer);

		returnValue = IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, returnValue, elem, importer);

		returnValue = IxbHndHelper.importAttribute(ExpImpForWTPartUsageLinkAttr.class, returnValue, elem, importer);

		returnValue = IxbHndHelper.importAttribute(ExpImpForLogicComponentAttr.class, returnValue, elem, importer);

		returnValue = IxbHndHelper.importAttribute(ExpImpForExpressionAssignableAttr.class, returnValue, elem,
				importer);

		return returnValue;
	}

	@Override
	protected void logMissingEndpointsError(Persistable endOne, Persistable endTwo) throws WTException {
		// Reports user message "76" with no arguments; the endpoints passed in are not included.
		LogHelper.userError("76", new Object[0]);
	}

	protected Object createLinkObject(IxbElement elem, Importer importer, Persistable endOne, Persistable endTwo)
			throws WTException {
		try {
			// endOne must be a WTPart; endTwo is converted to its master. Any exception, including
			// a failed cast, is logged with both end identifiers and null is returned instead of
			// being thrown.
			WTPartUsageLink link = WTPartUsageLink.newWTPartUsageLink((WTPart) endOne,
					(WTPartMaster) IxbHndHelper.makeSureItIsMaster(endTwo));

			// The ufid is applied to the new link before it is stored; occurrences and local id
			// wait until after store.
			link = (WTPartUsageLink) IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, link, elem, importer);

			return link;
		} catch (Exception e) {
			String usedBy = endOne.getPersistInfo().getObjectIdentifier().toString();
			String uses = endTwo.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e, "ExpImpForWTPartUsageLink.newObject: could not create a WTPartUsageLink; usedBy=<"
					+ usedBy + ">, uses=<" + uses + ">");
		}
		return null;
	}

	@Override
	protected String getRootTag() {
		return "WTPartUsageLink";
	}

	public void checkConflicts(IxbElement element, Importer importer) throws WTException {
		super.checkConflicts(element, importer);

		// After the base checks, the stored match for this element is compared on IBA, type and
		// usage attributes only; occurrences, logic component and expression data are not
		// conflict-checked here.
		Object existingObject = _findAmongExistingObjects(element, importer);
		IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class, existingObject, element, importer);
		IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class, existingObject, element, importer);
		IxbHndHelper.checkConflictForAttribute(ExpImpForWTPartUsageLinkAttr.class, existingObject, element, importer);
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(
			List<IxbHndHelper.ElementObjectPair> links, Importer importer) throws WTException {
		// Collects the objects needing ownership for all non-ignored links; the hash set removes
		// duplicates, so an end shared by several links is taken once.
		WTSet set = new WTHashSet();
		// A null list counts as empty, so only the base call and the occurrence finalization run.
		int num = links == null ? 0 : links.size();
		for (int i = 0; i < num; i++) {
			IxbHndHelper.ElementObjectPair link = links.get(i);
			if (!isLinkIgnored(link.element, importer)) {
				set.addAll(getObjectsForOwnership((BinaryLink) link.object));

			}
		}
		WTValuedMap ownershipMap = null;
		try {
			// Ownership is taken only when something was collected; the finally block releases it
			// under the same condition.
			if (!set.isEmpty()) {
				ownershipMap = IXBOwnershipHelper.takeOwnership(set,
						importer.getContextData().isEstablishMissingRelationships());
			}

			// The base after-store step runs for every link before the occurrence handler
			// finalizes, so finalization sees all the links of this batch.
			List returnValue = super.importObjectsAttributesAfterStore(links, importer);
			ExpImpForPartUsesOccurenceAttr occurAttr = (ExpImpForPartUsesOccurenceAttr) importer.attributeExporterImporterManager
					.getAttributeExporterImporter(ExpImpForPartUsesOccurenceAttr.class);
			if (occurAttr != null) {
				occurAttr.finalizeImportObjects();
			}
			return returnValue;
		} catch (Exception exc) {
			LogHelper.devExc(exc, "Error occured in importObjectsAttributesAfterStore.");
			return null;
		} finally {
			if (!set.isEmpty()) {
				IXBOwnershipHelper.releaseOwnership(ownershipMap,
						importer.getContextData().isEstablishMissingRelationships());
			}
		}
	}

	public Object importObjectAttributesAfterStore(Object object, IxbElement elem, Importer importer)
			throws WTException {
		try (ProfilePoint p = ProfilePoint.profileAction("_ExpImpForWTPartUsageLink_importObjectAttributesAfterStore")) {
			return _importObjectAttributesAfterStore(object, elem, importer);
		}
	}

	private Object _importObjectAttributesAfterStore(Object object, IxbElement elem, Importer importer)
			throws WTException {
		Object returnValue = null;
		// Occurrences are imported on the stored link first, then the local id is applied to the
		// result of that call.
		returnValue = IxbHndHelper.importAttribute(ExpImpForPartUsesOccurenceAttr.class, object, elem, importer);
		returnValue = IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, returnValue, elem, importer);
		return returnValue;
	}

	@Override
	protected boolean isDanglingLinkAllowed(IxbElement elem, Importer importer) {
		// Links with a missing end are accepted for every element.
		return true;
	}

	@Override
	public boolean canLinkBeARoleObject() {
		return true;
	}

	private void registerOccurrences(Exporter exporter, WTCollection links, WTKeyedMap occrurrenceMap)
			throws WTException {
		// Keyed by the link's ObjectReference, each value a copy of its occurrences; links without
		// occurrences are left out, e.g. three links of which one has two occurrences yield one
		// entry holding two.
		WTKeyedMap embeddedMap = new WTKeyedHashMap();
		Iterator iter = links.persistableIterator();
		while (iter.hasNext()) {
			WTPartUsageLink link = (WTPartUsageLink) iter.next();
			ObjectReference linkRef = ObjectReference.newObjectReference(link);

			WTCollection occColl = null;
			if (occrurrenceMap != null) {
				occColl = (WTCollection) occrurrenceMap.get(link);
			}
			if (occColl != null && !occColl.isEmpty()) {
				embeddedMap.put(linkRef, new WTArrayList(occColl));
			}
		}

		IxbHndHelper.registerEmbeddedObjects(exporter, embeddedMap);
	}

	/**
	 * Export overload: the handler gets the link-to-occurrence map, then the occurrence-to-data
	 * map built from that same map.
	 */
	private void initializeOccurrenceHandler(Exporter exporter, WTKeyedMap occrurrenceMap) throws WTException {

		ExpImpForPartUsesOccurenceAttr occExpImp = (ExpImpForPartUsesOccurenceAttr) exporter.attributeExporterImporterManager
				.getAttributeExporterImporter(ExpImpForPartUsesOccurenceAttr.class);
		occExpImp.setLinkToOccurrenceMap(occrurrenceMap);

		populateOccurrencesAndData(occrurrenceMap, occExpImp);
	}

	/**
	 * get occurrence map & occurrence data handlers initialize handler and populate
	 * all the relavent occurrences and occurrence data for the link objects
	 *
	 * @param importer
	 * @param elements list of link elements
	 * @throws WTException
	 */
	private void initializeOccurrenceHandler(Importer importer, List<IxbElement> elements) throws WTException {
		// Import overload: occurrence and data maps come from stored links, then the globalId map
		// comes from the incoming elements.
		ExpImpForPartUsesOccurenceAttr occExpImp = (ExpImpForPartUsesOccurenceAttr) importer.attributeExporterImporterManager
				.getAttributeExporterImporter(ExpImpForPartUsesOccurenceAttr.class);

		populateOccurrencesAndData(importer, elements, occExpImp);
		populateOccGlobalIdToOccIdMap(importer, elements, occExpImp);
	}

	private void populateOccurrencesAndData(Importer importer, List<IxbElement> elements,
			ExpImpForPartUsesOccurenceAttr occExpImp) throws WTException {
		// Only elements that match a stored usage link contribute, since occurrences are looked up
		// through stored links.
		WTCollection existingLinks = findExistingLinkObjects(elements, importer);
		log.debug("Found " + existingLinks.size() + " existing links");
		WTKeyedMap occurrenceMap = null;
		if (existingLinks != null && existingLinks.size() > 0) {
			log.debug("Retrieving occurrences for " + existingLinks.size() + " existing links");
			occurrenceMap = OccurrenceHelper.service.getUsesOccurrences(existingLinks);
			log.debug("Retrieved occurrences for " + existingLinks.size() + " existing links");
		} else {
			occurrenceMap = new WTKeyedHashMap();
		}
		occExpImp.setLinkToOccurrenceMap(occurrenceMap);

		populateOccurrencesAndData(occurrenceMap, occExpImp);
	}

	private void populateOccurrencesAndData(WTKeyedMap occurrenceMap, ExpImpForPartUsesOccurenceAttr occExpImp)
			throws WTException {
		WTKeyedMap occDataMap = null;
		// Flattens all links' occurrences into one collection for a single bulk data query, e.g.
		// two links with 2 and 3 occurrences give one call for 5.
		Collection occurrenceCollections = occurrenceMap.values();
		if (!occurrenceCollections.isEmpty()) {
			WTCollection allOccurrenceCollection = new WTArrayList();
			for (Iterator i = occurrenceCollections.iterator(); i.hasNext();) {
				WTCollection occCollection = (WTCollection) i.next();
				allOccurrenceCollection.addAll(occCollection);
			}
			log.debug("Retrieving occurrenceDatas for " + allOccurrenceCollection.size() + " occurrences");
			occDataMap = OccurrenceHelper.service.getUsesOccurrenceData(allOccurrenceCollection);
			log.debug("Retrieved occurrenceDatas for " + allOccurrenceCollection.size() + " occurrences");
		} else {
			occDataMap = new WTKeyedHashMap();
		}
		occExpImp.setOccurrenceToOccurrenceDataMap(occDataMap);
	}

	private void populateOccGlobalIdToOccIdMap(Importer importer, List<IxbElement> elements,
			ExpImpForPartUsesOccurenceAttr occExpImp) throws WTException {

		// Add all the globalIds for the occurrences under all the link elements to
		// a Set
		Set globalIdSet = new HashSet();
		for (IxbElement linkEle : elements) {
			// Reads each link's "occurence" children; blank or missing occGlobalId values are
			// skipped, and the set removes repeated ids across links.
			Enumeration occEnum = linkEle.getElements("occurence");
			if (occEnum != null) {
				while (occEnum.hasMoreElements()) {
					IxbElement occEle = (IxbElement) occEnum.nextElement();
					String globalId = occEle.getValue("occGlobalId");
					if (globalId != null && globalId.trim().length() > 0) {
						globalIdSet.add(globalId);
					}
				}
			}
		}

		// look up occurrence identifiers for the globalIds in the Set
		log.debug("Retrieving globalIdstoOccIds for " + globalIdSet.size() + " occurrence globalIds");
		// The lookup runs even when the set is empty; its result is handed to the handler as is.
		Map globalIdsToOccIds = OccurrenceHelper.service.lookupMatchingUsesOccurrenceIdentifiers(globalIdSet);
		log.debug("Retrieved globalIdstoOccIds for " + globalIdSet.size() + " occurrence globalIds");

		// Set the globalIdsToOccIds Map on AttributeExportImport handler instance
		occExpImp.setOccGlobalIdToOccIdMap(globalIdsToOccIds);
	}

	private WTCollection findExistingLinkObjects(List<IxbElement> elements, Importer importer) throws WTException {
		// Keeps only non-null matches that are part usage links and drops the element pairing, so
		// the result holds links only.
		List objectPairs = findAmongExistingObjectsInternal(elements, importer);
		WTCollection existingLinks = new WTArrayList();
		for (IxbHndHelper.ElementObjectPair classObject : (List<IxbHndHelper.ElementObjectPair>) objectPairs) {
			if (classObject.object != null && WTPartUsageLink.class.isAssignableFrom(classObject.object.getClass())) {
				existingLinks.add(classObject.object);
			}
		}
		return existingLinks;
	}
}
