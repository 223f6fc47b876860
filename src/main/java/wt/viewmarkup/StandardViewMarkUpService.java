package wt.viewmarkup;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;

import wt.access.AccessControlEvent;
import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.access.SecurityLabeled;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SourceLinkMapResultProcessor;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.locks.LockHelper;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.NavigateSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.Representable;
import wt.representation.RepresentableLink;
import wt.representation.Representation;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationHelper;
import wt.representation.RepresentationType;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;
import wt.wvs.VisualizationHelperFactory;
import wt.wvs.VisualizationHelperIfc;
import wt.wvs.WVSLogger;

/**
 * Manager service for markups, derived images and clash links. It also listens to delete, domain,
 * security label and sharing events so that markups follow the objects they annotate.
 */
public class StandardViewMarkUpService extends StandardManager implements ViewMarkUpService, Serializable
{
  private static final long serialVersionUID = -7706062030250350019L;

  private static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  private static final String CLASSNAME = StandardViewMarkUpService.class.getName();
  private static final WVSLogger logger = WVSLogger.getLogger(StandardViewMarkUpService.class, "wt.wvs.viewmarkup");

  private KeyedEventListener listener;

  private static boolean VERBOSE = false;

  private static VisualizationHelperFactory vhf = new VisualizationHelperFactory();
  private static VisualizationHelperIfc visHelper = null;
  private static boolean requireViewableModify = false;


  /**
   * Reads the wt.viewmarkup.* properties once when the class loads. Any failure here is rethrown
   * as ExceptionInInitializerError, so the class cannot be used at all if the properties or the
   * visualization helper cannot be read.
   */
  static
  {
    try
    {
      visHelper = vhf.getVisHelper();
      WTProperties p = WTProperties.getLocalProperties();
      VERBOSE = p.getProperty("wt.viewmarkup.verbose", false);
      // Debug level is forced only when no level was configured for this logger, so an explicit
      // logger setting always takes precedence over the verbose property.
      if( VERBOSE && logger.getLevel() == null )
        logger.setLevel(Level.DEBUG);
      // When true, storing markups and creating clash links need MODIFY permission instead of
      // READ.
      requireViewableModify = p.getProperty("wt.viewmarkup.requireViewableModify", false);
    }
    catch(Throwable e)
    {
      logger.error("ViewMarkUpService: Error reading wt.viewmarkup.* properties", e);
      throw new ExceptionInInitializerError(e);
    }
  }


