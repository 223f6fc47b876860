/*
 * Imports and exports the link between a document and a model item. Role A, "containedIn", is the
 * document and role B, "contains", is the model item. Export writes the link's local id, both
 * ends' ufids and the container path of the role A object. Import resolves both ends through the
 * role tags, builds the link, and stores it while a flag in the current MethodContext is raised,
 * so other code can see that this store is in progress. A link that isLinkIgnored rejects yields
 * null from both importObjectAttributes and storeObject.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.inf.container.WTContained;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.ufid.Federatable;
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = ModelItemContainedIn.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "ModelItemContainedIn")
@SuppressWarnings("serial")
public class ExpImpForModelItemContainedIn extends _ExpImpForModelItemContainedIn {

    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForModelItemContainedIn.class);
    /**
     * This private object's identity is the MethodContext key, so no other code can collide with
     * it.
     */
    private static final Object IXB_MODEL_ITEM_CONTAINED_IN_OPERATION = new Object();

    /**
     * true puts Boolean.TRUE under the key and false removes the key. A set must be paired with a
     * reset, as in storeObject's try/finally, or the flag stays on for the rest of the method
     * context.
     */
    protected static void setIXBModelItemContainedInOperationInProgress(boolean inProcessFlag) {
        if (inProcessFlag) {
            MethodContext.getContext().put(IXB_MODEL_ITEM_CONTAINED_IN_OPERATION, Boolean.TRUE);
        } else {
            MethodContext.getContext().remove(IXB_MODEL_ITEM_CONTAINED_IN_OPERATION);
        }
    }

    /**
     * Reports true whenever any value is present under the key.
     */
    public static boolean isIXBModelItemContainedInOperationInProgress() {
        return (MethodContext.getContext().get(IXB_MODEL_ITEM_CONTAINED_IN_OPERATION) == null) ? false : true;
    }

    @Override
    protected String getRootTag() {
        return "ModelItemContainedIn";
    }

    @Override
    protected void exportAttributes(Object persistentObj, IxbElement element, Exporter exporter)
            throws WTException {
        printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(persistentObj));
        final ModelItemContainedIn modelItemContainedInLink = (ModelItemContainedIn) persistentObj;
        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, modelItemContainedInLink, element, exporter);
        final Federatable container = (Federatable) modelItemContainedInLink.getContainer();
        final String ufidOfContainer = IxbHndHelper.getUfidString(container, exporter);
        // The path comes from the container reference of the role A object, not from the model
        // item.
        final String pathOfContainer = IxbHndHelper.getPathOfContainer(((WTContained) container).getContainerReference());

        final String ufidOfContains = IxbHndHelper.getUfidString(modelItemContainedInLink.getItem(), exporter);

        element.addValue("containedIn/ObjectReference/ufid", ufidOfContainer);
        IxbHndHelper.exportContainerPathAttribute(exporter, element, "containedIn/ObjectReference/objectContainerPath", pathOfContainer);
        element.addValue("contains/ObjectReference/ufid", ufidOfContains);
    }

    /**
     * The existing link, possibly null, is found by the framework lookup and handed to the shared
     * link conflict check.
     */
    @Override
    public void checkConflicts(IxbElement element, Importer importer) throws WTException {
        final BinaryLink modelItemContainedIn = (BinaryLink) _findAmongExistingObjects(element, importer);
        EPMHndHelper.checkConflictsForLink(element, importer, modelItemContainedIn);
    }

    /**
     * isActionSupported runs before the superclass decides whether the link is ignored.
     */
    @Override
    protected boolean isLinkIgnored(IxbElement element, Importer importer) throws WTException {
        EPMHndHelper.isActionSupported(element);
        return super.isLinkIgnored(element, importer);
    }

    /**
     * A missing document is reported as user error "82" with no arguments, and a missing model
     * item as "Model Item not found." When both are missing, only the first message is logged.
     */
    @Override
    protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
        if (roleA == null) {
            LogHelper.userError("82", new Object[0]);
        } else if (roleB == null) {
            LogHelper.userError("Model Item not found.");
        }
    }

    /**
     * Any exception, including a cast failure when the roles are not an EPMDocument and a
     * ModelItem, is logged and null is returned instead of a link.
     */
    @Override
    protected Object createLinkObject(IxbElement element, Importer importer, Persistable roleA, Persistable roleB)
            throws WTException {
        Object retrunVal = null;
        try {
            printout("createModelItemContainedInObject:");
            final EPMDocument document = (EPMDocument) roleA;
            final ModelItem modelItem = (ModelItem) roleB;
            retrunVal = ModelItemContainedIn.newModelItemContainedIn(document, modelItem);

        } catch (Exception ex) {
            LogHelper.devExc(ex, "ExpImpForModelItemContainedIn.createModelItemContainedInObject: could not create a ModelItemContainedIn");
            retrunVal = null;
        }
        return retrunVal;
    }

    /**
     * Carries no attributes of its own; ignored links become null and all others pass through
     * unchanged.
     */
    @Override
    public Object importObjectAttributes(Object persistentObject, IxbElement element, Importer importer)
            throws WTException {
        return (isLinkIgnored(element, importer)) ? null : persistentObject;
    }

    @Override
    public Object importObjectAttributesAfterStore(Object persistentObject, IxbElement element, Importer importer)
            throws WTException {
        return persistentObject;
    }

    @Override
    public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> listImportedObjects,
            Importer importer) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateObjectsAttributes list = " + listImportedObjects);
        }
        return listImportedObjects;
    }

    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> listImportedObjects, Importer importer) throws WTException {
        WTList objectList = new WTArrayList();
        for (IxbHndHelper.ElementObjectPair o : listImportedObjects) {
            objectList.add(o.object);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateObjects objectList = " + objectList);
        }
        return objectList;

    }

    /**
     * The in-progress flag is raised only around the store. The finally block clears it even when
     * the store throws, so later code in the same method context does not see a stale flag.
     */
    @Override
    public Object storeObject(Object persistentObject, IxbElement element, Importer importer)
            throws WTException {
        Object retrunVal;
        if (isLinkIgnored(element, importer)) {
            retrunVal = null;
        } else {
            setIXBModelItemContainedInOperationInProgress(true);
            retrunVal = null;
            try {
                retrunVal = (ModelItemContainedIn) PersistenceHelper.manager.store((WTObject) persistentObject);
            } finally {
                setIXBModelItemContainedInOperationInProgress(false);
            }
        }
        return retrunVal;
    }

    /**
     * Inserts through the server persistence helper instead of PersistenceHelper.store. Any
     * failure is logged and null is returned.
     */
    protected Object storeModelItemContainedInObject(Object modelItemContainedInLink, IxbElement element,
            Importer importer) throws WTException {
        Object retrunVal = null;
        try {
            PersistenceServerHelper.manager.insert((WTObject) modelItemContainedInLink);
            retrunVal = modelItemContainedInLink;
        } catch (Exception ex) {
            LogHelper.devExc(ex, "ExpImpForModelItemContainedIn.storeObject: could not store an object");
            retrunVal = null;
        }
        return retrunVal;
    }

    /**
     * Priority 80 is above the 49 of the ModelItem handler.
     */
    @Override
    public int getImportPriority() throws WTException {
        return 80;
    }

    private static void printout(String str) {
        LogHelper.devLog("ExpImpForModelItemContainedIn." + str);
        logger.debug(str);
    }

    @Override
    protected Class getLinkClass() {
        return (Class) wt.epm.modelitems.ModelItemContainedIn.class;
    }

    /**
     * Matches the "containedIn/ObjectReference" prefix that exportAttributes writes for the
     * container end.
     */
    @Override
    protected String getLinkRoleATag() {
        return "containedIn/ObjectReference";
    }

    /**
     * Matches the "contains/ObjectReference" prefix written for the model item end.
     */
    @Override
    protected String getLinkRoleBTag() {
        return "contains/ObjectReference";
    }

    /**
     * Resolves role A from the element under the role A tag.
     */
    @Override
    protected Persistable getRoleAObject(IxbElement element, Importer importer) throws WTException {
        return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleATag(), false,
                null);
    }

    /**
     * Resolves role B from the element under the role B tag.
     */
    @Override
    protected Persistable getRoleBObject(IxbElement element, Importer importer) throws WTException {
        return IxbHndHelper.getEndOftheLink(element, importer, getLinkRoleBTag(), false,
                null);
    }

    @Override
    protected ExpImpForLinkObject.LinkStoreOwnershipType getLinkStoreOwnershipType() {
        return ExpImpForLinkObject.LinkStoreOwnershipType.NONE;
    }
}
