/*
 * Keeps an in-memory index of replication rules (CollectionCriteria) and their target vaults,
 * answers which rules and vaults apply to a given object, and rejects a new or changed rule that
 * duplicates a cached one. getCriteriaAndVaultsFromDBAndCache fills two shared tables from every
 * CriteriaSupportDataLink row, keeping only latest iterations: ruleVaultHash maps a rule to its
 * vault list, and collCriNMasterHash maps a master reference to the cached iteration. Later
 * changes arrive as ModificationMessage objects through putRuleInCache. The putEntry and
 * removeEntry overrides pass each message to performCacheUpdate, which routes it to an update, a
 * removal or a rollback. Updates and removals each record a timestamped history entry in
 * cacheHistoryMap so that a rollback message with the same listener id can undo them. Entries
 * older than cleanupDelay are purged after each message.
 */
package wt.dataops.replication;

import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.AbstractTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CollectionHelper;
import wt.dataops.objectcol.ContextValueObject;
import wt.dataops.objectcol.CriteriaSupportDataLink;
import wt.dataops.objectcol.CriterionObject;
import wt.dataops.objectcol.InputValue;
import wt.dataops.objectcol.StringValueObject;
import wt.dataops.objectcol.TypeValueObject;
import wt.dataops.objectcol.resolution.ResolutionUtil;
import wt.facade.dataops.objectcol.CriteriaSupportData;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fv.Vault;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaVault;
import wt.inf.container.WTContainer;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueMonitorHelper;
import wt.queue.ScheduleQueue;
import wt.queue.WtQueue;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.Versioned;

/**
 * <FONT COLOR="RED">This class is for internal use only.</FONT>
 * This class handles the rules caching system. Caching is done to avoid repeated database
 * calls. Whenever a Replication Rule (or collection criteria) is added, modified
 * or deleted, corresponding cache should be updated. Two hashtables are maintained in order to do this.
 * <ol>
 * 	<li>Hashtable 1 : Key-> CollectionCriteria, Value a list of Vaults
 * 	<li>Hashtable 2 : Key -> Master Reference of CollectionCriteria, Value -> CollectionCriteria
 * </ol>
 * When it is run for the first time, it caches all the replication rules (collection criteria) into
 * both hashtables but just stores the latest iteration of the Collection Criteria.
 *
 */
public class RulesCacheManager extends CacheManager {

	/**
	 * Set to true only after a startup load succeeds. A failed load leaves it false, so the next
	 * cacheRulesOnStartup call tries again.
	 */
	private boolean isCached = false;

	/**
	 * Read from wt.dataops.replication.verbose. When true, the logger level is raised to ALL and
	 * printOnDebug writes to standard output.
	 */
	private static boolean VERBOSE = false;

	/**
	 * Read from wt.dataops.replication.useCache. When false, getRules reloads both tables from the
	 * database on every call, and the listener hooks, putEntry and removeEntry leave the tables
	 * untouched.
	 */
	private static boolean USECACHE = true;

	/**
	 * Read from wt.queue.executeQueues. predReplQueueThisHost returns false whenever this is
	 * false, without looking at any queue.
	 */
	public static boolean EXECUTE_QUEUES = false;

	/**
	 * Single shared instance, created lazily by getInstance and returned on every later call.
	 */
	private static RulesCacheManager rulesCacheMgr = null;

	/**
	 * Hashtable1: A global hashtable which holds ALL the
	 * replication rules. The Key is a
	 * Collection-Criteria and Value is an ArrayList of
	 * Vaults.
	 */
	private Hashtable ruleVaultHash = null;

	/**
	 * Hashtable2: A global hashtable which behaves as a checking cache
	 * for ruleVaultHash.
	 * Key is the Master Reference of the Collection Criteria
	 * Value is a latest iteration of the Collection criteria
	 * for the corresponding master.
	 * The hashtable is used to replace
	 * the CollectionCriteria in the Hashtable 1  when the
	 * CollectionCriteria is modified *
	 */
	private Hashtable collCriNMasterHash = null;

	/**
	 * Command strings carried inside a ModificationMessage. performCacheUpdate compares them with
	 * equals: delete goes to removeFromLocalCache, while add and update both go to
	 * updateToLocalCache.
	 */
	protected static final String ADD_TO_CACHE = "add";
	protected static final String UPDATE_TO_CACHE = "update";
	protected static final String DELETE_FROM_CACHE = "delete";
	/**
	 * Rollback commands. They go to rollbackReplCache, which undoes an earlier add, update or
	 * delete by looking up the history entry with the same listener id.
	 */
	protected static final String RB_DELETE_FROM_CACHE = "rb_delete_cache";
	protected static final String RB_ADD_TO_CACHE = "rb_add_cache";
	protected static final String RB_UPDATE_TO_CACHE = "rb_update_cache";

	/**
	 * Prefix added to a few debug lines and to printOnDebug output.
	 */
	private static final String REPL_RULE_CACHE_MGR = "[ReplRuleCacheMgr]  ";

	/**
	 * Queue name looked up by predReplQueueThisHost.
	 */
	private static final String PREDICTIVE_CACHING_QUEUE_NAME = "Predictive_Caching_Queue";

	/**
	 * Rollback history. Each key is a Long millisecond timestamp that is unique within the map.
	 * Each value is a three-element ArrayList: the Integer listener id, a CollectionCriteria, and
	 * an ArrayList of vaults. A TreeMap keeps keys in ascending order, so headMap returns the
	 * oldest entries and rollback walks them from oldest to newest.
	 */
	private TreeMap cacheHistoryMap = new TreeMap();

	/**
	 * This cleanupDelay is used in History Entry cleanup. A
	 * history entry is created for a cache addition or for a rollback.
	 * These are used for a list of elements to be rollbacked on a rollback message.
	 */
	private static long cleanupDelay = 1800000;

	/**
	 * Reason codes stored in a DuplicateCriterionObject. The switch near the end of
	 * checkIfRuleExists reads them to decide which part of the duplicate message a value list
	 * fills.
	 */
	protected static final int OBJECT_TYPE_DUPLICATE = 0;
	protected static final int LIFE_CYCLE_STATE_DUPLICATE = 1;
	protected static final int CONTEXT_DUPLICATE = 2;
	protected static final int DOMAIN_DUPLICATE = 3;

	/**
	 * Read from a property. When false, checkIfRuleExists stops scanning cached rules at the first
	 * one that matches on object type, context and life cycle state.
	 */
	private static boolean CHECK_AGAINST_ALL_RULES = true;

	/**
	 * Bundle name passed to WTMessage when the localized duplicate-rule text is built in
	 * checkIfRuleExists.
	 */
	private final static String RESOURCE = "wt.dataops.replication.replicationResource";

	/**
	 * Loaded once in the static block. A missing bundle is only logged, so class loading still
	 * succeeds.
	 */
	private static ResourceBundle _resources = null;

	/**
	 * Assigned once in the static block before any property is read, so the catch blocks there can
	 * already log.
	 */
	private static final Logger logger;

	/**
	 * Bundle named in each WTDuplicateReplRuleException, with keys MORE_THAN_ONE_VAULT_FROM_SITE
	 * and DUPLICATE_REPLICATION_RULE.
	 */
	private static final String REPLICATION_RESOURCE = "com.ptc.windchill.enterprise.replication.server.serverResource";

	static {

		// Runs once when the class loads, so property changes have no effect until the method
		// server restarts. An IOException from the local properties is logged, and every flag then
		// keeps its default.
		logger = LogR.getLogger(RulesCacheManager.class.getName());
		WTProperties properties;
		try {
			properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty("wt.dataops.replication.verbose",
				VERBOSE);
			USECACHE = properties.getProperty("wt.dataops.replication.useCache",
				USECACHE);
			// if executeQueues is true, this indicates that the operator has elected to run queues on this host...
			// in addition, if this is also a predictive rule replication host, then execute the predictive rule
			// replication queue!
			EXECUTE_QUEUES = properties.getProperty("wt.queue.executeQueues",
				EXECUTE_QUEUES);

			// Value is in milliseconds. The default of 1800000 equals 30 minutes, so history
			// entries become eligible for purging 30 minutes after they are written.
			cleanupDelay = properties.getProperty("wt.dataops.replication.cleanupDelay",
				1800000);

			CHECK_AGAINST_ALL_RULES = properties.getProperty("wt.dataops.replication.rulesCacheManager.checkAgainstAllRules",
				CHECK_AGAINST_ALL_RULES);

			if (logger.isDebugEnabled()) {
				logger.debug("USECACHE is "+USECACHE);
			}
			// VERBOSE forces the logger to ALL after the properties are read, which turns on every
			// trace and debug line in this class.
			if (VERBOSE) {
				logger.setLevel(Level.ALL);
			}

			// Failures are caught here, inside the IOException block, so a missing bundle never
			// stops the rest of class initialisation.
			try {
				if (_resources == null) {
					_resources = ResourceBundle.getBundle(RESOURCE);
				}
			} catch (MissingResourceException mre) {
				logger.debug(mre.getMessage()+"", mre);
				logger.error(mre.getLocalizedMessage(), mre);
			} catch (Exception e) {
				logger.debug(e.getMessage()+"", e);
				logger.error(e.getLocalizedMessage(), e);
			}
			
		} catch (IOException ex) {
			logger.error("Error initializing " + RulesCacheManager.class.getName(), ex);
		}
	}	
	
	/**
	 * Lazily builds the shared manager on the first call and returns the same object afterwards. A
	 * RemoteException from the constructor is logged and rethrown as MethodServerException, so
	 * callers see an unchecked failure rather than a WTException.
	 */
	public static RulesCacheManager getInstance() throws WTException {

		if (rulesCacheMgr == null) {
			try {
				rulesCacheMgr = new RulesCacheManager();//create cache
				logger.debug("Initializing RuleCacheManager "+rulesCacheMgr);
				logger.debug("cleanupDelay is "+cleanupDelay);
			} catch (RemoteException re) {
				logger.error(re.getLocalizedMessage(), re);
				throw new wt.method.MethodServerException(
				"Unable to create Rule cache", re);
			}
		}
		return rulesCacheMgr;
	}

	public RulesCacheManager() throws RemoteException {
		// Only runs the CacheManager setup. The tables stay null until a load, so lookups before
		// then find no rules.
		super();
	}

	// to be called at server startup...
	public void cacheRulesOnStartup ()
		throws WTException {

		// The load runs only when no earlier load has succeeded and caching is on. With USECACHE
		// false, nothing is loaded here, because getRules reloads on each call instead.
		try {
			if (!isCached && USECACHE) {
				getCriteriaAndVaultsFromDBAndCache();
				isCached = true;
			}
		} catch (WTException wte) {
			// The exception is logged and then wrapped again, so the caller gets a fresh
			// WTException around the original.
			logger.error("!! [ERROR] !! while caching Rules and Vaults "+wte.getMessage(), wte);
			throw new WTException (wte);
		}
	}

	public ArrayList getRules(Persistable givenObject)
		throws WTException {
		// A null site means every cached rule is tested, not just the rules of one site.
		return getRules(givenObject, null);
	}

	/**
	 * Returns the cached rules whose criterion objects all accept givenObject. The result is null,
	 * not an empty list, when no rule matches or nothing has been loaded.
	 */
	public ArrayList getRules(Persistable givenObject, Site siteName)
		throws WTException {
		if (logger.isTraceEnabled()) logger.trace(" In getRules with "+givenObject);
		ArrayList rulesCollection = null;
		boolean canAddRule = false;

		// With caching off, both tables are rebuilt from the database before each lookup, so every
		// call pays for a full query of all links.
		if (!USECACHE) {
			getCriteriaAndVaultsFromDBAndCache();
		}

		if (ruleVaultHash != null) {
			Enumeration collCriEnum = null;

			// With a site, only rules that have a replica vault at that site are tested. Without
			// one, every key of ruleVaultHash is tested.
			if (siteName!=null)
				collCriEnum = getCollectionCriteriaListForSite(siteName);
			else
				collCriEnum = ruleVaultHash.keys();

			if (logger.isDebugEnabled()) logger.debug("Given Object = "+ givenObject);

        	// Criterion objects are combined with AND. For a rule with [object-type,
        	// lifecycle-state], an object of the right type in the wrong state passes index 0,
        	// fails at index 1, breaks out, and the rule is skipped.
        	if (null != collCriEnum) {
                int cricount = 0;
				while (collCriEnum.hasMoreElements()) {
					boolean isIterationCriterionAdded = false;
					CollectionCriteria criteria = (CollectionCriteria)collCriEnum.nextElement();
					CriterionObject[] criterionOs = criteria.getCriterionObjects();
                    if (logger.isDebugEnabled()) logger.debug("\n"+REPL_RULE_CACHE_MGR+ criteria +" count " + cricount++);
                    //Since same object now can qualify to multiple collection criterions
					//Now, check for the given criterion.
					if (null != criterionOs) {
						// A rule whose criterion array is empty never enters the loop. canAddRule
						// then stays false from the reset above, so such a rule is never returned.
						int critOLen = criterionOs.length;
						int counter = 0;
						// canAddRule is reset for each rule, so a rule with no criterion objects
						// is not added.
						canAddRule = false;
						for (counter = 0; counter < critOLen; counter++) {
							String baseCritDefName = criterionOs[counter].getDefinition().getName();
							if (logger.isDebugEnabled()) logger.debug("BaseCritDefName "+ baseCritDefName);
							if (null != baseCritDefName && baseCritDefName.equals("iteration-select")) {
								isIterationCriterionAdded=true;
								if (logger.isDebugEnabled()) logger.debug("Is IterationCriterionAdded true");
							}
							// Each criterion object decides for itself whether the object
							// qualifies. The first false result ends the loop for this rule.
							canAddRule = criterionOs[counter].satisfiesCriterion(givenObject);
							if (logger.isDebugEnabled()) logger.debug("canAddRule =  "+canAddRule);
							if (!canAddRule) {
								if (logger.isDebugEnabled()) logger.debug(" Not able to add Rule so breaking from the loop ");
								break;
							}
						}

						// canAddRule holds the result of the last criterion evaluated. It can only
						// be true here if every criterion returned true.
						if (canAddRule) {
							if (null == rulesCollection) {
								rulesCollection = new ArrayList();
							}
							if (logger.isDebugEnabled()) logger.debug("Adding collection criterion to rulesCollection "+ criteria);
							rulesCollection.add(criteria);
						}
					}
				}//while
			}
		}

        if (null != rulesCollection) {
			if (logger.isDebugEnabled()) logger.debug("RulesCollection = "+rulesCollection.toString());
        }
		// The list is created only on the first match, so null means no rule applies.
		return rulesCollection;
	}//method

