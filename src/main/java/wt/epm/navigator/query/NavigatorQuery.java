package wt.epm.navigator.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.EPMNavigatorException;
import wt.epm.navigator.Filter;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.configuration.StandardConfigRule;
import wt.epm.query.Query;
import wt.epm.query.QueryCartageCollector;
import wt.epm.query.QueryException;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMProfiler;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * A Navigator structure query (FROM, WHERE and SELECT) and its translation into a form-query API.
 */
public class NavigatorQuery {

  //
  // Building
  //

  /**
   * Get the persistable class that a Navigator alias represents.
   * @param classAlias Class identifier.
   * @return FROM class for alias. Null if alias not found.
   */
  public FromClass getFromClass(ClassAlias classAlias) {
    return aliasToFromClass.get(classAlias);
  }

  /**
   * Get POM alias for a Navigator object class alias.
   * @param classAlias Class identifier.
   * @return POM alias for the class. Null if not found.
   */
  public String getPOMAlias(ClassAlias classAlias) {
    FromClass fc = aliasToFromClass.get(classAlias);
    return fc != null ? fc.getPOMAlias() : null;
  }

  /**
   * Get the query builder that this NavigatorQuery is generating.
   */
  public QueryBuilder getBuilder() { return builder; }

  //
  // Filters
  //

  /**
   * Add filters to the query definition.
   * @param filterArray New filters to apply.
   */
    public void addFilters(Filter... filterArray) {
    addFilters(Arrays.asList(filterArray));
  }

  /**
   * Add filters to the query definition.
   * @param newFilters New filters to apply.
   */
  public void addFilters(Collection<Filter> newFilters) {
    for (Filter filter : newFilters) {
      filters.add(filter);
    }
  }

  /**
   * Remove available filters to current navigator query.
   * @param exclusions Filters to exclude.
   * @throws WTException Any exception during operation.
   */
  public void removeFilters(ClassAlias... exclusions) throws WTException {
    this.filters = Filter.exclude(this.filters, this, exclusions);
  }

  /**
   * Remove all filters from the query definition.
   */
  public void clearFilters() {
    filters.clear();
  }

  /**
   * Gets all filters.
   * @return An unmodifiable view of all filters.
   */
  public List<Filter> getFilters() { return Collections.unmodifiableList(filters); }

  //
  // Selectors
  //

  /**
   * Set attributes or aggregations to select from the resulting object set.
   * @param newSelector Attributes / aggregations to select.
   */
  public void setSelector(Selector newSelector) { selector = newSelector; }

  /**
   * Get object attribute selections.
   * @return Attributes / aggregations to select.
   */
  public Selector getSelector() { return selector; }

  /**
   * Removes the existing selector rules.
   */
  public void clearSelector() { selector.clear(); }

  //
  // Cache management
  //

  /**
   * Builds cache on a navigator alias.
   * @param classAlias Class to build cache for.
   * @param objects Objects to build cache on.
   * @throws WTException Any exception during operation.
   */
  public void createCache(ClassAlias classAlias, WTCollection objects) throws WTException {
    FromClass fc = getFromClass(classAlias);
    if (fc != null) {
      fc.createCache(objects, false);
    }
  }

  /**
   * Clear current object pool on a navigator alias.
   * @param classAlias Class to clear objects for.
   */
  public void clearCache(ClassAlias classAlias) {
    FromClass fc = getFromClass(classAlias);
    if (fc != null) {
      fc.clearCache();
    }
  }

  //
  // Config spec support
  //
  /**
   * Get configuration rule previously configured.
   * @return Configured rule.
   */
  public StandardConfigRule getConfigurationRule() {
    return configurationRule;
  }

  /**
   * Set the query configuration.
   * @param rule Configuration rule.
   * @param alias Class the rule applies to.
   */
  public void setConfigurationRule(StandardConfigRule rule, ClassAlias alias) {
    configurationRule = rule;
    iteratedClass = alias;
  }

  /**
   * Clear the query configuration.
   */
  public void clearConfiguration() {
    configurationRule = null;
    iteratedClass = null;
  }

  /**
   * Get object upon which config rule should be applied.
   * @return Class the configuration rule applies to.
   */
  public ClassAlias getIteratedClass() {
    return iteratedClass;
  }

