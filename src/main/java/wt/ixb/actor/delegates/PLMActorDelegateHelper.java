/*
 * Static helpers for importing into an EPM workspace context. Objects are classified as assembly
 * or CAD module by comparing their external type identifier with two soft type names read from
 * local properties when the class loads. Classification throws when those properties are missing
 * or equal, or when a type matches neither. Other helpers validate the import context data and
 * workspace ownership, match existing objects by ufid, and decide whether an object must be stored
 * or updated. They also choose the message key and display id for not-found errors, raising
 * failures as WTException with actor resource bundle messages.
 */
package wt.ixb.actor.delegates;

import java.io.IOException;

import wt.enterprise.RevisionControlled;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.EPMImportContextData;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.util.IXBVersionHelper;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.type.Typed;
import wt.type.TypedUtilityServiceHelper;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class PLMActorDelegateHelper
{
    /**
     * Resource bundle name used for every localized error message below.
     */
    private static final String ACTOR_RESOURCE = "wt.ixb.actor.actorResource";
    private static final String ASSEMBLY_TYPE = "wt.ixb.import.plms.assemblySoftType";
    private static final String CADMODULE_TYPE = "wt.ixb.import.plms.cadModuleSoftType";
    /**
     * Read in the static block; may be null when the property is not set.
     */
    private static final String assemblyType;
    private static final String cadModuleType;
    /**
     * True when either property is missing or both hold the same value; checked before any
     * classification.
     */
    private static final boolean invalidTypesConfigured;

    public static void validatePLMProperty()
            throws WTException
    {
        if (invalidTypesConfigured) {
            throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "TYPE_CONFIGURED_INCORRECTLY", new Object[0]));
        }
    }

    /**
     * Returns the raw property value, possibly null, without validation.
     */
    public static String getAssemblyType()
    {
        return assemblyType;
    }

    public static String getCadmoduleType()
    {
        return cadModuleType;
    }

    /**
     * Non-Typed objects return false without checking configuration; Typed objects are classified
     * by their external type identifier and throw if it matches neither configured type.
     */
    public static boolean isAssembly(Versioned object)
            throws WTException, IOException
    {
        if ((object instanceof Typed)) {
            return isAssembly(TypedUtilityServiceHelper.service.getExternalTypeIdentifier((Typed)object));
        }
        return false;
    }

    /**
     * Classifies from the externalTypeId value in the XML; a missing value matches neither type
     * and throws INVALID_TYPE.
     */
    public static boolean externalTypeIdOfXMLIsAssembly(IxbElement objectNode, Importer importer)
            throws WTException
    {
        String exTypeId = objectNode.getValue("externalTypeId");
        return isAssembly(exTypeId);
    }

    /**
     * Throws OBJECT_NOT_FOUND with the display id when the XML type is the CAD module type;
     * assemblies pass, and any other type already throws inside isAssembly.
     */
    public static void throwExceptionIfExternalTypeIdOfXMLIsCadModule(IxbElement objectNode, ExpImpForVersionedObject exImpUnit, Importer importer)
            throws WTException
    {
        if (!externalTypeIdOfXMLIsAssembly(objectNode, importer)) {
            String strObjectID = exImpUnit.getObjectDisplayID(objectNode, importer);
            throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "OBJECT_NOT_FOUND", new Object[] { strObjectID }));
        }
    }

    private static boolean isAssembly(String externalTypeID)
            throws WTException
    {
        // Validating first guarantees assemblyType is non-null before equals. Example: assembly
        // type "A" and CAD module type "B": "A" gives true, "B" gives false, "C" or null throws.
        validatePLMProperty();

        if (assemblyType.equals(externalTypeID))
            return true;
        if (cadModuleType.equals(externalTypeID))
            return false;
        throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "INVALID_TYPE", new Object[0]));
    }

    /**
     * Versioned non-assemblies never need a store; non-Versioned objects skip that check. New
     * objects always do. Existing ones need it only for UPDATE_IN_PERSONAL_CONTEXT, and the
     * context data cast fails for any other context class.
     */
    public static boolean isStoreObjectRequired(Persistable obj, IxbElement objectNode, Importer importer, ExpImpForVersionedObject exImpUnit)
            throws WTException
    {
        try
        {
            if ((obj instanceof Versioned) && (!isAssembly((Versioned)obj)))
            {
                return false;
            }
        } catch (IOException e) {
            // Wraps the IOException from type lookup so callers see only WTException.
            throw new WTException(e);
        }

        if (exImpUnit.isObjectNew(obj)) {
            return true;
        }
        EPMImportContextData contextData = (EPMImportContextData)importer.getContextData();
        EPMImportContextData.OperationType opType = contextData.getOperationType();

        if (EPMImportContextData.OperationType.UPDATE_IN_PERSONAL_CONTEXT.equals(opType)) {
            return true;
        }

        return false;
    }

    /**
     * True when the object's class is any allowed workspace class or a subclass of one.
     */
    public static boolean isSupportedInWorkspace(Object object)
    {
        for (Class cls : EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE) {
            if (cls.isAssignableFrom(object.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the found object unless both it and the XML carry a ufid and the two differ; a missing
     * ufid on either side keeps the match.
     */
    public static Versioned findObject(IxbElement objectNode, Importer importer, ExpImpForVersionedObject exImpUnit) throws WTException
    {
        Versioned objToModify = (Versioned)exImpUnit._findAmongExistingObjects(objectNode, importer);

        if ((objToModify != null) && ((objToModify instanceof Federatable))) {
            String federationUfidOfObject = IxbHndHelper.getUfidOfObject((Federatable)objToModify);
            String cachedufid = objectNode.getValue("ObjectID/ufid");
            if ((federationUfidOfObject != null) && (cachedufid != null) && (!federationUfidOfObject.equals(cachedufid))) {
                objToModify = null;
            }
        }
        return objToModify;
    }

    public static EPMImportContextData validateContextData(Importer importer, boolean checkWorkspace)
            throws WTException
    {
        ImportContextData importContextData = importer.getContextData();

        // Null and non-EPM context data both fail with the same message.
        if ((importContextData == null) || (!(importContextData instanceof EPMImportContextData))) {
            throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "CONTEXT_DATA_IS_INVALID", new Object[0]));
        }
        EPMImportContextData contextData = (EPMImportContextData)importContextData;

        // When requested, a workspace must be present and owned by the current session principal.
        if (checkWorkspace) {
            EPMWorkspace ws = contextData.getWorkspace();
            if (ws == null) {
                throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "WORKSPACE_NOT_PROVIDED", new Object[0]));
            }
            WTPrincipal currentPrincipal = SessionHelper.manager.getPrincipal();
            if (!currentPrincipal.equals(ws.getPrincipalReference().getPrincipal())) {
                throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "WORKSPACE_NOT_BELONG_TO_USER", new Object[] { currentPrincipal.getName() }));
            }
        }
        return contextData;
    }

    public static void addToNotCreateLinkObjects(IxbElement objectNode, Importer importer, Object objToImport)
            throws WTException
    {
        String objectUfid = objectNode.getValue("ObjectID/ufid");

        // A ufid is preferred; revision-controlled objects also register the masterUfid value as
        // read, even when absent. Without a ufid the localId is used, and nothing is added if that
        // is absent too.
        if (objectUfid != null) {
            importer.addToNotCreateLinkObjects(objectUfid);
            if ((objToImport instanceof RevisionControlled)) {
                String masterUfid = objectNode.getValue("masterUfid");
                importer.addToNotCreateLinkObjects(masterUfid);
            }

        }
        else
        {
            String objIdAsStringPart = objectNode.getValue("ObjectID/localId");
            if (objIdAsStringPart != null)
                importer.addToNotCreateLinkObjects(objIdAsStringPart);
        }
    }

    public static Iterated getLatestIteration(Mastered master)
            throws WTException, VersionControlException
    {
        // Takes the latest inline version of the master, then that version's latest iteration.
        Versioned latestInlineVersion = IXBVersionHelper.getLatestInlineVersion(master);

        return VersionControlHelper.getLatestIteration((Iterated)latestInlineVersion, false);
    }

    public static Workable getWorkingCopyObject(Workable workable)
            throws WTException, WorkInProgressException
    {
        Workable workingCopy = null;
        // Returns the object itself when it is already a working copy, otherwise asks the
        // work-in-progress service for its working copy.
        if (WorkInProgressHelper.isWorkingCopy(workable)) {
            workingCopy = workable;
        } else {
            workingCopy = WorkInProgressHelper.service.workingCopyOf(workable);
        }
        return workingCopy;
    }

    public static boolean isObjectBelongToWorkspace(Persistable obj, EPMWorkspace parent)
            throws WTException
    {
        // True only for foldered objects whose folder equals the workspace folder; anything else
        // gives false.
        if ((obj instanceof Foldered)) {
            Foldered folderedObj = (Foldered)obj;
            Folder folder = FolderHelper.service.getFolder(folderedObj);
            if ((folder != null) && (folder.equals(parent.getFolder()))) {
                return true;
            }
        }
        return false;
    }

    public static boolean needToUpdate(Versioned obj, ExpImpForVersionedObject exImpUnit, IxbElement objectNode, Importer importer)
            throws WTException, IOException {
        // Only workspace-supported assemblies are candidates; such an object must sit in the
        // workspace folder or an OBJECT_NOT_NEW_OR_CHECKED_OUT error names it and the workspace.
        // Other objects give false.
        if ((isSupportedInWorkspace(obj)) && (isAssembly(obj))) {
            EPMImportContextData contextData = (EPMImportContextData)importer.getContextData();

            if (isObjectBelongToWorkspace(obj, contextData.getWorkspace())) {
                return true;
            }
            String objectID = exImpUnit.getObjectDisplayID(objectNode, importer);
            throw new WTException(WTMessage.getLocalizedMessage("wt.ixb.actor.actorResource", "OBJECT_NOT_NEW_OR_CHECKED_OUT", new Object[] { objectID, contextData.getWorkspace().getName() }));
        }

        return false;
    }

    public static String getKeyName(IxbElement objectNode, Importer importer)
            throws WTException
    {
        String resourceKeyName = "OBJECT_NOT_FOUND";

        // The ufid-based key is chosen only in a partial import where the XML has a masterUfid.
        if ((importer.isPartialImport()) && (objectNode.getValue("masterUfid") != null)) {
            resourceKeyName = "OBJECT_NOT_FOUND_BY_UFID";
        }
        return resourceKeyName;
    }

    public static String getDisplayId(IxbElement objectNode, Importer importer, ExpImpForVersionedObject exImpUnit)
            throws WTException
    {
        String objectDisplayId = exImpUnit.getObjectDisplayID(objectNode, importer);

        // Same condition as getKeyName, so the ufid-based message is shown with the masterUfid as
        // its id.
        if (importer.isPartialImport()) {
            String masterUfid = objectNode.getValue("masterUfid");
            if (masterUfid != null) {
                objectDisplayId = masterUfid;
            }
        }

        return objectDisplayId;
    }

    static
    {
        try
        {
            // A failure to read local properties becomes a WTRuntimeException, so class
            // initialization fails and no helper can be used.
            WTProperties prop = WTProperties.getLocalProperties();
            assemblyType = prop.getProperty("wt.ixb.import.plms.assemblySoftType");
            cadModuleType = prop.getProperty("wt.ixb.import.plms.cadModuleSoftType");

            invalidTypesConfigured = (cadModuleType == null) || (assemblyType == null) || (cadModuleType.equals(assemblyType));
        }
        catch (IOException ie)
        {
            throw new WTRuntimeException(ie);
        }
    }
}
