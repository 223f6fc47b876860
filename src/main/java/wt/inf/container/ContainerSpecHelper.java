/*
 * Builds the query statements that find objects held in containers, and the containers themselves,
 * from a ContainerSpec. getStatementForSearchClasses first decides whether the chosen containers
 * must be expanded along the configured parent-to-child container paths. It then builds a
 * container subquery, either hierarchy unions or team-membership queries from
 * getStatementForContainersIn, and restricts the search-class query by that subquery, by a fixed
 * id list, or by container class names. When shared objects are wanted and the share map table has
 * rows, that query is unioned with queries reaching shared objects and shared version branches
 * through SharedContainerMap. Subclass sets and container paths are cached in static state shared
 * by all callers.
 */
package wt.inf.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.introspection.ClassInfo;
import wt.org.WTPrincipalReference;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.pom.EmptyTableManager;
import wt.query.AbstractClassTableExpression;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeQuerySpec;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.NullTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.session.SessionHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;

final class ContainerSpecHelper {
   private static final String CLASSNAME = ContainerSpecHelper.class.getName();
   private static final boolean DEBUG;
   private static final DebugWriter LOG;
   /**
    * Computes and caches the container class paths reachable below each container class; created
    * once in the static initializer.
    */
   static final QueryConfig queryConfig;
   /**
    * Maps a class to the unmodifiable set of its valid subclasses, filled on demand by
    * getValidSubClasses and wrapped as a synchronized map.
    */
   private static final Map subClassCache;
   /**
    * Table-index array that points a where condition at from-clause position 0.
    */
   private static final int[] ZERO = new int[]{0};
   /**
    * Attribute paths assembled in the static initializer; for example TARGET_CONTAINER becomes
    * "targetContainerRef.key.id".
    */
   private static final String TARGET_CONTAINER;
   private static final String SHARED_OBJECT;
   private static final String SHARED_VERSION;
   private static final String BRANCH_ID;
   /**
    * One-element list holding ContainerTeamManaged, set as included interfaces on container tables
    * whenever a membership filter is active.
    */
   private static final List MEMBER_INCLUDES;


