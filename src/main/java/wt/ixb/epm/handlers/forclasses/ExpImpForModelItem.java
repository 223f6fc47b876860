/*
 * Copies model items between the persisted store and an exchange element. On export it writes the
 * master's identity values and the item's descriptive fields, and hands local id, ufid, type
 * definition, soft attributes and parameter data to attribute handlers. On import an existing item
 * is looked up by ufid. Otherwise a new item is built on a found or newly stored master, its
 * attributes are copied, the master is saved and the item inserted, and then soft attributes,
 * parameter data and ufids are finished on the stored item. Whether the importer is doing a
 * package import decides every ufid lookup: either directly by ufid, or by birth ufid inside the
 * importer's container.
 */
package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemBomDesignation;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.modelitems.ModelItemStatus;
import wt.epm.modelitems.ModelItemSubType;
import wt.epm.modelitems.ModelItemType;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.ixb.epm.handlers.PackageHelper;
import wt.ixb.epm.handlers.forclasses.attr.ExpImpForEPMParameterDataAttr;
import wt.ixb.handlers.forattributes.ExpImpForIBAAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ufid.Federatable;
import wt.util.WTException;

@ExportableType(handlerType = "Class", className = ModelItem.class, generateCode = false, rootTag = "ModelItem")
@SuppressWarnings("serial")
public class ExpImpForModelItem extends _ExpImpForModelItem {

