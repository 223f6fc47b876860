/*
 * Runs a lookup described by a LookupSpec across a chain of containers, from the spec's start
 * point up through its ancestors to an end point or to the first container of an end class. lookup
 * first collects the readable containers with getContainers. It then runs the spec's queries
 * either restricted to all of those containers at once (unsortedLookup) or as a UNION ALL with one
 * branch per container and query, each tagged with a container index (sortedLookup). The combined
 * rows are then stripped of objects whose filterable master is hidden from the user, and, if
 * asked, of results overridden by an equal earlier one. Access enforcement is switched off only
 * around container reads, and the session's previous setting is restored in finally blocks.
 */
package wt.inf.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.ObjectTable;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.pds.InflateSpec;
import wt.query.ColumnExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * The implementation of the lookup process for the StandardWTContainerService.
 *
 * NOT for external use
 **/
final class LookupSpecHelper {

    /**
     * CLASSNAME is the debug key; LOG is only created when DEBUG is on, so each use of LOG below
     * is guarded by DEBUG.
     */
    private static final String CLASSNAME = LookupSpecHelper.class.getName();
    private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
    private static final DebugWriter LOG = (DEBUG) ? DebugProperties.getWriter(CLASSNAME) : null;

    //////////////////////////////////////
    //            Constants
    //////////////////////////////////////

    private static final Class DEFAULT_END_CLASS;
    static {
        try {
            // The end class used when a spec names neither an end point nor an end class comes
            // from this local property, with ExchangeContainer as the fallback name.
            String className = WTProperties.getLocalProperties()
                                 .getProperty(
                                     "wt.inf.container.LookupSpec.defaultEndClass",
                                     ExchangeContainer.class.getName()
                                 );
            try {
                // A name that can't be loaded fails class initialization, so every later use of
                // LookupSpecHelper fails rather than running lookups with no end class.
                DEFAULT_END_CLASS = Class.forName( className );
            } catch (Exception e) {
                throw new ExceptionInInitializerError(
                    "Unable to initialize default end class with class name: " + className +
                    "\n\tNested message was: " + e.getMessage()
                );
            }
        } catch (Exception e) {
            // This outer catch wraps failures reading the local properties; the inner
            // ExceptionInInitializerError is an Error, not an Exception, so it is not caught and
            // rewrapped here.
            throw new ExceptionInInitializerError( e );
        }
    }

    ///////////////////////////////////////
    //    Lookup
    ///////////////////////////////////////