  public StandardViewMarkUpService()
  {
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  /**
   * Registers every event listener the service depends on. The verbose property is read again
   * here, with the value from class loading as the default, so a change made before startup is
   * picked up.
   */
  protected void performStartupProcess() throws ManagerException
  {
    try
    { VERBOSE = WTProperties.getLocalProperties().getProperty("wt.viewmarkup.verbose", VERBOSE);
      if (VERBOSE && logger.getLevel() == null)
        logger.setLevel(Level.DEBUG);
      logger.debug("StandardViewMArkUpService initializing - VERBOSE = on");
    }
    catch (IOException e)
    { throw new ManagerException(e.toString());
    }
    
    listener = new ViewMarkUpEventListener(getConceptualClassname());
    // One listener instance handles both PRE_DELETE and POST_CHANGE_DOMAIN.
    // ViewMarkUpEventListener tells the two apart by event type.
    getManagerService().addEventListener((KeyedEventListener) listener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    getManagerService().addEventListener(
        (KeyedEventListener) listener,
        AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
    // Marking a viewable unrestorable, or marking it for delete, is passed on to each of its
    // markups one at a time. Targets that are not Viewable are ignored.
    getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
        public void notifyVetoableEvent(Object eve) throws WTException {
          Object eventKey = ((wt.events.KeyedEvent)eve).getEventTarget();
          if (eventKey instanceof Viewable)
            StandardViewMarkUpService.this.postMakeUnrestorable((Viewable)eventKey);
        }
    },DeleteManagerEvent.generateEventKey("POST_MAKE_UNRESTORABLE"));
    getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
        public void notifyVetoableEvent(Object eve) throws WTException {
          Object eventKey = ((wt.events.KeyedEvent)eve).getEventTarget();
          if (eventKey instanceof Viewable)
            StandardViewMarkUpService.this.postMarkForDelete((Viewable)eventKey);
        }
    },DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));
    // A security label change on viewables is copied onto their markups. Only collection targets
    // are handled.
    getManagerService().addEventListener(
      new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableMultiObjectEvent(Object eve) throws WTException {
            Object eventKey = ((wt.events.KeyedEvent)eve).getEventTarget();
            if (eventKey instanceof WTCollection)
              StandardViewMarkUpService.postSecurityLabelChangedMarkUp((WTCollection)eventKey);
          }
      },AccessControlEvent.generateEventKey("MODIFY_SECURITY_LABELS"));
    // ADD_SHARE and REMOVE_SHARE carry a collection of SharedContainerMap objects, so they go to
    // the WTCollection overload of processShareEvent.
    getManagerService().addEventListener(
      new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableMultiObjectEvent(Object eve) throws WTException {
            DataSharingServiceEvent dse = (DataSharingServiceEvent) eve;
            Object eventKey = dse.getEventTarget();
            logger.debug("Registering handler for ADD_SHARE event");
            if (eventKey instanceof WTCollection)
              StandardViewMarkUpService.processShareEvent((WTCollection)eventKey,dse);
            else
              logger.debug("Target not a instanceof WTCollection. Cannot call processShareEvent() on ADD_SHARE");
          }
      },DataSharingServiceEvent.generateEventKey("ADD_SHARE"));
    getManagerService().addEventListener(
      new ServiceEventListenerAdapter(getConceptualClassname()) {
          public void notifyVetoableMultiObjectEvent(Object eve) throws WTException {
            DataSharingServiceEvent dse = (DataSharingServiceEvent) eve;
            Object eventKey = dse.getEventTarget();
            // eventKey.toString() runs before the type check, so a null target fails here with a
            // NullPointerException.
            logger.debug("REMOVE_SHARE event handler target =" + eventKey.toString());
            if (eventKey instanceof WTCollection)
            {
              logger.debug("Registering handler for REMOVE_SHARE event");
              StandardViewMarkUpService.processShareEvent((WTCollection)eventKey,dse);
            }
            else
              logger.debug("Target not a instanceof WTCollection. Cannot call processShareEvent() on REMOVE_SHARE");
          }
      },DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));
      // The two SYNC_* events carry a map keyed by SharedContainerMap, so they go to the
      // WTKeyedMap overload. Any other target type is only logged.
      getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eve) throws WTException {
              DataSharingServiceEvent dse = (DataSharingServiceEvent) eve;
              Object eventKey = dse.getEventTarget();
              logger.debug("Registering handler for SYNC_SHARE_PERM event");
              if (eventKey instanceof WTKeyedMap)
                StandardViewMarkUpService.processShareEvent((WTKeyedMap)eventKey,dse);
              else
                logger.debug("target not a instanceof WTCollection. Cannot call processShareEvent() on SYNC_SHARE_PERM");
            }
        },DataSharingServiceEvent.generateEventKey("SYNC_SHARE_PERM"));
        getManagerService().addEventListener(
          new ServiceEventListenerAdapter(getConceptualClassname()) {
              public void notifyVetoableMultiObjectEvent(Object eve) throws WTException {
                logger.debug("Registering handler for SYNC_REMOVE_SHARE_PERM event");
                DataSharingServiceEvent dse = (DataSharingServiceEvent) eve;
                Object eventKey = dse.getEventTarget();
                if (eventKey instanceof WTKeyedMap)
                  StandardViewMarkUpService.processShareEvent((WTKeyedMap)eventKey,dse);
                else
                  logger.debug("target not a instanceof WTCollection. Cannot call processShareEvent() on SYNC_REMOVE_SHARE_PERM");
              }
          },DataSharingServiceEvent.generateEventKey("SYNC_REMOVE_SHARE_PERM"));

  }
  
  /**
   * Factory method to create StandardViewMarkUpService.
   *
   * @return StandardViewMarkUpService
   * @exception WTException
   */
  static public StandardViewMarkUpService newStandardViewMarkUpService() throws WTException
  {
    // initialize() must run before the instance is used; callers get a ready-made instance from
    // this factory method.
    StandardViewMarkUpService instance = new StandardViewMarkUpService();
    instance.initialize();
    return instance;
  }

  /**
   * Get MarkUps included in some composite MarkUp. The sourceRole for this
   * query is MarkUp
   * <BR>
   * @param markUp MarkUp
   * @exception WTException
   * @return QueryResult - of MarkUps
   * 
   */
  public QueryResult getIncludedMarkUps(MarkUp markUp) throws WTException
  {
    logger.debug("enter getIncludedMarkUps");
    return PersistenceHelper.manager.navigate(
      markUp, "markUp",
      MarkUpToIncludedInMarkUp.class);
  }

  /**
   * Get the MarkUps for the composite MarkUp. The sourceRole for this query is
   * includedInMarkUp.
   * <BR>
   * @param markUp MarkUp
   * @exception WTException
   * @return QueryResult - of MarkUps
   * 
   */
  public QueryResult getIncludedInMarkUps(MarkUp markUp) throws WTException
  {
    logger.debug("enter getIncludedInMarkUps");
    return PersistenceHelper.manager.navigate(
      markUp, "includedInMarkUp",
      MarkUpToIncludedInMarkUp.class);
  }

  /**
   * Get MarkUps included in some composite MarkUps. The sourceRole for this
   * query is markUp.
   * <BR>
   * @param roleASet - set of MarkUps to find included MarkUps for.
   * @exception WTException
   * @return WTKeyedMap - keys are MarkUps and value are WTLists of MarkUps
   * 
   */
  public WTKeyedMap getIncludedMarkUps(WTCollection roleASet) throws WTException
  {
    // Navigates from each markup in the set to the markups it includes. The result links are
    // grouped by source markup.
    NavigateSpec includedMarkUpsSpec =
      PersistenceHelper.buildNavigateSpec(
        roleASet, "markUp", MarkUpToIncludedInMarkUp.class, false);
    SourceLinkMapResultProcessor includedMarkUpsProcessor =
      new SourceLinkMapResultProcessor(roleASet, "markUp", MarkUpToIncludedInMarkUp.class);
    Map includedMarkUpsMap = ((SourceLinkMapResultProcessor)PersistenceHelper.manager
      .find(includedMarkUpsSpec, includedMarkUpsProcessor)).getTargetMap();

    // Returns an empty map, never null, when nothing is found, so callers can iterate over the
    // result without a null check.
    if ((includedMarkUpsMap == null || includedMarkUpsMap.size() == 0))
      return new WTKeyedHashMap(1);
    else
    {
      WTKeyedMap markUpMap = new WTKeyedHashMap(includedMarkUpsMap.size());

      for (Iterator writablesIter = includedMarkUpsMap.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();
        Object containingMarkUp = entry.getKey();
        WTList containedMarkUps = (WTList) entry.getValue();
        // Keys with no links are left out, so every value in the result is a non-empty list.
        if (containingMarkUp != null && containedMarkUps != null && containedMarkUps.size() > 0)
        {
          WTList mkpList = new WTArrayList(containedMarkUps.size());
          markUpMap.put(containingMarkUp, mkpList);
          // The values of the processor map are link objects. Each one is replaced by its included
          // markup.
          for (Iterator i = containedMarkUps.persistableIterator(); i.hasNext();)
            mkpList.add(((MarkUpToIncludedInMarkUp) i.next()).getMarkUp());
        }
      }
      return markUpMap;
    }
  }

  /**
   * Get MarkUps contained by MarkUps. The sourceRole for this query is
   * includedInMarkUp.
   * <BR>
   * @param roleASet - set of MarkUps to find the MarkUps included in.
   * @exception WTException
   * @return WTKeyedMap - keys are MarkUps and value are WTLists of MarkUps
   * 
   */
  public WTKeyedMap getIncludedInMarkUps(WTCollection roleASet) throws WTException
  {
    // The reverse of the method above: for each markup in the set, the markups that include it.
    NavigateSpec includedMarkUpsSpec =
      PersistenceHelper.buildNavigateSpec(
        roleASet, "includedInMarkUp",
        MarkUpToIncludedInMarkUp.class, false);
    SourceLinkMapResultProcessor includedMarkUpsProcessor =
      new SourceLinkMapResultProcessor(
        roleASet, "includedInMarkUp",
        MarkUpToIncludedInMarkUp.class);
    Map includedMarkUpsMap = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(
      includedMarkUpsSpec, includedMarkUpsProcessor)).getTargetMap();

    if ((includedMarkUpsMap == null || includedMarkUpsMap.size() == 0))
      return new WTKeyedHashMap(1);
    else
    {

      WTKeyedMap markUpMap = new WTKeyedHashMap(includedMarkUpsMap.size());

      for (Iterator writablesIter = includedMarkUpsMap.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();
        Object containedMarkUp = entry.getKey();
        WTList containingMarkUps = (WTList) entry.getValue();
        if (containedMarkUp != null
          && containingMarkUps != null
          && containingMarkUps.size() > 0)
        {
          WTList mkpList = new WTArrayList(containingMarkUps.size());
          markUpMap.put(containedMarkUp, mkpList);
          for (Iterator i = containingMarkUps.persistableIterator(); i.hasNext();)
            mkpList.add(((MarkUpToIncludedInMarkUp) i.next()).getIncludedInMarkUp());
        }
      }
      return markUpMap;
    }
  }

  /**
   * Get MarkUps for a Viewable.
   * <BR>
   * @param viewable Viewable - Viewable for which we want to find the MarkUps.
   * @exception WTException
   * @return QueryResult - of MarkUps
   * 
   */
  public QueryResult getMarkUps(Viewable viewable) throws WTException
  {
    logger.debug("enter getMarkUps");
    return PersistenceHelper.manager.navigate(
      viewable, "theMarkUp", TheMarkUpTheViewable.class);
  }

  /**
   * Get MarkUps for collection of Viewables.
   * <BR>
   * @param roleASet - collection of Viewables.
   * @exception WTException
   * @return WTKeyedMap
   * 
   */
  public WTKeyedMap getMarkUps(WTCollection roleASet) throws WTException
  {
    // Bulk form of getMarkUps(Viewable): one query for the whole collection. It returns an empty
    // map if nothing matches.
    NavigateSpec theMarkUpsSpec =
        PersistenceHelper.buildNavigateSpec(roleASet, "theMarkUp",
            TheMarkUpTheViewable.class, false);
    SourceLinkMapResultProcessor theMarkUpsProcessor =
      new SourceLinkMapResultProcessor(roleASet, "theMarkUp", TheMarkUpTheViewable.class);
    Map theMarkUpsMap = ((SourceLinkMapResultProcessor) PersistenceHelper.manager
        .find(theMarkUpsSpec, theMarkUpsProcessor)).getTargetMap();

    if ((theMarkUpsMap == null || theMarkUpsMap.size() == 0))
      return new WTKeyedHashMap(1);
    else
    {

      WTKeyedMap markUpMap = new WTKeyedHashMap(theMarkUpsMap.size());

      for (Iterator writablesIter = theMarkUpsMap.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();
        Object viewable = entry.getKey();
        WTList markUpLinks = (WTList) entry.getValue();
        if (viewable != null && markUpLinks != null && markUpLinks.size() > 0)
        {
          WTList markUps = new WTArrayList(markUpLinks.size());
          markUpMap.put(viewable, markUps);
          for (Iterator i = markUpLinks.persistableIterator(); i.hasNext();)
          {
            // Replaces each TheMarkUpTheViewable link with its markup, so values hold MarkUps and
            // no links.
            markUps.add(((TheMarkUpTheViewable) i.next()).getMarkUp());
          }
        }
      }
      return markUpMap;
    }
  }

  @Override
  public WTCollection getMarkUps(
    Viewable viewable, MarkUpType markUpType) throws WTException
  {
    // The final argument true means the query returns the markup objects themselves, collected
    // into a set, with no link objects.
    NavigateSpec spec = PersistenceHelper.buildNavigateSpec(
        viewable,"theMarkUp", TheMarkUpTheViewable.class,true);
    // A null type means markups of every type are returned. The filter applies to class index 0 of
    // the navigate query, which is the markup side.
    if (markUpType != null)
      spec.appendWhere(new SearchCondition(MarkUp.class, "MarkUpType",
        SearchCondition.EQUAL, markUpType.toString()), new int[]
      { 0 });

    logger.debug("query spec: " + spec.toString());
    return  (WTCollection) PersistenceHelper.manager.find(spec,new WTHashSet());
  }
  
  @Override
  public WTKeyedMap getMarkUps(WTCollection roleASet, MarkUpType markUpType) throws WTException
  {
    WTKeyedMap markUpMap = null;
    NavigateSpec spec =
      PersistenceHelper.buildNavigateSpec(
        roleASet, "theMarkUp", TheMarkUpTheViewable.class, false);
    // Same type filter as the single-viewable form. A null type again means all types.
    if (markUpType != null)
      spec.appendWhere(new SearchCondition(MarkUp.class, "MarkUpType",
        SearchCondition.EQUAL, markUpType.toString()), new int[]
        { 0 });
    logger.debug("query spec: " + spec.toString());
    SourceLinkMapResultProcessor processor =
      new SourceLinkMapResultProcessor(roleASet, "theMarkUp", TheMarkUpTheViewable.class);
    Map map = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, processor)).getTargetMap();

    // Both branches yield a map, so this method never returns null.
    if (map != null && map.size() > 0)
    {
      markUpMap = new WTKeyedHashMap(map.size());

      for (Iterator writablesIter = map.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();
        Object viewable = entry.getKey();
        WTList markUpLinks = (WTList) entry.getValue();
        if (viewable != null && markUpLinks != null && markUpLinks.size() > 0)
        {
          WTCollection markUps = new WTArrayList(markUpLinks.size());
          markUpMap.put(viewable, markUps);
          for (Iterator i = markUpLinks.persistableIterator(); i.hasNext();)
          {
            markUps.add(((TheMarkUpTheViewable) i.next()).getMarkUp());
          }
        }
      }

    }
    else
      markUpMap = new WTKeyedHashMap(1);

    return markUpMap;
  }

  /**
   * Get the clash MarkUps of the given viewables, including their iterations,
   * keyed by viewable iteration.
   * @param viewables - collection of Viewables.
   * @param clashItems - if not null, only clashes whose both masters are in this collection.
   * @exception WTException
   * @return WTKeyedMap - keys are Viewables and values are WTCollections of clashes
   */
  public WTKeyedMap getInterferences(WTCollection viewables, WTCollection clashItems) throws WTException
  {
    // Expands each viewable to all of its iterations, so clashes attached to any iteration are
    // found.
    WTKeyedMap iterationsMap = VersionControlHelper.service.allIterationsFrom(viewables);
    WTCollection allIterations = new WTHashSet();
    for (Iterator i = iterationsMap.values().iterator(); i.hasNext();)
      allIterations.addAll((QueryResult) i.next());

    QuerySpec qs = new QuerySpec();
    // Index 0 is the markup, selected as a full object; index 1 is the link, from which only the
    // two role ids are selected. The MarkUpType condition below uses index 0 and so targets the
    // markup.
    int markUpIdx = qs.appendClassList(LifeCycleManagedWtMarkUp.class, true);
    int linkIdx = qs.appendClassList(TheMarkUpTheViewable.class, false);
    // A limit of -1 is set so the query does not stop at a row limit.
    qs.setQueryLimit(-1);
    qs.appendSelectAttribute("roleAObjectRef.key.id", linkIdx, true);
    qs.appendSelectAttribute("roleBObjectRef.key.id", linkIdx, false);
    qs.appendWhere(new SearchCondition(LifeCycleManagedWtMarkUp.class, "thePersistInfo.theObjectIdentifier.id",
      TheMarkUpTheViewable.class, "roleAObjectRef.key.id"), new int[] { markUpIdx, linkIdx });
    qs.appendAnd();
    // Only links whose viewable side is one of the gathered iterations are kept. The IN list holds
    // one id for each iteration.
    qs.appendWhere(new SearchCondition(new ClassAttribute(TheMarkUpTheViewable.class, "roleBObjectRef.key.id"),
      "IN", new ArrayExpression(getArrayOfOids(allIterations))), new int[] { linkIdx });
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(MarkUp.class, "MarkUpType", SearchCondition.EQUAL, MarkUpType.CLASH),
      new int[] { 0 });
    // With clashItems given, both master references of the clash must be in that set. A clash
    // between one listed item and one unlisted item is excluded.
    if (clashItems != null)
    {
      long[] itemOids = getArrayOfOids(clashItems);
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(new ClassAttribute(LifeCycleManagedWtMarkUp.class,
        "masterRoleAReference.key.id"), "IN", new ArrayExpression(itemOids)), new int[] { markUpIdx });
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(new ClassAttribute(LifeCycleManagedWtMarkUp.class,
        "masterRoleBReference.key.id"), "IN", new ArrayExpression(itemOids)), new int[] { markUpIdx });
    }

    // Id-to-object lookup so each result row can be mapped back to the viewable iteration without
    // a further query.
    Map viewablesMap = getViewablesMap(allIterations);
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
    WTKeyedMap interferences = new WTKeyedHashMap();
    while (qr.hasMoreElements())
    {
      Object[] row = (Object[]) qr.nextElement();
      // row[0] is the markup. row[1] is the roleB id that the driver returns as BigDecimal. It is
      // turned into a Long to match the keys of viewablesMap.
      Viewable viewable = (Viewable) viewablesMap.get(new Long(((BigDecimal) row[1]).longValue()));
      // Rows whose id is not in the lookup map are skipped.
      if (viewable != null)
      {
        WTCollection clashes = (WTCollection) interferences.get(viewable);
        if (clashes == null)
        {
          clashes = new WTArrayList();
          interferences.put(viewable, clashes);
        }
        clashes.add(row[0]);
      }
    }
    return interferences;
  }

  /**
   * Get MarkUps of the given type for all relevant iterations of a Viewable.
   * @param viewable Viewable
   * @param markUpType MarkUpType - null for all types
   * @param fromIteration - if true, the iterations from this one are used, otherwise all iterations of its master.
   * @exception WTException
   * @return WTKeyedMap - keys are Viewables and values are WTCollections of MarkUps
   */
  public WTKeyedMap getMarkUps(Viewable viewable, MarkUpType markUpType, boolean fromIteration) throws WTException
  {
    WTKeyedMap markUpMap = new WTKeyedHashMap();
    // Only Iterated viewables have iterations to expand. Any other viewable is queried on its own
    // as a one-element list.
    if (Iterated.class.isAssignableFrom(viewable.getClass()))
    {
      Iterated iterated = (Iterated) viewable;
      QueryResult iterations;
      // fromIteration=true gives the iterations from this one onward, as returned by
      // allIterationsFrom. false gives every iteration of the master.
      if (fromIteration)
        iterations = VersionControlHelper.service.allIterationsFrom(iterated);
      else
        iterations = VersionControlHelper.service.allIterationsOf(iterated.getMaster());
      markUpMap = getMarkUps(new WTArrayList(iterations), markUpType);
    }
    else
      markUpMap = getMarkUps(CollectionsHelper.singletonWTList(viewable), markUpType);
    return markUpMap;
  }

  /**
   * Get the Viewable for the MarkUp.
   * <BR>
   * @param markUp MarkUp
   * @exception WTException
   * @return Viewable
   * 
   */
  public Viewable getViewable(MarkUp markUp) throws WTException
  {
    Viewable returnMe;
    logger.debug("getViewable enter");

    QueryResult qr = PersistenceHelper.manager.navigate(markUp, "theViewable",
      TheMarkUpTheViewable.class);
    // Exactly one viewable link is expected. Zero or several links throw INVALID_MARKUP_LINK.
    if (qr.size() == 0 || qr.size() > 1)
    {
      throw new ViewMarkUpException(
        RESOURCE, "INVALID_MARKUP_LINK", null);
    }

    returnMe = (Viewable) qr.nextElement();
    return returnMe;
  }

  /**
   * Get Viewables for collection of MarkUps.
   * <BR>
   * @param roleBSet - collection of MarkUps
   * @exception WTException
   * @return WTValuedMap
   * 
   */  
  public WTValuedMap getViewable(WTCollection roleBSet) throws WTException
  {
    // Bulk reverse lookup. Each markup maps to one viewable; if a markup has several links, the
    // last one read wins.
    QueryResult qr = PersistenceHelper.navigate(roleBSet, "theViewable",
        TheMarkUpTheViewable.class, false);

    if (qr == null || qr.size() == 0)
      return new WTValuedHashMap(1);
    else
    {
      WTValuedMap valuedMap = new WTValuedHashMap(qr.size());

      while (qr.hasMoreElements())
      {
        TheMarkUpTheViewable curr = (TheMarkUpTheViewable) qr.nextElement();
        valuedMap.put(curr.getMarkUp(), curr.getViewable());
      }
      return valuedMap;
    }
  }

  /**
   * Get Viewables for specified container.
   * <BR>
   * @param container WTContainer - container to whose Viewables we want to
   *          restrict our query to.
   * @exception WTException
   * @return WTCollection - of Viewables
   * 
   */
  public WTCollection getViewables(WTContainer container) throws WTException
  {
    // Only WTParts and EPMDocuments in the container count as viewables here. The two result sets
    // are concatenated.
    QuerySpec workingQs = new QuerySpec(WTPart.class);
    workingQs.appendWhere(new SearchCondition(WTPart.class, "containerReference.key",
      SearchCondition.EQUAL, (ObjectIdentifier) ObjectReference.newObjectReference(container).getKey()),
      new int[]
      { 0 });

    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) workingQs);
    WTCollection returnMe = new WTArrayList();
    returnMe.addAll(qr);
    QuerySpec epmqs = new QuerySpec(EPMDocument.class);
    epmqs.appendWhere(new SearchCondition(EPMDocument.class, "containerReference.key", SearchCondition.EQUAL,
      (ObjectIdentifier) ObjectReference.newObjectReference(container).getKey()), new int[]
      { 0 });
    QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec) epmqs);
    returnMe.addAll(qr2);

    return returnMe;

  }

  /**
   * Remove a single MarkUp including navigation to Viewable and included
   * markups.
   * <BR>
   * @param markUp MarkUp - the MarkUp to delete.
   * @exception WTException
   * @return Void
   * 
   */
  public Void deleteMarkUp(MarkUp markUp) throws WTException
  {
    logger.debug("deleteMarkUp enter");

    // Only the markup is deleted here. Links and included markups are cleaned up by the delete
    // machinery and by the PRE_DELETE handler of this service.
    PersistenceHelper.manager.delete(markUp);
    return null;
  }

  /**
   * Remove a collection of MarkUp including navigation to Viewable and included
   * markups.
   * <BR>
   * @param markUpCollection WTSet - collection of MarkUps to delete.
   * @exception WTException
   * @return Void
   */
  public Void deleteMarkUp(WTSet markUpCollection) throws WTException
  {

    PersistenceHelper.manager.delete(markUpCollection);
    return null;
  }

  /**
   * Unlock MarkUp
   * <BR>
   * @param markUp MarkUp - MarkUp to unlock.
   * @exception WTException
   * @exception WTPropertyVetoException
   * 
   */
  public void unLockMarkUp(MarkUp markUp) throws WTException, WTPropertyVetoException
  {
    LockHelper.service.unlock(markUp);
  }

  /**
   * Lock MarkUp
   * <BR>
   * @param markUp MarkUp - MarkUp to lock.
   * @exception WTException
   * @exception WTPropertyVetoException
   * 
   */
  public void lockMarkUp(MarkUp markUp) throws WTException, WTPropertyVetoException
  {
    LockHelper.service.lock(markUp);
  }

   /**
	* Stores a DerivedImage as a Representation of a Representable
	* @param item - Representable to store the Representation in.
	* @param formatName - name of the new DerivedImage.
	* @param fileName - file name passed on to storeRepresentation.
	* @param graphiteServerReference - stored as additional info of the DerivedImage.
	* @param presentationType - RepresentationType of the DerivedImage
	* @param derivation - DerivationType of the DerivedImage
	* @param representableConfigSpec - ConfigSpec of the Representable
	* @param derivedFromConfigSpec - ConfigSpec of the derived from object
	* @param representationContributor - the derived from object
	* @return DerivedImage - the stored DerivedImage
	*/
  public DerivedImage storeDerivedImage(
    Representable item,
    String formatName,
    String fileName,
    String graphiteServerReference,
    RepresentationType presentationType,
    DerivationType derivation,
    ConfigSpec representableConfigSpec,
    ConfigSpec derivedFromConfigSpec,
    RepresentationContributor representationContributor)
    throws WTException, WTPropertyVetoException, PropertyVetoException
  {
    // Convenience overload with no CAD form or part name.
    return storeDerivedImage(item, formatName, fileName, graphiteServerReference, presentationType,
    		derivation, representableConfigSpec, derivedFromConfigSpec,
    		representationContributor, null, null );
  }

  /**
	* Stores a DerivedImage as a Representation of a Representable
	* @param item - Representable to store the Representation in.
	* @param formatName - name of the new DerivedImage.
	* @param fileName - file name passed on to storeRepresentation.
	* @param graphiteServerReference - stored as additional info of the DerivedImage.
	* @param presentationType - RepresentationType of the DerivedImage
	* @param derivation - DerivationType of the DerivedImage
	* @param representableConfigSpec - ConfigSpec of the Representable
	* @param derivedFromConfigSpec - ConfigSpec of the derived from object
	* @param representationContributor - the derived from object
	* @param cadFormName - CAD form name
	* @param cadPartName - CAD part name
	* @return DerivedImage - the stored DerivedImage
	*/
  public DerivedImage storeDerivedImage(
    Representable item,
    String formatName,
    String fileName,
    String graphiteServerReference,
    RepresentationType presentationType,
    DerivationType derivation,
    ConfigSpec representableConfigSpec,
    ConfigSpec derivedFromConfigSpec,
    RepresentationContributor representationContributor,
    String cadFormName,
    String cadPartName)
    throws WTException, WTPropertyVetoException, PropertyVetoException
  {
    Transaction ts = null;
    try
    {
      logger.debug("enter storeDerivedImage");

      // A transaction is opened only when none is active. Inside a caller's transaction, the
      // caller owns commit and rollback.
      if (!PersistentObjectManager.getPom().isTransactionActive())
      {
        ts = new Transaction();
        ts.start();
      }
      DerivedImage returnMe = DerivedImage.newDerivedImage(formatName);
      // An empty reference is not stored, so empty and null are treated the same.
      if( graphiteServerReference != null && graphiteServerReference.length() > 0 )
      	returnMe.setAdditionalInfo( graphiteServerReference );
      returnMe.setDerivationType(derivation);
      
      // store "derived from" on the derived image
      if( representationContributor != null){
    	  returnMe.setDerivedFrom(representationContributor);
      }else{
    	  MethodContext mc = MethodContext.getContext();
    	  if ( mc != null )
    	  {
    	      ObjectReference derivedFromRef = (ObjectReference) mc.get(
    	              "viewMarkUpDerivedFromRef");
    	      if (derivedFromRef != null)
    	        returnMe.setDerivedFromReference(derivedFromRef);
    	  }
      }
      
      if( cadFormName != null && cadFormName.length() > 0 )
    	  returnMe.setCADFormName(cadFormName);
      if( cadPartName != null && cadPartName.length() > 0 )
    	  returnMe.setCADPartName(cadPartName);
      
      // The image is owned by the session principal before it is stored.
      OwnershipHelper.setOwner(returnMe, SessionMgr.getPrincipal());   

      
      returnMe =
        (DerivedImage) RepresentationHelper.service.storeRepresentation(
          returnMe, item, formatName, fileName, presentationType);

      // store the ConfigSpecs in the back pointers of the Representation
      if (PersistenceHelper.isPersistent(returnMe))
      {
        if (derivedFromConfigSpec != null)
          setDerivedFromConfigSpecInternal(derivedFromConfigSpec, returnMe, false);
        if (representableConfigSpec != null)
          setRepresentableConfigSpecInternal(representableConfigSpec, returnMe, false);
      }

      if (ts != null)
      {
        // ts is cleared after commit so the finally block rolls back only when an exception left
        // the transaction open.
        ts.commit();
        ts = null;
      }
      return returnMe;
    }
    finally
    {
      if(ts != null)
        ts.rollback();
    }
  }
  
  
  /**
   * Stores a DerivedImage as a Representation of a Representable
   * @param item - Representable to store the Representation in.
   * @param formatName - name of the new DerivedImage.
   * @param fileName - file name passed on to storeRepresentation.
   * @param graphiteServerReference - stored as additional info of the DerivedImage.
   * @param presentationType - RepresentationType of the DerivedImage
   * @param derivation - DerivationType of the DerivedImage
   * @param representableNavigationCriteria - NavigationCriteria on representable
   * @param derivedFromNavigationCriteria - NavigationCriteria from derivedFrom
   * @param representationContributor - the derived from object
   * @return DerivedImage - the stored DerivedImage
   */
   public DerivedImage storeDerivedImage(
    Representable item,
    String formatName,
    String fileName,
    String graphiteServerReference,
    RepresentationType presentationType,
    DerivationType derivation,
    NavigationCriteria representableNavigationCriteria,
    NavigationCriteria derivedFromNavigationCriteria,
    RepresentationContributor representationContributor)
    throws WTException, WTPropertyVetoException, PropertyVetoException
  {
    // Convenience overload with no CAD form or part name, NavigationCriteria variant.
    return storeDerivedImage(item, formatName, fileName, graphiteServerReference, presentationType,
    		derivation, representableNavigationCriteria, derivedFromNavigationCriteria,
    		representationContributor, null, null );
  }
  

  /**
	* Stores a DerivedImage as a Representation of a Representable
	* @param item - Representable to store the Representation in.
	* @param formatName - name of the new DerivedImage.
	* @param fileName - file name passed on to storeRepresentation.
	* @param graphiteServerReference - stored as additional info of the DerivedImage.
	* @param presentationType - RepresentationType of the DerivedImage
	* @param derivation - DerivationType of the DerivedImage
	* @param representableNavigationCriteria - NavigationCriteria on representable
	* @param derivedFromNavigationCriteria - NavigationCriteria from derivedFrom
	* @param representationContributor - the derived from object
	* @param cadFormName - CAD form name
	* @param cadPartName - CAD part name
	* @return DerivedImage - the stored DerivedImage
	*/
  public DerivedImage storeDerivedImage(
    Representable item,
    String formatName,
    String fileName,
    String graphiteServerReference,
    RepresentationType presentationType,
    DerivationType derivation,
    NavigationCriteria representableNavigationCriteria,
    NavigationCriteria derivedFromNavigationCriteria,
    RepresentationContributor representationContributor,
    String cadFormName,
    String cadPartName)
    throws WTException, WTPropertyVetoException, PropertyVetoException
  {
    Transaction ts = null;
    try
    {
      logger.debug("enter storeDerivedImage");

      // Same rule as the ConfigSpec variant: start a transaction only if none is active.
      if (!PersistentObjectManager.getPom().isTransactionActive())
      {
        ts = new Transaction();
        ts.start();
      }
      DerivedImage returnMe = DerivedImage.newDerivedImage(formatName);
      if( graphiteServerReference != null && graphiteServerReference.length() > 0 )
      	returnMe.setAdditionalInfo( graphiteServerReference );
      returnMe.setDerivationType(derivation);
      
      // store "derived from" on the derived image
      if( representationContributor != null){
    	  returnMe.setDerivedFrom(representationContributor);
      }else{
    	  MethodContext mc = MethodContext.getContext();
    	  if ( mc != null )
    	  {
    	      ObjectReference derivedFromRef = (ObjectReference) mc.get(
    	              "viewMarkUpDerivedFromRef");
    	      if (derivedFromRef != null)
    	        returnMe.setDerivedFromReference(derivedFromRef);
    	  }
      }
      
      if( cadFormName != null && cadFormName.length() > 0 )
    	  returnMe.setCADFormName(cadFormName);
      if( cadPartName != null && cadPartName.length() > 0 )
    	  returnMe.setCADPartName(cadPartName);
      
      OwnershipHelper.setOwner(returnMe, SessionMgr.getPrincipal());
      returnMe =
        (DerivedImage) RepresentationHelper.service.storeRepresentation(
          returnMe, item, formatName, fileName, presentationType);

      // store the NavigationCriteria in the back pointers of the Representation
      if (PersistenceHelper.isPersistent(returnMe))
      {
        if (derivedFromNavigationCriteria != null)
          setDerivedFromNavigationCriteriaInternal(derivedFromNavigationCriteria,
                  returnMe, false);
        if (representableNavigationCriteria != null)
          setRepresentableNavigationCriteriaInternal(representableNavigationCriteria,
                  returnMe, false);
      }

      if (ts != null)
      {
        ts.commit();
        ts = null;
      }
      return returnMe;
    }
    finally
    {
      if(ts != null)
        ts.rollback();
    }
  }
    
  /**
   * Store MarkUp(s) in database and optionally navigate to associated Viewable.
   * The MarkUps must not be persisted yet.
   * 
   * @param viewable
   * 
   * @param markUps
   * @exception WTException
   * @exception WTPropertyVetoException
   * @return WTCollection -
   *  
   */
  public WTCollection storeMarkUps(
    Viewable viewable,
    WTCollection markUps) throws WTException, WTPropertyVetoException
  {
    logger.debug("Enter storeMarkUps(Viewable, WTCollection)");
    Transaction ts = null;
    try {
      logger.debug("storeMarkUps enter, require viewable modify=" + requireViewableModify);
      // Permission is checked on the viewable. The level is MODIFY or READ
      // depending on requireViewableModify.
      AccessControlHelper.manager.checkAccess(viewable, requireViewableModify?
        AccessPermission.MODIFY:AccessPermission.READ);

      // Every markup must be new. The first one already persisted is named in the error, and
      // nothing is stored.
      WTSet alreadyPersisted = CollectionsHelper.getPersistedSubSet(markUps,true);

      if (alreadyPersisted != null && alreadyPersisted.size() > 0)
      {
        Object mu = alreadyPersisted.persistableIterator().next();

        Object[] args = { IdentityFactory.getDisplayIdentity(mu) };

        throw new ViewMarkUpException("wt.fc.fcResource",
           "5", args);
      }
      // Rejects any element that is not a MarkUp before any write happens.
      CollectionsHelper.validate(markUps,MarkUp.class);

     if (!PersistentObjectManager.getPom().isTransactionActive()) {
        ts = new Transaction();
        ts.start();
      }  
    // Caches templates by markup type so each type costs one lookup per call.
    Map lifeCycleTemplateMap = new HashMap();
    for (Iterator i = markUps.persistableIterator(); i.hasNext();)
    {
      MarkUp curr = (MarkUp) i.next();
      
      // Each markup is owned by the session principal and takes the admin domain of the viewable.
      OwnershipHelper.setOwner((Ownable) curr, SessionMgr.getPrincipal());
      
      //copy markups Admin Domain from Viewable's domain
      DomainAdministeredHelper.setAdminDomain((DomainAdministered) curr,
      		DomainAdministeredHelper.getAdminDomain((DomainAdministered) viewable));
      
      LifeCycleTemplate template = null;
      // markup is lifecycle managed. Set its state
      if (LifeCycleManagedWtMarkUp.class.isAssignableFrom(curr.getClass()))
      {
        MarkUpType mut = curr.getMarkUpType();
        if (lifeCycleTemplateMap.containsKey(mut))
          template = (LifeCycleTemplate)lifeCycleTemplateMap.get(mut);
        else
        {
            // The template is looked up in the container of the viewable when it has one. A null
            // container makes the lookup fall back to the user's organization or the exchange
            // container.
            if( WTContained.class.isAssignableFrom(viewable.getClass()) )
            {
            	template = getDefaultLifeCycleTemplate(mut,((WTContained)viewable).getContainerReference());
            }
            else if( viewable instanceof DerivedImage ) 
            {
            	template = getDefaultLifeCycleTemplate(mut,((DerivedImage)viewable).getContainerReference());
            }
            else
            {
            	template = getDefaultLifeCycleTemplate(mut,null);
            }
            // A null template is cached as well, but the check below throws on it straight away.
            lifeCycleTemplateMap.put(mut, template);
          }
       
          // Storing stops on the first lifecycle-managed markup whose type has no template. The
          // error names the preferred template name and the markup.
          if( template == null )
          {
                Object[] args = { getDefaultLifeCycleTemplateName(mut),curr.getIdentity() };
              throw new ViewMarkUpException(RESOURCE,"MARKUP_NO_LIFE_CYCLE_TEMPLATE",args);
          }
          LifeCycleState state = LifeCycleState.newLifeCycleState();
          state.setLifeCycleId(LifeCycleTemplateReference.newLifeCycleTemplateReference(template));
          ((LifeCycleManagedWtMarkUp)curr).setState(state);
      }
    }  	
    
	  // if deriveimage has security labels,set security labels to all markups of the derived image
	  if( viewable instanceof DerivedImage )
	  {
		  Map labels = AccessControlHelper.manager.getSecurityLabels( (SecurityLabeled)viewable );
		  
		  if(labels != null && labels.size() > 0)
		  {
	          WTCollection markups = markUps.subCollection(SecurityLabeled.class,true);
	          if(!markups.isEmpty()) {
	        	  AccessControlServerHelper.manager.setSecurityLabels(markups, labels, false);   
	          }
		  }
	  }
  
      MethodContext mc = MethodContext.getContext();
      //certain callers may not want pom storing of the mark ups and their TheMarkUpTheViewable links.
      if ( mc == null || mc.get( "viewMarkUpNoStoreMarkUpFlag" ) == null )
      {
        //store  
        markUps = PersistenceHelper.manager.store(markUps);
        //Create theMarkUp links from the MarkUps to the viewable.
        WTCollection theMarkUps = new WTHashSet(markUps.size());
        for (Iterator iter = markUps.persistableIterator(MarkUp.class, true); iter.hasNext();)
        {
            MarkUp curr = (MarkUp) iter.next();
            TheMarkUpTheViewable links = TheMarkUpTheViewable.newTheMarkUpTheViewable( curr, viewable);
            theMarkUps.add(links);
        }
        if (theMarkUps.size() > 0)
          PersistenceHelper.manager.store(theMarkUps);
      }
      if (ts != null)
	   {
	      ts.commit();
	      ts = null;
	   }	  
    } finally {
        if (ts != null)
          ts.rollback();
      }  
    logger.debug("Exit storeMarkUps");
    return markUps;
  }

  /**
   * Store MarkUp(s) in database and optionally navigate to associated Viewable.
   * This method assumes that the MarkUp passed in is new or modified.
   * 
   * @param viewable Viewable
   * 
   * @param markUp MarkUp
   * @exception WTException
   * @exception WTPropertyVetoException
   * @return MarkUp
   *  
   */
  public MarkUp storeMarkUp(
    Viewable viewable,
    MarkUp markUp)
    throws WTException, WTPropertyVetoException
  {
    Transaction ts = null;
    try {
      logger.debug("storeMarkUp enter, require viewable modify=" + requireViewableModify);
      // As in storeMarkUps, access here is checked on the viewable.
      AccessControlHelper.manager.checkAccess(viewable,requireViewableModify?
        AccessPermission.MODIFY:AccessPermission.READ);

    // This method always opens its own transaction, even when one is already active.
    ts = new Transaction();
    ts.start();

    // check the lock before storing
    if (PersistenceHelper.isPersistent(markUp) && LockHelper.isLocked(markUp)
      && !LockHelper.getLocker(markUp).equals(SessionMgr.getPrincipal()))
    {

      Object[] args = { markUp.getIdentity() };

      throw new ViewMarkUpException(RESOURCE, "NO_PERMISSION_VIEWABLE", args);
    }

    // Owner, domain, labels and lifecycle state are set on the markup as in storeMarkUps, but for
    // one markup and without a template cache.
    OwnershipHelper.setOwner((Ownable) markUp, SessionMgr.getPrincipal());
    DomainAdministeredHelper.setAdminDomain((DomainAdministered) markUp,
    		DomainAdministeredHelper.getAdminDomain((DomainAdministered) viewable));

    // if deriveimage has security labels,set security labels to the markup of the derived image
    if( viewable instanceof DerivedImage )
    {
     Map labels = AccessControlHelper.manager.getSecurityLabels( (SecurityLabeled)viewable );
     if(labels != null && labels.size() > 0)
       AccessControlServerHelper.manager.setSecurityLabels((SecurityLabeled) markUp, labels, false);   
    } 	    
    
    // markup is lifecycle managed. Set its state 
    if (LifeCycleManagedWtMarkUp.class.isAssignableFrom(markUp.getClass()))
    {
      LifeCycleState state = LifeCycleState.newLifeCycleState();
      MarkUpType mut = markUp.getMarkUpType();
      LifeCycleTemplate template = null;
      if (WTContained.class.isAssignableFrom(viewable.getClass()))
      {
        template = this.getDefaultLifeCycleTemplate(mut,((WTContained)viewable).getContainerReference());
      }
      else if( viewable instanceof DerivedImage ) 
      {
    	  template = this.getDefaultLifeCycleTemplate(mut,((DerivedImage)viewable).getContainerReference());
      }
      else
      {
        template = this.getDefaultLifeCycleTemplate(mut,null);
      }
      
      if( template == null )
      {
            Object[] args = { getDefaultLifeCycleTemplateName(mut),markUp.getIdentity() };
          throw new ViewMarkUpException(RESOURCE,"MARKUP_NO_LIFE_CYCLE_TEMPLATE",args);
      }
      
      state.setLifeCycleId(LifeCycleTemplateReference.newLifeCycleTemplateReference(template));
      ((LifeCycleManagedWtMarkUp)markUp).setState(state);
    }
    
    MethodContext mc = MethodContext.getContext();
    //certain callers may not want pom storing of the mark up and its TheMarkUpTheViewable link.
    if ( mc == null || mc.get( "viewMarkUpNoStoreMarkUpFlag" ) == null )
    {
      // save() handles both new and existing markups. A new link to the viewable is stored on
      // every call.
      markUp = (MarkUp) PersistenceHelper.manager.save(markUp);

      TheMarkUpTheViewable links = TheMarkUpTheViewable.newTheMarkUpTheViewable( markUp, viewable);
      links = (TheMarkUpTheViewable) PersistenceHelper.manager.store(links);
    }

    ts.commit();
    ts = null;

    } finally {
      if (ts != null)
        ts.rollback();
    }

    return markUp;
  }

  
  /**
   * Should be called as a service after a call to storeDerivedImage. This service will
   * remove duplicate images without markups, update the new image and set it as the default
   * Representation for the Representable it is associated to.
   * @param derivedImage - The new DerivedImage that has just been created.
   * @param scrubDuplicates - passed on to setDefaultRepresentation
   * @return DerivedImage - Representation as returned by setDefaultRepresentation
   * @exception WTException
   * @exception PropertyVetoException
   */
  public DerivedImage postStoreDerivedImage(DerivedImage derivedImage, Boolean scrubDuplicates)
    throws WTException, PropertyVetoException
  {
  	if ( logger.isDebugEnabled() )
  	{
  		ObjectReference ref = ObjectReference.newObjectReference( derivedImage );
  		logger.debug("enter postStoreDerivedImage");
  		logger.debug("---- image: ref = " + ref.toString() );
  	}
  	//remember derivedFrom reference to decide later if we want to change old images
  	ObjectReference origDerivedFromRef = derivedImage.getDerivedFromReference();
  	Transaction ts = null;
  	try {
  		Representable representable = null;
  		MethodContext mc = MethodContext.getContext();
  		// A caller can supply the representable through viewMarkUpRepresentable in the method
  		// context and so avoid a lookup.
  		if (mc != null)
  			representable =(Representable) mc.get("viewMarkUpRepresentable");
  		
  		if (representable == null)
  			representable = RepresentationHelper.service.getRepresentable(derivedImage);
      
  		QueryResult qr = null;
      //the caller may not want us to scrub duplicates.
      if ( mc == null || mc.get( "viewMarkUpNoDuplicateCheck" ) == null )
	  qr = findDuplicateDerivedImagesInternal(derivedImage, representable);
      
  		ts = new Transaction();
  		ts.start();
    
  		//before setting the new default rep, perform clean up of duplicate images.
  		//Only old derived images without markups that have the same DerivationType
  		//as the new rep are deleted.
  		if (qr != null) {
  			DerivationType newImageDerivationType = derivedImage.getDerivationType();
  			while (qr.hasMoreElements())
  			{
  				Representation dRep = (Representation)qr.nextElement();
  				if ( logger.isDebugEnabled() )
  				{
  					ObjectReference ref = ObjectReference.newObjectReference( dRep );
  					PersistInfo persistInfo = dRep.getPersistInfo();
  					logger.debug("--- found duplicate representation " + ref.toString() );
  					logger.debug("------ name = " + dRep.getName() + ", type = " + dRep.getRepresentationType()
  							+ ", create stamp " + persistInfo.getCreateStamp().toString() + ", is equivalent to new image = "
  							+ PersistenceHelper.isEquivalent( derivedImage, dRep));
  				}
          
  				if (dRep instanceof DerivedImage)
  				{
  					DerivedImage dImg = (DerivedImage)dRep;
  					QueryResult markups = this.getMarkUps(dImg);
  					// Old images that have markups are never deleted. At most their derived-from
  					// pointer is cleared.
  					if ( markups != null && markups.size() > 0 )
  					{
  						if ( logger.isDebugEnabled() )
  							logger.debug("---- old representation has markups: "
  									+ IdentityFactory.getDisplayIdentifier(dImg));

  						//if the old image is marked out of date and has the same derivedFrom
  						//as the new image, set the old derivedFrom pointer to null.
  						ObjectReference derivedFromRef2 = dImg.getDerivedFromReference();
  						// The pointer is cleared only when the old image is out of date and points
  						// at the same object as the new one. If the new image has no derived-from
  						// reference, the old image is left as it is.
  						if (dImg.isOutOfDate()
  								&& derivedFromRef2 != null
  								&& origDerivedFromRef != null
  								&& PersistenceHelper.isEquivalent( derivedFromRef2.getObject(), origDerivedFromRef.getObject())) {

  							if ( logger.isDebugEnabled() )
  								logger.debug("---- it is marked out of date and has same DerivedFrom - set DerivedFrom to null");
  							dImg.setDerivedFromReference(null);
  							PersistenceServerHelper.manager.update(dImg, false);
  						}

  					}//oldImages markups
  					else if (((DerivedImage) dRep).getDerivationType().equals(newImageDerivationType) )
  					{
  						if ( logger.isDebugEnabled() )
  							logger.debug("---- deleting old representation "
  									+ IdentityFactory.getDisplayIdentifier(dImg));
  						ViewMarkUpHelper.service.deleteDerivedImage(dImg, true);
  					}
  				}// end if instanceof DerivedImage
  			}// end while over duplicate images.
  		}// end if we search for duplicate images

  		// Update, then refresh, before setDefaultRepresentation, so it works on the stored state
  		// that includes a newly set derived-from.
  		PersistenceServerHelper.manager.update(derivedImage);//just in case the new derivedFrom is set we need to update it.
  		derivedImage = (DerivedImage)PersistenceHelper.manager.refresh(derivedImage);//need fresh instances

  		derivedImage = (DerivedImage)RepresentationHelper.service.setDefaultRepresentation(representable,derivedImage,scrubDuplicates,false);
  		
  		ts.commit();
  		ts = null;

  		return derivedImage;
  	} catch (Exception e) {
  		logger.error("ViewMarkUpService: Error postStoreDerviedImage", e);
  		throw new WTException(e);

  	} finally {
  		if (ts != null)
  			ts.rollback();

  	}
  }


  /**
   * Removes the actual file representation of a Derived Image.
   * @param derivedImage The Derived image relating to the Representation you want to remove.
   * @exception WTException
   * @return Void
   */
  public Void deleteDerivedImage(DerivedImage derivedImage) throws WTException
  {
   logger.debug("deleteDerivedImage enter");
   RepresentationHelper.service.deleteRepresentation(derivedImage);
   return null;
  }
  
  /**
   * Removes the actual file representation of a Derived Image. 
   * @param derivedImage The Derived image relating to the Representation you want to remove.
   * @exception WTException
   * @return Void
   */
  public Void deleteDerivedImage(DerivedImage derivedImage, boolean clearResources) throws WTException
  {
    // clearResources is passed straight to deleteRepresentation.
    RepresentationHelper.service.deleteRepresentation(derivedImage, clearResources);
    return null;
  }

  /**
   * Removes a collection of file representations
   * @param derivedImageSet WTSet of DerivedImages to remove.
   * @param clearResources - boolean
   * @exception WTException
   * @return Void
   */
  public Void deleteDerivedImage(WTSet derivedImageSet, boolean clearResources) throws WTException
  {
    RepresentationHelper.service.deleteRepresentation(derivedImageSet, clearResources);
    return null;
  }
  /**
   * Get ConfigSpec the DerivedImage was derived from.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return ConfigSpec.
   */
  public ConfigSpec getDerivedFromConfigSpec(DerivedImage derivedImage)
    throws WTException
  {
    return derivedImage.getDerivedFromConfigSpec();
  }

    
  /**
   * Get ConfigSpec for collection of DerivedImages. Each DerivedImage is associated with 0
   * or 1 DerivedFromConfigSpecLinks.
   *
   * @param roleASet WTCollection .
   * @exception WTException .
   * @return WTKeyedMap.
   */
  public WTKeyedMap getDerivedFromConfigSpec(WTCollection roleASet) throws WTException
  {
    WTKeyedMap returnValue = null;
    // The result holds at most one ConfigSpec per image, even if several links exist.
    NavigateSpec spec = PersistenceHelper.buildNavigateSpec(roleASet, "derivedFromConfigSpec", DerivedFromConfigSpecLink.class, false);
    logger.debug("query spec: " + spec.toString());

    SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(roleASet, "derivedFromConfigSpec", DerivedFromConfigSpecLink.class);
    Map map = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, processor)).getTargetMap();

    if (map != null && map.size() > 0)
    {
      returnValue = new WTKeyedHashMap(map.size());

      for (Iterator writablesIter = map.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();

        Object derivedImage = entry.getKey();
        WTList configSpecs = (WTList) entry.getValue();

        // Images without a link are absent from the map. They are not mapped to null.
        if (derivedImage != null && configSpecs != null && configSpecs.size() > 0)
        {
          ConfigSpec configSpec = null;

          for (Iterator i = configSpecs.persistableIterator(); i.hasNext();)
          {
            configSpec = ((DerivedFromConfigSpecLink) i.next()).getDerivedFromConfigSpec();
            // Only the first link is taken. Any further links are ignored.
            break; //only expect one per Representation
          }

          returnValue.put(derivedImage, configSpec);
        }
      } //for

    }
    else
      returnValue = new WTKeyedHashMap(1);

    return returnValue;
  }

    
  /**
   * Get navigation criteria for derived from object of DerivedImage.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return NavigationCriteria.
   */
  public NavigationCriteria getDerivedFromNavigationCriteria(
    DerivedImage derivedImage)
    throws WTException
  {
    return derivedImage.getDerivedFromNavigationCriteria();
  }

  
  /**
   * Get derived from navigation criteria collection of DerivedImages. Each DerivedImage is associated with 0
   * or 1 DerivedFromNavCriteriaLink.
   *
   * @param roleASet WTCollection .
   * @exception WTException .
   * @return WTKeyedMap.
   */
  public WTKeyedMap getDerivedFromNavigationCriteria(WTCollection roleASet) throws WTException
  {
    WTKeyedMap returnValue = null;
    // The same single-value rule as above, for derived-from navigation criteria.
    NavigateSpec spec = PersistenceHelper.buildNavigateSpec(roleASet, "derivedFromNavCriteria", DerivedFromNavCriteriaLink.class, false);
    logger.debug("query spec: " + spec.toString());

    SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(roleASet, "derivedFromNavCriteria", DerivedFromNavCriteriaLink.class);
    Map map = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, processor)).getTargetMap();

    if (map != null && map.size() > 0)
    {
      returnValue = new WTKeyedHashMap(map.size());

      for (Iterator writablesIter = map.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();

        Object derivedImage = entry.getKey();
        WTList navCriterias = (WTList) entry.getValue();

        if (derivedImage != null && navCriterias != null && navCriterias.size() > 0)
        {
          NavigationCriteria navCriteria = null;

          for (Iterator i = navCriterias.persistableIterator(); i.hasNext();)
          {
            navCriteria = ((DerivedFromNavCriteriaLink) i.next()).getDerivedFromNavCriteria();
            break; //only expect one per Representation
          }

          returnValue.put(derivedImage, navCriteria);
        }
      }
    }
    else
      returnValue = new WTKeyedHashMap(1);

    return returnValue;
  }

  /**
   * Set ConfigSpec for derived from object of DerivedImage.
   * @param configSpec ConfigSpec.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return the stored copy of the ConfigSpec
   */
  public ConfigSpec setDerivedFromConfigSpec(
    ConfigSpec configSpec,
    DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException
  {
    // The public setter passes true, so existing specs and their links are deleted before the new
    // copy is linked.
    return setDerivedFromConfigSpecInternal(configSpec,derivedImage,true);
  }  
  
  /**
   * Set navigation criteria for derived from object of DerivedImage.
   * @param derivedFromNavigationCriteria NavigationCriteria.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return the stored copy of the NavigationCriteria
   */
  public NavigationCriteria setDerivedFromNavigationCriteria(
    NavigationCriteria derivedFromNavigationCriteria,
    DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException
  {
    // The public setter passes true, so existing criteria are replaced.
    return setDerivedFromNavigationCriteriaInternal(derivedFromNavigationCriteria, derivedImage, true);
  }

  /**
   * Get ConfigSpec for normal Representation of DerivedImage.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return ConfigSpec.
   */
  
  public ConfigSpec getRepresentableConfigSpec(DerivedImage derivedImage)
    throws WTException
  {
    logger.debug("getRepresentableConfigSpec called");
    return derivedImage.getRepresentableConfigSpec();
  }

  /**
   * Get navigation criteria for normal representation of DerivedImage.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return NavigationCriteria.
   */
  public NavigationCriteria getRepresentableNavigationCriteria(DerivedImage derivedImage)
    throws WTException
  {
    logger.debug("getRepresentableNavigationCriteria called");
    return derivedImage.getRepresentableNavigationCriteria();
  }

  /**
   * Get ConfigSpec for representable Representation of a collection of DerivedImages. Each DerivedImage is associated with 0
   * or 1 RepresentableConfigSpecLinks.
   *
   * @param roleASet WTCollection .
   * @exception WTException .
   * @return WTKeyedMap.
   */
  public WTKeyedMap getRepresentableConfigSpec(WTCollection roleASet) throws WTException
  {
    WTKeyedMap returnValue = null;
    // At most one representable ConfigSpec per image in the result. Images without one are left
    // out.
    NavigateSpec spec = PersistenceHelper.buildNavigateSpec(roleASet, "representableConfigSpec", RepresentableConfigSpecLink.class, false);
    logger.debug("query spec: " + spec.toString());

    SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(roleASet, "representableConfigSpec", RepresentableConfigSpecLink.class);
    Map map = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, processor)).getTargetMap();

    if (map != null && map.size() > 0)
    {
      returnValue = new WTKeyedHashMap(map.size());

      for (Iterator writablesIter = map.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();

        Object derivedImage = entry.getKey();
        WTList configSpecs = (WTList) entry.getValue();

        if (derivedImage != null && configSpecs != null && configSpecs.size() > 0)
        {
          ConfigSpec configSpec = null;

          for (Iterator i = configSpecs.persistableIterator(); i.hasNext();)
          {
            configSpec = ((RepresentableConfigSpecLink) i.next()).getRepresentableConfigSpec();
            break; //only expect one per Representation
          }

          returnValue.put(derivedImage, configSpec);
        }
      }

    }
    else
      returnValue = new WTKeyedHashMap(1);

    return returnValue;
  }

  /**
   * Set ConfigSpec for default representation of DerivedImage.
   * @param configSpec ConfigSpec.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return the stored copy of the ConfigSpec
   */
  public ConfigSpec setRepresentableConfigSpec(
    ConfigSpec configSpec,
    DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException
  {
    return setRepresentableConfigSpecInternal(configSpec, derivedImage, true);
  }

  /**
   * Set navigation criteria for default representation of DerivedImage.
   * @param representableNavigationCriteria NavigationCriteria.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return the stored copy of the NavigationCriteria
   */
  public NavigationCriteria setRepresentableNavigationCriteria(
    NavigationCriteria representableNavigationCriteria,
    DerivedImage derivedImage)
    throws WTException, WTPropertyVetoException
  {
    return setRepresentableNavigationCriteriaInternal(representableNavigationCriteria, derivedImage, true);
  }

  /**
   * Get NavigationCriteria for representable Representation of a collection of DerivedImages. Each DerivedImage is associated with 0
   * or 1 RepresentableNavCriteriaLinks.
   *
   * @param roleASet WTCollection .
   * @exception WTException .
   * @return WTKeyedMap.
   */
  public WTKeyedMap getRepresentableNavigationCriteria(WTCollection roleASet) throws WTException
  {
    WTKeyedMap returnValue = null;
    // At most one representable NavigationCriteria per image in the result.
    NavigateSpec spec = PersistenceHelper.buildNavigateSpec(
        roleASet, "representableNavCriteria", RepresentableNavCriteriaLink.class, false);
    logger.debug("query spec: " + spec.toString());

    SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(
        roleASet, "representableNavCriteria", RepresentableNavCriteriaLink.class);
    Map map = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec, processor)).getTargetMap();

    if (map != null && map.size() > 0)
    {
      returnValue = new WTKeyedHashMap(map.size());

      for (Iterator writablesIter = map.entrySet().iterator(); writablesIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry) writablesIter.next();

        Object derivedImage = entry.getKey();
        WTList navCriterias = (WTList) entry.getValue();

        if (derivedImage != null && navCriterias != null && navCriterias.size() > 0)
        {
          NavigationCriteria navCriteria = null;
          for (Iterator i = navCriterias.persistableIterator(); i.hasNext();)
          {
            navCriteria = ((RepresentableNavCriteriaLink) i.next()).getRepresentableNavCriteria();
            break; //only expect one per Representation
          }

          returnValue.put(derivedImage, navCriteria);
        }
      }

    }
    else
      returnValue = new WTKeyedHashMap(1);

    return returnValue;
  }

  /**
   * Check and find duplicate DerivedImages representing the same Representable.
   * @param derivedImage DerivedImage.
   * @exception WTException .
   * @return QueryResult - of DerivedImages.
   */
  public QueryResult findDuplicateDerivedImages(
    DerivedImage derivedImage)
    throws WTException
  {

    logger.debug("enter findDuplicateDerivedImages");
    // Looks up the representable and then delegates to the internal search.
    Representable representable =
      RepresentationHelper.service.getRepresentable(derivedImage);

    return findDuplicateDerivedImagesInternal(derivedImage, representable);
  }

  /**
   * Gets ths PublishingProhibition object associated with the Representable item
   * or, for an iteration, with its master.
   * @param representable - the Representable
   * @return PublishingProhibition - or null
   * @exception WTException
   */
  public PublishingProhibition getPublishingProhibition(Representable representable) throws WTException
  {
    // A prohibition on the exact object is checked first. For an Iterated object, the master is
    // checked only when the object has none of its own.
    QuerySpec qs = new QuerySpec(PublishingProhibition.class);

    qs.appendWhere(new SearchCondition(PublishingProhibition.class, "targetReference.key",
      SearchCondition.EQUAL, (ObjectIdentifier) ( ObjectReference.newObjectReference( representable)).getKey()), new int[] {
      0 });
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
    if(qr.hasMoreElements())
      return (PublishingProhibition)qr.nextElement();
    else if(representable instanceof Iterated)
    {
      Mastered master = ((Iterated)representable).getMaster();
      QuerySpec qs2 = new QuerySpec(PublishingProhibition.class);

      qs2.appendWhere(new SearchCondition(PublishingProhibition.class, "targetReference.key",
        SearchCondition.EQUAL, (ObjectIdentifier) ( ObjectReference.newObjectReference( master)).getKey()), new int[] {
        0 });
      QueryResult qr2 = PersistenceHelper.manager.find((StatementSpec) qs2);
      if(qr2.hasMoreElements())
        return (PublishingProhibition)qr2.nextElement();
    }
    return null;
  }
   
 /**
  *  Gets the PublishingProhibition objects for a collection of specific iterations of Representations.
  * 
  * @param representables - WTCollection of specific iterations of Representations.
  * @return WTValuedMap
  * @exception WTException
  */
 public WTValuedMap getPublishingProhibition(WTCollection representables) throws WTException
 {
   // An empty or null input returns an empty map without a query.
   if(representables == null || representables.size() == 0)
    return new WTValuedHashMap(1);
   QuerySpec qs = new QuerySpec();
   int roleBIndex = qs.appendClassList(PublishingProhibition.class,false);
   qs.appendSelect(new ClassAttribute(PublishingProhibition.class,"targetReference.key.classname"), new int[]{roleBIndex},false);
   qs.appendSelect(new ClassAttribute(PublishingProhibition.class,"targetReference.key.id"), new int[]{roleBIndex},false);
   qs.appendSelect(new ClassAttribute(PublishingProhibition.class,"thePersistInfo.theObjectIdentifier.classname"), new int[]{roleBIndex},false);
   qs.appendSelect(new ClassAttribute(PublishingProhibition.class,"thePersistInfo.theObjectIdentifier.id"), new int[]{roleBIndex},false);
   // One query over the ids of all given objects. The results map is keyed by the prohibited
   // object.
   qs.appendWhere(new SearchCondition(PublishingProhibition.class, "targetReference.key.id",
     representables.toIdArray(),
     false),new int[]{roleBIndex});
   WTValuedHashMap results = new WTValuedHashMap();
   PersistenceHelper.manager.find(qs,results);
   WTKeyedHashMap representableToMastersMap = new WTKeyedHashMap();
   for (Iterator iter = representables.persistableIterator(); iter.hasNext();)
   {
    Persistable obj = (Persistable) iter.next();
    // Iterations with no prohibition of their own are grouped by master, so a second query can
    // cover all of them at once.
    if(!results.containsKey(obj) && obj instanceof Iterated)
    {
      Mastered master = ((Iterated)obj).getMaster();
      WTSet mappedReps = (WTSet)representableToMastersMap.get(master);
      if(mappedReps != null)
        mappedReps.add(obj);
      else
      {
        mappedReps = new WTHashSet();
        mappedReps.add(obj);
        representableToMastersMap.put(master,mappedReps);
      }
    }
   }
   if(representableToMastersMap.size() > 0)
   {
     QuerySpec qs2 = new QuerySpec();
     int roleBIndex2 = qs2.appendClassList(PublishingProhibition.class,false);
     qs2.appendSelect(new ClassAttribute(PublishingProhibition.class,"targetReference.key.classname"), new int[]{roleBIndex2},false);
     qs2.appendSelect(new ClassAttribute(PublishingProhibition.class,"targetReference.key.id"), new int[]{roleBIndex2},false);
     qs2.appendSelect(new ClassAttribute(PublishingProhibition.class,"thePersistInfo.theObjectIdentifier.classname"), new int[]{roleBIndex2},false);
     qs2.appendSelect(new ClassAttribute(PublishingProhibition.class,"thePersistInfo.theObjectIdentifier.id"), new int[]{roleBIndex2},false);
     qs2.appendWhere(new SearchCondition(PublishingProhibition.class, "targetReference.key.id",
       representableToMastersMap.wtKeySet().toIdArray(),
       false),new int[]{roleBIndex2});
     WTValuedHashMap mastersResults = new WTValuedHashMap();
     PersistenceHelper.manager.find(qs2,mastersResults);
     if(mastersResults.size() > 0)
     {
       for (Iterator iter = mastersResults.wtKeySet().persistableIterator(); iter.hasNext();)
       {
        Mastered master = (Mastered) iter.next();
        WTSet mappedReps = (WTSet)representableToMastersMap.get(master);
        if(mappedReps != null)
        {
          // A prohibition found on a master is given to every iteration of that master that had
          // none of its own.
          Object curr = mastersResults.get(master);
          for (Iterator iter1 = mappedReps.persistableIterator(); iter1.hasNext();)
          {
            Persistable obj = (Persistable) iter1.next();
            results.put(obj,curr);
          } 
        }
       }
     }
   }
   return results;
 }
 
	 /**
	  * Gets the latest Clash to ClashReport Links for the Interations of all
	  * ClashReports associated to this Viewable Document.
	  * @param viewable - WTDocument
	  * @return WTCollection <ClashToClashReportLink>
	  * @exception WTException
	  */
	 public WTCollection getLatestAssociatedClashToClashReportLinks(WTDocument viewable) throws WTException
	 {
	   WTCollection latestAssociatedClashToClashReportLinks = new WTArrayList();
	   // Uses the from-iteration form, so clash reports on this iteration and on later ones are
	   // collected.
	   WTKeyedMap viewableToClashReports =  ViewMarkUpHelper.service.getMarkUps(viewable,MarkUpType.CLASH_REPORT, true);
	
	   if((viewableToClashReports != null) && (viewableToClashReports.size() > 0))
	   {
		 WTList allClashReports = new WTArrayList();
		 for (Iterator iter = viewableToClashReports.entrySet().iterator(); iter.hasNext();)
		 {
		  WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
		  allClashReports.addAll((WTList)entry.getValue());
		 }
	
		 if(allClashReports.size() > 0)
		 {
		   WTKeyedMap latestClashReportsToClash = ViewMarkUpHelper.service.getClashToClashReportLinks(allClashReports);
	
		   for (Iterator iter = latestClashReportsToClash.entrySet().iterator(); iter.hasNext();)
		   {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iter.next();
			latestAssociatedClashToClashReportLinks.addAll((WTList) entry.getValue());
		   }
		 }
	   }
	   // Where several links point to the same clash, only the most recently created one is kept.
	   return filterToLatestClash(latestAssociatedClashToClashReportLinks);
	 }
   
   /**
	 * Gets the latest Clash to ClashReport Links for clashes with The given 
	 * Assignee.
	 * @param assignee - WTPrincipal
	 * @return WTCollection <ClashToClashReportLink>
	 * @exception WTException
	 */
	public WTCollection getLatestAssignedClashToClashReportLinks(WTPrincipal assignee) throws WTException
	{
	  QuerySpec queryspec = new QuerySpec(LifeCycleManagedWtMarkUp.class);
	  queryspec.appendWhere(new SearchCondition(LifeCycleManagedWtMarkUp.class,"MarkUpType", 
		SearchCondition.EQUAL,MarkUpType.CLASH),new int[] { 0});
	  queryspec.appendAnd();
	  queryspec.appendWhere(new SearchCondition(LifeCycleManagedWtMarkUp.class,"assignedToReference.key",
		SearchCondition.EQUAL, (ObjectIdentifier) (ObjectReference.newObjectReference( assignee)).getKey()),
		new int[] { 0});
	  
	  QueryResult results = PersistenceHelper.manager.find((StatementSpec) queryspec);
	  WTCollection allClashes= new WTHashSet(results);
	  NavigateSpec spec = PersistenceHelper.buildNavigateSpec(allClashes, "clashReport", ClashToClashReportLink.class, false);
	  SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(allClashes, "clashReport", ClashToClashReportLink.class);
		try
		{
		  // A plain keyed map is set as the target map so each clash collects all of its report
		  // links in one WTList.
		  processor.setTargetMap(new WTKeyedHashMap(allClashes.size()));
		}
		catch (WTPropertyVetoException e)
		{
		  throw new WTRuntimeException(e);
		}
	  Map resultsMap = ((SourceLinkMapResultProcessor) PersistenceHelper.manager.find(spec,processor)).getTargetMap();
	  Collection listOfLatestClashReportsPerClash = resultsMap.values();
	  WTHashSet allLatestClashReports = new WTHashSet();
	  for (Iterator iter = listOfLatestClashReportsPerClash.iterator(); iter.hasNext();)
	  {
		Object obj = iter.next();
		// Only WTArrayList values are merged. Values of any other type are skipped.
		if(obj instanceof WTArrayList)
		  allLatestClashReports.addAll((WTArrayList)obj);
	  }
	 return filterToLatestClash(allLatestClashReports);
	}
    
    
	 /**
	  * Gets the latest Clash to ClashReport Links for a collection of markups.
	  * @param markUps - WTCollection
	  * @return WTCollection <ClashToClashReportLink>
	  * @exception WTException
	  */
	 public WTCollection getLatestAssociatedClashToClashReportLinks(WTCollection markUps) throws WTException
	 {
	   WTKeyedMap markUpToLinks = getClashToClashReportLinks(markUps);
	   WTArrayList allLinks = new WTArrayList();
	   if((markUpToLinks != null) && (markUpToLinks.size() > 0))
	   {
		 for (Iterator iter = markUpToLinks.values().iterator(); iter.hasNext();)
		 {
		  allLinks.addAll((WTList) iter.next());
		 }
	   }
	   return filterToLatestClash(allLinks);
	 }

  /**
	 * Gets ths ClashToClashReportLink objects for a collection of clashes,
	 * navigating to the clash reports.
	 * @param clashes - WTCollection of Latest iterations for clashes
	 * @return WTKeyedMap<clash, ClashToClashReportLink>
	 * @exception WTException
	 */
	public WTKeyedMap getClashToClashReportLinksForLcMarkups(WTCollection clashes) throws WTException
	{
	  Map clashToAllLinksMap = null;
	  NavigateSpec spec =
		PersistenceHelper.buildNavigateSpec(
		  clashes, "clashReport",
		  ClashToClashReportLink.class, false);

	  SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(
		  clashes, "clashReport",
	  	  ClashToClashReportLink.class);
	   
	  //use a sparse map instead of the default map (if a clash has more than one 
	  //clashToClashReportLink, its value (WTList) holds all links)
      try
      {
        // The target map is replaced before the query runs. A clash with several links then gets
        // all of them in its WTList value.
        processor.setTargetMap(new WTKeyedHashMap()); 
      }
      catch (WTPropertyVetoException e)
      {
        throw new WTRuntimeException(e);
      } 
	  clashToAllLinksMap =
		((SourceLinkMapResultProcessor) PersistenceHelper.manager
		  .find(spec, processor))
		  .getTargetMap();

	  return  (WTKeyedHashMap)clashToAllLinksMap;
	}
      
      
    
  /**
	 * Gets ths ClashToClashReportLink objects for a collection of MarkUps
	 * @param clashes - WTCollection
	 * @return WTKeyedMap<markup, ClashToClashReportLinks>
	 * @exception WTException
	 */
	public WTKeyedMap getClashToClashReportLinks(
	  WTCollection clashes)
	  throws WTException
	{
	  Map clashToLatestLinksMap = null;
	  NavigateSpec spec =
		PersistenceHelper.buildNavigateSpec(
		  clashes, "clash",
		  ClashToClashReportLink.class, false);

	  SourceLinkMapResultProcessor processor = new SourceLinkMapResultProcessor(
		  clashes, "clash",
		  ClashToClashReportLink.class);
	  
	  //use a sparse map instead of the default map (a key with more than one 
	  //clashToClashReportLink holds all links in its value (WTList))
      try
      {
        processor.setTargetMap(new WTKeyedHashMap());
      }
      catch (WTPropertyVetoException e)
      {
        throw new WTRuntimeException(e);
      } 
	  clashToLatestLinksMap =
		((SourceLinkMapResultProcessor) PersistenceHelper.manager
		  .find(spec, processor))
		  .getTargetMap();

	  return  (WTKeyedHashMap)clashToLatestLinksMap;
	}




