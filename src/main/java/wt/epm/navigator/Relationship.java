/*
 * Describes a navigable relationship between a seed class and an other-side class. It gathers
 * query filters, an optional configuration and a list of joined relationships, each wrapped in a
 * connection that decides which selector the joined step uses. Processing builds a handler from a
 * selector, feeds it the execution context's seed source and collects the returned rows, while the
 * string and debug methods describe the relationship, its filters and its configuration.
 */
package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.navigator.query.ResultSet;
import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTStringUtilities;

abstract public class Relationship extends RelationshipContainer<Relationship> implements Modifier {
	private Class<? extends Persistable> seedClass;
	private Class<? extends Persistable> otherSideClass;
	private List<Filter> filters;
	private Configuration configuration = null;
	/**
	 * Null until joint or has adds a connection; the result of RelationshipList.addRelationships
	 * replaces the current list each time.
	 */
	private RelationshipList joints = null;

	protected Relationship(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
		this.seedClass = seedClass;
		this.otherSideClass = otherSideClass;
		this.filters = new ArrayList<Filter>();
	}

	/**
	 * The filter list is a new list holding the same Filter objects, so adding filters to the copy
	 * leaves the source's list as it was; configuration and joints are copied through their own
	 * duplicate methods.
	 */
	protected Relationship(Relationship another) {
		super(another);
		this.seedClass = another.seedClass;
		this.otherSideClass = another.otherSideClass;
		this.filters = new ArrayList<Filter>(another.filters);
		if (another.configuration != null) {
			this.configuration = another.configuration.duplicate();
		}

		if (another.joints != null) {
			this.joints = another.joints.duplicate();
		}
	}

	public abstract Relationship duplicate();
	
	public Class<? extends Persistable> getSeedClass() {
		return seedClass;
	}

	public Class<? extends Persistable> getOtherSideClass() {
		return otherSideClass;
	}

	/**
	 * Filters accumulate across calls and are never replaced; each call returns this for chaining.
	 */
	public Relationship filterBy(Filter... filters) {
		this.filters.addAll(Arrays.asList(filters));
		return this;
	}

	public Relationship filterBy(Collection<Filter> filters) {
		this.filters.addAll(filters);
		return this;
	}

	/**
	 * Callers get a read-only view and add filters only through filterBy.
	 */
	protected List<Filter> getFilters() {
		return Collections.unmodifiableList(this.filters);
	}

	public Relationship setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		return this;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * The base accepts any selector unchanged.
	 */
	protected Selector checkSelector(Selector selector) throws EPMNavigatorException {
		return selector;
	}

	protected static ClassAlias createPrivateAlias(String name, String query) {
		return new PrivateAlias(name, query);
	}

	// Joint Implementation
	// --------------------------------------------------------------------
	protected static class JointConnection extends RelationshipConnection {
		protected Selector selector = null;

		/**
		 * A null selector makes resolveSelector fall back to the navigator collector's default
		 * selector at run time.
		 */
		public JointConnection(String alias, Connector connector, Selector selector, Relationship relationship) {
			super(alias, connector, relationship);
			this.selector = selector;
		}

		public Selector getSelector() {
			return selector;
		}

		@Override
		protected Selector resolveSelector(ExecutionContext executionContext) throws WTException {
			// Propagate the obids
			return (getSelector() != null) ? getSelector() : executionContext.getNavigator().getCollector()
					.getDefaultSelector();
		}
	}

	/**
	 * Uses a fixed selector: the seed's object id and, when the joined relationship has a
	 * configuration at construction time, the other-side object as well. The configuration is
	 * checked once here, so setting it later does not change the selector.
	 */
	protected static class HasConnection extends JointConnection {
		public HasConnection(String alias, Connector connector, Relationship relationship)
				throws EPMNavigatorException {
			super(alias, connector, null, relationship);
			// First selected ObjectID is used if necessary
			this.selector = new Selector();
			this.selector.selectObjectID(ClassAlias.SEED);
			if (relationship.getConfiguration() != null) {
				this.selector.selectObject(ClassAlias.OTHERSIDE);
			}
		}

		@Override
		protected Selector resolveSelector(ExecutionContext executionContext) throws WTException {
			return selector;
		}
	}

	protected RelationshipList getJoints() {
		return joints;
	}

	/**
	 * All joint overloads end in the four-argument form; without a connector they use
	 * Connector.OTHERSIDE, and without a selector the connection falls back to the default
	 * selector.
	 */
	public Relationship joint(Relationship... relationships) {
		return joint((String) null, (Selector) null, relationships);
	}

	public Relationship joint(Selector selector, Relationship... relationships) {
		return joint((String) null, selector, relationships);
	}

	public Relationship joint(String name, Relationship... relationships) {
		return joint(name, Connector.OTHERSIDE, null, relationships);
	}

	public Relationship joint(String name, Selector selector, Relationship... relationships) {
		return joint(name, Connector.OTHERSIDE, selector, relationships);
	}

