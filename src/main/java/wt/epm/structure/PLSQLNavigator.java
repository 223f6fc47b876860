package wt.epm.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.util.EPMCache;
import wt.epm.util.EPMFilter;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.fc.ObjectIdentifier;
import wt.pom.PersistentObjectManager;
import wt.util.WTException;

/**
 * Static helpers that run EPMStructure navigation queries and narrow the returned link proxies per
 * owner or per master. All methods are stateless apart from the caches passed in.
 */
public class PLSQLNavigator
{

  /**
   * Conducts a navigation query against EPMStructure PLSQL functions.
   *
   * @param  query  Query to execute.
   * @return List of results from the query.
   * @exception  WTException  Thrown if an error is encountered.
   * @see  NavigateQuery
   */
  public static List navigate(NavigateQuery query)
    throws WTException
  {
    Object results[] = new Object[0];
    // No null check here, unlike navigateIterationToMaster, so buildResults receives whatever
    // executeCall returns.
    return query.buildResults((Object[])PersistentObjectManager.getPom().executeCall(query.getSQLFunctionName(), query.getSQLFunctionParameters(), query.getSQLFunctionReturnType()));
  }

  /**
   * Conducts an iteration to master navigation query against EPMStructure
   * PLSQL functions.
   *
   * @param  query  Query to execute.
   * @return List of results from the query.
   * @exception  WTException  Thrown if an error is encountered.
   * @see  NavigateToMasterQuery
   */
  public static List navigateIterationToMaster(NavigateToMasterQuery query)
    throws WTException
  {
    Object results[] = new Object[0];
    results = (Object[])PersistentObjectManager.getPom().executeCall(query.getSQLFunctionName(), query.getSQLFunctionParameters(), query.getSQLFunctionReturnType());
    // A null result from the call is treated as no rows, so buildResults always receives an array.
    if(results == null)
      results = new Object[0];
    return query.buildResults(results);
  }

  /**
   * Extracts the latest iterations contained in the collection.
   *
   * @param  links  Link proxies to extract values from.
   * @param  role  Role which points at the latest iterations.
   * @param  cache  Cache to be used to resolve revisions.
   * @return List of link data whose iterations are the latest revision.
   * @throws WTException Thrown if an error is encountered.
   */
  public static List filterOnLatest(Collection links, LinkProxy.Role role, EPMCache.ObjectCache cache)
    throws WTException
  {
    return filter(links, role, cache, EPMFilters.LATEST);
  }

  /**
   * Extracts the iterations contained in the collection matching the supplied
   * filter.
   *
   * @param  links  Link proxies to extract values from.
   * @param  role  Role which points at the latest iterations.
   * @param  cache  Cache to be used.
   * @param  filter  Filter to be applied to the iterations.
   * @return List of link data whose iterations match the filter.
   * @throws WTException Thrown if an error is encountered.
   */
  public static List filter(Collection links, LinkProxy.Role role, EPMCache.ObjectCache cache, EPMFilter filter)
    throws WTException
  {
    LinkProxy.Role ownerRole = role.getOtherSideRole();
    // Loads every role-side object into the cache in one batch, so the per-owner filterLinks calls
    // below hit the cache instead of querying once per owner.
    cache.find(LinkProxy.getRole(links, role));
    // Links are grouped by the opposite role so the filter is applied separately within each
    // owner's set of links.
    Map index = LinkProxy.sortByRole(links, ownerRole);
    List rVal = new ArrayList();
    for(Iterator it = index.keySet().iterator(); it.hasNext();)
    {
      ObjectIdentifier ownerId = (ObjectIdentifier)it.next();
      rVal.addAll(filterLinks((List)index.get(ownerId), role, cache, filter));
    }
    return rVal;
  }

  private static List filterLinks(List links, LinkProxy.Role role, EPMCache.ObjectCache cache, EPMFilter filter)
    throws WTException
  {
    // An owner with no links yields an empty list without touching the cache or the filter.
    if(links.size() == 0)
      return new ArrayList();
    // The filter returns the kept objects, and indexing them by id lets each link be kept only
    // when its role id survived the filter.
    Map index = EPMHelper.indexById((List)filter.filter(cache.find(LinkProxy.getRole(links, role))));
    List rVal = new ArrayList();
    for(Iterator it = links.iterator(); it.hasNext();)
    {
      LinkProxy proxy = (LinkProxy)it.next();
      if(index.containsKey(proxy.getRole(role)))
        rVal.add(proxy);
    }
    return rVal;
  }

