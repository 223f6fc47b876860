package wt.epm.navigator.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.NavigationResult;
import wt.epm.util.log.EPMLogger;
import wt.epm.util.log.EPMProfiler;
import wt.navigation.NavigationUnit;
import wt.util.WTException;

/**
 * Builds navigation units.
 * Unit is a pair (parent, child) for which we want to retrieve links between object (parent) and
 * object (child).
 * Each unit groups the non-hidden edges and the non-hidden path segments found between the same
 * pair of nodes.
 */

class NavigationUnitBuilder {

  /**
   * Build of navigation units for FilterMode given ResultGraph. Fetches existing edges and paths, separates them by units and returns resulting
   * collection.
   * @param filterMode FilterMode of incoming navigation result
   * @param resultGraph incoming navigation result
   * @return collection of navigation units
   * @throws WTException in case of build problems
   */
  public static List<NavigationUnit> build(NavigationResult.FilterMode filterMode, ResultGraph resultGraph) throws WTException {

    EPMProfiler profiler = EPMProfiler.getProfiler();
    EPMProfiler.ProfilerOperation operation = null != profiler ? profiler.startOperation(NavigationUnitBuilder.class) : null;

    List<NavigationUnit> units = build(filterMode, resultGraph, profiler);

    if (null != operation) operation.markAsComplete("build( %1$s, resultGraph ) built %2$d units", filterMode, units.size());

    if (logger.isDebugEnabled()) {
      logger.debug("");
      logger.debug("build( %1$s, resultGraph ) built %2$d units", filterMode, units.size());
      logger.debug("");
      if (logger.isTraceEnabled()) EPMNavigationUnit.debug(logger, units);
    }

    return units;
  }

  /**
   * Level by level build of navigation units for FilterMode given ResultGraph.
   * @param filterMode FilterMode of incoming navigation result
   * @param resultGraph incoming navigation result
   * @return collection of navigation units
   * @throws WTException in case of build problems
   */
  private static List<NavigationUnit> build(NavigationResult.FilterMode filterMode, ResultGraph resultGraph, EPMProfiler profiler) throws WTException {

    List<NavigationUnit> units = new ArrayList<>();

    Set<ResultGraph.PathSegment> parentPaths = resultGraph.getTopLevelPaths();
    Set<ResultGraph.Edge> parentEdges = ResultGraph.Node.getChildEdges(resultGraph.getRootNodes());
    
    // now we should remove from parentEdges edges presented in top level paths
    Set<ResultGraph.Edge> allParentEdges = ResultGraph.PathSegment.getEdges(parentPaths);
    // Edges already carried by a top-level path are dropped here so the same link is not built
    // twice, once as an edge and once as a path segment.
    parentEdges.removeAll(allParentEdges);

    // Filtering is applied after the path edges are removed, so the filter never sees edges that
    // paths already cover.
    parentEdges = filterMode.retain(parentEdges);
    parentPaths = filterMode.retain(parentPaths);

    /*
     * For paths based navigation processing there are two cases:
     *   - no edge presented in path
     *   - there are edges presented in path
     *
     *   For these cases all intermediate nodes should be excluded.
     *   Thus with respect to these intermediate nodes parent edges
     *   should be collected
     */
    Set<ResultGraph.Node> excludedNodes = new HashSet<>();

    //while there are edges or paths to collect as units
    int level = 1;
    // Each pass handles one level of the graph; the loop ends only when filtering leaves no edges
    // and no paths for the next level, so an empty result graph yields an empty list.
    while (!parentEdges.isEmpty() || !parentPaths.isEmpty()) {

      EPMProfiler.ProfilerOperation operation = null != profiler ? profiler.startOperation(NavigationUnitBuilder.class) : null;

      //build units from edges and paths of current level
      units.addAll(build(parentEdges, parentPaths, profiler));

      //add parent nodes to the excluded set
      excludedNodes.addAll(ResultGraph.Edge.getParents(parentEdges));

      //collect nodes from the next level
      Set<ResultGraph.Node> childNodes = ResultGraph.Edge.getChildren(filterMode.traverse(parentEdges));
      // exclude parents
      childNodes.removeAll(excludedNodes);
      Set<ResultGraph.Edge> childEdges = ResultGraph.Node.getChildEdges(childNodes);

      //add child nodes of current paths for the next level
      Set<ResultGraph.PathSegment> childPaths = ResultGraph.PathSegment.getChildren(parentPaths);

      // for the parent node of each child path, also take its edges
      // that cannot be supported within paths
      Iterator<ResultGraph.PathSegment> childPathsIterator = childPaths.iterator();
      while (childPathsIterator.hasNext()) {
        ResultGraph.PathSegment pathSegment = childPathsIterator.next();
        // Edges of a path segment's parent that cannot be expressed as paths would otherwise be
        // lost, since that parent is reached through paths, not edges.
        Iterator<ResultGraph.Edge> childsParentEdgesIterator = pathSegment.getEdge().getParent().getChildEdges().iterator();
        while (childsParentEdgesIterator.hasNext()) {
          ResultGraph.Edge parentsEdge = childsParentEdgesIterator.next();
          if (!parentsEdge.supportsPaths()) {
            childEdges.add(parentsEdge);
          }
        }
      }

      //filter if necessary child edges/paths for the next level
      parentEdges = filterMode.retain(childEdges);
      // Both sets are replaced, not merged, so each level only sees what the previous level
      // produced.
      parentPaths = filterMode.retain(childPaths);

      // The level counter advances only when profiling is active; it feeds the profiler message
      // and nothing else.
      if (null != operation) operation.markAsComplete("build level #%1$d", level++);
    }

    return units;
  }

