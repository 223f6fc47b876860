/*
 * Static helpers that turn federation action payload objects into plain collections and maps, and
 * turn persisted federatable objects into the collections, references and lookup maps used for
 * validation, status reporting and error packaging. Iterated objects are handled through their
 * master or their control branch rather than the iteration itself. populateMasterToObjectMap and
 * populateObjToUfidMap build the lookups that getFedPackages uses to trace a reported reference
 * back to a ufid and then to its package ufid. isVersionCheckOut runs a database query for
 * checked-out iterations of the same master, and isPreAction classifies action type strings. The
 * only fields are the logger and a fixed list of check-out state names.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedParameter;
import wt.fedInfra.schema.federationAction.jaxb.FedValue;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionObject;
import wt.fedInfra.schema.federationAction.jaxb.MVFedParameter;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * A set of utility methods used in the federation infrastructure
 */
public class FederationActionHelper
{
  private static final Logger logger = LogHelper.getLogger();
  /**
   * Work-in-progress states that count as checked out; isVersionCheckOut matches
   * checkoutInfo.state against this list.
   */
  private static final String[] CHECKED_OUT_STATES = {WorkInProgressState.WORKING.toString(), WorkInProgressState.TO_DELETED.toString(),
      WorkInProgressState.PRIVATE_TO_DELETED.toString(), WorkInProgressState.CHECKED_OUT.toString(),
      WorkInProgressState.TO_CHECKED_IN.toString()};

  public FederationActionHelper()
  {
  }

  public static Collection<String> getUfidCollection(List<FedObject> fedObjects)
  {
    // A HashSet drops duplicate ufids, so the result can be smaller than the input list; a null
    // list throws NullPointerException at the loop.
    HashSet<String> baseUfids = new HashSet<>();
    for (FedObject object : fedObjects)
    {
      baseUfids.add(object.getUfid());
    }
    return baseUfids;
  }

  public static Collection<String> getObjectIdCollection(List<LocatableFedActionObject> locatableObjects)
  {
    // Duplicate local ids collapse into one entry, as in getUfidCollection.
    HashSet<String> baseObjectIds = new HashSet<>();
    for (LocatableFedActionObject object : locatableObjects)
    {
      baseObjectIds.add(object.getLocalId());
    }
    return baseObjectIds;
  }

  public static WTCollection toWTCollection(Collection<Federatable> objects)
  {
    WTCollection collection = new WTHashSet();
    // A null input yields an empty collection instead of an exception.
    if (objects != null)
    {
      collection.addAll(objects);
    }
    return collection;
  }

  /**
   * 
   * @param objects
   * @param retainOriginal
   *          - boolean flag indicating whether the original object is retained in the collection
   */
  public static WTCollection populateObjectsForValidation(Collection<Federatable> objects, boolean retainOriginal)
  {
    WTCollection collection = new WTHashSet();
    // Unlike toWTCollection, a null collection throws NullPointerException here.
    if (objects.size() > 0)
    {
      for (Federatable o : objects)
      {
        // Each iteration also contributes its master, but only when the master is itself
        // Federatable.
        if (o instanceof Iterated)
        {
          Mastered master = ((Iterated) o).getMaster();
          if (master instanceof Federatable)
          {
            collection.add(master);
          }
          else
          {
            logger.debug("master for object " + o + " is not federatable and will be ignored for ownership transfer");
          }
        }
        // With retainOriginal false, iterations are dropped and only their masters stay, while
        // non-iterated objects are always added; e.g. one iteration plus one plain object yields
        // the master and the plain object. The WTHashSet keeps one master even when several
        // iterations share it.
        if (!retainOriginal && o instanceof Iterated)
        {
          continue;
        }
        collection.add(o);
      }
    }

    return collection;
  }

  public static HashMap<ObjectIdentifier, String> populateObjToUfidMap(HashMap<String, Federatable> ufidToObjectMap)
  {
    HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<>();
    // Inverts the map; if two ufids point at objects with the same identifier, the one iterated
    // last wins, and HashMap iteration order is unspecified.
    for (String ufid : ufidToObjectMap.keySet())
    {
      objToUfidMap.put(PersistenceHelper.getObjectIdentifier(ufidToObjectMap.get(ufid)), ufid);
    }
    return objToUfidMap;
  }

