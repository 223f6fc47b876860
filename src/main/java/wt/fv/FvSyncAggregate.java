/*
 * Moves content that was uploaded at replica sites into its target vaults, driven by scheduler
 * items on one queue. Schedules run either in system mode, as one schedule with no site argument,
 * or in site mode, as one schedule per site; the mode is read back from whichever recurring
 * schedule exists. A scheduled run purges orphaned MasteredOnReplicaItems, clears stale upload
 * flags and marks the RevaultingSession as executing. It then stamps batches of eligible items
 * with a fresh sync id and dispatches one upload event per item, storing the queued total on the
 * session. syncRemotelyUploadedContent processes one item: it claims the item's upload flag, moves
 * content per target vault, relinks ApplicationData, then replaces or removes the item and counts
 * the run on the session. Public instance methods are administrative operations that create,
 * change, cancel, list and purge these schedules and their histories, returning a message string.
 */
package wt.fv;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.contentmover.ContentMover;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.master.RemoteContentUploadEvent;
import wt.fv.master.ReplicaFolder;
import wt.fv.master.ReplicaVault;
import wt.fv.master.ReplicatedItem;
import wt.fv.master.ReplicationStatus;
import wt.index.IndexPolicyHelper;
import wt.index.Indexable;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.scheduler.PersistantArg;
import wt.scheduler.SchedStatusInfo;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;

/**
 * Instance methods answer administrative requests and mostly return human-readable strings, while
 * the static methods hold the sync logic and the scheduler entry points. No instance state is
 * kept; the only shared state is the lazily set logger and date format.
 */
public class FvSyncAggregate {
   /**
    * The class and method names are stored in every schedule item as its target and are used again
    * as query filters in getSyncScheduleItems, so renaming this class or the two perform methods
    * stops existing schedules from matching.
    */
   private static final String SYNC_CLASS = "wt.fv.FvSyncAggregate";
   private static final String SYNC_METHOD_SITE = "performSyncForSite";
   private static final String SYNC_METHOD_SYS = "performSyncSystem";
   /**
    * Every schedule this class creates goes on this queue, and every schedule lookup filters on
    * it.
    */
   private static final String SYNC_QUEUE_NAME = "RevaultingQueue";
   /**
    * Mode codes returned by getSyncMode; they are derived from which recurring schedule exists,
    * not stored anywhere.
    */
   private static final int SYNC_MODE_NONE = 0;
   private static final int SYNC_MODE_SITE = 1;
   private static final int SYNC_MODE_SYS = 2;
   /**
    * Granularity labels, used both in schedule names ("Sync:SYSTEM", "Sync:SITE") and as the
    * result of getSyncModeAsString.
    */
   private static final String SYNC_GRAN_SYS = "SYSTEM";
   private static final String SYNC_GRAN_SITE = "SITE";
   private static final String SYNC_GRAN_NONE = "NONE";
   public static final int DEFAULT_INTERVAL_HOURS = 3;
   /**
    * Six display headings whose lengths seed the column widths; the array length also sizes each
    * row of the history values table, so adding a heading requires a matching value in
    * _populateDisplayColumnsMeasureWidth.
    */
   private static String syncHistoryHeadings[] = {"Start ", "End ", "Status ", "Total ", "Moved ", "Errors "};
   private static Logger loggr = null;
   /**
    * Loaded once, on the first getSyncHistory call, from the locale of that caller's context;
    * later callers reuse the same pattern whatever their locale.
    */
   private static String DATE_FORMAT = null;

   /**
    * Synchronized so concurrent first callers perform only one logger lookup.
    */
   private synchronized static Logger getLogger(){
      if(loggr == null){
         loggr = LogR.getLogger("wt.fv");
      }
      return loggr;
   }
   /**
    * Refused only in site mode; with no schedule at all the call still proceeds. It adds an
    * immediate system schedule only when no system schedule, immediate or recurring, has a last
    * history that looks running.
    */
   public String forceSystemSync() throws Exception{
      if(getSyncMode() == SYNC_MODE_SITE){
         throw new Exception("Cannot invoke in Site mode!");
      }
      if(!isSyncInProgress(null)){
         // With startImmediate true the start date is the epoch and no periodicity is set, so the
         // interval arguments of 0 are ignored.
         createScheduleItem(null, true, 0, 0);
         getLogger().debug("[CVSync] Scheduled immediate system sync");
         return "Scheduled immediate System sync.";
      }else {
         getLogger().debug("[CVSync] Could not schedule immediate system sync. Sync already in progress");
         return "System sync already in progress.";
      }
   }
   /**
    * Blocked only when the system mode is active and a system run is in progress; in site mode or
    * with no schedule a site run can still be forced.
    */
   public String forceSiteSync(String targetSite) throws WTException{
      if(getSyncMode() == SYNC_MODE_SYS && isSyncInProgress(null)){
         return "System sync is already in progress.";
      }
      String retString = "";
      Site site = getSiteByName(targetSite);
      if(site != null){
         // Checks every schedule, immediate or recurring, that carries this site as an argument,
         // whatever its target method.
         if(!isSyncInProgress(site)){
            createScheduleItem(site, true, 0, 0);
            retString = "Immediate schedule created for site [" + targetSite + "]";
            getLogger().debug("[CVSync] Scheduled immediate sync for site [" + targetSite +"]");
         }else{
            retString = "Sync is already in progress for this site";
            getLogger().debug("[CVSync] Could not schedule immediate sync for site [" +targetSite+"]. Sync already in progress");
         }
      }else{
         retString = "Site with name ["+targetSite+"] not found";
         getLogger().debug("[CVSync] Site with name ["+targetSite+"] not found");
      }
      return retString;
   }
   /**
    * Creates/Updates or deletes a schedule item with the given interval in hours. If the interval is set to 0, existing schedule is deleted. 
    * @param targetSite, String representing the name of the site
    * @param systemSync, whether the System schedule (SYNC_GRAN_SYS) or a Site schedule (SYNC_GRAN_SITE) is targeted.
    * @param intervalHours, Interval in hours to set. 
    * @param firstInterval, Minutes after which first sync should kick in.
    * @return a message describing the resulting schedule
    * @throws Exception
    */
   public String updateSyncInterval(String targetSite, boolean systemSync, int intervalHours, int firstInterval) throws Exception{
      // Mode checks: a site request is refused in system mode and a system request in site mode;
      // with no schedule either kind is allowed, which is how the first schedule of a mode gets
      // created.
      int currentSyncMode = getSyncMode();
      if(currentSyncMode == SYNC_MODE_SYS  && systemSync == false){
         throw new Exception("Cannot invoke in System mode!");
      }
      if(currentSyncMode == SYNC_MODE_SITE && systemSync == true){
         throw new Exception("Cannot invoke in Site mode!");
      }
      // Negative values are rejected; an interval of 0 is valid and means delete the existing
      // schedule.
      if(firstInterval < 0){
         throw new IllegalArgumentException("Argument \"firstRunDelayMinutes\" cannot be a negative number");
      }
      if(intervalHours < 0){
         throw new IllegalArgumentException("Argument \"numDaily\" cannot be a negative number");
      }
      ScheduleItem item = null;
      Site site = null;
      // System requests leave site null, which getSyncScheduleItems requires whenever system
      // schedules are searched.
      if(!systemSync){
         site = getSiteByName(targetSite);
         if(site == null){
            return "Site with name ["+targetSite+"] not found!"; 
         }
      }
      // Recurring schedules only. For a site request the query is limited to performSyncForSite
      // items with this site as argument; for a system request, to performSyncSystem items.
      Enumeration syncItems = getSyncScheduleItems(site, systemSync, systemSync, false, true);
      String target = systemSync ? "System" : "Site [" + targetSite +"]";
      // Only the first match is used; any further matching items are left untouched.
      if(syncItems.hasMoreElements()){
         //we should only have a system schedule item OR a site schedule item.
         //so, if we have one element in the list, then it is our item to play with.
         item = (ScheduleItem)syncItems.nextElement();
      }
      // Three outcomes: no schedule and a positive interval creates one; an existing schedule is
      // updated, or deleted when the interval is 0; no schedule and interval 0 changes nothing but
      // still reports "Schedule deleted".
      if(item == null && intervalHours > 0){
         item = createScheduleItem(site, false, intervalHours, firstInterval);
         // Minutes to the next run are (next time minus now) / 60000 with integer division, so a
         // schedule starting in 30 minutes may log 29 once a few milliseconds have passed.
         getLogger().debug("[CVSync] Created schedule. " + target + ", Interval ["+ intervalHours+"] hours, Next run in " + (item.getNextTime().getTime() - System.currentTimeMillis())/ 60000 +"] minutes.");
      }else if (item != null){
         //update.
         item = updateScheduleItem(item, intervalHours, firstInterval);
         String nextRunStr = "N/A";
         if(item != null){
            nextRunStr = Long.toString((item.getNextTime().getTime() - System.currentTimeMillis())/ 60000);
         }
         getLogger().debug("[CVSync] Updated schedule " +target+ ", Interval ["+ intervalHours + "] hours, Next run in ["+ nextRunStr+"] minutes");
      }
      String ret;
      if(item != null){
         ret = "Schedule set for " + target + " \n First run in "+ Long.toString((item.getNextTime().getTime() - System.currentTimeMillis())/ 60000) + " minutes";
      }else{
         ret = "Schedule deleted";
      }
      return ret; 
   }

   /**
    * Returns the recurring interval in whole hours as a string, for example a periodicity of 10800
    * seconds gives "3"; "-1" means no recurring schedule, and an unknown site yields a message
    * text instead of a number.
    */
   public String checkSchedSyncIntervalHours(String siteName, boolean sysSyncReq) throws Exception{
      Site site = null;
      if(!sysSyncReq){
         site = getSiteByName(siteName);
         if(site == null){
            return "Site with name ["+siteName+"] not found!"; 
         }
      }
      int syncInterval = -1;
      // Same filter as updateSyncInterval: recurring items only, of the method matching the
      // request.
      Enumeration itemEnum = getSyncScheduleItems(site, sysSyncReq, sysSyncReq, false, true);
      if(itemEnum.hasMoreElements()){
         ScheduleItem item = (ScheduleItem)itemEnum.nextElement();
         syncInterval = computeHours(item.getPeriodicity());
      }
      return Integer.toString(syncInterval);
   }
   