    /** Get the Rules which belong to the vaults of given target siteName... **/
    private Enumeration getCollectionCriteriaListForSite(Site siteName) {
		// Picks the rules that have at least one ReplicaVault at the given site, comparing each
		// vault's site reference with a reference built from siteName.
		Enumeration collCriEnum = ruleVaultHash.keys();
		Vector ruleToBeAdded = new Vector();
		try {
			ObjectReference siteRef = ObjectReference.newObjectReference(siteName);
			while (collCriEnum.hasMoreElements()) {
				CollectionCriteria criteria = (CollectionCriteria)collCriEnum.nextElement();
				ArrayList vaultList = (ArrayList) ruleVaultHash.get(criteria);
				Iterator vaultListIt = vaultList.iterator();
				while (vaultListIt.hasNext()) {
					// Entries that are not ReplicaVault instances, or are null, are ignored when
					// matching by site.
					Vault rv = (Vault)vaultListIt.next();
					if (rv!=null && rv instanceof ReplicaVault) {
						// check if target site is the same...
						if (rv.getSiteReference().equals(siteRef)) {
							// break stops at the first matching vault, so a rule with two vaults
							// at the site is still added only once.
							ruleToBeAdded.add(criteria);
							break;
						}
					}
				}
			}
		}catch (WTException wte) {
			// A failure to build the site reference is logged and not rethrown. The caller then
			// gets whatever was collected, which may be an empty enumeration.
			logger.error(wte);
		}
		// An Enumeration is returned so that getRules can treat this list and ruleVaultHash.keys()
		// the same way.
		return ruleToBeAdded.elements();
	}

	/**
	  * Get the collectioncriterion list matching the given object
	  */
	public ArrayList getRulesForGivenObjectAndVault(Persistable givenObject, CriteriaSupportData vd)
	    throws WTException {
		if (logger.isTraceEnabled()) logger.trace("In getRulesForGivenObjectAndVault with "+givenObject+" and "+vd);

		ArrayList rulesCollectionList = null;
		// vd must be a Vault, because it is cast to find its site. Only rules with a vault at that
		// site are tested against the object.
		ArrayList collectionCriterionList = getRules(givenObject, ((Vault)vd).getSite());
		if (logger.isDebugEnabled()) logger.debug(" returned collectionCriterionList "+ collectionCriterionList);

		int collectionCriterionListSize;

		if (collectionCriterionList != null) {
			collectionCriterionListSize = collectionCriterionList.size();
		} else {
			collectionCriterionListSize = 0;
		}

		for (int index = 0; collectionCriterionListSize > 0 && index <collectionCriterionListSize; index++) {
			CollectionCriteria criteria = (CollectionCriteria)collectionCriterionList.get(index);
			if (ruleVaultHash != null) {
				// A rule is kept only if its own vault list contains vd by equals. A rule that
				// matched the object but targets another vault at the same site is dropped.
				ArrayList vaultList = (ArrayList)ruleVaultHash.get(criteria);
				if (logger.isDebugEnabled()) logger.debug("Vaults corresponding to rule "+criteria+" is/are "+vaultList);
				if (vaultList != null) {
					if (logger.isDebugEnabled()) logger.debug(" vaultList "+vaultList.toString());
					int vaultListSize = vaultList.size();
					for (int i = 0; i < vaultListSize; i++) {
						CriteriaSupportData cData = (CriteriaSupportData)vaultList.get(i);

						if (cData != null) {
							if (cData.equals(vd)) {
								if (rulesCollectionList == null)
									rulesCollectionList = new ArrayList();
								// The contains check stops a rule from being added twice when vd
								// appears more than once in its vault list.
								if (!rulesCollectionList.contains(criteria))
									rulesCollectionList.add(criteria);
							}
						}
					}
				}
			}
		}

		if (rulesCollectionList != null) {
			if (logger.isDebugEnabled()) logger.debug(" Rules corresponding to givenObject and Vault are "+rulesCollectionList.toString());
		}

		// Returns null, not an empty list, when no rule links givenObject to vd.
		return rulesCollectionList;

	}//method

	public boolean isRulePresentForGivenObjectNVault(Persistable givenObject, CriteriaSupportData vd)
		throws WTException {
		if (logger.isTraceEnabled()) logger.trace(" In isRulePresentForGivenObjectNVault with "+givenObject+" and "+vd);

		boolean isRulePresent = false;
		ArrayList collectionCriterionList = null;

		// True exactly when getRulesForGivenObjectAndVault finds at least one rule. A null result
		// counts as false.
		collectionCriterionList = getRulesForGivenObjectAndVault(givenObject, vd);

		if (collectionCriterionList != null && collectionCriterionList.size() > 0)
			isRulePresent = true;

        if (logger.isDebugEnabled()) logger.debug("Does rule present corresponding to givenObject"+givenObject+" and Vault "+vd +" matches : "+isRulePresent);

		return isRulePresent;
	}
	
	/** Get the Vault for given Object ... There *can* be multiple vaults per given object  as two different rules *might* select this object ...all of them are matched here
		There shouldn't be duplicate vaults ... hence use an arraylist..
		DO not handle multiple vaults per same site here.*/
	public ArrayList getVaultForObject(Persistable givenObject, Site siteRef)
		throws WTException {
		if (logger.isTraceEnabled()) logger.trace(" In getVaultForObject with "+givenObject+" and "+siteRef);

		ArrayList vaultsList = null;
		// Builds the union of the vault lists of every rule that matches the object. When siteRef
		// is given, the rules are filtered by site, but each matching rule still adds its whole
		// vault list, not only the vaults at siteRef.
		ArrayList collectionCriterionList = getRules(givenObject, siteRef);
		if (null != collectionCriterionList) {
			int collectionCriterionListSize = collectionCriterionList.size();

			for (int index = 0; collectionCriterionListSize > 0 && index <collectionCriterionListSize; index++) {
				CollectionCriteria criteria = (CollectionCriteria)collectionCriterionList.get(index);

				if (null != ruleVaultHash) {
					ArrayList vaultList = (ArrayList)ruleVaultHash.get(criteria);
					if (logger.isDebugEnabled()) logger.debug("Vault list is "+vaultList);
					if (vaultList != null) {
						if (logger.isDebugEnabled()) logger.debug(" "+vaultList.toString());
						int vaultListSize = vaultList.size();
						for (int j = 0; j < vaultListSize; j++) {
							CriteriaSupportData cData = (CriteriaSupportData)vaultList.get(j);

							if (cData != null) {
								//This is to avoid duplicate vaults
								if (vaultsList == null)	{
									 vaultsList = new ArrayList();
								}
								// The contains check removes duplicates, so a vault shared by two
								// matching rules appears once.
								if (!vaultsList.contains(cData)) {
									vaultsList.add(cData);
								}
							}
						}
					}
				}
			}
		}	

		if (vaultsList != null) {
			if (logger.isDebugEnabled()) logger.debug(" Vaults corresponding to givenObject are "+vaultsList.toString());
		}

		// more than one vault per site for a rule is a data fall-over scenario...
		if(siteRef!=null && vaultsList!=null && vaultsList.size()>1)
			logger.error ("Multiple target vaults found for object ["+givenObject+"] and site ["+siteRef+"]");

		return vaultsList;
	}

	/** This method gets invoked after 'postStore' from CollectionCriteriaListener.
	  * This does the following:
	  * a. Skips disabled rules which are not in the cache.
	  * b. Fails if the rule has more than one vault of the same site.
	  * c. Checks the rule for duplication against the cached rules of each of its replica vaults.
	  */
    public void postStoreEventOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {
		// Runs after a rule is stored. It validates the rule and does not change either table.
		if (logger.isTraceEnabled()) logger.trace(" In postStoreEventOperation with "+criteria+" and "+evntListenerId);

		try {
			if (USECACHE) {
				if (logger.isDebugEnabled()) logger.debug("In PostStoreEvent Operation");

				/** Do not call putRuleInCache here as this is used for data synchronization of cache */
				

				if (!criteria.isEnabled())  {
					// here check in the cache if it exists.
					if (logger.isDebugEnabled()) logger.debug(" Checking if rules alrady exists in Cache - such that it is not enabled.");
					// A disabled rule that is not in the cache ends the method here, with no
					// checks at all. A disabled rule that is already cached goes through the same
					// checks as an enabled one.
					boolean rule_exists = doesRuleExistInCache(criteria);
					if (logger.isDebugEnabled()) logger.debug(" Does rule exists :: "+rule_exists);
					if (!rule_exists) {
						if (logger.isDebugEnabled()) logger.debug(" Returning from postStoreEventOperation since it is either of COPYRULE, MERGERULE operation");
						return;
					}
				}

				if (logger.isDebugEnabled()) logger.debug("Checking if rule already exists in cache "+criteria);

				// checking is only across the site and not vault anymore... more than one vault per site is not allowed...
				Object[] siteAndVault = getVaultsForGivenRuleAndCheckMultipleVault(criteria);
				// Element 0 is the name of a site that appears for two of the rule's vaults, or
				// null if there is none. Element 1 is the rule's vault list, read from the
				// database rather than the cache.
				String multipleSite = (String)siteAndVault[0];
				if (logger.isDebugEnabled()) logger.debug("Site name found " + multipleSite);
				// A rule may target at most one vault per site. A second vault at the same site
				// rejects the store with a localized exception naming that site.
				if (multipleSite != null) {
					logger.warn(" Warning !!! Rule is added to different vault of the SAME site "+multipleSite);
					String[] messParams = { multipleSite };
					throw new WTDuplicateReplRuleException(REPLICATION_RESOURCE, "MORE_THAN_ONE_VAULT_FROM_SITE", messParams);
				}
				ArrayList replicaVaultList = (ArrayList)siteAndVault[1];
				if (logger.isDebugEnabled()) logger.debug(" ReplicaVault list "+replicaVaultList );

				boolean does_rule_exist = false;

				// Each replica vault is checked against the cached rules of its site. A duplicate
				// is reported by the exception thrown from checkIfRuleExists. The boolean kept
				// here is the result for the last vault and is only logged.
				if (null != replicaVaultList && replicaVaultList.size() > 0) {
					Iterator vaultnamesIt = replicaVaultList.iterator();
					while (vaultnamesIt.hasNext()) {
						ReplicaVault rv = (ReplicaVault)vaultnamesIt.next();
						does_rule_exist = checkIfRuleExists(criteria, rv);
                        if (logger.isDebugEnabled()) logger.debug(" Does rule already exists for replica "+rv+" : "+does_rule_exist);
					}
				}

			}

		} catch (WTDuplicateReplRuleException e) {

			logger.error(" !! ERROR in 'postStoreEventOperation' "+e.getLocalizedMessage(), e);

			throw e;
		}
		catch (WTException e) {

			logger.error(" !! ERROR in 'postStoreEventOperation' "+e.getLocalizedMessage(), e);

			throw e;
		}
    }

	/** This method gets invoked after 'postUpdate' operation from CollectionCriteriaListener.
	  * This does the following:
	  * a. Skips disabled rules which are not in the cache.
	  * b. Fails if the rule has more than one vault of the same site.
	  * c. Checks the rule for duplication against the cached rules of each of its replica vaults.
	  */
    public void postUpdateEventOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {
		// Runs after a rule is updated. It applies the same validation as postStoreEventOperation
		// and likewise leaves the tables unchanged.
		if (logger.isTraceEnabled()) logger.trace(" In postUpdateEventOperation with "+criteria+" and "+evntListenerId);

		try {
			if (USECACHE) {
	            if (logger.isDebugEnabled()) logger.debug(" In PostModifyEvent Operation");

				/** Do not call putRuleInCache here as this is used for data synchronization of cache */

				if (!criteria.isEnabled()) {
					// here check in the cache if it exists.
					if (logger.isDebugEnabled()) logger.debug(" Checking if rules alrady exists in Cache - such that it is not enabled.");
					// As in the store hook, a disabled rule that is absent from the cache skips
					// validation entirely.
					boolean rule_exists = doesRuleExistInCache(criteria);
					if (logger.isDebugEnabled()) logger.debug(" Does rule exists :: "+rule_exists);
					if (!rule_exists) {
						if (logger.isDebugEnabled()) logger.debug(" Returning from postUpdateEventOperation since it is either of COPYRULE, MERGERULE operation");
						return;
					}
				}

								
				if (logger.isDebugEnabled()) logger.debug(" Updating CollectionCriteria to Server cache"+criteria);

				// checking is only across the site and not vault anymore... more than one vault per site is not allowed...
				Object[] siteAndVault = getVaultsForGivenRuleAndCheckMultipleVault(criteria);
				String multipleSite = (String)siteAndVault[0];
				if (logger.isDebugEnabled()) logger.debug(" Site found " + multipleSite);
				// Rejects the update when two of the rule's vaults share a site.
				if (multipleSite != null) {
					logger.warn(" Warning !!! Rule is added to different vault of the SAME site "+multipleSite);
					String[] messParams = { multipleSite };
					throw new WTDuplicateReplRuleException(REPLICATION_RESOURCE, "MORE_THAN_ONE_VAULT_FROM_SITE", messParams);
				}
				ArrayList replicaVaultList = (ArrayList)siteAndVault[1];
				if (logger.isDebugEnabled()) logger.debug(" replica_vault_list is "+replicaVaultList );

				boolean does_rule_exist = false;

				// Every replica vault is checked, and each can throw a duplicate exception. The
				// last boolean result is only logged.
				if (null != replicaVaultList && replicaVaultList.size() > 0) {
					if (logger.isDebugEnabled()) logger.debug(" replica_vault_list is "+replicaVaultList.toString());
					Iterator vaultnamesIt = replicaVaultList.iterator();
					while (vaultnamesIt.hasNext()) {
						ReplicaVault rv = (ReplicaVault)vaultnamesIt.next();
						does_rule_exist = checkIfRuleExists(criteria, rv);
						if (logger.isDebugEnabled()) logger.debug(" Does rule already exists for replica "+rv+" : "+does_rule_exist);
					}
				}
			}

		} catch (WTDuplicateReplRuleException e) {

			logger.error(" !! ERROR in 'postUpdateEventOperation' "+e.getLocalizedMessage(), e);

			throw e;
		}
		catch (WTException e) {

			logger.error (" !! ERROR in 'postUpdateEventOperation' "+e.getLocalizedMessage()+"while notifying other remote method servers ", e);

			throw e;
		}
    }//postModifyEvent

    /** This method gets invoked before 'preDelete' operation from CollectionCriteriaListener.
	  * It only traces the call; the cache is not modified here.
	  */
    public void preDeleteEventOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {

	    if (logger.isTraceEnabled()) logger.trace(" In preDeleteEventOperation with "+criteria+"and "+evntListenerId);

    	/** Do not call putRuleInCache here as this is used for data synchronization of cache */

    }

