package wt.fv;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.admin.Selector;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.fv.uploadtocache.BackupedFile;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.lifecycle.LifeCycleManaged;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.scheduler.CountedHistory;
import wt.scheduler.SchedStatusInfo;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {
  private static FvPolicyRuleHelper policyHelper = new FvPolicyRuleHelper();
  private static boolean forceOneVault = false;
  private static final Logger logger;
  private static final Object object;

  /**
   * Picks a vault for each holder in this order: the single forced vault (DomainAdministered
   * holders only), then a policy rule, then the default system target when
   * USE_VAULT_FOR_ALL_CONTENT is set, and last the cache vault of the local site. If none of these
   * applies to a holder, an FvException is thrown.
   */
  public static HashMap<ContentHolder, Vault> getVaultForStore(HashMap<ContentHolder, List<ApplicationData>> holderMap) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("Entering getVaultForStore");
    }
    HashMap<ContentHolder, Vault> map = new HashMap();
    Vault defaultVault = null;
    Vault designatedVault = null;
    Site localSite = InterSvrComHelper.service.getLocalSite();
    // This is the last fallback. It is looked up for every call, but it is only needed when a
    // holder gets no vault from the other sources.
    Vault vault = StandardUploadToCacheService.getEnabledCacheDesignatedVault(localSite, ReplicaVault.class);

    if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
      defaultVault = FvHelper.service.getDefaultSysTarget();
    }
    

    // With FORCE_ONE_VAULT the policy rules are never queried, so the map starts empty and holders
    // that are not DomainAdministered fall through to the default or cache vault.
    if (FvProperties.FORCE_ONE_VAULT) {
      if (logger.isDebugEnabled()) {
        logger.debug("ForceContentToVault is True");
      }
      VaultCache vc = getVaultCache();
      Vault forceContentToVault = vc.getMasterVaultForForceContent();
      
      if (forceContentToVault != null) {
        designatedVault = forceContentToVault;
      } else {
        // The first local vault is stored in the VaultCache, so later calls reuse it and do not
        // query the local vaults again. If the local site has no vaults, designatedVault stays
        // null.
        StandardFvService standardFvService = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
        
        Vector vaultsVector = standardFvService.getLocalVaults(InterSvrComHelper.service.getLocalSite());
        if (vaultsVector != null && vaultsVector.size() > 0) {
          vc.putMasterVaultForForceContent((Vault)vaultsVector.elementAt(0));
          designatedVault = (Vault)vaultsVector.elementAt(0);
        }
      } 
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Retrieving Vault on the basis of Rules");
      }
      map = getVaultFromRules(holderMap, null, FvVault.class.getName());
    } 


    
    for (Iterator localIterator = holderMap.keySet().iterator(); localIterator.hasNext(); ) {
      ContentHolder h = (ContentHolder)localIterator.next();
      if (h instanceof wt.admin.DomainAdministered && FvProperties.FORCE_ONE_VAULT && designatedVault != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Use Vault for AllContent is True, For All holders, setting the Master Vault : " + designatedVault
              .getName());
        }
        map.put(h, designatedVault); continue;
      } 
      if (!map.containsKey(h) && FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
        if (logger.isDebugEnabled()) {
          logger.debug("ForceContentToVault is True, For All holders, setting the default Vault : " + defaultVault
              .getName());
        }
        map.put(h, defaultVault); continue;
      }  if (!map.containsKey(h)) {
        if (vault == null)
          throw new FvException(new Exception("Unable to retrieve Vault for Holder :" + h
                .getPersistInfo().getObjectIdentifier().getStringValue()));  if (logger.isDebugEnabled()) {
          logger.debug("Setting the Cache Vault : " + vault.getName() + " for Holder : " + h
              .getIdentity());
        }
        map.put(h, vault);
      } 
    } 
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting getVaultForStore");
    }
    return map;
  }

  
  /**
   * Turns a missing class into a WTException, so callers only have to handle checked exceptions of
   * that type.
   */
  private static Class getClassByName(String className) throws WTException {
    Class<?> clazz = null;
    try {
      clazz = Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new WTException(e);
    } 
    return clazz;
  }


  
  /**
   * Builds one query for all holders and runs it once. Holders without a usable rule, or whose
   * rule names a replica or non-FvVault vault, are left out of the result, so the caller can fall
   * back.
   */
  public static HashMap<ContentHolder, Vault> getVaultFromRules(HashMap<ContentHolder, List<ApplicationData>> holderMap, Site site, String vaultContentType) throws WTException {
    if (logger.isDebugEnabled()) {
      logger.debug("In getVaultFromRules");
    }
    HashMap<ContentHolder, Vault> map = new HashMap();
    QuerySpec qs = new QuerySpec();
    qs.setAdvancedQueryEnabled(true);
    int polIdx = qs.appendClassList(FvPolicyItem.class, true);
    int vaultIdx = qs.appendClassList(getClassByName(vaultContentType), false);
    HashMap<String, List<ContentHolder>> queryToHolderMapping = new HashMap();
    String vulnerabilityKey;
    for (Iterator<ContentHolder> i = holderMap.keySet().iterator(); i.hasNext(); ) {
      ContentHolder holder = i.next();
      // Each holder's criteria get their own parentheses, so the OR between holders cannot mix
      // with the conditions inside a clause.
      qs.appendOpenParen();
      vulnerabilityKey = getRuleQueryForHolder(holder, site, vaultContentType, qs, polIdx, vaultIdx);
      qs.appendCloseParen();
      // Holders with the same domain, class and state share one key, so a single matching policy
      // row maps all of them.
      if (vulnerabilityKey != null) {
        List<ContentHolder> holderList = queryToHolderMapping.get(vulnerabilityKey);
        if (holderList == null) {
          List<ContentHolder> tmpList = new ArrayList();
          tmpList.add(holder);
          queryToHolderMapping.put(vulnerabilityKey.toString(), tmpList);
        } else {
          holderList.add(holder);
        } 
      } 
      
      // OR is only added between clauses, never after the last one.
      if (i.hasNext()) {
        qs.appendOr();
      }
    } 
    // If no holder gave a key, the query is not run at all.
    if (queryToHolderMapping.size() > 0) {
      QueryResult qr = PersistenceServerHelper.manager.query(qs);
      Object[] row = null;
      while (qr.hasMoreElements()) {
        row = (Object[])qr.nextElement();
        FvPolicyItem policyItem = (FvPolicyItem)row[0];
        Selector sel = policyItem.getSelector();
        String owner = String.valueOf((PersistenceHelper.getObjectIdentifier(sel.getOwnerRef().getObject())).getId());
        vulnerabilityKey = sel.getStateName();
        String type = sel.getTypeId();
        String qualifier = sel.getEventKey();
        // The key is rebuilt here as type:state:eventKey:ownerId. It must match the string that
        // appendPolicyItemQuerySpec returned for the holder, or rows will never match.
        List<ContentHolder> matchingHolders = queryToHolderMapping.get(type + ":" + vulnerabilityKey + ":" + qualifier + ":" + owner);
        if (matchingHolders != null) {
          
          ObjectReference obref = policyItem.getVaultReference();
          // Vaults are kept in the VaultCache by reference, so each vault is loaded once even if
          // many rows point to it.
          VaultCache vc = getVaultCache();
          Vault targetVault = vc.getVaultFromReferenceCache(obref);
          if (targetVault == null) {
            targetVault = (Vault)obref.getObject();
            vc.addVaultToCache(obref, targetVault);
          } 
          
          // Vaults on a replica site and vaults that are not FvVaults are ignored here.
          if (targetVault instanceof FvVault && !targetVault.getSite().isReplica()) {
            
            for (ContentHolder holder : matchingHolders) {
              if (logger.isDebugEnabled()) {
                logger.debug("Found Vault : " + targetVault + " from Policy Rules for the Holder : " + holder);
              }
              // If several rows match the same holder, the last row read decides its vault.
              map.put(holder, targetVault);
            } 
          }
        } 
      } 
    } 
    
    if (logger.isDebugEnabled()) {
      logger.debug("Exiting from getVaultFromRules");
    }
    return map;
  }


  
  /**
   * Adds one holder's selector criteria to qs and returns its grouping key. Returns null for
   * holders that are not DomainAdministered.
   */
  private static String getRuleQueryForHolder(ContentHolder holder, Site site, String vaultContentType, QuerySpec qs, int polIdx, int vaultIdx) throws WTException {
    if (holder instanceof DomainAdministered) {
      DomainAdministered da = (DomainAdministered)holder;
      
      if (da instanceof Workable) {
        Workable workable = (Workable)da;
        try {
          // A working copy is judged by the domain of its original copy. If the WIP lookup fails,
          // the working copy's own domain is used.
          if (WorkInProgressHelper.isWorkingCopy(workable)) {
            
            Workable owc = WorkInProgressHelper.service.originalCopyOf(workable);
            if (owc != null)
              da = (DomainAdministered)owc; 
          } 
        } catch (WorkInProgressException wip) {}
      } 

      
      AdminDomainRef dref = DomainAdministeredHelper.getAdminDomainRef(da);
      if (dref == null)
      {
        
        throw new WTRuntimeException("wt.admin.adminResource", "3", null);
      }
      
      // Class name and lifecycle state always come from the holder itself, even when the domain
      // was taken from the original copy.
      String conceptualClassname = holder.getConceptualClassname();
      
      // Holders without a lifecycle match rules stored with the state "n/a".
      String state = "n/a";
      if (holder instanceof LifeCycleManaged) {
        LifeCycleManaged stateHolder = (LifeCycleManaged)holder;
        
        state = stateHolder.getLifeCycleState().toString();
      } 

      String processName = null;
      
      if (processName == null) {
        
        if (site != null) {
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]" + "on the SITE[" + site.getName() + "]"));
        } else {
          
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
        }  
        Selector sel = Selector.newSelector();
        sel.setOwnerRef(dref);
        sel.setTypeId(conceptualClassname);
        sel.setStateName(state);
        return policyHelper.appendPolicyItemQuerySpec(sel, site, vaultContentType, polIdx, vaultIdx, qs);
      } 
    } 
    
    return null;
  }
  
  /**
   * Unlike getVaultForStore, this checks the static forceOneVault field, not
   * FvProperties.FORCE_ONE_VAULT.
   */
  public static Vault getVault(ContentHolder holder, Site site, String vaultContentType) throws WTException {
    Vault v = null;
    
    if (holder instanceof DomainAdministered) {
      
      if (forceOneVault) {
        Vault forceContentToVault = null;
        VaultCache vc = getVaultCache();
        forceContentToVault = vc.getMasterVaultForForceContent();
        
        if (forceContentToVault != null) {
          return forceContentToVault;
        }
        StandardFvService standardFvService = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
        Vector vaultsVector = standardFvService.getLocalVaults(InterSvrComHelper.service.getLocalSite());
        if (vaultsVector != null && vaultsVector.size() > 0) {
          vc.putMasterVaultForForceContent((Vault)vaultsVector.elementAt(0));
          return (Vault)vaultsVector.elementAt(0);
        } 
        // In forced mode, a site with no local vaults gives null. It does not fall back to the
        // default system target.
        return null;
      } 

      
      DomainAdministered da = (DomainAdministered)holder;
      
      if (da instanceof Workable) {
        Workable workable = (Workable)da;
        try {
          if (WorkInProgressHelper.isWorkingCopy(workable)) {
            
            Workable owc = WorkInProgressHelper.service.originalCopyOf(workable);
            if (owc != null)
              da = (DomainAdministered)owc; 
          } 
        } catch (WorkInProgressException wip) {}
      } 

      
      AdminDomainRef dref = DomainAdministeredHelper.getAdminDomainRef(da);
      if (dref == null)
      {
        
        throw new WTRuntimeException("wt.admin.adminResource", "3", null);
      }
      
      String conceptualClassname = holder.getConceptualClassname();
      
      String state = "n/a";
      if (holder instanceof LifeCycleManaged) {
        LifeCycleManaged stateHolder = (LifeCycleManaged)holder;
        
        state = stateHolder.getLifeCycleState().toString();
      } 

      String processName = null;
      
      if (processName == null) {
        
        if (site != null) {
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]" + "on the SITE[" + site.getName() + "]"));
        } else {
          
          logger.debug(new String("Looking up vault of TYPE [" + vaultContentType + "] for CLASS [" + conceptualClassname + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
        }  
        Selector sel = Selector.newSelector();
        sel.setOwnerRef(dref);
        sel.setTypeId(conceptualClassname);
        sel.setStateName(state);
        FvPolicyItem item = policyHelper.getPolicyItem(sel, site, vaultContentType);
        if (item != null) {
          v = (Vault)(item.getVaultReference()).getObject();
          if (v instanceof FvVault) {
            logger.debug("Found FvVault " + v);
            return (FvVault)v;
          } 
        } 
      } 
    } 
    // The default system target is used only when no vault was found.
    if (FvProperties.USE_VAULT_FOR_ALL_CONTENT && v == null) {
      v = FvHelper.service.getDefaultSysTarget();
    }
    return v;
  }
  
  /**
   * Looks up the policy without a site and, unlike the holder-based lookup, throws when no FvVault
   * rule matches instead of returning null.
   */
  public static Vault getVault(String conceptualClassName, String state, AdminDomainRef dref) throws WTException {
    Site site = null;
    FvPolicyRuleHelper helper = new FvPolicyRuleHelper();
    String vaultType = FvVault.class.getName();
    

    logger.info(new String("Looking up vault of TYPE [" + vaultType + "] for CLASS [" + conceptualClassName + "]" + ", STATE [" + state + "]" + ", DOMAIN [" + dref.getName() + "]"));
    Selector sel = Selector.newSelector();
    sel.setOwnerRef(dref);
    sel.setTypeId(conceptualClassName);
    sel.setStateName(state);
    FvPolicyItem item = helper.getPolicyItem(sel, site, vaultType);
    if (item != null) {
      Vault v = (Vault)(item.getVaultReference()).getObject();
      if (v instanceof FvVault) {
        logger.info("Found FvVault " + v);
        return (FvVault)v;
      } 
    } 
    
    throw new WTException("wt.fv.fvResource", "514", new Object[] { conceptualClassName, state, dref
          .getName() });
  }

  
  public void onSaveFailure(Object handle) throws WTException, WTPropertyVetoException {
    // Wraps the single handle so the array overload does the work.
    onSaveFailure(new Object[] { handle });
  }
  
  public static void reVaulting(FvVault oldVault, RevaultingSession session) throws WTException {
    StandardFvService local = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
    local.reVault(oldVault, session);
  }

  
  public static void doLocalCleanUp(FvVault vault, CountedHistory session) throws WTException {
    StandardFvService local = (StandardFvService)ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
    DeletedFilesStatistics statistics = local.cleanUpFolders(vault);
    
    // Total runs counts both deleted and undeleted files. For example, 7 deleted and 3 undeleted
    // give 10 runs with 7 executed.
    session.setTotalRuns(statistics.getDeletedNum() + statistics.getUndeletedNum());
    session.setNumberExecuted(statistics.getDeletedNum());
    
    session.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("COMPLETED"));
    
    session.setCompletionTime(new Timestamp(System.currentTimeMillis()));
    
    PersistenceServerHelper.manager.update(session);
  }
  
  public static void revaultURLContent(RevaultUrlSession session) throws WTException {
    String executionFullyQualified = new String("-");
    String executionClassName = new String("-");
    String executionMethodName = new String("-");
    
    int failed = 1;
    
    try {
      // property value has the form "<class name>/<method name>"
      String executionMethod = WTProperties.getServerProperties().getProperty("wt.fv.revaultUrlContentMethod");
      if (executionMethod != null) {
        executionFullyQualified = executionMethod;
        // The split is at the last "/". For example, "a.b.C/run" gives class "a.b.C" and method
        // "run".
        executionClassName = executionFullyQualified.substring(0, executionFullyQualified.lastIndexOf("/"));
        executionMethodName = executionFullyQualified.substring(executionFullyQualified.lastIndexOf("/") + 1);
        Class<?> executionClass = null;
        executionClass = Class.forName(executionClassName);
        Method method = null;
        // The target must be a static method that takes exactly one RevaultUrlSession, because it
        // is looked up that way and invoked with a null instance.
        method = executionClass.getDeclaredMethod(executionMethodName, new Class[] { RevaultUrlSession.class });
        method.invoke(null, new Object[] { session });
        // failed is cleared only after the method returns normally. Any caught error, including an
        // exception thrown inside the invoked method (which arrives as an
        // InvocationTargetException), leaves it at 1.
        failed = 0;
      } else {
        
        logger.debug("ERROR: could not find class/method for URL Content Revaulting in properties");
      } 
    } catch (IOException localIOException) {
      logger.debug("ERROR: could not retrieve class/method for URL Content Revaulting from properties");
    } catch (ClassNotFoundException e) {
      logger.debug("ERROR: class [" + executionClassName + "] was not found. Could not perform URL Content Revaulting"
          );
    } catch (NoSuchMethodException e) {
      logger.debug("ERROR: method [" + executionMethodName + "] was not found in class [" + executionClassName + "]" + ". Could not perform URL Content Revaulting"
          );
    } catch (InvocationTargetException e) {
      logger.debug("ERROR: while executing method [" + executionMethodName + "] of the class [" + executionClassName + "]" + ". Could not perform URL Content Revaulting"
          );
    } catch (IllegalAccessException e) {
      logger.debug("ERROR: class [" + executionClassName + "] and/or method [" + executionMethodName + "] was not found. Could not perform URL Content Revaulting"
          );
      logger.debug("Please check that class definition and method are accessible from current thread");
    } 

    
    Transaction transaction = null;
    // The failure status is written in its own transaction. The session is locked and refreshed
    // first, so the update applies to the stored row and not to a stale copy.
    if (failed != 0) {
      try {
        transaction = new Transaction();
        transaction.start();
        PersistenceServerHelper.manager.lock(session, FvProperties.REVAULTING_LOCK_TIME, 1);
        RevaultUrlSession refreshedSession = (RevaultUrlSession)PersistenceHelper.manager.refresh(session);
        
        refreshedSession.getInstanceStatus()
          .setCode("FAILED");
        refreshedSession.setCompletionTime(new Timestamp(System.currentTimeMillis()));
        PersistenceServerHelper.manager.update(refreshedSession);
        transaction.commit();
        // After commit, transaction is set to null so that the finally block rolls back only when
        // a step before the commit threw.
        transaction = null;
      } finally {
        if (transaction != null) {
          transaction.rollback();
          logger.debug("ERROR: Could not set FAILED status in Revault URL Session.  Manual cleanup may be needed."
              );
        } 
      } 
    }
  }

  
  public static void addRemoteAutoFolder(Vault vault) throws WTException {
    StandardMasterService.addRemoteAutoFolder(vault, -1L);
  }
  
  public static void addRemoteAutoFolderComplete(Long rootFolderId, Vector<Long> emptyFolderIds, String physicalFolderName, String virtualFolderName) throws WTException {
    logger.debug("Received notification of createPhysicalFolder from replica");
    
    RootFolder rootFolder = null;
    // -1 means there is no root folder, which is what addRemoteAutoFolder passes.
    if (rootFolderId.longValue() != -1L) {
      try {
        ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(RootFolder.class, rootFolderId.longValue());
        ObjectReference ref = ObjectReference.newObjectReference(oid);
        rootFolder = (RootFolder)ref.getObject();
      } catch (WTRuntimeException wte) {
        
        logger.debug("New replica root folder not created");
        logger.error(WTMessage.getLocalizedMessage("wt.fv.fvResource", "45", null), (Throwable)wte);
        throw wte;
      } 
    }

    
    MethodContext mc = MethodContext.getContext();
    FileFolder folder = null;
    // A folder already prepared in this method context under "RootFolder class name:id" is reused
    // and renamed. Its entry is removed so it cannot be picked up a second time.
    folder = (FileFolder)mc.get(RootFolder.class.getName() + ":" + rootFolderId);
    if (folder != null) {
      mc.remove(RootFolder.class.getName() + ":" + rootFolderId);
      try {
        folder.setName(physicalFolderName);
      } catch (WTPropertyVetoException wpe) {
        throw new WTException(wpe);
      } 
    } else {
      
      folder = createAutoFolder(rootFolder, physicalFolderName);
    } 
    addAutoMounts(rootFolder, folder, virtualFolderName);


    
    // Root folders reported as empty are made read-only so no new content is put in them.
    Iterator<Long> it = emptyFolderIds.iterator();
    while (it.hasNext()) {
      Long id = it.next();
      ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(RootFolder.class, id.longValue());
      ObjectReference ref = ObjectReference.newObjectReference(oid);
      RootFolder rootToClose = (RootFolder)ref.getObject();
      setRootFolderReadOnly(rootToClose);
    } 
    
    // The configuration is broadcast to the vault's site after all folder changes are made.
    Site site = folder.getVault().getSite();
    logger.debug("Broadcasting Config...");
    MasterHelper.service.broadcastConfig(site);
    logger.debug("Broadcasting Config...Done.");
  }
  
  public static void addLocalAutoFolder(Vault vault) throws WTException {
    String appendIndex = null;
    FileFolder folder = null;
    RootFolder root = null;
    
    QueryResult qr = getActiveRootFolders(vault);
    if (qr.size() > 0) {
      // Active root folders are tried in query order until one gets a physical folder. root is
      // then the folder that succeeded.
      while (qr.hasMoreElements() && appendIndex == null) {
        root = (RootFolder)qr.nextElement();
        appendIndex = createPhysicalFolder(root, getAutoFolderNameAppend(root));
      } 
      if (appendIndex != null) {
        folder = createAutoFolder(root, appendIndex);
        addAutoMounts(root, folder, File.separator);
      } else {
        
        logger.error("Creation of folder for vault " + vault.getName() + " failed. Physical file cannot be created.");

        throw new WTException("wt.fv.fvResource", "41", new Object[] { vault
              .getName() });
      } 
    } else {
      // With no active root folder the vault cannot take new content, so it is made read-only
      // before the exception is thrown.
      logger.error("Active root folder could not be found for vault : " + vault.getName() + ". Marking vault read-only");

      markVaultReadOnlyAndNotify(vault);
      throw new WTException("wt.fv.fvResource", "74", null);
    } 
  }

  
  /**
   * Creates the first free folder named <root>_Folder_<n>, counting up from appendIndex. It
   * returns null if this host has no mount for the root folder or if mkdir fails.
   */
  public static String createPhysicalFolder(RootFolder rootFolder, int appendIndex) throws WTException {
    String physicalName = null;
    FvHost host = getMyFvHost();
    if (host == null) {
      throw new FvException("wt.fv.fvResource", "12", null);
    }

    
    // Only the first mount of this host for the root folder is used.
    QueryResult qr = PersistenceHelper.manager.find(RootMount.class, host, "host", rootFolder);
    if (qr.hasMoreElements()) {

      
      RootMount mount = (RootMount)qr.nextElement();
      
      boolean found = true;
      while (found) {
        // For example, root "r1" with index 3 tries r1_Folder_3, and if that exists, then
        // r1_Folder_4.
        physicalName = rootFolder.getName() + "_" + "Folder" + "_" + appendIndex;


        
        BackupedFile file = new BackupedFile(mount.getPath(), physicalName);
        if (file.exists()) {
          
          logger.debug(" Physical folder " + physicalName + " exists");
          appendIndex++;
          continue;
        } 
        
        found = false;
        if (file.mkdir()) {
          
          logger.debug(" New physical folder created - " + physicalName);
          return physicalName;
        } 
        
        // the folder could not be created, so stop using this root folder
        setRootFolderReadOnly(rootFolder);
      } 
    } 

    
    return null;
  }
}
