package wt.method.jmx;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipalReference;
import wt.pom.WTConnection;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.StandardQueueService;
import wt.scheduler.ScheduleItem;
import wt.scheduler.StandardSchedulingService;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Purges old rows from the log tables. A daily schedule item runs purgeOldEntries.
 */
public final class LogTableCleaner
{
   private static final String CLASSNAME = LogTableCleaner.class.getName();
   private static final Logger logger = LogR.getLogger(CLASSNAME);


   private static final String LOG_TABLE_CLEANER_QUEUE_NAME = "commonScheduleQueue";
   private static final String LOG_TABLE_CLEANER_SCHEDULE_NAME = "LogTableCleanerScheduledTask";
   private static final long PURGE_TASK_INTERVAL_DAYS = 1;


   private static final String[] DEFAULT_TABLES_TO_CLEAN = //
         new String[] { //
               "CacheStatistics", //
               "JmxNotifications", //
               "Log4JavascriptEvents", //
               "MethodContexts", //
               "MethodContextStats", //
               "MethodServerInfo", //
               "MiscLogEvents", //
               "MSHealthStats", //
               "RawMethodContextStats", //
               "RawServletRequestStats", //
               "RemoteCacheServerCalls", //
               "RequestHistograms", //
               "RmiHistograms", //
               "RmiPerfData", //
               "SampledMethodContexts", //
               "SampledServletRequests", //
               "ServerManagerInfo", //
               "ServletRequests", //
               "ServletRequestStats", //
               "ServletSessionStats", //
               "SMHealthStats", //
               "TopSQLStats", //
               "UserAgentInfo", //
         };

   /**
    * Tables here use the verbose age unless a per-table property overrides it.
    */
   private static final Set<String> defaultVerboseTables = new HashSet<String>(Arrays.asList(new String[] { //
         "JmxNotifications", //
         "Log4JavascriptEvents", //
         "MethodContexts", //
         "MiscLogEvents", //
         "ServletRequests", //
   }));

   /**
    * These are checked before the verbose set, so a table listed in both gets the very verbose
    * age.
    */
   private static final Set<String> defaultVeryVerboseTables = new HashSet<String>(Arrays.asList(new String[] { //
         "CacheStatistics", //
         "RawMethodContextStats", //
         "RawServletRequestStats", //
         "RemoteCacheServerCalls", //
         "RmiPerfData", //
         "SampledMethodContexts", //
         "SampledServletRequests", //
         "TopSQLStats", //
   }));

   /**
    * Default number of days to keep rows in tables not covered by another
    * category. This is just a default; it may be overridden using
    * wt.properties.
    */
   private static final int DEFAULT_GENERAL_TABLE_MAX_AGE_IN_DAYS = 120;

   /**
    * Default number of days to keep rows in verbose tables. This is just a
    * default; it may be overridden using wt.properties. If the general
    * category is set to a lower number, this default is the lower of the
    * two.
    */
   private static final int DEFAULT_VERBOSE_TABLE_MAX_AGE_IN_DAYS = 15;

   /**
    * Default number of days to keep rows in very verbose tables. This is
    * just a default; it may be overridden using wt.properties. If the
    * verbose category is set to a lower number, this default is the lower
    * of the two.
    */
   private static final int DEFAULT_VERY_VERBOSE_TABLE_MAX_AGE_IN_DAYS = 4;



   public LogTableCleaner()
   {
      super();
      // Constructing an instance is enough to schedule the daily purge.
      ensureRecurringTask();
   }

