/*
 * Exports a WTDocument's attributes into an XML element and imports them back, handing each
 * attribute to its own handler class through IxbHndHelper. Export writes a shared set first:
 * identifiers, container path, master, document and version data, plus the folder except for
 * references. It then writes lifecycle, team, type, content, IBA, access and label data, and
 * template attributes last. Import runs in stages: conflict checks against any existing document,
 * creation of a new or empty document, attribute import before store, and attribute import after
 * store, where team, content, history, local id and birth ufid are set. Importer flags decide
 * whether lifecycle, IBA and master attributes are handled before or after store, in both the
 * single-object and the list variants.
 */
package wt.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.List;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forattributes.ExpImpForSecurityLabelsAttr;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.enterprise.RevisionControlled;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForContentAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTeamAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForLifecycleHistoryAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocAttr;
import wt.ixb.handlers.forclasses.attr.ExpImpForWTDocMasterAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForObjectRefHelper;
import wt.ixb.publicforhandlers.ExpImpForTemplateableAttr;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.ExpImpOfObjectRefIfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.ExistObjConflict;
import wt.ixb.util.IXBObjectNotFoundException;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 *
 * The handler for wt.doc.WTDocument XML export/import
 *
 */

@ExportableType(
superClass = ExpImpForVersionedObject.class,
handlerType = "Class",
className = wt.doc.WTDocument.class,
generateCode = false,
rootTag = "WTDocument")
public class ExpImpForWTDocument extends _ExpImpForWTDocument implements ExpImpOfObjectRefIfc {

    @Override
    protected String getRootTag() {
        return "WTDocument";
    }

   //=========== Exporting Stage =============//

    @Override
    protected void exportAttributes(Object ob, IxbDocument ixbDocument, Exporter exporter) throws WTException {
        // The cast to WTDocument sits inside the try, so an object of another type ends in the
        // same catch as any helper failure.
        PP("exportAttributes started");
        try {
            WTDocument object = (WTDocument) ob;
            // False means a full export, so exportCommonAttributes also writes the domain folder;
            // exportObjectRef passes true to leave the folder out.
            boolean forObjectRef = false;
            try (ProfilePoint ppCommon = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__exportAttributes_Common")) {
                // The common attributes run before the document-specific ones, in their own
                // profile point, so the two timings are measured apart.
                exportCommonAttributes(object, ixbDocument, exporter, forObjectRef);
            }
            try (ProfilePoint ppOther = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__exportAttributes_Other")) {
                exportWTDocumentAttributes(object, ixbDocument, exporter);
            }
            PP("exportAttributes finished");
        } catch (Exception e) {
            // Every exception, WTException included, is passed to LogHelper.devExc with the
            // object's string form; whether the caller sees it depends on what devExc does with
            // it.
            LogHelper.devExc(e, "Exception in ExpImpForWTDocument::importObjectAttributes" + ", ob=<" + ob + ">");
        }
    }

