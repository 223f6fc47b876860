package wt.build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspaceManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrence;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.QuantityUnit;
import wt.part.WTPartUsageLink;
import wt.part.build.WTPartBuildHelper;
import wt.pds.DatabaseInfoUtilities;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Contains a collection of static utility methods used by BuildService.
 */
public class BuildServiceUtility
{
  // Resource bundle name for EPM messages.
  private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
  public static final String ID_SEPARATOR = "&&";
  private static final EPMLogger logger = EPMLogger.getLogger(BuildServiceUtility.class);

  /**
   * Dispatches build events to the build rules of the source and target objects
   * affected by the workable transformation event.
   * @param event the checkin/checkout/undo-checkout event
   */
  public static void processBuildEvent(KeyedEvent event) throws WTException
  {
    String eventType = event.getEventType();
    // This is fetched before the event type is validated. An event class that getEventMap does not
    // handle throws UnsupportedOperationException even when its type would have been ignored.
    WTValuedMap eventMap = getEventMap(event);

    if (!isValidEvent(eventType))
      return;

    //Note: In the POST_CONVERT_CHECKOUT event both the working copy and checked out iteration are present.
    //This event gets generated when a working copy is changed to private working copy, in this case no
    //build events need to be generated since copy-forward of the build rule would be performed during
    //the event when working copy was actually checked out.
    if (eventType.equals("POST_CONVERT_CHECKOUT"))
      if (((WorkInProgressServiceEvent) event).getWipState() == WorkInProgressState.PRIVATE_WORKING)
      {
        if (logger.isDebugEnabled())
          logger.debug("no copy forrward as working copy is converting into private working");
        return;
      }

    //execute a batch fetch of the keys
    eventMap.wtKeySet().inflate();

    //prefetch the values if the event is pre checkin or post a sandbox checkin
    //or if the event is a prew workspace checkin
    if (eventType.equals("POST_SB_CHECKIN_EVENT") || eventType.equals("PRE_CHECKIN") || eventType.equals("PRE_WORKSPACE_CHECKIN"))
      eventMap.wtValues().inflate();

    // Index 0 holds the BuildSource objects and index 1 the BuildTarget objects. An object that
    // implements both interfaces appears in both lists.
    List[] sourcesAndTargets = getSourcesAndTargets(eventType, eventMap);
    List candidateSource = (sourcesAndTargets)[0];
    List candidateTargets = (sourcesAndTargets)[1];
    dispatchBuildEvent(event, candidateTargets, "buildTarget", BuildRule.class, candidateSource, "buildSource");
  }

  private static WTValuedMap getEventMap(KeyedEvent event)
  {
    WTValuedMap result = null;

    if (event instanceof SandboxServiceCheckoutEvent)
      result = ((SandboxServiceCheckoutEvent) event).getOriginalToWorkingCopyMap();
    else
    if (event instanceof SandboxServiceUndoCheckoutEvent)
      result = ((SandboxServiceUndoCheckoutEvent) event).getWorkingToOriginalCopyMap();
    else
    if (event instanceof SandboxServiceCheckinEvent)
      result = ((SandboxServiceCheckinEvent) event).getWorkingCopyToCheckedInCopyMap();
    else
    if (event instanceof WorkInProgressServiceEvent)
      result = ((WorkInProgressServiceEvent) event).getTargetMap();
    else
    if (event instanceof EPMWorkspaceManagerEvent)
    {
      // event is EPMWorkspaceManagerEvent
      result = new WTValuedHashMap();
      // The WIP map is inverted here, so keys become the mapped objects and values the original
      // keys. Entries with a null value are dropped, because a null key cannot be stored.
      WTKeyedMap eventMap = ((EPMWorkspaceManagerEvent) event).getWIPMap();
      Iterator iterator = eventMap.wtKeySet().iterator();
      Object key;
      Object value;
      while (iterator.hasNext())
      {
        key = iterator.next();
        value = eventMap.get(key);
        if (value != null)
          result.put(value, key);
      }
    }
    else
      throw new UnsupportedOperationException();
    return result;
  }

