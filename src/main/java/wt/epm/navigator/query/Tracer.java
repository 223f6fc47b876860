package wt.epm.navigator.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.NavigationResult;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SelectItem;
import wt.epm.navigator.Selector;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.filter.NavigationFilter2;
import wt.navigation.NavigationCache;
import wt.navigation.NavigationUnit;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Follows a relationship level by level: the other side objects of a level seed the next. The objects, links and
 * the path occurrences through member links make a result graph; a filter manager filters each level, and only
 * what its filters let through is followed. With ESR filtering the members of an external simplified representation
 * are not navigated from, and its adjoining members may be left out as well.
 */
public class Tracer
{
   private final RelationshipHandler handler;
   private final FilterManager filterManager;
   private long nextId;
   private boolean esrFiltering;
   private boolean excludeAdjoiningMembers;
   private final Map<ResultGraph.Node, Set<ResultGraph.PathSegment>> resumedPaths = new HashMap<ResultGraph.Node, Set<ResultGraph.PathSegment>>();

   /**
    * Filters through the navigation filters of the configuration of the handler's relationship.
    */
   public Tracer(RelationshipHandler handler)
   {
      this(handler, filterManagerOf(handler.getRelationship()), 1L);
   }

   public Tracer(RelationshipHandler handler, FilterManager filterManager)
   {
      this(handler, filterManager, 1L);
   }

   /**
    * @param firstId the id of the first path occurrence this tracer makes
    */
   public Tracer(RelationshipHandler handler, FilterManager filterManager, long firstId)
   {
      this.handler = handler;
      this.filterManager = filterManager;
      this.nextId = firstId;
   }

   private static FilterManager filterManagerOf(Relationship relationship)
   {
      Configuration config = null == relationship ? null : relationship.getConfiguration();
      List<NavigationFilter2> filters = null == config ? Collections.<NavigationFilter2>emptyList() : config.getNavigationFilters();
      return new FilterManager(filters, CollectionsHelper.EMPTY_VALUED_MAP, false);
   }

   public FilterManager getFilterManager()
   {
      return filterManager;
   }

   /**
    * @param esrFiltering whether the members of an external simplified representation are not navigated from
    */
   public void setESRFiltering(boolean esrFiltering)
   {
      this.esrFiltering = esrFiltering;
   }

   /**
    * @param exclude whether, with ESR filtering, the members of an external simplified representation are left out
    */
   public void excludeAdjoiningMembersOfESR(boolean exclude)
   {
      this.excludeAdjoiningMembers = exclude;
   }

   /**
    * @return the id of the last path occurrence made, one less than the first when none was
    */
   public long getLatestIdInUse()
   {
      return nextId - 1L;
   }

   /**
    * @param expandOnce whether an object reached again is not navigated from again
    * @param levels the levels to follow; below 0 until no new objects are reached
    * @return the graph of all levels, with the rows in the columns of the handler's selector
    */
   public ResultGraph trace(WTCollection seeds, boolean expandOnce, int levels) throws WTException
   {
      ResultGraph graph = new ResultGraph(handler.getSelector());
      Set<ResultGraph.Node> roots = new LinkedHashSet<ResultGraph.Node>();
      for (Iterator i = seeds.persistableIterator(); i.hasNext();) {
         roots.add(graph.addRootNode((Persistable) i.next()));
      }
      expand(graph, roots, expandOnce, levels);
      return graph;
   }

   /**
    * Goes on from the ends of paths that an earlier trace left unexpanded: those paths stand hidden in the graph,
    * above the paths that go on from them.
    */
   public ResultGraph resume(WTCollection seeds, Set<UnfinishedPath> unfinishedPaths, int levels) throws WTException
   {
      ResultGraph graph = new ResultGraph(handler.getSelector());
      Set<ResultGraph.Node> roots = new LinkedHashSet<ResultGraph.Node>();
      for (Iterator i = seeds.persistableIterator(); i.hasNext();) {
         roots.add(graph.addRootNode((Persistable) i.next()));
      }
      for (UnfinishedPath unfinished : unfinishedPaths) {
         ResultGraph.Node end = graph.addRootNode(unfinished.end);
         roots.add(end);
         ResultGraph.PathSegment segment = graph.createPathSegment(unfinished.path);
         segment.setHidden(true);
         add(resumedPaths, end, segment);
      }
      expand(graph, roots, true, levels);
      return graph;
   }

