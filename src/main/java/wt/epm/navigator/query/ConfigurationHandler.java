package wt.epm.navigator.query;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigatorException;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.SelectItem;
import wt.epm.navigator.Selector;
import wt.epm.util.SmallSet;
import wt.epm.util.log.EPMProfiler;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * This class applies a {@link Configuration} to a {@link NavigatorQuery}. A
 * different path is followed depending on the number of rules in the
 * configuration:
 * <ul>
 * <li><b>0 rules</b> - executes the query for the entire set of seeds in one go
 * and loads all results into the supplied {@link ResultCollector}.</li>
 * <li><b>1 rule</b> - builds a new {@link ConfigurationContext} populated with
 * the set of seeds supplied by the {@link SeedSource} parameter and lets the
 * rule process it. The {@link WTSet} of resolved masters returned by the rule
 * is ignored.</li>
 * <li><b>2+ rules</b> - finds the unresolved masters of the seeds and executes
 * each rule until all masters have been resolved or there are no more rules.
 * After each rule executes, the masters it resolved are removed, together with
 * the seeds that no longer have unresolved masters.</li>
 * </ul>
 * 
 * @see ConfigurationContext
 */
public class ConfigurationHandler {

	private NavigatorQuery query;
	private List<Configuration.Rule> rules;
	private ClassAlias iterationAlias;
	private EPMProfiler profiler;

	/**
	 * Returns the {@link Selector} of the query.
	 * 
	 * @return the Selector of the query
	 */
	public Selector getSelector() {
		return query.getSelector();
	}
	/**
	 * Returns the query being configured.
	 * 
	 * @return the query being configured
	 */
	protected NavigatorQuery getQuery() {
		return query;
	}

	/**
	 * Without a configuration the rule list stays empty, so process() always takes the zero-rule
	 * path and iterationAlias stays null; validation is only done when a configuration is
	 * supplied.
	 */
	public ConfigurationHandler(NavigatorQuery query, Configuration configuration) throws WTException {
		this.query = query;
		rules = Collections.emptyList();
		if (null != configuration) {
			rules = configuration.configureRulesForHandler(query);
			iterationAlias = configuration.getIteratedClass();
			// Runs after rules and iterationAlias are set because it looks up the iteration alias
			// in the query and checks its class and selection.
			validateConfiguration();
		}
		profiler = EPMProfiler.getProfiler();
	}

	// call query.execute() with the desired path through the rules
	public <T extends ResultCollector> T process (SeedSource seedSource, T resultCollector) throws WTException {
		// The rule count picks the strategy: none runs the query once, one rule owns the whole
		// context, and two or more share it by resolving masters in turn.
		switch(rules.size()) {
		case 0: // Processing the whole result set at once
			return (T) query.execute(seedSource, resultCollector);
		case 1: // There is only one rule which makes the context mode-less
			// A single rule gets a fresh context whose master maps stay null until the rule asks
			// for unresolved masters, so inSingleRuleMode() reports true for it.
			rules.get(0).process(new ConfigurationContext(this, seedSource, profiler), resultCollector);
			return resultCollector;
		default: // Process multiple rules until all unresolved masters are resolved
			return (T) processRules(seedSource, resultCollector);
		}
	}

	/**
	 * Processes the rules in order. Continues until all unresolved masters are
	 * resolved or there are no more rules in the series.
	 */
	private <T extends ResultCollector> T processRules(SeedSource seedSource, T resultCollector) throws WTException {
		ConfigurationContext context = new ConfigurationContext(this, seedSource, profiler);
		// Computing unresolved masters here fills the context's maps, which switches it out of
		// single-rule mode before any rule runs, and narrows the iteration class to the iteration
		// classes of those masters.
		restrictIterationClass(context.getUnresolvedMasters());
		for (Configuration.Rule rule : rules) {
			// Later rules are skipped once every master is resolved; rules run in list order, so
			// earlier rules win for the masters they resolve.
			if (context.getUnresolvedMasters().isEmpty()) {
				break;
			}
			EPMProfiler.ProfilerOperation operation = (profiler != null) ? profiler.startOperation(ConfigurationHandler.class) : null;
			WTSet resolvedMasters = rule.process(context, resultCollector);
			// Each resolved master drops its seed pairs, and seeds left with no unresolved master
			// leave the seed set the next rule sees.
			for (Iterator iter = resolvedMasters.referenceIterator(); iter.hasNext();) {
				context.markAsResolved((ObjectReference) iter.next());
			}
			if (operation != null) {
				operation.markAsComplete("processed %1$s for %2$d seed(s) resolving %3$d master(s)",
										 rule.toString(), context.numberOfSeeds(), resolvedMasters.size());
			}
		}
		return resultCollector;
	}

