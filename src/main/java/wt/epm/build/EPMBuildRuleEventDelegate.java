/*
 * Handles the PRE_STORE, PRE_MODIFY and PRE_DELETE events fired for a batch of build rules, with
 * processEvent as the single entry point that calls the private helpers in a fixed order. It first
 * loads the rules' role objects and checks access to the build targets. On store it checks
 * containers and conflicts, gives each new EPMBuildRule a unique identifier from the static
 * sequence pool and copies rules onto the other copy of a checked-out build source. On modify it
 * checks conflicts and compares each rule with its stored version to drop outdated build
 * attributes and histories. On delete it also removes sibling rules that share a deleted rule's
 * identifier.
 */
package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.build.BuildRule;
import wt.build.BuildRuleEventDelegate;
import wt.build.BuildServiceUtility;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.build.buildResource;
import wt.epm.EPMDocument;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemHelper;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMResource;
import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.SequencePool;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.identity.identityResource;
import wt.inf.container.WTContained;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionToVersionLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
* <code>EPMBuildRuleEventDelegate</code> handles the store, modify and delete
* events of EPM build rules. It checks read access to the build targets, cross
* container links and conflicting rules, assigns the unique identifiers of new
* rules, removes outdated build attributes and build histories and copies rules
* to the working copies of checked out build sources.
*/
public class EPMBuildRuleEventDelegate implements BuildRuleEventDelegate, Externalizable {	

    /**
     * Class name used as the class argument of the InvalidClassException raised for an unknown
     * serialized version.
     */
    private static final String RESOURCE   = "wt.epm.build.buildResource";
    private static final String CLASSNAME =  EPMBuildRuleEventDelegate.class.getName();

    /**
     * Serialization only ever writes the externalization version below, so this value never has to
     * change with the format.
     */
    static final long serialVersionUID = 1;


    /**
    * The externalization version for serialization.
    * @see #writeExternal(ObjectOutput)
    * @see #readExternal(ObjectInput)
    **/
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
    * Specifies the old format for serialization.
    * @see #readExternal(ObjectInput)
    **/
    protected static final long OLD_FORMAT_VERSION_UID = -2395290794762507748L;

    //////////////// PRIVATE STATIC FIELDS ///////////////////

    /**
    * Source of the unique identifiers of new <CODE>EPMBuildRule</CODE>s.
    */
    private static SequencePool epmBuildRuleIDPool = null;

    private static final String BUILDRESOURCE = "wt.build.buildResource";
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

    //////////////// STATIC CONSTRUCTOR ///////////////////

    static {
        // Built once when the class loads and shared by all instances and threads; every new
        // EPMBuildRule identifier in processEvent comes from its next() call.
        try {
            epmBuildRuleIDPool = new SequencePool( EPMBuildRuleSequence.class );
        } catch (Exception e) {
            // A pool that cannot be created makes class initialization fail, so the delegate can
            // never run without an identifier source.
            throw new ExceptionInInitializerError(e);
        }
    }

    //////////////// INSTANCE METHODS (PUBLIC) /////////////////