  private static void dispatchBuildEvent(KeyedEvent event, List targets, String targetRoleName,
        Class buildRuleClass, List sources, String sourceRoleName) throws WTException
  {
    // Rules reached from a changed target are found by navigating BuildRule links from the
    // buildSource role, and rules for a changed source from the buildTarget role. Both expansions
    // return the rule objects with their other role inflated.
    WTSet buildTargets = (WTSet) wt.build.BuildServiceUtility.expand(new WTHashSet(targets), buildRuleClass, sourceRoleName, null, true, true);
    WTSet buildSources = (WTSet) wt.build.BuildServiceUtility.expand(new WTHashSet(sources), buildRuleClass, targetRoleName, null, true, true);

    // rules reached from both sides are only dispatched as target rules
    if(buildTargets.size() > 0 && buildSources.size() > 0){
      Iterator iterator = buildTargets.iterator();
      Object target;

      while (iterator.hasNext())
      {
        target = iterator.next();
        // A rule found from both sides is removed from the source set here, so each rule is handed
        // to one delegate only and is never processed twice for the same event.
        if (buildSources.contains(target))
        {
          buildSources.remove(target);
        }
      }
    }

    wt.build.BuildServiceUtility.dispatchBuildTargetEvent(buildTargets, event);
    wt.build.BuildServiceUtility.dispatchBuildSourceEvent(buildSources, event);
  }


