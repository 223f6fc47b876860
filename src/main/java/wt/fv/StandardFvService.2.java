package wt.fv;
import java.io.Serializable;
import java.util.Enumeration;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.Selector;
import wt.content.ContentHolder;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.lifecycle.LifeCycleManaged;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * File vault service. Its listener keeps vault, folder, mount, host, site and policy rule data
 * consistent and keeps the related caches current.
 */
public class StandardFvService
		extends StandardManager
		implements FvService, FvServiceSvr, Serializable
{
	private static FvPolicyRuleHelper  policyHelper = new FvPolicyRuleHelper();
	private static boolean forceOneVault = false;
	
	protected static FvMountValidator fvMountValidator; 
	
	private static FileServersImpl fsImpl;
	
	private static final Logger logger; 
	
	private static CacheVaultSynchronizer cvSync;
	
	private static final Object object;
	
	class FvServiceEventListener extends ServiceEventListenerAdapter {

		@Override
		public void notifyVetoableEvent(Object obj) throws WTException
		{
			// Events without a key and target are ignored.
			if (!(obj instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent kevent = (KeyedEvent) obj;
			kevent.getEventKey();
			Object target = kevent.getEventTarget();

			// Deleting a domain first removes the FvPolicyRules that belong to it.
			if (target instanceof AdministrativeDomain && kevent.getEventType().equals("PRE_DELETE"))
            {
                logger.debug("Deleting FvRule for domain: " + target);
                deleteFvPolicyRules((AdministrativeDomain) target);
            }
			
			// Each Recordable event is recorded in the history as one kind of change: POST_STORE
			// as CREATE, PRE_MODIFY as MODIFY and POST_DELETE as DELETE.
			if (target instanceof Recordable && (kevent.getEventType().equals("POST_DELETE")
			        || kevent.getEventType().equals("PRE_MODIFY")
			        || kevent.getEventType().equals("POST_STORE")))
			{
			    ChangeOperation operation = null; 
			    if(kevent.getEventType().equals("POST_DELETE"))
			        operation = ChangeOperation.DELETE; 
			    else if(kevent.getEventType().equals("PRE_MODIFY"))
			        operation = ChangeOperation.MODIFY;
			    else if(kevent.getEventType().equals("POST_STORE"))
			        operation = ChangeOperation.CREATE;
			    
			    if(operation != null)
			       FvServerHelper.service.addRecordedObjectHistory((Recordable)target, operation, null);
			}
			if (target instanceof FvPolicyRule)
			{
		        logger.debug("Update event target object: " + target);
				FvPolicyRule rule = (FvPolicyRule) target;

				// The vault's container must be the selector's domain container or lie below it
				if( kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE") )
				{
					Vault v = rule.getVault();
					Selector sel = rule.getSelector();
					if( sel != null )
					{
						AdministrativeDomain d = (AdministrativeDomain) sel.getOwnerRef().getObject();
						WTContainerRef selContainerRef = d.getContainerReference();
						WTContainerRef vContainerRef = WTContainerRef.newWTContainerRef(v.getContainer());
						if( !selContainerRef.equals(vContainerRef)
						        && !WTContainerHelper.service.isDescendedFrom(vContainerRef, selContainerRef) )
						{
							String dispName = AdministrativeDomainHelper.manager.getDisplayDomainPath(AdminDomainRef.newAdminDomainRef(d));
							Object[] s = { dispName, v.getName() };
							throw new WTException("wt.fv.fvResource", "67", s);
						}
					}
				}
			
				// Allow for deletes, updates, and new stores. (unique)
				if( kevent.getEventType().equals("PRE_DELETE") || kevent.getEventType().equals("PRE_MODIFY")
					|| kevent.getEventType().equals("PRE_STORE"))
				{
					Vault v;
					AdminDomainRef vDomainRef;
					if( kevent.getEventType().equals("PRE_MODIFY") )
					{			
						Selector sel = rule.getSelector();
						// The query starts from rules that match this rule's selector, joins each
						// rule to its vault, keeps only vaults on this rule's site and drops the
						// rule itself. Any row left means another rule already covers the same
						// selector at the same site. Only PRE_MODIFY runs this check.
						QuerySpec querySpec = sel.getQuerySpec(FvPolicyRule.class);
						Class startingClass = FvPolicyRule.class;
						Class secondClass = rule.getVault().getClass();
						
						// Join for top class (FvPolicyRule) with selector table & vault table 
						int aj = querySpec.addClassList(startingClass, true);
						int bj = querySpec.addClassList(secondClass, false);
						querySpec.appendAnd();
						querySpec.appendWhere(new SearchCondition(startingClass, "vaultReference.key.id",
								secondClass, "thePersistInfo.theObjectIdentifier.id"), aj, bj);

						// Additional condition; get Vault for selector 
						SearchCondition cond = new SearchCondition(secondClass, "siteReference.key.id", 
								"=", rule.getVault().getSiteReference().getObjectId().getId());
						querySpec.appendAnd();
						querySpec.appendWhere(cond, bj, -1);   

						// Additional condition; exclude the rule itself
						SearchCondition cond2 = new SearchCondition(startingClass,"thePersistInfo.theObjectIdentifier.id",
								"<>", 
								PersistenceHelper.getObjectIdentifier(rule).getId());
						querySpec.appendAnd();
						querySpec.appendWhere(cond2, aj, -1);  
						
						if(PersistenceServerHelper.manager.query(querySpec).hasMoreElements()) {
							throw new WTException("wt.fv.fvResource", "19", null);
						}
						
						// Use the stored rule's vault and domain
						FvPolicyRule fp = (FvPolicyRule) ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier(rule)).getObject();
						v = fp.getVault();
						vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) fp.getSelector().getOwnerRef().getObject());
					} else {
						v = rule.getVault();
						vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) rule.getSelector().getOwnerRef().getObject());
					}
				
					getPolicyItemCache().remove(null); 
					policyHelper.deletePolicyItemsPerSiteDomain(v.getSite(), v.getConceptualClassname(), vDomainRef);
					//Update purging
					stopRevaulting();
				}
			
				// post event to update the policyitem cache. (unique)
				if( kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") 
		                || kevent.getEventType().equals("POST_STORE")) 
                {
					Vault v = rule.getVault();
					AdminDomainRef vDomainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) rule.getSelector().getOwnerRef().getObject());
					policyHelper.refreshPolicyItems( v.getSite(), v.getConceptualClassname(), vDomainRef );
				}
			}
			else if (target instanceof Vault) 
			{
				Vault v = (Vault)target;
				if (kevent.getEventType().equals("PRE_STORE"))  {
					// With forceOneVault set, a local site may hold only one FvVault, so a second
					// store is refused.
					if( forceOneVault && v instanceof FvVault && getLocalVaults(InterSvrComHelper.service.getLocalSite()).size() >= 1)
					    throw new WTException("wt.fv.fvResource", "33", null);
				}        
				
				if( kevent.getEventType().equals("PRE_DELETE"))
				{
					// The vault is disabled first, then purged, then deleted, so it stops being
					// usable before its contents go.
					try {
						v.setEnabled(false);
					} catch (WTPropertyVetoException wtpve) {
						throw new WTException(wtpve);
					}
					v.purge();
					v.delete();
				}
	
			    if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_DELETE") )
			      getVaultCache().remove(null);
			}
			else if (target instanceof RootFolder) 
			{
				RootFolder rf = (RootFolder)target;
				if(kevent.getEventType().equals("PRE_DELETE"))
				{
					try {
						rf.setEnabled(false);
					} catch (WTPropertyVetoException wtpve) {
						throw new WTException(wtpve);
					}
					rf.delete();
				}
		        else if( kevent.getEventType().equals("POST_MODIFY") )
		        {
		        	// Access checks are switched off only for getVault, and the previous setting
		        	// is restored even if the call throws.
		        	boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		            Vault v;
		        	try {
		        		v = rf.getVault();
		        	} finally {
		        		SessionServerHelper.manager.setAccessEnforced(enforce);
		        	}
		           
		            FileFolder ff = getActiveFolderFromCache(v);
		            
		            // The active-folder cache is cleared only when the cached active folder
		            // belongs to this root folder.
		            if( ff != null && ff.getRootFolderReference().getKey()
		                    .equals(PersistenceHelper.getObjectIdentifier(rf)) )
		                removeActiveFolderAndFileInfoFromCache(ff, v);
		        }
			}
			
			if (target instanceof Vault) {
				Vault v = (Vault) target;
				if(kevent.getEventType().equals("PRE_STORE") || kevent.getEventType().equals("PRE_MODIFY"))
				{
					// Unique Vault Names
					QuerySpec qs = new QuerySpec(Vault.class);
					qs.appendWhere(new SearchCondition(Vault.class, "name",
						"=", v.getName()));
						
					// On modify, the vault's own row is excluded, so saving it with an unchanged
					// name does not count as a clash.
					if(kevent.getEventType().equals("PRE_MODIFY"))
					{
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(Vault.class,
							"thePersistInfo.theObjectIdentifier.id", "<>", PersistenceHelper.getObjectIdentifier(v).getId()));
					}
					
					if (PersistenceServerHelper.manager.query(qs).hasMoreElements())
						throw new WTException("wt.fv.fvResource", "21", null);
				}
					
				if(kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE"))
				{
					
				    // This return ends the whole handler, not just the vault branch, for vaults
				    // that do not hold cached items.
				    if( v == null || ! v.isForCachedItems() )
				        return;
					/*
					 * There can only be one cacheVault, and 
					 * that cacheVault must live in the localSite.
					 */
					boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						Site s = v.getSite();
						if(s == null)
						{
						    return;  
						}
					
						// A cache vault's site must be a replica or the local master.
						if(!(s.isReplica()) && !(s.isLocalMaster()))
						{  
							throw new WTException("wt.fv.fvResource", "30", null);
						}
					
						Vault v2 = StandardUploadToCacheService.getEnabledCacheDesignatedVault(s, v.getClass());
						if( v2 == null )
						{
						    return;
						}
					
						// A new cache vault is refused whenever the site already has an enabled
						// one of the same class. A modified vault is refused only when the enabled
						// one is a different vault and this one is not read-only.
						if( kevent.getEventType().equals("PRE_STORE") || (kevent.getEventType().equals("PRE_MODIFY") &&
						        PersistenceHelper.getObjectIdentifier(v).getId() != PersistenceHelper.getObjectIdentifier(v2).getId() &&
								!v.isReadOnly()) )
						{
							throw new WTException("wt.fv.fvResource", "31", null);
						}
					}
					finally {
						SessionServerHelper.manager.setAccessEnforced(enforce);		
					}
				}
			}
			else if( target instanceof FileFolder )
			{
				FileFolder ff = (FileFolder) target;
				if( kevent.getEventType().equals("PRE_DELETE") )
				{
					// This follows the same disable, purge, delete order as vaults, and the cache
					// entry is removed only after the delete.
					ff.setEnabled(false);
					ff.purge();
					ff.delete();
					removeFileFolderFromCache(ff);
				}
				else if( kevent.getEventType().equals("PRE_STORE") || kevent.getEventType().equals("PRE_MODIFY") )
				{
					QuerySpec qs = new QuerySpec(FileFolder.class);
					qs.appendWhere(new SearchCondition(FileFolder.class, "name",
							"=", ff.getName()));
					
					// On modify, the folder's own row is excluded, so an unchanged name does not
					// count as a duplicate.
					if( kevent.getEventType().equals("PRE_MODIFY") )
					{
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(FileFolder.class,
								"thePersistInfo.theObjectIdentifier.id", 
								"<>", PersistenceHelper.getObjectIdentifier(ff).getId()));
					}
					
					if( PersistenceServerHelper.manager.query(qs).hasMoreElements() ) 
						throw new WTException("wt.fv.fvResource", "20", null);
				}
				else if( kevent.getEventType().equals("POST_MODIFY") )
				{	
					removeActiveFolderAndFileInfoFromCache(ff);
				}
				else if( kevent.getEventType().equals("POST_DELETE") )
				{
					removeActiveFolderFromCache(ff);
					removeFolderFileInfoFromCache(ff);
				}
				if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE") )
				{
				  // The validator is null until the site monitor starts, so a configuration change
				  // before then is only logged.
				  if( fvMountValidator != null )
				    fvMountValidator.setConfigurationChanged(true);
				  else
				    logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
				
			}
			else if( target instanceof FvMount )
			{    
				if( kevent.getEventType().equals("PRE_MODIFY") || kevent.getEventType().equals("PRE_STORE") )
					validateMount((FvMount)target);
				// A modified mount goes back to UNKNOWN, so no status from before the change is
				// kept.
				if( kevent.getEventType().equals("PRE_MODIFY") )
				  ((FvMount)target).setStatus(FvMountStatus.UNKNOWN);
                if( kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("UPDATE") )
                  removeFvMountFromCache((FvMount)target);
                
				if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE")
                        || kevent.getEventType().equals("UPDATE"))
				{
				  if( fvMountValidator != null )
				    fvMountValidator.setConfigurationChanged(true);
				  else
				    logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
				
			}
			else if( target instanceof FvHost )
			{
			    if( kevent.getEventType().equals("POST_MODIFY") )
			    {
			        // A changed host makes the status of all its mounts UNKNOWN, and they are
			        // written back in one batched update.
			        Enumeration mounts = getHostMounts((FvHost)target, true).elements();
			        WTSet updatedMounts = new WTHashSet();
			        while( mounts.hasMoreElements() )
			        {
			            FvMount m = (FvMount)mounts.nextElement();
			            m.setStatus(FvMountStatus.UNKNOWN);
			            updatedMounts.add(m);
			        }
                    //Update all mounts in one call.
                    PersistenceServerHelper.manager.update(updatedMounts);
			    }
			    if(kevent.getEventType().equals("POST_DELETE") || kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE")) {
			    	remHostArrayFromHostCache();
					if( fvMountValidator != null )
						fvMountValidator.setConfigurationChanged(true);
					else
						logger.warn("Mount Validator not initialized (OK if installaion/startup).");
				}
			    if(kevent.getEventType().equals("PRE_DELETE") )
			        removeFvMountFromCache((FvHost)target);
			}
			else if( target instanceof Site )
			{
				Site s = (Site) target;
				if( kevent.getEventType().equals("PRE_DELETE") )
				{
					// Make sure site has no host
					Enumeration esh = PersistenceHelper.manager.navigate(s, "host", SiteHostLink.class);
					if( esh.hasMoreElements() )
						throw new WTException("wt.fv.fvResource", "25", null);
					
					// Make sure site has no Vault
					QuerySpec qs = new QuerySpec(Vault.class);
					qs.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id",
							"=", PersistenceHelper.getObjectIdentifier(s).getId()));
					if(PersistenceHelper.manager.find(qs).hasMoreElements())
						throw new WTException("wt.fv.fvResource", "26", null);
					
					// Update user cache site preference
					if(s.isReplica())
						updateUserCacheSitePreference( s, kevent.getEventType() );
					
					FvSyncAggregate.checkDeleteSyncForSiteOnPreDeleteEvent(s);
				} else if(kevent.getEventType().equals("PRE_MODIFY")) {
					
					// Update user cache site preference
					updateUserCacheSitePreference( s, kevent.getEventType() );
					Site local = InterSvrComHelper.service.getLocalSite();
					
					// Nothing more to check without a local site or for the local site itself
					if(local == null)
						return;
					
					if(local != null && s.getUrl().equals(local.getUrl()) )
						return;
					
					// Compare with the refreshed site object
					Site s2 = (Site) PersistenceHelper.manager.refresh(s);
					
					// Reject the change while the site still has hosts or vaults
					if(!( s.isReplica() ) && s2.isReplica()) {
						Enumeration es = PersistenceHelper.manager.navigate(s, "host", SiteHostLink.class);
						if(es.hasMoreElements())
							throw new WTException("wt.fv.fvResource", "29", null);   
						es = PersistenceHelper.manager.navigate(s, "vault", SiteVaultLink.class);
						if(es.hasMoreElements())
							throw new WTException("wt.fv.fvResource", "29", null);   
					}
				}
			    else if(kevent.getEventType().equals("POST_STORE")) {
			    	// Only a newly stored local master site has its cache vault set up.
			    	if( s.isLocalMaster() )
			    		initSiteCacheVault( s );
					FvSyncAggregate.checkCreateSyncForSiteOnPostStoreEvent(s);

			    }
			    if( kevent.getEventType().equals("POST_MODIFY") || kevent.getEventType().equals("POST_STORE") || kevent.getEventType().equals("POST_DELETE") )
		        {
		          if( fvMountValidator != null )
		            fvMountValidator.setConfigurationChanged(true);
		          else
		            logger.warn("Mount Validator not initialized (OK if installaion/startup).");
		        }
				
			}
			else if( target instanceof ContentHolder &&
			        target instanceof LifeCycleManaged )
			{
			    if( kevent.getEventType().equals("POST_CHANGE_DOMAIN") || kevent.getEventType().equals("STATE_CHANGE") ||
			            kevent.getEventType().equals("REASSIGN") )
			    {
			        try {
    			        // Only non-working copies are revaulted, and only when REVAULT_ON_CHANGE
    			        // is on. Errors are logged, not rethrown, so the domain or state change
    			        // itself still goes through.
    			        if( FvProperties.REVAULT_ON_CHANGE && target instanceof Workable && 
                                ! WorkInProgressHelper.isWorkingCopy((Workable)target) )
    			            revaultHolderContent((ContentHolder)target);
			        } catch( WTException wte ) {
			            logger.error(wte.getLocalizedMessage(), wte);
			        }
			    }
			}
			else if (target instanceof ContentHolder && isSpecialContent(target)
			        && kevent.getEventType().equals("POST_CHANGE_DOMAIN")) 
			{
			    try {
                    if( FvProperties.REVAULT_ON_CHANGE && target instanceof Workable &&
                            ! WorkInProgressHelper.isWorkingCopy((Workable)target) )
                        revaultHolderContent((ContentHolder)target);
                } catch( WTException wte ) {
                    logger.error(wte.getLocalizedMessage(), wte);
                }
			}
			else if( target instanceof StoredItem )
			{
				StoredItem si = (StoredItem) target;
		        
		        // Only stored items that have a folder are counted, and only a POST_STORE adds to
		        // the count.
		        if(si.getFolderReference() != null) {
		        	ObjectIdentifier folderId = (ObjectIdentifier) si.getFolderReference().getKey();
		        
		        	if(kevent.getEventType().equals("POST_STORE"))
		        		incrementFilesInFolder(folderId);
		        }
			}
			
		    // The startup chain is: create the mount validator, the sync schedule and the cache
		    // vault synchronizer, then dispatch FV_MOUNT_VALIDATOR_STARTED. The branch below
		    // reacts to that event by creating the file servers MBean.
		    if(kevent.getEventType().equals("SITE_MONITOR_STARTED"))
	        {
                logger.debug(" SiteMonitorEvent.SITE_MONITOR_STARTED listened");
                fvMountValidator = FvMountValidator.getFvMountValidatorInstance();
                
                FvSyncAggregate.checkCreateSysSyncSchedule();

                cvSync = CacheVaultSynchronizer.getCacheVaultSynchronizerInstance();
                
                FvMountValidatorEvent fvEvent = 
                    new FvMountValidatorEvent("FV_MOUNT_VALIDATOR_STARTED");
                logger.debug("Dispatching FvMountValidatorEvent");
                getManagerService().dispatchVetoableEvent(fvEvent, fvEvent.getEventKey());
                
            }
		    
            if(kevent.getEventType().equals("FV_MOUNT_VALIDATOR_STARTED"))
            {
                fsImpl = FileServersImpl.getInstance();
                logger.debug("File Servers MBean is created, and registered!");                                   
            }
		    
		    if(kevent.getEventType().equals("ALL_SERVICES_STARTED"))
		    {
		    	logger.debug(" ALL_SERVICES_STARTED listened. Spawn Unreferenced FvItems Purging...");
		    	
		    	// The purge of unreferenced items is started only when this host is the one that
		    	// handles the purge queue.
		    	if(purgeQueueThisHost())
		    		spawnUnreferencedFvItemsPurging();            
		    } 
		}

	}	
}
