/*
 * Exports and imports DerivedImage representations as XML attribute elements, on top of a
 * generated base handler that processes the annotated scalar attributes. On export, each
 * representation is first checked for the exportable data format. Its bounding box, octree and
 * assembly feature bitmask are then written as text values, followed by references to its
 * representable and derived-from object and a repContent element that describes one zipped content
 * file stored through the exporter. On import, a batch conflict check runs first: for objects
 * being updated it validates type, representable and derived-from consistency and MODIFY_CONTENT
 * access, and it flags each rejected element in a private cache child element. importAttribute
 * then parses the geometry text back and caches the derived-from reference string in the same
 * child element. The zip compression level is read from a server property once, when the class
 * loads.
 */
package wt.ixb.handlers.forclasses.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.Attribute;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.identity.IdentityFactory;
import wt.ixb.automation.AutomationHelper;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.clientAccess.StandardIXBService;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forclasses.ExpImpForRepresentation;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.ContentInfoHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.ImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbObjectRefHelper;
import wt.ixb.publicforhandlers.IxbRefHandlersManager;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ReferenceHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.publicforhandlers.ixbResource;
import wt.ixb.util.IXBObjectNotFoundException;
import wt.ownership.Ownable;
import wt.representation.Representable;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationType;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.viewmarkup.AssemblyFeatureBitmask;
import wt.viewmarkup.DerivationType;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.WTMarkUp;
import wt.wvs.VisualizationHelperFactory;

/*
 * Export/Import handler for wt.viewmarkup.DerivedImage.
 */
@ExportableType(handlerType = "Attribute", className = DerivedImage.class, generateCode = true, attributes = {
		@Attribute(key = "name", name = "name", type = String.class),
		@Attribute(key = "description", name = "description", type = String.class),
		@Attribute(key = "additionalInfo", name = "additionalInfo", type = String.class),
		@Attribute(key = "CADFormName", name = "CADFormName", type = String.class),
		@Attribute(key = "CADPartName", name = "CADPartName", type = String.class),
		@Attribute(key = "derivationType", name = "derivationType", type = EnumeratedType.class, enumClass=wt.viewmarkup.DerivationType.class),
		@Attribute(key = "representationType", name = "representationType", type = EnumeratedType.class, enumClass=wt.representation.RepresentationType.class),
		@Attribute(key = "default", name = "defaultRepresentation", type = Boolean.class),
		@Attribute(key = "outOfDate", name = "outOfDate", type = Boolean.class),
		@Attribute(key = "hasBoundingBox", name = "hasBoundingBox", type = Boolean.class),
		@Attribute(key = "hasOctree", name = "hasOctree", type = Boolean.class) })
public class ExpImpForRepresentationAttr extends _ExpImpForRepresentationAttr {
	
	// Value name for the bounding box, written as six space-separated numbers: lower x y z, then
	// upper x y z.
	public static final String XML_ATTR_REPRESENTATION_BOUNDINGBOX = "boundingBox";
	// Value name for the octree, written as six-number groups like the bounding box, joined by " |
	// ".
	public static final String XML_ATTR_REPRESENTATION_OCTREE = "octree";
	
	// Tag of the derived-from reference element, read on import by checkDerivedFromConflict and
	// importDerivedFromRef.
	public static final String XML_TAG_DERIVED_FROM_OBJ_REF = "RepresentationContributorObjectRef";

	// Export writes "true" here only for an EPMDocument contributor with EPM derivation type and
	// latest config spec. Import accepts "true" in any letter case and treats every other value as
	// false.
	public static final String XML_ATTR_REPRESENTATION_REPUBLISHABLE = "republishable";

	/* representationType */
	private static final String XML_ATTR_REPRESENTATION_TYPE = "representationType";

	/* derivationType */
	private static final String XML_ATTR_DERIVATION_TYPE = "derivationType";

	// Holds the bitmask as a decimal int. When it is absent or unparsable on import, the mask
	// becomes -1.
	private static final String XML_ATTR_ASSEMBLY_FEATURE_BITMASK = "assemblyFeatureBitmask";
	
	// Last-resort base name for the content file, used when neither the selected content name nor
	// the representation name is non-blank.
	public static final String REPRESENTATION_NAME = "Representation";

	// Appended to content file names when missing. shouldExport passes it without the leading dot
	// as the data format queried on the exporter.
	public static final String EXPORT_FILE_NAME_FORMAT = ".pvz";
		
	
	// Tag, attributes and elements that aren't exported to XML but maintained
	// within ExpImp* handler for temporary caches during import operation
	private static final String XML_TAG_REP_HANDLER_PRIVATE_CACHE = "RepresentationHandlerPrivateCache";
	// Set to "true" by every conflict check that rejects an element, always before the matching
	// conflict is added.
	private static final String XML_ATTR_SKIP_OBJECT_IMPORT = "skipObjectImport"; // children of XML_TAG_REP_HANDLER_PRIVATE_CACHE
	// Holds the reference string that getRefFromObject builds for the derived-from object found
	// during import.
	private static final String XML_ATTR_CACHED_DERIVED_FROM_OID = "DerivedFromOID"; // children of XML_TAG_REP_HANDLER_PRIVATE_CACHE
	// Written as "true" only when the republishable flag is set and the contributor is an
	// EPMDocument with EPM derivation type.
	private static final String XML_ATTR_CACHED_IS_LATEST_CONFIG_SPEC = "isLatestConfigSpec"; // children of XML_TAG_REP_HANDLER_PRIVATE_CACHE
		
	private static final IxLoggingIfc logger = LogHelper.getLogger(ExpImpForRepresentationAttr.class);
	
	// Compression level passed to saveAsZIPFile, read from server property ixb.wvs.saveaspvz.compressionlevel (0 when unset or invalid)
	private static final int PVZ_COMPRESSION_LEVEL ;
	
	static {
		// Stays 0 unless the property parses to a number from 0 to 9. The finally block below
		// copies it into the blank final field, so the field is assigned on every exit from the
		// block.
		int comperssion = 0;
		try {
			// getServerProperties can throw IOException, which is caught below and leaves the
			// level at 0.
			WTProperties wtProperties = WTProperties.getServerProperties();
			String compLevelStr = wtProperties
					.getProperty("ixb.wvs.saveaspvz.compressionlevel");
			// The trim happens inside the condition. A missing or whitespace-only property keeps
			// 0, and " 5 " becomes "5" and parses to 5.
			if (compLevelStr != null && !(compLevelStr = compLevelStr.trim()).isEmpty()) {
				try {
					comperssion = Integer.parseInt(compLevelStr);
					// Out-of-range values such as 12 or -3 fall back to 0 and are logged.
					if ((comperssion < 0 || comperssion > 9) && comperssion != 0) {
						comperssion = 0;
						LogHelper.devLog("Invalid property ixb.wvs.saveaspvz.compressionlevel="+compLevelStr);
					}
				} catch (Exception e) {
					// Non-numeric text raises NumberFormatException here and leaves the level at
					// 0.
					LogHelper.devLog("Invalid property ixb.wvs.saveaspvz.compressionlevel="+compLevelStr);
					LogHelper.devLog(e.toString());
				}
			}
		} catch (IOException e) {
			LogHelper.devLog("Failed to retrieve WTProperty ixb.wvs.saveaspvz.compressionlevel");
		} finally {
			// Runs after success, a parse failure or an IOException alike, so the constant always
			// ends up holding the accumulated value.
			PVZ_COMPRESSION_LEVEL = comperssion;
			LogHelper.devLog("WVS saveAsZIP compression level for IXB: "	+ PVZ_COMPRESSION_LEVEL);
		}
	}
	
	// The handler keeps no instance state. All shared values are static constants.
	public ExpImpForRepresentationAttr() {
	}