   private void expand(final ResultGraph graph, Set<ResultGraph.Node> seeds, final boolean expandOnce, final int levels)
         throws WTException
   {
      Selector selector = handler.getSelector();
      final int otherSide = selector.getIndexOf(ClassAlias.OTHERSIDE);
      final int seedColumn = selector.isSelected(SelectItem.SEED) ? selector.getIndexOf(SelectItem.SEED) : selector.getIndexOf(SelectItem.SEED_ID);
      final int linkColumn = selector.getIndexOf(SelectItem.LINK);
      final Set<ResultGraph.Node> reached = new LinkedHashSet<ResultGraph.Node>(seeds);
      Set<ResultGraph.Node> current = seeds;
      for (int level = 0; (levels < 0 || level < levels) && !current.isEmpty(); level++) {
         WTHashSet objects = new WTHashSet();
         for (ResultGraph.Node node : current) {
            objects.add(node.getUnderlyingObject());
         }
         final Set<ResultGraph.Edge> edges = new LinkedHashSet<ResultGraph.Edge>();
         final Set<ResultGraph.Node> others = new LinkedHashSet<ResultGraph.Node>();
         final Set<ResultGraph.Node> adjoining = new LinkedHashSet<ResultGraph.Node>();
         final WTSet esrs = esrFiltering ? NavigatorUtils.extractESRs(objects) : new WTHashSet();
         handler.process(new CollectionSeedSource(objects), new ResultCollector() {
            public void addRow(Object[] row) throws WTException {
               ResultGraph.Element parent = seedColumn < 0 ? null : graph.getElement(row[seedColumn]);
               boolean ofESR = parent instanceof ResultGraph.Node && esrs.contains(((ResultGraph.Node) parent).getUnderlyingObject());
               if (ofESR && excludeAdjoiningMembers) {
                  return;
               }
               graph.addRow(row);
               Object object = otherSide < 0 ? null : row[otherSide];
               if (object instanceof Persistable) {
                  ResultGraph.Node child = graph.createNode((Persistable) object);
                  others.add(child);
                  if (ofESR) {
                     adjoining.add(child);
                  }
                  Object link = linkColumn < 0 ? null : row[linkColumn];
                  if (parent instanceof ResultGraph.Node && link instanceof BinaryLink) {
                     edges.add(graph.createEdge((ResultGraph.Node) parent, child, (BinaryLink) link));
                  }
               }
            }
         });
         Set<ResultGraph.PathSegment> paths = extendPaths(graph, current, edges);
         Set<ResultGraph.Node> traversed = others;
         if (null != filterManager && filterManager.hasFilters()) {
            List<NavigationUnit> units = new ArrayList<NavigationUnit>(NavigationUnitBuilder.build(NavigationResult.FilterMode.ALL, edges, paths));
            filterManager.filter(units);
            traversed = ResultGraph.Edge.getChildren(NavigationResult.FilterMode.RETAINED.traverse(edges));
         }
         Set<ResultGraph.Node> next = new LinkedHashSet<ResultGraph.Node>();
         for (ResultGraph.Node child : traversed) {
            if (adjoining.contains(child)) {
               continue;
            }
            if (reached.add(child) || (!expandOnce && levels >= 0)) {
               next.add(child);
            }
         }
         current = next;
      }
   }