  //
  // Indirect from class creation and source managing
  //

  /**
   * Constructs a FromClass based on a persistable and adds it to the query.
   * @param alias Client alias of the new FROM class.
   * @param pClazz Object class being joined to the FROM clause.
   * @param type Storage class location.
   * @throws WTException Any exception during operation.
   */
  public FromClass newFromClass(ClassAlias alias, Class<? extends Persistable> pClazz, FromClass.Type type)
    throws WTException {
    // Each alias may map to one FROM class only; a repeated alias is rejected instead of replacing
    // the earlier one.
    if (aliasToFromClass.containsKey(alias)) {
      throw new EPMNavigatorException("INTERNAL ERROR: Cannot construct FROM class for " + alias + ". " +
                                      "It already exists.");
    }

    FromClass fc = new FromClass(alias, pClazz, type);
    aliasToFromClass.put(alias, fc);
    return fc;
  }

  /**
   * Join two from classes.
   * @param from1 FROM class #1 to put into a relationship.
   * @param on1 Attribute of FROM class #1 to join with.
   * @param from2 FROM class #2 to put into a relationship.
   * @param on2 Attribute of FROM class #2 to join with.
   * @throws WTException Any exception during operation.
   */
  public void join(FromClass from1, JoinAttribute on1, FromClass from2, JoinAttribute on2)
    throws WTException {
    // Fix the join direction for optional classes
    if ((from2.isOptional() && from1.isRequired()) ||
        (from2.isOptional() && !from2.isAnchored() && from1.isOptional() && from1.isAnchored()) ||
        (from2.isTemporary() && !from1.isTemporary())) {
      // The join is reversed so the required, non-temporary or anchored side drives it; for
      // example optional from2 with required from1 is joined from from2.
      from2.join(from1, on2, on1, false);
    } else {
      from1.join(from2, on1, on2, false);
    }
  }

  /**
   * Join a collection of FROM classes, each joining to the next in sequence.
   * @param from1 FROM class #1 to put into a relationship.
   * @param from2 FROM class #2 to put into a relationship with #1.
   * @param fromN Further FROM classes to chain relationships to #2.
   * @throws WTException Any exception during operation.
   */
  public void join(FromClass from1, FromClass from2, FromClass... fromN) throws WTException {
    // Chains the classes pairwise: with from1, from2 and fromN = [a, b] the joins are from1-from2,
    // from2-a, a-b.
    simpleJoin(from1, from2);
    if (fromN.length > 0) {
      simpleJoin(from2, fromN[0]);
      for (int i = 0; i < fromN.length - 1; i++) {
        simpleJoin(fromN[i], fromN[i + 1]);
      }
    }
  }

  /**
   * Join two FROM classes with an outer join.
   * @param needs This class needs these class.
   * @param on1 Attribute of FROM class #1 to join with.
   * @param from FROM class #2 associated to.
   * @param on2 Attribute of FROM class #2 to join with.
   * @throws WTException Any exception during operation.
   */
  public void outerJoin(FromClass needs, JoinAttribute on1, FromClass from, JoinAttribute on2)
    throws WTException {
    needs.join(from, on1, on2, true);
  }

  /**
   * Generates the queries to execute the NavigatorQuery. Resolves Navigator aliases
   * into the POM space and prepares the query.
   * @throws WTException Error processing object structure.
   */
  private List<Query> build(SeedSource source) throws WTException {
    // Preparation must come first: it drops temporary classes, resets state, resolves attributes
    // and creates a fresh builder used below.
    prepareToBuild(source);

    // FROM clause
    for (FromClass fc : aliasToFromClass.values()) {
      // Only classes marked as needed, usually through resolveAttribute, reach the FROM and WHERE
      // clauses.
      if (fc.isNeeded()) {
        fc.addToFromClause(builder);
      }
    }

    // WHERE clause
    for (FromClass fc : aliasToFromClass.values()) {
      if (fc.isNeeded()) {
        fc.build(this);
      }
    }

    for (Filter filter : filters) {
      filter.build(this);
    }

    // Set the selected attributes
    selector.build(this);

    // Iteration config
    if (configurationRule != null) {
      // A configuration rule needs its iterated class alias set; it is used here without a null
      // check.
      builder.setConfigSpecAlias(getFromClass(iteratedClass).getPOMAlias());
      configurationRule.build(this);
    }

    source.build(this);

    // Multi-class query ?
    restrictFromClass(getFromClass(ClassAlias.OTHERSIDE), source);

    return (builder.generateQueries());
  }