    static QueryResult lookup( LookupSpec lSpec ) throws WTException {
        // Containers come back ordered from the start point upward and include only those the user
        // can read, so an empty array can also mean no readable container on the path.
        WTContainerRef[] containers = getContainers( lSpec );

        if (containers.length == 0) {
            // no containers to be searched.
            throw new WTContainerException(
                "No containers specified in lookup spec."
            );
        }

        QueryResult qResult;

        // sortedLookup orders rows by a per-container index as well as by the spec's own
        // order-bys; unsortedLookup leaves row order to the database.
        if (lSpec.isOrderByContainer()) {
            qResult = sortedLookup( containers, lSpec );
        } else {
            qResult = unsortedLookup( containers, lSpec );
        }

        // filter out results of filterable objects that users don't have visibility to
        if (qResult.hasMoreElements() && !lSpec.isOverrideFilterableVisibility()) {
            // Every row is copied into objects so the result can be rebuilt; filterable rows are
            // also grouped by master, so one hidden verdict for a master removes every row
            // recorded under it.
            QueryResult newResult = new QueryResult();

            ObjectVector objects = new ObjectVector();
            HashSet filterables = new HashSet();
            Map map = new HashMap();

            while (qResult.hasMoreElements()) {
                Object object = qResult.nextElement();
                // The master defaults to the object itself, so an object that is filterable on its
                // own is keyed by itself.
                Object master = object;
                boolean isFilterable = object instanceof WTContainedFilterable;

                // A master is consulted only when the object itself is not filterable; a
                // filterable iteration stays keyed by itself, not by its master.
                if (!isFilterable && object instanceof Iterated) {
                    master = ((Iterated)object).getMaster();
                    isFilterable = master instanceof WTContainedFilterable;
                }

                if (isFilterable) {
                    // Every object read is kept under its master, so all iterations that share a
                    // master can be removed together.
                    List iterations = (List)map.get( master );
                    if (iterations == null) {
                        iterations = new ArrayList();
                        map.put( master, iterations );
                    }
                    iterations.add( object );
                    // The set collapses duplicate masters, so filterObjects sees each master once
                    // however many iterations were read.
                    filterables.add( master );
                }
                objects.addElement( object );
            }
            if (!filterables.isEmpty()) {
                qResult = null;

                // Enforcement is off only while reading the container object, and the previous
                // value is restored in finally even if the read fails. containers[0] is the first
                // readable container on the path, which is the start point when the user can read
                // it.
                boolean previous = SessionServerHelper.manager.setAccessEnforced( false );
                WTContainer container;
                try {
                    /*
                     * Only need to lookup the container once because all objects
                     * should have come from the same container.
                     */
                    container =
                        WTContainerRef.newWTContainerRef( containers[0] ).getReferencedContainer();
                } finally {
                    SessionServerHelper.manager.setAccessEnforced( previous );
                }

                // Each key of the returned map is looked up in map below, so the keys are expected
                // to be the masters passed in; a master missing from the returned map keeps its
                // rows.
                Map filterResult = WTContainerHelper.service.filterObjects( filterables, container );
                Iterator keyIterator = filterResult.keySet().iterator();
                while (keyIterator.hasNext()) {
                    Object key = keyIterator.next();

                    // A true value means the object is hidden, so the mapped results are removed.
                    if ( ((Boolean)filterResult.get( key )).booleanValue() ) {
                        Iterator hidden = ((List)map.get( key )).iterator();
                        while (hidden.hasNext()) {
                            // Every row recorded under a hidden master is removed from objects one
                            // by one.
                            objects.removeElement( hidden.next() );
                        }
                    }
                }
            }
            // An empty vector is not appended, so a result whose rows were all hidden becomes an
            // empty QueryResult.
            if (objects.size() != 0) {
                newResult.append( objects );
            }

            objects = null;
            filterables = null;
            map = null;

            qResult = newResult;
        }

        // filter out results that over-ride other results
        if (lSpec.isFilterOverrides()) {
            // Override filtering runs after visibility filtering, so a hidden result can never
            // cause an equal visible result to be dropped and then be removed itself.
            QueryResult filteredResult = filterOverrides(
                lSpec,
                qResult
            );

            if ( DEBUG && DebugProperties.isReport( LookupSpecHelper.class )) {
                LOG.report(
                    "LookupSpecHelper --> Filtered " +
                    (qResult.size() - filteredResult.size()) +
                    " results"
                );
            }

            return filteredResult;
        } else {
            // return what we've got
            return qResult;
        }
    }