   /**
    * The paths through the member links of a level: under each unexpanded path that ends at the link's parent, or
    * a new top-level path from a parent that no path reaches. The paths ending at the level's seeds are expanded.
    */
   private Set<ResultGraph.PathSegment> extendPaths(ResultGraph graph, Set<ResultGraph.Node> seeds, Set<ResultGraph.Edge> edges)
         throws WTException
   {
      Map<ResultGraph.Node, Set<ResultGraph.PathSegment>> ending = new HashMap<ResultGraph.Node, Set<ResultGraph.PathSegment>>();
      for (ResultGraph.Node seed : seeds) {
         Set<ResultGraph.PathSegment> segments = new LinkedHashSet<ResultGraph.PathSegment>();
         for (ResultGraph.Edge edge : seed.getParentEdges()) {
            for (ResultGraph.PathSegment segment : edge.getPathSegments()) {
               if (!segment.isExpanded()) {
                  segments.add(segment);
               }
            }
         }
         Set<ResultGraph.PathSegment> resumed = resumedPaths.remove(seed);
         if (null != resumed) {
            segments.addAll(resumed);
         }
         ending.put(seed, segments);
      }
      Set<ResultGraph.PathSegment> created = new LinkedHashSet<ResultGraph.PathSegment>();
      for (ResultGraph.Edge edge : edges) {
         if (!edge.supportsPaths()) {
            continue;
         }
         EPMMemberLink link = (EPMMemberLink) edge.getUnderlyingObject();
         Set<ResultGraph.PathSegment> parents = ending.get(edge.getParent());
         if (null == parents || parents.isEmpty()) {
            created.add(graph.createPathSegment(PathOccurrence.newPathOccurrence(null, link, nextId++)));
         } else {
            for (ResultGraph.PathSegment parent : parents) {
               created.add(graph.createPathSegment(PathOccurrence.newPathOccurrence(parent.getUnderlyingObject(), link, nextId++)));
            }
         }
      }
      for (Set<ResultGraph.PathSegment> segments : ending.values()) {
         for (ResultGraph.PathSegment segment : segments) {
            segment.setExpanded(true);
         }
      }
      return created;
   }

   private static <K, V> void add(Map<K, Set<V>> map, K key, V value)
   {
      Set<V> values = map.get(key);
      if (null == values) {
         values = new LinkedHashSet<V>();
         map.put(key, values);
      }
      values.add(value);
   }

   /**
    * A path occurrence left unexpanded, with the iteration at its end that a resumed trace goes on from. Stored, it
    * keeps the end's identifier; {@link #inflate} takes the end back from a navigation cache.
    */
   public static class UnfinishedPath implements Serializable
   {
      private static final long serialVersionUID = 1L;

      private final PathOccurrence path;
      private transient Iterated end;
      private final ObjectIdentifier endKey;

      public UnfinishedPath(PathOccurrence path, Iterated end)
      {
         this.path = path;
         this.end = end;
         this.endKey = null == end ? null : PersistenceHelper.getObjectIdentifier(end);
      }

      /**
       * The path of a segment, up to the node at its end.
       */
      public UnfinishedPath(ResultGraph.PathSegment segment)
      {
         this(segment.getUnderlyingObject(), (Iterated) segment.getChildNode().getUnderlyingObject());
      }

      /**
       * @return the paths that end at one of the objects
       */
      public static Set<UnfinishedPath> endsAt(Set<UnfinishedPath> paths, WTCollection objects)
      {
         Set<UnfinishedPath> ending = new LinkedHashSet<UnfinishedPath>();
         for (UnfinishedPath path : paths) {
            if (null != path.endKey && objects.contains(path.endKey)) {
               ending.add(path);
            }
         }
         return ending;
      }

      /**
       * Takes the member links of the paths and the iterations at their ends from the cache, where they aren't at hand.
       */
      public static void inflate(Set<UnfinishedPath> paths, NavigationCache cache) throws WTException
      {
         Collection<PathOccurrence> occurrences = new ArrayList<PathOccurrence>(paths.size());
         Set<ObjectIdentifier> ends = new HashSet<ObjectIdentifier>();
         for (UnfinishedPath path : paths) {
            occurrences.add(path.path);
            if (null == path.end && null != path.endKey) {
               ends.add(path.endKey);
            }
         }
         PathOccurrence.inflate(occurrences, cache);
         if (ends.isEmpty()) {
            return;
         }
         Map byId = EPMHelper.indexById(cache.getCachedObjects(ends));
         for (UnfinishedPath path : paths) {
            if (null == path.end && null != path.endKey) {
               path.end = (Iterated) byId.get(path.endKey);
            }
         }
      }

      @Override
      public int hashCode()
      {
         return path.hashCode();
      }

      @Override
      public boolean equals(Object other)
      {
         return other instanceof UnfinishedPath && path.equals(((UnfinishedPath) other).path);
      }
   }
}
