/*
 * Holds the state for filtering EPM assembly structures by ordered definition rules. It keeps the
 * rule identities per root assembly, the rules themselves, and the result rule and filtered status
 * chosen for each occurrence path. initialize loads the persisted rules once. The
 * FilterInstruction-driven add, insert, modify, delete and reorder operations then edit the
 * ordered list, set the dirty flag and discard the derived per-path results so the structure is
 * filtered again. addResult lets rules with a higher order number suppress lower-ordered results
 * on the same or related paths. save persists dirty rules and current results in one transaction.
 */
package wt.epm.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepDefinitionRuleFilterCache;
import wt.alternaterep.AlternateRepResultRule;
import wt.alternaterep.FilterInstruction;
import wt.epm.EPMDocument;
import wt.epm.alternaterep.AlternateRepContainer;
import wt.epm.alternaterep.AlternateRepContainerLink;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMAlternateRepRuleProcessor;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMDefinitionRuleType;
import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.epm.alternaterep.EPMStandardAlternateRepManager;
import wt.epm.alternaterep.EPMSubstituteRepInfo;
import wt.epm.alternaterep.ResultRulePathInfo;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.query.Query;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.filter.FilteredStatus;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilter2;
import wt.navigation.NavigationMarkerCache;
import wt.occurrence.PathToOccurrence;
import wt.pom.Transaction;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Most rule-editing methods act on the first entry of assemblyToDefRule,
 * assyToDefToPathToResultRules or assyToRepresentation, so they assume the cache was initialized
 * with a single root assembly. Rules not yet persisted are keyed by negative identities from
 * prepareRuleIdentity, while persisted rules are keyed by their object identifier id.
 */
public class EPMDefinitionRuleMarkerCache implements NavigationMarkerCache, AlternateRepDefinitionRuleFilterCache {

    private static final EPMLogger logger = EPMLogger.getLogger(EPMDefinitionRuleMarkerCache.class);

    /**
     * Result rule currently in effect per occurrence path. Results from non-default rules land
     * here only after getRulesToKeep has pruned them, and the map is set to null whenever rules
     * change.
     */
    private Map<PathToOccurrence, AlternateRepResultRule>                 path2RuleMap                         = null;
    /**
     * Filtered status per path, recorded by setFilteredStatus and cleared with the results on
     * every reset.
     */
    private Map<PathToOccurrence, FilteredStatus>                         path2FilteredStatus                  = null;
    /**
     * Root assembly reference mapped to a List<Long> of definition rule identities in rule order.
     * At initialize, only rules with a null rule type are listed. This map is non-null once
     * initialize has passed its input checks, which is what isInitialized tests.
     */
    private WTKeyedMap                                                    assemblyToDefRule                    = null;

    /**
     * Root assembly mapped to rule identity, mapped in turn to each path and its result rule. It
     * holds every result a rule produced for that assembly, including results pruned out of
     * path2RuleMap. It is not cleared by resets, so entries are dropped per rule on modify and
     * delete.
     */
    private WTKeyedMap                                                    assyToDefToPathToResultRules         = null;

    /**
     * All cached definition rules by identity. This includes FILTER-type rules that are absent
     * from the ordered lists, and it is the collection that save persists.
     */
    private Map<Long, EPMDefinitionRule>                                  identityToDefRules                   = null;

    /**
     * Set by every rule change; cleared only after save has written the rules.
     */
    private boolean                                                       dirty                                = false;

    /**
     * Next identity for a rule that is not yet persisted. It counts down from -1, so new rules get
     * -1, -2, -3 and so on.
     */
    private long                                                          ruleIdentifierSequence               = -1;

    /**
     * Rule caches per rule class name, created on demand by getInnerCache and told to reset by
     * resetCacheForRefilter(Long, EPMDefinitionRule). Unlike the other maps it starts non-null.
     */
    private Map<String, EPMRuleCache>                                     innerCaches                          = new HashMap<String, EPMRuleCache>();

    /**
     * Root assembly mapped to the reference of its alternate representation. The reference comes
     * from the first ordered rule or, for assemblies without rules, from the container link query.
     * save uses the first value as the representation for new rules and for result rules.
     */
    private WTValuedMap                                                   assyToRepresentation                 = null;

    /**
     * Annotated assembly documents. path2annotatedAssemblies maps each path where one was found to
     * that document's object identifier, and both are created together in addAnnotatedAssembly.
     */
    private WTCollection                                                  annotatedAssemblies                  = null;
    private Map<PathToOccurrence, ObjectIdentifier>                       path2annotatedAssemblies             = null;
    /**
     * Persisted rules removed from the cache; they are deleted from the database at the next save
     * that finds the cache dirty.
     */
    private WTSet                                                         rulesMarkedForDelete                 = null;
    /**
     * Path information for result rules, merged in by addResult and looked up per path in
     * createPlaceHolderRules.
     */
    private Map<PathToOccurrence, ResultRulePathInfo>                     path2ResultRulePathInfo              = null;

    /**
     * Substitute paths marked active during filtering; set back to null with the other derived
     * state.
     */
    private Collection<String>                                            activeSubstitutePaths                = null;

    /**
     * Substitute paths already handled in the current filtering pass; set back to null on each
     * reset.
     */
    private Collection<String>                                            processedSubstitutePaths             = null;

    /**
     * Filtering time summed by addCumulativeTimeInFilter. It is reset to zero on each refilter and
     * is not part of what writeExternal writes.
     */
    private long                                                          cumulativeTimeInFilter               = (long) 0;

    /**
     * Resource bundle for the localized error that initialize throws when a rule substitutes by
     * envelope in both its action type and its representation type.
     */
    private static final String                                           EPMRESOURCE                          = "wt.epm.util.EPMResource";

    /**
     * Leaves every map null except innerCaches; the state is filled in by initialize or by
     * readExternal.
     */
    public EPMDefinitionRuleMarkerCache( ) {
    }

    /**
     * Writes the fields in a fixed order that readExternal reads back in the same order, so adding
     * or moving a field means changing both methods. path2RuleMap, assyToDefToPathToResultRules
     * and identityToDefRules go through getBytes and are written as byte arrays. The WT
     * collections are first flagged with setDeflatedOnSerialization(true), which also changes the
     * live objects. A WTPropertyVetoException from that flag is rethrown as an IOException.
     */
    public void writeExternal( ObjectOutput out )
                    throws IOException {

        out.writeBoolean( this.dirty );
        out.writeLong( this.ruleIdentifierSequence );

        // The array is never null: getBytes also serializes a null map, and getObject returns null
        // for it on reading.
        byte[] pathToResultBytes = getBytes( path2RuleMap );
        if (logger.isDebugEnabled()) {
            logger.debug ("Serializing Map 'path2RuleMap' - Writing Byte Array of length - " + pathToResultBytes.length);
        }
        out.writeObject( pathToResultBytes );
        out.writeObject( path2FilteredStatus );

        try {

            if (assemblyToDefRule != null) {
                assemblyToDefRule.setDeflatedOnSerialization( true );
            }
            out.writeObject( assemblyToDefRule );

            byte[] assyDefToPathResultRulesBytes = getBytes( assyToDefToPathToResultRules );
            if (logger.isDebugEnabled()) {
                logger.debug ("Serializing Map 'assyToDefToPathToResultRules' - Writing Byte Array of length - " + assyDefToPathResultRulesBytes.length);
            }
            out.writeObject( assyDefToPathResultRulesBytes );

            byte[] identityToDefRulesBytes = getBytes( identityToDefRules );
            if (logger.isDebugEnabled()) {
                logger.debug ("Serializing Map 'identityToDefRules' - Writing Byte Array of length - " + identityToDefRulesBytes.length);
            }
            out.writeObject( identityToDefRulesBytes );

            // innerCaches is written directly, so every EPMRuleCache held in it has to be
            // serializable for this call to succeed.
            out.writeObject( innerCaches );

            if (assyToRepresentation != null) {
                assyToRepresentation.setDeflatedOnSerialization( true );
            }

            out.writeObject( assyToRepresentation );

            if (annotatedAssemblies != null) {
                annotatedAssemblies.setDeflatedOnSerialization( true );
            }

            out.writeObject( annotatedAssemblies );

            out.writeObject( path2annotatedAssemblies );


            if (rulesMarkedForDelete != null) {
                rulesMarkedForDelete.setDeflatedOnSerialization( true );
            }
            out.writeObject( rulesMarkedForDelete );

            out.writeObject( path2ResultRulePathInfo );

            out.writeObject( activeSubstitutePaths );

            out.writeObject( processedSubstitutePaths );
        } catch (WTPropertyVetoException e) {
            throw new IOException ( e );
        }
    }

