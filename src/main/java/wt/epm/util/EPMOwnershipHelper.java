/*
 * Temporarily takes ownership of objects for the session principal and later hands them back.
 * takeOwnership drops objects in personal cabinets and objects the user already owns. It then
 * records each remaining object's current owner, takes ownership with access checks off, and
 * returns that object-to-previous-owner map. restoreOwnership takes such a map, groups the objects
 * by previous owner, and reassigns or releases them, so the two calls work as a pair with the map
 * carried between them.
 */
package wt.epm.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class EPMOwnershipHelper {

  /**
   * Returns the input itself when it is empty. Otherwise it returns a new set holding only objects
   * that are outside personal cabinets and not already owned by the session principal, so
   * ownership is taken only where it would change.
   */
  private static WTCollection filterOwned(final WTCollection owned) throws WTException {
    if (owned.size() == 0)
      return owned;

    WTSet filteredObjects = filterOutObjectsInPersonalCabinets(new WTHashSet(owned));

    WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
    for (Iterator ownedIterator = filteredObjects.persistableIterator(); ownedIterator.hasNext();) {
      Ownable ownedObject = (Ownable) ownedIterator.next();
      if (OwnershipHelper.isOwnedBy(ownedObject, currentUser)) {
        ownedIterator.remove();
      }
    }
    return filteredObjects;
  }

  private static WTSet filterOutObjectsInPersonalCabinets(WTSet owned) throws WTException {
    // The personal-cabinet lookup runs with access enforcement off, and the finally block restores
    // the earlier setting even if the lookup throws. The set passed in is changed in place and
    // also returned.
    boolean orignalStateOfAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      Collection objectsInPersonalCabinets = FolderHelper.getObjsInPersonalCabinets(owned);
      owned.removeAll(objectsInPersonalCabinets);
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(orignalStateOfAccessEnforcement);
    }

    return owned;
  }


  /**
   * Owners are read before the take, so the returned map holds each object's previous owner, which
   * restoreOwnership needs to undo the change. An empty input gives the shared empty map.
   */
  public static WTValuedMap takeOwnership(WTCollection unowned) throws WTException {
    if (unowned.size() == 0)
      return CollectionsHelper.EMPTY_VALUED_MAP;

    WTCollection owned = filterOwned(unowned);
    WTValuedMap owners = getOwners(owned);
    boolean orignalStateOfAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WTCollection taken = OwnershipHelper.service.takeOwnership(owned);
      owners.wtKeySet().connectAll(taken, false);
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(orignalStateOfAccessEnforcement);
    }
    return owners;
  }

  private static WTValuedMap getOwners(WTCollection owned) throws WTException {
    WTValuedMap map = new WTValuedHashMap();
    Iterator i = owned.persistableIterator();
    while (i.hasNext()) {
      Ownable o = (Ownable) i.next();
      map.put(o, OwnershipHelper.getOwner(o));
    }
    return map;
  }

  /**
   * Objects whose previous owner is null are released rather than assigned. The result gathers
   * what the service calls return for every owner group, and an empty map gives the shared empty
   * collection.
   */
  public static WTCollection restoreOwnership(WTValuedMap assignments) throws WTException {
    if (assignments.size() == 0)
      return CollectionsHelper.EMPTY_COLLECTION;

    Map<WTPrincipal, WTCollection> invert = invert(assignments);
    boolean orignalStateOfAccessEnforcement = false;
    WTCollection updatedOwnedBy = new WTArrayList();
    try {
      orignalStateOfAccessEnforcement = SessionServerHelper.manager.setAccessEnforced(false);
      for (Map.Entry<WTPrincipal, WTCollection> entry : invert.entrySet()) {
        WTPrincipal owner = entry.getKey();
        WTCollection owned = (WTCollection) entry.getValue();
        if(owner == null) {
          updatedOwnedBy.addAll(OwnershipHelper.service.releaseOwnership(owned));
        } else {
          updatedOwnedBy.addAll(OwnershipHelper.service.assignOwnership(owned, owner));
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(orignalStateOfAccessEnforcement);
    }
    return updatedOwnedBy;
  }

  /**
   * Groups object references by owner: {d1→u1, d2→u1, d3→null} becomes {u1:[d1,d2], null:[d3]}.
   * The null key is kept because HashMap allows it.
   */
  private static Map<WTPrincipal, WTCollection> invert(WTValuedMap assignments) throws WTException {
    Map<WTPrincipal, WTCollection> map = new HashMap<WTPrincipal, WTCollection>();
    Iterator<WTReference> i = assignments.wtKeySet().referenceIterator();
    for (; i.hasNext();)
    {
      WTReference reference = i.next();
      WTPrincipal owner = (WTPrincipal) assignments.getPersistable(reference);
      WTCollection owned = (WTCollection) map.get(owner);
      if (owned == null)
      {
        owned = new WTArrayList();
        map.put(owner, owned);
      }
      owned.add(reference);
    }
    return map;
  }
}
