package wt.facade.dataops;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.conflict.ConflictException;
import wt.conflict.ConflictResolution;
import wt.fc.ObjectReference;
import wt.fc.ReferentialIntegrityException;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.sandbox.SandboxHelper;
import wt.services.ac.DefaultServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlConflictType;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlResolutionType;

/**
 * This is a helper class for deleting objects in Windchill, it could provide methods to delete and handle common
 * exceptions which may raised by delete objects method.
 */
public class DeleteHelper {

    /** This is the times of delete operation for deleting object at first in objects set */
    public static int firstPassTime = 0;

    /** this map object will save the delete object priority info */
    public static Map<Integer, String> priorityMap = null;

    private static Logger logger = LogR.getLogger(DeleteHelper.class.getName());

    private static final ConflictResolution LATEST_CONFLICT_RESOLUTION = new ConflictResolution(VersionControlConflictType.LATEST_ITERATION_DELETE, VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE);

    static {
        // Counts consecutive non-empty keys wt.object.priority.1, .2, … and stops at the first
        // missing or empty one. For keys 1, 2 and 4, firstPassTime is 2. Any failure is only
        // printed: firstPassTime stays 0 and priorityMap may stay null.
        try {
            Properties properties = new Properties();
            try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream("wt/facade/dataops/DeleteObjectPriority.properties")) {
                properties.load(in);
            }

            for (int i = 1; properties.containsKey("wt.object.priority." + i) && !"".equals(properties.getProperty("wt.object.priority." + i)); i++) {
                firstPassTime = i;
            }
            priorityMap = getPriority(firstPassTime, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1. remove the object in the given objects set, however a delete object set will save the priority delete objects
     * after the priority-filtered object delete success, then delete the objects in delete object sets according to
     * sequence. 
     * 2. Enforce a property in a properties file for the WTSet to remove and object
     * delete process can have variance.
     * 3. Provide different exception handler to solve the delete failure caused by
     * ReferentialIntegrityException and ConflictException caused by uniqueness of object and delete latest iteration.
     * 4. As the priority-filtered object delete and objects set delete is not always successful, which
     * mainly relates to the content of the objects set, a method getting the first pass priority objects to delete
     * is adopted after the first pass process raises an exception.
     * 
     * @param objSet
     *            which will remove
     * @param deleteHandler
     *            for logging message and handle exception caused by delete object
     * @throws WTException
     */
    public static void removeObjectExecute(WTSet objSet, DeleteCallbackIfc deleteHandler) throws WTException {
        removeObjectExecute(objSet, deleteHandler, false);
    }

    /** firstTimeError tells whether this call is already the retry after a WTException */
    private static void removeObjectExecute(WTSet objSet, DeleteCallbackIfc deleteHandler, boolean firstTimeError) throws WTException {

        // Collects objects that do not match a priority level. They are deleted after all priority
        // passes, in the same transaction.
        WTSet delObjSet = new WTHashSet(16);
        WTSet passedObjSet = new WTHashSet(16);
        boolean found = false;
        Transaction tx = new Transaction();

        try {
            tx.start();

            // Priority levels run in ascending order. Each pass removes the objects whose class
            // matches that level before the next level is scanned.
            for (int i = 1; i <= firstPassTime; i++) {
                WTSet delFirstPassObjSet = new WTHashSet(16);
                for (Object desObj : objSet) {

                    String objName = priorityMap.get(i);
                    // An entry may list several class names separated by commas. Names are not
                    // trimmed after splitting, so "a, b" never matches "b".
                    if (!objName.contains(",")) {
                        // Class.toString() gives "class x.y.Z"; substring(5) plus trim leaves
                        // "x.y.Z". Property values must therefore be fully qualified class names.
                        if (((ObjectReference) desObj).getReferencedClass().toString().substring(5).trim().equals(objName)) {
                            delFirstPassObjSet.add(desObj);
                        } else {
                            delObjSet.add(desObj);
                        }
                    } else {
                        String s[] = objName.split(",");
                        for (int m = 0; m < s.length; m++) {
                            found = false;
                            if (((ObjectReference) desObj).getReferencedClass().toString().substring(5).trim().equals(s[m])) {
                                found = true;
                                delFirstPassObjSet.add(desObj);
                                break;
                            }
                        }

                        if (!found) {
                            delObjSet.add(desObj);
                        }
                    }
                }
                removeObject(delFirstPassObjSet, deleteHandler);
                passedObjSet.addAll(delFirstPassObjSet);
            }
            delObjSet.removeAll(passedObjSet);

            for (ObjectReference ref : (Iterable<ObjectReference>) delObjSet) {
                ref.getObject().getPersistInfo().makePersisted();
            }
            removeObject(delObjSet, deleteHandler);

            // Clearing tx keeps the finally block from rolling back a committed transaction.
            tx.commit();
            tx = null;

        } catch (ReferentialIntegrityException ex) {
            logger.trace("ReferentialIntegrityException occurred");
            DeleteHelperExceptionDelegate delHelperExDelegate = (DeleteHelperExceptionDelegate) DefaultServices.getService(null, DeleteHelperExceptionDelegate.class, "Referential");
            delHelperExDelegate.deleteObjExceptionHandler(objSet, deleteHandler, ex, tx);

        } catch (ConflictException ex) {
            logger.trace("ConflictException occurred");
            DeleteHelperExceptionDelegate delHelperExDelegate = (DeleteHelperExceptionDelegate) DefaultServices.getService(null, DeleteHelperExceptionDelegate.class, "Conflict");
            delHelperExDelegate.deleteObjExceptionHandler(objSet, deleteHandler, ex, tx);

        } catch (WTException ex) {
            // Rolled back and cleared before the retry, so the retry opens its own transaction and
            // the finally block does not roll back twice.
            tx.rollback();
            tx = null;
            deleteHandler.logException(ex, objSet);
            // Only one retry: getFirstPriorityObjectAndDelete calls back with firstTimeError true,
            // so a second WTException is only logged.
            if (!firstTimeError) {
                getFirstPriorityObjectAndDelete(objSet, deleteHandler);
            } else {
                logger.trace("After handled WTException, first pass object set still occurred WTException");
                deleteHandler.logException(ex, objSet);
            }

        } catch (Exception ex) {
            // Any other exception is logged only; the finally block rolls the transaction back.
            deleteHandler.logException(ex, objSet);

        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    /**
     * 1. filter the interation object. 2. delete interations and non-interation object 3. logging the success message
     *
     * @param delSet
     * @param delHelpObj
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    private static void removeObject(WTSet delSet, DeleteCallbackIfc delHelpObj) throws WTException, WTPropertyVetoException {
        logger.trace("begin to delete objects, object set size is : " + delSet.size());
        if (delSet.size() == 0 && delSet.isEmpty()) {
            logger.trace("Passed object set is empty.");
        } else {
            // Iterated objects are deleted inside filterDeleteIterationObject; only the rest go to
            // removeObjects.
            SandboxHelper.service.removeObjects(filterDeleteIterationObject(delSet), false);
            // The cast requires a WTHashSet, which is what every caller here passes.
            delHelpObj.logSuccessMsg("delete successfully ", (WTHashSet) delSet);
        }
    }

    /**
     * filter if there are iteration object in the delete set, and a set which don't save the iteration object. (delete
     * iteration object firstly and then delete object according to delete priority setting)
     *
     * @param objSet
     * @return a set don't contains iteration object
     * @throws WTException
     * @throws WTPropertyVetoException
     * @throws ReferentialIntegrityException
     */
    private static WTSet filterDeleteIterationObject(WTSet objSet) throws WTException, WTPropertyVetoException, ReferentialIntegrityException {
        logger.trace("Begin to filter the interation object in delete set!");
        WTSet iteationObjSet = new WTHashSet(16);
        WTSet delObjSet = new WTHashSet(16);

        for (Object persObj : objSet.persistableCollection()) {

            if (persObj instanceof Iterated) {
                iteationObjSet.add(persObj);
            } else {
                delObjSet.add(persObj);
            }
        }

        if (!iteationObjSet.isEmpty()) {
            logger.trace("Ready to delete interations object, set size is: " + iteationObjSet.size());
            // This resolution lets the latest iteration be deleted instead of raising a
            // ConflictException.
            VersionControlHelper.service.deleteIterations(iteationObjSet, new ConflictResolution[]{LATEST_CONFLICT_RESOLUTION}, false);
        }
        return delObjSet;
    }

    /**
     * getting which deleted object types are listed in DeleteObjectPriority.properties and set the priority for delete.
     */
    private static Map<Integer, String> getPriority(int firstpasstime, Properties prop) {
        // Keys run 1..firstpasstime; a missing value becomes "".
        Map<Integer, String> map = new HashMap();
        if (firstpasstime > 0) {
            for (int i = 1; i <= firstpasstime; i++) {
                String pri = prop.getProperty("wt.object.priority." + i, "");
                map.put(i, pri);
            }
        }
        return map;
    }

    /**
     * Retry path: collects only objects matching priority level 1 and deletes just those. Other
     * objects in the set are not deleted on this path.
     */
    private static void getFirstPriorityObjectAndDelete(WTSet delObjSet, DeleteCallbackIfc delHelpObj) throws WTException {
        WTSet firstPassobjSet = new WTHashSet(16);

        String objName = (priorityMap == null || !priorityMap.containsKey(1)) ? "" : priorityMap.get(1);
        for (Object desObj : delObjSet) {
            if (!objName.contains(",")) {
                if (((ObjectReference) desObj).getReferencedClass().toString().substring(5).trim().equals(objName)) {
                    firstPassobjSet.add(desObj);
                }
            } else {
                String s[] = objName.split(",");
                for (int m = 0; m < s.length; m++) {
                    if (((ObjectReference) desObj).getReferencedClass().toString().substring(5).trim().equals(s[m])) {
                        firstPassobjSet.add(desObj);
                        break;
                    }
                }
            }
        }

        for (ObjectReference ref : (Iterable<ObjectReference>) firstPassobjSet) {
            ref.getObject().getPersistInfo().makePersisted();
        }
        removeObjectExecute(firstPassobjSet, delHelpObj, true);
    }
}