  /**
   * Same grouping as the ObjectCache overload, but kept objects are matched by version through the
   * VersionCache.
   */
  public static List filter(Collection links, LinkProxy.Role role, EPMCache.VersionCache cache, EPMFilter filter)
    throws WTException
  {
    LinkProxy.Role ownerRole = role.getOtherSideRole();
    cache.find(LinkProxy.getRole(links, role));
    Map index = LinkProxy.sortByRole(links, ownerRole);
    List rVal = new ArrayList();
    for(Iterator it = index.keySet().iterator(); it.hasNext();)
    {
      Object ownerId = it.next();
      rVal.addAll(filterLinks((List)index.get(ownerId), role, cache, filter));
    }
    return rVal;
  }

  private static List filterLinks(List links, LinkProxy.Role role, EPMCache.VersionCache cache, EPMFilter filter)
    throws WTException
  {
    if(links.size() == 0)
      return new ArrayList();
    // Indexed by version rather than by id, so proxy.getRole(role) must return a value comparable
    // to those version keys.
    Map index = EPMHelper.indexByVersion((List)filter.filter(cache.find(LinkProxy.getRole(links, role))));
    List rVal = new ArrayList();
    for(Iterator it = links.iterator(); it.hasNext();)
    {
      LinkProxy proxy = (LinkProxy)it.next();
      if(index.containsKey(proxy.getRole(role)))
        rVal.add(proxy);
    }
    return rVal;
  }

  /**
   * Selects, per master, the links whose role points at the iteration chosen
   * by the cache's config spec.
   *
   * @param links  Rows of {link proxy, master id}.
   * @param role  Role pointing at the iterations.
   * @param cache  Cache resolving masters to iterations by config spec.
   * @param missingAllowed  Whether to create links for unmatched masters.
   * @return List of selected link proxies.
   * @throws WTException Thrown if an error is encountered.
   */
  public static List filterByConfigSpec(Collection links, LinkProxy.Role role, EPMCache.IterationCache cache, boolean missingAllowed)
    throws WTException
  {
    // Each row is {link proxy, master id}. The map relates the iteration on the role side to its
    // master, so getSelected can look up the master of each link.
    LinkProxy.Role masterRole = role.getOtherSideRole();
    Map otherSide = new HashMap();
    Iterator it = links.iterator();
    while(it.hasNext())
    {
      Object[] row = (Object[])it.next();
      otherSide.put(((LinkProxy)row[0]).getRole(role), row[1]);
    }
    // Resolves each distinct master once through the config spec. The second argument is passed to
    // the cache's find exactly as here.
    cache.find(EPMHelper.removeDuplicates(EPMHelper.extractObjects(links, 1)), true);
    Map index = LinkProxy.sortByRole(EPMHelper.extractObjects(links, 0), masterRole);
    List rVal = new ArrayList();
    for(Iterator it2 = index.keySet().iterator(); it2.hasNext();)
    {
      ObjectIdentifier masterId = (ObjectIdentifier)it2.next();
      rVal.addAll(getSelected((List)index.get(masterId), role, otherSide, cache, missingAllowed));
    }
    return rVal;
  }

  /**
   * Keeps at most one link per master, because later puts for the same master replace earlier
   * ones. A link whose iteration is the one the config spec selected is always stored, even over a
   * substitute link. When missing values are allowed and nothing is stored yet for the master, a
   * new link is built from the selected iteration and this link's other side, with a null link id.
   */
  private static Collection getSelected(List links, LinkProxy.Role role, Map otherSideMap, EPMCache.IterationCache cache, boolean missingValuesAllowed)
    throws WTException
  {
    Map rVal = new HashMap();
    for(int i = 0, n = links.size(); i < n; i++)
    {
      LinkProxy proxy = (LinkProxy)links.get(i);
      ObjectIdentifier versionId = (ObjectIdentifier)proxy.getRole(role);
      ObjectIdentifier masterId = (ObjectIdentifier)otherSideMap.get(versionId);
      ObjectIdentifier selectedId = cache.getIterationId(masterId);
      if(versionId.equals(selectedId))
      {
        rVal.put(masterId, proxy);
        continue;
      }
      if(missingValuesAllowed && !rVal.containsKey(masterId))
      {
        LinkProxy.Role sideB = role.getOtherSideRole();
        ObjectIdentifier valB = (ObjectIdentifier)proxy.getRole(sideB);
        ObjectIdentifier sideA_id = selectedId;
        ObjectIdentifier sideA_id2 = valB;
        // The constructor takes role A first, so the two ids are swapped when the other side is
        // role A.
        if(sideB == LinkProxy.RoleA)
        {
          sideA_id = valB;
          sideA_id2 = selectedId;
        }
        rVal.put(masterId, new LinkProxy(sideA_id, sideA_id2, null));
      }
    }
    return rVal.values();
  }

}