   /**
    * Returns a query for objects of the search classes that sit in the containers the spec
    * selects. Select state 1 selects ids, 4 selects class names plus ids, and 2 selects whole
    * persistables. The direct query is returned alone unless shared objects are requested, the
    * share map has rows, and some search class is shareable; otherwise the direct and shared
    * queries are unioned.
    */
   static StatementSpec getStatementForSearchClasses(ContainerSpec spec, Class[] searchClasses, int selectState) throws WTException {
      HashSet searchSubClasses = new HashSet();
      // Zero-length when there are no search containers; otherwise filled by
      // checkIfHierarchySpecNeeded, and read only when no hierarchy is needed, in which case every
      // slot has been filled.
      long[] containerIds = new long[spec.getSearchContainers() != null?spec.getSearchContainers().size():0];
      boolean hierarchyNeeded = false;
      // Null when the spec has no result classes; it is read only on the branch that matches
      // objects by the class name of their container reference.
      String[] resultClassNames = spec.getResultClasses() != null?buildConstantExpressionFromResultClasses(spec):null;
      if(spec.getSearchContainers() == null) {
         if(spec.getResultClasses() != null) {
            // Without search containers, hierarchy expansion is needed for no result classes or
            // for a single result class that is exactly WTContainer or ContainerTeamManaged. For
            // example, result classes {X, Y} leave it false, so with membership state 512 objects
            // are matched by their container's class name.
            if(spec.getResultClasses().size() == 1 && (resultClassNames[0].equals(WTContainer.class.getName()) || resultClassNames[0].equals(ContainerTeamManaged.class.getName()))) {
               hierarchyNeeded = true;
            }
         } else {
            hierarchyNeeded = true;
         }
      } else {
         hierarchyNeeded = checkIfHierarchySpecNeeded(spec, containerIds);
      }

      // Union of the valid subclasses of every search class; it later limits the WTContained table
      // and narrows the shareable sets.
      for(int i = 0; i < searchClasses.length; ++i) {
         searchSubClasses.addAll(getValidSubClasses(searchClasses[i], false));
      }

      // Several search classes are queried through the common WTContained table, with exclusions
      // narrowing it back to searchSubClasses.
      Object searchClass = searchClasses.length == 1?searchClasses[0]:WTContained.class;
      StatementSpec containerSpec = null;
      // Sets the session principal as the spec's user when none is set, before any container query
      // is built.
      setSessionUserIfNecessary(spec);
      // A container subquery is built for any membership state other than 512 or when hierarchy
      // expansion is needed; it is requested with select state 1 so it can feed an IN subselect.
      if(spec.getMembershipState() != 512 || hierarchyNeeded) {
         containerSpec = getStatementForContainersIn(spec, 1, hierarchyNeeded, containerIds);
      }

      QuerySpec directSpec = getQuerySpecForDirectlyContainerObjects(spec, searchClasses, selectState, searchSubClasses, resultClassNames, (Class)searchClass, containerSpec, containerIds);
      // Set to 1 when the share map table has no rows, since the shared queries could then match
      // nothing.
      int sharedTableEmpty = 0;
      if(EmptyTableManager.getEmptyTableManager().isTableEmpty(SharedContainerMap.class.getName())) {
         sharedTableEmpty = 1;
      }

      if(!spec.isIncludeShared() || sharedTableEmpty != 0) {
         return directSpec;
      } else {
         // Both sets are copies, so retainAll and removeAll leave the cached sets untouched; the
         // removal makes them disjoint, so no class is matched by both the by-object and the
         // by-version query.
         Set shareableClasses = getShareableClasses(true);
         shareableClasses.retainAll(searchSubClasses);
         Set iteratedShareableClasses = getIteratedShareableClasses(true);
         iteratedShareableClasses.retainAll(searchSubClasses);
         shareableClasses.removeAll(iteratedShareableClasses);
         if(shareableClasses.size() == 0 && iteratedShareableClasses.size() == 0) {
            if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
               LOG.report("ContainerSpecHelper --> There are no shareables in search classes");
            }

            return directSpec;
         } else {
            CompoundQuerySpec compoundSpec = new CompoundQuerySpec();

            try {
               // UNION ALL keeps duplicate rows across the parts for whole-persistable selects,
               // while UNION removes duplicate id or class-name rows.
               if(selectState == 2) {
                  compoundSpec.setSetOperator(SetOperator.UNION_ALL);
               } else {
                  compoundSpec.setSetOperator(SetOperator.UNION);
               }
            } catch (WTPropertyVetoException e) {
               throw new WTContainerException(e);
            }

            compoundSpec.addComponent(directSpec);
            if(shareableClasses.size() != 0) {
               compoundSpec.addComponent(getQuerySpecForSharedObjects(spec, selectState, resultClassNames, (Class)searchClass, containerSpec, shareableClasses, containerIds));
            }

            if(iteratedShareableClasses.size() != 0) {
               compoundSpec.addComponent(getQuerySpecForSharedAndIteratedObjects(spec, selectState, resultClassNames, (Class)searchClass, containerSpec, iteratedShareableClasses, containerIds));
            }

            return compoundSpec;
         }
      }
   }

   /**
    * Returns a query over the containers the spec selects. With membership state 512 it uses the
    * hierarchy spec, or a plain result-class query when there is none; any other state delegates
    * to the team membership queries. When the caller passes hierarchyNeeded false, the check is
    * repeated here, which also fills containerIds.
    */
   static StatementSpec getStatementForContainersIn(ContainerSpec spec, int selectState, boolean hierarchyNeeded, long[] containerIds) throws WTException {
      if(!hierarchyNeeded) {
         hierarchyNeeded = checkIfHierarchySpecNeeded(spec, containerIds);
      }

      if(spec.getMembershipState() == 512) {
         StatementSpec hierarchySpec = getHierarchySpec(spec, selectState);
         // No hierarchy spec exists when there are no search containers, or when the exchange
         // container is included without namespace filtering; every container of the result
         // classes is then returned, limited only by class exclusions.
         if(hierarchySpec == null) {
            QuerySpec resultSpec = getQuerySpecForResultClasses(spec, selectState);
            resultSpec.setAdvancedQueryEnabled(true);
            return resultSpec;
         } else if(selectState == 2) {
            return getQuerySpecForPersistableState(spec, hierarchySpec, containerIds, hierarchyNeeded);
         } else {
            hierarchySpec.setAdvancedQueryEnabled(true);
            if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
               LOG.report("ContainerSpecHelper --> No member query and select oid or reference, return hierarchy spec: " + hierarchySpec);
            }

            return hierarchySpec;
         }
      } else {
         return getStatementSpecForContainerTeamMembership(spec, selectState, containerIds, hierarchyNeeded);
      }
   }

   /**
    * Copies the result class names in the collection's iteration order into an array of the same
    * size.
    */
   private static String[] buildConstantExpressionFromResultClasses(ContainerSpec spec) {
      Iterator iterator = spec.getResultClasses().iterator();
      String[] names = new String[spec.getResultClasses().size()];

      int i;
      for(i = 0; iterator.hasNext(); names[i++] = ((Class)iterator.next()).getName()) {
         ;
      }

      return names;
   }

   private static void setSessionUserIfNecessary(ContainerSpec spec) throws WTException, WTContainerException {
      if(spec.getUser() == null) {
         try {
            spec.setUser(WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal()));
         } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
         }
      }

   }

   /**
    * Selects whole result-class rows whose id is in the hierarchy subselect when expansion is
    * needed, or else in the fixed containerIds list.
    */
   private static StatementSpec getQuerySpecForPersistableState(ContainerSpec spec, StatementSpec hierarchySpec, long[] containerIds, boolean hierarchyNeeded) throws WTException, QueryException {
      QuerySpec resultSpec = getQuerySpecForResultClasses(spec, 2);
      resultSpec.setAdvancedQueryEnabled(true);
      if(hierarchyNeeded) {
         resultSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(hierarchySpec)), WTContainerHelper.ZERO);
      } else {
         resultSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(containerIds)), WTContainerHelper.ZERO);
      }

      if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
         LOG.report("ContainerSpecHelper --> No member query and full persistable selected, use wrapper query spec: " + resultSpec);
      }

      return resultSpec;
   }

   /**
    * With one result class, the query targets that class's own table; with several, it targets
    * WTContainer and excludes every descendant that is not a subclass of some result class.
    */
   private static final QuerySpec getQuerySpecForResultClasses(ContainerSpec spec, int selectState) throws WTException {
      QuerySpec resultSpec = new QuerySpec();
      if(spec.getResultClasses().size() == 1) {
         Class resultClass = (Class)spec.getResultClasses().iterator().next();
         int tableIndex = applySearchClassTable(resultSpec, resultClass, selectState);
         applySelectState(resultSpec, tableIndex, selectState);
         return resultSpec;
      } else {
         int tableIndex = applySearchClassTable(resultSpec, WTContainer.class, selectState);
         processTableExpression(spec, (AbstractClassTableExpression)resultSpec.getFromClause().getTableExpressionAt(tableIndex));
         applySelectState(resultSpec, tableIndex, selectState);
         return resultSpec;
      }
   }

   /**
    * Adds a container restriction to each component of the membership query returned by
    * ContainerTeamHelper. Each component is cast to QuerySpec, and WTContainer conditions are
    * placed on from-clause index 0 of each one.
    */
   private static StatementSpec getStatementSpecForContainerTeamMembership(ContainerSpec spec, int selectState, long[] containerIds, boolean hierarchyNeeded) throws WTException, QueryException {
      StatementSpec membershipQueries = ContainerTeamHelper.getMembershipQueries(spec, selectState);
      StatementSpec result = membershipQueries;
      Object components;
      if(membershipQueries instanceof CompoundQuerySpec) {
         components = ((CompoundQuerySpec)membershipQueries).getComponents();
      } else {
         components = ((CompositeQuerySpec)membershipQueries).getComponents();
      }

      for(Iterator iterator = ((Vector)components).iterator(); iterator.hasNext(); ) {
         QuerySpec memberSpec = (QuerySpec)iterator.next();
         // Rebuilt inside the loop, so every member query receives its own hierarchy spec object.
         StatementSpec hierarchySpec = getHierarchySpec(spec, 1);
         if(hierarchySpec == null) {
            // An AND is appended only after existing conditions, so the where clause never begins
            // with AND.
            if(memberSpec.getConditionCount() > 0) {
               memberSpec.appendAnd();
            }

            // Without a hierarchy, only the delete-state condition restricts the container rows.
            memberSpec.appendWhere(getDeleteExpression(spec), new int[]{0});
            if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
               LOG.report("ContainerSpecHelper --> Member query but no hierarchy spec, joining with WTContainer: " + result);
            }
         } else {
            if(memberSpec.getConditionCount() > 0) {
               memberSpec.appendAnd();
            }

            if(hierarchyNeeded) {
               memberSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(hierarchySpec)), WTContainerHelper.ZERO);
            } else {
               memberSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(containerIds)), WTContainerHelper.ZERO);
            }

            if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
               LOG.report("ContainerSpecHelper --> Adding hierarchy spec as subselect to member query: " + result);
            }
         }
      }

      result.setAdvancedQueryEnabled(true);
      return result;
   }

   // Fills containerIds with the search container ids until a container with child paths is found.
   private static boolean checkIfHierarchySpecNeeded(ContainerSpec spec, long[] containerIds) throws WTException {
      // Returns true when there are no search containers, or when the exchange container is
      // included without namespace filtering; otherwise it returns true only if some search
      // container's class has configured child paths.
      Collection searchContainers = spec.getSearchContainers();
      if(searchContainers == null) {
         return true;
      } else if(searchContainers.contains(WTContainerHelper.getExchangeRef()) && !spec.isFilterByNamespace()) {
         return true;
      } else {
         int i = 0;
         boolean needed = false;
         Iterator iterator = searchContainers.iterator();

         while(iterator.hasNext()) {
            WTContainerRef ref = (WTContainerRef)iterator.next();
            Class referencedClass = ref.getReferencedClass();
            // Objects may then sit in descendant containers that the id list does not name, so the
            // hierarchy subquery is required.
            if(queryConfig.getPaths(referencedClass).length > 0) {
               needed = true;
               break;
            }

            // Example: containers [A, B], where A has no paths and B has some, store A's id in
            // slot 0, stop at B and return true, leaving slot 1 at zero.
            containerIds[i++] = ((ObjectIdentifier)ref.getKey()).getId();
         }

         return needed;
      }
   }

   /**
    * Builds the query for objects whose own container reference points at a selected container.
    * The restriction prefers the container subquery, then the fixed id list, then a match of the
    * container class name against the result class names.
    */
   private static QuerySpec getQuerySpecForDirectlyContainerObjects(ContainerSpec spec, Class[] searchClasses, int selectState, Set searchSubClasses, String[] resultClassNames, Class searchClass, StatementSpec containerSpec, long[] containerIds) throws WTException, WTContainerException {
      try {
         QuerySpec directSpec = new QuerySpec();
         int tableIndex = applySearchClassTable(directSpec, searchClass, selectState);
         applySelectState(directSpec, tableIndex, selectState);
         // Alias prefix A is also used by the outer queries built for shared objects.
         directSpec.getFromClause().setAliasPrefix("A");
         if(searchClasses.length > 1) {
            // Example: search classes {X, Y} query the WTContained table but exclude every
            // WTContained subclass outside the subclasses of X and Y.
            Set excluded = getValidSubClasses(WTContained.class, true);
            excluded.removeAll(searchSubClasses);
            AbstractClassTableExpression tableExpression = (AbstractClassTableExpression)directSpec.getFromClause().getTableExpressionAt(tableIndex);
            if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
               LOG.report("ContainerSpecHelper --> Excluding " + excluded.size() + " descendents of WTContained from search for: " + searchClass.getName() + " from contained query");
            }

            tableExpression.setExcludedDescendants(new ArrayList(excluded));
         }

         if(containerSpec != null) {
            directSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContained.class, WTContained.CONTAINER_ID), "IN", new SubSelectExpression(containerSpec)), WTContainerHelper.ZERO);
         } else if(spec.getSearchContainers() != null) {
            directSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContained.class, WTContained.CONTAINER_ID), "IN", new ArrayExpression(containerIds)), WTContainerHelper.ZERO);
         } else {
            // Resolves to "containerReference.key.classname", matched against resultClassNames
            // when no containers are named and no container subquery exists.
            String attribute = new StringBuffer().append("containerReference").append(".").append("key.classname").toString();
            directSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContained.class, attribute), "IN", new ArrayExpression(resultClassNames)), WTContainerHelper.ZERO);
         }

         return directSpec;
      } catch (WTPropertyVetoException e) {
         throw new WTContainerException(e);
      }
   }

   /**
    * Finds shared-by-object instances. A subselect over SharedContainerMap picks
    * sharedObjectRef.key.id for map rows whose target container is selected, and the outer query
    * keeps search-class rows whose own id is in that set.
    */
   private static QuerySpec getQuerySpecForSharedObjects(ContainerSpec spec, int selectState, String[] resultClassNames, Class searchClass, StatementSpec containerSpec, Set shareableClasses, long[] containerIds) throws WTException, WTContainerException {
      try {
         QuerySpec mapSpec = new QuerySpec();
         mapSpec.appendSelect(new ClassAttribute(SharedContainerMap.class, SHARED_OBJECT), false);
         int mapIndex = mapSpec.appendFrom(new ClassTableExpression(SharedContainerMap.class));
         // Prefix Z for the map subselect and A for the outer query keep the two queries' table
         // aliases distinct.
         mapSpec.getFromClause().setAliasPrefix("Z");
         QuerySpec sharedSpec = new QuerySpec();
         int tableIndex = applySearchClassTable(sharedSpec, searchClass, selectState);
         sharedSpec.getFromClause().setAliasPrefix("A");
         applySelectState(sharedSpec, tableIndex, selectState);
         // Leaves only the by-object shareable search classes among the WTContained descendants.
         Set excluded = getValidSubClasses(WTContained.class, true);
         excluded.removeAll(shareableClasses);
         AbstractClassTableExpression tableExpression = (AbstractClassTableExpression)sharedSpec.getFromClause().getTableExpressionAt(tableIndex);
         if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
            LOG.report("ContainerSpecHelper --> Excluding " + excluded.size() + " descendents of " + searchClass.getName() + " from share by object query");
         }

         tableExpression.setExcludedDescendants(new ArrayList(excluded));
         // The map condition is appended together with the from-table expressions and aliases of
         // both queries.
         TableExpression[] expressions = new TableExpression[]{mapSpec.getFromClause().getTableExpressionAt(mapIndex), sharedSpec.getFromClause().getTableExpressionAt(tableIndex)};
         String mapAlias = mapSpec.getFromClause().getAliasAt(mapIndex);
         String sharedAlias = sharedSpec.getFromClause().getAliasAt(tableIndex);
         String[] aliases = new String[]{mapAlias, sharedAlias};
         if(containerSpec != null) {
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, TARGET_CONTAINER), "IN", new SubSelectExpression(containerSpec)), expressions, aliases);
         } else if(spec.getSearchContainers() != null) {
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, TARGET_CONTAINER), "IN", new ArrayExpression(containerIds)), expressions, aliases);
         } else {
            String attribute = new StringBuffer().append("targetContainerRef").append(".").append("key.classname").toString();
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, attribute), "IN", new ArrayExpression(resultClassNames)), expressions, aliases);
         }

         mapSpec.setAdvancedQueryEnabled(true);
         // The id condition is placed on the search-class table at tableIndex, not at index 0.
         sharedSpec.appendWhere(new SearchCondition(new ClassAttribute(searchClass, "thePersistInfo.theObjectIdentifier.id"), "IN", new SubSelectExpression(mapSpec)), new int[]{tableIndex});
         sharedSpec.setAdvancedQueryEnabled(true);
         return sharedSpec;
      } catch (WTPropertyVetoException e) {
         throw new WTContainerException(e);
      }
   }

   /**
    * Finds instances shared by version. The subselect returns sharedVersionRef.key.branchId from
    * the map, and the outer query keeps rows whose iterationInfo.branchId is in that set, so every
    * iteration on a shared branch matches. Exclusions start from Iterated descendants and keep
    * only the iterated shareable classes.
    */
   private static QuerySpec getQuerySpecForSharedAndIteratedObjects(ContainerSpec spec, int selectState, String[] resultClassNames, Class searchClass, StatementSpec containerSpec, Set shareableClasses, long[] containerIds) throws WTException {
      try {
         QuerySpec mapSpec = new QuerySpec();
         mapSpec.appendSelect(new ClassAttribute(SharedContainerMap.class, SHARED_VERSION), false);
         int mapIndex = mapSpec.appendFrom(new ClassTableExpression(SharedContainerMap.class));
         mapSpec.getFromClause().setAliasPrefix("Z");
         QuerySpec sharedSpec = new QuerySpec();
         int tableIndex = applySearchClassTable(sharedSpec, searchClass, selectState);
         sharedSpec.getFromClause().setAliasPrefix("A");
         applySelectState(sharedSpec, tableIndex, selectState);
         Set excluded = getValidSubClasses(Iterated.class, true);
         excluded.removeAll(shareableClasses);
         AbstractClassTableExpression tableExpression = (AbstractClassTableExpression)sharedSpec.getFromClause().getTableExpressionAt(tableIndex);
         if(DEBUG && DebugProperties.isReport(ContainerSpecHelper.class)) {
            LOG.report("ContainerSpecHelper --> Excluding " + excluded.size() + " descendents of Iterated from share by version query");
         }

         tableExpression.setExcludedDescendants(new ArrayList(excluded));
         TableExpression[] expressions = new TableExpression[]{mapSpec.getFromClause().getTableExpressionAt(mapIndex), sharedSpec.getFromClause().getTableExpressionAt(tableIndex)};
         String mapAlias = mapSpec.getFromClause().getAliasAt(mapIndex);
         String sharedAlias = sharedSpec.getFromClause().getAliasAt(tableIndex);
         String[] aliases = new String[]{mapAlias, sharedAlias};
         if(containerSpec != null) {
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, TARGET_CONTAINER), "IN", new SubSelectExpression(containerSpec)), expressions, aliases);
         } else if(spec.getSearchContainers() != null) {
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, TARGET_CONTAINER), "IN", new ArrayExpression(containerIds)), expressions, aliases);
         } else {
            String attribute = new StringBuffer().append("targetContainerRef").append(".").append("key.classname").toString();
            mapSpec.appendWhere(new SearchCondition(new ClassAttribute(SharedContainerMap.class, attribute), "IN", new ArrayExpression(resultClassNames)), expressions, aliases);
         }

         mapSpec.setAdvancedQueryEnabled(true);
         sharedSpec.appendWhere(new SearchCondition(new ClassAttribute(searchClass, BRANCH_ID), "IN", new SubSelectExpression(mapSpec)), new int[]{tableIndex});
         sharedSpec.setAdvancedQueryEnabled(true);
         return sharedSpec;
      } catch (WTPropertyVetoException e) {
         throw new WTContainerException(e);
      }
   }

   /**
    * Returns null when there are no search containers, or when the exchange container is included
    * without namespace filtering. Otherwise it unions each container's parts, returns the sole
    * part unwrapped when there is exactly one, and returns null when no part matched any result
    * class.
    */
   private static StatementSpec getHierarchySpec(ContainerSpec spec, int selectState) throws WTException {
      Collection searchContainers = spec.getSearchContainers();
      if(searchContainers == null) {
         searchContainers = Collections.EMPTY_SET;
      }

      if(searchContainers.contains(WTContainerHelper.getExchangeRef()) && !spec.isFilterByNamespace()) {
         searchContainers = Collections.EMPTY_SET;
      }

      Object result;
      if(searchContainers.size() == 0) {
         result = null;
      } else {
         CompoundQuerySpec unionSpec = new CompoundQuerySpec();

         try {
            unionSpec.setSetOperator(SetOperator.UNION);
         } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
         }

         Iterator iterator = searchContainers.iterator();

         while(iterator.hasNext()) {
            WTContainerRef ref = (WTContainerRef)iterator.next();
            // Select state 4 makes every part also select a class name column.
            addHierarchySpecs(spec, ref, unionSpec, selectState == 4);
         }

         switch(unionSpec.getComponents().size()) {
         case 0:
            result = null;
            break;
         case 1:
            result = (StatementSpec)unionSpec.getComponents().get(0);
            break;
         default:
            result = unionSpec;
         }
      }

      return (StatementSpec)result;
   }

   /**
    * Adds the union parts for one search container: a constant row for the container itself, when
    * its class is a result class, and one join query for each configured path below it that ends
    * in a result class.
    */
   private static final void addHierarchySpecs(ContainerSpec spec, WTContainerRef ref, CompoundQuerySpec unionSpec, boolean selectClassname) throws WTException {
      Class referencedClass = ref.getReferencedClass();
      long id = ((ObjectIdentifier)ref.getKey()).getId();
      if(isResultClass(referencedClass, spec)) {
         QuerySpec constantSpec = new QuerySpec();

         try {
            // The constant query reads no table rows; it yields the container's own id (and class
            // name) as literal columns.
            constantSpec.appendFrom(new NullTableExpression(referencedClass, false));
            if(selectClassname) {
               ConstantExpression classnameExpression = new ConstantExpression(referencedClass.getName());
               classnameExpression.setColumnAlias("classname");
               constantSpec.appendSelect(classnameExpression, false);
            }

            ConstantExpression idExpression = new ConstantExpression(new Long(id));
            idExpression.setColumnAlias("ida2a2");
            constantSpec.appendSelect(idExpression, false);
         } catch (WTPropertyVetoException e) {
            throw new WTContainerException(e);
         }

         unionSpec.addComponent(constantSpec);
      }

      // Each path lists container classes from the level directly below referencedClass downward,
      // for example [O] and [O, P].
      Class[][] paths = queryConfig.getPaths(referencedClass);

      for(int p = 0; p < paths.length; ++p) {
         Class[] path = paths[p];
         if(isResultClass(path[path.length - 1], spec)) {
            ConstantExpression zero = new ConstantExpression(new Long(0L));
            // The zero is written into the SQL as a literal, not as a bind parameter.
            zero.setUseBind(false);
            QuerySpec pathSpec = new QuerySpec();
            pathSpec.appendFrom(new ClassViewExpression(path[0]));
            // The first path level must sit directly in the search container, on the table at
            // index 0.
            pathSpec.appendWhere(new SearchCondition(WTContainer.class, WTContained.CONTAINER_ID, "=", id), ZERO);
            if(spec.isFilterByNamespace()) {
               pathSpec.appendAnd();
               pathSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "containerInfo.businessNamespace"), "=", zero), ZERO);
            }

            pathSpec.appendAnd();
            pathSpec.appendWhere(getDeleteExpression(spec), ZERO);

            // Join each level of the path to its parent container.
            int last = 0;
            // Example for path [P, L]: step 1 adds L at index 1 and requires L's container id to
            // equal P's id on tables {1, 0}, with namespace and delete filters applied to L.
            for(int step = 1; step < path.length; ++step) {
               last = pathSpec.appendFrom(new ClassViewExpression(path[step]));
               pathSpec.appendAnd();
               pathSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, WTContained.CONTAINER_ID), "=", new ClassAttribute(WTContainer.class, "thePersistInfo.theObjectIdentifier.id")), new int[]{last, last - 1});
               if(spec.isFilterByNamespace()) {
                  pathSpec.appendAnd();
                  pathSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContainer.class, "containerInfo.businessNamespace"), "=", zero), new int[]{last});
               }

               pathSpec.appendAnd();
               pathSpec.appendWhere(getDeleteExpression(spec), new int[]{last});
            }

            if(selectClassname) {
               // For a one-class path, last stays 0, so the ids of path[0] are selected.
               pathSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", last, false);
            }

            pathSpec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", last, false);
            // Result-class exclusions and membership interfaces apply only to the deepest table,
            // whose ids are returned.
            processTableExpression(spec, (AbstractClassTableExpression)pathSpec.getFromClause().getTableExpressionAt(last));
            unionSpec.addComponent(pathSpec);
         }
      }

   }

   /**
    * Returns true when c is a subtype of some result class, or some result class is a subtype of
    * c. For example, result classes {Sub} with c as Sub's superclass give true.
    */
   private static boolean isResultClass(Class c, ContainerSpec spec) throws WTException {
      Iterator iterator = spec.getResultClasses().iterator();

      Class resultClass;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         resultClass = (Class)iterator.next();
         if(resultClass.isAssignableFrom(c)) {
            return true;
         }
      } while(!c.isAssignableFrom(resultClass));

      return true;
   }

   /**
    * Delete state 16 keeps rows whose markForDelete is above zero, 32 keeps any value of zero or
    * more, and every other state keeps only rows equal to zero.
    */
   private static WhereExpression getDeleteExpression(ContainerSpec spec) throws WTException {
      ConstantExpression zero = new ConstantExpression(Long.valueOf(0L));
      zero.setUseBind(false);
      Object condition;
      switch(spec.getDeleteState()) {
      case 16:
         condition = new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.markForDelete"), ">", zero);
         break;
      case 32:
         condition = new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.markForDelete"), ">=", zero);
         break;
      default:
         condition = new SearchCondition(new ClassAttribute(WTContainer.class, "thePersistInfo.markForDelete"), "=", zero);
      }

      return (WhereExpression)condition;
   }

   /**
    * Excludes every descendant of the table's class that is not a subclass of some result class.
    * For example, a WTContainer table with result classes {A} keeps only A and its subclasses. A
    * membership filter also adds ContainerTeamManaged as an included interface.
    */
   private static final void processTableExpression(ContainerSpec spec, AbstractClassTableExpression expression) throws WTException {
      Set excluded = getValidSubClasses(expression.getTableClass(), true);
      Iterator iterator = spec.getResultClasses().iterator();

      while(iterator.hasNext()) {
         excluded.removeAll(getValidSubClasses((Class)iterator.next(), false));
      }

      try {
         expression.setExcludedDescendants(new ArrayList(excluded));
         if(spec.getMembershipState() != 512) {
            expression.setIncludedInterfaces(MEMBER_INCLUDES);
         }
      } catch (WTPropertyVetoException e) {
         throw new WTContainerException(e);
      }
   }

   // Returns the cached, unmodifiable set, or a modifiable copy when copy is true.
   private static Set getValidSubClasses(Class c, boolean copy) throws WTException {
      Set classes;
      // The first lookup queries DatabaseInfoUtilities and stores the business classes of the
      // returned infos; later lookups reuse the stored set.
      if(subClassCache.containsKey(c)) {
         classes = (Set)subClassCache.get(c);
      } else {
         Collection infos = DatabaseInfoUtilities.getValidSubClassInfos(c);
         HashSet found = new HashSet(infos.size());
         Iterator iterator = infos.iterator();

         while(iterator.hasNext()) {
            found.add(((ClassInfo)iterator.next()).getBusinessClass());
         }

         classes = Collections.unmodifiableSet(found);
         subClassCache.put(c, classes);
      }

      return copy?new HashSet(classes):classes;
   }

   private static Set getShareableClasses(boolean copy) throws WTException {
      // Callers that modify the result must pass true, as getStatementForSearchClasses does before
      // calling retainAll.
      Set shareableClasses = DataSharingHelper.getShareableClasses();
      return copy?new HashSet(shareableClasses):shareableClasses;
   }

   private static Set getIteratedShareableClasses(boolean copy) throws WTException {
      // The holder class's set is computed on the first access to IteratedShareables.cache, then
      // reused.
      return copy?new HashSet(IteratedShareables.cache):IteratedShareables.cache;
   }

   /**
    * Sets the select list: state 4 selects the class name and then the id, state 1 selects the id,
    * and state 2 adds nothing, since applySearchClassTable already added the table through
    * appendClassList. Any other state throws.
    */
   private static final void applySelectState(QuerySpec spec, int tableIndex, int selectState) throws WTException {
      switch(selectState) {
      case 4:
         spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.classname", tableIndex, false);
         // falls through to also select the id
      case 1:
         spec.setSelect(0, false);
         spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", tableIndex, false);
         break;
      case 2:
         break;
      default:
         throw new WTContainerException("Bad select state: " + selectState);
      }
   }

   /**
    * Adds the search table and returns its from-clause index; states 1 and 4 use a class view,
    * while state 2 uses appendClassList.
    */
   private static final int applySearchClassTable(QuerySpec spec, Class c, int selectState) throws WTException {
      switch(selectState) {
      case 1:
      case 4:
         return spec.appendFrom(new ClassViewExpression(c));
      case 2:
         return spec.appendClassList(c, true);
      default:
         throw new WTContainerException("Bad select state: " + selectState);
      }
   }

   static {
      // The log writer exists only while debugging is on; every LOG call is guarded by DEBUG.
      DEBUG = DebugProperties.isDebugOn(CLASSNAME);
      LOG = DEBUG?DebugProperties.getWriter(CLASSNAME):null;

      try {
         queryConfig = new QueryConfig();
      } catch (WTException e) {
         // A failure to load the path configuration leaves the class uninitialized, so every later
         // use of it fails.
         throw new ExceptionInInitializerError(e);
      }

      subClassCache = Collections.synchronizedMap(new HashMap());
      MEMBER_INCLUDES = new ArrayList(1);
      MEMBER_INCLUDES.add(ContainerTeamManaged.class);
      TARGET_CONTAINER = new StringBuffer().append("targetContainerRef").append(".").append("key.id").toString();
      SHARED_OBJECT = new StringBuffer().append("sharedObjectRef").append(".").append("key.id").toString();
      SHARED_VERSION = new StringBuffer().append("sharedVersionRef").append(".").append("key").append(".").append("branchId").toString();
      BRANCH_ID = new StringBuffer().append("iterationInfo").append(".").append("branchId").toString();
   }

   /**
    * Holds the Iterated subclasses that are also shareable, computed once during class
    * initialization; a lookup failure is rethrown as WTRuntimeException.
    */
   private static final class IteratedShareables {
      private static final Set cache;


      static {
         try {
            HashSet classes = new HashSet(ContainerSpecHelper.getValidSubClasses(Iterated.class, false));
            classes.retainAll(ContainerSpecHelper.getShareableClasses(false));
            cache = Collections.unmodifiableSet(classes);
         } catch (WTException e) {
            throw new WTRuntimeException(e);
         }
      }
   }

   /**
    * Derives container class paths from the container configuration, limited to the depth held in
    * max, and caches them per class. Changing max clears the cache, because paths depend on it.
    */
   static final class QueryConfig {
      /**
       * Maps a container class to its computed paths; guarded by this object's lock.
       */
      private final Map paths = new HashMap();
      private int max;


      QueryConfig() throws WTException {
         this.reload();
      }

      /**
       * Reads maxLevels from the ExchangeContainer configuration and clears the cached paths,
       * which getPaths then recomputes lazily.
       */
      synchronized void reload() {
         this.paths.clear();
         WTContainerHelper.ContainerInfo info = WTContainerHelper.containerConfig.getInfo(ExchangeContainer.class);
         this.max = Integer.parseInt((String)info.get("maxLevels"));
      }

      /**
       * Returns every path of container classes below c, listing each prefix as a path of its own.
       * Example: with max 2, Exchange children [O] and O children [P], getPaths(ExchangeContainer)
       * gives level 1, children [O], then [O] and [O, P]; P has no children at level 2, because 2
       * is not below max.
       */
      synchronized Class[][] getPaths(Class c) throws WTException {
         if(this.paths.containsKey(c)) {
            return (Class[][])this.paths.get(c);
         } else {
            ArrayList found = new ArrayList();
            int level = this.getTopLevel(c) + 1;
            Class[] children = this.getChildren(c, level - 1);

            int i;
            for(i = 0; i < children.length; ++i) {
               // The capacity max - level is never negative here, since getChildren returns
               // children only when level - 1 is below max.
               ArrayList path = new ArrayList(this.getMaxLevels() - level);
               path.add(children[i]);
               found.add(path);
               this.recurse(path, level, found);
            }

            Class[][] result = new Class[found.size()][];
            i = 0;

            ArrayList path;
            for(Iterator iterator = found.iterator(); iterator.hasNext(); result[i++] = (Class[])path.toArray(new Class[path.size()])) {
               path = (ArrayList)iterator.next();
            }

            this.paths.put(c, result);
            return result;
         }
      }

      /**
       * Extends the path with each child of its last class at the given level, records every
       * extension and recurses one level deeper. Recursion ends once level reaches max, even if
       * the configuration has cycles.
       */
      private void recurse(ArrayList path, int level, List found) {
         Class[] children = this.getChildren((Class)path.get(path.size() - 1), level);
         ++level;

         for(int i = 0; i < children.length; ++i) {
            ArrayList extended = (ArrayList)path.clone();
            extended.add(children[i]);
            found.add(extended);
            this.recurse(extended, level, found);
         }

      }

      int getMaxLevels() {
         return this.max;
      }

      /**
       * Clears the cached paths under the same lock, since they were computed with the old depth
       * limit.
       */
      void setMaxLevels(int max) throws WTPropertyVetoException {
         synchronized(this) {
            this.max = max;
            this.paths.clear();
         }
      }

      /**
       * Returns an empty array when the level has reached max or when c has no configuration
       * entry.
       */
      Class[] getChildren(Class c, int level) {
         Object childClasses;
         if(level < this.max && WTContainerHelper.containerConfig.containsKey(c)) {
            childClasses = WTContainerHelper.containerConfig.getInfo(c).childClasses;
         } else {
            childClasses = WTContainerHelper.EMPTY_CLASS_ARRAY;
         }

         return (Class[])childClasses;
      }

      /**
       * Replaces the child classes of c, creating and registering a configuration entry when c has
       * none.
       */
      void setChildren(Class c, Class[] childClasses) throws WTPropertyVetoException {
         WTContainerHelper.ContainerInfo info;
         if(WTContainerHelper.containerConfig.containsKey(c)) {
            info = WTContainerHelper.containerConfig.getInfo(c);
         } else {
            info = new WTContainerHelper.ContainerInfo(c);
            WTContainerHelper.containerConfig.add(info);
         }

         info.childClasses = childClasses;
      }

      /**
       * Returns 0 for ExchangeContainer; otherwise it returns the shallowest level at which a
       * configured class that c is assignable to appears. It throws when no such level exists.
       */
      int getTopLevel(Class c) throws WTException {
         int level;
         if(ExchangeContainer.class.equals(c)) {
            level = 0;
         } else {
            level = this.getTopLevel(c, ExchangeContainer.class, 0);
            if(level < 0) {
               throw new WTContainerException(new StringBuffer().append("Bad class: ").append(c).toString());
            }
         }

         return level;
      }

      /**
       * Example: Exchange children [O] and O children [P]; for c = P, level 1 holds no match, the
       * search recurses into O, and level 2 matches P, so the result is 2.
       */
      private int getTopLevel(Class c, Class parent, int level) throws WTException {
         ++level;
         Class[] children = this.getChildren(parent, level);

         for(int i = 0; i < children.length; ++i) {
            if(children[i].isAssignableFrom(c)) {
               return level;
            }
         }

         // Keeps the smallest positive level found among all children, or -1 when none matches.
         int best = -1;

         for(int i = 0; i < children.length; ++i) {
            int childLevel = this.getTopLevel(c, children[i], level);
            if(childLevel > 0 && (best == -1 || childLevel < best)) {
               best = childLevel;
            }
         }

         return best;
      }
   }
}
