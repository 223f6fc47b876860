/*
 * Restores ModelItem objects and their ModelItemMaster from an archive, extending
 * ExpImpForModelItem. createObject looks up the master by the birth ufid in the element. When no
 * master is found, it builds and stores a new one with an ObjectIdentifier of the archived class
 * id, then wraps it in a new ModelItem. Attribute import applies the archived object identifier
 * after the parent's import. Each store path registers the identifier with the current Transaction
 * through ArchiveHndHelper.addOidForReuse before persisting. Birth ufid storage is turned off for
 * this handler by an empty override.
 */
package wt.ixb.archive.epm.handlers.forclasses;

import java.sql.Timestamp;

import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemMaster;
import wt.epm.modelitems.ModelItemType;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.ixb.archive.ArchiveHelper;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.epm.handlers.forclasses.ExpImpForModelItem;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForModelItem extends ExpImpForModelItem implements ClassArchiverRestorer {

	protected void exportAttributes(Object object, IxbElement ixbElement, Exporter exporter) throws WTException {
        super.exportAttributes(object, ixbElement, exporter);
    }

	/**
	 * objectValue starts as the incoming object, so the log message has something to show even if
	 * the parent import throws before reassigning it.
	 */
	public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        ModelItem objectValue = (ModelItem)object;
        try {
            objectValue = (ModelItem) super.importObjectAttributes(object, ixbElement, importer);
            objectValue = (ModelItem) ArchiveHndHelper.restoreObjectId(objectValue, ixbElement, importer);
            return objectValue;
        } catch (Exception e) {
            LogHelper.devExc(e, "ArchiveRestoreForModelItem.importObjectAttributes: could not import attributies;  object=<" + objectValue + ">");
            return null;
        }
    }

    public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer) throws WTException {
        ModelItem modelItem = (ModelItem)ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
        return modelItem;
    }

    protected Object storeModelItemObject(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // This registers the identifier with the current Transaction, as the other
        // store paths do.
        ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (),((Persistable)object).getPersistInfo().getObjectIdentifier());
        // Registration comes first, so the identifier is already known to the Transaction when the
        // parent store runs.
        return super.storeObject(object, ixbElement, importer);
     }

     /**
      * After the parent's post-store attribute import, the item is added to the importer's
      * restored-objects set through ArchiveHelper.
      */
     protected ModelItem importModelItemObjectAttributesAfterStore(ModelItem object, IxbElement ixbElement, Importer importer) throws WTException {
        ModelItem modelItem = (ModelItem)super.importObjectAttributesAfterStore(object, ixbElement, importer);
        ArchiveHelper.addToRestoredObjectsSet(modelItem,importer);
        return modelItem;
     }

    /**
     * This override is empty, so this handler records no birth ufid.
     */
    @Override
    protected void storeObjectsBirthUfid(Object object, IxbElement ixbElement, Importer importer) throws WTException {
    }

    public Object createObject(IxbElement ixbElement, Importer importer) throws WTException {
      // The master's unique id, name, item type and file-based flag all come from "master…" values
      // on the same element and are used for both the master and the item.
      String masterUniqueID = ixbElement.getValue("masterUniqueId");
      String name = ixbElement.getValue("name");
      ModelItemType itemType = ModelItemType.toModelItemType(ixbElement.getValue("masterItemType"));
      boolean objectValue = ixbElement.getBooleanValue("masterFilebased");
      //get the birth_ufid of the master
      String birthUfid = ixbElement.getValue("masterUfid");

      // see if a master with this birth_ufid already exists
      ModelItemMaster modelItemMaster = (ModelItemMaster) IxbHndHelper.getObjectOfUfid(birthUfid);
      // A null lookup means no master with this birth ufid exists yet. A found master is reused as
      // is, so several restored items can share one master.
      if (modelItemMaster == null) {
        // the master does not exist, create it; the class id is the ufid part before '|'
        String classId = birthUfid.substring(0, birthUfid.indexOf('|'));
        modelItemMaster = ModelItemMaster.newModelItemMaster(masterUniqueID, itemType);
        // explicit birth_ufid setting via restored ObjectIdentifier
        ObjectIdentifier objectIdentifier = ObjectIdentifier.newObjectIdentifier (classId);
        PersistInfo persistInfo = PersistInfo.newPersistInfo (objectIdentifier);
        // handle create/modify timestamps
        persistInfo.setCreateStamp (new Timestamp(System.currentTimeMillis()));
        persistInfo.setModifyStamp (new Timestamp(System.currentTimeMillis()));
        persistInfo.setUpdateStamp (new Timestamp(System.currentTimeMillis()));

        modelItemMaster.setPersistInfo (persistInfo);
        //persist the unique ufid-preserved master object
                ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (), objectIdentifier);
        // The master is stored right away, inside createObject, so it exists before the ModelItem
        // that refers to it is stored.
        modelItemMaster = (ModelItemMaster) PersistenceHelper.manager.store(modelItemMaster);
      }
      // create a new ModelItem
      ModelItem modelItem = ModelItem.newModelItem(modelItemMaster, masterUniqueID, name, itemType,
          objectValue);
      // The returned ModelItem has not been persisted; storeObject does that.
      return modelItem;
    }

    /**
     * The master is saved before the item is inserted, so the item's master reference points at a
     * persisted row. The item's identifier is registered just before the insert.
     */
    public Object storeObject(Object object, IxbElement ixbElement,Importer importer) throws WTException{
      ModelItem modelItem = (ModelItem) object;
      ModelItemMaster modelItemMaster = modelItem.getMaster();
      //store the master before storing the model item
      PersistenceHelper.manager.save(modelItemMaster);
        ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (),((Persistable)modelItem).getPersistInfo().getObjectIdentifier());
      // This uses a direct server-side insert of the item rather than the
      // PersistenceHelper.manager.store call used for a new master in createObject.
      PersistenceServerHelper.manager.insert(modelItem);
      return modelItem;
    }

}
