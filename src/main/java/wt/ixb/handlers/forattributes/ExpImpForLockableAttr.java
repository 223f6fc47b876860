package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * ExpImpForLockableAttr is an IXB attribute handler for export/import of
 * the lock information of lockable objects. 
 * 
 * <P>Usage:<BR>
 * ExpImpForLockableAttr is not instantiated explicitly by applications.
 * 
 * <p>This class applies to all subclasses of <code>wt.locks.Lockable</code>.
 * @see wt.locks.Lockable
 */
@ExportableType(handlerType="Attribute", className=Lockable.class, generateCode=true)
public class ExpImpForLockableAttr
extends _ExpImpForLockableAttr {

    
    /**
     * Element names used in both directions, e.g. "lock/locked" and "lock/locker".
     */
    private static final String XML_LOCK = "lock";
	private static final String XML_LOCKED = "locked";
	private static final String XML_LOCKER = "locker";
	private static final String XML_LOCK_NOTE = "lockNote";


	/**
	 * exportAttribute
	 * Export the lock state of the given object into a subelement of the passed XML element.
	 * @param ob  The Persistable object which hold the value to be exported.
	 * @param element  The XML element to which this information must be added.
	 * @param exporter  The exporter object.
	 */
	@Override
	public void exportAttribute(Object ob, IxbElement element,
            					Exporter exporter) throws WTException {
		// Parent export runs first; the lock element is added after it.
		super.exportAttribute(ob, element, exporter);
		Lockable lockable = (Lockable) ob;
		IxbElement lockElt = element.addElement(XML_LOCK);
		lockElt.addValue(XML_LOCKED, lockable.isLocked());
		/**
		 * The locker and lock note are only exported if the fidelity is high.
		 */
		if (lockable.isLocked() && IXFidelity.HIGH.equals(exporter.getContextData().getIXFidelity())) {
			IxbElement lockerElt = lockElt.addElement(XML_LOCKER);
			IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, 
										 lockable.getLocker(), 				 
										 lockerElt,
										 exporter);
			if (lockable.getLockNote() != null) {
				lockElt.addValue(XML_LOCK_NOTE, lockable.getLockNote());
			}
		}
	}

	/**
	 * importAttributeBatch
	 * Imports the lock state for a batch of objects.
	 * @param elementObjects is a list of ElementObjectPair that contain both the 
	 * IxbElement and Persistable objects for a batch of objects to be imported.
	 */

	@Override
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjects, 
									 Importer importer) throws WTException {
		// Parent batch import runs before lock states are applied.
		super.importAttributeBatch(elementObjects, importer);
		/**
		 * The lock and unlock requests are collected and combined into single service calls.
		 */
		int size = elementObjects == null ? 0 : elementObjects.size();
		WTSet needUnlocking = new WTHashSet(WTHashSet.getInitialCapacity(size));
		WTKeyedMap needLocking = new WTKeyedHashMap();
		WTKeyedMap lockNotes = new WTKeyedHashMap();
		for (int ii = 0; ii < size; ii++) {
			IxbHndHelper.ElementObjectPair epair = elementObjects.get(ii);
			IxbElement lockElt = epair.element;
			Lockable lockable = (Lockable) epair.object;
            // A missing "locked" value parses as false, which means the object should be unlocked.
            if (new Boolean(lockElt.getValue(XML_LOCK+"/"+XML_LOCKED))) {
            	IxbElement helper = lockElt.getElement(XML_LOCK);
            	String  lockNote = helper.getValue(XML_LOCK_NOTE);
            	IxbElement lockerElt = lockElt.getElement(XML_LOCK+"/"+XML_LOCKER+"/"+"WTPrincipalReference");
            	WTPrincipalReference locker = null;
        // Handle case where there isn't a locker specified in the file.
        // The lock is then applied for the principal of the importing session.
        if (lockerElt != null)
        {
			locker = (WTPrincipalReference)IxbHndHelper.importAttribute(
			    ExpImpForWTPrincipalReferenceAttr.class, locker, lockerElt, importer);
        }
        if (locker == null)
        {
            // Without a locker in the file, the importing session's principal is used.
            locker = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
        }
        if (needsLock(lockable, locker, lockNote)) {
            needLocking.put(lockable, locker);
            lockNotes.put(lockable, lockNote);
            // An object locked in a different way is unlocked first so the new lock can be
            // applied.
            if (lockable.isLocked()) {
            	needUnlocking.add(lockable);
            }
        }
            }
            else {
				/**
				 * Not supposed to be locked but are
				 * Add to locks to be removed set
				 */
				if (lockable.isLocked()) {
					needUnlocking.add(lockable);
				}
			}
		}
        
        /**
         * Access enforcement is disabled while the locks are changed.
         */
        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try
		{
            // Unlocking runs before locking, so relocks start from an unlocked state.
            if (needUnlocking.size() > 0)
            {
                LogHelper.devLog("Unlocking " + needUnlocking.size() + " lockable objects");
                LockHelper.service.unlock(needUnlocking);
            }
            if (needLocking.size() > 0)
            {
                LogHelper.devLog("Locking " + needLocking.size() + " lockable objects");
                LockHelper.service.lock(needLocking, lockNotes);
            }
        }
		catch (WTPropertyVetoException ex)
        {
            // Only veto exceptions are logged and swallowed; other WTExceptions propagate.
            LogHelper.devExc(ex, "Exception in ExpImpForLockableAttr");
        }
		finally
		{
		    // The previous access-enforcement setting is restored even when a call throws.
		    SessionServerHelper.manager.setAccessEnforced(access);
		}
	}
	
	/**
	 * needsLock
	 * Determine whether the lockable is or needs to change locks
	 * For something to need a lock, or a lock change. it must either
	 * be unlocked (not owned by anyone), or it must be  owned by someone, and the
	 * owner  of the lock must be different from the locker specified in the import
	 * file, or if the owner of the lock is the owner in the import file, the
	 * Lock note value must be different than the LockNote in the import file
	 */
    private boolean needsLock(Lockable lockable, WTPrincipalReference locker, String lockNote)
    {
        // A different locker, including no current locker, always forces a lock change.
        if (lockable.getLocker() == null || !lockable.getLocker().equals(locker))
        {
            return true;
        }
        // Lock notes are compared with nulls handled, e.g. "a" vs null, or null vs "a", means a
        // change.
        if (lockable.getLockNote() == null && lockNote != null)
        {
            return true;
        }
        if (lockable.getLockNote() != null && !lockable.getLockNote().equals(lockNote))
        {
            return true;
        }
        return false;
    }
}