  /**
   * Preliminary operations before building the query.
   * @throws WTException Error processing object structure.
   */
  private void prepareToBuild(SeedSource source) throws WTException {
    // Drop temporary from classes.
    for (Iterator<Map.Entry<ClassAlias, FromClass>> i = aliasToFromClass.entrySet().iterator();
         i.hasNext(); ) {
      Map.Entry<ClassAlias, FromClass> me = i.next();
      if (me.getValue().isTemporary()) {
        // Temporary FROM classes live only until the next build; the iterator's remove is used to
        // drop them while looping.
        i.remove();
      }
    }

    // Resets the from class for building
    for (FromClass fc : aliasToFromClass.values()) {
      fc.prepareToBuild();
    }

    // Setup seeds if necessary
    if (source.isInflated()) {
      FromClass seedClass = getFromClass(ClassAlias.SEED);
      // Inflated seeds are cached on the SEED class before resolving, so seed attributes can be
      // resolved against it.
      seedClass.createCache(source.getSeeds(), true);
    }

    resolve(source);

    // Builder instance
    builder = new QueryBuilder();
  }

  private void restrictFromClass(FromClass secondClass, SeedSource source) throws WTException {
    // Classes already restricted or not in the query are left alone, which also stops the
    // recursion through findReturnClasses.
    if (!secondClass.isNeeded() || secondClass.isRestricted()) {
      return;
    }
    // Only classes with subclasses need restricting
    if (!NavigatorUtils.hasSubClasses(secondClass.getObjectClass())) {
      return;
    }

    // Multi-class: restrict to the classes actually returned
    secondClass.restrict(findReturnClasses(secondClass, source), true);
  }

  @SuppressWarnings("unchecked")
  private Set<Class<? extends Persistable>> findReturnClasses(FromClass secondClass, SeedSource source)
    throws WTException {

    // Let it flow to the other side...
    if (!secondClass.isOptional()) {
      // A required class cannot be narrowed by running a query, so all its subclasses are allowed.
      return NavigatorUtils.getSubClasses(secondClass.getObjectClass());
    }

    // Clone the query to add the type attribute and execute
    NavigatorQuery query = duplicate();
    query.clearSelector();
    query.clearFilters();
    query.clearConfiguration();
    query.getFromClass(secondClass.getAlias()).restrict(NavigatorUtils.getSubClasses(secondClass.getObjectClass()), true);

    // Add the type attribute on selector
    JoinAttribute jAttribute = secondClass.getJoinCondition(0).getThisSide().getAttribute();
    query.getSelector().selectAttributes(secondClass.getAlias(), jAttribute.getPOMClassNameAttribute(secondClass));

    // Execute and extract the retrieved classes
    Set<String> classes = new HashSet<>(EPMHelper.extractObjects(query.execute(source), 0));
    Set<Class<? extends Persistable>> classList = new HashSet<>(classes.size());
    try {
      for (String className : classes) {
        classList.add((Class<? extends Persistable>)Class.forName(className));
      }
    } catch (ClassNotFoundException e) {
      // A class name returned by the database that cannot be loaded stops the build.
      throw new WTException(e);
    }

    // Need iteration classes to handle the master case
    if (jAttribute.equals(JoinAttribute.MASTER_REF)) {
      // When the join is on the master reference the rows name master classes, so they are mapped
      // to their iteration classes.
      return (getIterationClasses(classList));
    }

    return classList;
  }

  private Set<Class<? extends Persistable>> getIterationClasses(Set<Class<? extends Persistable>> masters)
    throws WTException {
    Set<Class<? extends Persistable>> result = new HashSet<>();
    for (Class<? extends Persistable> master : masters) {
      Collection<Class<? extends Persistable>> c = NavigatorUtils.getIterationClasses(master);
      result.addAll(c);
    }
    return result;
  }

