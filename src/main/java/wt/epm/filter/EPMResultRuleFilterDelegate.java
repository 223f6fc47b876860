/*
 * Sets the filtered status of each occurrence in a batch of EPM navigation units from the result
 * rules of ESRs. A cache from newFilterCache must be initialized before filter runs; it reports
 * which paths are ESR paths, which rule applies to a path and whether that rule is inherited. For
 * each unit, filter gathers the ESR paths and skips substitute occurrences. For an inherited rule
 * it first looks for a member link in the same unit with the occurrence's uniqueNDId, and
 * otherwise uses the rule's own status. getRequiredCollectionModifiers asks for the two element
 * types that filter reads back from each unit.
 */
package wt.epm.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.query.EPMNavigationUnit;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogger;
import wt.fc.collections.WTCollection;
import wt.filter.AbstractNavigationFilterDelegate2;
import wt.filter.FilterCache;
import wt.filter.FilteredStatus;
import wt.filter.NavCriteriaContext;
import wt.filter.NavigationFilter2;
import wt.navigation.NavigationUnit;
import wt.util.WTException;

public class EPMResultRuleFilterDelegate
    extends AbstractNavigationFilterDelegate2
{

    private static final EPMLogger logger = EPMLogger.getLogger( EPMResultRuleFilterDelegate.class );


    /**
     *   depType of a member link to a substitute member, and of a member link to a default envelope member.
     *   A default envelope member link also counts as a substitute member.
     */
    private static final int DEP_TYPE_SUBSTITUTE_MEMBER = 4194304;
    private static final int DEP_TYPE_DEFAULT_ENVELOPE_MEMBER = -9;

    /**
     * True for either depType above, so a default envelope member link satisfies both this check
     * and isDefaultEnvelopeMember.
     */
    private boolean isSubstituteMember( EPMMemberLink link )
    {
        int depType = link.getDepType();
        return ( (DEP_TYPE_SUBSTITUTE_MEMBER == depType) || (DEP_TYPE_DEFAULT_ENVELOPE_MEMBER == depType) );
    }
    
    private boolean isDefaultEnvelopeMember( EPMMemberLink link )
    {
        int depType = link.getDepType();
        return ( DEP_TYPE_DEFAULT_ENVELOPE_MEMBER == depType );
    }

    /**
     * Wraps the single unit in a one-element list so the cache checks, the type check and the
     * per-occurrence logic all run once, in the collection overload.
     */
    @Override
    public void filter(
        NavigationUnit unit,
        NavigationFilter2 navigationFilter,
        FilterCache cache,
        String filterId )
        throws WTException
    {

        filter( Arrays.asList( new NavigationUnit[] { unit } ), navigationFilter, cache, filterId );
    }

    @Override
    public <T extends NavigationUnit> void filter(
        Collection<T> filterableVector,
        NavigationFilter2 navigationFilter,
        FilterCache cache,
        String filterId )
        throws WTException
    {

        logger.debug( "filter: >>Processing " + filterableVector.size() + " NavigationUnit objects" );

        // The cache must be the type built by newFilterCache; any other FilterCache makes this
        // cast throw ClassCastException.
        EPMResultRuleFilterCache esrCache = (EPMResultRuleFilterCache)cache;

        // Checked before any unit is touched, so an uninitialized cache fails the call with no
        // status changed.
        if( !esrCache.isInitialized() ) throw new WTException( "EPMResultRuleFilterCache is not initialized" );

        List<EPMNavigationUnit> epmNavUnits = filterUnits( filterableVector, EPMNavigationUnit.class );

        // filterUnits drops every element that is not an EPMNavigationUnit, so a size difference
        // means a foreign element was present; the whole call is rejected instead of filtering
        // only part of it.
        if( epmNavUnits.size() != filterableVector.size() )
        {
            throw new WTException(
                "The first parameter to filter() must be a collection of EPMNavigationUnit." );
        }

        for( EPMNavigationUnit navUnit : epmNavUnits )
        {
            // Only paths the cache reports as ESR paths are visited; all other occurrences in the
            // unit keep their current status.
            Set<EPMPathToOccurrence> esrPaths = extractESRPaths( navUnit, esrCache );

            if( logger.isDebugEnabled() )
            {
                logger.debug( "" );
                logger.debug( "filter(): Processing " + esrPaths.size() + " occurrence(s) in Navigation Unit:" );
                navUnit.debug( logger );
            }

            for( EPMPathToOccurrence ptto : esrPaths )
            {
                // Captured before any change so the debug message can show the transition.
                FilteredStatus oldStatus = navUnit.getFilteredStatus( ptto );

                // Substitute occurrences are left exactly as they are; no rule is calculated for
                // them.
                if( ptto.isSubstitute() )
                {
                    logger.debug( "filter(): Ignored Substitute EPMPathToOccurrence, " + ptto + " "
                        + navUnit.getFilteredStatus( ptto ) );
                    continue;
                }

                Rule rule = esrCache.calculateRule( ptto );
                // The inherited flag decides both whether the member-link checks below run and how
                // toFilteredStatus treats EXCLUDE, INCLUDE_THIS_ONLY, ENABLED_ENVELOPE and
                // substitute actions.
                boolean inherited = esrCache.isInherited( ptto, rule );
                // Stays null unless a member-link check below decides the status, in which case
                // the rule's own status is not used.
                FilteredStatus newStatus = null;
                String ruleDescription = null;

                if( inherited )
                {
                    if( rule.isSubstituteByDefaultEnvelope() )
                    {
                        // An inherited Substitute Default Envelope rule does NOT filter out the occurrence
                        // when a default envelope member link to it exists in the unit.
                        for( EPMMemberLink link : navUnit.getElements( EPMMemberLink.class, true ) )
                        {
                            // Links match the occurrence by equal uniqueNDId; a link with a null
                            // id is skipped, and the search stops at the first qualifying link.
                            if( link.getUniqueNDId() != null && link.getUniqueNDId().equals( ptto.getUniqueNDId() ) )
                            {
                                if( isDefaultEnvelopeMember( link ) )
                                {
                                    newStatus = FilteredStatus.NOT_FILTERED;
                                    ruleDescription = "Substitute Default Envelope rule";
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        // An occurrence with a substitute member link in the unit is filtered out.
                        for( EPMMemberLink link : navUnit.getElements( EPMMemberLink.class, true ) )
                        {
                            if( link.getUniqueNDId() != null && link.getUniqueNDId().equals( ptto.getUniqueNDId() ) )
                            {
                                if( isSubstituteMember( link ) )
                                {
                                    // Example: an inherited INCLUDE rule would give NOT_FILTERED,
                                    // but a matching link whose depType is substitute member or
                                    // default envelope member turns it into FILTERED here.
                                    newStatus = FilteredStatus.FILTERED;
                                    ruleDescription = "Substitute Member Rule";
                                    break;
                                }
                            }
                        }
                    }
                }

                // Reached for non-inherited rules and for inherited rules with no qualifying link,
                // as the loops above leave newStatus null then.
                if( newStatus == null )
                {
                    newStatus = rule.toFilteredStatus( inherited );
                }

                // The returned flag only feeds the debug message; the loop goes on whether or not
                // the unit accepted the status.
                boolean wasSet = navUnit.setFilteredStatus( ptto, newStatus, null );

                if( logger.isDebugEnabled() )
                {
                    StringBuilder sb = new StringBuilder( "filter(): " );
                    sb.append( " Applied " );

                    //handle the possibility of a substitute member rule
                    if( ruleDescription != null )
                    {
                        sb.append( ruleDescription + " to occurrence " ).append( ptto.getPathID() );
                    }
                    else
                    {
                        sb.append( rule.toString() ).append( inherited ? " (inherited)" : "" );
                        sb.append( " to occurrence " ).append( ptto.getPathID() );
                    }

                    if( wasSet )
                    {
                        sb.append( " changing " ).append( oldStatus.toString() ).append( " to " );
                        sb.append( newStatus.toString() );
                    }
                    else
                    {
                        sb.append( " leaving " ).append( oldStatus.toString() ).append( " unchanged" );
                        // When the unit kept its old status, the rejected status is shown in
                        // parentheses only if it differed.
                        if( !oldStatus.equals( newStatus ) )
                        {
                            sb.append( " (" ).append( newStatus.toString() ).append( ")" );
                        }
                    }
                    logger.debug( sb.toString() );
                }
            }
            logger.debug( "" );
        }
    }

    /**
     * Returns all of the entries of the given collection that are 
     * subclasses of the superclass.
     * @param collection the given navigation units that might have 
     * subclass units
     * @param superclass the represented classes are part of the result set.
     * @return the list of matching navigation units.
     */
    private static <S, T extends NavigationUnit> List<T> filterUnits( Collection<S> collection, Class<T> superclass )
    {
        // isAssignableFrom on each runtime class keeps instances of the superclass and its
        // subclasses in their original order; a null element throws NullPointerException at
        // getClass.
        List<T> result = new ArrayList<T>();
        for( Object anItem : collection )
        {
            if( superclass.isAssignableFrom( anItem.getClass() ) )
            {
                result.add( superclass.cast( anItem ) );
            }
        }
        return result;
    }

    /**
     * For the given navigation unit, find all EPMPathToOccurrences that the cache
     * reports as ESR paths.
     * @param unit a navigation unit.
     * @param esrCache the cache that contains the ResultRule objects 
     * @return the set of EPMPathToOccurrences of the navigation unit that are ESR paths
     * @throws WTException on error
     */
    private Set<EPMPathToOccurrence> extractESRPaths( EPMNavigationUnit unit, EPMResultRuleFilterCache esrCache )
        throws WTException
    {
        // A HashSet drops equal paths, so each occurrence is processed once, though not in the
        // unit's element order.
        Set<EPMPathToOccurrence> result = new HashSet<EPMPathToOccurrence>();
        for( EPMPathToOccurrence ptto : unit.getElements( EPMPathToOccurrence.class, true ) )
        {
            if( esrCache.isESRPath( ptto ) )
            {
                result.add( ptto );
            }
        }
        return result;
    }

    /**
     * No default filter is offered for any collection; callers receive null.
     */
    @Override
    public NavigationFilter2 getDefaultFilter( WTCollection collection, NavCriteriaContext context )
        throws WTException
    {
        return null;
    }

    @Override
    public NavigationFilter2 getFilterFromJSON( String json )
        throws WTException
    {
        return null;
    }

    @Override
    public String getJSONFromFilter( NavigationFilter2 filter )
    {
        return null;
    }

    /**
     * The JSON is ignored and the given filter is returned as it is.
     */
    @Override
    public NavigationFilter2 updateFilterFromJSON( NavigationFilter2 filter, String json )
        throws WTException
    {
        return filter;
    }

    /**
     * The two element types requested here are the ones filter and extractESRPaths read with
     * getElements.
     */
    @Override
    public String[] getRequiredCollectionModifiers()
    {
        return new String[] { EPMMemberLink.class.getName(), EPMPathToOccurrence.class.getName() };
    }

    @Override
    public FilterCache newFilterCache()
    {
        return new EPMResultRuleFilterCache();
    }

    /**
     * Nothing is looked ahead, so an empty immutable list is returned.
     */
    @Override
    public Collection<NavigationUnit> getLookAheadNodes()
        throws WTException
    {
        return Collections.emptyList();
    }

}
