/*
 * Exports and imports EPMMemberLink objects, the links from a using EPMDocument (usedBy) to a used
 * EPMDocumentMaster (uses). On export the link's two ends are written as ufid and container path,
 * its simple fields as values, and its complex parts through separate attribute handlers. On
 * import, the attribute and store overrides first ask isLinkIgnored, then branch on
 * PLMHelper.isPLMImport. The PLM branch reuses cached links and saves through
 * DesignAssemblyHelper. The regular branch sets every field from the element itself. Links the PLM
 * branch cannot build are collected in a shared skipped-links cache keyed by the roleA document,
 * and finalizeImport reports them as user log messages.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.WTContained;
import wt.ixb.epm.handlers.DebugHelper;
import wt.ixb.epm.handlers.DesignAssemblyHelper;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.PLMHelper;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMCADReferenceControlAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMDependencyLinkAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMIDGroupAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMIDSpaceRecordAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMParameterDataAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMStructureAnnotationAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMTransformAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMUsesOccurrenceAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBOwnershipHelper;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * The rootTag given here has to match the value getRootTag returns, since both name the same XML
 * element.
 */
@ExportableType(handlerType="Class",
		    className=EPMMemberLink.class,
		    generateCode=false,
		    superClass=ExpImpForLinkObject.class, rootTag="EPMMemberLink")

public class ExpImpForEPMMemberLink extends _ExpImpForEPMMemberLink {