  /**
   * Resolves the Navigator attributes of filters, selector, configuration rule and seed source.
   * @param source The seed source to resolve as well.
   * @throws WTException Any error resolving attributes.
   */
  private void resolve(SeedSource source) throws WTException {
    // Filters are resolved before the selector, configuration rule and seeds; resolving marks FROM
    // classes as needed, which build() checks later.
    for (Filter filter : filters) {
      filter.resolveAttributes(this);
    }
    selector.resolveAttributes(this);
    if (configurationRule != null) {
      configurationRule.resolveAttributes(this);
    }

    // Then seed criteria
    source.resolveAttributes(this);
  }

  //
  // Attribute management
  //

  /**
   * Resolves a Navigator attribute to a POM-compliant version. Marks a FROM class as required
   * when called.
   * @param alias Alias to resolve.
   * @return Resolved POM alias.
   * @throws WTException Any exception during operation. Also step through
   * {@link ClassAlias#resolveAlias(NavigatorQuery)}
   */
  public AttributeAlias resolveAttribute(AttributeAlias alias) throws WTException {
    AttributeAlias pomAlias = alias.getClassAlias().resolveAlias(this).resolveAttribute(alias, true);

    // Mark FROM as required
    getFromClass(pomAlias.getClassAlias()).markAsNeeded(true);
    return pomAlias;
  }

  /**
   * Resolves the requested alias to the class alias that contains the attribute declared as part of it.
   * @param alias Requested attribute alias.
   * @return Class alias that contains the actual attribute.
   * @throws WTException Any exception during operation.
   */
  public ClassAlias analyzeClass(AttributeAlias alias) throws WTException {
    // Unlike resolveAttribute, this lookup passes false and marks nothing as needed.
    return alias.getClassAlias().resolveAlias(this).resolveAttribute(alias, false).getClassAlias();
  }

  //
  // Executing
  //

  /**
   * Execute this query and returns the matching objects. Warning that all objects are provided at once, which
   * can be overwhelming when there are a lot of rows.
   * @param source Source of root objects (or seeds) for the query. Will return either seeds themselves
   *               or closest neighbors matching query conditions.
   * @return Results formed from selectors.
   * @throws WTException Any error executing the query.
   */
  public List<Object[]> execute(final SeedSource source) throws WTException {

    // Each execute rebuilds the queries, so changes to filters or the selector between calls take
    // effect.
    List<Query> queries = build(source);
    final List<Object[]> results = new ArrayList<>();

    class BasicCollector implements QueryCartageCollector {
      private NavigatorQuery query;
      private Selector selector;
      private List<Object[]> results;

      public BasicCollector(NavigatorQuery navQuery, List<Object[]> results) {
        this.query = navQuery;
        this.selector = navQuery.getSelector();
        this.results = results;
      }

      @Override
      public void addCartage(Object[] cartage) throws QueryException {
        try {
          // Each row is turned into the selector's output form before it is stored; a WTException
          // is wrapped so it fits the collector interface.
          results.add(selector.processResult(query, cartage));
        } catch (WTException wtEx) {
          throw new QueryException(wtEx);
        }
      }
    }
    BasicCollector collector = new BasicCollector(this, results);

    for (Query query : queries) {
      // All generated queries add rows to the same list, so results from several queries are
      // joined in order.
      execute(query, collector);
    }
    return results;
  }

  /**
   * Execute this query, passes the matching rows to a collector and returns results.<br>
   * Must translate Navigator selectors into POM calls with the {@link Selector} instance.
   * @param source Source of root objects (or seeds) for the query. Will return either seeds themselves
   *               or closest neighbors matching query conditions.
   * @param collector Result collector.
   * @return Results formed from selectors.
   * @throws WTException Any error executing the query.
   */
  public <T extends ResultCollector> T execute(SeedSource source, T collector) throws WTException {
    List<Query> queries = build(source);

    class CollectorAdaptor implements QueryCartageCollector {
      private NavigatorQuery query;
      private Selector selector;
      private ResultCollector collector;

      public CollectorAdaptor(NavigatorQuery navQuery, ResultCollector collector) {
        query = navQuery;
        selector = query.getSelector();
        this.collector = collector;
      }

      @Override
      public void addCartage(Object[] cartage) throws QueryException {
        try {
          // Rows are passed on one by one rather than kept in memory.
          collector.addRow(selector.processResult(query, cartage));
        } catch (WTException wtEx) {
          throw new QueryException(wtEx);
        }
      }
    }
    CollectorAdaptor adaptor = new CollectorAdaptor(this, collector);

    for (Query query : queries) {
      execute(query, adaptor);
    }
    return collector;
  }