    /** This method gets invoked after 'postStoreRollbackOperation' from CollectionCriteriaListener.
	  */
    public void postStoreRollbackOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {
		// Undoes an earlier add. It queues RB_ADD_TO_CACHE, and rollbackReplCache later removes
		// this rule and its master mapping, provided a history entry with the same listener id
		// still exists.
		if (logger.isTraceEnabled()) logger.trace(" In postStoreRollbackOperation with "+criteria+" and "+evntListenerId);

		try {
			if (USECACHE) {
				if (logger.isDebugEnabled()) logger.debug(" postUpdateRollbackOperation CollectionCriteria from MethodServer cache" +criteria);
				// The undo goes through the same message path as any other change, so it also
				// reaches performCacheUpdate and the history purge.
				putRuleInCache(criteria, RB_ADD_TO_CACHE, evntListenerId);
			}
		}
		catch (WTException e) {

			logger.error(" !! ERROR in 'postStoreRollbackOperation' while notifying other remote method servers  "+e.getLocalizedMessage(), e);

			throw e;
		}
    }

    /** This method gets invoked after 'postUpdateRollbackOperation' from CollectionCriteriaListener.
	  */
    public void postUpdateRollbackOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {

        // Undoes an earlier update. It queues RB_UPDATE_TO_CACHE, and rollbackReplCache later
        // restores the previous iteration and the vault list saved in the matching history entry.
        if (logger.isTraceEnabled()) logger.trace(" In postUpdateRollbackOperation with "+criteria+" and "+evntListenerId);

		try {
			if (USECACHE) {
				if (logger.isDebugEnabled()) logger.debug(" postUpdateRollbackOperation CollectionCriteria from MethodServer cache" +criteria);
				putRuleInCache(criteria, RB_UPDATE_TO_CACHE, evntListenerId);
			}
		}
		catch (WTException e) {

			logger.error(" !! ERROR in 'postUpdateRollbackOperation' while notifying other remote method servers  "+e.getLocalizedMessage(), e);

			throw e;
		}
    }

    /** This method gets invoked after 'postDeleteRollbackOperation' from CollectionCriteriaListener.
	  */
    public void postDeleteRollbackOperation(CollectionCriteria criteria, Integer evntListenerId)
        throws WTException {
		if (logger.isTraceEnabled()) logger.trace(" In postDeleteRollbackOperation with "+criteria+" and  "+evntListenerId);

		try {
			if (USECACHE) {
				if (logger.isDebugEnabled()) logger.debug(" postDeleteRollbackOperation CollectionCriteria from MethodServer cache" +criteria);
				// Undoes an earlier delete. It queues RB_DELETE_FROM_CACHE, and rollbackReplCache
				// later puts the removed rule and its saved vault list back.
				putRuleInCache(criteria, RB_DELETE_FROM_CACHE, evntListenerId);
			}
		}
		catch (WTException e) {

			logger.error(" !! ERROR in 'postDeleteRollbackOperation' while notifying other remote method servers  "+e.getLocalizedMessage(), e);

			throw e;
		}
    }

	/**
	  * Rebuilds both caches from the database.
	  * It gets all the CriteriaSupportDataLinks first. Then it caches the vaults
	  * in a hashtable with the latest iteration of the collectionCriteria as KEY
	  */
	protected void getCriteriaAndVaultsFromDBAndCache()
        throws WTException {

        // Reads every CriteriaSupportDataLink row and rebuilds both tables from them.
        if (logger.isTraceEnabled()) logger.trace(" In getCriteriaAndVaultsFromDBAndCache");

		if (logger.isDebugEnabled()) logger.debug(" Skipping Access check ");
		// Access checks are turned off so that every link is read whatever the current user may
		// see. The previous setting is returned here and put back in the finally block.
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {

			if (logger.isDebugEnabled()) logger.debug(" Started collecting the CriteriaSupportDataLink into Cache ");
			// New tables are filled first and replace the old ones only when complete. A failure
			// part way leaves the old tables in place.
			Hashtable ruleVaultHash = new Hashtable();
			Hashtable collCriNMasterHash = new Hashtable();
			// The query has no condition, so every link row is read, including rows for rules that
			// are not the latest iteration.
			QuerySpec qs = new QuerySpec(CriteriaSupportDataLink.class);
			QueryResult qr = PersistenceServerHelper.manager.query(qs);
			if (null != qr) {
                while (qr.hasMoreElements()) {

                    CriteriaSupportDataLink csdLink = (CriteriaSupportDataLink)qr.nextElement();
                    if (logger.isDebugEnabled()) logger.debug(" csdLink is "+csdLink);

                    if (null != csdLink) {
                        CollectionCriteria cc = csdLink.getCollectionCriteria();
                        if (logger.isDebugEnabled()) logger.debug(" CollectionCriterion is "+cc);

                        // cco is not used further. Only the rule and its vault data matter for the
                        // tables.
                        CriterionObject[] cco = cc.getCriterionObjects();
                        CriteriaSupportData vaultData = csdLink.getCriteriaSupportData();
                        if (logger.isDebugEnabled()) logger.debug(" VaultData "+vaultData);

                        // Links of older iterations are skipped, so only the latest iteration of
                        // each rule becomes a key.
                        if (cc.isLatestIteration()) {
                            if (logger.isDebugEnabled()) logger.debug(" CollectionCriteria is latest Iteration ");
                            String id = ""+cc.getIdentity();
                            if (logger.isDebugEnabled()) logger.debug(" idKey is "+id);
                            ObjectReference masterRef = cc.getMasterReference();
                            if (logger.isDebugEnabled()) logger.debug(" masterRed is "+masterRef);

                            // The first latest iteration seen for a master is kept in the master
                            // table. A later one with the same master does not replace it.
                            if (!collCriNMasterHash.containsKey(masterRef)) {
                                if (logger.isDebugEnabled()) logger.debug(" Adding masterRef into Map");
                                collCriNMasterHash.put(masterRef, cc);
                            }

                            // The old list is removed and put back with the new vault added. For
                            // links A→V1 and A→V2, the result is A→[V1, V2]. A second link to V1
                            // adds nothing.
                            if (ruleVaultHash.containsKey(cc)) {
                                ArrayList arl = (ArrayList)ruleVaultHash.remove(cc);
                                if (logger.isDebugEnabled()) logger.debug(" ReplicaVaults corresponding to the CollectionCriteria "+arl.toString());
                                if (!arl.contains(vaultData)) {
                                    arl.add(vaultData);
                                }
                                ruleVaultHash.put(cc, arl);
                                if (logger.isDebugEnabled()) logger.debug(" Added Replica Vault corresponding to CollectionCriteria ->" +arl.toString());
                            } else {
                                ArrayList arl = new ArrayList();
                                arl.add(vaultData);
                                ruleVaultHash.put(cc, arl);
                            }
                        }
                    }
				}//while
				
				if (logger.isDebugEnabled()) {
					logger.debug(" RuleCSDHASH =:\n"+ruleVaultHash.toString());
					logger.debug(" collCriNMasterHash "+ collCriNMasterHash);
				}
			}
			// Both tables are replaced together only after the loop finishes, so readers never see
			// a half-built table from this load.
			this.ruleVaultHash = ruleVaultHash;
			this.collCriNMasterHash = collCriNMasterHash;
		}
		catch (QueryException qe) {

			logger.error(" "+qe.getMessage(), qe);

			throw new WTException(qe, "[ERROR] Cannot collect CriteriaSupportDataLink from DB");
		} catch (WTException wte) {

			logger.error(" "+wte.getMessage(), wte);

			throw new WTException(wte, "[ERROR] Cannot build cache for CriteriaSupportDataLink ");
		} finally {
            logger.debug(" Unsetting the AccessEnforement ");
			// Runs on success and on failure, so the access setting is always put back to its
			// value from before the call.
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
	}

	/** Call this method to print out debug messages to a user*/
	protected static void printOnDebug(String arg) {
		// Writes to standard output only when VERBOSE is set. Output does not depend on the logger
		// level.
		if (VERBOSE)
            System.out.println(REPL_RULE_CACHE_MGR + arg);
	}

	/**
	 * Add rule to Cache.
	 *
	 * @param cc
	 * @param evntListenerId
	 */
	public void addRuleToCache(CollectionCriteria cc, Integer evntListenerId) throws WTException {
		// Thin wrapper that queues an add. updateToLocalCache handles adds and updates the same
		// way.
		putRuleInCache(cc, ADD_TO_CACHE, evntListenerId);
	}

	/**
	 * Update rule to Cache.
	 *
	 * @param cc
	 * @param evntListenerId
	 */
	public void updateRuleToCache(CollectionCriteria cc, Integer evntListenerId) throws WTException {
		// Thin wrapper that queues an update. The cached entry for the rule's master is replaced
		// by this iteration.
		putRuleInCache(cc, UPDATE_TO_CACHE, evntListenerId);
	}

	/**
	 * Delete rule from Cache.
	 *
	 * @param cc
	 * @param evntListenerId
	 */
	public void deleteRuleFromCache(CollectionCriteria cc, Integer evntListenerId) throws WTException {
		// Thin wrapper that queues a delete. The rule, its master mapping and the iteration it
		// mapped to are removed.
		putRuleInCache(cc, DELETE_FROM_CACHE, evntListenerId);
	}

	/**
	  * Wraps the rule and the cache command into a ModificationMessage
	  * and hands it to the cache.
	  * @param cc CollectionCriteria to be added to cache
	  * @param msg ADD_TO_CACHE, UPDATE_TO_CACHE, DELETE_FROM_CACHE or one of the rollback messages
 	  */
	public void putRuleInCache(CollectionCriteria cc, String msg, Integer evntListenerId)
        throws WTException {

        if (logger.isTraceEnabled()) logger.trace(" In putRuleInCache with CollectionCriteria "+cc+" Message "+msg+" evntlistenerId "+evntListenerId);

   		// The message carries the command, the rule and the listener id. The listener id is how a
   		// later rollback finds the history entry that this change writes.
   		ModificationMessage modMessage = new ModificationMessage(msg, //cacheCommand
																cc, //argument
																	  evntListenerId);

		// performCacheUpdate later reads the command and the rule back from the message with
		// getMessage and getArg.
		if (logger.isDebugEnabled()) logger.debug(" In putRuleInCache : modMessage.getArg() "+ modMessage.getArg() + " modMessage.getMsg() "+ modMessage.getMessage());

		put(modMessage, null); // null because this method has no use of eventlistener
	}

	/**
	  * Remove the stored records from cache when they are expired.
	  **/
	private void gcForCacheHistory()
        throws WTException {

        // Purges history older than cleanupDelay. It is called after every message that
        // performCacheUpdate handles, so no separate timer is needed.
        if (logger.isTraceEnabled()) logger.trace(" In gcForCacheHistory ");

		// only the history entries older than cleanupDelay are removed
		long curTime = System.currentTimeMillis();
		if (null != cacheHistoryMap && cacheHistoryMap.size() >0) {
			// headMap returns a view of the keys strictly below the cutoff, and clearing the view
			// removes those keys from cacheHistoryMap. At time 10,000,000 with a delay of
			// 1,800,000, every entry with a key below 8,200,000 is dropped.
			SortedMap subMap = cacheHistoryMap.headMap(new Long(curTime-cleanupDelay));
			if (logger.isDebugEnabled()) logger.debug(" Current Time "+curTime);
			if (logger.isDebugEnabled()) logger.debug(" CacheHistory b4 cleanup "+cacheHistoryMap.toString());
			if (logger.isDebugEnabled()) logger.debug(" Cleaning up cache for "+subMap.toString());
			if (subMap != null)
				subMap.clear();
		}

		if (logger.isDebugEnabled()) logger.debug(" CacheHistory after cleanup "+cacheHistoryMap.toString());
	}

	/**
	  * Debugging : Test for printing cacheHistoryMap quickly.
	  **/
	private void printCacheHistory() {

        // Only writes debug output. It lists each timestamp with its three-element history entry
        // and changes nothing.
        if (logger.isTraceEnabled()) logger.trace(" In printCacheHistory ");

		if (null != cacheHistoryMap) { 
			if (logger.isDebugEnabled()) logger.debug(" CacheHistory ");

			if (cacheHistoryMap.size() > 0) {
				int size = cacheHistoryMap.size();

				Iterator iter = (cacheHistoryMap.keySet()).iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					if (logger.isDebugEnabled()) logger.debug(" timeStamp "+key);
					ArrayList values = (ArrayList) cacheHistoryMap.get(key);
					if (logger.isDebugEnabled()) logger.debug(" TimeStamp  "+key);
					if (values!=null) {
						if (logger.isDebugEnabled()) logger.debug(" Associated History objects =  "+values.toString());
					}
				}
			}
		}
	}