    /**
     * Mirror of writeExternal. Each read must match the type and position of the matching write,
     * and the casts are unchecked, so a stream with a different field layout fails with a
     * ClassCastException or assigns data to the wrong fields. cumulativeTimeInFilter is not read
     * and keeps the value the instance already had.
     */
    public void readExternal( ObjectInput in )
                    throws IOException, ClassNotFoundException {

        this.dirty = Boolean.valueOf( in.readBoolean() );
        this.ruleIdentifierSequence = in.readLong();

        // The three large maps come back as nested byte arrays, which getObject deserializes one
        // at a time.
        byte[] path2Rule = (byte[]) in.readObject();
        if (logger.isDebugEnabled()) {
            logger.debug ("1. Reading Byte[] for 'path2RuleMap'. Length - " + path2Rule.length);
        }
        this.path2RuleMap = (Map<PathToOccurrence, AlternateRepResultRule>) getObject( path2Rule );
        this.path2FilteredStatus = (Map<PathToOccurrence, FilteredStatus>) in.readObject();

        this.assemblyToDefRule = (WTKeyedMap) in.readObject();

        byte[] assyToDefToPathToResultRulesBytes = (byte[]) in.readObject();
        if (logger.isDebugEnabled()) {
            logger.debug ("2. Reading Byte[] for 'assyToDefToPathToResultRules'. Length - " + assyToDefToPathToResultRulesBytes.length);
        }
        this.assyToDefToPathToResultRules = (WTKeyedMap) getObject( assyToDefToPathToResultRulesBytes );

        byte[] identityToDefRulesBytes = (byte[]) in.readObject();
        if (logger.isDebugEnabled()) {
            logger.debug ("3. Reading Byte[] for 'identityToDefRules'. Length - " + identityToDefRulesBytes.length);
        }
        this.identityToDefRules = (Map<Long, EPMDefinitionRule>) getObject( identityToDefRulesBytes );

        this.innerCaches = (Map<String, EPMRuleCache>) in.readObject();

        this.assyToRepresentation = (WTValuedMap) in.readObject();

        this.annotatedAssemblies = (WTCollection) in.readObject();

        this.path2annotatedAssemblies = (Map<PathToOccurrence, ObjectIdentifier>) in
                        .readObject();

        this.rulesMarkedForDelete = (WTSet) in.readObject();

        this.path2ResultRulePathInfo = (Map<PathToOccurrence, ResultRulePathInfo>) in
                        .readObject();

        this.activeSubstitutePaths = (Collection<String>) in.readObject();

        this.processedSubstitutePaths = (Collection<String>) in.readObject();
    }