    /**
    * <B>Externalization version: 957977401221134810L</B>
    **/
    public void writeExternal(ObjectOutput output) throws java.io.IOException {
        // The delegate keeps no instance state, so the stream holds nothing but the version number
        // that readVersion later dispatches on.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
    * @see #writeExternal(ObjectOutput)
    **/
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException{
        long version = input.readLong();
        // Passes doSuperRead and passThru as false; neither flag changes what the current or old
        // format reader does.
        readVersion(this, input, version, false, /* passThru = */ false);
    }

    /**
    * Reads the serialized data written by <code>writeExternal</code>. Data of the current
    * externalization version is read directly; older versions are handed to
    * <code>readOldVersion</code> and, for database input, a rewrite of the object is requested.
    * @param theEPMBuildRuleEventDelegate <code>EPMBuildRuleEventDelegate</code> to restore.
    * @param input stream to read data from.
    * @param version the externalization version to read data as (this may be different from the current
    *   externalization version in cases where the file/stream contains older serialized objects).
    * @see #writeExternal(ObjectOutput)
    * @see wt.pds.PDSObjectInput
    **/
    protected boolean readVersion(EPMBuildRuleEventDelegate theEPMBuildRuleEventDelegate, ObjectInput input, long version, 
    					boolean doSuperRead, boolean passThru) throws IOException, ClassNotFoundException{

        // The current version carries no data, so reading ends here and the method reports
        // success.
        if (version == EXTERNALIZATION_VERSION_UID) { // The current version, this is the normal case.
            return readVersion957977401221134810L(input, version, passThru);
        } else  {
            // check older (obsolete) formats
            boolean restoredInOldFormat = readOldVersion(input, version, doSuperRead, passThru);
            // Only objects read from database blobs ask to be rewritten, so the stored blob is
            // saved again in the current format; plain streams are just accepted.
            if (input instanceof PDSObjectInput) {
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return restoredInOldFormat;
        }
    }

    /**
    * Restores an old version of serialized data.
    * @param input stream to read data from.
    * @param version the externalization version to read data as (this may be different from the current
    *   externalization version in cases where the file/stream contains older serialized objects).
    * @exception InvalidClassException if the version is not a known one.
    * @see #readExternal(ObjectInput)
    * @see #writeExternal(ObjectOutput)
    * @see wt.pds.PDSObjectInput
    **/
    private boolean readOldVersion(ObjectInput input, long version, 
    					boolean doSuperRead, boolean passThru) throws IOException, ClassNotFoundException{
        // The old format also carries no fields, so it is accepted without reading further; any
        // other version number is rejected with an InvalidClassException naming both versions.
        if (version == OLD_FORMAT_VERSION_UID) {

            // The old format carries no data of its own
            return true;
        }  else {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " +
              "externalizationVersionUID=" + version + " local class externalizationVersionUID=" +
              EXTERNALIZATION_VERSION_UID);
        }
    }


    /**
     * Runs the checks and side effects for one event over the whole array; any WTException thrown
     * by a step stops all later steps for every rule in the batch.
     */
    public void processEvent(BuildRule[] rulesRegistered, KeyedEvent theEvent) throws WTException
    {
	    // An empty array skips everything, including the access check and the delete cleanup.
	    if( rulesRegistered.length > 0 ) {

        WTArrayList rulesRegisteredObjectRefList = null;

        // The list type is picked from the class of the first rule only, so the batch is expected
        // to hold rules of one link kind.
        if(VersionToVersionLink.class.isAssignableFrom(rulesRegistered[0].getClass()))
        {
            rulesRegisteredObjectRefList = new WTArrayList(10, 2);
        } else {
            if(ObjectToObjectLink.class.isAssignableFrom(rulesRegistered[0].getClass()))
            {
                rulesRegisteredObjectRefList = new WTArrayList();
            }
        }
        
        for( int countIteratedElements = 0 ; countIteratedElements < rulesRegistered.length ; countIteratedElements++ ) {
		    BuildRule buildRuleReg = rulesRegistered[countIteratedElements];
		    // Both role references of each rule go into one list so that a single inflate call
		    // loads all sources and targets before the checks below read them.
		    rulesRegisteredObjectRefList.add(buildRuleReg.getRoleAObjectRef());
		    rulesRegisteredObjectRefList.add(buildRuleReg.getRoleBObjectRef());
		}
		
		rulesRegisteredObjectRefList.inflate();
		    
	    // Access is checked first for every event type, so a missing permission aborts before
	    // identifiers are assigned or anything is deleted.
	    checkAccess( rulesRegistered, theEvent );

	    // Container rules are checked only when rules are first stored; modified rules keep the
	    // containers they already link.
	    if( theEvent.getEventType().equals("PRE_STORE") ) {
        	checkForCrossContainerLinks( rulesRegistered );
        }

	    if( theEvent.getEventType().equals("PRE_STORE") ||
	    	theEvent.getEventType().equals("PRE_MODIFY") ) {
		    // Conflicts are checked on both store and modify, since a modified rule can start to
		    // clash with an existing one.
		    canCreateLink( rulesRegistered );
	    }

	    if( theEvent.getEventType().equals("PRE_MODIFY") ) {
		    // Keys are the modified rules and values are their own object identifiers; after
		    // inflation, getPersistable in the delete helpers returns the object each identifier
		    // loads, which those helpers compare with the in-memory rule.
		    WTValuedHashMap				oldMap = new WTValuedHashMap();
		    Persistable	rule		= null;

        	for( int i = 0; i < rulesRegistered.length; i++ ) {
            	rule = rulesRegistered[ i ];
            	// A rule without persistence info is left out of the map and so gets no attribute
            	// or history cleanup.
            	if ( rule.getPersistInfo() != null ) {
		        	oldMap.put( rule, rule.getPersistInfo().getObjectIdentifier() );
            	}
	        }

		    // Loads the values in one batch before both delete helpers read them; attributes are
		    // handled before histories.
		    oldMap.wtValues().inflate();
		    deleteBuildAttributes( oldMap );
		    deleteBuildHistories( oldMap );
	    }

	    if( theEvent.getEventType().equals("PRE_STORE") ) {

		    // The flag is read from the shared or global map of the current transaction under the
		    // key shown here.
		    Boolean	areRulesImportedOrExported = (Boolean) getTransactionMap().get("rules.saved.by.import.export");

		    // Only when the flag is true are identifiers reused; otherwise every rule gets a fresh
		    // one in the branch further down.
		    if( areRulesImportedOrExported != null && areRulesImportedOrExported.booleanValue() ) {
			    // Rules created by import update existing part revisions
			    // if a match based on BuildTarget and Buildsource exists
			    // Cache for performance purpose
		    	WTKeyedHashMap mapEPMBuildRules = new WTKeyedHashMap( rulesRegistered.length + 1, 2 );

			    for( int countRulesRegistered = 0; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ ) {

            		BuildRule	currentBuildRule = rulesRegistered[ countRulesRegistered ];

	    	        if( currentBuildRule instanceof EPMBuildRule ) {
		    	        EPMBuildRule buildRuleCasted = (EPMBuildRule) currentBuildRule;
		    	        try {
			    	        // A rule that already has a non-zero identifier keeps it and is
			    	        // neither matched nor cached.
			    	        if( buildRuleCasted.getUniqueID() == 0l ) {
				    	        // Looks if it exists a matching EPMBuildRule
								EPMBuildRule matchingRule = getRuleWithOtherRevisionOfPart( buildRuleCasted, mapEPMBuildRules ) ;

								if( matchingRule != null && matchingRule.getUniqueID() != 0l ) {
									buildRuleCasted.setUniqueID( matchingRule.getUniqueID() );
								}
			    	        }

			    	        // Still zero when no match was found or the match had no identifier,
			    	        // so a fresh value is drawn from the pool.
			    	        if( buildRuleCasted.getUniqueID() == 0l ) {
				    	        buildRuleCasted.setUniqueID( epmBuildRuleIDPool.next() );
				    	        // Update cache
				    	        WTHashSet	createdRules = new WTHashSet();
				    	        createdRules.add( buildRuleCasted );
	                            // Caching the new rule lets a later rule in the same array reuse
	                            // its identifier; rules that reused an identifier are not cached.
	                            cacheRules(createdRules, mapEPMBuildRules );
			    	        }
		    	        } catch (WTPropertyVetoException exWTPVE) {
			    	        throw new WTException(exWTPVE);
		    	        }
	    	        }
			    }
	        } else {
		        // Assigns new unique identifiers
		        for( int countRulesRegistered = 0; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ ) {
		        	BuildRule currentBuildRule = rulesRegistered[ countRulesRegistered ];
		        	if( currentBuildRule instanceof EPMBuildRule ) {
				        try {
				        	((EPMBuildRule) currentBuildRule).setUniqueID( epmBuildRuleIDPool.next() );
				        } catch (WTPropertyVetoException exWTPVE) {
					        throw new WTException(exWTPVE);
				        }
		        	}
		        }
	        }

	        // Notify change to other services

	        WTKeyedMap	mapFilteredRoles = new WTKeyedHashMap();

		    // Collects the role objects of all registered rules and sends one
		    // NOTIFY_CHANGE_BUILDRULE event for them when any were found.
		    EPMBuildServiceUtility.cacheRolesFromBinaryLinks( new WTHashSet(Arrays.asList(rulesRegistered)), mapFilteredRoles );
	        if( !mapFilteredRoles.isEmpty() ) {
		        EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE", mapFilteredRoles.wtKeySet(),
																  null,mapFilteredRoles);
	        }

	        // Rules whose build source is checked out by the session user and whose
	        // target is not are copied to the other copy of the build source
	        WTPrincipal sessionPrinicpal = SessionHelper.manager.getPrincipal();
	        // Gathers the build sources checked out by the session principal; only these can have
	        // a second copy to receive a rule.
	        WTHashSet whcHBRBuildSourceCheckedOutTargetMappings = new WTHashSet();

        	for( int countRulesRegistered = 0; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ ) {
        	    BuildRule rulesRegisteredElement = rulesRegistered[countRulesRegistered];
        	    Workable buildSourceWorkable = (Workable) rulesRegisteredElement.getBuildSource();
        		
        		if(((buildSourceWorkable instanceof Workable) && (WorkInProgressHelper.isCheckedOut( buildSourceWorkable, sessionPrinicpal))) )
                {
                    whcHBRBuildSourceCheckedOutTargetMappings.add(buildSourceWorkable);
                }
            }
            
            // The returned map goes from each checked-out original to its working copy; the loop
            // below builds the reverse map from working copy to original.
            WTValuedMap buildSourceCheckedOutTargetMappings = WorkInProgressHelper.service.getCheckedOutToWorkingMap(whcHBRBuildSourceCheckedOutTargetMappings);
            WTValuedMap buildSourceWorkingCheckedOutMappings = new WTValuedHashMap();
            
            for(Iterator bscTargetIterator = buildSourceCheckedOutTargetMappings.wtKeySet().persistableIterator() ; bscTargetIterator.hasNext();)
            {
                BuildSource bSCOTMTarget = (BuildSource) bscTargetIterator.next();
                BuildSource whcHBRBuildSourceCheckedOutWorkingFromMapping = (BuildSource) buildSourceCheckedOutTargetMappings.getPersistable(bSCOTMTarget);
                buildSourceWorkingCheckedOutMappings.put(whcHBRBuildSourceCheckedOutWorkingFromMapping, bSCOTMTarget);
            }
        	
        	WTValuedHashMap mapBuildRules = new WTValuedHashMap();
        	
        	for( int countRulesRegistered = 0; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ )
        	{
        	    BuildRule rulesRegisteredElement = rulesRegistered[countRulesRegistered];
        		
        		// Rules whose target or source is not Workable are never copied.
        		if(rulesRegisteredElement.getBuildTarget() instanceof Workable && rulesRegisteredElement.getBuildSource() instanceof Workable)
        		{
        			Workable buildTargetWorkable = (Workable) rulesRegisteredElement.getBuildTarget();
        			Workable buildSourceWorkable1 = (Workable) rulesRegisteredElement.getBuildSource();

                    // Only a rule whose source is checked out by the principal while its target is
                    // not is copied, so the rule exists on both the original and the working copy
                    // of the source.
                    if((!WorkInProgressHelper.isCheckedOut( buildTargetWorkable, sessionPrinicpal)) && (WorkInProgressHelper.isCheckedOut( buildSourceWorkable1, sessionPrinicpal)))
                    {
                        // Example: a rule stored on working copy W of original O is copied with O
                        // as build source; a rule stored on O is copied with W as build source.
                        if(WorkInProgressHelper.isWorkingCopy(buildSourceWorkable1))
                        {
                            BuildSource newBuildSourceForBuildRule = (BuildSource) buildSourceWorkingCheckedOutMappings.getPersistable(buildSourceWorkable1);
                            // The copy has only its buildSource role replaced and keeps the target
                            // and other values of the rule.
                            mapBuildRules.put(rulesRegisteredElement, PersistenceServerHelper.newCopyLink(rulesRegisteredElement, newBuildSourceForBuildRule,"buildSource", null));
                        }
                        else
                        {
                            BuildSource newBuildSourceForBuildRule = (BuildSource) buildSourceCheckedOutTargetMappings.getPersistable(buildSourceWorkable1);
                            mapBuildRules.put(rulesRegisteredElement, PersistenceServerHelper.newCopyLink(rulesRegisteredElement, newBuildSourceForBuildRule,"buildSource",null));
                        }
                    }
        		}
        	}
        	
        	if(mapBuildRules.size() > 0)
        	{
        		// All copies are made in one batch call, keyed by the rule they were copied from.
        		PersistenceServerHelper.manager.copyLink(mapBuildRules);
        	}
	    }

	    if( theEvent.getEventType().equals("PRE_DELETE") ) {

    		WTSet					expandHistories = new WTHashSet();
    		// Unique identifiers of every EPMBuildRule being deleted, boxed so they can be matched
    		// against those of sibling rules.
    		Set					uids = new HashSet();
		    WTPrincipal	sessionPrinicpal = SessionHelper.manager.getPrincipal();

        	for( int i = 0; i < rulesRegistered.length; i++ ) {

            	BuildRule	currentBuildRule = rulesRegistered[ i ];

	    	    if( currentBuildRule instanceof EPMBuildRule ) {
        			Workable	buildTarget = (Workable)	currentBuildRule.getBuildTarget();
        			Workable 	buildSource = (Workable) 	currentBuildRule.getBuildSource();

                    // Only targets that are not checked out by the principal while the source is
                    // collected for expansion, matching the case in which store made a copy of the
                    // rule.
                    if ( (!WorkInProgressHelper.isCheckedOut( buildTarget, sessionPrinicpal )) &&
                    		(WorkInProgressHelper.isCheckedOut( buildSource, sessionPrinicpal ) )) {
                        expandHistories.add( buildTarget );
                    }
                    // Identifiers are collected for each deleted EPMBuildRule, whether or not its
                    // target is expanded.
                    uids.add( new Long(  ((EPMBuildRule) currentBuildRule).getUniqueID() ) );
                }
        	}

        	if ( expandHistories.size() > 0 ) {
	    		NavigateCollectors.Links	linkCollector = new NavigateCollectors.Links( new WTHashSet() );
        		// Expands from the collected targets over EPMBuildRule links through the
        		// buildSource role; the result is read below as the rules attached to those
        		// targets.
        		WTSet						histories = (WTSet) EPMSrvStructureHelper.service.
        				    				expand(expandHistories, EPMBuildRule.class,
        						   				   "buildSource", null, linkCollector );

	        	for( int i = 0; i < rulesRegistered.length; i++ ) {
	            	BuildRule	currentBuildRule = rulesRegistered[ i ];
		            if ( currentBuildRule instanceof EPMBuildRule ) {
	            		// Rules already being deleted by this event are dropped from the set so
	            		// they are not removed a second time.
	            		histories.remove( currentBuildRule );
		            }
	        	}

	        	Iterator 	iter = histories.persistableIterator();
	        	Long		uid;

	        	while ( iter.hasNext() ) {
	        		// only the rules sharing a unique identifier with a deleted rule are removed as well
	        		EPMBuildRule	ruleAct = (EPMBuildRule)iter.next();

	        		uid = new Long( ruleAct.getUniqueID() );

	        		// Example: deleting a rule with identifier 57 also removes another rule on the
	        		// same target with 57, which was copied to the other copy of the source, while
	        		// a rule with 58 stays.
	        		if (!uids.contains( uid )) {
	        			iter.remove();
	        		}
	        	}

	        	if ( histories.size() > 0 ) {
		            WTKeyedMap	mapHistoryFilteredRoles = new WTKeyedHashMap();

         	        // Listeners are told about the roles of the sibling rules before those rules
         	        // are removed.
         	        EPMBuildServiceUtility.cacheRolesFromBinaryLinks( histories, mapHistoryFilteredRoles );
	                if( !mapHistoryFilteredRoles.isEmpty() ) {
		                EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE",
		                      										 mapHistoryFilteredRoles.wtKeySet(), null,
		                      										 mapHistoryFilteredRoles);
	                }

		            // Removed through the server helper, in the same transaction as the delete
		            // being handled.
		            PersistenceServerHelper.manager.remove( histories );
	        	}
        	}
	    }
    	}

    }

    /**
     * Returns a cached rule whose build source shares a master with the rule's source, whose
     * target shares its part master and whose build type and model item master match, or null when
     * none does. The rule's own source is searched first, then every cached source, skipping those
     * with another master.
     */
    private static EPMBuildRule getRuleWithOtherRevisionOfPart( EPMBuildRule ruleToCheck, WTKeyedMap mapEPMBuildRules )
		    throws WTException
    {
	    EPMDocument		buildSource = (EPMDocument) ruleToCheck.getBuildSource();
	    WTPartMaster	buildTargetMaster =
					        (WTPartMaster) ((WTPart) ruleToCheck.getBuildTarget()).getMaster();

	    // The cache map is keyed by role A references while the lookup passes the document itself;
	    // the first lookup covers the rule's own source.
	    WTKeyedMap mapFilterdRules  = (WTKeyedMap) mapEPMBuildRules.get( buildSource );
	    Iterator	iteEPMDocument = mapEPMBuildRules.wtKeySet().persistableIterator();

	    // Checks the rules cached for the build source, then those of other revisions of its master
	    do {
		    if( mapFilterdRules != null ) {
			    WTCollection	filteredRules = (WTCollection) mapFilterdRules.get(buildTargetMaster);

			    if( filteredRules != null && !filteredRules.isEmpty() ) {
				    Iterator	iteRules = filteredRules.persistableIterator();
				    while( iteRules.hasNext() ) {
					    EPMBuildRule	buildRule = (EPMBuildRule) iteRules.next();

						boolean isModelItemMasterNullForCurrentRule = ruleToCheck.getModelItemMasterReference() == null ||
						ruleToCheck.getModelItemMasterReference().getKey() == null;

						boolean isModelItemMasterNullForRule = buildRule.getModelItemMasterReference() == null ||
						buildRule.getModelItemMasterReference().getKey() == null;
						// When neither rule names a model item master, equal build types are
						// enough; with different types the candidate is skipped.
						if( isModelItemMasterNullForCurrentRule && isModelItemMasterNullForRule ) {
						    if( ruleToCheck.getBuildType() == buildRule.getBuildType() ) {
						        return buildRule;
						    }
						    continue;
						}

						ObjectReference buildSourceModelItemMasterRef = ruleToCheck.getModelItemMasterReference();
						ObjectReference buildRuleModelItemMasterRef = buildRule.getModelItemMasterReference();

						// Otherwise both must reference the same model item master and have the
						// same build type; a rule with a master never matches one without.
						if( buildSourceModelItemMasterRef != null && buildSourceModelItemMasterRef.equals(buildRuleModelItemMasterRef)
								&& ruleToCheck.getBuildType() == buildRule.getBuildType() ) {
							return buildRule;
						}
					}
				}
		    }

		    if( iteEPMDocument.hasNext() ) {
				EPMDocument	buildSourceNext =
						(EPMDocument) iteEPMDocument.next();

				// Sources with another master leave the map null, so the loop only advances the
				// iterator for them.
				mapFilterdRules = null;
				if( PersistenceHelper.isEquivalent(buildSource.getMaster(),
												   buildSourceNext.getMaster()) ) {
				    mapFilterdRules = (WTKeyedMap) mapEPMBuildRules.get(buildSourceNext);
			    }
		    } else {
			    mapFilterdRules = null;
		    }
	    } while( mapFilterdRules != null || iteEPMDocument.hasNext() );

		return null;
    }

    /**
     * Adds each EPMBuildRule of the collection to the two-level cache read by
     * getRuleWithOtherRevisionOfPart: source reference, then target part master, then a set of
     * rules.
     */
    private static void cacheRules( WTCollection rules, WTKeyedMap mapEPMBuildRules )
    		    throws WTException
	    {
	    // Iterates only the EPMBuildRule elements of the collection.
	    Iterator	iteEPMBuildRules = rules.persistableIterator(EPMBuildRule.class, true);
	    WTReference  buildSourceRef = null;

	    while( iteEPMBuildRules.hasNext() ) {
        	EPMBuildRule 	epmBuildRule = (EPMBuildRule) iteEPMBuildRules.next();

		    buildSourceRef = epmBuildRule.getRoleAObjectRef();

		    WTPartMaster	buildTargetMaster =
						            (WTPartMaster) ((WTPart) epmBuildRule.getBuildTarget()).getMaster();

		    WTKeyedMap mapFilterdRules = (WTKeyedMap) mapEPMBuildRules.get(buildSourceRef);

		    // Inner maps and sets are created on first use, so adding a second rule with the same
		    // source and part master only grows the existing set.
		    if( mapFilterdRules == null ) {
			    mapFilterdRules = new WTKeyedHashMap();
		    	mapEPMBuildRules.put( buildSourceRef, mapFilterdRules );
		    }

		    WTCollection	filteredRules = (WTCollection) mapFilterdRules.get(buildTargetMaster);

		    if( filteredRules == null ) {
		        filteredRules = new WTHashSet();
		        mapFilterdRules.put( buildTargetMaster, filteredRules );
			}

			filteredRules.add( epmBuildRule );
		}
    }

    /**
     * Reads the current externalization format.
     */
    private boolean readVersion957977401221134810L(
            ObjectInput input,
            long version,
            boolean passthrough)
            throws IOException, ClassNotFoundException
    {

        // The current format carries no data of its own

        return true;
    }


	/**
	 * Throws for the first rule whose source and target are both contained objects whose
	 * containers may not be linked; rules where either role is not contained are not checked.
	 */
	private void checkForCrossContainerLinks( BuildRule[] rulesRegistered ) throws WTException
	{
		for( int countRulesRegistered = 0 ; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ ) {
		    BuildRule currentBuildRule = rulesRegistered[countRulesRegistered];

	        BuildSource roleAObject = (BuildSource) currentBuildRule.getRoleAObject();
	        BuildTarget roleBObject = (BuildTarget) currentBuildRule.getRoleBObject();
		    if( roleAObject instanceof WTContained && roleBObject instanceof WTContained ) {
        		// The target's container is passed first and the source's second.
        		if( !EPMContainerHelper.canCreateLink(
							((WTContained)roleBObject).getContainerReference(),
        		    		((WTContained)roleAObject).getContainerReference()) ) {
        		    // Message arguments are the rule's class name and the display identities of
        		    // the target container and the source container.
        		    Object args[] = {currentBuildRule.getConceptualClassname(),
			        			 ((WTContained)roleBObject).getContainer().getDisplayIdentity(),
								 ((WTContained)roleAObject).getContainer().getDisplayIdentity()
							};

        			throw new WTException( "wt.epm.util.EPMResource", EPMResource.LINK_ACROSS_CONTAINERS, args);
		        }
        	}
	    }
	}

    /**
     * Checks the specified build rules with <code>EPMBuildServiceUtility.validateEPMBuildRules</code>
     * and reports every conflicting pair of rules in one exception.
     * @param rulesRegistered the list of build rules to be registered.
     * @exception  WTException  if any of the rules conflicts with another rule.
     */
    private void canCreateLink( BuildRule[] rulesRegistered ) throws WTException
    {
        // With the second argument true, the utility returns a map from each invalid rule to the
        // rule it conflicts with; an empty map means no message and no exception.
        WTKeyedMap invalidRules = EPMBuildServiceUtility.validateEPMBuildRules(new WTHashSet(Arrays.asList(rulesRegistered)), true);
        if(invalidRules.size() > 0)
        {
            // Invalid and conflicting rules are resolved together so both sides of a pair can show
            // their model item.
            WTCollection collectionMIM = new WTHashSet(WTHashSet.getInitialCapacity(invalidRules.size()*2));
            collectionMIM.addAll(invalidRules.wtKeySet());
            collectionMIM.addAll(invalidRules.values());
            WTValuedMap resolvedMIM = getModelItemForBuildRules(collectionMIM);
            ArrayList invalidRuleTuples = new ArrayList();
            WTSet addditionalParents = new WTHashSet();
            for(Iterator iterator = invalidRules.wtKeySet().persistableIterator(); iterator.hasNext();)
            {
                EPMBuildRule invalidRule = (EPMBuildRule)iterator.next();
                EPMBuildRule conflictingRule = (EPMBuildRule)invalidRules.get(invalidRule);
                // A pair sharing a target is reported against the target with both sources as the
                // roles; a pair sharing a source is reported against the source with both targets;
                // pairs sharing neither give no message.
                if(invalidRule.getRoleBObjectRef().equals(conflictingRule.getRoleBObjectRef()))
                {
                    invalidRuleTuples.add(new Object[] {
                        invalidRule.getBuildTarget(), invalidRule.getBuildSource(), conflictingRule.getBuildSource(), invalidRule, conflictingRule
                    });
                    // Conflicting roles are gathered so one access filter call can tell which of
                    // them the user may read.
                    addditionalParents.add(conflictingRule.getBuildSource());
                } else
                if(invalidRule.getRoleAObjectRef().equals(conflictingRule.getRoleAObjectRef()))
                {
                    invalidRuleTuples.add(new Object[] {
                        invalidRule.getBuildSource(), invalidRule.getBuildTarget(), conflictingRule.getBuildTarget(), invalidRule, conflictingRule
                    });
                    addditionalParents.add(conflictingRule.getBuildTarget());
                }
            }

            if(invalidRuleTuples.size() > 0)
            {
                WTPrincipal principal = SessionHelper.manager.getPrincipal();
                // Filtered for READ for the session principal; conflicting documents missing from
                // the result get their model item shown as secured information.
                WTSet readableParents = AccessControlHelper.manager.filterObjects(principal, addditionalParents, new AccessPermissionSet(AccessPermission.READ));
                ArrayList messages = new ArrayList();
                for(Iterator iterator = invalidRuleTuples.iterator(); iterator.hasNext();)
                {
                    Object ruleTuple[] = (Object[])iterator.next();
                    Persistable errorPersistable = (Persistable)ruleTuple[0];
                    Persistable ruleRole = (Persistable)ruleTuple[1];
                    Persistable conflictingRole = (Persistable)ruleTuple[2];
                    EPMBuildRule tupleRule = (EPMBuildRule)ruleTuple[3];
                    EPMBuildRule tupleConflictingRule = (EPMBuildRule)ruleTuple[4];
                    boolean ruleHasModelItem = tupleRule.getModelItemMasterReference() != null && tupleRule.getModelItemMasterReference().getKey() != null;
                    boolean conflictingHasModelItem = tupleConflictingRule.getModelItemMasterReference() != null && tupleConflictingRule.getModelItemMasterReference().getKey() != null;
                    // The four combinations of model item presence on the two rules each pick
                    // their own message key and argument layout.
                    if(!ruleHasModelItem && !conflictingHasModelItem)
                    {
                        Object args[] = {
                            IdentityFactory.getDisplayIdentity(errorPersistable), IdentityFactory.getDisplayIdentity(ruleRole), IdentityFactory.getDisplayIdentity(conflictingRole)
                        };
                        messages.add(new WTMessage("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_DOC, args));
                        continue;
                    }
                    if(ruleHasModelItem && !conflictingHasModelItem)
                    {
                        ModelItem modelItemFromBRM = (ModelItem)resolvedMIM.getPersistable(tupleRule);
                        // When the model item could not be resolved, the display identity of the
                        // master reference is shown instead.
                        DisplayIdentity ruleItemIdentity = modelItemFromBRM == null ? IdentityFactory.getDisplayIdentity(tupleRule.getModelItemMasterReference()) : IdentityFactory.getDisplayIdentity(modelItemFromBRM);
                        Object args[] = {
                            IdentityFactory.getDisplayIdentity(errorPersistable), IdentityFactory.getDisplayIdentity(ruleRole), ruleItemIdentity, IdentityFactory.getDisplayIdentity(conflictingRole)
                        };
                        messages.add(new WTMessage("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_FOR_MODELITEM_IF_EXISTING_LINK_DOC, args));
                        continue;
                    }
                    if(!ruleHasModelItem && conflictingHasModelItem)
                    {
                        ModelItem modelItemFromBRM2 = (ModelItem)resolvedMIM.getPersistable(tupleConflictingRule);
                        DisplayIdentity conflictingItemIdentity = modelItemFromBRM2 == null ? IdentityFactory.getDisplayIdentity(tupleConflictingRule.getModelItemMasterReference()) : IdentityFactory.getDisplayIdentity(modelItemFromBRM2);
                        Object args[] = {
                            IdentityFactory.getDisplayIdentity(errorPersistable), IdentityFactory.getDisplayIdentity(ruleRole), IdentityFactory.getDisplayIdentity(conflictingRole), conflictingItemIdentity
                        };
                        if((conflictingRole instanceof EPMDocument) && !readableParents.contains(conflictingRole))
                            args[3] = new WTMessage(identityResource.class.getName(), identityResource.SECURED_INFO, null);
                        messages.add(new WTMessage("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_FOR_DOC_IF_EXISTING_LINK_MI, args));
                        continue;
                    }
                    if(ruleHasModelItem && conflictingHasModelItem)
                    {
                        ModelItem modelItemFromBRM3 = (ModelItem)resolvedMIM.getPersistable(tupleRule);
                        DisplayIdentity ruleItemIdentity = modelItemFromBRM3 == null ? IdentityFactory.getDisplayIdentity(tupleRule.getModelItemMasterReference()) : IdentityFactory.getDisplayIdentity(modelItemFromBRM3);
                        ModelItem modelItemFromBRM4 = (ModelItem)resolvedMIM.getPersistable(tupleConflictingRule);
                        DisplayIdentity conflictingItemIdentity = modelItemFromBRM4 == null ? IdentityFactory.getDisplayIdentity(tupleConflictingRule.getModelItemMasterReference()) : IdentityFactory.getDisplayIdentity(modelItemFromBRM4);
                        Object args[] = {
                            IdentityFactory.getDisplayIdentity(errorPersistable), IdentityFactory.getDisplayIdentity(ruleRole), ruleItemIdentity, IdentityFactory.getDisplayIdentity(conflictingRole), conflictingItemIdentity
                        };
                        if((conflictingRole instanceof EPMDocument) && !readableParents.contains(conflictingRole))
                            args[4] = new WTMessage(identityResource.class.getName(), identityResource.SECURED_INFO, null);
                        messages.add(new WTMessage("wt.build.buildResource", buildResource.CANNOT_CREATE_LINK_IF_EXISTING_LINK_BOTH_MI, args));
                    }
                }

                if(!messages.isEmpty())
                {
                    Object args[] = messages.toArray();
                    // All conflict messages go into one exception, so the caller sees every clash
                    // of the batch at once.
                    throw new WTException(args);
                }
            }
        }
    }
    
	/**
	 * For each modified rule, compares its four getAttributes values (indexes 1 to 4) with those
	 * of the stored version and deletes the EPMBuildAttribute rows of an index whose value changed
	 * away from 3.
	 */
	private void deleteBuildAttributes( WTValuedHashMap mapRevToOld )
			throws WTException {
		WTHashSet deleteAllLinks = new WTHashSet();
		WTHashSet deleteStructureLinks = new WTHashSet();
		WTHashSet deleteRepresentationLinks = new WTHashSet();
		WTHashSet deleteSemanticLinks = new WTHashSet();

		EPMBuildRule 	rul = null;
		EPMBuildRule 	old = null;
		int 			oldStructureStatus = 0;
		int 			oldRepresentationStatus = 0;
		int 			oldAllStatus = 0;
		int 			oldSemanticStatus = 0;

		for ( Iterator iter = mapRevToOld.wtKeySet().persistableIterator(); iter.hasNext();) {
			rul = (EPMBuildRule) iter.next();
			
			old = (EPMBuildRule) mapRevToOld.getPersistable(rul);
			
			oldAllStatus = old.getAttributes( 1 );
			oldStructureStatus = old.getAttributes( 3 );
			oldRepresentationStatus = old.getAttributes( 2 );
		    oldSemanticStatus = old.getAttributes( 4 );
			
			// A changed status whose old value is 3 makes the old attributes of that kind removable
			if ( (rul.getAttributes( 1 )) != oldAllStatus ) {
				// Example: an old value of 3 at index 1 that is now 2 adds the rule to
				// deleteAllLinks; a change from 2 to 3 adds nothing.
				if ( oldAllStatus == 3 ) {
					deleteAllLinks.add( rul );
				}				
			}
			
			if ( (rul.getAttributes( 3 )) != oldStructureStatus ) {
				if ( oldStructureStatus == 3 ) {
					deleteStructureLinks.add( rul );
				}
			}
			
			if ( (rul.getAttributes( 2 )) != oldRepresentationStatus ) {
				if ( oldRepresentationStatus == 3 ) {
					deleteRepresentationLinks.add( rul );
				}				
			}
			
			if ( (rul.getAttributes( 4 )) != oldSemanticStatus ) {
			    if ( oldSemanticStatus == 3 ) {
			        deleteSemanticLinks.add( rul );
			    }
			}
		}

		// The four sets are combined so a single query fetches the attributes of every rule marked
		// in any of them.
		WTHashSet searchSet = new WTHashSet();
		searchSet.connectAll( deleteSemanticLinks );
		searchSet.connectAll( deleteRepresentationLinks );
		searchSet.connectAll( deleteAllLinks );
		searchSet.connectAll( deleteStructureLinks );

		int numberOfAttributes = searchSet.size();
		if ( numberOfAttributes > 0 ) {
			// Finds the EPMBuildAttributes of the collected rules
			QuerySpec qs = new QuerySpec( EPMBuildAttribute.class );
			// Selects attributes whose rule reference id is one of the collected rule ids; the
			// index array points the condition at the first class of the query.
			qs.appendWhere(
					new SearchCondition( EPMBuildAttribute.class, "ruleReference.key.id", searchSet
							.toArray( new long[ numberOfAttributes ] ) ),
					new int[] { 0 } );

			QueryResult qr = PersistenceHelper.manager.find( (StatementSpec) qs );
			EPMBuildAttribute buildAttribute = null;
			WTHashSet delete = new WTHashSet();

			while ( qr.hasMoreElements() ) {
				buildAttribute = (EPMBuildAttribute) qr.nextElement();
				
				ObjectReference buildRuleRef = buildAttribute.getRuleReference();
				
				int publishedOn = buildAttribute.getPublishedOn();
				
				// An attribute is deleted only when its publishedOn value equals the index under
				// which its rule was marked, so a rule marked only for index 2 loses its
				// publishedOn 2 attributes and keeps the others.
				if ( (publishedOn == 2 && deleteRepresentationLinks
						.contains( buildRuleRef ))
						|| (publishedOn == 1 && deleteAllLinks.contains( buildRuleRef ))
						|| (publishedOn == 3 && deleteStructureLinks
								.contains( buildRuleRef ))
						|| (publishedOn == 4 && deleteSemanticLinks.contains(buildRuleRef )) ) {
					delete.add( buildAttribute );
				}
			}
			
			if ( delete.size() > 0 ) {
			    PersistenceHelper.manager.delete( delete );
			}
		}
		
	}

	/**
	 * Runs only for rules whose build type differs from the stored version, and deletes the build
	 * histories that the old rule created on its target.
	 */
	private void deleteBuildHistories( WTValuedHashMap mapRevToOld ) throws WTException {
		// Removes the build histories of the rules whose build type has changed
		
		WTHashSet deleteRules = new WTHashSet();
		WTKeyedHashMap mapRuleToRole = new WTKeyedHashMap();

		int oldStatus;
		EPMBuildRule rul;
		EPMBuildRule old;

        for ( Iterator iter = mapRevToOld.wtKeySet().persistableIterator(); iter.hasNext();) {
			rul = (EPMBuildRule) iter.next();
			old = (EPMBuildRule) mapRevToOld.getPersistable(rul);
			oldStatus = old.getBuildType();

			if ( rul.getBuildType() != oldStatus ) {
				// Status changed so remove old histories
				deleteRules.add( old.getBuildTarget() );
				// The target is mapped to the old rule's identifier, which the history's build
				// rule id is compared with below.
				mapRuleToRole.put( old.getBuildTarget(), new Long( old
						.getUniqueID() ) );
			}
		}

		if ( deleteRules.size() > 0 ) {
			NavigateCollectors.Links	linkCollector = new NavigateCollectors.Links( new WTHashSet() );
			
			// Expands from the old targets over EPMBuildHistory links through roleAObject to
			// gather their histories.
			WTSet histories = (WTSet) EPMSrvStructureHelper.service.expand(
							  deleteRules, EPMBuildHistory.class,
							  "roleAObject", null, linkCollector);

			WTHashSet deleteHistories = new WTHashSet();
			Iterator 	iterator2 = histories.persistableIterator();
			
			while ( iterator2.hasNext() ) {
				EPMBuildHistory history 	= (EPMBuildHistory) iterator2.next();
				Long 			uid 		= new Long( history.getBuildRuleID() );
				BuildTarget 	bubi 		= history.getBuilt();

                // Keeps only histories written by the changed rule, leaving those of other rules
                // on the same target.
                if ( ((Long)mapRuleToRole.get( bubi )).equals( uid ) ) {
					deleteHistories.add( history );
				}
			}
			
			// Targets of removed structure histories are marked as non-built
			
			BuildTarget	bubiAfterRemove = null;
			WTHashSet buiSet = new WTHashSet();
			iterator2 = deleteHistories.persistableIterator();
			
			while ( iterator2.hasNext() ) {
				EPMBuildHistory history = (EPMBuildHistory) iterator2.next();
				bubiAfterRemove = history.getBuilt();				
				
				// Only histories with the build structure role send their target to
				// markAsNonBuilt.
				if ( history.isBuildStructureRole() ) {
					buiSet.add( bubiAfterRemove );
				}
			}
			
			if ( buiSet.size() > 0 ) {
				BuildServiceUtility.markAsNonBuilt( buiSet );
			}

			if ( deleteHistories.size() > 0 ) {
				WTKeyedMap 	mapHistoryFilteredRoles = new WTKeyedHashMap();
						
                // Listeners are told about the roles of the histories before the histories are
                // removed.
                EPMBuildServiceUtility.cacheRolesFromBinaryLinks( deleteHistories, mapHistoryFilteredRoles );
				if( !mapHistoryFilteredRoles.isEmpty() ) {
					EPMBuildServiceUtility.dispatchBuildServiceEvent("NOTIFY_CHANGE_BUILDRULE",
													  				 mapHistoryFilteredRoles.wtKeySet(), null,
													  				 mapHistoryFilteredRoles);
				}

				PersistenceServerHelper.manager.remove( deleteHistories );
			}
		}
		
	}

	/**
	 * Splits the EPMBuildRule targets into derived ones, from rules with the structure or
	 * attributes role, and plain ones, and treats each group differently per event type.
	 */
	private void checkAccess( BuildRule[] rulesRegistered, KeyedEvent theEvent ) throws WTException
	{		
		WTHashSet			setTargets = new WTHashSet();
        WTHashSet			setDerivedTargets = new WTHashSet();

        for( int countRulesRegistered = 0; countRulesRegistered < rulesRegistered.length ; countRulesRegistered++ ) {
			BuildRule	currentBuildRule = rulesRegistered[ countRulesRegistered ];

			if( currentBuildRule instanceof EPMBuildRule ) {
				EPMBuildRule	buildRuleCasted = (EPMBuildRule) currentBuildRule;

				if( buildRuleCasted.isBuildStructureRole() ||
					buildRuleCasted.isBuildAttributesRole() ) {
					setDerivedTargets.add( buildRuleCasted.getBuildTarget() );
				} else {
					setTargets.add( buildRuleCasted.getBuildTarget() );
				}
			}
		}
        WTPrincipal sessionPrinicpal = SessionHelper.manager.getPrincipal();
		// On store, every plain target must be readable and derived targets are prepared for
		// modification.
		if( theEvent.getEventType().equals("PRE_STORE") ) {
        	if( setTargets.size() > 0 ) {

        		Iterator	iteTarget = null;

	        	ArrayList			arrTargetNoRead = new ArrayList();
        		// Access is filtered in one call; each target missing from the result is listed by
        		// display identity, and one exception names all of them.
        		WTCollection		filteredTargets = AccessControlHelper.manager.filterObjects(sessionPrinicpal, setTargets,
			    												new AccessPermissionSet(AccessPermission.READ));
        		iteTarget = setTargets.persistableIterator();
    			while( iteTarget.hasNext() ) {
	    			BuildTarget	targetAct = (BuildTarget) iteTarget.next();

    	    		if( !filteredTargets.contains(targetAct) ) {
        	    		arrTargetNoRead.add( IdentityFactory.getDisplayIdentity(targetAct) );
            		}
        		}

	        	if( arrTargetNoRead.size() > 0 ) {
		        	Object[]	arrParams = {  new LocalizableMessageCollection(arrTargetNoRead) };
                    throw new WTException("wt.epm.util.EPMResource", EPMResource.BUILD_TARGETS_NOT_READABLE, arrParams);
        		}
		    }

	   	    // derived targets are prepared for modification
	   	    WTSet targetsModified = new WTHashSet();
            Iterator	iteErivedTargets = setDerivedTargets.persistableIterator();
	    	while( iteErivedTargets.hasNext() ) {
            	targetsModified.add( iteErivedTargets.next() );
	    	}
	    	// Called even when no derived targets were found, in which case the set is empty.
	    	PersistenceHelper.manager.prepareForModification(targetsModified);
		}

	    // On modify or delete, the targets the utility reports as needing modification are
	    // prepared for it and taken out of the read check; derived targets take part only if the
	    // utility returns them.
	    if( theEvent.getEventType().equals("PRE_MODIFY") ||
	    	theEvent.getEventType().equals("PRE_DELETE") ) {
            WTCollection targetsNeedingModification = EPMBuildServiceUtility.getTargetsNeedingModification(rulesRegistered);

			if (targetsNeedingModification != null && !targetsNeedingModification.isEmpty())
			{  	// Targets needing modification are prepared for it instead of checked for read access
	           	setTargets.removeAll(targetsNeedingModification);

	           	WTSet	targetsModified = new WTHashSet();
	            Iterator	iteTargetsMod = targetsNeedingModification.persistableIterator();
	           	while( iteTargetsMod.hasNext() ) {
	            	targetsModified.add( iteTargetsMod.next() );
	           	}

			    PersistenceHelper.manager.prepareForModification(targetsModified);
        	}

	        // Whatever plain targets remain must be readable, with the same single exception
	        // listing every unreadable one.
	        if( setTargets.size() > 0 ) {    // Check for read access.

                WTPrincipal	user = sessionPrinicpal;
    	    	ArrayList	arrTargetNoRead = new ArrayList();
    	    	WTCollection	filteredTargets = AccessControlHelper.manager.filterObjects(user, setTargets,
			    												new AccessPermissionSet(AccessPermission.READ));
				Iterator	iteTarget = setTargets.persistableIterator();

    	    	while( iteTarget.hasNext() ) {
		    		BuildTarget	targetAct = (BuildTarget) iteTarget.next();

    	    		if( !filteredTargets.contains(targetAct) ) {
        	    		arrTargetNoRead.add( IdentityFactory.getDisplayIdentity(targetAct) );
		    		}
        		}

	        	if( arrTargetNoRead.size() > 0 ) {
		        	Object[]	params = {  new LocalizableMessageCollection(arrTargetNoRead) };
                    throw new WTException("wt.epm.util.EPMResource", EPMResource.BUILD_TARGETS_NOT_READABLE, params);
        		}
            }

	    }

	}

    /**
     * Maps each build rule that references a model item master to the model item of its
     * build source having that master. Access control is not enforced while resolving.
     * @param buildRules a <CODE>WTCollection</CODE> containing instances of <CODE>EPMBuildRule</CODE>.
     * @return a <CODE>WTValuedMap</CODE> containing the resolved rules as keys and their
     * model items as values.
     */
    private static WTValuedMap getModelItemForBuildRules(WTCollection buildRules)
        throws WTException
    {
        WTValuedMap resolvedModelItems = new WTValuedHashMap();
        WTHashSet filteredSources = new WTHashSet();
        boolean enforce = true;
        try
        {
            // The previous enforcement setting is kept and restored in the finally block, even
            // when a lookup throws.
            enforce = SessionServerHelper.manager.setAccessEnforced(false);

            // filter BuildSources
            Iterator iterator1 = buildRules.persistableIterator();
            do
            {
                if(!iterator1.hasNext())
                {
                    break;
                }
                EPMBuildRule buildRule = (EPMBuildRule)iterator1.next();
                if(buildRule.getModelItemMasterReference() != null && buildRule.getModelItemMasterReference().getKey() != null)
                {
                    // Only sources of rules that name a model item master are passed on to the
                    // model item lookup.
                    filteredSources.add(buildRule.getBuildSource());
                }
            } while(true);

            // resolve ModelItemsFor BuildSources
            WTKeyedMap modelItemsForBuildSources = ModelItemHelper.manager.getModelItems(filteredSources);

            // maps each build source to its model items keyed by master reference
            WTKeyedHashMap processedRoles = new WTKeyedHashMap();
            for(Iterator iterator2 = modelItemsForBuildSources.wtKeySet().persistableIterator(); iterator2.hasNext();)
            {
                EPMDocument buildSource = (EPMDocument)iterator2.next();
                WTHashSet modelItems = (WTHashSet)modelItemsForBuildSources.get(buildSource);
                WTValuedHashMap roleMappings = new WTValuedHashMap();
                Iterator iterator4;
                for(iterator4 = modelItems.persistableIterator(); iterator4.hasNext();)
                {
                    ModelItem modelItem = (ModelItem)iterator4.next();
                    // Each source gets a map from model item master reference to model item, so a
                    // rule's master reference picks its concrete item.
                    roleMappings.put(modelItem.getMasterReference(), modelItem);
                }

                processedRoles.put(buildSource, roleMappings);
            }

            // resolve concrete roles
            iterator1 = buildRules.persistableIterator();
            do
            {
                if(!iterator1.hasNext())
                {
                    break;
                }
                EPMBuildRule buildRule = (EPMBuildRule)iterator1.next();
                WTValuedHashMap roleMappings = (WTValuedHashMap)processedRoles.get((EPMDocument)buildRule.getBuildSource());
                if(roleMappings != null && buildRule.getModelItemMasterReference() != null && buildRule.getModelItemMasterReference().getKey() != null)
                {
                    // Example: a rule whose source has items with masters M1 and M2 and whose
                    // master is M2 maps to the M2 item.
                    ModelItem resolvedRole = (ModelItem)roleMappings.getPersistable(buildRule.getModelItemMasterReference());
                    if(resolvedRole != null)
                    {
                        resolvedModelItems.put(buildRule, resolvedRole);
                    }
                }
            } while(true);
        }finally
        {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        return resolvedModelItems;
    }

    /**
     * Returns null when no transaction is active, the shared map for a shared transaction and the
     * global map otherwise.
     */
    private static Map getTransactionMap() throws WTException
    {
        Map transactionMap = null;
        Transaction levelTransaction = Transaction.getCurrentTransaction();
         if( levelTransaction == null ) {
         	return null;
         }
         else if ( levelTransaction.isShared() ) {
             transactionMap = Transaction.getSharedMap();
         }
         else {
             transactionMap = Transaction.getGlobalMap();
         }

         return transactionMap;
    }

}