	/**
	  * the message contains the instance which was added to the database
	  * this data is matched from the cachedHash with the cacheHistoryMap element
	  * and the values are removed from the cachedHash.
	  */
	public synchronized void rollbackReplCache(CollectionCriteria collCri, String msg, int evntListenerId)
        throws WTException {
		// Undoes a change using the oldest history entry whose listener id matches. The entry is
		// left in the map afterwards, so only the purge removes it.
		if (logger.isTraceEnabled()) logger.trace(" Rollback Message " +msg+" ListenerId "+evntListenerId);

		if (null != cacheHistoryMap && cacheHistoryMap.size() >0) {
			Collection values = cacheHistoryMap.values();
			if ((values == null) || values.isEmpty()) {
				logger.error(" !! ERROR CONDITION. PLEASE CHECK THE LOGS FOR DETAILS. \n " );
				return ;
			}

			Iterator iter = values.iterator();
			if (iter != null) {
				while (iter.hasNext()) {
					ArrayList histObj = (ArrayList) iter.next();
		            if (logger.isDebugEnabled()) logger.debug(" History Objects "+histObj.toString());

					// Only well-formed three-element entries are used. Index 0 must hold an
					// Integer listener id, or the cast here fails.
					if ((histObj!=null) 
						&& (histObj.size() == 3)
						) {
                        int eventListenerId = ((Integer)histObj.get(0)).intValue();
						if (eventListenerId == evntListenerId) {
							// For an update, index 1 holds the iteration that was replaced and
							// index 2 its vault list. Both are put back, and the master is mapped
							// to that iteration again.
							if (msg.equals(RB_UPDATE_TO_CACHE)) {
							   if (logger.isDebugEnabled()) logger.debug(" rollbackMessage.equals(RB_UPDATE_TO_CACHE)");
                               CollectionCriteria arg = (CollectionCriteria)histObj.get(1);
							   // put the previous entry back into the cache
							   if (arg != null) {
                                    ArrayList ruleArgValues = (ArrayList)histObj.get(2);
                                    if (logger.isDebugEnabled()) logger.debug(" UPDATE ROLLBACK : Updating entries into cache  : "+arg+" "+ruleArgValues.toString());

									// A saved iteration without a saved vault list cannot be
									// restored, so the rollback fails with an exception.
									if (ruleArgValues !=null) {
										ruleVaultHash.put(arg, ruleArgValues);
										collCriNMasterHash.put(arg.getMasterReference(), arg);
									} else {
                                        logger.error(" No vaults present for CollectinCriteria "+arg);
                                        throw new WTException("No vaults present for CollectinCriteria "+arg);
                                    }
								}
								break;
							} else if (msg.equals(RB_ADD_TO_CACHE)) {
								if (logger.isDebugEnabled()) logger.debug(" rollbackMessage.equals(RB_ADD_TO_CACHE)");

								if (logger.isDebugEnabled()) logger.debug(" ADD ROLLBACK : Removing entries from cache  : "+collCri);

								ruleVaultHash.remove(collCri);
								collCriNMasterHash.remove(collCri.getMasterReference());
								break;
							} else if (msg.equals(RB_DELETE_FROM_CACHE)) {
	                            if (logger.isDebugEnabled()) logger.debug(" rollbackMessage.equals(RB_DELETE_FROM_CACHE)");

								CollectionCriteria oldCollCri = (CollectionCriteria)histObj.get(1);

								if (logger.isDebugEnabled()) logger.debug(" oldCollCri = "+oldCollCri);

								if (oldCollCri != null) {
									ArrayList ruleArgValues =  (ArrayList)histObj.get(2);
									if (logger.isDebugEnabled()) logger.debug(" DELETE ROLLBACK : retrieving entries back into cache  : "+oldCollCri+" "+ruleArgValues.toString());

									// A null vault list means the deleted rule had no entry of its
									// own in ruleVaultHash. The rollback then throws instead of
									// restoring it.
									if (ruleArgValues !=null) {
										ruleVaultHash.put(oldCollCri, ruleArgValues);
										if (logger.isDebugEnabled()) logger.debug(" Putting old entries into rulVaultHash");
										if (logger.isDebugEnabled()) logger.debug(" collCriNMasterHash.put(oldCollCri.getMasterReference() "+oldCollCri.getMasterReference());
										collCriNMasterHash.put(oldCollCri.getMasterReference(), oldCollCri);
									} else {
                                        logger.error(" No vaults present correponding to CollectinCriteria "+oldCollCri);
                                        throw new WTException("No vaults present correponding to CollectinCriteria "+oldCollCri);
                                    }
                                }
								break;
							}
						}//if eventId matches
					}//if HISTORY OBJECT is valid
				}//while
			}//if
		}
	}

	/*
	  * Stores the entry into Cache. Decides whether the rule is to added or is to be updated.
	  */
	@Override
	protected void putEntry(Object key, Object value) {

		// The key is the ModificationMessage and the value is ignored. With caching off, the
		// message is dropped.
		if (logger.isTraceEnabled()) logger.trace(" In PutEntry ");

		// check if the cache is enabled...
		if (USECACHE) {
            if (logger.isDebugEnabled()) logger.debug(" Started updating Entry from RulesCacheManager for "+key);
			performCacheUpdate(key);
		}
	}

	/*
	  * Removes an Entry from Cache.
	  */
	@Override
	public synchronized void removeEntry(Object entry) {

		// Routes to the same handler as putEntry, so a removal request is still interpreted by the
		// command inside the message. This override is synchronized; putEntry is not.
		if (logger.isTraceEnabled()) logger.trace(" In removeEntry");

		// check if the cache is enabled...
		if (USECACHE) {
            if (logger.isDebugEnabled()) logger.debug(" Started updating Entry from RulesCacheManager for "+entry);
			performCacheUpdate(entry);
		}
	}

	/**
	 * This method is called to process the modification message and modify the cache accordingly
	 * @param modMessage
	 */
	private void performCacheUpdate(Object modMessage) {

		// Applies one ModificationMessage to the tables. Any exception is caught and logged at the
		// end, so the caller never learns that a change was lost.
		if (logger.isTraceEnabled()) logger.trace(" In perfromCacheUpdate");

		if (modMessage != null) {
			try {
				if (logger.isDebugEnabled()) logger.debug(" modMessage.getMessage() : "+((ModificationMessage)modMessage).getMessage());
				if (logger.isDebugEnabled()) logger.debug(" modMessage.getArgs() : "+((ModificationMessage)modMessage).getArg());

				// now, cache it into a local cache...
				// there can be an exception and the message is lost in that case resulting in loss of the message...!!!
				if (null != ruleVaultHash) {
					if (((ModificationMessage)modMessage).getMessage().equals(DELETE_FROM_CACHE)) {

							if (logger.isDebugEnabled())
								logger.debug(" ModificationMessage is DELETE_FROM_CACHE ");

							removeFromLocalCache(((ModificationMessage)modMessage).getArg(), ((ModificationMessage)modMessage).getEventListenerId());

					} else if (((ModificationMessage)modMessage).getMessage().equals(UPDATE_TO_CACHE) || ((ModificationMessage)modMessage).getMessage().equals(ADD_TO_CACHE)) {
							 if (logger.isDebugEnabled()) logger.debug(" Calling updateToLocalCache for updation");
								updateToLocalCache(((ModificationMessage)modMessage).getArg(), ((ModificationMessage)modMessage).getEventListenerId());
					} else if ( ((ModificationMessage)modMessage).getMessage().equals(RB_UPDATE_TO_CACHE) 
								|| ((ModificationMessage)modMessage).getMessage().equals(RB_DELETE_FROM_CACHE)
								|| ((ModificationMessage)modMessage).getMessage().equals(RB_ADD_TO_CACHE)
							  ) {
						if (logger.isDebugEnabled()) logger.debug(" Calling rollbackReplCache for updation");
						rollbackReplCache(((ModificationMessage)modMessage).getArg(), ((ModificationMessage)modMessage).getMessage(), ((ModificationMessage)modMessage).getEventListenerId());
					}
					// The purge runs after every message, including one whose command matches none
					// of the branches above.
					gcForCacheHistory();
                    if (logger.isDebugEnabled()) logger.debug(" CollectionCriteria to be updated into cache was  "+modMessage);			
				} else {
                    if (logger.isDebugEnabled()) logger.debug(" No rules are cached here");
				}

			} catch (Exception e) {
				logger.error(" ERROR while updating cache in RuleCache "+e.getLocalizedMessage(), e);
			}
		}
	}

	/** Remove  the entry from the particular cache */
	private void removeFromLocalCache(CollectionCriteria collCri, int evenetListenerId)
        throws WTException {
		// Removes a rule when either the rule itself or any iteration of its master is cached.
		if (logger.isTraceEnabled()) logger.trace(" In removeFromLocalCache with collCri "+collCri+" and listenerId "+evenetListenerId);

		boolean toRemove = false;
		ArrayList oldVaultList = null;
		ArrayList cacheHisVal = new ArrayList(3);

		if (logger.isDebugEnabled()) logger.debug(" Call for Pure removeEntry. Size = "
						   +ruleVaultHash.size()+" \n"+ REPL_RULE_CACHE_MGR);

		if (logger.isDebugEnabled()) logger.debug(" B4 REMOVAL ruleVaultHash " +ruleVaultHash);
		if (logger.isDebugEnabled()) logger.debug(" B4 REMOVAL collCriNMasterHash " +collCriNMasterHash);

		if (ruleVaultHash.containsKey(collCri)) {
			toRemove = true;
		}

		if (logger.isDebugEnabled()) logger.debug("Checking if another iteration of the master is in cache "+collCri.getMasterReference());
		// Matching by master lets a delete carrying an older iteration still remove whichever
		// iteration is cached.
		if (collCriNMasterHash.containsKey(collCri.getMasterReference())) {
			toRemove = true;
		}

        if (logger.isDebugEnabled()) logger.debug(" isPresent "+toRemove);

		if (toRemove) {
			if (logger.isDebugEnabled()) logger.debug(" Removing Entry from local cache"+collCri);
			// Three removals happen: the given rule's own entry, the master mapping, and the
			// iteration that master pointed to. For cached iteration B of master M, deleting A
			// removes nothing under A, then removes M→B, then removes B→vaults.
			oldVaultList = (ArrayList)ruleVaultHash.remove(collCri);
			CollectionCriteria oldCollCri = (CollectionCriteria)collCriNMasterHash.remove(collCri.getMasterReference());
			if (oldCollCri!=null) {
				if (logger.isDebugEnabled())logger.debug("REmoving the non latest iteration from the map"+oldCollCri);
				ruleVaultHash.remove(oldCollCri);
			}
		}

		if (logger.isDebugEnabled()) logger.debug(" AFTER REMOVAL ruleVaultHash " +ruleVaultHash);
		if (logger.isDebugEnabled()) logger.debug(" AFTER REMOVAL collCriNMasterHash " +collCriNMasterHash);

		// The history records the listener id, the rule from the message, and the vault list
		// removed under that exact rule. That list is null when the rule had no entry of its own.
		cacheHisVal.add(0, new Integer(evenetListenerId));
		cacheHisVal.add(1, collCri);
		cacheHisVal.add(2, oldVaultList);

		// When two changes land in the same millisecond, for example at 5000, the first is stored
		// at 5000 and the second at 5001.
		long curTime = System.currentTimeMillis();
		while (cacheHistoryMap.containsKey(new Long(curTime))) {
			curTime++;
		}

		// The key is the current time in milliseconds, moved past any key already in use.
		// gcForCacheHistory uses it to drop entries older than cleanupDelay, and
		// rollbackReplCache walks the entries in this time order.
		cacheHistoryMap.put(new Long(curTime), cacheHisVal);

		printCacheHistory();
	}

	/** This method does updating beased on the modification messages. */
	private void updateToLocalCache(CollectionCriteria collCri, int evenetListenerId)
        throws WTException {
		// Handles both add and update. The rule's vault list comes from the database, and any
		// cached iteration of the same master is replaced.
		if (logger.isTraceEnabled()) logger.trace(" In updateToLocalCache with collCri "+collCri+" and listenerId "+evenetListenerId);

		int toReplace_masterInHash = 0;
		ArrayList cacheHisVal = new ArrayList(3);

		if (logger.isDebugEnabled()) logger.debug(" Getting object for "+((CollectionCriteria)collCri));

		if (logger.isDebugEnabled()) logger.debug(" B4 ADDITION ruleVaultHash " +ruleVaultHash);
		if (logger.isDebugEnabled()) logger.debug(" B4 ADDITION collCriNMasterHash " +collCriNMasterHash);

		try {

			if (logger.isDebugEnabled()) logger.debug(" CollectionCriteria collCri ="+((CollectionCriteria)collCri) + " at time "+System.nanoTime());

			// A null rule changes nothing and writes no history, so a later rollback with this
			// listener id finds no entry.
			if (collCri != null) {

				// get vault list for this collectionCriteria

				ArrayList vaultObj = getVaultsForGivenRule((CollectionCriteria)collCri);
				if (logger.isDebugEnabled()) logger.debug(" Vault corresponding to modified collectionCriteria  " +vaultObj);

				CollectionCriteria prevObj = null;

				ArrayList arr = null;

				// get the master reference
				ObjectReference masterRef = ((CollectionCriteria)collCri).getMasterReference();
				if (logger.isDebugEnabled()) logger.debug(" masterRef =  "+masterRef);

				// The master table decides whether this is a replacement. A rule present in
				// ruleVaultHash but missing from the master table is treated as a new addition.
				if (collCriNMasterHash.containsKey(masterRef)) {
					toReplace_masterInHash = 1;
					if (logger.isDebugEnabled()) logger.debug(" Present into the collCriNMasterHash KEY := "+masterRef);
				}

				// check if a previous entry exists into the hash...
				// if a previous vaultList exists in the hash map then get it..
				if (toReplace_masterInHash == 1) {
					// previous iteration exists, so
					// remove from the collCriNMasterHash the existing value... if exists and
					// replace it with the current entry
					if (logger.isDebugEnabled()) logger.debug(" Replacement for prevEntry ");
					// The old iteration and its vaults are removed from both tables and kept for
					// the history. For master M cached as iteration 1→[V1], an update with
					// iteration 2 linked to V1 and V2 leaves 2→[V1, V2] and records [id, 1, [V1]].
					prevObj = (CollectionCriteria)collCriNMasterHash.get(masterRef);
					arr = (ArrayList)ruleVaultHash.remove(prevObj);
					collCriNMasterHash.remove(masterRef);
				} else {
					if (logger.isDebugEnabled()) logger.debug(" New addition to cache");
				}

				if (logger.isDebugEnabled()) logger.debug(" ListenerId "+evenetListenerId +" oldCollectionCriteria "+prevObj+" arrOld "+arr);

				// The vault list comes fresh from the database through getVaultsForGivenRule, not
				// from the previous entry. An empty list is stored when the rule has no links.
				ruleVaultHash.put(collCri, (vaultObj != null) ? vaultObj : new ArrayList());
				collCriNMasterHash.put(masterRef, collCri);

				if (logger.isDebugEnabled()) logger.debug(" AFTER ADDITION ruleVaultHash " +ruleVaultHash);				
				if (logger.isDebugEnabled()) logger.debug(" AFTER ADDITION collCriNMasterHash " +collCriNMasterHash);

				// for rollback Support
				cacheHisVal.add(0, new Integer(evenetListenerId));
				// For a first add, index 1 and index 2 stay null. Undoing that update then only
				// stops at the entry, while undoing the add removes the new rule.
				cacheHisVal.add(1, prevObj);
				cacheHisVal.add(2, arr);

				long curTime = System.currentTimeMillis();
				while (cacheHistoryMap.containsKey(new Long(curTime))) {
					curTime++;
				}

				// Stored with the same unique-millisecond key scheme used by removeFromLocalCache.
				cacheHistoryMap.put(new Long(curTime), cacheHisVal);
				printCacheHistory();
			}
		} catch (Exception e) {

			// Any failure is rethrown as WTException. performCacheUpdate then logs and drops it.
			logger.error(" ERROR !!! in updating RuleCache "+e.getMessage(), e);

			throw new WTException(e);
		}
	}