  private void execute(Query query, QueryCartageCollector collector) throws WTException {
    EPMProfiler.ProfilerOperation operation =
      null == profiler ? null : profiler.startOperation(NavigatorQuery.class, "execute()");
    if (operation != null) {
      operation.addComplexParameters(query);
    }

    query.execute(collector);

    if (operation != null) {
      operation.markAsComplete();
    }
  }

  /**
   * Creates similar query ready for build and validate.
   * @return NavigatorQuery clone.
   */
  public NavigatorQuery duplicate() {
    NavigatorQuery cloneQuery = new NavigatorQuery();

    //constructing class renaming mapping
    Map<FromClass, FromClass> from2fromMapping = FromClass.duplicate(aliasToFromClass.values());
    for (Map.Entry<ClassAlias, FromClass> entry : aliasToFromClass.entrySet()) {
      cloneQuery.aliasToFromClass.put(entry.getKey(), from2fromMapping.get(entry.getValue()));
    }

    // The filter list is new, but the filters in it are the same objects as in this query.
    cloneQuery.filters.addAll(filters);
    cloneQuery.selector = selector != null ? selector.duplicate() : null;
    cloneQuery.configurationRule = configurationRule != null ? configurationRule.duplicate() : null;
    cloneQuery.iteratedClass = iteratedClass;
    cloneQuery.profiler = profiler;

    return cloneQuery;
  }

  private void simpleJoin(FromClass fc1, FromClass fc2) throws WTException {
    // Link class on left side -- join on role_b
    StandardJoinAttribute fc1Attribute = null;
    StandardJoinAttribute fc2Attribute = null;
    // Checks run in a fixed order: a binary link on the left, then on the right, then a
    // non-iterated class left, then right; the first match decides the join.
    if (fc1.isBinaryLink()) {
      fc1Attribute = StandardJoinAttribute.ROLE_B;
      fc2Attribute = fc1Attribute.getMatchingAttribute(fc1, fc2);
    }

    // Link class on right side -- join on role_a
    else if (fc2.isBinaryLink()) {
      fc2Attribute = StandardJoinAttribute.ROLE_A;
      fc1Attribute = fc2Attribute.getMatchingAttribute(fc2, fc1);
    }

    // Regular persistable class on left side -- join on object
    else if (!fc1.isIterated()) {
      fc1Attribute = StandardJoinAttribute.OBJECT;
      fc2Attribute = fc1Attribute.getMatchingAttribute(fc1, fc2);
    }

    // Regular persistable class on right side -- join on object
    else if (!fc2.isIterated()) {
      fc2Attribute = StandardJoinAttribute.OBJECT;
      fc1Attribute = fc2Attribute.getMatchingAttribute(fc2, fc1);
    }

    // Two iterated, non-link classes, or a missing matching attribute, leave one side null and the
    // join is refused.
    if (null == fc1Attribute || null == fc2Attribute) {
      throw new EPMNavigatorException("Cannot determine how to join " +
                                      fc1.getAliasName() + " to " + fc2.getAliasName() +
                                      " where " + fc1.getAliasName() + " is " +
                                      fc1.getObjectClass().getName() +
                                      " and " + fc2.getAliasName() + " is " + fc2.getObjectClass ().getName() + ".");

    }

    // Passes through join() so the direction can still be flipped for optional or temporary
    // classes.
    join(fc1, fc1Attribute, fc2, fc2Attribute);
  }

  //
  // Member data
  //

  // Link between our Navigator aliases to POM space.
  private Map<ClassAlias, FromClass> aliasToFromClass = new LinkedHashMap<>();

  // POM query builder.
  private QueryBuilder builder;

  private List<Filter> filters = new ArrayList<>();
  private Selector selector;

  // Visibility configuration.
  private StandardConfigRule configurationRule;
  private ClassAlias iteratedClass;

  /**
   * The profiler is taken once when the query is created and passed to duplicates.
   */
  private EPMProfiler profiler = EPMProfiler.getProfiler();
}