  /**
   * Build of navigation units for FilterMode. Fetches existing edges and paths, separates them by units and returns resulting
   * collection.
   * @param filterMode FilterMode of incoming navigation result
   * @param edges edges of incoming navigation result
   * @param paths paths of incoming navigation result
   * @return collection of navigation units
   * @throws WTException in case of build problems
   */
  public static List<EPMNavigationUnit> build(NavigationResult.FilterMode filterMode, Set<ResultGraph.Edge> edges, Set<ResultGraph.PathSegment> paths) throws WTException {

    EPMProfiler profiler = EPMProfiler.getProfiler();
    EPMProfiler.ProfilerOperation operation = null != profiler ? profiler.startOperation(NavigationUnitBuilder.class) : null;

    // Filtering happens here, so the private build methods expect edges and paths that are already
    // filtered.
    List<EPMNavigationUnit> units = build(filterMode.retain(edges), filterMode.retain(paths));

    // The logged counts are of the unfiltered input, while the unit count is after filtering.
    if (null != operation) operation.markAsComplete("build( %1$s, %2$d edges, %3$d paths ) built %4$d units", filterMode, edges.size(), paths.size(), units.size());

    if (logger.isDebugEnabled()) {
      logger.debug("");
      logger.debug("build( %1$s, %2$d edges, %3$d paths ) built %4$d units", filterMode, edges.size(), paths.size(), units.size());
      logger.debug("");
      if (logger.isTraceEnabled()) EPMNavigationUnit.debug(logger, units);
    }

    return units;
  }

  /**
   * Profiled build of navigation units for already filtered edges and paths.
   * @param edges edges of incoming navigation result
   * @param paths paths of incoming navigation result
   * @return collection of navigation units
   * @throws WTException in case of build problems
   */
  private static List<EPMNavigationUnit> build(Set<ResultGraph.Edge> edges, Set<ResultGraph.PathSegment> paths, EPMProfiler profiler) throws WTException {
    EPMProfiler.ProfilerOperation operation = null != profiler ? profiler.startOperation(NavigationUnitBuilder.class) : null;

    List<EPMNavigationUnit> units = build(edges, paths);

    if (null != operation) operation.markAsComplete("build( %1$d edges, %2$d paths ) built %3$d units", edges.size(), paths.size(), units.size());

    return units;
  }

