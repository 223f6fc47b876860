package wt.ixb.actor;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.util.ActorHelper;
import wt.ixb.util.IXBVersionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * This checkout actor turns the import of a versioned object into a checkout of the named existing
 * version. It creates nothing new; if no version is found, createObject throws a not-found error.
 */
public class CheckOutActorForVersioned extends CheckOutActorTemplate {
    private static final String RESOURCE = "wt.ixb.actor.actorResource";    

    /** 
     *  Finds the version named in the element and checks it out into the
     *  checkout folder; the links of the working copy are removed.
     * 
     * @param exporterImporter, the ExporterImporter object for the object to be imported
     * @param object, IxbElement object
     * @param importer, the importer object, the
     * key is the data structure that maintain information among each
     * component
     * @return Object, the working copy
     * @exception WTException, when failed to create an object.
     **/
    @Override
	public Object createObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws wt.util.WTException{
        ExpImpForVersionedObject eiVersioned = (ExpImpForVersionedObject)exporterImporter;
        // find the current version of the object.
        Persistable oldOb = findObject(eiVersioned,object,importer);
        Workable ob = null;

        if (oldOb != null) {
            printout ("Check object out ...");

            // get the work in progress workspace object
            String workingFolder = (String) importer.generalContext.get("CHECKOUT_WORKSPACE_NAME");
            printout ("workspace name from context:  "+workingFolder );
            // The checkout folder is resolved from the workspace name in the general context,
            // which may be null, and from the container of this element.
            Folder f = eiVersioned.getCheckoutFolder(workingFolder, IxbHndHelper.getContainerRefFromImporter(object, importer));

            // Checkout a working copy of the item
            ob = IXBVersionHelper.checkoutWorkable((Workable)oldOb, f);

            // remove the links of the working copy
            eiVersioned.removeAllLinks(ob);
        }
	    // Lifecycle import is turned off even when nothing was checked out.
	    importer.SetMustImportLifeCycle(false);
        return ob;
    }

   /**
    * Finds the latest iteration of the version named in the element.
    * @param eiVersionedObject, a reference to the object's exporter/importer.
    * @param object, The <code>IxbElement</code> object for the object.
    * @param importer the importer object, the key is the data structure that
    * maintains information among each component.
    * @return Object, the latest iteration of the version.
    * @exception WTException when the master or the version is not found, or
    * when the version is checked out.
    **/
   private Persistable findObject(ExpImpForVersionedObject eiVersionedObject,
                                  IxbElement object, Importer importer)
                                  throws WTException {
      Versioned oldOb = null;
      Versioned ob    = null;
      String ref = null;
      Mastered master = eiVersionedObject.getMaster(object, importer);
      String name = object.getValue("name");
      if (master == null) {
         printout("master is null.");
         ref = WTMessage.getLocalizedMessage (RESOURCE,
                                              "OBJECT_NOT_FOUND",
                                              new java.lang.Object[] { name });
         throw new WTException(ref);
      }

      String versionId = object.getValue("versionInfo/versionId");
      oldOb = null;
      ref = null;
      try {
         printout("    createObject - " + master);
         // Versions are matched by comparing the identifier text of each version with
         // versionInfo/versionId. If the element has no versionId, equals is called on null and
         // the exception lands in the catch below.
         QueryResult qr = VersionControlHelper.service.allVersionsOf(master);

         if (!qr.hasMoreElements()) {
            printout ("Error in createObject " + master);
         }

         while (qr.hasMoreElements() == true) {
            Versioned candidate = (Versioned) qr.nextElement();
            if (versionId.equals(candidate.getVersionInfo().getIdentifier().getValue())) {
               oldOb = candidate;
               break;
            }
         }

         // The latest iteration is taken, so an older iteration id in the element is ignored.
         if (oldOb != null) {
            printout("*** after while - oldOb :" + IXBVersionHelper.getObjectIdentifier((Workable)oldOb)+"  checked out : "+WorkInProgressHelper.isCheckedOut((Workable)oldOb));
            oldOb = (Versioned) VersionControlHelper.getLatestIteration(oldOb);
            // A checked-out version only sets the message here. The exception is thrown after the
            // try block, so ob is assigned first but never returned.
            if (wt.vc.wip.WorkInProgressHelper.isCheckedOut((Workable)oldOb)) {
               String objectId = eiVersionedObject.getObjectDisplayID(object, importer);
               ref = WTMessage.getLocalizedMessage (RESOURCE,
                                                    "OBJECT_IS_CHECKED_OUT",
                                                    new java.lang.Object[] { objectId });
            }
            printout("*** createObject - oldOb !=null - check out "  + oldOb);
            printout("*** createObject - oldOb :" +  IXBVersionHelper.getObjectIdentifier((Workable)oldOb));
            ob = oldOb;
            // The object is flagged as new because the checkout produces a new working copy.
            eiVersionedObject.setObjectIsNew(true);
            printout("*** createObject - ob :" + ob);
            printout("*** createObject - ob :" +  IXBVersionHelper.getObjectIdentifier((Workable)ob));
         } else {
            ob = null;
            printout("oldOb is null.");
            // The version id is added to the name, so the not-found message names the missing
            // version and not just the master.
            name = name + " version " + versionId;
            ref = WTMessage.getLocalizedMessage ( RESOURCE,
                                                  "OBJECT_NOT_FOUND",
                                                 new java.lang.Object[] { name });
         }
      }
      catch (Throwable e) {
         // report the message found so far, otherwise report the exception
         if (ref != null) {
            throw new WTException(ref);
         }
         throw new WTException(e);
      }
    if (ref != null) {
        throw new WTException(ref);
    }
    else {
        return ob;
    }    }