    /**
     * Serializes one object with its own ObjectOutputStream so the result is a self-contained byte
     * array. The stream is flushed and closed before toByteArray so that buffered data is included
     * in the array. A null argument yields a stream that holds just a null reference.
     */
    private byte[] getBytes( Object pathToResult )
                    throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( bos );
        oos.writeObject( pathToResult );
        oos.flush();
        oos.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Inverse of getBytes. Both IOException and ClassNotFoundException are wrapped in a new
     * IOException, with the original kept as the cause, so callers deal with a single exception
     * type.
     */
    private Object getObject( byte[] bytes )
                    throws IOException {
        Object pathToResultObj = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
            ObjectInputStream ois = new ObjectInputStream( bis );
            pathToResultObj = ois.readObject();
        } catch (IOException e) {
            throw new IOException ( e );
        } catch (ClassNotFoundException e) {
            throw new IOException ( e );
        }
        return pathToResultObj;
    }


    /**
     * Returns the EPMRuleCache for a rule class. The cache is looked up once through
     * DefaultServiceProvider, with the definition rule as selector, and then reused for that class
     * name. When no service is registered, the method throws instead of returning null.
     */
    EPMRuleCache getInnerCache( EPMDefinitionRule defRule, String ruleClass )
                    throws WTException {
        EPMRuleCache cache = innerCaches.get( ruleClass );

        if (cache == null) {
            cache = (EPMRuleCache) DefaultServiceProvider.getService( EPMRuleCache.class, ruleClass,
                                                                      defRule );
            if (cache == null) {
                throw new WTException( "Not supporting cache for definition rules of type " +
                                       ruleClass );
            }
            innerCaches.put( ruleClass, cache );
        }

        return cache;
    }

    /**
     * Returns null until initialize has built the map; otherwise returns the map wrapped by
     * CollectionsHelper so callers cannot put entries into it.
     */
    public WTKeyedMap getAssemblyToDefRule() {
        WTKeyedMap nmap = null;

        if (assemblyToDefRule != null) {
            nmap = (WTKeyedMap) CollectionsHelper.unmodifiableWTKeyedMap( assemblyToDefRule );
        }
        return nmap;
    }

    /**
     * Returns the ordered identity list for an assembly, or null if the cache is uninitialized or
     * the assembly has no entry. The list returned is the one stored in the map, not a copy.
     */
    public List<Long> getDefinitionRuleIds( WTReference reference ) {

        List<Long> defRuleIdentities = null;
        if (assemblyToDefRule != null) {
            defRuleIdentities = (List) assemblyToDefRule.get( reference );
        }

        return defRuleIdentities;
    }

    /**
     * Returns null both before initialize and for an unknown identity;
     * getRuleIdToDefinitionRuleMap relies on this to skip such identities.
     */
    EPMDefinitionRule getDefinitionRule( Long ruleIdentity ) {
        EPMDefinitionRule rule = null;
        if (identityToDefRules != null) {
            rule = (EPMDefinitionRule) identityToDefRules.get( ruleIdentity );
        }

        return rule;
    }

    /**
     * Never returns null: before any result is added it returns a new empty map, otherwise a
     * read-only view of the live map.
     */
    Map<PathToOccurrence, AlternateRepResultRule> getPath2RuleMap() {
        Map<PathToOccurrence, AlternateRepResultRule> map = path2RuleMap == null ? new HashMap() : Collections
                        .unmodifiableMap( path2RuleMap );

        return map;
    }

    /**
     * Returns the results one rule produced for the given root assembly as a read-only view, or
     * null when the assembly or the rule has none. assyToDefToPathToResultRules must already exist
     * here; the first addResult call that has both a root assembly and a rule id creates it.
     */
    Map<PathToOccurrence, AlternateRepResultRule> getResultRulesForDefRule( WTReference rootAssembly,
                                                                            Long defRuleId )
                    throws WTException {
        Map<Long, Map<PathToOccurrence, AlternateRepResultRule>> defRuleMap = (Map) assyToDefToPathToResultRules
                        .get( rootAssembly );

        if (defRuleMap == null) {
            return null;
        }

        Map<PathToOccurrence, AlternateRepResultRule> path2Rule = null;

        path2Rule = defRuleMap.get( defRuleId );

        if (path2Rule != null) {
            path2Rule = Collections.unmodifiableMap( path2Rule );
        }

        return path2Rule;
    }

    /**
     * Returns null when no result has been recorded for the path since the last reset.
     */
    AlternateRepResultRule getRule( EPMPathToOccurrence path ) {

        AlternateRepResultRule nrule = null;
        if (path2RuleMap == null) {
            return null;
        }

        nrule = (AlternateRepResultRule) path2RuleMap.get( path );
        return nrule;
    }

    /**
     * Records the results of one rule pass. Path info is merged first, even when there are no
     * rules to add. Without a root assembly or a rule id, the rules go straight into path2RuleMap
     * with no precedence check. Otherwise the results of a non-default rule are pruned by
     * getRulesToKeep before they enter path2RuleMap. The per-rule map under
     * assyToDefToPathToResultRules always receives the full, unpruned path2Rule.
     */
    void addResult( WTReference rootAssembly, Long defRuleId,
                    Map<PathToOccurrence, AlternateRepResultRule> path2Rule,
                    Map<PathToOccurrence, ResultRulePathInfo> path2RulePathInfo, boolean defaultRule )
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("addResult::" + "\nrootAssembly: " + rootAssembly + "\ndefRuleId: "
                          + defRuleId + "\npath2Rule: " + path2Rule + "\ndefaultRule: "
                          + defaultRule + "\npath2RulePathInfo: " + path2RulePathInfo);
        }

        if (path2RulePathInfo != null && !path2RulePathInfo.isEmpty()) {
            if (path2ResultRulePathInfo == null) {
                path2ResultRulePathInfo = new HashMap<PathToOccurrence, ResultRulePathInfo>();
            }
            path2ResultRulePathInfo.putAll( path2RulePathInfo );
        }

        // An empty result changes nothing further; any path info merged above stays.
        if (path2Rule == null || path2Rule.isEmpty()) {
            return;
        }

        if (path2RuleMap == null) {
            path2RuleMap = new HashMap<PathToOccurrence, AlternateRepResultRule>();
        }

        if ((rootAssembly == null) || (defRuleId == null)) {
            path2RuleMap.putAll( path2Rule );

            return;
        }

        if (assyToDefToPathToResultRules == null) {
            assyToDefToPathToResultRules = new WTKeyedHashMap();
        }

        Map<PathToOccurrence, AlternateRepResultRule> rulesToKeep = null;

        // defRuleId must be present in identityToDefRules here, because the rule's order is read
        // from the cached rule.
        if (!defaultRule) {

            EPMDefinitionRule defRule = getDefinitionRule( defRuleId );

            rulesToKeep = getRulesToKeep( path2Rule, defRule.getOrder(), rootAssembly );
        } else {

            // Results of a default rule are taken whole, without checking for higher-order rules.
            rulesToKeep = path2Rule;
        }

        path2RuleMap.putAll( rulesToKeep );

        Map<Long, Map<PathToOccurrence, AlternateRepResultRule>> defRuleMap = (Map) assyToDefToPathToResultRules
                        .get( rootAssembly );
        if (defRuleMap == null) {
            defRuleMap = new HashMap<Long, Map<PathToOccurrence, AlternateRepResultRule>>();

            assyToDefToPathToResultRules.put( rootAssembly, defRuleMap );
        }

        // Repeated calls for the same rule accumulate into one map, and a path reported again
        // replaces its earlier result.
        Map<PathToOccurrence, AlternateRepResultRule> oldPath2Rule = (Map) defRuleMap.get( defRuleId );
        if (oldPath2Rule == null) {
            oldPath2Rule = new HashMap<PathToOccurrence, AlternateRepResultRule>();
        }

        if (logger.isDebugEnabled()) {
            logger.debug ("oldPath2Rule::" + "\n oldPath2Rule: " + oldPath2Rule);
        }

        oldPath2Rule.putAll( path2Rule );

        if (logger.isDebugEnabled()) {
            logger.debug ("oldPath2Rule::" + " After modification " + "\n oldPath2Rule: "
                          + oldPath2Rule);
        }

        defRuleMap.put( defRuleId, oldPath2Rule );

        if (logger.isDebugEnabled()) {
            logger.debug ("After adding result rules assyToDefToPathToResultRules :: \n"
                          + assyToDefToPathToResultRules);
        }
    }

    /**
     * Removes from a copy of path2Rule every path that a higher-order rule already claims in
     * path2RuleMap. A path is also removed if any path in its getSubPathToOccurrence chain is
     * claimed. If a higher-order rule claims the assembly's root path, nothing is kept. Example:
     * if an order-3 rule holds path P, an order-2 result at P, or at a path whose chain reaches P,
     * is dropped, while a result with no such link is kept.
     */
    private Map<PathToOccurrence, AlternateRepResultRule> getRulesToKeep( Map<PathToOccurrence, AlternateRepResultRule> path2Rule,
                                                                          int ruleOrder,
                                                                          WTReference rootAssembly )
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("getRulesToKeep::" + "\nruleOrder: " + ruleOrder + "\nassembly: "
                          + rootAssembly + "\npath2Rule: " + path2Rule);
        }
        Set<PathToOccurrence> higherOrderPaths = populatePathsForHigherOrderRules( ruleOrder,
                                                                                   rootAssembly );

        if (logger.isDebugEnabled()) {
            logger.debug ("getRulesToKeep:: higherOrderRulePaths: " + higherOrderPaths);
        }
        // The root is compared as a RootPathToOccurrence built for this assembly, so a
        // higher-order rule on the root suppresses the entire result of this rule.
        if (higherOrderPaths
                        .contains( new EPMDefinitionRuleMarker.RootPathToOccurrence( rootAssembly,
                                                                                     EPMMarkerUtility.ROOTNODEPATH ) )) {
            Map<PathToOccurrence, AlternateRepResultRule> rulesToKeep = new HashMap<PathToOccurrence, AlternateRepResultRule>(
                            1 );

            return rulesToKeep;
        }

        Map<PathToOccurrence, AlternateRepResultRule> rulesToKeep = new HashMap<PathToOccurrence, AlternateRepResultRule>(
                        path2Rule );

        // Drop a rule if its path or any of its parent paths is covered by a higher order rule
        for (PathToOccurrence path : path2Rule.keySet()) {
            for (PathToOccurrence tempPath = path; tempPath != null; tempPath = tempPath
                            .getSubPathToOccurrence()) {

                if (higherOrderPaths.contains( tempPath )) {
                    rulesToKeep.remove( path );
                    break;
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug ("getRulesToKeep:: rulesToKeep: " + rulesToKeep);
        }

        return rulesToKeep;
    }

    /**
     * Collects this assembly's result paths from rules with a strictly greater order that are
     * still present in path2RuleMap; equal orders do not count. Returns an empty set when no rule
     * has recorded results for the assembly. Only rules in the assembly's ordered id list are
     * considered. It is called only from addResult, after path2RuleMap has been created, which the
     * lookup below needs.
     */
    private Set<PathToOccurrence> populatePathsForHigherOrderRules( int ruleOrder,
                                                                    WTReference rootAssembly ) {
        Set<PathToOccurrence> higherOrderRulePaths = new HashSet<PathToOccurrence>();

        List<Long> definitionRuleIds = getDefinitionRuleIds( rootAssembly );

        Map<Long, Map<PathToOccurrence, AlternateRepResultRule>> defRuleMap = (Map) assyToDefToPathToResultRules
                        .get( rootAssembly );

        Map<PathToOccurrence, AlternateRepResultRule> rulesForDefRule = null;
        EPMDefinitionRule definitionRule = null;

        if (defRuleMap == null || defRuleMap.isEmpty()) {
            return higherOrderRulePaths;
        }

        for (Iterator iterator = definitionRuleIds.iterator(); iterator.hasNext();) {
            Long identity = (Long) iterator.next();
            definitionRule = getDefinitionRule( identity );

            if (definitionRule.getOrder() > ruleOrder) {

                rulesForDefRule = defRuleMap.get( identity );

                if ((rulesForDefRule == null) || (rulesForDefRule.isEmpty()))  {
                    continue;
                }

                for (Iterator iterator2 = rulesForDefRule.keySet().iterator(); iterator2.hasNext();) {
                    PathToOccurrence pathToOccurrence = (PathToOccurrence) iterator2.next();

                    // A path counts only while its result is still in effect, so results that were
                    // themselves pruned out of path2RuleMap do not suppress lower-ordered rules.
                    if ((AlternateRepResultRule) path2RuleMap.get( pathToOccurrence ) != null) {
                        higherOrderRulePaths.add( pathToOccurrence );
                    }
                }
            }
        }

        return higherOrderRulePaths;
    }

    /**
     * Returns null when no status has been recorded for the path, including right after a reset.
     */
    FilteredStatus getFilteredStatus( EPMPathToOccurrence path ) {
        if (path2FilteredStatus == null) {
            return null;
        }

        FilteredStatus status = (FilteredStatus) path2FilteredStatus.get( path );
        return status;
    }

    /**
     * Creates the map on first use; a later call for the same path replaces the earlier status.
     */
    void setFilteredStatus( EPMPathToOccurrence path, FilteredStatus status ) {
        if (path2FilteredStatus == null) {
            path2FilteredStatus = new HashMap<PathToOccurrence, FilteredStatus>();
        }

        path2FilteredStatus.put( path, status );
    }


    /**
     * Returns null until an annotated assembly has been added since the last reset.
     */
    public WTCollection getAnnotatedAssemblies()
                    throws WTException {
        return this.annotatedAssemblies;
    }


    /**
     * Records an annotated assembly and the path where it was found. The path maps to the
     * document's object identifier, which getAnnotatedRulePathAssemblies later searches for. Both
     * structures are created together here and cleared together on reset.
     */
    void addAnnotatedAssembly( EPMDocument assy, PathToOccurrence path )
                    throws WTException {
        if (this.annotatedAssemblies == null) {
            this.annotatedAssemblies = new WTHashSet();
            this.path2annotatedAssemblies = new HashMap<PathToOccurrence, ObjectIdentifier>();
        }

        this.annotatedAssemblies.add( assy );

        this.path2annotatedAssemblies.put( path, assy.getPersistInfo().getObjectIdentifier() );
    }


    /**
     * For each path that has a result rule, finds the nearest annotated assembly, checking the
     * path itself and then the paths in its getSubPathToOccurrence chain. The set keeps each
     * assembly once. Returns null when there are no results or no annotated assemblies. Example: a
     * result whose own path has no entry, but whose sub path maps to assembly X, contributes X.
     */
    public WTCollection getAnnotatedRulePathAssemblies()
                    throws WTException {
        if ((path2RuleMap == null) || (this.annotatedAssemblies == null)) {
            return null;
        }

        WTCollection annotatedRulePathAssemblies = new WTHashSet();


        ObjectIdentifier oid = null;
        for (Iterator<PathToOccurrence> iterator = path2RuleMap.keySet().iterator(); iterator
                        .hasNext();) {
            PathToOccurrence tempPath = (PathToOccurrence) iterator.next();
            for (PathToOccurrence pathToConnect = tempPath; pathToConnect != null; pathToConnect = pathToConnect
                            .getSubPathToOccurrence()) {
                oid = (ObjectIdentifier) this.path2annotatedAssemblies.get( pathToConnect );

                if (oid != null) {
                    annotatedRulePathAssemblies.add( oid );

                    // Only the first, closest match counts for each result path.
                    break;
                }
            }
        }

        // At this point the collection holds only object identifiers; connectAll is given
        // annotatedAssemblies, which holds the documents those identifiers were taken from.
        annotatedRulePathAssemblies.connectAll( this.annotatedAssemblies, false );

        return annotatedRulePathAssemblies;
    }


    /**
     * A null path is ignored, so the set never contains null.
     */
    void addActiveSubstitutePath( String substitutePath ) {
        if (substitutePath == null) {
            return;
        }
        if (activeSubstitutePaths == null) {
            activeSubstitutePaths = new HashSet<String>();
        }
        activeSubstitutePaths.add( substitutePath );
    }


    /**
     * Returns false for null, and for every path before any path has been marked active.
     */
    boolean isActiveSubstitutePath( String substitutePath ) {

        if (substitutePath == null || activeSubstitutePaths == null) {
            return false;
        }
        return activeSubstitutePaths.contains( substitutePath );
    }


    /**
     * A null path is ignored, and the set is created on first use.
     */
    void addProcessedSubstitutePath( String substitutePath ) {
        if (substitutePath == null) {
            return;
        }
        if (processedSubstitutePaths == null) {
            processedSubstitutePaths = new HashSet<String>();
        }
        processedSubstitutePaths.add( substitutePath );
    }


    /**
     * Returns false for null, and for every path before any path has been recorded as processed.
     */
    boolean isSubstitutePathProcessed( String substitutePath ) {

        if (substitutePath == null || processedSubstitutePaths == null) {
            return false;
        }
        return processedSubstitutePaths.contains( substitutePath );
    }


    /**
     * Returns true once initialize has built assemblyToDefRule; a null or empty argument to
     * initialize leaves it false.
     */
    public boolean isInitialized() {
        return this.assemblyToDefRule != null ? true : false;
    }

    /**
     * Builds the rule state from a map of alternate representation containers to root assemblies.
     * It runs at most once: if assemblyToDefRule already exists it returns, and a null or empty
     * input returns without initializing. For each container it loads the persisted rules sorted
     * by order and renumbers them 1, 2, 3 in that sequence. It stores every rule by object id, but
     * lists only rules with a null rule type for the assembly. Containers without rules get their
     * representation from a link query instead.
     */
    public void initialize( WTValuedMap esrToAssembly )
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("initialize::esrToAssembly - " + esrToAssembly);
        }

        if (this.assemblyToDefRule != null) {
            return;
        }

        if (esrToAssembly == null || esrToAssembly.isEmpty()) {
            return;
        }

        WTSet assyCollection = new WTHashSet();
        assyCollection.addAll( esrToAssembly.wtValues() );

        // When two containers point to the same assembly, the value set is smaller than the map
        // (for example 3 entries but 2 distinct assemblies). That case is rejected before any
        // state is built.
        if (esrToAssembly.size() > assyCollection.size()) {

            throw new WTException(
                                  "Cannot initialize EPMDefinitionRuleMarkerCache as multiple ESRs found for a single assembly.");
        }

        assemblyToDefRule = new WTKeyedHashMap();
        this.assyToRepresentation = new WTValuedHashMap();

        path2ResultRulePathInfo = new HashMap<PathToOccurrence, ResultRulePathInfo>();

        try {
            EPMDocument rootAssembly = null;
            AlternateRepContainer esr = null;
            List<Long> definitionRuleIdentities = null;
            List<EPMDefinitionRule> defRules = null;
            EPMDefinitionRule definitionRule = null;

            WTCollection assembliesWithoutRules = new WTArrayList();

            identityToDefRules = new HashMap<Long, EPMDefinitionRule>();

            WTValuedMap.WTValuedEntry entry = null;
            for (Iterator entryIter = esrToAssembly.entrySet().iterator(); entryIter.hasNext();) {
                entry = (WTValuedMap.WTValuedEntry) entryIter.next();
                esr = (AlternateRepContainer) entry.getKeyAsPersistable();
                rootAssembly = (EPMDocument) entry.getValueAsPersistable();
                definitionRuleIdentities = new ArrayList<Long>();

                defRules = getOrderedDefinitionRules( esr );

                if (defRules == null || defRules.isEmpty()) {
                    assembliesWithoutRules.add( esr );
                } else {
                    // Numbering restarts at 1 for each container. The counter advances for every
                    // rule, so a rule with a non-null rule type still takes an order number even
                    // though it is not listed.
                    int ruleOrder = 1;
                    for (Iterator iterator = defRules.iterator(); iterator.hasNext();) {
                        definitionRule = (EPMDefinitionRule) iterator.next();


                        // A rule whose action type and representation type are both
                        // SUBSTITUTE_BY_ENVELOPE stops initialization with a localized error from
                        // EPMRESOURCE.
                        if ((definitionRule.getActionType() == EPMRuleActionType
                                        .toEPMRuleActionType( "SUBSTITUTE_BY_ENVELOPE" ))
                                        && (definitionRule.getRepresentationType() == EPMRepRuleType
                                                        .toEPMRepRuleType( "SUBSTITUTE_BY_ENVELOPE" ))) {

                            throw new WTException(
                                                  EPMRESOURCE,
                                                  "352",
                                                  null );
                        }

                        definitionRule.setOrder( ruleOrder );

                        Long identity = definitionRule.getPersistInfo().getObjectIdentifier()
                                        .getId();
                        identityToDefRules.put( identity, definitionRule );

                        if (definitionRule.getRuleType() == null) {

                            definitionRuleIdentities.add( identity );
                        }

                        ruleOrder++;

                        // The first rule of a container supplies the assembly's representation
                        // reference; later rules do not override it.
                        if (assyToRepresentation.get( rootAssembly ) == null) {
                            assyToRepresentation.put( rootAssembly,
                                                      definitionRule.getRepresentationReference() );
                        }
                    }
                }

                // Every assembly gets an entry, possibly an empty list, which the first-entry
                // lookups in the rule-editing methods rely on.
                assemblyToDefRule.put( rootAssembly, definitionRuleIdentities );
            }

            // assembliesWithoutRules holds containers, not assemblies, so each query result is
            // mapped back to its assembly through esrToAssembly before it is stored.
            if (!assembliesWithoutRules.isEmpty()) {
                Map<AlternateRepContainer, AlternateRepresentation> assemblyToAlternateRep = getAlternateReps( assembliesWithoutRules );

                for (Iterator<AlternateRepContainer> iterator = assemblyToAlternateRep
                                .keySet().iterator(); iterator.hasNext();) {
                    AlternateRepContainer assembly = (AlternateRepContainer) iterator.next();
                    assyToRepresentation.put( esrToAssembly.get( assembly ),
                                              assemblyToAlternateRep.get( assembly ) );
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug ("initialize::Exiting. Print the state of the cache - " + toString());
            }
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        }
    }

    /**
     * Returns the live map itself, or null if no status has been set since the last reset.
     */
    public Map<PathToOccurrence, FilteredStatus> getFilteredStatuses()
                    throws WTException {
        return path2FilteredStatus;
    }

    /**
     * Returns the live identity-to-rule map, including FILTER-type rules.
     */
    Map<Long, EPMDefinitionRule> getDefinitionRules()
                    throws WTException {
        return identityToDefRules;
    }

    /**
     * Appends each EPMDefinitionRule in the instruction to the end of the ordered list and skips
     * other rule classes. A persisted rule keeps its object id as its identity, and a new rule
     * gets the next negative identity. That identity is written back into the instruction with
     * setRule so later instructions can refer to the rule.
     */
    void addDefinitionRules( FilterInstruction instruction )
                    throws WTException {
        List<AlternateRepDefinitionRule> defRulesToAdd = instruction.getRules();

        if ((defRulesToAdd == null) || (defRulesToAdd.size() == 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug ("addDefinitionRules::No rule found in FilterInstruction. Returning...");
            }

            return;
        }

        for (Iterator<AlternateRepDefinitionRule> iterator = defRulesToAdd.iterator(); iterator
                        .hasNext();) {
            AlternateRepDefinitionRule alternateRepDefinitionRule = (AlternateRepDefinitionRule) iterator
                            .next();

            if (alternateRepDefinitionRule instanceof EPMDefinitionRule) {

                EPMDefinitionRule epmDefinitionRuleToAdd = (EPMDefinitionRule) alternateRepDefinitionRule;

                Long identity = null;

                if (PersistenceHelper.isPersistent( alternateRepDefinitionRule )) {
                    identity = alternateRepDefinitionRule.getPersistInfo()
                                    .getObjectIdentifier().getId();
                } else {

                    identity = prepareRuleIdentity();
                }

                // resetCache is true here, so each appended rule discards the derived results and
                // notifies the inner caches.
                addDefinitionRule( identity, epmDefinitionRuleToAdd, true );

                instruction.setRule( identity, alternateRepDefinitionRule );
            }
        }
    }

    /**
     * Gives the new rule order size+1 and appends its identity to the first assembly's list; for
     * example, with 4 listed rules the new one gets order 5 at index 4. The rule is also stored by
     * identity and the cache is marked dirty. The order comes from the list size, not from
     * identityToDefRules, so FILTER rules kept outside the list do not shift it.
     */
    private void addDefinitionRule( Long ruleIdentity, EPMDefinitionRule newDefRule,
                                    boolean resetCache )
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("addDefinitionRule::" + "\n\truleIdentity: " + ruleIdentity
                          + "\n\tresetCache: " + resetCache + "\n\tnewDefRule: " + newDefRule);
        }

        try {
            // The first assembly entry is taken, which assumes a single root assembly and requires
            // that initialize has run.
            List<Long> definitionRuleIds = (List) assemblyToDefRule.values().iterator().next();

            if (logger.isDebugEnabled()) {
                logger.debug ("addDefinitionRule::Setting the order on new definition rule. Order set: "
                                + (definitionRuleIds.size() + 1));
            }

            newDefRule.setOrder( definitionRuleIds.size() + 1 );


            definitionRuleIds.add( ruleIdentity );

            identityToDefRules.put( ruleIdentity, newDefRule );

            if (resetCache) {
                resetCacheForRefilter( ruleIdentity, newDefRule );
            }

            this.dirty = true;
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        }
    }

    /**
     * Inserts exactly one EPMDefinitionRule at the position the instruction's insert-position map
     * gives for it. More than one rule is rejected, and a missing map or missing position throws.
     * The identity is assigned as in addDefinitionRules and written back with setRule.
     */
    void insertDefinitionRules( FilterInstruction instruction )
                    throws WTException {
        List<AlternateRepDefinitionRule> rules = instruction.getRules();
        AlternateRepDefinitionRule rule = null;
        if ((rules == null) || (rules.size() == 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug ("insertDefinitionRules::No rule found in FilterInstruction. Returning...");
            }
            return;
        }

        if (rules.size() > 1) {
            throw new WTException( "Cannot insert multiple definition rules simultaneously" );
        }

        for (Iterator<AlternateRepDefinitionRule> iterator = rules.iterator(); iterator.hasNext();) {
            rule = iterator.next();

            if (rule instanceof EPMDefinitionRule) {
                EPMDefinitionRule definitionRuleToAdd = (EPMDefinitionRule) rule;

                Long identity = null;
                if (PersistenceHelper.isPersistent( rule )) {
                    identity = rule.getPersistInfo().getObjectIdentifier().getId();
                } else {

                    identity = prepareRuleIdentity();
                }

                Map<AlternateRepDefinitionRule, Integer> insertPositionsMap = instruction
                                .getInsertPositionsMap();

                if ((insertPositionsMap == null) || (insertPositionsMap.isEmpty())) {
                    throw new WTException(
                                          "InsertPositions map is not populated in the FilterInstruction" );
                }

                Integer order = insertPositionsMap.get( rule );

                if (order == null) {
                    throw new WTException(
                                          "Cannot insert rule as the FilterInstruction does not contain the index for it." );
                }

                int newPosition = order.intValue();

                // The instruction's position is shifted by 2 to give the rule's order. Position 0
                // therefore becomes order 2, at list index 1, which keeps the first listed rule
                // ahead of the inserted one.
                newPosition += 2;

                insertDefinitionRule( identity, definitionRuleToAdd, newPosition );

                instruction.setRule( identity, rule );
            }
        }
    }

    /**
     * Inserts at order index, that is at list position index-1, and raises the order of each later
     * rule by one. Example: for [A,B,C] with orders 1,2,3 and index 2, the list becomes [A,X,B,C];
     * X gets order 2, B becomes 3 and C becomes 4. index may be at most size+1, which appends.
     * Afterwards the results are discarded and the inner caches are reset for the new rule.
     */
    private void insertDefinitionRule( Long identity, EPMDefinitionRule definitionRuleToAdd,
                                       int index )
                    throws WTException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug ("insertDefinitionRule::Inserting definition rule with rule identity - "
                                + identity + " at index - " + index);
            }
            definitionRuleToAdd.setOrder( index );

            List<Long> definitionRuleIds = (List) assemblyToDefRule.values().iterator().next();

            if (index > definitionRuleIds.size() + 1) {
                throw new WTException( "Cannot insert a rule with order: " + index
                                       + ", as currently there are only "
                                       + definitionRuleIds.size() + " rules in the cache." );
            }

            // List.add at index-1 moves every later identity one slot to the right.
            definitionRuleIds.add( index - 1, identity );

            identityToDefRules.put( identity, definitionRuleToAdd );

            EPMDefinitionRule rule = null;
            Long ruleId = null;
            // The loop starts at index because the new rule now sits at index-1; every rule after
            // it has moved back one slot.
            for (int i = index; i < definitionRuleIds.size(); i++) {
                ruleId = (Long) definitionRuleIds.get( i );

                rule = identityToDefRules.get( ruleId );

                rule.setOrder( rule.getOrder() + 1 );
            }

            resetCacheForRefilter( identity, definitionRuleToAdd );

            this.dirty = true;
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        }
    }

    /**
     * Applies the edits of exactly one EPMDefinitionRule to the cached rule with the identity the
     * instruction recorded for it; the instruction's rule object itself is not stored.
     */
    void modifyDefinitionRules( FilterInstruction instruction )
                    throws WTException {
        List<AlternateRepDefinitionRule> rules = instruction.getRules();
        AlternateRepDefinitionRule rule = null;
        if ((rules == null) || (rules.size() == 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug ("modifyDefinitionRules::No rule found in FilterInstruction. Returning...");
            }
            return;
        }

        if (rules.size() > 1) {
            throw new WTException( "Cannot edit multiple definition rules simultaneously" );
        }

        for (Iterator<AlternateRepDefinitionRule> iterator = rules.iterator(); iterator.hasNext();) {
            rule = (AlternateRepDefinitionRule) iterator.next();

            if (rule instanceof EPMDefinitionRule) {
                EPMDefinitionRule definitionRuleToModify = (EPMDefinitionRule) rule;

                Long identity = instruction.getRuleIdentifier( rule );

                modifyDefinitionRule( identity, definitionRuleToModify );
            }
        }
    }

    /**
     * Copies each differing field from the edited rule onto the cached one, leaving equal fields
     * alone. Only when something changed does it drop that rule's stored results for the first
     * assembly, reset derived state and inner caches, and set dirty. The return value reports
     * whether that happened. It throws if the identity is not cached.
     */
    private boolean modifyDefinitionRule( Long identity, EPMDefinitionRule definitionRuleToModify )
                    throws WTException {
        try {
            EPMDefinitionRule existingRule = (EPMDefinitionRule) identityToDefRules.get( identity );

            if (existingRule == null) {
                throw new WTException( "Definition rule with identity '" + identity
                                       + "' not found in cache." );
            }

            boolean changed = false;

            EPMRuleActionType modifiedActionType = definitionRuleToModify.getActionType();

            // Action and representation types are compared by reference, the same way the check in
            // initialize compares them.
            if (modifiedActionType != existingRule.getActionType()) {
                existingRule.setActionType( modifiedActionType );
                changed = true;
            }

            EPMRepRuleType modifiedRepRuleType = definitionRuleToModify.getRepresentationType();

            if (modifiedRepRuleType != existingRule.getRepresentationType()) {
                existingRule.setRepresentationType( modifiedRepRuleType );
                changed = true;
            }

            int modifiedLevel = definitionRuleToModify.getLevel();

            if (modifiedLevel != existingRule.getLevel()) {
                existingRule.setLevel( modifiedLevel );
                changed = true;
            }

            String modifiedStatement = definitionRuleToModify.getStatement();

            String existingStatement = existingRule.getStatement();

            // A null and a non-null statement count as different; two non-null statements are
            // compared with equals.
            if (existingStatement != null) {
                if ((modifiedStatement == null) || (!modifiedStatement.equals( existingStatement ))) {

                    existingRule.setStatement( modifiedStatement );
                    changed = true;
                }
            } else if (modifiedStatement != null) {

                existingRule.setStatement( modifiedStatement );
                changed = true;
            }

            String modifiedNDID = definitionRuleToModify.getSubstituteNdID();

            if (modifiedNDID == null) {
                if (existingRule.getSubstituteNdID() != null) {
                    existingRule.setSubstituteNdID( null );
                    changed = true;
                }
            } else {
                String existingNDID = existingRule.getSubstituteNdID();
                if (existingNDID == null) {
                    existingRule.setSubstituteNdID( modifiedNDID );
                    changed = true;
                } else if (!modifiedNDID.equals( existingNDID )) {

                    existingRule.setSubstituteNdID( modifiedNDID );
                    changed = true;
                }
            }

            // Scopes are compared by their path strings from EPMMarkerUtility.getScopePath, and
            // the edited rule's scope object is what gets stored.
            String modifiedScopePath = EPMMarkerUtility.getScopePath( definitionRuleToModify
                            .getScope() );
            String existingScopePath = EPMMarkerUtility.getScopePath( existingRule.getScope() );

            if (modifiedScopePath != null) {
                if (existingScopePath == null) {
                    existingRule.setScope( definitionRuleToModify.getScope() );
                    changed = true;
                } else if (!modifiedScopePath.equals( existingScopePath )) {

                    existingRule.setScope( definitionRuleToModify.getScope() );
                    changed = true;
                }
            } else if (existingScopePath != null) {
                existingRule.setScope( null );
                changed = true;
            }

            EPMSubstituteRepInfo modifiedRepInfo = definitionRuleToModify.getSubstituteRepInfo();

            EPMSubstituteRepInfo existingRepInfo = existingRule.getSubstituteRepInfo();

            // A changed rep info is copied into a new EPMSubstituteRepInfo rather than sharing the
            // edited rule's instance.
            if (modifiedRepInfo != null) {
                if ((existingRepInfo == null)
                                || (modifiedRepInfo.getStateID() != existingRepInfo.getStateID())
                                || (modifiedRepInfo.getType() != existingRepInfo.getType())
                                || (!modifiedRepInfo.getStateName().equals( existingRepInfo
                                                .getStateName() ))) {
                    EPMSubstituteRepInfo repInfo = EPMSubstituteRepInfo
                                    .newEPMSubstituteRepInfo();

                    repInfo.setStateID( modifiedRepInfo.getStateID() );

                    repInfo.setType( modifiedRepInfo.getType() );

                    repInfo.setStateName( modifiedRepInfo.getStateName() );

                    existingRule.setSubstituteRepInfo( repInfo );
                    changed = true;
                }
            } else if (existingRepInfo != null) {
                existingRule.setSubstituteRepInfo( null );
                changed = true;
            }

            if (changed) {
                // Only this rule's result entry is removed, so the results of other rules stay
                // available for precedence checks.
                if ((assyToDefToPathToResultRules != null) && (!assyToDefToPathToResultRules.isEmpty())) {
                    Map<Long, Map<PathToOccurrence, AlternateRepResultRule>> defRuleMap = (Map) assyToDefToPathToResultRules
                                    .values().iterator().next();
                    defRuleMap.remove( identity );
                }

                resetCacheForRefilter( identity, existingRule );

                this.dirty = true;

                if (logger.isDebugEnabled()) {
                    logger.debug ("modifyDefinitionRule::Modified the rule with rule identity - "
                                  + identity);
                }
            }

            return changed;
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        }
    }

    /**
     * Deletes each EPMDefinitionRule in the instruction by the identity the instruction recorded.
     * Its results are removed, and a persisted rule is scheduled for database deletion at the next
     * save.
     */
    void deleteDefinitionRules( FilterInstruction instruction )
                    throws WTException {
        List<AlternateRepDefinitionRule> defRulesToRemove = instruction.getRules();

        if ((defRulesToRemove == null) || (defRulesToRemove.size() == 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug ("deleteDefinitionRules::No rule found in FilterInstruction. Returning...");
            }
            return;
        }

        for (Iterator<AlternateRepDefinitionRule> iterator = defRulesToRemove.iterator(); iterator
                        .hasNext();) {
            AlternateRepDefinitionRule alternateRepDefinitionRule = (AlternateRepDefinitionRule) iterator
                            .next();

            if (alternateRepDefinitionRule instanceof EPMDefinitionRule) {
                Long identity = instruction.getRuleIdentifier( alternateRepDefinitionRule );

                deleteDefinitionRule( identity, true, true );
            }
        }
    }

    /**
     * Removes the rule from identityToDefRules and from the first assembly's list, then lowers the
     * order of each later rule by one. Example: deleting B from [A,B,C,D] with orders 1 to 4
     * leaves [A,C,D], with C at 2 and D at 3. Returns null without other changes when the identity
     * is not cached; otherwise returns the removed rule. With deleteFromDB, its stored results are
     * dropped and, if persisted, it joins rulesMarkedForDelete.
     */
    private EPMDefinitionRule deleteDefinitionRule( Long ruleIdentity, boolean deleteFromDB,
                                                    boolean resetCache )
                    throws WTException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug ("deleteDefinitionRule::Deleting definition rule with rule identity: "
                                + ruleIdentity);
                logger.debug ("deleteDefinitionRule::deleteFromDB: " + deleteFromDB + " resetCache: "
                              + resetCache);
                logger.debug ("deleteDefinitionRule::Cache state before delete: \n" + toString());
            }

            // Removing the rule first means a second delete of the same identity returns null and
            // leaves the lists alone.
            EPMDefinitionRule defRuleToRemove = (EPMDefinitionRule) identityToDefRules
                            .remove( ruleIdentity );

            if (defRuleToRemove == null) {
                return null;
            }

            if (deleteFromDB) {
                Map<Long, Map<PathToOccurrence, AlternateRepResultRule>> defRuleMap = (Map) assyToDefToPathToResultRules
                                .values().iterator().next();
                defRuleMap.remove( ruleIdentity );
            }

            List<Long> definitionRuleIds = (List) assemblyToDefRule.values().iterator().next();

            // The index is read before removal because it becomes the first slot whose rule needs
            // its order lowered.
            int index = definitionRuleIds.indexOf( ruleIdentity );

            // With a Long argument this is List.remove(Object), which removes the identity itself
            // rather than the element at that position.
            definitionRuleIds.remove( ruleIdentity );

            EPMDefinitionRule rule = null;
            Long ruleId = null;
            for (int i = index; i < definitionRuleIds.size(); i++) {
                ruleId = (Long) definitionRuleIds.get( i );

                rule = (EPMDefinitionRule) identityToDefRules.get( ruleId );

                rule.setOrder( rule.getOrder() - 1 );
            }

            this.dirty = true;

            // A rule that was never persisted needs no database delete, so it is only dropped from
            // memory.
            if ((deleteFromDB) && (PersistenceHelper.isPersistent( defRuleToRemove ))) {
                if (rulesMarkedForDelete == null) {
                    rulesMarkedForDelete = new WTHashSet();
                }

                rulesMarkedForDelete.add( defRuleToRemove );
            }

            if (resetCache) {
                resetCacheForRefilter( ruleIdentity, defRuleToRemove );
            }

            if (logger.isDebugEnabled()) {
                logger.debug ("deleteDefinitionRule::Cache state after delete: \n" + toString());
            }

            return defRuleToRemove;
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        }
    }

    /**
     * Removes every rule whose rule type is FILTER from identityToDefRules, adds it to
     * rulesMarkedForDelete and sets dirty. It iterates a copy of the key set, so removing entries
     * during the loop is allowed. The ordered lists are not touched.
     */
    private void deleteFilterTypeRules() {
        List<Long> ruleIdentities = new ArrayList( identityToDefRules.keySet() );

        for (Long ruleId : ruleIdentities) {
            EPMDefinitionRule rule = (EPMDefinitionRule) identityToDefRules.get( ruleId );

            if (rule.getRuleType() == EPMDefinitionRuleType
                            .toEPMDefinitionRuleType( "FILTER" )) {
                if (logger.isDebugEnabled()) {
                    logger.debug ("deleteFilterTypeRules:: Deleting filter rule with ruleId = "
                                  + ruleId);
                }

                rule = (EPMDefinitionRule) identityToDefRules.remove( ruleId );

                this.dirty = true;


                if (rulesMarkedForDelete == null) {
                    rulesMarkedForDelete = new WTHashSet();
                }

                rulesMarkedForDelete.add( rule );
            }
        }
    }

    /**
     * Moves rules within the first assembly's ordered list. Each rule's new order must be in
     * 0..size-2; it is stored as order newRuleOrder+2, and its identity goes to array slot
     * newRuleOrder+1, so slot 0 never changes. Slots not written keep their old identity, so the
     * list stays a permutation only if the instruction covers every slot that changes. Only the
     * general reset runs; the inner caches are not notified.
     */
    void reorderDefinitionRules( FilterInstruction instruction )
                    throws WTException {
        List<AlternateRepDefinitionRule> defRulesToReorder = instruction.getRules();

        if ((defRulesToReorder == null) || (defRulesToReorder.size() == 0)) {
            if (logger.isDebugEnabled()) {
                logger.debug ("reorderDefinitionRules::No rule found in FilterInstruction. Returning...");
            }
            return;
        }

        Map.Entry<WTReference, List<Long>> defRulesMap = (Map.Entry) assemblyToDefRule.entrySet()
                        .iterator().next();

        List<Long> oldDefRuleOrder = (List) defRulesMap.getValue();

        // The array is a copy, so overwriting its slots leaves the stored list unchanged until it
        // is replaced below.
        Long[] updatedDefRuleOrder = oldDefRuleOrder.toArray( new Long[oldDefRuleOrder.size()] );

        int newRuleOrder = -1;
        Long ruleId = null;
        EPMDefinitionRule existingRule = null;
        for (Iterator<AlternateRepDefinitionRule> iterator = defRulesToReorder.iterator(); iterator
                        .hasNext();) {
            AlternateRepDefinitionRule alternateRepDefinitionRule = (AlternateRepDefinitionRule) iterator
                            .next();

            if (alternateRepDefinitionRule instanceof EPMDefinitionRule) {
                newRuleOrder = instruction.getNewRuleOrder( alternateRepDefinitionRule );

                // Example: with 5 listed rules the allowed range is 0 to 3, which maps to orders 2
                // to 5 and array slots 1 to 4.
                if ((newRuleOrder < 0) || (newRuleOrder > oldDefRuleOrder.size() - 2)) {
                    throw new WTException(
                                          "Re-order operation failed as the new rule order was not in the expected range: [0-"
                                                          + (oldDefRuleOrder.size() - 2) + "]."
                                                          + " New rule order specified: "
                                                          + newRuleOrder );
                }

                ruleId = instruction.getRuleIdentifier( alternateRepDefinitionRule );

                existingRule = (EPMDefinitionRule) identityToDefRules.get( ruleId );

                if (existingRule == null) {
                    throw new WTException(
                                          "Re-order operation failed as the rule was not found in cache for ruleId: "
                                                          + ruleId );
                }

                if (logger.isDebugEnabled()) {
                    logger.debug ("reorderDefinitionRules::" + "\n\truleId: " + ruleId
                                  + "\n\texistingRule: " + existingRule + "\n\tnewRuleOrder: "
                                  + newRuleOrder);
                }

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug ("reorderDefinitionRules::Setting the rule order: "
                                        + (newRuleOrder + 2));
                    }

                    existingRule.setOrder( newRuleOrder + 2 );
                } catch (WTPropertyVetoException ve) {
                    throw new WTException( ve );
                }

                updatedDefRuleOrder[(newRuleOrder + 1)] = ruleId;

            }
        }

        resetCacheForRefilter();

        // The list is replaced by a new ArrayList rather than edited, so a list obtained earlier
        // from getDefinitionRuleIds keeps the old order.
        assemblyToDefRule.put( defRulesMap.getKey(), new ArrayList( Arrays.asList( updatedDefRuleOrder ) ) );

        this.dirty = true;
    }

    /**
     * Same as save(criteria, true).
     */
    public WTCollection save( NavigationCriteria criteria )
                    throws WTException {
        return save( criteria, true );
    }

    /**
     * Persists the cache inside one transaction, which is rolled back if anything throws. With
     * saveDefRules, FILTER rules are dropped and rebuilt from the criteria's navigation filters.
     * If the cache is then dirty, removed rules are deleted, all cached rules are saved, and the
     * cached rules are swapped for the saved ones. If results exist, the representation's stored
     * EPMResultRule objects are replaced by copies of path2RuleMap completed with placeholders.
     * Returns the saved result rules, or an empty collection if there were none.
     */
    public WTCollection save( NavigationCriteria criteria, boolean saveDefRules )
                    throws WTException {
        Transaction tx = null;

        WTCollection savedRules = new WTArrayList();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug ("save:: Entered. Printing state of cache after entry....."
                              + toString());

                logger.debug ("save:: saveDefRules = " + saveDefRules);
            }

            tx = new Transaction();
            tx.start();


            // The first representation in the map is used for every rule, which again assumes a
            // single root assembly.
            ObjectReference aRep = (ObjectReference) assyToRepresentation.values().iterator()
                            .next();

            // With saveDefRules false, only the result rules are written and the dirty flag is
            // left as it is.
            if (saveDefRules) {

                deleteFilterTypeRules();

                Collection filters = criteria.getFilters();

                if ((filters != null) && (filters.size() > 0)) {
                    EPMDefinitionRule defRule = null;
                    Map<Long, EPMDefinitionRule> identityToRuleMap = new HashMap<Long, EPMDefinitionRule>();

                    NavigationFilter2 temp = null;
                    for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
                        temp = (NavigationFilter2) iterator.next();

                        if (logger.isDebugEnabled()) {
                            logger.debug ("save:: Processing filter of type - "
                                          + temp.getFilterType());
                        }
                        // The conversion delegate is looked up by filter type; a filter type
                        // without a delegate aborts the save and rolls back the transaction.
                        EPMFilterConversionDelegate filterConverter = (EPMFilterConversionDelegate) DefaultServiceProvider
                                        .getService( EPMFilterConversionDelegate.class,
                                                     temp.getFilterType(), null );

                        if (filterConverter == null) {

                            throw new WTException(
                                                  "No filter to definition rule conversion delegate found for filter of class "
                                                                  + temp.getClass().getName() );
                        }

                        // The order is the current rule count plus one, read for each filter. With
                        // 3 cached rules, if each filter yields a rule, the first converted filter
                        // gets order 4 and the next gets 5.
                        int defRuleCounter = identityToDefRules.size();

                        defRuleCounter++;

                        defRule = (EPMDefinitionRule) filterConverter.getRuleFromFilter( temp );


                        if (defRule != null) {
                            try {
                                defRule.setOrder( defRuleCounter );
                                defRule.setRepresentationReference( aRep );
                            } catch (WTPropertyVetoException ve) {
                                throw new WTException( ve );
                            }


                            if (logger.isDebugEnabled()) {
                                logger.debug ("save:: Print definition rule prepared from filter - \n"
                                              + "\tActionType: " + defRule.getActionType()
                                              + "\n\tRepType: " + defRule.getRepresentationType()
                                              + "\n\tOrder: " + defRule.getOrder()
                                              + "\n\tStatement: " + defRule.getStatement());
                            }

                            // Converted rules go into identityToDefRules under new negative
                            // identities, but not into the ordered list.
                            identityToDefRules.put( prepareRuleIdentity(), defRule );
                            this.dirty = true;
                        }
                    }
                }


                // Rules removed earlier are deleted before the save, and rulesMarkedForDelete is
                // then set to null so a later save does not delete them again.
                if (this.dirty == true) {
                        logger.debug("Deleting rules from database " + rulesMarkedForDelete);
                        if (rulesMarkedForDelete != null) {
                            // We also have to get rid of rules deleted from the cache.
                            PersistenceHelper.manager.delete(rulesMarkedForDelete);
                            rulesMarkedForDelete.clear();
                            rulesMarkedForDelete = null;
                        }
                    WTCollection toSave = new WTArrayList();
                    toSave.addAll(identityToDefRules.values());

                    // The saved collection is matched back into identityToDefRules by
                    // updateCacheWithSavedDefRules, so the cache holds what save returned.
                    WTCollection r = PersistenceHelper.manager.save(toSave);

                    updateCacheWithSavedDefRules(r);

                    this.dirty = false;
                }
            }

            // Results are written whenever filtering has produced any, whether or not rules were
            // saved above.
            if ((path2RuleMap != null) && (!path2RuleMap.isEmpty())) {
                WTCollection wTAObject = new WTArrayList();

                wTAObject.add( aRep );

                // The representation's existing result rules are deleted first, so after the save
                // below only the current results are stored.
                Map alternateRepRules = EPMStandardAlternateRepManager.getAlternateRepRules(
                                                                                            wTAObject,
                                                                                            EPMResultRule.class );

                if ((alternateRepRules != null) && (!alternateRepRules.isEmpty())) {
                    Collection rules = (Collection) alternateRepRules.get( aRep.getObject() );

                    if ((rules != null) && (!rules.isEmpty())) {
                        WTSet ruleSet = new WTHashSet( rules );
                        PersistenceHelper.manager.delete( ruleSet );
                    }
                }

                // createPlaceHolderRules works on duplicates, so the result rule objects held in
                // path2RuleMap are not themselves saved.
                Map<PathToOccurrence, AlternateRepResultRule> path2Rule = createPlaceHolderRules( path2RuleMap );

                savedRules.addAll( path2Rule.values() );

                savedRules = PersistenceHelper.manager.save( savedRules );

                savedRules = PersistenceHelper.manager.save( savedRules );
            }

            // Setting tx to null after the commit tells the finally block not to roll back.
            tx.commit();

            tx = null;
        } catch (WTPropertyVetoException ve) {
            throw new WTException( ve );
        } finally {
            if (tx != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug ("save::Rollback transaction");
                }

                tx.rollback();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug ("save::Exiting. Printing state of cache before exit....." + toString());
        }

        return savedRules;
    }


    /**
     * Replaces each cached rule with the saved rule that has the same order and the same
     * representation object id, keeping the cached identity key, including the negative keys of
     * new rules. It iterates a copy because it writes into identityToDefRules. If two saved rules
     * share order and representation, the first one the iterator returns is used. A cached rule
     * with no match keeps its old instance.
     */
    private void updateCacheWithSavedDefRules( WTCollection defRules )
                    throws WTException {
        Map<Long, EPMDefinitionRule> identityRuleMap = new HashMap<Long, EPMDefinitionRule>();

        identityRuleMap.putAll( identityToDefRules );

        EPMDefinitionRule modRule = null;
        int order = 0;
        long rep = 0;
        for (Iterator<Map.Entry<Long, EPMDefinitionRule>> iterator = identityRuleMap.entrySet()
                        .iterator(); iterator.hasNext();) {
            Map.Entry<Long, EPMDefinitionRule> entry = (Map.Entry) iterator.next();

            modRule = (EPMDefinitionRule) entry.getValue();

            order = modRule.getOrder();
            rep = ((ObjectIdentifier) modRule.getRepresentationReference().getKey())
                            .getId();


            EPMDefinitionRule rule = null;
            for (Iterator<EPMDefinitionRule> iterator1 = defRules.persistableIterator(); iterator1
                            .hasNext(); ) {
                rule = (EPMDefinitionRule) iterator1.next();
                if( rule.getOrder() == order && ((ObjectIdentifier)
                                          rule.getRepresentationReference().getKey()).getId() ==
                                  rep) {
                    identityToDefRules.put( (Long) entry.getKey(), rule );

                    break;
                }
            }
        }
    }

    boolean isDirty() {
        return this.dirty;
    }

    /**
     * Clears the derived results and lets every inner cache drop what depends on the given rule;
     * add, insert, modify and delete all go through here.
     */
    private void resetCacheForRefilter( Long ruleIdentity, EPMDefinitionRule ruleModified )
                    throws WTException {
        resetCacheForRefilter();

        for (Iterator<EPMRuleCache> iterator = innerCaches.values().iterator(); iterator.hasNext();) {
            EPMRuleCache cache = (EPMRuleCache) iterator.next();

            cache.resetCacheForRemark( ruleIdentity, ruleModified );
        }
    }

    /**
     * Discards everything filtering produced so that filtering runs again: results, path info,
     * statuses, annotated assemblies, substitute paths and the timing counter. Rules, ordered
     * lists, representations and assyToDefToPathToResultRules are kept.
     */
    private void resetCacheForRefilter()
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("resetCacheForRefilter::Reset cache");
        }
        path2RuleMap = null;
        path2ResultRulePathInfo = null;

        path2FilteredStatus = null;

        this.annotatedAssemblies = null;

        this.path2annotatedAssemblies = null;

        activeSubstitutePaths = null;

        processedSubstitutePaths = null;
        this.cumulativeTimeInFilter = (long) 0;
    }

    /**
     * Returns the current sequence value and then decrements it, so successive calls give -1, then
     * -2, and so on.
     */
    private Long prepareRuleIdentity() {
        Long ruleIdentifier = Long.valueOf( this.ruleIdentifierSequence );
        this.ruleIdentifierSequence--;
        return ruleIdentifier;
    }


    /**
     * Re-keys the results by unique ND id path string and duplicates each result rule. It also
     * records every path in each result's getSubPathToOccurrence chain under its own key.
     * EPMAlternateRepRuleProcessor may return extra rules for such keys; these are merged in and
     * mapped back to their paths. Two paths with the same key collapse into one entry, and the
     * later one wins.
     */
    private Map<PathToOccurrence, AlternateRepResultRule> createPlaceHolderRules( Map<PathToOccurrence, AlternateRepResultRule> path2ResultRulesMap )
                    throws WTException, WTPropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug ("createPlaceHolderRules:: Entered..." + "\npath2Rule="
                          + path2ResultRulesMap);
        }
        Map<PathToOccurrence, AlternateRepResultRule> allRules = null;
        PathToOccurrence path = null;
        Map<String, PathToOccurrence> tempPathToRuleMap = new HashMap<String, PathToOccurrence>();
        Map<String, EPMResultRule> resultUniqueMap;
        resultUniqueMap = new HashMap<String, EPMResultRule>();
        Map<String, ResultRulePathInfo> pathToResultRulePathInfoMap = new HashMap<String, ResultRulePathInfo>();

        for (Iterator<Map.Entry<PathToOccurrence, AlternateRepResultRule>> iterator = path2ResultRulesMap
                        .entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<PathToOccurrence, AlternateRepResultRule> entry = iterator.next();
            path = (PathToOccurrence) entry.getKey();

            String uniqueNDIDAttr = EPMMarkerUtility.getUniqueNDIDPath( path );


            resultUniqueMap.put( uniqueNDIDAttr, (EPMResultRule) ((EPMResultRule) entry.getValue())
                            .duplicate() );
            tempPathToRuleMap.put( uniqueNDIDAttr, path );
            // path2ResultRulePathInfo must be non-null here; a result path without info is passed
            // on as a null value.
            pathToResultRulePathInfoMap.put( uniqueNDIDAttr, path2ResultRulePathInfo.get( path ) );

            for (PathToOccurrence tempPath = path.getSubPathToOccurrence(); tempPath != null; tempPath = tempPath
                            .getSubPathToOccurrence()) {
                uniqueNDIDAttr = EPMMarkerUtility.getUniqueNDIDPath( tempPath );
                tempPathToRuleMap.put( uniqueNDIDAttr, tempPath );
            }
        }

        Map<String, EPMResultRule> returnedUniqueMap = new EPMAlternateRepRuleProcessor()
                        .createPlaceHolderRules( resultUniqueMap, pathToResultRulePathInfoMap, true );

        if (!returnedUniqueMap.isEmpty()) {
            resultUniqueMap.putAll( returnedUniqueMap );
        }

        allRules = new HashMap<PathToOccurrence, AlternateRepResultRule>();

        EPMResultRule result = null;
        for (Iterator<Map.Entry<String, EPMResultRule>> iterator = resultUniqueMap.entrySet()
                        .iterator(); iterator.hasNext();) {
            Map.Entry<String, EPMResultRule> entry = iterator.next();

            result = (EPMResultRule) entry.getValue();

            // Any rule that has a unique ND id but no parent aborts the save with this exception.
            if ((result.getUniqueNDID() != null) && (result.getParent() == null)) {
                throw new WTException(
                                      "Result rules have more than one rule without parent rule" );
            }

            allRules.put( (PathToOccurrence) tempPathToRuleMap.get( entry.getKey() ), result );
        }

        if (logger.isDebugEnabled()) {
            logger.debug ("createPlaceHolderRules:: Exiting..." + "\nallRules=" + allRules);
        }

        return allRules;
    }

    /**
     * Returns null before initialize, or for an assembly that is not in the map.
     */
    ObjectReference getRepresentation( WTReference assyRef ) {
        if (assyToRepresentation == null) {
            return null;
        }

        return (ObjectReference) assyToRepresentation.get( assyRef );
    }

    /**
     * Finds each container's alternate representation through AlternateRepContainerLink, with the
     * containers bound to the ids parameter, and returns a map from container to representation.
     * Containers without a link are absent from the result, so their assemblies get no
     * representation entry.
     */
    private Map<AlternateRepContainer, AlternateRepresentation> getAlternateReps( WTCollection assemblies )
                    throws WTException {
        String queryDef = " SELECT repContainer, rep " + " FROM " + EPMDocument.class.getName()
                        + " repContainer, " + AlternateRepresentation.class.getName() + " rep, "
                        + AlternateRepContainerLink.class.getName() + " link " + " WHERE "
                        + " link.aid IN (:ids) " + " AND link.aid = repContainer.id "
                        + " AND link.bid = rep.id ";

        Query query = new Query( queryDef );

        query.setParam( "ids", EPMHelper
                        .wrapWithPersistableIterator( assemblies ) );


        Map<AlternateRepContainer, AlternateRepresentation> assyToRepMap = query.execute(
                                                                                         AlternateRepContainer.class,
                                                                                         AlternateRepresentation.class,
                                                                                         "repContainer",
                                                                                         "rep" );
        return assyToRepMap;
    }


    /**
     * Loads the definition rules attached to the representation linked to the container, sorted
     * ascending by their stored order; initialize then renumbers them in that sequence.
     */
    private List<EPMDefinitionRule> getOrderedDefinitionRules( AlternateRepContainer altRepContainer )
                    throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug ("getOrderedDefinitionRules::" + "altRepContainer="
                          + altRepContainer);
        }
        String queryDef = " SELECT rule " + " FROM " + EPMDefinitionRule.class.getName() + " rule, "
                        + " " + AlternateRepContainerLink.class.getName() + " link " + " WHERE  "
                        + "rule." + "representationReference" + ".key.id = link.bid "
                        + " AND link.aid = :id " + " order by rule."
                        + "order";

        Query query = new Query( queryDef );

        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier( altRepContainer );

        query.setParam( "id", Long.valueOf( oid.getId() ) );


        List<EPMDefinitionRule> defRules = query
                        .executeList( "rule" );
        return defRules;
    }


    /**
     * Builds identity-to-rule entries for the given identities and skips any identity not in the
     * cache, so the map can be smaller than the input; an empty array gives an empty map.
     */
    public Map<Long, AlternateRepDefinitionRule> getRuleIdToDefinitionRuleMap( long[] definitionRules )
                    throws WTException {
        Map<Long, AlternateRepDefinitionRule> ruleIdToRuleMap = new HashMap<Long, AlternateRepDefinitionRule>();
        for (int i = 0; i < definitionRules.length; i++) {
            if (getDefinitionRule( Long.valueOf( definitionRules[i] ) ) == null) {
                continue;
            }
            ruleIdToRuleMap.put( Long.valueOf( definitionRules[i] ),
                                 getDefinitionRule( Long.valueOf( definitionRules[i] ) ) );
        }

        return ruleIdToRuleMap;
    }

    /**
     * Used by the debug logs to dump the full cache state.
     */
    public String toString() {
        return printFilterCacheState();
    }

    private String printFilterCacheState() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "\n\tdirty=" ).append( this.dirty ).append( "\n\truleIdentifierSequence=" )
                        .append( this.ruleIdentifierSequence ).append( "\n\tpath2RuleMap: Size=" )
                        .append( path2RuleMap == null ? "NULL" :
                                        Integer.valueOf( path2RuleMap.size() ) )
                        .append( ", Map=" ).append( path2RuleMap )
                        .append( "\n\tpath2FilteredStatus: Size=" )
                        .append( path2FilteredStatus == null ? "NULL" :
                                        Integer.valueOf( path2FilteredStatus.size() ) )
                        .append( ", Map=" ).append( path2FilteredStatus )
                        .append( "\n\tassemblyToDefRule: Size=" )
                        .append( assemblyToDefRule == null ? "NULL" :
                                        Integer.valueOf( assemblyToDefRule.size() ) )
                        .append( ", Map=" ).append( assemblyToDefRule )
                        .append( "\n\tassyToDefToPathToResultRules: Size=" )
                        .append( assyToDefToPathToResultRules == null ? "NULL" :
                                        Integer.valueOf( assyToDefToPathToResultRules.size() ) )
                        .append( ", Map=" ).append( assyToDefToPathToResultRules )
                        .append( "\n\tassyToRepresentation: Size=" )
                        .append( assyToRepresentation == null ? "NULL" :
                                        Integer.valueOf( assyToRepresentation.size() ) )
                        .append( ", Map=" ).append( assyToRepresentation )
                        .append( "\n\tpath2annotatedAssemblies: Size=" )
                        .append( path2annotatedAssemblies == null ? "NULL" :
                                        Integer.valueOf( path2annotatedAssemblies.size() ) )
                        .append( ", Map=" ).append( path2annotatedAssemblies )
                        .append( printRules() );

        buffer.append( "\n\trulesMarkedForDelete = " ).append( this.rulesMarkedForDelete );
        buffer.append( "\n\tannotatedAssemblies = " ).append( this.annotatedAssemblies );
        buffer.append( "\n\tpath2ResultRulePathInfo = " ).append( this.path2ResultRulePathInfo );
        buffer.append( "\n\tactiveSubstitutePaths = " ).append( this.activeSubstitutePaths );

        buffer.append( "\n\tprocessedSubstitutePaths = " )
                        .append( this.processedSubstitutePaths );

        return buffer.toString();
    }

    /**
     * Prints each rule with its update count and modify stamp, or NULL for a rule that has no
     * persist info.
     */
    private String printRules() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "\n\tidentityToDefRules=" )
                        .append( identityToDefRules == null ? "NULL" :
                                        Integer.valueOf( identityToDefRules.size() ) );

        if (identityToDefRules != null) {
            EPMDefinitionRule rule = null;
            for (Iterator iterator = identityToDefRules.values().iterator(); iterator.hasNext();) {
                rule = (EPMDefinitionRule) iterator.next();
                buffer.append( "\n\t" ).append( rule ).append( "=[" );

                PersistInfo info = rule.getPersistInfo();

                if (info != null) {
                    buffer.append( info.getUpdateCount() ).append( "," )
                                    .append( info.getModifyStamp() );
                } else {
                    buffer.append( "NULL" );
                }
                buffer.append( "]" );
            }
        }

        return buffer.toString();
    }

    long getCumulativeTimeInFilter() {
        return this.cumulativeTimeInFilter;
    }

    /**
     * Adds to the running total; resetCacheForRefilter sets it back to zero.
     */
    void addCumulativeTimeInFilter( long value ) {
        this.cumulativeTimeInFilter += value;
    }
}