	@Override
	public void prepareAttributeForExport(WTCollection collection, Exporter exporter) throws WTException {
		// Markups are registered as embedded objects only when the exporter has a delta manager.
		// Otherwise only the base class prepares the collection.
		if (exporter.getDeltaManager() != null) {
			// Keeps only the DerivedImage members of the collection. A null or empty result skips
			// registration.
			WTCollection representations = collection.subCollection(DerivedImage.class);
			if (representations != null && !representations.isEmpty()) {				
				registerEmbeddedObjectsForRepresentations(exporter, representations);
			}
		}
		// Runs after markup registration, so base preparation sees the registered markups.
		super.prepareAttributeForExport(collection, exporter);
	}

	/**
	 * exports the representation into an XML element.
	 * 
	 * @param obj
	 *            the DerivedImage being exported.
	 * @param element
	 *            IxbElement into which the representation is exported.
	 * @param exporter
	 *            exporter performing the export.
	 * @exception WTException
	 */
	@Override
	public void exportAttribute(Object obj, IxbElement element, Exporter exporter) throws WTException {
		
		// Any object other than a DerivedImage fails here with ClassCastException.
		DerivedImage img = (DerivedImage) obj;
		// When the exporter rejects the data format, nothing at all is written for this object,
		// not even the base attributes.
		if (!shouldExport(img, element, exporter)) {
			return;
		}
		
		Representable representable = img.getRepresentable();

		// A representation without a representable fails the whole export. On import,
		// checkRepresentableConflict also throws when the RepresentableObjectRef element is
		// missing.
		if (representable == null) {
			String errMsg = "Representable not found for "+img;
			logger.error(errMsg);
			throw new WTException(errMsg);			
		}
	
		// Base attributes are written only after both checks pass, so a failed check leaves the
		// element untouched.
		super.exportAttribute(obj, element, exporter);
		
		// Example: lower (0,0,0) and upper (1,2,3) give "0.0 0.0 0.0 1.0 2.0 3.0", which is
		// exactly the six tokens createBoundingBox requires on import.
		if (img.isHasBoundingBox()) {
			BoundingBox bndBox = img.getBoundingBoxObject();
			if (bndBox != null) {
				StringBuilder sb = new StringBuilder();
				// A single Point3d is reused. getLower fills it and its coordinates are appended,
				// then getUpper overwrites it for the second half.
				Point3d p3d = new Point3d();
				bndBox.getLower(p3d);
				sb.append(p3d.x+" ");
				sb.append(p3d.y+" ");
				sb.append(p3d.z+" ");
				bndBox.getUpper(p3d);
				sb.append(p3d.x+" ");
				sb.append(p3d.y+" ");
				sb.append(p3d.z);
				element.addValue(XML_ATTR_REPRESENTATION_BOUNDINGBOX, sb.toString());
			} else {
				logger.warn("Missing BoundingBox even if hasBoundingBox is true for "+img);
			}
		}
		
		// Two boxes give "x y z X Y Z | x y z X Y Z". createOctree splits this on '|' and parses
		// each group as one bounding box.
		if (img.isHasOctree()) {
			BoundingBox[] boxes = img.getOctree();
			// A null or empty octree writes nothing beyond a warning. importAttribute then clears
			// hasOctree on the receiving side.
			if (boxes != null && boxes.length>0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i<boxes.length; i++) {
					// Each box gets its own Point3d, filled first with the lower corner and then
					// with the upper corner.
					Point3d p3d = new Point3d();
					boxes[i].getLower(p3d);
					
					// The separator goes before every box except the first, so the string never
					// starts or ends with " | ".
					if (i!=0) {
						sb.append(" | ");
					}
					sb.append(p3d.x+" ");
					sb.append(p3d.y+" ");
					sb.append(p3d.z+" ");
					
					boxes[i].getUpper(p3d);
					sb.append(p3d.x+" ");
					sb.append(p3d.y+" ");
					sb.append(p3d.z);
				}
				element.addValue(XML_ATTR_REPRESENTATION_OCTREE, sb.toString());
			} else {
				logger.warn("Missing octree even if hasOctree is true for "+img);
			}
		}
		
		// The mask is written as a plain int. When it is omitted, import falls back to a mask of
		// -1.
		if ((img instanceof DerivedImage) && img.getAssemblyFeatureBitmask() != null) {
			element.addValue(XML_ATTR_ASSEMBLY_FEATURE_BITMASK, String.valueOf(img.getAssemblyFeatureBitmask().intValue()));
		}
		
		// export representable object reference
		IxbObjectRefHelper.exportObjectRef(representable, Representable.class, element, exporter);
				
		// export not null derived from object reference 
		exportDerivedFromRef(img, element, exporter);

