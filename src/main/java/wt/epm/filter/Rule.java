/*
 * Builds one tree of Rule nodes per ESR from queried result rules and evaluates a node to the
 * filtered status of an occurrence. queryRules runs the query. buildRules makes a node per row and
 * attaches children to parents by database id. processSubstituteRules then changes the trees in
 * place: it marks referenced ENABLED_ENVELOPE rules active and adds synthetic INCLUDE nodes for
 * substitute components under the master assembly rule, possibly merging them into existing
 * children. toFilteredStatus depends on that step, because activeEnabledEnvelopeRule and mergeWith
 * are only set there or restored by readExternal. The externalization methods write each node's
 * fields, parent and children to a stream.
 */
package wt.epm.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.alternaterep.AlternateRepResultRule;
import wt.epm.EPMDocument;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.query.Query;
import wt.epm.util.SmallSet;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.filter.FilteredStatus;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTStringUtilities;

/**
 * A node in the tree of result rules of an ESR, which can be evaluated to the filtered status
 * of an occurrence.
 */
class Rule
    implements Evolvable, AlternateRepResultRule
{

    private static final EPMLogger logger = EPMLogger.getLogger( Rule.class );

    //Used as positions in a list of Object[] rather than as a class
    private static final int ID = 0;
    /**
     * Each index must match the column order of the SELECT in queryRules; for example, index 4 is
     * link.aid, the id used as the ESR key.
     */
    private static final int UNIQUE_NDID = 1;
    private static final int ACTION_TYPE = 2;
    private static final int PARENT_ID = 3;
    private static final int ESR_ID = 4;
    private static final int SUBSTITUTE_NDID = 5;
    private static final int REPRESENTATION_TYPE = 6;
    private static final int STATE_NAME = 7;

    private static final EPMRuleActionType EXCLUDE = EPMRuleActionType.toEPMRuleActionType( "EXCLUDE" );
    private static final EPMRuleActionType INCLUDE = EPMRuleActionType.toEPMRuleActionType( "INCLUDE" );
    private static final EPMRuleActionType INCLUDE_THIS_ONLY = EPMRuleActionType
        .toEPMRuleActionType( "INCLUDE_THIS_ONLY" );
    private static final EPMRuleActionType SUBSTITUTE = EPMRuleActionType.toEPMRuleActionType( "SUBSTITUTE" );
    private static final EPMRuleActionType SUBSTITUTE_BY_ENVELOPE = EPMRuleActionType
        .toEPMRuleActionType( "SUBSTITUTE_BY_ENVELOPE" );
    private static final EPMRuleActionType ENABLED_ENVELOPE = EPMRuleActionType.toEPMRuleActionType( "ENABLED_ENVELOPE" );
    /**
     * The same name is used as a representation type; together with the action type it tells
     * dynamic-envelope substitutes from default-envelope ones.
     */
    private static final EPMRepRuleType SUBSTITUTE_BY_ENVELOPE_RULE_TYPE = EPMRepRuleType
        .toEPMRepRuleType( "SUBSTITUTE_BY_ENVELOPE" );
    private static final EPMRepRuleType DEFAULT_ENVELOPE_RULE_TYPE = EPMRepRuleType
        .toEPMRepRuleType( "DEFAULT_ENVELOPE" );

    /**
     * Set from the row, 0 when that column is null (see getLong), and -1 for synthetic substitute
     * component nodes.
     */
    private long databaseId;
    private String uniqueNDId;
    private String substituteNDId;
    private EPMRuleActionType actionType;
    private EPMRepRuleType representationType;
    /**
     * Set only for SUBSTITUTE_BY_ENVELOPE rows with a state name; processSubstituteRules uses it
     * as the key into that ESR's ENABLED_ENVELOPE rules.
     */
    private Long referencedRuleId;
    /**
     * Set true by processSubstituteRules when a dynamic-envelope substitute references this rule;
     * toFilteredStatus and isIncluded read it.
     */
    private boolean activeEnabledEnvelopeRule = false;
    /**
     * Marks nodes from newRuleForSubsititueComponent; addChild merges such a node into an existing
     * child with the same uniqueNDId.
     */
    private boolean createdForSubstituteComponent = false;
    /**
     * The synthetic node merged into this one by addChild; toFilteredStatus may defer to it.
     */
    private Rule mergeWith = null;

    private Rule parent;
    /**
     * Starts as the shared immutable empty set; addChild swaps in a SmallSet before the first add,
     * since adding to the empty set would throw.
     */
    private Set<Rule> children;

    public Rule()
    {
    }

    /**
     * The substitute's ND id becomes this node's uniqueNDId; actionType stays null until the
     * caller sets it, and the parent does not list the node until addChild runs.
     */
    private Rule( String substituteNDId, Rule parent )
    {
        this.databaseId = -1L;
        this.uniqueNDId = substituteNDId;
        this.parent = parent;
        children = Collections.emptySet();
    }

    /**
     * parent stays null here; buildRules wires parents in a second pass once every row has a node.
     */
    private Rule( Object[] row )
    {

        this.databaseId = getLong( row, ID );
        this.uniqueNDId = (String)row[UNIQUE_NDID];
        this.substituteNDId = (String)row[SUBSTITUTE_NDID];
        this.actionType = (EPMRuleActionType)row[ACTION_TYPE];
        this.representationType = (EPMRepRuleType)row[REPRESENTATION_TYPE];

        if( SUBSTITUTE_BY_ENVELOPE.equals( actionType ) && row[STATE_NAME] != null )
        {
            // Long.valueOf throws NumberFormatException if the text after ':' is not a decimal
            // long, which aborts the whole query build.
            this.referencedRuleId = Long.valueOf( WTStringUtilities.tail( (String)row[STATE_NAME], ':' ) );
        }

        this.parent = null;
        children = Collections.emptySet();
    }

    /**
     * A null column gives 0, so a row without a parent asks buildRules for id 0 and becomes a root
     * when no rule has that id.
     */
    private static long getLong( Object[] row, int index )
    {
        long rv = 0;

        Number n = (Number)row[index];

        if( n != null )
        {
            rv = n.longValue();
        }

        return rv;
    }

    /**
     * Formats a raw row for debug logs, skipping the optional columns when they are null.
     */
    private static String toString( Object[] row )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( row[ID] ).append( "(id) " );
        sb.append( row[PARENT_ID] ).append( "(parent) " );
        sb.append( row[UNIQUE_NDID] ).append( "(uniqueNDId) " );
        sb.append( row[ACTION_TYPE] ).append( " " );
        if( row[REPRESENTATION_TYPE] != null )
        {
            sb.append( row[REPRESENTATION_TYPE] ).append( " " );
        }
        if( row[SUBSTITUTE_NDID] != null )
        {
            sb.append( row[SUBSTITUTE_NDID] ).append( "(substituteNDId) " );
        }
        if( row[STATE_NAME] != null )
        {
            sb.append( row[STATE_NAME] ).append( " " );
        }
        sb.append( row[ESR_ID] ).append( "(ESR)" );
        return sb.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' ).append( databaseId ).append( ") " );
        sb.append( uniqueNDId ).append( ' ' );
        sb.append( actionType );
        if( isSubstitute() )
        {
            sb.append( "[" + getSubstituteNDId() + "]" );
        }
        sb.append( ' ' ).append( referencedRuleId );
        sb.append( ' ' ).append( getParentId() );

        if( createdForSubstituteComponent )
        {
            sb.append( ' ' ).append( "[S]" );
        }

        if( mergeWith != null )
        {
            sb.append( ' ' ).append( "[Merged: " + mergeWith.toString() + "]" );
        }

        return sb.toString();
    }

    public long getParentId()
    {
        // Roots have no parent and report 0, the same value getLong gives for a null parent
        // column.
        return null == parent ? 0L : parent.databaseId;
    }

    public String getUniqueNDId()
    {
        return uniqueNDId;
    }

    public EPMRuleActionType getActionType()
    {
        return actionType;
    }

    public String getSubstituteNDId()
    {
        return substituteNDId;
    }

    public Rule getParent()
    {
        return parent;
    }

    public Set<Rule> getChildren()
    {
        // Read-only view, so callers cannot change the tree; only addChild mutates it.
        return Collections.unmodifiableSet( children );
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    /**
     * Needs a referenced rule id, so a SUBSTITUTE_BY_ENVELOPE rule without a state name fails this
     * check and falls through to the substitute-ND-id branch in processSubstituteRules.
     */
    private boolean isSubstituteDynamicEnvelope()
    {
        boolean retval = SUBSTITUTE_BY_ENVELOPE.equals( actionType )
            && SUBSTITUTE_BY_ENVELOPE_RULE_TYPE.equals( representationType ) && (referencedRuleId != null);
        return retval;
    }

    protected boolean isSubstituteByDefaultEnvelope()
    {
        return SUBSTITUTE_BY_ENVELOPE.equals( actionType ) && DEFAULT_ENVELOPE_RULE_TYPE.equals( representationType );
    }

    protected boolean isSubstitute()
    {
        return SUBSTITUTE.equals( actionType ) || SUBSTITUTE_BY_ENVELOPE.equals( actionType );
    }

    /**
     * Ordinary children are simply added. A synthetic child whose uniqueNDId matches an existing
     * child becomes that child's mergeWith instead of a second node. Only one merge is kept: a
     * later one overwrites the earlier after a warning. The parent is set in both cases.
     */
    private void addChild( Rule childToAddOrMerge )
    {
        if( children.isEmpty() )
        {
            children = new SmallSet<Rule>();
        }

        //special case for substitutes that are 'simulated' into being a child rule.
        if( childToAddOrMerge.createdForSubstituteComponent )
        {
            Rule existing = Rule.getRuleById( children, childToAddOrMerge.getUniqueNDId() );
            if( existing == null )
            {
                children.add( childToAddOrMerge );
            }
            else
            {
                if( existing.mergeWith != null )
                {
                    logger.warn( "Merged Rule already exists - " + existing.toString() );
                }
                existing.mergeWith = childToAddOrMerge;
            }
            childToAddOrMerge.parent = this;
        }
        else
        {
            children.add( childToAddOrMerge );
            childToAddOrMerge.parent = this;
        }
    }

    /**
     * Two passes are needed because a child row may come before its parent row; every node must
     * exist before any parent is looked up. Keys are boxed Long on both put and get, so lookups
     * match.
     */
    private static Map<ObjectIdentifier, Rule> buildRules( List<? extends Object[]> data )
        throws WTException
    {
        Map<Number, Rule> ruleByDbId = new HashMap<Number, Rule>();
        // Create a Rule object for each result rule object and
        // index the rules by database id.
        for( Object[] objs : data )
        {
            Rule rule = new Rule( objs );
            ruleByDbId.put( rule.databaseId, rule );
        }

        Map<ObjectIdentifier, Rule> ruleByESRDbId = new HashMap<ObjectIdentifier, Rule>();
        // Create the rule hierarchy.
        for( Object[] objs : data )
        {
            Rule child = ruleByDbId.get( getLong( objs, ID ) );
            Rule parent = ruleByDbId.get( getLong( objs, PARENT_ID ) );

            // Map.put keeps one root per ESR id; a later root row for the same ESR replaces an
            // earlier one.
            if( null == parent )
            {
                // Root level rules are the one's with null parents.  Add them to the
                // map of ESRs to the rule(s) contained in that ESR, by the ESR database id.
                ruleByESRDbId.put( ObjectIdentifier.newObjectIdentifier( EPMDocument.class, getLong( objs, ESR_ID ) ),
                    child );
            }
            else
            {
                parent.addChild( child );
            }
        }
        if( logger.isDebugEnabled() )
        {
            for( Map.Entry<ObjectIdentifier, Rule> rulesForESR : ruleByESRDbId.entrySet() )
            {

                logger.debug( "buildRules(): result rules for ESR " + EPMLogHelper.toString( rulesForESR.getKey() ) );
                // Log the rule tree of the ESR.
                rulesForESR.getValue().log( logger, "   " );
            }
        }
        return ruleByESRDbId;
    }

    /**
     * Collects the given rule and all of its descendants, keeping only those whose action is one of
     * the actions provided.
     */
    private static Collection<Rule> collectRules( Rule rule, EPMRuleActionType... actions )
    {
        // The given rule is listed first, then its descendants in depth-first pre-order, before
        // filtering by action.
        Collection<Rule> candidates = new ArrayList<Rule>();
        candidates.add( rule );
        candidates = collectDescendantRules( candidates, rule );
        return filter( candidates, actions );
    }

    /**
     * Keeps candidate order; a rule is added once for each listed action it equals, so distinct
     * actions add it at most once.
     */
    private static Collection<Rule> filter( Collection<Rule> candidates, EPMRuleActionType... actions )
    {
        Collection<Rule> results = new ArrayList<Rule>( candidates.size() );
        for( Rule rule : candidates )
        {
            for( EPMRuleActionType targetAction : actions )
            {
                if( targetAction.equals( rule.getActionType() ) )
                {
                    results.add( rule );
                }
            }
        }
        return results;
    }

    /**
     * Appends into the given collection and returns it, so callers that pass a list get that same
     * list back, filled depth-first.
     */
    private static Collection<Rule> collectDescendantRules( Collection<Rule> collected, Rule rule )
    {
        Collection<Rule> results = collected;
        for( Rule child : rule.getChildren() )
        {
            results.add( child );
            results = collectDescendantRules( results, child );
        }
        return results;
    }

    /**
     * Indexes the given rules by their database id.
     */
    private static Map<Number, Rule> indexByDatabaseId( Collection<Rule> rules )
    {
        // Equal ids overwrite, so the last rule with a given id wins.
        Map<Number, Rule> map = new HashMap<Number, Rule>();
        for( Rule rule : rules )
        {
            map.put( rule.databaseId, rule );
        }
        return map;
    }

    /**
     * Before a single return value can be obtained from this set of rules, the substitutes must have
     * a component added for each substitute.
     */
    private static Map<ObjectIdentifier, Rule> processSubstituteRules( Map<ObjectIdentifier, Rule> esrMap )
        throws WTException
    {
        // The trees are changed in place and the same map is returned, so the map passed by
        // queryRules is the one that has been fixed up.
        for( Map.Entry<ObjectIdentifier, Rule> entry : esrMap.entrySet() )
        {
            Rule root = entry.getValue();

            // Starting with the top level Rule, recursively collect all SUBSTITUTE, SUBSTITUTE_BY_ENVELOPE at once
            final Collection<Rule> substitutes = collectRules( root, SUBSTITUTE, SUBSTITUTE_BY_ENVELOPE );
            // Collected before any node is added, so synthetic INCLUDE nodes added below are never
            // visited as substitutes.
            final int substituteCount = substitutes.size();

            logger.debug( "processSubstituteRules(): " + substituteCount
                + " SUBSTITUTE rules (no Subst By Default Envelop) found for ESR "
                + EPMLogHelper.toString( entry.getKey() ) );

            if( substituteCount == 0 )
                continue;

            // Built per ESR, so a dynamic-envelope reference resolves only to an ENABLED_ENVELOPE
            // rule in the same tree.
            final Map<Number, Rule> enabledEnvelopes = indexByDatabaseId( collectRules( root, ENABLED_ENVELOPE ) );

            // find rule for the master assembly
            Rule masterAssemblyRule = getRuleById( root.getChildren(), "-1" );
            if( masterAssemblyRule == null )
            {
                masterAssemblyRule = root;
            }
            logger.debug( "processSubstituteRules: rule for master assembly=" + EPMLogHelper.toString( masterAssemblyRule ) );

            for( Rule substitute : substitutes )
            {
                if( substitute.isSubstituteDynamicEnvelope() )
                {
                    // Mark the referenced ENABLED_ENVELOPE rule as active so that
                    // the substitute is in effect.
                    Rule enableEnvelopeRule = enabledEnvelopes.get( substitute.referencedRuleId );
                    if( enableEnvelopeRule != null )
                    {
                        enableEnvelopeRule.activeEnabledEnvelopeRule = true;
                    }
                    else
                    {
                        logger
                            .error( "processSubstituteRules: Invalid Enabled Envelope Rule in this Substitute By Dynamic Envelope rule, "
                                + substitute );
                    }
                }
                else if( substitute.isSubstituteByDefaultEnvelope() )
                {
                    /* Substitute Default Envelope rule does NOT create a substitute component as the other
                     * types of Substitute (S/N Substitute or Substitute By Dynamic Envelope).
                     */
                }
                else
                {
                    String substituteNDId = substitute.getSubstituteNDId();
                    if( substituteNDId != null )
                    {
                        // This is a regular substitute
                        masterAssemblyRule.addChild( newRuleForSubsititueComponent( masterAssemblyRule, substituteNDId ) );
                    }
                    else
                    {
                        logger
                            .error( "processSubstituteRules: Substitute ND ID is null but this is not Subst By Default/Dynamic Envelope, "
                                + substitute );
                    }

                }
            }
            logger.debug( "processSubstituteRules: added " + substituteCount
                + " INCLUDE_THIS_ONLY result rules for substitute components." );
            root.log( logger, "  " );
        }
        return esrMap;
    }

    /**
     * Example: an EXCLUDE child merged with a synthetic INCLUDE node returns NOT_FILTERED through
     * the merge. A non-inherited EXCLUDE with an INCLUDE descendant also returns NOT_FILTERED, so
     * navigation can still reach that descendant.
     */
    public FilteredStatus toFilteredStatus( boolean inherited )
    {
        //Use the mergeWith object when mergeWith.action is INCLUDE, or is INCLUDE_THIS_ONLY and this is EXCLUDE
        if( mergeWith != null && ( INCLUDE.equals( mergeWith.actionType )
            || INCLUDE_THIS_ONLY.equals( mergeWith.actionType ) && EXCLUDE.equals( actionType ) ) )
        {
            return mergeWith.toFilteredStatus( inherited );
        }
        else if( INCLUDE.equals( actionType ) )
        {
            return FilteredStatus.NOT_FILTERED;
        }
        else if( EXCLUDE.equals( actionType ) )
        {
            return ( inherited || !hasIncludedDescendants() ) ? FilteredStatus.FILTERED : FilteredStatus.NOT_FILTERED;
        }
        else if( INCLUDE_THIS_ONLY.equals( actionType ) )
        {
            if( inherited )
            {
                return FilteredStatus.FILTERED;
            }
            if( hasIncludedDescendants() )
            {
                return FilteredStatus.NOT_FILTERED;
            }
            // No descendant rule includes anything, so the occurrence is kept with this distinct
            // status rather than plain NOT_FILTERED.
            return FilteredStatus.NOT_FILTERED_NO_TRAVERSE;
        }
        /*ENABLED_ENVELOPE is relevant only if a SUBSTITUTE_BY_ENVELOPE rule of the ESR activated it;
        otherwise this rule is filtered */
        else if( ENABLED_ENVELOPE.equals( actionType ) )
        {
            if( inherited )
            {
                return FilteredStatus.FILTERED;
            }
            // Not inherited: the rule counts only if a dynamic-envelope substitute in the same ESR
            // marked it active.
            return activeEnabledEnvelopeRule ? FilteredStatus.NOT_FILTERED : FilteredStatus.FILTERED;
        }
        /*Substitute Default Envelope action type does not create a substitute component, so the source component
         * is NOT_FILTERED.
         */
        else if( isSubstitute() )
        {
            if( inherited )
            {
                return FilteredStatus.FILTERED;
            }
            // A default-envelope substitute keeps its source component; other substitutes are
            // filtered unless a descendant is included.
            return isSubstituteByDefaultEnvelope() ? FilteredStatus.NOT_FILTERED
                : ( hasIncludedDescendants() ? FilteredStatus.NOT_FILTERED : FilteredStatus.FILTERED );
        }
        else
        //all others possible types return NOT_FILTERED
        {
            return FilteredStatus.NOT_FILTERED;
        }
    }

    /**
     * Walks the whole subtree on every call, leaving out this rule itself, and stops at the first
     * included descendant.
     */
    private boolean hasIncludedDescendants()
    {
        for( Rule desendant : collectDescendantRules( new ArrayList<Rule>(), this ) )
        {
            if( desendant.isIncluded() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * INCLUDE, INCLUDE_THIS_ONLY, default-envelope substitutes and active ENABLED_ENVELOPE rules
     * count as included; every other action does not.
     */
    private boolean isIncluded()
    {
        //include descendants THIS_ONLY, or all of INCLUDE,
        if( INCLUDE.equals( actionType ) )
        {
            return true;
        }
        else if( INCLUDE_THIS_ONLY.equals( actionType ) )
        {
            return true;
        }
        else if( isSubstituteByDefaultEnvelope() )
        {
            return true;
        }
        else if( ENABLED_ENVELOPE.equals( actionType ) && activeEnabledEnvelopeRule )
        {
            return true;
        }

        return false;
    }

    /**
     * Linear scan returning the first match; the target must not be null, since equals is called
     * on it.
     */
    private static Rule getRuleById( Collection<Rule> collection, String targetUniqueNDId )
    {
        for( Rule existingChild : collection )
        {
            if( targetUniqueNDId.equals( existingChild.getUniqueNDId() ) )
            {
                return existingChild;
            }
        }
        return null;
    }

    /**
     * Diagnostic  method to dump an entire set of related rules to the provided logger using each rule's toString ouput.
     */
    public void log( EPMLogger log, String indent )
    {
        // Each level adds three spaces to the indent, so the log shows the tree depth.
        log.debug( indent + toString() );
        for( Rule child : children )
        {
            child.log( log, indent + "   " );
        }
    }

    /**
     * Query the database for rules, build model, perform basic substitute related fixup, and return the resulting
     * model.
     */
    public static Map<ObjectIdentifier, Rule> queryRules( WTCollection esrContainers )
        throws WTException
    {
        // The selected columns must stay in the order given by the index constants at the top of
        // the class.
        logger.debug( "queryRules(): esrContainers=" + esrContainers );

        Query query = new Query( "SELECT rr.id,"
            + " rr.uniqueNDID,"
            + " rr.actionType,"
            + " rr.parentReference.key.id,"
            + " link.aid,"
            + " rr.substituteNDId,"
            + " rr.representationType,"
            + " rr.substituteRepInfo.stateName"
            + " FROM"
            + "   wt.epm.alternaterep.EPMResultRule rr,"
            + " wt.epm.alternaterep.AlternateRepContainerLink link"
            + " WHERE"
            + "  link.bid = rr.representationReference.key.id AND"
            + "    link.aid in (:esr)" );

        query.setParam( "esr", esrContainers );

        @SuppressWarnings("unchecked")
        List<? extends Object[]> data = query.executeList();

        if( logger.isDebugEnabled() )
        {
            logger.debug( "queryRules(): " + data.size() + " rules founds" );
            for( Object[] objs : data )
            {
                logger.debug( "    " + Rule.toString( objs ) );
            }
        }

        // The order matters: the trees must be fully built before substitute processing can find
        // master assembly rules and enabled envelopes.
        return Rule.processSubstituteRules( Rule.buildRules( data ) );
    }

    /**
     * Evolvable methods.
     */

    private static final long EXTERNALIZATION_VERSION_UID = 7605380117618233491L;

    @Override
    public void readExternal( ObjectInput in )
        throws IOException, ClassNotFoundException
    {
        // Fields are read in the order writeExternal writes them; the version decides whether the
        // fields after the action type are present.
        long version = in.readLong();
        databaseId = in.readLong();
        uniqueNDId = (String)in.readObject();
        substituteNDId = (String)in.readObject();
        parent = (Rule)in.readObject();
        children = (Set<Rule>)in.readObject();

        String s = (String)in.readObject();
        this.actionType = ( s != null ? EPMRuleActionType.toEPMRuleActionType( s ) : null );

        // streams of this older version end after the action type
        if( version != -2149002749747785612L )
        {
            // For streams of the older version these fields keep their defaults: null, and false
            // for the booleans.
            s = (String)in.readObject();
            this.representationType = ( s != null ? EPMRepRuleType.toEPMRepRuleType( s ) : null );
            referencedRuleId = (Long)in.readObject();
            activeEnabledEnvelopeRule = in.readBoolean();
            createdForSubstituteComponent = in.readBoolean();
            mergeWith = (Rule)in.readObject();
        }
    }

    @Override
    public void writeExternal( ObjectOutput out )
        throws IOException
    {
        // The field order below must match readExternal; parent, children and mergeWith are
        // written as objects, so one node carries its connected tree with it.
        out.writeLong( EXTERNALIZATION_VERSION_UID );
        out.writeLong( databaseId );
        out.writeObject( uniqueNDId );
        out.writeObject( substituteNDId );
        out.writeObject( parent );
        out.writeObject( children );
        out.writeObject( actionType != null ? actionType.toString() : null );
        out.writeObject( representationType != null ? representationType.toString() : null );
        out.writeObject( referencedRuleId );
        out.writeBoolean( activeEnabledEnvelopeRule );
        out.writeBoolean( createdForSubstituteComponent );
        out.writeObject( mergeWith );
    }

    /**
     * Construct an INCLUDE Result Rule for a pseudo substitute component.
     * @param parentRule Parent rule
     * @param uniqueNDId uniqueNDId of the Substitute
     * @return the new rule for the substitute component
     */
    protected static Rule newRuleForSubsititueComponent( Rule parentRule, String uniqueNDId )
    {
        // The node gets database id -1, no children and the INCLUDE action, and the flag that
        // makes addChild merge it into an existing child with the same id.
        Rule creatingSubstituteComponent = new Rule( uniqueNDId, parentRule );
        creatingSubstituteComponent.createdForSubstituteComponent = true;
        creatingSubstituteComponent.actionType = INCLUDE;
        return creatingSubstituteComponent;
    }

}
