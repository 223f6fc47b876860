/*
 * Exports the folder location of each foldered object, and for domain-administered objects also
 * its administrative domain path, as "folderPath" and "domainName" values. On import it checks
 * those values for conflicts and assigns folder locations. Conflict checks run in a fixed order:
 * container mapping, secured markers, path syntax, then domain, cabinet and folder existence in
 * the target container, with each conflict recorded in the importer's general conflict set.
 * Cabinet, folder and domain lookups are cached in per-instance tables. Single-object import and
 * check calls wrap the object in a one-element batch and go through the batch methods.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.Foldered;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.ixb.util.IXBVersionHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 * Attribute handler for Foldered objects that also acts as a common-attribute conflict checker;
 * its lookup caches live in instance fields, so answers are remembered for the life of the
 * instance.
 */
@ExportableType(handlerType = "Attribute", className = Foldered.class, generateCode = false)
public class ExpImpForDomainFolderAttr extends _ExpImpForDomainFolderAttr
        implements CommonAttributeConflictChecker {

    /**
     * Maps a cabinet name to whether it was found in the target container; filled only by
     * checkCabinetConflict, and a missing key means the name has not been looked up yet.
     */
    Hashtable<String, Boolean> cabinetInfos = new Hashtable<String, Boolean>();
    /**
     * Maps a folder path to a known state: false is stored when a full-import lookup fails, and
     * true when package import finds the folder; a missing key makes checkFolderConflict do a
     * fresh lookup.
     */
    Hashtable<String, Boolean> folderInfos = new Hashtable<String, Boolean>();
    /**
     * Maps a domain path to whether IxbHndHelper.findDomain returned a domain for it; filled only
     * by checkDomainConflict.
     */
    Hashtable<String, Boolean> domainInfos = new Hashtable<String, Boolean>();

    /**
     * Static, so it is shared by every instance; it serializes the folder lookup in
     * checkFolderConflict and the access checks in checkFolderPermission.
     */
    private static final Lock folderConflictCheckLock = new ReentrantLock();
    private IxLoggingIfc logger = LogHelper.getLogger(ExpImpForDomainFolderAttr.class);

    /**
     * Resource bundle used for the context-not-found exception thrown from importAttributeBatch.
     */
    private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

    @Override
    public void exportAttribute(Object ob, IxbElement output, Exporter expAdapter)
            throws WTException {
        // Any exception is logged here and not rethrown. The folder path is computed first but
        // written last, so a failure in either lookup leaves both values out of the element.
        try {
            Foldered persistent = (Foldered) ob;

            String folderPath = getFolderPath(persistent);

            if (ob instanceof DomainAdministered) {
                DomainAdministered domainAdministeredObject = (DomainAdministered) ob;
                IxbElement valueAttribute = output.addValue("domainName",
                        getDomainPath(domainAdministeredObject));
                // Each written value is also registered with the exporter as a common attribute
                // under this handler's class name.
                expAdapter.addCommonAttribute(getClass().getName(), valueAttribute);
            }

            IxbElement valueAttribute = output.addValue("folderPath", folderPath);
            expAdapter.addCommonAttribute(getClass().getName(), valueAttribute);

        } catch (Exception exc) {
            LogHelper.devExc(exc, "Exception in ExpImpForDomainFolder, ob=<" + ob + ">");
        }
    }

    /**
     * A WTRuntimeException whose nested cause is NotAuthorizedException yields the marker from
     * handleNotAuthorizedException instead of a path. Any other nested cause is rethrown wrapped
     * in a WTException.
     */
    private String getFolderPath(Foldered foldered) throws WTException {
        String folderPath = null;
        try {
            folderPath = foldered.getLocation();
        } catch (WTRuntimeException wre) {
            Throwable throwable = wre.getNestedThrowable();

            if (throwable instanceof NotAuthorizedException) {
                folderPath = handleNotAuthorizedException((NotAuthorizedException) throwable);
            } else {
                throw new WTException(throwable);
            }
        }
        return folderPath;
    }

    /**
     * The manager's path may carry a bracketed prefix; everything up to and including the last ']'
     * is cut off, so "[prefix]/Default/Sub" becomes "/Default/Sub". Access denial is handled the
     * same way as in getFolderPath.
     */
    private String getDomainPath(DomainAdministered domainAdministered) throws WTException {
        PP(" getDomainPath() for " + IxbHndHelper.getDisplayIdentityForIxb(domainAdministered));
        String domainPath = null;
        AdminDomainRef domainRef = DomainAdministeredHelper.getAdminDomainRef(domainAdministered);
        try {
            domainPath = AdministrativeDomainHelper.manager.getDomainPath(domainRef);
            PP("Full domain path : " + domainPath);
            if (domainPath.startsWith("[")) {
                domainPath = domainPath.substring(domainPath.lastIndexOf(']') + 1);
            }
        } catch (WTRuntimeException wre) {
            Throwable throwable = wre.getNestedThrowable();

            if (throwable instanceof NotAuthorizedException) {
                domainPath = handleNotAuthorizedException((NotAuthorizedException) throwable);
            } else {
                throw new WTException(throwable);
            }
        }

        PP("Exported domain path : " + domainPath);

        return domainPath;
    }

    /**
     * Export writes this value in place of a path it may not read. The import checks compare
     * folderPath, domainName and objectContainerPath against this same literal text.
     */
    protected String handleNotAuthorizedException(NotAuthorizedException e) throws WTException {
        return "(Secured information)";
    }

    /**
     * Checks run in order: container (only when mapping is needed), null folder path, secured
     * markers, path syntax, then domain, cabinet and folder existence. Each early return happens
     * only after a conflict that blocks a full import; light preview mostly keeps going so that
     * more conflicts are reported.
     */
    private void commonCheckConflictForAttribute(IxbElement childData,
                                                 Importer impAdapter,
                                                 WTContainerRef containerRefFromImpAdapterContext)
            throws WTException {
        PP("In domainFolder checkConflict");
        String containerName = containerRefFromImpAdapterContext == null ? "null"
                : containerRefFromImpAdapterContext.getName();

        // checkContainerConflict returns true only in a full import; in light preview it records
        // the conflict and returns false.
        if (impAdapter.isNeedMapping() && checkContainerConflict(
                childData.getValue("objectContainerPath"), impAdapter,
                childData)) {
            return;
        }

        String folderPath = childData.getValue("folderPath");
        // The current object ID set by the batch caller is what every conflict below names.
        String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();

        if (folderPath == null) {
            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.FOLDER_NOT_FOUND,
                    new IXBImpConflict(
                            "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                            "action_needed_for_secured_info",
                            new Object[]{folderPath, objectDisplayID, containerName},
                            "folderPath", folderPath, objectDisplayID, true),
                    childData, impAdapter, null);

            if (!impAdapter.isLightPreview()) {
                return;
            }
        }

        // Returns true only in a full import after a secured folder or domain was reported.
        if (areFolderAndDomainSecured(childData, impAdapter, containerRefFromImpAdapterContext)) {
            return;
        }

        String domainName = childData.getValue("domainName");

        // A path that fails the syntax check is never looked up, because the cabinet and folder
        // name parsing assumes a leading '/'.
        if (!isPathStringCorrect(folderPath, domainName, objectDisplayID, impAdapter)) {
            return;
        }

        // Without a target container none of the existence checks run.
        if (containerRefFromImpAdapterContext != null) {
            // Its result is ignored: it only records a domain conflict, so the cabinet and folder
            // checks still follow.
            checkDomainConflict(childData, impAdapter, containerRefFromImpAdapterContext);

            if (checkCabinetConflict(childData, impAdapter, containerRefFromImpAdapterContext)) {
                return;
            }

            // The cabinet check above uses the exported path as is, while the folder lookup uses
            // this path, whose cabinet is replaced to suit the target container.
            String folderPathWithReplacedCabinet = IxbHndHelper
                    .getFolderPathWithReplacedCabinet(childData,
                            containerRefFromImpAdapterContext, impAdapter, false);

            checkFolderConflict(domainName, folderPathWithReplacedCabinet,
                    containerRefFromImpAdapterContext, objectDisplayID,
                    containerName, childData, impAdapter);
        }
    }

    /**
     * Derives the cabinet from the exported folder path. When the cabinet is missing, it records
     * both a cabinet-not-found and a folder-not-found conflict, because the folder cannot exist
     * either. Returns true only in a full import.
     */
    private boolean checkCabinetConflict(IxbElement childData, Importer impAdapter,
                                         WTContainerRef containerRefFromImpAdapterContext)
            throws WTException {
        String folderPath = childData.getValue("folderPath");
        String cabinetName = getCabinetName(folderPath);

        if (checkCabinetConflict(cabinetName, containerRefFromImpAdapterContext)) {
            String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();
            String containerName = containerRefFromImpAdapterContext == null ? "null"
                    : containerRefFromImpAdapterContext.getName();

            // The full-import message keys name the object ID. The light-preview keys set below
            // drop it and show the container-prefixed folder path instead.
            String cabinetMessageKey = "2";
            String folderMessageKey = "1";

            Object[] cabinetLogParams = new Object[]{objectDisplayID, cabinetName, containerName};
            Object[] folderLogParams = new Object[]{objectDisplayID, folderPath, containerName};

            if (impAdapter.isLightPreview()) {
                cabinetMessageKey = "120";
                cabinetLogParams = new Object[]{cabinetName, containerName};
                folderMessageKey = "121";
                // The container-prefixed path is used only in the folder conflict message. The
                // cabinet conflict uses cabinetName, e.g. "/Lib/A/B" gives cabinet "Lib".
                folderLogParams = new Object[]{
                        prependFullContainerPathToFolderName(childData, folderPath), containerName};
            }
                impAdapter.generalConflictSet.addConflict(
                        IXBConflictType.CABINET_NOT_FOUND,
                        new IXBImpConflict(
                                "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                cabinetMessageKey, cabinetLogParams,
                                "folderPath", cabinetName, objectDisplayID,
								true),
                        childData, impAdapter, null);
                impAdapter.generalConflictSet.addConflict(
                        IXBConflictType.FOLDER_NOT_FOUND,
                        new IXBImpConflict(
                                "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                folderMessageKey, folderLogParams,
                                "folderPath", folderPath, objectDisplayID,
								true),
                        childData, impAdapter, null);

            // In light preview it returns false, so the caller still runs the folder check and may
            // report further conflicts.
            if (!impAdapter.isLightPreview()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns false. It only adds a DOMAIN_NOT_FOUND conflict when a non-null domainName is
     * not found for the container.
     */
    private boolean checkDomainConflict(IxbElement childData, Importer impAdapter,
                                        WTContainerRef containerRefFromImpAdapterContext)
            throws WTException {
        String domainName = childData.getValue("domainName");
        if (checkDomainConflict(domainName, containerRefFromImpAdapterContext)) {
            String containerName = containerRefFromImpAdapterContext == null ? "null"
                    : containerRefFromImpAdapterContext.getName();

            String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();
            String messageKey = "63";
            Object[] domainMsgParams = new Object[]{objectDisplayID, domainName, containerName};

            if (impAdapter.isLightPreview()) {
                messageKey = "122";
                domainMsgParams = new Object[]{domainName, containerName};
            }
            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.DOMAIN_NOT_FOUND,
                    new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                            messageKey, domainMsgParams,
                            "domainName", domainName, objectDisplayID,
                            true),
                    childData, impAdapter, null);
        }
        return false;
    }

    /**
     * Handles the secured-information marker for folder and domain. Returns true, meaning stop
     * checking, only in a full import.
     */
    private boolean areFolderAndDomainSecured(IxbElement childData, Importer impAdapter,
                                              WTContainerRef containerRefFromImpAdapterContext) throws WTException {
        String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();
        String folderPath = childData.getValue("folderPath");

        // In a full import a secured folder is reported as folder-not-found and returns at once,
        // so the domain is not examined. Light preview records FOLDER_MARKED_SECURED and goes on
        // to the domain.
        if ("(Secured information)".equals(folderPath)) {
            if (!impAdapter.isLightPreview()) {
                impAdapter.generalConflictSet.addConflict(IXBConflictType.FOLDER_NOT_FOUND,
                        new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                            IXBImpConflictRB.FOLDER_MARKED_AS_SECURED, new Object[]{objectDisplayID}, "folderPath",
                            folderPath, objectDisplayID, true),
                        childData, impAdapter, null);
                return true;
            } else {
                impAdapter.generalConflictSet.addConflict(
                        IXBConflictType.FOLDER_MARKED_SECURED,
                        new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                IXBImpConflictRB.ATTRIBUTE_FOLDER_MARKED_AS_SECURED, new Object[]{}, "folderPath",
                                folderPath, objectDisplayID, true),
                        childData, impAdapter, null);
            }
        }

        // For a secured domain, the target container's default domain is given as the substitute
        // value. It is null when there is no container reference.
        if ("(Secured information)".equals(childData.getValue("domainName"))) {
            boolean shouldOverride = impAdapter.generalConflictSet.shouldOverride();
            String defaultDomainPath = containerRefFromImpAdapterContext == null ? null
                    : containerRefFromImpAdapterContext.
                    getReferencedContainer().getDefaultDomain().getName();

            IXBImpConflict conflict = null;
            if (impAdapter.isLightPreview()) {
                // shouldOverride chooses the message variant that names the default domain as the
                // replacement.
                String messageKey = (shouldOverride)
                        ? "attrib_value_not_available_default_generic"
                        : "attrib_value_not_available_generic";

                Object[] msgParams = (shouldOverride)
                        ? new Object[]{"domainName", defaultDomainPath}
                        : new Object[]{"domainName"};

                conflict = new IXBImpConflict(
                        "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", messageKey, msgParams,
                        "domainName", defaultDomainPath, objectDisplayID, true);
            } else {
                String messageKey = (shouldOverride)
                        ? "attrib_value_not_available_default"
                        : "attrib_value_not_available";

                Object[] msgParams = (shouldOverride)
                        ? new Object[]{"domainName", objectDisplayID, defaultDomainPath}
                        : new Object[]{"domainName", objectDisplayID};

                conflict = new IXBImpConflict(
                        "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", messageKey, msgParams,
                        "domainName", defaultDomainPath, objectDisplayID, true);
            }

            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.DEFAULT_IXB_CONFLICT,
                    conflict,
                    childData, impAdapter, null);
            // In light preview it falls through to return false, so the path and existence checks
            // still run.
            if (!impAdapter.isLightPreview()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A secured container path gives CONTAINER_MARKED_SECURED. Any other path gives
     * CONTEXT_NOT_FOUND when no mapped container can be resolved. It returns true only in a full
     * import after one of these conflicts.
     */
    private boolean checkContainerConflict(String objectContainerPath,
                                           Importer impAdapter, IxbElement childData) throws WTException {
        String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();
        if ("(Secured information)".equals(objectContainerPath)) {
            String messageKey = "114";
            Object[] msgParams = new Object[]{objectDisplayID};

            if (impAdapter.isLightPreview()) {
                messageKey = "118";
                msgParams = new Object[]{};
            }
            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.CONTAINER_MARKED_SECURED,
                    new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                            messageKey, msgParams, "objectContainerPath",
                            null, objectDisplayID, true),
                    childData, impAdapter, null);

            if (!impAdapter.isLightPreview()) {
                return true;
            }
        } else {
            if (IxbHndHelper.getMappedContainer(childData, impAdapter) == null) {
                // The context conflict may be continued only when the importer does not require
                // context mapping.
                boolean canContinue = !impAdapter.isNeedContextMapping();

                String messageKey = "113";
                Object[] msgParams = new Object[]{objectDisplayID, objectContainerPath};

                if (impAdapter.isLightPreview()) {
                    messageKey = "119";
                    msgParams = new Object[]{objectContainerPath};
                }

                impAdapter.generalConflictSet.addConflict(
                        IXBConflictType.CONTEXT_NOT_FOUND,
                        new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                messageKey, msgParams, "objectContainerPath",
                                objectContainerPath, objectDisplayID, canContinue),
                        childData, impAdapter, null);

                if (!impAdapter.isLightPreview()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the element checks and then, whatever they found, compares the element's folder and
     * domain with those of the existing object, when there is one.
     */
    private void commonCheckConflictForAttribute(Object searchObject,
                                                 IxbElement childData, Importer impAdapter,
                                                 WTContainerRef containerRefFromImpAdapterContext) throws WTException {
        PP("In domainFolder checkConflict");

        commonCheckConflictForAttribute(childData, impAdapter, containerRefFromImpAdapterContext);

        if (searchObject != null) {
            String objectDisplayID = impAdapter.generalConflictSet.getCurrentObjectID();
            String folderPath = childData.getValue("folderPath");
            String domainName = childData.getValue("domainName");
            checkConflictAgainstExistingObject(searchObject, objectDisplayID,
                    folderPath, domainName, impAdapter, childData);
        }
    }

    /**
     * For each pair, it sets the conflict set's current object ID from the header (when one is
     * given) so that conflicts name the right object. It then skips pairs without a folderPath or
     * whose conflict is to be ignored, and populates the import context data before checking.
     */
    @Override
    public void checkConflictForAttributeBatch(
            List<ElementObjectPair> batch, Importer impAdapter, ElementImporter header)
            throws WTException {
        if (batch == null) {
            return;
        }

        for (ElementObjectPair pair : batch) {
            if (header != null) {
                String objDisplayId = header.getObjectDisplayID(pair.element, impAdapter);
                impAdapter.generalConflictSet.setCurrentObjectID(objDisplayId);
            }

            // Elements exported without a folderPath carry nothing for this handler to check.
            if (pair.element.getValue("folderPath") == null) {
                continue;
            }

            if (IxbHndHelper.shouldIgnoreAttributeConflict(pair.object, pair.element,
                    impAdapter)) {
                continue;
            }

            WTContainerRef containerRefFromImpAdapterContext =
                    IxbHndHelper.getContainerRefFromImporter(pair.element, impAdapter);

            IxbHndHelper.populateImportContextData(pair.object, pair.element, impAdapter);

            commonCheckConflictForAttribute(pair.object, pair.element, impAdapter,
                    containerRefFromImpAdapterContext);
        }

        // The ID is reset only when this loop set it; with a null header, the caller's current ID
        // is left untouched.
        if (header != null) {
            impAdapter.generalConflictSet.setCurrentObjectID("");
        }
    }

    @Override
    public void finalizeCheckConflicts(Importer impAdapter) throws WTException {
        // no op
    }

    /**
     * Element-only check: it skips the existing-object comparison and the context-data population
     * that the batch path does.
     */
    @Override
    public void checkConflictForAttribute(IxbElement childData, Importer impAdapter)
            throws WTException {
        PP("In domainFolder checkConflictForCommonAttribute");

        if (childData.getValue("folderPath") == null) {
            return;
        }

        WTContainerRef containerRefFromImpAdapterContext =
                IxbHndHelper.getContainerRefFromImporter(childData, impAdapter);

        commonCheckConflictForAttribute(childData, impAdapter,
                containerRefFromImpAdapterContext);
    }

    /**
     * A null header means the current object ID already set by the caller is used for every
     * conflict.
     */
    @Override
    public void checkConflictForAttribute(Object searchObject, IxbElement childData,
                                          Importer impAdapter) throws WTException {
        ElementObjectPair pair = new ElementObjectPair(childData, searchObject);
        List<ElementObjectPair> batch = new ArrayList<>(1);
        batch.add(pair);
        checkConflictForAttributeBatch(batch, impAdapter, null);
    }

    /**
     * Returns the exported value unchanged; the importer argument is not used.
     */
    protected String getFolderPath(IxbElement childData, Importer impAdapter) throws WTException {
        return childData.getValue("folderPath");
    }

    /**
     * Takes the text between the first character and the next '/'. For "/Default/Parts", indexOf
     * gives 8, so the result is "Default"; for "/Default", indexOf gives -1 and substring(1) also
     * gives "Default".
     */
    protected String getCabinetName(String folderPath) {
        String cabinetName = null;
        int indOfSlash = folderPath.indexOf('/', 1);
        if (indOfSlash < 0) {
            cabinetName = folderPath.substring(1);
        } else {
            cabinetName = folderPath.substring(1, indOfSlash);
        }
        return cabinetName;
    }

    /**
     * Passes a null element, so the helper compares values without an element to attach conflicts
     * to.
     */
    protected void checkConflictAgainstExistingObject(Object searchObject,
                                                      String objectDisplayID, String folderPath,
                                                      String domainName, Importer impAdapter) throws WTException {
        checkConflictAgainstExistingObject(searchObject, objectDisplayID,
                folderPath, domainName, impAdapter, null);
    }

    /**
     * Compares the imported folder path with the existing object's current location, and for
     * domain-administered objects the imported domain path with its current domain. Both are read
     * through the export getters, so a denied read is compared as the secured marker.
     */
    protected void checkConflictAgainstExistingObject(Object searchObject,
                                                      String objectDisplayID, String folderPath,
                                                      String domainName, Importer impAdapter, IxbElement childData)
            throws WTException {
        if (searchObject != null) {
            IxbHndHelper.checkConflictAgainstExistingObject("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                    IXBImpConflictRB.FOLDER, folderPath, getFolderPath((Foldered) searchObject),
                    objectDisplayID, impAdapter, childData);

            if (searchObject instanceof DomainAdministered) {
                IxbHndHelper.checkConflictAgainstExistingObject("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                        IXBImpConflictRB.DOMAIN, domainName,
                        getDomainPath((DomainAdministered) searchObject),
                        objectDisplayID, impAdapter, childData);
            }
        }
    }

    /**
     * The folder path must start with '/', and a non-null domain path must as well. Each failure
     * records a conflict created with the continue flag false and no element, and returns false.
     */
    protected boolean isPathStringCorrect(String folderPath, String domainName,
                                          String objectDisplayID, Importer impAdapter) throws WTException {
        if (!folderPath.startsWith("/")) {
            IXBImpConflict conflict = new IXBImpConflict(
                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                    IXBImpConflictRB.WRONG_FOLDER_START, new Object[]{folderPath},
                    "folderPath", folderPath, objectDisplayID, false);

            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.DEFAULT_IXB_CONFLICT,
                    conflict, null, impAdapter, null);
            return false;
        }

        if (domainName != null && !domainName.startsWith("/")) {
            IXBImpConflict conflict = new IXBImpConflict(
                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                    IXBImpConflictRB.WRONG_DOMAIN_START, new Object[]{domainName},
                    "domainName", domainName, objectDisplayID, false);

            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.DEFAULT_IXB_CONFLICT,
                    conflict, null, impAdapter, null);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the domain is not found; a null domainName never conflicts.
     */
    protected boolean checkDomainConflict(String domainName,
                                          WTContainerRef containerRefFromImpAdapterContext) throws WTException {

        if (domainName == null) {
            return false;
        }

        // The cache is keyed by domain name alone, so the same name checked against another
        // container reuses the first answer.
        Boolean domainExists = domainInfos.get(domainName);
        if (domainExists == null) {
            AdministrativeDomain domainFromImpAdapter = IxbHndHelper.findDomain(domainName,
                    containerRefFromImpAdapterContext);
            domainExists = new Boolean(domainFromImpAdapter != null);
            domainInfos.put(domainName, domainExists);
        }
        return !domainExists;
    }

    /**
     * Returns true when the cabinet is missing or not readable. In a PDMLink context it always
     * returns false without a lookup.
     */
    protected boolean checkCabinetConflict(String cabinetName,
                                           WTContainerRef containerRefFromImpAdapterContext) throws WTException {
        PP("checkCabinetConflict: Cabinet = <" + cabinetName + ">");
        if (IxbHndHelper.isRunningInPDMLink(containerRefFromImpAdapterContext)) {
            return false;
        }
        Boolean cabinetExists = cabinetInfos.get(cabinetName);
        if (cabinetExists == null) {
            Cabinet cabinetFromImpAdapter = null;
            // Not found and not authorized are both cached as absent, so a later check for that
            // name skips the lookup.
            try {
                cabinetFromImpAdapter = FolderHelper.service.getCabinet(cabinetName,
                        containerRefFromImpAdapterContext);
            } catch (FolderNotFoundException fnfe) {
                // cabinet stays null
            } catch (NotAuthorizedException nfe) {
                cabinetFromImpAdapter = null;
                PP("Cabinet has no access: " + nfe.getMessage());
            }
            cabinetExists = new Boolean(cabinetFromImpAdapter != null);
            cabinetInfos.put(cabinetName, cabinetExists);
        }
        PP("checkCabinetConflict: Cabinet exists = <" + cabinetExists.booleanValue() + ">");
        return !cabinetExists;
    }

    /**
     * Looks the folder up only when its path is not in folderInfos. The domain reference is
     * resolved first; if that fails or gives null, the folder is not looked up and no lookup
     * conflict arises. Returns true when any folder conflict was recorded in this call.
     */
    protected boolean checkFolderConflict(String domainName, String folderPath,
                                          WTContainerRef containerRefFromImpAdapterContext, String objectDisplayID,
                                          String containerName, IxbElement childData, Importer impAdapter) throws WTException {
        PP("checkFolderConflict: FolderPath = <" + folderPath + ">");
        Boolean folderExists = folderInfos.get(folderPath);
        boolean hasConflict = false;
        if (folderExists == null) {
            Folder folderFromImpAdapter = null;
            AdminDomainRef domainRef = null;
            try {
                domainRef = IxbHndHelper.getDomainRef(domainName,
                        containerRefFromImpAdapterContext);
            } catch (Exception ex) {
                PP("Exception in getDomain(), domainName=" + domainName);
            }

            try {
                // The lookup runs under the shared static lock, and the unlock in finally releases
                // it on every exit.
                folderConflictCheckLock.lock();

                if (domainRef != null) {
                    folderFromImpAdapter = FolderHelper.service.getFolder(
                            folderPath, containerRefFromImpAdapterContext);
                }
            } catch (NotAuthorizedException | FolderNotFoundException e) {
                hasConflict = true;

                if (e instanceof NotAuthorizedException) {
                    PP("Folder has no access: " + e.getMessage());
                } else {
                    PP("Folder not Found: " + e.getMessage());
                }

                folderFromImpAdapter = null;

                // In light preview the conflict is recorded at once and nothing is cached, so
                // every call for this path repeats the lookup. A denied lookup is reported as
                // FOLDER_NOT_AUTHORIZED with its own message key.
                if (impAdapter.isLightPreview()) {
                    IXBConflictType conflictCode = IXBConflictType.FOLDER_NOT_FOUND;

                    String messageKey = "121";
                    Object[] messageParams = new Object[]{prependFullContainerPathToFolderName(childData, folderPath),
                            containerName};

                    if (e instanceof NotAuthorizedException) {
                        messageKey = "132";
                        conflictCode = IXBConflictType.FOLDER_NOT_AUTHORIZED;
                    }

                    impAdapter.generalConflictSet.addConflict(conflictCode,
                            new IXBImpConflict(
                                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                    messageKey, messageParams,
                                    "folderPath", folderPath, objectDisplayID,
                                    true),
                            childData, impAdapter, null);
                } else {
                    // In a full import the failure is only cached as false; the check at the end
                    // of the method turns it into the conflict.
                    folderInfos.put(folderPath, false);
                }
            } finally {
                folderConflictCheckLock.unlock();
            }

            // checkFolderPermission returns true when access is denied, so this conflict is
            // recorded only when both CREATE and MODIFY are denied. A null folder passes both
            // checks with no conflict.
            if (impAdapter.isLightPreview()) {
                if (checkFolderPermission(folderFromImpAdapter, AccessPermission.CREATE)
                    && checkFolderPermission(folderFromImpAdapter, AccessPermission.MODIFY)) {

                    hasConflict = true;

                    Object[] messageParams = new Object[] {prependFullContainerPathToFolderName(childData, folderPath),
                            containerName};

                    impAdapter.generalConflictSet.addConflict(IXBConflictType.FOLDER_NOT_AUTHORIZED,
                            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.ATTRIBUTE_FOLDER_NOT_MODIFIABLE, messageParams,
                                    "folderPath", folderPath, objectDisplayID, true),
                            childData, impAdapter, null);
                }
            }
        }

        // Reads the cache again, so an absent entry cached by this or any earlier call yields
        // FOLDER_NOT_FOUND in a full import. A true entry, stored by package import, yields no
        // conflict.
        Boolean isFolderAbsent = folderInfos.get(folderPath);
        if (isFolderAbsent != null && !isFolderAbsent && !impAdapter.isLightPreview()) {
            impAdapter.generalConflictSet.addConflict(
                    IXBConflictType.FOLDER_NOT_FOUND, new IXBImpConflict(
                            "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.FOLDER_NOT_FOUND,
                            new Object[]{objectDisplayID,
                                    folderPath, containerName},
                            "folderPath", folderPath, objectDisplayID,
                            true), childData, impAdapter, null);

            hasConflict = true;
        }

        PP("checkFolderConflict: Folder exists = <" + !hasConflict + ">");
        return hasConflict;
    }

    /**
     * Returns true only when checkAccess throws NotAuthorizedException. A null folder is not
     * checked and gives false.
     */
    private boolean checkFolderPermission(Folder folderFromImpAdapter, AccessPermission createPermission) throws WTException {
        boolean hasConflict = false;
        try {
            folderConflictCheckLock.lock();

            if (folderFromImpAdapter != null) {
                AccessControlHelper.manager.checkAccess(folderFromImpAdapter, createPermission);
            }
        } catch (NotAuthorizedException e) {
            hasConflict = true;
        } finally {
            folderConflictCheckLock.unlock();
        }
        return hasConflict;
    }

    /**
     * <p>Checks whether the version position has matching version in the importing persistent.
     * If not then that version position can be imported.</p>
     *
     * @return Returns true if the version position exists in this object's history
     */
    private boolean doesMatchingVersionPositionExist(Versioned child, IxbElement childData,
                                                     Importer importer) throws WTException {
        Mastered parent = child.getMaster();
        Versioned matchingVersion = null;

        // Only a persistent master can have earlier versions; for a new master the method returns
        // false without reading versionPosition.
        if (PersistenceHelper.isPersistent(parent)) {
            String versionPosition = childData.getValue("versionInfo/versionPosition");
            matchingVersion = IXBVersionHelper.getMatchingVersionPosition(parent, versionPosition);
        }
        return matchingVersion != null;
    }

    /**
     * Collects an object-to-folder map across the batch and assigns all locations in one
     * FolderHelper.assignLocations call at the end. Elements without a folderPath are skipped.
     */
    @Override
    public void importAttributeBatch(List<ElementObjectPair> batch, Importer expAdapter)
            throws WTException {
        if (batch == null) {
            return;
        }
        WTValuedHashMap map = new WTValuedHashMap(batch.size());

        for (ElementObjectPair pair : batch) {
            if (pair.element.getValue("folderPath") == null) {
                continue;
            }

            // When both mapping flags are set, an element whose container cannot be mapped aborts
            // the whole batch with an exception, before any location is assigned.
            if (expAdapter.isNeedMapping() && expAdapter.isNeedContextMapping()) {
                if (IxbHndHelper.getMappedContainer(pair.element, expAdapter) == null) {
                    String containerPath = pair.element.getValue("objectContainerPath");
                    LogHelper.IxbException iae = new LogHelper.IxbException(IXB_RESOURCE,
                            "CONTEXT_NOT_FOUND", new Object[]{containerPath});
                    iae.printStackTrace();
                    logger.logException(iae);

                    throw iae;
                }
            }

            Foldered child = (Foldered) pair.object;

            // In package import the folder is always resolved, and a found folder is cached as
            // true so that later folder checks for that path skip the lookup. Only objects that
            // are not yet persistent are given a location.
            if (IXApplicationContext.PACKAGE.equals(
                    expAdapter.getContextData().getIXApplicationContext())) {
                WTContainerRef containerRefFromImpAdapterContext = IxbHndHelper
                        .getContainerRefFromImporter(pair.element, expAdapter);

                String domainPath = pair.element.getValue("domainName");

                // A secured domain is replaced by the target container's default domain.
                if ("(Secured information)".equals(domainPath)) {
                    domainPath = containerRefFromImpAdapterContext.getReferencedContainer().
                            getDefaultDomain().getName();
                }

                AdminDomainRef domainRef = IxbHndHelper.getDomainRef(domainPath,
                        containerRefFromImpAdapterContext);

                String folderPath = IxbHndHelper.getFolderPathWithReplacedCabinet(
                        pair.element, containerRefFromImpAdapterContext, expAdapter, true);
                Folder folder = IxbHndHelper.getFolder(folderPath, domainRef,
                        containerRefFromImpAdapterContext);
                if (folder != null) {
                    folderInfos.put(folderPath, true);
                }

				if (!PersistenceHelper.isPersistent(child)) {
					map.put(child, folder);
				}
            } else {
                // Otherwise a location is assigned only to an object with no folder path yet,
                // unless it is a version whose version position already exists under its
                // persistent master.
                String folderPath = getPath(child);
                if (folderPath == null && !(child instanceof Versioned
                        && doesMatchingVersionPositionExist((Versioned) child, pair.element,
                        expAdapter))) {
                    WTContainerRef containerRefFromImpAdapterContext = IxbHndHelper
                            .getContainerRefFromImporter(pair.element, expAdapter);
                    String domainPath = pair.element.getValue("domainName");

                    if ("(Secured information)".equals(domainPath)) {
                        domainPath = containerRefFromImpAdapterContext.
                                getReferencedContainer().getDefaultDomain().getName();
                    }
                    AdminDomainRef domainRef = IxbHndHelper.getDomainRef(domainPath,
                            containerRefFromImpAdapterContext);
                    Folder folder = IxbHndHelper.getFolder(
                            IxbHndHelper.getFolderPathWithReplacedCabinet(pair.element,
                                    containerRefFromImpAdapterContext, expAdapter, true),
                            domainRef, containerRefFromImpAdapterContext);
                    map.put(child, folder);
                }
            }
        }
        FolderHelper.assignLocations(map);
    }

    /**
     * Runs the one-element batch and returns the same object it was given.
     */
    @Override
    public Object importAttribute(Object persistent, IxbElement attrData,
                                  Importer impAdapter) throws WTException {
        ElementObjectPair pair = new ElementObjectPair(attrData, persistent);
        List<ElementObjectPair> batch = new ArrayList<>(1);
        batch.add(pair);
        importAttributeBatch(batch, impAdapter);
        return persistent;
    }

    /**
     * Any exception reading the path is treated as no location, which importAttributeBatch takes
     * to mean the object still needs one.
     */
    private String getPath(Foldered persistent) {
        String folderPath = null;
        try {
            folderPath = persistent.getFolderPath();
            PP("Existing folder path for object: " + folderPath);
        } catch (Exception exc) {
        }
        return folderPath;
    }

    /**
     * Single-object variant of the location assignment with an explicit domain and folder path.
     * Every exception, including a missing folder, is logged and swallowed.
     */
    protected void importFolderInfo(Foldered child, String domainName,
                                    String folderPath, WTContainerRef containerRefFromImpAdapterContext,
                                    IxbElement childData, Importer impAdapter)
            throws WTException {
        PP("importFolderInfo folderPath = " + folderPath + "; domainPath = " + domainName);
        AdminDomainRef domainRef = null;
        try {
            String existingFolderPath = null;
            try {
                existingFolderPath = child.getFolderPath();
                PP("Existing folder path for object: " + existingFolderPath);
            } catch (Exception exc) {
            }
            // Objects that already have a location, and versions whose position already exists,
            // keep their current folder.
            if (existingFolderPath == null && !(child instanceof Versioned
                    && doesMatchingVersionPositionExist((Versioned) child, childData, impAdapter))) {
                domainRef = IxbHndHelper.getDomainRef(domainName,
                        containerRefFromImpAdapterContext);
                FolderHelper.assignLocation(child,
                        IxbHndHelper.getFolder(folderPath, domainRef,
                                containerRefFromImpAdapterContext));
            }
        } catch (Exception exc) {
            LogHelper.devExc(exc, "folderPath=<" + folderPath + ">");
        }
    }

    /**
     * Sends developer log output prefixed with the class name.
     */
    private static void PP(String message) {
        LogHelper.devLog("ExpImpForDomainFolderAttr: " + message);
    }

    /**
     * Only delta exports are handled. For each foldered delta object that has a folder, it
     * registers that folder as an embedded object under the object's reference, in a one-element
     * collection.
     */
    @Override
    public void prepareAttributeForExport(WTCollection expQueue, Exporter expAdapter)
            throws WTException {
        if (expAdapter.getDeltaManager() == null) {
            return;
        }

        WTKeyedMap references = new WTKeyedHashMap();

        Collection coll = expAdapter.getDeltaObjectsToBeExported()
                .subCollection(Foldered.class).persistableCollection();

        for (Object ob : coll) {
            Foldered foldObj = (Foldered) ob;
            // called for its checks only; the path itself is not used here
            getFolderPath(foldObj);

            // Objects without a folder are left out of the map rather than registered with an
            // empty collection.
            Folder folder = foldObj.getFolderingInfo().getFolder();
            if (folder != null) {
                ObjectReference folderReference = ObjectReference.newObjectReference(folder);
                WTCollection folders = new WTArrayList(1);
                folders.add(folderReference);
                ObjectReference foldObjReference = ObjectReference.newObjectReference(foldObj);
                references.put(foldObjReference, folders);
            }
        }

        IxbHndHelper.registerEmbeddedObjects(expAdapter, references);
    }

    /**
     * Builds "<container path> : <folder path>", for example "C" and "/Default/Parts" give "C :
     * /Default/Parts". A missing container path prints as "null".
     */
    private String prependFullContainerPathToFolderName(IxbElement childData,
                                                        String folderPath) throws WTException {
        return childData.getValue("objectContainerPath") + " : " + folderPath;
    }
}
