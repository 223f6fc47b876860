package wt.audit;

import com.ptc.core.query.report.client.generation.ReportGenerationHelper;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabeledDownloadAcknowledgment;
import wt.audit.configaudit.AuditEventRecorderFactory;
import wt.audit.eventinfo.EventInfo;
import wt.audit.eventinfo.UserSessionEventInfo;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.doc.DepartmentList;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.doc.WTDocumentIDSeq;
import wt.events.KeyedEvent;
import wt.events.eventsResource;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ReflectionHelper;
import wt.log4j.LogR;
import wt.notify.templateProcessor.EmailTemplateNotificationRequest;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.DateExpression;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.template.ReportTemplate;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.StandardQueueService;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.tools.profiler.AdapterListMap;
import wt.tools.profiler.ProfilerServerHelper;
import wt.tools.profiler.ProfilingKey;
import wt.tools.profiler.ProfilingKeyAdapter;
import wt.tools.profiler.ProfilingListener;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The service for auditing events.
 */
public class StandardAuditService extends StandardManager implements AuditService, Serializable
{
  private static final String RESOURCE = "wt.audit.auditResource";

  private static final String CLASSNAME =
    StandardAuditService.class.getName();

  public static final int MONTHLY      = 0;
  public static final int BIWEEKLY     = 1;
  public static final int WEEKLY       = 2;
  public static final int DAILY        = 3;
  public static final int HOURLY       = 4;
  public static final int EVERY_30_MINUTES = 5;

  // Used for publish as part of the report
  public static final String INTERNAL = "internal";
  public static final String EXTERNAL = "external";

  private static boolean auditEnabled = false;

  private ProfilingKeyAdapter profilingKey;
  private static final long ACTIVITY_PERIOD_SIZE;
	private static final int NRETRIES = 10;
	private static final int SLEEPTIME = 1; 

  /**
   *  A do nothing service to use when profiling is not enabled
   */
	class AuditProfilingDoNothing implements AuditProfiling {
		/**
		 * Dummy method
		 */
		public void repProfilingData(ProfilingKey pk, Object arg2,int repCnt, Object arg5){  }
  }

  /**
   *  The work horse that reports profiling data back to the profiling server
   */
	class AuditProfilingDoWork implements AuditProfiling {
		/**
		 * Report data into the profiling service
		 */
		public void repProfilingData(ProfilingKey key, Object arg2, int repCnt, Object arg4){
			ProfilerServerHelper.repProfilingData(key,arg2,repCnt,arg4);
		}
	}

  /**
   *  Reports profiling data for recorded audit events
   */
  interface AuditProfiling {
    void repProfilingData(ProfilingKey key, Object source, int time, Object eventKey);
  }

  private  AuditProfilingDoNothing nothing = new AuditProfilingDoNothing();
  private  AuditProfilingDoWork work = new AuditProfilingDoWork();
  /**
   * Starts as the do-nothing implementation. The profiling listener registered at startup switches
   * it between the two.
   */
  private AuditProfiling profiling = nothing;

  private static final Logger logger = LogR.getLogger (CLASSNAME);

  private static final String EXPORT_PURGE_FOLDER_NAME = "/Audit Reports" ;

  private static final String USAGE_REPORT_QUEUE_NAME = "UsageReportQueue";
  private static final String USAGE_REPORT_SCHEDULE_NAME =
    "UsageReportScheduleItem";

  private static final String DEFAULT_NOTIFICATION_SENDER;

  private static final String notificationTemplate =
    "templates/audit/licenseUsageNotification";

  private static final boolean isConcurrentUsageReports =
    AuditHelper.isConcurrentUsageReportDisplayed();