/**
 * Retrieves clash to clash report links for a given markup
 * @param clash The markup
 * @return Clash to clash report links for given markup 
 * @exception WTException Thrown if error occurs during operation
 */
public QueryResult getClashToClashReportLinks(MarkUp clash) throws WTException
{
	// Navigates from the clash to its report links, returning the link objects.
	return PersistenceHelper.manager.navigate(clash, "clash", ClashToClashReportLink.class, false);
}

																			
/**
 * Creates a ClashToClashReportLink object with the given data and optionally has
 * the ClashToClashReportInstance stores it in the database.
 * @param clashReport - clash report markup
 * @param clash - clash markup
 * @param name - name of the link
 * @param typeOfInterference - type of interference
 * @param severity - severity
 * @param additionalProperties - stored as an XML string
 * @param groupName1 - name of the top level component containing the representation
 * @param groupName2 - name of the top level component containing the other representation
 * @param componentInstancePath1 - name of the component instances path for a representation.
 * @param componentInstancePath2 - name of the component instances path for the other representation.
 * @param clashItem1 - clashItem1
 * @param clashItem2 - clashItem2
 * @param block - block
 * @param storeAtCreateTime - if true, the returned ClashToClashReportInstance will be stored in
 * the database.
 * @return - the ClashToClashReportLink instance
 * 
 */
