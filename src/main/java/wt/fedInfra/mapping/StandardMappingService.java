package wt.fedInfra.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.collaboration.CollaborationSourceInfo;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTUser;
import wt.pds.InvalidAssociationException;
import wt.pom.Transaction;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceClient;
import wt.preference.PreferenceClientDefinition;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardMappingService extends StandardManager implements MappingService  {
    
	   private static final String MAPPING_CLIENT = "FederationMappingClient";
	   private static final String MAPPING_CATEGORY = "FederationMapping";
	   private static PreferenceClient mappingClient = null;
    private static final Logger logger = LogHelper.getLogger() ;
	
	public static StandardMappingService newStandardMappingService() throws WTException {
		StandardMappingService instance = new StandardMappingService();
		instance.initialize();
		return instance;
	}
	
	/**
	 * Registers a pre-delete listener so mapping sources are removed together with their
	 * collaboration source info.
	 */
	protected void performStartupProcess() throws ManagerException 
	{
        super.performStartupProcess();
        //add pre_delete persistence event listener for clean up data
        getManagerService().addEventListener(new ServiceEventListenerAdapter(StandardMappingService.class.getName()) {
			public void notifyVetoableMultiObjectEvent(Object object) throws WTException {
				KeyedEvent event = (KeyedEvent) object;
				Object oval = event.getEventTarget();
				// Only collection events are handled; a single-object target is ignored by this
				// listener.
				if (oval instanceof WTCollection) {
					WTCollection col = (WTCollection) oval;
					if (col.containsInstance(CollaborationSourceInfo.class)) {
						WTCollection col1 = col.subCollection(CollaborationSourceInfo.class);
						handleCollaborationSourceInfoPreDelete(col1);
					}
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    }

	   
	   /**
	    * Deletes the mapping source named by each deleted record's repository GUID; always returns
	    * true.
	    */
	   private boolean handleCollaborationSourceInfoPreDelete(WTCollection col) throws WTException {
		   logger.debug("Entering : handleCollaborationSourceInfoPreDelete - predelete event handling of CollaboprationSourceInfo");
			CollaborationSourceInfo collaborationSourceInfo = null;
			Iterator<ObjectReference> colIterator = col.iterator();
			String clientName = null;
			while(colIterator.hasNext()) {
				collaborationSourceInfo = (CollaborationSourceInfo) colIterator.next().getObject();
				clientName = collaborationSourceInfo.getRepositoryGUID();
				deleteMappingSource(clientName);
			}
			
			return true;
		}


	   /**
	    * Returns Preference Client (Mapping Source) instance representing the combined root node of all mapping sources 
	    *
	    * @return       PreferenceClient parent 
	    * @exception   WTException
	    */
	   private PreferenceClient getParentMappingClient() throws WTException {
		   
		   // Cached in a static field after the first lookup; a null result is not cached and is
		   // looked up again next call.
		   if(mappingClient == null) {
			   mappingClient = PreferenceHelper.service.getPreferenceClient(MAPPING_CLIENT);   
		   }
		   
		   return mappingClient;
	   }
	   
	   /**
	    * Returns all the Mapping sources as collection of PreferenceClient
	    * @return     Collection - PreferenceClient 
	    * @exception  WTException
	    */
	   public Collection<PreferenceClient> getAllMappingSources() throws WTException {
		   // The true flag is passed on to the preference service as given; the cast relies on it
		   // returning preference clients.
		   return (Collection<PreferenceClient>) PreferenceHelper.service.getChildClients(getParentMappingClient(),true);
	   }

	   /**
	    * Adds a new mapping source (Preference client of type FederationClient) for the given repository GUID 
	    * @param repositoryId 
	    * @param site
	    * @param organization
	    * @param description
	    * @param displayName
	    * @return     PreferenceClient - Newly added mapping source 
	    * @exception  WTException
	    */
	   public PreferenceClient addMappingSource(String repositoryId, String site, String organization, String description, String displayName) throws WTException {
		   
		   logger.debug("Creating new Mapping Source with name : " + repositoryId + " Description : " + description + "." +displayName) ; 
		   PreferenceClient newPrefClient = PreferenceHelper.service.createPreferenceClient(repositoryId,MAPPING_CLIENT,site,organization,description,displayName);

		   //setup mapping client definitions on a newly created mapping source
		   ArrayList categories = new ArrayList();
		   categories.add(MAPPING_CATEGORY);
		   Collection<PreferenceDefinition> mappingDefinitions = PreferenceHelper.service.getPreferenceDefinitionsFromPreferenceCategories(new HashSet<String>(), categories);
		   Collection<PreferenceDefinition> existingDefinitions = getMappingPreferenceDefinitions(repositoryId);
		   
		   boolean foundMatch;
		   WTHashSet definitionsToBeAdded = new WTHashSet();
		   // A category definition is attached only when no definition of the same name is already
		   // linked to this repository id, so repeated calls add no duplicates.
		   for (PreferenceDefinition mappingDef : mappingDefinitions) {
			   foundMatch = true;
			   for (PreferenceDefinition exsDef : existingDefinitions) {
				   if (exsDef.getName().equals(mappingDef.getName())) {
					   foundMatch = false;
				   }
			   }
			   if (foundMatch) {
				   PreferenceClientDefinition cd = PreferenceClientDefinition.newPreferenceClientDefinition(newPrefClient, mappingDef);
				   definitionsToBeAdded.add(cd);
			   }
		   }
		   // All new client definitions are saved in one call.
		   PersistenceHelper.manager.save(definitionsToBeAdded); //saving all client definitions at once

		   return newPrefClient;  //return newly created mapping source
	   }

	   /**
	    * Clone an existing mapping source (CollaborationSourceInfo)
	    * @param sourceRepositoryId          - PreferenceClient name of mapping source to be cloned
	    * @param sourceSrcContext             - Context within which the source is to be cloned (Site or Organization)
	    * @param targetRepositoryId -  name of new cloned PreferenceClient
	    * @param targetContext            - Context within which the clone is to be added (Site or Organization)
	    * @exception  WTException
	    */
	   public void cloneMappingSource(String sourceRepositoryId, WTContainer sourceSrcContext, String targetRepositoryId, WTContainer targetContext) throws WTException {
		   // Clones every definition of the source, one call per definition, each in its own
		   // transaction.
		   Collection mappingDefinitions = getMappingPreferenceDefinitions(sourceRepositoryId);
		   Iterator iterator = mappingDefinitions.iterator();
		   PreferenceDefinition def;
		   while (iterator.hasNext()) {
			   def = (PreferenceDefinition)iterator.next();
			   cloneMappingSource (def.getName() , sourceRepositoryId, sourceSrcContext,targetRepositoryId, targetContext);
		   }
	   }

	   /**
	    * Clone an existing mapping source (CollaborationSourceInfo)
	    * @param definitionName           - name of the definition
	    * @param sourceRepositoryId          - PreferenceClient name of mapping source to be cloned
	    * @param sourceSrcContext             - Context within which the source is to be cloned (Site or Organization)
	    * @param targetRepositoryId -  name of new cloned PreferenceClient
	    * @param targetContext            - Context within which the clone is to be added (Site or Organization)
	    * @exception  WTException
	    */
	   public void cloneMappingSource(String definitionName, String sourceRepositoryId, WTContainer sourceSrcContext, String targetRepositoryId, WTContainer targetContext) throws WTException {

		   // Context Ref cannot be null for either source or target
		   if((sourceSrcContext == null) || (targetContext == null)) {
			   throw new WTException("source or target container not correctly specified");
		   }
		     
		   WTContainerRef sourceSrc = WTContainerRef.newWTContainerRef(sourceSrcContext);
		   WTContainerRef targetDest = WTContainerRef.newWTContainerRef(targetContext);       
		     
		     Object config = null;
		      
		     // Cannot clone to an ExchangeContainer
		     if(targetContext instanceof ExchangeContainer) {
		            throw new WTException ("cannot clone mapping to exchange container");
		     }  
		              
		     PreferenceClient client = PreferenceHelper.service.getPreferenceClient(sourceRepositoryId);
		      
		     String displayName;
		     
		     // With no target id the clone is named "copy_" plus the source id, e.g. "copy_R1";
		     // the display name copies the source display name with the same prefix unless it
		     // contains a colon, in which case the target id is used.
		     if(targetRepositoryId == null) {
		    	     targetRepositoryId = "copy_" + sourceRepositoryId;
		    	     displayName = targetRepositoryId;
		    	     if(client.getDisplayName().contains(":")) {
		    	    	 	displayName = targetRepositoryId;
		    	     }else {
		    	    	 	displayName = "copy_" + client.getDisplayName();
		    	     }
		     } else {
		    	     displayName = targetRepositoryId;
		     }
		     
		     // Valid mapping source to be cloned should contain 1 or more target mapping
		     // Now try to find the target mapping source
		     PreferenceClient targetClient = PreferenceHelper.service.getPreferenceClient(targetRepositoryId);
		     
		     // Null when the source has no value here; the lock flag then stays false and a null
		     // config is written.
		     PreferenceInstance sourcePrefInst = PreferenceHelper.service.getPreferenceInstance(definitionName,sourceRepositoryId,sourceSrcContext,null);

		     boolean bLocked = false;
		     int sourceVisibility =getContextVisibility(sourceSrcContext);
		     
		     // get value from source mapping source
		     if(sourcePrefInst != null) {
		    	 	bLocked = sourcePrefInst.getLocked();
		    	 	config = getMapping(definitionName, sourceRepositoryId, sourceSrc, null);
		    	 	
			     // Only entries whose value type equals the source context's visibility code are
			     // kept, so values from other levels are not cloned.
			     if(config instanceof Collection) {
			            Collection collSourceTarget = (Collection)config;
			            
			            for(Iterator iter = collSourceTarget.iterator();iter.hasNext();) {
			                    if(!((MultiValuedPreferenceInstance)iter.next()).getValueType().equals(sourceVisibility)) {
			                      iter.remove();
			                      }
			            }
			            
			            // If no entries remain after filtering, nothing is cloned and no
			            // transaction is opened.
			            if(collSourceTarget.size() > 0) {
			               // do we need to merging with target
			               if(targetClient != null) {
		
			                      PreferenceInstance targetPrefInst = PreferenceHelper.service.getPreferenceInstance(definitionName, targetRepositoryId, targetContext,null);
			                      
			                      int targetVisibility = getContextVisibility(targetContext);
			                      if (targetPrefInst != null) {
			                            Object targetConfig = getMapping(definitionName, targetRepositoryId, targetDest, null);
			                                  
			                            if(targetConfig instanceof Collection){
			                            	
			                                  Collection collTargetTarget = (Collection)targetConfig;
		
			                                  for(Iterator iter = collTargetTarget.iterator();iter.hasNext();) {
			                                         if(!((MultiValuedPreferenceInstance)iter.next()).getValueType().equals(targetVisibility)) {
			                                                iter.remove();
			                                         }
			                                  }
			                                  // Both sides are keyed by value key; source entries
			                                  // overwrite target entries with the same key, and
			                                  // target-only keys are kept.
			                                  HashMap srcKeyToMVIs = getKeyToMVIMapForMVIs(collSourceTarget);
			                                  HashMap targetKeyToMVIs = getKeyToMVIMapForMVIs(collTargetTarget);
			                                  Iterator it = srcKeyToMVIs.entrySet().iterator();
			                                  
			                                  // Merge -- if same key, value from source takes precedence over that from target
			                                  while(it.hasNext()) {
			                                         Map.Entry pairs = (Map.Entry)it.next();
			                                         targetKeyToMVIs.put(pairs.getKey(), pairs.getValue());
			                                  }
		
			                                  HashSet mvis = new HashSet(targetKeyToMVIs.values());
			                                  collSourceTarget = mvis;
			                            }
			                      }
			               }
			               
			               //since we are cloning to a different client, we must 'null' out the persistinfo
			               MultiValuedPreferenceInstance theValue;
			               // The entries now belong to another client, so their persist info is
			               // cleared and they are stored as new rows.
			               for(Iterator m = collSourceTarget.iterator();m.hasNext();) {
			                      theValue = (MultiValuedPreferenceInstance)m.next();
			                      theValue.setPersistInfo(null);
			               }
			               
			               config = collSourceTarget;
			            } else {
			               return;
			            }
			                      
			     } 
			     
			     Transaction tx = null;
		 		 try {
		 		   	// Creating the target source and setting its value commit together; on any
		 		   	// exception the finally block rolls both back.
		 		   	tx = new Transaction();
		 		   	tx.start();
		
		 			if(targetClient == null) {
		 				// The computed display name is passed as the display name; site,
		 				// organization and description are left null.
		 				addMappingSource(targetRepositoryId, null, null, null, displayName);
		 			}

					// The cast selects the organization overload of setValue; other containers use
					// the general one.
					if(targetContext instanceof OrgContainer) {
			                  PreferenceHelper.service.setValue(definitionName, targetRepositoryId, config, bLocked, (OrgContainer)targetContext);
			            } else {
			                  PreferenceHelper.service.setValue(definitionName, targetRepositoryId, config, bLocked, targetContext);	
			            }
					
					tx.commit();
		            tx = null;

		  		 } finally {
		  		      if(tx != null)
		  		         tx.rollback();

		  	      }
	     	}

	  }

   /**
    * Codes compared with the preference entries' value type: 2 exchange, 4 organization, 8 any
    * other container, 16 for null.
    */
   private static int getContextVisibility(WTContainer aContext) {
       int visibility = 16 ; // set default to DEFAULT

       if(aContext != null) {
           // Order matters: exchange and organization containers are checked before the general
           // container case.
           if(aContext instanceof ExchangeContainer) {
               visibility = 2;
           } else if (aContext instanceof OrgContainer) {
               visibility = 4;
           } else if (aContext instanceof WTContainer) {
               visibility = 8;
           }
       } 

       return visibility;
   }
   
	   /**
	    * Delete an existing mapping source (PreferenceClient)
	    * @param repositoryId          - PreferenceClient name of mapping source to be deleted
	    * @exception  WTException
	    */
	   public void deleteMappingSource(String repositoryId) throws WTException {
		   logger.debug("Deleting Mapping Source with name : " + repositoryId) ;
		   PreferenceHelper.service.deletePreferenceClient(repositoryId);
	   }

	   public PreferenceDefinition getMappingPreferenceDefinition(String repositoryId, String definitionName) throws WTException {
		 
		   try {
			     
	   			PreferenceClient startClient = PreferenceHelper.service.getPreferenceClient(repositoryId);
	   			PreferenceDefinition def = PreferenceHelper.service.getPreferenceDefinition(definitionName);
	   			
	   			QueryResult clientDefs = PersistenceHelper.manager.find(PreferenceClientDefinition.class, startClient, "client", def);
	   			
	   			// Returns the definition only when it is linked to this repository's client;
	   			// otherwise null.
	   			if(clientDefs.hasMoreElements())
	   				return def;
				   	
	   			return null;
	   			
	   		   }catch (InvalidAssociationException e) {
				   
		   		logger.debug("Error occred while getting PreferenceDefinitions for "+repositoryId+" : "+e.getMessage());
		   		throw new WTException(e);
			   }
	   }
	   
	   /**
	    * Gets all PreferenceDefinitions of a repository/mapping source.
	    * @param repositoryId       repositoryGUID of the repository
	    * @exception  WTException
	    */
	   @SuppressWarnings("unchecked")
	public Collection<PreferenceDefinition> getMappingPreferenceDefinitions(String repositoryId) throws WTException {
		   
		   // A set, so a definition linked more than once appears only once.
		   WTCollection definitions = new WTHashSet();
		   try {
			     
			   	PreferenceClient startClient = PreferenceHelper.service.getPreferenceClient(repositoryId);
			   	definitions.addAll(
			   			PersistenceHelper.manager.navigate(startClient, "definition", PreferenceClientDefinition.class, true)
			   	);
			   }catch (InvalidAssociationException e) {
				   
			   		logger.debug("Error occred while getting PreferenceDefinitions for "+repositoryId+" : "+e.getMessage());
			   		throw new WTException(e);
			   }
			   return definitions.persistableCollection();
	   }
	   
	   /**
	    * Rename an existing Mapping Source (PreferenceClient)
	    * @param oldName     - Old name of the Preference Client
	    * @param newName     - New name for the Preference Client
	    * @return     PreferenceClient - Renamed Mapping source 
	    * @exception  WTException
	    */
	   public PreferenceClient renameMappingSource(String oldName, String newName) throws WTException {

		   PreferenceHelper.service.updatePreferenceClient(oldName, null, newName, null, null);
		   // Looks up by the old name after the update and returns that result.
		   return PreferenceHelper.service.getPreferenceClient(oldName);
	   }
	   
	   /**
	    * Fetch Mapped Value for the given list of keyValues. Search is specific to repositoryGUID and Context of search can be Exchange, Org, Wt 
	    * @param key          - Key whose value is to be searched
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param container         - WTContainerRef of the Context (Site or Organization) 
	    * @param principal            - user, if the search is to be performed in role of specific user
	    * @exception  WTException
	    */
	    public String getMappedValue (String key, String definitionName, String repositoryId, WTContainerRef container, WTUser principal ) throws WTException {
			List keyValues = new ArrayList();
			keyValues.add(key);
			// Null when the key has no mapping.
			return (String) (getMappedValues(keyValues, definitionName, repositoryId, container, principal)).get(key);
		}
		 
	    /**
	    * Fetch Mapped Values for the given list of keyValues. Search is specific to repositoryGUID and Context of search can be Exchange, Org, Wt 
	    * @param keyValues          - List of keyValues whose mapped values are to be searched
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param container         - WTContainerRef of the Context (Site or Organization) 
	    * @param principal            - user, if the search is to be performed in role of specific user
	    * @return     HashMap<String, String> 
	    * @exception  WTException
	    */
	   public HashMap<String, String> getMappedValues(List<String> keyValues, String definitionName, String repositoryId, WTContainerRef container, WTUser principal ) throws WTException {

		   Object config    = null;
		   
		   // Fetch Configuration stored for the given Repository GUID
		   config = getMapping(definitionName, repositoryId, container, principal);
		   
		   // Only a set configuration is searched; a single value or null gives an empty map.
		   if ((config!= null)&& (config instanceof Set)) {
			   return getSubSet(keyValues, (Set<MultiValuedPreferenceInstance>)config); 
		   } else {
			   return new HashMap<String,String>();
		   }
	   }

	   
	   // from the given set of values, return only those whose keys are in the given keyList.
	   private HashMap<String, String> getSubSet(List<String> keyList, Set<MultiValuedPreferenceInstance> values) {

		   HashMap<String, String> toRet = new HashMap<String, String>();
		   String key;
		   
		   // If several entries share a key, the last one iterated wins.
		   for(MultiValuedPreferenceInstance value : values) {
			   key = value.getValueKey();
			   
			   if(keyList.contains(key)) {
				   toRet.put(key, value.getValueValue());
			   }
		   }
		   
		   return toRet;
	   }

	   /**
	    * Get the entire configured mapping for the given repositoryId (PreferenceClient name)
	    * @param definitionName if the configurationMapping.
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param context         - WTContainerRef of the Context (Site or Organization) 
	    * @param user            - user, if the search is to be performed in role of specific user
	    * @return     Object : either HashSet<MultiValuedPreferenceInstance> or String value based on definition configuration
	    * @exception  WTException
	    */
	   public Object getMapping(String definitionName, String repositoryId, WTContainerRef context, WTUser user) throws WTException {
		   Object toRet = PreferenceHelper.service.getValue(context, definitionName, repositoryId, user);
		   
		   if (toRet instanceof Set) {
			   Set<MultiValuedPreferenceInstance> config = (Set<MultiValuedPreferenceInstance>) toRet;
			   
			   // this version of Get Value will call clearObsoleteMappings, which will delete any obsolete 
			   // preference instances. Additionally, it can change visibility for a preference instance.
			   MappingProcessor.clearObsoleteMappings(config, definitionName, repositoryId, context);
			   
		   }
		   
	      return toRet;
	   }

	   /**
	    * Indicates if revision mapping is position based or not
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param context         - WTContainerRef of the Context (Site or Organization) 
	    * @return     Boolean - null if setting is not found for some reason; TRUE if position based; FALSE if baseline based
	    * @exception  WTException
	    */
	   public Boolean isRevisionMappingPositionBased(String repositoryId, WTContainerRef context) throws WTException {
		   Boolean toRet = null;
		   
		   Object mapping = PreferenceHelper.service.getValue(context, "FederationRevisionMapping", repositoryId, (WTUser) null);
		   
		   if(mapping != null) {
			   
			   if(mapping instanceof Boolean) {
				   // The stored flag is inverted: true means baseline based, so position based is
				   // FALSE; any non-boolean value counts as baseline based.
				   toRet = ((Boolean)mapping) ? Boolean.FALSE : Boolean.TRUE;
			   } else {
				   toRet = Boolean.FALSE;
			   }
		   }
		   
		   return toRet;
	   }
	   

	   /**
	    * Fetch multi-valued mapping for the given repositoryId (PreferenceClient name)
	    * @param definitionName if the configurationMapping.
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param context         - WTContainerRef of the Context (Site or Organization) 
	    * @return     HashSet<MultiValuedPreferenceInstance> 
	    * @exception  WTException
	    */
	   public HashSet<MultiValuedPreferenceInstance> getMultiValuePreferenceInstances(String definitionName, String repositoryId, WTContainerRef context) throws WTException{

		   Object config = PreferenceHelper.service.getMultiValuedPreferenceInstances(definitionName  ,repositoryId ,context,null);
		   
		   // The cast assumes the service returns a HashSet.
		   return (HashSet<MultiValuedPreferenceInstance>)config;
	   }
	   
	   
	   /**
	    * Sets Site level mapping of keyValues for the given definition (remote/local) and SiteLevel Repository ID
	    * @param keyValues          - Map of keys and their mapped values
	    * @param lockedFlags        - lock flag per key
	    * @param configMap          - value used when keyValues or lockedFlags is null
	    * @param lockedFlag        - boolean flag to lock the definiton
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @exception  WTException
	    */
	   public void setMappedValues(Map<String, String> keyValues,Map<String,Boolean> lockedFlags, Object configMap, Boolean lockedFlag, String definitionName, String repositoryId) throws WTException {
		    
		   logger.debug("Updating Mappings: Definition-"+definitionName+" Source-"+repositoryId);
		   // Entries are built only when both maps are given; otherwise configMap is stored as is.
		   Object config = (keyValues!= null && lockedFlags!=null) ? 
				   createMultiValuedPreferenceInstances(keyValues,lockedFlags) : configMap;
		   PreferenceHelper.service.setValue(definitionName, repositoryId, config, lockedFlag);
	   }

	   /**
	    * Sets Organization level mapping of keyValues for the given definition (remote/local) and Repository ID
	    * @param keyValues          - Map of keys and their mapped values
	    * @param lockedFlags        - lock flag per key
	    * @param configMap          - value used when keyValues or lockedFlags is null
	    * @param lockedFlag        - boolean flag to lock the definiton
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param org         - OrgContainer on which the mapping is to be defined 
	    * @exception  WTException
	    */
	   public void setMappedValues(Map<String, String> keyValues, Map<String, Boolean> lockedFlags,Object configMap, Boolean lockedFlag, String definitionName, String repositoryId, OrgContainer org) throws WTException {
	    
		   logger.debug("Updating Mappings: Definition-"+definitionName+" Source-"+repositoryId+"OrgContainer-"+org);
		   Object config = (keyValues!= null && lockedFlags!=null) ? 
				   createMultiValuedPreferenceInstances(keyValues,lockedFlags) : configMap;
		   PreferenceHelper.service.setValue(definitionName, repositoryId, config, lockedFlag, org);
	   }

	   /**
	    * Sets WTContainer level mapping of keyValues for the given definition (remote/local) and Repository ID
	    * @param keyValues          - Map of keys and their mapped values
	    * @param lockedFlags        - lock flag per key
	    * @param configMap          - value used when keyValues or lockedFlags is null
	    * @param lockedFlag        - boolean flag to lock the definiton
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the CollaborationSourceInfo bearing the mapping 
	    * @param container         - WTContainer on which the mapping is to be defined 
	    * @exception  WTException
	    */
	   public void setMappedValues(Map<String, String> keyValues,Map<String,Boolean> lockedFlags, Object configMap, Boolean lockedFlag, String definitionName, String repositoryId, WTContainer container) throws WTException {
		     
		   logger.debug("Updating Mappings: Definition-"+definitionName+" Source-"+repositoryId+"WTContainer-"+container);
		   Object config = (keyValues!= null && lockedFlags!=null) ? 
				   createMultiValuedPreferenceInstances(keyValues,lockedFlags) : configMap;
		   PreferenceHelper.service.setValue(definitionName, repositoryId, config, lockedFlag, container);
		   	 
	   }
	   
	   /**
	    * Create and return MultiValued Preference Instance from the given key value pair
	    * @param keyValues
	    * @param lockedFlags
	    * @return Set<MultiValuedPreferenceInstance>
	    * @throws WTException
	    */
	   private Set<MultiValuedPreferenceInstance> createMultiValuedPreferenceInstances(Map<String,String> keyValues,Map<String,Boolean> lockedFlags) throws WTException {

		   Set<MultiValuedPreferenceInstance> configSet = new HashSet<MultiValuedPreferenceInstance>();
		   MultiValuedPreferenceInstance prefInst;	   
		   Iterator<String> keys = keyValues.keySet().iterator();
		   String key;
		   
		   try {
			   while(keys.hasNext()) {
				   key = keys.next();
				   prefInst = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
				   prefInst.setValueKey(key);
				   prefInst.setValueValue(keyValues.get(key));
				   // A key missing from lockedFlags passes null as its lock value.
				   prefInst.setLocked(lockedFlags.get(key));
				   configSet.add(prefInst);   
			   }

		   } catch(WTPropertyVetoException e) {
			   
			   logger.debug("Following Error occred while creating MultiValuedPreferenceInstances from KeyValues- "+keyValues+" : "+e.getMessage());
			   throw new WTException(e);
		   }

		   return configSet;
	   }
	   
		
	   /**
	    * Delete an existing mapping 
	    * @param definitionName          - name of the preference definition of interest
	    * @param repositoryId          - name of the mapping source 
	    * @param containerRef         - WTContainerRef of the Context (Site, Organization or Exchange Container) 
	    * @exception  WTException
	    */
	   public void deleteMapping(String definitionName, String repositoryId, WTContainerRef containerRef) throws WTException {

		   WTContainer targetContainer = null;
		   
		   if(null != containerRef) {
			   targetContainer = (WTContainer) containerRef.getObject();
		   }
		   
		   // A null reference, a missing container or an exchange container all delete the
		   // site-level instance.
		   if(targetContainer == null || targetContainer instanceof ExchangeContainer) {
			   PreferenceHelper.service.deleteSitePreferenceInstance(definitionName,repositoryId);
		   } else if(targetContainer instanceof OrgContainer) {
			   PreferenceHelper.service.deleteOrgContainerPreferenceInstance(definitionName, repositoryId, (OrgContainer)targetContainer);
		   } else if (targetContainer instanceof WTContainer) {
			   PreferenceHelper.service.deleteWTContainerPreferenceInstance(definitionName, repositoryId, targetContainer);
		   }
	   }

	   /**
	    * Get a HashMap with Key as ValueKey (String) and Value as MultiValuedPreferenceInstance 
	    * @param mvis
	    * @return     HashMap 
	    */
	   private HashMap<String ,MultiValuedPreferenceInstance> getKeyToMVIMapForMVIs(Collection<MultiValuedPreferenceInstance> mvis) {

		   HashMap<String ,MultiValuedPreferenceInstance> h = new HashMap<String, MultiValuedPreferenceInstance>();
		   Iterator<MultiValuedPreferenceInstance> itr = mvis.iterator();
		   MultiValuedPreferenceInstance mvi;
		   
		   while(itr.hasNext()) {
			   mvi = (MultiValuedPreferenceInstance) itr.next();
			   // A repeated value key keeps only the last entry seen.
			   h.put(mvi.getValueKey(), mvi);
		   }
		   
		   return h;	
	   }
}
