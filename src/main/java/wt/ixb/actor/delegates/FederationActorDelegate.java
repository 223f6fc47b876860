/*
 * Extends the default import delegate to carry federation metadata from the import XML into the
 * import transaction. Before attributes are imported, each object whose element has an
 * ObjectID/FederationInfo node gets create and modify timestamps recorded in the transaction map
 * for itself and, if iterated, for its master. Existing objects are marked for update depending on
 * the picking actor in use. Two identifier sets, shared across calls on the same delegate, link
 * the phases: objects marked for iteration update keep their update flag. Other existing objects
 * have the flag turned off in preStore and turned back on in postStore. Both finalize methods call
 * removeTimeStampFromTxnMap for the finalized objects.
 */
package wt.ixb.actor.delegates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.ixb.actor.Actor;
import wt.ixb.actor.PickingExistingObjectActorForLink;
import wt.ixb.actor.PickingExistingObjectActorForPersistable;
import wt.ixb.actor.PickingExistingObjectActorForVersioned;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pds.AbstractPersistableList;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

public class FederationActorDelegate extends DefaultActorDelegate
{
    /**
     * Identifiers of existing objects that preImportObjectsAttributes marked for iteration update;
     * preStore reads it so these objects keep their update flag through the store.
     */
    private HashSet<ObjectIdentifier> updateIterationObjects = new HashSet();
    /**
     * Identifiers whose update flag preStore set to false; postStore sets the flag back to true
     * and drops the entry, pairing each disable with one restore.
     */
    private HashSet<ObjectIdentifier> updateFlagDisabledObjects = new HashSet();

    public FederationActorDelegate()
    {
    }

    public void finalizeImportObject(ClassExporterImporter ceiArg, boolean bIsNew, Object objectToImport, IxbElement node, Importer importer)
            throws WTException
    {
        super.finalizeImportObject(ceiArg, bIsNew, objectToImport, node, importer);
        // The cast means a non-Persistable argument fails with ClassCastException after the
        // superclass finalize has already run.
        IxbHndHelper.removeTimeStampFromTxnMap((Persistable)objectToImport);
    }

    public void finalizeImportObject(ClassExporterImporter ceiArg, boolean bSaveLinks, List<IxbHndHelper.ElementObjectPair> objectsToImport, Importer importer)
            throws WTException
    {
        super.finalizeImportObject(ceiArg, bSaveLinks, objectsToImport, importer);

        // Batch variant: collects the objects and clears all their timestamp entries in a single
        // helper call instead of one per object.
        WTCollection objectsToRemove = new WTArrayList();

        for (IxbHndHelper.ElementObjectPair elementObject : objectsToImport) {
            // Pairs with a null object are skipped, so an empty or all-null list passes an empty
            // collection to the helper.
            if (elementObject.object != null) {
                objectsToRemove.add(elementObject.object);
            }
        }

        IxbHndHelper.removeTimeStampFromTxnMap(objectsToRemove);
    }