  /**
   * Makes caals to the registered BuildTargetEventDelegate.
   */
  private static void dispatchBuildTargetEvent(WTSet bldTargets, KeyedEvent event) throws WTException
  {
    BuildDelegateFactory factory = new BuildDelegateFactory();

    if (bldTargets.size() == 0)
    {
      return;
    }

    // The zero-length typed array makes toArray return a BuildRule array, so the cast on the next
    // call is valid.
    BuildRule[] bldTargetsArray = new BuildRule[0];
    Object[] objArray = bldTargets.toArray(bldTargetsArray);

    // The factory groups the rules by their registered delegate. Each delegate then gets one call
    // with all of its rules, as a BuildRule array.
    Map mapTargetEventDelegate = factory.getBuildTargetEventDelegateMap((BuildRule[]) objArray, event);
    Iterator iterator = (mapTargetEventDelegate.entrySet()).iterator();

    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      BuildTargetEventDelegate bldTargetEventDel = (BuildTargetEventDelegate) entry.getKey();
      Object[] buildTargetObjArray = (Object[]) entry.getValue();

      BuildRule[] tArray = new BuildRule[buildTargetObjArray.length];
      for (int i = 0; i < buildTargetObjArray.length; i++)
        tArray[i] = (BuildRule) buildTargetObjArray[i];

      bldTargetEventDel.processEvent(tArray, event);
    }
  }

  /**
   * Makes caals to the registered BuildSourceEventDelegate.
   */
  private static void dispatchBuildSourceEvent(WTSet bldSources, KeyedEvent event) throws WTException
  {
    BuildDelegateFactory factory = new BuildDelegateFactory();

    if (bldSources.size() == 0)
    {
      return;
    }

    BuildRule[] bldSrcArray = new BuildRule[0];

    Object[] objArray = bldSources.toArray(bldSrcArray);

    Map mapsourceEventDelegate = factory.getBuildSourceEventDelegateMap((BuildRule[]) objArray, event);

    Iterator iterator = (mapsourceEventDelegate.entrySet()).iterator();

    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry) iterator.next();
      BuildSourceEventDelegate bldSrcEventDel = (BuildSourceEventDelegate) entry.getKey();
      Object[] buildSrcObjArray = (Object[]) entry.getValue();

      BuildRule[] sArray = new BuildRule[buildSrcObjArray.length];

      for (int i = 0; i < buildSrcObjArray.length; i++)
      {
        sArray[i] = (BuildRule) buildSrcObjArray[i];
      }
      bldSrcEventDel.processEvent(sArray, event);
    }
  }

  /**
   * Given a map of objects (of the same type) which may be checked in or out,
   * this method will return all the objects from both sides of the map
   * which are members of the latest iteration of their version series.
   */
  private static List getObjectsToNavigate(String event, Map changedWorkables) throws WTException
  {
    // store all keys and values of the map that are potentially iterated objects
    WTArrayList keysToCheckIfLI = new WTArrayList(changedWorkables.size());
    ArrayList toAdd = new ArrayList(changedWorkables.size());
    // loop over the keys in this map and work out which Iterated objects we should
    // add as potential complements to generate events for.
    Iterator i = (changedWorkables.entrySet()).iterator();
    while (i.hasNext())
    {
      Map.Entry entry = (Map.Entry) i.next();
      // note that for the BuildService's use, the key is before a transformation
      // occurred and we need to generate events for the BuildSource/BuildTargets
      // strictly after the transformation.
      if (!((Iterated) ((WTReference) entry.getKey()).getObject()).isLatestIteration())
      {
        // On PRE_CHECKIN and PRE_UNDO_CHECKOUT the value side is added as it is, and the key is
        // replaced by its latest iteration. On POST_CHECKOUT and POST_CONVERT_CHECKOUT only the
        // key is replaced, and other event types add nothing from a non-latest key.
        if (event.equals("PRE_CHECKIN") || event.equals("PRE_UNDO_CHECKOUT"))
        {
          keysToCheckIfLI.addElement(((WTReference) entry.getKey()).getObject());
          toAdd.add(((WTReference) entry.getValue()).getObject());
        }
        else if (event.equals("POST_CHECKOUT") || event.equals("POST_CONVERT_CHECKOUT"))
        {
          keysToCheckIfLI.addElement(((WTReference) entry.getKey()).getObject());
        }
      }
      else
      {
        if (event.equals("POST_SB_CHECKOUT_EVENT"))
        {
          toAdd.add((Versioned) ((WTReference) entry.getKey()).getObject());
        }
        else if (event.equals("PRE_SB_UNDO_CHECKOUT_EVENT"))
        {
          toAdd.add((Versioned) ((WTReference) entry.getKey()).getObject());
        }
        else if (event.equals("POST_SB_CHECKIN_EVENT")) {
          Versioned key = null;
          Versioned value = null;
          key = (Versioned) ((WTReference) entry.getKey()).getObject();
          value = (Versioned) ((WTReference) entry.getValue()).getObject();

          toAdd.add(key);
          toAdd.add(value);

        }
        else if (event.equals("PRE_CHECKIN") || event.equals("PRE_UNDO_CHECKOUT") || event.equals("PRE_WORKSPACE_CHECKIN")) {
          toAdd.add(((WTReference) entry.getKey()).getObject());
          toAdd.add(((WTReference) entry.getValue()).getObject());
        }
        else if(event.equals("POST_CHECKOUT") || event.equals("POST_CONVERT_CHECKOUT")){
          toAdd.add(((WTReference) entry.getKey()).getObject());
        }
        else
          throw(new IllegalArgumentException()); // the method was called inappropriately
      }
    }

    if (keysToCheckIfLI.size() != 0)
    {
      // Every key gathered above is resolved in a single call, instead of one query per entry. The
      // values of the result are the latest iterations that get added.
      WTValuedMap linkIterations = VersionControlHelper.service.getLatestIterations(keysToCheckIfLI, false);
      Iterator liItr = linkIterations.wtValues().persistableIterator();
      while (liItr.hasNext())
      {
        toAdd.add(liItr.next());
      }
    }
    return toAdd;
  }

  private static boolean isValidEvent(String event)
  {
    // Only these eight event types are processed. processBuildEvent returns early for every other
    // type.
    return event.equals("POST_SB_CHECKOUT_EVENT") ||
            event.equals("PRE_SB_UNDO_CHECKOUT_EVENT") ||
            event.equals("POST_SB_CHECKIN_EVENT") ||
            event.equals("PRE_CHECKIN") ||
            event.equals("PRE_UNDO_CHECKOUT") ||
            event.equals("PRE_WORKSPACE_CHECKIN") ||
            event.equals("POST_CHECKOUT") || event.equals("POST_CONVERT_CHECKOUT");
  }

  /**
   * Given a map of objects (of the same type) which may be checked in or out, the
   * source and targets for the event (if any exist) will be returned.
   */
  private static List[] getSourcesAndTargets(String event, Map changedWorkables) throws WTException
  {
    List targets = new ArrayList(changedWorkables.size());
    List sources = new ArrayList(changedWorkables.size());
    List navigableObjects = getObjectsToNavigate(event, changedWorkables); // get source and target. This will be used to get the sources and targets
    Object element;
    Iterator i = navigableObjects.iterator();
    while (i.hasNext())
    {
      element = i.next();
      if (element instanceof BuildTarget)
      {
        targets.add(element);
      }
      if (element instanceof BuildSource)
      {
        sources.add(element);
      }
    }

    // Sources come first and targets second, which processBuildEvent relies on.
    List[] array = {sources, targets};
    return array;
  }

  /**
   * Creates a map keyed by the persistables of the specified map, with referenced values resolved to their objects.
   * @param eventMap the map of event targets
   */
  public static WTKeyedMap getReferenceMap(WTKeyedMap eventMap) throws WTException
  {
    WTKeyedMap intermediateMap = new WTValuedHashMap(10, 2);
    WTCollection keys = eventMap.wtKeySet();
    Iterator i = keys.persistableIterator();
    Persistable persistable;
    Object value;
    while (i.hasNext())
    {
      persistable = (Persistable) i.next();
      // Values are looked up by object identifier, not by the persistable itself. A key with no
      // matching entry is stored with a null value.
      value = eventMap.get(persistable.getPersistInfo().getObjectIdentifier());
      if (value instanceof WTReference)
        value = ((WTReference) value).getObject();
      intermediateMap.put(persistable, value);
    }
    return intermediateMap;
  }

  /**
   * Finds the entry corresponding to teh specified key.
   */
  public static WTKeyedMap.WTEntry getEntry(WTKeyedMap map, WTReference reference)
  {
    Set entrySet = map.entrySet();
    for (Iterator it = entrySet.iterator(); it.hasNext();)
    {
      WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
      if (reference.equals(entry.getKey()))
      {
        return entry;
      }
    }

    // When no entry has the reference as its key, the values are searched next. Null is returned
    // only when neither side matches. Both searches are linear in the map size.
    return getEntryByValue(map, reference);
  }

  /**
   * Finds the entry corresponding to teh specified value.
   */
  public static WTKeyedMap.WTEntry getEntryByValue(WTKeyedMap map, WTReference reference)
  {
    Set entrySet = map.entrySet();
    for (Iterator it = entrySet.iterator(); it.hasNext();)
    {
      WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) it.next();
      if (reference.equals(entry.getValue()))
      {
        return entry;
      }
    }

    return null;
  }

  /**
   * Marks the specified the targets/rules and the occurrences created by the targets/rules
   * as "not already built".
   * @param bldRulesAffected the target rules
   */
  public static void markAsNonBuilt(WTHashSet bldRulesAffected) throws WTException
  {
    if (bldRulesAffected.size() == 0)
    {
      return;
    }
    // iterate over the instances of BuildableLink of the rules and reset
    // those marked as built
    WTCollection buildRulesAffected = wt.build.BuildServiceUtility.expand(bldRulesAffected, BuildableLink.class, "thePersistable", null, false, false);
    WTCollection linkCollection = new WTArrayList(buildRulesAffected.size());


    Iterator iterator = buildRulesAffected.persistableIterator();
    while (iterator.hasNext()) 
    {
      BuildableLink link = (BuildableLink) iterator.next();
      if (BuildHelper.isMarkedAsBuilt(link)) 
      {
        // Passing null clears the built marker. Only links whose marker actually changed are
        // collected, so the update below touches no unchanged rows.
        BuildHelper.markAsBuilt(link, null);
        linkCollection.add(link);
      }
    }

    PersistenceServerHelper.manager.update(linkCollection);

    //iterate over the occurrences created by the targets/rules affected and reset the state to not already built
    //query the uses occurrences of all the rules at once
    QuerySpec querySpec = new QuerySpec(UsesOccurrence.class);
    // All occurrences whose context is one of the affected rules are fetched in one query, using
    // the id array of the rules.
    SearchCondition scrole = new SearchCondition(UsesOccurrence.class, "contextReference.key.id", bldRulesAffected.toIdArray());
    querySpec.appendWhere(scrole, 0);
    QueryResult result = PersistenceHelper.manager.find(querySpec);
    WTKeyedHashMap embeddedOccurrencesMap = new WTKeyedHashMap();

    while (result.hasMoreElements()) {
      UsesOccurrence uses = (UsesOccurrence) result.nextElement();
      if (uses instanceof BuildableOccurrence) {
        BuildableOccurrence uOcc = (BuildableOccurrence) uses;
        if (BuildHelper.isMarkedAsBuilt(uOcc)) {
          BuildHelper.markAsBuilt(uOcc, null);
          if(uOcc instanceof PartUsesOccurrence){
            try {
              ((PartUsesOccurrence)uOcc).setComponentID(null);
            }
            catch (WTPropertyVetoException ve) {
              throw new WTException(ve);
            }
          }

          embeddedOccurrencesMap.put(uOcc, null);
        }else if (uOcc instanceof PartUsesOccurrence && BuildStatus.TO_BE_BUILT.equals(((PartUsesOccurrence) uOcc).getBuildStatus())) {
          embeddedOccurrencesMap.put(uOcc, null);
        }
      }
    }

    // The structure links are disassociated before the occurrences are saved. The map keys are the
    // only payload and the values are always null.
    WTPartBuildHelper.service.disassociatePartStructureLinks(bldRulesAffected, embeddedOccurrencesMap.wtKeySet());

    OccurrenceHelper.service.saveUsesOccurrenceAndData(embeddedOccurrencesMap);
  }

  /**
   * Returns a collection of objects of a specified type in the navigation path of a supplied collection of objects.
   * @param collection the collection of objects
   * @param businessClass the class of objects to be returned by the navigation
   * @param roleName the role value of the navigation
   * @param returnObjects true if expand should return objects, or false if it should return links
   * @param inflateRoles true if role objects should be inflated
   */
  public static WTCollection expand(WTCollection collection, Class businessClass, String roleName, QuerySpec querySpec, boolean returnObjects, boolean inflateRoles)
    throws WTException
  {
    // A null or empty input yields an empty, modifiable set, with no navigation query.
    if (collection == null || collection.size() == 0)
      return new WTHashSet();

    WTCollection filteredCollection = new WTHashSet();
    String inflateRole = null;

    // get all concrete class types for the specified business type
    Collection validNavigableTypes = DatabaseInfoUtilities.getValidSubClassInfos(businessClass);

    NavigateCollectors.AbstractCollector navigator = null;
    if (returnObjects)
      navigator = new NavigateCollectors.LinksObjects(new WTHashSet());
    else
      navigator = new NavigateCollectors.Links(new WTHashSet());

    Iterator iterator = validNavigableTypes.iterator();
    Class subClass;

    while (iterator.hasNext())
    {
      subClass = ((ClassInfo) iterator.next()).getBusinessClass();
      WTSet result = (WTSet) EPMSrvStructureHelper.service.expand(collection, subClass, roleName, querySpec, navigator);
      // inflate role objects if specified
      if (inflateRoles && result.size() > 0)
      {
        // The role to inflate is the one opposite roleName on this subclass's link. For example,
        // navigating from buildSource inflates buildTarget.
        inflateRole = WTIntrospector.getLinkInfo(subClass).getRole(roleName).getOtherRole().getName();
        LinkUtilities.inflateRoleObjects(result, subClass, inflateRole, collection);
      }

      filteredCollection.addAll(result);
    }

    return filteredCollection;
  }

  /**
   * Locates all the working copies of private working copies of the specified workable.
   * @param iteratedWorkable the workable the working copies of which are to be located
   */
  public static WTCollection privateWorkingCopiesOf(Workable iteratedWorkable) throws WTException
  {

    // Access enforcement is switched off so that working copies owned by others are found too. The
    // previous setting is restored in finally, on both return and exception.
    boolean enforcementOff = SessionServerHelper.manager.setAccessEnforced(false);

    try
    {
      WTCollection privateWorkingCopies = new WTHashSet();

      // get all associated workable iterations and check for private working copies
      if (WorkInProgressHelper.isPrivateWorkingCopy(iteratedWorkable))
      {
        privateWorkingCopies.add(iteratedWorkable);
      }
      else
      {
        QueryResult workingCopies = VersionControlHelper.service.iterationsOf(iteratedWorkable);
        while (workingCopies.hasMoreElements())
          privateWorkingCopies.addAll(BuildServiceUtility.pvtWkgCopiesOf((Workable) workingCopies.nextElement()));
      }

      return privateWorkingCopies;
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(enforcementOff);
    }
  }

  /**
   * Called by privateWorkingCopiesOf to locate all the private working Workables for the specified working Workable.
   * @param workableIteration the working Workable the associated private working Workable of which are to be located
   */
  private static WTCollection pvtWkgCopiesOf(Workable workableIteration) throws WTException
  {
    WTCollection privateWorkingCopies = new WTHashSet();
    WTCollection allWorkingCopies = WorkInProgressHelper.service.allWorkingCopiesOf(workableIteration);
    Iterator iterator = allWorkingCopies.persistableIterator();
    Workable currWorkableIteration;
    while (iterator.hasNext())
    {
      currWorkableIteration = (Workable) iterator.next();
      if (WorkInProgressHelper.isPrivateWorkingCopy(currWorkableIteration))
        privateWorkingCopies.add(currWorkableIteration);
    }
    return privateWorkingCopies;
  }

  /**
   * The check is true if this iteration, or any iteration of a locked workable, is checked out by
   * the given principal.
   */
  public static boolean isAnyIterationCheckedOut(Workable iteration, WTPrincipal checkOutBy) throws WTException
  {
    boolean isCheckedOut = false;

    // if the iteration itself is not checked out, look through all iterations of a locked workable
    if (WorkInProgressHelper.isCheckedOut(iteration, checkOutBy))
    {
      isCheckedOut = true;
    }
    else if (WorkInProgressHelper.service.isLocked(iteration))
    {
      QueryResult iterations = VersionControlHelper.service.iterationsOf(iteration);
      while (iterations.hasMoreElements())
      {
        Iterated anIteration = (Iterated)iterations.nextElement();
        if (WorkInProgressHelper.isCheckedOut((Workable)anIteration, checkOutBy))
        {
          isCheckedOut = true;
          break;
        }
      }
    }

    return isCheckedOut;
  }

  public static boolean isCheckedOutToSameUser(Workable event, Workable iteration) throws WTException
  {
    boolean isCheckedOutToSameUser = false;
    // checks whether the iteration is checked out to the owner of the first workable
    WTPrincipal prinOfWorkable = OwnershipHelper.getOwner(event);
    // An owner of null means the result is false, with no check-out query.
    if (prinOfWorkable != null)
      isCheckedOutToSameUser = WorkInProgressHelper.isCheckedOut(iteration, prinOfWorkable);
    return isCheckedOutToSameUser;
  }

  /**
   * The result is null when the input is neither a working copy, nor checked out, nor locked with
   * a checked-out iteration. Access enforcement is off for the whole lookup and is restored in
   * finally.
   */
  public static Workable workingCopyOf(Workable checkedOutIteration, BuildRule[] acceptedSrcOrTrgtRules, boolean isBuiltBy) throws WTException
  {
    //So what are the various possibilities here?
    //- input is a working copy that is not a private working copy, then use the input itself
    //- input is a checked out object
    //   - use the copy forwarded iteration among the rules if one exists
    //   - otherwise use the working copy of the checked out object
    //- input is a locked object, then use the working copy of its checked out iteration

    boolean enforcementOff = SessionServerHelper.manager.setAccessEnforced(false);
    Workable wc = null;

    try
    {
  //returns the working copy
      if (WorkInProgressHelper.isWorkingCopy((Workable) checkedOutIteration) && !WorkInProgressHelper.isPrivateWorkingCopy(checkedOutIteration))
      {
        return (Workable) checkedOutIteration;
      }
      // otherwise the method was called with a checked out iteration
      if (WorkInProgressHelper.isCheckedOut(checkedOutIteration))
      {
        //first check if the copy forward iteration exists? if it exists then return that
        for (int i = 0; i < acceptedSrcOrTrgtRules.length; i++)
        {
          BuildRule bldRule = (BuildRule) (acceptedSrcOrTrgtRules[i]);

          Workable side;
          // With isBuiltBy set, role A of the rule is compared, otherwise role B. A candidate must
          // be in the same version series as the input, and its predecessor must be the input.
          if (isBuiltBy)
            side = (Workable) bldRule.getRoleAObject();
          else
            side = (Workable) bldRule.getRoleBObject();
          //first compare versionedFrom
          Versioned sideIterated = (Versioned) side;
          Versioned checkedOutIterated = (Versioned) checkedOutIteration;

          if (VersionControlHelper.getVersionIdentifier(checkedOutIterated).getSeries().equals(VersionControlHelper.getVersionIdentifier(sideIterated).getSeries()))
          {
            ObjectReference ref = ObjectReference.newObjectReference(checkedOutIteration);

            if (ref.equals(side.getIterationInfo().getPredecessor()))
            {
              //a private working copy forward is not used
              if (!WorkInProgressHelper.isPrivateWorkingCopy(side))
              {
                return side;
              } 
            }
          }
        }

        //no copy forwarded iteration was found, use the working copy of the checked out iteration
        return WorkInProgressHelper.service.workingCopyOf(checkedOutIteration);
      }
      else
      {
        if (WorkInProgressHelper.service.isLocked(checkedOutIteration))
        {
          QueryResult allIterations = VersionControlHelper.service.iterationsOf(checkedOutIteration);
          Iterated nextIteration = null;

          while (allIterations.hasMoreElements())
          {
            nextIteration = (Iterated) allIterations.nextElement();
            // Only the first checked-out iteration found is used.
            if (WorkInProgressHelper.isCheckedOut((Workable) nextIteration))
            {
              return WorkInProgressHelper.service.workingCopyOf((Workable) nextIteration);
            }
          }
        }
      }
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(enforcementOff);
    }

    return wc;
  }

  /**
   * Returns a map that pairs each "working copy" iteration in the specified collection, with its original  in the supplied set of specified build rules.
   * @param workableIterations the working copy iterations
   * @param bldRules the build rules
   */
  public static WTValuedMap getWorkingToOriginalMap(WTCollection workableIterations, WTSet bldRules, boolean isBuiltBy) throws WTException
  {
    WTValuedHashMap workingToOriginalMap = new WTValuedHashMap();
    WTHashSet workingCopiesWithNoCopyForward = new WTHashSet();
    //get the predecessor for each item in the map
    Iterator iterator = workableIterations.persistableIterator();
    Workable currWorkableIteration;
    Workable toAddWorkingCopy;
    while (iterator.hasNext())
    {
      currWorkableIteration = (Workable) iterator.next();
      // Non-working-copy iterations are skipped and never appear in the result.
      if (WorkInProgressHelper.isWorkingCopy(currWorkableIteration))
      {
        toAddWorkingCopy = null;

        Iterator iterator2 = bldRules.persistableIterator();
        Workable side;
        while (iterator2.hasNext())
        {
          BuildRule bldRule = (BuildRule) (iterator2.next());
          if (isBuiltBy)
            side = (Workable) bldRule.getRoleAObject();
          else
            side = (Workable) bldRule.getRoleBObject();
          Versioned sideIterated = (Versioned) side;
          //first compare versionedFrom
          if (VersionControlHelper.getVersionIdentifier(sideIterated).getSeries().equals(VersionControlHelper.getVersionIdentifier((Versioned) currWorkableIteration).getSeries()))
          {
            // A working copy is paired with the rule side that is its predecessor in the same
            // series. Working copies with no such side fall back to the checked-out map, resolved
            // in one batch below.
            if (ObjectReference.newObjectReference(side).equals(currWorkableIteration.getIterationInfo().getPredecessor()))
            {
              toAddWorkingCopy = side; // toAddWOrkingCopy coud be the working copy or private working copy
              break;
            }
          }
        }
        //The key could be a working copy or private working copy
        if (toAddWorkingCopy != null)
          workingToOriginalMap.put(currWorkableIteration, toAddWorkingCopy);
        else
          workingCopiesWithNoCopyForward.add(currWorkableIteration);
      }
    }
    if (workingCopiesWithNoCopyForward.size() > 0)
    {
      WTValuedMap workingCopyToOrig = WorkInProgressHelper.service.getCheckedOutToWorkingMap(workingCopiesWithNoCopyForward);
      Iterator itr = workingCopyToOrig.wtKeySet().persistableIterator();
      while (itr.hasNext())
      {
        toAddWorkingCopy = (Workable) itr.next();
        // The checked-out map runs from original to working copy, so it is inverted here to keep
        // working copy as the key.
        workingToOriginalMap.put((Workable) workingCopyToOrig.getPersistable(toAddWorkingCopy), toAddWorkingCopy);
      }
    }

    return workingToOriginalMap;
  }

  public static boolean isLinkForBulkItem(OccurrenceableLink initialLink) throws WTException
  {
    if (logger.isTraceEnabled())
      logger.trace("Entering isLinkForBulkItem with link  = " + initialLink);

    //Note: if the link quantity is "As needed" then it should be a link for bulk item
    boolean bulkItem = false;

    if (initialLink instanceof WTPartUsageLink)
    {
      WTPartUsageLink partLink = (WTPartUsageLink) initialLink;

      if (logger.isDebugEnabled())
        logger.debug("Link qty = " + partLink.getQuantity().getAmount() + " unit = " + partLink.getQuantity().getUnit());

      // A zero amount with the AS_NEEDED unit always means bulk. Otherwise the link counts as bulk
      // when any built occurrence has a quantity other than exactly 1.0 EA, for example 2.0 EA or
      // 1.0 in another unit.
      if (partLink.getQuantity().getAmount() == 0.0 && partLink.getQuantity().getUnit().equals(QuantityUnit.AS_NEEDED))
        bulkItem = true;
      else
      {
        // A link with no built occurrences and a normal quantity is not treated as bulk.
        Iterator itr = BuildHelper.service.getBuiltOccurrences(partLink).persistableIterator();
        PartUsesOccurrence parentChildOcc = null;

        while (itr.hasNext())
        {
          parentChildOcc = (PartUsesOccurrence) itr.next();

          if (logger.isDebugEnabled())
          logger.debug("PartUsesOccurrence qty = " + parentChildOcc.getQuantity().getAmount() + " unit = " + parentChildOcc.getQuantity().getUnit());

          if(parentChildOcc.getQuantity().getAmount() != 1.0 || !parentChildOcc.getQuantity().getUnit().equals(QuantityUnit.EA))
          {
            bulkItem = true;
            break;
          }
        }
      }
    }

    if (logger.isTraceEnabled())
      logger.trace("Leaving isLinkForBulkItem with bulkItem  = " + bulkItem);

    return bulkItem;
  }
}
