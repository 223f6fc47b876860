/*
 * Runs one relationship connection of a navigation and any nested connections it has. A context
 * holds a seed source, a connection and a selector, which is copied lazily from the connection. It
 * also holds either its own navigation context or a parent context. execute first registers key
 * columns on the selector, then processes the relationship and copies each row's key values into
 * per-key sets. It names the result with the connection id and passes it to the collector. It then
 * runs nested contexts for includes and then joints, seeded from those sets. Keys must be
 * registered before processing, or their values are never captured. The joint sets are shared
 * objects, so includes that run before the joints add to them.
 */
package wt.epm.navigator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultSet;
import wt.epm.navigator.query.Tracer;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public class ExecutionContext
{
    /**
     * Parent context, used only to find the navigation context when this context has none of its
     * own.
     */
    private ExecutionContext superContext = null;
    
    private EPMNavigator.NavigationContextImpl navigationContext = null;

    private SeedSource seedSource;

    private RelationshipContainer.RelationshipConnection connection;
    
    private Selector selector = null;
    
    public ExecutionContext(ExecutionContext superContext, SeedSource seedSource, RelationshipContainer.RelationshipConnection connection)
                     throws WTException
    {
        this.superContext = superContext;
        this.seedSource = seedSource;
        this.connection = connection;
        checkNavigationContext();
    }
    
    public ExecutionContext(EPMNavigator.NavigationContextImpl navigationContext, SeedSource seedSource, RelationshipContainer.RelationshipConnection connection)
                                     throws WTException
    {
        this.navigationContext = navigationContext;
        this.seedSource = seedSource;
        this.connection = connection;
        checkNavigationContext();
    }
    
    private void checkNavigationContext()
         throws WTException
    {
        // At least one of the two must be set, or getNavigationContext and every accessor built on
        // it would have nothing to reach.
        if(navigationContext == null && superContext == null)
            throw new EPMNavigatorException("Navigation context is null");
    }
    
    /**
     * Walks up the parent chain until a context with its own navigation context is found. It
     * returns null only if none is found, which the constructors prevent.
     */
    public EPMNavigator.NavigationContextImpl getNavigationContext()
    {
        if(navigationContext != null)
            return navigationContext;
        if(superContext == null)
            return null;
        else
            return superContext.getNavigationContext();
    }
    
    public EPMNavigator getNavigator()
    {
        return getNavigationContext().getNavigator();
    }
    
    public EPMNavigatorSession getSession()
    {
        return getNavigator().getSession();
    }
    
    public Collector getCollector()
    {
        return getNavigator().getCollector();
    }
    
    /**
     * Created on first use: taken from the connection, rejected if absent, then duplicated so that
     * registering keys or selecting items here does not alter the connection's selector.
     */
    public Selector getSelector()
           throws WTException
    {
        if(this.selector == null)
        {
            this.selector = connection.getSelector(this);
            if(this.selector == null)
                throw new EPMNavigatorException("Selector is not defined");
            this.selector = this.selector.duplicate();            
            this.selector.markSize();
        }
        return this.selector;
    }
    
    public SeedSource getSeedSource()
    {
        return seedSource;
    }
    
    public String getId()
    {
        return connection.getId();
    }
    
    public Connector getConnector()
    {
        return connection.getConnector();
    }
    
    public Relationship getRelationship()
    {
        return connection.getRelationship();
    }
    
    public boolean isRecursion()
    {
        return connection.isRecursion();
    }
    
    public int getRecursionDepth()
    {
        return connection.getRecursionDepth();
    }
    
    /**
     * Maps a selector column index to the set that collects that column's values from every result
     * row.
     */
    private Map<Integer, Set<Object>> keyValues = null;
    
    private void registerKeys(Map<ClassAlias, Set<Object>> keys)
                 throws WTException
    {
        if(keys == null)
            return;
        for(Map.Entry<ClassAlias, Set<Object>> entry : keys.entrySet())
            registerKey(entry.getKey(), entry.getValue());
    }
    
    private void registerKeys(Collection<ClassAlias> keys)
                 throws WTException
    {
        if(keys == null)
            return;
        for(ClassAlias key : keys)
            registerKey(key);
    }
    
    public int registerKey(ClassAlias key)
               throws WTException
    {
        return registerKey(key, new HashSet<Object>());
    }
    
    /**
     * The selector gives the column index for the key, and the caller's set is stored under it.
     * That set is filled directly, so the caller sees the values. A null key registers nothing and
     * returns -1.
     */
    public int registerKey(ClassAlias key, Set<Object> values)
               throws WTException
    {
        if(key != null)
        {
            if(keyValues == null)
                keyValues = new HashMap<Integer, Set<Object>>();
            int index = getSelector().registerKey(key);
            keyValues.put(index, values);
            return index;
        }
        else
            return -1;
    }
        
    /**
     * For each registered index, adds the row's value at that index to its set. Duplicate values
     * collapse, and a null value is kept as one entry.
     */
    private void setKeyValues(Object row[])
    {
        if(keyValues == null)
            return;
        for(Map.Entry<Integer, Set<Object>> entry : keyValues.entrySet())
        {
            Object value = (Object)row[((Integer)entry.getKey()).intValue()];
            ((Set<Object>)entry.getValue()).add(value);
        }
    }
    
    /**
     * With one connector key, its collected set is returned directly. With several, their sets are
     * merged into a new set. It returns null when no keys were ever registered.
     */
    private Set<Object> getKeyValues(Connector connector)
                throws WTException
    {
        if(null == keyValues)
            return null;
        Set<ClassAlias> keys = connector.getKeys();
        if(1 == keys.size())
            return (Set<Object>)keyValues.get(getSelector().getKeyIndex((ClassAlias)keys.iterator().next()));
        Selector selector = getSelector();
        Set<Object> result = new HashSet<Object>();
        for(ClassAlias key : keys)
            result.addAll(keyValues.get(selector.getIndexOf(key)));
        
        return result;
    }
    
    /**
     * The nested context's seeds are the values collected here for the connector's keys.
     */
    protected ExecutionContext createNestedExecuteContext(RelationshipContainer.RelationshipConnection connection)
                               throws WTException
    {
        CollectionSeedSource seedSource = new CollectionSeedSource(getKeyValues(connection.getConnector()));
        return new ExecutionContext(getNavigationContext(), seedSource, connection);
    }
    
    private void processResult(NavigationResult result)
         throws WTException
    {
        Iterator<?> rowIterator = result.rowIterator();
        while(rowIterator.hasNext())
        {
            Object row[] = (Object[])rowIterator.next();
            setKeyValues(row);
        }
        // The rows are scanned for key values before the result is handed to the collector.
        addResult(result);
    }    
    
    private void addResult(NavigationResult result)
         throws WTException
    {
        result.setName(getId());
        getCollector().addResult(result);
    }
    
    public final void execute()
              throws WTException
    {
        Relationship relationship = getRelationship();
        // Joint keys are registered before include keys, and both before processing, so their
        // columns are in the selector when the rows come back.
        registerKeys(prepareJointKeyValues());
        registerKeys(relationship.getIncludes() == null ? null : relationship.getIncludes().getKeys());
        processResult(process(relationship));
        processIncludes();
        processJoints();
    }
    
    private NavigationResult process(Relationship relationship)
                             throws WTException
    {
        // The traced path runs for recursion, for a relationship with its own configuration, or
        // when OTHERSIDE is already selected. Otherwise the handler runs once over the seed
        // source.
        if(isRecursion() || relationship.getConfiguration() != null || getSelector().isSelected(SelectItem.OTHERSIDE))
        {
            // tracing needs the seed and the other side in every row
            Selector selector = getSelector().duplicate();
            // A copy of the selector gets a seed column (SEED or SEED_ID) and OTHERSIDE added,
            // because tracing needs both in every row.
            if(!selector.isSelected(SelectItem.SEED) && !selector.isSelected(SelectItem.SEED_ID))
                selector.select(SelectItem.SEED_ID);            
            if(!selector.isSelected(SelectItem.OTHERSIDE))
                selector.select(SelectItem.OTHERSIDE);

            RelationshipHandler handler = relationship.constructHandler(selector);
            // With no handler, the relationship performs the recursion itself using this context.
            if(null == handler)
                return relationship.processRecursion(this);
            WTHashSet seeds = new WTHashSet(getSeedSource().getSeeds());

            Tracer tracer = new Tracer(handler);
            // Traces to the connection's recursion depth when recursing, otherwise one level.
            return tracer.trace(seeds, true, isRecursion() ? getRecursionDepth() : 1);
        }
        else
        {
            RelationshipHandler handler = relationship.constructHandler(getSelector());
            if(null == handler)
                return relationship.processRecursion(this);
            else
                return handler.process(getSeedSource(), new ResultSet(null, handler.getSelector()));            
        }
    }
    
    protected void processIncludes()
              throws WTException
    {
        Relationship relationship = getRelationship();
        if(relationship.getIncludes() == null)
            return;
        
        for(RelationshipContainer.RelationshipConnection relationshipConnection : relationship.getIncludes().getRelationships())
        {
            Connector connector = relationshipConnection.getConnector();
            // A SEED connector reuses this context's seeds. Any other connector is seeded with the
            // values collected here for its keys.
            SeedSource includedSeedSource = Connector.SEED == connector ? getSeedSource() : new CollectionSeedSource(getKeyValues(connector));
            ExecutionContext executeContext = new ExecutionContext(getNavigationContext(), includedSeedSource, relationshipConnection);
            // The nested context registers the same joint sets, so its rows also feed this
            // context's joint seeds before processJoints runs.
            executeContext.registerKeys(jointKeyValues);
            executeContext.execute();
        }
    }
    
    private Map<ClassAlias, Set<Object>> jointKeyValues = null;
    
    /**
     * Gives each joint key a fresh empty set, replacing any earlier set for that key. With no
     * joints it returns the current field, which is null on a first call, so registerKeys then
     * does nothing.
     */
    private Map<ClassAlias, Set<Object>> prepareJointKeyValues()
                                         throws WTException
    {
        Relationship relationship = getRelationship();
        Set<ClassAlias> jointKeys = relationship.getJoints() == null ? null : relationship.getJoints().getKeys();
        if(jointKeys == null)
            return jointKeyValues;
        if(jointKeyValues == null)
            jointKeyValues = new HashMap<ClassAlias, Set<Object>>();
        for(ClassAlias key : jointKeys)
            jointKeyValues.put(key, new HashSet<Object>());
        return jointKeyValues;
    }
    
    /**
     * Same lookup as getKeyValues, but keyed by alias in the joint map. It merges sets when the
     * connector has several keys.
     */
    private Set<Object> getJointKeyValues(Connector connector)
                      throws WTException
    {
        if(null == jointKeyValues)
            return null;
        Set<ClassAlias> keys = connector.getKeys();
        if(1 == keys.size())
            return (Set<Object>)jointKeyValues.get(keys.iterator().next());
        Set<Object> values = new HashSet<Object>();
        for(ClassAlias key : keys)
            values.addAll(jointKeyValues.get(key));
        
        return values;
    }
    
    protected void processJoints()
              throws WTException
    {
        Relationship relationship = getRelationship();
        if(relationship.getJoints() == null)
            return;
        for(RelationshipContainer.RelationshipConnection relationshipConnection : relationship.getJoints().getRelationships())
        {
            // Each joint is seeded from the values gathered by this context and its includes, so
            // it must run after processIncludes.
            CollectionSeedSource seedSource = new CollectionSeedSource(getJointKeyValues(relationshipConnection.getConnector()));
            ExecutionContext executeContext = new ExecutionContext(getNavigationContext(), seedSource, relationshipConnection);
            // Puts the SEED column in the nested selector, and the nested context collects its
            // values into a set of its own.
            executeContext.getSelector().registerKey(ClassAlias.SEED);
            executeContext.execute();
        }
    }
}