    /**
     * Takes Object and IxbElement, not WTDocument and IxbDocument, so exportObjectRef can reuse it
     * and write the same attributes into a child reference element.
     */
    protected void exportCommonAttributes(Object object, IxbElement ixbDocument, Exporter exporter,
            boolean forObjectRef) throws WTException {
        PP("exportCommonAttributes started");
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForWTDocMasterAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForWTDocAttr.class, object, ixbDocument, exporter);
        // A reference written with forObjectRef true carries local id, ufid, container path,
        // master, document and version attributes, but no folder.
        if (!forObjectRef) {
            IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, object, ixbDocument, exporter);
        }
        // Version data is written last in the common set, after the master and document attributes
        // it belongs to.
        IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, object, ixbDocument, exporter);
        PP("exportCommonAttributes finished");
    }

    /**
     * Writes the attributes that only a full export carries: eight through IxbHndHelper and then
     * the template attributes through a static helper of their own.
     */
    protected void exportWTDocumentAttributes(WTDocument object, IxbDocument ixbDocument, Exporter exporter)
            throws WTException {
        PP("exportWTDocumentAttributes started");
        IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForLifecycleHistoryAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForTeamAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForContentAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, object, ixbDocument, exporter);
        IxbHndHelper.exportAttribute(ExpImpForSecurityLabelsAttr.class, object, ixbDocument, exporter);

        // Template attributes go through ExpImpForTemplateableAttr directly rather than
        // IxbHndHelper.exportAttribute, and they are written after the security labels.
        wt.ixb.publicforhandlers.ExpImpForTemplateableAttr.exportTemplateAttributes(object, ixbDocument, exporter);
        PP("exportWTDocumentAttributes finished");
    }

    //=========== Importing Stage =============//

    @Override
    public void checkConflicts(IxbElement ixbDocument, Importer importer) throws WTException {
        // Handles one incoming element: it records an existence conflict when needed, then runs
        // the per-attribute checks against whatever existing document was found.
        PP("checkConflicts started");
        try {
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__checkConflicts")) {
                // The ID is set before any check, so conflicts raised in this pass carry a label
                // such as "WTDocument: Spec ( 0001 ) A.1", built by getObjectDisplayID.
                importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(ixbDocument, importer));
                // The lookup may return null when no matching document exists; both the conflict
                // below and checkWTDocumentConflicts accept a null existing object.
                Object existingObject = _findAmongExistingObjects(ixbDocument, importer);
                // An existence conflict is added only when the importer asks for conflict
                // resolution and the element is not marked for update. If nothing was found, its
                // ufid and identity are null. A found object is cast to Federatable and
                // RevisionControlled, which a WTDocument must satisfy.
                if (importer.shouldPerformConflictResolution() && !IxbHndHelper.isObjectForUpdate(ixbDocument, importer)) {
                    importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(
                            ixbDocument,
                            getObjectDisplayID(ixbDocument, importer),
                            (existingObject != null ? IxbHndHelper.getUfidOfObject((Federatable) existingObject) : null),
                            (existingObject != null ? ((RevisionControlled) existingObject).getIdentity() : null)));
                }
                // Attribute checks run while the current ID still names this document, so their
                // conflicts are attributed to it.
                checkWTDocumentConflicts(ixbDocument, importer, existingObject);
                // The ID is cleared back to an empty string so later conflicts are not attributed
                // to this document. If an exception is thrown, the catch below clears it, logs
                // and rethrows.
                importer.generalConflictSet.setCurrentObjectID("");
            }
            PP("checkConflicts finished");
        } catch (Exception e) {
            // Cleared here too, so a failure part way through does not leave this document's ID on
            // the shared conflict set.
            importer.generalConflictSet.setCurrentObjectID("");
            LogHelper.devExc(e, "Exception in ExpImpForWTDocument::checkConflicts");
        }
    }

    /**
     * Runs thirteen attribute conflict checks in a fixed order, each given the same existing
     * object, which may be null.
     */
    protected void checkWTDocumentConflicts(IxbElement ixbDocument, Importer importer, Object existingObject)
            throws WTException {
        PP("checkWTDocumentConflicts started");

        // Ufid, master and document attributes are checked first, before the team, version, folder
        // and lifecycle checks.
        IxbHndHelper.checkConflictForAttribute(ExpImpForUfidAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForWTDocMasterAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForWTDocAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForTeamAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForVersionAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForDomainFolderAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForLifecycleHistoryAttr.class, existingObject, ixbDocument,
                importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForContentAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForIBAAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForTypeDefinitionAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForAdHocAclEntrySetAttr.class, existingObject, ixbDocument, importer);
        IxbHndHelper.checkConflictForAttribute(ExpImpForSecurityLabelsAttr.class, existingObject, ixbDocument, importer);

        PP("checkWTDocumentConflicts finished");
    }

    /**
     * List form of checkConflicts: all existing documents are looked up in one call, and each
     * element is then paired with its match or with null.
     */
    @Override
    public void checkConflicts(List<IxbElement> lst, Importer importer) throws WTException {
        PP("checkConflicts List started");
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__checkConflictsBatch")) {
            // Each pair's element is the incoming XML and its object is the existing document, or
            // null; the same list feeds the batch attribute checks below.
            List<IxbHndHelper.ElementObjectPair> foundObjects = _findAmongExistingObjects(lst, importer);

            for (IxbHndHelper.ElementObjectPair pair : foundObjects) {
                IxbElement ixbDocument = pair.element;
                Object existingObject = pair.object;

                // The ID is reset on every pass, so each existence conflict is labelled with its
                // own document.
                importer.generalConflictSet.setCurrentObjectID(getObjectDisplayID(ixbDocument, importer));

                // Same rule as the single-element version: existence conflicts are recorded only
                // under conflict resolution and only for elements not marked for update.
                if (importer.shouldPerformConflictResolution() && !IxbHndHelper.isObjectForUpdate(ixbDocument, importer)) {
                    importer.existingObjectsConflictSet.addConflict(new ExistObjConflict(
                            ixbDocument,
                            getObjectDisplayID(ixbDocument, importer),
                            (existingObject != null ? IxbHndHelper.getUfidOfObject((Federatable) existingObject) : null),
                            (existingObject != null ? ((RevisionControlled) existingObject).getIdentity() : null)));
                }

            }
            // The ID is cleared once, after the loop and before the batch attribute checks, so
            // those checks run with an empty current ID. There is no catch here, so an exception
            // from any step reaches the caller.
            importer.generalConflictSet.setCurrentObjectID("");

            // Attribute checks run one attribute at a time across all pairs, not one document at a
            // time.
            checkWTDocumentConflictsBatch(foundObjects, importer);
            PP("checkConflicts List finished");
        }
    }

    /**
     * Batch form of checkWTDocumentConflicts: the same thirteen attributes in the same order. Each
     * call gets the whole pair list and this handler.
     */
    protected void checkWTDocumentConflictsBatch(List<IxbHndHelper.ElementObjectPair> foundObjects, Importer importer)
            throws WTException {
        PP("checkWTDocumentConflictsBatch started");

        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForUfidAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWTDocMasterAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForWTDocAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTeamAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForVersionAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForDomainFolderAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForLifecycleHistoryAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForContentAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForIBAAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForTypeDefinitionAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, foundObjects, importer, this);
        IxbHndHelper.checkConflictForAttributeBatch(ExpImpForSecurityLabelsAttr.class, foundObjects, importer, this);

        PP("checkWTDocumentConflictsBatch finished");
    }

    /**
     * The class names are returned as plain strings that match the annotated class and its master
     * class.
     */
    @Override
    public String getObjectClassName() {
        return "wt.doc.WTDocument";
    }

    @Override
    public String getObjectMasterClassName() {
        return "wt.doc.WTDocumentMaster";
    }

    @Override
    public String getMasterKey(Mastered master) throws WTException {
        // The document number is the master's key; a null master gives null, and a master that is
        // not a WTDocumentMaster fails on the cast.
        return (master == null) ? null : ((WTDocumentMaster) master).getNumber();
    }

    @Override
    public Versioned createNewObject(IxbElement ixbDocument, Importer importer) throws WTException {
        // Builds a document with a new master: master attributes first, then lifecycle if it is
        // not deferred to after store, then version data.
        PP("createNewObject started");
        WTDocument object = null;

        PP("createMaster - NEW MASTER!");
        object = WTDocument.newWTDocument();
        // Master fields go through importObjectMasterAttributes so that creation and the
        // update-master paths share one import of WTDocMasterAttr.
        object = (WTDocument) importObjectMasterAttributes(object, ixbDocument, importer);

        // When lifecycle is not deferred, it is set now and the importer is told so through
        // setLifeCycleAlreadyImported(true).
        if (! importer.isImportLifeCycleAfterStore()) {
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, ixbDocument, importer);
            importer.setLifeCycleAlreadyImported(true);
        }

        // Version data is imported last, and its result is the object returned to the caller.
        object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, object, ixbDocument, importer);
        PP("createNewObject finished");
        return object;
    }

    @Override
    public Object importObjectAttributes(Object ob, IxbElement ixbDocument, Importer importer) throws WTException {
        // Wraps importWTDocumentAttributes in a profile point and a catch. On failure it logs the
        // XML "number" value, and if devExc returns, the method returns null, so callers must
        // expect null.
        PP("importObjectAttributes started");
        try {
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributes")) {
        WTDocument object = (WTDocument) ob;
        object = importWTDocumentAttributes(object, ixbDocument, importer);
        return object;
        }
        } catch (Exception e){
            // The number is read from the XML, not from the object, because the object may be only
            // part filled when the failure happens.
            String number = ixbDocument.getValue("number");
            LogHelper.devExc(e,"ExpImpForWTDocument: could not import attributies number=<" + number + ">" );
            return null;
        }
    }

    /**
     * Imports every attribute that is set before store, reassigning the object after each helper
     * call, because each call returns the object to carry forward.
     */
    protected WTDocument importWTDocumentAttributes(WTDocument object, IxbElement ixbDocument, Importer importer)
            throws WTException {
        PP("importWTDocumentAttributes started");
        WTDocument result = null;
        try (ProfilePoint ppDocAttr = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributes_DocAttr")) {
            // Marks this element as the importer's current object before any attribute import
            // runs.
            importer.setCurrentObjId(ixbDocument);
            // The update-master flag is consumed: it is reset after use, so with the flag set only
            // the next document imported rewrites its master attributes, and later ones skip this
            // step until the flag is set again.
            if (importer.isUpdateMasterAttribute()) {
                object = (WTDocument) importObjectMasterAttributes(object, ixbDocument, importer);
                importer.setUpdateMasterAttribute(false);
            }
            // Document attributes come before the other attributes, in their own profile point.
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForWTDocAttr.class, object, ixbDocument, importer);
        }
        try (ProfilePoint ppOtherAttr = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributes_OtherAttrs")) {
            // Lifecycle and IBA here are the complements of the deferred branches in
            // importWTDocumentAttributesAfterStore, which take them when the matching flag is
            // true.
            if (! importer.isImportLifeCycleAfterStore()) {
                object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, ixbDocument, importer);
            }
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, object, ixbDocument,
                importer);
            if (! importer.isDeferredIBAImport()) {
                object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, object, ixbDocument, importer);
            }
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, object, ixbDocument,
                importer);
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, object,
                ixbDocument, importer);
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForSecurityLabelsAttr.class, object, ixbDocument,
                importer);
            // Template attributes are applied last in the single-object path; the batch path
            // applies them right after the document attributes.
            object = (WTDocument) wt.ixb.publicforhandlers.ExpImpForTemplateableAttr.importTemplateAttributes(object,
                ixbDocument, importer);
            // result is set only after every step succeeds, so an exception leaves nothing half
            // assigned to return.
            result = object;
        }
        PP("importWTDocumentAttributes finished");
        return result;
    }

    /**
     * Imports only the WTDocMasterAttr handler. It is shared by createNewObject and both
     * update-master branches.
     */
    @Override
    public Object importObjectMasterAttributes(Object object, IxbElement ixbDocument,
            Importer importer) throws WTException {
        PP("importObjectMasterAttributes started");

        object = IxbHndHelper.importAttribute(ExpImpForWTDocMasterAttr.class, object, ixbDocument, importer);
        PP("importObjectMasterAttributes finished");
        return object;
    }

    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> lst, Importer importer)
            throws WTException {
        // Batch pre-store import. Pairs whose object is null are skipped, so the returned list can
        // be shorter than the input; for example, three pairs with the second object null give a
        // two-pair result.
        PP("importObjectAttributes started");

        List<IxbHndHelper.ElementObjectPair> lstWTDocument = new ArrayList<IxbHndHelper.ElementObjectPair>();
        try (ProfilePoint ppDocAttr = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesBatch_DocAttr")) {
            WTDocument object;
            WTDocument imported;
            for (IxbHndHelper.ElementObjectPair pair : lst) {
                IxbElement ixbDocument = pair.element;

                object = (WTDocument) pair.object;
                // The current object ID is set for every element, including those then skipped for
                // a null object.
                importer.setCurrentObjId(ixbDocument);
                if (object != null) {
                    // As in the single path, the update-master flag is reset after first use, so
                    // only the first non-null document in the list, or none, gets its master
                    // rewritten.
                    if (importer.isUpdateMasterAttribute()) {
                        object = (WTDocument) importObjectMasterAttributes(object, ixbDocument, importer);
                        importer.setUpdateMasterAttribute(false);
                    }
                    imported = (WTDocument) IxbHndHelper.importAttribute(ExpImpForWTDocAttr.class, object, ixbDocument, importer);
                    imported = (WTDocument) wt.ixb.publicforhandlers.ExpImpForTemplateableAttr.importTemplateAttributes(imported, ixbDocument, importer);
                    // A new pair holds the returned object; the input list is read but not
                    // changed, and the remaining attribute batches work only on this new list.
                    lstWTDocument.add(new IxbHndHelper.ElementObjectPair(ixbDocument, imported));
                }
            }
        }
        // Lifecycle, folder, IBA, type and security-label batches follow the same deferral flags
        // as the single-object path. Ad hoc ACL entries are imported here as well.
        try (ProfilePoint ppOtherAttr = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesBatch_OtherAttrs")) {
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importLifeCycleAttr")) {
                if (!importer.isImportLifeCycleAfterStore()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, lstWTDocument, importer);
                }
            }
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importDomainFolderAttr")) {
                IxbHndHelper.importAttributeBatch(ExpImpForDomainFolderAttr.class, lstWTDocument, importer);
            }
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importIBAAttr")) {
                if (!importer.isDeferredIBAImport()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, lstWTDocument, importer);
                }
            }
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importTypeDefAttr")) {
                IxbHndHelper.importAttributeBatch(ExpImpForTypeDefinitionAttr.class, lstWTDocument, importer);
            }
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importAdHocAclAttr")) {
                IxbHndHelper.importAttributeBatch(ExpImpForAdHocAclEntrySetAttr.class, lstWTDocument, importer);
            }
            try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importSecurityLblAttr")) {
                IxbHndHelper.importAttributeBatch(ExpImpForSecurityLabelsAttr.class, lstWTDocument, importer);
            }
        }
        // Returns the new list of imported documents, which callers need because the objects in it
        // may differ from those passed in.
        return lstWTDocument;
    }

    // ============ importObjectAttributesAfterStore  ============================
    @Override
    public Object importObjectAttributesAfterStore(Object ob, IxbElement ixbDocument, Importer importer)
            throws WTException {
        // After-store stage for one document: deferred and store-dependent attributes first, then
        // the birth ufid. storeObjectsBirthUfid receives the original ob, not the object returned
        // by the attribute import.
        PP("importObjectAttributesAfterStore started");
        WTDocument object = (WTDocument) ob;
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesAfterStore")) {
            object = importWTDocumentAttributesAfterStore(object, ixbDocument, importer);
        }

        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesAfterStore_Ufid")) {
            storeObjectsBirthUfid(ob, ixbDocument, importer);
        }
        PP("importObjectAttributesAfterStore finished");
        return object;
    }

    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> lst, Importer importer)
            throws WTException {
        // Batch after-store stage: all attribute batches first, then birth ufids for the whole
        // list; the same list is returned.
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesAfterStoreBatch")) {
            PP("importObjectsAttributesAfterStore List started");
            importWTDocumentsAttributesAfterStore(lst, importer);
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjectAttributesAfterStoreBatch_Ufid")) {
            storeObjectsBirthUfid(lst, importer);
        }
        PP("importObjectsAttributesAfterStore List finished");
        return lst;
    }

    /**
     * Sets lifecycle and IBA only when their deferral flags are on. Team, content, lifecycle
     * history and local id are always set here, after the document has been stored.
     */
    protected WTDocument importWTDocumentAttributesAfterStore(WTDocument object, IxbElement ixbDocument,
            Importer importer) throws WTException {
        PP("importWTDocumentAttributesAfterStore started");
        // This branch is the counterpart of the pre-store lifecycle import: the importer-wide flag
        // picks which stage does it.
        if (importer.isImportLifeCycleAfterStore()) {
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, ixbDocument, importer);
        }
        if (importer.isDeferredIBAImport())
        {
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, object, ixbDocument, importer);
        }
        // Team, content, lifecycle history and local id are imported in this order for every
        // document.
        object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForTeamAttr.class, object, ixbDocument, importer);
        object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForContentAttr.class, object, ixbDocument, importer);
        object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLifecycleHistoryAttr.class, object, ixbDocument, importer);
        object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, object, ixbDocument, importer);
        PP("importWTDocumentAttributesAfterStore finished " + object.toString());
        return object;
    }

    /**
     * Batch after-store import. Lifecycle is chosen per element with
     * isImportLifeCycleAfterStore(pair.element), while the single-object path asks the
     * importer-wide flag.
     */
    protected void importWTDocumentsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> lst, Importer importer)
            throws WTException {
        PP("importWTDocumentsAttributesAfterStore started");
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_LifeCycleAttr")) {
            // A null or empty list skips the lifecycle batch; the later batches receive lst
            // unchanged.
            if (lst != null && !lst.isEmpty()) {
                List<IxbHndHelper.ElementObjectPair> lstWTDocumentLifeCycle = new ArrayList<>();
                for (IxbHndHelper.ElementObjectPair pair : lst) {
                    // Only qualifying pairs are collected: with three pairs where only the second
                    // element qualifies, the lifecycle batch gets one pair and is skipped if none
                    // qualify.
                    if (importer.isImportLifeCycleAfterStore(pair.element)) {
                        lstWTDocumentLifeCycle.add(pair);
                    }
                }
                if (!lstWTDocumentLifeCycle.isEmpty()) {
                    IxbHndHelper.importAttributeBatch(ExpImpForLifecycleAttr.class, lstWTDocumentLifeCycle, importer);
                }
            }
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_IBAAttr")) {
            // IBA follows the importer-wide deferred flag, as in the single-object path, and
            // covers the whole list.
            if (importer.isDeferredIBAImport())
            {
                IxbHndHelper.importAttributeBatch(ExpImpForIBAAttr.class, lst, importer);
            }
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_TeamAttr")) {
            IxbHndHelper.importAttributeBatch(ExpImpForTeamAttr.class, lst, importer);
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_ContentAttr")) {
            IxbHndHelper.importAttributeBatch(ExpImpForContentAttr.class, lst, importer);
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_LifeCycHistAttr")) {
            IxbHndHelper.importAttributeBatch(ExpImpForLifecycleHistoryAttr.class, lst, importer);
        }
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__importObjAttrAfterStoreBatch_LocalIdAttr")) {
            IxbHndHelper.importAttributeBatch(ExpImpForLocalIdAttr.class, lst, importer);
        }
        PP("importWTDocumentsAttributesAfterStore finished");
    }

    @Override
    public int getImportPriority() throws WTException {
        // A fixed priority value that the importer reads for this handler.
        return 50;
    }

    /**
     * Prefixes every debug message with the handler name so the log lines of each import stage can
     * be found.
     */
    private static void PP(String str) {
        LogHelper.devLog("ExpImpForWTDocument: " + str);
    }

    @Override
    public String getObjectDisplayID(IxbElement ixbDocument, Importer importer)
    throws WTException {
        PP("getObjectDisplayID started");
        // Builds a label from the element tag, name, number, version and iteration. With tag
        // WTDocument, name Spec, number 0001, versionId A and iterationId 1, it gives "WTDocument:
        // Spec ( 0001 ) A.1".
        String type = ixbDocument.getTag();

        String name = ixbDocument.getValue("name");
        String number = ixbDocument.getValue("number");
        String version = ixbDocument.getValue("versionInfo/versionId");
        // When versionId is absent, versionPosition is used; for example, versionPosition 2 and
        // iteration 1 give "... ( 0001 ) 2.1". Any value still missing prints as "null" through
        // string concatenation.
        if (version == null)
            version = ixbDocument.getValue("versionInfo/versionPosition");

        String itr = ixbDocument.getValue("versionInfo/iterationId");

        String returnVal= type + ": " + name + " ( " + number + " ) " + version + "."
                + itr;
        
        PP("getObjectDisplayID finished "+ returnVal);
        return returnVal;
        
    }

    /////////////////////////////////////////////
    // Methods for implementing ExpImpOfObjectRefIfc
    ////////////////////////////////////////////

    @Override
    public Object findObjectFromXML(IxbElement objectRefXML, Importer importer) throws wt.util.WTException {
        // Resolves a reference element to an existing document. Both a not-found exception and a
        // null lookup are turned into a not-found exception and passed to logAndThrowWTException.
        PP("findObjectFromXML started");
        try (ProfilePoint pp = ProfilePoint.profileAction("ProfileAction_ExpImpForWTDocument__findObjectFromXML")) {
            String methodName = "findObjectFromXML()";
            Object foundObject = null;
            // The tag must match the one exportObjectRef writes and objectExistPriorImport reads,
            // or lookups of exported references will not find their element.
            String objectRefRootTag = "WTDocumentRef";

            // The id string is used only in the log message; the lookup itself reads objectRefXML.
            String xmlId = ExpImpForObjectRefHelper.getImportedObjectIdString(objectRefXML, objectRefRootTag);

            ExpImpForObjectRefHelper.printLog(methodName + ": find object corresponding to XML Id: " + xmlId);

            try {
                // The helper both finds and caches the object, so a later lookup of the same
                // reference can be served from the importer's cache.
                foundObject = ExpImpForObjectRefHelper.findNCacheExistingObject(objectRefXML, importer, objectRefRootTag);
            } catch (IXBObjectNotFoundException e) {
                ExpImpForObjectRefHelper.logAndThrowWTException(ExpImpForObjectRefHelper.makeObjectNotFoundException(e,
                        objectRefXML, objectRefRootTag), methodName);
            }
            if (foundObject == null) {
                ExpImpForObjectRefHelper.logAndThrowWTException(
                        ExpImpForObjectRefHelper.makeObjectNotFoundException(objectRefXML, objectRefRootTag), methodName);
            }

            ExpImpForObjectRefHelper.printLog(methodName + " Object is found.");
            PP("findObjectFromXML finished");
            return foundObject;
        }
    }

    @Override
    public boolean objectExistPriorImport(IxbElement xml, Importer importer) throws wt.util.WTException {
        // Asks the helper whether the referenced document existed before this import, using the
        // same reference tag.
        return ExpImpForObjectRefHelper.doObjectExistPriorImport(xml, importer, "WTDocumentRef");
    }

    /**
     * To be used for export complex attributes
     */
    @Override
    public void exportObjectRef(Object object, IxbElement parent, Exporter exporter) throws WTException {
        // Adds a reference child under the given parent and fills it with the common attributes,
        // without the folder, so findObjectFromXML can later resolve it.
        IxbElement xmlAttribute = parent.addElement("WTDocumentRef");
        exportCommonAttributes((WTDocument) object, xmlAttribute, exporter, true /* forObjectRef */);
    }

    ////////////////////////////////////////////////
    @Override
    public Versioned createEmptyObject(IxbElement ixbDocument, Importer importer, Mastered master) throws WTException {
        // Builds a new document under an existing master without importing master attributes;
        // lifecycle, unless deferred, and then version are set as in createNewObject.
        PP("createEmptyObject started");
        WTDocument object = WTDocument.newWTDocument((WTDocumentMaster) master);
        if (! importer.isImportLifeCycleAfterStore()) {
            object = (WTDocument) IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, ixbDocument, importer);
            importer.setLifeCycleAlreadyImported(true);
        }
        // The versioned result of the version import is returned, not the object built before it,
        // since the helper may return a different instance.
        Versioned returnVal =  (Versioned) IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, object, ixbDocument, importer);
        PP("createEmptyObject finished");
        return returnVal;
    }
}