    @Override
    public List<IxbHndHelper.ElementObjectPair> preImportObjectsAttributes(ClassExporterImporter ceiArg, List<IxbHndHelper.ElementObjectPair> objectsToImport, Importer importer, Actor actor)
            throws WTException
    {
        // Runs the superclass logic first and works on the list it returns, which is also what
        // this method returns.
        List<IxbHndHelper.ElementObjectPair> importedObjects = super.preImportObjectsAttributes(ceiArg, objectsToImport, importer, actor);

        for (IxbHndHelper.ElementObjectPair elementObjectPair : importedObjects) {
            Object object = elementObjectPair.object;
            IxbElement objectNode = elementObjectPair.element;
            // Points the importer at this element before any helper call below that receives the
            // importer.
            importer.setCurrentObjId(objectNode);
            // Only template handlers get federation processing; with any other handler every pair
            // passes through unchanged.
            if ((ceiArg instanceof ClassExporterImporterTemplate)) {
                ClassExporterImporterTemplate template = (ClassExporterImporterTemplate)ceiArg;
                IxbElement federationInfoNode = objectNode.getElement("ObjectID/FederationInfo");
                // Elements without FederationInfo get no timestamps and no update marking.
                if (federationInfoNode == null) {
                    continue;
                }
                IxbElement persistInfoNode = federationInfoNode.getElement("additionalPersistInfo");

                // New object: apply the admin lock and record its createStamp, plus the master's
                // createStamp when it is iterated.
                if (template.isObjectNew(object))
                {
                    IxbHndHelper.applyAdminLock(importer, objectNode, object);
                    putTimeStampInTxnMap(object, persistInfoNode, "createStamp", AbstractPersistableList.CREATE_STAMP_MAP_KEY);
                    if ((object instanceof Iterated)) {
                        Mastered mastered = ((Iterated)object).getMaster();
                        // The master check applies only to versioned handlers and only when the
                        // master already exists.
                        if (((ceiArg instanceof ExpImpForVersionedObject)) && !((ExpImpForVersionedObject)ceiArg).isMasterNew(mastered))
                        {
                            IxbHndHelper.isUpdateMaster(mastered, objectNode, importer);
                        }
                        putTimeStampInTxnMap(mastered, persistInfoNode, "master/createStamp", AbstractPersistableList.CREATE_STAMP_MAP_KEY);
                    }
                }
                else
                {
                    // Evaluated once for the existing object and reused in the iteration-update
                    // test below.
                    boolean isUpdateIteration = IxbHndHelper.isUpdateIteration((Persistable)object, objectNode, importer);

                    // A master needing update marks the object for update only with the versioned
                    // picking actor; a null actor never matches.
                    if (((object instanceof Iterated)) && (IxbHndHelper.isUpdateMaster(((Iterated)object).getMaster(), objectNode, importer)) && (actor != null) && ((actor instanceof PickingExistingObjectActorForVersioned)))
                    {
                        template.setUpdateObject(object, true);
                    }

                    // An iteration needing update with any of the three picking actors records the
                    // identifier for preStore, marks the object for update and makes the importer
                    // import the life cycle after the store.
                    if ((isUpdateIteration) && (actor != null) && (((actor instanceof PickingExistingObjectActorForVersioned)) || ((actor instanceof PickingExistingObjectActorForPersistable)) || ((actor instanceof PickingExistingObjectActorForLink)))) {
                        this.updateIterationObjects.add(((Persistable)object).getPersistInfo().getObjectIdentifier());
                        template.setUpdateObject(object, true);

                        importer.setImportLifeCycleAfterStore(true);
                        importer.SetMustImportLifeCycle(true);
                    }
                }

                // The modify stamp is recorded for both new and existing objects, and for the
                // master of an iterated object.
                putTimeStampInTxnMap(object, persistInfoNode, "modifyStamp", AbstractPersistableList.MODIFY_STAMP_MAP_KEY);
                if ((object instanceof Iterated)) {
                    putTimeStampInTxnMap(((Iterated)object).getMaster(), persistInfoNode, "master/modifyStamp", AbstractPersistableList.MODIFY_STAMP_MAP_KEY);
                }
            }
        }

        return importedObjects;
    }

    public List<IxbHndHelper.ElementObjectPair> preUpdateObjectsAttributes(ClassExporterImporter ceiArg, List<IxbHndHelper.ElementObjectPair> objectsToUpdate, Importer importer, Actor actor)
            throws WTException
    {
        // Update batches go through exactly the same timestamp and flag handling as import
        // batches.
        return preImportObjectsAttributes(ceiArg, objectsToUpdate, importer, actor);
    }