		// export representation file contents		
		exportRepresentationContent(img, element, exporter);

	}
	
	// Maps every representation reference to its markups, using an empty list when a
	// representation has none, and registers the markups as embedded WTMarkUp objects through the
	// helper. Example: for three representations where the service finds markups on two, a new map
	// is built and the third maps to an empty WTArrayList.
	private HashMap registerEmbeddedObjectsForRepresentations(Exporter exporter, WTCollection representations) throws WTException {
		WTKeyedMap markUpMap = null;
		// One service call fetches the markups for the whole collection, keyed by representation.
		WTKeyedMap allMarkUps = ViewMarkUpHelper.service.getMarkUps(representations);
		if (allMarkUps != null) {
			// An empty result is treated like no result, so every representation gets an empty
			// list below.
			if (allMarkUps.isEmpty()) {
				allMarkUps = null;
			} else if (representations.size() == allMarkUps.size() && allMarkUps.wtKeySet().containsAll(representations)) {
				// all representations have markups, therefore no need to construct a new map
				markUpMap = allMarkUps;
			}
		}
		
		if (markUpMap == null) {
			// Sized for the number of representations, which is the number of entries the loop
			// adds.
			int initialCapacity = WTKeyedHashMap.getInitialCapacity(representations.size());
			markUpMap = new WTKeyedHashMap(initialCapacity);
			
			for (Iterator iterator = representations.referenceIterator(); iterator.hasNext();) {
				WTReference rep = (WTReference) iterator.next();
				Object existingMarkUps = null;
				// The assignment inside the condition reuses the service's markup list when one
				// exists and otherwise substitutes an empty list.
				if (allMarkUps == null || (existingMarkUps = allMarkUps.get(rep)) == null) {
					existingMarkUps = new WTArrayList(1);
				}
				markUpMap.put(rep, existingMarkUps);
			}			
		}
		
		// Registration is keyed by the WTMarkUp class name. Callers ignore the returned map.
		return IxbHndHelper.registerEmbeddedObjects(exporter, markUpMap, WTMarkUp.class.getName());								
	}


	// Export eligibility depends only on the exporter accepting the content format for this
	// object. The same reference is passed in both reference positions of the query.
	private boolean shouldExport(DerivedImage img, IxbElement element, Exporter exporter) throws WTException {
		
		ObjectReference ref = ObjectReference.newObjectReference(img);
		if (exporter.isExportableDataFormat(ref, EXPORT_FILE_NAME_FORMAT.substring(1), ref)) {
			return true;
		}
		
		return false;
	}
	
	
	private void exportDerivedFromRef(DerivedImage img, IxbElement element,
			Exporter exporter) throws WTException {

		// A derived-from reference is exported only when it is set and has a key. Without READ
		// access on the source, it is left out rather than failing the export.
		if (img.getDerivedFromReference() == null || img.getDerivedFromReference().getKey() == null) {
			// No reference or no key means no derived-from data is written, including no
			// republishable flag.
			return;
		}
		
		ObjectReference derivedFromRef = img.getDerivedFromReference();
		if (!AccessControlHelper.manager.hasAccess(derivedFromRef, AccessPermission.READ)) {
			return;
		}
		
		// The contributor can be null even when the reference has a key. In that case nothing
		// further is written.
		RepresentationContributor contributor = img.getDerivedFrom();
		if (contributor != null) {
			// The republishable value is added before the contributor reference and needs all
			// three conditions. Checking the type first keeps non-EPM contributors from reaching
			// isLatestConfigSpec.
			if (EPMDocument.class.isInstance(contributor) && DerivationType.EPM.equals(img.getDerivationType()) && ExpImpForRepresentation.isLatestConfigSpec(img)) {
				element.addValue(XML_ATTR_REPRESENTATION_REPUBLISHABLE, String.valueOf(true));
			}
			IxbObjectRefHelper.exportObjectRef(contributor, RepresentationContributor.class, element, exporter);
		}
	}

	private void exportRepresentationContent(DerivedImage img, IxbElement element, Exporter exporter) throws WTException {

		// The repContent child is created first so that exportRepContentAsPVZ can write the stored
		// file id into it.
		IxbElement repContentElement = element.addElement("repContent");
		WTKeyedMap repContentsMap = exportRepContentAsPVZ(img, repContentElement, exporter);

		// A null or empty content map removes the child again, so the element never keeps an empty
		// repContent.
		if (repContentsMap == null || repContentsMap.isEmpty()) {
			element.removeChildElement(repContentElement);
			return;
		}
		
		// The keys mix ApplicationData and WTMarkUp objects. ApplicationData maps to a content
		// identifier string, and a markup maps to its own map of ApplicationData to identifier.
		Iterator it = repContentsMap.wtKeySet().persistableIterator();

		// export application data first
		while (it.hasNext()) {
			Object objToBeExported = it.next();

			// export only application data objects
			if (ApplicationData.class.isInstance(objToBeExported)) {
				ApplicationData appData = (ApplicationData) objToBeExported;
				String contentItemIdentifier = (String) repContentsMap.get(appData);
				exportRepFileMetaData(appData, "repCI", contentItemIdentifier, repContentElement, exporter);
			}
		}

		// A fresh iterator is needed because the first pass consumed the previous one.
		it = repContentsMap.wtKeySet().persistableIterator();

		// export mark ups after the application data objects to link the
		// mark-ups and the associated application data object properly during
		// import
		while (it.hasNext()) {
			Object objToBeExported = it.next();

			// export only markup data objects
			if (WTMarkUp.class.isInstance(objToBeExported)) {

				WTMarkUp markUp = (WTMarkUp) objToBeExported;
				// The nested map lists the markup's own content items, which become markupCI
				// children below.
				WTKeyedMap mappings = (WTKeyedMap) repContentsMap.get(markUp);
				exportRepMarkUp(markUp, mappings, repContentElement, exporter);
			}
		}

	
	}
	
	// Writes one repMarkUp child holding the persistable, federatable, ownership and ad hoc access
	// attributes, then the markup's scalar values and its markupCI content entries.
	private void exportRepMarkUp(WTMarkUp markUp, WTKeyedMap mappings,
			IxbElement repContentElement, Exporter exporter) 
						throws WTException {
		// Attribute handlers are looked up by interface class name through the client registry.
		ClientRegistryHandler clienRegistryHandler = new ClientRegistryHandler();

		IxbElement repMarkUp = repContentElement.addElement("repMarkUp");

		// persistable attributes
		IxbHndHelper.exportAttribute(clienRegistryHandler.resolveHandlerName(Persistable.class.getName()), markUp, repMarkUp, exporter);

		// federatable attributes
		IxbHndHelper.exportAttribute(clienRegistryHandler.resolveHandlerName(Federatable.class.getName()), markUp, repMarkUp, exporter);

		// ownership attributes
		if (IXFidelity.HIGH.equals(exporter.getContextData().getIXFidelity())) {
			IxbHndHelper.exportAttribute(clienRegistryHandler.resolveHandlerName(Ownable.class.getName()), markUp, repMarkUp, exporter);
		} else {
			repMarkUp.addElement("ownership");
		}
		
		// AdHocControlled interface objects always export their access control info
		IxbHndHelper.exportAttribute(clienRegistryHandler.resolveHandlerName(AdHocControlled.class.getName()), markUp, repMarkUp,	exporter);

		// Null name, description and additional info are omitted rather than written as empty
		// values.
		String strValue = markUp.getName();
		if(strValue != null)
			repMarkUp.addValue("name", strValue);

		strValue = markUp.getDescription();
		if(strValue != null)
			repMarkUp.addValue("description", strValue);

		strValue = markUp.getAdditionalInfo();
		if(strValue != null)
			repMarkUp.addValue("additionalInfo", strValue);
		
		// The markup type goes through the automation enum export. A null result is omitted.
		strValue = AutomationHelper.exportEnum (markUp.getMarkUpType());
		if(strValue != null)
			repMarkUp.addValue("MarkUpType", strValue);
		
		// Always written, whether true or false.
		repMarkUp.addValue("allowCopyForward", markUp.isAllowCopyForward());
		
		// Only ApplicationData keys become markupCI entries. Any other key type in the nested map
		// is skipped.
		Iterator mappingsIterator = mappings.wtKeySet().persistableIterator();
		while (mappingsIterator.hasNext()) {
			Object foundObj = mappingsIterator.next();
			if (ApplicationData.class.isInstance(foundObj)) {
				ApplicationData appData = (ApplicationData) foundObj;
				String contentItemIdentifier = (String) mappings.get(appData);
				exportRepFileMetaData(appData, "markupCI", contentItemIdentifier, repMarkUp, exporter);
			}
		}

	}

	// Writes one content entry with contentId and role. fileName is added only when it is non-null
	// and differs from the identifier, so "a.png" with id "a.png" omits it. descriptor is added
	// only when the trimmed description is non-blank.
	private void exportRepFileMetaData(ApplicationData appData,
			String tagName, String contentItemIdentifier,
			IxbElement repContentElement, Exporter exporter) 
							throws WTException {
					
			IxbElement appDataElement = repContentElement.addElement(tagName);
			appDataElement.addValue("contentId", contentItemIdentifier);
            // The role is written as its toString form. A null role fails here.
            appDataElement.addValue("role", appData.getRole().toString());
            
            String fileName = appData.getFileName();
            if (fileName != null  && !fileName.equals(contentItemIdentifier)) {
            	appDataElement.addValue("fileName", fileName);
            }
            
    		String descriptionString = appData.getDescription();
    		if ((descriptionString != null) && (!(descriptionString = descriptionString.trim()).isEmpty())) {
    			appDataElement.addValue("descriptor", descriptionString);
    		}

	}

	/**
	 * Exports representation content as PVZ
	 *   
	 * @param img
	 *            representation whose content is exported.
	 * @param contentElement
	 *            element receiving the id of the stored PVZ file.
	 * @param exporter
	 *            exporter performing the export.
	 * @return map of the exported content items
	 * @throws WTException
	 */
	protected WTKeyedMap exportRepContentAsPVZ(DerivedImage img, IxbElement contentElement, Exporter exporter) throws WTException {
		                         
		// The file name is resolved before the temporary file is created, so a naming failure
		// leaves no file behind.
		String pvzFileName = getPVZFileNameForRep(img, exporter);
		// The saved file is deleted if its path cannot be resolved, and also if saveAsZIPFile
		// returns null or throws. After it has been handed to storeContent, this method never deletes it.
		File pvzFile = StandardIXBService.getSaveFileOnServer();
		// Stays null on failure, which tells the finally block below to delete the file.
		String fileFullPath = null;
		
		try {
			// The canonical path is what saveAsZIPFile writes to. A failure is rethrown with the
			// type tag of the representation.
			fileFullPath = pvzFile.getCanonicalPath();
		} catch (IOException e) {
			Object[] args = { getObjectDisplayID(img) };
			throw new WTException(e, ixbResource.class.getName(),
					ixbResource.CANNOT_GET_VIEWABLE_FILE_PATH, args);
		}  finally {
			// On success fileFullPath is set, so the file is kept for the next step.
			if (fileFullPath == null && pvzFile!= null && pvzFile.exists()) {		
				if (!pvzFile.delete()) {
					logger.error("Failed to delete created temporary PVZ file after error");
				}
			}
		}
		
		WTKeyedMap content = null;
		try {
			// Writes the representation's content to the file at PVZ_COMPRESSION_LEVEL and returns
			// the map of items it included, which exportRepresentationContent walks afterwards.
			content = VisualizationHelperFactory.HELPER.saveAsZIPFile(img, fileFullPath, false, PVZ_COMPRESSION_LEVEL, true);
		} finally {
			// Deletes the file when saveAsZIPFile throws or returns null. On success the file is
			// left for storeContent.
			if (content == null && pvzFile!= null && pvzFile.exists()) {
				if (!pvzFile.delete()) {
					logger.error("Failed to delete temporary PVZ file "+ fileFullPath + " after error");
				}
			}
		}

		if (content != null) {
			// The resource name returned by the store becomes the repContent "id", and each stored
			// file raises the exporter's content file count by one.
			String resourceName = exporter.getApplicationExportHandler().storeContent(pvzFile, pvzFileName, true);
			
			contentElement.addValue("id", resourceName);
			exporter.increaseCountOfContentFiles();					
		} else {
			// A null content map always ends in this exception, so callers never see a null
			// return.
			Object[] args = { getObjectDisplayID(img) };
			throw new WTException(ixbResource.class.getName(),
					ixbResource.CANNOT_GET_VIEWABLE_FILE_PATH, args);
		}
		return content;
	}


	// The base name is chosen in this order: the selected content name, then the representation
	// name, then REPRESENTATION_NAME. ".pvz" is appended when missing, a display id is optionally
	// prepended, and the result is sanitized. Example: a name of "Front " becomes "Front.pvz".
	private String getPVZFileNameForRep(DerivedImage img, Exporter exporter) throws WTException {
		String fileName = getContentName(img, exporter);
		// The trim happens inside the condition, so a whitespace-only name falls through to the
		// next source.
		if (fileName == null || (fileName = fileName.trim()).isEmpty()) {
			fileName = img.getName();
		}
		if (fileName == null || (fileName = fileName.trim()).isEmpty()) {
			fileName = REPRESENTATION_NAME;
		}
		// The check is case-sensitive, so "A.PVZ" becomes "A.PVZ.pvz".
		if (!fileName.endsWith(EXPORT_FILE_NAME_FORMAT)) {
			fileName = fileName+EXPORT_FILE_NAME_FORMAT;
		}
		// The unprefixed name is kept so that, if sanitizing the prefixed name yields a blank
		// result, the sanitized base name is used instead.
		String baseFileName = fileName;
		fileName = prependDisplayIdForPVZ(img, fileName, exporter);
		fileName = IxbHndHelper.getValidFileName(fileName, true);
		if ((fileName == null || (fileName = fileName.trim()).isEmpty())) {
			fileName = IxbHndHelper.getValidFileName(baseFileName, true);
		}
	    
		return fileName;

	}
	
	// Returns a name only when the export selected this holder and its content info map contains
	// the holder's own reference. Any missing step returns null, which makes the caller fall back
	// to the representation name.
	private String getContentName(ContentHolder ch, Exporter exporter) throws WTException {
		WTKeyedMap selObjsContentFiltersMap = exporter.getSelectedObjContentFilterMap();
		if (selObjsContentFiltersMap == null) {
			return null;
		}
		// A fresh reference is built for the lookup, so the filter map must be keyed by
		// ObjectReference for a match.
		ObjectReference chRef = ObjectReference.newObjectReference(ch);
		if (!selObjsContentFiltersMap.containsKey(chRef)) {
			return null;
		}
		ContentInfoHolder ciHolder = (ContentInfoHolder) selObjsContentFiltersMap.get(chRef);
				
		// The holder's reference is looked up a second time, now in the per-item info map.
		if (ciHolder == null || ciHolder.getContentItemContentInfoMap() == null 
				|| !ciHolder.getContentItemContentInfoMap().containsKey(chRef)) {
			return null;
		}
		String contentName = ciHolder.getName(chRef);
		return contentName;		
	}
	
	// Prepends the representable's display id when the export context asks for it
    private String prependDisplayIdForPVZ(DerivedImage representation, String fileName, Exporter exporter) throws WTException 
    {
		// When the context does not ask for display ids, the name is returned unchanged.
		if(!exporter.getContextData().isAddDisplayIdWhileContentExport())
			return fileName;
		
		String finalFileName = IxbHndHelper.prependDisplayId(representation.getRepresentable(), fileName);

		// A null or blank prefixed result falls back to the unprefixed name.
		if (finalFileName == null || (finalFileName = finalFileName.trim()).isEmpty())
			finalFileName =  fileName;
		
		return finalFileName;
    }

	/**
	 * returns a human-readable string that represents the object.
	 * 
	 * @param obj
	 *            any object on which this method is invoked.
	 * @return human-readable string that represents the object.
	 */
	protected static String getObjectDisplayID(Object obj) throws WTException {

		// Built only from the runtime class, so every DerivedImage produces the same text.
		return ReferenceHndHelper.createTypeTag(obj.getClass());
	}
	
	// Converts the object's identifier into a reference string. Any exception, including one from
	// a missing persist info, yields null.
	private static String getRefFromObject(Persistable obj) {
		String ref = null;

		try {
			ObjectReference ref1 = ObjectReference
					.newObjectReference(obj.getPersistInfo().getObjectIdentifier());
			ref = getRefStringFromObjRef(ref1);
		} catch (Exception e) {
			ref = null;
		}
		return ref;
	}
	
	// Any failure from the reference factory yields null instead of an exception.
	private static String getRefStringFromObjRef(ObjectReference ref) {
		String refStr = null;
		try {
			ReferenceFactory refFac = new ReferenceFactory();
			refStr = refFac.getReferenceString(ref);
		} catch (Exception e) {
			refStr = null;
		}
		return refStr;
	}
	
	@Override
	public void checkConflictForAttributeBatch(
			List<IxbHndHelper.ElementObjectPair> imports, 
			Importer importer, 
			ElementImporter elementImporter) 
					throws WTException {
		// Base conflict checks run before the representation-specific ones.
		super.checkConflictForAttributeBatch(imports, importer, elementImporter);
		
		ObjectVectorIfc candidatesForUpdateAccessCheck = null;
		for (IxbHndHelper.ElementObjectPair pair : imports) {
			IxbElement elem = pair.element;
			DerivedImage img = (DerivedImage)pair.object;
		
			// This is rechecked for each pair, so once any conflict is unresolved the four
			// attribute checks are skipped for all remaining pairs. Access candidates are still
			// collected.
			if (!importer.generalConflictSet.hasUnresolvedConflicts()) {
				checkRepresentationTypeConflict(img, elem, importer);					
				checkDerivationTypeConflict(img, elem, importer);
				checkRepresentableConflict(img, elem, importer);
				checkDerivedFromConflict(img, elem, importer);				
			}
			// A null object means a new object. Only objects being updated need a content
			// modification check.
			if (img != null && IxbHndHelper.isObjectForUpdate(elem, importer)) {
				// performs modify access check on objects identified for update 
				if (candidatesForUpdateAccessCheck == null) {
					candidatesForUpdateAccessCheck = new ObjectVector();
				}
				candidatesForUpdateAccessCheck.addElement(img);
			}
		}

		// collects the objects that the user performing the import has MODIFY_CONTENT permission on,
		// when only part of the candidates passed the check
		WTCollection modifyAccessArtifacts = null;
		if (candidatesForUpdateAccessCheck != null) {
			// A single call filters all candidates down to those with MODIFY_CONTENT permission.
			ObjectVectorIfc artifactsWithModifyAccess = AccessControlHelper.manager.filterObjects (candidatesForUpdateAccessCheck, AccessPermission.MODIFY_CONTENT);
			// The set is built only when some but not all candidates pass. Example: with 5
			// candidates and 3 passing, the set holds 3 and the loop below flags the other 2. When
			// none pass, the set stays null and every candidate is flagged.
			if (artifactsWithModifyAccess != null && !artifactsWithModifyAccess.isEmpty()
					&& artifactsWithModifyAccess.size() != candidatesForUpdateAccessCheck.size()) {
				modifyAccessArtifacts = new WTHashSet(WTHashSet.getInitialCapacity(artifactsWithModifyAccess.size()));
				for (Enumeration it = artifactsWithModifyAccess.elements(); it.hasMoreElements();) {
					modifyAccessArtifacts.add((Persistable) it.nextElement());
				}
			}
			
			// check if there are objects identified for update that don't have MODIFY_CONTENT permission.
			if (artifactsWithModifyAccess == null || artifactsWithModifyAccess.size() != candidatesForUpdateAccessCheck.size()) {
				// for each object, check if the user executing the import has modify access or not
				for (IxbHndHelper.ElementObjectPair pair : imports) {
					// Repeats the selection rules of the first loop, so the same candidates are
					// found again.
					IxbElement elem = pair.element;
					DerivedImage img = (DerivedImage)pair.object;
					
					// New objects and non-update elements were never candidates for the access
					// check.
					if (img == null || !IxbHndHelper.isObjectForUpdate(elem, importer)) {
						continue;
					}
					// Objects in the permitted set are skipped and keep their import.
					if (modifyAccessArtifacts != null && modifyAccessArtifacts.contains(img)) {
						continue;
					}
										
					// The element is flagged for skipping before the conflict is recorded.
					addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());
					
					// The display id serves as the message argument, the attribute value and the
					// object label of the conflict.
					String artifactDisplay = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);

					// The conflict is attributed to repContent, since the missing permission is
					// MODIFY_CONTENT.
					importer.generalConflictSet
							.addConflict(
									IXBConflictType.NO_MODIFY_ACCESS_ON_OBJECT,
									new IXBImpConflict(
											"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
											IXBImpConflictRB.NO_MODIFY_ACCESS_ON_OBJECT,
											new Object[] { artifactDisplay },
											"repContent",
											artifactDisplay, artifactDisplay, false),
									elem, importer, null);

					
				}
			}
		}

	}

	// Applies only to updates. A new object accepts whatever representation type the XML carries,
	// but an update must keep the existing type or the element is flagged and a conflict is added.
	private void checkRepresentationTypeConflict(DerivedImage img,
			IxbElement elem, Importer importer) throws WTException {
		String repTypeStrVal = elem.getValue(XML_ATTR_REPRESENTATION_TYPE);
		
		// Converts the XML text to the enum before comparing it with the stored type.
		RepresentationType imported = RepresentationType.toRepresentationType(repTypeStrVal);
					
		// The null and update checks come first, so the comparison runs only against an existing
		// object.
		if (img != null && IxbHndHelper.isObjectForUpdate(elem, importer)
				&& !imported.equals(img.getRepresentationType())) {
			
				// The element is flagged before the log entry and the conflict.
				addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());

				String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
				
				logger.error("Can't update " +  representation +" - got RepresentationType of '" + repTypeStrVal + "', expected '"+ img.getRepresentationType().toString() +"'.");
				importer.generalConflictSet
						.addConflict(
								IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
								new IXBImpConflict(
										"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
										IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
										new String[] { XML_ATTR_REPRESENTATION_TYPE, representation, repTypeStrVal, img.getRepresentationType().toString() },
										XML_ATTR_REPRESENTATION_TYPE,
										repTypeStrVal, representation, false),	elem, importer, null);					
			}
			
	}
	

	// Same rule as checkRepresentationTypeConflict, applied to derivation type: an update must
	// keep the stored value.
	private void checkDerivationTypeConflict(DerivedImage img,
			IxbElement elem, Importer importer) throws WTException {
		String derivationTypeStrVal = elem.getValue(XML_ATTR_DERIVATION_TYPE);
		
		// Converts the XML text to the enum before comparing it with the stored derivation type.
		DerivationType imported = DerivationType.toDerivationType(derivationTypeStrVal);
					
		// The null and update checks come first, so the comparison runs only against an existing
		// object.
		if (img != null && IxbHndHelper.isObjectForUpdate(elem, importer)
				&& !imported.equals(img.getDerivationType())) {
			
				// The element is flagged before the log entry and the conflict.
				addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());

				String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
				
				logger.error("Can't update " +  representation +" - got RepresentationType of '" + derivationTypeStrVal + "', expected '"+ img.getDerivationType().toString() +"'.");
				importer.generalConflictSet
						.addConflict(
								IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
								new IXBImpConflict(
										"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
										IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
										new String[] { XML_ATTR_DERIVATION_TYPE, representation, derivationTypeStrVal, img.getDerivationType().toString() },
										XML_ATTR_DERIVATION_TYPE,
										derivationTypeStrVal, representation, false),	elem, importer, null);					
			}
			
	}

	// Every element, new or updated, needs a RepresentableObjectRef with a class name, and a
	// missing one throws immediately. A representable that cannot be found becomes an
	// OBJECT_REF_NOT_FOUND conflict, and on update the found representable must match the stored
	// one.
	private void checkRepresentableConflict(DerivedImage img,	IxbElement elem, Importer importer) throws WTException {
		
		IxbElement representableElement = elem.getElement("RepresentableObjectRef");
		if (representableElement == null) {
			String errMsg = "RepresentableObjectRef absent for "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
			logger.error(errMsg);
			throw new WTException(errMsg);			
		}

		String objClsName = representableElement.getValue("ClassName");
		if (objClsName == null || (objClsName = objClsName.trim()).isEmpty() ) {
			String errMsg = "Class name absent for "+"RepresentableObjectRef"+" of "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
			logger.error(errMsg);
			throw new WTException(errMsg);
		} 

		Representable representable = null;
		// The reference handler is chosen by the class name in the XML. With no handler, the else
		// branch throws a localized exception.
		ImpOfObjectRefIfc impHandler = IxbRefHandlersManager.getImpRefHandler(importer, objClsName);
		
		if (impHandler != null) {
			try {
				// The not-found exception is swallowed so that the null check below records a
				// conflict instead of aborting the batch.
				representable = (Representable) impHandler.findObjectFromXML(representableElement, importer);
			} catch (IXBObjectNotFoundException e) {				
				// not found is handled below
			}
			
			if (representable == null) {
				// The element is flagged before the not-found conflict is added.
				addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());
				
				String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
				String displayObjCls = objClsName;
				String errMsg = "Failed to find Representable for "+representation;
				logger.error(errMsg);
				String objDisply = representation;
				String[] args = { displayObjCls, "RepresentableObjectRef", objDisply };
				
				 importer.generalConflictSet.addConflict(
						IXBConflictType.OBJECT_REF_NOT_FOUND, 
						new IXBImpConflict(
								"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"OBJECT_REF_NOT_FOUND", 
								args, "RepresentableObjectRef", objClsName, objDisply, false), 
						elem, importer, null);
			}

			// The comparison runs only for updates and only when the representable was found.
			if (representable != null && img != null && IxbHndHelper.isObjectForUpdate(elem, importer)) {
				// representable reference can't be changed in existing objects
				ObjectReference importedRepresentableRef = ObjectReference.newObjectReference(representable);
				ObjectReference representableRef = img.getRepresentableReference();
				
				if (!importedRepresentableRef.equals(representableRef)) {
					addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());
					String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
					// Both display identities go into the log and the conflict so the mismatch can
					// be read.
					String representableDisplayID = IdentityFactory.getDisplayIdentity(representable).toString();
					String expectedDisplayID = IdentityFactory.getDisplayIdentity(img.getRepresentable()).toString();

					logger.error("Can't update "+ representation +" - Inconsistent Representable '"+ representableDisplayID+"', expected '"+expectedDisplayID+"'.");
					importer.generalConflictSet
							.addConflict(
									IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
									new IXBImpConflict(
											"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
											IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
											new String[] { "RepresentableObjectRef", representation, representableDisplayID, expectedDisplayID },
											"RepresentableObjectRef",
											representableDisplayID, representation, false),	elem, importer, null);					
				}
			
			}
		} else {
			// Unlike a missing object, a missing handler stops the whole batch check with an
			// exception.
			String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
			String errMsg = "ObjectRef handler not found for "+objClsName+" in "+ "RepresentableObjectRef"+" of "+representation;
			logger.error(errMsg);
			throw new WTException(WTMessage.getLocalizedMessage(ixbResource.class.getName(), "OBJECT_REF_HANDLER_NOT_FOUND", 
					new String[]{objClsName, "RepresentableObjectRef", representation}));
		}
			
	}
	
	
	// The derived-from element is optional. When it is present, a blank class name or missing
	// handler throws, a contributor that cannot be found is only logged, and on update a
	// contributor that differs from an existing one adds a conflict. The republishable checks at
	// the end only log warnings.
	private void checkDerivedFromConflict(DerivedImage img, IxbElement elem,	Importer importer) throws WTException {
		// DerivedFrom conflict
		RepresentationContributor imported = null;
		
		IxbElement contributorElement = elem.getElement(XML_TAG_DERIVED_FROM_OBJ_REF);
		if (contributorElement != null) {
			String objClsName = contributorElement.getValue("ClassName");
			if (objClsName == null || (objClsName = objClsName.trim()).isEmpty() ) {
				String errMsg = "Class name absent for "+XML_TAG_DERIVED_FROM_OBJ_REF+" of "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
				logger.error(errMsg);
				throw new WTException(errMsg);
			} 
			
			// The reference handler is chosen by the class name in the XML.
			ImpOfObjectRefIfc impHandler = IxbRefHandlersManager.getImpRefHandler(importer, objClsName);
			if (impHandler != null) {
				try {
					// The not-found exception is swallowed so the null branch below only logs.
					imported = (RepresentationContributor) impHandler.findObjectFromXML(contributorElement, importer);
				} catch (IXBObjectNotFoundException e1) {
					// not found is handled below
				}
				
				// Unlike the representable, a missing contributor neither flags the element nor
				// adds a conflict.
				if (imported == null) { 
					String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
					logger.error("Failed to find RepresentationContributor for " + representation);
				} else {
					
					if (img != null && IxbHndHelper.isObjectForUpdate(elem, importer)) {
						// derived from reference can't be changed in existing objects
						ObjectReference importedDerivedFromRef = ObjectReference.newObjectReference(imported);
						ObjectReference derivedFromRef = img.getDerivedFromReference();
						
						// An existing image whose derived-from reference is null or has no class
						// accepts any imported contributor.
						if (derivedFromRef != null && derivedFromRef.getReferencedClass() != null &&  !importedDerivedFromRef.equals(derivedFromRef)) {
							// A differing contributor flags the element before the conflict is
							// added.
							addPrivateCacheValue(elem, XML_ATTR_SKIP_OBJECT_IMPORT, Boolean.TRUE.toString());
							String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
							String displayRepresentationContributor = IdentityFactory.getDisplayIdentity(imported).toString();
							String derivedFrom = IdentityFactory.getDisplayIdentity(img.getDerivedFrom()).toString();
							
							logger.error("Can't update "+representation+" - Inconsistent derivedFrom '"+displayRepresentationContributor+"', expected '"+derivedFrom+"'.");
							importer.generalConflictSet
									.addConflict(
											IXBConflictType.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,
											new IXBImpConflict(
													"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
													IXBImpConflictRB.EXISTING_OBJECT_ATTRIBUTE_CONFLICT,													
													new String[] { XML_TAG_DERIVED_FROM_OBJ_REF, representation, displayRepresentationContributor, derivedFrom},
													XML_TAG_DERIVED_FROM_OBJ_REF,
													displayRepresentationContributor, representation, false),	elem, importer, null);					
						}
					
					}
				}
			} else {
				String representation = ExpImpForRepresentation.getObjectDisplayID(img, elem, importer);
				String errMsg = "ObjectRef handler not found for "+objClsName+" in "+ XML_TAG_DERIVED_FROM_OBJ_REF+" of "+representation;
				logger.error(errMsg);
				throw new WTException(WTMessage.getLocalizedMessage(ixbResource.class.getName(), "OBJECT_REF_HANDLER_NOT_FOUND", 
						new String[]{objClsName, XML_TAG_DERIVED_FROM_OBJ_REF, representation}));
			}
			
		}
			
		
		String republishableStrVal = elem.getValue(XML_ATTR_REPRESENTATION_REPUBLISHABLE);
		// These checks only log warnings. importDerivedFromRef applies the same rules when it
		// decides whether to cache the latest config spec flag.
		if (republishableStrVal!=null && republishableStrVal.equalsIgnoreCase("true")) {
			// Derived from object must be a valid EPMDocument
			// If derivation type is EPM structures only then the derived from object should be an EPMDocument
			if (contributorElement == null) {
				logger.warn("The 'republishable' flag is true but the '"+ XML_TAG_DERIVED_FROM_OBJ_REF+"' element is missing for "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer));
			} else if (imported == null) {
				logger.warn("The 'republishable' flag is set but the RepresentationContributor is not imported for '"+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer));
			} else if (!EPMDocument.class.isInstance(imported)) {
				logger.warn("The 'republishable' flag is set but "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer)+" is not derived from an EPMDocument");
			} else {
				final String EPM = DerivationType.EPM.toString();
				String derivationTypeStrVal = elem.getValue(XML_ATTR_DERIVATION_TYPE);
				// The comparison ignores letter case and treats a missing derivation type as a
				// mismatch.
				if (derivationTypeStrVal == null || !EPM.toString().equalsIgnoreCase(derivationTypeStrVal)) {
					logger.warn("The 'republishable' flag is set but "+ExpImpForRepresentation.getObjectDisplayID(img, elem, importer)+" is not derived from EPM Structure of an EPMDocument");					
				} 
			}
		}
		
		
	}
	// End of checks and validations


	@Override
	protected Object setName(DerivedImage img, String name, Importer imp, IxbElement elem)		throws WTException {
		// A property veto is wrapped in a WTException whose message carries the element's
		// ObjectID/ufid. The other setters below follow the same pattern.
		try {
			img.setName(name);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set representation name '"+name+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);
		}
		return img;
	}


	@Override
	protected Object setDescription(DerivedImage img, String description, Importer imp, IxbElement elem)		throws WTException {

		try {
			// Vetoes are logged with their stack before being rethrown.
			img.setDescription(description);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set description '"+description+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);
		}

		return img;
	}

	@Override
	protected Object setAdditionalInfo(DerivedImage img, String additionalInfo, Importer imp, IxbElement elem)		throws WTException {
		try {
			// Vetoes are wrapped with the element's ufid, like the other setters.
			img.setAdditionalInfo(additionalInfo);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set additionalInfo '"+additionalInfo+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);
		}
	
		return img;
	}


	@Override
	protected Object setCADFormName(DerivedImage img, String cadFormName, Importer imp, IxbElement elem)		throws WTException {
		try {
			// Vetoes are wrapped with the element's ufid, like the other setters.
			img.setCADFormName(cadFormName);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set CADFormName '"+cadFormName+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);
		}
	
		return img;
	}


	@Override
	protected Object setCADPartName(DerivedImage img, String cadPartName, Importer imp, IxbElement elem)		throws WTException {
		try {
			// Vetoes are wrapped with the element's ufid, like the other setters.
			img.setCADPartName(cadPartName);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set CADPartName '"+cadPartName+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);
		}
	
		return img;
	}


	@Override
	protected Object setDerivationType(DerivedImage img, EnumeratedType dt, Importer imp, IxbElement elem)		throws WTException {
		try {
			// The generic enum must be a DerivationType. Any other type fails with
			// ClassCastException.
			img.setDerivationType((DerivationType) dt);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set DerivationType '"+dt+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	@Override
	protected Object setRepresentationType(DerivedImage img, EnumeratedType rt, Importer imp, IxbElement elem)		throws WTException {
		try {
			// The generic enum must be a RepresentationType. Any other type fails with
			// ClassCastException.
			img.setRepresentationType((RepresentationType) rt);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set RepresentationType '"+rt+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	@Override
	protected Object setDefaultRepresentation(DerivedImage img,	Boolean defaultRepresentation, Importer imp, IxbElement elem)		throws WTException {
		try {
			// A missing value is stored as false.
			img.setDefaultRepresentation(defaultRepresentation==null ? false:defaultRepresentation);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set defaultRepresentation '"+defaultRepresentation+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	@Override
	protected Object setOutOfDate(DerivedImage img, Boolean outOfDate, Importer imp, IxbElement elem)		throws WTException {
		try {
			// A missing value is stored as false.
			img.setOutOfDate(outOfDate==null ? false:outOfDate);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set outOfDate '"+outOfDate+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	@Override
	protected Object setHasBoundingBox(DerivedImage img, Boolean hasBndBox, Importer imp, IxbElement elem)		throws WTException {
		try {
			// A missing value is stored as false. importAttribute later sets this flag again to
			// match whether a bounding box was actually parsed.
			img.setHasBoundingBox(hasBndBox==null ? false:hasBndBox);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set hasBoundingBox '"+hasBndBox+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	@Override
	protected Object setHasOctree(DerivedImage img, Boolean hasOctree, Importer imp, IxbElement elem)		throws WTException {
		try {
			// A missing value is stored as false. importAttribute later sets this flag again to
			// match the parsed octree.
			img.setHasOctree(hasOctree==null ? false:hasOctree);
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set hasOctree '"+hasOctree+"' for "+elem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
	
		return img;
	}


	/**
	 * imports the representation attributes from an XML element.
	 * The object is returned unchanged when the element has no repCI content.
	 * 
	 * @param obj
	 *            the representation to be modified.
	 * @param attElem
	 *            IxbElement from which the representation is imported.
	 * @param importer
	 *            importer installing the object.
	 * @exception WTException
	 */
	@Override
	public Object importAttribute(Object obj, IxbElement attElem, Importer importer) throws WTException {
		
		// An element without any repCI returns the object unchanged before the base attributes are
		// applied. An element missing repContent entirely makes isRepCliElementPresent throw.
		if (!isRepCliElementPresent(attElem)) {
			return obj;
		}
		
		// The base attributes, including the has-flags, are applied first, so the checks below can
		// correct the flags against the parsed geometry.
		super.importAttribute(obj, attElem, importer); 
		
		DerivedImage representation = (DerivedImage)obj;
				
		// Unparsable or absent geometry text becomes null here rather than failing the import.
		BoundingBox boundingBox = createBoundingBox(attElem.getValue(XML_ATTR_REPRESENTATION_BOUNDINGBOX), attElem);
		BoundingBox[] octree  = createOctree(attElem.getValue(XML_ATTR_REPRESENTATION_OCTREE), attElem);
		
		AssemblyFeatureBitmask assemblyFeatureBitmask = createAssemblyFeatureBitmask(attElem.getValue(XML_ATTR_ASSEMBLY_FEATURE_BITMASK), attElem);
		
		try {
			if (boundingBox != null) {
				representation.setBoundingBox(boundingBox);
				// The flag follows the data. Example: XML with hasBoundingBox false but six valid
				// numbers results in the box being stored and the flag set to true, with a
				// warning.
				if (!representation.isHasBoundingBox()) {
					logger.warn("BoundingBox is present - reset hasBoundingBox to true for "+attElem.getValue("ObjectID/ufid"));					
					representation.setHasBoundingBox(true);
				}
			} else {
				// The cast picks the float[] overload, clearing any existing box.
				representation.setBoundingBox((float[])null);
				if (representation.isHasBoundingBox()) {
					logger.warn("BoundingBox is absent - reset hasBoundingBox to false for "+attElem.getValue("ObjectID/ufid"));					
					representation.setHasBoundingBox(false);
				}
			}
			
			// A null or empty octree clears the stored octree and forces hasOctree to false.
			if (octree != null && octree.length > 0) {			
				representation.setOctree(octree);
				if (!representation.isHasOctree() ) {
					logger.warn("Octree is present - reset hasOctree to true for "+attElem.getValue("ObjectID/ufid"));					
					representation.setHasOctree(true);
				}
			} else {
				representation.setOctree(null);
				if (representation.isHasOctree()) {
					logger.warn("Octree is absent - reset hasOctree to false for "+attElem.getValue("ObjectID/ufid"));					
					representation.setHasOctree(false);
				}
			}
			
			// Always set, using -1 when the value is absent or invalid.
			representation.setAssemblyFeatureBitmask(assemblyFeatureBitmask);
			
		} catch (WTPropertyVetoException wtve) {
			String baseErrMsg = "Failed to set boundingBox or octree for "+attElem.getValue("ObjectID/ufid");
			logger.error(baseErrMsg);
			logger.logException(wtve);
			throw new WTException(wtve, baseErrMsg);		
		}
		
		// Derived-from handling runs last, after all attribute setters have succeeded.
		return importDerivedFromRef(representation, attElem, importer);

	}
	
	
	// Does not set the derived-from link on the representation itself. It records the found
	// contributor's reference string, and possibly the latest config spec flag, in the element's
	// private cache.
	private DerivedImage importDerivedFromRef(DerivedImage representation,
			IxbElement attElem, Importer importer) throws WTException {

		
		// DerivedFrom
		RepresentationContributor imported = null;
		boolean republishable = false;
		
		String republishableStrVal = attElem.getValue(XML_ATTR_REPRESENTATION_REPUBLISHABLE);
		
		// Only "true" in any letter case counts. Anything else, including a missing value, leaves
		// the flag false.
		if (republishableStrVal!=null && republishableStrVal.equalsIgnoreCase("true")) {
			republishable = true;
		}	
		
		IxbElement contributorElement = attElem.getElement(XML_TAG_DERIVED_FROM_OBJ_REF);
		if (contributorElement != null) {
			// findDerivedFrom throws for a blank class name or a missing handler and returns null
			// when the object cannot be found.
			imported = findDerivedFrom(contributorElement, importer);
			
			if (imported==null) {
				logger.warn("Failed to find the derived from object for "
						+ ExpImpForRepresentation.getObjectDisplayID(
								representation, attElem, importer)
						+ ". Ignoring derived from"
						+ (republishable ? " and the republishable flag."
								: "."));
			}
		}
		
		if (imported != null) { 
			// The cache element returned here also receives the latest config spec value below.
			IxbElement privateCache = addPrivateCacheValue(
					attElem,
					XML_ATTR_CACHED_DERIVED_FROM_OID,
					getRefFromObject(imported));
			
			if (republishable) {
				// the republishable flag only applies to EPM structure derived from an EPMDocument
				if (!EPMDocument.class.isInstance(imported) || !DerivationType.EPM.equals(representation.getDerivationType())) {					
					logger.warn("Ignored the republishable flag (i.e. latest config spec) for "
									+ ExpImpForRepresentation.getObjectDisplayID(
											representation, attElem, importer)
									+ ". Not derived from EPM structure of an EPMDocument.");
				} else {					
					privateCache.addValue(XML_ATTR_CACHED_IS_LATEST_CONFIG_SPEC, String.valueOf(republishable));
				}
			}
		} else {
			// Without a contributor, a set republishable flag is only warned about and is never
			// cached.
			if (republishable) {
				logger.warn("Ignored the republishable flag (i.e. latest config spec) for "
						+ ExpImpForRepresentation.getObjectDisplayID(
								representation, attElem, importer)
						+ ". Derived from object is absent or not found");					
			}	
		}
				
		return representation;
	}

	// Creates the private cache child on first use. Later calls add their values to the same child
	// and return it.
	private static IxbElement addPrivateCacheValue(IxbElement elem, String cacheAttr, String cacheAttrValue) throws WTException {
		IxbElement privateCache = getPrivateCache(elem);
		if (privateCache == null) {
			privateCache = elem.addElement(XML_TAG_REP_HANDLER_PRIVATE_CACHE);
		}
		privateCache.addValue(cacheAttr, cacheAttrValue);
		return privateCache;
	}
	
	private static IxbElement getPrivateCache(IxbElement elem) throws WTException {
		// Returns null when no cache child has been added yet.
		IxbElement privateCache = elem.getElement(XML_TAG_REP_HANDLER_PRIVATE_CACHE);

		return privateCache;
	}
	
	// Returns null for a null element or an object that cannot be found. Throws when the class
	// name is blank or no reference handler exists for it.
	private RepresentationContributor findDerivedFrom(IxbElement derivedFromEl, Importer importer) throws WTException {
		
		if (derivedFromEl == null) {
			return null;
		}
		
		RepresentationContributor imported = null;
		
		String objClsName = derivedFromEl.getValue("ClassName");
		if (objClsName == null || (objClsName = objClsName.trim()).isEmpty() ) {
			// The parent is the representation element, which carries the ObjectID/ufid used in
			// the message.
			String errMsg = "Class name absent for "+XML_TAG_DERIVED_FROM_OBJ_REF+" of "+derivedFromEl.getParent().getValue("ObjectID/ufid");
			throw new WTException(errMsg);
		} 

		ImpOfObjectRefIfc impHandler = IxbRefHandlersManager.getImpRefHandler(importer, objClsName);
		if (impHandler != null) {
			try {
				// The not-found exception is swallowed, so a missing object yields null.
				imported = (RepresentationContributor) impHandler.findObjectFromXML(derivedFromEl,importer);
			} catch (IXBObjectNotFoundException e1) {
				// not found is handled below
			}
			
			if (imported == null) {
				logger.devLog("Failed to find Representable for "+derivedFromEl.getParent().getValue("ObjectID/ufid"));
			}
		} else {
			String errMsg = "No "+objClsName+" ObjectRef handler found for "+ XML_TAG_DERIVED_FROM_OBJ_REF+" of "+derivedFromEl.getParent().getValue("ObjectID/ufid");
			throw new WTException(errMsg);
		}

		return imported;
	}


	// Absent text and the literal "null" both mean no octree. If any group is not a valid box, the
	// whole octree is discarded and null is returned.
	private static BoundingBox[] createOctree(String octreeStr, IxbElement attElem) throws WTException {

		
		BoundingBox[] octree = null;
		
		if (octreeStr == null || octreeStr.equals("null")) {
			return null;
		}
		
		// Splitting on '|' leaves spaces around each group. createBoundingBox tokenizes on
		// whitespace, so those spaces are harmless.
		StringTokenizer st = new StringTokenizer(octreeStr, "|");
		int cIndex = 0;
		// Text made only of separators, such as "|||", yields zero tokens and returns null.
		int c = st.countTokens();
		if (c < 1) {
			logger.warn("BoundingBox is present - reset hasBoundingBox to true for "+attElem.getValue("ObjectID/ufid"));					
			return null;
		}		
		// The array is sized from the token count, so each parsed group fills exactly one slot.
		octree = new BoundingBox[c];
		
		while (st.hasMoreTokens()) {
			String bindBoxAsStr = st.nextToken();
			BoundingBox boundingBox = createBoundingBox(bindBoxAsStr, attElem);
			if (boundingBox == null) {
				logger.warn("Ignored invalid octree '"+octreeStr+"' for "+attElem.getValue("ObjectID/ufid"));	
				return null;
			}
			octree[cIndex++] = boundingBox;
		}		
		return octree;
	}

	// Absent text and the literal "null" yield null. Any count of whitespace tokens other than
	// six, such as "1 2 3 4 5", is logged and yields null. A non-numeric token throws
	// NumberFormatException to the caller.
	private static BoundingBox createBoundingBox(String bindingBoxStr, IxbElement attElem) throws WTException {
		
		if (bindingBoxStr == null || bindingBoxStr.equals("null")) {
			return null;
		}
		
		BoundingBox boundingBox = null;
		StringTokenizer st = new StringTokenizer(bindingBoxStr);
		int c = st.countTokens();
		
		if (c!=6) {
			logger.warn("Ignored invalid BoundingBox '"+bindingBoxStr+"' for "+attElem.getValue("ObjectID/ufid"));
			return null;
		}
		// The first three tokens form the lower corner and the last three the upper corner,
		// matching the export order.
		Point3d lower = new Point3d(new Double(st.nextToken()).doubleValue(), 
				new Double(st.nextToken()).doubleValue(),
				new Double(st.nextToken()).doubleValue());
		Point3d upper = new Point3d(new Double(st.nextToken()).doubleValue(),
				new Double(st.nextToken()).doubleValue(),
				new Double(st.nextToken()).doubleValue());
		boundingBox = new BoundingBox(lower, upper);
				
		return boundingBox;
	}
	

	private static AssemblyFeatureBitmask createAssemblyFeatureBitmask(String strVal, IxbElement attElem) throws WTException {
		
		// -1 is kept when the value is absent or unparsable.
		AssemblyFeatureBitmask assemblyFeatureBitMask = new AssemblyFeatureBitmask(-1); // default value, when there is no assemblyFeatureBitmask attr. 

		if (strVal == null) {
			return assemblyFeatureBitMask;
		}
		
		try {
			// Non-numeric text such as "abc" throws here, is logged, and keeps -1.
			int bitMask = Integer.parseInt(strVal);
			assemblyFeatureBitMask = new AssemblyFeatureBitmask (bitMask);
		} catch(NumberFormatException nfe) {
			logger.warn("Ignored invalid assebmleyFeatureBitmask '"+strVal+"' for "+attElem.getValue("ObjectID/ufid"));
		}		
		return assemblyFeatureBitMask;
	}
	
	
	// Throws when repContent is missing. Returns true only when repContent has at least one repCI
	// child.
	private static boolean isRepCliElementPresent (IxbElement elem) throws WTException {
		
		IxbElement repContentEle = elem.getElement("repContent");
		if(repContentEle == null ) {
			throw new WTException("Missing "+ "repContent");
		}
		
		// A null enumeration is treated the same as an empty one.
		Enumeration repCL = repContentEle.getElements("repCI");		
		if (repCL!=null && repCL.hasMoreElements()) {
			return true;
		}
		return false;
	}

}
