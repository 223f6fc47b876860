/*
 * Runs the server-side handling of alternate representations on containers. Event listeners copy
 * representations and their rules onto new iterations and copies of a container. Other listeners
 * prepare the owning containers for change and validate rules and representations before store,
 * modify and delete. Public methods create representations, replace their definition rules, and
 * look up representations, rules and navigation filters. updateDerivedAlternateRepresentation
 * rebuilds an image container's definition rules from a source container: it parses rule scopes
 * into path strings, turns each path into per-level RuleId values on the source assembly, matches
 * them level by level under the image assembly, then saves the new rules and computes result
 * rules.
 */
package wt.epm.alternaterep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepResultRule;
import wt.conflict.MessageServerHelper;
import wt.enterprise.CopyObjectInfo;
import wt.enterprise.EnterpriseServiceEvent;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.epm.alternaterep.parser.StatementParser;
import wt.epm.alternaterep.parser.ast.SpatialDelegateStatementInfo;
import wt.epm.alternaterep.parser.ast.StatementInfo;
import wt.epm.annotation.EPMClientAnnotationHelper;
import wt.epm.filter.EPMFilterConversionDelegate;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.navigator.relationship.MemberLinks;
import wt.epm.navigator.relationship.NavigateAnnotationMode;
import wt.epm.query.Query;
import wt.epm.structure.EPMIDSpaceHelper;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.EPMStandardStructureService;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMResource;
import wt.epm.util.graph.GraphHelper;
import wt.epm.util.graph.ResultGraph;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationFilter2;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.sandbox.SandboxConfigSpec;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.config.BaselineConfigSpec;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;

/**
 * Declares no instance fields of its own, so each public call and each listener works only from
 * its arguments and from queries made during the call.
 */