    /**
     * With the versioned actor the result is true if the iteration or the master needs update; the
     * cast to Iterated makes a non-iterated object fail there. With the persistable or link actor
     * only the iteration test counts. Any other actor gives false. Example: versioned actor,
     * iteration false, master true gives true.
     */
    private boolean isObjectForUpdate(Persistable obj, IxbElement objectNode, Importer importer, Actor actor)
            throws WTException
    {
        boolean isIterationToBeUpdated = IxbHndHelper.isUpdateIteration(obj, objectNode, importer);

        boolean updateObject = false;

        if ((actor instanceof PickingExistingObjectActorForVersioned)) {
            boolean isMasterToBeUpdated = IxbHndHelper.isUpdateMaster(((Iterated)obj).getMaster(), objectNode, importer);

            if ((!isIterationToBeUpdated) && (!isMasterToBeUpdated))
            {
                updateObject = false;
            }
            else {
                updateObject = true;
            }
        }
        if ((((actor instanceof PickingExistingObjectActorForPersistable)) || ((actor instanceof PickingExistingObjectActorForLink))) && (isIterationToBeUpdated))
        {
            updateObject = true;
        }
        return updateObject;
    }

    public List<IxbHndHelper.ElementObjectPair> getObjectsToUpdate(ClassExporterImporterTemplate ceiArg, List<IxbHndHelper.ElementObjectPair> objectsParams, Importer importer, Actor actor)
            throws WTException
    {
        // Keeps input order and returns an empty list for empty input; new objects are never
        // included.
        List objectsToUpdate = new ArrayList();

        for (IxbHndHelper.ElementObjectPair objectPair : objectsParams) {
            if ((!ceiArg.isObjectNew(objectPair.object)) && (isObjectForUpdate((Persistable)objectPair.object, objectPair.element, importer, actor)))
            {
                objectsToUpdate.add(objectPair);
            }
        }

        return objectsToUpdate;
    }

    public void preStore(ClassExporterImporter ceiArg, Object object, IxbElement node, Importer importer, Actor actor)
            throws WTException
    {
        super.preStore(ceiArg, object, node, importer, actor);

        if ((ceiArg instanceof ClassExporterImporterTemplate))
        {
            ClassExporterImporterTemplate template = (ClassExporterImporterTemplate)ceiArg;

            ObjectIdentifier objId = ((Persistable)object).getPersistInfo().getObjectIdentifier();

            // Existing objects not marked for iteration update have their update flag turned off
            // when one of the three picking actors is in use, and are remembered so postStore can
            // turn it back on.
            if ((!template.isObjectNew(object)) && (!this.updateIterationObjects.contains(objId))) {
                if ((actor instanceof PickingExistingObjectActorForVersioned)) {
                    template.setUpdateObject(object, false);
                    this.updateFlagDisabledObjects.add(objId);
                } else if ((actor instanceof PickingExistingObjectActorForPersistable)) {
                    template.setUpdateObject(object, false);
                    this.updateFlagDisabledObjects.add(objId);
                } else if ((actor instanceof PickingExistingObjectActorForLink)) {
                    template.setUpdateObject(object, false);
                    this.updateFlagDisabledObjects.add(objId);
                }
            }
        }
    }

    public void postStore(ClassExporterImporter ceiArg, Object object, IxbElement node, Importer importer, Actor actor)
            throws WTException
    {
        super.postStore(ceiArg, object, node, importer, actor);
        ObjectIdentifier objId = ((Persistable)object).getPersistInfo().getObjectIdentifier();

        // Acts only on identifiers that preStore recorded, and removes each one so a later store
        // of the same object starts without it.
        if (this.updateFlagDisabledObjects.contains(objId)) {
            ((ClassExporterImporterTemplate)ceiArg).setUpdateObject(object, true);
            this.updateFlagDisabledObjects.remove(objId);
        }
    }

    /**
     * Reads the named value from the node, for example "master/createStamp", and hands it to the
     * helper under the given map key.
     */
    private void putTimeStampInTxnMap(Object obj, IxbElement node, String timeStampName, Object key)
            throws WTException
    {
        String timeStamp = node.getValue(timeStampName);
        IxbHndHelper.addTimestampToTrxMap((Persistable)obj, timeStamp, key);
    }
}