	/** Get the replica vault for a rule from the DB directly */
	private ArrayList getVaultsForGivenRule(CollectionCriteria collCri)
		throws WTException{
		// Reads a rule's linked CriteriaSupportData from the database, without duplicates. Returns
		// null when the rule has no links.
		if (logger.isTraceEnabled()) logger.trace(" getVaultsForGivenRule with CollectionCriteria "+collCri);

		ArrayList vaultList = null;
		MethodContext oldMc = null;

		try {
            // getContext throwing MethodServerException means no method context is active on this
            // thread. One is then created and unregistered in the finally block.
            MethodContext.getContext();
		} catch (MethodServerException mse) {
			if (logger.isDebugEnabled()) logger.debug(" Could not get existing MethodContext so creating new one");

			oldMc = new MethodContext((String) null, (Object) null);
		}

		// newContext installs a fresh session context and returns the previous one, which
		// setContext restores in the finally block.
		SessionContext oldSc = SessionContext.newContext();

		boolean accessEnforced = false;
        if (logger.isDebugEnabled()) logger.debug(" Setting accessEnforced to false");
		accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {

			QueryResult qr = null;

			// Navigates the theCriteriaSupportData role of CriteriaSupportDataLink, which returns
			// the linked objects rather than the link rows.
			qr = PersistenceHelper.manager.navigate(collCri, "theCriteriaSupportData", CriteriaSupportDataLink.class);

			while (qr.hasMoreElements()) {
				CriteriaSupportData csData = (CriteriaSupportData)qr.nextElement();
				if (logger.isDebugEnabled()) logger.debug(" CriteriaSupportData csData = "+csData +" for given CollCri "+ collCri);
				if (vaultList == null) {
					vaultList = new ArrayList();
				}
				if (!vaultList.contains(csData)) {
					vaultList.add(csData);
				}
			}

            if (logger.isDebugEnabled()) logger.debug(" Vaults corresponding to CollectionCriteria : " + vaultList);

		} finally {
            if (logger.isDebugEnabled()) logger.debug(" Unsetting the AccessEnforce check.");
			// Access enforcement is restored first, then the session, and then only a method
			// context created by this method is unregistered. A context that already existed is
			// left alone.
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);

			// reset session
			SessionContext.setContext(oldSc);
			if (oldMc != null)
				oldMc.unregister();

		}

        if (logger.isDebugEnabled()) logger.debug(" Returning the vaults corresponding to given collectionCriteia " + vaultList);

		if (vaultList != null) {
			if (logger.isDebugEnabled()) logger.debug(" Vaults "+vaultList.toString());
		}

