package wt.fv;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Locale;
import org.apache.log4j.Logger;
import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StandardQueueService;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * The standard implementation of the FileVault service interface.
 *
 * @see wt.fv.FvService
 */
public class StandardFvService extends StandardManager
    implements FvService,FvServiceSvr,Serializable
{
    
    private static final Logger logger;
    
    /**
     * Triggers the auto vault cleanup task to run immediately. If no immediate
     * cleanup criteria exists for the site, a new criteria with a new schedule
     * item is created; otherwise the existing criteria and its schedule item are updated.
     * 
     * @throws wt.util.WTException - Exception thrown in case of any error
     */
    @Override
    public void runAutoVaultCleanupImmediately(AutoVaultCleanupMaster clientPref) throws WTException {
        
        // The transaction starts only after validation and preparation. txStarted keeps the
        // finally block from rolling back a transaction that never began.
        Transaction tx = new Transaction();
        boolean txStarted = false;
        
        try {
            // This refuses to run while the scheduled cleanup for this site is executing. The
            // message takes the quoted site name and is localized to the client's locale.
            if(isAutoVaultCleanupScheduledRunExecuting(clientPref)) {
                String siteNameInQuotes = "\"" + clientPref.getSiteName() + "\"";
                WTMessage wtMessage = new WTMessage("wt.fv.fvResource", 
                                        "509", new Object[]{siteNameInQuotes});
        
                throw new WTException(wtMessage.getLocalizedMessage(clientPref.getClientLocale()));
            }
            
            createAutoVaultCleanupQueue();
            
            //if an immediate automatic cleanup criteria already exists then simply update 
            //it, otherwise we have to create a new criteria and then run it        
            AutoVaultCleanupCriteria criteria = null;
            
            ScheduleItem currItem = null;
            boolean didCreateNewItem = false;
            
            // The immediate and the scheduled criteria are separate records for a site. Only the
            // immediate one (true) is reused here.
            criteria = getAutoCleanupCriteriaFromSiteName(clientPref.getSiteName(), true);
            if(criteria == null) {              
                criteria = AutoVaultCleanupCriteria.newAutoVaultCleanupCriteria();
                criteria.setImmediate(true);
            
                // A new schedule item has to be created.
                currItem = ScheduleItem.newScheduleItem();
                didCreateNewItem = true;
            }
            else {
                ScheduleItem item = criteria.getScheduleItem();
                // If the existing item still has an active queue entry, this throws when any entry
                // of the cleanup queue is executing. Otherwise the existing item is reused.
                if(SchedulingHelper.service.isQueueEntryActive(item)) {
                    abortAVCEditIfQueueExecuting(clientPref.getClientLocale());
                }
                currItem = item;
            }    
            // Rules that are switched off are cleared, so values from an earlier immediate run do
            // not carry over. The percentage value is always cleared on this path.
            if(clientPref.isAgeBasedRule()) {
                criteria.setAgeBasedNumDays(clientPref.getAgeBasedValue());
            }
            else         
                criteria.setAgeBasedNumDays(null);
            
            if(clientPref.isSizeBasedRule()) {
                criteria.setSizeBasedAbsoluteValue(clientPref.getSizeBasedAbsoluteValue());
                criteria.setIsSizeAbsValueInMB(clientPref.isSizeBasedAbsValInMB());
                criteria.setSizeBasedPercentageValue(null);
            }
            else {
                criteria.setSizeBasedPercentageValue(null);
                criteria.setSizeBasedAbsoluteValue(null);
                criteria.setIsSizeAbsValueInMB(null);
            }
                        
            // administration info
            setScheduleItemAdminInfoForAutoVaultCleanup(currItem, clientPref);
            
            // This allows exactly one more run than already done. A current run count of 4 gives
            // toBeRun 5.
            currItem.setToBeRun(currItem.getCurrentRunCount() + 1);
            currItem.setStartDate(new Timestamp(System.currentTimeMillis()));
            // The start time is now and any stored next time is cleared, so this run is not tied
            // to an earlier computed time.
            currItem.setNextTime(null);
            currItem.setImmediateMode(true);
            
            // Persist the schedule item AND criteria data. As criteria internally holds the schedule item, 
            // you need to persist both in a transaction atomically.
            ScheduleItem newItem = null;
            tx.start();
            txStarted = true;
            // The site reference and queue arguments are set only for a new item. An existing item
            // keeps the site and arguments it was created with.
            if (didCreateNewItem) {
                logger.debug("Adding unique schedule item:" + currItem);
                Site site = InterSvrComHelper.service.getSiteByName((WTUser)SessionHelper.getPrincipal(), clientPref.getSiteName());
                 criteria.setAutoVaultCleanableRef(ObjectReference.newObjectReference(site));    
                
                newItem =
                      StandardSchedulingService.addItemUnique(currItem, createScheduledMethodArgs(site, true), null);
                                
                criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));
            } else {
                logger.debug("Modifying the schedule item, new schedule item is:" + currItem);
                newItem = SchedulingHelper.service.modifyItem(currItem);
            }
            
            //set item reference
            try {
                criteria.setScheduleItem(newItem);                
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            // Clearing tx after commit stops the finally block from rolling back committed work.
            tx = null;
        }
        catch(Exception ex) {
            // Checked and unchecked failures are rethrown as WTException. The finally block rolls
            // back if the transaction was started.
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
        finally {
            if (tx != null && txStarted) {
                tx.rollback();
            }
        }
    }
    
    /**
     * Create an auto vault cleanup queue to execute the cleaner task
     * @throws WTException
     */
    private void createAutoVaultCleanupQueue() throws WTException {
        // get/create scheduled queue
        ScheduleQueue queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
        // Another caller may create the queue between the lookup and the create. If creation
        // fails, the queue is looked up again, and the original exception is rethrown only if the
        // queue is still missing.
        if (queue == null){
            try{
                logger.debug("AutomaticVaultCleaner queue found null, creating...");
                ((StandardQueueService)ManagerServiceFactory.getDefault().getManager(StandardQueueService.class)).createScheduleQueue("AutomaticVaultCleaner", true);
                logger.trace("Scheduled queue created");
            } catch (WTException ex) { // the scheduled queue might already have been created elsewhere
                logger.trace("Scheduled queue creation failed; check to see if something else created the queue");
                queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
                if (queue == null) {
                    throw ex;
                }
                logger.trace("Scheduled queue found -- something else created it for us");
            }
        }        
    }
    
    /**
     * Create auto vault cleanup rule and schedule
     * @throws wt.util.WTException
     */
    @Override
    public void createAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException {
       
        logger.trace("StandardFvService:createAutoCleanupRuleAndSchedule::begin");        
        Transaction tx = new Transaction();
        
        try {  
            // The queue is created inside this transaction, so a later failure rolls it back too.
            tx.start();
                  
            createAutoVaultCleanupQueue();
            ScheduleItem item = null;
            ScheduleItem newItem = null;
            
            logger.debug("StandardFvService:createAutoCleanupRuleAndSchedule::New rule and schedule");
            AutoVaultCleanupCriteria criteria = AutoVaultCleanupCriteria.newAutoVaultCleanupCriteria();
            criteria.setImmediate(false);
            
            Site site = InterSvrComHelper.service.getSiteByName((WTUser)SessionHelper.getPrincipal(), clientPrefTemp.getSiteName());
       
            //set the criteria data        
            if(clientPrefTemp.isAgeBasedRule()) {
                logger.debug("Age based rule:value = " + clientPrefTemp.getAgeBasedValue());
                criteria.setAgeBasedNumDays(clientPrefTemp.getAgeBasedValue());
            }
            
            if(clientPrefTemp.isSizeBasedRule()) {
                logger.debug("Size based rule");
                // An absolute value above -1 selects the absolute size rule. -1 or less selects
                // the percentage rule instead.
                if(clientPrefTemp.getSizeBasedAbsoluteValue() > -1) {
                    logger.debug("Size based Abs value=" + clientPrefTemp.getSizeBasedAbsoluteValue() + ". isInMB?" + clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedAbsoluteValue(clientPrefTemp.getSizeBasedAbsoluteValue());
                    criteria.setIsSizeAbsValueInMB(clientPrefTemp.isSizeBasedAbsValInMB());
                }
                else {
                    logger.debug("Size based Perc value=" + clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedPercentageValue(clientPrefTemp.getSizeBasedPercentValue());
                }
            }
            
            try {
                criteria.setAutoVaultCleanableRef(ObjectReference.newObjectReference(site));
            }
            catch(WTPropertyVetoException ex) {
                throw new WTException(ex);
            }
            
            // The latest start date is recorded even when no schedule item is created.
            criteria.setLatestStartDate(clientPrefTemp.getScheduleStartDate());
            
            //if no schedule is enabled then only the criteria is created,
            //otherwise a schedule item is created and associated with the criteria
            if(!clientPrefTemp.isScheduleEnabled()) {
                logger.debug("No schedule info present, so no need of creating a schedule item, only rule is being created");
            }
            else {
                logger.debug("Creating new schedule item");
                // Create the schedule item and set it to criteria
                item = ScheduleItem.newScheduleItem();
                
                setScheduleItemAdminInfoForAutoVaultCleanup(item, clientPrefTemp);
                
                if(clientPrefTemp.isScheduleEnabled()) {
                    // set the scheduled start date 
                    item.setStartDate(clientPrefTemp.getScheduleStartDate());
                
                    //set the units and periodicity
                    try {
                        // The same unit code is set in editAutoCleanupRuleAndSchedule. Keep the
                        // two in step.
                        item.setMeasurementUnit(3);    
                    }
                    catch(WTPropertyVetoException ex) {
                        throw new WTException(ex);
                    }
                    // A periodicity of 0 means a single run (toBeRun 1). Any other value means
                    // unlimited runs (-1).
                    if(clientPrefTemp.getSchedulePeriodicityInDays() == 0) {
                        item.setPeriodicity(0);
                        item.setToBeRun(1);   
                    }
                    else {
                        item.setPeriodicity(clientPrefTemp.getSchedulePeriodicityInDays());
                        item.setToBeRun(-1);
                    }
                }
                
                logger.debug("Schedule item will now be added (add Unique sched item), sched item is:" + item);
                newItem = StandardSchedulingService.addItemUnique(item, createScheduledMethodArgs(site, false), null);
                
                //set item reference and run status
                try {
                    criteria.setScheduleItem(newItem);
                    criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));                
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                
            }
            
            //save the criteria data
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            tx = null;
        }
        catch(Throwable wte) {
            wte.printStackTrace(System.err);
            if(wte instanceof WTException)
                throw (WTException)wte;
            else
                throw new WTException(wte);
        }
        finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }   
    
    /**
     * Edits auto vault cleanup rule and schedule. Any change, in any part, is propagated to
     * the schedule item. Schedule item is cancelled/created for cases in which 
     * old schedule is disabled/new schedule is created. 
     * @throws wt.util.WTException - exception thrown in case of any problem
     */
    @Override
    public void editAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster clientPrefTemp) throws WTException {
       
        logger.trace("StandardFvService:editAutoCleanupRuleAndSchedule::begin");        
        Transaction tx = new Transaction();
        // The transaction starts before the try block, so a failure in tx.start itself is not
        // followed by a rollback.
        tx.start();
        try {
            createAutoVaultCleanupQueue();
            
            // Get the schedule item and set values in it
            ScheduleItem item = null;
            boolean isNewScheduleItem = false;
            logger.debug("Editing existing schedule");    
            
            //get criteria from site name
            AutoVaultCleanupCriteria criteria = getAutoCleanupCriteriaFromSiteName(clientPrefTemp.getSiteName(), false);
            // The criteria is reloaded so the edit starts from the latest persisted state.
            PersistenceHelper.manager.refresh(criteria);
            
            logger.debug("Existing criteria is:" + criteria);
            // Each branch clears the other size fields, so at most one of absolute or percentage
            // stays set.
            if(clientPrefTemp.isSizeBasedRule()) {
                if(clientPrefTemp.getSizeBasedAbsoluteValue() > -1) {
                    logger.debug("Size based abs val=" + clientPrefTemp.getSizeBasedAbsoluteValue());
                    logger.debug("Size based abs is in MB?" + clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedAbsoluteValue(clientPrefTemp.getSizeBasedAbsoluteValue());
                    criteria.setIsSizeAbsValueInMB(clientPrefTemp.isSizeBasedAbsValInMB());
                    criteria.setSizeBasedPercentageValue(null);
                }
                else  {
                    logger.debug("Size based perc val=" + clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedPercentageValue(clientPrefTemp.getSizeBasedPercentValue());
                    criteria.setSizeBasedAbsoluteValue(null);
                    criteria.setIsSizeAbsValueInMB(null);
                }
            }
            else  {
                criteria.setSizeBasedAbsoluteValue(null);
                criteria.setIsSizeAbsValueInMB(null);
                criteria.setSizeBasedPercentageValue(null);
            }
            if(clientPrefTemp.isAgeBasedRule()) {
                logger.debug("Age based val=" + clientPrefTemp.getAgeBasedValue());
                criteria.setAgeBasedNumDays(clientPrefTemp.getAgeBasedValue());
            }
            else
                criteria.setAgeBasedNumDays(null);
            
            criteria.setLatestStartDate(clientPrefTemp.getScheduleStartDate());
            
            //the schedule item currently associated with the criteria, if any
            ScheduleItem currPersistedItem = criteria.getScheduleItem();
            // With no persisted item and the schedule still disabled, item stays null and the
            // criteria is saved without a schedule item.
            if(currPersistedItem == null) {
                //create new item only if schedule is enabled now 
                if(clientPrefTemp.isScheduleEnabled()) {
                    logger.debug("Creating new schedule item for the criteria");
                    item = ScheduleItem.newScheduleItem();
                    //this rule has not been scheduled yet, so criteria
                    //is set to a default "READY" value
                    criteria.setLastRunStatus(SchedStatusInfo.newSchedStatusInfo("READY"));
                    isNewScheduleItem = true;            
                }
            }
            else {    
                item = currPersistedItem;
                
                //if the schedule is now disabled then set the start date to the current time
                if(!clientPrefTemp.isScheduleEnabled()) {
                    // When the schedule is switched off, the start date becomes now. The item is
                    // then modified and cancelled below.
                    item.setStartDate(new Timestamp(System.currentTimeMillis()));
                }
            }
                
            if(item != null) { //item cannot be  null for an old schedule item...
                setScheduleItemAdminInfoForAutoVaultCleanup(item, clientPrefTemp);
                
                // set the changed values for schedule item
                if(clientPrefTemp.isScheduleEnabled()) {
                    item.setStartDate(clientPrefTemp.getScheduleStartDate());
                    // With no periodicity, the item runs once more, or twice more when
                    // run-immediately is also requested. For a current run count of 3, that gives
                    // 4 or 5.
                    if(clientPrefTemp.getSchedulePeriodicityInDays() == 0) {
                        if(!clientPrefTemp.isRunImmediately()) {
                            logger.debug("Setting schedule item to run once");
                            item.setToBeRun(item.getCurrentRunCount() + 1);
                        }
                        else {
                            logger.debug("Setting schedule item to run twice");
                            item.setToBeRun(item.getCurrentRunCount() + 2);
                        }
                    }
                    else if(clientPrefTemp.getSchedulePeriodicityInDays() > 0) {
                        logger.debug("Setting schedule item to run infinite times with a periodicity");
                        item.setToBeRun(-1);    
                    }
                }
                
                try {
                    item.setMeasurementUnit(3);
                }
                catch(WTPropertyVetoException ex) {
                    throw new WTException(ex);
                }
                                
                // Periodicity and unit are written even when the schedule is disabled.
                item.setPeriodicity(clientPrefTemp.getSchedulePeriodicityInDays());
                item.setNextTime(null);
                        
                //this schedule item is being created for the first time for this criteria
                if (isNewScheduleItem) { 
                    logger.debug("Adding unique schedule item:" + item);
                    item = StandardSchedulingService.addItemUnique(item, createScheduledMethodArgs(
                                        (Site)criteria.getAutoVaultCleanableReference(), false), null);
                }          
                else {
                    logger.debug("Modifying the schedule item, new schedule item is:" + item);
                    // Modifying the item is refused while any entry of the cleanup queue is
                    // executing. The exception rolls back all changes to the criteria made so far.
                    abortAVCEditIfQueueExecuting(clientPrefTemp.getClientLocale());
                    //some data in schedule item is changing so modify the item
                    item = SchedulingHelper.service.modifyItem(item);
                    
                    // A disabled schedule is first saved as modified and then cancelled. The
                    // criteria still references the cancelled item when it is saved below.
                    if(!clientPrefTemp.isScheduleEnabled()) {
                        logger.debug("Removing schedule item for criteria");
                        SchedulingHelper.service.cancelItem(item);
                    }
                }
            }
           
            //set the new/modified schedule item into the criteria and save criteria
            try {
                criteria.setScheduleItem(item); 
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }            
            PersistenceHelper.manager.save(criteria);
            tx.commit();
            tx = null;
        }
        catch(Throwable wte) {
            wte.printStackTrace(System.err);
            if(wte instanceof WTException)
                throw (WTException)wte;
            else
                throw new WTException(wte);
        }
         finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }  
    
     /**
     * Called during editing of the schedule item. Throws an exception if an entry
     * of the auto vault cleanup queue is currently executing.
     * @throws wt.util.WTException
     */
    private void abortAVCEditIfQueueExecuting(Locale locale) throws WTException {

        // Every entry of the queue is checked, not only those for one site. Any executing entry
        // blocks the edit.
        ScheduleQueue avc_queue = (ScheduleQueue)QueueHelper.manager.getQueue("AutomaticVaultCleaner", ScheduleQueue.class);
        
        Enumeration en = QueueHelper.manager.queueEntries(avc_queue);
        
        // is there currently an executing entry?
        while (en.hasMoreElements()) {
            ScheduleQueueEntry entry = (ScheduleQueueEntry)en.nextElement();
            String statusCode = entry.getStatusInfo().getCode();
            
            if (statusCode.equals("EXECUTING")) {
                WTMessage wtMessage = new WTMessage("wt.fv.fvResource", "508", new Object[0]);
        
                throw new WTException(wtMessage.getLocalizedMessage(locale));
            }
        }
    }

     /**
     * Initializes the vault cleaner schedule item
     * @throws wt.util.WTException
     */
    private void setScheduleItemAdminInfoForAutoVaultCleanup(ScheduleItem item, AutoVaultCleanupMaster clientPref) throws WTException {
        try {
            // constant Set values
            item.setQueueName("AutomaticVaultCleaner");
            // The scheduler calls this method with the arguments from createScheduledMethodArgs:
            // the Site at sequence 0 and the run-immediately Boolean at sequence 1. Keep that
            // order and those types in step with this method.
            item.setMethod("wt.fv.master.StandardMasterService", "doAutoCleanupOfVaultsPerSite");
            // The immediate and scheduled items of one site get different names. For site "A" they
            // are "AutomaticVaultCleanerTask_A_Immediate" and "AutomaticVaultCleanerTask_A".
            item.setItemName(buildAutoVaultCleanupScheduleItemName(clientPref.getSiteName(), clientPref.isRunImmediately()));
            item.setItemDescription("Automatic cleanup of vault data for site:" + clientPref.getSiteName());

            // The requester is read before the effective principal is switched to the
            // administrator, so the item's principal reference names the requesting user, not the
            // administrator.
            WTPrincipal schedRequester = SessionHelper.getPrincipal();
            SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
            item.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(schedRequester));           
        }
        catch(Exception ex) {
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
    }
    
     /**
     * Delete auto vault cleanup rule and schedule
     * @throws wt.util.WTException
     */
    @Override
    public void deleteAutoCleanupRuleAndSchedule(String siteName) throws WTException {
       
        Transaction tx = new Transaction();        
        
        try {
            QuerySpec qs = getAutoCleanupCriteriaQSFromSiteName(siteName);            
            QueryResult qr = (QueryResult)PersistenceHelper.manager.find((StatementSpec)qs);        
            
            //the site may have no cleanup criteria at all, in which case there is nothing to delete
            if(qr != null && qr.size() > 0) {
                tx.start();
                try {
                    while(qr.hasMoreElements()) {     
                        // Each result row is an array, with the criteria at index 0.
                        AutoVaultCleanupCriteria vaultCrit = (AutoVaultCleanupCriteria)((Persistable[])qr.nextElement())[0];
                        // Each criteria is locked and reloaded before its schedule item is removed
                        // and the criteria is deleted.
                        PersistenceHelper.manager.lockAndRefresh(vaultCrit);
                        ScheduleItem item = vaultCrit.getScheduleItem();
                        
                        //delete schedule item                   
                        if(item != null) {
                            // The schedule item is removed first, then the reference to it is
                            // cleared, then the criteria is deleted.
                            SchedulingHelper.service.removeItem(item);           
                        }
                        //delete criteria
                        try {
                             vaultCrit.setScheduleItem(null);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }                          
                        PersistenceHelper.manager.delete(vaultCrit);
                    }
                    tx.commit();
                    tx = null;
                } 
                catch (ObjectNoLongerExistsException e) {
                    // The criteria vanished while this ran. The inner finally rolls back before
                    // the outer handler rethrows.
                    logger.debug("" + e) ;
                    throw new WTException(e);
                } finally {
                    if (tx != null) {
                        tx.rollback();
                    }
                }
            }        
        }
        catch(Exception ex) {
            ex.printStackTrace();
            if(ex instanceof WTException)
                throw (WTException)ex;
            else
                throw new WTException(ex);
        }
    }
    
    /**
     * Name for the vault cleaner schedule item
     */
    private String buildAutoVaultCleanupScheduleItemName(String siteName, boolean runImmediately) {
        String itemName = "AutomaticVaultCleanerTask_" + siteName;
        if(runImmediately)
           itemName += "_Immediate";
        
        return itemName;
    }
    
    /**
     * Creates the method arguments to be passed to schedule item while creating it
     */
    private ScheduleMethodArg[] createScheduledMethodArgs(Site site, boolean runImmediately) throws WTException {
       // the site argument
       ObjectReference siteRef = ObjectReference.newObjectReference(site);

       ScheduleMethodArg[] methodArgs = new ScheduleMethodArg[2];
       
        //set persistent argument, the site object for which
        //schedule item is being created 
        PersistantArg siteArg = PersistantArg.newPersistantArg();         
        siteArg.setSequenceNumber(0);
        siteArg.setClassName(wt.intersvrcom.Site.class.getName());
        siteArg.setArgRef(siteRef);  
        siteArg.setSequenceNumber(0);        
        methodArgs[0] = siteArg;
       
        PrimitiveArg runImmediateArg = PrimitiveArg.newPrimitiveArg();         
        runImmediateArg.setSequenceNumber(1);
        // The flag is passed as a Boolean-typed argument and must match the invoked method's
        // second parameter.
        runImmediateArg.setArgVal(new MethodArgument(Boolean.class, runImmediately));
        methodArgs[1] = runImmediateArg;                
        
       return methodArgs;
    }
    
    
    /**
     * Gets a automatic vault cleanup criteria object from the data model based on passed in site.
     * @param  siteName the name of the site whose criteria being searched
     * @param  immediate whether the immediate or the scheduled criteria is searched
     * @return AutoVaultCleanupCriteria - the criteria object for this site if exists, else null
     */
    public static AutoVaultCleanupCriteria getAutoCleanupCriteriaFromSiteName(String siteName, Boolean immediate) {
        try {
            QuerySpec qs = getAutoCleanupCriteriaQSFromSiteName(siteName);
            qs.appendAnd();           
            SearchCondition sc = null;
            // A null immediate fails on unboxing. The catch below handles it, and the method
            // returns null.
            if(immediate)
                sc = new SearchCondition(AutoVaultCleanupCriteria.class, "isImmediate", "TRUE");
            else
                sc = new SearchCondition(AutoVaultCleanupCriteria.class, "isImmediate", "FALSE");

            // The condition applies to the criteria class's position in the from clause of the
            // site query.
            qs.appendWhere(sc, new int[]{qs.getFromClause().getPosition(
                                            AutoVaultCleanupCriteria.class)});
            QueryResult qr = (QueryResult)PersistenceHelper.manager.find((StatementSpec)qs);        
            //only the first matching criteria is returned
            if(qr != null && qr.hasMoreElements()) {
                // Only the first matching criteria is returned, even if several exist for the
                // site.
                return (AutoVaultCleanupCriteria)((Persistable[])qr.nextElement())[0];                   
            }
        }
        catch(WTException ex) {
            // Query failures are printed and swallowed, so a null return means either no criteria
            // or an error.
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