    // get list of containers to be queried, in order from the start point up to the end point
    private static WTContainerRef[] getContainers( LookupSpec lSpec ) throws WTException {
        List refs = new ArrayList();
        ContainerIterator containerIter;

        /* get the readable containers from the start point up to and including
         * the end point, which is an ancestor of the start point.
         */
        boolean previous = SessionServerHelper.manager.setAccessEnforced( false );
        // Enforcement is off so every ancestor can be read; it is switched back to the caller's
        // setting only around each hasAccess call, so READ is judged with the caller's setting for
        // each container.
        try {
            containerIter = WTContainerHelper.getAncestors( lSpec.getStartPoint() );

            WTContainerRef endPoint = lSpec.getEndPoint();

            // With no end point the walk stops at the first container whose class is assignable to
            // the end class. Example: start container, then a parent of the end class, then a
            // root: refs gets start and parent, and the root is never read. If no ancestor
            // matches, every ancestor is walked.
            if (endPoint == null) {
                Class cls = lSpec.getEndClass();
                if (cls == null) {
                    cls = DEFAULT_END_CLASS;
                }

                WTContainerRef ref = null;

                while ( containerIter.hasNext() ) {
                    ref = containerIter.nextContainerRef();
                    WTContainer container = (WTContainer)ref.getReadOnlyObject();

                    SessionServerHelper.manager.setAccessEnforced( previous );
                    if (AccessControlHelper.manager.hasAccess( container, AccessPermission.READ )) {
                        refs.add( ref );
                    }
                    SessionServerHelper.manager.setAccessEnforced( false );

                    // This check runs whether or not the container was readable, so an unreadable
                    // container of the end class still ends the walk.
                    if ( cls.isAssignableFrom( ref.getReferencedClass() ) ) {
                        // include the first container of the end class, but none after
                        break;
                    }
                }

            } else {
                // With an explicit end point the walk stops at the ref equal to it; if the end
                // point is not on the ancestor path, the walk runs to the last ancestor.
                while ( containerIter.hasNext() ) {
                    WTContainerRef ref = containerIter.nextContainerRef();
                    WTContainer container = (WTContainer)ref.getReadOnlyObject();

                    SessionServerHelper.manager.setAccessEnforced( previous );
                    if (AccessControlHelper.manager.hasAccess( container, AccessPermission.READ )) {
                        refs.add( ref );
                    }
                    SessionServerHelper.manager.setAccessEnforced( false );
                    if ( ref.equals( endPoint ) ) {
                        // include this one, but none after
                        break;
                    }
                }
            }
        } finally {
            // Restores the caller's setting even if an ancestor read or an access check throws
            // mid-loop.
            SessionServerHelper.manager.setAccessEnforced( previous );
        }
        return (WTContainerRef[])refs.toArray( new WTContainerRef[ refs.size() ] );
    }

    /**
     * Runs the per-container compound query and reduces its rows to the objects lookup expects.
     * When the first spec selects a full class, the specs are rewritten to select only object
     * identifiers, so each row's first column is read as an ObjectReference and its object fetched
     * afterwards.
     */
    private static QueryResult sortedLookup( WTContainerRef[] containers,
                                               LookupSpec lSpec
    ) throws WTException {

        QueryResult qResult;
        CompoundQuerySpec cQuerySpec;
        // Only the first spec decides the mode; getSortedLookupQuerySpecs then rejects any spec
        // that disagrees with it.
        boolean selectClass = ((QuerySpec)lSpec.getQuerySpecs().get( 0 )).getSelect( 0 );

        cQuerySpec = getSortedLookupCompoundSpec( containers, lSpec, selectClass );

        if (DEBUG && DebugProperties.isReport( LookupSpecHelper.class )) {
            LOG.report( "StandardWTContainerService.lookup --> SQL for lookup is: " + cQuerySpec );
        }

        if (selectClass) {
            // Only the first row's object is kept; rows follow the compound order-bys, so first
            // means first in that order.
            if (lSpec.isFirstMatchOnly()) {
                qResult = PersistenceHelper.manager.find( cQuerySpec );

                if (qResult.size() > 0) {
                    // return first found
                    Object[] row = (Object[])qResult.nextElement();
                    Vector vec = new Vector( 1 );
                    vec.add( ((ObjectReference)row[0]).getObject() );
                    qResult = new QueryResult(
                        new ObjectVector( vec )
                    );
                } else {

                    qResult = new QueryResult();
                }

            } else {
                // first get query results for oid attribute only
                ObjectTable objectTable = new ObjectTable();
                try {
                    // The same ObjectTable is given to the query's result builder and then to an
                    // InflateSpec built from its oid array; that InflateSpec is queried before the
                    // rows' references are turned into objects.
                    cQuerySpec.getResultBuilder().setObjectTable( objectTable );
                } catch (WTPropertyVetoException e) {
                    throw new WTException( e );
                }
                qResult = PersistenceHelper.manager.find( cQuerySpec );

                if (qResult.size() > 0) {
                    // inflate objects
                    InflateSpec iSpec;
                    try {
                        iSpec = new InflateSpec( objectTable.getOidArray() );
                        iSpec.getResultBuilder().setObjectTable( objectTable );

                    } catch (WTPropertyVetoException e) {
                        throw new WTException( e );
                    }

                    PersistenceServerHelper.manager.query( iSpec );

                    // now wrap in another QueryResult
                    Vector objects = new Vector( qResult.size() );
                    while ( qResult.hasMoreElements() ) {
                        Object[] row = (Object[])qResult.nextElement();
                        objects.add( ((ObjectReference)row[0]).getObject() );
                    }
                    qResult = new QueryResult( new ObjectVector( objects ) );

                } else {
                        // no results found
                        qResult = new QueryResult();
                }
            }
        } else {
            // Without a full-class select, rows are returned as the persistence layer built them;
            // first-match-only keeps just the first element, and an empty result is returned
            // unchanged.
            qResult = PersistenceHelper.manager.find( cQuerySpec );

            // might be empty result
            if (qResult.hasMoreElements() && lSpec.isFirstMatchOnly()) {
                // get first found
                Object obj = qResult.nextElement();

                Vector vec = new Vector( 1 );
                vec.add( obj );
                qResult = new QueryResult(
                    new ObjectVector( vec )
                );
            }
        }
        return qResult;
    }