   public static void purgeOldEntries() throws Throwable
   {
      final WTProperties wtProps = WTProperties.getLocalProperties();

      List<String> tablesToClean = new ArrayList<String>(Arrays.asList(DEFAULT_TABLES_TO_CLEAN));
      String additionalTablesStr = wtProps.getProperty(CLASSNAME + ".additionalTables");
      if (additionalTablesStr != null)
      {
         // Names are separated by whitespace and appended after the defaults. A table named twice
         // ends up once in the TreeMap below.
         String[] additionalTables = additionalTablesStr.split("\\s+");
         tablesToClean.addAll(Arrays.asList(additionalTables));
      }

      /*
       * Use this as the general default if nothing else is set.
       */
      final int defaultGeneralMaxAgeInDays = //
            wtProps.getProperty(CLASSNAME + ".maxAgeInDays", DEFAULT_GENERAL_TABLE_MAX_AGE_IN_DAYS);

      /*
       * Use this as the default for verbose tables if no verbose-specific
       * default is set AND this is lower than the general default (to
       * allow general default to probably be left at a higher number).
       */
      final int defaultVerboseMaxAgeInDays = //
            wtProps.getProperty(CLASSNAME + ".maxAgeInDays.verboseTables",
                  defaultGeneralMaxAgeInDays >= 0 ? Math.min(defaultGeneralMaxAgeInDays,
                        DEFAULT_VERBOSE_TABLE_MAX_AGE_IN_DAYS) : DEFAULT_VERBOSE_TABLE_MAX_AGE_IN_DAYS);

      /*
       * Use this as the default for very verbose tables if no very
       * verbose-specific default is set AND this is lower than the
       * verbose default (to allow that default to probably be left at a
       * higher number).
       */
      final int defaultVeryVerboseMaxAgeInDays = //
            wtProps.getProperty(CLASSNAME + ".maxAgeInDays.veryVerboseTables",
                  defaultVerboseMaxAgeInDays >= 0 ? Math.min(defaultVerboseMaxAgeInDays,
                        DEFAULT_VERY_VERBOSE_TABLE_MAX_AGE_IN_DAYS) : DEFAULT_VERY_VERBOSE_TABLE_MAX_AGE_IN_DAYS);


      /*
       * Based on wt.properties plus any of the hard-coded defaults,
       * create a map from table name to max age in days. If the default
       * max age is a negative number, it can be overridden with a
       * specific table property to set a non-negative number,
       * allowing direct policy control (if so desired) for any specific
       * table.
       */
      final Map<String, Integer> tableToMaxAgeInDaysMap = new TreeMap<String, Integer>();
      // Derived defaults with no properties set: general 120, verbose min(120, 15) = 15, very
      // verbose min(15, 4) = 4. With maxAgeInDays=10: verbose 10, very verbose 4. With -1: general
      // tables are skipped, while verbose stays 15 and very verbose stays 4.
      for (final String tableName : tablesToClean)
      {
         final int defaultTableMaxAgeInDays;
         if (defaultVeryVerboseTables.contains(tableName))
         {
            defaultTableMaxAgeInDays = defaultVeryVerboseMaxAgeInDays;
         }
         else if (defaultVerboseTables.contains(tableName))
         {
            defaultTableMaxAgeInDays = defaultVerboseMaxAgeInDays;
         }
         else
         {
            defaultTableMaxAgeInDays = defaultGeneralMaxAgeInDays;
         }

         // The per-table key is CLASSNAME + ".table." + tableName + ".maxAgeInDays" and wins over
         // the category default.
         final int maxAgeInDays =
               wtProps.getProperty(CLASSNAME + ".table." + tableName + ".maxAgeInDays", defaultTableMaxAgeInDays);
         // A negative age removes the table from this run. Zero is kept and later means truncate.
         if (maxAgeInDays >= 0)
         {
            tableToMaxAgeInDaysMap.put(tableName, maxAgeInDays);
         }
      }

      if (logger.isTraceEnabled())
      {
         logger.trace("tableToMaxAgeInDaysMap: " + tableToMaxAgeInDaysMap);
      }


      /*
       * Work directly on the underlying JDBC connection with auto-commit
       * disabled; commit per table unless a transaction was already active.
       */
      final WTConnection wtConn = (WTConnection) MethodContext.getContext().getConnection();
      final Connection conn = wtConn.getConnection();

      // When a transaction is already active, this method neither commits nor rolls back. The
      // deletes are left to the enclosing transaction's owner.
      boolean preExitingTransaction = wtConn.isTransactionActive();
      if (logger.isDebugEnabled())
      {
         logger.debug("Transaction previously active: " + preExitingTransaction);
      }
      // A single "now" is used, so every table gets its cutoff from the same instant.
      final long nowMillis = System.currentTimeMillis();
      final boolean savedAutoCommit = conn.getAutoCommit();
      // With auto-commit off, each table's purge commits or rolls back on its own. The finally at
      // the end restores the caller's setting.
      conn.setAutoCommit(false);

      try
      {
         // TreeMap order means tables are purged alphabetically.
         for (final Map.Entry<String, Integer> tableToMaxAgeEntry : tableToMaxAgeInDaysMap.entrySet())
         {
            final String tableName = tableToMaxAgeEntry.getKey();

            if (logger.isInfoEnabled())
            {
               logger.info("Purging data from " + tableName + " ...");
            }

            final int maxAgeInDays = tableToMaxAgeEntry.getValue().intValue();
            boolean committed = false;

            try
            {
               // A positive age deletes by LE_Timestamp. Zero empties the whole table. Example:
               // age 4 gives a cutoff of now minus 345,600,000 ms.
               if (maxAgeInDays > 0)
               {
                  // Table names cannot be JDBC bind parameters, so the name is concatenated and
                  // only the cutoff is bound.
                  final String sql = "delete from " + tableName + " where LE_Timestamp < ?";
                  final Timestamp cutoffTimestamp =
                        new Timestamp(nowMillis - TimeUnit.DAYS.toMillis(maxAgeInDays));
                  try
                  {
                     try (final PreparedStatement pstmt = conn.prepareStatement(sql))
                     {
                        pstmt.setTimestamp(1, cutoffTimestamp);
                        final int purged = pstmt.executeUpdate();
                        if (!preExitingTransaction)
                        {
                           conn.commit();
                        }
                        // Set even when the commit was skipped inside an existing transaction, so
                        // the finally below does not roll back.
                        committed = true;
                        if (logger.isInfoEnabled())
                        {
                           logger.info("Purged " + purged + " rows older than "
                                 + MBeanUtilities.renderAsTimestampPlusTimeZone(cutoffTimestamp) + " from "
                                 + tableName);
                        }
                     }
                  }
                  catch (final Exception exception)
                  {
                     // A failure is logged and the loop moves on to the next table.
                     logger.error("Failed to purge old data from " + tableName, exception);
                  }
               }
               else
               {
                  final String sql = "truncate table " + tableName;
                  try
                  {
                     try (final PreparedStatement pstmt = conn.prepareStatement(sql))
                     {
                        pstmt.execute();
                        if (!preExitingTransaction)
                        {
                           conn.commit();
                        }
                        committed = true;
                        if (logger.isInfoEnabled())
                        {
                           logger.info("Purged all data from " + tableName);
                        }
                     }
                  }
                  catch (final Exception exception)
                  {
                     logger.error("Failed to purge all data from " + tableName, exception);
                  }
               }
            }
            finally
            {
               // Undoes only this table's failed purge, and only when this method owns the
               // transaction.
               if (!committed && !preExitingTransaction)
               {
                  conn.rollback();
               }
            }
         }
      }
      finally
      {
         // Runs even if a rollback throws, so the connection goes back with its original
         // auto-commit setting.
         conn.setAutoCommit(savedAutoCommit);
      }
   }