	public Relationship joint(Connector connector, Relationship... relationships) {
		return joint((String) null, connector, relationships);
	}

	public Relationship joint(Connector connector, Selector selector, Relationship... relationships) {
		return joint((String) null, connector, selector, relationships);
	}

	public Relationship joint(String name, Connector connector, Relationship... relationships) {
		return joint(name, connector, null, relationships);
	}

	/**
	 * A null or empty relationships array leaves joints unchanged; otherwise each relationship
	 * gets its own connection with the same name, connector and selector.
	 */
	public Relationship joint(String name, Connector connector, Selector selector, Relationship... relationships) {
		if (relationships != null && relationships.length > 0) {
			List<RelationshipConnection> connections = new ArrayList<RelationshipConnection>(relationships.length);
			for (Relationship relationship : relationships) {
				connections.add(new JointConnection(name, connector, selector, relationship));
			}
			joints = RelationshipList.addRelationships(joints, connections);
		}
		return this;
	}

	/**
	 * Like joint, but each connection is a HasConnection with the fixed selector built in its
	 * constructor.
	 */
	public Relationship has(String name, Relationship... relationships) throws EPMNavigatorException {
		has(name, Connector.OTHERSIDE, relationships);
		return this;
	}

	public Relationship has(String name, Connector connector, Relationship... relationships)
			throws EPMNavigatorException {
		if (relationships != null && relationships.length > 0) {
			List<RelationshipConnection> connections = new ArrayList<RelationshipConnection>(relationships.length);
			for (Relationship relationship : relationships) {
				connections.add(new HasConnection(name, connector, relationship));
			}
			joints = RelationshipList.addRelationships(joints, connections);
		}
		return this;
	}

	/**
	 * Runs process and copies each row into a ResultSet laid out by the context's selector.
	 */
	protected NavigationResult processRecursion(ExecutionContext executionContext) throws WTException {
		List<? extends Object[]> rowCollection = process(executionContext);
		ResultSet result = new ResultSet(null, executionContext.getSelector());
		for (Object[] row : rowCollection) {
			result.addRow(row);
		}
		return result;
	}

	/**
	 * Rows arrive through the collector callback and are kept in the order the handler emits them.
	 */
	protected List<? extends Object[]> process(ExecutionContext executionContext) throws WTException {
		RelationshipHandler handler = constructHandler(executionContext.getSelector());
		final ArrayList<Object[]> arrayList = new ArrayList<Object[]>();
		handler.process(executionContext.getSeedSource(), new ResultCollector() {
			public void addRow(Object[] row) throws WTException {
				arrayList.add(row);
			}
		});
		return arrayList;
	}

	protected RelationshipHandler constructHandler(Selector selector) throws WTException {
		return null;
	}

	/**
	 * The base supports no navigation option.
	 */
	public boolean isSupported(NavigationOption option) {
		return false;
	}

	/**
	 * Builds a one-line label from the last dot-separated part of each class name: the
	 * relationship's class, options in parentheses when optionsToString gives text, then the seed
	 * and other-side classes, with null for an unset one. With no options and an unset other side
	 * the form is Name(): Seed to null.
	 */
	protected String getDescription() {
		StringBuilder text = new StringBuilder();
		text.append(WTStringUtilities.tail(getClass().getName(), '.'));
		String options = optionsToString();
		if (options != null && !options.isEmpty()) {
			text.append("( ").append(options).append(" ): ");
		} else {
			text.append("(): ");
		}
		text.append((seedClass != null) ? WTStringUtilities.tail(seedClass.getName(), '.') : "null").append(" to ");
		text.append((otherSideClass != null) ? WTStringUtilities.tail(otherSideClass.getName(), '.') : "null");
		return text.toString();
	}

	/**
	 * Empty in the base, which makes getDescription print empty parentheses.
	 */
	protected String optionsToString() {
		return "";
	}

	protected List<String> filtersToString() {
		List<String> filterDescriptions = new ArrayList<String>();
		for (Filter filter : filters) {
			filterDescriptions.add(filter.toString());
		}
		return filterDescriptions;
	}

	/**
	 * Description on the first line, each filter on its own line indented three spaces, then the
	 * configuration text if one is set.
	 */
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append(getDescription()).append('\n');
		for (String filterDescription : filtersToString()) {
			text.append("   ").append(filterDescription).append('\n');
		}
		if (configuration != null) {
			text.append(configuration.toString());
		}
		return text.toString();
	}

	/**
	 * Logs the same parts as toString, one debug line each; filter lines get the prefix plus three
	 * spaces, and the configuration logs with the plain prefix.
	 */
	public void debug(EPMLogger logger, String prefix) {
		logger.debug(prefix + getDescription());
		String filterPrefix = prefix + "   ";
		for (String filterDescription : filtersToString()) {
			logger.debug(filterPrefix + filterDescription);
		}
		if (configuration != null) {
			configuration.debug(logger, prefix);
		}
	}
}
