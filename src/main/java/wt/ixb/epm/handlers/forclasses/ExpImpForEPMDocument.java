/*
 * Moves EPMDocument objects to and from the XML form used by export and import, handing each group
 * of attributes to a matching attribute handler through IxbHndHelper. On export,
 * exportCommonAttributes writes the identity, master and version groups, and
 * exportEPMDocumentAttributes adds lifecycle, content, parameter, access and root-item data;
 * references use a reduced common set under an EPMDocRef child. On import, conflicts are checked,
 * new or empty documents are built, attributes are applied before and after store, and the
 * importer's lifecycle flags decide at which of those points the lifecycle is imported. PLM
 * imports take their own path in storeObjects: documents are saved directly, built from a template
 * or passed to the base class. Their member links are gathered into a cache held by
 * ExpImpCacheHelper, which finalizeImport removes and processes.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMApplicationType;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMContextHelper;
import wt.epm.EPMDocSubType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.familytable.EPMFeatureValueContainerLink;
import wt.epm.familytable.EPMParameterValueContainerLink;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.structure.EPMContainedIn;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMVariantLink;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.iba.value.service.MultiObjIBAValueDBService;
import wt.inf.container.WTContainerRef;
import wt.ixb.actor.delegates.PLMActorDelegateHelper;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.epm.handlers.DebugHelper;
import wt.ixb.epm.handlers.DesignAssemblyHelper;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.epm.handlers.PLMHelper;
import wt.ixb.epm.handlers.PackageHelper;
import wt.ixb.epm.handlers.forattributes.ExpForPLMFTContentAttr;
import wt.ixb.epm.handlers.forattributes.ExpImpForEPMContentAttr;
import wt.ixb.epm.handlers.forattributes.ExpImpForWindchillAuthoredCADContentAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForAlternateRepresentationAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMCADReferenceControlAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMDocAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMDocumentMasterAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMExtentsAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMFeatureValueAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMObjectAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMParameterDataAttr;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMParameterValueAttr;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForLifecycleHistoryAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.ReferenceHndHelper;
import wt.ixb.publicforhandlers.imp.ExistObjConflict;
import wt.ixb.util.IXBVersionHelper;
import wt.pom.Transaction;
import wt.query.ClassTableExpression;
import wt.query.WhereExpression;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.Versioned;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;

// Handler to import/export EPMDocument objects
@ExportableType(handlerType="Class", className=EPMDocument.class,
		generateCode=false, superClass=ExpImpForVersionedObject.class,
		rootTag="EPMDocument")
public class ExpImpForEPMDocument
	extends _ExpImpForEPMDocument
	implements ExpImpOfObjectRefIfc
{
	/**
	 * One static logger for every handler instance; printout writes to it at debug level as well
	 * as to the development log.
	 */
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMDocument.class);
	
	public static final String IXB_STANDALONED = "wt.ixb.epm.ExpImpForEPMDocument.IXB_STANDALONED";

	public ExpImpForEPMDocument() {}

	// --- support for common attributes ---

	@Override
	protected String getRootTag() {
		// Same tag as the rootTag given in the ExportableType annotation on the class.
		return "EPMDocument";
	}

	// --- object exporter ---
	
	@Override
	protected void exportAttributes(Object object, IxbElement element, Exporter exporter)
		throws WTException
	{
		// Any object that is not an EPMDocument fails here with a ClassCastException before
		// anything is written.
		final EPMDocument doc = (EPMDocument)object;
		printout("exportAttributes(Object, IxbElement, Exporter): " + IxbHndHelper.getDisplayIdentityForIxb(doc));
		
		// Passing false selects the full common set, which includes CAD reference control, extents
		// and domain folder; exportObjectRef passes true to get the reduced set.
		exportCommonAttributes(doc, element, exporter, false);
		exportEPMDocumentAttributes(doc, element, exporter);
	}
	
	protected void exportEPMDocumentAttributes(EPMDocument doc, IxbElement element, Exporter exporter)
		throws WTException
	{
		final String windchillApp = "WINDCHILL";

		IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, doc, element, exporter);
		
		IxbHndHelper.exportAttribute(ExpImpForLifecycleHistoryAttr.class, doc, element, exporter);
		
		IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, doc, element, exporter);
		
		// Calls equals on the document's authoring application, so a document with no authoring
		// application would throw NullPointerException here.
		boolean isWindchillAuthored = doc.getAuthoringApplication().equals(EPMAuthoringAppType.toEPMAuthoringAppType(windchillApp));
		boolean isInstanceOrGeneric = doc.isInstance() || doc.isGeneric();
		// ExpImpForEPMContentAttr is used whenever the format is not PLM, or when the document is
		// neither Windchill-authored nor an instance or generic; only PLM exports of
		// Windchill-authored, instance or generic documents reach the else branch.
		if (!isWindchillAuthored && !isInstanceOrGeneric ||
			!exporter.getContextData().getFormatType().equals(ExportImportFormatType.PLM_FORMAT))
		{
			IxbHndHelper.exportAttribute(ExpImpForEPMContentAttr.class, doc, element, exporter);
		}
		else {
			// PLM format for Windchill-authored, instance or generic documents: the content handler depends on the primary content

			ContentItem primaryContent = null;
			// Primary content is only looked up for FormatContentHolder documents; for any other
			// document it stays null, and the choice falls to the authoring and instance tests.
			if (doc instanceof FormatContentHolder) {
				primaryContent = ContentHelper.getPrimary(doc);
			}

			// With primary content the normal content handler still applies. Without it, a
			// Windchill-authored document gets ExpImpForWindchillAuthoredCADContentAttr, which
			// wins even when the document is also a generic, and a non-Windchill instance or
			// generic gets ExpForPLMFTContentAttr.
			if (primaryContent != null) {
				IxbHndHelper.exportAttribute(ExpImpForEPMContentAttr.class, doc, element, exporter);
			}
			else if (isWindchillAuthored) {
				// Windchill-authored document without primary content
				IxbHndHelper.exportAttribute(ExpImpForWindchillAuthoredCADContentAttr.class, doc, element, exporter);
			}
			else if (isInstanceOrGeneric) {
				// instance or generic without primary content
				IxbHndHelper.exportAttribute(ExpForPLMFTContentAttr.class, doc, element, exporter);
			}
		}

		IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, doc, element, exporter);
		
		IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, doc, element, exporter);
		
		IxbHndHelper.exportAttribute(ExpImpForEPMParameterDataAttr.class, doc, element, exporter);

		// Written as a plain value; importObjectAttributes reads it back with getBooleanValue and
		// applies it only when present.
		element.addValue("isMissingDependents", doc.isMissingDependents());

		IxbHndHelper.exportAttribute(ExpImpForEPMFeatureValueAttr.class, doc, element, exporter);

		IxbHndHelper.exportAttribute(ExpImpForEPMParameterValueAttr.class, doc, element, exporter);

		IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, doc, element, exporter);
		
		IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, doc, element, exporter);

		IxbHndHelper.exportAttribute(ExpImpForAlternateRepresentationAttr.class, doc, element, exporter);

		// The root model item is exported as a ufid string; getRootModelItem resolves that same
		// rootItemUfid value on import.
		ModelItem rootModelItem = doc.getRootItem();
		if (rootModelItem != null) {
			element.addValue("rootItemUfid", IxbHndHelper.getUfidString(rootModelItem, exporter));
		}

		// Both template flags are written only when the document has a template; otherwise neither
		// value appears in the element.
		if (doc.getTemplate() != null) {
			element.addValue("TemplatedTemplate",doc.getTemplate().isTemplated());
			element.addValue("EnabledTemplate",doc.getTemplate().isEnabled());
		}
	}

	// --- object importer ---
	// --- checks for conflict, which decides whether object exists and/or can be imported ---

	@Override
	public void checkConflicts(IxbElement element, Importer importer)
		throws WTException
	{
		// Conflicts raised in generalConflictSet while this runs are attributed to this document's
		// display ID; the ID is set back to an empty string once the checks are done.
		importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(element, importer));
		
		// Null when no matching document already exists in the target system.
		Object object = _findAmongExistingObjects(element, importer);
		boolean shouldPerformConflictResolution = importer.shouldPerformConflictResolution();
		if (shouldPerformConflictResolution) {
			// An existing-object conflict is recorded whenever resolution is requested, even when
			// no object was found, in which case its ufid and identity are null; a found object
			// must be both Federatable and RevisionControlled for the casts to succeed.
			importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(element, getObjectDisplayID(element, importer),
					(object != null) ? IxbHndHelper.getUfidOfObject((Federatable)object): null,
					(object != null) ? ((RevisionControlled)object).getIdentity() : null));
		}
		// The attribute-level checks run whether or not existing-object conflict resolution was
		// requested.
		checkEPMDocumentConflicts(element, importer, object);
		
		importer.generalConflictSet.setCurrentObjectID("");
	}

	@Override
	public void checkConflicts(List<IxbElement> elements, Importer importer)
		throws WTException
	{
		// Batch form: a single lookup for all elements, giving one pair per element with a null
		// object where nothing exists yet.
		List<ElementObjectPair> pairs = _findAmongExistingObjects(elements, importer);
		
		for (ElementObjectPair pair : pairs) {
			IxbElement element = pair.element;
			Object object = pair.object;
			
			importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(element, importer));
			boolean performConflictResolution = importer.shouldPerformConflictResolution();
			if (performConflictResolution) {
				importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(element, getObjectDisplayID(element, importer),
						(object != null) ? IxbHndHelper.getUfidOfObject((Federatable)object): null,
						(object != null) ? ((RevisionControlled)object).getIdentity() : null));
			}
		}
		// Cleared before the attribute checks, so conflicts from the batch attribute checks are
		// not tied to the last document in the loop.
		importer.generalConflictSet.setCurrentObjectID("");
		
		checkEPMDocumentConflictsBatch(pairs, importer);		
	}
	
	protected void checkEPMDocumentConflicts(IxbElement element, Importer importer, Object anObject)
		throws WTException
	{
		// PLM imports skip every attribute-level conflict check; only the existing-object conflict
		// from the caller applies.
		if (!PLMHelper.isPLMImport(importer)) {
			IxbHndHelper.checkConflictForAttribute(ExpImpForUfidAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForEPMObjectAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForEPMDocumentMasterAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForEPMDocAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForTeamAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForVersionAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForDomainFolderAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleHistoryAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForEPMContentAttr.class, anObject, element, importer);			
			IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForEPMParameterDataAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForAdHocAclEntrySetAttr.class, anObject, element, importer);
			IxbHndHelper.checkConflictForAttribute(ExpImpForSecurityLabelsAttr.class, anObject, element, importer);
		}
	}
	
	/**
	 * Runs the same fifteen handlers in the same order as checkEPMDocumentConflicts, so a handler
	 * added to one list needs adding to the other.
	 */
	protected void checkEPMDocumentConflictsBatch(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		if (!PLMHelper.isPLMImport(importer)) {
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEPMObjectAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEPMDocumentMasterAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEPMDocAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTeamAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForVersionAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForDomainFolderAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleHistoryAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEPMContentAttr.class, pairs, importer, this);			
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForEPMParameterDataAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, pairs, importer, this);
			IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, pairs, importer, this);
		}
	}

	// --- class name ---
	
	@Override
	public String getObjectClassName() {
		return "wt.epm.EPMDocument";
	}

	@Override
	public String getObjectMasterClassName() {
		return "wt.epm.EPMDocumentMaster";
	}

	@Override
	public String getMasterKey(Mastered persistentMaster) throws WTException {
		// A null master yields a null key; otherwise the key is the master's document number,
		// which needs the master to be an EPMDocumentMaster.
		return (persistentMaster == null)
			   ? null
			   : ((EPMDocumentMaster)persistentMaster).getNumber();
	}

	// --- PLM ---
	
	@Override
	public void prepareForImport(List<IxbElement> elements, Importer importer)
		throws WTException
	{
		// The base preparation runs first, for every import type, before the package-specific
		// filtering below.
		super.prepareForImport(elements, importer);
		printout("prepareForImport - Context { "+ importer.getContextData().getIXApplicationContext() + " }");
		
		// For package imports, a document authored by Arbortext, IsoDraw or Galaxy whose
		// externalTypeId contains DynamicDocument or BurstConfiguration is flagged with
		// setObjectIgnored and stays in the list. Both values must be present, because a missing
		// one throws NullPointerException.
		if(PackageHelper.isPackageImport(importer) && elements.size() > 0) {
			
			List<IxbElement> ignoreList = new ArrayList<IxbElement>();
			for (IxbElement element : elements) {
				String docName = element.getValue("name");
				String authoringApp = element.getValue("authoringApplication");
				String externalTypeId = element.getValue("externalTypeId");
				
				if (authoringApp.equalsIgnoreCase("ARBORTEXT") || authoringApp.equalsIgnoreCase("ISODRAW") || authoringApp.equalsIgnoreCase("GALAXY")) {
					if (externalTypeId.contains("DynamicDocument") || externalTypeId.contains("BurstConfiguration")) {						
						setObjectIgnored(element, true);
						printout("Document '" + docName + "' authored by '" + authoringApp + "' is ignored from import.");
					}
				}
			}
			if (ignoreList.size() > 0) {
				elements.removeAll(ignoreList);
			}
		}
	}

	@Override
	protected List<ElementObjectPair> findAmongExistingObjectsInternal(List<IxbElement> elements, Importer importer)
		throws WTException
	{
		// A null list counts as empty for the check loop but is still passed on to the base
		// lookup; each element goes through EPMHndHelper.isActionSupported first.
		int size = (elements == null) ? 0 : elements.size();
		for (int i = 0; i < size; i++) {
			EPMHndHelper.isActionSupported(elements.get(i));
		}
		return super.findAmongExistingObjectsInternal(elements, importer);
	}

	@Override
	public Versioned createNewObject(IxbElement element, Importer importer)
		throws WTException
	{
		EPMDocument aNewObject = null;
		// The number is read once and used both as the document number and as the default CAD
		// name.
		String ibaNumber = element.getValue("number");
		if (PLMHelper.isPLMImport(importer)) {
			// In PLM imports the element is replaced by one with an updated authoring application,
			// and every later getValue reads from that replacement.
			element = PLMHelper.updateAuthoringApplication(element, importer);
			printout("createNewObject: Processing " + ibaNumber + " "+ PLMHelper.getAuthoringApplication(importer));
		}
		else {
			printout("createNewObject: Processing " + ibaNumber);
		}
		
		// The Exception is created only to capture the caller's stack for trace output; it is
		// never thrown.
		if (logger.isTraceEnabled()) {
			logger.trace("createNewObject: Called From:");
			for (StackTraceElement elem : new Exception().getStackTrace()) {
				logger.trace(elem);
			}
		}

		String name = element.getValue("name");
		String epmDocType = element.getValue("epmDocType");
		String epmDocSubType = element.getValue("epmDocSubType");
		String application = element.getValue("authoringApplication");
		String cadName = element.getValue("CADName");

		// The type, subtype and authoring application are converted from the XML strings before
		// the document is built.
		EPMDocumentType type = EPMDocumentType.toEPMDocumentType(epmDocType);
		EPMDocSubType subType = EPMDocSubType.toEPMDocSubType(epmDocSubType);

		EPMAuthoringAppType authoringApplication = EPMAuthoringAppType.toEPMAuthoringAppType(application);
		
		// CADName falls back to the number only when the XML has none and the conflict set says
		// override. For example, number "ABC.PRT" with no CADName and override on gives cadName
		// "ABC.PRT"; without override a null CAD name is passed on.
		if (cadName == null && importer.generalConflictSet.shouldOverride()) {
			// no CADName in the XML: default it to the number
			printout("createNewObject: CADName is null in xml, set its default value : "+ibaNumber);
			cadName = new String(ibaNumber);
		}
		
		// The GlobalId value becomes the new document's birth ufid.
		String birthUfid = element.getValue("GlobalId");

		// The EPM application context is switched to the element's owner application before
		// newEPMDocument runs.
		setEPMApplicationContext(element);
		
		try {
			EPMDocument newObject = EPMDocument.newEPMDocument(ibaNumber, name, authoringApplication, type, cadName, birthUfid);
			newObject.setDocSubType(subType);

			// The lifecycle is imported here unless the importer defers it to after store; the
			// flag set below stops importEPMDocumentAttributes from importing it a second time.
			if (!importer.isImportLifeCycleAfterStore()) {
				newObject = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, newObject, element, importer);
				importer.setLifeCycleAlreadyImported(true);
			}

			// The version handler runs last, and the object it returns is the one handed back to
			// the caller.
			aNewObject = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, newObject, element, importer);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		printout("createNewObject: Created(" + EPMLogHelper.toString(aNewObject) + ")");
		return aNewObject;
	}
	
	@Override
	public Object createObject(IxbElement element, Importer importer)
			throws WTException {
		
		Object aNewObject = null;
		
		String ibaNumber = element.getValue("number");
		
		// In a PLM import an invalid element produces no document: the method returns null after
		// recording the document in the missing-documents cache.
		if (PLMHelper.isPLMImport(importer)) {
			
			if (!isValidObject(element, importer)) {
				
				collectInfoAboutMissingObj(element, importer);
				return aNewObject;
			}
			else {
				
				element = PLMHelper.updateAuthoringApplication(element, importer);
			}
		}
		
		printout("------------------------------------------------------------");

		printout("createObject: Processing " + ibaNumber);

		setEPMApplicationContext(element);
		
		// The base class builds the document; the result is cast to EPMDocument for the
		// predecessor logging below.
		aNewObject = (EPMDocument)super.createObject(element, importer);
		String predecessorInfo = "";
		// Predecessor details are added to the log line only when the new document has iteration
		// info.
		if (aNewObject != null) {
			
			if (null != ((EPMDocument)aNewObject).getIterationInfo()) {
				
				predecessorInfo =  " Predecessor(" + EPMLogHelper.toString(((EPMDocument)aNewObject).getIterationInfo().getPredecessor() + ")");
			}			
		}
		printout("createObject: Created (" + PersistenceHelper.getObjectIdentifier((EPMDocument)aNewObject) + ")"
				+ predecessorInfo);

		return aNewObject;
	}
	
	/**
	 * Adds entry in Cache to collect doc information for info message at the end of import cycle
	 */
	private void collectInfoAboutMissingObj(IxbElement element, Importer importer) throws WTException {	 		
		// The cache key is the master ufid, falling back to masterLocalId; the value is the
		// display string built by getObjectDisplayID.
		String masterUfid = element.getValue("masterUfid");
		if (masterUfid == null) 	{
			masterUfid = element.getValue("masterLocalId");
		}
		printout("createObject: PLMImport found missing CAD module - master objId: " + masterUfid);
		ExpImpCacheHelper.getDocIdsDisplayInfoCache().put(masterUfid, getObjectDisplayID(element, importer));
	}

	// --- object/objectAttribute importer ---

	@Override
	public Object importObjectAttributes(Object object, IxbElement element, Importer importer)
		throws WTException
	{
		EPMDocument epmDoc = (EPMDocument)object;
		String ibaNumber = element.getValue("number");
		logger.debug("importObjectAttributes: " + ibaNumber + " " + EPMLogHelper.toString(epmDoc));
		
		if (logger.isTraceEnabled()) {
			logger.debug("importObjectAttributes: Called From:");
			for (StackTraceElement elem : new Exception().getStackTrace()) {
				logger.debug(elem);
			}
			if (PLMHelper.isPLMImport(importer)) {
				DebugHelper.save(logger, element, "EPMDocument-"+element.getValue("CADName"));
				DebugHelper.printIBAs(logger, element, importer);
			}
		}

		// Any exception raised while importing attributes is printed and logged rather than
		// thrown, and the caller receives null in place of the document.
		try {
			epmDoc = importEPMDocumentAttributes(epmDoc, element, importer);

			// An absent isMissingDependents value leaves the document's current setting untouched.
			Boolean isMissingDependents = element.getBooleanValue("isMissingDependents");
			if (isMissingDependents != null) {
				epmDoc.setMissingDependents(isMissingDependents.booleanValue());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.devExc(ex, "ExpImpForEPMDocument.importObjectAttributes: could not import attributes; number=<" + ibaNumber + ">");
			epmDoc = null;
		}
		return epmDoc;
	}

	protected EPMDocument importEPMDocumentAttributes(EPMDocument epmDoc, IxbElement element, Importer importer)
		throws WTException
	{
		// Master attributes are applied first, with the document itself passed as the master
		// argument.
		epmDoc = (EPMDocument)importObjectMasterAttributes(epmDoc, element, importer);

		// Imported here only when it is neither deferred nor already done by createNewObject or
		// createEmptyObject. For example, with deferral off after createNewObject has run,
		// isLifeCycleAlreadyImported is true and this step is skipped.
		if (!importer.isImportLifeCycleAfterStore() && !importer.isLifeCycleAlreadyImported()) {
			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, epmDoc, element, importer);
		}
		
		epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, epmDoc, element, importer);

		// The ImportNonVersionedAttr action skips the IBA, EPM object, document, CAD reference,
		// extents and type definition groups; folder, ACL, security labels and root item are still
		// imported.
		String action = IxbHndHelper.getActionName(element, importer);
		if(!action.equals("ImportNonVersionedAttr"))
			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, epmDoc, element, importer);

		// For a package import that updates an existing document, only the master, lifecycle,
		// folder and IBA steps above apply, and the rest is returned unchanged.
		if(isUpdateObject(epmDoc) && PackageHelper.isPackageImport(importer))
			return epmDoc;

		if(!action.equals("ImportNonVersionedAttr"))
		{
			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMObjectAttr.class, epmDoc, element, importer);

			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMDocAttr.class, epmDoc, element, importer);
			
			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMCADReferenceControlAttr.class, epmDoc, element, importer);
			
			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMExtentsAttr.class, epmDoc, element, importer);

			epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, epmDoc, element, importer);			
		}

		epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, epmDoc, element, importer);
		
		epmDoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class, epmDoc, element, importer);
		
		epmDoc = importRootModelItemAttribute(epmDoc, element, importer);
		
		return epmDoc;
	}

	/**
	 * When a root item resolves it is set on the document; a veto is logged and rethrown as
	 * WTException.
	 */
	private EPMDocument importRootModelItemAttribute(EPMDocument epmdoc, IxbElement element, Importer importer) throws WTException {
		ModelItem rootItem = getRootModelItem(element, importer);
		if (rootItem != null) {
			try {
				epmdoc.setRootItem(rootItem);
			}
			catch (WTPropertyVetoException e) {
				LogHelper.devExc(e, "ExpImpForEPMDocument.importObjectAttributes: could not set root Model Item");
				throw new WTException(e);
			}
		}
		return epmdoc;
	}
	
	/**
	 * Without a rootItemUfid the result is null and the document keeps its root item. Package
	 * imports resolve the ufid directly, and other imports map the old exported id to the object
	 * created during this import.
	 */
	private ModelItem getRootModelItem(IxbElement element, Importer importer) throws WTException {
		ModelItem rootItem = null;
		String rootItemUfid = element.getValue("rootItemUfid");
		if (rootItemUfid != null) {
			boolean isPackageImport = PackageHelper.isPackageImport(importer);
			rootItem = (ModelItem) ((isPackageImport) ? IxbHndHelper.getObjectOfUfid(rootItemUfid) : IxbHndHelper.getNewObjectByOldObjectId(rootItemUfid, importer));
			printout("getRootModelItem found " + EPMLogHelper.toString(rootItem) + " using " + rootItemUfid + ((isPackageImport) ? " (PackageImport)" : ""));
		}
		return rootItem;
	}
	
	@Override
	public Object importObjectMasterAttributes(Object master, IxbElement element, Importer importer)
			throws WTException {

		// Both the pre-store and post-store attribute paths go through this call for master data.
		return IxbHndHelper.importAttribute(ExpImpForEPMDocumentMasterAttr.class, master, element, importer);
	}
	
	public void importObjectsMasterAttributes(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		// Batch counterpart, used by importEPMDocumentsAttributesAfterStore for all pairs at once.
		IxbHndHelper.importAttributeBatch(ExpImpForEPMDocumentMasterAttr.class, pairs, importer);
	}

	@Override
	public Object importObjectAttributesAfterStore(Object anObject, IxbElement element, Importer importer)
		throws WTException
	{
		// Homogeneous PLM imports return at once, because PLMImportAfterStore already applied
		// their after-store attributes inside storeObjects.
		if (PLMHelper.isPLMImport(importer) && PLMHelper.isHomogeneous(importer)) {
			return anObject;
		}
		
		String ibaNumber = element.getValue("number");
		printout("importObjectAttributesAfterStore: " + ibaNumber);

		EPMDocument epmDoc = importEPMDocumentAttributesAfterStore((EPMDocument)anObject, element, importer);
		// The birth ufid is stored only after all other after-store attributes are in place.
		storeObjectsBirthUfid(anObject, element, importer);
		return epmDoc;
	}
	
	@Override
	public List<ElementObjectPair> importObjectsAttributesAfterStore(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		// Same homogeneous PLM short-cut as the single-object form, with the pairs returned
		// unchanged.
		if (PLMHelper.isPLMImport(importer) && PLMHelper.isHomogeneous(importer)) {
			return pairs;
		}
		
		importEPMDocumentsAttributesAfterStore(pairs, importer);
		storeObjectsBirthUfid(pairs, importer);
		
		return pairs;
	}

	/**
	 * Per-object mirror of importEPMDocumentsAttributesAfterStore; both should apply the same
	 * handlers under the same conditions.
	 */
	protected EPMDocument importEPMDocumentAttributesAfterStore(EPMDocument epmdoc, IxbElement element, Importer importer)
		throws WTException
	{
		epmdoc = (EPMDocument)importObjectMasterAttributes(epmdoc, element, importer);
		
		// This is where a deferred lifecycle is imported, the counterpart of the pre-store import
		// skipped in createNewObject.
		if (importer.isImportLifeCycleAfterStore()) {
			epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, epmdoc, element, importer);
		}
		
		epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleHistoryAttr.class, epmdoc, element, importer);
		
		// A package import that updates an existing document stops after master, lifecycle and
		// lifecycle history.
		if(isUpdateObject(epmdoc) && PackageHelper.isPackageImport(importer))
			return epmdoc;

		epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForTeamAttr.class, epmdoc, element, importer);

		String action = IxbHndHelper.getActionName(element, importer);
		if(!action.equals("ImportNonVersionedAttr"))
		{
			epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMContentAttr.class, epmdoc, element, importer);
		
			epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMParameterDataAttr.class, epmdoc, element, importer);
		
			epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMFeatureValueAttr.class, epmdoc, element, importer);
		
			epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForEPMParameterValueAttr.class, epmdoc, element, importer);
		}

		// Local id and alternate representations are imported even for the ImportNonVersionedAttr
		// action.
		epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, epmdoc, element, importer);

		epmdoc = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForAlternateRepresentationAttr.class, epmdoc, element, importer);

		return epmdoc;
	}
	
	/**
	 * Unlike the single-object form, lifecycle deferral is checked per element with
	 * isImportLifeCycleAfterStore(element), so only the matching pairs get the lifecycle handler.
	 */
	protected void importEPMDocumentsAttributesAfterStore(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		
		importObjectsMasterAttributes(pairs, importer);
		
		if (pairs != null && !pairs.isEmpty()) {
			List<ElementObjectPair> importLifeCycleAfterStorePairs = new ArrayList<ElementObjectPair>();
			for (ElementObjectPair pair : pairs) {
				if (importer.isImportLifeCycleAfterStore(pair.element)) {
					importLifeCycleAfterStorePairs.add(pair);
				}
			}
			if (!importLifeCycleAfterStorePairs.isEmpty()) {
				IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, importLifeCycleAfterStorePairs, importer);	
			}
		}
		IxbHndHelper.importAttributeBatch(ExpImpForLifecycleHistoryAttr.class, pairs, importer);		
		
		// newPairs leaves out existing documents updated by a package import, which matches the
		// early return in the single-object form.
		List<ElementObjectPair> newPairs = new ArrayList<ElementObjectPair>();
		for (int i = 0; i < pairs.size(); i++) {
			ElementObjectPair pair = pairs.get(i);
			if(!isUpdateObject(pair.object) || !PackageHelper.isPackageImport(importer) ) {
				newPairs.add(pair);
			}
		}
		if(newPairs.size() > 0) {
			IxbHndHelper.importAttributeBatch(ExpImpForTeamAttr.class, newPairs, importer);
			
			// Example: of three pairs, one an existing document in a package import and one with
			// the ImportNonVersionedAttr action, team, local id and alternate representation go to
			// two pairs and the content group to one.
			List<ElementObjectPair> contentPairs = new ArrayList<ElementObjectPair>();
			for(int i = 0; i < newPairs.size(); i++) {
				ElementObjectPair pair = newPairs.get(i);
				String action = IxbHndHelper.getActionName(pair.element, importer);
				if(!action.equals("ImportNonVersionedAttr")) {
					contentPairs.add(pair);
				}
			}
			if(contentPairs.size() > 0) {
				IxbHndHelper.importAttributeBatch(ExpImpForEPMContentAttr.class, contentPairs, importer);
				IxbHndHelper.importAttributeBatch(ExpImpForEPMParameterDataAttr.class, contentPairs, importer);
				IxbHndHelper.importAttributeBatch(ExpImpForEPMFeatureValueAttr.class, contentPairs, importer);
				IxbHndHelper.importAttributeBatch(ExpImpForEPMParameterValueAttr.class, contentPairs, importer);
			}
			
			IxbHndHelper.importAttributeBatch(ExpImpForLocalIdAttr.class, newPairs, importer);			
			IxbHndHelper.importAttributeBatch(ExpImpForAlternateRepresentationAttr.class, newPairs, importer);
		}
	}
	
	/**
	 * Called from storeObjects() for PLM homogeneous imports: imports the lifecycle, team, local id and ufid
	 * of the stored object and remembers the new object for its old id.
	 */
	private EPMDocument PLMImportAfterStore(EPMDocument object, IxbElement element, Importer importer) throws WTException {
				
		// Lifecycle deferral is checked per element, as in the batch after-store path.
		if (importer.isImportLifeCycleAfterStore(element))
		{
			object = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, element, importer);
		}	
		
		object = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForTeamAttr.class, object, element, importer);
		
		object = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, object, element, importer);

		object = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, object, element, importer);
		
		// With masterUfid present, the master is mapped to that old id; otherwise the document is
		// mapped by ObjectID/localId; with neither value nothing is remembered.
		String masterOldId = element.getValue("masterUfid");
		if(masterOldId != null) {
			IxbHndHelper.rememberNewObjectInfoForOldObjectId(object.getMaster(), isMasterNew(object), masterOldId, importer);
		}
		else {
			String ufid = element.getValue("ObjectID/localId");
			if(ufid != null)
				IxbHndHelper.rememberNewObjectInfoForOldObjectId(object, isObjectNew(), ufid, importer);
		}
		
		storeObjectsBirthUfid(object, element, importer);
		
		return object;
	}

	@Override
	public int getImportPriority() throws WTException {
		// A fixed priority value of 50 is reported to the import framework for this type.
		return 50;
	}
	
	// returns "EPMDocument: some-name ( some-number ) version.iteration"
	@Override
	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
		// Example: tag EPMDocument, name "bracket", number "B-1", version A, iteration 3 give
		// "EPMDocument: bracket ( B-1 ) A.3"; a missing value is printed as "null".
		String tag = element.getTag();
		String name = element.getValue("name");
		String number = element.getValue("number");
		String versionId = element.getValue("versionInfo/versionId");
		String iterationId = element.getValue("versionInfo/iterationId");
		return (tag + ": " + name + " ( " + number + " ) " + versionId + "." + iterationId);
	}
	
	// --- object reference exporter/importer ---
	
	@Override
	public void exportObjectRef(Object object, IxbElement parent, Exporter exporter)
		throws WTException
	{
		// A reference is written as an EPMDocRef child that holds only the reduced common
		// attribute set.
		exportCommonAttributes((EPMDocument)object, parent.addElement("EPMDocRef"), exporter, true);
	}
	
	// --- private ---
	
	private void setEPMApplicationContext(IxbElement element) throws WTException
	{
		// With no ownerApplication the default application type is used, and the context is
		// changed only when it differs from the current one.
		String ownerApplication = element.getValue("ownerApplication");
		EPMApplicationType specified = (ownerApplication == null)
									   ? EPMApplicationType.getEPMApplicationTypeDefault()
									   : EPMApplicationType.toEPMApplicationType(ownerApplication);
	
		if (!specified.equals(EPMContextHelper.getApplication()))
		{
			try {
				EPMContextHelper.setApplication(specified);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
	}

	@Override
	public Object findObjectFromXML(IxbElement element, Importer importer) throws WTException {
		// The element must contain an EPMDocRef child, otherwise the chained getElement call fails
		// with NullPointerException.
		IxbElement epmDocRefElement = element.getElement("EPMDocRef");
		// The object already mapped for the referenced ObjectID is tried first. Otherwise an
		// existing document is searched for, and null is returned when it is local or belongs to
		// another remote; any other match is cached as a federated object.
		EPMDocument anObject = (EPMDocument)IxbHndHelper.getObjectByObjectReferenceElement(epmDocRefElement.getElement("ObjectID"), importer);
		if(anObject == null) {
			anObject = (EPMDocument)_findAmongExistingObjects(epmDocRefElement, importer);
			if(anObject != null) {
				if(IxbHndHelper.isObjectLocalOrOtherRemote(anObject, epmDocRefElement, importer))
					return null;

				// cache the federated object.
				boolean expFromBaseline = !objectExistPriorImport(element, importer);
				ReferenceHndHelper.cacheFederatedObject(anObject, epmDocRefElement, importer, expFromBaseline);
			}
		}
		return anObject;
	}
	
	@Override
	public boolean objectExistPriorImport(IxbElement element, Importer importer) throws WTException {
		// True when the referenced ObjectID was not marked as newly created during this import.
		return !IxbHndHelper.getObjectIsNewByObjectReferenceElement(element.getElement("EPMDocRef/ObjectID"), importer);
	}

	// --- helper methods ---
	
	protected void exportCommonAttributes(Object object, IxbElement element, Exporter exporter, boolean objectReference)
		throws WTException
	{
		// local Id
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, object, element, exporter);
		
		// ufid
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, object, element, exporter);

		// container path
		IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, object, element, exporter);
		
		// EPM object attributes
		IxbHndHelper.exportAttribute(ExpImpForEPMObjectAttr.class, object, element, exporter);
		
		// master
		IxbHndHelper.exportAttribute(ExpImpForEPMDocumentMasterAttr.class, object, element, exporter);
		
		// doc attribute
		IxbHndHelper.exportAttribute(ExpImpForEPMDocAttr.class, object, element, exporter);

		// Object references skip CAD reference control, extents and domain folder, while version
		// info is always written last.
		if(!objectReference) {
			// cad reference control attribute
			IxbHndHelper.exportAttribute(ExpImpForEPMCADReferenceControlAttr.class, object, element, exporter);

			// extent attribute
			IxbHndHelper.exportAttribute(ExpImpForEPMExtentsAttr.class, object, element, exporter);

			IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, object, element, exporter);
		}
		// version info
		IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, object, element, exporter);
	}
	
	/**
	 * The development log gets the class-name prefix; the logger gets the bare message.
	 */
	private static void printout (String msg)
	{
		LogHelper.devLog("ExpImpForEPMDocument." + msg);
		logger.debug(msg);
	}

	@Override
	public void removeAllLinks(Object object) throws WTException {
		EPMDocument doc = (EPMDocument)object;
		
		printout("removeAllLinks: object is " + PersistenceHelper.getObjectIdentifier(doc));

	    // A one-element array, because EPMQueryHelper.buildExpression takes an array of ids.
	    long[] lids = {PersistenceHelper.getObjectIdentifier(doc).getId()};

	    // Parallel to attrs: entry i of each array belongs together, so a new link class needs its
	    // column added at the same position.
	    Class[] linkClasses = { EPMMemberLink.class,
								EPMDescribeLink.class,
								EPMReferenceLink.class,
								EPMVariantLink.class,
								EPMFeatureValueContainerLink.class,
								EPMParameterValueContainerLink.class,
								EPMContainedIn.class,
								ModelItemContainedIn.class
							  };

		// EPMDescribeLink is matched on its role B reference and every other link class on role A,
		// each against the document's id.
		String[] attrs = { "roleAObjectRef.key.id",
		                   "roleBObjectRef.key.id",
		                   "roleAObjectRef.key.id",
		                   "roleAObjectRef.key.id", 
		                   "roleAObjectRef.key.id",
		                   "roleAObjectRef.key.id",
		                   "roleAObjectRef.key.id",
		                   "roleAObjectRef.key.id"
		                 };

		DeleteBatchSpec spec;
		try {
			// Each link class is cleared with a single batch delete, and the number of rows
			// removed is logged for each.
			for (int i = 0; i < linkClasses.length; i++) {
				WhereExpression where = EPMQueryHelper.buildExpression(linkClasses[i], attrs[i], lids);
				spec = new DeleteBatchSpec(new ClassTableExpression(linkClasses[i]), where);
				int nlink = PersistenceServerHelper.manager.execute(spec);
				printout("removeAllLinks: Removed " + nlink + " " + linkClasses[i].getName());
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}
	
	@Override
	public Folder getCheckoutFolder(String baselineWorkspaceName, WTContainerRef container)
		throws WTException
	{
		try
		{
			// The workspace name is passed to the user log under message key "113", and the
			// workspace's folder becomes the checkout folder.
			EPMWorkspace workspace = getWorkspace(baselineWorkspaceName, container);
			LogHelper.userLog("113", workspace.getName(), 10);
			return workspace.getFolder();
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}
	
	@Override
	public Versioned createEmptyObject(IxbElement element, Importer importer, Mastered master) throws WTException {
		// The empty document receives the supplied master, then follows the same lifecycle rule as
		// createNewObject before its version is imported.
		Versioned newObject = EPMDocument.newEPMDocument();
		
		try {
			newObject.setMaster(master);
		}
		catch (WTPropertyVetoException e) {
			e.printStackTrace();
			throw new WTException(e);
		}

		if (!importer.isImportLifeCycleAfterStore())
		{
			newObject = (EPMDocument)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, newObject, element, importer);
			importer.setLifeCycleAlreadyImported(true);
		}

		newObject = (Versioned)IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, newObject, element, importer);

		return newObject;
	}
	
	private EPMWorkspace getWorkspace(String baselineWorkspaceName, WTContainerRef container)
		throws WTException, WTPropertyVetoException
	{
		return EPMHndHelper.getWorkspace(baselineWorkspaceName, container);
	}
	
	/**
	 * A single batch delete removes every BaselineMember row whose role B id belongs to one of the
	 * given documents.
	 */
	public static void removeFromWorkspace(WTCollection epmDocs) throws WTException
	{
		DeleteBatchSpec spec;
		try
		{
			long[] lids = EPMQueryHelper.extractIds(epmDocs);
			WhereExpression where = EPMQueryHelper.buildExpression(BaselineMember.class, "roleBObjectRef.key.id", lids);
			spec = new DeleteBatchSpec(new ClassTableExpression(BaselineMember.class), where);
			PersistenceServerHelper.manager.execute(spec);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}
	
	/**
	 * Saves one PLM document directly, without the base storeObjects path.
	 */
	private EPMDocument PLMStoreObject(EPMDocument document, IxbElement element, Importer importer) throws WTException {

		DebugHelper.printIBAs(logger, element, importer);

		// When copy-forward is skipped, a one-element collection holding this document is placed
		// in the transaction's global map before the save, replacing any earlier value under that
		// key.
		if (importer.isSkipCopyForwardIBAs()){
			printout("PLMStoreObject: Do not Copy Forward IBA");
			WTCollection todo = new WTArrayList(1);
			todo.add(document);
			Transaction.getGlobalMap().put(MultiObjIBAValueDBService.DO_NOT_COPY_FORWARD_IBAS_KEY, todo);
		}

		// The saved instance returned by the persistence manager replaces the caller's pair
		// object.
		document = (EPMDocument) PersistenceHelper.manager.save(document);

		printout("PLMStoreObject: persisted=" + DebugHelper.toString(document));

		return document;
	}

	@Override
	public List<ElementObjectPair> storeObjects(List<ElementObjectPair> pairs, Importer importer) throws WTException {
		printout("ExpImpForEPMDocument.storeObjects() start");
		
		// Non-PLM imports hand every pair to the base class and return at once.
		if (!PLMHelper.isPLMImport(importer)) {
			pairs = super.storeObjects(pairs, importer);
			
			printout("ExpImpForEPMDocument.storeObjects() end");
			
			return pairs;
		}
		
		// Pairs sent to the base class are gathered here, with their original indexes in
		// segregatedPairsIndexes so the stored results can be written back.
		List<ElementObjectPair> segregatedPairs = new ArrayList<ElementObjectPair>();
		ArrayList<Integer> segregatedPairsIndexes = new ArrayList<Integer>();
		Map<EPMDocument, Map<?, EPMMemberLink>> memberLinkBreadCrumbsMap = new HashMap<EPMDocument, Map<?, EPMMemberLink>>();
		ArrayList<ElementObjectPair> objectsToBeImportedAfterStore = new ArrayList<ElementObjectPair>();
		
		int pairsSize = (pairs == null) ? 0 : pairs.size();
		for (int i = 0; i < pairsSize; i++) {
			ElementObjectPair pair = pairs.get(i);
			EPMDocument object = (EPMDocument) pair.object;
			
			// Pairs that PLMActorDelegateHelper does not flag as needing a PLM store go straight
			// to the base class.
			boolean isRuntimePLM = PLMActorDelegateHelper.isStoreObjectRequired(object, pair.element, importer, this);
			if (!isRuntimePLM) {
				segregatedPairs.add(new ElementObjectPair(pair.element, pair.object));
				segregatedPairsIndexes.add(i);
				
			} else {
				
				//Figure out whether the incoming object is a New Master
				boolean isNewMaster = (PersistenceHelper.isPersistent(object.getMaster()) == false);
				boolean isWorkingCopy = WorkInProgressHelper.isWorkingCopy(object);
				
				//For Debug Purpose:
				if (logger.isDebugEnabled()) {
					StringBuffer methodName = new StringBuffer("storeObject: " + EPMLogHelper.toString(object));
					if (PLMHelper.isHomogeneous(importer)) {
						methodName.append(" (Homo)");
					}
					if (isNewMaster) {
						methodName.append(" New(M)");
					}
					if (!PLMHelper.isNew(object)) {
						methodName.append(" +Predecessor");
					}
					if (isWorkingCopy) {
						methodName.append(" wrk");
					}
					printout(methodName.toString());
				}

				// Homogeneous: a new master is built from a template, a new or working-copy
				// document goes to the base class, and anything else is saved by PLMStoreObject.
				// Every homogeneous pair is queued for PLMImportAfterStore.
				if (PLMHelper.isHomogeneous(importer)) {
					
					if (isNewMaster) {
						// new master: the document is created from a template
						printout("storeObject: Homo - Creating new EPMDoc using template");
						object = DesignAssemblyHelper.newEPMDocument(object, pair.element, importer);
						pair.object = object;
						
					} else if (PLMHelper.isNew(object) || isWorkingCopy) {
						printout("storeObject: Homo - calls super.storeObject(), no predecessor or working copy");
						segregatedPairs.add(new ElementObjectPair(pair.element, pair.object));
						segregatedPairsIndexes.add(i);
					
					} else {
						object = PLMStoreObject(object, pair.element, importer);
						pair.object = object;
					}
					
					// The queue holds the original pair, so for pairs sent to the base class the
					// write-back further down has already put the stored object in place before
					// the after-store loop runs.
					objectsToBeImportedAfterStore.add(pair);
				} else {
					// Heterogeneous pairs are not queued; their after-store attributes come later
					// through importObjectsAttributesAfterStore, which returns early only for
					// homogeneous imports.
					if (PLMHelper.isNew(object) || isWorkingCopy) {
						printout("storeObject: Heter - calls super.storeObject(), no predecessor");
						segregatedPairs.add(new ElementObjectPair(pair.element, pair.object));
						segregatedPairsIndexes.add(i);
						
					} else {
						object = PLMStoreObject(object, pair.element, importer);
						pair.object = object;
					}
				}

				// new masters get an empty link map, others have their member links looked up below
				Map<?, EPMMemberLink> breadCrumbs = (isNewMaster) ? Collections.EMPTY_MAP : null;
				memberLinkBreadCrumbsMap.put(object, breadCrumbs);
			}
		}

		int segregatedPairsSize = segregatedPairs.size();
		if (segregatedPairsSize > 0) {
			segregatedPairs = super.storeObjects(segregatedPairs, importer);
			// Write-back by position: the base class's results must come back in the same order
			// and count as segregatedPairs.
			for (int i = 0; i < segregatedPairsSize; i++) {
				ElementObjectPair newPair = segregatedPairs.get(i);
				int idx = segregatedPairsIndexes.get(i);
				ElementObjectPair pair = pairs.get(idx);
				pair.object = newPair.object;
			}
		}
		
		for (int i = 0; i < objectsToBeImportedAfterStore.size(); i++) {
			ElementObjectPair pair = objectsToBeImportedAfterStore.get(i);
			pair.object = PLMImportAfterStore((EPMDocument)pair.object, pair.element, importer);
		}
		
		// Null entries are resolved now, after storing, with PLMHelper.getMemberLinks, and every
		// entry goes into the shared cache that finalizeImport later removes.
		if (memberLinkBreadCrumbsMap.size() > 0) { 
			Map cache = ExpImpCacheHelper.getMemberLinksCache();
			for (Map.Entry<EPMDocument, Map<?, EPMMemberLink>> entry : memberLinkBreadCrumbsMap.entrySet()) {
				if (entry.getValue() == null) {
					Map linkMap = PLMHelper.getMemberLinks(entry.getKey());
					cache.put(entry.getKey(), linkMap);
					
				} else {
					cache.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("storeObject: Cache=" + EPMLogHelper.toString(cache));
			}
		}
		
		printout("ExpImpForEPMDocument.storeObjects() end");
		
		return pairs;
	}
	
	@SuppressWarnings("rawtypes")
	private static Map getTransactionMap() throws WTException {
		Transaction trn = Transaction.getCurrentTransaction();
		// Returns null when there is no current transaction; otherwise the shared map of a shared
		// transaction, or else the global map.
		return (trn == null) ? null : (trn.isShared() ? Transaction.getSharedMap() : Transaction.getGlobalMap());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void finalizeImport(Importer importer) throws WTException {
		
		// Only PLM imports collect member links, so nothing is done for any other import.
		if (!PLMHelper.isPLMImport(importer)) {
			return;
		}
		
		// Removing the cache means its links are processed once and do not carry over into a later
		// import.
		Map memberLinkCache = ExpImpCacheHelper.removeMemberLinksCache();
		if (memberLinkCache == null || memberLinkCache.size() == 0) {
			return;
		}
		
		logger.debug("finalizeImport: " + EPMLogHelper.toString(memberLinkCache));

		final Map<EPMDocument, Collection<EPMMemberLink>> annotations = new HashMap<EPMDocument, Collection<EPMMemberLink>>();
		for (Map.Entry<EPMDocument, Map<?, EPMMemberLink>> entry : ((Map<EPMDocument, Map<?, EPMMemberLink>>) memberLinkCache).entrySet()) {
			Map<?, EPMMemberLink> linkMap = entry.getValue();
			// Documents with empty link maps, such as new masters, add no annotations but are
			// still validated below.
			if (linkMap != null && linkMap.size() > 0) {
				for (EPMMemberLink link : linkMap.values()) {
					ObjectReference ref = (ObjectReference)link.getRoleAObjectRef();
					printout("finalizeImport: " + link.getName() + " roleA inflated = " + ref.isObjectInflated());
					// Any inflated role A object is deflated from its reference before the links
					// are passed to annotateOrDelete.
					if (ref.isObjectInflated()) {
						// drop the inflated role A object from the reference
						ref.deflate();
					}
				}
				annotations.put(entry.getKey(), linkMap.values());
			}
		}
		// annotate or delete the collected links
		if (annotations.size() > 0) {
			DesignAssemblyHelper.annotateOrDelete(annotations, importer);
		}

		// validate component names
		Set<EPMDocument> components = memberLinkCache.keySet();
		printout("finalizeImport: documents to validate: " + EPMLogHelper.toString(components));
		PLMHelper.validateComponentNames(components);
	}
	
	private boolean isValidObject(IxbElement element, Importer importer) throws WTException {
		// The externalTypeId value is compared with the assembly type. Assemblies are always
		// valid; any other document needs an existing master that has a latest inline version, and
		// lacking either makes createObject skip it.
		String authoringApp = element.getValue("externalTypeId");
		boolean isAssembly = PLMHelper.getAssemblyType().equals(authoringApp);
		boolean isValid = true;
		
		if (!isAssembly) {
			Mastered master = getMaster(element, importer);
			isValid = (master != null);

			if (isValid)
			{
				isValid = (IXBVersionHelper.getLatestInlineVersion(master) != null);
			}
		}

		return isValid;
	}
}