   /**
    * Collects every history entry of every matching schedule, immediate and recurring, orders them
    * by descending object id and renders them as an open-MBean table with a 1-based order column.
    * Returns null for an unknown site or when building the table throws.
    */
   public TabularData getSyncHistory(String targetSite, boolean systemMode) throws Exception{
      Site site = null;
      if(!systemMode){
         site = getSiteByName(targetSite);
         if(site == null){
            return null;
         }
      }
      // The format is taken from the first entry of the "minute" array in the date helper resource
      // bundle.
      if(DATE_FORMAT == null ){
         ResourceBundle resBundle = ResourceBundle.getBundle("wt.query.dateHelperResource", WTContext.getContext().getLocale());
         DATE_FORMAT = resBundle.getStringArray("minute")[0];
      }
      Enumeration enumeration = getSyncScheduleItems(site, systemMode, systemMode, true, true);
      ArrayList schedHistoryList = new ArrayList<RevaultingSession>();
      while(enumeration.hasMoreElements()){
         ScheduleItem item = (ScheduleItem) enumeration.nextElement();
         Enumeration sessionEnum = SchedulingHelper.service.getItemHistories(item);
         while(sessionEnum.hasMoreElements()){
            RevaultingSession session = (RevaultingSession)sessionEnum.nextElement();
            // A READY entry has not started yet, so its start time is replaced by the schedule's
            // next run time for display only; the session is not saved here.
            if(session.getInstanceStatus().getCode().equals("READY")){
               session.setExecutionStartTime(item.getNextTime());
            }
            schedHistoryList.add(session);
         }
      }
      // Higher object ids come first, for example ids 12, 40 and 7 are listed as 40, 12, 7.
      Collections.sort(schedHistoryList, new Comparator(){
         @Override
         public int compare(Object o1, Object o2) {
            if(PersistenceHelper.getObjectIdentifier((Persistable)o1).getId() > PersistenceHelper.getObjectIdentifier((Persistable)o2).getId()){
               return -1;
            }else{
               return 1;
            }
         }} );
      int columnWidths[] = new int[syncHistoryHeadings.length]; 
      // One row per session with six string cells, filled by the helper below in heading order.
      String values[][] = new String[schedHistoryList.size()][syncHistoryHeadings.length];
      _populateDisplayColumnsMeasureWidth(schedHistoryList, values, columnWidths);
      TabularData td;
      // These names are the composite item names; the first, "1.#", is the table index, and the
      // running order number put there keeps every row key unique as TabularDataSupport requires.
      String correctHeadings[] = new String[]{"1.#", "2.Start", "3.End", "4.Status", "5.Total", "6.Moved", "7.Errors"};
      String colNames[] = new String[]{"Order", "Start", "End", "Status", "Total", "Moved", "Errors"};
      OpenType openTypes[] = new OpenType[]{SimpleType.INTEGER, SimpleType.STRING , SimpleType.STRING, SimpleType.STRING ,SimpleType.STRING , SimpleType.STRING, SimpleType.STRING};
      try{
         CompositeType sessRowType = new CompositeType("Sync Details","Sync Details",correctHeadings, colNames, openTypes);
         // Indexing on the order column means two sessions with identical values still become
         // separate rows.
         TabularType ttype = new TabularType("Sync History", "Sync History", sessRowType, new String[]{correctHeadings[0]});
         td = new TabularDataSupport(ttype);
         
         String splitter = " | ";
         getLogger().info("Sync: Execution history report. Target=" + (systemMode ? "SYTEM" : targetSite) + "Total items ["+ schedHistoryList.size()+"]");
         
         printDelimitedArray(colNames, "Sync History: ", splitter);
         for(int i = 0; i < schedHistoryList.size(); i++){
            // Row values line up with correctHeadings: the 1-based order number, then the six
            // formatted cells.
            Object itemData[] = new Object[]{new Integer(i+1),values[i][0], values[i][1], values[i][2], values[i][3], values[i][4], values[i][5]};
            printDelimitedArray(itemData, "Sync History: ", splitter);
            td.put(new CompositeDataSupport(sessRowType, correctHeadings,itemData));
         }
         return td;
      }catch(Exception e){e.printStackTrace(); return null;}      
   }
   
   /**
    * Fills values[i] with start, end, status code, total, executed and error counts of session i,
    * using "-" for a missing start or end time, and widens each column to the longest heading or
    * cell. For example heading "Total " (6 chars) and a cell "1234" keep that column at 6. Returns
    * the sum of the widths.
    */
   private static int _populateDisplayColumnsMeasureWidth(ArrayList sessionsList, String values[][], int columnWidths[]){
      for(int i = 0; i < syncHistoryHeadings.length; i++){
         columnWidths[i] = syncHistoryHeadings[i].length();
      }
      for(int i = 0; i < sessionsList.size(); i++){
         RevaultingSession session = (RevaultingSession) sessionsList.get(i);
         // Start and end are formatted with DATE_FORMAT, so getSyncHistory must have set it before
         // this runs.
         Timestamp start = session.getExecutionStartTime();
         values[i][0] = start == null ? "-" : WTStandardDateFormat.format(start, DATE_FORMAT);
         Timestamp end  = session.getCompletionTime();
         values[i][1] = end == null ? "-" : WTStandardDateFormat.format(end, DATE_FORMAT);
         values[i][2] = session.getInstanceStatus().getCode();
         values[i][3] = Integer.toString(session.getTotalRuns());
         values[i][4] = Integer.toString(session.getNumberExecuted());
         values[i][5] = Integer.toString(session.getNumErrorExecuted());
         for(int col = 0; col < syncHistoryHeadings.length; col++){
            columnWidths[col] = Math.max(columnWidths[col], values[i][col].length());
         }
      }
      int totalwidth = 0;
      for(int col = 0; col < columnWidths.length; col++){
         totalwidth+= columnWidths[col];
      }
      return totalwidth;
   }
   
   /**
    * Builds a string of length copies of base, for example ('-', 3) gives "---"; zero or negative
    * lengths give "".
    */
   private static String __fillString(char base, int length){
      if(length <= 0){
         return "";
      }
      char out[] = new char[length];
      for(int i = 0; i < length; i++){
         out[i] = base;
      }
      return new String(out);
   }

   /**
    * A null site searches system schedules; a given site searches every schedule carrying that
    * site as argument, because syncRule true drops the method filter. Immediate and recurring
    * items are both checked, and the search stops at the first running one.
    */
   private boolean isSyncInProgress(Site s) throws WTException{
      boolean running = false;
      Enumeration itemEnum = getSyncScheduleItems(s, s == null, true, true, true);
      while(itemEnum.hasMoreElements()){
         ScheduleItem item = (ScheduleItem)itemEnum.nextElement();
         if(_isItemRunning(item)){
            running = true;
            break;
         }
      }
      return running;
   }
   
   /**
    * An item counts as running when its last status code is EXECUTING or ERROR CONTINUED, or when
    * the code itself is null. An item without any history yields "" from _getLastCode and
    * therefore counts as not running.
    */
   private boolean _isItemRunning(ScheduleItem item) throws WTException{
      String lastCode = _getLastCode(item);
      if(lastCode == null || lastCode.equals("EXECUTING") || lastCode.equals("ERROR CONTINUED")){
         return true;
      }
      return false;
   }
   
   private String _getLastCode(ScheduleItem item) throws WTException{
      SchedStatusInfo lastStatus = _getLastStatusEntry(item);
      if(lastStatus == null){
         return "";
      }
      return lastStatus.getCode();
   }
   
   /**
    * Treats the final entry returned by getItemHistories as the latest one.
    */
   private SchedStatusInfo _getLastStatusEntry(ScheduleItem item) throws WTException{
      Enumeration en = SchedulingHelper.service.getItemHistories(item);
      SchedStatusInfo sss = null;
      ScheduleHistory lastEntry = null;
      while(en.hasMoreElements()){
         lastEntry = (ScheduleHistory)en.nextElement();
         // find last entry
      }
      if(lastEntry != null){
         return lastEntry.getInstanceStatus();
      }
      return null;
   }
   
   /**
    * Same walk as _getLastStatusEntry but returns the history entry itself, which
    * cancelCurrentSync needs in order to lock and update it.
    */
   private ScheduleHistory _getLastRunHistory(ScheduleItem item) throws WTException{
      Enumeration en = SchedulingHelper.service.getItemHistories(item);
      ScheduleHistory sss = null;
      ScheduleHistory lastEntry = null;
      while(en.hasMoreElements()){
         lastEntry = (ScheduleHistory)en.nextElement();
         // find last entry
      }
      if(lastEntry != null){
         return lastEntry;
      }
      return null;
   }

