package wt.epm.structure;
import com.ptc.windchill.option.model.ChoiceMappableChoiceLink;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import wt.build.BuildHelper;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildRule;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.query.Query;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.LinkUtilities;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.BaselineServiceUtility;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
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
import wt.filter.NavigationCriteria;
import wt.method.MethodContext;
import wt.navigation.CADRequest;
import wt.navigation.DTRequest;
import wt.navigation.DependencyHelper;
import wt.navigation.NavigatedGraph;
import wt.navigation.NavigationUnit;
import wt.option.ChoiceMappable;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.wip.WorkInProgressHelper;

public class EPMStandardStructureService
  extends StandardManager
  implements EPMStructureService, EPMSrvStructureService, Serializable
{
  private static final EPMLogger logger;

  /**
   * Acts only while a build is running and no checkin or move is in progress. It links the build
   * rules of the superseded WTPart keys whose source document is not a working copy. The map's
   * values are not read.
   */
  private void createEPMBuildRuleAssociationLinks(WTValuedMap supersededIterations)
    throws WTException
  {
    // Access checks are off for the whole body. The finally block restores the earlier setting, so
    // the early returns below still put it back.
    boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      if (logger.isTraceEnabled())
      {
        logger.trace("Entering createEPMBuildRuleAssociationLinks with supersededIterations = " + supersededIterations);
      }

      if (!BuildHelper.isBuildInProcess())
      {
        if (logger.isTraceEnabled())
        {
          logger.trace("Leaving createEPMBuildRuleAssociationLinks");
        }
        return;
      }

      if (BaselineServiceUtility.isCheckinOrMoveInProgress())
      {
        return;
      }

      WTCollection parts = supersededIterations.wtKeySet().subCollection(WTPart.class, true);

      if (logger.isDebugEnabled()) {
        logger.debug("parts = " + parts);
      }

      if (parts.size() > 0)
      {
        WTHashSet partsHStore = new WTHashSet(parts.size(), 2);
        partsHStore.addAll(parts);

        WTKeyedHashMap linksIn = (WTKeyedHashMap)EPMSrvStructureHelper.service.expand(partsHStore, EPMBuildRule.class, "buildSource", null, new NavigateCollectors.LinksObjects(new WTKeyedHashMap(partsHStore.size(), 2), false));

        // Ties the map's keys to the part objects already held in partsHStore.
        linksIn.wtKeySet().connectAll(partsHStore, false);

        WTHashSet wtHashSet = new WTHashSet();
        Iterator it = linksIn.wtKeySet().persistableIterator(WTPart.class, true);
        while (it.hasNext()) {
          WTPart part = (WTPart)it.next();
          WTCollection collection = (WTCollection)linksIn.get(part);
          wtHashSet.addAll(collection);
        }

        // Fills role B of the gathered rules from the parts already in hand instead of fetching
        // them.
        LinkUtilities.inflateRoleObjects(wtHashSet, EPMBuildRule.class, "roleBObject", parts);

        // rules, their documents and their parts share the rule's position as key
        ArrayList rules = new ArrayList();
        HashMap docOfRule = new HashMap();
        HashMap partOfRule = new HashMap();
        it = linksIn.wtKeySet().persistableIterator(WTPart.class, true);
        while (it.hasNext()) {
          WTPart part = (WTPart)it.next();
          WTCollection collection = (WTCollection)linksIn.get(part);
          if (logger.isDebugEnabled()) {
            logger.debug("part = " + part + " rules = " + collection);
          }
          Iterator cResult = collection.persistableIterator();
          while (cResult.hasNext()) {
            EPMBuildRule rule = (EPMBuildRule)cResult.next();
            EPMDocument doc = (EPMDocument)rule.getBuildSource();
            if (logger.isDebugEnabled()) {
              logger.debug("rule = " + rule + " doc = " + doc);
            }

            // Rules whose source is a working copy get no association link.
            if (!WorkInProgressHelper.isWorkingCopy(doc))
            {
              rules.add(rule);
              // Keys are 1-based positions: the first rule kept gets key 1 and sits at
              // rules.get(0), so both maps stay aligned with the list only while nothing is
              // removed from it.
              Integer keyInt = Integer.valueOf(rules.size());
              docOfRule.put(keyInt, doc);
              partOfRule.put(keyInt, part);
            }
          }
        }

        if (rules.size() > 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("creating associationLinks ");
          }

          StructureServiceUtility.createEPMBuildRuleAssociationLinks(rules, docOfRule, partOfRule);
        }
      }

      if (logger.isTraceEnabled()) {
        logger.trace("Leaving createEPMBuildRuleAssociationLinks");
      }
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
    }
  }

  /**
   * For every original/copy pair, adds message 314 to errors when the copy's generic does not
   * match the original's: one has a generic and the other has none, or the copy's generic is not
   * the copy of the original's generic by CAD name. A null or empty map adds nothing.
   */
  private void checkFTStructureCompatibility(WTValuedHashMap orig2Copy, Collection errors) throws WTException
  {
    if ((orig2Copy == null) || (orig2Copy.isEmpty())) {
      return;
    }

    WTKeyedMap genericOfOrigAll = navigateGeneric(orig2Copy.wtKeySet(), null, true);
    WTKeyedMap genericOfCopyAll = navigateGeneric(orig2Copy.wtValues(), null, true);
    Map originalsCADNamesVsCopiedCADNames = new HashMap();

    Iterator it = orig2Copy.wtKeySet().persistableIterator();
    while (it.hasNext()) {
      EPMDocument origDoc = (EPMDocument)it.next();
      EPMDocument targetDoc = (EPMDocument)orig2Copy.getPersistable(origDoc);
      originalsCADNamesVsCopiedCADNames.put(origDoc.getCADName(), targetDoc.getCADName());
    }

    WTMessage convMsg = null; if (logger.isDebugEnabled()) {
      logger.debug("  Orig2copy :  " + orig2Copy);
    }
    it = orig2Copy.wtKeySet().persistableIterator();
    while (it.hasNext()) {
      EPMDocument origDoc = (EPMDocument)it.next();
      EPMDocument targetDoc = (EPMDocument)orig2Copy.getPersistable(origDoc);

      // An error is raised when exactly one of the original and its copy has a generic.
      if (((genericOfOrigAll.containsKey(origDoc)) && (!genericOfCopyAll.containsKey(targetDoc))) || ((!genericOfOrigAll.containsKey(origDoc)) && (genericOfCopyAll.containsKey(targetDoc))))
      {
        convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

        errors.add(new EPMErrorElement(targetDoc, convMsg));
      }
      else
      {
        WTSet origSet = (WTSet)genericOfOrigAll.get(origDoc);
        WTSet copySet = (WTSet)genericOfCopyAll.get(targetDoc);
        if ((origSet != null) && (copySet != null))
        {
          // Only the first generic of each set is compared.
          EPMDocumentMaster genericOfOrig = (EPMDocumentMaster)origSet.persistableIterator().next();
          EPMDocumentMaster genericOfCopy = (EPMDocumentMaster)copySet.persistableIterator().next();
          // Null when the original's generic was not itself copied in this map; no error is raised
          // then. Repeated CAD names keep only the last pair put in the map.
          String nameOfCopyOfOrigGen = (String)originalsCADNamesVsCopiedCADNames.get(genericOfOrig.getCADName());
          if (logger.isDebugEnabled()) {
            logger.debug(" origDoc =" + origDoc.getCADName());
            logger.debug(" targetDoc =" + targetDoc.getCADName());
            logger.debug(" genericOfOrig =" + genericOfOrig.getCADName());
            logger.debug(" genericOfTarget =" + genericOfCopy.getCADName());
            if (nameOfCopyOfOrigGen != null) {
              logger.debug(" nameOfCopyOfOrigGen =" + nameOfCopyOfOrigGen);
            } else {
              logger.debug(" nameOfCopyOfOrigGen is NULL");
            }
          }

          if ((nameOfCopyOfOrigGen != null) && (!nameOfCopyOfOrigGen.equals(genericOfCopy.getCADName())))
          {
            convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

            errors.add(new EPMErrorElement(targetDoc, convMsg));
          }
        } else {
          if (((origSet != null) && (copySet == null)) || ((origSet == null) && (copySet != null)))
          {
            convMsg = new WTMessage("wt.epm.util.EPMResource", "314", new Object[] { origDoc.getDisplayIdentity(), targetDoc.getDisplayIdentity() });

            errors.add(new EPMErrorElement(targetDoc, convMsg));
          }
        }
      }
    }
  }

  /**
   * Collects the EPMDocument parents of every document in source, skipping the seed and
   * non-document nodes. As a side effect it removes each found parent from dependants, so the
   * caller's re-append moves it to the end. Example: if A is a direct dependant and also a parent
   * of B, A ends up listed after B.
   */
  private WTSet getParents(WTSet source, DependencyHelper dh, EPMDocument seedDoc, WTList dependants)
    throws WTException
  {
    WTSet parents = new WTHashSet();

    Iterator it = source.persistableIterator();
    while (it.hasNext()) {
      NavigationUnit[] navigationUnits = dh.getParents((EPMDocument)it.next());
      for (NavigationUnit navigationUnit : navigationUnits) {
        Persistable parent = navigationUnit.getStartNode();
        if ((!(parent instanceof EPMDocument)) || (parent.equals(seedDoc))) {
          continue;
        }
        if (dependants.contains(parent))
        {
          // keep only the latest position of a parent in the ordered list
          dependants.remove(parent);
        }
        parents.add(parent);
      }
    }
    return parents;
  }

  /**
   * Returns the documents the seed depends on, leaves first and then their parents up to the seed,
   * keeping only those getImages gives no entry for. Null arguments raise WTException.
   */
  @Override
  public WTList checkImagesForDependantDocs(EPMDocument seedDoc, NavigationCriteria config_specs, EPMAuthoringAppType authApp)
    throws WTException
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Entering checkImagesForDependantDocs");
    }

    if (logger.isTraceEnabled())
      logger.trace("seedDoc = " + seedDoc + " config specs = " + config_specs.getConfigSpecs() + " filters = " + config_specs.getFilters() + " authApp = " + authApp);
    if (seedDoc == null)
      throw new WTException("seedDoc is null");
    if (config_specs == null)
      throw new WTException("config-specs are not specified");
    if (authApp == null)
      throw new WTException("Authoring application is not specified");
    WTCollection traverse = new WTHashSet();
    traverse.add(seedDoc);
    CADRequest req = new CADRequest(traverse, config_specs, null, -1, DTRequest.DependencyTracing.REQUIRED);
    req.setLinks(CADRequest.Links.MEMBER_LINKS);
    DependencyHelper dh = new DependencyHelper(req);

    NavigatedGraph[] navigatedGraphs = dh.getCollectedNavigatedGraphs();

    WTSet directDependantDocs = new WTHashSet();

    WTList dependants = new WTArrayList();

    for (NavigatedGraph ng : navigatedGraphs) {
      Persistable directDep = ng.getEndNode();
      // Only end nodes that are not parents in the graph count as direct dependants.
      if ((directDep instanceof EPMDocument) &&
        (!dh.isParent(directDep))) {
        directDependantDocs.add(directDep);
      }
    }

    dependants.addAll(directDependantDocs);

    WTSet parentDocs = directDependantDocs;
    for (;;)
    {
      // The loop climbs one parent level per pass and ends only when a level yields no EPMDocument
      // parent other than the seed. A parent met again is dropped from its earlier slot and
      // appended, so it always follows every document below it.
      parentDocs = getParents(parentDocs, dh, seedDoc, dependants);
      dependants.addAll(parentDocs);
      if (parentDocs.isEmpty()) {
        break;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("ordered dependants = " + dependants);
    }

    WTArrayList retItems = new WTArrayList(dependants);

    WTKeyedMap sourceVsImages = getImages(retItems, true, authApp);

    if (logger.isTraceEnabled()) {
      logger.trace("sourceVsImages = " + sourceVsImages);
    }
    retItems.removeAll(sourceVsImages.wtKeySet());
    if (logger.isTraceEnabled()) {
      logger.trace("retList = " + retItems);
    }
    if (logger.isDebugEnabled())
    {
      logger.debug("Exiting checkImagesForDependantDocs");
    }
    return retItems;
  }

  /**
   * Maps each document to true only when it is neither a working copy nor new in the workspace.
   * Null or empty input returns the shared empty map.
   */
  @Override
  public WTKeyedMap canCreateImage(WTCollection sourceDocs) throws WTException
  {
    if ((sourceDocs == null) || (sourceDocs.isEmpty())) {
      return CollectionsHelper.EMPTY_KEYED_MAP;
    }

    WTKeyedMap imagesDoNotExist = new WTKeyedHashMap(WTKeyedHashMap.getInitialCapacity(sourceDocs.size()));

    WTSet newObjects = EPMWorkspaceHelper.manager.getNewObjects(sourceDocs);

    Iterator it = sourceDocs.persistableIterator();
    while (it.hasNext()) {
      EPMDocument doc = (EPMDocument)it.next();

      // working copies and new objects cannot get an image
      if (WorkInProgressHelper.isWorkingCopy(doc))
      {
        imagesDoNotExist.put(doc, Boolean.valueOf(false));
      }
      else
      {
        if (newObjects.contains(doc))
        {
          imagesDoNotExist.put(doc, Boolean.valueOf(false));
          continue;
        }

        imagesDoNotExist.put(doc, Boolean.valueOf(true));
      }
    }
    return imagesDoNotExist;
  }

  /**
   * Null input returns null rather than an empty collection.
   */
  private Collection<ChoiceMappableChoiceLink> getChoiceLinks(Collection<ChoiceMappable> cmAs) throws WTException {
    if (cmAs == null) {
      return null;
    }
    Collection<ChoiceMappableChoiceLink> cmALinks = new ArrayList();
    long[] ids = EPMQueryHelper.extractIds(cmAs);
    QuerySpec qs = new QuerySpec();
    int idx = qs.appendClassList(ChoiceMappableChoiceLink.class, true);
    qs.appendWhere(new SearchCondition(ChoiceMappableChoiceLink.class, "roleAObjectRef.key.id", ids), new int[] { idx });
    QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
    while (qr.hasMoreElements()) {
      // The class was appended as selectable, so each row is an array holding the link at index 0.
      cmALinks.add((ChoiceMappableChoiceLink)((Persistable[])qr.nextElement())[0]);
    }
    return cmALinks;
  }

  private Collection queryRepresentationLink(WTCollection containers) throws WTException
  {
    long[] ids = EPMQueryHelper.extractIds(containers);

    // The join keeps only links whose role A id belongs to an EPMDocument among the containers.
    String hql = " select l  from   wt.epm.alternaterep.AlternateRepContainerLink l,         wt.epm.EPMDocument d  where  l.aid=d.id and    d.id in (:ids)";

    Query query = new Query(hql);
    query.setParam("ids", new Object[] { ids });

    return query.executeList("l");
  }

  /**
   * True only when a method context exists and carries the migration key.
   */
  private boolean isMigrationInProgress() throws WTException {
    MethodContext migrationContext = MethodContext.getContext();

    return (migrationContext != null) && (migrationContext.get("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY") != null);
  }

  /**
   * Groups ModelItemContainedIn links by role A id. Every key is rebuilt as an EPMDocument
   * reference, so callers must look up with EPMDocument references.
   */
  private Map<ObjectReference, Collection<ModelItemContainedIn>> queryModlItemContainedIn(WTCollection devDocs) throws WTException
  {
    String hql = "SELECT link, link.aid  FROM wt.epm.modelitems.ModelItemContainedIn link  WHERE link.aid IN (:containers) ";

    Query query = new Query(hql);
    query.setParam("containers", devDocs);

    Map<? extends Number, Collection<ModelItemContainedIn>> structMap = query.executeNoDistinct(Number.class, ModelItemContainedIn.class, "link.aid", "link");

    Map<ObjectReference, Collection<ModelItemContainedIn>> refMap = new HashMap();

    for (Map.Entry<? extends Number, Collection<ModelItemContainedIn>> entry : structMap.entrySet()) {
      ObjectIdentifier oid = new ObjectIdentifier(EPMDocument.class, ((Number)entry.getKey()).longValue());
      refMap.put(ObjectReference.newObjectReference(oid), entry.getValue());
    }
    return refMap;
  }
}