  /**
   * Build of navigation units each containing edges and paths grouped by (Parent, Child) pair.
   * @param edges edges to group into unit
   * @param paths paths to group into unit
   * @return collection of navigation units
   * @throws WTException in case of build problems
   */
  private static List<EPMNavigationUnit> build(Set<ResultGraph.Edge> edges, Set<ResultGraph.PathSegment> paths) throws WTException {

    // make a union of edges and edges from paths
    Set<ResultGraph.Edge> allEdges = new HashSet<ResultGraph.Edge>(edges);
    // Edges inside paths are merged with the plain edges so that every (parent, child) pair
    // reached either way gets a unit.
    allEdges.addAll(ResultGraph.PathSegment.getEdges(paths));
    
    Map<ResultGraph.Node, Set<ResultGraph.Edge>> edgesByParentNode = ResultGraph.Edge.sortByParent(allEdges);
    Map<ResultGraph.Node, Set<ResultGraph.PathSegment>> pathsByParentMode = ResultGraph.PathSegment.sortByParentNode(paths);

    List<EPMNavigationUnit> units = new ArrayList<EPMNavigationUnit>();
    // Units are created per child of the merged edge set; a child reached only by paths still has
    // its path edge here, so it is not skipped.
    for (ResultGraph.Node parentNode : edgesByParentNode.keySet()) {

      Set<ResultGraph.Edge> parentEdges = edgesByParentNode.get(parentNode);
      Map<ResultGraph.Node, Set<ResultGraph.Edge>> sortedEdges = ResultGraph.Edge.sortByChild(parentEdges);

      // A parent with no path segments takes the else branch and gets units holding edges only.
      Set<ResultGraph.PathSegment> PathSegments = pathsByParentMode.get(parentNode);
      if (null != PathSegments) {
        Map<ResultGraph.Node, Set<ResultGraph.PathSegment>> sortedPaths = ResultGraph.PathSegment.sortByChildNode(PathSegments);
        for (ResultGraph.Node childNode : sortedEdges.keySet()) {
          Set<ResultGraph.Edge> unitEdges = excludeHiddenEdges(sortedEdges.get(childNode));
          // A child with edges but no paths under this parent gets an empty, immutable path set.
          Set<ResultGraph.PathSegment> unitPaths = sortedPaths.containsKey(childNode) ? excludeHiddenPaths(sortedPaths.get(childNode)) : Collections.<ResultGraph.PathSegment>emptySet();
          // Hidden edges and paths are dropped after grouping, so a unit can have empty edge and
          // path sets but still names its pair.
          units.add(new EPMNavigationUnit(parentNode, childNode, unitEdges, unitPaths));
        }

      } else {
        for (ResultGraph.Node childNode : sortedEdges.keySet()) {
          Set<ResultGraph.Edge> unitEdges = excludeHiddenEdges(sortedEdges.get(childNode));
          units.add(new EPMNavigationUnit(parentNode, childNode, unitEdges, Collections.<ResultGraph.PathSegment>emptySet()));
        }

      }
    }

    return units;
  }

  /**
   * Returns a new set; the input set is left as it was.
   */
  private static Set<ResultGraph.Edge> excludeHiddenEdges(Set<ResultGraph.Edge> edges) {

    Set<ResultGraph.Edge> nonHiddenEdges = new HashSet<ResultGraph.Edge>(edges.size());

    for (ResultGraph.Edge edge : edges) {
      if (!edge.isHidden()) {
        nonHiddenEdges.add(edge);
      }
    }

    return nonHiddenEdges;
  }

  private static Set<ResultGraph.PathSegment> excludeHiddenPaths(Set<ResultGraph.PathSegment> paths) {

    Set<ResultGraph.PathSegment> nonHiddenPaths = new HashSet<ResultGraph.PathSegment>(paths.size());

    for (ResultGraph.PathSegment path : paths) {
      if (!path.isHidden()) {
        nonHiddenPaths.add(path);
      }
    }

    return nonHiddenPaths;
  }

  private static final EPMLogger logger = EPMLogger.getLogger(NavigationUnitBuilder.class);
}