   /**
    * For each matching schedule, immediate or recurring, only the last history entry is examined;
    * if it is EXECUTING or ERROR CONTINUED it is set to ABORTED in its own transaction, so one
    * failure does not undo cancellations already committed for other schedules.
    */
   public String cancelCurrentSync(String site, boolean system) throws Exception{
      Site target = null;
      if(!system){
          target = getSiteByName(site);
          if(target == null){
             return "Site with name ["+site+"] not found!"; 
          }
       }
      Enumeration itemEnum = getSyncScheduleItems(target, system, system, true, true);
      int abortedCount =0;
      boolean errors = false;
      while(itemEnum.hasMoreElements()){
         ScheduleItem si = (ScheduleItem)itemEnum.nextElement();
         ScheduleHistory history = _getLastRunHistory(si);
         if(history != null){
            // The history entry is cast to RevaultingSession, the class named as the last argument
            // of every schedule this class creates.
            RevaultingSession session = (RevaultingSession)history;
            String lastStatus = session.getInstanceStatus().getCode();
            if(lastStatus.equals("EXECUTING") || lastStatus.equals("ERROR CONTINUED")){
               Transaction tx = new Transaction();
               try{
                  tx.start();
                  // The lock is taken before the refresh so the status is read and overwritten
                  // under the lock, not from the stale copy returned by the history query.
                  PersistenceServerHelper.manager.lock(session, 5, 1);
                  RevaultingSession persSes = (RevaultingSession)PersistenceHelper.manager.refresh(session);
                  persSes.setInstanceStatus(SchedStatusInfo.newSchedStatusInfo("ABORTED"));
                  PersistenceServerHelper.manager.update(persSes);
                  abortedCount++;
                  tx.commit();
                  // Clearing tx marks a successful commit so the finally block rolls back only
                  // after a failure; the same pattern is used throughout this class.
                  tx = null;
               }catch(Exception e){
                  String targetName = system ? "System" : "site ["+site+"]";
                  getLogger().info("Failed to cancel Sync for "+targetName, e);
                  errors = true;
               }finally{
                  if(tx != null) tx.rollback();
               }
            }
         }
      }
      // Any error takes precedence over the count: two aborted runs and one failure still report
      // "Unable to cancel".
      if(errors){
         return "Unable to cancel. Error occured.";
      }else if(abortedCount > 0){
         return "Cancelled ["+abortedCount+"] running schedules.";
      }else{
         return "Nothing to cancel.";
      }
   }
   /**
    * Finds the content sync schedule items.
    * A site cannot be passed in when system schedules are requested.
    * @param site, if non-null, only schedules having this site as argument are returned
    * @param sysMethodQuery, whether system sync schedules are searched
    * @param syncRule, if set and no system schedules are searched, the target method is not filtered
    * @param immediate, whether immediate schedules are included
    * @param recurring, whether non-immediate schedules are included
    * @return the matching schedule items
    * @throws WTException
    */
   private static Enumeration getSyncScheduleItems(Site site, boolean sysMethodQuery, final boolean syncRule, boolean immediate, boolean recurring) throws WTException{
      // A system search filters on performSyncSystem, whose schedules never carry a site argument,
      // so combining it with a site could match nothing.
      if(site != null && sysMethodQuery){
         throw new WTException("Dev error. Should not pass in site if looking for system sync schedules!");
      }
      QuerySpec qs;
      qs = new QuerySpec(ScheduleItem.class);
      // Advanced mode is needed for the multi-class join and the index arrays passed to
      // appendWhere.
      qs.setAdvancedQueryEnabled(true);
      int hasArgIdx = -1;
      if(site != null){
         // PersistantArg is joined only for filtering; passing false keeps it out of the selected
         // columns.
         hasArgIdx = qs.addClassList(PersistantArg.class, false);
      }
      // Index 0 is the ScheduleItem class list added by the QuerySpec constructor.
      int classList2 = 0;
      SearchCondition sc = new SearchCondition(ScheduleItem.class, "queueName", SearchCondition.EQUAL, SYNC_QUEUE_NAME);
      int[] pos = new int[1];
      pos[0] = classList2;
      qs.appendWhere(sc, pos);
      qs.appendAnd();
      SearchCondition sc2 = new SearchCondition(ScheduleItem.class, "targetClass", SearchCondition.EQUAL, SYNC_CLASS);
      pos = new int[1];
      pos[0] = classList2;
      qs.appendWhere(sc2, pos);
      // Method filter cases: sysMethodQuery true gives performSyncSystem; sysMethodQuery false
      // with syncRule false gives performSyncForSite; sysMethodQuery false with syncRule true
      // applies no method filter, so both kinds match, as getSyncMode relies on.
      if(!syncRule || sysMethodQuery){
         qs.appendAnd();
         SearchCondition sc3 = new SearchCondition(ScheduleItem.class, "targetMethod", SearchCondition.EQUAL, (sysMethodQuery ? SYNC_METHOD_SYS : SYNC_METHOD_SITE));
         int[] pos1 = new int[1];
         pos1[0] = classList2;
         qs.appendWhere(sc3, pos1);
      }
      // The immediateMode filter is added only when exactly one flag is set, for example (false,
      // true) keeps recurring items only; both true and both false add no filter, so both kinds
      // are returned.
      if((immediate && !recurring) || (!immediate && recurring)){
         qs.appendAnd();
         SearchCondition sc5 = new SearchCondition(ScheduleItem.class, "immediateMode", immediate ? "TRUE" : "FALSE");
         int[] pos8 = new int[1];
         pos8[0] = classList2;
         qs.appendWhere(sc5, pos8);
      }
      // Joins each ScheduleItem to its PersistantArg rows, then keeps only arguments that
      // reference this site's object id.
      if(site != null){
         qs.appendAnd();
         SearchCondition sc3 =
            new SearchCondition(ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id",PersistantArg.class, "theScheduleItemReference.key.id");
         int[] pos0 = new int[2];
         pos0[0] = classList2;
         pos0[1] = hasArgIdx;
         qs.appendWhere(sc3, pos0);
         qs.appendAnd();
         sc2 = new SearchCondition(PersistantArg.class,"argRef.key.id",SearchCondition.EQUAL,PersistenceHelper.getObjectIdentifier(site).getId());
         pos = new int[1];
         pos[0] = hasArgIdx;
         qs.appendWhere(sc2, pos);
      }
      // Rows come back either as ScheduleItem objects or, with the argument join, as Object arrays
      // whose first element is the ScheduleItem, so both shapes are unwrapped into one Vector.
      Enumeration en = SchedulingHelper.service.getScheduleItems(qs);
      Vector sched = new Vector();
      while(en.hasMoreElements()){
         Object obj = en.nextElement();
         if(obj instanceof ScheduleItem){
            sched.addElement(obj);
         }else{
            sched.addElement(((Object[])obj)[0]);
         }
      }
      return sched.elements();
   }
   
   private Enumeration getAllSites() throws WTException{
      return InterSvrComHelper.service.getAllSites();
   }
   
   /**
    * Counts by walking the enumeration returned by the inter-server communication service.
    */
   public int getNumberOfSites() throws Exception{
      Enumeration sites = getAllSites();
      int count = 0;
      while(sites.hasMoreElements()){
         count++;
         sites.nextElement();
      }
      return count;
   }
   
   /**
    * Hours to seconds, for example 3 hours gives 10800 seconds; long arithmetic keeps large hour
    * counts from overflowing.
    */
   private static long computePeriodicitySecs(int hrs){
      long output = 60L * 60 * hrs;
      return output;
   }
   
   /**
    * Seconds to whole hours by integer division, for example 5400 seconds gives 1.
    */
   private int computeHours(long schedulePeriodSec){
      return (int)(schedulePeriodSec / 60 / 60);
   }
   /**
    * 
    * @param site, the site for a site schedule, null for the system schedule
    * @param startImmediate, wether first run should be immediate
    * @param nDaily, interval in hours between runs
    * @param nextSpan, number of minutes to wait for next run
    * @return the created schedule item
    * @throws WTException
    */
   private static ScheduleItem createScheduleItem(Site site, boolean startImmediate, int nDaily, int nextSpan ) throws WTException{
      // Immediate items start at the epoch with no periodicity. Recurring items start nextSpan
      // minutes from now and repeat every nDaily hours, for example (3, 180) first runs in three
      // hours and then every 10800 seconds.
      ScheduleItem si = ScheduleItem.newScheduleItem();
      si.setTargetClass(SYNC_CLASS);
      si.setTargetMethod(site != null ? SYNC_METHOD_SITE : SYNC_METHOD_SYS);
      si.setQueueName(SYNC_QUEUE_NAME);
      si.setStartDate(startImmediate ? new Timestamp(0) : new Timestamp(System.currentTimeMillis() + 60000L*nextSpan));
      si.setToBeRun(startImmediate ? 1 : -1); 
      si.setImmediateMode(startImmediate);
      if(!startImmediate){
         si.setPeriodicity(computePeriodicitySecs(nDaily));
      }
      // Names are "Sync:SITE" or "Sync:SYSTEM"; a site item's description reads like "Site [name].
      // Forced [true]".
      si.setItemName(FvSyncAggregate.getSyncScheduleName(site != null ? SYNC_GRAN_SITE : SYNC_GRAN_SYS));
      String title = "";
      if(site != null){
         title = "Site ["+site.getName()+"]. ";
      }
      si.setItemDescription(title + "Forced [" + startImmediate +"]");
      ScheduleMethodArg[] sma = null;
      int nArgs = 0;
      // A site schedule gets two arguments, the site reference at sequence 0 and the session class
      // at sequence 1; a system schedule gets only the session class at sequence 0. This matches
      // the parameter order of performSyncForSite(Site, RevaultingSession) and
      // performSyncSystem(RevaultingSession).
      if(site != null){
         PersistantArg piSite = PersistantArg.newPersistantArg();
         piSite.setSequenceNumber(nArgs);
         piSite.setArgRef(ObjectReference.newObjectReference(site));
         sma = new ScheduleMethodArg[2];
         sma[nArgs++] = piSite;
      }else{
         sma = new ScheduleMethodArg[1];
      }
      PersistantArg piObject = PersistantArg.newPersistantArg();
      piObject.setSequenceNumber(nArgs++);
      // This argument carries only the RevaultingSession class name, not an object reference.
      piObject.setClassName(RevaultingSession.class.getName());
      // nArgs - 1 is index 1 after a site argument and index 0 otherwise.
      sma[nArgs - 1] = piObject;
      si = SchedulingHelper.service.addItem(si, sma);
      return si;
   }
   
   /**
    * A positive nDaily changes the period and moves the next run to nextSpan minutes from now,
    * returning the refreshed item. Zero cancels and deletes the item and returns null, which
    * callers read as "schedule deleted".
    */
   private ScheduleItem updateScheduleItem(ScheduleItem item, int nDaily, int nextSpan) throws WTException{
      ScheduleItem updatedItem = null;
      if(nDaily > 0){
         item.setPeriodicity(computePeriodicitySecs(nDaily));
         item.setNextTime(new Timestamp(System.currentTimeMillis() + 60*1000L*nextSpan));
         ScheduleItem tmp = SchedulingHelper.service.modifyItem(item);
         updatedItem = (ScheduleItem)PersistenceHelper.manager.refresh(tmp);
      }else{
         // The item is refreshed before cancelling and again before deleting, so each call works
         // on the current persisted state rather than a stale copy.
         ScheduleItem db = (ScheduleItem)PersistenceHelper.manager.refresh(item);
         SchedulingHelper.service.cancelItem(db);
         db = (ScheduleItem)PersistenceHelper.manager.refresh(db);
         PersistenceHelper.manager.delete(db);
         updatedItem = null;
      }
      return updatedItem;
   }
   /**
    * Finds a single site by its name.
    * @param targetSite
    * @return the first matching site, or null
    * @throws WTException
    */
   private Site getSiteByName(String targetSite) throws WTException{
      SearchCondition sc = null;
      QuerySpec qs = new QuerySpec(Site.class);
      sc = new SearchCondition(Site.class, "name", SearchCondition.EQUAL, targetSite);
      qs.appendWhere(sc, new int[]{0});
      // An exact name match; if several sites share the name, the first row returned wins.
      QueryResult qr = PersistenceHelper.manager.find(qs);
      if(qr.hasMoreElements()){
         return (Site)qr.nextElement();
      }
      return null;
   }
   
   /**
    * Selects MasteredOnReplicaItems that are referenced by at least one ApplicationData through
    * streamData, not quarantined, not being uploaded, and stamped with a sync id below
    * latestSyncId. A site adds the vault, folder and item join chain. Results are capped at
    * REVAULT_QUERY_SIZE, and because queued items are stamped with latestSyncId, each later call
    * skips them and moves on to the next set.
    */
   private static QueryResult findRemotelyUploadedMasterContentItemSet(Site site, long latestSyncId) throws QueryException, WTException{
      QuerySpec query = new QuerySpec();
      Object params[] = null;
      query.setAdvancedQueryEnabled(true);
      // The item class list is the only selected one, so each result row has the item at index 0,
      // which the queuing loop depends on.
      int morClassListIdx = query.addClassList(MasteredOnReplicaItem.class, true);
      int appDataClassListIdx = query.addClassList(ApplicationData.class, false); 
      if(site != null){
         int folderListIdx = query.addClassList(ReplicaFolder.class, false);
         int vaultListIdx = query.addClassList(ReplicaVault.class, false);
         query.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(site).getId()), new int[]{vaultListIdx , -1});
         query.appendAnd();
         query.appendWhere(new SearchCondition(ReplicaVault.class,"thePersistInfo.theObjectIdentifier.id", ReplicaFolder.class, "vaultReference.key.id"), new int[]{vaultListIdx , folderListIdx});
         query.appendAnd();
         query.appendWhere(new SearchCondition(ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id",MasteredOnReplicaItem.class, "folderReference.key.id"), new int[]{folderListIdx , morClassListIdx});
         // The trailing AND joins the site conditions to the conditions that follow.
         query.appendAnd();
      }
      // Requiring an ApplicationData referencing the item makes an item referenced twice appear in
      // two rows; the queuing loop skips the second row because the first already stamped it.
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "thePersistInfo.theObjectIdentifier.id",ApplicationData.class,"streamData.key.id"), new int[]{morClassListIdx , appDataClassListIdx});  
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "quarantined", "FALSE"), new int[]{morClassListIdx, -1});
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "uploadInProgress", "FALSE"), new int[]{morClassListIdx, -1});
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "revaultSessionId", SearchCondition.LESS_THAN, latestSyncId), new int[]{morClassListIdx, -1});
      query.setQueryLimit(FvProperties.REVAULT_QUERY_SIZE);
      QueryResult qr;
      try {
         // Hitting the query limit can raise PartialResultException, whose partial result is still
         // usable and is returned.
         qr = PersistenceHelper.manager.find((StatementSpec) query);
      } catch (PartialResultException e) {
         qr = e.getQueryResult();
      }

      return qr;
   }
   /**
    * Finds items whose upload flag is still set and whose last modification is more than four days
    * old, optionally limited to one site, with no query limit.
    */
   private static QueryResult findRemotelyUploadedMasterContentWithUploadInProgress(Site site) throws QueryException, WTException{
     // 1000 * 60 * 60 = 3,600,000 and 4 * 24 of those is 345,600,000 ms; both stay within int
     // range before being widened to long.
     long HOURS_IN_MILLI = 1000 * 60 * 60;
     long INTERVAL = 4 * 24 * HOURS_IN_MILLI; // 4 days
     
      QuerySpec query = new QuerySpec();
      Object params[] = null;
      int morClassList = query.addClassList(MasteredOnReplicaItem.class, true);
      int appDataClassListIdx = query.addClassList(ApplicationData.class, false);
      if(site != null){
         int folderListIdx = query.addClassList(ReplicaFolder.class, false);
         int vaultListIdx = query.addClassList(ReplicaVault.class, false);
         query.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", SearchCondition.EQUAL,
                                               PersistenceHelper.getObjectIdentifier(site).getId()), new int[]
         {vaultListIdx, -1});
         query.appendAnd();
         query.appendWhere(new SearchCondition(ReplicaVault.class,
                                               "thePersistInfo.theObjectIdentifier.id", ReplicaFolder.class,
                                               "vaultReference.key.id"), new int[]
         {vaultListIdx, folderListIdx});
         query.appendAnd();
         query.appendWhere(new SearchCondition(ReplicaFolder.class,
                                               "thePersistInfo.theObjectIdentifier.id",
                                               MasteredOnReplicaItem.class,
                                               "folderReference.key.id"), new int[]
         {folderListIdx, morClassList});
         query.appendAnd();
      }
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class,
                                               "thePersistInfo.theObjectIdentifier.id", ApplicationData.class,
                                               "streamData.key.id"), new int[]
      {morClassList, appDataClassListIdx});
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "quarantined", 
                                            "FALSE"), new int[]
      {morClassList, -1});
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "uploadInProgress",
                                            "TRUE"), new int[]
      {morClassList, -1});
      query.appendAnd();
      query.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "thePersistInfo.modifyStamp",
                                            SearchCondition.LESS_THAN, new Timestamp(System.currentTimeMillis() - INTERVAL)), new int[]
      {morClassList, -1});
      QueryResult qr = PersistenceHelper.manager.find((StatementSpec) query);
      return qr;
   }
    
   /**
    * Queues eligible items in batches while the session stays in progress and each batch comes
    * back full. Each batch runs in one transaction: it locks and reloads every item, stamps it
    * with latestSyncId, saves it and dispatches a vetoable upload event carrying the item and the
    * session. It then stores a running total on the session. Returns the number of items queued in
    * committed batches.
    */
   private static int performSyncQueuing(Site site, long latestSyncId, RevaultingSession revaultingSession, long logInternalSessionId)
      throws WTException,
             WTPropertyVetoException {
      StandardFvService service = (StandardFvService) ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
      int runs = 0;
      boolean loop = true;
      int numErrors = 0;
      FvTimer timer = new FvTimer();
      // isSessionInProgress is checked before every batch, so a session whose status changes
      // between batches stops queuing further items.
      while (loop && revaultingSession.isSessionInProgress()) {
         timer.startTimer();
         Object params[] = null;
         QueryResult qr = null;
         try {
            qr = findRemotelyUploadedMasterContentItemSet(site, latestSyncId);
         } catch (PartialResultException e) {
            qr = e.getQueryResult();
         }
         int nCount = 0;
         // A short batch means no more candidates: with a size of 1000, a batch of 1000 triggers
         // another query while a batch of 640 is the last.
         if (qr.size() < FvProperties.REVAULT_QUERY_SIZE) {
            loop = false;
         }
         Enumeration e = qr.getEnumeration();
         Transaction tx = new Transaction();
         try {
            tx.start();
            while (e.hasMoreElements()) {
               boolean lockedOK = true;
               Object objs[] = (Object[]) e.nextElement();
               MasteredOnReplicaItem mor = (MasteredOnReplicaItem) objs[0];
               try {
                  // An item whose lock cannot be obtained is skipped rather than failing the
                  // batch; it keeps its old stamp and stays eligible for a later batch or run.
                  PersistenceServerHelper.manager.lock(mor, FvProperties.REVAULTING_LOCK_TIME, 1);
                  mor =
                        (MasteredOnReplicaItem) PersistenceServerHelper.manager.restore(mor);
               } catch (WTRuntimeException e1) {
                  lockedOK = false;
               }
               if (!lockedOK) {
                  continue;
               }
               // skip items already queued by this sync or currently being uploaded
               if (mor.getRevaultSessionId() >= latestSyncId || mor.isUploadInProgress()) {
                  continue;
               }
               // Stamping with latestSyncId is what removes the item from the finder's next
               // result, since the finder only takes stamps below latestSyncId.
               mor.setRevaultSessionId(latestSyncId);
               MasteredOnReplicaItem myMor =
                  (MasteredOnReplicaItem) PersistenceHelper.manager.save(mor);
               // The event key is the item's id as a string, and its Serializable array holds a
               // reference to the saved item, the same layout syncRemotelyUploadedContent reads
               // from arrSerializable[1].
               RemoteContentUploadEvent revaultEvent =
                  RemoteContentUploadEvent.newRemoteContentUploadEvent(new Long(PersistenceHelper.getObjectIdentifier(myMor).getId()).toString(), null,
                                                                       new Serializable[]
                  {ObjectReference.newObjectReference(myMor)}, revaultingSession);
               service.getManagerService().dispatchVetoableEvent(revaultEvent, revaultEvent.getEventKey());              
               nCount++;
            }
            // The session is locked and reloaded before the total is written, so counts that
            // processors may already have incremented are not overwritten by a stale copy.
            PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
            revaultingSession =
                  (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
            // The stored total is one more than the items queued so far, for example 1000 earlier
            // plus 500 now gives 1501; performSync later writes the exact total, and its failure
            // path subtracts the extra one.
            revaultingSession = updateNumElemInRevSession(revaultingSession, runs + nCount + 1);
            tx.commit();
            tx = null;
            timer.endTimer("Sync [" + logInternalSessionId + "]: Finder. Retrieved/Queued set of [" + nCount + "] items.");
         } catch (WTException e2){
            e2.printStackTrace();
            numErrors++;
            // The first failed batch is tolerated and the loop goes on; a second failure is
            // rethrown. If the failed batch was short, loop is already false, so there is no
            // further attempt.
            if(numErrors > 1){
               throw e2;
            }
         } finally {
            // A non-null tx here means the batch was rolled back, so nCount is zeroed and those
            // items are not added to runs.
            if (tx != null) {
               tx.rollback();
               nCount = 0;
               timer.endTimer("Sync [" + logInternalSessionId + "]: Finder. Batch Failed.");
            }
         }
         runs += nCount;         
      }
      return runs;
   }

   /**
    * Returns null for a null session; otherwise locks, reloads and saves the session with the new
    * total and returns the saved copy.
    */
   private static RevaultingSession updateNumElemInRevSession(RevaultingSession revaultingSession, int totalNumber) throws WTException {
      if(revaultingSession == null){
         return null;
      }
      PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
      revaultingSession =
            (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
      revaultingSession.setTotalRuns(totalNumber);
      revaultingSession =
            (RevaultingSession) PersistenceHelper.manager.save(revaultingSession);
      return revaultingSession;
   }

   /**
    * Navigates from the ApplicationData to its holder through the HolderToContent link; returns
    * null when there is none or when the lookup throws, logging the exception only at debug level.
    */
   public static ContentHolder getContentHolder(ApplicationData ad) {
      ContentHolder contentHolder = null;
      try {
         QueryResult qr = PersistenceHelper.manager.navigate(ad, "theContentHolder", HolderToContent.class);
         if (qr.hasMoreElements()) {
            contentHolder = (ContentHolder) qr.nextElement();
         }
      } catch (Exception ex) {
         getLogger().debug(ex.getLocalizedMessage(), ex);
      }
      return contentHolder;
   }

   private static FvVault getTargetLocalVault(ContentHolder contentHolder) throws WTException{
      // The result may be null; the mover loop treats a null vault as database storage ("DB" in
      // logs) on the local site.
      return (FvVault) StandardFvService.getVault(contentHolder, null, FvVault.class.getName());
   }

   /**
    * Removes MasteredOnReplicaItems created more than thirty days ago
    * which are not referenced by any ApplicationData.
    * 
    * @throws wt.util.WTException
    */
   private static void purgeUndeliveredMasteredOnReplicaItems() throws WTException
   {
      // Thirty days are 2,592,000,000 ms, above the int maximum, so the 1000L literal keeps the
      // product in long arithmetic.
      long THIRTY_DAYS_IN_MILLI = 1000L * 60 * 60 * 24 * 30;
      if (getLogger().isDebugEnabled())
      {
         getLogger().debug("Purging expired MasteredOnReplicaItem objects "
                           + "created before ["
                           + new Timestamp(System.currentTimeMillis() - THIRTY_DAYS_IN_MILLI).toString()
                           + "]");
      }

      //Retrieve all MasteredOnReplicaItem but not the ApplicationData if any
      //claiming them. So it will in effect have two joins in the
      //NOT EXISTS SQL query.
      QuerySpec orphanedMORsQS = new QuerySpec();
      Object genericArr[] = null;
      orphanedMORsQS.setAdvancedQueryEnabled(true);
      // Only the id column is selected, not whole objects, so each row holds a BigDecimal id and
      // purging needs no object loads.
      int morClass1 = orphanedMORsQS.appendClassList(MasteredOnReplicaItem.class, false);
      orphanedMORsQS.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", morClass1, false);
      int[] posOfEntries = new int[2];
      posOfEntries[0] = morClass1;
      posOfEntries[1] = -1;
      orphanedMORsQS.appendWhere(new SearchCondition(MasteredOnReplicaItem.class, "thePersistInfo.createStamp",
                                                     SearchCondition.LESS_THAN, new Timestamp(System.currentTimeMillis() - THIRTY_DAYS_IN_MILLI)), posOfEntries);
      orphanedMORsQS.appendAnd();
      QuerySpec referencedORsQS = new QuerySpec();
      referencedORsQS.setAdvancedQueryEnabled(true);
      try{
         // The subquery gets alias prefix "B" so its table aliases do not collide with the outer
         // query's.
         referencedORsQS.getFromClause().setAliasPrefix("B");
      }catch(WTPropertyVetoException e){throw new WTException(e);}
      
      int srcAppData = referencedORsQS.appendClassList(ApplicationData.class, false);
      int morClass2 = referencedORsQS.appendClassList(MasteredOnReplicaItem.class, false);
      referencedORsQS.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", morClass2, true);
      // The inner item table and alias are paired with the outer ones so the subquery condition
      // reads inner.id = outer.id, correlating the subquery to each outer row.
      TableExpression[] table = new TableExpression[2];
      String[] aliases = new String[2];
      table[0] = referencedORsQS.getFromClause().getTableExpressionAt(morClass2);
      table[1] = orphanedMORsQS.getFromClause().getTableExpressionAt(morClass1);
      aliases[0] = referencedORsQS.getFromClause().getAliasAt(morClass2);
      aliases[1] = orphanedMORsQS.getFromClause().getAliasAt(morClass1);
      referencedORsQS.appendWhere(new SearchCondition(new ClassAttribute(MasteredOnReplicaItem.class, "thePersistInfo.theObjectIdentifier.id"),
                                                      SearchCondition.EQUAL, 
                                                      new ClassAttribute(MasteredOnReplicaItem.class, "thePersistInfo.theObjectIdentifier.id")), table, aliases);
      referencedORsQS.appendAnd();
      int[] posOfArray= new int[2];
      posOfArray[0] = morClass2;
      posOfArray[1] = srcAppData;
      // Within the subquery an item counts as referenced when some ApplicationData's streamData
      // points to it.
      referencedORsQS.appendWhere(new SearchCondition(MasteredOnReplicaItem.class,"thePersistInfo.theObjectIdentifier.id",
                                                      ApplicationData.class,"streamData.key.id"), posOfArray);
      // NOT EXISTS keeps only items that are older than thirty days and have no ApplicationData
      // pointing at them.
      orphanedMORsQS.appendWhere(new NegatedExpression(new ExistsExpression(referencedORsQS)));
      
      //Retrieve every item without any limit, no matter how many, so we can easily
      //batch delete them by specifying a limit of REVAULT_QUERY_SIZE
      orphanedMORsQS.setQueryLimit(-1);
      QueryResult orphanedMORsQR = PersistenceServerHelper.manager.query(orphanedMORsQS);
      List orphanedMORsQRList = new ArrayList();
      // Ids are split into sets of at most REVAULT_QUERY_SIZE; with a size of 1000, 2500 ids give
      // chunks of 1000, 1000 and 500. With no ids the list holds one empty set, which the delete
      // step skips.
      WTSet wtSet = new WTHashSet();
      orphanedMORsQRList.add(wtSet);
      getLogger().debug("Retrieved [" + orphanedMORsQR.size() + "] incomplete MasteredOnReplicaItems to purge. "
                        + "Breaking them in chunks of " + FvProperties.REVAULT_QUERY_SIZE);
      while (orphanedMORsQR.hasMoreElements())
      {
         Object[] orphanedMORsArr = (Object[])orphanedMORsQR.nextElement();
         if (orphanedMORsArr == null || orphanedMORsArr.length == 0 || orphanedMORsArr[0] == null) {
            continue; 
         }
         BigDecimal orphanedMORId = (BigDecimal)orphanedMORsArr[0];
         // References are built from ids alone, so the items are never fetched before removal.
         ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(MasteredOnReplicaItem.class,orphanedMORId.longValue());
         if (wtSet.size() == FvProperties.REVAULT_QUERY_SIZE)
         {
            wtSet = new WTHashSet();
            orphanedMORsQRList.add(wtSet);
         }
         wtSet.add(ObjectReference.newObjectReference(oid));
      }
      deleteMORsInChunk(orphanedMORsQRList);
   }

   /**
    * Each chunk is removed in its own transaction, so a chunk that fails is rolled back alone and
    * later chunks still run. Failures are logged, not rethrown, so purging never stops the sync
    * that called it. Committed chunks are cleared afterwards.
    */
   private static void deleteMORsInChunk(List<WTSet> orphanedMORsQRList)
   {
      if (getLogger().isDebugEnabled())
         getLogger().debug("Deleting " + orphanedMORsQRList.size() + " chunks");
      for (WTSet wtSet : orphanedMORsQRList)
      {
         // Empty sets are skipped, which covers the single empty chunk produced when nothing
         // qualified.
         if (wtSet != null && wtSet.isEmpty())
         {
            continue;
         }
         Transaction tx = new Transaction();
         
         try
         {
            tx.start();
            FvProperties.getInfoLogger().info("FvSyncAggregate.deleteMORsInChunk : Deleting unreferenced MasteredOnReplicaItems :: "+Arrays.toString(wtSet.toIdArray()));
            PersistenceServerHelper.manager.remove(wtSet);
            tx.commit();
            tx = null;
            wtSet.clear();
         }
         catch (WTException huhOh)
         {
            getLogger().error("", huhOh);
         }
         finally
         {
            if (tx != null)
            {
               tx.rollback();
               if (getLogger().isDebugEnabled())
               {
                  getLogger().debug("Purge of incomplete MasteredOnReplicaItems failed. "
                                    + "Some objects are in use.");
               }
            }
         }
      }
   }

   /**
    * Scheduler target for site schedules; the session's object id serves as the log id for the
    * whole run.
    */
   public static void performSyncForSite(Site site, RevaultingSession rSession) throws WTException {
      long sessionId = PersistenceHelper.getObjectIdentifier(rSession).getId();
      getLogger().debug("Sync, id ["+sessionId+"], started at " + new Date()+" on site: "+site.getName());
      performSync(site, rSession, sessionId);
   }
   /**
    * Scheduler target for system schedules; a null site makes the finders cover every site.
    */
   public static void performSyncSystem(RevaultingSession rSession) throws WTException{
      long sessionId = PersistenceHelper.getObjectIdentifier(rSession).getId();
      getLogger().debug("Sync, id ["+sessionId+"], started at " + new Date()+" on system.");
      performSync(null, rSession, sessionId);
   }

   /**
    * Runs one sync: purges orphaned items, clears stale upload flags, marks the session EXECUTING,
    * obtains a new sync id, queues items and then writes the exact total and checks completion.
    * Any exception switches to a recovery path that derives a final status from the counts stored
    * on the session.
    */
   private static void performSync(Site site, RevaultingSession session, long logInternalSessionId) throws WTException {
          int totalQueueRuns = 0;
          boolean failure = false;
          // Purge and reset run before the session is touched and swallow their own errors, so a
          // failure there does not change this run's status.
          purgeUndeliveredMasteredOnReplicaItems();
          resetUploadInProgress(site);
          Transaction tx = null;
          RevaultingSession revaultingSession = session;
          try{
             tx = new Transaction();
             tx.start();
             if(revaultingSession != null){
                // Locking and restoring before writing EXECUTING keeps this update from
                // overwriting fields written concurrently on the same session.
                PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
                revaultingSession = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
                SchedStatusInfo statusInfo = revaultingSession.getInstanceStatus();
                if (statusInfo == null) {
                   statusInfo = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
                   revaultingSession.setInstanceStatus(statusInfo);
                }else {
                   statusInfo.setCode("EXECUTING");
                }
                PersistenceServerHelper.manager.update(revaultingSession);
             }
             tx.commit();
             tx = null;
             // A new sequence value per run: items stamped with it drop out of this run's later
             // finder batches, while items with older stamps stay eligible.
             long latestSyncId =  Long.parseLong(PersistenceHelper.manager.getNextSequence(CurrentCounterValueSeq.class));
             RevaultingSession persistablerevaultingSession = null;
             int numErrors = 0;
             int maxErrors = 1;
             int syncedObjs;
             
             FvTimer timer = new FvTimer();
             timer.startTimer();
             syncedObjs = performSyncQueuing(site, latestSyncId, revaultingSession, logInternalSessionId);
             timer.endTimer("Sync [" + logInternalSessionId + "]: Queued all items.");
             if (revaultingSession.isSessionInProgress()) {
                getLogger().debug("Sync [" + logInternalSessionId + "]: Queueing process finished at " + new Date());
                getLogger().debug("Sync [" + logInternalSessionId + "]: Total number of execution items queued: " + syncedObjs);
             }  else {
                getLogger().debug("Sync [" + logInternalSessionId + "]: Queueing aborted at " + new Date());
                getLogger().debug("Sync [" + logInternalSessionId + "]: Total number of execution items queued: " + syncedObjs);
             }
             totalQueueRuns += syncedObjs;
             tx = new Transaction();
             tx.start();
             PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
             // Refreshed under lock because processors may already have incremented executed and
             // error counts; checkForCompletition then compares against current values.
             revaultingSession = (RevaultingSession)PersistenceHelper.manager.refresh(revaultingSession);
             revaultingSession.setTotalRuns(totalQueueRuns);
             revaultingSession.checkForCompletition();
             revaultingSession = (RevaultingSession) PersistenceHelper.manager.modify(revaultingSession);
             tx.commit();
             tx = null;
          }
          catch (Exception e){ 
             getLogger().error(e.getLocalizedMessage(),e);
             failure = true;
          }
          finally{
             if(tx != null){
                tx.rollback();
             }
             // Recovery example: if queuing failed after storing 1501, the total becomes 1500.
             // With 1200 executed and 10 errors, completed is 1210 < 1500, so the status is ERROR
             // CONTINUED while the session is still in progress, otherwise ABORTED. Zero completed
             // with zero queued gives FAILED, and equal counts give ERROR COMPLETED; both also
             // stamp a completion time. When completed exceeds the total, the status is left
             // unchanged.
             if(failure){
                Transaction inner = new Transaction();
                try
                {
                   inner.start();
                   PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
                   RevaultingSession fromDb = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
                   if(totalQueueRuns == 0 && fromDb.getTotalRuns() > 0){
                      // the finder stores runs + 1 after each committed batch
                      totalQueueRuns = fromDb.getTotalRuns() - 1;
                   }
                   fromDb = updateNumElemInRevSession(fromDb, totalQueueRuns);
                   int completedRuns = fromDb.getNumberExecuted() + fromDb.getNumErrorExecuted();
                   if(completedRuns == 0 && totalQueueRuns == 0){
                      fromDb.getInstanceStatus().setCode("FAILED");
                      fromDb.setCompletionTime(new Timestamp(System.currentTimeMillis()));
                   }else if (completedRuns == totalQueueRuns)
                   {
                      fromDb.getInstanceStatus().setCode("ERROR COMPLETED");
                      fromDb.setCompletionTime(new Timestamp(System.currentTimeMillis()));
                   }else if(totalQueueRuns > completedRuns){
                      if (fromDb.isSessionInProgress())
                         fromDb.getInstanceStatus().setCode("ERROR CONTINUED");
                      else
                         fromDb.getInstanceStatus().setCode("ABORTED");
                   }
                   PersistenceServerHelper.manager.update(fromDb);
                   inner.commit();
                   inner = null;
                }finally
                {
                   if(inner != null){
                      inner.rollback();
                   }
                }
             }
          }
   }

   /**
    * Processes one queued item. arrSerializable[1] must be a Serializable array with the item
    * reference at index 0, and arrSerializable[2] a reference to the session. Each path that
    * records an outcome on the session clears needToRollBackOnFailure. While it is still set, the
    * outer finally counts an error run and clears the upload flag, but only if this call set it.
    */
   public static void syncRemotelyUploadedContent(Serializable vector,
                                                  Serializable[] arrSerializable) throws WTException {
      RevaultingSession revSession = null;
      MasteredOnReplicaItem mor = null;
      // Stays true until an outcome has been recorded, telling the outer finally to record a
      // failure.
      boolean needToRollBackOnFailure = true;
      // True only while this call owns the item's upload flag, so the cleanup never clears a flag
      // set by another processor.
      boolean isUploadInProgress = false;
      long sessionId = -1;
      try
      {
         try{
             if (getLogger().isDebugEnabled())
                getLogger().debug("Sync Mover: args = " + ArrayUtils.toString(arrSerializable));
             revSession = (RevaultingSession) ((ObjectReference) arrSerializable[2]).getObject();
         }catch(WTRuntimeException wtre){
            // the session object no longer exists
            getLogger().debug("Sync Mover: RevaultingSession NLE. Exiting.");
            return;
         }
         try{
            Serializable contentQueueIds[] = (Serializable[]) arrSerializable[1];
            ObjectReference objRef = (ObjectReference) contentQueueIds[0];
            mor = (MasteredOnReplicaItem) objRef.getObject();
         }catch(WTRuntimeException wtre){
            // if the MOR object doesn't exist anymore, it was moved already or deleted, so increment run
            getLogger().debug("Sync Mover: MOR is either already deleted or moved. Incrementing success runs");
            // A missing item is counted as a successful run in its own transaction, so the session
            // can still reach completion.
            incrementCheckCompletion(revSession, false, false);
            needToRollBackOnFailure = false;
            return;
         }
         
         sessionId = PersistenceHelper.getObjectIdentifier(revSession).getId();
         if(!revSession.isSessionInProgress()){
            getLogger().debug("Sync Mover ["+sessionId+"]: RevaultingSession completed prematurely. Exiting.");
            return;
         }
         // A quick check without a lock: an item already claimed elsewhere is counted as success
         // here and not processed twice.
         if(mor.isUploadInProgress()){
            //already picked up by another instance
            getLogger().debug("Sync Mover: MOR: "+mor+" seems to be already picked up for processing. Incrementing success runs");
            incrementCheckCompletion(revSession, false,false);
   
            needToRollBackOnFailure = false;
            return;
         }
         Transaction tx = new Transaction();
         boolean cont = false;
         try{
            tx.start();
            // Locking, refreshing and re-checking inside a transaction lets only one processor set
            // the flag. If another one won meanwhile, this call counts a success inside the same
            // transaction and stops.
            PersistenceServerHelper.manager.lock(mor, 10, 1);
            mor = (MasteredOnReplicaItem)PersistenceHelper.manager.refresh(mor);
            if(mor.isUploadInProgress()){
               incrementCheckCompletion(revSession, false, true);
               cont = true;
            }else{
               mor.setUploadInProgress(true);
               mor = (MasteredOnReplicaItem)PersistenceHelper.manager.modify(mor);
               isUploadInProgress = true;
            }
            tx.commit();
            tx = null;
         }finally{
            if(tx != null){
               tx.rollback();
               // After a rollback the flag was never saved, so this call does not own it; cont is
               // true only when the success count was already made.
               if(!cont){
                  isUploadInProgress = false;
               }
            }
         }
         if(cont){
            needToRollBackOnFailure = false;
            return;
         }
         Vector<ContentHolder> vContentHolders = new Vector<ContentHolder>();
         // Groups the ApplicationData that reference the item by target vault, for example two
         // holders resolving to vault V give one key V with two entries; the holders are also
         // collected for indexing and access checks.
         HashMap mapByVault = getTargetVaultAppDatasForStreamed(mor, vContentHolders);
         HashMap hashRevaultable2Vault = new HashMap(mapByVault.size());
         Iterator itrVaults = mapByVault.keySet().iterator();
         boolean hasError = false;
         boolean sameSite = false;
         boolean needsIndexing = false;
         while (itrVaults.hasNext())
         {
            FvVault vault = (FvVault) itrVaults.next();
      
            // A null mover means the item already belongs to that vault; the exception leaves the
            // whole call through the outer catch, so the finally records an error run and releases
            // the flag.
            ContentMover contentMover = ContentMover.getMover(mor, vault);
      
            if (contentMover == null)
            {
               throw new WTException("source item belongs to destination storage itself");
            }
            
            try
            {
               // Latched: once any mover reports indexable content, indexing runs after commit.
               if(needsIndexing == false) needsIndexing = contentMover.isIndexable();
               Revaultable revaultable = null;
               revaultable = contentMover.move();
               if (revaultable == null)
               {
                  throw new WTException("Sync Mover ["+sessionId+"]: Did not get Revaultable for target vault!!!!!");
               }
               // the moved results are later used to relink the application data to the new stream
               hashRevaultable2Vault.put(revaultable, vault);
               Site vaultSite = (vault == null) ? InterSvrComHelper.service.getLocalSite() : vault.getSite();
               // same site: target vault on the MOR's site and local replication disabled
               sameSite = sameSite || !(!mor.getFolder().getVault().getSite().equals(vaultSite) || ContentMover.getLocalReplicationEnabled(mor.getFolder().getVault()));
            }
            catch (WTException wte)
            {
               hasError = true;
               String vaultName = vault == null ? "DB" : vault.getName();
               if(getLogger().isDebugEnabled()){
                  getLogger().error("Sync Mover  ["+sessionId+"]: Sync failed for MOR StreamId["
                                   + mor.getStreamId() + "] to vault" + "[" + vaultName +"].", wte);
               }
               else{
                  getLogger().error("Sync Mover  ["+sessionId+"]: Sync failed for MOR StreamId["
                                            + mor.getStreamId() + "] to vault" + "[" + vaultName +"]. Msg [" + wte.getLocalizedMessage()+"]");
               }
            }
         }
         // Relinking happens in a second transaction after all moves, so the moved copies exist
         // before any ApplicationData is pointed at them.
         tx = new Transaction();
         try{
            tx.start();
            PersistenceServerHelper.manager.lock(mor, 10, 1);
            Iterator itr = hashRevaultable2Vault.keySet().iterator();
            Vector vDeleted = new Vector();
            while (itr.hasNext())
            {
               Revaultable revaultable = (Revaultable) itr.next();
               // Each revaultable maps back to its vault, and the vault to the ApplicationData
               // grouped under it earlier.
               Vector appDataVector = (Vector) mapByVault.get((FvVault) hashRevaultable2Vault.get(revaultable));
               Enumeration en = appDataVector.elements();
               while (en.hasMoreElements())
               {
                  ApplicationData appData = (ApplicationData) en.nextElement();
                  PersistenceServerHelper.manager.lock(appData, 10, 1);
                  appData = (ApplicationData)PersistenceHelper.manager.refresh(appData);
                  Object obj = appData.getStreamData().getReferencedClass();
                  // Only ApplicationData still pointing at an item class are relinked; one already
                  // pointing elsewhere is left alone and not added to vDeleted.
                  if (obj.equals(MasteredOnReplicaItem.class))
                  {
                     appData.setStreamData(ObjectReference.newObjectReference((Persistable)revaultable));
                     PersistenceServerHelper.manager.update(appData, false);
                     vDeleted.addElement(appData);
                     // Chaptered content also needs its fraction links copied to the new stream.
                     if(appData.isIsChapteredContent() && revaultable instanceof Streamed)
                     {
                        //Copy the fraction database objects to wtfvdb
                        ContentServerHelper.copyStreamedToFvFractionLnks(mor,(Streamed)revaultable); 
                     }
                  }
               }
            }
            if(!hasError)
            {
               // Success is counted inside this transaction, so the count and the relinking commit
               // or roll back together.
               incrementCheckCompletion(revSession, false /* no error */, true /* inside transaction */);
               Enumeration en = getStreamedAppDatas(mor).elements();
               // Stays true when every ApplicationData the query still returns for the item was
               // relinked above, and also when none is returned; any other referencing
               // ApplicationData makes it false.
               boolean refersToApplicData = true;
               while (en.hasMoreElements())
               {
                  ApplicationData structure = (ApplicationData) en.nextElement();
                  if(!vDeleted.contains(structure))
                  {
                     refersToApplicData = false;
                  }
               }
               // Same site and fully relinked: the item is removed. Other site and fully relinked:
               // it becomes a ReplicatedItem if the site principal can access at least one holder,
               // and is removed otherwise. Still referenced: only the flag is cleared, so a later
               // run can pick the item up again, since the finder skips flagged items.
               if (sameSite){
                  if(refersToApplicData){
                      getLogger().debug("MOR is not replaced by Replicated Item as FvItem & MOR are on same site.Removing MOR...");
                      PersistenceServerHelper.manager.remove(mor);
                  }
                  else{
                     getLogger().debug("Could not delete MOR as it is still referenced.");
                  }
               }
               else{
                  //Check whether the copied content can be accessed by the vault's site
                  if(refersToApplicData){
                     boolean isGranted = checkAccessForSite(vContentHolders, mor.getFolder().getVault().getSite());
                     if(isGranted)
                     {
                        replaceMORbyRepItem(mor);
                     }
                     else
                     {
                        getLogger().debug("MOR is not replaced by Replicated Item as SitePrincipal doesn't have access.Removing MOR...");
                        PersistenceServerHelper.manager.remove(mor);
                     }
                  }
                  else{
                     getLogger().debug("Sync Mover  ["+sessionId+"]: Could not replace MasteredOnReplicaItem "
                                       + "SreamId [" + mor.getStreamId()+"]. Still referenced.");
                     mor = (MasteredOnReplicaItem)PersistenceHelper.manager.refresh(mor);
                     mor.setUploadInProgress(false);
                     PersistenceServerHelper.manager.update(mor);
                  }
               }
            }
            else
            {
               // Error run, counted in the same transaction; the flag is cleared only if this call
               // set it, so the item becomes eligible again.
               incrementCheckCompletion(revSession, true /* for error */, true /* inside transaction */);
               if (isUploadInProgress)
               {
                  mor = (MasteredOnReplicaItem)PersistenceHelper.manager.refresh(mor);
                  mor.setUploadInProgress(false);
                  PersistenceServerHelper.manager.update(mor);
               }
            }
            tx.commit();
            tx = null;
            needToRollBackOnFailure = false;
            // Indexing runs after commit, so an indexing failure is logged without undoing the
            // move. The outcome is already recorded then, so the outer finally does nothing more.
            if(needsIndexing){
               getLogger().debug("Indexing the Content.");
               WTCollection collection = new WTHashSet();
               for(Iterator iter = vContentHolders.iterator(); iter.hasNext();){
                    Object object = iter.next();
                    if(object instanceof Indexable)
                         collection.add((Indexable)object);
               }
               IndexPolicyHelper.manager.index(collection);
            }
            needToRollBackOnFailure = false;
         }catch(Exception e){
            getLogger().error("Sync Mover  ["+sessionId+"]: Sync Mover. Finished with exception", e);
         }finally{
            if(tx != null){
               tx.rollback();
            }
         }
      }
      catch (Exception e)
      {
         getLogger().error("Sync Mover  ["+sessionId+"]: Sync Mover. QueueEntry finished with exception", e);
      }
      finally
      {
         // Recovery after any unrecorded failure: the error run is counted in its own transaction
         // first, then a second transaction clears the upload flag if this call owned it. Failures
         // here are only logged.
         if(needToRollBackOnFailure){
            Transaction tx = null;
            try
            { 
               incrementCheckCompletion(revSession, true, false);
               
               tx = new Transaction();
               tx.start();
               if (isUploadInProgress)
               {
                  PersistenceServerHelper.manager.lock(mor);
                  MasteredOnReplicaItem persMor = (MasteredOnReplicaItem)PersistenceHelper.manager.refresh(mor);
                  try {
                     persMor.setUploadInProgress(false);
                  } catch (WTPropertyVetoException ignoredSinceHappensForSureAndSessionLockedFromCaller) {
                  }
                  PersistenceServerHelper.manager.update(persMor);
                  getLogger().debug("Sync Mover  ["+sessionId+"]: Reset the uploadInProgress flag on MOR StreamId [" + persMor.getStreamId() + "].");
               }
               getLogger().debug("Sync Mover  ["+sessionId+"]: Updated session with failed sync move.");
               tx.commit();
               tx = null;
            }
            catch (Exception exception)
            {
                getLogger().info("Sync Mover  ["+sessionId+"]: Error trying to record failed sync move operation!", exception);
            }
            finally
            {
               if (tx != null)
               {
                  tx.rollback();
               }
            }
         }
      }
   }

   /**
    * Clears upload flags older than four days, which finder queries would otherwise skip forever.
    * All resets share one transaction, so a WTException rolls back every reset, while a veto on
    * one item is only logged.
    */
   private static void resetUploadInProgress(Site site) 
   {
      getLogger().debug("In resetUploadInProgress");
      Transaction tx = new Transaction();
      
      try
      {
         // The query runs before the transaction starts; each row has the item at index 0 because
         // it is the only selected class.
         QueryResult incompleteMORs = findRemotelyUploadedMasterContentWithUploadInProgress(site);
         getLogger().debug("Found [" + incompleteMORs.size() + "] MasteredOnReplicaItems with UPLOADINPREOGRESS=1");        
         Enumeration incompleteEnum = incompleteMORs.getEnumeration();
                
         tx.start();
         while (incompleteEnum.hasMoreElements())
         {
            MasteredOnReplicaItem mor = (MasteredOnReplicaItem)((Object[])incompleteEnum.nextElement())[0];
       
            try
            {
               // Restored under lock and re-checked, so an item whose flag was cleared in the
               // meantime is not modified again.
               PersistenceServerHelper.manager.lock(mor, FvProperties.REVAULTING_LOCK_TIME, 1);
               mor = (MasteredOnReplicaItem)PersistenceServerHelper.manager.restore(mor);
               if (mor.isUploadInProgress()) 
               {
                  mor.setUploadInProgress(false);
                  mor = (MasteredOnReplicaItem)PersistenceHelper.manager.modify(mor);
               }
            }
            catch (WTPropertyVetoException e)
            {
               getLogger().error("Exception in resetUploadInProgress", e);
            }
         }
                
         tx.commit();
         tx = null;
      }
      catch (WTException e)
      {
         getLogger().error("Exception in resetUploadInProgress", e);
      }
      finally
      {
         if (tx != null)
         {
            tx.rollback();
         }
      }
   }

   /**
    * Returns false for null input. Otherwise it asks which holders the remote site's principal can
    * access and returns true if at least one can be accessed; for example one accessible holder
    * out of three is enough.
    */
   public static boolean checkAccessForSite(Vector<ContentHolder> vContentHolders, Site site) throws WTException{
      if(vContentHolders == null || site == null){
         return false;
      }
      WTPrincipal person = (WTPrincipal)InterSvrComHelper.service.getSitePrincipal(site);
      WTSet wtSet = new WTHashSet(vContentHolders);
      WTSet wtSet1 = InaccessibleContentSvrHelper.getAccessibleObjects(wtSet, person);
      if (wtSet1 == null || wtSet1.isEmpty())
         return false;
      return true;
   }

   private static HashMap getTargetVaultAppDatasForStreamed(Streamed masteredOnReplicaItem,
                                                              Vector<ContentHolder> vContentHoders)
           throws WTException {
      Vector vFromDb = getStreamedAppDatas(masteredOnReplicaItem);
      HashMap hmStreamId = new HashMap(vFromDb.size());
      Enumeration en = vFromDb.elements();
      Vector vStructure = null;
      FvVault  targetVault = null;
      while (en.hasMoreElements()) {
         ApplicationData appData = (ApplicationData) en.nextElement();
         ContentHolder contentHolder = null;
         // Access enforcement is turned off only for the holder lookup, so the current session's
         // permissions cannot hide a holder; the previous setting is restored in finally even when
         // the lookup throws.
         boolean prev = SessionServerHelper.manager.setAccessEnforced(false);
         try{
            getLogger().debug(">>>>previousAccess = "+prev);
            contentHolder = getContentHolder(appData);
         }
         finally{
            SessionServerHelper.manager.setAccessEnforced(prev);
         }
         // The vault, possibly null, becomes the map key, so ApplicationData of holders sharing a
         // vault end up in one Vector.
         targetVault = getTargetLocalVault(contentHolder);
         vStructure =
               (Vector) hmStreamId.get(targetVault);
         if (vStructure == null) {
            vStructure = new Vector();
         }
         vStructure.addElement(appData);
         hmStreamId.put(targetVault, vStructure);
         // A holder is added once per ApplicationData, so a holder with several entries appears
         // several times.
         vContentHoders.add(contentHolder);
      }
      return hmStreamId;
   }
   /**
    * Returns every ApplicationData whose streamData id equals the given object's id, in query
    * order; the only selected class sits at index clsAppData, 0 here.
    */
   public static Vector getStreamedAppDatas(Streamed streamed) throws WTException{
      
      QuerySpec querySpec = new QuerySpec();
      querySpec.setAdvancedQueryEnabled(true);
      int clsAppData = querySpec.addClassList(ApplicationData.class,true);
      querySpec.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", 
                                                 SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(streamed).getId()),
                                                 new int[]{clsAppData});
      QueryResult queryRes = PersistenceHelper.manager.find(querySpec);
      Vector vFound = new Vector(queryRes.size());
      for(Enumeration e = queryRes.getEnumeration(); e.hasMoreElements();){
         Object[] obj = (Object[])e.nextElement();
         vFound.addElement(obj[clsAppData]);
      }
      return vFound;
   }

   /**
    * insideTx true reuses the caller's transaction, with no start, commit or rollback here; false
    * wraps the update in its own transaction. Under a lock it refreshes the session, increments
    * the executed or error count, runs checkForCompletition and saves. Failures are logged and
    * rethrown so the caller's transaction rolls back too.
    */
   private static RevaultingSession incrementCheckCompletion(RevaultingSession revSession, boolean isErrorRun, boolean insideTx) throws WTException{
      RevaultingSession persistTarget = null;
      
      Transaction tx = null;
      if(!insideTx){
         tx = new Transaction();
      }
      try{
         if(!insideTx){
           tx.start();
         }
         // Lock then refresh, so concurrent processors increment the current counts and none of
         // their increments is lost.
         PersistenceServerHelper.manager.lock(revSession, 10, 1);
         RevaultingSession persistable = (RevaultingSession)PersistenceHelper.manager.refresh(revSession);
         if(isErrorRun){
            persistable.incrementErrorRuns();
         }else{
            persistable.incrementExecutedRuns();
         }
         persistTarget = (RevaultingSession)persistable.checkForCompletition();
         persistTarget = (RevaultingSession) PersistenceHelper.manager.modify(persistTarget);
         if(!insideTx){
            tx.commit();
            tx = null;
         }
      }catch(WTException e){
         getLogger().error("Sync Mover. Failed to inc. runs and check for completion.", e);
         throw e;
      }finally{
         if(tx!=null){
            tx.rollback();
         }
      }
      return persistTarget;
   }

   public static void replaceMORbyRepItem(MasteredOnReplicaItem mor) throws WTException {
      // The replacement keeps the item's folder, stream id and unique sequence number and is
      // marked REPLICATED with a last access time of now.
      ReplicatedItem replicatedItem = ReplicatedItem.newReplicatedItem();
      try
      {
         replicatedItem.setReplication(ReplicationStatus.REPLICATED);
         replicatedItem.setLastAccessedTimeInMilli(System.currentTimeMillis());
         replicatedItem.setFolderReference(mor.getFolderReference());
         replicatedItem.setStreamId(mor.getStreamId());
         replicatedItem.setUniqueSequenceNumber(mor.getUniqueSequenceNumber());
      }
      catch (WTPropertyVetoException e)
      {
         throw new WTException(e);
      }

      PersistenceServerHelper.manager.insert(replicatedItem);
      PersistenceServerHelper.manager.update(replicatedItem);
      // The id is read before removal so the debug message can still name the removed item.
      long oldMorId = PersistenceHelper.getObjectIdentifier(mor).getId();
      PersistenceServerHelper.manager.remove(mor);

      if (getLogger().isDebugEnabled()) {
         getLogger()
               .debug("Replacing MasteredOnReplicaItem id [" + oldMorId + "] with ReplicatedItem id ["
                      + PersistenceHelper.getObjectIdentifier(replicatedItem).getId() + "]. StreamId ["
                      + replicatedItem.getStreamId() + "]");
      }
   }

   /**
    * Looks at recurring schedules of either method; the first one found decides the mode, and
    * immediate-only schedules leave it at NONE. For example, after switching to site mode with
    * four sites there are four recurring site items, giving SITE.
    */
   public static int getSyncMode() throws WTException{
      Enumeration syncMethodSchedule = FvSyncAggregate.getSyncScheduleItems(null,false, true, false, true);
      if(!syncMethodSchedule.hasMoreElements()){
         return SYNC_MODE_NONE;
      }
      ScheduleItem si = (ScheduleItem)syncMethodSchedule.nextElement();
      if(si.getTargetMethod().equals(SYNC_METHOD_SYS)){
         return SYNC_MODE_SYS;
      }else{
         return SYNC_MODE_SITE;
      }
   }

   private static String getSyncScheduleName(String sysOrSite){
      return "Sync:"+sysOrSite;
   }
   /**
    * Maps the mode code to its label; null is reachable only if getSyncMode returns a code outside
    * the three constants.
    */
   public String getSyncModeAsString() throws WTException{
      int mode = getSyncMode();
      if(mode == SYNC_MODE_NONE){
         return SYNC_GRAN_NONE;
      }else if(mode == SYNC_MODE_SYS){
         return SYNC_GRAN_SYS;
      }else if(mode == SYNC_MODE_SITE){
         return SYNC_GRAN_SITE;
      }
      return null;
   }

   /**
    * Deletes finished history entries that are older than nDays or have no start time, across all
    * sync schedules. An immediate schedule left with nothing active or recent is then cancelled
    * and deleted; recurring schedules are always kept. The first count is of schedules, not days.
    */
   public String purgeSyncHistoriesOlderThen(int nDays) throws Exception{
      int nDaysDeleted = 0;
      int nInstancesDeleted = 0;
      if(nDays < 0){
         throw new IllegalArgumentException("Number of days cannot be negative!");
      }
      // 86,400,000 fits in int, and storing it in a long makes nDays * oneDayMilis long
      // arithmetic: 30 days gives 2,592,000,000 ms without overflow.
      long oneDayMilis = 1000*60*60*24;
      long longTime = System.currentTimeMillis() - nDays * oneDayMilis;
      Timestamp ts = new Timestamp(longTime);
      getLogger().info("[CVSync] Purging sync schedules older then ["+nDays+"] days.");
      Enumeration enumeration = getSyncScheduleItems(null, false, true, true, true);
      while(enumeration.hasMoreElements()){
         ScheduleItem item = (ScheduleItem)enumeration.nextElement();
         Enumeration history = SchedulingHelper.service.getItemHistories(item);
         boolean required = true;
         while(history.hasMoreElements()){
            RevaultingSession ss = (RevaultingSession)history.nextElement();
            String code = ss.getInstanceStatus().getCode();
            //do not touch scheduled, recurring runs
            if(code.equals("EXECUTING") || code.equals("ERROR CONTINUED") || code.equals("READY")){
               required = false;
               continue;
            }else{
               if(ss.getExecutionStartTime() == null || ss.getExecutionStartTime().before(ts)){
                  PersistenceHelper.manager.delete(ss);
                  nInstancesDeleted++;
               }else{
                  required = false;
               }
            }
         }
         // An immediate schedule with no history at all also stays required and is deleted.
         if(required){
            if(item.isImmediateMode()){
               ScheduleItem db = (ScheduleItem)PersistenceHelper.manager.refresh(item);
               SchedulingHelper.service.cancelItem(db);
               db = (ScheduleItem)PersistenceHelper.manager.refresh(db);
               PersistenceHelper.manager.delete(db);
               nDaysDeleted++;
            }
         }
      }
      getLogger().info("[CVSync] Purged ["+nDaysDeleted+"] immediate schedules, and [" + nInstancesDeleted + "] sync histories.");
      return "Purged ["+nDaysDeleted+"] immediate schedules and [" + nInstancesDeleted + "] sync histories.";
   }
   
   /**
    * Refuses only when already in the requested mode; from NONE it proceeds. It deletes every
    * recurring schedule of either kind, leaving immediate ones, then creates new three-hour
    * schedules.
    */
   public String switchSyncMode(boolean systemMode) throws Exception{
      int currentScheduleMode = getSyncMode();
      if(currentScheduleMode == SYNC_MODE_SYS && systemMode == true){
         return "Already in System mode.";
      }else if(currentScheduleMode == SYNC_MODE_SITE && systemMode == false){
         return "Already in Site mode.";
      }
      Enumeration enumer = getSyncScheduleItems(null, false, true, false, true); 
      while(enumer.hasMoreElements()){
         ScheduleItem item = (ScheduleItem)enumer.nextElement();
         ScheduleItem db = (ScheduleItem)PersistenceHelper.manager.refresh(item);
         SchedulingHelper.service.cancelItem(db);
         db = (ScheduleItem)PersistenceHelper.manager.refresh(db);
         PersistenceHelper.manager.delete(db);
      }
      if(systemMode){
        // One system schedule, first run in 180 minutes.
        createScheduleItem(null, false, 3, 180);
        return "Switched. Created System schedule.";
      }else{
         Enumeration sites = getAllSites();
         Vector vSites = new Vector();
         while(sites.hasMoreElements()){
            vSites.add(sites.nextElement());
         }
         for(int idx = 0; idx < vSites.size();idx++){
            // First runs are staggered with integer division: with 4 sites the offsets are 45, 90,
            // 135 and 180 minutes, spreading load over the first three hours.
            createScheduleItem((Site)vSites.elementAt(idx), false, 3, 180 * (idx+1)/vSites.size());
         }
         return "Switched. Created ["+vSites.size()+"] Site schedules with offset of "+180/vSites.size()+" minutes.";
      }
   }
   
   /**
    * Creates the default system schedule when no sync schedule exists, unless the server property
    * disables it. Runs as administrator in a fresh session context and restores the previous
    * context in finally; a missing administrator ends quietly.
    */
   public static void checkCreateSysSyncSchedule() throws WTException {
      
      try {
        if (WTProperties.getServerProperties().getProperty("wt.fv.sync.disableCreateScheduleAtStartup",false))
          return;
      } catch (IOException ioException) {
           throw new WTException(ioException);
      }
      SessionContext prev = SessionContext.newContext();
      try {
         try {
            SessionHelper.manager.setAdministrator();
         }catch (UserNotFoundException e) {
            System.err.println("Content Sync Scheduler: failed to set Administrator (ok if installation)");
            return;
         }

         // Checked once without a lock to skip the work cheaply, then again after locking the
         // local site row, so concurrent callers create at most one schedule.
         if (getSyncMode() == SYNC_MODE_NONE) {
            Site site = InterSvrComHelper.service.getLocalSite();
            if (site != null) {
               Transaction tx = new Transaction();
               try {
                  tx.start();
                  PersistenceServerHelper.manager.lock(site);
                  site = (Site) PersistenceHelper.manager.refresh(site);
                  if(getSyncMode() == SYNC_MODE_NONE){
                     createScheduleItem(null, false, 3, 180);
                  }
                  tx.commit();
                  tx = null;
                  getLogger().info("[CVSync] Created System sync schedule on startup.");
               }
               catch (WTException e2) {
                  getLogger().info("[CVSync] Could not create System sync schedule on startup.");
                  getLogger().debug("[CVSync]", e2);
               }
               finally {
                  if(tx != null){
                     tx.rollback();
                  }
               }
            }else{
               System.out.println("Content Sync Scheduler: failed to get Master site (ok if installation.)");
            }
         }
      }
      finally {
          SessionContext.setContext(prev);
      }
   }
   /**
    * Only in site mode does a new site get its own schedule: three hours, first run in 180
    * minutes.
    */
   static void checkCreateSyncForSiteOnPostStoreEvent(Site site) throws WTException{
      if(getSyncMode() == SYNC_MODE_SITE){
         createScheduleItem(site, false, 3, 180);
      }
   }
   static void checkDeleteSyncForSiteOnPreDeleteEvent(Site site) throws WTException{
      // Finds every performSyncForSite schedule, immediate or recurring, that carries this site as
      // argument; each is refreshed, cancelled, refreshed again and deleted.
      Enumeration enumeration = getSyncScheduleItems(site, false /* always a non-system schedule */, false, true, true);
      while (enumeration.hasMoreElements()) {
         ScheduleItem item = (ScheduleItem) enumeration.nextElement();
         ScheduleItem items = (ScheduleItem) PersistenceHelper.manager.refresh(item);
         SchedulingHelper.service.cancelItem(items);
         items = (ScheduleItem) PersistenceHelper.manager.refresh(items);
         PersistenceHelper.manager.delete(items);
      }
   }

	/**
	 * Logs the prefix followed by the array items joined with the delimiter.
	 */
	private void printDelimitedArray(Object[] array, String prefix, String delimiter) {
		int len = array.length;
		String value = prefix;
		// Example: ["Order", "Start"] with prefix "Sync History: " and delimiter " | " logs "Sync
		// History: Order | Start"; the delimiter is skipped after the last item.
		for (int i = 0; i < len; i++) {
			value = value + array[i];
			if ((i + 1) < len)
				value = value + delimiter;
		}
		getLogger().info(value);
	}
}