    private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForModelItem.class);

    @Override
    protected String getRootTag() {
        return "ModelItem";
    }

    /**
     * Name, owner id, master ufid, unique id, filebased flag and item type are always written. Sub
     * type, internal name, description, revision number, status, BOM designation and control
     * characteristic are written only when non-null. importObjectAttributes reads a missing value
     * as "leave unchanged".
     */
    @Override
    protected void exportAttributes(Object obj, IxbElement element,
            Exporter exporter) throws WTException {
        ModelItem mi = (ModelItem) obj;
        printout("exportAttributes(...IxbElement...):" + IxbHndHelper.getDisplayIdentityForIxb(mi));

        IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, mi, element, exporter);
        IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, mi, element, exporter);
        IxbHndHelper.exportAttribute(ExpImpForTypeDefinitionAttr.class, mi, element, exporter);
        IxbHndHelper.exportAttribute(ExpImpForIBAAttr.class, mi, element, exporter);

        // createObject and getModelItemMaster read this master ufid back to find the master or
        // record a new one under it.
        element.addValue("masterUfid", IxbHndHelper.getUfidString(mi.getMaster(), exporter));
        element.addValue("masterUniqueId", mi.getUniqueId());
        element.addValue("masterFilebased", mi.isFilebased());
        element.addValue("masterItemType", mi.getItemType().toString());

        if (mi.getItemSubType() != null) {
            element.addValue("masterItemSubType", mi.getItemSubType().toString());
        }

        element.addValue("name", mi.getName());

        if (mi.getInternalName() != null) {
            element.addValue("internalName", mi.getInternalName());
        }

        if (mi.getDescription() != null) {
            element.addValue("description", mi.getDescription());
        }

        if (mi.getRevisionNumber() != null) {
            // The revision number is unboxed to a plain int for the element.
            element.addValue("revisionNumber", mi.getRevisionNumber().intValue());
        }

        element.addValue("ownerId", mi.getOwnerId());

        if (mi.getStatus() != null) {
            element.addValue("status", mi.getStatus().toString());
        }

        if (mi.getBomDesignation() != null) {
            element.addValue("bomDesignation", mi.getBomDesignation().toString());
        }

        if (mi.getControlCharacteristic() != null) {
            element.addValue("controlCharacteristic", mi.getControlCharacteristic().booleanValue());
        }

        // Parameter data comes last and is read back only in importObjectAttributesAfterStore.
        IxbHndHelper.exportAttribute(ExpImpForEPMParameterDataAttr.class, mi, element, exporter);
    }

    /**
     * Package imports resolve ObjectID/ufid directly. Other imports resolve it as a birth ufid
     * within the importer's container. For the NewIteration, NewVersion and CheckOut actions no
     * lookup is made, so null is always returned.
     */
    @Override
    public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) 
                throws WTException {
        final boolean isPackageImport = PackageHelper.isPackageImport(importer);
        final String ufidName = "ufid";
        final String ufid = element.getValue("ObjectID/" + ufidName);
        Object retrunVal = null;
        final String action = IxbHndHelper.getActionName(element, importer);
        printout("findAmongExistingObjectsInternal (" + action + ") (" + ((isPackageImport) ? "(Package) " : "") + " " + ufidName + "=" + ufid);
        if (isPackageImport) {
            retrunVal = IxbHndHelper.getObjectOfUfid(ufid);
        } else {
            // No existing object is looked up for the "NewIteration", "NewVersion" and "CheckOut" actions
            if (!(action.equals("NewIteration") || action.equals("NewVersion") || action.equals("CheckOut"))) {
                final Object ptcRef = (ModelItem) IxbHndHelper.getObjectOfBirthUfid(ufid, IxbHndHelper.getContainerRefFromImporter(element, importer));
                // Only a match is reported to the importer; when nothing is found the importer is
                // left untouched and null is returned.
                if (ptcRef != null) {
                    importer.addToNotCreateLinkObjects(ufid);
                }
                retrunVal = ptcRef;
            }
        }
        printout("findAmongExistingObjectsInternal returns " + EPMLogHelper.toString(retrunVal));
        return retrunVal;
    }

    /**
     * Builds an unpersisted ModelItem from the master fields; the item itself is not stored here.
     * When no master is found, the master that newModelItem attached to the item is stored at once
     * with its birth ufid. In both cases the exported masterUfid is mapped to the master, with
     * true for a new master and false for a reused one.
     */
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException {
        final String uniqueId = element.getValue("masterUniqueId");
        final String name = element.getValue("name");
        final ModelItemType itemType = ModelItemType.toModelItemType(element.getValue("masterItemType"));
        final boolean filebased = element.getBooleanValue("masterFilebased");

        final String masterUfid = element.getValue("masterUfid");
        final ModelItemMaster miMaster = getModelItemMaster(element, importer);

        printout("createObject - MI Master(" + masterUfid + ") = " + ((miMaster == null) ? "new" : EPMLogHelper.toString(miMaster)));

        final ModelItem mi = ModelItem.newModelItem(miMaster, uniqueId, name, itemType, filebased);

        // The new master must be persisted before storeObject runs, since storeObject saves the
        // master and then inserts the item that refers to it.
        if (miMaster == null) {
            final ModelItemMaster theMaster = mi.getMaster();
            PersistenceHelper.manager.store(theMaster);
            IxbHndHelper.storeObjectsBirthUfidForMaster(theMaster, element, importer);
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(theMaster, true, masterUfid, importer);
        } else {
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(miMaster, false, masterUfid, importer);
        }
        return mi;
    }

    // Find ModelItemMaster to use with new ModelItem persistent object
    protected ModelItemMaster getModelItemMaster(IxbElement element, Importer importer) throws WTException {
        final ModelItemMaster retrunVal;
        Object ptcRef = null;
        final String ufid = element.getValue("masterUfid");
        final boolean isPackageImport = PackageHelper.isPackageImport(importer);
        if (isPackageImport) {
            ptcRef = IxbHndHelper.getObjectOfUfid(ufid);
            retrunVal = (ModelItemMaster) ptcRef;
        } else {
            ptcRef = IxbHndHelper.getObjectOfBirthUfid(ufid, IxbHndHelper.getContainerRefFromImporter(element, importer));
            retrunVal = (ModelItemMaster) ptcRef;
        }
        // The package flag is appended twice here, once as text and once as the raw boolean.
        printout("getModelItemMaster" + ((isPackageImport) ? " (Package)" : "") +
                PackageHelper.isPackageImport(importer) + " returns " + EPMLogHelper.toString(retrunVal) + " ufid=" + ufid);
        return retrunVal;
    }

    /**
     * Each attribute handler may return a different object, so mi is reassigned after every call.
     * Only the last returned object receives the field values below.
     */
    @Override
    public Object importObjectAttributes(Object obj, IxbElement element, Importer importer)
            throws WTException {
        ModelItem mi = (ModelItem) obj;
        mi = (ModelItem) IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, mi, element, importer);
        mi = (ModelItem) IxbHndHelper.importAttribute(ExpImpForTypeDefinitionAttr.class, mi,
                element, importer);
        mi = (ModelItem) IxbHndHelper.importAttribute(ExpImpForUfidAttr.class, mi, element,
                importer);

        try {
            final String itemSubType = element.getValue("masterItemSubType");
            final String description = element.getValue("description");

            final String internalName = element.getValue("internalName");
            final Integer revisionNumber = element.getIntValue("revisionNumber");

            // Owner id is applied unconditionally because export always writes it.
            final long ownerId = element.getLongValue("ownerId");
            final String status = element.getValue("status");
            final String bomDesignation = element.getValue("bomDesignation");
            final Boolean controlCharacteristic = element.getBooleanValue("controlCharacteristic");

            // Each optional value applies only when present. For example, an element without
            // "status" keeps whatever status the item already has.
            if (itemSubType != null) {
                mi.setItemSubType(ModelItemSubType.toModelItemSubType(itemSubType));
            }
            if (description != null) {
                mi.setDescription(description);
            }

            if (internalName != null) {
                mi.setInternalName(internalName);
            }
            if (revisionNumber != null) {
                mi.setRevisionNumber(revisionNumber);
            }

            mi.setOwnerId(ownerId);
            if (status != null) {
                mi.setStatus(ModelItemStatus.toModelItemStatus(status));
            }
            if (bomDesignation != null) {
                mi.setBomDesignation(ModelItemBomDesignation.
                                     toModelItemBomDesignation(bomDesignation));
            }
            if (controlCharacteristic != null) {
                mi.setControlCharacteristic(controlCharacteristic);
            }
        } catch (Exception ex) {
            LogHelper.devExc(ex,
                                "ExpImpForModelItemLink.importObjectAttributes: could not import attributes" + "; uniqueId=<" +
                                mi.getUniqueId() + ">");
            mi = null;
        }
        return mi;
    }

    /**
     * Runs on the stored item. Soft attributes are imported a second time, then parameter data
     * (its returned object is not kept), then the item's ufid and birth ufid are recorded.
     */
    @Override
    public Object importObjectAttributesAfterStore(Object obj, IxbElement element,
            Importer importer) throws WTException {
        ModelItem mi = (ModelItem) obj;
        mi = (ModelItem) IxbHndHelper.importAttribute(ExpImpForIBAAttr.class, mi, element, importer);
        IxbHndHelper.importAttribute(ExpImpForEPMParameterDataAttr.class, mi, element, importer);
        IxbHndHelper.storeObjectsUfid(mi);
        storeObjectsBirthUfid(obj, element, importer);
        return mi;
    }

    /**
     * The master is saved first, and the item is then inserted directly through the server
     * persistence helper. The old ufid is mapped to the new item, with isObjectNew() as the flag,
     * only when the element carries ObjectID/ufid.
     */
    @Override
    public Object storeObject(Object obj, IxbElement element, Importer importer)
            throws WTException {
        ModelItem mi = (ModelItem) obj;
        final ModelItemMaster theMaster = mi.getMaster();

        PersistenceHelper.manager.save(theMaster);
        PersistenceServerHelper.manager.insert(mi);

        final String ufid = element.getValue("ObjectID/ufid");
        if (ufid != null) {
            IxbHndHelper.rememberNewObjectInfoForOldObjectId(mi, isObjectNew(), ufid, importer);
        }
        return mi;
    }

    /**
     * Priority 49 is below the 80 returned by the ModelItemContainedIn link handler.
     */
    @Override
    public int getImportPriority() throws WTException {
        return 49;
    }

    /**
     * Writes to the import/export dev log with a class-name prefix, and to the debug logger
     * without one.
     */
    private static void printout(String str) {
        LogHelper.devLog("ExpImpForModelItem." + str);
        logger.debug(str);
    }

    /**
     * Returns the list unchanged; only logs it when debug is on.
     */
    @Override
    public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(List<IxbHndHelper.ElementObjectPair> listImportedObjects,
            Importer importer) throws WTException {
        if(logger.isDebugEnabled()){
            logger.debug("updateObjectsAttributes list = " + listImportedObjects);
        }
        return listImportedObjects;
    }


    /**
     * Collects each pair's object, in list order, into a new WTArrayList without persisting
     * anything.
     */
    @Override
    public WTList updateObjects(List<IxbHndHelper.ElementObjectPair> listImportedObjects, Importer importer)
            throws WTException {
        WTList objectList = new WTArrayList();
        for(IxbHndHelper.ElementObjectPair o : listImportedObjects){
            objectList.add(o.object);
        }
        if(logger.isDebugEnabled()){
            logger.debug("updateObjects objectList = " + objectList);
        }
        return objectList;
    }
}
