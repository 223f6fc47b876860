/*
 * Maintains UfidMapping rows, each pairing a local ufid with a birth ufid and a container id, and
 * resolves birth ufids to Federatable objects. Single-value lookups go through
 * getUfidMappingByLocalUfid and getUfidMappingsByBirthUfidAndContainer. Batch lookups build their
 * filters with buildTruncatedWhereExpression. Every one of these queries calls a database function
 * that prefixFunction creates on first use. The store paths skip local ufids that already have a
 * mapping; where a (birth ufid, container) row exists whose local ufid no longer resolves, they
 * repoint that row instead of adding one. The resolve paths try the given container first, then
 * mappings in any container during partial import, then the ufid itself, and they delete mappings
 * whose local object is gone.
 */
package wt.ixb.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.pom.DataServicesRegistry;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * This helper class is the central point to create and search
 * for mappings between local ufids and birth ufids.
 *
 */
public class IxbUfidHelper {

    /**
     * Number of characters at which ufids are cut before the prefix comparison. It is also
     * appended to the SQL function name, so with 400 the function called is PREFIX400; changing it
     * changes both the cut and the function that must exist.
     */
    static private final int PREFIX_FUNCTION_LIMIT = 400;
    /**
     * Becomes true once the DDL from the WTPrefixPK.sql resource has run without error in this
     * JVM, so later calls to prefixFunction skip it. Being volatile, a value set by one thread is
     * seen by the others.
     */
    private static volatile boolean prefixFunctionCreated = false;
    /**
     * Shared from-index array that binds selects and conditions to the first (and only) class in
     * each query's class list. Every method passes the same instance, so it must not be written
     * to.
     */
    static private final int[] FROM_INDEX_0 = { 0 };

    static private final Logger LOGGER = LogR.getLogger( "wt.ixb.mapping" );

    /**
     * Retrieves birthUfid for a given ufid within current repository
     *
     * @param localUfid
     *            in the form: VR:com.parametric.ptc.Part:7208 ...)
     * @return the birthUfid formatted as local ufid, or the local ufid itself if
     *         there is no mapping.
     * @exception WTException
     *                if the mapping lookup fails
     */
    static public String getBirthUfidByLocalUfid( String localUfid )
        throws WTException {
        PP( "getBirthUfidByLocalUfid(): localUfid=" + localUfid );

        String birthUfid = null;
        UfidMapping mapping = null;
        try {
            // A null localUfid yields a null mapping, so the method then returns null through the
            // fallback branch.
            mapping = getUfidMappingByLocalUfid( localUfid );

            if ( mapping != null ) {
                birthUfid = mapping.getBirthUfid();
            } else {
                PP( "No entry in mapping table, birthUfid=localUfid=" + localUfid );
                birthUfid = localUfid;
            }
        } catch ( Exception exception ) {
            // Every failure, including a WTException thrown by the lookup itself, comes out
            // wrapped in a new WTException.
            throw new WTException( exception );
        }

        return birthUfid;
    }

    /**
     * Batch form of getBirthUfidByLocalUfid. One query returns (localUfid, birthUfid) pairs for
     * the mappings whose local ufid is in localUfids, and the returned map is keyed by local ufid.
     * With includeAll, unmapped local ufids map to themselves, as in the single-value method;
     * without it they are absent from the map.
     */
    static public Map<String, String> getBirthUfidsByLocalUfids(
        Collection<String> localUfids,
        boolean includeAll )
            throws WTException {
        final Map<String, String> map = new HashMap<String, String>();

        // Each row arrives as an Object[] in select order: index 0 is localUfid and index 1 is
        // birthUfid. If several rows share a local ufid, the last one read wins in the map.
        ResultProcessor processor = new ResultProcessor() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public void addElement( Object element )
                throws WTException {
                Object[] values = (Object[])element;
                String localUfid = (String)values[0];
                String birthUfid = (String)values[1];

                map.put( localUfid, birthUfid );
            }
        };

        // The class is added without selecting the whole object, so each row holds only the two
        // appended column values that the processor above reads.
        QuerySpec qs = new QuerySpec();
        qs.addClassList( UfidMapping.class, false );
        qs.appendSelect( new ClassAttribute( UfidMapping.class, "localUfid" ), FROM_INDEX_0, false );
        qs.appendSelect( new ClassAttribute( UfidMapping.class, "birthUfid" ), FROM_INDEX_0, false );

        // Filters on the prefix function of localUfid. When any input exceeds
        // PREFIX_FUNCTION_LIMIT characters, the full column value is also required to be in the
        // input.
        WhereExpression whereExpression = 
            buildTruncatedWhereExpression( 0, "localUfid", PREFIX_FUNCTION_LIMIT, localUfids );
        qs.appendWhere( whereExpression, whereExpression.getFromIndicies() );

        LOGGER.info( "getBirthUfidsByLocalUfids() query for mappings" );
        PersistenceServerHelper.manager.query( qs, processor );

        String ufid;
        // The fill-in loop runs only when some requested ufid had no row. Example: three ufids
        // with one mapped give 1 < 3, so the two unmapped ones are added as ufid to ufid.
        if ( includeAll && map.size() < localUfids.size() ) {
            LOGGER.info( "getBirthUfidsByLocalUfids() including all local ufids" );
            for ( Iterator<String> i = localUfids.iterator(); i.hasNext(); ) {
                ufid = i.next();
                if ( !map.containsKey( ufid ) ) {
                    map.put( ufid, ufid );
                }
            }
        }