public ClashToClashReportLink createClashToClashReportLink(
  MarkUp clashReport,
  MarkUp clash ,
  String name,
  String typeOfInterference,
  Double severity,
  AdditionalProperties additionalProperties,
  String groupName1,
  String groupName2,
  String componentInstancePath1,
  String componentInstancePath2,
  ObjectReference clashItem1,
  ObjectReference clashItem2,
  String block,
  boolean storeAtCreateTime)
	  throws WTException, WTPropertyVetoException
 {
   logger.trace("enter createClashToClashReportLink");

   // The report and the clash must have the right MarkUpType and must both be persisted. A check
   // failure throws before any access check or write.
   if (clashReport.getMarkUpType() != MarkUpType.CLASH_REPORT)
	 throw new ViewMarkUpException("The clash report MarkUp passed to method StandardViewMarkUpService.createClashToClashReportLink must be of type CLASH_REPORT");
   if (clash.getMarkUpType() != MarkUpType.CLASH)
	 throw new ViewMarkUpException("The clash MarkUp passed to method StandardViewMarkUpService.createClashToClashReportLink must be of type CLASH");
   if (!PersistenceHelper.isPersistent(clashReport))
	 throw new ViewMarkUpException("The clash report passed to method StandardViewMarkUpService.createClashToClashReportLink must be persisted.");
   if (!PersistenceHelper.isPersistent(clash))
	 throw new ViewMarkUpException("The clash passed to method StandardViewMarkUpService.createClashToClashReportLink must be persisted.");
   // Access is checked only on the clash report.
   AccessControlHelper.manager.checkAccess(clashReport, requireViewableModify?
     AccessPermission.MODIFY:AccessPermission.READ);
   ClashToClashReportLink retVal = null;
   Transaction ts = null;
   try
   {
	 String propertiesXMLString = null;
	 // Empty properties are not stored, so null and empty produce the same link.
	 if (additionalProperties != null && !additionalProperties.isEmpty())
	 {
	   try
	   {
		 propertiesXMLString = additionalProperties.toXMLString();
	   }
	   catch (java.io.IOException e)
	   {
		 throw new ViewMarkUpException(
		   e,
		   "IOException occurred when converting additional properties to an XML string.");
	   }
	 }

	 // A transaction is needed only when the link will be stored and the caller has no transaction
	 // open.
	 if (storeAtCreateTime && !PersistentObjectManager.getPom().isTransactionActive())
	 {
	   ts = new Transaction();
	   ts.start();
	 }

	 retVal = ClashToClashReportLink.newClashToClashReportLink(clash, clashReport);
	 retVal.setName(name);
	 if (severity != null)
	   retVal.setSeverity(severity);
	 if (clashItem1 != null)
	   retVal.setClashItem1Reference(clashItem1);
	 if (clashItem2 != null)
	   retVal.setClashItem2Reference(clashItem2);
	 if (groupName1 != null)
	   retVal.setGroupName1(groupName1);
	 if (groupName2 != null)
	   retVal.setGroupName2(groupName2);
	 if (componentInstancePath1 != null)
	   retVal.setComponentInstancePath1(componentInstancePath1);
	 if (componentInstancePath2 != null)
	   retVal.setComponentInstancePath2(componentInstancePath2);
	 if (typeOfInterference != null)
		   retVal.setTypeOfInterference(typeOfInterference);
	 if(propertiesXMLString!=null)
		   retVal.setAdditionalProperties(propertiesXMLString);
	 // block is always set, even when null, while the other optional fields are set only when
	 // non-null.
	 retVal.setBlock(block);
	 if (storeAtCreateTime)
	 {
		retVal = (ClashToClashReportLink) PersistenceHelper.manager.store(retVal);
	 }
	 if (ts != null)
	 {
	   ts.commit();
	   ts = null;
	 }
   }
   finally
   {
	 if (ts != null)
	   ts.rollback();
   }
   logger.trace("exit createClashToClashReportLink link=" + retVal);
   return retVal;
 }

	


 /**
  * Stores a copy of the ConfigSpec and links it to the DerivedImage as its
  * representable ConfigSpec. The copy gets the Admin Domain of the DerivedImage
  * and, if Ownable, the ownership of a new DerivedImage.
  * @param configSpec ConfigSpec - configSpec provided by the caller that implements PersistableConfigSpec.
  * @param derivedImage DerivedImage - the persisted DerivedImage.
  * @param modifySystemAttributes - if true, existing representable ConfigSpecs and their links are deleted first.
  * @return ConfigSpec (PersistableConfigSpec - any implementation descendant)
  * @exception WTException
  * @exception WTPropertyVetoException
  */
 protected ConfigSpec setRepresentableConfigSpecInternal(
	 ConfigSpec configSpec,
	 DerivedImage derivedImage,
	 boolean modifySystemAttributes) throws WTException, WTPropertyVetoException
 {
	 Transaction ts = null;
	 ConfigSpec csReturn = null;
	 // Only a PersistableConfigSpec can be duplicated and stored. Any other spec is rejected.
	 if (!(configSpec instanceof PersistableConfigSpec))
		 throw new ViewMarkUpException(
		   "The configSpec passed to method StandardViewMarkUpService.setRepresentableConfigSpec must implement PersistableConfigSpec");

	 if (!PersistenceHelper.isPersistent(derivedImage))
	 {
		 Object[] obj = { "StandardViewMarkUpService.setRepresentableConfigSpec" };
		 throw new ViewMarkUpException(RESOURCE, "IMAGE_NOT_PERSISTED", obj);
	 }

	 if (logger.isDebugEnabled())
		 logger.debug(
			 "StandardViewMarkupService.setRepresentableConfigSpec: copying config spec "
				 + IdentityFactory.getDisplayIdentity(configSpec));
	
	 try
	 {
		 // Always uses a transaction of its own, so the old spec deletion and the new link store
		 // succeed or fail together.
		 ts = new Transaction();
		 ts.start();
		 //delete old one.
		 if (modifySystemAttributes)
		 {
			 QueryResult existingQr = PersistenceHelper.manager.navigate(derivedImage, "representableConfigSpec", RepresentableConfigSpecLink.class, false);
			 while(existingQr.hasMoreElements())
			 {
				 RepresentableConfigSpecLink existing = (RepresentableConfigSpecLink)existingQr.nextElement();
				 // The spec is taken from the link before the link is deleted. Link and spec are
				 // then deleted in that order.
				 PersistableConfigSpec configSpecToDelete = existing.getRepresentableConfigSpec();
		
				 existing = (RepresentableConfigSpecLink)PersistenceHelper.manager.delete(existing);
				 configSpecToDelete = (PersistableConfigSpec)PersistenceHelper.manager.delete(configSpecToDelete);
			 }
		 }

		 // A copy is stored, never the caller's spec, so the caller's object stays unpersisted and
		 // can be reused.
		 PersistableConfigSpec configSpecCopy = (PersistableConfigSpec)((PersistableConfigSpec)configSpec).duplicate();
		 
		 if(configSpecCopy instanceof DomainAdministered)
		 {
		   DomainAdministeredHelper.setAdminDomain((DomainAdministered)configSpecCopy,
				   DomainAdministeredHelper.getAdminDomain(derivedImage));
		 }
		 
		 if(configSpecCopy instanceof Ownable)
		   OwnershipHelper.copyOwnership(DerivedImage.newDerivedImage("__x"),(Ownable) configSpecCopy);
		
		 configSpecCopy = (PersistableConfigSpec)PersistenceHelper.manager.store(configSpecCopy);
		 if (logger.isDebugEnabled())
			 logger.debug(
				 "StandardViewMarkupService.setRepresentableConfigSpec: storing new copy = "
					 + IdentityFactory.getDisplayIdentity(configSpecCopy));

		 RepresentableConfigSpecLink rccl =
			 RepresentableConfigSpecLink.newRepresentableConfigSpecLink(configSpecCopy, derivedImage);

		 // save() stores the new link that ties the stored copy to the image.
		 rccl = (RepresentableConfigSpecLink)PersistenceHelper.manager.save(rccl);

		 if (ts != null)
		 {
			 ts.commit();
			 ts = null;
		 }
		 csReturn = configSpecCopy;
	 }
	 finally
	 {
		 if (ts != null)
			 ts.rollback();
	 }
	 return csReturn;
 }

