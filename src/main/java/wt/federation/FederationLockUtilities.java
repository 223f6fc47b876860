package wt.federation;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.log4j.LogR;
import wt.sandbox.InteropState;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Checks over a WTCollection. Every method returns null, not an empty set, for a null or empty
 * collection, so callers must test for null.
 */
public class FederationLockUtilities {


  private static final Logger logger = LogR.getLogger(FederationLockUtilities.class.getName());


  /**
   * Returns a WTSet of objects in a WTCollection that are not RepositoryInteroperable
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static WTSet getNonRepositoryInteroperables(WTCollection collectionToCheck) throws WTException {
    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    WTSet nonRepositoryInteroperables = new WTHashSet();
    Class workingClass = null;

    WTReference reference = null;
    for (Object o : collectionToCheck) {
      // Elements are cast to WTReference and only the referenced class is tested; any other
      // element type throws ClassCastException.
      reference = (WTReference) o;
      workingClass = reference.getReferencedClass();
      if (!RepositoryInteroperable.class.isAssignableFrom(workingClass)) {
        if (logger.isDebugEnabled())
          logger.debug("Found a non-RepositoryInteroperable object " + workingClass.getName());
        nonRepositoryInteroperables.add(reference);
      }
    }

    return nonRepositoryInteroperables;
  }

  /**
   * Returns a WTSet of objects in a WTCollection that are not the latestIteration.
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static WTSet getNonLatestIterations(WTCollection collectionToCheck) throws WTException {
    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    WTSet nonLatestIterations = new WTHashSet();

    Object object = null;
    Iterator iterator = collectionToCheck.persistableIterator();
    while (iterator.hasNext()) {
      object = iterator.next();

      // Objects that are not Iterated are never reported.
      if (object instanceof Iterated && !VersionControlHelper.isLatestIteration((Iterated) object)) {
        if (logger.isDebugEnabled())
          logger.debug("Found a non-latest iteration: " + object.toString());
        nonLatestIterations.add(object);
      }
    }

    return nonLatestIterations;
  }

  /**
   * Returns a WTSet of objects in a WTCollection that are locked by something other than a federation lock
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static wt.fc.collections.WTSet getLocallyLockedObjects(WTCollection collectionToCheck) throws WTException {
    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    wt.fc.collections.WTSet locallyLockedObjects = new wt.fc.collections.WTHashSet();

    Object object = null;
    RepositoryInteroperable interoperable = null;
    Iterator iterator = collectionToCheck.persistableIterator();
    while (iterator.hasNext()) {
      object = iterator.next();

      if (object instanceof RepositoryInteroperable) {
        interoperable = (RepositoryInteroperable) object;
        // A lock counts as local when its interop state is anything but LOCKED_BY_REPOSITORY.
        // Locked objects that are not RepositoryInteroperable are never reported.
        if (LockHelper.isLocked(interoperable) &&
            !interoperable.getInteropInfo().getState().equals(InteropState.LOCKED_BY_REPOSITORY)) {
          if (logger.isDebugEnabled())
            logger.debug(" Found an object that is locked by a non-Federation Lock action - " + interoperable);
          locallyLockedObjects.add(interoperable);
        }
      }
    }

    return locallyLockedObjects;
  }

  /**
   * Returns a WTSet of FederationLocks associated with RepositoryInteroperables in a WTCollection
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static wt.fc.collections.WTSet getFederationLocks(WTCollection collectionToCheck) throws WTException {
    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    WTSet federationLocks = new WTHashSet();

    Object object = null;
    RepositoryInteroperable interoperable = null;
    Iterator iterator = collectionToCheck.persistableIterator();
    while (iterator.hasNext()) {
      object = iterator.next();

      if (object instanceof RepositoryInteroperable) {
        interoperable = (RepositoryInteroperable) object;
        // Follows the "repository" role to FederationLock links; false asks for the link objects
        // themselves rather than the other side.
        QueryResult result = PersistenceHelper.manager.navigate(interoperable, "repository", FederationLock.class, false);
        while (result.hasMoreElements()) {
          federationLocks.add(result.nextElement());
        }
      }
    }

    return federationLocks;

  }

  /**
   * Checks to see if the user has MODIFY permission on the objects in a WTCollection
   * Returns a WTSet of objects in a WTCollection that the user does not have MODIFY permission on
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static WTSet checkModifyPermissionOnObjects(WTCollection collectionToCheck) throws WTException {
    logger.trace("Checking for modify permissions.");

    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    WTSet permissionsExceptions = new WTHashSet();

    Object object = null;
    Iterator persistables = collectionToCheck.persistableIterator();
    while (persistables.hasNext()) {
      object = persistables.next();
      // Tested for the session user on every persistable, whatever its type.
      if (!AccessControlHelper.manager.hasAccess(object, AccessPermission.MODIFY)) {
        logger.debug("User does not have modify permission on object");
        permissionsExceptions.add(object);
      }
    }
    return permissionsExceptions;
  }

  /**
   * Returns a WTSet of objects in a WTCollection that are locked by another user and on which
   * the current user does not have ADMINISTRATIVE permission
   *
   * @param collectionToCheck
   * @return permissionsExceptions
   * @throws WTException
   */
  public static wt.fc.collections.WTSet checkForUnlockPermissionOnObjects(WTCollection collectionToCheck) throws WTException {
    logger.trace("Checking for un lock permissions.");

    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;

    wt.fc.collections.WTSet permissionsExceptions = new wt.fc.collections.WTHashSet();

    Object object = null;
    Lockable lockable = null;
    Iterator iterator = collectionToCheck.persistableIterator();
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof Lockable) {
        lockable = (Lockable) object;

        // A lock is reported only when its locker key is set, differs from the session principal,
        // and the user lacks ADMINISTRATIVE permission, which overrides another user's lock.
        if (lockable.isLocked() &&
            lockable.getLock().getLocker().getKey() != null &&
            !lockable.getLock().getLocker().getKey().equals(PersistenceHelper.getObjectIdentifier(SessionHelper.getPrincipal())) &&
            !AccessControlHelper.manager.hasAccess(lockable, AccessPermission.ADMINISTRATIVE)) {
          logger.debug("User does not have unlock permissions on an object.");
          permissionsExceptions.add(lockable);
        }
      }
    }
    return permissionsExceptions;
  }

  /**
   * Returns a WTSet of unlocked objects in a WTCollection
   *
   * @param collectionToCheck
   * @return WTSet
   * @throws WTException
   */
  public static wt.fc.collections.WTSet getUnlockedObjects(WTCollection collectionToCheck) throws WTException {
    if (collectionToCheck == null || collectionToCheck.isEmpty())
      return null;
    wt.fc.collections.WTSet unlockedObjects = new wt.fc.collections.WTHashSet();

    boolean unlocked = false;
    Object object = null;
    Lockable lockable = null;
    Iterator iterator = collectionToCheck.persistableIterator();
    while (iterator.hasNext()) {
      object = iterator.next();
      if (object instanceof Lockable) {
        lockable = (Lockable) object;
        // Objects that are not Lockable are skipped.
        unlocked = !LockHelper.isLocked(lockable);

        if (unlocked) {
          logger.debug("Found an unlocked object.");
          unlockedObjects.add(lockable);
        }
      }
    }

    return unlockedObjects;
  }

}