    /**
     * store persistable in database, called if the
     * createObject is called.
     *
     * @param exporterImporter, the ExporterImporter object for the object to be imported
     * @param object, a persisted object
     * @param objectTR, IxbElement object for the object
     * @param importer, the importer object, the
     * key is the data structure that maintain information among each
     * component
     * @return Object, the persistable written out to DB
     * @exception WTException.
     **/
    @Override
	public Object storeObject(ClassExporterImporter exporterImporter, Object object, IxbElement objectTR, Importer importer)
            throws wt.util.WTException{
        Object ob = null;
        if (object != null) {
            ob = PersistenceHelper.manager.save((Persistable)object);
            // Only for a working copy is the original (its predecessor) moved to the location
            // given in the element. The returned value is still the saved working copy.
            if ( wt.vc.wip.WorkInProgressHelper.isWorkingCopy(((Workable)ob)) ) {
                Workable checkedOutOb = (Workable)VersionControlHelper.service.predecessorOf((Workable) ob);
                checkedOutOb = (Workable)IxbHndHelper.moveLocationIfNecessary(checkedOutOb, objectTR, importer);
            }
        }
        return ob;
    }

    
    /** 
     *  Checks that the version named in the element exists and is not
     *  checked out.
     * 
     * @param exporterImporter, the ExporterImporter object for the object to be imported
     * @param object, IxbElement object
     * @param importer, the importer object, the
     * key is the data structure that maintain information among each
     * component
     * @exception WTException, when the master or the version is not found, or
     * when the version is checked out.
     **/
    @Override
	public void previewObject(ClassExporterImporter exporterImporter, IxbElement object, Importer importer) throws wt.util.WTException{
        ExpImpForVersionedObject eimpVersioned = (ExpImpForVersionedObject)exporterImporter;
        Mastered m = eimpVersioned.getMaster(object, importer);

        String objectId = object.getValue("name");
        String ref;

        // The master is looked up a second time before the element is reported as not found.
        if (m == null) {
            // try a second time in case the master
                // wasn't found initially
                m = eimpVersioned.getMaster(object, importer);

                if (m == null) {
                    printout ("master is null.");
                    ref = WTMessage.getLocalizedMessage (RESOURCE,
                                                         "OBJECT_NOT_FOUND",
                                                         new java.lang.Object[] { objectId });
                    throw new WTException(ref);
                }
            }

            wt.vc.Versioned oldOb = null;
            wt.vc.Versioned ob = null;
            printout("    previewObject - " + m);
            QueryResult qr = wt.vc.VersionControlHelper.service.allVersionsOf(m);

            if (!qr.hasMoreElements()) {
                    printout ("Error in previewObject " + m);
            }

            String versionId = object.getValue("versionInfo/versionId");

            while (qr.hasMoreElements() == true) {
                ob = (wt.vc.Versioned) qr.nextElement();
                // The version id is compared with the same identifier text as in findObject. A
                // missing versionId fails here with an exception instead of a not-found message.
                if (versionId.equals(ob.getVersionInfo().getIdentifier().getValue())) {
                        oldOb = ob;
                        break;
                }
            }

            if (oldOb != null) {
                if (wt.vc.wip.WorkInProgressHelper.isCheckedOut((wt.vc.wip.Workable)oldOb)){
                    objectId = eimpVersioned.getObjectDisplayID(object,importer);
                    ref = WTMessage.getLocalizedMessage (RESOURCE,
                                                         "OBJECT_IS_CHECKED_OUT",
                                                         new java.lang.Object[] { objectId });
                    throw new WTException(ref);
                }
            }
            else {
                printout("oldOb is null.");
                String iterationId = object.getValue("versionInfo/iterationId");
                // The preview message names the version and the iteration. For example, name "P"
                // with version "B" and iteration "3" gives "P version B.3".
                objectId = objectId + " version " + versionId + "." + iterationId;
                ref = WTMessage.getLocalizedMessage(RESOURCE,"OBJECT_NOT_FOUND",new String[] {objectId});
                throw new WTException(ref);
            }
        }

    private static void printout(String s) {
        // Output goes to the console and only when ActorHelper.DEBUG is set.
        if (ActorHelper.DEBUG) {
            System.out.println("CheckOutActorForVersioned: " + s);
        }
    }

}