/**
 * Stores a copy of the ConfigSpec and links it to the DerivedImage as its
 * derived from ConfigSpec. The copy gets the Admin Domain of the DerivedImage
 * and, if Ownable, the ownership of a new DerivedImage.
 * @param configSpec ConfigSpec - configSpec provided by the caller that implements PersistableConfigSpec.
 * @param derivedImage DerivedImage - the persisted DerivedImage.
 * @param modifySystemAttributes - if true, existing derived from ConfigSpecs and their links are deleted first.
 * @return ConfigSpec (PersistableConfigSpec - any implementation descendant)
 * @exception WTException
 * @exception WTPropertyVetoException
 */
protected ConfigSpec setDerivedFromConfigSpecInternal(
	ConfigSpec configSpec,
	DerivedImage derivedImage,
	boolean modifySystemAttributes)
	throws WTException, WTPropertyVetoException
{
	Transaction ts = null;
	ConfigSpec csReturn = null;
	// Same rules as the representable variant: a PersistableConfigSpec and a persisted image are
	// required.
	if (!(configSpec instanceof PersistableConfigSpec))
		throw new ViewMarkUpException(
		  "The configSpec passed to method StandardViewMarkUpService.setDerivedFromConfigSpec() must implement PersistableConfigSpec");

	if (!PersistenceHelper.isPersistent(derivedImage))
	{
		Object[] args = { "StandardViewMarkUpService.setDerivedFromConfigSpec" };
		throw new ViewMarkUpException(RESOURCE, "IMAGE_NOT_PERSISTED", args);
	}

	if (logger.isDebugEnabled())
		logger.debug(
			"StandardViewMarkupService.setDerivedFromConfigSpec: copying config spec "
				+ IdentityFactory.getDisplayIdentity(configSpec));
	
	try
	{
		ts = new Transaction();
		ts.start();
		//delete old one.
		if (modifySystemAttributes)
		{
			
			QueryResult existingQr = PersistenceHelper.manager.navigate(derivedImage, "derivedFromConfigSpec", DerivedFromConfigSpecLink.class, false);
			
			while(existingQr.hasMoreElements())
			{
			    DerivedFromConfigSpecLink existing = (DerivedFromConfigSpecLink)existingQr.nextElement();
				PersistableConfigSpec configSpecToDelete = existing.getDerivedFromConfigSpec();
		
				existing = (DerivedFromConfigSpecLink)PersistenceHelper.manager.delete(existing);
				// The old derived-from spec is deleted together with its link, so no spec is left
				// behind.
				configSpecToDelete = (PersistableConfigSpec)PersistenceHelper.manager.delete(configSpecToDelete);
			}
	
		}

		PersistableConfigSpec configSpecCopy = (PersistableConfigSpec)((PersistableConfigSpec)configSpec).duplicate();
		
		if(configSpecCopy instanceof DomainAdministered)
		{
		  DomainAdministeredHelper.setAdminDomain((DomainAdministered)configSpecCopy,
				  DomainAdministeredHelper.getAdminDomain(derivedImage));
		}
		
		if(configSpecCopy instanceof Ownable)
		{
		  // Ownership is taken from a fresh, unstored DerivedImage, as in the representable
		  // variant.
		  OwnershipHelper.copyOwnership(DerivedImage.newDerivedImage("__x"),(Ownable) configSpecCopy);
		}
		  
		configSpecCopy = (PersistableConfigSpec)PersistenceHelper.manager.store(configSpecCopy);
		if (logger.isDebugEnabled())
			logger.debug("storing new copy = " + IdentityFactory.getDisplayIdentity(configSpecCopy));

		DerivedFromConfigSpecLink dfcsl =
			DerivedFromConfigSpecLink.newDerivedFromConfigSpecLink(configSpecCopy, derivedImage);

		dfcsl = (DerivedFromConfigSpecLink)PersistenceHelper.manager.save(dfcsl);

		if (ts != null)
		{
			ts.commit();
			ts = null;
		}
		csReturn = configSpecCopy;
	}
	finally
	{
		if (ts != null)
			ts.rollback();
	}
	return csReturn;
}
  

  
  /**
   * Stores a copy of the NavigationCriteria and links it to the DerivedImage as its
   * representable NavigationCriteria.
   * @param representableNavigationCriteria NavigationCriteria.
   * @param derivedImage DerivedImage.
   * @param modifySystemAttributes - if true, existing representable NavigationCriteria and their links are deleted first.
   * @exception WTException .
   * @exception WTPropertyVetoException .
   * @return the stored copy.
   */
  protected NavigationCriteria setRepresentableNavigationCriteriaInternal(
    NavigationCriteria representableNavigationCriteria,
    DerivedImage derivedImage,
    boolean modifySystemAttributes)
    throws WTException, WTPropertyVetoException
  {
    Transaction ts  = null;
    NavigationCriteria returnMe = null;

    // Unlike the ConfigSpec setters, this does not check the type of the criteria. Any
    // NavigationCriteria is accepted.
    if (!PersistenceHelper.isPersistent(derivedImage))
    {
      Object[] args = { "StandardViewMarkUpService.setRepresentableConfigSpec" };
      throw new ViewMarkUpException(RESOURCE, "IMAGE_NOT_PERSISTED", args);
    }

    if (logger.isDebugEnabled())
      logger.debug(
        "StandardViewMarkupService.setRepresentableNavCriteria: copying navigation criteria "
          + IdentityFactory.getDisplayIdentity(representableNavigationCriteria));

    try
    {
      ts = new Transaction();
      ts.start();

      // delete old one.
      if (modifySystemAttributes)
      {
        QueryResult existingQr = PersistenceHelper.manager.navigate( derivedImage,
           "representableNavCriteria",
           RepresentableNavCriteriaLink.class, false );

        while (existingQr.hasMoreElements())
        {
          RepresentableNavCriteriaLink existing =  (RepresentableNavCriteriaLink) existingQr.nextElement();
          
          NavigationCriteria configSpecToDelete = existing.getRepresentableNavCriteria();
          existing = (RepresentableNavCriteriaLink) PersistenceHelper.manager.delete(existing);
          // Old criteria are deleted through the navigation criteria service, not through a plain
          // persistence delete.
          NavigationCriteriaHelper.service.deleteNavigationCriteria(configSpecToDelete);
        }
      }
      
      // The stored copy is named with the prefix RNCL, which keeps representable criteria apart
      // from derived-from criteria named with DNCL.
      NavigationCriteria copy = copyNavigationCriteriaForDerivedImage( representableNavigationCriteria, derivedImage, true, "RNCL" );

      if (logger.isDebugEnabled())
        logger.debug(
          "StandardViewMarkupService.setRepresentableNavCriteria: storing new copy = " +
          IdentityFactory.getDisplayIdentity(copy));

      RepresentableNavCriteriaLink rccl =
          RepresentableNavCriteriaLink.newRepresentableNavCriteriaLink( copy, derivedImage);

      rccl = (RepresentableNavCriteriaLink) PersistenceHelper.manager.save(rccl);
      
      if (ts != null)
      {
        ts.commit();
        ts = null;
      }

      returnMe = copy;
    }
    finally
    {
      if (ts != null)
        ts.rollback();
    }
    return returnMe;
  }

  /**
   * Stores a copy of the NavigationCriteria and links it to the DerivedImage as its
   * derived from NavigationCriteria. The copy gets the Admin Domain of the DerivedImage
   * and the DerivedImage as owner.
   * @param derivedFromNavigationCriteria NavigationCriteria.
   * @param derivedImage DerivedImage.
   * @param modifySystemAttributes - if true, existing derived from NavigationCriteria and their links are deleted first.
   * @exception WTException .
   * @exception WTPropertyVetoException .
   * @return NavigationCriteria.
   */
  protected NavigationCriteria setDerivedFromNavigationCriteriaInternal(
	NavigationCriteria derivedFromNavigationCriteria,
	DerivedImage derivedImage,
	boolean modifySystemAttributes)
	throws WTException, WTPropertyVetoException
  {
    Transaction ts  = null;
    NavigationCriteria returnMe = null;

    if (!PersistenceHelper.isPersistent(derivedImage))
    {
      Object[] args = { "StandardViewMarkUpService.setDerivedFromConfigSpec" };
      throw new ViewMarkUpException(RESOURCE, "IMAGE_NOT_PERSISTED", args);
    }

    if (logger.isDebugEnabled())
      logger.debug("StandardViewMarkupService.setDerivedFromNavCriteria: copying navigation criteria "
          + IdentityFactory.getDisplayIdentity(derivedFromNavigationCriteria));

    try
    {
      ts = new Transaction();
      ts.start();

      // delete old one.
      if (modifySystemAttributes)
      {
        QueryResult existingQr =  PersistenceHelper.manager.navigate(derivedImage,
           "derivedFromNavCriteria",
           DerivedFromNavCriteriaLink.class, false);

        while (existingQr.hasMoreElements())
        {
          DerivedFromNavCriteriaLink existing = (DerivedFromNavCriteriaLink) existingQr.nextElement();
          NavigationCriteria configSpecToDelete = existing.getDerivedFromNavCriteria();
          existing = (DerivedFromNavCriteriaLink) PersistenceHelper.manager.delete(existing);
          NavigationCriteriaHelper.service.deleteNavigationCriteria(configSpecToDelete);
        }
      }
      
      // DNCL prefix for the derived-from criteria copy.
      NavigationCriteria copy = copyNavigationCriteriaForDerivedImage( derivedFromNavigationCriteria, derivedImage, true, "DNCL" );

      if (logger.isDebugEnabled())
        logger.debug("storing new copy = " + IdentityFactory.getDisplayIdentity(copy));

      DerivedFromNavCriteriaLink dfcsl = DerivedFromNavCriteriaLink.newDerivedFromNavCriteriaLink( copy, derivedImage);

      dfcsl = (DerivedFromNavCriteriaLink) PersistenceHelper.manager.save(dfcsl);

      if (ts != null)
      {
        ts.commit();
        ts = null;
      }

      returnMe = copy;
    }
    finally
    {
      if (ts != null)
        ts.rollback();
    }

    return returnMe;
  }

  /**
   * Method used internally by Navigation Criteria methods to copy navigation
   * criteria objects and assign ownership. Returns the copy of the original 
   * navigation criteria. The copy may be persisted if the caller so desires.
   * @param originalObject NavigationCriteria.
   * @param derivedImage DerivedImage.
   * @param save boolean.
   * @param prefix String.
   * @return NavigationCriteria.
   */
    private NavigationCriteria copyNavigationCriteriaForDerivedImage(
      NavigationCriteria originalObject,
      DerivedImage derivedImage,
      boolean save,
      String prefix) throws WTException, WTPropertyVetoException
    {
      // A deep copy is taken so the caller's criteria are never renamed or re-owned.
      NavigationCriteria returnMe = NavigationCriteriaHelper.service.getDeepCopy( originalObject );
      String strImg = derivedImage.toString();
      // The name is the prefix followed by the image's string form from its first colon on. For
      // example, a string form "X:42" with prefix "RNCL" gives "RNCL:42". The string form must
      // contain a colon.
      String sub = strImg.substring( strImg.indexOf( ":" ) );
      returnMe.setName( prefix + sub );

      if ( returnMe instanceof DomainAdministered)
      {
        DomainAdministeredHelper.setAdminDomain( (DomainAdministered)returnMe, DomainAdministeredHelper.getAdminDomain( derivedImage ) );
      }
      
      // The image itself owns the copy. The ConfigSpec variants instead use ownership copied from
      // a new image.
      returnMe.setOwner( derivedImage );

      // Callers in this class always pass true, so the copy is persisted.
      if ( save )
        returnMe = NavigationCriteriaHelper.service.saveNavigationCriteria (returnMe);
     
      return returnMe;
    }
  
  /**
   * Check and find duplicate DerivedImages representing the same Representable.
   * @param derivedImage DerivedImage.
   * @param representable Representable.
   * @return QueryResult - of DerivedImages.
   */
  protected QueryResult findDuplicateDerivedImagesInternal(
    DerivedImage derivedImage, Representable representable )
    throws WTException
  {

    String name = derivedImage.getName();
    RepresentationType rt = derivedImage.getRepresentationType();
    
    ObjectIdentifier imageOid =
      (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(derivedImage);

    // Duplicates are images of the same representable with the same name and RepresentationType,
    // excluding the image itself by its id.
    QuerySpec qs = new QuerySpec(DerivedImage.class, RepresentableLink.class);
    qs.appendWhere(new SearchCondition(
      DerivedImage.class,
      "name",
      SearchCondition.EQUAL,
      name),
      new int[] { 0 });

    qs.appendAnd();
    qs.appendWhere(new SearchCondition(
      DerivedImage.class,
      "representationType",
      SearchCondition.EQUAL,
      rt),
      new int[] { 0 });

    qs.appendAnd();
    qs.appendWhere(new SearchCondition(
      DerivedImage.class, "thePersistInfo.theObjectIdentifier.id",
      SearchCondition.NOT_EQUAL_TO,
      imageOid.getId()),
      new int[] { 0 });
   
    // The true flag returns the DerivedImages rather than the link objects.
    QueryResult qr = PersistenceHelper.manager.navigate(representable, "theRepresentation", qs, true);
  
    logger.debug("--- found " + qr.size() + " duplicate images");

	  return qr;
  }

  class ViewMarkUpEventListener extends ServiceEventListenerAdapter
  {
    public ViewMarkUpEventListener(String manager_name)
    {
      super(manager_name);
    }
    public void notifyVetoableEvent(Object eve) throws WTException
    {}
    
    /**
     * Only multi-object keyed events are handled. notifyVetoableEvent above is intentionally a
     * no-op.
     */
    public void notifyVetoableMultiObjectEvent(Object eve) throws WTException
    {
      if ( !(eve instanceof KeyedEvent) )
        return;
      KeyedEvent ke = (KeyedEvent) eve;
      Object eventKey = ke.getEventTarget();
      logger.debug("Multi-Object Event heard in ViewMarkUpService: " + ke + " target = "
          + eventKey.toString());

      if ( ke.getEventType().equals( "POST_CHANGE_DOMAIN" ) )
      {
        processPostChangeDomainEvent( (WTCollection) eventKey);
      }    
      else if (ke.getEventType().equals("PRE_DELETE"))
      {
        // Cleanup before delete runs with access enforcement off, so markups and specs the user
        // cannot see are still deleted. The previous setting is restored in finally.
        boolean savedAccessState = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
        	processPreDeleteEvent((WTCollection) eventKey);
        }
        finally
        { 
            SessionServerHelper.manager.setAccessEnforced(savedAccessState);
        }
      }
    }
  }

  /**
   * Executes local operations before objects are deleted: markups of the
   * deleted viewables, config specs and navigation criteria of the deleted
   * derived images, and included markups whose including markups are all
   * being deleted, get deleted.
   * 
   * @param data - WTCollection of objects being deleted
   * @throws WTException
   */
  private void processPreDeleteEvent(WTCollection data) throws WTException
  {
    boolean isDebug = logger.isDebugEnabled();
    //first deal with viewables
    WTCollection viewables = data.subCollection(Viewable.class,true);
    if (viewables != null && viewables.size() > 0)
    {
      //get markups for these viewables
      WTKeyedMap markUpMap = getMarkUps(viewables);
      if (markUpMap != null && markUpMap.size() > 0)
      {
        WTSet mySet = new WTHashSet();
        for( Iterator i = markUpMap.values().iterator(); i.hasNext(); )
        {
    	  mySet.addAll((WTList)i.next());
        }
        if (isDebug)
        {
          logger.debug("Deleting the following markups: " + mySet);
        }
        PersistenceHelper.manager.delete(mySet);
        
      }
      //deal with derivedimages
      WTCollection derivedImages = viewables.subCollection(DerivedImage.class,true);
      if (derivedImages != null && derivedImages.size() > 0)
      {
        WTSet mySet = new WTHashSet();
        WTKeyedMap configMap = getRepresentableConfigSpec(derivedImages);
        if (configMap != null && configMap.size() > 0)
        {
        
          for( Iterator i = configMap.values().iterator(); i.hasNext(); )
          {
            mySet.add((Persistable)i.next());
          }
        }
        configMap = getDerivedFromConfigSpec(derivedImages);
        if (configMap != null && configMap.size() > 0)
        {
        
          for( Iterator i = configMap.values().iterator(); i.hasNext(); )
          {
            mySet.add((Persistable)i.next());
          }
        }
      
        if(mySet.size() > 0) 
        {
          if (isDebug)
          {
            logger.debug("Deleting the following config specs: " + mySet);
          }
          PersistenceHelper.manager.delete(mySet);
        }
       
        mySet = new WTHashSet();
        configMap = getRepresentableNavigationCriteria(derivedImages);
        if (configMap != null && configMap.size() > 0)
        {
        
          for( Iterator i = configMap.values().iterator(); i.hasNext(); )
          {
            mySet.add((Persistable)i.next());
          }
        }
        configMap = getDerivedFromNavigationCriteria(derivedImages);
        if (configMap != null && configMap.size() > 0)
        {
        
          for( Iterator i = configMap.values().iterator(); i.hasNext(); )
          {
            mySet.add((Persistable)i.next());
          }
        }
      
        if(mySet.size() > 0) 
        {
          if (isDebug)
          {
            logger.debug("Deleting the following navigation criteria: " + mySet);
          }
          PersistenceHelper.manager.delete(mySet);
        }
        
      }
    }
    // For deleted markups, included markups are deleted when every markup containing them is also
    // part of this delete.
    WTCollection markUps = data.subCollection(MarkUp.class,true);
    if (markUps != null && markUps.size() > 0)
    {
      if (isDebug)
      {
        logger.debug("markups: " + markUps);
      }
      WTSet markUpsToDelete = new WTHashSet();
      //included markups are deleted only if all markups including them are being deleted
      WTKeyedMap includeMap = this.getIncludedMarkUps(markUps);
      if (isDebug)
      {
        logger.debug("includeMap: " + includeMap);
      }
      if (includeMap != null && includeMap.size() > 0)
      {
        WTSet includedMarkUps = new WTHashSet();
        for ( Iterator i = includeMap.values().iterator(); i.hasNext(); )
        {
          includedMarkUps.addAll((WTList)i.next());
        }
        
        if (isDebug)
        {
          logger.debug("includedMarkups: " + includedMarkUps);
        }
        //get the parentmarkups for each included markups
        WTKeyedMap includeInMap = this.getIncludedInMarkUps(includedMarkUps);
        if (isDebug)
        {
          logger.debug("includeInMap: " + includeInMap);
        }
        for( Iterator i = includeInMap.entrySet().iterator(); i.hasNext();)
        {
          WTKeyedMap.WTEntry ent = (WTKeyedMap.WTEntry)i.next();
          MarkUp parentMarkUp = (MarkUp)ent.getKeyAsPersistable();
          WTList childMarkUps = (WTList) ent.getValue();
          //do all of these included markups have parents marked
          //for delete
          boolean noParentsHaveToBeDeleted = true;
          for( Iterator j = childMarkUps.persistableIterator(); j.hasNext(); )
          {
            // A single container outside the delete set keeps the included markup alive.
            if( ! data.contains((Persistable)j.next()) )
            {
              noParentsHaveToBeDeleted = false;
              break;
            }
          }
          if( noParentsHaveToBeDeleted )
          {
            //all of the parents for this subordinate markup are being deleted
            //so we can delete this one.
            markUpsToDelete.add(parentMarkUp);
          }
        }
        if( ! markUpsToDelete.isEmpty() )
        {
          if (isDebug)
          {
            logger.debug("Deleting the following includedMarkups: " + markUpsToDelete);
          }
          PersistenceHelper.manager.delete(markUpsToDelete);
        }
      }
      
    }
  }
  /**
   * Gives the markups of the viewables and the domain administered config specs and
   * navigation criteria of the derived images the domain of their owners after a
   * change domain event.
   * @param data - WTCollection of objects whose domain was changed
   * @throws WTException
   */
  protected void processPostChangeDomainEvent( WTCollection data ) throws WTException
  {
    // A null collection or one with no viewables is a no-op.
    if ( data == null )
      return;
    
    WTCollection viewables = data.subCollection( Viewable.class, true );
    if ( viewables.size() == 0 )
      return;
    
    WTList ownees = new WTArrayList();
    WTList domainsToCheck = new WTArrayList();
    
    WTKeyedMap markups = this.getMarkUps( viewables );
    // Each markup is paired with its viewable by position in two parallel lists. The two lists
    // must stay the same length and in step.
    for ( Iterator i = markups.wtKeySet().persistableIterator(); i.hasNext(); )
    {
      Viewable view = (Viewable)i.next();
      WTCollection curr = (WTCollection)markups.get( view );
      if ( curr != null )
      {
        for ( Iterator j = curr.persistableIterator(); j.hasNext(); )
        {
          ownees.add( (WTMarkUp)j.next() );
          domainsToCheck.add( view );
        }
      }
    }
    
    // The config specs and criteria of derived images are added only when they are
    // DomainAdministered, paired with their image.
    for ( Iterator i = data.persistableIterator(DerivedImage.class,true); i.hasNext(); )
    {
      DerivedImage img = (DerivedImage)i.next();
    
      ConfigSpec curr = ViewMarkUpHelper.service.getDerivedFromConfigSpec( img );
      if ( curr != null && curr instanceof DomainAdministered ) 
      {
        ownees.add( curr );
        domainsToCheck.add( img );
      }
      curr = ViewMarkUpHelper.service.getRepresentableConfigSpec( img );
      if ( curr != null && curr instanceof DomainAdministered ) 
      {
        ownees.add( curr );
        domainsToCheck.add( img );
      }
      NavigationCriteria nav = ViewMarkUpHelper.service.getDerivedFromNavigationCriteria( img );
      if ( nav != null && nav instanceof DomainAdministered ) 
      {
        ownees.add( nav );
        domainsToCheck.add( img );
      }
      nav = ViewMarkUpHelper.service.getRepresentableNavigationCriteria( img );
      if ( nav != null && nav instanceof DomainAdministered ) 
      {
        ownees.add( nav );
        domainsToCheck.add( img );
      }    
    }
    
    if ( ownees.size() > 0 )
    {
      // The domains are replaced with access enforcement off. The third argument true is passed to
      // replaceAdministrativeDomain.
      boolean savedAccessState = SessionServerHelper.manager.setAccessEnforced(false);
      try
      {
       	AdministrativeDomainServerHelper.manager.replaceAdministrativeDomain( domainsToCheck, ownees, true );
      }
      finally
      { 
          SessionServerHelper.manager.setAccessEnforced(savedAccessState);
      }
    }  
  }

  private void postMakeUnrestorable(Viewable viewable) throws WTException
  {
   // Markups are processed one by one, each with its own DeleteHelper call.
   Enumeration j = ViewMarkUpHelper.service.getMarkUps(viewable);
   while(j.hasMoreElements())
     DeleteHelper.manager.makeUnrestorable((MarkUp)j.nextElement());
  }

  private void postMarkForDelete(Viewable viewable) throws WTException
  {
   Enumeration j = ViewMarkUpHelper.service.getMarkUps(viewable);
   while(j.hasMoreElements())
     DeleteHelper.manager.markForDelete((MarkUp)j.nextElement());
  }

  private static void postSecurityLabelChangedMarkUp(WTCollection data) throws WTException
  {
    WTCollection viewables = data.subCollection(Viewable.class,true);
    // Labels are synced only when there are viewables that have markups. An empty set makes no
    // call.
    if(!viewables.isEmpty())
    {
      WTKeyedMap markUpMap = ViewMarkUpHelper.service.getMarkUps(viewables);
      if(!markUpMap.isEmpty())
        AccessControlServerHelper.manager.syncSecurityLabels(markUpMap);
    }
  }

  /** This Method implements the sharing of markups for the add/remove level of the event.
   *	The eventTarget is a collection of sharedContainerMap objects. This collection is converted
   * to a map of the markups of the shared viewables, for which the share permissions are
   * synchronized or removed.
   **/
  public static void processShareEvent(WTCollection eventKey, DataSharingServiceEvent dse) throws WTException
  {
    if ( logger.isTraceEnabled() )
      logger.trace("$input$ " + eventKey.toString());
    WTKeyedMap outputMap = new WTKeyedHashMap();
    String eventType = dse.getEventType();
    WTCollection sharedCols = new WTHashSet();
    Iterator iter = eventKey.persistableIterator();
    while ( iter.hasNext() )
    {
      SharedContainerMap sharedMap = (SharedContainerMap) iter.next();
      if ( sharedMap != null )
      {
        // For adds and permission syncs, containers whose preference turns off sharing of
        // representations and markups are skipped. Removals are never filtered.
        if ( "ADD_SHARE".equals(eventType) ||
             "SYNC_SHARE_PERM".equals(eventType) )
        {
          //check container before going further
          WTContainerRef ctnRef = (WTContainerRef) sharedMap.getTargetContainerRef();
          if(!visHelper.getShareRepsAndMarkupsPref(ctnRef)) continue;
        }
        Persistable seen = sharedMap.getShared();

        // Only shared objects that are both AdHocControlled and Viewable contribute markups.
        if ( (seen instanceof AdHocControlled) && seen != null )
          if ( ( Viewable.class.isAssignableFrom(seen.getClass()) ) )
            sharedCols.add(seen);
      }
    }
    if ( !sharedCols.isEmpty() )
    {
      // All markups are looked up in one query. They are then assigned back to each
      // SharedContainerMap by its shared object.
      WTKeyedMap allMarkUps = ViewMarkUpHelper.service.getMarkUps(sharedCols);
      iter = eventKey.persistableIterator();
      while ( iter.hasNext() )
      {
        SharedContainerMap scm = (SharedContainerMap) iter.next();
        WTCollection markUpList = (WTCollection) allMarkUps.get(scm.getShared());
        if (  markUpList != null &&  !markUpList.isEmpty() )
        {
          outputMap.put(scm,markUpList);
          if ( logger.isTraceEnabled() )
          {
           _showPerms(markUpList);
          }
        }
      }
    }
    if ( !outputMap.isEmpty() )
    {
      // Only ADD_SHARE and REMOVE_SHARE act here. The SYNC_* events go to the map overload.
      if ( "ADD_SHARE".equals(eventType) )
      {
        DataSharingHelper.service.syncSharePermission(outputMap);
      }
      else if ( "REMOVE_SHARE".equals(eventType) )
      {
        DataSharingHelper.service.syncRemoveSharePermission(outputMap);
      }
    }
  }
  
  /** This Method implements the sharing of markups for the synch  level of the event.
  *	The eventTarget is a map keyed by sharedContainerMap objects. It is converted
  * to a map of the markups of the shared viewables, for which the share permissions are
  * synchronized or removed.
  **/
  public static void processShareEvent(WTKeyedMap eventKey, DataSharingServiceEvent dse) throws WTException
  {
    if ( logger.isTraceEnabled() )
      logger.trace("$input$ " + eventKey.toString());
    WTKeyedMap outputMap = new WTKeyedHashMap();
    String eventType = dse.getEventType();
    // The sync path reads markups with access enforcement off. The previous state is restored in
    // finally.
    boolean currentState  = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      Iterator iter = eventKey.wtKeySet().persistableIterator();
      while ( iter.hasNext() )
      {
        SharedContainerMap sharedMap = (SharedContainerMap) iter.next();
        if ( sharedMap != null )
        {   
          //check container before going any further
		  WTContainer ctx = (WTContainer) sharedMap.getTargetContainerRef().getObject();
		  // This skips the whole map entry when the target container turns off sharing of markups.
		  if(! visHelper.getShareRepsAndMarkupsPref(ctx)) continue;
        }
        // When sharedMap is null, the lookup below still runs with a null key.
        WTCollection seen = (WTCollection) eventKey.get(sharedMap);
        WTCollection sharedCols = new WTArrayList();
        if ( seen != null )
        {
          Iterator innerIter = seen.persistableIterator();
          while ( innerIter.hasNext() )
          {
            Object ele = innerIter.next();
            if ( (ele instanceof AdHocControlled) && ele != null )
              if ( ( Viewable.class.isAssignableFrom(ele.getClass()) ) )
              {
                // Markups are queried per viewable, one query for each element.
                QueryResult markUpList = ViewMarkUpHelper.service.getMarkUps((Viewable) ele);
                WTCollection allMarkups = new WTArrayList(markUpList);
                if ( !allMarkups.isEmpty() )
                  sharedCols.addAll(allMarkups);
              }
          }
          if ( !sharedCols.isEmpty() )
          {
            outputMap.put(sharedMap, sharedCols);
          }  
        }
      }
      if ( !outputMap.isEmpty() )
      {
        if ( "SYNC_SHARE_PERM".equals(eventType) )
        {
          DataSharingHelper.service.syncSharePermission(outputMap);
        }
        else if ( "SYNC_REMOVE_SHARE_PERM".equals(eventType) )
        {
          DataSharingHelper.service.syncRemoveSharePermission(outputMap);
        }
      }  
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(currentState);
    }
  } 
   
  private static void  _showPerms( WTCollection coll)
  {
   try
   { 
    // The collection is inflated so every reference resolves to its object before the ACLs are
    // traced.
    if (!CollectionsHelper.isInflated(coll))
    {
      CollectionsHelper.inflate(coll);
    }
    for (Iterator iter = coll.iterator(); iter.hasNext();)
    {
      ObjectReference obs = (ObjectReference) iter.next();
      Object abc = obs.getObject();
      logger.trace("ACL for MarkUp - " + abc);
      try
      {
        // A failure on one markup is logged, and tracing goes on with the rest.
        logger.traceAcl((AdHocControlled) abc);
      }
      catch (Exception e)
      {
        logger.error(e.getMessage(),e);
      }
    }
   } catch (WTException e)
   { logger.error(e.getMessage(),e);
   }
  }
  
  /**
   * Deprecated by getDefaultLifeCycleTemplate(MarkUpType,WTContainerRef)
   */
  @Deprecated
  public LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markupType) throws WTException {
	  return getDefaultLifeCycleTemplate(markupType,(WTContainerRef) null);
  }
  
  /**
   * Retrieve the default LifeCycle template for a MarkUpType
   */
  public LifeCycleTemplate getDefaultLifeCycleTemplate(MarkUpType markupType,WTContainerRef ctnRef) throws WTException
  {
    LifeCycleTemplate templateReturn = null;
    
    // Container fallback order: the given container, then the current user's organization, then
    // the exchange container.
    if( ctnRef == null )
    	ctnRef = getOrgContainerRefForCurrentUser();
    if( ctnRef == null )
    	ctnRef = WTContainerHelper.getExchangeRef();
	String name = visHelper.getLifeCycleTemplateNamePref(markupType, ctnRef );
    // Returns null when no template with the preferred name exists. storeMarkUps and storeMarkUp
    // turn that null into an exception.
    templateReturn = LifeCycleHelper.service.getLifeCycleTemplate(name,ctnRef);
    return templateReturn;
  }

  /**
   * Returns the preferred name of the default life cycle template for the given
   * markup type, used to report a missing template.
   */
  private static String getDefaultLifeCycleTemplateName(MarkUpType markupType) throws WTException
  {
	  return getDefaultLifeCycleTemplateName(markupType,null);
  }
  
  /**
   * Returns the preferred name of the default life cycle template for the given
   * markup type in the given container, or in the organization of the current
   * user if no container is given.
   */
  private static String getDefaultLifeCycleTemplateName(MarkUpType markupType, WTContainerRef ctnRef) throws WTException
  {
	  
	// Unlike getDefaultLifeCycleTemplate, this has no fallback to the exchange container, so the
	// name looked up for the error may differ from the one searched for.
	if( ctnRef == null )
		ctnRef = getOrgContainerRefForCurrentUser();
	  
    return visHelper.getLifeCycleTemplateNamePref(markupType, ctnRef );
  }

  /**
   * Retrieve the organization of the current user. Of course, only users will have an organzation
   */
  private static WTContainerRef getOrgContainerRefForCurrentUser() throws WTException
  {
    WTContainerRef rval = null;
    WTPrincipal user = SessionHelper.manager.getPrincipal();
    // Only WTUser principals have an organization. Groups and other principals give null.
    if( user instanceof WTUser )
    {
    	WTUser actualUser = (WTUser)user;
    	WTOrganization org = OrganizationServicesHelper.manager.getOrganization( actualUser );
    	if( org != null )
    	    rval = WTContainerHelper.service.getOrgContainerRef(org);
    }
    return rval;
  }
  
  /**
   * Compares each pair of links, O(n squared). Where two links share a clash, the older one is
   * removed. With equal timestamps, the link that comes first is removed. The input collection is
   * changed in place and returned.
   */
  public WTCollection filterToLatestClash(WTCollection allClashToClashReportLinks){
	  WTHashSet latestClashLinks = new WTHashSet();
	  int allClashToClashReportLinksSize=allClashToClashReportLinks.size();
	  if(allClashToClashReportLinksSize>0){
	    // Copied into an array so the nested loops index a fixed snapshot while the removal set is
	    // built.
	    Object[] allClashToClashReportLinksArray = allClashToClashReportLinks.toArray(new Persistable[allClashToClashReportLinksSize]);
		for(int i=0;i<allClashToClashReportLinksSize;i++) {
			ClashToClashReportLink clashToReport = (ClashToClashReportLink) allClashToClashReportLinksArray[i];
			LifeCycleManagedWtMarkUp clash = (LifeCycleManagedWtMarkUp)clashToReport.getClash();
			for(int j=i+1;j<allClashToClashReportLinksSize;j++){
				ClashToClashReportLink otherClashToClashReportLink = (ClashToClashReportLink)allClashToClashReportLinksArray[j];
				LifeCycleManagedWtMarkUp otherClash = (LifeCycleManagedWtMarkUp)otherClashToClashReportLink.getClash();
				if(clash.equals(otherClash)){
				  if(clashToReport.getCreateTimestamp().after(otherClashToClashReportLink.getCreateTimestamp())){
					//clash exists in a later iteration of a Clash Report, only want latest Clash
				    latestClashLinks.add(otherClashToClashReportLink); 
				  }else{
					//other Clash Link is for a clash in a later Clash Report iteration
				    latestClashLinks.add(clashToReport); 
				  }	
			    }
			}
			
		}
	    allClashToClashReportLinks.removeAll(latestClashLinks);
	 }
	 return allClashToClashReportLinks;
 }

  public WTCollection getClashDefinitions(WTContainer container) throws WTException {
	  QuerySpec qspec = new QuerySpec(WTDocument.class);
	  qspec.appendWhere(new SearchCondition(WTDocument.class, "containerReference.key",
	    SearchCondition.EQUAL,
	    (ObjectIdentifier)ObjectReference.newObjectReference(container).getKey()),
	    new int[] { 0 });
	  qspec.appendAnd();
	  qspec.appendWhere(getClashDefintionSearchCondition());
	  QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qspec);
	  return new WTArrayList(qr);
  }

  private static SearchCondition getClashDefintionSearchCondition() throws WTException
  {
	// Clash definitions are WTDocuments of this soft type in the given container.
	return TypedUtility.getSearchCondition(TypedUtility.getTypeIdentifier("com.ptc.InterferenceDetectionDefinition"), false);
  }

  public WTCollection getPriorIterations(Iterated iterated) throws PersistenceException, WTException {
	  QueryResult qr = VersionControlHelper.service.allIterationsFrom(iterated);
	  return new WTArrayList(qr);
  }

  public WTCollection getAssociatedClashReports(WTCollection viewables) throws WTException
  {
	  WTCollection latestClashToClashReportLinks = new WTArrayList();
	  // Only CLASH_REPORT markups are collected. The returned collection holds markups, not links.
	  WTKeyedMap markUpMap = getMarkUps(viewables, MarkUpType.CLASH_REPORT);
	  Object markUpList;
	  WTList theMarkUpList;
	  Iterator iter ;
	  for (Iterator map = markUpMap.entrySet().iterator(); map.hasNext();) {
		  Map.Entry marks = (Map.Entry)map.next();
		  markUpList = marks.getValue();
		  if(markUpList instanceof WTList) {
			  theMarkUpList = (WTList) markUpList;
			  for (iter = theMarkUpList.persistableIterator(); iter.hasNext();) {
				  latestClashToClashReportLinks.add(iter.next());
				  
			  }
		  }
	  }
	  return latestClashToClashReportLinks;
  }

  public ClashToClashReportLink getLatestClashToClashReportLink(LifeCycleManagedWtMarkUp clash)	throws WTException {
	  WTCollection clasheCol = new WTArrayList(1);
	  clasheCol.add(clash);
	  // Returns null when the clash has no report link.
	  WTKeyedMap clashToLatestClashReportLinksMap = getLatestClashToClashReportLinks(clasheCol);
	  return (ClashToClashReportLink) clashToLatestClashReportLinksMap.get(clash);
  }

	 /**
	  * Gets the latest ClashToClashReportLink objects for the latest iterations
	  * of a collection of clashes
	  * @param clashes - WTCollection of Latest iterations for clashes
	  * @return WTKeyedMap<clash, latest ClashToClashReportLink>
	  * @exception WTException
	  */
    public WTKeyedMap getLatestClashToClashReportLinks(WTCollection clashes) throws WTException {
       NavigateSpec spec = PersistenceHelper.buildNavigateSpec(
	  clashes, "clashReport",
	  ClashToClashReportLink.class, false); 
	  // Maps each clash reference to itself, so a link's roleA reference can be turned into the
	  // key used in the result map.
	  final WTKeyedHashMap allClashesMap = new WTKeyedHashMap(clashes.size());
	  
      for(Iterator clashesIter = clashes.referenceIterator(); clashesIter.hasNext();) {
		  WTReference clashRef = (WTReference) clashesIter.next();
		  allClashesMap.put(clashRef, clashRef);
	  }
      
	  WTKeyedHashMap clashToLatestLinksMap =
		new WTKeyedHashMap(clashes.size()){
    	    // find() feeds each row to this map. Index 1 of a row is the link, and only the link
    	    // with the latest create timestamp for each clash is kept. With equal timestamps, the
    	    // first link seen stays.
    	    public void addElement(Object _object) throws WTException {
    	  	  if(_object instanceof Object[]) {
    	  		ClashToClashReportLink clashReportLink = (ClashToClashReportLink)((Object[])_object)[1];
    	  		WTReference clashRef = (WTReference)allClashesMap.get(clashReportLink.getRoleAObjectRef());
    	  		ClashToClashReportLink previousClashReportLink  = (ClashToClashReportLink)get(clashRef);
    		  	  if(previousClashReportLink != null) {//a latter Report has similar Clash
    		  		if(clashReportLink.getCreateTimestamp().after(previousClashReportLink.getCreateTimestamp())){
    		  		  put(clashRef, clashReportLink);
    		  		}

    			  	  
    		  	  }else{//no Report exists with this Clash
				    put(clashRef, clashReportLink); 
    		  	  }
    		  	}else{
    		  	  logger.debug("Unexpect _object=" + _object);
    		  	}
	    	  }
	      };
	  PersistenceHelper.manager.find(spec, clashToLatestLinksMap);
      return clashToLatestLinksMap;
   }

    
  public WTCollection getReferencingClashToClashReportLinks(WTCollection clashes) throws WTException
	{
	  WTCollection allMatchingClashes = new WTHashSet();
	  Map clashItem1MarkUpMap = null;
	  // Collects links that name any of the given objects as clash item 1, then as clash item 2.
	  NavigateSpec clashItem1MarkUpMapspec = PersistenceHelper.buildNavigateSpec(
	  clashes, "ClashToClashReportLink",
	  ClashItem1ClashToClashReportLink.class, false); 

	  SourceLinkMapResultProcessor clashItem1MarkUpProcessor = new SourceLinkMapResultProcessor(
		  clashes, "ClashToClashReportLink",
	  	  ClashItem1ClashToClashReportLink.class);	

	  clashItem1MarkUpMap = ((SourceLinkMapResultProcessor) PersistenceHelper.manager
		  .find(clashItem1MarkUpMapspec, clashItem1MarkUpProcessor))
		  .getTargetMap();

	  if(clashItem1MarkUpMap != null && clashItem1MarkUpMap.size()>0) {
		  for (Iterator iter = clashItem1MarkUpMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object clashReport = entry.getKey();
			// all referencing Clash Links
			WTList clashItem1List = (WTList) entry.getValue();
			if((clashReport != null)
				&&(clashItem1List!=null) 
				&& (clashItem1List.size()>0)) 
			{
			  Iterator iteratorOfClashItem1List = clashItem1List.persistableIterator();
			  while(iteratorOfClashItem1List.hasNext()) {
				Object obj = iteratorOfClashItem1List.next();
				if(obj instanceof ClashItem1ClashToClashReportLink)
				  allMatchingClashes.add(((ClashItem1ClashToClashReportLink)obj).getClashToClashReportLink());
			  }
			}  
		  }
	  }
	  Map clashItem2MarkUpMap = null;
	  NavigateSpec clashItem2MarkUpMapspec = PersistenceHelper.buildNavigateSpec(
	  clashes, "ClashToClashReportLink",
	  ClashItem2ClashToClashReportLink.class, false); 
	  
	  SourceLinkMapResultProcessor clashItem2MarkUpProcessor = new SourceLinkMapResultProcessor(
		  clashes, "ClashToClashReportLink",
	  	  ClashItem2ClashToClashReportLink.class);	
	  
	  clashItem2MarkUpMap = ((SourceLinkMapResultProcessor) PersistenceHelper.manager
		  .find(clashItem2MarkUpMapspec, clashItem2MarkUpProcessor))
		  .getTargetMap();
	  
	  if(clashItem2MarkUpMap != null && clashItem2MarkUpMap.size()>0) {
		  for (Iterator iter = clashItem2MarkUpMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object clashReport = entry.getKey();
			// all referencing Clash Links
			WTList clashItem2List = (WTList) entry.getValue();
			if((clashReport != null)
				&&(clashItem2List!=null) 
				&& (clashItem2List.size()>0)) 
			{
			  Iterator iteratorOfClashItem2List = clashItem2List.persistableIterator();
			  while(iteratorOfClashItem2List.hasNext()) {
				Object obj = iteratorOfClashItem2List.next();
				if(obj instanceof ClashItem2ClashToClashReportLink)
				  allMatchingClashes.add(((ClashItem2ClashToClashReportLink)obj).getClashToClashReportLink());
			  }
				  
			}  
		  }
	  }
	  if(allMatchingClashes.size()>0){
	    //filter to return only the latest Links referencing each found Clash
		allMatchingClashes=filterToLatestClash(allMatchingClashes);
	  }
	  
 	 return allMatchingClashes;   
  }
  
  public WTCollection getLatestAssociatedClashToClashReportLinks(Iterated iterated) throws WTException {
	   QueryResult allAssociatedClashesQr = getAssociatedClashToClashReportLinks(iterated);
       return filterToLatestClash(new WTArrayList(allAssociatedClashesQr));
  }
  
  public WTCollection getAssociatedClashToClashReportLinks(WTCollection iterations) throws WTException {
	   WTArrayList oArrayList = new WTArrayList();
	   Iterator iterator = iterations.iterator();
	   while(iterator.hasNext()) {
		  Iterated iterated = (Iterated) iterator.next();
		  oArrayList.addAll(getAssociatedClashToClashReportLinks2(iterated));
	   }
	   return oArrayList;
  }

	/**
	 * Links found as clash item 1 and as clash item 2 are merged. A link in both appears once.
	 */
	public QueryResult getAssociatedClashToClashReportLinks(Iterated iterated) throws WTException {
	  QueryResult qr3 = PersistenceHelper.manager.navigate(iterated, "ClashToClashReportLink", ClashItem1ClashToClashReportLink.class, true);
	  QueryResult qr4 = PersistenceHelper.manager.navigate(iterated, "ClashToClashReportLink", ClashItem2ClashToClashReportLink.class, true);	  
	  ObjectVector oVector = new ObjectVector();
	  while(qr3.hasMoreElements()) {
		ClashToClashReportLink clashLink = (ClashToClashReportLink) qr3.nextElement();
		if(!oVector.contains(clashLink)){
		  oVector.addElement(clashLink);
		}
	  }
	  while(qr4.hasMoreElements()) {
		ClashToClashReportLink clashLink = (ClashToClashReportLink) qr4.nextElement();
		if(!oVector.contains(clashLink)){
		  oVector.addElement(clashLink);
		}
	  }
	  QueryResult qr = new QueryResult(oVector);
	  return qr;
	}
  
  public WTCollection getAssociatedClashToClashReportLinks2(Iterated iterated) throws WTException {
	  QueryResult qr1 = getAssociatedClashToClashReportLinks(iterated);
	  WTArrayList oArrayList = new WTArrayList(qr1);
	  return oArrayList;
  }
  
  /**
   * The array is sized from size(). The collection must not change while it is filled.
   */
  private long[] getArrayOfOids( WTCollection entries )
  {
	Iterator iter = entries.referenceIterator();
	long[] array = new long[entries.size()];
	int index = 0;  
	while ( iter.hasNext() )
	{
	  ObjectReference ref = (ObjectReference)iter.next();
	  array[index++] = ((ObjectIdentifier)ref.getKey()).getId();
	}
	return array;
  } 

  private Map<Long, Object> getViewablesMap(WTCollection viewables) {
	  // Keys are the object ids. Two objects of different classes with the same id would share one
	  // entry.
	  Map<Long, Object> _viewablesMap = new HashMap<Long, Object>(WTHashSet.getInitialCapacity(viewables.size()));
	  for (Object object : viewables.persistableCollection()) {
		ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier((Persistable) object);
		Long oid = new Long(oi.getId());
		_viewablesMap.put(oid, object);
	  }

	  return _viewablesMap;
  }
}