  static
  {
    try
    {
      WTProperties wtPropsLocal = WTProperties.getLocalProperties();
      // The default period is one day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000). A
      // configured value of zero or less disables the merging of events that fall in the same
      // period.
      ACTIVITY_PERIOD_SIZE = wtPropsLocal.getProperty("wt.audit.activityPeriod",  24 * 60 * 60 * 1000);

      DEFAULT_NOTIFICATION_SENDER = wtPropsLocal.getProperty(
        "wt.notify.notificationSenderEmail");
    }
    catch (Throwable ex)
    {
      logger.error("Error initializing " + CLASSNAME );
      ex.printStackTrace(System.err);
      // Any failure here leaves the class unusable, because ACTIVITY_PERIOD_SIZE and
      // DEFAULT_NOTIFICATION_SENDER are final and must be set before first use.
      throw new ExceptionInInitializerError(ex);
    }
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  protected synchronized void performShutdownProcess()
    throws ManagerException
  {
    try
    {
      super.performShutdownProcess();
      AuditEventRecorderFactory.instance.tearDown();
    }
    catch (WTException ex)
    {
      logger.error("Exception occured while shutting down " +
        "wt.audit.StandardAuditService", ex);
    }
  }

  /**
   * Will
   *   - initialize the audit log settings and
   *   - register listeners for the designated events.
   *
   * @throws ManagerException  thrown if the service could not be initialized
   */
  protected void performStartupProcess()
    throws ManagerException
  {
    logger.info("StandardAuditService start up.");

    SessionContext prevContext = SessionContext.newContext();
    try
    {
      // Startup runs as administrator in a fresh session context. The previous context is restored
      // in finally.
      SessionHelper.manager.setAdministrator();

      registerAsListener();

      ManagerService managerService = getManagerService();
      registerEvents(managerService);
    }
    catch (UserNotFoundException ex)
    {
      logger.error("Project Audit Service: failed to set Administrator " +
      "(ok if installation)");
      // If no administrator exists, startup returns without profiling registration or event
      // branches.
      return;
    }
    catch (WTException ex)
    {
      throw new ManagerException(this, ex, "Could not initialize " +
      "Auditing service.");
    }
    finally
    {
      SessionContext.setContext(prevContext);
    }

    profilingKey =  new ProfilingKeyAdapter("Audit","Overall","Cost");
    AdapterListMap.getInstance().regProfOperation(profilingKey , new ProfilingListener() {
    		public void setEnabled(boolean enable) throws WTException {

    			if(logger.isInfoEnabled())
    				logger.info ("Audit profiling enabled: " +enable);
    			if(enable) 
    				profiling = work;
    			else
    				profiling = nothing;

    		}
    	});

  }

  /**
   * Returns an instantiated and initialized audit service.
   *
   * @return  the instantiated and initialized audit service
   *
   * @throws WTException  thrown for any error
   */
  public static StandardAuditService newStandardAuditService()
    throws WTException
  {
    StandardAuditService theAuditService = new StandardAuditService();
    theAuditService.initialize();

    return theAuditService;
  }

  /**
   * Create an AuditEvent object.
   * Updates the LastAuditEvent, then either updates the latest AuditEvent of
   * the same activity period or inserts a new AuditEvent.
   *
   * @param auditEventType      The AuditEventType, e.g. DOWNLOAD.
   * @param userRef             The user who performed the event.
   * @param targetRef           The object that the auditEventType acted upon.
   *
   * @throws WTException  thrown for any error.
   */
  public void createAuditEvent(AuditEventType auditEventType,
                               WTPrincipalReference userRef,
                               ObjectReference targetRef)
    throws WTException
  {
    if (logger.isInfoEnabled()) logger.info("=> AuditService.createAuditEvent: " +
      "event = " + auditEventType + ", user = " + userRef.getName() +
      ", object = " + targetRef);

    //
    // Persist the audit event
    //
    Transaction trx = new Transaction();
    // Access control is switched off so that any user's action can be recorded. The previous
    // setting is put back in finally, whatever the outcome.
    boolean oldAccessEnforced =
      SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      trx.start();

      Timestamp eventTime = new Timestamp(System.currentTimeMillis());

      //
      // Update LastAuditEvent
      //
      updateLastAuditEvent(auditEventType, userRef, targetRef, eventTime);

      //
      // get the latest event for this event type/user/object combination
      //
      AuditEvent latestEvent = getLatestEvent(auditEventType, userRef,
        targetRef);
      if (logger.isInfoEnabled()) logger.info("   latestEvent = " +
      latestEvent);

      //
      // if the latest and current complete event dates lie within the same
      // time period then we need to update an existing object. If not, we
      // need to create a new object. If there is no latest object, we
      // definitley need to create a new one.
      //
      if (latestEvent != null && sameActivityPeriod(latestEvent.getEventTime(), eventTime) )
      {
        //
        // Update existing event
        //

        //
        // Lock and retrieve the latest event, then change its values
        //
        PersistenceServerHelper.manager.lock(latestEvent, 10, 1);
        AuditEvent updateEvent =
          (AuditEvent)PersistenceServerHelper.manager.restore(latestEvent);
        updateEvent.setEventTime(eventTime);
        // The row stores a count of occurrences, not one row per event. The counter starts at 1 in
        // the insert branch below.
        int nEvents = updateEvent.getNumberOfEvents() + 1;
        updateEvent.setNumberOfEvents(nEvents);

        //
        // update
        //
        PersistenceServerHelper.manager.update(updateEvent);
      }
      else
      {
        //
        // Create new event
        //

        //
        // Create a new AuditEvent object and store it.
        //
        AuditEvent newEvent = AuditEvent.newAuditEvent();
        newEvent.setEventType(auditEventType);
        newEvent.setEventTime(eventTime);
        newEvent.setUserReference(userRef);
        newEvent.setTargetReference(targetRef);
        newEvent.setNumberOfEvents(1);

        //
        // insert
        //
        PersistenceServerHelper.manager.insert(newEvent);
      }

      //
      // Dispatch the event
      //
      AuditServiceEvent theEvent = new AuditServiceEvent(auditEventType,
        userRef, targetRef);
      theEvent.setEventTime(eventTime);

      // dispatch the event
      ManagerService mgrService = getManagerService();
      // The event is dispatched inside the transaction, so a veto from a listener throws before
      // commit and the finally block rolls back the audit rows.
      mgrService.dispatchVetoableEvent(theEvent, theEvent.getEventKey());
      if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);

      trx.commit();
      // Setting trx to null marks a successful commit, so the finally block does not roll back.
      trx = null;
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
      // The access setting is restored before the rollback. Both always run, because this is a
      // finally block.
      if (trx != null) { trx.rollback(); }
    }
    logger.debug("   createAuditEvent - OUT");
  }

  /**
   * Purge all audit records up to the given date.
   * @param purgeThroughDate            the date through which to purge the data
   *                                    (inclusive)
   * @param userRef                     the user who called the purge function
   * @param checkFlagExportToDocs       if true, the records are exported to a
   *                                    document prior to the purge, otherwise
   *                                    (false) they will not be exported.
   * @param documentRuleExists          if true, a document numbering rule
   *                                    exists and we should create the document
   * @return the audit purge history
   */
  public AuditPurgeHistory createAuditPurgeJob(Timestamp purgeThroughDate,
                                               WTPrincipalReference userRef,
                                               boolean checkFlagExportToDocs,
                                               boolean documentRuleExists)
    throws WTException
  {
    WTPrincipal currentPrincipal = SessionHelper.manager.getPrincipal(); 
    // Only administrators of the exchange container may purge. The check uses the session
    // principal, not userRef, and userRef is used only for logging and history.
    if ( !WTContainerHelper.service.isAdministrator(
    		WTContainerHelper.service.getExchangeRef(), currentPrincipal) )
    {
      logger.error("=> AuditService.createAuditPurgeJob: Unauthorized " +
        "principal attempting to purge audit log; date = " + purgeThroughDate +
        ", user = " + userRef.getName() + ", current principal = " +
        currentPrincipal);
      throw new NotAuthorizedException("19");
    }
    else if (logger.isInfoEnabled()) logger.info("=> AuditService.createAuditPurgeJob: " +
      "date = " + purgeThroughDate + ", user = " + userRef.getName());

    if (logger.isInfoEnabled()) logger.info("=> AuditService.createAuditPurgeJob: " +
      "document rule exists " + documentRuleExists);

    //
    //  Set up the file for document
    //
    Timestamp createdDate = new Timestamp(System.currentTimeMillis());

    // The timestamp suffix has one-second resolution, in the context time zone. It becomes part of
    // the export and document name, so two purges in the same second get the same name.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    formatter.setTimeZone(WTContext.getContext().getTimeZone());
    String cmd = WTMessage.getLocalizedMessage( RESOURCE,
      "40", null, SessionHelper.getLocale());
    String exportFileName = cmd + " " + formatter.format(createdDate);

    String primaryExtension = "zip";

    //
    // Perform the purge and save history
    //
    AuditPurgeHistory history = AuditPurgeHistory.newAuditPurgeHistory();
    Transaction trx = new Transaction();
    try
    {
      trx.start();

      ObjectIdentifier docOID = null;
      if (checkFlagExportToDocs)
      {
        File saveDir = null;
        File savedFile = null;
        File fileToImport = null;
        try
        {
          saveDir = (File)ReflectionHelper.dynamicInvoke(
                               "wt.ixb.clientAccess.StandardIXBService",
                               "getSaveDirectoryOnServer", null, null );

          // create new file
          savedFile = new File(saveDir, exportFileName + ".xml");
          FileOutputStream sfos = new FileOutputStream(savedFile);
          OutputStreamWriter sosw = new OutputStreamWriter(sfos,
                                         ReportGenerationHelper.DEFAULT_ENCODING);

          // create param table
          Hashtable paramTable = new Hashtable();
          paramTable.put("endDate", (Object)purgeThroughDate);
          paramTable.put("delegateName", "XML");

          // get template
          ReportTemplate template =
            AuditReportHelper.getAuditReportTemplate(
              "Standard Audit Report");
          // gen export doc
          boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
          try
          {
            AuditReportHelper.generateReport(template, paramTable,
            Locale.getDefault(), sosw, null);
            sosw.flush();
            sosw.close();
            sfos.close();
  
            //
            // Build archive of file
            //
            fileToImport = (File) ReflectionHelper.dynamicInvoke(
                                     "wt.ixb.clientAccess.StandardIXBService",
                                     "getSaveFileOnServer", null, null );
            // The XML report is wrapped as a single entry in a jar/zip archive, because the
            // document is created with the "zip" extension.
            try (JarOutputStream archive = new JarOutputStream(
                                               new FileOutputStream(fileToImport)))
            {
              try (FileInputStream in = new FileInputStream(savedFile))
              {
                String entryName = savedFile.getName();
                archive.putNextEntry(new JarEntry(entryName));
                copyStreams(in, archive);
                archive.closeEntry();
              }
              archive.finish();
            }
  
            //
            // store the archive as a document in the exchange container
            //
            WTContainerRef containerRef = WTContainerHelper.service.getExchangeRef();
            // The document is created while access is still off. createDocument, however, checks
            // MODIFY access on the folder explicitly.
            docOID = createDocument(
	            			fileToImport.getCanonicalPath(),
	            			exportFileName, primaryExtension, EXPORT_PURGE_FOLDER_NAME, containerRef,
	            			documentRuleExists); 
          }
          finally
          {
            SessionServerHelper.manager.setAccessEnforced(ae);
          }
          //
          // catches
          //
        }
        catch (IOException ex)
        {
          throw new WTException(ex);
        }
        finally
        {
          // The temporary files are removed on both success and failure. Deleting saveDir succeeds
          // only if it is empty.
          if (savedFile != null) { savedFile.delete(); }
          if (saveDir != null) { saveDir.delete(); }
          if (fileToImport != null) { fileToImport.delete(); }
        }
      }

      //
      // Run the purge
      //

      int numCopied = cleanAuditRecordAndEventInfoTables(purgeThroughDate);

      // update history object
      history.setCreatedDate(createdDate);
      history.setPurgeThroughDate(purgeThroughDate);
      // This holds the number of AuditRecord rows deleted. EventInfo deletions are not included.
      history.setNumRecordsPurged(numCopied);
      // The value is null when no export was requested.
      history.setObjectID(docOID);
      history.setUserReference(userRef);
      history.setUserName(userRef.getName());
      history.setExportFilename(exportFileName);

      // persist history
      PersistenceServerHelper.manager.insert(history);

      trx.commit();
      trx = null;
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
    finally
    {
      if (trx != null) { trx.rollback(); }
    }

    logger.debug("   createAuditPurgeJob - OUT");
    return history;
  }

  private static void copyStreams(InputStream inStream,
                                  OutputStream outStream)
    throws IOException
  {
    // Reads in 2 KB chunks until read returns -1. A zero-length read writes nothing and the loop
    // continues.
    int bSize = 2048;
    byte[] buf = new byte[bSize];
    int n = 0;
    while (n > -1)
    {
      n = inStream.read(buf, 0, bSize);
      if (n > 0) { outStream.write(buf, 0, n); }
    }
  }

  /**
   * Create a document containing the given file
   * @param lfPath                      the local path to the file
   * @param lfName                      the local name of the file
   * @param lfExtension                 the extension of the local file
   * @param docFolderPathSuffix         the folder path of the document below
   *                                    the container's default cabinet
   *  @param contRef                    the container in which to locate the doc
   * @return the object id of the newly created doc with file attached
   * @throws WTException 
   */
  public ObjectIdentifier createDocument(String lfPath,
                                         String lfName,
                                         String lfExtension,
                                         String docFolderPathSuffix,
                                         WTContainerRef contRef)
   throws WTException
  {
    return createDocument(lfPath, lfName, lfExtension, docFolderPathSuffix,
      contRef, false);
  }

  private ObjectIdentifier createDocument(String lfPath,
                                          String lfName,
                                          String lfExtension,
                                          String docFolderPathSuffix,
                                          WTContainerRef contRef,
                                          boolean documentRuleExists)
   throws WTException
  {
    WTDocument wtDocument = null;
    Transaction trx = new Transaction();
    try
    {
       trx.start();

       // make the document
       wtDocument = WTDocument.newWTDocument();
       wtDocument.setName(lfName);

       // get the number
       if (!documentRuleExists)
       {
        // When a numbering rule exists, no number is set here and the document relies on the rule
        // to supply one.
        long number = Long.parseLong(PersistenceHelper.manager.getNextSequence(
                        WTDocumentIDSeq.class));
        wtDocument.setNumber(Long.toString(number));
       }

       // get the folder
       String reorgFolderPath = contRef.getContainer().getDefaultCabinet().getFolderPath();
       // The suffix must begin with "/" so that it joins the cabinet path correctly, as
       // EXPORT_PURGE_FOLDER_NAME does.
       reorgFolderPath = reorgFolderPath + docFolderPathSuffix;
       // This creates any missing folders along the path, inside the transaction.
       Folder reorgFolder = FolderHelper.service.saveFolderPath(reorgFolderPath, contRef);
       // put into folder
       FolderHelper.assignLocation(wtDocument, reorgFolder);

       wtDocument.setDocType(DocumentType.getDocumentTypeDefault());
       wtDocument.setDescription("");
       wtDocument.setDepartment(DepartmentList.getDepartmentListDefault());
       wtDocument.setContainerReference(contRef);
       AccessControlHelper.manager.checkAccess(reorgFolder,
                                               AccessPermission.MODIFY);

       // persist document
       wtDocument = (WTDocument)PersistenceHelper.manager.store(wtDocument);

       // attach the file
       uploadContent(wtDocument, lfName + "." + lfExtension, lfPath,
                     ContentRoleType.PRIMARY);

       trx.commit();
       trx = null;

    }
    catch (WTPropertyVetoException ex)
    {
       throw new WTException(ex);
    }
    catch (WTException ex)
    {
       // Every WTException is wrapped once more, so callers see the original as the cause.
       throw new WTException(ex);
    }
    finally
    {
       if (trx != null) { trx.rollback(); }
    }
    // A failure throws before this line, so wtDocument is always stored by the time it is reached.
    return wtDocument.getPersistInfo().getObjectIdentifier();
  }

  /**
   * Create the scheduler job to check for the month-end usage report trigger.
   */
  public void createUsageReportSchedule()
    throws WTException
  {
    // The schedule is created at most once. An existing item with the same name is left untouched.
    if (getUsageReportScheduleItem() == null)
    {
      Calendar curTime = Calendar.getInstance();
      // The first run is moved to 12:00 on the first day of the next month. For example, on 17
      // March it becomes 1 April 12:00 in the JVM default time zone.
      curTime.set(curTime.get(Calendar.YEAR),
	      			curTime.get(Calendar.MONTH), 1, 12, 0, 0);
      curTime.add(Calendar.MONTH, 1);

      Timestamp startTime = new Timestamp(curTime.getTimeInMillis());
      // The queue and schedule are created as the administrator. The original principal is
      // restored in finally.
      WTPrincipal oldPrinc =
        SessionContext.setEffectivePrincipal(
          SessionHelper.manager.getAdministrator());
      try
      {
        ScheduleQueue usageReportQueue =
          (ScheduleQueue)QueueHelper.manager.getQueue(
            USAGE_REPORT_QUEUE_NAME, ScheduleQueue.class);
        if (usageReportQueue == null)
        {
          StandardQueueService queueSvc =
            (StandardQueueService)ManagerServiceFactory.getDefault().getManager(
                     StandardQueueService.class);
          queueSvc.createScheduleQueue(USAGE_REPORT_QUEUE_NAME, true);
        }

        ScheduleItem theItem = ScheduleItem.newScheduleItem();
        theItem.setQueueName(USAGE_REPORT_QUEUE_NAME);
        theItem.setMethod(CLASSNAME, "sendNotification");
        theItem.setItemName(USAGE_REPORT_SCHEDULE_NAME);
        theItem.setStartDate(startTime);
        // Together with periodicity 1, this sets the repeat interval. The meaning of the unit code
        // 4 comes from the scheduler.
        theItem.setMeasurementUnit(4);
        theItem.setPeriodicity(1);
        // -1 is passed as the run count for an open-ended repeat.
        theItem.setToBeRun(-1);
        theItem.setImmediateMode(true);
        // This is read after the effective principal has been switched, so it refers to the
        // administrator.
        theItem.setPrincipalRef(SessionHelper.manager.getPrincipalReference());

        StandardSchedulingService.addItemUnique(theItem, null, null);
      }
      catch (WTPropertyVetoException ex)
      {
        throw new WTException(ex);
      }
      finally
      {
        SessionContext.setEffectivePrincipal(oldPrinc);
      }
    }
  }

  /**
   * Delete audit objects based on period, object and type
   */
  public void deleteAuditEvents(AuditPeriod period,
                                ObjectReference targetRef,
                                AuditEventType eventType)
    throws WTException
  {
    Transaction trx = new Transaction();
    boolean oldAccessEnforced =
      SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      trx.start();
      // userRef is passed as null, so events from all users that match period, target and type are
      // deleted. Null criteria are dropped, so if all criteria are null, every AuditEvent is
      // deleted.
      QueryResult qr = getAuditEvents(period, targetRef, eventType, null);
      while (qr.hasMoreElements())
      {
        PersistenceHelper.manager.delete((Persistable)qr.nextElement());
      }
      trx.commit();
      trx = null;
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
      if (trx != null) { trx.rollback(); }
    }
  }

  /**
   * Delete the scheduler job to check for the month-end usage report trigger.
   */
  public void deleteUsageReportSchedule()
    throws WTException
  {
    ScheduleItem theItem = getUsageReportScheduleItem();
    if (theItem != null)
    {
      Transaction trx = new Transaction();
      try
      {
        trx.start();
        SchedulingHelper.service.removeItem(theItem);
        trx.commit();
        trx = null;
      }
      finally
      {
        if (trx != null) { trx.rollback(); }
      }
    }
  }

  /**
   * Dispatches association of target object to other objects events
   *
   *@param associationMap, objects to be associated with the target object.
   *@throws WTException  thrown for any error.
   */
  public void dispatchAssociateEvent(WTKeyedMap associationMap)
  throws WTException
  {
    Timestamp curTime = new Timestamp(System.currentTimeMillis());

    // Because the parameter is declared as WTKeyedMap, this test fails only for null. A null map
    // is logged and skipped.
    if ( associationMap instanceof WTKeyedMap )
    {
      // Create an event
      AuditServiceEvent theEvent = new AuditServiceEvent(
      AuditEventType.ASSOCIATE, associationMap);
      theEvent.setEventTime(curTime);
      ManagerService mgrService = getManagerService();

      // dispatch the event
      mgrService.dispatchVetoableMultiObjectEvent(theEvent,
      theEvent.getEventKey());
      if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);
    }
    else
    {
      logger.info("ObjectIdentifier was not that of a WTCollection.  No " +
      "event was dispatched.");
    }
  }

  /**
   * Dispatches disassociation of object from other objects events
   *
   *@param disassociationMap, objects to be disassociated from the target
   *                          object.
   *@throws WTException  thrown for any error.
   */
  public void dispatchDisassociateEvent(WTKeyedMap disassociationMap)
  throws WTException
  {
    Timestamp curTime = new Timestamp(System.currentTimeMillis());

    // As with associate, only a null map reaches the else branch.
    if ( disassociationMap instanceof WTKeyedMap )
    {
      // Create an event
      AuditServiceEvent theEvent = new AuditServiceEvent(AuditEventType.DISASSOCIATE,
      disassociationMap);
      theEvent.setEventTime(curTime);
      ManagerService mgrService = getManagerService();

      // dispatch the event
      mgrService.dispatchVetoableMultiObjectEvent(theEvent,
      theEvent.getEventKey());
      if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);
    }
    else
    {
      logger.info("ObjectIdentifier was not that of a WTCollection.  No " +
      "event was dispatched.");
    }
  }

  /*
   * Dispatches Security Label Download Acknowledgment Event.
   * @param theTarget The SecurityLabeled logical object whose
   *                  SecurityLabeledDownloadAcknowledgments the AuditEvent
   *                  should capture.
   * @param theAcks The SecurityLabeledDownloadAcknowledgments that should be
   *                captured as part of the AuditEvent.
   * @throws WTException
   */
  public void dispatchSecurityLabelDownloadAckEvent(SecurityLabeled theTarget,
      List<SecurityLabeledDownloadAcknowledgment> theAcks)
    throws WTException
  {
    if ( theTarget != null && theAcks != null )
    {
      // The single target is wrapped in a one-entry map so that the multi-object path can handle
      // it.
      WTKeyedMap submap = new WTKeyedHashMap( 1 );
      submap.put( theTarget, theAcks );
      // This goes through AuditHelper.service rather than calling this directly, so the call
      // passes through the registered service.
      AuditHelper.service.dispatchSecurityLabelDownloadAckEvent( submap );
    }
    else
    {
      logger.info("The eventTarget or the eventTargetDownloadAcks was null.  " +
        "No event was dispatched.");
    }
  }

  /*
   * Dispatches Security Label Download Acknowledgment Event.
   * @param theMap A map where the keys are the SecurityLabeled logical objects
   *               whose SecurityLabeledDownloadAcknowledgments the AuditEvent
   *               should capture and the values are the
   *               SecurityLabeledDownloadAcknowledgments that should be
   *               captured as part of the AuditEvent.
   * @throws WTException
   */
  public void dispatchSecurityLabelDownloadAckEvent( WTKeyedMap theMap )
    throws WTException
  {
    if ( theMap != null )
    {
      Timestamp curTime = new Timestamp(System.currentTimeMillis());
      AuditServiceEvent theEvent = new AuditServiceEvent(
          AuditEventType.SECURITY_LABEL_DOWNLOAD_ACK, theMap);
      theEvent.setEventTime(curTime);
      ManagerService mgrService = getManagerService();
      mgrService.dispatchVetoableMultiObjectEvent(theEvent,
              theEvent.getEventKey());
      if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);
    }
    else
    {
      logger.info("The eventTargetCollection was null.  No event was " +
        "dispatched.");
    }
  }

  /**
   * Dispatches a VIEW_PROPERTIES event
   *
   *@param oid is the object identifier for the object being viewed
   *@throws WTException  thrown for any error.
   */
  public void dispatchViewPropertiesEvent(ObjectIdentifier oid)
  throws WTException
  {

    Timestamp curTime = new Timestamp(System.currentTimeMillis());

    ObjectReference o = ObjectReference.newObjectReference(oid);
    // An oid that does not resolve to a WTObject produces no event and no error.
    Persistable obj = o.getObject();

    if ( obj instanceof WTObject )
    {
      WTObject param = (WTObject)obj;

      // Create an event
      AuditServiceEvent theEvent = new AuditServiceEvent(
      AuditEventType.VIEW_PROPERTIES, param);
      theEvent.setEventTime(curTime);
      ManagerService mgrService = getManagerService();

      // dispatch the event
      mgrService.dispatchVetoableEvent(theEvent,
      theEvent.getEventKey());
      if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);
    }
    else
    {
      logger.info("ObjectIdentifier was not that of a WTObject.  No " +
      "event was dispatched.");
    }
  }

  // Dispatches a CSRF audit event for the current principal
  public void dispatchCSRFEvent(HttpServletRequest request) throws WTException
  {
    Timestamp curTime = new Timestamp(System.currentTimeMillis());

    WTPrincipalReference userRef =    SessionHelper.manager.getPrincipalReference();
    WTKeyedMap param = new WTKeyedHashMap(1);
    // The request is keyed by the current principal, so the event carries both who made the
    // request and the request itself.
    param.put(userRef, request);
    // Create an event
    AuditServiceEvent theEvent = new AuditServiceEvent(AuditEventType.CSRF, param);
    theEvent.setEventTime(curTime);
    theEvent.setUserRef(userRef);

    // dispatch the event
    ManagerService mgrService = getManagerService();
    mgrService.dispatchVetoableEvent(theEvent,
        theEvent.getEventKey());
    if (logger.isInfoEnabled()) logger.info("   dispatched: " + theEvent);
  }
  /**
   * Returns query result for a set of audit objects based on object, type,
   * and user
   *
   * @param  auditPeriod  specify date range for objects
   * @param  objRef       specify target object
   * @param  eventType    specify event type
   * @param  userRef      specify user performing event
   * @return              All audit objects matching the criteria
   *
   * @throws WTException  thrown if there is an error accessing the obj.
   */
  public QueryResult getAuditEvents(AuditPeriod auditPeriod,
                                    ObjectReference objRef,
                                    AuditEventType eventType,
                                    WTPrincipalReference userRef)
    throws WTException
  {
    boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      QuerySpec qs = new QuerySpec(AuditEvent.class);

      // search on date range
      ClassAttribute ca = new ClassAttribute(AuditEvent.class,
                                             "eventTime");
      // The start is inclusive and the end is exclusive. This differs from
      // getPeriodSearchCondition, which includes both ends.
      Timestamp startDate = auditPeriod.getStartDate();
      if (startDate != null)
      {
        // start with start date (next search condition in "and")
        qs.appendWhere(new SearchCondition(ca, SearchCondition.GREATER_THAN_OR_EQUAL,
                       DateExpression.newExpression(startDate)), 0);
      }

      Timestamp endDate = auditPeriod.getEndDate();
      if (endDate != null)
      {
        // conditionally add "AND"
        if (qs.getConditionCount() > 0) { qs.appendAnd(); }

        qs.appendWhere(new SearchCondition(ca, SearchCondition.LESS_THAN,
                       DateExpression.newExpression(endDate)), 0);
      }

      // search on target object
      if (objRef != null)
      {
        // conditionally add "AND"
        if (qs.getConditionCount() > 0) { qs.appendAnd(); }

        qs.appendWhere(new SearchCondition(AuditEvent.class,
          "targetReference.key", "=",
          (ObjectIdentifier)objRef.getKey()));
      }

      // search on event type
      if (eventType != null)
      {
        // conditionally add "AND"
        if (qs.getConditionCount() > 0) { qs.appendAnd(); }

        qs.appendWhere(new SearchCondition(AuditEvent.class,
          "eventType", "=", eventType));
      }

      // search on acting user
      if (userRef != null)
      {
        // conditionally add "AND"
        if (qs.getConditionCount() > 0) { qs.appendAnd(); }

        qs.appendWhere(new SearchCondition(AuditEvent.class,
          "userReference.key", "=",
          (ObjectIdentifier)userRef.getKey()));
      }

      // return query result
      return PersistenceHelper.manager.find(qs);
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(ae);
    }
  }

  /**
   * Return query result for all audit purge operations
   * @return            All audit purge history objects
   * @throws WTException  thrown if there is an error accessing the obj.
   */
  public QueryResult getAuditPurgeHistory()
  throws WTException
  {
    boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      QuerySpec qs = new QuerySpec(AuditPurgeHistory.class);
      return PersistenceHelper.manager.find(qs);
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(ae);
    }
  }

  /**
   * Return an audit report based on a period of time and a set of objects
   * to report on.
   *
   * @param  period                  A period of time.
   * @param  auditObjects            A Vector of objects to report on.
   * @param  eventType               The event type to report on.
   * @param  includeSecurityDetails  Indicates if security details are included.
   * @return                         The new AuditReport is returned.
   *
   * @throws WTException
   */
  public AuditReport getAuditReport( AuditPeriod period,
    Vector auditObjects, AuditEventType eventType, boolean includeSecurityDetails )
    throws WTException
  {
    // auditObjects is dereferenced when debug logging is on, so a null vector fails here even
    // though the query code below allows null.
    if (logger.isDebugEnabled())
      logger.debug("=> AuditService.getAuditReport: " + period + ", # objs = " +
        auditObjects.size() + ", event = " + eventType);

    // Event type is required here, unlike in getAuditEvents.
    if ( eventType == null )
      throw new WTRuntimeException( "Event type can" + "'" +"t be null" );

    boolean oldAccessEnforced =
		      SessionServerHelper.manager.setAccessEnforced(false);
	    try
	    {
        QuerySpec qs = new QuerySpec(AuditEvent.class);

		          SearchCondition sc = new SearchCondition(AuditEvent.class,
		          "eventType",SearchCondition.EQUAL,eventType);
		          qs.appendWhere(sc);

      			  // search on date range
		          ClassAttribute ecAttr = new ClassAttribute(AuditEvent.class,
		          "eventTime");

		          Timestamp startDate = period.getStartDate();
		          if (startDate != null)
		          {
		              qs.appendAnd();
                  qs.appendWhere(new SearchCondition(ecAttr,
                  SearchCondition.GREATER_THAN_OR_EQUAL,DateExpression.newExpression(startDate)),0);
		          }

              Timestamp endDate = period.getEndDate();
              if (endDate != null)
              {
		            qs.appendAnd();
                qs.appendWhere(new SearchCondition(ecAttr,
                                                   SearchCondition.LESS_THAN,
                                                   DateExpression.newExpression(endDate)), 0);
              }

      	      // Each target adds one OR term inside a single pair of parentheses, giving (t1 OR t2
      	      // OR ...). An empty or null vector means no target filter is applied.
      	      if ( auditObjects != null && auditObjects.size() > 0 )
      	      {
  	          	  qs.appendAnd();
                  qs.appendOpenParen();
                  sc = null;
                  ObjectIdentifier oid = null;
                  Enumeration e = auditObjects.elements();
                  while ( e.hasMoreElements() )
                  {

                      Object obj = e.nextElement();
                      oid = null;

                      if ( obj instanceof Persistable )
                      {
		                     oid = PersistenceHelper.getObjectIdentifier((Persistable)obj);
                      }
                      else if ( obj instanceof ObjectReference )
                      {
                          oid = (ObjectIdentifier)((ObjectReference)obj).getKey();
                      }
                      else
                      {
                          // Only Persistable and ObjectReference entries are accepted. Any other
                          // type aborts the whole report, and a null entry throws a
                          // NullPointerException here.
                          throw new WTRuntimeException("Unexpected audit object: " +
                          obj.getClass().getName());
                      }
                      sc = new SearchCondition(AuditEvent.class,"targetReference.key",SearchCondition.EQUAL,oid);
                      qs.appendWhere(sc);
                      if ( e.hasMoreElements() )
    		          			{ qs.appendOr(); }
                  }

                  qs.appendCloseParen();
              }
              // return query result

              QueryResult results = PersistenceHelper.manager.find ( qs ) ;
              if (logger.isDebugEnabled()) logger.debug("  number of events = " +
              results.size() );

              AuditReport auditReport = new AuditReport();
              auditReport.setPeriod( period );
              auditReport.setEventType(eventType);

              while ( results.hasMoreElements() )
              	auditReport.addAuditEvent( (AuditEvent) results.nextElement(), includeSecurityDetails );

              return auditReport;
	      }
	      catch (wt.util.WTPropertyVetoException ex)
	      {
     	  		throw new WTException (ex);
      	}
	      finally
	      {
	        SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
	      }
  }

  /**
   * get the localized labels of all event keys
   *
   * @return a HashMap of event key to localized label
   */
  public HashMap getEventLabels(Locale locale)
    throws WTException
  {
    HashMap hmAuditEvent = new HashMap();
    Enumeration e = ResourceBundle.getBundle(EVENT_RESOURCE,locale).getKeys();

    while (e.hasMoreElements())
    {
      String eventKey = (String)e.nextElement();
      // only keys of the form "*/..." are event keys
      if (eventKey.indexOf("*/")==-1)
        continue;
      hmAuditEvent.put(eventKey, WTMessage.getLocalizedMessage(EVENT_RESOURCE,
        eventKey, null, locale));
    }
    return hmAuditEvent;
  }

  /**
   * get the time at which the last AuditEvent of the given type was created
   * for the subject,user pair.
   *
   * @param  eventType            specify event type
   * @param  userRef              specify user performing event
   * @return                      timestamp of last event
   */
	public Timestamp getLastEventTime( AuditEventType eventType,
                                     WTPrincipalReference userRef,
                                     ObjectReference objRef)
	  throws WTException
	{
 	  boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      LastAuditEvent lastEvent = getLastAuditEvent(eventType, userRef, objRef);
      return lastEvent==null?null:lastEvent.getEventTime();
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(ae);
    }
	}

  /**
   * get the LicenseCountHistory objects for the given timeframe
   *
   * @param startTime   start of time range (use null for no min)
   * @param endTime     end of time range (use null for no max)
   * @returns           a QueryResult of LicenseCountHistory objects
   *
   * @throws WTExcpetion
   */
  public QueryResult getLicenseCountHistory( Timestamp startTime,
                                             Timestamp endTime )
    throws WTException
  {
    QuerySpec qs = new QuerySpec( LicenseCountHistory.class );
    qs = getPeriodSearchCondition(qs, LicenseCountHistory.class, startTime,
      endTime );

    // handle order by, desc by id
    ClassAttribute ca = new ClassAttribute(LicenseCountHistory.class,
      "thePersistInfo.theObjectIdentifier.id");
    // Sorted by object id in descending order, so the newest entry comes first.
    qs.appendOrderBy(new OrderBy(ca, true), 0);

    if ( logger.isInfoEnabled() )
      logger.info("QuerySpec for getLicenseCountHistory: " + qs.toString());
    return PersistenceHelper.manager.find( qs );
  }

  /**
   * Get the license count value.  If there are multiple license count history
   * objects with the same create timestamp (extremely rare occurance) only
   * one value is arbitrarily chosen for return by this method.
   *
   * @param    startTime       start of time range (use null for no min)
   * @param    endTime         end of time range (use null for no max)
   * @param    columnName      the name of the license count data to be
   *                           returned
   * @returns  license count value for the period, 0 if none
   *
   * @throws WTExcpetion
   */
  public int getLicenseCount( Timestamp startTime, Timestamp endTime,
                              String columnName )
    throws WTException
  {
    QuerySpec qs = new QuerySpec();
    int LICCOUNTHIST = qs.appendClassList(LicenseCountHistory.class, false);
    qs.appendSelectAttribute( columnName, LICCOUNTHIST, false );

    qs = getPeriodSearchCondition( qs, LicenseCountHistory.class, startTime,
      endTime );
    ClassAttribute ca = new ClassAttribute( LicenseCountHistory.class,
      "thePersistInfo.theObjectIdentifier.id" );
    // With descending id order, only the first row is read below, so the latest entry in the range
    // wins.
    qs.appendOrderBy(new OrderBy(ca, true), LICCOUNTHIST);

    if ( logger.isInfoEnabled() )
      logger.info("QuerySpec for getLicenseCount: " + qs.toString());
    QueryResult qr = PersistenceHelper.manager.find( qs );

    int licenseCount = 0;
    if ( qr != null && qr.hasMoreElements() )
    {
      Object[] obArray = ( Object[] )qr.nextElement();
      // The database returns numeric columns as BigDecimal. No row gives 0.
      licenseCount = ( (BigDecimal)obArray[0] ).intValue();
    }

    return licenseCount;
  }

  /**
   * Set the license count data, the scheduler will use
   * this data for the next monthly report
   *
   * @param concurrentLicenseCount the current number of concurrent licenses
   * @param recipientList comma-separated list of usage report recipients
   *                      if null, use previous recipient list
   *
   * @throws WTException
   */
  public void setLicenseCounts( int concurrentLicenseCount,
                                String recipientList )
     throws WTException
  {
    Transaction trx = new Transaction();

    boolean ae = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      Timestamp currTime = new Timestamp(System.currentTimeMillis());
      WTPrincipalReference userRef =
         SessionHelper.manager.getPrincipalReference();
      LicenseCountHistory newEntry = LicenseCountHistory.newLicenseCountHistory();
      newEntry.setCreatedDate(currTime);
      newEntry.setConcurrentLicenses(concurrentLicenseCount);
      newEntry.setUserReference(userRef);

      if ( recipientList != null )
      {
        newEntry.setRecipientList( recipientList );
      }
      else
      {
        // A null list carries over the recipients from the newest existing entry. An empty string
        // is stored as it is.
        newEntry.setRecipientList( getReportDistributionList() );
      }

      PersistenceServerHelper.manager.insert(newEntry);

      // The transaction is committed without an explicit start here. The insert relies on how
      // Transaction behaves when it has not been started.
      trx.commit();
      trx = null;
    }
    catch (wt.util.WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(ae);
      if (trx != null) { trx.rollback(); }
    }
   }

  /**
   * Get the report distribution list
   *
   * @return the comma-separated list of report distribution list email addresses
   *
   * @throws WTException
   */
  public String getReportDistributionList()
    throws WTException
  {
    QuerySpec qs = new QuerySpec( LicenseCountHistory.class );

    ClassAttribute ca = new ClassAttribute( LicenseCountHistory.class,
      "thePersistInfo.theObjectIdentifier.id" );
    qs.appendOrderBy(new OrderBy(ca, true), 0);

    if ( logger.isInfoEnabled() )
      logger.info("QuerySpec for getReportDistributionList: " + qs.toString());
    QueryResult qr = PersistenceHelper.manager.find( qs );

    // An empty string is returned when no history exists. It is never null from this branch.
    String distList = "";
    if ( qr != null && qr.hasMoreElements() )
    {
      LicenseCountHistory currEntry = (LicenseCountHistory)qr.nextElement();
      distList = currEntry.getRecipientList();
    }

    return distList;
  }

  /**
   * Set the report distribution list on the latest LicenseCountHistory object
   *
   * @param  recipientList
   *
   * @throws WTException
   */
  public void setReportDistributionList( String recipientList )
    throws WTException
  {
    QuerySpec qs = new QuerySpec( LicenseCountHistory.class );

    ClassAttribute ca = new ClassAttribute( LicenseCountHistory.class,
      "thePersistInfo.theObjectIdentifier.id" );
    qs.appendOrderBy(new OrderBy(ca, true), 0);

    if ( logger.isInfoEnabled() )
      logger.info("QuerySpec for setReportDistributionList: " + qs.toString());
    QueryResult qr = PersistenceHelper.manager.find( qs );

    if ( qr != null && qr.hasMoreElements() )
    {
      // do the set
      Transaction trx = new Transaction();
      try
      {
        trx.start();
        LicenseCountHistory currEntry = (LicenseCountHistory)qr.nextElement();
        // Only the newest entry, the one with the highest id, is changed. Older entries keep their
        // recipient lists.
        PersistenceServerHelper.manager.lock(currEntry, true);
        currEntry =
          (LicenseCountHistory)PersistenceServerHelper.manager.restore(currEntry);
        currEntry.setRecipientList(recipientList);
        PersistenceServerHelper.manager.update(currEntry);
        trx.commit();
        trx = null;
      }
      catch (WTPropertyVetoException ex)
      {
        throw new WTException(ex);
      }
      finally
      {
        if (trx != null) { trx.rollback(); }
      }
    }
    else
    {
      // no history exists yet: create one with a license count of 0
      setLicenseCounts( 0, recipientList );
    }

    // create the schedule if a distribution list exists, delete otherwise
    if (recipientList == null || recipientList.trim().length() == 0)
    {
      deleteUsageReportSchedule();
    }
    else
    {
      createUsageReportSchedule();
    }
  }

  /**
   * Returns a Vector with the licenses used by all organizations
   * for the requested timeframes, broken out by the specified interval.
   * If the organization identifier is specified, only that organization's user
   * totals are returned.
   *
   * @param   intervalType     the interval at which to set results.
   * @param   startTime     the start of the requested timeframe
   * @param   endTime       the end of the requested timeframe
   * @param   oid           (optional) the object identifier for an organization
   * @param   asRows        if true, return rows of columns (instead of beans)
   * @return  if requested, a collection of rows of information in the form:
   *          time period (Timestamp), total usage through that period
   *          if not, a vector of LicenseUsageInfo beans with the same info
   */
  public Vector getOrganizationOrLicenseUsage( int intervalType,
                                               Timestamp startTime,
                                               Timestamp endTime,
                                               ObjectIdentifier oid,
                                               boolean asRows )
    throws WTException
  {
    Vector retVec = new Vector();
    Timestamp currDateTime = new Timestamp(System.currentTimeMillis());
    // A null result means there are no audit records, so an empty vector is returned before any
    // dates are used.
    Timestamp earliest = getFirstAuditRecordTime();

    // localize the times to pattern the interval dates off of
    TimeZone tz = WTContext.getContext().getTimeZone();

    Calendar startCal = Calendar.getInstance(tz);
    // A null startTime or endTime fails here or at endTime.after below. Both are required.
    startCal.setTimeInMillis(startTime.getTime());

    // if no audit record exists, just return
    if (earliest == null)
    {
      return retVec;
    }
    // else if the earliest audit record is after the start date, we need
    // to shorten the date range and pretend the audit record was the start
    else if (earliest.after(startTime))
    {
      Calendar auditCal = Calendar.getInstance(tz);
      auditCal.setTimeInMillis(earliest.getTime());
      // year, month and day of the earliest record for the start time
      startCal.set(Calendar.YEAR, auditCal.get(Calendar.YEAR));
      startCal.set(Calendar.MONTH, auditCal.get(Calendar.MONTH));
      startCal.set(Calendar.DATE, auditCal.get(Calendar.DATE));
      startTime = new Timestamp(startCal.getTimeInMillis());
    }

    // limit the end time to now
    // (target method uses end time to calculate in real-time)
    if (endTime.after(currDateTime))
    {
      // A future end is clamped to now, so the last interval does not extend past the current
      // time.
      endTime = currDateTime;
    }

    Timestamp newStart = startTime;
    Timestamp newEnd = calculateNewTime(intervalType, newStart,tz);

    boolean endReached = false;
    // to make sure we don't query too deep
    if (newEnd.after(endTime))
    {
       newEnd = endTime;
       endReached = true;
    }

    // for displaying acceptable status
    String yesCompliant =
      WTMessage.getLocalizedMessage(RESOURCE, "70",
                                    null, SessionHelper.getLocale());
    String noCompliant =
      WTMessage.getLocalizedMessage(RESOURCE, "72",
                                    null, SessionHelper.getLocale());

    // start the loop and calculate the records needed.
    while (newEnd.before(endTime) || newEnd.equals(endTime))
    {
       logger.info("Enter getLicenseUsage() while loop.");
       logger.info("*** Start Time & End Time: " + newStart + " & " +
       newEnd);

       int licenseCount = 0;
       int internalCount = 0;
       int externalCount = 0;
       int numUsers = 0;
       int numConcurrentUsers = 0;
       String licenseAcceptable = noCompliant;

       try
       {
         // org wants a break of # usrs by internal/external
         if (oid != null)
         {
           // get the external users for that time frame
           externalCount = getOrganizationUsers(newStart, newEnd, EXTERNAL, oid);

           // get the internal users for that time frame
           internalCount = getOrganizationUsers(newStart, newEnd, INTERNAL, oid);
         }
         // load trends wants total # users and current # of licenses
         else
         {
           QueryResult lcResult = getLicenseHistoryData(newStart, newEnd);
           if (lcResult != null && lcResult.hasMoreElements())
           {
             Object[] obArray = (Object[])lcResult.nextElement();
             if (obArray[0] != null)
             {
               licenseCount = ((BigDecimal)obArray[0]).intValue();
             }
           }
           // Load Trends report shows concurrent data if concurrent usage reports are displayed
           if(isConcurrentUsageReports) {
        	   numConcurrentUsers = getConcurrentLicenseUsers(newStart, newEnd);
             // compute USAGE_LICENSE_STATUS_COLUMN
             if (numConcurrentUsers <= licenseCount) {
               licenseAcceptable = yesCompliant;
             }
	         }          
           // Default behavior for load trends report
           else
           {
             numUsers = getLicenseUsers(newStart, newEnd);
           }
         }

         // check for bean or for row/col display
         if (!asRows)
         {
           LicenseUsageInfo currBean = new LicenseUsageInfo();
           currBean.setConcurrentLicenses(licenseCount);
           currBean.setInternalUsers(internalCount);
           currBean.setExternalUsers(externalCount);
           currBean.setUsers(numUsers);
           currBean.setConcurrentUsers(numConcurrentUsers);
           currBean.setTimeframe(newStart);
           currBean.setCompliant(licenseAcceptable);
 		   if (logger.isInfoEnabled())
             logger.info(currBean.toString());
           retVec.addElement(currBean);
         }
         else
         {
           Vector currRow = new Vector();
           // org wants a break of # usrs by internal/external
           if (oid != null)
           {
             currRow.addElement(newStart);
             currRow.addElement(new Integer(internalCount));
             currRow.addElement(new Integer(externalCount));

           }
           // load trends wants total # users and current # of licenses
           else 
           {
        	// Load Trends report shows concurrent data if concurrent usage reports are displayed
             if (isConcurrentUsageReports)
             {
               currRow.addElement(newStart);
               currRow.addElement(new Integer(licenseCount));
               currRow.addElement(new Integer(numConcurrentUsers));
               currRow.addElement(licenseAcceptable);
             }
             // Default behavior for load trends report
             else
             {
               currRow.addElement(newStart);
               currRow.addElement(new Integer(numUsers));
             }
           }
           retVec.addElement(currRow);
         }
       }
       catch (wt.util.WTPropertyVetoException ex)
       {
         throw new WTException(ex);
       }
       // set it for the loop
       newStart = newEnd;
       newEnd = calculateNewTime(intervalType, newStart,tz);

       // to make sure we don't query too deep
       if (newEnd.after(endTime) && !endReached)
       {
         // shorten to end time for last step
         newEnd = endTime;
         endReached = true;
       }
    }

    return retVec;
 }

 /**
   * generate the query spec for the LicenseCountHistory table and return the
   * query results
   *
   * @param  startTime    start time
   * @param  endTime      end time
   * @return              QueryResult of LicenseHistoryObjects
   */
 public QueryResult getLicenseHistoryData(Timestamp startTime,
                                          Timestamp endTime)
   throws WTException
 {
   QuerySpec qs = new QuerySpec();
   int LICCOUNTHIST = qs.appendClassList(LicenseCountHistory.class, false);

   qs.appendSelectAttribute( "concurrentLicenses",
                             LICCOUNTHIST, false );

   qs = getPeriodSearchCondition( qs, LicenseCountHistory.class, startTime,
                                  endTime );

   ClassAttribute ca = new ClassAttribute( LicenseCountHistory.class,
     "thePersistInfo.theObjectIdentifier.id" );
   qs.appendOrderBy(new OrderBy(ca, true), LICCOUNTHIST);
   if ( logger.isInfoEnabled() )
       logger.info("QuerySpec for getLicenseHistoryData: " + qs.toString());
   QueryResult qr = PersistenceHelper.manager.find( qs );

   if (qr.size() == 0 && startTime != null)
   {
     // When no entry falls in the range, the newest entry before endTime is used instead. This
     // recursion runs only once because startTime is then null.
     qr = getLicenseHistoryData(null, endTime);
   }

   return qr;
 }

 /**
   * Returns the number of unique users with a user session event in the
   * given timeframe.
   *
   * @param   startTime, the start of the requested timeframe
   * @param   endTime, the end of the requested timeframe
   * @return  the data for a timeframe
   */
 public int getLicenseUsers(Timestamp startTime, Timestamp endTime)
   throws WTException
 {
   QuerySpec qs = new QuerySpec();
   int AUDITREC = qs.appendClassList(AuditRecord.class, false);
   int SESSEVTINF = qs.appendClassList(UserSessionEventInfo.class, false);

   qs.appendSelectAttribute("userID.id", AUDITREC, false);
   try
   {
     qs.setDistinct(true);
   }
   catch (WTPropertyVetoException ex)
   {
     throw new WTException(ex);
   }

   qs = getPeriodSearchCondition(qs, AuditRecord.class, startTime, endTime);

   // The period conditions come first, so AND is needed only when at least one of them was added.
   if (startTime != null || endTime != null)
   {
     qs.appendAnd();
   }
   ClassAttribute auObject = new ClassAttribute( AuditRecord.class,
                               "thePersistInfo.theObjectIdentifier.id" );
   ClassAttribute sessObj = new ClassAttribute( UserSessionEventInfo.class,
                               "recordReference.key.id" );
   // This joins AuditRecord to UserSessionEventInfo, so only records that have session info are
   // counted. DISTINCT on the user id gives unique users.
   qs.appendWhere( new SearchCondition( auObject, SearchCondition.EQUAL,
     sessObj ), new int[]{ AUDITREC, SESSEVTINF } );

   if ( logger.isInfoEnabled() )
     logger.info("QuerySpec for getLicenseUsers: " + qs.toString());
   QueryResult qr = PersistenceServerHelper.manager.query( qs );

   // The count of distinct users is the size of the result, not a value computed by the database.
   return qr.size();
 }

 /**
   * Given a time period, depending on whether or not the starttime or endtime
   * is null, this method returns the max consurrency value that exists
   * between the start and end time.
   *
   * @param   startTime, the start of the requested timeframe
   * @param   endTime, the end of the requested timeframe
   * @return  the max concurrency within the given period
   */
 public int getConcurrentLicenseUsers(Timestamp startTime, Timestamp endTime)
   throws WTException
 {
   QuerySpec qs = new QuerySpec(UserSessionEventInfo.class);
   // Both bounds must be given for a range scan. Otherwise no filter is applied and only the
   // newest row by id is read.
   if (startTime != null && endTime != null)
   {
     qs = getPeriodSearchCondition(qs, UserSessionEventInfo.class, startTime,
       endTime );
   }
   else
   {
     ClassAttribute classAtt = new ClassAttribute( UserSessionEventInfo.class,
       "thePersistInfo.theObjectIdentifier.id" );
     qs.appendOrderBy(new OrderBy(classAtt, true), 0);
   }

   if ( logger.isInfoEnabled() )
     logger.info("QuerySpec for getConcurrentLicenseUsers: " + qs.toString());
   QueryResult qr = PersistenceHelper.manager.find( qs );

   int concurrencyValue = 0;
   int maxValue = 0;
   if ( startTime != null && endTime != null )
   {
     while ( qr != null && qr.hasMoreElements() )
     {
       UserSessionEventInfo currEntry =
         (UserSessionEventInfo)qr.nextElement();
       concurrencyValue = currEntry.getConcurrencyValue();
       maxValue = Math.max( maxValue, concurrencyValue );
     }
   }
   else
   {
     if ( qr != null && qr.hasMoreElements() )
     {
       UserSessionEventInfo currEntry =
         (UserSessionEventInfo)qr.nextElement();
       concurrencyValue = currEntry.getConcurrencyValue();
       maxValue = concurrencyValue;
     }
   }

   return maxValue;
 }

 /**
   * Returns the number of unique users of the specified group who logged
   * into the given organization within the timeframe.
   *
   * @param   startTime, the start of the requested timeframe
   * @param   endTime, the end of the requested timeframe
   * @param   userType, one of the INTERNAL or EXTERNAL types
   * @param   oid to the organization
   * @return  the data for a timeframe
   */
 public int getOrganizationUsers(Timestamp startTime, Timestamp endTime,
                                 String userType, ObjectIdentifier oid)
   throws WTException
 {
   String loginEvent = "*/wt.inf.team.ContainerTeamServiceEvent/CONTAINER_LOGIN";
   String opEqual = "";
   // Internal users are those whose organization name equals the container's organization. Any
   // other userType leaves the operator empty.
   if(INTERNAL.equals(userType))
   {
     opEqual = "=";
   }
   else if(EXTERNAL.equals(userType))
   {
     opEqual = "<>";
   }

   QuerySpec qs = new QuerySpec();
   int AUDITREC = qs.appendClassList(AuditRecord.class, false);

   qs.appendSelectAttribute("userID.id", AUDITREC, false);
   try
   {
     qs.setDistinct(true);
   }
   catch (WTPropertyVetoException ex)
   {
     throw new WTException(ex);
   }

   qs = getPeriodSearchCondition(qs, AuditRecord.class, startTime, endTime);

   if (startTime != null || endTime != null)
   {
     qs.appendAnd();
   }
   qs.appendWhere( new SearchCondition( AuditRecord.class,
                                        "eventKey",
                                        SearchCondition.EQUAL, loginEvent),
                   new int[]{0});
   qs.appendAnd();
   // This matches logins either inside the organization's containers or targeting the organization
   // itself.
   qs.appendOpenParen();
   qs.appendWhere( new SearchCondition( AuditRecord.class,
                                        "orgContainerID.id",
                                        SearchCondition.EQUAL,
                                        oid.getId()),
                   new int[]{0});
   qs.appendOr();
   qs.appendWhere( new SearchCondition( AuditRecord.class,
                                        "targetID.id",
                                        SearchCondition.EQUAL,
                                        oid.getId()),
                   new int[]{0});
   qs.appendCloseParen();
   qs.appendAnd();
   ClassAttribute classAtt1 = new ClassAttribute( AuditRecord.class,
                                                   "userOrgName" );
   ClassAttribute classAtt2 = new ClassAttribute( AuditRecord.class,
                                                   "orgContainerName" );
   qs.appendWhere(new SearchCondition( classAtt1,
                                       opEqual,
                                       classAtt2),
                  new int[] {0,0});

   if ( logger.isInfoEnabled() )
     logger.info("QuerySpec for getOrganizationUsers (" + userType + "): " + qs.toString());
   QueryResult qr = PersistenceServerHelper.manager.query( qs );

   return qr.size();
 }

 /**
   * Returns true if auditing is enabled in the system, false otherwise.
   */
  public boolean isAuditEnabled()
    throws WTException
  {
    return auditEnabled;
  }

  /**
   * append the period search criteria to the given QuerySpec object and
   * return the query spec object.
   *
   * @param  qs         QuerySpec for the persitent obj
   * @param  perClass   Persistable Class for period
   * @param  startTime  a Timestamp for the time at which to start
   * @param  endTime    a Timestamp for the time at which to end
   * @return            modified QuerySpec for the persitent obj
   * @throws WTException
   */
  public QuerySpec getPeriodSearchCondition(QuerySpec qs, Class perClass,
 					  Timestamp startTime, Timestamp endTime)
   throws WTException
 {
   ClassAttribute ca = new ClassAttribute(perClass,
   						 "thePersistInfo.createStamp");
   if (startTime != null)
   {
     // start with start date (next search condition in "and")
     qs.appendWhere(new SearchCondition(ca, SearchCondition.GREATER_THAN_OR_EQUAL,
                    DateExpression.newExpression(startTime)));
   }

   // deal with the And
   if (startTime != null && endTime  != null)
   {
     qs.appendAnd();
   }

   if (endTime != null)
   {
     qs.appendWhere(new SearchCondition(ca, SearchCondition.LESS_THAN_OR_EQUAL,
                    DateExpression.newExpression(endTime)));
   }
   return qs;
 }

 private Timestamp getFirstAuditRecordTime()
   throws WTException
 {
   QuerySpec qs = new QuerySpec();
   qs.setAdvancedQueryEnabled(true);
   int AUDITREC = qs.appendClassList(AuditRecord.class, false);
   ClassAttribute auObject = new ClassAttribute( AuditRecord.class,
                               "thePersistInfo.createStamp" );
   // MIN over the create stamp gives one row whose value is null when the table is empty.
   qs.appendSelect(SQLFunction.newSQLFunction("MIN", auObject), AUDITREC, false);
   QueryResult qr = PersistenceServerHelper.manager.query( qs );

   Timestamp retStamp = null;
   if ( qr != null && qr.hasMoreElements() )
   {
     Object[] obArray = ( Object[] )qr.nextElement();
     retStamp = ( Timestamp )obArray[0];
   }

   return retStamp;
 }

 private Timestamp calculateNewTime(int intervalType, Timestamp oldTime,
                                    TimeZone tz)
   throws WTException
 {
   Calendar newCal = Calendar.getInstance(tz);
   newCal.setTimeInMillis(oldTime.getTime());

   if (intervalType == MONTHLY)
   {
     // Calendar normalises the month overflow, so December moves to January of the next year. The
     // result is snapped to the 1st, so the first step from mid-month ends at the start of the
     // next month.
     newCal.set(Calendar.MONTH, newCal.get(Calendar.MONTH)+1);
     newCal.set(Calendar.DATE, newCal.getActualMinimum(Calendar.DATE));
   }
   else if (intervalType == BIWEEKLY)
   {
     // Setting DAY_OF_YEAR past the end of the year rolls into the next year through lenient
     // Calendar normalisation.
     newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR)+14);
   }
   else if (intervalType == WEEKLY)
   {
     newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR)+7);
   }
   else if (intervalType == DAILY)
   {
     newCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR)+1);
   }
   else if (intervalType == HOURLY)
   {
     newCal.set(Calendar.HOUR_OF_DAY, newCal.get(Calendar.HOUR_OF_DAY)+1);
   }
   else if (intervalType == EVERY_30_MINUTES)
   {
     newCal.set(Calendar.MINUTE, newCal.get(Calendar.MINUTE)+30);
   }

   // An unknown intervalType returns the same time. That would keep the caller's loop from
   // advancing.
   return new Timestamp(newCal.getTimeInMillis());
 }

  /**
   * Upload content from a file.
   *
   * @param contentHolder       The content holder.
   * @param uploadedFromPath    The file path.
   * @param localFile           The local file name.
   * @param contentRoleType     The content role type.
   */
  public void uploadContent(ContentHolder contentHolder,
                                   String uploadedFromPath,
                                   String localFile,
                                   ContentRoleType contentRoleType)
    throws WTException
  {
    //
    // Create ApplicationData and populate its data member.
    //
    ApplicationData applicationData =
    ApplicationData.newApplicationData(contentHolder);

    FileInputStream fis = null;
    try
    {
      applicationData.setFileName(
      ContentServerHelper.getFileName(uploadedFromPath));
      applicationData.setUploadedFromPath(uploadedFromPath);
      applicationData.setRole(contentRoleType);

      fis = new FileInputStream(localFile);

      //
      // This code is for upload to any format holder other than Paper.
      // Get the format content holder.
      //
      if (contentHolder != null && contentHolder instanceof FormatContentHolder)
      {

        try
        {
          contentHolder = ( ContentHolder ) ContentServerHelper.service.updateHolderFormat( ( FormatContentHolder ) contentHolder );
          ContentItem ci = ContentHelper.getPrimary((FormatContentHolder)contentHolder);

          //Flush the old contents
          if(ci != null)
            ContentServerHelper.service.deleteContent(contentHolder, ci);
        }
        catch (PropertyVetoException pve)
        {
          throw new WTException(pve);
        }
      }

      ContentServerHelper.service.updateContent(contentHolder,
      applicationData, fis);

    }
    catch (WTPropertyVetoException pve)
    {
      throw new WTException(pve);
    }
    catch (Exception e)
    {
      if (e instanceof WTException)
      {
        // WTException is rethrown as it is, and anything else is wrapped once.
        throw (WTException)e;
      }
      throw new WTException(e);
    }
    finally
    {
      try
      {
        if (fis != null)
          fis.close();
      }
      catch (Exception ie)
      {
        // A failure to close replaces any exception already being thrown from the try block.
        throw new WTException(ie);
      }
    }

    // This code is for updating Content Holder other than Paper.
    if (contentHolder instanceof FormatContentHolder)
    {
      try
      {
        ContentServerHelper.service.updateHolderFormat( ( FormatContentHolder ) contentHolder );
      }
      catch (PropertyVetoException pve)
      {
        throw new WTException(pve);
      }
    }
  }

  private AuditEvent getLatestEvent(AuditEventType eventType,
                                    WTPrincipalReference userRef,
                                    ObjectReference objRef)
    throws WTException
  {
    QuerySpec qs = new QuerySpec(AuditEvent.class);

    qs.appendWhere(new SearchCondition(AuditEvent.class,
                   "eventType", "=", eventType));

    qs.appendAnd();
    qs.appendWhere(new SearchCondition(AuditEvent.class,
                   "userReference.key", "=",
                   (ObjectIdentifier)userRef.getKey()));

    if (objRef != null)
    {
      qs.appendAnd();
      qs.appendWhere(new SearchCondition(AuditEvent.class,
                     "targetReference.key", "=",
                     (ObjectIdentifier)objRef.getKey()));
    }

    // Sorted by createStamp in descending order, so the first row is the newest matching event.
    ClassAttribute ca = new ClassAttribute(Persistable.class,
                        "thePersistInfo.createStamp");
    qs.appendOrderBy(new OrderBy(ca, true), 0);

    QueryResult qr = PersistenceHelper.manager.find(qs);
    if (!qr.hasMoreElements()){ return null; }
      else { return (AuditEvent)qr.nextElement(); }
  }

  private void updateLastAuditEvent(AuditEventType auditEventType,
                                    WTPrincipalReference userRef,
                                    ObjectReference targetRef,
                                    Timestamp newEventTime)
    throws WTException
  {
    // The lookup runs before this method's own transaction starts, but the row is locked and
    // restored again before it is updated.
    LastAuditEvent lastEvent = getLastAuditEvent(auditEventType, userRef,
      targetRef);

    Transaction trx = new Transaction();
    try
    {
      trx.start();

      // if attempting update
      if (lastEvent != null)
      {
        // lock and restore
        PersistenceServerHelper.manager.lock(lastEvent, true);
        lastEvent = (LastAuditEvent)PersistenceServerHelper.manager.restore(lastEvent);

        // update values
        lastEvent.setEventTime(newEventTime);

        // persist values
        PersistenceServerHelper.manager.update(lastEvent);
      }
      else
      {
        // create event
        lastEvent = LastAuditEvent.newLastAuditEvent();
        lastEvent.setEventType(auditEventType);
        lastEvent.setEventTime(newEventTime);
        lastEvent.setUserReference(userRef);
        // A null target is stored as no target. getLastAuditEvent with a null target then matches
        // on type and user only.
        if (targetRef != null){ lastEvent.setTargetReference(targetRef); }

        // persist event
        PersistenceServerHelper.manager.insert(lastEvent);
      }

      trx.commit();
      trx = null;
    }
    catch (WTPropertyVetoException ex)
    {
      throw new WTException(ex);
    }
    finally
    {
      if (trx != null) { trx.rollback(); }
    }
  }

  private LastAuditEvent getLastAuditEvent(AuditEventType auditEventType,
                                       WTPrincipalReference userRef,
                                       ObjectReference targetRef)
    throws WTException
  {
    boolean oldAccessEnforced =
      SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      QuerySpec qs = new QuerySpec(LastAuditEvent.class);

      // event type
      SearchCondition sc = new SearchCondition(LastAuditEvent.class,
                                               "eventType", "=",
                                               auditEventType);
      qs.appendWhere(sc);

      qs.appendAnd();

      // user
      sc = new SearchCondition(LastAuditEvent.class,
                               "userReference.key",
                               "=", (ObjectIdentifier)userRef.getKey());
      qs.appendWhere(sc);

      // target
      if (targetRef != null)
      {
        qs.appendAnd();
        sc = new SearchCondition(LastAuditEvent.class,
                                 "targetReference.key",
                                 "=", (ObjectIdentifier)targetRef.getKey());
        qs.appendWhere(sc);
      }

      QueryResult qr = PersistenceHelper.manager.find(qs);

      if (!qr.hasMoreElements()) { return null; }

      return (LastAuditEvent)qr.nextElement();
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
    }
  }

  /**
   * Two timestamps share an activity period when their epoch milliseconds, divided by
   * ACTIVITY_PERIOD_SIZE, give the same quotient. With the default of 86,400,000 ms, 00:00 and
   * 23:59 UTC on one day match, but 23:59 and 00:01 of the next day do not, even though they are
   * two minutes apart.
   */
  private boolean sameActivityPeriod(Timestamp time1, Timestamp time2)
  {
    // A period size of zero or less turns off merging, so every event becomes a new AuditEvent
    // row. This check also keeps getActivityPeriod from dividing by zero.
    if (ACTIVITY_PERIOD_SIZE <= 0L) return false;
    if (getActivityPeriod(time1) == getActivityPeriod(time2))
        return true;

    return false;
  } 

  //	-----------------------------------------------------------------------
  //	Information about event types recorded by routines below
  //	-----------------------------------------------------------------------

  private void registerAsListener()
    throws WTException
  {
    logger.debug("=> registerAsListener");

    // Listeners are registered only when the recorder factory asks for them. This flag is also
    // what isAuditEnabled reports.
    auditEnabled = AuditEventRecorderFactory.instance.needListeners();
    if (auditEnabled)
    {
      QueryResult qrEventKeys = AuditEventRecorderFactory.instance.getEventKeys();

      if (logger.isInfoEnabled()) logger.info("   # event keys = " + qrEventKeys.size());
      while (qrEventKeys.hasMoreElements())
      {
        String eventKey = (String)qrEventKeys.nextElement();
        registerSpecificEvent(eventKey);
      }
    }
  }

  private void registerSpecificEvent(final String eventKey)
    throws WTException
  {
    if (logger.isDebugEnabled()) logger.debug("=> registerSpecificEvent: " + eventKey);

    // Single-object and multi-object events are delivered through different callbacks, so the
    // listener type must match how the event is dispatched.
    if (!AuditEventRecorderFactory.instance.isMultiObject(eventKey))
    {
      getManagerService().addEventListener(
        new ServiceEventListenerAdapter(getConceptualClassname())
        {
          public void notifyVetoableEvent(Object theEvent) throws Exception
          {
        	long ps = System.currentTimeMillis ();
            KeyedEvent event = (KeyedEvent)theEvent;
            AuditEventRecorderFactory.instance.recordEvent(event, false);
            // The elapsed recording time in milliseconds is cast to int. profiling points to the
            // do-nothing implementation unless profiling has been enabled.
            profiling.repProfilingData(profilingKey,
                event.getConceptualClassname(),(int) (System.currentTimeMillis()-ps), event.getEventKey());
          }
        }, eventKey);
    }
    else
    {
      getManagerService().addEventListener(
      new ServiceEventListenerAdapter(getConceptualClassname())
      {
        public void notifyVetoableMultiObjectEvent(Object theEvent)
          throws Exception
          {
        	long ps = System.currentTimeMillis ();
          KeyedEvent event = (KeyedEvent)theEvent;
          AuditEventRecorderFactory.instance.recordEvent(event, true);
          profiling.repProfilingData(profilingKey,
              event.getConceptualClassname(),(int) (System.currentTimeMillis()-ps), event.getEventKey());
          }
        }, eventKey);
    }
    logger.debug("   registerSpecificEvent - OUT");
  }

  private static final String EVENT_RESOURCE =
    eventsResource.class.getName();

  // register our events
  public void registerEvents(ManagerService mgrService)
  {
	logger.debug("=> registerEvents");

    AuditEventType[] types = AuditEventType.getAuditEventTypeSet();
    final int nTypes = types.length;

    for (int i = 0; i < nTypes; i++)
    {
      if (logger.isInfoEnabled()) logger.info("      " + types[i]);
      // Each AuditEventType gets its own event branch, so listeners can subscribe by
      // AuditServiceEvent key.
      mgrService.addEventBranch(
        AuditServiceEvent.generateEventKey(types[i]),
        AuditServiceEvent.class.getName(),
        types[i].toString());
    }

    logger.debug("   registerEvents - OUT");
  }

  private long getActivityPeriod(Timestamp time)
  {
    // Integer division, so periods are aligned to the epoch in UTC and not to the context time
    // zone. The caller must already have ruled out a period size of zero or less.
    return (time.getTime() / ACTIVITY_PERIOD_SIZE);
  }

  /**
   *   Used by time-based job to send notification
   */
  public static void sendNotification()
    throws WTException
  {
    if (logger.isDebugEnabled()) logger.debug(
      "=> sendNotification -- IN ");

    String[] emailList1 = null;

    String distList = AuditHelper.service.getReportDistributionList();
    // split never returns an empty array, so this branch is always taken, and an empty list yields
    // one empty recipient.
    emailList1 = distList.split(",");

    TimeZone tz = WTContext.getContext().getTimeZone();
    if (emailList1.length > 0)
    {
      // get the previous month and year, based on the context time zone
      Timestamp currTime = new Timestamp(System.currentTimeMillis());
      Calendar calTime = Calendar.getInstance(tz);
      calTime.setTimeInMillis(currTime.getTime());
      int year = calTime.get(Calendar.YEAR);
      int month = calTime.get(Calendar.MONTH);
      // The previous month is worked out from zero-based Calendar months.
      if (month == Calendar.FEBRUARY)
      {
        month = 12;
        year = year - 1;
      }
      else
      {
        month = month - 1;
      }

      // set the last day of that month and year, end at 23:59:59
      calTime.clear();
      calTime.set(year, month, 1);
      int lastDayOfMonth = calTime.getActualMaximum(Calendar.DAY_OF_MONTH);

      calTime.clear();
      // The end time is the last second of the target month, in the context time zone.
      calTime.set(year, month, lastDayOfMonth, 23, 59, 59);

      if (logger.isDebugEnabled()) logger.debug( "endTime is " +
        calTime.getTime().toString());

      Timestamp endTime = new Timestamp(calTime.getTimeInMillis());
      Locale currLocale = WTContext.getContext().getLocale();
      Date aDate = new Date();
      aDate.setTime(endTime.getTime());

      String cmd = null;

      // create the time string for subject and body
      String dateSlot;

      cmd = WTMessage.getLocalizedMessage(RESOURCE,
        "50", null, currLocale);

      SimpleDateFormat dformat = new SimpleDateFormat(cmd);
      dateSlot = dformat.format(aDate);

      // get the start timestamp, 3 months earlier
      calTime.clear();
      calTime.set(year, month, 1, 0, 0, 0);
      // The start is the first day of the target month moved back three more months, so the report
      // covers about four months in MONTHLY steps.
      calTime.add(Calendar.MONTH, -3);

      if (logger.isDebugEnabled()) logger.debug("startTime is " +
        calTime.getTime().toString());

      Timestamp startTime = new Timestamp(calTime.getTimeInMillis());

      Vector results = AuditHelper.service.getOrganizationOrLicenseUsage(
        MONTHLY, startTime, endTime, null, false);

      UsageNotificationTemplateProcessor tempProcessor =
        new UsageNotificationTemplateProcessor();
      tempProcessor.setContextObj(results);

      // set up the notification object
      EmailTemplateNotificationRequest messageObj =
        EmailTemplateNotificationRequest.newEmailTemplateNotificationRequest(
          emailList1, tempProcessor, notificationTemplate);

      // check whether the concurrent license count was exceeded
      boolean isCompliant = true;
      // Compliance is judged from the first interval only. This throws if the usage call returned
      // no rows.
      LicenseUsageInfo licInfo = (LicenseUsageInfo)results.elementAt(0);
      if (isConcurrentUsageReports) {
          int concurrentLicenses = licInfo.getConcurrentLicenses();
          int users = licInfo.getConcurrentUsers();
          if (users > concurrentLicenses) {
            isCompliant = false;
          }
      }
      // get the subject
      Object[] arg4 = new Object[]{dateSlot};
     
      // depending on if licenses were exceeded or not, send a custom message
      if (isConcurrentUsageReports) {
          if (isCompliant) {
              messageObj.setSubject(RESOURCE, "66", arg4);
            }
            else {
              messageObj.setSubject(RESOURCE, "67", arg4);
            }
      }
      else {
    	  messageObj.setSubject(RESOURCE, "AUDIT_USAGE_REPORT_EMAIL_SUBJECT", arg4);
      }
     
      messageObj.setSender(DEFAULT_NOTIFICATION_SENDER);

      // now send the message
      messageObj.send();
    }
    if (logger.isDebugEnabled()) logger.debug("=> sendNotification -- OUT ");
  }

  private ScheduleItem getUsageReportScheduleItem()
    throws WTException
  {
    QuerySpec qs = new QuerySpec(ScheduleItem.class);
    qs.appendWhere(new SearchCondition(ScheduleItem.class,
      "itemName", "=", USAGE_REPORT_SCHEDULE_NAME), new int[] {0});
    QueryResult qr = PersistenceServerHelper.manager.query(qs);
    if (qr.hasMoreElements())
    {
      return (ScheduleItem)qr.nextElement();
    }
    else
    {
      return null;
    }
  }

  /**
   * EventInfo rows are deleted before their AuditRecords, because the EventInfo filter selects
   * through the AuditRecord ids that still exist.
   */
  private int cleanAuditRecordAndEventInfoTables(Timestamp purgeThroughDate)
    throws WTPropertyVetoException, QueryException, WTException
  {
    int numDeleted = 0;
    int numToDelete = 0;

    // The cutoff is inclusive, matching "purge through" in the purge history.
    SearchCondition sc = new SearchCondition(new ClassAttribute(AuditRecord.class, "eventTime"),
    	SearchCondition.LESS_THAN_OR_EQUAL,
      DateExpression.newExpression(purgeThroughDate));

    // Delete unwanted EventInfo records
    QuerySpec records = new QuerySpec();
    int ar = records.appendClassList(AuditRecord.class, false);
    records.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", ar, false);
    records.appendWhere(sc, new int[]{ar});

    ClassAttribute recRef = new ClassAttribute(EventInfo.class,
      "recordReference.key.id");

    sc = new SearchCondition(recRef, SearchCondition.IN,
                             new SubSelectExpression(records));

    DeleteBatchSpec deleteSpec = new DeleteBatchSpec();
    deleteSpec.setTarget(new ClassTableExpression(EventInfo.class));
    deleteSpec.setWhere(sc);
    numDeleted += PersistenceServerHelper.manager.execute(deleteSpec);
    if (logger.isInfoEnabled()) logger.info("===> Purged " + numDeleted + " EventInfo records");

    // Delete unwanted AuditRecord records
    numToDelete = 0;
    numDeleted = 0;

		sc = new SearchCondition(new ClassAttribute(AuditRecord.class, "eventTime"),
				SearchCondition.LESS_THAN_OR_EQUAL, DateExpression.newExpression(purgeThroughDate));

		deleteSpec = new DeleteBatchSpec(new ClassTableExpression(AuditRecord.class), sc);
		// Only the AuditRecord count is returned. The EventInfo count is logged and then
		// discarded.
		numDeleted = PersistenceServerHelper.manager.execute(deleteSpec);
		if (logger.isInfoEnabled())
			logger.info("===> Purged " + numDeleted + " records " + "through " + purgeThroughDate);
				
    return numDeleted;
  }
}