public class EPMStandardAlternateRepManager extends StandardManager
		implements EPMAlternateRepManager, Serializable {
	private static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
	/**
	 * Returned by getConceptualClassname and passed to every ServiceEventListenerAdapter
	 * registered at startup.
	 */
	private static final String CLASSNAME = EPMStandardAlternateRepManager.class.getName();
	/**
	 * Bundle name for the WTException and WTMessage keys raised by the order, owner, temporary-id
	 * and path checks below.
	 */
	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
	
	private static final EPMLogger logger = EPMLogger.getLogger(EPMStandardAlternateRepManager.class);
	
	/**
	 * Gives the listener adapters their name; it returns the runtime class name of this manager.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Runs the superclass startup first, then registers six listeners. Three copy representations
	 * onto new containers: one for NEW_ITERATION, one for POST_MULTI_COPY and one for POST_COPY.
	 * The other three check objects on PRE_STORE, PRE_MODIFY and PRE_DELETE. All six are vetoable
	 * callbacks, so an exception thrown inside one propagates out of the event that triggered it.
	 */
	protected synchronized void performStartupProcess() throws ManagerException {
		super.performStartupProcess();

		// copy the alternate representations when a new iteration of a container is created
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			// Only members of the iteration event that are AlternateRepContainer instances are
			// handled. When the event holds none, the listener returns without any lookup.
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {

                VersionControlServiceEvent vcevent = (VersionControlServiceEvent)event;
                WTCollection collection = vcevent.getTargetCollection();
                
                if(logger.isDebugEnabled()) logger.debug("Objects collected by NEW_ITERATION listener event collection " + collection);
                
                WTCollection col = collection.subCollection(AlternateRepContainer.class);
                if(col.isEmpty()) {
                    return;
                 }
                 else
                  {
                    WorkInProgressServerHelper.putInTxMapForValidateModifiable(col);
                    // derivedFroms maps each new iteration to the iteration it came from. This is
                    // the <copy, original> shape that copyAlternateRepresentations expects, as the
                    // debug text below also states.
                    WTValuedMap imap = WorkInProgressHelper.service.derivedFroms(col);
                    if(logger.isDebugEnabled()) logger.debug("NEW_ITERATION input map<newDoc,origDoc> for copy alternateRep" + imap);    
                    
                    if(!imap.isEmpty()) copyAlternateRepresentations(imap);
                 
                }
        	
			}
        }, VersionControlServiceEvent.generateEventKey("NEW_ITERATION"));
        
        
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			// Builds a <copy, original> map from every CopyObjectInfo whose original is an
			// AlternateRepContainer. Copies of other types are skipped, and nothing is copied when
			// none qualify.
			public void notifyVetoableEvent(Object event) throws WTException, WTPropertyVetoException {
                 
                CopyObjectInfo copyObjectInfo []   =  ((EnterpriseServiceEvent)event).getCopyObjectInfo();
                WTValuedMap imap = new WTValuedHashMap();
                RevisionControlled original =null;
        
                for ( int objCount = 0;objCount < copyObjectInfo.length;objCount++) {
                        
                    original = (RevisionControlled)  copyObjectInfo[objCount].getOriginal();
                    if(original instanceof AlternateRepContainer){
                    	imap.put(copyObjectInfo[objCount].getCopy(),original);    
                    }
                    
                    
                 }
                
                if(!imap.isEmpty()) copyAlternateRepresentations(imap);
                
                                                        
                                     
			  }
		   }, EnterpriseServiceEvent.generateEventKey("POST_MULTI_COPY"));
		
        
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			 	// Handles single-object copies only when no multi copy is in progress. Copies made
			 	// during a multi copy are therefore left to the POST_MULTI_COPY listener and are
			 	// not copied a second time here.
			 	public void notifyVetoableEvent(Object event) throws WTException, WTPropertyVetoException {
	                 
	                EnterpriseServiceEvent targetEvent =      (EnterpriseServiceEvent)event ; 
	                      
	                if(!EPMStandardStructureService.isMultiCopyInProgress()){                           
	                 RevisionControlled original=(RevisionControlled) targetEvent.getOriginal();
	                    RevisionControlled copy=(RevisionControlled) targetEvent.getCopy();
	                     WTValuedMap imap = new WTValuedHashMap();
	                       // A copy of any other type leaves the map empty, so the copy step below
	                       // is skipped.
	                       if(original instanceof AlternateRepContainer){
	                       	  imap.put(copy,original);    
	                       }                     
	                   if(!imap.isEmpty()) copyAlternateRepresentations(imap);
	                    }	
				}
			}, EnterpriseServiceEvent.generateEventKey("POST_COPY"));

		
       // validate rules and representations before they are stored
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			// Temporary component ids are rejected first, then the owning containers are prepared
			// for modification. Only after both do new representations reach the validator's
			// pre-store check.
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
				
				WTCollection col = (WTCollection)(((PersistenceManagerEvent) event).getEventTarget());				
				checkForTempComponentId(col);
				checkModifiability(col);
				if(col.containsInstance(AlternateRepresentation.class)){						
					EPMAlternateRepValidator validator = EPMAlternateRepValidator.getValidator();
					validator.processPreStoreEventForRepresentations(col.subCollection(AlternateRepresentation.class));
				}							
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_STORE"));

		
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			// Runs the same two checks as pre-store. It then stamps each rule's referenced rule
			// into its substitute info, so the modified rules carry it when written.
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {
				WTCollection col = (WTCollection)(((PersistenceManagerEvent) event).getEventTarget());
				checkForTempComponentId(col);
				checkModifiability(col);					
				prapogateSubstituteInfo(col);							
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
				
		// validate rules, containers and representations before they are deleted
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			// No temporary-id check runs before delete. The validator is fetched lazily, at most
			// once, and is called for result rules, documents and representations in that order.
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException, WTPropertyVetoException {

				WTCollection col = (WTCollection)(((PersistenceManagerEvent) event).getEventTarget());
				checkModifiability(col);
				
				EPMAlternateRepValidator validator = null;
				if(col.containsInstance(EPMResultRule.class)){
					validator = EPMAlternateRepValidator.getValidator();
					// The result-rule check receives the whole event collection, not a
					// subcollection, so it can see the other objects deleted in the same call.
					validator.processPreDeleteEventForResultRules(col);
				}			
				if(col.containsInstance(EPMDocument.class)){	
					if(validator == null){
						validator = EPMAlternateRepValidator.getValidator();
					}					
					// Every EPMDocument in the delete goes to the container check, whether or not
					// it holds representations.
					validator.processPreDeleteEventForRepContainers(col.subCollection(EPMDocument.class));
				}
				if(col.containsInstance(AlternateRepresentation.class)){	
					if(validator == null){
						validator = EPMAlternateRepValidator.getValidator();
					}					
					validator.processPreDeleteEventForRepresentations(col.subCollection(AlternateRepresentation.class));					
				}
			}
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));      
    }

	
	/**
	 * Factory that returns an instance only after initialize() has run on it.
	 */
	public static EPMStandardAlternateRepManager newEPMStandardAlternateRepManager() throws WTException {
		EPMStandardAlternateRepManager theEPMStandardAlternateRepManager = new EPMStandardAlternateRepManager();
		theEPMStandardAlternateRepManager.initialize();
		return theEPMStandardAlternateRepManager;
	}
	
	/*To Implement EPMAlternateRepManager Interface implementations */
	
	
	public AlternateRepresentation createAlternateRepresentation(AlternateRepContainer container) throws WTException {
		// Creates an empty representation and links it to the container in one transaction. trx is
		// set to null only after commit, so the finally block rolls back whenever the save or the
		// link creation throws.
		Transaction trx = null;

		AlternateRepresentation rep = null;
		try {
			AlternateRepresentation theAlternateRep = null;
			AlternateRepContainer theRep = null;
			trx = new Transaction();
			trx.start();
			theAlternateRep = new AlternateRepresentation();
			theRep = container;
			// The representation is saved first, and the persisted instance returned by save is
			// the one linked and returned. The link therefore points at a stored object.
			rep = (AlternateRepresentation) PersistenceHelper.manager.save(theAlternateRep);
			AlternateRepContainerLink link = AlternateRepContainerLink.newAlternateRepContainerLink(theRep, rep);
			PersistenceHelper.manager.save(link);
			
			trx.commit();
			trx = null;
		} catch (WTException e) {
			throw e;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return rep;
	}
	
	
	/**
	 * Creates a representation carrying the given rules, all in one transaction. Every element of
	 * collection must be an EPMDefinitionRule, and the order values must be unique within the
	 * collection.
	 */
	public AlternateRepresentation createAlternateRepresentation(AlternateRepContainer container, WTCollection collection) throws WTException {
		Transaction trx = null;
		AlternateRepresentation rep = null;
		try {			
			trx = new Transaction();
			trx.start();						
			rep = new  AlternateRepresentation();			
			AlternateRepContainerLink link = AlternateRepContainerLink.newAlternateRepContainerLink(container, rep);
			WTSet set = new WTHashSet();		
			//Check for unique order
			ArrayList orderList = new ArrayList();	
			int s_order=0;
			EPMDefinitionRule ruleObject=null;
			for (Iterator i = collection.persistableIterator(); i.hasNext(); ){				
				ruleObject=(EPMDefinitionRule)i.next();
				for(Iterator it=orderList.iterator(); it.hasNext(); ){
					s_order=((Integer)it.next()).intValue();						
					if(s_order==ruleObject.getOrder()){
						throw new WTException(EPMRESOURCE, "280", null);
					}
				} 
				orderList.add(new Integer(ruleObject.getOrder()));
				// Rules point at the unsaved representation. The representation is saved before
				// the set of rules and link, so their references resolve when that set is stored.
				ruleObject.setRepresentation(rep);
				set.add(ruleObject);
			}
			// The container link goes into the same set as the rules, so links and rules are
			// written in a single save call.
			set.add(link);					
			PersistenceHelper.manager.save(rep);
			PersistenceHelper.manager.save(set);			
			trx.commit();
			trx = null;		
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} catch (WTException e) {
			throw e;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return rep;
	}	
	
	
	
	/**
	 * Delegates to a new EPMAlternateRepRuleProcessor with a single config spec, passing
	 * persistFlag through unchanged.
	 */
	public WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, ConfigSpec config, boolean persistFlag) throws WTException {

    	EPMAlternateRepRuleProcessor processor = new EPMAlternateRepRuleProcessor();
    	return processor.computeResultRules(rep, container, config, persistFlag);
    }
	
	/**
	 * Wraps several config specs in a NavigationCriteria. updateDerivedAlternateRepresentation
	 * uses it with the baseline, workspace and latest-or-sandbox specs that createConfiguration
	 * collects, in that order.
	 */
	private WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, java.util.List<ConfigSpec> configSpecList, boolean persistFlag) throws WTException {

    	EPMAlternateRepRuleProcessor processor = new EPMAlternateRepRuleProcessor();
    	NavigationCriteria nc = NavigationCriteria.newNavigationCriteria();
    	nc.setConfigSpecs(configSpecList);
    	return processor.computeResultRules(rep, container, nc, persistFlag);
    }
	
	/*
	 * Copies the alternate representations of the original containers, with their result and
	 * definition rules, to the copied containers given as map<copy, original>.
	 */
	private void copyAlternateRepresentations(WTValuedMap origAltRepsidToCrip) throws WTException, WTPropertyVetoException {
		
			
		// Finds the representations of each original container and gathers their result and
		// definition rules. It duplicates both onto the copy containers, saves them, and rewires
		// parent and referenced-rule references to point at the copies. The changed rules are then
		// saved again, all inside one transaction that starts only after the early exits.
		Transaction trx = null;
		
		try {
			
	
	// The map's values are the original containers. An empty map returns before any query or
	// transaction.
	WTCollection origrep = origAltRepsidToCrip.wtValues();	
	
	if (origrep.size() == 0){
	     return ;
	}
    // Maps each original container to the collection of its representations. Containers without
    // representations are absent, so an empty result means there is nothing to copy.
    WTKeyedMap origRepToRepsMap = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(origrep,AlternateRepContainerLink.class, "contains", null, new NavigateCollectors.OtherSideObjects(new WTKeyedHashMap(),false));

    // if original Alternate representation is not map to alternate container objects
    if(origRepToRepsMap.size() == 0){
    	return;
    }
      trx = new Transaction();
      trx.start();
    
    // Initialization of Collection
    WTCollection copyRepsToSave =  new WTArrayList() ;    
    WTCollection copyAltContainerLinks = new WTArrayList() ;
    WTValuedMap copyRuleMap = new WTValuedHashMap();
    WTCollection currentRuleRef = new WTHashSet() ;
    WTCollection originalRepCol = new WTArrayList() ;
    
    // Flattens all original representations into one collection, so their rules are fetched in two
    // queries, one per rule class, rather than one query per representation.
    for (Iterator e = origRepToRepsMap.values().iterator(); e.hasNext();) {
		Object obj =  e.next();
		originalRepCol.addAll((WTCollection)obj);
    }
    
    Map  repToResultRuleMap  = getAlternateRepRules(originalRepCol, EPMAlternateRepResultRule.class);    
    
    Map  repToDefRuleMap = getAlternateRepRules(originalRepCol, EPMAlternateRepDefinitionRule.class);    
    
    // Merges the definition rules into the result-rule lists so a single loop copies both kinds.
    // For example, a representation with result rule R1 and definition rules D1 and D2 ends up
    // with the entry R1, D1, D2.
    for (Iterator e = repToDefRuleMap.entrySet().iterator(); e.hasNext();) {    	
    	Map.Entry  entry = (Map.Entry) e.next();
        AlternateRepresentation key = (AlternateRepresentation )entry.getKey();
        Collection value = (Collection<AlternateRepDefinitionRule>)entry.getValue();
        
        if(repToResultRuleMap.containsKey(key))
        	((Collection<AlternateRepResultRule>)repToResultRuleMap.get(key)).addAll(value);
        else 
        	repToResultRuleMap.put(key, value);        	
    }    
    
    if(logger.isDebugEnabled()) logger.debug("MAP for original obj to AlternateRepRule " + repToResultRuleMap);
           
    
    // Copied rules that must be saved a second time once their references point at copies.
    WTCollection currentAlternateRepRuleRef = new WTHashSet();
 
    // Traverse through the orginial Alternate representation - Check for iteration    
	for (WTValuedMap.WTValuedEntry origNewDocLnk : (Set<WTValuedMap.WTValuedEntry>)origAltRepsidToCrip.entrySet()) {
		
		WTCollection origReps= (WTCollection)origRepToRepsMap.get(origNewDocLnk.getValue());
		
		if(origReps==null){
	   		continue;
	   	}		
		Iterator iterator = origReps.persistableIterator();
			
		while(iterator.hasNext()){
		   AlternateRepresentation origRep=(AlternateRepresentation)iterator.next();
		   if(logger.isDebugEnabled()) logger.debug("Duplicating alternate representation object " + origRep);
		   // duplicate gives a new, unsaved object. It is collected here and saved in bulk after
		   // the loop.
		   AlternateRepresentation copyRep=(AlternateRepresentation)origRep.duplicate();
  
		    // Collect  all copy and original Alternate represenataions
		    copyRepsToSave.add(copyRep); 
		    AlternateRepContainerLink containerLink=AlternateRepContainerLink.newAlternateRepContainerLink((AlternateRepContainer)origNewDocLnk.getKeyAsPersistable(), copyRep);
		    copyAltContainerLinks.add(containerLink);
		    // For original Alternate representation -  object ref as Key and Array List of rule ref as values
		   
		    Collection rules1 = (Collection)repToResultRuleMap.get(origRep);
		    // A representation without rules still gets its copy and container link; only the rule
		    // copying is skipped.
		    if(rules1 == null){
		    	continue;
		    }
		     for (Iterator repsit = rules1.iterator(); repsit.hasNext();) {
				Object obj = repsit.next();
				if(!(obj instanceof WTObject)){
					throw new WTException("Passed rule is not an instance of WTObject.");
				}
				if(obj instanceof EPMAlternateRepResultRule){  
					EPMAlternateRepResultRule rule = (EPMAlternateRepResultRule) obj;
					WTObject orignalObjectRule=(WTObject)rule;
					// Copy of Alternate representation.
					EPMAlternateRepResultRule copyrule=(EPMAlternateRepResultRule)orignalObjectRule.duplicate();
					// copyRuleMap pairs each original rule with its copy. The lookups after the
					// save use it to find the copy of a parent or referenced rule.
					copyRuleMap.put(rule, copyrule);
					// SET ALT REP TO COPY Rule
					copyrule.setRepresentation(copyRep);
					// Copied rules share the save list with the container links. That list is
					// saved after the copied representations, so each rule's representation
					// reference resolves.
					copyAltContainerLinks.add(copyrule);
					
					// Only rules whose action and representation type are both
					// SUBSTITUTE_BY_ENVELOPE are remembered. After the save, their referenced rule
					// is switched to its copy.
					if(rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") && 
							rule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")){
						currentRuleRef.add(obj);
					}
					
					// All copied result rules are saved again below. Copied definition rules are
					// saved again only when their referenced rule is remapped.
					currentAlternateRepRuleRef.add(copyrule);
				}
				else if(obj instanceof EPMAlternateRepDefinitionRule){
					EPMAlternateRepDefinitionRule rule = (EPMAlternateRepDefinitionRule) obj;
					WTObject orignalObjectRule=(WTObject)rule;
					// Copy of Alternate representation.
					EPMAlternateRepDefinitionRule copyrule=(EPMAlternateRepDefinitionRule)orignalObjectRule.duplicate();
					// SET ALT REP TO COPY Rule
					copyrule.setRepresentation(copyRep);
					copyAltContainerLinks.add(copyrule);
					copyRuleMap.put(rule, copyrule);
					
					if(rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("SUBSTITUTE_BY_ENVELOPE") && 
							rule.getRepresentationType() == EPMRepRuleType.toEPMRepRuleType("SUBSTITUTE_BY_ENVELOPE")){
						currentRuleRef.add(obj);
					}
				}
		     }					    		    
	   	  }
	}
	
	 // Representations are saved before links and rules because those refer to them. If no
	 // representation was copied, neither save runs.
	 if(copyRepsToSave!=null&&!copyRepsToSave.isEmpty()){
		  PersistenceHelper.manager.save(copyRepsToSave);
		  if(copyAltContainerLinks!=null&&!copyAltContainerLinks.isEmpty()){
			  PersistenceHelper.manager.save(copyAltContainerLinks);
		  }
	 }
	 
	 
	 //Need to set parent information for newly created rules
	 Iterator _iter = currentAlternateRepRuleRef.persistableIterator();
	 // duplicate keeps the original parent on each copied result rule. The parent reference is
	 // replaced with the one copyRuleMap holds for that original parent, so the copied rules refer
	 // to copied parents.
	 while(_iter.hasNext()){
		 AlternateRepRule rule = (AlternateRepRule)_iter.next();
		 AlternateRepRule parentRuleObj = rule.getParent();
		 if(parentRuleObj != null){
			 
			 // Will return the object reference of a given key in a ValuedMap.
			 ObjectReference keyRef = (ObjectReference)copyRuleMap.getReference(parentRuleObj);
			 if(logger.isDebugEnabled()){
				 logger.debug("newRule    " +rule);
				 logger.debug("origParent    " + parentRuleObj);
				 logger.debug("parentrule  " + keyRef);
			 }
			 
			 rule.setParentReference(keyRef);
		 } 		 
	 }
	 
	 
	 

	 //Point the copied substitute rules to the copies of their referenced rules
	   _iter = currentRuleRef.persistableIterator();
       // Iterates the original substitute rules. getPersistable on copyRuleMap returns the copy to
       // update, and the referenced rule is looked up the same way.
       while(_iter.hasNext()){
    	   AlternateRepRule ruleObj = (AlternateRepRule)_iter.next();
    	   if(ruleObj instanceof EPMResultRule){
    		   EPMResultRule copyRuleObj  = (EPMResultRule)copyRuleMap.getPersistable(ruleObj);
    		   // The referenced rule is remapped to its copy by the same lookup. The copied
    		   // definition rules changed here are saved again below.
    		   ObjectReference keyRef = (ObjectReference)copyRuleMap.getReference(((EPMResultRule)ruleObj).getReferencedRule());
    		   copyRuleObj.setReferencedRuleReference(keyRef);
    	   }
    	   if(ruleObj instanceof EPMDefinitionRule){
    		   EPMDefinitionRule copyRuleObj  = (EPMDefinitionRule)copyRuleMap.getPersistable(ruleObj);
    		   ObjectReference keyRef = (ObjectReference)copyRuleMap.getReference(((EPMDefinitionRule)ruleObj).getReferencedRule());
    		   copyRuleObj.setReferencedRuleReference(keyRef);
    		   currentAlternateRepRuleRef.add(copyRuleObj);
    	   }
       }
   
    
    	 if(logger.isDebugEnabled()) logger.debug("map for OldRule and NewRule" + copyRuleMap);
    	 
    	 if(currentAlternateRepRuleRef!=null&&!currentAlternateRepRuleRef.isEmpty()){
    	 // This second save persists the rewired parent and referenced-rule references. Commit
    	 // follows it, so a failure at any earlier step rolls back every copy made here.
    	 PersistenceHelper.manager.save(currentAlternateRepRuleRef);
    	 }
    	 trx.commit();
    	 trx = null;
	}
    catch (WTException e) {
    	throw e;
    } catch (WTPropertyVetoException e) {
		throw e;
	}  finally {
		
				// trx is non-null on every exit except a successful commit. On the early returns
				// it was never created, so nothing is rolled back there.
				if ( trx != null ) {
					trx.rollback();
				}
							
		}
	}
	
	/**
	 * Returns null for a null input and an empty map when no representation has definition rules.
	 * Only FILTER rules are converted; a representation whose rules are all of other types maps to
	 * an empty list, and one without rules is absent. A missing delegate or a null filter throws
	 * and stops the whole call.
	 */
	public WTKeyedMap getNavigationFilters( WTCollection alternateReps) throws WTException {
		if ( alternateReps==null) return null;
				
		WTKeyedMap  navigationFilters = new WTKeyedHashMap();
		// getAlternateRepRules returns null for an empty collection, in which case an empty map
		// is returned.
		Map repToRules = getAlternateRepRules(alternateReps,EPMDefinitionRule.class);
		if (repToRules == null) return navigationFilters;
		
		WTCollection nf = null;
		Collection rules = null;
		EPMDefinitionRule defrule = null;
		NavigationFilter2 filter = null;
		EPMFilterConversionDelegate delegate=null;
		EPMDefinitionRuleType ruleType = null;
		String ruleAttribute = null;
		// Caches one delegate per rule attribute, so many rules sharing an attribute cause only
		// one service lookup.
		Map delegateMap = new HashMap(); 
		for (Iterator repit = repToRules.entrySet().iterator(); repit.hasNext();)
		{
			Map.Entry me = (Map.Entry)repit.next();
			rules = (Collection)me.getValue();
			nf = new WTArrayList();
			for (Iterator ruleit = rules.iterator(); ruleit.hasNext();)
			{
				defrule = (EPMDefinitionRule)ruleit.next();
				
				ruleType = defrule.getRuleType();
				if (ruleType ==  EPMDefinitionRuleType.toEPMDefinitionRuleType("FILTER"))
				{					
					// The attribute string both keys the cache and selects the
					// EPMFilterConversionDelegate from the service provider.
					ruleAttribute = EPMAlternateRepRuleProcessor.getDefinitionRuleType(defrule);
					delegate =  (EPMFilterConversionDelegate) delegateMap.get(ruleAttribute);
					if(delegate == null){
						delegate = (EPMFilterConversionDelegate)DefaultServiceProvider.getService(EPMFilterConversionDelegate.class, ruleAttribute, defrule);
						if(delegate == null)
							throw new WTException("Delegate not found for the definition rule with statement: " + defrule.getStatement());
						delegateMap.put(ruleAttribute,delegate);
					}
					filter = delegate.getFilterFromRule(defrule);
					if( filter == null){
						throw new WTException("Filter not created for the definition rule with statement: " + defrule.getStatement());
					}
				    nf.add(filter);							
				}				
			}
			navigationFilters.put((Persistable)me.getKey(), nf);
		}				
		return navigationFilters;		
	}	
				
	/**
	 * Fetches every rule of ruleType whose representation id is among the collection's ids, in one
	 * query with the ids bound as a parameter. The result maps each representation to its rules. A
	 * null or empty collection returns null without a query, so callers must check for null.
	 */
	public static Map<AlternateRepresentation, Collection<AlternateRepRule>> getAlternateRepRules(WTCollection collection, Class ruleType) throws WTException {
		
		Map altRepid2AltRep = null;
		if(collection != null && collection.size() > 0){		
			try{
				String query = " select rule.representationReference.key.id, rule  from  "+ ruleType.getName() +" rule" +
						" where  rule.representationReference.key.id in (:ids)";

				Query q = new Query(query);				
			    Object range =  EPMHelper.wrapWithPersistableIterator(collection);			    		    
				q.setParam("ids",range , "rule.representationReference.key.id");	
				// executeNoDistinct is given the key and value classes and the selected id and
				// rule columns. It builds the representation-to-rules map from those rows.
				altRepid2AltRep =  q.executeNoDistinct(AlternateRepresentation.class, AlternateRepRule.class ,  "rule.representationReference.key.id","rule");				
				if(logger.isDebugEnabled()) logger.debug("Maps of original Document To AlternateReprule " + altRepid2AltRep);	
				
			} catch (WTException ex) {
				throw new WTException(ex);
			}
		}
				
		return altRepid2AltRep;	
	}
	
	
	/*
     *Utility Method
     */	
	private void checkForTempComponentId(WTCollection col) throws WTException{
		
		// Rejects the whole collection with key 320 if any result rule's component id is a
		// temporary member link identifier, as judged by EPMClientAnnotationHelper.
		if(col == null || col.size() == 0){
			return;
		}
		
		if(col.containsInstance(EPMResultRule.class)){
			
			WTCollection resultRuleCol = col.subCollection(EPMResultRule.class);
			
			AlternateRepRule rule = null;
			Integer componentID;
			boolean isTemporary;
			WTMessage msg;
			for(Iterator itr = resultRuleCol.persistableIterator(); itr.hasNext();){
				rule = (EPMResultRule)itr.next();
				componentID = ((EPMResultRule)rule).getComponentID();				
				// A result rule with a null component id passes the check.
				if(componentID != null){						
					isTemporary = EPMClientAnnotationHelper.isEPMMemberLinkIdentifierTemporary((Integer)componentID);					
					if(isTemporary){
						msg = new WTMessage(EPMResource.class.getName(), "320", null);
						throw new WTException(msg);
					}
				}
			
			}
		}		
	}
	

	/**
	 * Collects the containers that own the objects being changed and prepares them all for
	 * modification in one call. A rule with no representation reference throws with key 366 before
	 * anything is prepared.
	 */
	private void checkModifiability(WTCollection col) throws WTException{
		
		if (col == null || col.size() == 0)	{
			return;
		}
		
		WTCollection ownerObjs = new WTHashSet();
		
		WTCollection objsToPrep = new WTHashSet();
				
		if(col.containsInstance(AlternateRepContainerLink.class)){					
			AlternateRepContainerLink repLink = null;
			Object ref;
			WTCollection links = col.subCollection(AlternateRepContainerLink.class);
			for(Iterator itr =  links.persistableIterator(); itr.hasNext();){	
				repLink = (AlternateRepContainerLink)itr.next();				
				ref =  repLink.getRoleAObjectRef();				
				// Role A of this link is the container, as newAlternateRepContainerLink(container,
				// rep) shows, so its reference is prepared directly.
				objsToPrep.add(ref);
			}				
		}
		
		if(col.containsInstance(AlternateRepresentation.class)){
			AlternateRepresentation altRep;
			for(Iterator itr = col.subCollection(AlternateRepresentation.class).persistableIterator(); itr.hasNext();){
				altRep = (AlternateRepresentation)itr.next();
				// Unsaved representations are skipped; only stored ones are expanded to their
				// container below.
				if(PersistenceHelper.isPersistent(altRep)){
					ownerObjs.add(altRep);
				}
			}
		}
		
		if(col.containsInstance(EPMDefinitionRule.class)){
			EPMDefinitionRule defRule;
			for(Iterator itr = col.subCollection(EPMDefinitionRule.class).persistableIterator(); itr.hasNext();){
				defRule = (EPMDefinitionRule)itr.next();
				if(defRule.getRepresentationReference() == null) {
					throw new WTException(EPMRESOURCE, "366", null);					
				}
				else{
					ownerObjs.add(defRule.getRepresentationReference());
				}
			}
		}
		
		if(col.containsInstance(EPMResultRule.class)){
			EPMResultRule resultRule;
			for(Iterator itr = col.subCollection(EPMResultRule.class).persistableIterator(); itr.hasNext();){
				resultRule = (EPMResultRule)itr.next();
				if(resultRule.getRepresentationReference() == null){					
					throw new WTException(EPMRESOURCE, "366", null);
				}
				else{
					ownerObjs.add(resultRule.getRepresentationReference());
				}
			}					
		}
		
		if(ownerObjs != null && ownerObjs.size() > 0){
			// Expands from the containedin side of the container link, turning each owning
			// representation into its container. Those containers are added to the objects to
			// prepare.
			WTCollection locatableConts = (WTCollection)EPMSrvStructureHelper.service.expand(ownerObjs, AlternateRepContainerLink.class, "containedin", null, new NavigateCollectors.OtherSideObjects(new WTHashSet()));
			if(!(locatableConts == null || locatableConts.isEmpty())){
				objsToPrep.addAll(locatableConts);				
			}
		}	
		
		// Nothing is prepared when the collection holds none of these types, for example a delete
		// containing only documents.
		if(!objsToPrep.isEmpty()){
			PersistenceHelper.manager.prepareForModification(objsToPrep);
		}
	}	
	
	private void prapogateSubstituteInfo(WTCollection col) throws WTException{
		
		// For every result and definition rule that has a referenced rule, a fresh
		// EPMSubstituteRepInfo is stored whose state name is the string form of the referenced
		// rule's object identifier. This replaces any earlier info. Rules with no referenced rule,
		// or whose referenced rule yields no identifier, keep their current info.
		if(col == null || col.size() == 0){
			return;
		}				
		try{
			EPMResultRule resultRule = null;
			if(col.containsInstance(EPMResultRule.class)){
				for(Iterator itr = col.subCollection(EPMResultRule.class).persistableIterator(); itr.hasNext();){
					resultRule = (EPMResultRule)itr.next();
					//check for referenced substitues rule to set substituteInformation					
					EPMResultRule refRule = resultRule.getReferencedRule();
					if( refRule != null){
						EPMSubstituteRepInfo info = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
						ObjectIdentifier ref = PersistenceHelper.getObjectIdentifier(refRule);
						if(ref != null){
							info.setStateName(ref.toString());
							resultRule.setSubstituteRepInfo(info);
						}
					}					
				}					
			}						
			EPMDefinitionRule definitionRule = null;
			if(col.containsInstance(EPMDefinitionRule.class)){
				for(Iterator itr = col.subCollection(EPMDefinitionRule.class).persistableIterator(); itr.hasNext();){
					definitionRule = (EPMDefinitionRule)itr.next();
					//check for referenced substitues rule to set substituteInformation					
					EPMDefinitionRule refRule = definitionRule.getReferencedRule();
					if( refRule != null){
						EPMSubstituteRepInfo info = EPMSubstituteRepInfo.newEPMSubstituteRepInfo();
						ObjectIdentifier ref = PersistenceHelper.getObjectIdentifier(refRule);
						if(ref != null){
							info.setStateName(ref.toString());
							definitionRule.setSubstituteRepInfo(info);
						}
					}
				}
			}					
		}catch(WTPropertyVetoException e){
			throw new WTException(e);
		}		
	}
	
	public WTKeyedMap getAlternateRepresentations(WTCollection containers) throws WTException {

	   // Expands from the contains side of AlternateRepContainerLink with the same collector
	   // settings as copyAlternateRepresentations. Each container maps to the collection of
	   // representations at the other end.
	   WTKeyedHashMap containerToAlternateRep = (WTKeyedHashMap) EPMSrvStructureHelper.service.expand(containers,
				AlternateRepContainerLink.class, "contains", null, new NavigateCollectors.OtherSideObjects(
						new WTKeyedHashMap(), false));		
	   
		return containerToAlternateRep;
	}
	
	public WTKeyedMap getDefinationRules(WTCollection alternatRep) throws WTException {
		
		// Returns null when getAlternateRepRules does, which is for a null or empty input.
		// Otherwise each representation with definition rules maps to a WTHashSet of them, and
		// setDefinitionRules relies on that set type when it casts.
		Map repToRules = getAlternateRepRules(alternatRep, EPMDefinitionRule.class);
		   
		if(repToRules == null){    
			  return null;
		}
		WTKeyedMap retObj = new WTKeyedHashMap();
		for(Iterator itr = repToRules.keySet().iterator(); itr.hasNext();){
			AlternateRepresentation a = (AlternateRepresentation)itr.next();
			Collection colrules = (Collection)repToRules.get(a);
			if(colrules != null){
				retObj.put(a, new WTHashSet(colrules));
			}			
		}		
		return retObj;		
	}
	
	/**
	 * Makes each representation's stored definition rules match the incoming collection. Incoming
	 * rules are saved, and stored rules that are not in the incoming collection are deleted.
	 * Orders must be unique within one representation's incoming rules but may repeat across
	 * representations. All deletes and saves share one transaction.
	 */
	public void setDefinitionRules(WTKeyedMap representationToRulesMap) throws WTException {	
		logger.traceEnteringMethod();
		if(representationToRulesMap == null || representationToRulesMap.isEmpty()){			
			return;
		}
		
		Transaction transaction = null;					
		try{					
			transaction = new Transaction();
			transaction.start();	
					
			WTCollection incommingRuleReps = (WTCollection) representationToRulesMap.wtKeySet();			
			// Loads the stored rules for all keys in one call, instead of one query per
			// representation.
			WTKeyedMap persistedRepToRulesMap = getDefinationRules(incommingRuleReps);
			
			// When no representation has persisted rules, an empty map is used so that all
			// incoming rules are saved.
			if (persistedRepToRulesMap == null || persistedRepToRulesMap.isEmpty())	{
				
				persistedRepToRulesMap = new WTKeyedHashMap();
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Icoming EPMDefination rules", representationToRulesMap);
				logger.debug("EPMDefination rules stored in database", persistedRepToRulesMap);
			}	
						 
			Iterator repsItr = incommingRuleReps.persistableIterator();
			WTSet persistedRulesToDelete = new WTHashSet();
			WTSet incommingRulesToPersit = new WTHashSet();
			
			Collection definationRuleOrders = new ArrayList();
			EPMDefinitionRule incomingRule = null;
			
			while(repsItr.hasNext()){
								
				AlternateRepresentation rep = (AlternateRepresentation)repsItr.next();				
				// A representation without persisted rules gives an empty set here.
				WTSet persistedRules = (WTHashSet)persistedRepToRulesMap.get(rep);
				if (persistedRules == null) {
					persistedRules = new WTHashSet();
				}
				
				WTCollection incommingRules = (WTCollection)representationToRulesMap.get(rep);
						
				Iterator incommingRulesItr = incommingRules.persistableIterator();
				// Cleared per representation, so the duplicate-order check compares rules only
				// within one representation.
				definationRuleOrders.clear();
				
				while(incommingRulesItr.hasNext()){					
					incomingRule = (EPMDefinitionRule)incommingRulesItr.next();
					//To Check for the duplicate order for the rule 
					if (definationRuleOrders.contains((Integer)(incomingRule.getOrder()))) {
						logger.info("Rule with duplicate level already present", incomingRule);
						
						throw new WTException(EPMRESOURCE, "280", null);	
					}
					definationRuleOrders.add(incomingRule.getOrder()); 
					// Only rules not already stored for this representation get setRepresentation.
					// Stored ones are saved again as updates.
					if(!persistedRules.contains(incomingRule)){
						try {
							incomingRule.setRepresentation(rep);
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}
					}	
					incommingRulesToPersit.add(incomingRule);					
				}
				
				Iterator persistedRulesItr = persistedRules.persistableIterator();				
				while(persistedRulesItr.hasNext()){
				
					EPMDefinitionRule definitionRule = (EPMDefinitionRule)persistedRulesItr.next();
					// A stored rule missing from the incoming collection is deleted. An empty
					// incoming collection therefore deletes every stored rule of that
					// representation.
					if(!incommingRules.contains(definitionRule)){
						persistedRulesToDelete.add(definitionRule);
					}							
				}					
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Rules to be deleted", persistedRulesToDelete);
				logger.debug("Rules to be added and updated", incommingRulesToPersit);		
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Transcation starts");
			}	
			// Deletes run before saves inside the transaction, so a failed save also undoes the
			// deletions.
			PersistenceHelper.manager.delete(persistedRulesToDelete);
			PersistenceHelper.manager.save(incommingRulesToPersit);
			transaction.commit();
			transaction = null;
			if (logger.isDebugEnabled()) {
				logger.debug("Transcation ends");
			}
						
		} catch(WTException exp) {
			logger.info("Transcation to modify EPMDefination rule will be rollback",exp);
			transaction.rollback();
			throw new WTException(exp);
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
		
		logger.traceLeavingMethod();
	}

	
	



	/* (non-Javadoc)
	 * wt.epm.alternaterep.EPMAlternateRepManager#updateDerivedAlternateRepresentation(wt.epm.alternaterep.AlternateRepContainer, wt.epm.alternaterep.AlternateRepContainer, wt.epm.workspaces.EPMWorkspace)
	 */
	public void updateDerivedAlternateRepresentation( AlternateRepContainer sourceCAR, AlternateRepContainer imageCAR, EPMWorkspace ws) 
			                                           throws WTException {
		
		// Rebuilds the image container's definition rules from the source container's rules inside
		// one transaction. The image's rules are deleted, source scopes are mapped onto the image
		// assembly, the new rules are saved, and result rules are computed with persistFlag false.
		// A null source or image returns unchanged. A null workspace, a source without definition
		// rules, or a missing design assembly or representation throws and rolls back.
		if (logger.isDebugEnabled()) {
			logger.debug("updateDerivedAlternateRepresentation::\n\tsource - " + sourceCAR + 
					"\n\timage: " + imageCAR +
					"\n\tworkspace: " + ws);
		}
		
		if (sourceCAR == null || imageCAR == null ) {
			return;			
		}
		if (ws == null) {
			throw new WTException("Cannot compute rules for image as workspace is null.");
		} 
		
		Transaction trx = null;		
		try {
			trx = new Transaction();
			trx.start();
			
			//Prepare/Refresh image CAR for updation.
	        PersistenceHelper.manager.prepareForModification(imageCAR);
	        
	        WTCollection carCol = new WTArrayList();
	        carCol.add(imageCAR);
	        carCol.add(sourceCAR);
	        
	        //Delete all the rules attached to image.
	        Map car2rules = getAltRepRulesByRepContainer(carCol, EPMDefinitionRule.class);
	        Collection rules = (Collection)car2rules.get(imageCAR);
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::Exisiting definition rules on image - \n" + rules);
			}	        
	        
	        AlternateRepresentation altRep = null;
	        if(rules != null && !rules.isEmpty()){
	        	// The new rules reuse the representation of the first existing image rule. The
	        	// lookup below runs only when the image had no rules.
	        	altRep = ((EPMDefinitionRule)rules.iterator().next()).getRepresentation();
	        	WTSet s = new WTHashSet();
	        	s.addAll(rules);
	        	PersistenceHelper.manager.delete(s);	        	
	        }	        
	        
	        Collection sourceRules = (Collection)car2rules.get(sourceCAR);	        
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::Definition rules on source CAR - \n" + sourceRules);
			}
	        
	        if(sourceRules == null || sourceRules.isEmpty()){
	        	throw new WTException("No definition rule found on source CAR.");
	        }
	        
	        //Convert source rules to a map of path-to-rule
	        Map path2rules = new HashMap();	   
	        WTKeyedHashMap rule2stInfo = new WTKeyedHashMap();
	        // Groups the source rules by scope path string, with unscoped rules under the null
	        // key, and records each parsed spatial statement per rule.
	        populateRulePathInformation(sourceRules, path2rules, rule2stInfo);
	        
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::Path2rules - " + path2rules);
			}	        
	        
	        // Create workspace config spec.
	        Configuration  configuration = createConfiguration(ws, null, false);	        
	        EPMDocument sourceAssy = getDesignAssembly(sourceCAR, configuration);	        
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::sourceAssy: " + sourceAssy);
			}
	        
	        if (sourceAssy == null) {
	        	throw new WTException("Design assembly not found for the source CAR: " + sourceCAR );
	        }
	        
	        // Prepare paths for the source definition rules for the image. 	        
	        Map source2imagePath = prepareImagePaths(path2rules, sourceAssy, configuration, rule2stInfo);
	        
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::source2imagePath - \n" + source2imagePath);
			}	        

	        //Image assembly navigation	        
	        List configSpecList = new ArrayList();
	        // The second configuration puts a baseline spec from the workspace checkpoint in
	        // front. configSpecList receives the same specs in the same order for
	        // computeResultRules.
	        configuration = createConfiguration(ws, configSpecList, true);
	        EPMDocument imageAssy = getDesignAssembly(imageCAR, configuration);      
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::imageAssy: " + imageAssy);
			}
	        if (imageAssy == null) {
	        	throw new WTException("Design assembly not found for the image CAR: " + imageCAR );
	        }	        
		     
	        //Prepare component link scopes for image
	        List gfxPaths = new ArrayList();
	        // Maps each traced source path to its image scope. It also fills gfxPaths with source
	        // paths whose image end is not an assembly.
	        Map sourcepath_scopes = prepareScopes(imageAssy, configuration, source2imagePath,gfxPaths);	        
	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::sourcePath2scope - \n" + sourcepath_scopes);
			}

	        if (altRep == null) {
	        	WTArrayList alist = new WTArrayList();
	        	alist.add(imageCAR);
	        	car2rules = getAlternateRepresentations(alist);
	        	WTCollection altReps = (WTCollection)car2rules.get(imageCAR);
	        	// Only the first representation of the image container is used. If the container
	        	// has none, the null check below raises an error.
	        	altRep = (altReps == null || altReps.isEmpty()) ? null : (AlternateRepresentation)altReps.persistableIterator().next();
	        	if(altRep == null){
	        		throw new WTException("AlternateRepresentation not found for the image CAR: " + imageCAR );
	        	}
	        }

	        if (logger.isDebugEnabled()) {
				logger.debug("updateDerivedAlternateRepresentation::imageRep - " + altRep);
			}
	        
	        // Save definition rules for the image
	        WTCollection imageRuleCol = createDefinitionRules(path2rules, sourcepath_scopes, altRep, gfxPaths, rule2stInfo);
	        PersistenceHelper.manager.save(imageRuleCol);	        
	        
	        //compute the result rules for image	        
	        computeResultRules(altRep, imageCAR, configSpecList,false);
	        
	        trx.commit();
			trx = null;
						
		}finally{			
			if ( trx != null )	{	
				if(logger.isDebugEnabled())	logger.debug("updateDerivedAlternateRepresentation::Rollback transaction");
				trx.rollback();
			}					
		}
	}

	/**
	 * Turns each source scope path into a RuleId array by walking the source assembly. Paths named
	 * by proximity statements of rules at that scope are converted too. Untraceable paths, and the
	 * null key of unscoped rules, are left out. The child cache and the single MemberLinks
	 * relationship are shared by every getGeneralisedPath call, so a document whose children were
	 * found is not navigated again.
	 */
	private Map<String, RuleId[]>	 prepareImagePaths(Map<String, List<EPMDefinitionRule>> path2rules, EPMDocument sourceAssy, 
			Configuration configuration, WTKeyedHashMap rule2stInfo) throws WTException {
		
		if (path2rules == null || path2rules.isEmpty())	{
			return null;
		}		
			
		Map paths = new HashMap();
		Map.Entry entry = null;	               
		Map nodeId2NodeValue = new HashMap();
		String sourcePath = null;		       		
		MemberLinks epmLink = null;
		
		for (Iterator pth2rulsIt = path2rules.entrySet().iterator(); pth2rulsIt.hasNext();) {
			
			entry = (Map.Entry) pth2rulsIt.next();	
			
			sourcePath = (String)entry.getKey();
			List<EPMDefinitionRule>  rules = (List<EPMDefinitionRule>)entry.getValue();			
			List paths_at_proximity =new ArrayList();
			// For loop on each rule LIst
			for (Iterator ruleIt = rules.iterator(); ruleIt.hasNext();) {
				
				EPMDefinitionRule rule=(EPMDefinitionRule) ruleIt.next();
				RuleStatementInfo st = null;
				if(rule.getStatement() != null){
					st =  (RuleStatementInfo) rule2stInfo.get(rule);
									
					// Only proximity statements add paths. Their referenced path is joined into
					// the same string form used for scope keys.
					if (st != null && st instanceof SpatialRuleStatementInfo && (((SpatialRuleStatementInfo)st).info != null)){

						SpatialDelegateStatementInfo sp = (SpatialDelegateStatementInfo)((SpatialRuleStatementInfo)st).info;

						if(sp != null && sp.isProximity()){
							String[] scopePath = sp.getProximityCriteria().getUniqueIdSeq();
							paths_at_proximity.add(RuleProcessorUtil.getPathAsString(scopePath));					
						}
					}
				}				
			}  
			
			if (logger.isDebugEnabled()) {
				logger.debug("prepareImagePaths::sourcePath: " + sourcePath);
			}	
			
			if(epmLink == null){
				epmLink = new MemberLinks(configuration, false, NavigateAnnotationMode.ANNOTATED);					
			}
			
			// Each distinct path is resolved once, even when it is both a scope key and a
			// proximity path.
			if(!paths.containsKey(sourcePath)){
				
				RuleId[] ids = getGeneralisedPath(sourcePath, sourceAssy, nodeId2NodeValue, epmLink);	
       	        
 	        	if (ids != null) {
 	        		paths.put(sourcePath,ids);
 	        	}					
			}
			if(paths_at_proximity!=null && !paths_at_proximity.isEmpty()){
				for (Iterator iterator = paths_at_proximity.iterator(); iterator
						.hasNext();) {
					String sourcePathAtProximity = (String) iterator.next();
					if(!paths.containsKey(sourcePathAtProximity)){
						RuleId[] ids = getGeneralisedPath(sourcePathAtProximity, sourceAssy, nodeId2NodeValue, epmLink);	
			 	        
		 	        	if (ids != null) {
		 	        		paths.put(sourcePathAtProximity,ids);
		 	        	}					
					}
				}
			}
						
		}		
				        
		return paths;
	}
	
	/**
	 * Walks down from sourceNode one level per path segment, matching each segment to a child
	 * member link's uniqueNDId. Element 0 is the root segment in the local space. The id kept for
	 * each level depends on the parent's authoring application. When a level is unmatched, a
	 * warning is posted; when the last level processed gave no id, null is returned.
	 */
	private RuleId[] getGeneralisedPath(String sourcePath,
			EPMDocument sourceNode, Map nodeId2Link,
			Relationship epmLink) throws WTException {
		
		if(sourcePath == null){
			return null;
		}
		
		// The path is split on '|'. For example, "R|A|B" gives three slots: R, then the child of
		// sourceNode with uniqueNDId A, then that document's child with uniqueNDId B. A string
		// made only of separators splits into no elements and returns null.
		String[] splits = sourcePath.split("\\|");				
		
		if(splits.length < 1){
			return null;
		}
		
		RuleId[] resultPaths = new RuleId[splits.length];   
		String localSpaceName = EPMIDSpaceHelper.manager.getLocalServerSpaceName();
		boolean idFound = false;
		boolean pathFound = false;
		// prepareScopes never matches element 0 and puts its own root marker there instead, so the
		// flags given here are not read.
		resultPaths[0] = new RuleId(splits[0], localSpaceName, true , true);
		
		// A path of one segment, such as "R", returns just the root id without any navigation.
		if (splits.length == 1)	{			
			return resultPaths;
		}
		
		EPMDocument latestEPMDoc = sourceNode;
		String startNodePathAsString = RuleProcessorUtil.ROOTNODEPATH;
		
		//start at 1 as the node at 0 is the root of the source path
		for (int splitsCount = 1; splitsCount < splits.length; splitsCount++) { 
			pathFound = false;
			idFound = false;
			// Grows one segment per level and is used only in the debug message.
			startNodePathAsString = startNodePathAsString + "|"  + splits[splitsCount];
			
			// the kind of id to use is decided by the authoring application of the parent document
			EPMAuthoringAppType appType = latestEPMDoc.getAuthoringApplication();
			// appMatch comes from the parent and decides which id is stored for the level.
			// childAppMatch comes from the matched child and is stored in the RuleId for
			// prepareScopes.
			boolean appMatch = appType == EPMAuthoringAppType.toEPMAuthoringAppType("WINDCHILL") ;
			
			if (logger.isDebugEnabled()) {
				logger.debug("getGeneralisedPath::\n\tcurPath: " + startNodePathAsString +
						"\n\tcurDoc: " + latestEPMDoc + "  CADName: " + latestEPMDoc.getCADName() +
						"\n\tauthApp: " +appType);
			}
			
			List children = (List)nodeId2Link.get(latestEPMDoc);
			
			if (children == null){				
				
				WTArrayList resultList = EPMNavigateHelper.navigate(latestEPMDoc, epmLink, 1, 
						new CollectItem[] {CollectItem.SEED, CollectItem.OTHERSIDE, CollectItem.LINK} ).getResults(new WTArrayList());
				if(resultList != null && !resultList.isEmpty()){
					ResultGraph g;
					try{ 
						g = (ResultGraph)GraphHelper.getGraphfromWTList(new ResultGraph(), resultList);
					}
					catch(WTPropertyVetoException e){
						throw new WTException(e);
					}
					List roots = g.getRootNodes();  
					// A one-level navigation from a single seed is expected to give one root; more
					// than one throws.
					if (roots.size() > 1) {
						throw new WTException("Graph has multiple roots. Cannot process.");
					}
					// The root's child links are the member links one level down. They are cached
					// per document in nodeId2Link, which is the shared map from prepareImagePaths.
					children = ((ResultGraph.Node) roots.iterator().next()).getChildLinks();
					nodeId2Link.put(latestEPMDoc, children);
				}
			}
			
			
			if (children != null && !children.isEmpty()) {				
				
				for (Iterator childrenIt = children.iterator(); childrenIt.hasNext();) {
					ResultGraph.Link graphLink = (ResultGraph.Link) childrenIt.next();
					BinaryLink link = graphLink.getLinkObject();
					if(logger.isDebugEnabled()){
						logger.debug("getGeneralisedPath::linkObject - " + link);
					}
					
					if (link instanceof EPMMemberLink) {
						
						EPMMemberLink memberLink = (EPMMemberLink)link;
						
						if( memberLink.getUniqueNDId().equals(splits[splitsCount])){ //Match found
      	        	    	
							pathFound = true;
							
							EPMDocument childDoc = (EPMDocument) graphLink.getChildNode().getNodeObject();
							boolean childAppMatch = childDoc.getAuthoringApplication() == EPMAuthoringAppType.toEPMAuthoringAppType("WINDCHILL") ;
      	        	    	      	        	        	    	        		    				  
      	        	    	if(logger.isDebugEnabled()){
      	        	    		logger.debug("getGeneralisedPath::Match found for id: "+ splits[splitsCount] + " at index: " + splitsCount);
      	        	    	}
      	        	    	if(appMatch){					        	        	    						        	        	    	
      	        	    		
      	        	    		RuleId ruleId = new RuleId(
      	        	    				memberLink.getUniqueNDId(),
      	        	    				localSpaceName, true, childAppMatch);      	        	    			
      	        	    		resultPaths[splitsCount] = ruleId;
      	        	    		
      	        	    		idFound = true;
      	        	    	}      	        	    	
      	        	    	else if(memberLink.getIdentifier()!=null){
      	        	    		
      	        	    		String spaceName = memberLink.getIdentifierSpaceName();
      	        	    		// When the link has no space name, the string form of the parent's
      	        	    		// authoring application type is used as the space.
      	        	    		if (spaceName == null)	{
      	        	    			spaceName = appType.toString();
      	        	    		}
      	        	    		
	        	    			RuleId ruleId = new RuleId(
		        	    					memberLink.getIdentifier(),
		        	    					spaceName, false, childAppMatch);    
	        	    			
      	        	    		resultPaths[splitsCount] = ruleId;      	        	    			
      	        	    		idFound = true;
      	        	    	
      	        	    	}else if (memberLink.getIDGroupReference()!=null){
      	        	    		Map scope2Id = memberLink.getIDSpaceInfo();      	        	    			
      	        	    		if (logger.isDebugEnabled()){
      	        	    			logger.debug("getGeneralisedPath::space2id - " + scope2Id);
      	        	    		} 
      	        	    		// An ID group needs at least two spaces, because the local space
      	        	    		// is removed and another must remain. For example, {local: 7,
      	        	    		// other: 12} leaves "other" with id 12.
      	        	    		if(scope2Id==null||scope2Id.size()<2){
      	        	    			throw new WTException("No appropriate id found for a result rule with groupkey.");
      	        	    		}
      	        	    		scope2Id.remove(localSpaceName);
      	        	    		// If several non-local spaces remain, whichever the map yields
      	        	    		// first is used.
      	        	    		Map.Entry currEntry = (Map.Entry)scope2Id.entrySet().iterator().next();
      	        	    			
      	        	    		RuleId ruleId = new RuleId(
      	        	    				currEntry.getValue(),
      	        	    				(String)currEntry.getKey(), false, childAppMatch);
      	        	    			      	        	    				
      	        	    		resultPaths[splitsCount] = ruleId;	        	    				
      	        	    		idFound = true;	        	    				
      	        	    	}
      	        	    	if (!idFound) {
      	        	    		break;	        	    			
      	        	    	}
      	        	    	// The walk continues below the matched child.
      	        	    	latestEPMDoc = childDoc;
						}
					}			
				}				
							
			} 
			
			// An unmatched level ends the walk, and later slots of resultPaths stay null.
			if (!pathFound) {
				
				break;
			}					
		}//for - loop - splits.length	
		
		// The warning goes both to the message server, tied to sourceNode, and to the log.
		if(!pathFound){
			logger.debug("getGeneralisedPath :: source path is :: " + sourcePath);
			WTArrayList alist1 = new WTArrayList();
			alist1.add(sourceNode);
			MessageServerHelper.addWarningMessage(new WTMessage(EPMRESOURCE, "356", new Object[] {sourcePath, sourceNode }), alist1);
			logger.warn(new WTMessage(EPMRESOURCE, "356", new Object[] {sourcePath, sourceNode }));
			
		}	
		
		// Null is returned when the last level processed produced no id.
		if(!idFound){
			return null;
		}
				
		return resultPaths;
	}

	
	/**
	 * Finds a container's design assembly by navigating one level of EPMReferenceLink, filtered to
	 * reference type SIMP_REP_MASTER, under the given configuration. The first child reached
	 * through such a link is returned. Null is returned when navigation yields nothing or no child
	 * qualifies.
	 */
	private EPMDocument getDesignAssembly(AlternateRepContainer carFromTgtWS, Configuration config) throws WTException {
		
		EPMDocument sourceAsm = null;
		LinkRelationship relationship = new LinkRelationship(EPMDocument.class, EPMDocument.class, 
				EPMReferenceLink.class);		
		relationship.setConfiguration(config);				

		Filter filter = new Filter(ClassAlias.LINK,"referenceType",Filter.Comparison.EQUAL,EPMReferenceType.toEPMReferenceType("SIMP_REP_MASTER")); 
		relationship.filterBy( filter); 
		
		WTArrayList resultList = EPMNavigateHelper.navigate(carFromTgtWS, relationship, 1, 
					new CollectItem[] { CollectItem.SEED, CollectItem.OTHERSIDE, CollectItem.LINK }).getResults(new WTArrayList());

		if (resultList == null || resultList.isEmpty()) {			
			return sourceAsm;		
		}
		
		ResultGraph g = new ResultGraph();
		try{ 
			g = (ResultGraph)GraphHelper.getGraphfromWTList(g, resultList);
		}
		catch(WTPropertyVetoException e){
			throw new WTException(e);
		}
		
		List roots = g.getRootNodes();  		
		if (roots.size() > 1) {
			throw new WTException("Graph has multiple roots. Cannot process.");
		}
		
		ResultGraph.Node node = (ResultGraph.Node) roots.iterator().next();
		List children = node.getChildLinks();
		
		for (Iterator childrenIt = children.iterator(); childrenIt.hasNext();) {
			ResultGraph.Link link = (ResultGraph.Link)childrenIt.next();
			if (link.getLinkObject() instanceof EPMReferenceLink) {
				Object docObj = link.getChildNode().getNodeObject();
				sourceAsm = (EPMDocument)docObj;
				break;
			}			
		}
		
		return sourceAsm;
	}
	
	
	
	/**
	 * Walks the image assembly along each source path's RuleId array, matching each level against
	 * child member links with matchId. The image uniqueNDId of each matched link becomes the new
	 * scope entry, and element 0 is the root marker. An untraceable path is skipped if any level
	 * reached had a non-WINDCHILL child id, and throws otherwise.
	 */
	private Map prepareScopes(EPMDocument targetAssy, Configuration targetingConfig, Map path2ids, Collection gfxPaths) throws WTException  {
		
		Map scopesMap = new HashMap();
		Map nodeId2Children = new HashMap();
		Map.Entry entry = null;	
		Collection children;
		EPMDocument latestEPMDoc;
		
		MemberLinks epmLink = null;		
		
		RuleId[] paths = null;
		
		boolean idFound = false;
		// Reset for each path, so one path's non-WINDCHILL ids never excuse another path.
		boolean hasNonWindchildId = false;
		
		for (Iterator path2IdsIt = path2ids.entrySet().iterator(); path2IdsIt.hasNext();) {
			
			entry = (Map.Entry) path2IdsIt.next();
			String sourcePath = (String)entry.getKey();
			paths = (RuleId[])entry.getValue();
			hasNonWindchildId = false;
			
			if (logger.isDebugEnabled()) {
				logger.debug("prepareScopes::\n\tsourcePath: " + sourcePath +
						"\n\timagePath: " + Arrays.toString(paths));
			}			
			
			if (sourcePath == null) {
				continue;
			}		
					
			String[] imgPath = new String[paths.length];
			imgPath[0] = RuleProcessorUtil.ROOTNODEPATH;
			
			// A root-only path maps to just the root marker, without navigation.
			if (paths.length == 1)	{				
				scopesMap.put(sourcePath, imgPath);
				continue;
			}		        
			
			latestEPMDoc = targetAssy;  
			if (epmLink == null) {
				epmLink = new MemberLinks(targetingConfig, false, NavigateAnnotationMode.ANNOTATED);
			}	  
			
			//Start at 1 as rootNode (at 0) is not included in the prepared path
			for (int i = 1; i < paths.length; i++) {	
       	    
				idFound = false;
				// Set before matching, so only levels reached count. For example, ids [root, W, N]
				// that fail on W at level 1 throw, even though level 2 is not WINDCHILL.
				if(!paths[i].isIdForWindchillChild()){
					hasNonWindchildId = true;
				}
				children = (Collection)nodeId2Children.get(latestEPMDoc);
					
				if (children == null) {					
					WTArrayList alist1 = EPMNavigateHelper.navigate(latestEPMDoc, epmLink, 1,
							new CollectItem[] { CollectItem.SEED,CollectItem.OTHERSIDE, CollectItem.LINK }).getResults(new WTArrayList());
					if (alist1 != null && !alist1.isEmpty()) {
						ResultGraph g;
						try{ 
							g = (ResultGraph)GraphHelper.getGraphfromWTList(new ResultGraph(), alist1);
						}
						catch(WTPropertyVetoException e){
							throw new WTException(e);
						}
						
						List roots = g.getRootNodes();  					
						if (roots.size() > 1) {
							throw new WTException("Graph has multiple roots. Cannot process.");
						}
						children = ((ResultGraph.Node)roots.iterator().next()).getChildLinks();
						
						nodeId2Children.put(latestEPMDoc, children);	
					}
				}
					
				if (children != null && !children.isEmpty()) {			 
					for(Iterator chItr = children.iterator(); chItr.hasNext();){
						
						ResultGraph.Link graphLink = (ResultGraph.Link)chItr.next();
						BinaryLink link = graphLink.getLinkObject();
						
						if(logger.isDebugEnabled()){
							logger.debug("prepareScopes::linkObject - " + link);
						}

						if ((link instanceof EPMMemberLink) && matchId(paths[i], (EPMMemberLink)link)) {       	        	    		  
							imgPath[i] = ((EPMMemberLink)link).getUniqueNDId();
       	        	    		idFound = true;
       	        	    		if (logger.isDebugEnabled()) {
       	        	    			logger.debug("prepareScopes::Match found for id: "+ paths[i] + " at index: " + i);
       	        	    		}
       	        	    		
       	        	    		// The next level is matched under the child just found.
       	        	    		latestEPMDoc = (EPMDocument) graphLink.getChildNode().getNodeObject();       	        	    		
						}
					}					
				} 
				         	        	
				if(!idFound){
					break;
				}	        	 				
			}//for
			
			if (!idFound) {
				logger.warn("prepareScopes::Skipping the following path for a source result rule as it cannot be completely traced for image" + sourcePath);
				if(!hasNonWindchildId){
					throw new WTException("Following windchill path could not be traced on image assembly: " + sourcePath);
				}
				continue;
			}
			// The document reached by the last match decides the graphics case. A scope ending on
			// any document that is not a CADASSEMBLY adds its source path to gfxPaths.
			if(latestEPMDoc.getDocType() != EPMDocumentType.toEPMDocumentType("CADASSEMBLY")){	
				if (logger.isDebugEnabled()) {
					logger.debug("prepareScopes::Non assembly path found in image for the following source path: " + sourcePath);
				}
				gfxPaths.add(sourcePath);
			}
			
			scopesMap.put(sourcePath, imgPath);
		}
		return scopesMap;		
	}
	
	/**
	 * Builds a Configuration from, in order: a baseline spec from the workspace checkpoint when
	 * bool is true, the workspace document spec, then a sandbox spec if the workspace container is
	 * a project or a LatestConfigSpec otherwise. When cfgspec is given, the same specs are
	 * appended to it in the same order.
	 */
	private Configuration createConfiguration(EPMWorkspace ws, List cfgspec, boolean bool) throws WTException {
		
		BaselineConfigSpec baselineConfigSpec = null;
		Configuration configuration = new Configuration();				
		
		if(bool){
			baselineConfigSpec = createBaselineConfigSpec(ws);
			configuration.addRules(baselineConfigSpec);			
			if(cfgspec != null){			
				cfgspec.add(baselineConfigSpec);
			}
		}
		ConfigSpec wsConfigSpec =  getWSDocConfigSpec(ws); 
		configuration.addRules(wsConfigSpec);
		ConfigSpec configSpec2 = null;	
		// The workspace's container reference key is read as an ObjectIdentifier and wrapped into
		// a WTContainerRef for the project check and the sandbox spec.
		ObjectIdentifier container = (ObjectIdentifier)ws.getContainerReference().getKey();
		WTContainerRef contRef = null;
		if (EPMContainerHelper.isProject(WTContainerRef.newWTContainerRef(container)))  {
			try {
				contRef=WTContainerRef.newWTContainerRef(container);
				configSpec2 = SandboxConfigSpec.newSandboxConfigSpec(contRef, true, true, null);
			}
			catch(WTPropertyVetoException v){
				throw new WTException(v);
			} 
		} 
		else {
			configSpec2 = createLatestConfigSpec();
		}	
		configuration.addRules(configSpec2);
		
		if(cfgspec != null){			
			cfgspec.add(wsConfigSpec);
			cfgspec.add(configSpec2);
		}
		
		return configuration;
	}
	
	private ConfigSpec getWSDocConfigSpec(EPMWorkspace ws) throws WTException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Getting Workspace EPMDocConfigSpec");
		}
		
		return (ConfigSpec) ws.getDocConfigSpec();		
	}
	

	private ConfigSpec createLatestConfigSpec()  throws WTException  {		
		LatestConfigSpec latestCongifSpec = new LatestConfigSpec();
		return latestCongifSpec;
	}
	
	/**
	 * Bases the baseline spec on the checkpoint associated with the workspace. A veto while
	 * building it is rethrown as a WTException.
	 */
	private BaselineConfigSpec createBaselineConfigSpec(EPMWorkspace ws) throws WTException  {
		
		BaselineConfigSpec baselineConfigSpec = null;
		try {
			baselineConfigSpec = BaselineConfigSpec.newBaselineConfigSpec(EPMBaselineHelper.service.getAssociatedCheckpoint(ws));
		} catch (WTPropertyVetoException e) {			
			if (logger.isDebugEnabled()) {
				logger.debug("Unable to create BaselineConfigSpec "+ e);
			}
			throw new WTException(e);
		}
		
		return baselineConfigSpec;			
	}	
	
	/**
	 * Produces the image's definition rules from the source rules grouped by path. Unscoped rules
	 * are duplicated onto rep as they are. Scoped rules whose path has no image scope are dropped.
	 * INCLUDE_THIS_ONLY rules on a graphics path become a new graphics rule. All other rules are
	 * duplicated with the image scope, and proximity statements are rewritten to the image path.
	 */
	private WTCollection createDefinitionRules(Map path2rules, Map path2Scopes, AlternateRepresentation rep, Collection gfxPaths, WTKeyedHashMap rule2stInfo)
	                                           throws WTException{
		
		if (logger.isDebugEnabled()) {
			logger.debug("createDefinitionRules::nonAsmPaths - \n" + gfxPaths);
			logger.debug("rule2StatementInfo :: " + rule2stInfo);
		}		
		
		EPMDefinitionRule rule = null;
		WTCollection ruleCollection = new WTArrayList();
		List ruleList = null;
		String sourcePath = null;
		String[] imagePath = null;
		Map.Entry entry = null;				
		EPMDefinitionRule ruleCopy = null;		
		
		for(Iterator it = path2rules.entrySet().iterator(); it.hasNext();){
			
			entry = (Map.Entry)it.next();
			sourcePath = (String)entry.getKey();
			ruleList = (List)entry.getValue();
			
			if (logger.isDebugEnabled()) {
				logger.debug("createDefinitionRules::sourcePath: " + sourcePath + " defRule: " + ruleList);
			}
			
			for(Iterator rulIt = ruleList.iterator(); rulIt.hasNext();){	
				
				rule = (EPMDefinitionRule)rulIt.next();								
				
				// Unscoped rules need no path lookup; the duplicate only moves to the image
				// representation.
				if(rule.getScope() == null){					
					if (logger.isDebugEnabled()) {
						logger.debug("createDefinitionRules::Creating default definition rule.");
					}
					try {
						ruleCopy = (EPMDefinitionRule) rule.duplicate();
						ruleCopy.setRepresentation(rep);					
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}					
				}
				else {
					imagePath = (String[])path2Scopes.get(sourcePath);	
					
					if (logger.isDebugEnabled()) {
						logger.debug("createDefinitionRules::scope: " + Arrays.toString(imagePath));
					}
					
					if (imagePath == null) {
						continue;
					}							
					// For example, an INCLUDE_THIS_ONLY rule whose image path ends on a
					// non-assembly becomes an INCLUDE GRAPHICS_REP rule on that scope with the
					// same order.
					if((rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY")) && gfxPaths.contains(sourcePath)){
						ruleCopy = createGraphicsRule(imagePath, rep, rule.getOrder());					
					}
					else{
						try {
							ruleCopy = (EPMDefinitionRule) rule.duplicate();
							ruleCopy.setRepresentation(rep);
							ruleCopy.setScope(imagePath);
							if(rule2stInfo.get(rule)!=null){
								RuleStatementInfo st = (RuleStatementInfo)rule2stInfo.get(rule);
								if(st instanceof SpatialRuleStatementInfo){
									SpatialRuleStatementInfo r = (SpatialRuleStatementInfo)st;	
									if(((SpatialDelegateStatementInfo)r.info).isProximity()){
										String[] oldPath = ((SpatialDelegateStatementInfo)r.info).getProximityCriteria().getUniqueIdSeq();
										String[] newPath = (String[]) path2Scopes.get(RuleProcessorUtil.getPathAsString(oldPath));
										if(logger.isDebugEnabled()){
											logger.debug("old statement basesd path :: " + Arrays.toString(oldPath));
											logger.debug("new statement basesd path :: " + Arrays.toString(newPath));
										}
										// If the proximity path was not traced on the image, the
										// whole rule is dropped, because continue skips the add
										// below.
										if(newPath==null||newPath.length==0) continue;
										r.setNewStatementBasePath(newPath);
										// getStatement rebuilds the proximity text from the parsed
										// statement, using the image path just set.
										ruleCopy.setStatement(r.getStatement());
									}									
								}							
							}
						} catch (WTPropertyVetoException e) {
							throw new WTException(e);
						}							
					}
				}
				ruleCollection.add(ruleCopy); 
			}
		}
		
		return ruleCollection;
	}
	
	/**
	 * Creates an INCLUDE rule of type GRAPHICS_REP on the given scope and representation, keeping
	 * the source rule's order.
	 */
	private EPMDefinitionRule createGraphicsRule(String[] scope, AlternateRepresentation rep, int order) throws WTException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("createGraphicsRule::Create definition rule with rep type as GRAPHICS_REP.\nScope: " + Arrays.toString(scope));
		}
		
		EPMDefinitionRule gfxRule = null;
		try {
			gfxRule = EPMDefinitionRule.newEPMDefinitionRule(
					EPMRuleActionType.toEPMRuleActionType("INCLUDE"), 
					EPMRepRuleType.toEPMRepRuleType("GRAPHICS_REP"), scope, -1, null, order);
			
			gfxRule.setRepresentation(rep);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		
		return gfxRule;		
	}
	
	/**
	 * The rule id may be a windchill uniqueNDId or a non windchill member link identifier.
	 * The method checks the id against the passed member link either way.
	 * 
	 * @param ruleId
	 * @param link
	 * @return true if id matches the id of passed link
	 * @throws WTException 
	 */
	private boolean matchId(RuleId ruleId, EPMMemberLink link) throws WTException {
		Object id = ruleId == null ?  null : ruleId.getId();
		if(logger.isDebugEnabled()){
			logger.debug("\nmatchId::id: " +  id);
		}
		
		if(id == null){
			return false;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("matchId::link: " +  link +
					"\n\tidentifier: " +  link.getIdentifier() +
					"\n\tidentifierSpaceName: " +  link.getIdentifierSpaceName() +
					"\n\tuniquenNDID: " +  link.getUniqueNDId());
		}
		
		if(ruleId.isWindchillId()){
			if(logger.isDebugEnabled()){
				logger.debug("matchId::Found windchill id >>> Comparing with uniqueNDId" );
			}
			return id.equals(link.getUniqueNDId());
		} else {
			Object linkId;			
			String spaceName = ruleId.getSpaceName();
			if(logger.isDebugEnabled()){
				logger.debug("matchId::Found space id >>> Fetching the id using space name - " + spaceName);
			}
			
			// Looks up the link's id in the rule's space; a link with no id in that space never
			// matches.
			linkId = link.getID(spaceName);			
			if(linkId == null){
				return false;
			}			
			
			// Integer.equals(Long) is false even for equal numbers, so the Integer side is widened
			// to long first. For example, rule id 42L and link id Integer 42 match after
			// conversion.
			if (id instanceof Long && linkId instanceof Integer) {
				linkId = (long)((Integer)linkId);
			} else if (id instanceof Integer && linkId instanceof Long) {
				id = (long)((Integer)id);
			}
			
			if(logger.isDebugEnabled()){
				logger.debug("matchId::linkId - " + linkId );
			}
			return id.equals(linkId);		
		}  
	}
	
	/**
	 * Groups rules by their scope joined into one path string, with unscoped rules under the null
	 * key, keeping encounter order in each list. Rules that have a statement are parsed, and any
	 * parse exception is rethrown as a WTException. Only spatial statements are recorded in
	 * rule2stInfo.
	 */
	private void populateRulePathInformation(Collection col, Map path2rules, WTKeyedHashMap rule2stInfo) throws WTException {
		
		if(col == null || col.isEmpty()){
			return;				
		} 
		
		StatementParser parser;
		EPMDefinitionRule defRule;
		StatementInfo statInfo = null;
		String sourceScope = null;
		List rules = null;
		
		for (Iterator itr = col.iterator(); itr.hasNext();) {
			
			defRule = (EPMDefinitionRule)itr.next();			
			if(defRule.getStatement() != null){
				parser = StatementParser.createParser(defRule.getStatement());				
				try {
					statInfo = (StatementInfo)parser.parse().value;
				} catch (Exception e) {
					throw new WTException(e);
				}
				if(statInfo instanceof SpatialDelegateStatementInfo)
				   rule2stInfo.put(defRule, new SpatialRuleStatementInfo(statInfo));
			}			
			sourceScope = defRule.getScope() == null ? null : RuleProcessorUtil.getPathAsString(defRule.getScope());
			
			rules = null;
			if(!path2rules.containsKey(sourceScope)){
				rules = new ArrayList();
			}
			else {
				rules = (List)path2rules.get(sourceScope);
			}
			
			rules.add(defRule);		
			path2rules.put(sourceScope, rules);
		}		
	}
	
	private Map<AlternateRepContainer, Collection<AlternateRepRule>> getAltRepRulesByRepContainer(WTCollection col, Class clazz) throws WTException {
		
		// Joins container link, document, representation and rule to fetch every rule of clazz on
		// any representation of the given containers, keyed by the document id. link.aid is the
		// container side and link.bid the representation side.
		String query = " select doc.id,rule  from   wt.epm.alternaterep.AlternateRepContainerLink link, " +
		 		"        wt.epm.EPMDocument doc, " +
		 		"        wt.epm.alternaterep.AlternateRepresentation rep, " + 
		 		clazz.getName() + " rule " +    
		 		" where  link.aid=doc.id" +
		 		" and    link.bid=rep.id" +
		 		" and    rule.representationReference.key.id=rep.id" +
		 		" and    doc.id in (:ids)";
		
		Query q = new Query(query);				
	    Object range =  EPMHelper.wrapWithPersistableIterator(col);			    		    
		q.setParam("ids",range , "doc.id");				
		return q.executeNoDistinct(AlternateRepContainer.class, clazz ,  "doc.id","rule");				
	}	
	
	/**
	 * Holds a parsed statement and produces rewritten statement text from it.
	 */
	private abstract class RuleStatementInfo{
		abstract String getStatement();
		protected StatementInfo info;
	}
	
	
	/**
	 * setNewStatementBasePath must be called before getStatement on a proximity statement.
	 * Otherwise newScope is null when the path is built.
	 */
	private class SpatialRuleStatementInfo extends RuleStatementInfo{		
		String[] newScope = null;
		void setNewStatementBasePath(String[] scope){
			newScope = scope;
		}
		String getStatement(){	
			if(info == null){
				return null;
			}
			if(info instanceof SpatialDelegateStatementInfo && ((SpatialDelegateStatementInfo)info).isProximity()){
				
				// For example, a fully, in-bounds statement with newScope {R, A, B} yields SPACE
				// FULLY IN PROXIMITY "R|A|B", with the clearance value appended right after the
				// closing quote.
				StringBuilder builder = new StringBuilder("");
				
				//SPACE [FULLY] [NOT] IN PROXIMITY "path" clearence
				if(((SpatialDelegateStatementInfo)info).isFullyMethod())
					builder.append("SPACE FULLY ");		
				else
					builder.append("SPACE ");	
				
				if(((SpatialDelegateStatementInfo)info).getInBounds())
					builder.append("IN PROXIMITY ");
				else
					builder.append("NOT IN PROXIMITY ");
				
				builder.append("\"");
				// The first scope element is the root node, and later elements are joined with
				// "|", each with its double quotes escaped by a backslash.
				builder.append(newScope[0].replace("\"", "\\\""));   //ROOT node
				for(int i=1; i<newScope.length; i++){
					builder.append("|");
					builder.append(newScope[i].replace("\"", "\\\"")); // a referenceDesignator
				}
				builder.append("\"");		
				builder.append(((SpatialDelegateStatementInfo)info).getProximityCriteria().getClearence()); //clearence
				return builder.toString();
				
			}
			return null;
		}
		public SpatialRuleStatementInfo(StatementInfo info) {
			// The constructor casts to SpatialDelegateStatementInfo, so it accepts only spatial
			// statements, which is all populateRulePathInformation passes it.
			this.info = (SpatialDelegateStatementInfo)info;
		}		
	}
	
	private class AttributeRuleStatementInfo extends RuleStatementInfo{		
				
		/**
		 * Produces no statement text; null is returned for every input.
		 */
		String getStatement(){
			
			return null;
		}
		public AttributeRuleStatementInfo(StatementInfo info) {
			this.info = info;
		}		
	}
	
	
	
	/**
	 * Describes one level of a generalised path: the id value, its id space name, whether it is a
	 * uniqueNDId (windchillId), and whether the child document's authoring application is
	 * WINDCHILL.
	 */
	private class RuleId{
		
		Object id;
		String spaceName;
		boolean windchillId;
		boolean idForWindchillChild;
		
		public RuleId(Object id, String spaceName, boolean b, boolean idForWindchillChild) {
			this.id = id;
			this.spaceName = spaceName;
			windchillId = b;
			this.idForWindchillChild = idForWindchillChild;
		}
		
		Object getId() {
			return id;
		}
		
		String getSpaceName(){
			return spaceName;
		}
		
		boolean isWindchillId(){
			return windchillId;
		}
		
		boolean isIdForWindchillChild(){
			return idForWindchillChild;
		}
		
		/**
		 * Joins the four fields with '*' separators; used in debug output.
		 */
		public String toString(){
			return "id: " + id +
			"*spaceName: " + spaceName + 
			"*windchillId: " + windchillId +
			"*idForWindchillChild: " + idForWindchillChild;
		}
	}
	
}