        return map;
    }

    /**
     * Returns the local ufid of the first mapping for this birth ufid in this container. It
     * returns null when there is none or when birthUfid is null, and unlike
     * getBirthUfidByLocalUfid it does not fall back to the input.
     */
    static public String getLocalUfidByBirthUfidAndContainer(
        String birthUfid,
        String containerId )
            throws WTException {
        PP( "getLocalUfidByBirthUfidAndContainer(): birthUfid=" + birthUfid + " containerId=" + containerId );
        String localUfid = null;
        UfidMapping mapping = null;
        try {
            mapping = getUfidMappingByBirthUfidAndContainer( birthUfid, containerId );

            if ( mapping != null ) {
                localUfid = mapping.getLocalUfid();
            }
        } catch ( Exception exception ) {
            throw new WTException( exception );
        }
        return localUfid;
    }

    /**
     * True when a row exists for this birth ufid and container id. A null birthUfid gives false,
     * because the list lookup returns an empty list for it.
     */
    public static boolean ufidMappingAlreadyExists(
        String birthUfid,
        String containerId )
            throws WTException {
        return getUfidMappingByBirthUfidAndContainer( birthUfid, containerId ) != null;
    }

    /**
     * Stores into UfidMapping table a mapping between localUfid and birthUfid for a
     * given containerId
     *
     * @param localUfid
     *            in the form: VR:com.parametric.ptc.Part:7208
     * @param birthUfid
     *            in the form: VR:com.parametric.ptc.Part:7208
     * @param containerId
     *            is container ufid.
     * @exception WTException
     *                if there is a DB exception
     */
    static public void storeNewUfidMapping(
        String localUfid,
        String birthUfid,
        String containerId )
            throws WTException {
        PP( "storeNewUfidMapping: localUfid =" + localUfid + " birthUfid=" + birthUfid + " containerId=" + containerId );
        // A mapping for this local ufid already exists, whatever its birth ufid or container, so
        // the method returns before any write.
        UfidMapping mapping = getUfidMappingByLocalUfid( localUfid );
        if ( mapping != null ) {
            PP( "Attempt to store duplicate UfidMapping for the same object." );
            PP( "Do nothing to avoid uniqueness error" );
            return;
        }

        // The same birth ufid is already mapped in this container, so the existing row is reused
        // rather than duplicated.
        mapping = getUfidMappingByBirthUfidAndContainer( birthUfid, containerId );
        if ( mapping != null ) {
            // handle the case of duplicated mappings.
            // update existing mapping if local ufid of existing mapping doesn't exist.
            try {
                Object persistable = IxbHndHelper.getObjectOfUfid( mapping.getLocalUfid() );

                if ( persistable == null ) {
                    // If there isn't valid object for this mapping, then update mapping.
                    mapping.setLocalUfid( localUfid );
                    // save updates the existing row. If the old local ufid still resolves to an
                    // object, nothing is written and the new local ufid stays without a mapping.
                    PersistenceHelper.manager.save( mapping );
                }
            } catch ( WTPropertyVetoException e ) {
                throw new WTException( e );
            }
        } else {
            // Neither lookup matched, so a new row is created with store, as opposed to the save
            // used on a reused row.
            mapping = UfidMapping.newUfidMapping( localUfid, birthUfid, containerId );
            PersistenceHelper.manager.store( mapping );
            PP( "Stored: localUfid =" + localUfid + " birthUfid=" + birthUfid + " containerId=" + containerId );
        }
    }

    /**
     * Value of the batch input map, whose key is the local ufid. The batch store calls equals on
     * both fields during its duplicate check, so both must be non-null there.
     */
    static public class BirthUfidInfo {
        public String birthUfid;
        public String containerId;
    }

    /**
     * Batch version of storeNewUfidMapping.
     */
    static public void storeNewUfidMapping( Map<String, BirthUfidInfo> birthUfidInfoMap )
        throws WTException {
        if ( LOGGER.isInfoEnabled() ) {
            LOGGER.info( "storeNewUfidMapping(): size=" + ( birthUfidInfoMap == null ? 0 : birthUfidInfoMap.size() ) );
        }

        // Works on a copy, so the caller's map is not changed. Entries are removed from the copy
        // as they prove to be mapped already, and whatever remains becomes new rows. A null
        // argument throws NullPointerException here.
        final Map<String, BirthUfidInfo> map = new HashMap<String, BirthUfidInfo>( birthUfidInfoMap );
        // Keyed by the local ufid currently stored in each reused row. Its key set is resolved
        // later to find which old local ufids no longer name an object.
        final Map<String, UfidMapping> existingUfidMappingMap = new HashMap<String, UfidMapping>();
        // Pairs each reused existing row with the new local ufid that replaces its stored one if
        // the old one no longer resolves.
        final Map<UfidMapping, String> newUfidMappingMap = new HashMap<UfidMapping, String>();
        // Rows whose local ufid was replaced; they are saved together in one call at the end.
        final WTCollection updateMappings = new WTHashSet();

        // An empty input skips both lookup phases, and the store and update steps below then find
        // nothing to do.
        if ( map.size() > 0 ) {
            // First phase: each local ufid returned by the query already has a row, so it is
            // dropped from the working copy, like the early return in the single-value store.
            ResultProcessor processor = new ResultProcessor() {
                @Override
                public int size() {
                    return 0;
                }

                @Override
                public void addElement( Object element )
                    throws WTException {
                    Object[] values = (Object[])element;
                    String localUfid = (String)values[0];

                    map.remove( localUfid );
                }
            };

            QuerySpec qs = new QuerySpec();
            qs.addClassList( UfidMapping.class, false );
            qs.appendSelect( new ClassAttribute( UfidMapping.class, "localUfid" ), FROM_INDEX_0, false );
            qs.appendWhere( buildTruncatedWhereExpression( 0, "localUfid", PREFIX_FUNCTION_LIMIT, map.keySet() ) );

            PersistenceHelper.manager.find( qs, processor );

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "storeNewUfidMapping() post local ufid filtering: map=" + map );
            }

            // Built after the first phase, so they cover only ufids that are still unmapped. The
            // first groups birth ufids by container id, for one query per container. The second
            // maps each birth ufid to its candidate local ufids, so a returned row can be traced
            // back to them.
            Map<String, Set<String>> containerBirthUfidMap = buildContainerBirthUfidMap( map.values() );
            final Map<String, Set<String>> birthUfidLocalUfidMap = buildBirthUfidLocalUfidMap( map );

            // Second phase: for each existing row, the candidate local ufids with the same birth
            // ufid and container leave the working copy and are recorded for a possible repoint.
            // If two candidates match one row, both are removed but only the later one stays
            // paired with it in newUfidMappingMap.
            processor = new ResultProcessor() {
                @Override
                public int size() {
                    return 0;
                }

                @Override
                public void addElement( Object element )
                    throws WTException {
                    Object[] values = (Object[])element;
                    UfidMapping mapping = (UfidMapping)values[0];

                    // Candidates come from the birth ufid alone. The check below adds the
                    // container, because the same birth ufid can be pending for several
                    // containers.
                    Set<String> localUfids = birthUfidLocalUfidMap.get( mapping.getBirthUfid() );
                    for ( Iterator<String> keyIterator = localUfids.iterator(); keyIterator.hasNext(); ) {
                        String localUfid = keyIterator.next();
                        BirthUfidInfo info = map.get( localUfid );
                        // info is null when an earlier row has already removed this local ufid
                        // from the working copy.
                        if ( info != null && info.birthUfid.equals( mapping.getBirthUfid() ) && info.containerId.equals( mapping.getContainerId() ) ) {
                            // we found a duplicated mapping to update
                            newUfidMappingMap.put( mapping, localUfid );
                            existingUfidMappingMap.put( mapping.getLocalUfid(), mapping );
                            // Only a local ufid whose container matches the row's is removed;
                            // the others stay to be stored as new mappings.
                            map.remove( localUfid );
                        }
                    }
                }
            };

            // query for (birthUfid, containerId) in one query per container
            for ( Iterator<Map.Entry<String, Set<String>>> i = containerBirthUfidMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Set<String>> entry = i.next();

                qs = new QuerySpec();
                // Selecting the whole class makes values[0] a UfidMapping, which the processor
                // needs in order to read it and later save it.
                qs.addClassList( UfidMapping.class, true );

                CompositeWhereExpression wc = new CompositeWhereExpression( LogicalOperator.AND );

                // Container equality is ANDed with the birth ufid filter, and both are bound to
                // class index 0.
                SearchCondition expr = new SearchCondition(
                    UfidMapping.class, "containerId", "=", entry.getKey() );
                expr.setFromIndicies( FROM_INDEX_0, 0 );
                wc.append( expr );

                wc.append( buildTruncatedWhereExpression( 0, "birthUfid", PREFIX_FUNCTION_LIMIT, entry.getValue() ) );
                qs.appendWhere( wc, wc.getFromIndicies() );

                // Every container's query feeds the same processor, so the working copy shrinks
                // across iterations.
                PersistenceHelper.manager.find( qs, processor );
            }

            if ( LOGGER.isDebugEnabled() ) {
                LOGGER.debug( "storeNewUfidMapping() post birth ufid filtering: map=" + map );
            }
        }

        // what's left will be new mappings
        if ( LOGGER.isInfoEnabled() ) {
            LOGGER.info( "storeNewUfidMapping() new ufids: size=" + map.size() );
        }
        // Remaining entries matched neither by local ufid nor by birth ufid and container, so each
        // becomes a new UfidMapping.
        if ( map.size() > 0 ) {
            WTHashSet newMappings = new WTHashSet();
            for ( Iterator<Map.Entry<String, BirthUfidInfo>> i = map.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, BirthUfidInfo> entry = i.next();
                BirthUfidInfo info = entry.getValue();

                UfidMapping newMapping = UfidMapping.newUfidMapping( entry.getKey(), info.birthUfid, info.containerId );
                if ( LOGGER.isTraceEnabled() ) {
                    LOGGER.trace( "storeNewUfidMapping() store mapping: localUfid =" + entry.getKey() + " birthUfid=" + info.birthUfid + " containerId=" + info.containerId );
                }

                newMappings.add( newMapping );
            }

            // All new rows are inserted in one store call on the collection.
            PersistenceHelper.manager.store( newMappings );
        }

        // If all local ufid of newUfidMappingMAp is NOT null then this is just a duplcation.
        if ( newUfidMappingMap.size() > 0 ) {

            // Resolves the old local ufids of all reused rows in one call. Only entries that come
            // back with a null object are repointed; a row whose old object still exists keeps its
            // local ufid.
            Map<String, Federatable> infoMap = IxbHndHelper.getObjectsOfUfids( existingUfidMappingMap.keySet() );

            for ( Iterator<Map.Entry<String, Federatable>> i = infoMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Federatable> entry = i.next();

                if ( entry.getValue() == null ) {
                    // no valid local ufid
                    UfidMapping mapping = existingUfidMappingMap.get( entry.getKey() );
                    try {
                        // The row object taken from existingUfidMappingMap is the same instance
                        // used as a key in newUfidMappingMap, so this lookup finds its new local
                        // ufid.
                        mapping.setLocalUfid( newUfidMappingMap.get( mapping ) );
                        updateMappings.add( mapping );
                    } catch ( WTPropertyVetoException e ) {
                        throw new WTException( e );
                    }
                }
            }

            if ( updateMappings.size() > 0 ) {
                // One save call updates every repointed row.
                PersistenceHelper.manager.save( updateMappings );
            }
        }

    }

    /**
     * On first need, reads the WTPrefixPK.sql resource as UTF-8, trims it, and executes it as DDL
     * on the default data service. It then builds a call to the function named PREFIX plus
     * PREFIX_FUNCTION_LIMIT on the given UfidMapping column. The flag is set only after the DDL
     * succeeds, so a failed run is attempted again on the next call. IO and SQL errors are wrapped
     * in WTException.
     */
    private static SQLFunction prefixFunction( String columnName ) throws WTException {
        if ( !prefixFunctionCreated ) {
            try ( InputStream in = IxbUfidHelper.class.getResourceAsStream( "WTPrefixPK.sql" ) ) {
                DataServicesRegistry.getDefault().getPdsFor( DataServicesRegistry.DEFAULT ).executeDDL(
                    Collections.singletonList( new String( in.readAllBytes(), StandardCharsets.UTF_8 ).trim() ) );
                prefixFunctionCreated = true;
            } catch ( IOException | SQLException e ) {
                throw new WTException( e );
            }
        }
        return SQLFunction.newSQLFunction( "PREFIX" + PREFIX_FUNCTION_LIMIT, new ClassAttribute( UfidMapping.class, columnName ) );
    }

    /**
     * Builds a filter for UfidMapping rows whose column is one of the given ufids. Each ufid
     * longer than length is cut to length characters, and the prefix function of the column must
     * be IN the set of cut values. If any ufid was cut, the full column must also be IN the
     * original values, because the cut value alone does not pin down the full string. Example:
     * with 400, a 450-character ufid contributes its first 400 characters plus its exact value.
     * length should equal PREFIX_FUNCTION_LIMIT, which names the function.
     */
    private static WhereExpression buildTruncatedWhereExpression( int fromIndex, String columnName, int length, Collection<String> localUfids )
        throws WTException {

        Set<String> truncatedUfids = new HashSet<String>();
        boolean hasTruncatedUfid = false;

        String ufid;
        for ( Iterator<String> i = localUfids.iterator(); i.hasNext(); ) {
            ufid = i.next();

            // Ufids at or under the limit go into the set unchanged. The set collapses duplicates
            // and equal prefixes.
            if ( ufid.length() > length ) {
                hasTruncatedUfid = true;
                ufid = ufid.substring( 0, length );
            }

            truncatedUfids.add( ufid );
        }

        SQLFunction function = prefixFunction( columnName );
        WhereExpression whereExpression = new SearchCondition(
            function, "IN", new ArrayExpression( truncatedUfids.toArray( new String[truncatedUfids.size()] ) ) );

        WhereExpression retValue = null;
        int[] fromIndicies = null;
        // When nothing was cut, the single prefix condition is returned without the exact IN list.
        if ( hasTruncatedUfid ) {
            SearchCondition expr = new SearchCondition( new ClassAttribute( UfidMapping.class, columnName ), "IN",
                new ArrayExpression( localUfids.toArray( new String[localUfids.size()] ) ) );

            CompositeWhereExpression wc = new CompositeWhereExpression( LogicalOperator.AND );
            wc.append( whereExpression );
            wc.append( expr );

            retValue = wc;
            // One from-index per condition in the AND, both pointing at the same class entry.
            fromIndicies = new int[] { fromIndex, fromIndex };
        } else {
            retValue = whereExpression;
            fromIndicies = new int[] { fromIndex };
        }

        retValue.setFromIndicies( fromIndicies, /* truncated ufid is still for this index */0 );
        return retValue;
    }

    /**
     * Groups birth ufids by container id. Example: infos (b1,c1), (b2,c1) and (b1,c2) give c1 to
     * {b1,b2} and c2 to {b1}.
     */
    private static Map<String, Set<String>> buildContainerBirthUfidMap( Collection<BirthUfidInfo> infoCollection ) {
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        BirthUfidInfo info;
        Set<String> localUfids;
        for ( Iterator<BirthUfidInfo> i = infoCollection.iterator(); i.hasNext(); ) {
            info = i.next();

            localUfids = map.get( info.containerId );
            if ( localUfids == null ) {
                localUfids = new HashSet<String>();
                map.put( info.containerId, localUfids );
            }
            localUfids.add( info.birthUfid );
        }
        return map;
    }

    /**
     * Inverts the working map to birth ufid to local ufids. Example: L1 to (b1,c1) and L2 to
     * (b1,c2) give b1 to {L1,L2}; the container check is left to the caller's processor.
     */
    private static Map<String, Set<String>> buildBirthUfidLocalUfidMap( Map<String, BirthUfidInfo> map ) {
        Map<String, Set<String>> birthUfidLocalUfidMap = new HashMap<String, Set<String>>();
        Set<String> mappings;
        BirthUfidInfo ufidInfo;
        for ( Iterator<Map.Entry<String, BirthUfidInfo>> i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, BirthUfidInfo> entry = i.next();
            ufidInfo = entry.getValue();

            mappings = birthUfidLocalUfidMap.get( ufidInfo.birthUfid );

            if ( mappings == null ) {
                mappings = new HashSet<String>();
                birthUfidLocalUfidMap.put( ufidInfo.birthUfid, mappings );
            }

            mappings.add( entry.getKey() );
        }
        return birthUfidLocalUfidMap;
    }

    /**
     * retrieves the object identified by BirthUfid belonging to defined container.
     *
     * @param birthUfid
     *            in the form: VR:com.parametric.ptc.Part:7208
     * @param birthUfidContainerRef
     *            reference of the container of the birth ufid
     * @return Federatable object, or null if it cannot be found.
     */
    static public Federatable getObjectOfBirthUfid(
        String birthUfid,
        WTContainerRef birthUfidContainerRef )
            throws WTException {
        Federatable objectOfBirthUfid = null;

        try {
            UfidMapping mapping = null;

            // Resolution order: the exact mapping in this container; in partial import, any
            // container's mapping whose object lies under this container; the mapped local object,
            // deleting the mapping if that object is gone; and finally the birth ufid itself
            // looked up in the container.
            String birthUfidContainerId = IxbHndHelper.getContainerId( birthUfidContainerRef );

            mapping = getUfidMappingByBirthUfidAndContainer( birthUfid, birthUfidContainerId );
            boolean bDeletedLocalObject = false;

            // no mapping is found for current birth ufid within current container
            // and we are in partially imported projects
            // so we should search for any mappings corresponding with current birth ufid.
            if ( mapping == null && IxbHndHelper.isPartialImport() ) {
                // Every mapping for this birth ufid is examined regardless of container. The first
                // whose local object passes the hierarchy check wins and is returned at once.
                List<UfidMapping> mappings = getUfidMappingsByBirthUfid( birthUfid );
                if ( mappings != null && !mappings.isEmpty() ) {
                    for ( Iterator<UfidMapping> i = mappings.iterator(); i.hasNext(); ) {
                        mapping = (UfidMapping)i.next();
                        if ( mapping != null ) {
                            // this mapping won't be null
                            WTContainerRef containerRef = WTContainerRef.newWTContainerRef(
                                ObjectIdentifier.newObjectIdentifier( mapping.getContainerId() ) );

                            Federatable objectOfUfid = IxbHndHelper.getObjectOfUfid( mapping.getLocalUfid() );
                            // Passes only when the mapping's container lies strictly below
                            // birthUfidContainerRef and both share a business namespace.
                            if ( isFederatedObjInContainer( objectOfUfid, birthUfidContainerRef, containerRef ) ) {
                                objectOfBirthUfid = objectOfUfid;
                                // If the object now sits in a container other than the one the
                                // mapping records, the mapping's container id is rewritten to the
                                // object's current container and saved before returning.
                                if ( objectOfBirthUfid instanceof WTContained &&
                                    !( (WTContained)objectOfBirthUfid ).getContainerReference()
                                        .equals( containerRef ) ) {
                                    mapping.setContainerId( 
                                        IxbHndHelper.getContainerId( ( (WTContained)objectOfBirthUfid ).getContainerReference() ) );
                                    PersistenceHelper.manager.save( mapping );
                                }
                                return objectOfBirthUfid;
                            }
                            // Cleared so that, when the loop ends without a match, no rejected
                            // mapping is taken as found by the steps below; the lookup then falls
                            // to the direct search.
                            mapping = null;
                        }
                    }
                }
            }

            if ( mapping != null ) {
                String localUfid = mapping.getLocalUfid();
                objectOfBirthUfid = IxbHndHelper.getObjectOfUfid( localUfid );

                // the found object has been deleted so delete the mapping
                if ( objectOfBirthUfid == null ) {
                    // The mapping points at a missing object, so it is deleted, and the flag sends
                    // the lookup on to the birth ufid itself.
                    PP( "Object of Ufid " + localUfid + " was deleted. Cleaning up mapping table..." );
                    PersistenceHelper.manager.delete( mapping );
                    bDeletedLocalObject = true;
                }
            }

            // No entry in mapping table
            // So might be that there is and object belonging to the same container and with the same ufid.
            // Try to find it
            if ( bDeletedLocalObject || mapping == null ) {
                // Reached when no mapping applied or the mapped object was gone. It looks the
                // birth ufid up as an object ufid in this container.
                objectOfBirthUfid =
                    findObjectOfUfidInContainer( birthUfid, birthUfidContainerId );
            }

        } catch ( Exception exception ) {
            // Errors are logged and the method returns null instead of propagating them, so
            // callers cannot tell a failure from a miss.
            PP( "Exception in getObjectOfBirthUfid: ufidString=<" + birthUfid + "> :  " + exception );
            objectOfBirthUfid = null;
        }

        return objectOfBirthUfid;
    }

    /**
     * Row data from the in-container query: the local ufid, plus the mapping's database id so that
     * invalid rows can be deleted by id in one batch.
     */
    static class UfidMappingResultIdInfo {
        String localUfid;
        long id;
    }

    /**
     * Row data from the any-container query in partial import: the local ufid and the row's
     * container id string.
     */
    static class UfidMappingResultContainerInfo {
        String localUfid;
        String container;
    }

    /**
     * Batch form of getObjectOfBirthUfid for one container, returning birth ufid to object for
     * each ufid it resolves; unresolved ufids are absent. It runs a mapping query in the
     * container, an any-container query in partial import, and one batch resolve of local ufids
     * with a batch delete of dead mappings. It ends with a direct lookup of the birth ufids still
     * unresolved.
     */
    static public Map<String, Federatable> getObjectsOfBirthUfids(
        Collection<String> ufids,
        final WTContainerRef containerRef )
            throws WTException {

        final Map<String, Federatable> map = new HashMap<String, Federatable>();

        // The container id string serves both the in-container condition and the final
        // same-container check.
        final String containerId = IxbHndHelper.getContainerId( containerRef );

        // query for any mapping in this container
        final Set<String> localUfids = new HashSet<String>();
        final List<Long> mappingIds = new ArrayList<Long>();
        final Map<String, UfidMappingResultIdInfo> idMap = new HashMap<String, UfidMappingResultIdInfo>();
        // Birth ufids not yet resolved. Those found in the container are removed, then those
        // matched through another container in partial import. Birth ufids whose in-container
        // mapping points to a missing object are added back afterwards, so they receive only the
        // final direct lookup.
        final Set<String> remainingBirthUfids = new HashSet<String>( ufids );

        ResultProcessor processor = new ResultProcessor() {
            @Override
            public int size() {
                return 0;
            }

            @Override
            public void addElement( Object element )
                throws WTException {
                // Row order follows the selects: birthUfid, localUfid, then the object id as a
                // Number. A second row for the same birth ufid replaces the first in idMap, though
                // both ids enter mappingIds.
                Object[] values = (Object[])element;
                String birthUfid = (String)values[0];
                UfidMappingResultIdInfo idInfo = new UfidMappingResultIdInfo();
                idInfo.localUfid = (String)values[1];
                idInfo.id = ( (Number)values[2] ).longValue();
                localUfids.add( idInfo.localUfid );
                mappingIds.add( Long.valueOf( idInfo.id ) );
                idMap.put( birthUfid, idInfo );
                remainingBirthUfids.remove( birthUfid );
            }
        };

        QuerySpec qs = new QuerySpec();
        qs.addClassList( UfidMapping.class, false );
        qs.appendSelect( new ClassAttribute( UfidMapping.class, "birthUfid" ), FROM_INDEX_0, false );
        qs.appendSelect( new ClassAttribute( UfidMapping.class, "localUfid" ), FROM_INDEX_0, false );
        qs.appendSelect( new ClassAttribute( UfidMapping.class, "thePersistInfo.theObjectIdentifier.id" ), FROM_INDEX_0, false );
        CompositeWhereExpression whereC = new CompositeWhereExpression( LogicalOperator.AND );
        SearchCondition condition = new SearchCondition(
            UfidMapping.class, "containerId", "=", containerId );
        condition.setFromIndicies( FROM_INDEX_0, 0 );
        whereC.append( condition );
        // The container condition is ANDed with the birth ufid filter over all requested ufids.
        whereC.append( buildTruncatedWhereExpression( 0, "birthUfid", PREFIX_FUNCTION_LIMIT, ufids ) );
        qs.appendWhere( whereC, whereC.getFromIndicies() );
        LOGGER.info( "getObjectsOfBirthUfids() query for mappings in container" );

        PersistenceServerHelper.manager.query( qs, processor );

        // process partial import related stuff
        if ( remainingBirthUfids.size() > 0 && IxbHndHelper.isPartialImport() ) {
            // Collects, per birth ufid, every mapping found outside the rows already read, along
            // with the set of their local ufids for one batch resolve.
            final Set<String> containerLocalUfids = new HashSet<String>();
            final Map<String, List<UfidMappingResultContainerInfo>> containerMap = new HashMap<String, List<UfidMappingResultContainerInfo>>();
            ResultProcessor containerProcessor = new ResultProcessor() {
                @Override
                public int size() {
                    return 0;
                }

                @Override
                public void addElement( Object element )
                    throws WTException {
                    Object[] values = (Object[])element;
                    String birthUfid = (String)values[0];
                    UfidMappingResultContainerInfo containerInfo = new UfidMappingResultContainerInfo();
                    containerInfo.localUfid = (String)values[1];
                    containerInfo.container = (String)values[2];
                    containerLocalUfids.add( containerInfo.localUfid );

                    // put all possible localUfids for the birthUfid
                    List<UfidMappingResultContainerInfo> infoList = containerMap.get( birthUfid );
                    if ( infoList == null ) {
                        infoList = new ArrayList<UfidMappingResultContainerInfo>();
                        containerMap.put( birthUfid, infoList );
                    }
                    infoList.add( containerInfo );
                }
            };

            qs = new QuerySpec();
            qs.addClassList( UfidMapping.class, false );
            qs.appendSelect( new ClassAttribute(
                UfidMapping.class, "birthUfid" ), FROM_INDEX_0, false );
            qs.appendSelect( new ClassAttribute(
                UfidMapping.class, "localUfid" ), FROM_INDEX_0, false );
            qs.appendSelect( new ClassAttribute(
                UfidMapping.class, "containerId" ), FROM_INDEX_0, false );

            WhereExpression expression =
                buildTruncatedWhereExpression( 0, "birthUfid", PREFIX_FUNCTION_LIMIT, remainingBirthUfids );
            // Rows already read in the container are excluded by object id, so this query returns
            // only mappings elsewhere. With no such rows, the birth ufid filter is used alone and
            // the NOT IN list is never empty.
            int size = mappingIds.size();
            if ( size > 0 ) {
                whereC = new CompositeWhereExpression( LogicalOperator.AND );
                condition = new SearchCondition(
                    new ClassAttribute( UfidMapping.class, "thePersistInfo.theObjectIdentifier.id" ),
                    "NOT IN",
                    new ArrayExpression( mappingIds.toArray( new Object[size] ) ) );
                condition.setFromIndicies( FROM_INDEX_0, 0 );
                whereC.append( condition );
                whereC.append( expression );
                expression = whereC;
            }

            qs.appendWhere( expression, expression.getFromIndicies() );
            LOGGER.info( "getObjectsOfBirthUfids() query for mappings in any container" );

            PersistenceServerHelper.manager.query( qs, containerProcessor );

            // All candidate local ufids from every container are resolved in one call.
            Map<String, Federatable> localUfidObjectMap = IxbHndHelper.getObjectsOfUfids( containerLocalUfids );

            for ( Iterator<Map.Entry<String, List<UfidMappingResultContainerInfo>>> i = containerMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, List<UfidMappingResultContainerInfo>> entry = i.next();
                String birthUfid = entry.getKey();
                List<UfidMappingResultContainerInfo> containerInfos = entry.getValue();

                // Candidates are tried in query order. The first whose mapping container lies
                // below containerRef in the same business namespace is taken, and a null object
                // never passes.
                for ( int k = 0; k < containerInfos.size(); k++ ) {
                    UfidMappingResultContainerInfo containerInfo = (UfidMappingResultContainerInfo)containerInfos.get( k );
                    WTContainerRef containerRef2 =
                        WTContainerRef.newWTContainerRef(
                            ObjectIdentifier.newObjectIdentifier( containerInfo.container ) );

                    Federatable obj =
                        localUfidObjectMap.get( containerInfo.localUfid );
                    if ( isFederatedObjInContainer( obj, containerRef, containerRef2 ) ) {
                        map.put( birthUfid, obj );
                        // fully resolved
                        remainingBirthUfids.remove( birthUfid );
                        break;
                    }
                }
            }
        }

        // free up objects held by mappingIds
        mappingIds.clear();

        // Only rows from the in-container query are checked here; partial-import matches were
        // already placed in the result.
        if ( localUfids.size() > 0 ) {
            ArrayList<Long> toDelete = new ArrayList<Long>();

            LOGGER.info( "getObjectsOfBirthUfids() query for local ufids" );
            Map<String, Federatable> localUfidObjectMap = IxbHndHelper.getObjectsOfUfids( localUfids );

            for ( Iterator<Map.Entry<String, UfidMappingResultIdInfo>> i = idMap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, UfidMappingResultIdInfo> e = i.next();
                String birthUfid = e.getKey();
                UfidMappingResultIdInfo idInfo = e.getValue();
                Federatable obj = localUfidObjectMap.get( idInfo.localUfid );

                // A null object queues the row id for deletion and returns the birth ufid to the
                // remaining set for the direct lookup below.
                if ( obj == null ) {
                    toDelete.add( Long.valueOf( idInfo.id ) );
                    remainingBirthUfids.add( birthUfid );
                } else {
                    map.put( birthUfid, obj );
                }
            }

            int size = toDelete.size();
            if ( size > 0 ) {
                // All dead rows are removed by one DeleteBatchSpec on object id IN the list,
                // executed through the server-side manager.
                DeleteBatchSpec spec = new DeleteBatchSpec();
                try {
                    spec.setTarget( new ClassTableExpression( UfidMapping.class ) );
                    spec.setWhere( new SearchCondition(
                        new ClassAttribute( UfidMapping.class, "thePersistInfo.theObjectIdentifier.id" ),
                        "IN",
                        new ArrayExpression( toDelete.toArray( new Object[size] ) ) ) );
                } catch ( WTPropertyVetoException e ) {
                    throw new WTException( e );
                }
                LOGGER.info( "getObjectsOfBirthUfids() delete mappings with invalid local ufids" );
                PersistenceServerHelper.manager.execute( spec );
            }
        }

        // Each unresolved ufid is looked up directly as an object ufid. Only ufids still
        // unresolved are looked up, so mapped results are kept.
        if ( remainingBirthUfids.size() > 0 ) {
            LOGGER.info( "getObjectsOfBirthUfids() query for remaining birth ufids" );
            for ( Iterator<Map.Entry<String, Federatable>> i = IxbHndHelper.getObjectsOfUfids( remainingBirthUfids ).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry<String, Federatable> entry = i.next();

                // take non-local repository objects
                if ( !FederatableServerHelper.isLocalRepository( IxbHndHelper.getUfidOfUfidXmlImage( entry.getKey() ) ) ) {
                    map.put( entry.getKey(), entry.getValue() );
                } else if ( isFederatedObjInContainer( entry.getValue(), containerId ) ) {
                    // take objects in same container
                    map.put( entry.getKey(), entry.getValue() );
                } else if ( entry.getValue() instanceof WTContainer ) {
                    // take containers managed by local repository
                    map.put( entry.getKey(), entry.getValue() );
                }
            }
        }

        return map;
    }

    /**
     * Returns the first row whose local ufid equals localUfid, or null when there is none or when
     * localUfid is null. The prefix-function equality and the exact equality are ANDed; for ufids
     * up to PREFIX_FUNCTION_LIMIT characters the prefix is the whole string. Failures are wrapped
     * in WTException.
     */
    static private UfidMapping getUfidMappingByLocalUfid( String localUfid )
        throws WTException {
        UfidMapping mapping = null;
        if ( localUfid != null ) {
            try {
                String prefix = null;
                if ( localUfid.length() > PREFIX_FUNCTION_LIMIT ) {
                    prefix = localUfid.substring( 0, PREFIX_FUNCTION_LIMIT );
                } else {
                    prefix = localUfid;
                }

                SQLFunction function =
                    prefixFunction( "localUfid" );
                QuerySpec qs = new QuerySpec( UfidMapping.class );
                qs.appendWhere(
                    new SearchCondition( function, "=", ConstantExpression.newExpression( prefix ) ),
                    new int[] { 0 } );
                qs.appendAnd();
                qs.appendWhere( new SearchCondition(
                    new ClassAttribute( UfidMapping.class, "localUfid" ),
                    "=",
                    ConstantExpression.newExpression( localUfid ) ), new int[] { 0 } );

                QueryResult result = PersistenceHelper.manager.find( (StatementSpec)qs );

                if ( result.hasMoreElements() ) {
                    PP( "Found entry in mapping table" );
                    mapping = (UfidMapping)result.nextElement();
                }
            } catch ( Exception exception ) {
                throw new WTException( exception );
            }
        }

        return mapping;
    }

    /**
     * Only the first row of the list is used; with a container id the list holds at most one row.
     */
    static private UfidMapping getUfidMappingByBirthUfidAndContainer(
        String birthUfid,
        String containerId )
            throws WTException {
        UfidMapping mapping = null;

        List<UfidMapping> mappings = getUfidMappingsByBirthUfidAndContainer( birthUfid, containerId );
        // now check for result size
        if ( mappings != null && !mappings.isEmpty() ) {
            mapping = (UfidMapping)mappings.get( 0 );
        }

        return mapping;
    }

    /**
     * A null container drops the container condition, so every row with this birth ufid is
     * collected.
     */
    static private List<UfidMapping> getUfidMappingsByBirthUfid( String birthUfid )
        throws WTException {
        return getUfidMappingsByBirthUfidAndContainer( birthUfid, null );
    }

    /**
     * Returns an empty list for a null birthUfid. With a container id, that condition leads the
     * query and at most the first row is kept; without one, all rows in any container are
     * returned. The prefix and exact conditions are both applied every time, unlike the batch
     * builder, which adds the exact condition only when a value was cut.
     */
    static public List<UfidMapping> getUfidMappingsByBirthUfidAndContainer(
        String birthUfid,
        String containerId )
            throws WTException {
        List<UfidMapping> mappings = new ArrayList<UfidMapping>();
        if ( birthUfid != null ) {
            try {
                String prefix = null;
                if ( birthUfid.length() > PREFIX_FUNCTION_LIMIT ) {
                    prefix = birthUfid.substring( 0, PREFIX_FUNCTION_LIMIT );
                } else {
                    prefix = birthUfid;
                }

                SQLFunction function =
                    prefixFunction( "birthUfid" );
                QuerySpec qs = new QuerySpec( UfidMapping.class );
                // appendAnd follows only a preceding condition, so the query never starts with a
                // dangling AND when containerId is null.
                if ( containerId != null ) {
                    qs.appendWhere( new SearchCondition( UfidMapping.class, "containerId", "=", containerId ), new int[]{ 0 } );

                    qs.appendAnd();
                }
                qs.appendWhere( new SearchCondition( function, "=", ConstantExpression.newExpression( prefix ) ), new int[] { 0 } );
                qs.appendAnd();
                qs.appendWhere(
                    new SearchCondition(
                        new ClassAttribute( UfidMapping.class, "birthUfid" ),
                        "=",
                        ConstantExpression.newExpression( birthUfid ) ),
                    new int[] { 0 } );

                QueryResult result = PersistenceHelper.manager.find( (StatementSpec)qs );

                if ( containerId != null ) {
                    // stop after first mapping found
                    if ( result.hasMoreElements() ) {
                        PP( "Found entry in mapping table. Checking further for confirmation." );
                        mappings.add( (UfidMapping)result.nextElement() );
                    }
                } else {
                    while ( result.hasMoreElements() ) {
                        mappings.add( (UfidMapping)result.nextElement() );
                    }
                }
            } catch ( Exception exception ) {
                throw new WTException( exception );
            }
        }

        return mappings;
    }

    /**
     * Treats the ufid as an object ufid. An object from another repository is returned as found,
     * while a local object must pass the container check. Otherwise the mapping for this ufid in
     * this container is tried, and its local object must pass the same check. Returns null when
     * neither path gives an object in the container.
     */
    static private Federatable findObjectOfUfidInContainer(
        String ufid,
        String containerId )
            throws WTException {
        PP( "Find native object of ufid " + ufid + ", containerId = " + containerId );

        Federatable object = IxbHndHelper.getObjectOfUfid( ufid );

        if ( !FederatableServerHelper.isLocalRepository( IxbHndHelper.getUfidOfUfidXmlImage( ufid ) ) ) {
            // not in local repository
            return object;
        }
        if ( !isFederatedObjInContainer( object, containerId ) ) {
            object = null;
        }

        // fall back to a mapping of this birth ufid within the container
        if ( object == null ) {
            UfidMapping mapping = getUfidMappingByBirthUfidAndContainer( ufid, containerId );
            if ( mapping != null ) {
                object = IxbHndHelper.getObjectOfUfid( mapping.getLocalUfid() );
                if ( !isFederatedObjInContainer( object, containerId ) ) {
                    object = null;
                }
            }
        }

        return object;
    }

    /**
     * A null object is in no container, and one that is not WTContained counts as in every
     * container. A contained object passes when its container id equals containerId, or, in
     * partial import, when containerId names a strict ancestor of its container within the same
     * business namespace. containerId must be non-null for contained objects, since equals is
     * called on it.
     */
    static private boolean isFederatedObjInContainer(
        Federatable object,
        String containerId )
            throws WTException {
        boolean inContainer = false;

        if ( object == null ) {
            inContainer = false;
        } else if ( object instanceof WTContained ) {
            WTContainerRef containerReference = ( (WTContained)object ).getContainerReference();
            if ( containerId.equals( IxbHndHelper.getContainerId( containerReference ) ) ) {
                inContainer = true;
            } else if ( IxbHndHelper.isPartialImport() ) {
                // partial import: check the container hierarchy
                WTContainerRef containerRef = WTContainerRef.newWTContainerRef(
                    ObjectIdentifier.newObjectIdentifier( containerId ) );
                if ( isFederatedObjInContainer( object, containerRef, containerReference ) ) {
                    inContainer = true;
                }
            }
        } else {
            inContainer = true;
        }

        return inContainer;
    }

    /**
     * True only when the object is WTContainedIdentified, or an Iterated whose master is, and
     * containerRef is a strict ancestor of containerRef2. The walk starts at containerRef2's
     * parent, so equal refs do not match, and it stops once the exchange ref is reached, which can
     * itself match as the last step. Example: for container A under B under the exchange, with
     * containerRef2 A and containerRef B, the first parent step matches.
     */
    static private boolean isFederatedObjInContainer(
        Federatable object,
        WTContainerRef containerRef,
        WTContainerRef containerRef2 )
            throws WTException {
        if ( object != null ) {
            boolean isWTContainedI = false;
            if ( object instanceof WTContainedIdentified ) {
                isWTContainedI = true;
            } else if ( object instanceof Iterated ) {
                isWTContainedI = ( ( (Iterated)object ).getMaster() instanceof WTContainedIdentified );
            }
            if ( isWTContainedI ) {
                // check if containerRef is parent of containerRef2
                WTContainerRef ref = containerRef2;
                boolean found = false;
                while ( !ref.equals( WTContainerHelper.getExchangeRef() ) ) {
                    ref = ref.getParentRef();
                    if ( ref.equals( containerRef ) ) {
                        found = true;
                        break;
                    }
                }

                if ( found ) {
                    // containerRef and containerRef2 must both belong to the same business namespace
                    return getBusinessNamespace( containerRef ).equals( getBusinessNamespace( containerRef2 ) );
                }
            }
        }

        return false;
    }

    /**
     * Walks up parent refs from ref itself to the nearest container flagged as a business
     * namespace and returns it, recursing once per level.
     */
    static private WTContainer getBusinessNamespace( WTContainerRef ref ) {
        return ref.getReferencedContainerReadOnly().isBusinessNamespace()
            ? ref.getReferencedContainer()
            : getBusinessNamespace( ref.getParentRef() );
    }

    /**
     * Prefixes every message with the class name and sends it to LogHelper.devLog.
     */
    static private void PP( String msg ) {
        LogHelper.devLog( "IxbUfidHelper " + msg );
    }
}