  /**
   * 
   * @param objects
   * @param masterToUfidMap
   *          - optional map that is filled with each object and the reference added for it (its control branch for iterated objects).
   */
  public static WTCollection populateStatusObjectSet(Collection<Federatable> objects, HashMap<Federatable, ObjectReference> masterToUfidMap) throws WTException
  {
    WTCollection collection = new WTHashSet();
    for (Federatable object : objects)
    {

      ObjectReference master = null;
      // Iterations are referenced through a wt.vc.ControlBranch identifier built from their branch
      // id; other objects through their own identifier.
      if (object instanceof Iterated)
      {
        Iterated iterObj = (Iterated) object;
        try
        {
          ObjectIdentifier objectId = ObjectIdentifier
              .newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier(iterObj));
          master = ObjectReference.newObjectReference(objectId);
        }
        catch (ClassNotFoundException e)
        {
          logger.debug("class not found", e);
          // A failure to load the ControlBranch class is rethrown as WTException, so the caller
          // sees no partial result.
          throw new WTException(e);
        }
      }
      else
      {
        master = ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier(object));
      }
      collection.add(master);
      // The map is optional; despite its name, keys are the input objects and values are the
      // references added for them.
      if (masterToUfidMap != null)
      {
        masterToUfidMap.put(object, master);
      }
    }

    return collection;
  }

  public static HashMap<String, String> getParameters(List<FedParameter> params)
  {
    HashMap<String, String> parameters = new HashMap<>();
    for (FedParameter param : params)
    {
      // A repeated parameter name keeps the value of its last occurrence.
      parameters.put(param.getName(), param.getValue());
    }
    return parameters;
  }

  public static HashMap<String, List> getMVParameters(List<MVFedParameter> params)
  {
    HashMap<String, List> multiValuedParameters = new HashMap<>();
    for (MVFedParameter param : params)
    {
      List<FedValue> values = param.getValues();
      // Parameters with a null or empty value list are left out entirely, so a lookup for them
      // returns null, not an empty list.
      if (values != null && values.size() > 0)
      {
        List<String> list = new ArrayList<>();
        for (FedValue value : values)
        {
          list.add(value.getValue());
        }

        multiValuedParameters.put(param.getName(), list);
      }
    }
    return multiValuedParameters;
  }

  public static List<FedPackage> getFedPackages(Collection<ObjectReference> invalidItems, HashMap<ObjectIdentifier, String> objectIdentifierToUfidMap,
      HashMap<String, String> ufidToPkgUfidMap, HashMap<ObjectIdentifier, ObjectIdentifier> masterToDerivedMap)
  {
    HashMap<String, FedPackage> packageMap = new HashMap<>();
    for (ObjectReference objectRef : invalidItems)
    {

      FedObject fedObj = null;
      // The reference key is first looked up directly; when absent, it is treated as a master
      // identifier and resolved to its iteration through masterToDerivedMap, as built by
      // populateMasterToObjectMap, then to that iteration's ufid.
      String objUfid = objectIdentifierToUfidMap.get(objectRef.getKey());
      if (objUfid == null)
      {
        ObjectIdentifier derivedObjId = masterToDerivedMap.get(objectRef.getKey());
        objUfid = objectIdentifierToUfidMap.get(derivedObjId);
      }
      fedObj = new FedObject();
      fedObj.setUfid(objUfid);

      // Objects are grouped by package ufid, one FedPackage per distinct value; e.g. three
      // references whose ufids map to P1, P1 and P2 give two packages holding two and one objects.
      FedPackage fedPackage = packageMap.get(ufidToPkgUfidMap.get(objUfid));
      if (fedPackage == null)
      {
        fedPackage = new FedPackage();
        fedPackage.setUfid(ufidToPkgUfidMap.get(objUfid));
        packageMap.put(ufidToPkgUfidMap.get(objUfid), fedPackage);
      }
      fedPackage.getObject().add(fedObj);
    }

    // Package order follows HashMap iteration, not the order of invalidItems.
    List<FedPackage> packages = new ArrayList<>(packageMap.values());
    return packages;
  }

  public static HashMap<ObjectIdentifier, ObjectIdentifier> populateMasterToObjectMap(Collection<Federatable> objects)
  {
    HashMap<ObjectIdentifier, ObjectIdentifier> objectMap = new HashMap<>();
    if (objects.size() > 0)
    {
      for (Federatable o : objects)
      {
        // Only iterations whose master is Federatable are mapped; if several iterations share a
        // master, the one iterated last overwrites the earlier entries.
        if (o instanceof Iterated)
        {
          Mastered master = ((Iterated) o).getMaster();
          if (master instanceof Federatable)
          {
            objectMap.put(PersistenceHelper.getObjectIdentifier(master), PersistenceHelper.getObjectIdentifier(o));
          }
          else
          {
            logger.debug("master for object " + o + " is not federatable and will be ignored for ownership transfer");
          }
        }
      }
    }

    return objectMap;
  }

  public static boolean isVersionCheckOut(Workable workable) throws WTException
  {
    boolean isWorkingCopy = false;
    Mastered master = workable.getMaster();
    // The master's numeric id is the key for finding every iteration of the same object.
    long objid = master.getPersistInfo().getObjectIdentifier().getId();
    try
    {
      QuerySpec query = new QuerySpec();
      Class<? extends Workable> clas = workable.getClass();
      // Queries only the workable's concrete class, and setDescendantQuery(false) keeps subclasses
      // out of the results.
      int idx = query.appendClassList(clas, false);
      query.setDescendantQuery(false);
      // Only the id column is selected because the method needs only to know whether any row
      // exists.
      query.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", idx, false);
      query.appendWhere(new SearchCondition(clas, "masterReference.key.id", "=", objid), new int[] {idx});
      query.appendAnd();
      // The state filter applies to every iteration of the master, including the passed workable
      // itself, so its own checked-out state is enough for a true result.
      SearchCondition criterion = new SearchCondition(clas, "checkoutInfo.state", CHECKED_OUT_STATES, true);
      query.appendWhere(criterion, new int[] {idx});
      QueryResult result = null;
      result = PersistenceHelper.manager.find((StatementSpec) query);
      if (result.hasMoreElements())
      {
        isWorkingCopy = true;
      }

    }
    catch (WTPropertyVetoException e)
    {
      // Veto exceptions raised while building the query are rethrown as WTException.
      throw new WTException(e);
    }
    return isWorkingCopy;
  }

  /**
   * Check if the action type requires that federation PRE Action listeners be run
   * 
   * @param actionType
   */
  public static boolean isPreAction(String actionType)
  {
    // A null action type throws NullPointerException, since switch on a String dereferences it;
    // exactly three action types return true.
    switch (actionType)
    {
      case "RequestLocatableDelete":
        return true;
      case "RequestLocatableAbsent":
        return true;
      case "RequestBACLocatableDelete":
        return true;
      default:
        return false;
    }
  }
}
