/*
 * Recovers from a ReferentialIntegrityException raised while DeleteHelper removes a set. It rolls
 * back the failed transaction and reports the exception. It then leaves out each foldered object
 * whose string form matches a value in the exception's link map, and passes everything else back
 * to DeleteHelper.removeObjectExecute. If the remaining objects are still referenced, the retry
 * can end up in this handler again.
 */
package wt.facade.dataops;

import java.util.Collection;

import org.apache.log4j.Logger;

import wt.enterprise.RevisionControlled;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.ReferentialIntegrityException;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.Foldered;
import wt.folder.SubFolder;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * Exception delegate for ReferentialIntegrityException delete helper delegate.
 */
public class ReferentialDeleteHelperExceptionDelegate implements DeleteHelperExceptionDelegate{
	
	private static Logger logger = LogR.getLogger(ReferentialDeleteHelperExceptionDelegate.class.getName());
	
	/**
	 * 1. handle ReferentialIntegrityException
     * 2. refresh all updated object for parent folder
     * 3. compare the filtered object set and the object hold reference
     * 4. solve the object unuiqe problem and try to delete it again after handle ReferentialIntegrityException.
     *
	 * @return the result of whether  operation is successful
	 */
	@Override
	public boolean deleteObjExceptionHandler(WTSet objSet, DeleteCallbackIfc handlerObj, WTException ex, Transaction tx) throws WTException {
		//get the reference map info
        ReferentialIntegrityException excep = (ReferentialIntegrityException)ex;
        // The rollback comes first, so the retry starts from the state before the failed delete
        // and never reuses the caller's transaction.
        tx.rollback();
        Collection refer = null;

        handlerObj.logReferenceException(excep);

        // Each object is compared with these values by toString. If the map is empty, the inner
        // loop never runs, fitToDelete stays false and every object is kept for the retry.
        refer = excep.getLinkMap().values();
        ObjectReference deleteObj = null;

        WTSet againDelSet = new WTHashSet(16);

        for (Object desObj:objSet) {
            deleteObj = (ObjectReference)desObj;
            // Becomes true when a foldered object matches a link map value, which keeps it out of
            // the retry. Non-foldered objects also set it, but they have already been added
            // directly.
            boolean fitToDelete = false;

            for (Object object : refer) {
                //judge if the object is instance of Foldered and process the reference
                if (deleteObj.getObject() instanceof Foldered) {
                    logger.trace("The object is instanceof Foldered");
                    // The parent folder is refreshed and written back into the object so the next
                    // delete sees its current state. If the folder no longer exists, the error is
                    // logged and the old folder object is set back.
                    if (((Foldered)deleteObj.getObject()).getParentFolder().getObject() != null) {

                        SubFolder sf = (SubFolder)(((Foldered)deleteObj.getObject()).getParentFolder().getObject());
                        try {
                            sf = (SubFolder)PersistenceHelper.manager.refresh(sf);
                        } catch (ObjectNoLongerExistsException e) {
                            logger.error("ObjectNoLongerExistsException occurred when refresh the parent folder");
                            handlerObj.logException(e, objSet);
                        }

                        ((Foldered)deleteObj.getObject()).getParentFolder().setObject(sf);
                    }

                    if (deleteObj.getObject() instanceof RevisionControlled) {
                        // For a part, the master is matched instead of the part itself. If the
                        // master's toString equals a link map value, the part is not retried.
                        if (deleteObj.getObject() instanceof WTPart) {
                            logger.trace("object instance of WTPart and need to comapre the master");
                            RevisionControlled rc = (RevisionControlled)deleteObj.getObject();
                            String objM = rc.getMaster().toString();
                            if (objM.equals(object.toString())) {
                                fitToDelete = true;
                                break;
                            }
                        } else {
                            if (deleteObj.toString().equals(object.toString())) {
                                fitToDelete = true;
                                break;
                            }
                        }
                    } else {
                        logger.trace("The object is NOT instanceof RevisionControlled");
                        if (deleteObj.toString().equals(object.toString())) {
                            fitToDelete = true;
                            break;
                        }
                    }
                } else {
                    logger.trace("The object is NOT instanceof Foldered");
                    // This add runs once per link map value, but the set keeps only one entry.
                    againDelSet.add(deleteObj.getObject());
                    fitToDelete = true;
                }
            }

            if (!fitToDelete) {
                againDelSet.add(deleteObj.getObject());
            }
        }

        // This is the same makePersisted step that DeleteHelper applies before each of its removal
        // passes.
        for (ObjectReference ref : (Iterable<ObjectReference>)againDelSet) {
            ref.getObject().getPersistInfo().makePersisted();
        }

        logger.trace("ready to delete objects again after ReferentialIntegrityException handle ");
        handlerObj.logRealDeleteObjectSet((WTHashSet)againDelSet);
        // The public overload passes firstTimeError as false, so the retry runs in a new
        // transaction with the full exception handling.
        DeleteHelper.removeObjectExecute(againDelSet, handlerObj);

		// Returns true whatever the outcome of the retry.
		return true;
	}

}
