package wt.fv;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.master.AutoVaultCleanupUtility;
import wt.fv.master.MasterHelper;
import wt.fv.master.ReplicaVault;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {


    private static FvPolicyRuleHelper policyHelper = new FvPolicyRuleHelper();
    private static final Logger logger;
    private static final Object object;
    /**
     * Maps a mount status to its message key. UNKNOWN and any unmatched status share the fallback
     * key "60".
     */
    public static String  invalidMountKey (FvMountStatus status) {
        if(status.equals(FvMountStatus.DOES_NOT_EXISTS))
           return "56";
        if(status.equals(FvMountStatus.DUPLICATE))
           return "57";
        if(status.equals(FvMountStatus.INVALID))
           return "58";
        if(status.equals(FvMountStatus.NOT_A_DIRECTORY))
           return "59";
        if(status.equals(FvMountStatus.UNKNOWN))
           return "60";
        if(status.equals(FvMountStatus.READ_ONLY))
           return "61";
        return "60";
   }

    /*dispatch an overflow event for each object, all within one transaction.*/
    protected void onSaveFailure (Object[] objects)
        throws WTException, WTPropertyVetoException{
            logger.debug( "In onSaveFailure");
            // Every overflow event runs in one transaction, so one veto rolls back the events
            // already dispatched.
            Transaction t = new Transaction();
            try{
                t.start();
                for(int i = 0; i < objects.length; i++){
                    Object obj = objects[i];
                    FvServiceEvent e = new FvServiceEvent( this, "OVERFLOW", obj);
                    try {
                        getManagerService().
                            dispatchVetoableEvent( e, e.getEventKey());
                    }
                    catch( Exception ex) {
                        // Any other exception is wrapped, so callers only ever see a WTException
                        // and the finally block still rolls back.
                        if( ex instanceof WTException) {
                            throw (WTException)ex;
                        }
                        else {
                            throw new WTException( ex);
                        }
                    }
                }
                t.commit();
                // Clearing the reference after commit is what stops the finally block from rolling
                // back committed work.
                t = (Transaction)null;
            }finally {
                if(t != null){
                    t.rollback();
                }
            }
    }

//Find the specified type of vault (based on class)
    private static QueryResult getVaults (Site site, Class currentClass,boolean enabled,boolean defaultTarget,boolean notReadOnly)
        throws WTException {
            // A null site is only logged here; the lookup below still uses it.
            if( site == null) {
                logger.debug("Wrong argument of the method getDefaultReplicaVault: site = " + site);
            }

            // Each true flag adds an AND filter. A false flag leaves that column unfiltered rather
            // than requiring the opposite value.
            QuerySpec querySpec = new QuerySpec(currentClass);
            querySpec.appendWhere(new SearchCondition(Vault.class, "siteReference.key.id", "=", PersistenceHelper.getObjectIdentifier(site).getId()));
            if(defaultTarget){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "defaultTargetForSystemObjects", "TRUE"));
            }
            if(enabled){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "enabled", "TRUE"));
            }
            if(notReadOnly){
                querySpec.appendAnd();
                querySpec.appendWhere(new SearchCondition(Vault.class, "readOnly", "FALSE"));
            }
            QueryResult qr = PersistenceHelper.manager.find( querySpec);

            // An empty result is returned as null, so callers test for null instead of calling
            // hasMoreElements.
            if(!qr.hasMoreElements()) {
                return null;
            }
            return qr;
        }

    private FvHost getLocalHost (final AdminDomainRef domain, final Site site)
        throws WTException, WTPropertyVetoException {
            FvHost me = null;

            // An FvException is treated the same as having no registered host.
            try {
                me = getMyFvHost();
            }
            catch (FvException e) {
                // Fall through
            }
            if( me == null) {

                // No host registered for this server yet: create one from the RMI host name.
                String hostname;
                try {
                    // The host needs a name, so a missing java.rmi.server.hostname stops the
                    // creation with an exception.
                    hostname = WTProperties.getServerProperties().getProperty( "java.rmi.server.hostname");
                    if( hostname == null) {
                        throw new WTException( "StandardFvService: java.rmi.server.hostname is not set. Can not create default host");
                    }
                }
                catch( IOException e) {
                    throw new WTException( e);
                }
                me = FvClusterServerHelper.createHost( site, domain, FvHostType.CLUSTER_NODE, hostname);
            }
            return me;
        }
    private File createVaultDir(String vaultName, String folderName)
    throws WTException{
        final String separator = new String("***************************************************************************************************");
        // The folder is placed under DEFAULT_VAULT_DIR/vaults, and an existing folder of that name
        // is reused.
        final File cacheDir = new File(FvProperties.DEFAULT_VAULT_DIR);
        final File vaultDir = new File(cacheDir, "vaults");
        vaultDir.mkdirs();
        File dir = new File(vaultDir, folderName);
        String line1 = new String("WARNING!!! Creating a new Vault using");
        String line2 = new String("      Vault name  : "+vaultName);
        String line3 = new String("      Folder name : "+folderName);
        String line4 = new String("      directory   : "+dir.getAbsolutePath());
        String message = new String(separator+"\n"+
                                    line1+"\n"+
                                    line2+"\n"+
                                    line3+"\n"+
                                    line4+"\n"+
                                    separator+"\n");
        logger.info(message);
        // mkdirs may fail quietly, so the parent is checked afterwards before the vault folder is
        // made.
        if(!(vaultDir.exists() && vaultDir.isDirectory())){
            throw new WTException("Creation of Default Cache Vault failed. "+vaultDir.getAbsolutePath()+" does not exist or is not a directory.");
        }
        if(!dir.exists()){
            dir.mkdir();
       }
       return dir;
    }

    private static void deleteFvPolicyRules(AdministrativeDomain domain) throws WTException{
        // The current context is saved because setAdministrator switches the principal for the
        // deletion. The finally block restores it whether the work commits or fails.
        SessionContext sessionContext = SessionContext.newContext();
        Transaction tx = new Transaction();
        try{
            tx.start();
            SessionHelper.manager.setAdministrator();
            QuerySpec qs = new QuerySpec(FvPolicyRule.class);
            qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.ownerRef.key.id", "=", PersistenceHelper.getObjectIdentifier(domain).getId()), new int[0]);
            WTSet ruleSet = new WTHashSet();
            ruleSet.addAll(PersistenceServerHelper.manager.query(qs));
            // Nothing is deleted when the domain owns no rules.
            if(!(ruleSet.isEmpty())){
                PersistenceHelper.manager.delete(ruleSet);
            }
            tx.commit();
            tx = null;
        }finally{
            SessionContext.setContext(sessionContext);
            if (tx != null) {
                tx.rollback();
                tx = null;
            }
        }
    }
    private static void removeFvMountFromCache( FvHost host) throws WTException {
        // Walks each mount attached to this host through the "folder" role and evicts it from the
        // cache by identifier.
        final Enumeration en = PersistenceHelper.manager.navigate( host, "folder", FvMount.class);
        while(en.hasMoreElements()){
            final ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier((FileFolder)en.nextElement());
            removeFvMountFromCache(oi);
        }
    }
    @Override
    public void repopulateFvPolicyRules() throws WTException{
        QueryResult qr = null;
        QuerySpec qs = null;
        try{
            qs = new QuerySpec(FvPolicyRule.class);
            // Only rules whose selector state is "ALL" are rebuilt.
            qs.appendWhere(new SearchCondition(FvPolicyRule.class, "selector.stateName", "=", "ALL"));
            qr = PersistenceServerHelper.manager.query(qs);
            while(qr.hasMoreElements()){
                // Each rule is read again through a fresh reference before its vault and domain
                // are used.
                FvPolicyRule rule = (FvPolicyRule)ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((FvPolicyRule)qr.nextElement())).getObject();
                Vault vault = rule.getVault();
                AdminDomainRef selectorRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain)rule.getSelector().getOwnerRef().getObject());
                // Policy items for the rule's site, vault class and domain are deleted first, then
                // rebuilt.
                policyHelper.deletePolicyItemsPerSiteDomain(vault.getSite(), vault.getConceptualClassname(), selectorRef);
                policyHelper.refreshPolicyItems (vault.getSite(), vault.getConceptualClassname(), selectorRef);
            }
            StandardFvService.getPolicyItemCache().remove(null);
            this.stopRevaulting();
        }catch (WTException e){
            logger.error(" ", e);
        }
    }

    /**
    *To get the auto cleanup criteria and schedule data and time information for a site(passing
    *on via the AutoVaultCleanupMaster).
    *
    *@param master AutoVaultCleanupMaster naming the site and client locale and time zone.
    *@return a new master filled with details about the auto cleanup rules and schedule
    *@exception WTException
    */
    @Override
    public AutoVaultCleanupMaster getAutoCleanupRuleAndSchedule(AutoVaultCleanupMaster master)
     throws WTException
    {
        try
        {
              logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::begin");
              //First get the auto cleanup criteria for the site
              AutoVaultCleanupCriteria criteria=
                  getAutoCleanupCriteriaFromSiteName(master.getSiteName (), false);

                logger.debug("StandardFvSercive:getAutoCleanupRuleAndSchedule::Got criteria for site:"
                +master.getSiteName ()+".Criteria is:"+criteria);

              // A new master is built from the caller's site, locale and time zone; the argument
              // is not modified.
              AutoVaultCleanupMaster myMaster = new AutoVaultCleanupMaster(master.getSiteName(),
                                           master.getClientLocale() , master.getClientTimeZoneId());
              if( criteria!=null)
              {
                  myMaster.setNewRuleAndSchedule( false );
                  //setup vault information
                  Site site = (Site)criteria.getAutoVaultCleanableReference();
                  populateVaultSizeMapForSite (site, myMaster );
                  // If both size values are set, the absolute value wins and the percentage is not
                  // copied.
                  if ( criteria.getSizeBasedAbsoluteValue()!=null ||
                       criteria.getSizeBasedPercentageValue()!=null)
                  {
                       //To indicate that this rule has size based critieria
                       logger.debug("Size based rule!");
                       myMaster.setSizeBasedRule(true);
                       //Return the size critria value...
                       if (criteria.getSizeBasedAbsoluteValue()!=null)
                       {
                           logger.debug( "Size based absolute value = "+criteria.getSizeBasedAbsoluteValue());
                           myMaster.setSizeBasedAbsoluteValue(criteria.getSizeBasedAbsoluteValue());
                           logger.debug( "isSizeBasedValueInMB?" + criteria.getIsSizeAbsValueInMB());
                           myMaster.setSizeBasedAbsValInMB( criteria.getIsSizeAbsValueInMB());
                       }
                       else
                       {
                           logger.debug( "Size based percent value=" + criteria.getSizeBasedPercentageValue());
                           myMaster.setSizeBasedPercentValue(criteria.getSizeBasedPercentageValue());
                       }
                  }
                  Long age = criteria.getAgeBasedNumDays();      //in days
                  if (age!=null)
                  {
                       logger.debug("Age based rule!");
                       myMaster.setAgeBasedRule(true);
                       // Months are tried before weeks, so a count divisible by both shows as
                       // months: 210 days gives 7 months, 14 gives 2 weeks, 10 gives 10 days, and
                       // 0 gives 0 months.
                       if(age.longValue()%30L == 0){
                           myMaster.setAgeBasedValue(age/30L);
                           logger.debug("Age based rule value: "+age/30L+" month(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.months);
                       }else if (age.longValue()%7L == 0){
                           myMaster.setAgeBasedValue(age/7L);
                           logger.debug("Age based rule value: "+age/7L+" week(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.weeks);
                        }else {
                           myMaster.setAgeBasedValue(age);
                           logger.debug("Age based rule value: "+age+" day(s)");
                           myMaster.setAgeBasedUnits(AutoVaultCleanupMaster.ageBasedUnitsEnum.days);
                        }
                  }

                  logger.debug("Last saved Start date:"+criteria.getLatestStartDate());
                  myMaster.setScheduleStartDate(criteria.getLatestStartDate());

                  ScheduleItem schedItem = criteria.getScheduleItem();
                  if(schedItem!=null)
                  {
                      logger.debug("Schedule Item exists for this rule:"+schedItem);
                      if(isAutoVaultCleanupScheduledRunExecuting(master))
                                myMaster.setScheduleOpInProgressDuringLaunch(true);

                      boolean scheduleEnabled=false;
                      if(SchedulingHelper.service.isQueueEntryActive(schedItem))
                      {
                        logger.debug("Queue entry active for this schedule item");
                        // A periodic item counts as enabled whenever its queue entry is active. A
                        // one-shot item needs runs left and a next time more than 5 seconds ahead,
                        // so a run about to fire is not shown as pending.
                        if(schedItem.getPeriodicity()>0)
                          scheduleEnabled = true;
                        else if( schedItem.getToBeRun() > schedItem.getCurrentRunCount() &&
                                schedItem.getNextTime().after(
                                    new java.sql.Timestamp(System.currentTimeMillis()+5000)))
                          scheduleEnabled = true;
                      }

                      logger.debug("Logic to know if schedule enabled returned:"+scheduleEnabled);
                      myMaster.setScheduleEnabled(scheduleEnabled);
                      myMaster.setSchedulePeriodicityInDays(schedItem.getPeriodicity());

                      //Datewise, next scheduled run should be after current date.
                      Calendar nextScheduledRunCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionHelper.getLocale());
                      nextScheduledRunCalendar.setTimeInMillis(schedItem.getNextTime().getTime());

                      Calendar currentDateCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionHelper.getLocale());
                      currentDateCalendar.setTimeInMillis(System.currentTimeMillis());

                      // The next run time is only filled in when the schedule is enabled and that
                      // time is still in the future; otherwise the master keeps its default.
                      if(myMaster.isScheduleEnabled() && nextScheduledRunCalendar.after(currentDateCalendar))
                      {
                        logger.debug("Scheduled time after now, showing next schedule time as:"+schedItem.getNextTime());
                        myMaster.setNextScheduledRunTime(schedItem.getNextTime());
                      }
                }
                logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::end");
              }
              else
              {
                // With no rule for the site, only the vault list and sizes are filled in.
                Site site = InterSvrComHelper.service.getSiteByName ((WTUser)SessionHelper.getPrincipal (), master.getSiteName() );
                populateVaultSizeMapForSite( site, myMaster );
              }
              // Check whether the last run for this site has status message...
              criteria = getLatestAutoCleanupCriteriaFromSiteName (myMaster.getSiteName());
              if( criteria != null) {
                  setLastAutoVaultCleanupRunStatus ( criteria, myMaster);
              }
              logger.trace("StandardFvSercive:getAutoCleanupRuleAndSchedule::No cleanup criteria exists for this site, returning null::end");
              return myMaster;
        }catch(Exception e){
            logger.trace("StandardFvService:getAutoCleanupRuleAndSchedule::Exeption occurred", e);
            throw new WTException(e);
        }
    }

    private void populateVaultSizeMapForSite( Site site,
            AutoVaultCleanupMaster myMaster ) throws WTException
    {
        try
        {
            //Generate Vault id and names map for the vault selection drop down
            Enumeration vaultNamesEnum= MasterHelper.service.getRemoteVaults (site).elements ();
            while(vaultNamesEnum.hasMoreElements ())
            {
              Vault vault = (Vault)vaultNamesEnum.nextElement ();
              // Every remote vault of the site is cast to ReplicaVault. Only vaults flagged for
              // auto cleanup go into the map and get a size query.
              if(((ReplicaVault)vault).isIncludeForAutoCleanup ())
              {
                  Long vaultId = PersistenceHelper.getObjectIdentifier( vault).getId();
                  myMaster.getVaultIdToNameMap ().put(vaultId, vault.getName ());
                  //Also for each vault now, query the vault table to know data size in it...
                  AutoVaultCleanupUtility.getVaultSizePerVault( myMaster, vaultId.longValue());
              }
            }
        }catch(Exception e) {
            throw new WTException(e);
        }
    }
    private void setLastAutoVaultCleanupRunStatus( AutoVaultCleanupCriteria criteria,
                                                AutoVaultCleanupMaster master)
    throws WTException{
        try {
            Timestamp stTime = criteria.getExecutionStartTime();
            AutoVaultCleanupDateHelper dateHelper = new AutoVaultCleanupDateHelper( stTime,
                                    master.getClientLocale(),
                                    TimeZone.getTimeZone(master.getClientTimeZoneId()));
            String[] d = dateHelper.getDateAsArray();
            // Only elements 0, 1, 2 and 4 of the date array go into the messages; element 3 is
            // left out.
            Object[] args = {d[0], d[1], d[2], d[4]};
            String logFilename = AutoVaultCleanupDateHelper.buildLogFileNameFromTimestamp(
                                                stTime, master.getSiteName());

            // Lets determine the status of the criteria...
            if( isAutoVaultCleanupInProgress( criteria)) {
                String completed = WTMessage.getLocalizedMessage ("wt.fv.fvResource",
                    "513",
                                                    new Object[]{}, master.getClientLocale());
                master.setLastRunStatus(completed);
                String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                                "504",
                                                args, master.getClientLocale());
                master.setLastRunExecInfo(executionInfoPrefix);
                master.setLogFilePath( logFilename);
            }
            else {
                ScheduleItem item = criteria.getScheduleItem();
                if( item != null) {
                    SchedStatusInfo info = getCurrentRunStatus( item);
                    // A missing history or any status other than READY or RESCHEDULE means the
                    // last run is over, so report completed or failed.
                    if( info == null || (!info.getCode().equals( "READY") && !info.getCode().equals( "RESCHEDULE"))) {
                        setAVCStatusCompletedOrFailed( logFilename, master, criteria, args);
                    }
                    // I need to see if the item still will be run...
                    else if( item.getNextTime().before( new Timestamp( System.currentTimeMillis()))) {
                        String[] dd = new AutoVaultCleanupDateHelper( item.getNextTime(),
                                master.getClientLocale(), TimeZone.getTimeZone( master.getClientTimeZoneId())).
                                getDateAsArray();
                        Object[] a2 = {dd[0], dd[1], dd[2], dd[4]};
                        WTMessage msg =  new WTMessage( "wt.fv.fvResource",
                                        "512", new Object[]{});
                        master.setLastRunStatus( msg.getLocalizedMessage( master.getClientLocale()));
                        String key = "";
                        if( criteria.isImmediate())
                            key = "504";
                        else
                            key = "505";
                        String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                                key, a2, master.getClientLocale());
                        master.setLastRunExecInfo( executionInfoPrefix);
                    }
                    else{
                        setAVCStatusCompletedOrFailed( logFilename, master, criteria, args);
                    }
                }
            }
        } catch (Exception e) {
            if( e instanceof WTException) {
                throw (WTException)e;
            }
            else {
                throw new WTException(e);
            }
        }
    }
    private void setAVCStatusCompletedOrFailed( String logFilename, AutoVaultCleanupMaster master,
                                    AutoVaultCleanupCriteria criteria, Object[] args) throws Exception
    {
        // A null last-run status clears both the status and the execution info.
        if( criteria.getLastRunStatus() != null) {
            // set the logfile path...
            master.setLogFilePath( logFilename);
            String executionInfoPrefix = WTMessage.getLocalizedMessage("wt.fv.fvResource",
                                            "504",
                                            args, master.getClientLocale());
            master.setLastRunExecInfo( executionInfoPrefix);
            String key = "";
            // Key 506 is used for COMPLETED and 507 for FAILED.
            if( criteria.getLastRunStatus().getCode().equals( "COMPLETED")) {
                key = "506";
            }
            else if( criteria.getLastRunStatus().getCode().equals( "FAILED")){
                key = "507";
            }
            String completed = WTMessage.getLocalizedMessage ("wt.fv.fvResource", key, new Object[]{},
                                                    master.getClientLocale());
            master.setLastRunStatus(completed);
        }else{
            master.setLastRunExecInfo("");
            master.setLastRunStatus("");
        }
    }
    private SchedStatusInfo getCurrentRunStatus( ScheduleItem item) throws Exception {
        Enumeration histories = SchedulingHelper.service.getItemHistories(item);
        ScheduleHistory history = null;
        SchedStatusInfo info = null;
        // Keeps the last history in enumeration order as the current one. Returns null if the item
        // has no history.
        while( histories.hasMoreElements()) {
            history = (ScheduleHistory)histories.nextElement();
        }
        if( history == null)
            return null;
        info = history.getInstanceStatus();
        return info;
    }
    private boolean isAutoVaultCleanupScheduledRunExecuting( AutoVaultCleanupMaster master)
    throws Exception{
        // Loads the site's criteria again, so the check reflects the stored state rather than the
        // caller's master.
        AutoVaultCleanupCriteria criteria = getAutoCleanupCriteriaFromSiteName( master.getSiteName(), false);
        return isAutoVaultCleanupInProgress( criteria);
    }
    private boolean isAutoVaultCleanupInProgress( AutoVaultCleanupCriteria criteria) throws Exception {
        // Null criteria count as not running. So do criteria with no last-run status, and then the
        // schedule history is not consulted.
        if( criteria != null) {
            // Check last execution status...
            SchedStatusInfo info = criteria.getLastRunStatus();
            if( info == null)
                return false;
            else if( info.getCode().equals( "EXECUTING"))
                return true;
            // The criteria's own status may lag, so the latest schedule history is checked for
            // EXECUTING as well.
            ScheduleItem item = criteria.getScheduleItem();
            if( item != null) {
                info = getCurrentRunStatus( item);
                if( info != null && info.getCode().equals( "EXECUTING"))
                    return true;
            }
        }
        return false;
    }
}