		return vaultList;
	}

	/** Get the replica vault for a rule from the DB directly */
	private Object[] getVaultsForGivenRuleAndCheckMultipleVault(CollectionCriteria collCri)
		throws WTException{
		// Returns a two-element array. Element 0 is the name of a site that two of the rule's
		// vaults share, or null. Element 1 is the deduplicated vault list, or null when the rule
		// has no links.
		if (logger.isTraceEnabled()) logger.trace(" In getVaultsForGivenRuleAndCheckMultipleVault with CollectionCriteria "+collCri);

		ArrayList vaultList = null;
		MethodContext oldMc = null;

		// Maps each site reference to the last vault seen at that site. A non-null return from put
		// means the site was already present.
		HashMap temp_map = new HashMap();
		// this is return value ... first object checks for duplicate vault and second object returns the vaultlist for this rule.
		Object[] multipleVaultAndVaultList = new Object[2];
		multipleVaultAndVaultList[0] = null;
		multipleVaultAndVaultList[1] = null;

		// Same context handling as getVaultsForGivenRule: a method context is created only if none
		// is active, and a fresh session context is used with access checks off.
		try {
            MethodContext.getContext();
		} catch (MethodServerException mse) {
			if (logger.isDebugEnabled()) logger.debug(" Could not get existing MethodContext so creating new one");

			oldMc = new MethodContext((String) null, (Object) null);
		}

		SessionContext oldSc = SessionContext.newContext();

		boolean accessEnforced = false;
        if (logger.isDebugEnabled()) logger.debug(" Setting accessEnforced to false");
		accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

		try {
			QueryResult qr = null;

			qr = PersistenceHelper.manager.navigate(collCri, "theCriteriaSupportData", CriteriaSupportDataLink.class);

			while (qr.hasMoreElements()) {
				CriteriaSupportData csData = (CriteriaSupportData)qr.nextElement();
                if (logger.isDebugEnabled()) logger.debug(" CriteriaSupportData csData = "+csData +" for given CollCri "+ collCri);
				//checking for duplicate vaults per same site...
				if ((CriteriaSupportData)temp_map.put(((ReplicaVault)csData).getSiteReference(), csData) != null) {
					multipleVaultAndVaultList[0] = ((ReplicaVault)csData).getSite().getName();
				}
				if (vaultList == null) {
					vaultList = new ArrayList();
				}
				if (!vaultList.contains(csData)) {
					vaultList.add(csData);
				}
			}

            if (logger.isDebugEnabled()) logger.debug(" Vaults corresponding to CollectionCriteria : " + vaultList);
            if (vaultList != null) {
                if (logger.isDebugEnabled()) logger.debug(" Vaults "+vaultList.toString());
			}
			// Set only after the loop completes. If navigation fails, the exception propagates
			// after the finally block and no array is returned.
			multipleVaultAndVaultList[1] = vaultList;

		} finally {
            if (logger.isDebugEnabled()) logger.debug(" Unsetting the AccessEnforce check.");
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);

			// reset session
			SessionContext.setContext(oldSc);
			if (oldMc != null)
				oldMc.unregister();
		}

		return multipleVaultAndVaultList;
	}

	/** Should this method server queue predictive rule queue? */
	public static boolean predReplQueueThisHost() {
        // Decides whether this host should run the predictive caching queue. Returns false unless
        // queues are enabled here, true when the queue does not exist yet, and false when the
        // lookup throws.
        if (logger.isDebugEnabled()) logger.debug(" In predReplQueueThisHost");

		if (EXECUTE_QUEUES) {
			try {
				// is this a predictive rule replication queue host?!
				QueueMonitorHelper qmh = new QueueMonitorHelper();
				WtQueue wtQue = QueueMonitorHelper.getWtQueue(PREDICTIVE_CACHING_QUEUE_NAME, ScheduleQueue.class);
				if (wtQue == null)
					return true;
				// Once the queue exists, QueueMonitorHelper makes the decision for this queue and
				// host.
				return qmh.thisQueueThisHost(PREDICTIVE_CACHING_QUEUE_NAME, wtQue);

			} catch (WTException e) {
				return false;
			}
		}
		return false;
	}

	/** For internal testing */
	private Persistable createWTPart(String id)
		throws WTException {
		// Finds the first WTPart whose master id equals id. It returns null when there is none and
		// does not create anything.
		Persistable object_found = null;

		try {

			QuerySpec qs = new QuerySpec(WTPart.class);
			qs.appendWhere(
				new SearchCondition(
				WTPart.class,
				"masterReference.key.id",

				SearchCondition.EQUAL,
				new Long(id)));

			// new Long(id) throws NumberFormatException for non-numeric text. That exception is
			// caught by the general catch and wrapped as a WTException.
			QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec)qs);
			if (null != qr && qr.hasMoreElements())
				object_found = (Persistable)qr.nextElement();
		} catch (WTException wte) {

			wte.printStackTrace();

			throw new WTException(wte, "[ERROR] Cannot fetch WTPART object");
		} catch (Exception e) {

			e.printStackTrace();

			throw new WTException(e, "[ERROR] Cannot get the WTPart");
		}
		printOnDebug("returning a part"+object_found);
		return object_found;
	}

	/** For internal testing....*/
	private ReplicaVault getReplicaVault(String siteName)
		throws WTException {

		// Finds a ReplicaVault by exact name and returns the first match, or null when none has
		// that name.
		QuerySpec qs = new QuerySpec(ReplicaVault.class);
		qs.appendWhere(
			new SearchCondition(
			ReplicaVault.class,
			"name",
			SearchCondition.EQUAL,
			siteName));
		QueryResult qr = PersistenceHelper.manager.find(qs);
		if (!qr.hasMoreElements())
			return null;
		else
			return (ReplicaVault)qr.nextElement();
	}

	/** Check if the rule duplicates a rule already in the cache.

	  * Given a CollectionCriterion and a replica vault:
	  * 1. Get all the cached collectionCriteria of the vault's site.
	  * 2. Collect the object type, life cycle state and context criteria of the given rule.
	  * 3. Compare them with those of each enabled cached rule of another master.
	  * 4. Throw WTDuplicateReplRuleException for a duplicate.
	  */
	public boolean checkIfRuleExists(CollectionCriteria cc, ReplicaVault vault)
		throws WTException {
		// Compares rule cc with every enabled cached rule of vault's site that belongs to another
		// master. Duplicates are built up in three stages: object type, then context, then life
		// cycle state.
		if (logger.isTraceEnabled()) logger.trace(" In checkIfRuleExists with CollectionCriteria "+cc+" replicaVault "+vault);

		boolean does_rule_exist = false;
		// The comparison set is every cached rule linked to any remote vault of the vault's site,
		// not only rules linked to this vault.
		ArrayList collCriList = getRulesForGivenSite(vault.getSiteReference());

		if (logger.isDebugEnabled()) logger.debug(" Given CollectionCriterion to be checked for duplication is " +cc);
		if (logger.isDebugEnabled()) logger.debug(" Cached CollectionCriterions are "+collCriList);

		// No cached rules for the site, or a null rule, means there is nothing to compare, so the
		// result is false.
		if (collCriList == null || cc == null) {
			return does_rule_exist;
		}

        if (logger.isDebugEnabled()) logger.debug(" Cached CollectionCriterions are " +collCriList.toString());

		int collCriListSize = collCriList.size();

		if (collCriListSize <= 0) {
            if (logger.isDebugEnabled()) logger.debug(" No rules are available so returning false");
			return does_rule_exist;
		}

		// CriterionObjects
		ArrayList new_object_type_criteria = new ArrayList();
		ArrayList new_lifecycle_criteria = new ArrayList();
		ArrayList new_context_criteria = new ArrayList();

		// 2. The new rule
		if (logger.isDebugEnabled()) logger.debug(" Collecting the criterion objects for "+cc);

		// supports multiple criterion objects of the same type
		CriterionObject[] criterionObjectsFCc = cc.getCriterionObjects();
		// Criterion objects are sorted into three lists by definition name. Other kinds of
		// criteria play no part in duplicate detection.
		if (null != criterionObjectsFCc) {
			int cOLen = criterionObjectsFCc.length;
			for (int i=0; i<cOLen;i++) {
				String baseCritDefName = criterionObjectsFCc[i].getDefinition().getName();
				if (null != baseCritDefName) {
					if (baseCritDefName.equals("object-type")) {
						new_object_type_criteria.add(criterionObjectsFCc[i]);
					}
					if (baseCritDefName.equals("lifecycle-state")) {
						new_lifecycle_criteria.add(criterionObjectsFCc[i]);
					}
					if (baseCritDefName.equals("context-id")) {
						new_context_criteria.add(criterionObjectsFCc[i]);
					}
				}
			}
		}

		// 2.1. Initializations ....
		if (logger.isDebugEnabled()) logger.debug(" Object_type "+new_object_type_criteria+" lifeCycle state type "+new_lifecycle_criteria+" context type "+new_context_criteria);

		//1. iterate through the cached collcriList and check for duplcation..
		java.util.Iterator coll_criterions_it = collCriList.iterator();

		// Collects the duplicate details of every cached rule judged a duplicate. The final
		// message is built from this list.
		ArrayList duplicate_criterion_object_list_outer = null;

		while (coll_criterions_it.hasNext()) {

			boolean is_duplicate = false;

			ArrayList duplicate_criterion_object_list_inner = null;

			boolean context_already_present = false;
			boolean object_type_already_present = false;
			boolean lc_already_present = false;
			// 2.2 The Existing rule
			CollectionCriteria old_coll_criteria = (CollectionCriteria)coll_criterions_it.next();

			// if the criteria is disabled, just ignore it while checking from the cache ...
			if (!old_coll_criteria.isEnabled()) {
                // A disabled cached rule is skipped, so it never blocks a new rule.
                logger.warn("No need to compare with a disabled criteria ");
				continue;
			}

			WTReference orig_master_reference = old_coll_criteria.getMasterReference();
			ObjectReference master_reference = cc.getMasterReference();

			if (logger.isDebugEnabled()) logger.debug(" coll_criteria "+old_coll_criteria +"coll_cri "+cc);
			if (logger.isDebugEnabled()) logger.debug(" orig_master_reference  "+orig_master_reference+"new master_reference "+master_reference);

			// an iteration of the same rule is not checked against itself
			if (orig_master_reference.equals(master_reference)) {
                if (logger.isDebugEnabled()) logger.debug(" Same CollectionCriterion is being checked for duplication so skipping  "+old_coll_criteria.getName());
				continue;
			}

			//setting up a list of relationship
			ArrayList rules_object_type_criteria = new ArrayList();
			ArrayList rules_lifecycle_criteria = new ArrayList();
			ArrayList rules_context_criteria = new ArrayList();

			if (logger.isDebugEnabled()) logger.debug(" Collecting criterion objects for "+old_coll_criteria);

			// supports multiple criterion objects of the same type
			CriterionObject[] criterionObjectsOldClc = old_coll_criteria.getCriterionObjects();
			if (null != criterionObjectsOldClc) {
				int cOOLen = criterionObjectsOldClc.length;
				for (int i=0; i<cOOLen;i++) {
					String baseCritDefName = criterionObjectsOldClc[i].getDefinition().getName();
					if (null != baseCritDefName) {
						if (baseCritDefName.equals("object-type")) {
							rules_object_type_criteria.add(criterionObjectsOldClc[i]);
						}
						if (baseCritDefName.equals("lifecycle-state")) {
							rules_lifecycle_criteria.add(criterionObjectsOldClc[i]);
						}
						if (baseCritDefName.equals("context-id")) {
							rules_context_criteria.add(criterionObjectsOldClc[i]);
						}
					}
				}
			}

            if (logger.isDebugEnabled()) logger.debug(" rules_object_type_criteria " + rules_object_type_criteria + " " + "rules_lifecycle_criteria " + rules_lifecycle_criteria + " rules_context_criteria " + rules_context_criteria);

				//checking for ObjectType LT values
				if (rules_object_type_criteria != null && rules_object_type_criteria.size() > 0) {
						//checking with the newly added collectionCriterions object type
					for (Iterator rot_it = rules_object_type_criteria.iterator(); rot_it.hasNext();) {
						CriterionObject old_crit = (CriterionObject)rot_it.next();
						for (Iterator not_iter = new_object_type_criteria.iterator(); not_iter.hasNext();) {
							CriterionObject new_crit = (CriterionObject)not_iter.next();

                            if (logger.isDebugEnabled()) logger.debug(" Checking object type duplication between "+old_crit+" and "+new_crit);

							// The existing rule's criterion is passed as the source and the new
							// rule's as the target. The source's include-descendants flag
							// therefore decides whether subtypes count.
							ArrayList string_value_objects = checkObjectTypeCriteriaMatch(old_crit, new_crit);
                            if (logger.isDebugEnabled()) logger.debug(" string_value_objects " +string_value_objects);
							if (string_value_objects != null && string_value_objects.size() > 0) {
                                if (logger.isDebugEnabled()) logger.debug(" string_value_objects " +string_value_objects.toString());
								object_type_already_present = true;
                                if (logger.isDebugEnabled()) logger.debug(" object_type_already_present = true");
								// Any overlapping object type marks the cached rule as a duplicate
								// so far, and records the shared type names.
								is_duplicate = true;
                                if (logger.isDebugEnabled()) logger.debug(" is_duplicate = true");
								DuplicateCriterionObject duplicateOb = new DuplicateCriterionObject(string_value_objects, OBJECT_TYPE_DUPLICATE);
								if (duplicate_criterion_object_list_inner == null)
									duplicate_criterion_object_list_inner = new ArrayList();
								duplicate_criterion_object_list_inner.add(duplicateOb);
								if (logger.isDebugEnabled()) logger.debug(" duplicate_criterion_object_list_inner "+ duplicate_criterion_object_list_inner.toString());
							}
						}
					}

					// Context and life cycle state are examined only after an object-type overlap.
					// Rules with disjoint types are never duplicates.
					if (object_type_already_present == true)  {
                        if (logger.isDebugEnabled()) logger.debug(" Setting context_check_required = true");

						// check context...
						boolean context_check_required = true ;

						if (context_check_required == true) {
                            if (logger.isDebugEnabled()) logger.debug(" Now checking for context duplication");

							//process context duplication here....
							boolean no_context_criterion_in_existing_rule = false;
							boolean no_context_criterion_in_new_rule = false;
							no_context_criterion_in_existing_rule = (rules_context_criteria == null || rules_context_criteria.size() <= 0 );
							no_context_criterion_in_new_rule = (new_context_criteria == null || new_context_criteria.size() <= 0);

                            if (logger.isDebugEnabled()) logger.debug(" no_context_criterion_in_existing_rule "+no_context_criterion_in_existing_rule+ " no_context_criterion_in_new_rule "+no_context_criterion_in_new_rule);

							// Context is compared only when both rules have context criteria. If
							// either lacks them, this block is skipped and is_duplicate stays true
							// from the object-type match. Only the object-type entry then reaches
							// the outer list, which alone does not trigger the exception.
							if (!no_context_criterion_in_existing_rule && !no_context_criterion_in_new_rule) {
								boolean context_already_present1 = false;
								//processing for context is here
								for (Iterator rq_it = rules_context_criteria.iterator(); rq_it.hasNext();) {
									CriterionObject old_crit = (CriterionObject)rq_it.next();
									for (Iterator nq_it = new_context_criteria.iterator(); nq_it.hasNext();) {
										CriterionObject new_crit = (CriterionObject)nq_it.next();

                                        if (logger.isDebugEnabled()) logger.debug(" Checking duplication between rule_context_criterion_object "+old_crit+" and new_context_criterion_object "+new_crit);

										ArrayList duplicate_context_criterion_list = checkContextCriterionMatch(old_crit, new_crit);
                                        if (logger.isDebugEnabled()) logger.debug(" duplicate_context_criterion_list"+duplicate_context_criterion_list );

										//group the context common values and make a string..
										if (duplicate_context_criterion_list != null && duplicate_context_criterion_list.size() > 0) {
                                            if (logger.isDebugEnabled()) logger.debug(" Setting context_already_present = true with "+duplicate_context_criterion_list.toString());

											context_already_present = true;
											context_already_present1 = true;

											DuplicateCriterionObject duplicateOb = new DuplicateCriterionObject(duplicate_context_criterion_list, CONTEXT_DUPLICATE);
											if (duplicate_criterion_object_list_inner == null)
												duplicate_criterion_object_list_inner = new ArrayList();
											duplicate_criterion_object_list_inner.add(duplicateOb);

											if (logger.isDebugEnabled()) logger.debug(" duplicate_criterion_object_list_inner "+duplicate_criterion_object_list_inner.toString());

										} else {
											// is_duplicate is set back to false by a context pair
											// that does not match. It is settled after the loops
											// from whether any pair matched.
											if (logger.isDebugEnabled()) logger.debug(" Setting is_duplicate = false ");
											is_duplicate = false;
										}
									}
								}

								// After the context loops, the cached rule remains a duplicate
								// exactly when at least one context pair matched.
								is_duplicate = context_already_present1;

								// check this as well..
								if (context_already_present1 == true) {
                                    if (logger.isDebugEnabled()) logger.debug(" setting lifecycle_state_check_required = true");

									boolean lifecycle_state_check_required = true;//for future extension

									boolean no_lc_criterion_in_existing_rule = false;
									boolean no_lc_criterion_in_new_rule = false;

									no_lc_criterion_in_existing_rule = (rules_lifecycle_criteria == null || rules_lifecycle_criteria.size() <= 0);
									no_lc_criterion_in_new_rule = (new_lifecycle_criteria == null || new_lifecycle_criteria.size() <= 0);

                                    if (logger.isDebugEnabled()) logger.debug(" no_lc_criterion_in_existing_rule "+no_lc_criterion_in_existing_rule+" no_lc_criterion_in_new_rule "+no_lc_criterion_in_new_rule);

									//checking for LC States.
									if (lifecycle_state_check_required == true) {
										// Four cases follow. Both rules have state criteria:
										// compare them. Only the existing rule has them: disable
										// it. Only the new rule has them: report its state.
										// Neither has them: report ALL.
										if (!no_lc_criterion_in_existing_rule) {
											if (!no_lc_criterion_in_new_rule) {
												boolean lc_already_present1 = false;

												for (Iterator rlc_it = rules_lifecycle_criteria.iterator(); rlc_it.hasNext(); ) {
													CriterionObject old_crit = (CriterionObject)rlc_it.next();
                                                    for (Iterator nc_it = new_lifecycle_criteria.iterator(); nc_it.hasNext(); ) {
                                                        CriterionObject new_crit = (CriterionObject)nc_it.next();
                                                        if (logger.isDebugEnabled()) logger.debug(" Checking duplication between rule_lc_state_criterion_object " +old_crit+" and new_lc_state_criterion_object_iter "+nc_it);
														// States are matched by exact value equality, and
														// each matching pair is recorded as a life-cycle
														// duplicate.
														ArrayList duplicate_life_cycle_list = checkLifeCycleStateCriterionMatch(old_crit, new_crit);
														if (duplicate_life_cycle_list != null && duplicate_life_cycle_list.size() > 0) {
															if (logger.isDebugEnabled()) logger.debug(" Setting lc_already_present = true; with "+duplicate_life_cycle_list.toString());

															lc_already_present = true;
															lc_already_present1 = true;

															DuplicateCriterionObject duplicateOb = new DuplicateCriterionObject(duplicate_life_cycle_list, LIFE_CYCLE_STATE_DUPLICATE);
															if (duplicate_criterion_object_list_inner == null)
																duplicate_criterion_object_list_inner = new ArrayList();
															duplicate_criterion_object_list_inner.add(duplicateOb);
															if (logger.isDebugEnabled()) logger.debug(" duplicate_criterion_object_list_inner "+duplicate_criterion_object_list_inner.toString());

														} else {
															if (logger.isDebugEnabled()) logger.debug(" Setting is_duplicate = false ");
															is_duplicate = false;
														}
													}
												}

												// A state overlap means a match on all three stages,
												// so does_rule_exist becomes true.
												if (lc_already_present1 == true) {
													does_rule_exist = true;
                                                    if (logger.isDebugEnabled()) logger.debug(" Setting does_rule_exist = true;");
													// With CHECK_AGAINST_ALL_RULES false, this rule's
													// duplicates are recorded and break then ends the
													// walk over cached rules.
													if (!CHECK_AGAINST_ALL_RULES) {
                                                        if (logger.isDebugEnabled()) logger.debug("CHECK_AGAINST_ALL_RULES is false so breaking here  ");
														if (is_duplicate == true) {
															if (duplicate_criterion_object_list_outer == null)
																duplicate_criterion_object_list_outer = new ArrayList();
															// Before stopping early, this rule's collected
															// duplicates are copied to the outer list. Without
															// that, the break would skip the copy after the
															// loop.
															duplicate_criterion_object_list_outer.addAll(duplicate_criterion_object_list_inner);
														}
														break;
													}
												}

											} else {// the new rule covers all life cycle states, so the existing specific rule is disabled

                                                logger.debug(" Disabling the earlier Rule since the new rule is overwriting it in terms of general LC state - ALL");

												// The new rule accepts every state, so the existing
												// rule is switched off through the collection
												// service. This changes a stored rule during a
												// validation call, and is_duplicate stays true.
												CollectionHelper.service.setEnabled(old_coll_criteria, false);
											}
										} else {
                                            if (logger.isDebugEnabled()) logger.debug(" It means that there is no LC state criterion in the Existing rule ");

											//if there is no_lc_criterion_in_existing_rule
											DuplicateCriterionObject duplicateOb = null;

											// When neither rule restricts life cycle state, the
											// literal ALL is recorded as the shared state.
											if (no_lc_criterion_in_new_rule) {
                                                logger.debug(" Adding LC state as ALL to duplicate_lc_state_list ");
												ArrayList duplicate_lc_state_list = new ArrayList(1);
                                                duplicate_lc_state_list.add("ALL");
												duplicateOb = new DuplicateCriterionObject(duplicate_lc_state_list, LIFE_CYCLE_STATE_DUPLICATE);
												if (logger.isDebugEnabled()) logger.debug(" duplicate_criterionObject "+duplicateOb.toString());
											} else {
                                                if (logger.isDebugEnabled()) logger.debug(" no_lc_criterion_in_new_rule " +no_lc_criterion_in_new_rule);

												String lc_state_value = null;
												// the new rule has life cycle state criteria while the existing rule covers all states:
												// this should be flagged as a potential duplicate...
												for (Iterator new_lc_state_criterion_object_iter = new_lifecycle_criteria.iterator(); new_lc_state_criterion_object_iter.hasNext();) {
													CriterionObject new_crit = (CriterionObject)new_lc_state_criterion_object_iter.next();

													InputValue[] inputs = new_crit.getInputs();
													ArrayList new_valList = null;

													int iInputLen = inputs.length;
                                                    int inputCount = 0;
                                                    boolean found = false;

													while(inputCount < iInputLen && !found) {
														if (inputs[inputCount].getName().equals("lifecycle-state")) {
															found = true;
															new_valList = inputs[inputCount].getValueObjectList();
                                                            if (logger.isDebugEnabled()) logger.debug("new_valList " +new_valList);
                                                            if ( new_valList !=null) {
                                                                if (logger.isDebugEnabled()) logger.debug(" " +new_valList.toString());
															}
														}
                                                        inputCount++;
													}

													// Each new state criterion is expected to have an
													// input named lifecycle-state. Otherwise new_valList
													// is null at this point.
													int valListSize = new_valList.size();
                                                    for (int valCount = 0; valCount < valListSize; valCount++) {
														StringValueObject val_obj = (StringValueObject)new_valList.get(valCount);
														String value_string = val_obj.getString();
														if (logger.isDebugEnabled()) logger.debug(" String value_string = "+value_string);
														if (null != value_string) {
															lc_state_value = value_string;
                                                            if (logger.isDebugEnabled()) logger.debug(" lc_state_value = value_string " +lc_state_value);
														}
													}
												}

												if (lc_state_value != null) {
													ArrayList state = new ArrayList(1);
													state.add(lc_state_value);
													duplicateOb = new DuplicateCriterionObject(state, LIFE_CYCLE_STATE_DUPLICATE);
													if (logger.isDebugEnabled()) logger.debug(" duplicate_criterionObject =  "+duplicateOb.toString());
												}
											}

											//Adding into the list
											if (duplicate_criterion_object_list_inner == null) {
                                                logger.debug(" Creating new duplicate_criterion_object_list_inner ");
												duplicate_criterion_object_list_inner = new ArrayList();
											}
                                            if (logger.isDebugEnabled()) logger.debug(" Adding duplicate_criterionObject " +duplicateOb.toString());
											duplicate_criterion_object_list_inner.add(duplicateOb);
											if (logger.isDebugEnabled()) logger.debug(" duplicate_criterion_object_list_inner now is "+ duplicate_criterion_object_list_inner.toString());
										}
									}
								}
							} //If there is no_context_criterion_in_existing_rule

						}
					}
				}
				if (logger.isDebugEnabled()) logger.debug("  is_duplicate "+is_duplicate);


				// Only a cached rule still flagged as a duplicate after all stages contributes its
				// details to the outer list.
				if (is_duplicate == true) {
					// OUTER list collects all the inner duplicates
					if (duplicate_criterion_object_list_outer == null)
						duplicate_criterion_object_list_outer = new ArrayList();
					duplicate_criterion_object_list_outer.addAll(duplicate_criterion_object_list_inner);
					if (logger.isDebugEnabled()) logger.debug(" duplicate_criterion_object_list_outer "+duplicate_criterion_object_list_outer.toString());
				}
		}

		// No recorded duplicates means the rule is accepted, and false is returned right away.
		if (duplicate_criterion_object_list_outer != null && duplicate_criterion_object_list_outer.size() > 0) {
			String object_type_duplicate_string = null;
			StringBuffer context_type_duplicate_str_buff = null;
			String context_type_duplicate_string = null;
			String lc_state_duplicate_string = null;

			Iterator duplicate_criterion_object_it = duplicate_criterion_object_list_outer.iterator();
			while (duplicate_criterion_object_it.hasNext()) {
				Object duplicateTmp = duplicate_criterion_object_it.next();
				DuplicateCriterionObject duplicateOb = (DuplicateCriterionObject)duplicateTmp;

				ArrayList crit_objs_values_str_arl = duplicateOb.getCriterionObjectValueString();

				if (logger.isDebugEnabled()) logger.debug(" criterion_objects_value_string "+crit_objs_values_str_arl.toString());

				int dupliObReason = duplicateOb.getDuplicationReason();
				if (logger.isDebugEnabled()) logger.debug(" int duplication_reason  "+dupliObReason);

				try {
					// Each case overwrites its string, so the message shows the values of the last
					// entry of each kind. Two object-type entries, [X] then [Y], leave only [Y].
					switch (dupliObReason) {
						case OBJECT_TYPE_DUPLICATE:
							object_type_duplicate_string = (crit_objs_values_str_arl.toString());
							if (logger.isDebugEnabled()) logger.debug(" object_type_duplicate_string "+object_type_duplicate_string);
							break;
						case LIFE_CYCLE_STATE_DUPLICATE:
							lc_state_duplicate_string = (crit_objs_values_str_arl.toString());
							if (logger.isDebugEnabled()) logger.debug(" lc_state_duplicate_string "+lc_state_duplicate_string);
							break;
						case CONTEXT_DUPLICATE:
							//context from objectref
							Iterator crit_objs_values_str_arl_it2 = crit_objs_values_str_arl.iterator();
							while( crit_objs_values_str_arl_it2.hasNext()) {
								String s = (String)crit_objs_values_str_arl_it2.next();
								// Each context value is a reference string that is resolved to its
								// container so its name can be shown. The names are appended with
								// no separator, so containers L and P give LP. A resolution
								// failure is logged and that entry is skipped.
								Persistable objectr = new ReferenceFactory().getReference(s).getObject();
									String c_name = ((WTContainer)objectr).getName();
								if (context_type_duplicate_str_buff == null)
									context_type_duplicate_str_buff = new StringBuffer();
								context_type_duplicate_str_buff.append(c_name);
							}
							if (logger.isDebugEnabled()) logger.debug(" context_type_duplicate_str_buff "+context_type_duplicate_str_buff);
							if (context_type_duplicate_str_buff != null) {
								context_type_duplicate_string = (context_type_duplicate_str_buff.toString());
								if (logger.isDebugEnabled()) logger.debug(" context_type_duplicate_str_buff "+context_type_duplicate_str_buff.toString());
							}
							break;
					}
				} catch (Exception e) {
					logger.error(e.getLocalizedMessage(), e);
				}

			}

			// The localized text built here is only written to the debug log. The exception
			// carries its own parameters instead.
			String dup1 = WTMessage.getLocalizedMessage(RESOURCE, replicationResource.DUPLICATE_RULE, null) + cc.getName();
			String dup4 = null;

			if (object_type_duplicate_string != null)
				dup1 = dup1.concat(" " +WTMessage.getLocalizedMessage(RESOURCE, replicationResource.OBJECT_TYPE, null) + " : " + object_type_duplicate_string);
			if (context_type_duplicate_string != null)
				dup1 = dup1.concat(" "+WTMessage.getLocalizedMessage(RESOURCE, replicationResource.CONTEXT, null) + " : " + context_type_duplicate_string);
			if (lc_state_duplicate_string != null)
				dup1 = dup1.concat(" " +WTMessage.getLocalizedMessage(RESOURCE, replicationResource.LIFE_CYCLE_STATE, null) + " : " + lc_state_duplicate_string);
			dup4 = dup1.concat(" 4" + " : " + vault);

			String msg = dup4;
            logger.debug(" !! WARNING !! " +msg);
			// The exception is thrown only when object type, context and life cycle state strings
			// are all set. In every other case the method ends by returning does_rule_exist.
			if ((object_type_duplicate_string != null) && (context_type_duplicate_string != null) && (lc_state_duplicate_string != null)) {
				if (logger.isDebugEnabled())
					logger.debug(" Rule (" +cc.getName()+") has duplicate parameters as [Context=" +context_type_duplicate_string + ", Object Type=" +object_type_duplicate_string + ", lifeCycleState= " +lc_state_duplicate_string +" and Target Vault=" +vault.getName() + "].");
				String[] messParams = { cc.getName(), context_type_duplicate_string, object_type_duplicate_string, lc_state_duplicate_string, vault.getName() };
				throw new WTDuplicateReplRuleException(REPLICATION_RESOURCE, "DUPLICATE_REPLICATION_RULE", messParams);
			} else if ((object_type_duplicate_string != null) && (context_type_duplicate_string != null) && (lc_state_duplicate_string != null)) {
				if (logger.isDebugEnabled())
					logger.debug(" Rule (" +cc.getName()+") has duplicate parameters as [Context=" +context_type_duplicate_string + ", Object Type=" +object_type_duplicate_string + ", and Target Vault=" +vault.getName() + "].");
				String[] messParams = { cc.getName(), context_type_duplicate_string, object_type_duplicate_string, vault.getName() };
				throw new WTDuplicateReplRuleException(REPLICATION_RESOURCE, "DUPLICATE_REPLICATION_RULE", messParams);
			}
		} else {
            logger.debug(" Either duplicate_criterion_object_list_outer is Null or does not have any element in it" );
			return false;
		}
		if (logger.isDebugEnabled()) logger.debug("does_rule_exist "+does_rule_exist);
		return does_rule_exist;
	}

	/*  Get all the CollectionCriteria for a particular site.
	  * All the collectionCriteria across all the replicaVaults for a particular Site.
	  */
	private ArrayList<CollectionCriteria> getRulesForGivenSite(WTReference siteReference)
		throws WTException {

		// Collects the cached rules whose vault list contains any remote vault of the site.
		if (logger.isTraceEnabled()) logger.trace(" In getRulesForGivenSite with Site Reference as "+siteReference);

		ArrayList collCriList = new ArrayList();

		Site siteValue = (Site)siteReference.getObject();

		logger.trace(" Collectin vaults for site "+siteValue.getName());

		// The site's vaults come from MasterHelper rather than from the cache, so a vault unknown
		// to the cache is simply never matched.
		Vector replicaVaultArrayList = MasterHelper.service.getRemoteVaults(siteValue);

        if (logger.isDebugEnabled()) logger.debug(" vaults = "+replicaVaultArrayList.toString());

		if (null != replicaVaultArrayList && replicaVaultArrayList.size() > 0) {
			Iterator vaultList_it = replicaVaultArrayList.iterator();
			while (vaultList_it.hasNext()) {
				ReplicaVault vaultValue = (ReplicaVault)vaultList_it.next();
				if (ruleVaultHash != null && ruleVaultHash.size() > 0) {
					Enumeration collCri_enum = ruleVaultHash.keys();
					while (collCri_enum.hasMoreElements()) {
						CollectionCriteria cc = (CollectionCriteria)collCri_enum.nextElement();
						ArrayList arl = (ArrayList) ruleVaultHash.get(cc);

						if (logger.isDebugEnabled()) logger.debug(" vault_list = "+arl +" for CollectionCriteria "+cc);

						// A rule linked to two vaults of the site is added once per vault, so it
						// can appear twice in the result. Every cached value must be a non-null
						// list.
						if (arl.contains(vaultValue)) {
							collCriList.add(cc);
						}
					}
				}
			}
		}

        if (logger.isDebugEnabled()) logger.debug(" Returning rules from getRulesForGivenSite " + collCriList.toString());

		return collCriList;
	}

	/**
	 * Returns the text after the last "|", so "a|b|C" gives "C". Text without a bar is returned
	 * unchanged.
	 */
	private String getClassName(String sourceVal) {
		if (logger.isTraceEnabled()) logger.trace(" In getClassName with "+sourceVal);

		String className = null;
		int index = sourceVal.lastIndexOf("|");
		if (index != -1) {
			className = sourceVal.substring(index+1);

			if (logger.isTraceEnabled()) logger.trace(" returning className = "+className);

			return className;
		} else {
            if (logger.isTraceEnabled()) logger.trace(" returning sourceVal");
			return sourceVal;
		}
	}

	/**
	 * Check ObjectType Criterion Match
	 * @param src_criteria
	 * @param trgt_criteria
	 * @return the duplicated object types
	 * @throws WTException
	 */
	private ArrayList<String> checkObjectTypeCriteriaMatch(CriterionObject src_criteria, CriterionObject trgt_criteria)
		throws WTException{
		// Compares every type value of src_criteria with every type value of trgt_criteria, using
		// only the first input of each. Returns the names of overlapping types, with one entry per
		// overlapping pair.
		if (logger.isTraceEnabled()) logger.trace(" In checkObjectTypeCriteriaMatch with src_criteria : "+src_criteria+" and trgt_criteria : "+trgt_criteria);

		Class src_clz;
		Class trgt_clz;
		TypeDefinitionDefaultView src_defView;
		TypeDefinitionDefaultView trgt_defView;

		String duplicate_object_type = null;
		int nIndex = 0;
		ArrayList duplicate_object_type_list = new ArrayList();

		InputValue[] inputs = src_criteria.getInputs();

		// A criterion with no inputs matches nothing, so the result is an empty list rather than
		// null.
		if (inputs == null) {
            if (logger.isDebugEnabled()) logger.debug(" src_inputs is null so returning " + duplicate_object_type_list.toString());
			return duplicate_object_type_list;
		}

		ArrayList src_valList = inputs[nIndex].getValueObjectList();

		InputValue[] trgt_inputs = trgt_criteria.getInputs();

		//if the taget object type criteria does not specify any object type then return an empty list
		if (trgt_inputs == null) {
            if (logger.isDebugEnabled()) logger.debug(" trgt_inputs is null so returning " + duplicate_object_type_list.toString());
			return duplicate_object_type_list;
		}

		ArrayList trgt_valList = trgt_inputs[nIndex].getValueObjectList();

		try {
			for(Iterator src_valList_it = src_valList.iterator(); src_valList_it.hasNext();) {

				TypeValueObject src_vo = (TypeValueObject)src_valList_it.next();
				String src_sTypeName = src_vo.getType();

				if (logger.isDebugEnabled()) logger.debug(" String src_sTypeName  "+src_sTypeName );

				boolean src_isSoftType = ResolutionUtil.isSoftType(src_sTypeName);

				if (logger.isDebugEnabled()) logger.debug(" boolean src_isSoftType = "+src_isSoftType);

				for(Iterator trgt_valList_it = trgt_valList.iterator(); trgt_valList_it.hasNext();) {
					TypeValueObject trgt_vo = (TypeValueObject)trgt_valList_it.next();
					String trgt_sTypeName = trgt_vo.getType();
					boolean trgt_isSoftType = ResolutionUtil.isSoftType(trgt_sTypeName);
                    if (logger.isDebugEnabled()) logger.debug(" trgt_sTypeName = " + trgt_sTypeName + " trgt_isSoftType =  " + trgt_isSoftType);

					// When both values are soft types, their type definitions are compared by
					// branch, and the target's base class is reported.
					if (src_isSoftType && trgt_isSoftType) {
						src_defView = ResolutionUtil.getTypeDefinitionDefaultViewSoftType(src_sTypeName);
						trgt_defView = ResolutionUtil.getTypeDefinitionDefaultViewSoftType(trgt_sTypeName);

                        if (logger.isDebugEnabled()) logger.debug(" src_defView = "+src_defView+" trgt_defView =  "+trgt_defView);

						boolean ret1 = isAlreadyIncluded(trgt_defView, src_defView, src_vo.isIncludeDescendents());

                        if (logger.isDebugEnabled()) logger.debug(" ret = isAlreadyIncluded "+ret1);

						if (ret1) {
							duplicate_object_type = ResolutionUtil.getBaseClassForSoftType(trgt_defView);
							duplicate_object_type_list.add(duplicate_object_type);
                            if (logger.isDebugEnabled()) logger.debug(" with ret = true :: duplicate_object_type_list "+ duplicate_object_type_list.toString());
						}

					} else {

						// When either value is not a soft type, both are compared as Java classes.
						// A soft type is first reduced to its nearest modeled ancestor class, and
						// the source's class name is reported.
						src_clz = null;
						trgt_clz = null;
						src_defView = null;
						trgt_defView = null;
						if (src_isSoftType) {
							src_defView = ResolutionUtil.getTypeDefinitionDefaultViewSoftType(src_sTypeName);
							src_clz = getModeledClass(src_defView);
							logger.debug("the src object is soft type and its modeled class is: "+src_clz);
						} else {
							src_clz = Class.forName(getClassName(src_sTypeName));
						}
						if (trgt_isSoftType) {
							trgt_defView = ResolutionUtil.getTypeDefinitionDefaultViewSoftType(trgt_sTypeName);
							trgt_clz = getModeledClass(trgt_defView);
							logger.debug("the trgt object is soft type and its modeled class is: "+trgt_clz);
				  		} else {
							trgt_clz = Class.forName(getClassName(trgt_sTypeName));
						}

                        if (logger.isDebugEnabled()) logger.debug(" Class src_clz =  "+src_clz+" trgt_clz =  "+trgt_clz);

						boolean ret2 = isAlreadyIncluded(trgt_clz, src_clz, src_vo.isIncludeDescendents());

                        if (logger.isDebugEnabled()) logger.debug(" ret = isAlreadyIncluded(trgt_clz "+ret2);

						if (ret2) {
							duplicate_object_type = getClassName(src_sTypeName);
							duplicate_object_type_list.add(duplicate_object_type);
                            if (logger.isDebugEnabled()) logger.debug(" with ret = true here  duplicate_object_type_list = "+ duplicate_object_type_list.toString());
						}
					}
				}
			}
		 } catch (ClassNotFoundException cnfe) {
        	logger.error(""+cnfe.getLocalizedMessage(), cnfe);
			throw new WTException(cnfe);
		}

        if (logger.isDebugEnabled()) logger.debug(" Returning ultimately duplicate_object_type_list " + duplicate_object_type_list.toString());

		return duplicate_object_type_list;
	}

	/**
	 * Check life cycle state criteria match
 	 * @param existing_lc_state_criterion
	 * @param newly_added_lc_state_criterion
	 * @return the duplicated life cycle states
	 * @throws WTException
	 */
	private ArrayList<String> checkLifeCycleStateCriterionMatch(CriterionObject existing_lc_state_criterion, CriterionObject newly_added_lc_state_criterion)
		throws WTException {
		// Finds the first input named lifecycle-state on each criterion and reports every exactly
		// equal pair of values. Both criteria must carry such an input, since the lists are used
		// without a null check.
		if (logger.isTraceEnabled()) logger.trace(" In checkLifeCycleStateCriterionMatch with existing_lc_state_criterion "+existing_lc_state_criterion+" newly_added_lc_state_criterion "+newly_added_lc_state_criterion);

		int new_inputs_size = 0;
		int rule_inputs_size = 0;

		ArrayList duplicate_lc_state_list = new ArrayList();

		/** Collect the lifecycle values from Existing rule */
		ArrayList rule_valList = null;
		InputValue[] inputs = existing_lc_state_criterion.getInputs();

        int dupInputsLen = inputs.length;
        int iCount;
        boolean found = false;
        for(iCount = 0; iCount<dupInputsLen && !found; iCount++) {
			if (inputs[iCount].getName().equals("lifecycle-state")) {
                found = true;
				rule_valList = inputs[iCount].getValueObjectList();

                if (logger.isDebugEnabled()) logger.debug(" rule_valList = " + rule_valList);
				if (rule_valList !=null) {
                    if (logger.isDebugEnabled()) logger.debug(" rule_valList :: " + rule_valList.toString());
				}
			}
		}

		rule_inputs_size = rule_valList.size();
		if (logger.isDebugEnabled()) logger.debug("  rule_inputs_size = "+rule_inputs_size);

		/** Collect the lifecycles from Newly_added rule **/
		ArrayList new_valList = null;
		InputValue[] new_inputs = newly_added_lc_state_criterion.getInputs();

        int dupNewInputsLen = new_inputs.length;
        found = false;
        for(iCount = 0; iCount<dupNewInputsLen && !found; iCount++) {
			if (new_inputs[iCount].getName().equals("lifecycle-state")) {
                found = true;
				new_valList = new_inputs[iCount].getValueObjectList();
				if (logger.isDebugEnabled()) logger.debug(" new_valList =  "+new_valList);

				if (new_valList !=null) {
					if (logger.isDebugEnabled()) logger.debug(" new_valList :: " +new_valList.toString());
				}
			}
		}

		new_inputs_size = new_valList.size();
		if (logger.isDebugEnabled()) logger.debug(" new_inputs_size = "+new_inputs_size);

		/**
		  * for RULE definitions which have multiple input values (e.g. lifecycle-state-criterion),
		  * what we need to do here is to make sure that we get only the precisely matching
		  * criterion objects for a RULE... rather than checking for ALL input values!!!
		  ***/
		StringValueObject rule_vo = null;
		StringValueObject new_vo = null;
        // Every pair is compared, so repeated values multiply the matches. Existing [A, A] against
        // new [A] reports A twice.
        for (int rule_valList_iter = 0; rule_valList_iter < rule_inputs_size; rule_valList_iter++) {
			rule_vo = (StringValueObject)rule_valList.get(rule_valList_iter);

			for (int new_valList_iter = 0; new_valList_iter < new_inputs_size; new_valList_iter++) {
				new_vo = (StringValueObject)new_valList.get(new_valList_iter);
				// must match precisely to catch duplicate rules while using 'Copy' functionality!!!
				if (rule_vo.equals(new_vo)) {
					duplicate_lc_state_list.add(new_vo.getString());
                    if (logger.isDebugEnabled()) logger.debug(" duplicate_life_cycle_list " + duplicate_lc_state_list.toString());
				}
			}
		}

        if (logger.isDebugEnabled()) logger.debug(" returning duplicate_life_cycle_list "+duplicate_lc_state_list);

		return duplicate_lc_state_list;
	}

	/**
	 * Check Context Criterion Match
	 * @param existing_criterion
	 * @param newly_added_criterion
	 * @return the duplicated context references
	 * @throws WTException
	 */
	private ArrayList<String> checkContextCriterionMatch(CriterionObject existing_criterion, CriterionObject newly_added_criterion)
		throws WTException {
		// Compares context references when each criterion has exactly one input. It returns the
		// existing reference strings that equal a new one, and an empty list in every other case.
		if (logger.isTraceEnabled()) logger.trace(" In checkContextCriterionMatch with existing_criterion = "+existing_criterion +" newly_added_criterion "+newly_added_criterion);

		//process Input related information
		InputValue[] inputs = existing_criterion.getInputs();

		if (logger.isDebugEnabled()) logger.debug("  existing_inputs = "+inputs);

		ArrayList duplicate_context_list = new ArrayList();

		//for context there should be ONLY one set of inputs.
		//checking with the existing value
		if (inputs != null && inputs.length == 1) {

			InputValue input = inputs[0]; //contextid this is.
			ArrayList existing_valList = input.getValueObjectList();

			int existing_input_size = existing_valList.size();

			if (logger.isDebugEnabled()) logger.debug(" existing_input_size =  "+existing_input_size);

			//processing the new values here
			inputs = newly_added_criterion.getInputs();
			if (inputs != null && inputs.length == 1) {
				//processing the new values here
				input = inputs[0]; //contextid this is.
				ArrayList new_valList = input.getValueObjectList();

				int new_input_size = new_valList.size();

				if (logger.isDebugEnabled()) logger.debug(" new_input_size =  "+new_input_size);

				//comparing here
				for (int i =0; i < existing_input_size; i++) {
					ContextValueObject orig_valObj = (ContextValueObject)existing_valList.get(i);
					for (int j = 0; j < new_input_size; j++) {
						ContextValueObject new_valObj = (ContextValueObject)new_valList.get(j);

						if (logger.isDebugEnabled()) logger.debug(" new_valObj = "+new_valObj +" existing_valObj : "+orig_valObj);

						// References are compared with equals. A match adds the existing
						// reference's toString, which checkIfRuleExists later resolves back into a
						// container name.
						if (orig_valObj.getReference().equals(new_valObj.getReference())) { // in case some contexts like Part and WTPart need to be considered [meaning that they are different] - then compare with class name as well.
							duplicate_context_list.add(orig_valObj.getReference().toString());

							if (logger.isDebugEnabled()) logger.debug(" With match in context criterion duplicate_context_list is "+duplicate_context_list.toString());
						}
					}
				}

				if (logger.isDebugEnabled()) logger.debug(" returning duplicate_context_list as "+duplicate_context_list.toString());

				return duplicate_context_list;

			} else {
                if (logger.isDebugEnabled()) logger.debug(" returning empty duplicate_context_list since no inputs are available ");
				return duplicate_context_list;
			}

		} else {
            if (logger.isDebugEnabled()) logger.debug(" returning empty duplicate_context_list " +duplicate_context_list.toString());
			return duplicate_context_list;
		}

	}

	/**
	 * Two type definitions overlap when they share a branch id. With includeDesc set, they also
	 * overlap when the target is a descendant of the source, when the two share a descendant, or
	 * when the source, having no descendants, is itself a descendant of the target.
	 */
	private boolean isAlreadyIncluded(TypeDefinitionDefaultView trgt_defView, TypeDefinitionDefaultView src_defView, boolean includeDesc)
		throws WTException {
		if (logger.isTraceEnabled()) logger.trace(" In isAlreadyIncluded with trgt_defView "+trgt_defView+" src_defView "+src_defView+" and includeDesc "+includeDesc);

		TypeDefinitionDefaultView src_view;
		TypeDefinitionDefaultView[] src_desc;
		TypeDefinitionDefaultView trgt_view;
		TypeDefinitionDefaultView[] trgt_desc;

		// Equal branch ids are enough, whatever includeDesc is.
		if (trgt_defView.getBranchId() == src_defView.getBranchId()) {
			if (logger.isDebugEnabled()) logger.debug(" trgt_defView.getBranchId() matched "+trgt_defView.getBranchId());
			return true;
		}

		if (includeDesc) {
			src_desc = ResolutionUtil.getDescendents(src_defView.getBranchId());
			trgt_desc = ResolutionUtil.getDescendents(trgt_defView.getBranchId());

            if (logger.isDebugEnabled()) logger.debug(" src_desc = "+src_desc+" trgt_desc = "+trgt_desc);

			if (null != src_desc && src_desc.length > 0) {
				for (int i = 0; i < src_desc.length; i++) {
					src_view = src_desc[i];
                    if (logger.isDebugEnabled()) logger.debug(" src_view "+src_view);
					if (src_view.getBranchId() == trgt_defView.getBranchId()) {
						if (logger.isDebugEnabled()) logger.debug(" trgt_defView.getBranchId()  matched "+trgt_defView.getBranchId());
						return true;
					} else {
						if (trgt_desc != null) {
							for (int j = 0; j < trgt_desc.length; j++) {
								trgt_view = trgt_desc[j];
                                if (logger.isDebugEnabled()) logger.debug(" trgt_view "+trgt_view);
								if (trgt_view.getBranchId() == src_view.getBranchId()) {
                                    if (logger.isDebugEnabled()) logger.debug(" trgt_view.getBranchId()  matched "+trgt_view.getBranchId());
									return true;
								}
							}
						}
					}
				}
			} else if (trgt_desc != null && trgt_desc.length > 0){
				for (int i = 0; i < trgt_desc.length; i++) {
					trgt_view = trgt_desc[i];
                    if (logger.isDebugEnabled()) logger.debug(" trgt_view "+trgt_view);
					if (trgt_view.getBranchId() == src_defView.getBranchId()) {
                        if (logger.isDebugEnabled()) logger.debug("src_defView.getBranchId()  matched "+src_defView.getBranchId());
						return true;
					}
				}
			}


		}

        if (logger.isDebugEnabled()) logger.debug(" Finally in isAlreadyIncluded returning false ");

		return false;
	}

		/**
		 * Check Modeled class already included
		 *
		 * @param trgt_clz
		 * @param src_clz
		 * @param includeDesc
		 * @return boolean
		 */
		private boolean isAlreadyIncluded(Class trgt_clz, Class src_clz, boolean includeDesc) {
		// With includeDesc set, classes overlap when either one is assignable from the other, so a
		// rule on a class and a rule on its subclass match in both orders. Without it, only
		// identical classes match.
		if (logger.isTraceEnabled()) logger.trace(" In isAlreadyIncluded with trgt_clz "+trgt_clz+" src_clz "+src_clz+" includeDesc "+includeDesc);

		if (includeDesc) {
			if ((src_clz.isAssignableFrom(trgt_clz))) {
                    if (logger.isDebugEnabled()) logger.debug(" Here it is matching ");
                   return true;
            }
			//for the case where one of the rule already exists - in which case the super-class rule is being added here...
			if ((trgt_clz.isAssignableFrom(src_clz))) {
				if (logger.isDebugEnabled()) logger.debug(" Here it is matching - one of derived class rule already present");
				return true;
			}
		}
			if (!includeDesc) {
				if (trgt_clz == src_clz) {
					if (logger.isDebugEnabled()) logger.debug(" It is matching here ");
					return(true);
				}
			}

            if (logger.isDebugEnabled()) logger.debug(" Finally in isAlreadyIncluded(Class  returning false");

			return false;
	}

	/** Does the testing.
	  */
	public static void myTest(MethodContext mc)
		throws WTException {
		// Test driver. It looks up a part by a fixed master id, then runs getRules,
		// getVaultForObject and isRulePresentForGivenObjectNVault against a replica vault named
		// tv1. Every exception is printed and swallowed.
		Persistable part = null;

		try {
			printOnDebug("In the main ");
			RulesCacheManager rulesCacheMgrIn = RulesCacheManager.getInstance();

			part = rulesCacheMgrIn.createWTPart ("10125");

			 if (null != part) {
				printOnDebug ("calling getRules");
				rulesCacheMgrIn.getRules(part).toString();
				printOnDebug("out after getRules");
                rulesCacheMgrIn.getVaultForObject(part, null);
				rulesCacheMgrIn.isRulePresentForGivenObjectNVault(part, rulesCacheMgrIn.getReplicaVault("tv1"));
			  }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pairs a list of duplicated values with one of the reason codes, so checkIfRuleExists can
	 * group values by kind when it builds its message.
	 */
	public static class DuplicateCriterionObject {

		private ArrayList<String> criterionObjectValueStringList = null;
		/**
		 * Stays -1 only until a constructor runs. Both constructors overwrite it with the caller's
		 * reason.
		 */
		private int duplicateCriterionType = -1;

		/**
		 * Pass the criterionObjectValueString and the duplication reason
		 **/
		public DuplicateCriterionObject(String criterionObjectValueString, int duplicateCriterionType) {
			// Wraps a single value in a new one-element list.
			criterionObjectValueStringList = new ArrayList<String>();
			criterionObjectValueStringList.add(criterionObjectValueString);
			this.duplicateCriterionType = duplicateCriterionType;
		}

		public DuplicateCriterionObject(ArrayList<String> criterionObjectValueStringList, int duplicateCriterionType) {
			// The values are copied into a new list, so later changes to the caller's list do not
			// affect this object.
			this.criterionObjectValueStringList = new ArrayList<String>();
			this.criterionObjectValueStringList.addAll(criterionObjectValueStringList);
			this.duplicateCriterionType = duplicateCriterionType;
		}

		/**
		 * Returns the internal list itself, not a copy.
		 */
		public ArrayList<String> getCriterionObjectValueString() {
			return criterionObjectValueStringList;
		}

		public int getDuplicationReason() {
			return duplicateCriterionType;
		}

		@Override
		public String toString() {
			String st = "";
			if (criterionObjectValueStringList != null) {
				st = st + criterionObjectValueStringList.toString();
				st = st + "\n duplicateCriterionType "+duplicateCriterionType;
			}
			return st;
		}
	}

	/**
	  * Method to check if the rule already exists in cache.
	  */
	private boolean doesRuleExistInCache(CollectionCriteria criteria)
		throws WTException {
		// Exact-key lookup in ruleVaultHash. Another iteration of the same master does not count.
		// Before the first load, the result is always false.
		logger.trace(" In doesRuleExistInCache");

		boolean exists = false;

		if (ruleVaultHash != null) {
			exists = ruleVaultHash.containsKey(criteria);

            if (logger.isDebugEnabled()) logger.debug(" Does rule exists = "+ exists);
			if (logger.isDebugEnabled()) logger.debug(" Now returning exists " +exists);

			return exists;
		} else {
            if (logger.isDebugEnabled()) logger.debug(" returning Does rule exists =>  false");
			return false;
		}
	}

	/**
	  * For the given softType find the class that is modeled.
	  **/
    private Class getModeledClass(TypeDefinitionDefaultView view)
        throws WTException {

        // Finds the Java class behind a soft type: the first modeled entry in the ancestor array
        // returned by the type definition cache, or the view itself if none is modeled. The class
        // name is taken from the text after the last "|" of its external id.
        Class superClass = null;
        TypeDefinitionDefaultView modeledParentView = view;

        TypeDefinitionDefaultView[] tdf_view = ((AbstractTypeDefinitionCache) StandardTypeDefinitionCache.getInstance()).getAncestors(view.getBranchId());

        int length = tdf_view.length;
        for(int i=0; i<length; i++) {
            if (tdf_view[i].isModeled()) {
                modeledParentView = tdf_view[i];
                break;
            }
        }
        try {
            // A class that cannot be loaded is rethrown as a WTException. That in turn ends
            // checkObjectTypeCriteriaMatch.
            superClass = Class.forName(getClassName(modeledParentView.getExtHid()));
        }
        catch (ClassNotFoundException cnfe) {
            logger.error(""+cnfe.getLocalizedMessage(), cnfe);
            throw new WTException(cnfe);
        }

        return superClass;
    }
	
	/** To check if the predictive rules exists for given versioned object
	**/
	public static boolean isRuleVersionPresent(Versioned versionedObj)
		throws WTException {

		// Queries the database, not the cache, for PredictiveCachingRuleVersion rows whose role B
		// branch id equals the object's branch identifier. Returns true when at least one row
		// exists.
		if (logger.isTraceEnabled()) logger.trace(" In isRuleVersionPresent with object [" +versionedObj+"]");

		boolean isRulesPresentVersion = false;

		QuerySpec qs = new QuerySpec(PredictiveCachingRuleVersion.class);
		qs.appendWhere(
			new SearchCondition(
			PredictiveCachingRuleVersion.class,
			"roleBObjectRef.key.branchId",
			SearchCondition.EQUAL,
			versionedObj.getBranchIdentifier()), new int[] {});

		if (logger.isTraceEnabled()) logger.trace("qs = "+qs);

		QueryResult qr = PersistenceServerHelper.manager.query((StatementSpec)qs);

		if (qr != null && qr.hasMoreElements()) {
			isRulesPresentVersion = true;
		}

		if (logger.isTraceEnabled()) logger.trace("isRulesPresentVersion = "+isRulesPresentVersion);

		return isRulesPresentVersion;
	}
}