   /**
    * Ensures the recurring task to clean the database log tables exists,
    * creating it if necessary. If there is a failure in creating this
    * recurring task, this method does not throw but logs the failure at
    * error level.
    */
   public static void ensureRecurringTask()
   {
      try
      {
         // The queue and schedule item are set up under the administrator. The item's principal is
         // also the administrator.
         WTContextBeanHandler.runOperationAsAdmin(null, new CreateTaskIfNeededAction());
      }
      catch (final VirtualMachineError error)
      {
         // VM errors propagate. Everything else is only logged, so a scheduling failure never
         // fails the constructor.
         throw error;
      }
      catch (final UserNotFoundException exception)
      {
         // The stack trace is attached only when debug is enabled.
         logger.error("Failed to set Administrator (OK if installation)",
               logger.isDebugEnabled() ? exception : null);
      }
      catch (final Throwable exception)
      {
         logger.error("Failed to ensure recurring task for database log table cleaning", exception);
      }
   }

   /**
    * Finds or creates the schedule queue, then offers the daily purge item. It always returns
    * null.
    */
   static final class CreateTaskIfNeededAction implements Callable<Void>
   {
      @Override
      public Void call() throws Exception
      {
         logger.trace("Looking for our scheduled queue");

         ScheduleQueue commonScheduleQueue =
               (ScheduleQueue) QueueHelper.manager.getQueue(LOG_TABLE_CLEANER_QUEUE_NAME, ScheduleQueue.class);

         if (commonScheduleQueue == null)
         {
            logger.trace("Scheduled queue not found; attempting to create");
            try
            {
               commonScheduleQueue = ((StandardQueueService) ManagerServiceFactory.getDefault()
                     .getManager(StandardQueueService.class)).createScheduleQueue(LOG_TABLE_CLEANER_QUEUE_NAME, true);
               if (logger.isTraceEnabled())
               {
                  logger.trace("Scheduled queue created: " + commonScheduleQueue);
               }
            }
            catch (final WTException exception)
            {
               // Creation can fail because another process created the queue first. The original
               // exception is rethrown only if the queue still cannot be found.
               logger.trace(
                     "Scheduled queue creation failed; check to see if something else created the queue");

               commonScheduleQueue = (ScheduleQueue) QueueHelper.manager
                     .getQueue(LOG_TABLE_CLEANER_QUEUE_NAME, ScheduleQueue.class);
               if (commonScheduleQueue == null)
               {
                  throw exception;
               }
               else
               {
                  logger.trace("Scheduled queue found -- something else created it for us");
               }
            }
         }

         final ScheduleItem item = ScheduleItem.newScheduleItem();
         item.setQueueName(LOG_TABLE_CLEANER_QUEUE_NAME);
         item.setMethod(CLASSNAME, "purgeOldEntries");
         item.setItemName(LOG_TABLE_CLEANER_SCHEDULE_NAME);

         final long midnightTomorrowMillis =
               MBeanUtilities.getMidnightTomorrowMorning(WTContext.getContext().getTimeZone());

         // The first run is at the time getMidnightTomorrowMorning returns.
         item.setStartDate(new Timestamp(midnightTomorrowMillis));

         item.setMeasurementUnit(3);
         item.setPeriodicity(PURGE_TASK_INTERVAL_DAYS);
         item.setToBeRun(-1);
         item.setImmediateMode(true);
         item.setPrincipalRef(
               WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getAdministrator()));

         logger.trace("Attempting to ensure scheduled item");
         // Runs on every ensureRecurringTask call, so the same item name is offered each time.
         StandardSchedulingService.addItemUnique(item, null, null);
         logger.trace("Scheduled item ensured");

         return null;
      }
   }


} // end class LogTableCleaner
