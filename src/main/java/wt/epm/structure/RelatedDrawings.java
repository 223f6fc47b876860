/*
 * Finds the CAD drawings that reference a set of EPM document models, and caches the result per
 * model iteration so later calls query only models not seen before. find picks one of two paths,
 * fixed at construction. With a config spec, reference links to each model's master are narrowed
 * to drawing masters and resolved to iterations by that spec. With the as-stored rule, only links
 * recorded in the same as-stored configuration as the model are kept and narrowed to latest
 * iterations, and drawings referenced outside that configuration are added as masters. Both paths
 * store results through add, and getDrawings builds the answer from the cache.
 */
package wt.epm.structure;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.EPMDocumentType;
import wt.epm.util.EPMCache;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.EPMQueryUtility;
import wt.epm.util.ObjectQuery;
import wt.epm.util.PLSQLQuery;
import wt.epm.workspaces.EPMAsStoredHelper;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.FromClause;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public class RelatedDrawings
  implements Serializable
{

  /**
   * Maps a model iteration's object identifier to the drawings found for it, which may be
   * iterations or masters; Collections.EMPTY_LIST marks a model that was searched and has no
   * drawings, so find skips it next time.
   */
  private HashMap modelsToDrawings;
  /**
   * Null when built from a config spec, which makes find take the config-spec path.
   */
  private Rule rule;
  /**
   * Set only by the config-spec constructor and read only on the path taken when rule is null.
   */
  private EPMCache.IterationCache drawingCache;
  /**
   * Set only by the rule constructor; it holds drawing iterations and also the drawing masters
   * loaded for missing associations.
   */
  private EPMCache.ObjectCache drawingObjectCache;

  public RelatedDrawings(ConfigSpec configSpec)
  {
    modelsToDrawings = new HashMap();
    drawingCache = new EPMCache.IterationCache(configSpec);
    rule = null;
  }

  public RelatedDrawings(Rule rule)
  {
    modelsToDrawings = new HashMap();
    drawingObjectCache = new EPMCache.ObjectCache();
    this.rule = rule;
  }

  /**
   * Skips non-EPMDocument entries and models already cached, then searches the rest in one batch.
   * The result covers every EPMDocument in models, cached or new: with A cached and B new, only B
   * is queried, but drawings of both are returned.
   */
  public List find(Collection models)
    throws WTException
  {
    List notProcessed = new ArrayList();
    for(Iterator it = models.iterator(); it.hasNext();)
    {
      Persistable model = (Persistable)it.next();
      if(!(model instanceof EPMDocument) || modelsToDrawings.containsKey(getObjectId(model)))
        continue;
      notProcessed.add(model);
    }

    if(notProcessed.size() > 0)
    {
      if(rule == null)
      {
        findRelatedDrawings(notProcessed);
      } else
      if(rule.equals(Rule.AS_STORED_CONFIG))
      {
        findAsStoredDrawings(notProcessed);
      } else
      {
        // Reached for any non-null rule whose name differs from AS_STORED_CONFIG.
        throw new WTException((new StringBuilder()).append("Internal Error: Invalid rule: ").append(rule.toString()).toString());
      }
      int n = notProcessed.size();
      for(int i = 0; i < n; i++)
      {
        ObjectIdentifier modelId = getObjectId((Persistable)notProcessed.get(i));
        // Without this marker a model with no drawings would be queried again on every call.
        if(!modelsToDrawings.containsKey(modelId))
          modelsToDrawings.put(modelId, Collections.EMPTY_LIST);
      }

    }
    return getDrawings(models);
  }

  /**
   * Concatenates the cached lists in input order, so a model listed twice contributes its drawings
   * twice before selectLatestIteration runs on the combined list.
   */
  private List getDrawings(Collection models)
    throws WTException
  {
    List drawings = new ArrayList();
    for(Iterator it = models.iterator(); it.hasNext();)
    {
      Persistable model = (Persistable)it.next();
      if(model instanceof EPMDocument)
        drawings.addAll((List)modelsToDrawings.get(getObjectId(model)));
    }

    return new ArrayList(EPMQueryHelper.selectLatestIteration(drawings));
  }

  private void add(EPMDocument model, Persistable drawing)
  {
    List drawings = (List)modelsToDrawings.get(getObjectId(model));
    // Collections.EMPTY_LIST is shared and immutable, so it must be replaced by a fresh list
    // first, or drawings.add would throw UnsupportedOperationException.
    if(drawings == null || drawings == Collections.EMPTY_LIST)
    {
      drawings = new ArrayList();
      modelsToDrawings.put(getObjectId(model), drawings);
    }
    drawings.add(drawing);
  }

  private void findRelatedDrawings(List models)
    throws WTException
  {
    List links = findReferencedBy(models);
    links = filterOnDrawings(links);
    if(links.size() == 0)
      return;
    // Rows are {link, drawing master id}, with role A the drawing iteration and role B the model
    // master. Each drawing master is resolved through drawingCache, and because missing values are
    // allowed, a drawing with no matching referenced iteration still yields a link.
    links = PLSQLNavigator.filterByConfigSpec(links, LinkProxy.RoleA, drawingCache, true);
    Map masterIndex = EPMHelper.indexByMaster(models);
    for(Iterator it = links.iterator(); it.hasNext();)
    {
      LinkProxy proxy = (LinkProxy)it.next();
      Persistable drawing = drawingCache.getObject((ObjectIdentifier)proxy.getRoleA());
      // masterIndex is keyed by master id, and role B of each link is the model's master.
      EPMDocument model = (EPMDocument)masterIndex.get(proxy.getRoleB());
      // links created for missing iterations point at the drawing master
      if(proxy.isMissingLink() && drawing instanceof EPMDocument)
        drawing = ((EPMDocument)drawing).getMaster();
      add(model, drawing);
    }

  }

  private void findAsStoredDrawings(List models)
    throws WTException
  {
    List asStoredLinks = findAsStoredReferencesTo(models);
    // The full set of drawing references is needed both to vet the as-stored links and to find
    // drawings the configuration leaves out.
    List allDrawingLinks = findReferencedBy(models);
    allDrawingLinks = filterOnDrawings(allDrawingLinks);
    Map masterToDrawing = new HashMap();
    Map drawingLink = new HashMap();
    // Indexes each link id to its proxy and each referencing drawing iteration to its master; when
    // an iteration appears on several rows, the first row's master is kept.
    for(Iterator it = allDrawingLinks.iterator(); it.hasNext();)
    {
      Object[] obj = (Object[])it.next();
      LinkProxy link = (LinkProxy)obj[0];
      drawingLink.put(link.getObjectId(), link);
      if(!masterToDrawing.containsKey(link.getRoleA()))
        masterToDrawing.put(link.getRoleA(), obj[1]);
    }

    List filteredLinks = new ArrayList();
    int n = asStoredLinks.size();
    for(int i = 0; i < n; i++)
    {
      LinkProxy proxy = (LinkProxy)asStoredLinks.get(i);
      // Keeps an as-stored link only if the same link survived filterOnDrawings, so non-drawing
      // references and links with depType -1 drop out.
      if(drawingLink.get(proxy.getObjectId()) != null)
        filteredLinks.add(proxy);
    }

    // Groups the links by model master and keeps those whose drawing iteration passes the LATEST
    // filter.
    filteredLinks = PLSQLNavigator.filterOnLatest(filteredLinks, LinkProxy.RoleA, drawingObjectCache);
    Map masterIndex = EPMHelper.indexByMaster(models);
    for(int i = 0; i < filteredLinks.size(); i++)
    {
      LinkProxy proxy = (LinkProxy)filteredLinks.get(i);
      Persistable drawing = drawingObjectCache.get((ObjectIdentifier)proxy.getRoleA());
      add((EPMDocument)masterIndex.get(proxy.getRoleB()), drawing);
    }

    findMissingAssociation(masterIndex, masterToDrawing, EPMHelper.extractObjects(allDrawingLinks, 0), filteredLinks);
  }

  private List findReferencedBy(List models)
    throws WTException
  {
    long[] masterIds = EPMQueryHelper.extractMasterIds(models);
    // Selects reference links whose role B is one of the models' masters. Each row pairs a link
    // proxy with the master of its A-side document, the shape filterOnDrawings and both find paths
    // read.
    NavigateToMasterQuery query = new NavigateToMasterQuery(masterIds, EPMReferenceLink.class, LinkProxy.RoleA);
    query.appendWhere("depType", NavigateToMasterQuery.NOT_EQUAL, -1);
    return PLSQLNavigator.navigateIterationToMaster(query);
  }

  private List filterOnDrawings(List links)
    throws WTException
  {
    // Returns early so that no master query is issued for empty input.
    if(links.size() == 0)
      return new ArrayList();
    // Master ids are deduplicated before the query because many links can share one drawing
    // master.
    List usageLinks = EPMHelper.removeDuplicates(EPMHelper.extractObjects(links, 1));
    ObjectQuery query = new ObjectQuery(EPMDocumentMaster.class, "thePersistInfo.theObjectIdentifier.id", EPMQueryHelper.extractIds(usageLinks));
    EPMDocumentType cadDrawingType = EPMDocumentType.toEPMDocumentType("CADDRAWING");
    query.appendWhere("docType", PLSQLQuery.EQUAL, cadDrawingType);
    Set usageMasterIds = new HashSet(EPMQueryUtility.query(query));
    List filteredLinks = new ArrayList();
    if(usageMasterIds.size() > 0)
    {
      int n = links.size();
      for(int i = 0; i < n; i++)
      {
        Object obj[] = (Object[])links.get(i);
        if(usageMasterIds.contains(obj[1]))
          filteredLinks.add(obj);
      }

    }
    return filteredLinks;
  }

  private ObjectIdentifier getObjectId(Persistable obj)
  {
    return PersistenceHelper.getObjectIdentifier(obj);
  }

  /**
   * Joins each input model iteration to reference links on its master. It then requires that the
   * link's A-side iteration and the model iteration belong to the same as-stored configuration,
   * and that the A-side membership also meets the owner expression from EPMAsStoredHelper.
   */
  private List findAsStoredReferencesTo(List models)
    throws WTException
  {
    QuerySpec qs = new QuerySpec();
    int relatedDrawingIndex = qs.appendClassList(EPMDocument.class, false);
    int assocLinkIndex = qs.appendClassList(EPMReferenceLink.class, false);
    int assocAsStoredIndex = qs.appendClassList(EPMAsStoredMember.class, false);
    int modelAsStoredIndex = qs.appendClassList(EPMAsStoredMember.class, false);
    qs.appendSelect(new ClassAttribute(EPMReferenceLink.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {
      assocLinkIndex
    }, false);
    qs.appendSelect(new ClassAttribute(EPMReferenceLink.class, "roleAObjectRef.key.id"), new int[] {
      assocLinkIndex
    }, false);
    qs.appendSelect(new ClassAttribute(EPMReferenceLink.class, "roleBObjectRef.key.id"), new int[] {
      assocLinkIndex
    }, false);
    qs.appendWhere(EPMQueryHelper.buildExpression(EPMDocument.class, "thePersistInfo.theObjectIdentifier.id", EPMQueryHelper.extractIds(models)), relatedDrawingIndex);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(EPMDocument.class, "masterReference.key.id", EPMReferenceLink.class, "roleBObjectRef.key.id"), relatedDrawingIndex, assocLinkIndex);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(EPMReferenceLink.class, "roleAObjectRef.key.id", EPMAsStoredMember.class, "roleBObjectRef.key.id"), assocLinkIndex, assocAsStoredIndex);
    qs.appendAnd();
    qs.appendWhere(EPMAsStoredHelper.getOwnerWhereExpression(true), assocAsStoredIndex);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(EPMAsStoredMember.class, "roleAObjectRef.key.id", EPMAsStoredMember.class, "roleAObjectRef.key.id"), assocAsStoredIndex, modelAsStoredIndex);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(EPMAsStoredMember.class, "roleBObjectRef.key.id", EPMDocument.class, "thePersistInfo.theObjectIdentifier.id"), modelAsStoredIndex, relatedDrawingIndex);
    // optimizer hint for the model's as-stored member table
    FromClause fc = qs.getFromClause();
    StringBuffer sb = new StringBuffer(" index(");
    sb.append(fc.getAliasAt(modelAsStoredIndex));
    sb.append(", EPMAsStoredMember$COMPOSITE1) ");
    qs.appendHint(sb.toString());
    QueryResult qr = PersistenceHelper.manager.find(qs);
    List results = new ArrayList(qr.size());
    while(qr.hasMoreElements())
    {
      Object obj[] = (Object[])(Object[])qr.nextElement();
      // Selected columns come back as BigDecimal in append order: index 0 is the link id, 1 its
      // role A and 2 its role B, hence the reordering into {A-side iteration, model master, link}.
      results.add(new LinkProxy(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((BigDecimal)obj[1]).longValue()), ObjectIdentifier.newObjectIdentifier(EPMDocumentMaster.class, ((BigDecimal)obj[2]).longValue()), ObjectIdentifier.newObjectIdentifier(EPMReferenceLink.class, ((BigDecimal)obj[0]).longValue())));
    }
    return results;
  }

  /**
   * For each model master, maps the drawing iterations on all its reference links, and on its
   * found links, to drawing masters. Every master not covered by a found link is added as the
   * master object itself. If drawings D1 and D2 reference a model but only D1 is in its as-stored
   * configuration, D2's master is loaded into drawingObjectCache and added.
   */
  private void findMissingAssociation(Map models, Map drawings, List drawingAsStored, List foundLinks)
    throws WTException
  {
    Map drawingMap = LinkProxy.sortByRole(drawingAsStored, LinkProxy.Role.ROLEB);
    Map foundMap = LinkProxy.sortByRole(foundLinks, LinkProxy.Role.ROLEB);
    for(Iterator it = drawingMap.keySet().iterator(); it.hasNext();)
    {
      Object modelId = it.next();
      Set allDrawings = LinkProxy.getRole((List)drawingMap.get(modelId), LinkProxy.Role.ROLEA);
      Set foundDrawings = null;
      List list = (List)foundMap.get(modelId);
      // A model with no found links is compared against an empty set, so all its drawings count as
      // missing.
      foundDrawings = list == null ? Collections.EMPTY_SET : LinkProxy.getRole(list, LinkProxy.Role.ROLEA);
      Set missingDrawings = getMasterIds(allDrawings, drawings);
      missingDrawings.removeAll(getMasterIds(foundDrawings, drawings));
      if(missingDrawings.size() > 0)
      {
        drawingObjectCache.find(missingDrawings);
        EPMDocument model = (EPMDocument)models.get(modelId);
        // The loop body sits in the update clause: each missing master id is fetched from the
        // cache and added to the model.
        for(Iterator it2 = missingDrawings.iterator(); it2.hasNext(); add(model, drawingObjectCache.get((ObjectIdentifier)it2.next())));
      }
    }

  }

  /**
   * Each id in versionIds is looked up in drawings, which maps drawing iteration ids to master
   * ids, so the result is a set of drawing master ids in which duplicates collapse.
   */
  private Set getMasterIds(Collection versionIds, Map drawings)
    throws WTException
  {
    Set drawingMasterIds = new HashSet();
    Object masterId;
    for(Iterator it = versionIds.iterator(); it.hasNext(); drawingMasterIds.add(drawings.get(masterId)))
      masterId = it.next();

    return drawingMasterIds;
  }



  /**
   * Named constant that selects how drawings are found; AS_STORED_CONFIG is the only instance
   * defined here.
   */
  public static class Rule
    implements Serializable
  {

    private String name;
    public static final Rule AS_STORED_CONFIG = new Rule("AS_STORED_CONFIG");

    public String getName()
    {
      return name;
    }

    public String toString()
    {
      // Produces the runtime class name, a colon and the rule name; find uses this text in its
      // error message.
      return (new StringBuilder()).append(getClass().getName()).append(":").append(name).toString();
    }

    /**
     * An overload taking Rule, not an override of Object.equals. find's call resolves here because
     * its argument is typed Rule, and two rules match when their names are equal; a null argument
     * throws NullPointerException.
     */
    public boolean equals(Rule rule)
    {
      return rule.getName().equals(getName());
    }

    /**
     * Protected, so new rules can be created only here or in subclasses.
     */
    protected Rule(String name)
    {
      this.name = name;
    }
  }

}