	/**
	 * Shared by every instance; the debug and trace output below is written only when those levels
	 * are enabled.
	 */
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMMemberLink.class);

	@Override
	protected String getRootTag() { 
		return "EPMMemberLink";
	}

	@Override
	protected void exportAttributes(Object obj, IxbElement element, Exporter exporter) throws WTException {
		EPMMemberLink link = (EPMMemberLink)obj;
		printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(link)	);

		// Local id and ufid go out first, so that this link's own identity comes before any of its
		// attribute values.
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, link, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, link, element, exporter);
		
		EPMDocument usedBy = link.getUsedBy();
		String usedByUfid = IxbHndHelper.getUfidString(usedBy, exporter);
		String usedByContainerName =  IxbHndHelper.getPathOfContainer(usedBy.getContainerReference());
		
		
		// The uses end is read both as Federatable, to get its ufid, and as WTContained, to get
		// its container path.
		Federatable uses = (Federatable)link.getUses();
		String usesUfid = IxbHndHelper.getUfidString(uses, exporter);
		String usesContainerName =  IxbHndHelper.getPathOfContainer(((WTContained)uses).getContainerReference());

		// These paths are the role tags from getLinkRoleATag and getLinkRoleBTag plus "/ufid", so
		// on import the ends are resolved from the same places they were written to.
		element.addValue("usedBy/ObjectReference/ufid", usedByUfid);
		IxbHndHelper.exportContainerPathAttribute(exporter, element,
			"usedBy/ObjectReference/objectContainerPath", usedByContainerName);

		element.addValue("uses/ObjectReference/ufid", usesUfid);
		IxbHndHelper.exportContainerPathAttribute(exporter, element,
			"uses/ObjectReference/objectContainerPath", usesContainerName);

		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, link, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForEPMDependencyLinkAttr.class, link, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForEPMParameterDataAttr.class, link, element, exporter);

		element.addValue("isSuppressed", link.isSuppressed());
		element.addValue("isFixed", link.isFixed());
		element.addValue("isAnnotated", link.isAnnotated());
		element.addValue("name", link.getName());
		// A null identifier is left out entirely; on import its absence makes
		// importObjectAttributes leave the identifier unset.
		Integer identi = link.getIdentifier();
		if (identi != null)
                element.addValue("identifier", identi.intValue());
        
		// The amount becomes its String.valueOf text (an amount of 2.0 becomes "2.0") and the unit
		// its toString text; import rebuilds both with Double.valueOf and
		// QuantityUnit.toQuantityUnit.
		String amountStr = String.valueOf(link.getQuantity().getAmount());
		String unitStr = link.getQuantity().getUnit().toString();
		element.addValue("quantityAmount", amountStr);
		element.addValue("quantityUnit", unitStr);
		element.addValue("isPlaced", link.isPlaced());

		IxbHndHelper.exportAttribute(ExpImpForEPMTransformAttr.class, link, element, exporter);

		element.addValue("compNumber", link.getCompNumber());
		element.addValue("compRevNumber", link.getCompRevNumber());
		element.addValue("compLayerIdx", link.getCompLayerIdx());
		
		IxbHndHelper.exportAttribute(ExpImpForEPMCADReferenceControlAttr.class, link, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForEPMUsesOccurrenceAttr.class, link, element, exporter);

		element.addValue("isSubstitute", link.isSubstitute());

		String indifierSpace = link.getIdentifierSpaceName();		
		element.addValue("identifierSpaceName", indifierSpace);
		// Written next to the link's own identifier space name, it records the space name of the
		// server doing the export.
		element.addValue("WindchillServerSpaceName", EPMIDSpaceHelper.manager.getLocalServerSpaceName());

		// These two handlers are given the link's ID group, not the link itself.
		IxbHndHelper.exportAttribute(ExpImpForEPMIDGroupAttr.class, link.getIDGroup(), element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForEPMIDSpaceRecordAttr.class, link.getIDGroup(), element, exporter);
		
		/* Structure Annotation */
		IxbHndHelper.exportAttribute(ExpImpForEPMStructureAnnotationAttr.class, link, element, exporter);
	}
	
	@Override
	public void checkConflicts(IxbElement element, Importer importer)throws WTException {
		// Looks up the link this element would match among existing objects and passes it,
		// possibly null, to the shared link conflict check.
		BinaryLink existingLink = (BinaryLink) _findAmongExistingObjects(element, importer);
		EPMHndHelper.checkConflictsForLink(element, importer, existingLink);
	}

	@Override
	protected boolean isLinkIgnored(IxbElement element, Importer importer) throws WTException {
		// The return value of the action check is not used; the ignore decision comes from the
		// base class alone.
		EPMHndHelper.isActionSupported(element);
		return super.isLinkIgnored(element, importer);
	}

	@Override
	protected boolean validateEndpoints(IxbElement element, Importer importer,
			Persistable roleAObj, Persistable roleBObj) throws WTException {

		// With both ends resolved, the link is always accepted.
		if (roleAObj != null && roleBObj != null) {
			return true;
		}

		printout("roleAObj : " + roleAObj + "\n" + "roleBObj : " + roleBObj);
		// A PLM import accepts a link whose usedBy end resolved even when the uses master did not;
		// createLinkObject then records it as skipped.
		if (roleAObj != null && PLMHelper.isPLMImport(importer)){
			return true;
		}
		// Only one end found, and the importer set to ignore missing-role failures: only a warning
		// is logged and the link is rejected. For example, roleA null and roleB found in a non-PLM
		// import gives a warning if that flag is set and an error otherwise. Both ends null always
		// gives the error.
		if (isDanglingLinkAllowed(element, importer) &&
			importer.isIgnoreMissingRoleFailure() && (roleAObj != null || roleBObj != null)) { 
			logWarningMessageForDanglingLinks(roleAObj, roleBObj);
			return false;
		}
		logMissingEndpointsError(roleAObj, roleBObj);
		return false;
	}

	@Override
	protected void logMissingEndpointsError(Persistable roleAObj,
			Persistable roleBObj) throws WTException {
		// The same user error "90", with no arguments, is raised whichever end is missing.
		LogHelper.userError("90", new Object[0]);
	}

	/**
	 * Takes the link from the member link cache if it is there, otherwise creates a new one.
	 * When no link can be created, the link is recorded as skipped.
	 */
	private EPMMemberLink PLMCreateEPMMemberLink(IxbElement element,
			Importer importer, EPMDocument roleAObj, EPMDocumentMaster roleBObj)
			throws WTException {
		
		// Together with the roleA document, the link name is the key for the member link cache.
		String linkNameInIXB = element.getValue("name");

		// Removing the entry, instead of only reading it, hands a cached link out at most once.
		EPMMemberLink link = ExpImpCacheHelper.removeMemberLinkFromCache(roleAObj, linkNameInIXB);
		if (link == null) { // link is not in cache

			// create the link
			link = DesignAssemblyHelper.newEPMMemberLink(roleAObj, roleBObj, element, importer);
			if (link != null) { 
				printout("PLMCreateEPMMemberLink: PLMImport " +
							"name=" + linkNameInIXB +
							", link(new)=" + EPMLogHelper.toString(link));
			}
			else { 
				// no link could be created, so record it as skipped
				addSkippedLinkInfoToCache(roleAObj, roleBObj, null, linkNameInIXB);
			}

		} else {			
			/* link was taken from the cache */
			printout("PLMCreateEPMMemberLink: PLMImport " + 
						"name=" + linkNameInIXB + 
						", link(cache)=" + EPMLogHelper.toString(link));			
		}
		// Null when no link could be created, after the skip has been recorded.
		return link;
	}

	
	@Override
	protected Object createLinkObject(IxbElement element, Importer importer,
			Persistable roleAObj, Persistable roleBObj) throws WTException {

		try {
			printout("createEPMMemberLinkObject:");
			
			EPMDocument roleA = (EPMDocument) roleAObj;
			// The uses end is converted to its master first; the result may be null, which the PLM
			// branch handles separately.
			EPMDocumentMaster roleB = (EPMDocumentMaster)IxbHndHelper.makeSureItIsMaster(roleBObj);
		    EPMMemberLink link = null;

			if (PLMHelper.isPLMImport(importer)) { /*PLM Connector*/
				// With no master, no link is built and null is returned. The skip is keyed by the
				// uses ufid, or by the localId when there is none.
				if (roleB == null) {
					/* no master: record the skipped link under the roleA EPMDocument */
					String nameInIxb = element.getValue("name");
					String masterUfid = getUsesObjID(element, importer);
					addSkippedLinkInfoToCache(roleA, roleB,	masterUfid,	nameInIxb);
				}
				else {
					link = PLMCreateEPMMemberLink(element, importer, roleA, roleB);
				}
			}
			else { /*import*/
				// Regular import builds a fresh link. Importing the ufid attribute can return a
				// different object, and that object is the one used from here on.
				EPMMemberLink EPMMemberLinkLink = EPMMemberLink.newEPMMemberLink(roleA, roleB);
				link = (EPMMemberLink)IxbHndHelper.importAttribute(
						ExpImpForUfidAttr.class, EPMMemberLinkLink, element, importer);
			}
			
			return link;
		} catch (Exception exc) {
			LogHelper.devExc(exc, "ExpImpForEPMMemberLink.createObject: could not create a EPMMemberLink");
			return null;
		}
	}

	private void addSkippedLinkInfoToCache(EPMDocument roleAObj,
			EPMDocumentMaster roleBObj,	String roleBObjId, String nameInIxb)
			throws WTException {
		printout("addSkippedLinkInfoToCache: PLMImport " +
				"name=" + nameInIxb +
				", link(skipped)");

		// Maps each roleA document to a set of strings that identify its skipped uses ends; the
		// set is created the first time that document has a skip.
		Map cache = ExpImpCacheHelper.getSkippedLinksCache();
		Set skippedLinksInfoMap = (Set) cache.get(roleAObj);
		if (skippedLinksInfoMap == null) {
			skippedLinksInfoMap = Collections.synchronizedSet(new HashSet());
			cache.put(roleAObj, skippedLinksInfoMap);
		}
		// The key is the master's display identity when a master exists, or else the raw uses id.
		// Because it goes into a set, the same master skipped twice for one document is listed
		// once.
		StringBuffer linkInfoKey =  new StringBuffer();
		if (roleBObj != null) {
			String docInit = IxbHndHelper.getDisplayIdentityForIxb(roleBObj);
			linkInfoKey.append(docInit);
		}
		else {
			linkInfoKey.append(roleBObjId);
		}
		skippedLinksInfoMap.add(linkInfoKey.toString());
    }

	private String getUsesObjID(IxbElement element, Importer importer) throws WTException {
		// Requires a uses/ObjectReference child. The result is null when it has neither a ufid nor
		// a localId.
		IxbElement usesElm = element.getElement("uses/ObjectReference");
		String masterUfid = usesElm.getValue("ufid");
		if (masterUfid == null) { 
			// fall back to the local id
			masterUfid = usesElm.getValue("localId");
		}
		return masterUfid; 
	}

	private EPMMemberLink PLMImportObjectAttributes(EPMMemberLink obj,
			IxbElement element, Importer importer) throws WTException 
	{
		// Only a link that is not yet persistent gets its type definition from the element; a
		// persistent link keeps its current type.
		if (!PersistenceHelper.isPersistent(obj)) {
			obj = (EPMMemberLink) IxbHndHelper.importAttribute(
					ExpImpForTypeDefinitionAttr.class, obj, element, importer);
		}
		return obj;
	}
	
	private EPMMemberLink PLMImportObjectAttributesAfterStore(EPMMemberLink obj,
			IxbElement element, Importer importer) throws WTException 
	{
		printout("importObjectAttributesAfterStore()");
		
		// When trace is enabled, the element, the link and its IBAs are dumped for debugging.
		if (logger.isTraceEnabled()){
			String name = element.getValue("name");
			DebugHelper.save(logger, element, "EPMMemberLink-"+name);
			logger.debug(EPMLogHelper.toString(obj));
			DebugHelper.printIBAs(logger, element, importer);
		}
		
		// IBAs are applied to the stored link and then saved again, because they come after the
		// first save.
		obj = (EPMMemberLink) IxbHndHelper.importAttribute(
				ExpImpForIBAAttr.class, obj, element, importer);
		
		obj = (EPMMemberLink) PersistenceHelper.manager.save(obj);

		return obj;
	}
	
	@Override
	public Object importObjectAttributes(Object obj, IxbElement element, Importer importer)	throws WTException 
	{
		// An ignored link gets no attributes, and null is returned.
		if (isLinkIgnored(element, importer)) {
			return null;
		}
		EPMMemberLink EPMMemberLinkLink = (EPMMemberLink)obj;

		// PLM imports apply only the type definition here; none of the fields below are read from
		// the element.
		if (PLMHelper.isPLMImport(importer)) {
			return PLMImportObjectAttributes(EPMMemberLinkLink, element, importer);
		}

		// The result of the dependency link import is not used, while the type definition result
		// replaces the link.
		IxbHndHelper.importAttribute(
				ExpImpForEPMDependencyLinkAttr.class, EPMMemberLinkLink, element, importer);
		
		EPMMemberLinkLink = (EPMMemberLink)IxbHndHelper.importAttribute(
				ExpImpForTypeDefinitionAttr.class, EPMMemberLinkLink, element, importer);

		String name = element.getValue("name");

        // Each value is applied only when its tag is present, so missing tags leave the new link's
        // defaults in place. Any parse or set failure drops the whole link by returning null.
        try {
			Boolean isPlaced = element.getBooleanValue("isPlaced");
			String quantityAmount = element.getValue("quantityAmount");
			String quantityUnit = element.getValue("quantityUnit");
			Boolean isSuppressed = element.getBooleanValue("isSuppressed");
			Boolean isFixed = element.getBooleanValue("isFixed");
			Boolean isAnnotated = element.getBooleanValue("isAnnotated");
			Boolean isSubstitute = element.getBooleanValue("isSubstitute");
			Integer identifier = element.getIntValue("identifier");
			Integer compNumber = element.getIntValue("compNumber");
			Integer compRevNumber = element.getIntValue("compRevNumber");
			Integer compLayerIdx = element.getIntValue("compLayerIdx");
			String identifierSpaceName = element.getValue("identifierSpaceName");
			
			if (name != null) 
				EPMMemberLinkLink.setName(name);
			
			if (isPlaced != null) 
				EPMMemberLinkLink.setPlaced(isPlaced.booleanValue());
			
			// Quantity is set only when both amount and unit are present; "2.0" with a unit string
			// gives a quantity of 2.0 in that unit.
			if (quantityAmount != null && quantityUnit != null) 
				EPMMemberLinkLink.setQuantity(Quantity.newQuantity(Double.valueOf(quantityAmount).doubleValue(),
											QuantityUnit.toQuantityUnit(quantityUnit)));
			if (isSuppressed != null) 
				EPMMemberLinkLink.setSuppressed(isSuppressed.booleanValue());
			if (isFixed != null) 
				EPMMemberLinkLink.setFixed(isFixed.booleanValue());
			if (isAnnotated != null) 
				EPMMemberLinkLink.setAnnotated(isAnnotated.booleanValue());
			if (isSubstitute != null) 
				EPMMemberLinkLink.setSubstitute(isSubstitute.booleanValue());
			
			if (identifier != null)
				EPMMemberLinkLink.setIdentifier(identifier.intValue());

			if (compNumber != null)
				EPMMemberLinkLink.setCompNumber(compNumber);
			if (compRevNumber != null)
				EPMMemberLinkLink.setCompRevNumber(compRevNumber);
			if (compLayerIdx != null)
				EPMMemberLinkLink.setCompLayerIdx(compLayerIdx);

			IxbHndHelper.importAttribute(
					ExpImpForEPMCADReferenceControlAttr.class, EPMMemberLinkLink, element, importer);
			IxbHndHelper.importAttribute(
					ExpImpForEPMTransformAttr.class, EPMMemberLinkLink, element, importer);			
			
			if (identifierSpaceName != null)
				EPMMemberLinkLink.setIdentifierSpaceName(identifierSpaceName);

			IxbHndHelper.importAttribute(
					ExpImpForEPMIDGroupAttr.class, EPMMemberLinkLink, element, importer);
			IxbHndHelper.importAttribute(
					ExpImpForEPMIDSpaceRecordAttr.class, EPMMemberLinkLink, element, importer);
			
		} catch (Exception exc) {
			LogHelper.devExc(exc, 
				"ExpImpForEPMMemberLink.importObjectAttributes: could not import attributies; name=<" + name + ">" );
			return null;
		}
				
		return EPMMemberLinkLink;
	}
	
	@Override
	public Object importObjectAttributesAfterStore(Object obj, IxbElement element, Importer importer) throws WTException 
	{
		printout("importObjectAttributesAfterStore - " + EPMLogHelper.toString(obj));
		
		if (isLinkIgnored(element, importer)) {
			return null;
		}

		if (PLMHelper.isPLMImport(importer)) {
			return PLMImportObjectAttributesAfterStore(
					(EPMMemberLink)obj, element, importer);
		}
		// Uses-occurrence data is imported while ownership of the roleA object is held. The
		// finally block gives ownership back to the previous owner even when the import fails.
		Ownable roleAObject = (Ownable)getRoleAObject(element, importer);
		WTPrincipal previousOwner = null;
		Object EPMMemberLinkLink = obj;
		try {
			if (roleAObject != null) {
				previousOwner = IXBOwnershipHelper.takeOwnership(roleAObject);
			}
			EPMMemberLinkLink = IxbHndHelper.importAttribute(
					ExpImpForEPMUsesOccurrenceAttr.class, EPMMemberLinkLink, element, importer);
		
		} finally {
			if (roleAObject != null) {
				IXBOwnershipHelper.releaseOwnership(roleAObject, previousOwner);
			}
		}
		// Parameter data and structure annotations are imported after ownership has been released.
		EPMMemberLinkLink = IxbHndHelper.importAttribute(
				ExpImpForEPMParameterDataAttr.class, EPMMemberLinkLink, element, importer);

		/* Structure Annotation */
		EPMMemberLinkLink = IxbHndHelper.importAttribute(
				ExpImpForEPMStructureAnnotationAttr.class, EPMMemberLinkLink, element, importer);
		
		// The birth ufid is stored last, against the object that the attribute imports returned.
		storeObjectsBirthUfid(EPMMemberLinkLink, element, importer);

		return EPMMemberLinkLink;
	}

	@Override
	public Object storeObject(Object obj, IxbElement element, Importer importer)
			throws WTException {

		// The ignore check runs before anything is stored, so an ignored link is never persisted.
		boolean ignoreLink = isLinkIgnored(element, importer);
		printout("storeObject: " + (ignoreLink?"IGNORE ":" ") + EPMLogHelper.toString(obj));

		if (ignoreLink) {
			return null;
		}

		if (PLMHelper.isPLMImport(importer)) {
			return PLMStoreObject(obj, element, importer);
		} else { 
			return persistLinkObject(obj, element, importer);
		}
	}	

	/**
	 * Static synchronized: PLM saves of member links go through this method one at a time across
	 * all instances, because they share the class lock.
	 */
	private static synchronized Object PLMStoreObject(Object obj,
			IxbElement element, Importer importer) throws WTException 
	{
		Object result = DesignAssemblyHelper.save((EPMMemberLink) obj, element, importer); 
		return result;
	}

	
	/**
	 * Writes a message to the developer log and to the debug log.
	 * @param s	log message
	 */
	@SuppressWarnings("deprecation")
	private static void printout(String s){
		// The developer log line is prefixed with the class name; the debug line is not.
		LogHelper.devLog("ExpImpForEPMMemberLink."+ s);
		logger.debug(s);
	}

	@Override
	protected Class<EPMMemberLink> getLinkClass() {
		return (Class<EPMMemberLink>) EPMMemberLink.class;
	}

	@Override
	protected String getLinkRoleATag() {
		return "usedBy" + "/" + "ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag() {
		return "uses" + "/" + "ObjectReference";
	}

	@Override
	protected Persistable getRoleAObject(IxbElement element, Importer importer)
			throws WTException {
		return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleATag(), false, null);
	}

	@Override
	protected Persistable getRoleBObject(IxbElement element, Importer importer)
			throws WTException {
		// The roleB end is resolved with EPMDocumentMaster as the expected class, matching the
		// master that createLinkObject requires.
		return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleBTag(), true, EPMDocumentMaster.class);
	}

	/**
	 * @return ROLE_A, so that ownership for creating or updating links is taken on the roleA object
	 */
	@Override
	protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLE_A;
	}

	@Override
	protected boolean isDanglingLinkAllowed(IxbElement element, Importer importer) {
		// Always true, so in validateEndpoints the dangling-link case depends only on the
		// importer's ignore-missing-role flag.
		return true;
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(
			List<IxbHndHelper.ElementObjectPair> objList, Importer importer)	throws WTException {
		// Returns the list unchanged; it is only logged.
		if (logger.isDebugEnabled()) {
			logger.debug("updateObjectsAttributes list = " + objList);
		}
		return objList;
	}

	@Override
	public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> objList, Importer importer) throws WTException {
		// Keeps the objects in their input order and drops their elements.
		WTList objectList = new WTArrayList();
		Iterator<IxbHndHelper.ElementObjectPair> iterator = objList.iterator();
		while (iterator.hasNext()) {
			IxbHndHelper.ElementObjectPair objPair = iterator.next();
			objectList.add(objPair.object);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("updateObjects objectList = " + objectList);
		}
		return objectList;
	}

	@Override
	public void finalizeImport(Importer importer) throws WTException {
		logSkippedLinksInfo(importer);
	}

	private void logSkippedLinksInfo(Importer importer) throws WTException {
		// Removing the cache means it is reported once and is not carried into a later import; a
		// null or empty cache logs nothing.
		Map skippedLinksCache = ExpImpCacheHelper.removeSkippedLinksCache();
		if (skippedLinksCache == null || skippedLinksCache.isEmpty() ) {
			return;
		}

		// The display-info cache is removed here as well; when it is null, the raw keys are shown.
		Map docIdsDisplayInfoCache = ExpImpCacheHelper.removeDocIdsDisplayInfoCache();
		for (Iterator it = skippedLinksCache.keySet().iterator(); it.hasNext(); ){
			EPMDocument doc = (EPMDocument)it.next();
			String docDisplayInfo = IxbHndHelper.getDisplayIdentityForIxb(doc);
			Set docSkippedLinksInfo = (Set)skippedLinksCache.get(doc);
			StringBuffer docIdList = new StringBuffer();
			for (Iterator linkElmIds = docSkippedLinksInfo.iterator(); linkElmIds.hasNext(); ) {
				String elmId = (String)linkElmIds.next();
				// Entries are joined with ", "; for the set {"A","B"} the text is "A, B", in the
				// set's iteration order.
				if (docIdList.toString().length() > 0) {
					docIdList.append(", ");
				}
				//replace doc identifier with display info, when possible
				String displayInfo = (docIdsDisplayInfoCache == null ? null : (String)docIdsDisplayInfoCache.get(elmId));
				if (displayInfo != null) {
					docIdList.append(displayInfo);
				}
				else {
					docIdList.append(elmId);
				}
			}
			// One user log message per roleA document, naming the document and listing its skipped
			// uses ends.
			LogHelper.userLog("wt.ixb.epm.EPMResource", "12", new Object[]{docDisplayInfo, docIdList.toString()});
		}
	}
}
