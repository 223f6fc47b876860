package wt.fv;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.content.ApplicationData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.master.ReplicaVault;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StandardFvService
extends StandardManager
implements FvService, FvServiceSvr, Serializable {
    /**
     * Holds the item from the last scheduling attempt; null when that attempt failed.
     */
    private static ScheduleItem g_scheduledUnreferencedFvItemsPurging;
    private static final Logger logger;

    /**
     * Runnable that schedules the periodic purge of unreferenced FvItems under the session context
     * handed in by the spawning thread.
     */
    static class UnreferencedFvItemsPurging implements Runnable {
        private SessionContext sessionCtxt;

        public UnreferencedFvItemsPurging(SessionContext sessionContext) {
            sessionCtxt   =   sessionContext;
        }

        public void run() {
            SessionContext sessionContext = null;
            MethodContext methodContext = null;

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("==================================================");
                    java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
                    logger.debug("Entering UnreferencedFvItemsPurging thread: "+time.toString());
                    logger.debug("==================================================");
                }

                // Set priority very low and wait.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Thread.sleep(2000);

                if (logger.isDebugEnabled()) {
                    logger.debug("==================================================");
                    java.sql.Timestamp time = new java.sql.Timestamp(System.currentTimeMillis());
                    logger.debug("Executing UnreferencedFvItemsPurging thread: "+time.toString());
                    logger.debug("==================================================");
                }

                methodContext = new MethodContext("", null);
                // The context returned here is put back in the finally block, so this thread's own
                // context is restored whatever happens.
                sessionContext = SessionContext.setContext(sessionCtxt);
                // The scheduling calls run as administrator with access enforcement off; the
                // previous enforcement state is restored in the inner finally.
                SessionHelper.manager.setAdministrator();
                // Schedule the purge with access control switched off
                boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    activateUnreferencedFvItemsPurging();
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(enforced);
                }
            }
            catch (Exception e) {
                // Any failure only ends this thread, logged at debug level; nothing reaches the
                // caller.
                logger.debug("Unable to spawn Unreferenced FvItems Purging thread.",e);
            }
            finally {
                if (methodContext != null) {
                    methodContext.unregister();
                }
                if (sessionContext != null) {
                    SessionContext.setContext(sessionContext);
                }
            }
        }
    }

    /**
     * Starts scheduling on a separate thread only when PURGE_UNREFERENCED_FVITEMS is set; the
     * caller's session context is restored in the finally block.
     */
    private void spawnUnreferencedFvItemsPurging() {
        final SessionContext initialSessionContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            if (FvProperties.PURGE_UNREFERENCED_FVITEMS) {
                final SessionContext lSessionContext = SessionContext.getContext();
                // The new thread gets the administrator context set up above and runs in the
                // caller's thread group.
                Thread  t = new Thread(Thread.currentThread().getThreadGroup(), new UnreferencedFvItemsPurging(lSessionContext));
                t.start();
            }
        }
        catch (UserNotFoundException e) {
            // A missing administrator is logged as an error but otherwise ignored.
            logger.error("UnreferencedFvItemsPurging: failed to set Administrator (ok if installation)");
        }
        catch (Exception e) {
            logger.debug("Unable to activate Unreferenced FvItem Purging.",e);
        }
        finally {
            SessionContext.setContext(initialSessionContext);
        }
    }

    /**
     * Builds a schedule item that calls purgeUnreferencedFvItems by name in commonScheduleQueue,
     * first run now and then repeating.
     */
    private static ScheduleItem activateUnreferencedFvItemsPurging() {
        ScheduleItem scheduleItem = null;

        Transaction trx = new Transaction();

        try {
            scheduleItem = ScheduleItem.newScheduleItem();
            scheduleItem.setStartDate(new java.sql.Timestamp(System.currentTimeMillis()));
            scheduleItem.setNextTime(new java.sql.Timestamp(System.currentTimeMillis()));
            scheduleItem.setItemDescription("Clean up of unreferenced filevault items");
            scheduleItem.setItemName("purgeUnreferencedFvItems");
            scheduleItem.setMethod(StandardFvService.class.getName(), "purgeUnreferencedFvItems");
            scheduleItem.setQueueName("commonScheduleQueue");
            scheduleItem.setToBeRun(-1L);
            // Days to seconds, e.g. an interval of 7 gives 7 * 24 * 3600 = 604800 seconds.
            long purge_unreferenced_fvitem_interval_secs = ((long) FvProperties.PURGE_UNREFERENCED_FVITEM_INTERVAL) * 24L * 3600L;
            // Set periodicity to defined number of days (in seconds)
            scheduleItem.setPeriodicity(purge_unreferenced_fvitem_interval_secs);
            scheduleItem = (ScheduleItem) StandardSchedulingService.addItemUnique(scheduleItem, null, null);
        } catch (Exception e) {
            logger.debug("Unable to create Unreferenced FvItems Purging item.");
            trx.rollback();
            scheduleItem = null;
            logger.debug(e.getLocalizedMessage(),e);
        }
        // Set on success and failure alike, so a failed attempt leaves null here.
        g_scheduledUnreferencedFvItemsPurging = scheduleItem ;
        return scheduleItem;
    }

    /**
     * Removes the scheduled purge item; returns true only if the removal committed.
     */
    private boolean cancelUnreferencedFvItemsPurging() {
        SessionContext initialSessionContext = SessionContext.newContext();
        boolean scheduledItemRemoved = false;
        try {
            SessionHelper.manager.setAdministrator();
            ScheduleItem queriedScheduleItem = StandardSchedulingService.retrieveScheduleItem("purgeUnreferencedFvItems",
                                                                                              "commonScheduleQueue");
            if (null != queriedScheduleItem) {
                Transaction trans = new Transaction();;
                try {
                    trans.start();
                    // The item is locked before removal; a failure here is read as another
                    // MethodServer handling the same item.
                    PersistenceServerHelper.manager.lock(queriedScheduleItem);
                    SchedulingHelper.service.removeItem(queriedScheduleItem);              
                    scheduledItemRemoved = true;
                    trans.commit();
                    // Null it to avoid the rollback in finally
                    trans = null;
                }
                catch(Exception e) {
                    logger.debug("Unable to cancel Unreferenced FvItems Purging. This task is probably being performed by another MethodServer.",e);
                }
                finally {
                    if (trans != null) {
                        trans.rollback();
                    }
                }
            }
        }
        catch(Exception e) {
            logger.debug("Unable to cancel Unreferenced FvItems Purging.",e);
        }
        finally {
            SessionContext.setContext(initialSessionContext);
        }
        return scheduledItemRemoved;
    }


    /**
     * Find FvItems which are "incomplete", that is, they have no associated
     * content, and delete them in chunks.
     **/
    public static void purgeUnreferencedFvItems() throws WTException {
        // query FvItems which do not have an associated content
        // Only fetch those objects which have been around longer than defined interval (to avoid deleting
        // FvItems which are around during an upload).
        long secondsAsMilliseconds = FvProperties.PURGE_UNREFERENCED_FVITEM_OLDER_THAN * 24*60*60*1000L;
        
        // Outer query selects only FvItem ids, never whole objects.
        QuerySpec fvItemQS = new QuerySpec();
        QuerySpec fvItemAppQS = null;

        // Enable advanced query features
        fvItemQS.setAdvancedQueryEnabled(true);
        int fvItemIdx = fvItemQS.appendClassList(FvItem.class, false);
        fvItemQS.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", fvItemIdx, false);

        // Where clause
        SearchCondition secondsSC = new SearchCondition(FvItem.class,
                                                        "thePersistInfo.createStamp",
                                                        "<",
                                                        new java.sql.Timestamp(System.currentTimeMillis()-secondsAsMilliseconds));
        // Only items older than PURGE_UNREFERENCED_FVITEM_OLDER_THAN days, e.g. 2 days is 2 *
        // 86400000 = 172800000 ms before now.
        fvItemQS.appendWhere(secondsSC, fvItemIdx, -1);
        fvItemQS.appendAnd();

        // Sub-query. Create QuerySpec to be appended as WHERE clause.
        fvItemAppQS = new QuerySpec();
        fvItemAppQS.setAdvancedQueryEnabled(true);
        try {
            // The prefix keeps subquery aliases apart from the outer query's; a veto is ignored
            // and the default aliases are used.
            fvItemAppQS.getFromClause().setAliasPrefix("B");
        }
        catch (WTPropertyVetoException wtpve) {
        }
        int appAppIdx = fvItemAppQS.appendClassList(ApplicationData.class, false);

        // Append the SELECT clause to the Sub-query.
        fvItemAppQS.appendSelectAttribute("streamData.key.id", appAppIdx, true);

        // Append EXISTS WHERE clause to QuerySpec.
        TableExpression[] tabExp = new TableExpression[2];
        String[] alias = new String[2];
        tabExp[0] = fvItemAppQS.getFromClause().getTableExpressionAt(appAppIdx);
        tabExp[1] = fvItemQS.getFromClause().getTableExpressionAt(fvItemIdx);
        alias[0] = fvItemAppQS.getFromClause().getAliasAt(appAppIdx);
        alias[1] = fvItemQS.getFromClause().getAliasAt(fvItemIdx);

        // Add Where Clause for ApplicationData.streamData.key.id = FvItem.thePersistInfo.theObjectIdentifier.id
        SearchCondition sc = new SearchCondition(new ClassAttribute(ApplicationData.class, "streamData.key.id"),
                                                 "=",
                                                 new ClassAttribute(FvItem.class, "thePersistInfo.theObjectIdentifier.id")
                                                 );

        // Pairing the subquery's ApplicationData table with the outer FvItem table makes the
        // subquery correlated per FvItem row.
        fvItemAppQS.appendWhere(sc, tabExp, alias);
        ExistsExpression eE = new ExistsExpression(fvItemAppQS);
        NegatedExpression nE = new NegatedExpression(eE);
        // NOT EXISTS keeps only FvItems that no ApplicationData streamData key points to.
        fvItemQS.appendWhere(nE);

        // No limit on the number of results
        fvItemQS.setQueryLimit(-1);

        QueryResult qr = PersistenceServerHelper.manager.query(fvItemQS);
        List<WTSet> chunkList = new ArrayList<WTSet>();
        WTSet wtSet = new WTHashSet();
        // The list always starts with one set, so the delete step always gets at least one chunk,
        // possibly empty.
        chunkList.add(wtSet);
        logger.debug("Retrieved ["+qr.size()+"] incomplete FvItems to purge. Breaking them in chunks of "+FvProperties.REVAULT_QUERY_SIZE);
        while (qr.hasMoreElements()) {
            Object[] objs = (Object[])qr.nextElement();
            // Rows without an id are skipped.
            if ((null != objs) && (0 != objs.length) && (null != objs[0])) {
                BigDecimal decimal_id = (BigDecimal) objs[0];
                ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(FvItem.class, decimal_id.longValue());
                // A new set starts once the current one holds REVAULT_QUERY_SIZE ids, e.g. 1200
                // ids with a size of 500 give chunks of 500, 500 and 200.
                if (wtSet.size() == FvProperties.REVAULT_QUERY_SIZE) {
                    wtSet = new WTHashSet();
                    chunkList.add(wtSet);
                }
                wtSet.add(ObjectReference.newObjectReference(oid));
            }
        }
        // All ids are read before any deletion starts.
        deleteFvItemsInChunk(chunkList);

        // Clean up predictive caching rules if the replication module is available
        try {
            // Looked up by reflection so the replication module stays optional; its absence is
            // only a warning.
            Class c = Class.forName("com.ptc.windchill.enterprise.replication.server.ReplicationCollectionHelper");
            Method m = c.getMethod("cleanUpPredictiveCachingRules", (Class[]) null);
            m.invoke(null, (Object[]) null);
        }
        catch (ClassNotFoundException e) {
            logger.warn("Exception...", e);
        }
        catch (Exception e) {
            logger.error("Exception...", e);
        }
    }

    /**
     * Each chunk is removed in its own transaction, so one failing chunk does not undo the chunks
     * already committed.
     */
    private static void deleteFvItemsInChunk(List<WTSet> chunkList) {
        logger.debug("Deleting "+chunkList.size()+" chunks");
        for (WTSet wtSetToDelete : chunkList) {
            Transaction tr = new Transaction();
            try {
                tr.start();
                FvProperties.getInfoLogger().info("StandardFvService.deleteFvItemsInChunk : Deleting unreferenced FvItems :: "+Arrays.toString(wtSetToDelete.toIdArray()));
                PersistenceServerHelper.manager.remove(wtSetToDelete);
                tr.commit();
                // Cleared after commit so the finally block rolls back only a chunk that did not
                // commit.
                tr = null;
                wtSetToDelete.clear();
            }
            catch(WTException wte) {
                // The failed chunk is rolled back in the finally block and the loop goes on with
                // the next chunk.
                logger.debug("Error trying to remove FvItems");
                logger.debug(wte.toString());
            }
            finally {
                if (tr != null) {
                    tr.rollback();
                }
            }
        }
    }

	/**
     * This method creates the default cache vault and upload vault for the site.
     * @param site
     * @throws WTException
     */
	private void initSiteCacheVault(Site site) throws WTException
	{
        // Everything runs as administrator with access enforcement off; both are restored in the
        // outer finally, including on the early returns.
        SessionContext initialSessionContext = SessionContext.newContext();
        boolean enforced = SessionServerHelper.manager.setAccessEnforced( false );
        MethodContext methodContext = null;
        
        try {
            methodContext = MethodContext.getContext();
            // skip mounts validation when adding new vaults or root folders or mounts
            logger.debug( "SKIP_MOUNT_VALIDATION_AT_STARTUP is set to true" );
            // Mount validation is skipped while vaults, root folders and mounts are added here;
            // the key is removed in the inner finally.
            methodContext.put( "skipMountValdationAtStartup", Boolean.TRUE );

            SessionHelper.manager.setAdministrator();
			WTPrincipal adminUser = SessionHelper.manager.getAdministrator();
			WTOrganization org = OrganizationServicesHelper.manager.getOrganization(adminUser);
			WTContainerRef containerRef = WTContainerHelper.service.getOrgContainerRef(org);
			// Without an organization container the exchange container is used to read the
			// preference.
			if (containerRef == null)
			{
				containerRef = WTContainerHelper.service.getExchangeRef();
			}
			Boolean bool_value = (Boolean) PreferenceHelper.service.getValue(containerRef, "/wt/fv/uploadtocache/defaultCacheVaultCreated"
					, "WINDCHILL", (WTUser) adminUser);
            logger.debug("Boolean bool_value =   "+bool_value);
			
			// A missing preference is taken as an installation in progress; nothing is created.
			if ( bool_value == null)
			{
				logger.info("StandardFvService: failed to get DefaultCacheVault (ok if installation.)");
				return;
			}
			logger.debug( "[StandardFvService.initSiteCacheVault] is defaultVaultCreated " + bool_value.booleanValue() );
			boolean defaultVaultCreated = bool_value.equals(Boolean.TRUE);
			
			logger.info("  @initSiteCacheVault, defaultVaultCreated is " + defaultVaultCreated);
    		String defaultSystemVaultName = null;
    		// The name stays null unless one of these flags is set, and it is used only under the
    		// same condition.
    		if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
    		{
    			defaultSystemVaultName = "defaultsystemvault";
    		}
			AdminDomainRef systemAdminDomainRef = AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
			if( systemAdminDomainRef == null )
			{
				logger.info("StandardFvService: failed to get System Domain (ok if installation.)");
				return;
			}
			FvHost localHost = getLocalHost( systemAdminDomainRef, site );
			// A standalone node mounts on its own host; otherwise the cluster's default host for
			// the site is used.
			FvHost host = FvClusterServerHelper.isStandaloneNode( localHost ) ? localHost : FvClusterHelper.getDefaultHost(site);

			Transaction trx = new Transaction();
			try
			{
				trx.start();
				
				// First run: the vaults and the preference flag go in one transaction, so a
				// failure leaves neither and the next start tries again.
				if (defaultVaultCreated == false)
				{
					//new FV installation, create vault and root folder
					if( !FvProperties.FORCE_ONE_VAULT )
				    {
						createVaultandFolder("defaultuploadvault", "defaultuploadrootfolder", systemAdminDomainRef, host, 
								createVaultDir("defaultuploadvault", "defaultuploadrootfolder"), site, true, true, true);
				    }
					if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
					{
						createVaultandFolder( defaultSystemVaultName, "defaultsystemrootfolder", systemAdminDomainRef, host, 
								createVaultDir(defaultSystemVaultName, "defaultsystemrootfolder"), site, false, true, false );
					}

					//set the defaultVaultCreated flag to true and commit, so that next time it will not be creted again.
					logger.debug("[StandardFvService.initSiteCacheVault] Setting preference Value for DEFAULT_CACHE_VAULT_CREATED to true");
					PreferenceHelper.service.setValue("/wt/fv/uploadtocache/defaultCacheVaultCreated", Boolean.valueOf(true), Boolean.valueOf(true));
					logger.debug("[StandardFvService.initSiteCacheVault] Preference Value "+PreferenceHelper.service.getValue(containerRef, "/wt/fv/uploadtocache/defaultCacheVaultCreated", "WINDCHILL", (WTUser) adminUser));
					trx.commit();
					trx = null;
				}
				else
				{
					//retrieve the caching vault and set the cache flag to false
					//Check if system owns some vaults - could be for caching/multiple vault usage or just system content
					Vault uploadVault = null;
					Vault systemVault = null;
					Vault defaultVaultForSystemObjects = null;
					// Scans master vaults; only the first vault with each flag is kept and
					// duplicates are only logged.
					QueryResult qr = getVaults( site, FvVault.class, false, false, false );
					Vault lastVault = null;
					if( qr != null )
					{
						while( qr.hasMoreElements() )
						{
							lastVault = (Vault) qr.nextElement();
							if( lastVault.isForCachedItems() )
							{
								if( uploadVault != null )
								{
									logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults with cache flag");
								}
								else
								{
									uploadVault = lastVault;
								}
							}
							if( lastVault.isDefaultTargetForSystemObjects() )
							{
								if( defaultVaultForSystemObjects != null )
								{
									logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults set as default target");
								}
								else
								{
									defaultVaultForSystemObjects = lastVault;
								}
							}
							if( lastVault.getName().equals( "defaultsystemvault" ) )
							{
								systemVault = lastVault;
							}
						}
						// Precedence for the default target: the cached vault, then
						// defaultsystemvault, then the last vault the query returned.
						if( uploadVault != null )
						{
							logger.debug( "[StandardFvService.initSiteCacheVault] setting the cache flag to false for " + uploadVault );
							uploadVault.setForCachedItems(false);
							if( defaultVaultForSystemObjects == null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + uploadVault);
								uploadVault.setDefaultTargetForSystemObjects(true);
							}
							uploadVault = (Vault) PersistenceHelper.manager.save(uploadVault);
						}
						else if( systemVault != null )
						{
							// check default target
							if( defaultVaultForSystemObjects == null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + systemVault);
								systemVault.setDefaultTargetForSystemObjects(true);
								systemVault = (Vault) PersistenceHelper.manager.save(systemVault);
							}
						}
						else if( defaultVaultForSystemObjects == null && lastVault != null && FvProperties.USE_VAULT_FOR_ALL_CONTENT )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] setting default target for system objects true for " + lastVault);
							// The argument is always true here, since this branch needs
							// defaultVaultForSystemObjects to be null.
							lastVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							lastVault = (Vault) PersistenceHelper.manager.save(lastVault);
						}
					}
					else if( FvProperties.USE_VAULT_FOR_ALL_CONTENT || FvProperties.FORCE_ONE_VAULT )
					{
						createVaultandFolder(defaultSystemVaultName, "defaultsystemrootfolder", systemAdminDomainRef, host, 
								createVaultDir(defaultSystemVaultName, "defaultsystemrootfolder"), site, false, true, false);
					}
					
					// Reset so the replica scan starts from a clean state; from here on
					// systemVault names the replica called defaultuploadvault.
					uploadVault = null;
					defaultVaultForSystemObjects = null;
					systemVault = null;
					qr = getVaults( site, ReplicaVault.class, true, false, false );
					lastVault = null;
					while( qr != null && qr.hasMoreElements() )
					{
						lastVault = (Vault) qr.nextElement();
						if( lastVault.isForCachedItems() )
						{
							if( uploadVault != null )
							{
								logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults with cache flag");
							}
							else
							{
								uploadVault = lastVault;
							}
						}
						if( lastVault.isDefaultTargetForSystemObjects() )
						{
							if( defaultVaultForSystemObjects != null )
							{
								logger.error("[StandardFvService.initSiteCacheVault] Multiple vaults set as default target");
							}
							else
							{
								defaultVaultForSystemObjects = lastVault;
							}
						}
						if( lastVault.getName().equals("defaultuploadvault") )
						{
							systemVault = lastVault;
						}
					}
					// Without a cached replica vault, an existing defaultuploadvault is promoted;
					// a new one is created only when FORCE_ONE_VAULT is off.
					if( uploadVault == null )
					{
						logger.debug( "[StandardFvService.initSiteCacheVault] No Replica vault found with cache flag" );
						if( systemVault != null )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault named defaultuploadvault found");
							logger.debug("[StandardFvService.initSiteCacheVault] Setting it with cache flag");
							systemVault.setForCachedItems(true);
							if( defaultVaultForSystemObjects == null )
							{
								logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault 'defaultuploadvault' set as default target");
								// Always true inside this check.
								systemVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							}
							systemVault = (Vault) PersistenceHelper.manager.save(systemVault);
						}
						else if( !FvProperties.FORCE_ONE_VAULT )
						{
							createVaultandFolder("defaultuploadvault", "defaultuploadrootfolder", systemAdminDomainRef, host, 
									createVaultDir("defaultuploadvault", "defaultuploadrootfolder"), site, true, defaultVaultForSystemObjects == null, true);
						}
					}
					else
					{
						if( defaultVaultForSystemObjects == null )
						{
							logger.debug("[StandardFvService.initSiteCacheVault] Existing replica vault set as default target:" + uploadVault );
							uploadVault.setDefaultTargetForSystemObjects(defaultVaultForSystemObjects == null);
							uploadVault = (Vault) PersistenceHelper.manager.save(uploadVault);
						}
					}
					trx.commit();
					trx = null;
				}
			}
			finally
			{
				// Rolls back whenever the commit above was not reached, including on exceptions.
				if (trx != null)
				{
					trx.rollback();
				}
				// remove the skip-validation key
				if (null != methodContext)
				{
					methodContext.remove("skipMountValdationAtStartup");
				}
			}
		}
		catch (UserNotFoundException e) {
			logger.error("wt.fv.StandardFvService: failed to set Administrator (ok if installation)");
			return;
		} catch (WTPropertyVetoException e) {
			logger.error(e.getLocalizedMessage(),e);
			// A veto from a setter is wrapped so callers only see WTException.
			throw new WTException(e, "ERROR: During creation of Default cache vault and folder");
		}
		finally
		{
			SessionServerHelper.manager.setAccessEnforced( enforced );
	        SessionContext.setContext(initialSessionContext);
		}
	}

	/**
	 * Creates a vault, attaches it to the site, and mounts a new root folder at vaultDir on host.
	 */
	private void createVaultandFolder(String vaultName, String folderName, AdminDomainRef domainRef, FvHost host, File vaultDir, Site site,
          boolean isCacheVault, boolean isDefaultTarget, boolean isReplicaVault) throws WTException, WTPropertyVetoException
    {
		Vault vault = null;
		if( isReplicaVault )
		{
			vault = ReplicaVault.newReplicaVault();
		}
		else
		{
			vault = FvVault.newFvVault();
		}
		vault.setDefaultTargetForSystemObjects(isDefaultTarget);
		vault.setName(vaultName);
		vault.setForCachedItems(isCacheVault);
		vault.setReadOnly(false);
		vault.setEnabled(true);
		vault.setDomainRef(domainRef);
		vault.setAutoFolderCreate(true);
		// The vault is saved before it is added to the site and given a root folder.
		vault = (Vault) PersistenceHelper.manager.save(vault);
		vault = addVaultToSite(site, vault);

		logger.debug("Creating root folder");
		RootFolder folder = RootFolder.newRootFolder();
		folder.setName(folderName);
		folder.setDomainRef(domainRef);
		folder.setSeqNumber(-1);
		folder.setEnabled(true);
		folder.setReadOnly(false);
		folder = addRootFolder(vault, folder, false);
		// The mount path is the absolute form of vaultDir.
		mountRootFolder(host, folder , vaultDir.getAbsolutePath(), false);
    }
}