	/**
	 * Collects the iteration classes of every master class present and restricts the iteration
	 * FromClass to exactly that set.
	 */
	private void restrictIterationClass(WTSet masters) throws WTException {
		Set<Class> classes = new HashSet<Class>();
		Class headClass;
		for (Iterator iter = masters.classIterator(); iter.hasNext();) {
			headClass = (Class) iter.next();
			classes.addAll(NavigatorUtils.getIterationClasses(headClass));
		}
		query.getFromClass(iterationAlias).restrict(classes, false);
	}

	private void validateConfiguration() throws EPMNavigatorException {
		FromClass iterationclass = query.getFromClass(iterationAlias);
		if (!Iterated.class.isAssignableFrom(iterationclass.getObjectClass()))
			throw new EPMNavigatorException(
					"Cannot apply a configuration to class " + iterationclass.getObjectClass().getName() +
					" since it does not implement Iterated.");
		// A configuration needs the iteration objects in the result, so an alias the selector does
		// not return is rejected.
		if (!query.getSelector().isSelected(iterationAlias))
			throw new EPMNavigatorException(
					"Cannot apply a configuration to " + iterationAlias + " since it is not returned by the query.");
	}

	/**
	 * Holds the seeds and the seed/master pairs still to resolve. Its maps stay null until
	 * getUnresolvedMasters() is first called; that null state is what inSingleRuleMode() reports.
	 */
	public static class ConfigurationContext {

		private NavigatorQuery query;
		private ClassAlias iterationAlias;
		private WTSet seeds;
		// key is unresolved master, value is set of seed keys that reference the master
		private WTKeyedMap masterToSeeds;
		// key is seed key, value is number of unresolved masters referenced by the seed 
		private Map<QueryKey,Counter> seedToMasterCount;
		private int totalPairs;
		private int pairsToResolve;
		private EPMProfiler profiler;

		private ConfigurationContext(ConfigurationHandler handler, SeedSource seeds, EPMProfiler profiler) throws WTException {
			this.query = handler.query;
			this.iterationAlias = handler.iterationAlias;
			// Copied into a new set because markAsResolved() and findMastersToResolve() remove
			// seeds from it.
			this.seeds = new WTHashSet(seeds.getSeeds());
			this.masterToSeeds = null;
			this.seedToMasterCount = null;
			this.totalPairs = 0;
			this.pairsToResolve = 0;
			this.profiler = profiler;
		}

		public NavigatorQuery getQuery() {
			return query;
		}

		public ClassAlias getIterationAlias() {
			return iterationAlias;
		}

		public SeedSource getSeeds() {
			return new CollectionSeedSource(seeds);
		}

		public boolean inSingleRuleMode() {
			return null == masterToSeeds;
		}

		public int numberOfSeeds() {
			return seeds.size();
		}

		public EPMProfiler getProfiler() {
			return profiler;
		}

		/**
		 * Requires the master maps to be built, since masterToSeeds is read without a null check.
		 * The union of seeds is connected against the current seed set so the returned seeds are
		 * the context's own objects.
		 */
		public SeedSource getSeeds(WTCollection masters) {
			WTSet tempSeeds = new WTHashSet();
			for (Iterator iter = masters.queryKeyIterator(); iter.hasNext();) {
				ObjectIdentifier key = (ObjectIdentifier) iter.next();
				tempSeeds.addAll((Set) masterToSeeds.get(key));
			}
			tempSeeds.connectAll(seeds, false);
			return new CollectionSeedSource(tempSeeds);
		}

		public WTSet getUnresolvedMasters() throws WTException {
			if (null == masterToSeeds) {
				findMastersToResolve(new CollectionSeedSource(seeds));
			}
			// Read-only view so rules cannot change the master set behind markAsResolved(); it
			// shrinks as masters are resolved.
			return CollectionsHelper.unmodifiableWTSet(masterToSeeds.wtKeySet());
		}