    private static CompoundQuerySpec getSortedLookupCompoundSpec(
            WTContainerRef[] containers,
            LookupSpec lSpec,
            boolean selectClass
    ) throws WTException {

        // Builds a UNION ALL with one branch per container per query spec, each selecting a
        // constant containerSortOrder equal to the container's index and restricted to that
        // container. Example: 3 containers and 2 specs give 6 branches with sort values 0, 0, 1,
        // 1, 2, 2.
        CompoundQuerySpec cQuerySpec = new CompoundQuerySpec();
        try {
            cQuerySpec.setSetOperator( SetOperator.UNION_ALL );
            cQuerySpec.setAdvancedQueryEnabled( true );
        } catch (WTPropertyVetoException e) {
            throw new WTContainerException(
                e,
                "Couldn't build query spec."
            );
        }

        QuerySpec[] query = getSortedLookupQuerySpecs( lSpec, selectClass );

        Object obj;
        ColumnExpression column = null;
        // container order will match order of containers
        for ( int i = 0; i < containers.length; i = i + 1 ) {
            obj = new Integer( i );
            for (int j = 0; j < query.length; j = j + 1) {
                QuerySpec qSpec;
                // Branches for the last container use the prepared specs themselves; earlier
                // containers get clones, so the select and where clauses appended below don't pile
                // up across containers.
                if (i == (containers.length - 1)) {
                    qSpec = query[j];
                } else {
                    qSpec = (QuerySpec)query[j].clone();
                }

                // add integer for sort order in container and select to list
                column = new ConstantExpression( obj );
                try {
                    column.setColumnAlias( "containerSortOrder" );
                } catch (WTPropertyVetoException e) {
                    throw new WTContainerException(
                        e,
                        "Unable to set column alias."
                    );
                }
                qSpec.appendSelect( column, true );

                // The container condition is joined with AND; applyDeleteState has already given
                // each prepared spec at least one condition.
                qSpec.appendAnd();
                // add where clause at end
                qSpec.appendWhere(
                    WTContainerHelper.getWhereContainerIs( containers[i] ),
                    WTContainerHelper.ZERO
                );

                cQuerySpec.addComponent( qSpec );
            }
        }

        // add orderBy's at end
        if (lSpec.isOrderByContainerFirst()) {
            cQuerySpec.appendOrderBy(
                new OrderBy( column, false )
            );
        }

        List orderBys = lSpec.getOrderBys();
        if (orderBys != null) {
            Iterator iterator = orderBys.iterator();
            while (iterator.hasNext()) {
                cQuerySpec.appendOrderBy( (OrderBy)iterator.next() );
            }
        }

        if (!lSpec.isOrderByContainerFirst()) {
            cQuerySpec.appendOrderBy(
                new OrderBy( column, false )
            );
        }

        return cQuerySpec;
    }

    private static QuerySpec[] getSortedLookupQuerySpecs( LookupSpec lSpec, boolean selectClass ) throws WTException {

        List queries = lSpec.getQuerySpecs();
        int queryCount = queries.size();

        // The specs are cloned one by one below, so the specs held by the LookupSpec are left
        // unchanged by the sorted path.
        QuerySpec[] query = (QuerySpec[])queries.toArray( new QuerySpec[ queryCount ] );

        // each queryspec must select a full class or a single column which will be the first col
        for (int i = 0; i < query.length; i = i + 1 ) {
            query[i] = (QuerySpec)query[i].clone();
            if (selectClass) {
                // Every spec must agree with the first on whether select 0 is a full class, since
                // all branches of the union must return the same columns.
                if ( !query[i].getSelect( 0 ) ) {
                    throw new WTContainerException(
                        "The queryspecs in a lookup must either ALL select a full class or ALL select the same attributes"
                    );
                }

                // must deselect class and just get oids
                query[i].setSelect( 0, false );
                // The full class is deselected and its object identifier is selected instead;
                // sortedLookup reads this first column of each row as an ObjectReference.
                query[i].appendSelectReference(
                    "thePersistInfo.theObjectIdentifier",
                    0,
                    true
                );
            } else {
                if ( query[i].getSelect( 0 ) ) {
                    throw new WTContainerException(
                        "The queryspecs in a lookup must either ALL select a full class or ALL select the same attributes"
                    );
                }
                // OK; no changes required
            }

            // add deletestate to where clause of original querySpec
            applyDeleteState( query[i], lSpec );
        }

        return query;
    }

    private static QueryResult unsortedLookup( WTContainerRef[] containers,
                                               LookupSpec lSpec
    ) throws WTException {
        QueryResult qResult;

        // Every spec is restricted to all containers at once with an IN condition, so rows carry
        // no container order. These specs are the LookupSpec's own objects, so the conditions are
        // appended to them, not to copies.
        if (lSpec.getQuerySpecs().size() == 1) {
            // common case - execute directly
            QuerySpec qSpec = (QuerySpec)lSpec.getQuerySpecs().get( 0 );

             // add deletestate to where clause
            applyDeleteState( qSpec, lSpec );

            // add where clause at end
            qSpec.appendAnd();

            qSpec.appendWhere(
                WTContainerHelper.getWhereContainerIn( containers ),
                WTContainerHelper.ZERO
            );

            qResult = PersistenceHelper.manager.find( qSpec );

        } else {
            // more complex case - combine all query specs in a union

            CompoundQuerySpec cQuerySpec= new CompoundQuerySpec();
            try{
                // UNION ALL keeps duplicate rows across specs; any deduplication is left to
                // override filtering.
                cQuerySpec.setSetOperator( SetOperator.UNION_ALL );
                cQuerySpec.setAdvancedQueryEnabled( true );
            } catch (WTPropertyVetoException e){
                throw new WTContainerException(
                    e,
                    "Couldn't build query spec."
                );
            }

            // need to add all QuerySpecs in correct order and append
            // container where clauses

            List queries = lSpec.getQuerySpecs();

            Iterator iterator = queries.iterator();

            QuerySpec qSpec;

            while ( iterator.hasNext() ) {
                qSpec = (QuerySpec)iterator.next();

                applyDeleteState( qSpec, lSpec );

                // add where clause at end and add union
                qSpec.appendAnd();

                qSpec.appendWhere(
                    WTContainerHelper.getWhereContainerIn( containers ),
                    WTContainerHelper.ZERO
                );

                cQuerySpec.addComponent( qSpec );
            }

            qResult = PersistenceHelper.manager.find( cQuerySpec );
        }
        return qResult;
    }