		// invoked by configuration handler
		public void markAsResolved(ObjectReference ref) {
			// Expects ref to be a key that is still unresolved; an unknown or already resolved
			// master has no seed set here and the size call fails.
			SmallSet<QueryKey> seedKeys = (SmallSet<QueryKey>) masterToSeeds.get(ref);
			pairsToResolve -= seedKeys.size();
			Counter counter;
			for (QueryKey seedKey : seedKeys) {
				counter = seedToMasterCount.get(seedKey);
				counter.decrement();
				totalPairs--;
				// if all masters are resolved for this seed, remove it
				if (0 == counter.getCount()) {
					seedToMasterCount.remove(seedKey);
					seeds.remove(seedKey);
				}
			}
			masterToSeeds.remove(ref);
		}

		public boolean isUnresolvedMaster(ObjectReference ref) {
			// Before the maps are built, as in single-rule mode, every master counts as
			// unresolved.
			return (null == masterToSeeds) ? true : masterToSeeds.containsKey(ref);
		}
		public boolean isUnresolvedMaster(ObjectIdentifier oid) {
			return (null == masterToSeeds) ? true : masterToSeeds.containsKey(oid);
		}

		private void findMastersToResolve(SeedSource seeds) throws WTException {
			int seedCount = this.seeds.size();
			EPMProfiler.ProfilerOperation operation = (profiler != null) ? profiler.startOperation(ConfigurationContext.class) : null;
			this.masterToSeeds = new WTKeyedHashMap();
			this.seedToMasterCount = new HashMap<QueryKey,Counter>();
			// Each pair is a seed key and the master id its iteration references; the same pair
			// may appear several times.
			List<Object[]> pairs = queryMastersToResolve(seeds);
			QueryKey seedKey;
			ObjectIdentifier masterKey;
			for (Object[] pair : pairs) {
				seedKey = (QueryKey) pair[0];
				masterKey = (ObjectIdentifier) pair[1];
				// insert the seedKey into the map attached to masterKey
				SmallSet<QueryKey> seedKeys = (SmallSet<QueryKey>) masterToSeeds.get(masterKey);
				if (null == seedKeys) {
					seedKeys = new SmallSet<QueryKey>();
					masterToSeeds.put(masterKey, seedKeys);
				}
				// A set, so a repeated pair does not add the seed twice to one master's list, nor
				// count the master twice for the seed.
				if (!seedKeys.add(seedKey)) {
					continue;
				}

				// increment the master count for seedKey
				Counter count = seedToMasterCount.get(seedKey);
				if (null == count) {
					count = new Counter(0);
					seedToMasterCount.put(seedKey, count);
				}
				count.increment();
			}
			// Initialize the pair counts to the number of seed/master pairs found
			totalPairs = pairs.size();
			pairsToResolve = totalPairs;

			// Make sure the seed set only contains seeds with masters to be resolved
			if (this.seeds.size() > seedToMasterCount.size()) {
				for (Iterator iter = this.seeds.queryKeyIterator(); iter.hasNext();) {
					seedKey = (QueryKey) iter.next();
					if (!seedToMasterCount.containsKey(seedKey)) {
						iter.remove();
					}
				}
			}
			if (operation != null) {
				operation.markAsComplete("findMastersToResolve(): %1$d seed(s), %2$d master(s) found, %3$d seed(s) remaining",
										 seedCount, masterToSeeds.size(), this.seeds.size());
			}
		}

		// This just executes the query and returns the results. No structure gets built.
		private List<Object[]> queryMastersToResolve(SeedSource seeds) throws WTException {
			// Runs on a copy so clearing the configuration, selector and iteration filters leaves
			// the handler's query as it is.
			NavigatorQuery query = this.query.duplicate();
			query.clearConfiguration();
			query.clearSelector();
			// remove any filters on the iterationAlias
			query.removeFilters(iterationAlias);

			Selector selector = query.getSelector();
			// With a key mask of 2 the seed is selected by version ID, otherwise by its seed ID,
			// so the first column matches the keys of the seed set.
			if (2 == seeds.getSeeds().getKeyMask()) {
				selector.selectVersionID(ClassAlias.SEED);
			} else {
				selector.select(SelectItem.SEED_ID);
			}
			// Second column is the object ID of each iteration's master, so every row pairs a seed
			// with a master.
			selector.selectObjectID(iterationAlias, "masterReference");
			return (List<Object[]>) query.execute(seeds);
		}
	}

	/**
	 * Mutable int boxed in a map value so counts change in place without reinserting.
	 */
	private static class Counter {
		private int count;
		public Counter(int initialCount) {
			this.count = initialCount;
		}
		public void increment() { count++; }
		public void decrement() { count--; }
		public int getCount() {
			return count;
		}
	}
}