    private static void applyDeleteState( QuerySpec qSpec,
                                          LookupSpec lSpec
    ) throws WTException {

        SearchCondition cond;
        // Adds a condition on markForDelete: delete state 16 selects values above zero, 32 selects
        // zero or above, and any other value selects exactly zero.
        switch ( lSpec.getDeleteState() ){
            case 16:
                cond = new SearchCondition(
                    Persistable.class,
                    "thePersistInfo.markForDelete",
                    ">",
                    0L
                );
                break;
            case 32:
                cond = new SearchCondition(
                    Persistable.class,
                    "thePersistInfo.markForDelete",
                    ">=",
                    0L
                );
                break;
            default:
                cond = new SearchCondition(
                    Persistable.class,
                    "thePersistInfo.markForDelete",
                    "=",
                    0L
                );
                break;
        }

        // An AND is needed only when conditions already exist; on an empty where clause the
        // markForDelete test becomes the first condition.
        if (qSpec.getConditionCount() > 0) {
            qSpec.appendAnd();
        }
        qSpec.appendWhere( cond, WTContainerHelper.ZERO );
    }

    /**
     * Filter out results from a query that are overridden by other results,
     * as judged by the override comparator. The first of equal results is kept
     * and the order of the results passed in is preserved. When ordering by
     * container first each result is compared with all kept results, otherwise
     * only with the last kept one.
     */
    private static QueryResult filterOverrides( LookupSpec lSpec,
                                                QueryResult result
    ) throws WTException {

        // An empty result is returned as is, so no comparator is needed and a missing one raises
        // no error.
        if ( !result.hasMoreElements() ) {
            return result;
        }

        Comparator comp = lSpec.getOverrideComparator();
        if (comp == null) {
            try {
                // The default comparator is a PropertyComparator for the class at index 0 of the
                // spec's main query; any exception while building it is reported as a container
                // exception.
                comp = new PropertyComparator( lSpec.getQuerySpec().getClassAt( 0 ) );
            } catch (Exception e) {
                throw new WTContainerException(
                    e,
                    "filterOverrides was true, but a comparator wasn't supplied and a " +
                    "default one couldn't be constructed."
                );
            }
        }

        // need to filter out based on comparator
        List results = new ArrayList( result.size() );
        Object obj;
        Iterator iterator;

        // When container order is the primary sort, equal results from different containers need
        // not be adjacent, so each result is compared with every kept result, up to n times k
        // comparisons.
        if (lSpec.isOrderByContainerFirst()) {
            outer:
            while ( result.hasMoreElements() ) { // NOTE OUTER LOOP
                obj = result.nextElement();
                for ( iterator = results.iterator(); iterator.hasNext(); ) {
                    // NOTE INNER LOOP
                    if ( comp.compare( obj, iterator.next() ) == 0 ) {
                        // found an equal item - so continue outer loop
                        continue outer;
                    }
                }

                // no matches found for this item.
                results.add( obj );
            }
        } else {
            // Otherwise equal results are expected to be adjacent, so each is compared only with
            // the last kept one. Example: values A, A, B, A keep A, B, A, since the final A is
            // compared only with B.
            obj = result.nextElement();
            results.add( obj );

            while ( result.hasMoreElements() ) {
                Object obj2 = result.nextElement();
                if ( comp.compare( obj, obj2 ) != 0 ) {
                    results.add( obj2 );
                    obj = obj2;
                }
            }

        }

        // The kept results are wrapped in their original order, so the first of each group of
        // equal results survives.
        return new QueryResult(
            new ObjectVector( new Vector( results ) )
        );
    }
}
