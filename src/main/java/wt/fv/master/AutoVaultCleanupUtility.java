/*
 * Runs one automatic cleanup pass over the replica vaults of a single site. doVaultCleanup marks
 * the criteria as executing, opens a log and an error report, and logs vault sizes and mount free
 * space. It then dereferences old replicated items vault by vault, optionally removes unreferenced
 * files folder by folder, logs the statistics again, and finally records COMPLETED or FAILED on
 * the criteria and its audit record. The steps hand an AutoVaultCleanupMaster from one to the
 * next; it carries vault names, sizes, folder ids and mount statistics. Every step shares the log
 * writer, the error reporter and an isDirty flag, and any step that sets the flag turns the final
 * state to FAILED and triggers a failure notification.
 */
package wt.fv.master;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.clients.filevault.AutoVaultCleanupMaster;
import wt.clients.filevault.AutoVaultCleanupMaster.FolderMountStatistics;
import wt.content.ApplicationData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fv.AutoVaultCleanupCriteria;
import wt.fv.AutoVaultCleanupDateHelper;
import wt.fv.CleanupType;
import wt.fv.FileFolder;
import wt.fv.FileServersImpl;
import wt.fv.FvMount;
import wt.fv.RemoteSiteCleanUpStatistics;
import wt.fv.ReplicaCleanUp;
import wt.fv.StandardFvService;
import wt.fv.VaultCleanUpAuditHelper;
import wt.fv.VaultCleanupAuditLogs;
import wt.intersvrcom.Site;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.scheduler.SchedStatusInfo;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

/**
  * Executes the Auto Vault Cleanup of a remote site
  */
public class AutoVaultCleanupUtility
{
	/**
	  * Constructs and initializes the AutoVaultCleanupUtility object.
	  *
	  * @param targetSite The site we are cleaning up vaults for.
	  * @param criteria The AutoVaultCleanupCriteria object we are using
	  * @param isImmediateMode Indicates whether or not the
	  * cleanup criteria were set to be run immediately
	  *
	  * @exception  wt.util.WTException
	  **/
	public AutoVaultCleanupUtility(Site targetSite, AutoVaultCleanupCriteria criteria, boolean isImmediateMode) throws WTException
	{
		// Only stores the inputs; no log, audit record or database change is made until
		// doVaultCleanup runs.
		this.targetSite = targetSite;
		this.criteria = criteria;
		this.isImmediateMode = isImmediateMode;
	}


	/**
	* Contains the logic to perform vault cleanup for this criteria and site.
	*
	**/
	public void doVaultCleanup()
	{
		try
		{				
			// This call must come before createAndOpenLog. It stamps a new execution start time on
			// the criteria, and the log file name is built from that time. It also fills failedLog
			// with the previous run's log when that run's audit record is still in progress. If it
			// throws, the catch below finds no log writer, and the finally block still tries to
			// mark the audit FAILED.
			setAutoVaultCleanupStatus(SchedStatusInfo.newSchedStatusInfo("EXECUTING"), true);			
			createAndOpenLog();
			
			// The banner only distinguishes runs started on demand from scheduled ones in the log;
			// the cleanup logic that follows is the same for both.
			if (isImmediateMode)
			{
				logFileWriter.writeLine("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
				logFileWriter.writeLine("%%%%%%%%%%%%%%%%%Vault cleanup run in immediate mode%%%%%%%%%%%%%%%%%");
				logFileWriter.writeLine("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
			}
			// failedLog is empty unless the previous run's audit record was still in progress, so
			// normally this writes an empty line.
			logFileWriter.writeLine(failedLog.toString());
			logFileWriter.writeLine("###############Logging started for Automatic replica vault cleaner:: SITE : "+ targetSite.getName()+"###############");
			logFileWriter.writeLine("Automatic cleanup of replica vaults initiated by: "+criteria.getScheduleItem().getPrincipalRef().getFullName());

			logFileWriter.writeLine("############### Automatic cleanup criteria:");
			// Grouping is turned off and at most two decimals are kept, so a limit of 1.5 with the
			// MB flag false is logged as "1.5 GB".
			if (criteria.getSizeBasedAbsoluteValue() != null)
			{
				NumberFormat nf = NumberFormat.getInstance();
				nf.setGroupingUsed(false);
				nf.setMaximumFractionDigits(2);
				logFileWriter.writeLine("Size Based Absoulute Value:"+nf.format(criteria.getSizeBasedAbsoluteValue()) + (criteria.getIsSizeAbsValueInMB().booleanValue() ? " MB" : " GB"));
			}
			if (criteria.getAgeBasedNumDays() != null)
				logFileWriter.writeLine("Age Based Days:"+criteria.getAgeBasedNumDays());
			logFileWriter.writeLine("###############");

			AutoVaultCleanupMaster removalCriteria=null;
			logFileWriter.writeLine("Replica vault statistics before Automatic vault cleanup:");
			// A site whose status is 2 is logged with the site-offline message and the run stops
			// here; setting isDirty makes the finally block record FAILED and send the
			// notification.
			if (targetSite.getStatus() == 2)
			{
				String errorMsg = WTMessage.getLocalizedMessage(masterResource.class.getName(), "VAULT_CLEANUP_ERROR_SITE_OFFLINE",
						new Object[] { targetSite.getName() });
				logFileWriter.writeLine(errorMsg);
				isDirty = true;
				return;
			}

			//get disk stats for this site before the operation
			removalCriteria = getAndLogVaultMountStatisticsForSite(null, true);
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine("Unreferencing of older vault content begins...");
			// The master from the first statistics pass supplies each vault's name, size and
			// folders. Unreferencing returns it updated, including the folder ids that hold
			// unreferenced files, which the file removal step reads next.
			removalCriteria = unreferenceAndLogOldReplicatedItems(removalCriteria);
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine("Unreferencing of older vault content ends");

			// Defaults to false, so unless the server property is set only references are dropped
			// and no files are deleted.
			boolean removeUnreferencedFiles = WTProperties.getServerProperties().getProperty("wt.fv.master.deleteUnreferencedFilesOnAutoVaultCleanup", false);

			if (removeUnreferencedFiles)
			{
				logFileWriter.writeLine(" ");
				logFileWriter.writeLine(" ");
				logFileWriter.writeLine("Invoking remove unreferenced files task...");
				runRemoveUnreferencedFilesTask(removalCriteria);
				logFileWriter.writeLine("Remove unreferenced files task ends");
			}
			else
			{
				logFileWriter.writeLine(" ");
				logFileWriter.writeLine(" ");
				logFileWriter.writeLine("Remove unreferenced files task skipped since the property wt.fv.master.deleteUnreferencedFilesOnAutoVaultCleanup=false");
			}
   
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine(" ");
			logFileWriter.writeLine("Replica vault statistics after Automatic vault cleanup:");
			// Passing the master makes the fresh statistics pass keep the per-vault dereferenced
			// sizes. With atBeginning false it also logs those sizes and stores each vault's new
			// size in the error report. The returned master is not used.
			getAndLogVaultMountStatisticsForSite(removalCriteria, false); //get disk stats for this site after the operation
		}
		catch (Exception ex)
		{
			// If createAndOpenLog failed, logFileWriter and errReporter may be null here, so the
			// failure goes to the server error stream instead.
			if (logFileWriter != null)
				logFileWriter.logException(ex, "Exception occurred while automatic cleanup of vaults for site: "+ targetSite.getName(), logFileName);
			else
				ex.printStackTrace(System.err);
			// errReporter is created last in createAndOpenLog, so it stays null whenever opening
			// the log failed.
			if (errReporter != null)
				errReporter.reportUncategorizedFailure(null, "Unexpected error during auto vault cleanup operation:" +ex.getLocalizedMessage() + ex);
			isDirty = true;
		}
		finally
		{
			// A notification is built only when some step failed and an error report exists; its
			// subject carries the site name and its body is the collected report data.
			if (isDirty && errReporter != null)
			{				
				try {
					FileServersImpl fileservice = (FileServersImpl)FileServersImpl.getInstance();
					String subject = WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_FAILED_SUBJECT, new Object[]{targetSite.getName()},SessionHelper.getLocale() );
					fileservice.generateAVCErrNotif( errReporter.toCompositeData(),subject );
				} catch (WTException e) {
					e.printStackTrace(System.err);					
					logFileWriter.logException(e, "Exception occurred while sending AVC failure email notification", logFileName);
				}
			}
			
			if (logFileWriter != null)
			{
				try
				{

					logFileWriter.writeLine("###############Logging ends for Automatic replica vault cleaner::SITE: "+targetSite.getName()+"###############");
					// isDirty is the only input to the final state; any failure recorded by any
					// step gives FAILED.
					String state = (isDirty ? "FAILED" : "COMPLETED");
					// The audit record is passed to the helper with the current time and this
					// run's log file name. The record it returns replaces the field, so the status
					// update below writes that version.
					VaultCleanUpAuditHelper auditHelper = new VaultCleanUpAuditHelper(vaultCleanup, new Timestamp(System.currentTimeMillis()), logFileName, false);
					vaultCleanup = auditHelper.getVaultAudit();
					// With isWhenStarting false this links the audit record to the criteria and
					// modifies the existing audit instead of saving a new one.
					setAutoVaultCleanupStatus(SchedStatusInfo.newSchedStatusInfo(state),false);
				}
				catch (WTException fex)
				{
					logFileWriter.logException(fex, "Exception occurred while logging end of log", logFileName);
				}
				// Reached even when writing the end of the log failed, so the log file is always
				// closed once it was opened.
				logFileWriter.closeLog();
			}
			else if (vaultCleanup != null)
			{
				// No log writer exists, but an audit record was chosen at start, so the criteria
				// and audit still get a FAILED status rather than keeping the executing status set
				// at start.
				try
				{
					setAutoVaultCleanupStatus(SchedStatusInfo.newSchedStatusInfo("FAILED"),false);
				}
				catch (WTException fex)
				{
					fex.printStackTrace(System.err);
				}
			}
		}
	}


	/**
	  * Runs the remove unreferenced files task for each folder holding unreferenced files.
	  */
	private void runRemoveUnreferencedFilesTask(AutoVaultCleanupMaster removalCriteria) throws WTException 
	{
		// Declared outside the loop so the outer catch can name the vault of the folder being
		// processed; it is still empty if the failure happens before the first folder loads.
		String vaultName="";
		try
		{
			// These are the ids of folders recorded on the master by the unreferencing step; when
			// the set is null or empty the task is skipped with a log line.
			Set folderIds = removalCriteria.getUnreferencedFilesFolderIds();
			if(folderIds!=null  && folderIds.size() > 0)
			{
				Iterator itr = folderIds.iterator();				
				long folderID = 0;
				while(itr.hasNext())
				{
					folderID = (Long)itr.next();
										
					// The folder is loaded by id only to learn its vault's name for failure
					// reports; the same reference is then passed to the remote folder cleanup.
					ObjectReference objref = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReplicaFolder.class, folderID));										
					ReplicaFolder folder = (ReplicaFolder)objref.getObject();
					vaultName = folder.getVault().getName();
					try
					{						
						// The result is kept in the stat field. A FAILED status is reported and
						// marks the run dirty, but the folder's log is still copied below.
						stat = ReplicaCleanUp.serverSide_cleanUpRemoteFolder((FileFolder)objref.getObject(),5);
						if(stat.getStatus().equals("FAILED"))
						{
							String failStr = WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_REMOVE_UNREFERENCED_STATUS_FAILED,new Object[]{},SessionHelper.getLocale() );							
							errReporter.reportDeleteUnrefTaskFailure(failStr,vaultName);
							isDirty = true;							
						}
						// ReplicaCleanUp.logFileName names the log of the folder cleanup that just
						// ran. Its lines are copied into this run's log between start and end
						// markers, and try-with-resources closes the reader and the underlying
						// stream.
						logFileWriter.writeLine("ReplicaCleanUp.logFileName:-"+ReplicaCleanUp.logFileName);
						FileInputStream fileInStream = new FileInputStream(new File(ReplicaCleanUp.logFileName));						
						try (BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fileInStream)))
						{
							logFileWriter.writeLine("---------------Start logs from remove unreference operation for Folder "+folderID+"---------------------------");
							String tmp = bufferReader.readLine();
							while(tmp!=null)
							{
								logFileWriter.writeLine(tmp);							
								tmp = bufferReader.readLine();
							}
						}
						logFileWriter.writeLine("---------------End logs from remove unreference operation for Folder "+folderID+"---------------------------");						
					}
					catch (WTException ex)
					{
						// A failure in one folder is reported under that folder's name, looked up
						// in folderIdToStatsMap by id, and the loop goes on with the next folder.
						logFileWriter.logException(ex, "Exception occurred while removing unreferenced files", logFileName);
						FolderMountStatistics stats = (FolderMountStatistics) removalCriteria.getFolderIdToStatsMap().get(folderID);
						String failStr = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_REMOVE_UNREFERENCED_FAILED,
								new Object[]{stats.getFolderName()}, SessionHelper.getLocale()));
						failStr = failStr+ex.getLocalizedMessage(SessionHelper.getLocale());
						errReporter.reportDeleteUnrefTaskFailure(failStr,vaultName);
						isDirty = true;
					}
					catch (IOException ex)
					{
						// An unreadable folder log is only logged and does not set isDirty, so on
						// its own it does not make the run FAILED.
						logFileWriter.logException(ex, "Exception occurred while reading the folder cleanup log", logFileName);
					}
				}

			}
			else
			{
				logFileWriter.writeLine("No folders containing unreferenced files found, so skipping delete unreferenced files task");				
			}
			
		}
		catch (Exception ex)
		{
			// Any other exception ends the loop, so the remaining folders are not processed. The
			// failure is reported against the last vault name that was set.
			logFileWriter.logException(ex, "Exception occurred while removing unreferenced files", logFileName);			
			String errorStr = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_REMOVE_UNREFERENCED_STATUS_FAILED,
						new Object[]{}, SessionHelper.getLocale()));
			errorStr = errorStr+ex.getLocalizedMessage();
			errReporter.reportDeleteUnrefTaskFailure(errorStr,vaultName);
			isDirty = true;
		}
	} //runRemoveUnreferencedFilesTask


	/**
	  * Unreference and log old replicated items.
	  */
	private AutoVaultCleanupMaster unreferenceAndLogOldReplicatedItems(AutoVaultCleanupMaster removalCriteria) throws WTException{
		// Kept outside the loop so the outer catch can report the vault being processed when the
		// failure happened.
		String vaultName="";
		try
		{
							
			Map vaultIdToVaultNameMap = removalCriteria.getVaultIdToNameMap();
			Set vaultIdSet = null;
			long vaultId;
			if ((vaultIdToVaultNameMap != null) && (vaultIdToVaultNameMap.keySet() != null))
			{
				vaultIdSet = vaultIdToVaultNameMap.keySet();

				Iterator iter = vaultIdSet.iterator();
	
				// A value of -1 means no age criterion. Any value of 0 or more counts as active,
				// so an age of 0 days still triggers unreferencing.
				Long cutoffDays = new Long(-1);
				if (criteria.getAgeBasedNumDays() != null)
					cutoffDays = new Long(criteria.getAgeBasedNumDays().longValue());
	
				while (iter.hasNext())
				{
					vaultId = ((Long)iter.next()).longValue();
					vaultName = (String) vaultIdToVaultNameMap.get(vaultId);
					// A vault whose size the first pass did not record, for example because sizing
					// failed there, is sized now. If that throws, the outer catch ends the loop
					// for all remaining vaults.
					if (removalCriteria.getVaultIdToSizeMap() == null || removalCriteria.getVaultIdToSizeMap().get(vaultId) == null)
						removalCriteria = getVaultSizePerVault(removalCriteria, vaultId);

					long vaultSize = ((Long)removalCriteria.getVaultIdToSizeMap().get(vaultId)).longValue();
					// Stays -1 for an empty vault or when no size limit applies. Otherwise it
					// holds the number of bytes above the limit.
					Double sizeCriteria = new Double(-1);
					if (vaultSize > 0)
						sizeCriteria = getSizeLimitCriteriaForVault(vaultId, removalCriteria);

					// Unreferencing runs only for a non-empty vault with an active criterion. For
					// example, with a 10 GB limit, no age criterion and a 12 GB vault, about 2 GB
					// of excess triggers it; an 8 GB vault is skipped with the "criteria
					// satisfied" line.
					if (vaultSize > 0 && (cutoffDays.longValue() >= 0 || sizeCriteria.doubleValue() > 0))
					{
						try
						{
							// The returned master replaces the local one, so later vaults and
							// later steps see what earlier vaults accumulated.
							removalCriteria = ReplicaSizeManager.deleteOldReplicatedItems(cutoffDays, vaultId, sizeCriteria.doubleValue(), removalCriteria, logFileWriter);
						}
						catch (WTException ex)
						{
							// A failure for one vault is logged and reported, and the loop moves
							// on to the next vault.
							logFileWriter.logException(ex, "Exception occurred while unreferencing old replicated items for vault:"+(String) vaultIdToVaultNameMap.get(Long.valueOf(vaultId)), logFileName);
							reportUnrefContentError(ex.getLocalizedMessage(SessionHelper.getLocale()),vaultName);
							isDirty = true;
						}
					}
					else
					{
						logFileWriter.writeLine("All cleanup criteria satisfied for vault "+(String) vaultIdToVaultNameMap.get(Long.valueOf(vaultId))
								+", hence no replicated items dereferenced for this vault");
					}

				}
			}
		}
		catch (Exception ex)
		{
			logFileWriter.logException(ex, "Exception occurred while unreferencing old replicated items.", logFileName);
			reportUnrefContentError(ex.getLocalizedMessage(),vaultName);
			isDirty = true;
		}
		return removalCriteria;
	} //unreferenceAndLogOldReplicatedItems

	
	/**
	 * The report is the localized dereference-failure text followed by the detail string. If
	 * localization fails, nothing is reported; the failure is only logged, and the run is marked
	 * dirty.
	 */
	private void reportUnrefContentError(String ex,String vaultName)
	{
		try {
			String derefError = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_DEREFERENCE_FAILED,
					new Object[]{}, SessionHelper.getLocale()));
			derefError = derefError+ex;
			errReporter.reportDerefTaskFailure(derefError,vaultName);
		} catch (WTException e) {
			logFileWriter.logException(e, "Exception occurred while reporting unref content error", logFileName);
			e.printStackTrace(System.err);
			isDirty = true;
		}
	}

	/**
	  * Returns memory size of data in bytes to delete for a vault based on the size-based criteria.
	  */
	private Double getSizeLimitCriteriaForVault(long vaultId, AutoVaultCleanupMaster removalCriteria) throws WTException
	{
		// Returns the number of bytes by which the vault exceeds the size limit, or -1 when no
		// limit is set, the size is unknown, or the vault is at or under the limit.
		double returnSize = -1;
		if (criteria.getSizeBasedAbsoluteValue() == null)
			return returnSize;

		double sizeCriteriaInBytes = -1;

		if (criteria.getIsSizeAbsValueInMB().booleanValue())
		{
			// Megabytes become bytes by multiplying by 1024 twice, so 500 MB becomes 524,288,000
			// bytes. The arithmetic is done in double, so large limits do not overflow.
			sizeCriteriaInBytes = criteria.getSizeBasedAbsoluteValue().doubleValue() * 1024 * 1024;
		}
		else
		{
			// Gigabytes use one more factor of 1024, so a 2 GB limit becomes 2,147,483,648 bytes.
			sizeCriteriaInBytes = criteria.getSizeBasedAbsoluteValue().doubleValue() * 1024 * 1024 * 1024;
		}
		Long vaultSize = (Long) removalCriteria.getVaultIdToSizeMap().get(Long.valueOf(vaultId));

		// With a 3 GB vault (3,221,225,472 bytes) and a 2 GB limit, the result is 1,073,741,824
		// bytes. A vault exactly at the limit gives -1.
		if (vaultSize != null && vaultSize.longValue() > sizeCriteriaInBytes)
		{
			returnSize = (vaultSize.longValue() - sizeCriteriaInBytes);
		}
		return returnSize;
	} //getSizeLimitCriteriaForVault

	
	/**
	  * Retrieves from the DB and logs the total size
	  * of each vault for the passed site, as well as the folders per
	  * vault and mounts per folder and their free disk space.
	  *
	  * @return The AutoVaultCleanupMaster object that may be
	  * used to determine folder names for vault names and mount names
	  * for folder names.
	  */
	private AutoVaultCleanupMaster getAndLogVaultMountStatisticsForSite(AutoVaultCleanupMaster unrefContentInfo, boolean atBeginning) throws WTException
	{
		// A new master is built on every call. Only the per-vault dereferenced sizes are carried
		// over from the earlier pass, so sizes and folder data are always queried again.
		AutoVaultCleanupMaster removalCriteria = new AutoVaultCleanupMaster(targetSite.getName(), null, "");
		if (unrefContentInfo != null)
			removalCriteria.setVaultIdToUnrefItemsSizeMap(unrefContentInfo.getVaultIdToUnrefItemsSizeMap());

		try
		{
			// The query joins this site's vaults that are flagged for auto cleanup with their
			// folders and with the mounts of those folders. Each row is one mount: vault name,
			// vault id, mount path, folder name and folder id, in the order the selects are
			// appended.
			QuerySpec qsVaultMountData = new QuerySpec();
			int vaultIndex = qsVaultMountData.addClassList(ReplicaVault.class, false);
			int mountIndex = qsVaultMountData.addClassList(FvMount.class, false);
			int folderIndex = qsVaultMountData.addClassList(ReplicaFolder.class, false);

			qsVaultMountData.appendSelectAttribute("name", vaultIndex, false);
			qsVaultMountData.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", vaultIndex, false);
			qsVaultMountData.appendSelectAttribute("path", mountIndex, false);
			qsVaultMountData.appendSelectAttribute("name", folderIndex, false);
			qsVaultMountData.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", folderIndex, false);

			qsVaultMountData.appendWhere(new SearchCondition(ReplicaVault.class, "siteReference.key.id", "=", targetSite.getPersistInfo().getObjectIdentifier().getId()));
			qsVaultMountData.appendAnd();
			qsVaultMountData.appendWhere(new SearchCondition(ReplicaVault.class, "includeForAutoCleanup", "TRUE"));
			qsVaultMountData.appendAnd();
			qsVaultMountData.appendWhere( new SearchCondition(new ClassAttribute(ReplicaFolder.class, "vaultReference.key.id"),"=",
								new ClassAttribute(ReplicaVault.class, "thePersistInfo.theObjectIdentifier.id")),new int[]{folderIndex,vaultIndex});
			qsVaultMountData.appendAnd();			
			// The mount's role A reference points at the folder, so a folder with several mounts
			// yields several rows.
			qsVaultMountData.appendWhere( new SearchCondition(new ClassAttribute(FvMount.class, "roleAObjectRef.key.id"),"=",
					new ClassAttribute(ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id")),new int[]{mountIndex,folderIndex});						

			QueryResult qrVaultMountData = PersistenceServerHelper.manager.query(qsVaultMountData);

			if (qrVaultMountData != null && qrVaultMountData.size() > 0)
			{
				String vaultName = "";

				long folderId;
				long vaultId;

				while (qrVaultMountData.hasMoreElements())
				{
					Object row[] = (Object[]) qrVaultMountData.nextElement();
					// The statistics object is obtained from the master by folder name, and this
					// row's mount path is recorded on it. The selected ids come back as BigDecimal
					// and are narrowed to long.
					FolderMountStatistics folderStats = removalCriteria.getMountStatsInstance((String)row[3]);
					
					folderStats.setMounts((String)row[2]);  

					folderId = ((BigDecimal)row[4]).longValue();

					removalCriteria.getFolderIdToStatsMap().put(folderId, folderStats);
					vaultName = (String)row[0];
					vaultId =  ((BigDecimal)row[1]).longValue();
					try {
						// A vault appears on many rows, but its size is queried only once. After
						// cleanup the formatted size is also stored in the error report's vault
						// size map.
						if (removalCriteria.getVaultIdToSizeMap().get(vaultId)== null ) {
							removalCriteria = getVaultSizePerVault(removalCriteria, vaultId);
							if (!atBeginning)
							{
								long vaultSize = ((Long)removalCriteria.getVaultIdToSizeMap().get(vaultId)).longValue();
								if (!atBeginning)
									errReporter.getVaultSizesMap().put(vaultName, getDataSizeAsString(vaultSize, removalCriteria, atBeginning, vaultId));
							} //if not atBeginning
						} //if size per vault not already obtained
					} catch (WTException ex) {
						// A sizing failure is reported with a pre- or post-cleanup context. The
						// vault is still added to the maps below, so it is logged with an empty
						// size.
						AutoVaultCleanupErrorReport.CleanupContext context = null;
						if( atBeginning ) {
							context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_PRE_CLEANUP;
						}else {
							context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_POST_CLEANUP;
						}
						String error = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_CLEANUP_FAILED,
								new Object[0], SessionHelper.getLocale()));
						error = error+ex.getLocalizedMessage(SessionHelper.getLocale());
						
						errReporter.reportVaultSizeFailure(context,error,vaultName);
						isDirty = true;
					}

					// Groups folder ids by vault. The set removes duplicates from folders that
					// appear once per mount.
					Set<Long> foldersForVault = (Set<Long>)removalCriteria.getVaultIdToFolderIdMap().get(vaultId);
					if(foldersForVault == null){
						foldersForVault = new HashSet<Long>();
					}
					foldersForVault.add(folderId);
					removalCriteria.getVaultIdToFolderIdMap().put(vaultId,foldersForVault);
					// adding vault id and its name
					removalCriteria.getVaultIdToNameMap().put(vaultId,vaultName);
					
				} //while qrVaultMountData.hasMoreElements()

				Map mountStats = null;
				if (removalCriteria.getVaultIdToFolderIdMap() != null && removalCriteria.getVaultIdToFolderIdMap().size() > 0 )
				{
					mountStats = new HashMap();
					try {
						// On the local master the free space is computed directly. For a remote
						// site, a call to computeFreeSpaceOnVaultMounts is shipped over HttpPipe
						// to the site's URL, and the result is read from siteToMountStatsTable
						// under the site name. That table is filled by
						// recieveVaultMountStatisticsFromRemoteSite, so this relies on that call
						// having stored the entry before the read.
						if( this.targetSite.isLocalMaster() ) {//handle single site case
							mountStats = AutoVaultCleanupMaster.computeFreeSpaceOnMounts(removalCriteria.getFolderIdToStatsMap());	
						} else {
							//invoke method on remote site
							MethodInvocationDesc methodDesc = MethodInvocationDesc.newMethodInvocationDesc();						
							methodDesc.setTargetClass("wt.fv.replica.StandardReplicaService");
							methodDesc.setTargetMethod("computeFreeSpaceOnVaultMounts");
							String argTypes [] = {"java.util.HashMap", "java.lang.String"};
							Serializable [] args = {removalCriteria.getFolderIdToStatsMap(), targetSite.getName()};
							methodDesc.setArgTypes(argTypes);
							methodDesc.setArgs(args);
							ActionShippingItem shipMe = ShippingHelper.service.createActionShippingItem();
							shipMe.setDesc(methodDesc);						
							String tTypeStr = "HttpPipe";					
							TransportType  tt = new TransportType();					
							tt.setTransportType(tTypeStr);
							SiteAddress sadd = SiteAddress.newSiteAddress();
							sadd.setAddress(this.targetSite.getUrl());																
							ShippingHelper.service.sendImmediateItem(shipMe, sadd, tt);
							mountStats = (HashMap)siteToMountStatsTable.get(targetSite.getName());						
						}	//end of else					
					
					// The folder statistics map is replaced by the returned one, which carries
					// free space per mount path for the logging below.
					removalCriteria.setFolderIdToStatsMap((HashMap)mountStats);
					}catch (WTPropertyVetoException e) {
						// Any failure while computing free space is reported as a site
						// communication failure. Logging continues with the statistics collected
						// so far.
						logFileWriter.logException(e, "Exception occurred while sending to remote site", logFileName);
						e.printStackTrace(System.err);						
						reportSiteCommiunicationFailure(atBeginning);
						isDirty = true;
					} catch (WTDeliveryException e) {
						logFileWriter.logException(e, "Exception occurred while sending to remote site", logFileName);
						e.printStackTrace(System.err);						
						WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_SEND_FAILED, new Object[0], SessionHelper.getLocale());
						reportSiteCommiunicationFailure(atBeginning);
						isDirty = true;
					} catch (WTException e) {
						logFileWriter.logException(e, "Exception occurred while sending to remote site", logFileName);
						e.printStackTrace(System.err);
						reportSiteCommiunicationFailure(atBeginning);
						isDirty = true;
					}catch (Exception e) {
						logFileWriter.logException(e, "Exception occurred while sending to remote site", logFileName);
						e.printStackTrace(System.err);
						reportSiteCommiunicationFailure(atBeginning);
						isDirty = true;
					}									
				} //if VaultIdToFolderIdMap was computed
				
				// For each vault this logs the active folder and one of its mounts, the total
				// size, the dereferenced size (after cleanup only), and the free space of each
				// folder's mounts.
				Map vaultStats = removalCriteria.getVaultIdToNameMap();
				Map folderStats = removalCriteria.getVaultIdToFolderIdMap();
				Iterator iter = vaultStats.keySet().iterator();

				if (iter != null)
				{
					Long tmpVaultId;
					String tmpVaultName;
					ReplicaVault tmpVault;

					while (iter.hasNext())
					{
						tmpVaultId = (Long)iter.next();
						tmpVaultName = (String)vaultStats.get(tmpVaultId);
						logFileWriter.writeLine(" ");
						logFileWriter.writeLine(tmpVaultName+":");

						tmpVault = (ReplicaVault)ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReplicaVault.class,
								tmpVaultId.longValue())).getObject();

						//get active folder for vault
						FileFolder folder = StandardFvService.getActiveFolder(tmpVault);
						if (folder != null)
						{
							logFileWriter.writeLine("Active folder for vault "+tmpVaultName+":"+folder.getName());
							//get mount to active folder for vault
							Vector mounts = null;
							FvMount mount = null;
							// The local master uses the folder's local mount. Other sites use the
							// first mount returned for the folder, if there is one.
							if (tmpVault.getSite().isLocalMaster())
								mount = StandardFvService.getLocalMount(folder);
							else
							{
								mounts = StandardFvService.getMountsToFolder(folder);
								if (mounts.size() > 0)
									mount = (FvMount)mounts.get(0); //get first mount only
							}

							if (mount != null)
								logFileWriter.writeLine("    Mount path of active folder on vault "+tmpVaultName+":"+mount.getPath());
							else
								logFileWriter.writeLine("    No mount exists for active folder on vault "+tmpVaultName+".");

						} //if active folder exists
						else
							logFileWriter.writeLine("    No active folder exists for vault "+tmpVaultName+".");

						// If sizing failed for a vault, that failure was already reported and no
						// size is shown for it.
						Long tmpVaultSize = (Long)removalCriteria.getVaultIdToSizeMap().get(tmpVaultId);
						logFileWriter.writeLine("Total vault size:"+(tmpVaultSize != null ? getDataSizeAsString(tmpVaultSize.longValue(), removalCriteria, atBeginning, tmpVaultId) : ""));
						if (!atBeginning)
						{
							Map unrefSizeMap = removalCriteria.getVaultIdToUnrefItemsSizeMap();
							// Defaults to 0, so a vault with no dereferenced items is logged as "0
							// MB".
							Long unrefSize = Long.valueOf(0);
							if (unrefSizeMap != null)
							{
								unrefSize = (unrefSizeMap.get(tmpVaultId) != null ? (Long)unrefSizeMap.get(tmpVaultId) : Long.valueOf(0));
							}

							logFileWriter.writeLine("Total dereferenced file size for vault "+tmpVaultName+":"+getDataSizeAsString(unrefSize.longValue(), removalCriteria, atBeginning, tmpVaultId));
						}
						logFileWriter.writeLine("Free disk space on replica vault mounts:");
						Set<Long> folderIds = (Set<Long>)folderStats.get(tmpVaultId);
						if (folderIds != null && folderIds.size() > 0)
						{
							Iterator folderIterator = folderIds.iterator();
							long fldrId;
							FolderMountStatistics mountStatsTmp;
							while (folderIterator.hasNext())
							{
								fldrId = ((Long)folderIterator.next()).longValue();
								// Read from the folder statistics map, which by now may have been
								// replaced with the free space results.
								mountStatsTmp = (FolderMountStatistics)removalCriteria.getFolderIdToStatsMap().get(fldrId);

								logFileWriter.writeLine("\tFolder name:"+mountStatsTmp.getFolderName()+":");
								HashMap mounts = mountStatsTmp.getMountStatistics();

								if (mounts != null && mounts.size() > 0)
								{
									Set mountKeys = mounts.keySet();
									Iterator mountIter = mountKeys.iterator();
									String mountKey = "";
									Double sizeDouble;
									double size;
									double sizeMB = -1;
									double sizeGB = -1;
									String displaySize = "";

									while (mountIter.hasNext())
									{
										mountKey = (String)mountIter.next();
										sizeDouble = (Double)mounts.get(mountKey);

										// A size of -1 marks a mount path that could not be
										// measured.
										if (sizeDouble.doubleValue() == -1)
										{
											logFileWriter.writeLine("      A mount path for this folder is invalid!");
										}
										else
										{
											sizeGB = -1;
											// Bytes are divided by 1,048,576 to get MB and shown
											// in GB above 1024 MB. So 5,368,709,120 bytes shows as
											// "5 GB", and 1,000,000,000 bytes shows as "953.67
											// MB".
											sizeMB = sizeDouble.doubleValue() / 1048576;
											size = sizeMB;

											if (size > 1024)
											{
												size = (sizeMB / 1024);
												sizeGB = size;
											}

											//display size with two digits past decimal point,
											//so there is accuracy in displaying less than 1 gig!
											NumberFormat df = NumberFormat.getInstance();
											df.setMaximumFractionDigits(2);

											displaySize = (sizeGB != -1 ? df.format(sizeGB) +" GB" : df.format(size) + " MB");
											logFileWriter.writeLine("\t\t\t"+mountKey+":"+displaySize);
										} //else mount has valid size
									} //while mountIter.hasNext()
								} //if mounts.size() > 0
								else
								{
									// A null mounts map logs nothing; only an empty map gets the
									// "No mounts found" line.
									if (mounts != null && mounts.size() == 0)
										logFileWriter.writeLine("\t\tNo mounts found for the folder:"+mountStatsTmp.getFolderName());
								} //else mounts.size() <= 0
							} //while folderIterator has more elements
						} //if folder for vault exists
						else
						{
							if (folderIds != null && folderIds.size() == 0)
							{
								logFileWriter.writeLine("No folders found for the vault:"+tmpVaultName);
							}
						}
						
					} //while iter.hasNext
				} //if iter != null
			} //if qrVaultMountData size > 0

		}
		catch (QueryException ex)
		{
			// Query failures are reported without a cleanup context, and the master is returned
			// with whatever it holds so far.
			logFileWriter.logException(ex, "Query Exception occurred while querying for vault - mount data", logFileName);
			ex.printStackTrace(System.err);
			errReporter.reportUncategorizedFailure(null, ex.getLocalizedMessage(SessionHelper.getLocale()));
			isDirty = true;
		}
		catch (Exception ex)
		{
			logFileWriter.logException(ex, "Exception occurred while fetching vault - mount data", logFileName);
			ex.printStackTrace(System.err);
			errReporter.reportUncategorizedFailure(null, ex.getLocalizedMessage());
			isDirty = true;
		}
		// The master is returned even after a failure and may be only partly filled; callers go on
		// with it.
		return removalCriteria;
	} //getAndLogVaultMountStatisticsForSite

	
	/**
	 * Adds failure information to report
	 * @param atBeginning
	 * @param removalCriteria
	 * @param appendedMsg
	 * @param vaultName
	 */
	private void reportDiskStatsFailure(boolean atBeginning,AutoVaultCleanupMaster removalCriteria, String appendedMsg,String vaultName)
	{
		// The context is pre-cleanup when called before cleanup and post-cleanup otherwise.
		AutoVaultCleanupErrorReport.CleanupContext context = null;
		if( atBeginning ) {
			context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_PRE_CLEANUP;
		}else {
			context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_POST_CLEANUP;
		}
		String errorMsg = "";
		try {
			// The message is the localized unreachable-site text followed by appendedMsg. If
			// localization fails, only appendedMsg is reported, and the run is marked dirty.
			String messageStr = WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_SITE_UNREACHABLE,
					new Object[0], SessionHelper.getLocale());
			errorMsg = errorMsg+messageStr;
		} catch (WTException e) {
			logFileWriter.logException(e, "Exception occurred while reporting disk stats failure", logFileName);
			e.printStackTrace(System.err);
			isDirty = true;
		}
		errorMsg = errorMsg+appendedMsg;
		removalCriteria.getVaultIdToNameMap();
		errReporter.reportMountStatsFailure(context,errorMsg,vaultName);
		
	}
	
	
	/**
	  * Adds failure information to report
	  * @param atBeginning
	  */
	private void reportSiteCommiunicationFailure(boolean atBeginning){		
		// The pre- or post-cleanup context tells the report whether free space failed before or
		// after cleanup.
		AutoVaultCleanupErrorReport.CleanupContext context = null;
		if( atBeginning ) {
			context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_PRE_CLEANUP;
		}
		else
		{
			context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_POST_CLEANUP;
		}
		String errorMsg = "";
		try {
			// Builds the localized unreachable-site text, then the check-site text with the site
			// name. If the first lookup fails, the second is skipped, and the report is still
			// filed with whatever text was built.
			String messageStr = WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_SITE_UNREACHABLE,
					new Object[0], SessionHelper.getLocale());
			errorMsg = errorMsg+messageStr;
			String messageStr2 = WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_CHECK_SITE,
					new Object[]{targetSite.getName()}, SessionHelper.getLocale());
			errorMsg = errorMsg + messageStr2;
		} catch (WTException e) {
			logFileWriter.logException(e, "Exception occurred while reporting disk stats failure", logFileName);
			e.printStackTrace(System.err);
			isDirty = true;
		}		
		
		errReporter.reportUncategorizedFailure(context,errorMsg);
		
	}
	

	/**
	  * Returns the formatted size of the data, in MB or GB.
	  *
	  * @param size Size in bytes
	  *
	  * @return The formatted size of the data, in MB or GB, as a String.
	  */
	private String getDataSizeAsString(long size, AutoVaultCleanupMaster removalCriteria, boolean atBeginning, long vaultId) throws Exception
	{
		try
		{
			// The master converts bytes to MB. Above 1024 MB the value is divided again and
			// labeled GB, so 1536 MB becomes "1.5 GB" with at most two decimals in the default
			// locale.
			String sizeFactor = "MB";
			double newSize = removalCriteria.getVaultSizeInMB(size);
			if (newSize > 1024)
			{
				newSize = newSize / 1024;
				sizeFactor = "GB";
			}
			//display size with two digits past decimal point,
			//so there is accuracy in displaying less than 1 gig!
			NumberFormat df = NumberFormat.getInstance(Locale.getDefault());
			df.setMaximumFractionDigits(2);

			return df.format(newSize) + " "+sizeFactor+"";
		}
		catch (Exception ex)
		{
			// A formatting failure is reported as a vault size failure for the named vault, and an
			// empty string is returned, so callers log an empty size instead of aborting.
			AutoVaultCleanupErrorReport.CleanupContext context = null;
			if( atBeginning ) {
				context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_PRE_CLEANUP;
			}else {
				context = AutoVaultCleanupErrorReport.CleanupContext.FAIL_POST_CLEANUP;
			}
			String error = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", masterResource.AVC_CLEANUP_FAILED,
					new Object[0], SessionHelper.getLocale()));
			error = error +ex.getLocalizedMessage();
			errReporter.reportVaultSizeFailure(context,error,(String)removalCriteria.getVaultIdToNameMap().get(vaultId));
			isDirty = true;
			return "";
		}
	}

	
	/**
	* Creates and opens the log file for this clean up operation.
	*
	* @exception java.lang.Exception
	**/
	private void createAndOpenLog() throws Exception
	{
		try
		{
			// Both the name and the report timestamp come from the execution start time that
			// setAutoVaultCleanupStatus has just stored on the criteria.
			long startExecutionTimestamp = criteria.getExecutionStartTime().getTime();
			logFileName = AutoVaultCleanupDateHelper.buildLogFileNameFromTimestamp(criteria.getExecutionStartTime(), targetSite.getName());
			logFileWriter  = new AutoVaultCleanupLogger();
			logFileWriter.openLog(logFileName);			
			errReporter  = new AutoVaultCleanupErrorReport(logFileName,startExecutionTimestamp);
		}
		catch (Throwable ex)
		{
			// Throwable is caught, so errors are covered as well. Any partly opened log is closed,
			// the writer is cleared, and the failure is rethrown as WTException for
			// doVaultCleanup's handler.
			System.err.print("Error instantiating object of thread:"+AutoVaultCleanupUtility.class.getName()+"for site:"+targetSite.getName());
			ex.printStackTrace(System.err);
			// Wrapped so doVaultCleanup's handler sees it; logFileWriter is null after this.
			if (logFileWriter != null)
				logFileWriter.closeLog();
			logFileWriter = null;
			throw new wt.util.WTException(ex);
		}
	}


	/**
	  * Store the mount stats for the site.
	  *
	  * @param siteName The site name
	  * @param stats the stats from the mounts.
	  */
	public static synchronized void recieveVaultMountStatisticsFromRemoteSite(String siteName, HashMap stats)
	{
		// Synchronized and static so replies for any site land in one table. A later reply for the
		// same site name replaces the earlier one.
		siteToMountStatsTable.put(siteName, stats);
	}
	
	
	private void setAutoVaultCleanupStatus(SchedStatusInfo status, boolean isWhenStarting) throws WTException
	{
		// At start the audit record is chosen. An audit still in progress from the previous run is
		// reused, and that run's log is copied into failedLog; otherwise a new audit record is
		// built.
		if(isWhenStarting)
		{
			VaultCleanupAuditLogs log = null;
			if(criteria.getVaultCleanUpAuditRef() != null)
				log = (VaultCleanupAuditLogs)(criteria.getVaultCleanUpAuditRef()).getObject();
			if(log != null)
			{
				if(log.isInProgress())
				{
					vaultCleanup = log;
					
					try {
						// The previous log's name is built from the execution start time before it
						// is overwritten below, so it names the earlier run's file. Read errors
						// are only printed.
						String logfileName = AutoVaultCleanupDateHelper.buildLogFileNameFromTimestamp(criteria.getExecutionStartTime(), log.getSiteReference());
						FileInputStream fin = new FileInputStream(new File(logfileName));
						try (BufferedReader inReader = new BufferedReader(new InputStreamReader(fin)))
						{
							String textLine = inReader.readLine();
							failedLog.append("-------------------Log of UnExpected Failure of Last Run Starts-----------------");
							while (textLine != null)
							{
								failedLog.append(textLine);
								textLine = inReader.readLine();
							}
							failedLog.append("-------------------Log of UnExpected Failure of Last Run Ends-----------------");
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					 vaultCleanup = new VaultCleanUpAuditHelper(CleanupType.AUTO_VAULT_CLEANUP, criteria.getScheduleItem().getPrincipalRef(), criteria.getExecutionStartTime(), null, targetSite.getName(),
							null, null,null,true).getVaultAudit();
				}
				
			}
			else
			{
				 vaultCleanup = new VaultCleanUpAuditHelper(CleanupType.AUTO_VAULT_CLEANUP, criteria.getScheduleItem().getPrincipalRef(), null, null, targetSite.getName(),
						null, null,null,true).getVaultAudit();
			}
		}
		  
		// All criteria and audit changes commit together. lockAndRefresh reloads the criteria
		// under a lock, and the refreshed instance replaces the field.
		Transaction tx = new Transaction();
		try
		{
			tx.start();
			criteria = (AutoVaultCleanupCriteria)PersistenceHelper.manager.lockAndRefresh(criteria);
			criteria.setLastRunStatus(status);
			
			WTCollection col = new WTHashSet();
			if (isWhenStarting)
			{
				// The new start time is stored here and copied to the audit record. The site's
				// other criteria, with the opposite immediate setting, is marked not last run and
				// pointed at the same audit.
				criteria.setExecutionStartTime(new Timestamp(System.currentTimeMillis()));
				criteria.setLastRun(true);
				vaultCleanup.setExecutionStartTime(criteria.getExecutionStartTime());
				AutoVaultCleanupCriteria criteria1 = StandardFvService.getAutoCleanupCriteriaFromSiteName(targetSite.getName(), !(criteria.isImmediate()));
				if (criteria1 != null)
				{
					criteria1.setLastRun(false);
					criteria1.setVaultCleanUpAuditRef(ObjectReference.newObjectReference(vaultCleanup));
					col.add(criteria1);
				}
					
			}
			else
			{
				criteria.setVaultCleanUpAuditRef(ObjectReference.newObjectReference(vaultCleanup));				
			}
				
			col.add(criteria);
			PersistenceHelper.manager.modify(col);
			
			// The audit record is saved at start and modified at the end.
			if(isWhenStarting)
				PersistenceHelper.manager.save(vaultCleanup);
			else
				PersistenceHelper.manager.modify(vaultCleanup);
			
			tx.commit();
			// Clearing tx marks the commit as done. Any exception before this line leaves tx set,
			// so the finally block rolls back, and non-WTException failures are wrapped.
			tx=null;
		} //try{}
		catch (Exception aafx)
		{
			aafx.printStackTrace();
			  if( aafx instanceof WTException ) {
	                 throw (WTException)aafx;
	          }
	          else {
	                 throw new WTException(aafx);
	          }
		} //catch()
		finally
		{
			if (tx != null)
			{
				tx.rollback();
			}
		} //finally
	}
	
	/**
	 * Computes the total size of the replicated content in the given vault
	 * and stores it in the vault size map of the passed master.
	 */
	public static AutoVaultCleanupMaster getVaultSizePerVault(AutoVaultCleanupMaster master, long vaultId) throws WTException {
		// Sums ApplicationData.fileSize over the vault's replicated items that are in REPLICATED
		// status, matching items to folders of the vault and to content by streamId. The result is
		// stored as the vault's size on the passed master, which is also returned.
		try {			
			QuerySpec qsVaultSizeData = new QuerySpec();
			qsVaultSizeData.setAdvancedQueryEnabled(true);
			int repItemIdx = qsVaultSizeData.addClassList(ReplicatedItem.class, false);
			int appDataIdx = qsVaultSizeData.addClassList(ApplicationData.class, false);
			int fldrIdx = qsVaultSizeData.addClassList(ReplicaFolder.class, false);
			
			SQLFunction sum = SQLFunction.newSQLFunction("SUM", new TableColumn(qsVaultSizeData.getFromClause().getAliasAt(appDataIdx), "fileSize"));//fileSize is the field where the file size is stored.
			qsVaultSizeData.appendSelect(sum, new int[] { appDataIdx }, false);

			qsVaultSizeData.appendWhere(new SearchCondition(ReplicaFolder.class, "vaultReference.key.id", "=", vaultId),new int[] { fldrIdx });				
			qsVaultSizeData.appendAnd();				
			qsVaultSizeData.appendWhere(new SearchCondition(ReplicatedItem.class, "folderReference.key.id", ReplicaFolder.class, "thePersistInfo.theObjectIdentifier.id"),
					                    new int[] { repItemIdx, fldrIdx });				
			qsVaultSizeData.appendAnd();				
			qsVaultSizeData.appendWhere(new SearchCondition(ReplicatedItem.class, "replication", "=", ReplicationStatus.REPLICATED),
					                    new int[] { repItemIdx });				
			qsVaultSizeData.appendAnd();				
			qsVaultSizeData.appendWhere(new SearchCondition(ReplicatedItem.class, "streamId", ApplicationData.class, "streamId"), 
										new int[] { repItemIdx, appDataIdx });				

			QueryResult qrVaultSizeData = PersistenceServerHelper.manager.query(qsVaultSizeData);
			
			// A SUM over no matching rows yields a null value, so an empty vault is recorded as 0.
			long vaultSize = 0;
			if (qrVaultSizeData != null && qrVaultSizeData.size() > 0)
			{
				if (qrVaultSizeData.hasMoreElements())
				{
					Object row[] = (Object[]) qrVaultSizeData.nextElement();

					BigDecimal tmpLong = ((BigDecimal)((Object [])row)[0]);
					
					if (tmpLong != null)
						vaultSize = tmpLong.longValue();
				}
			}

			master.getVaultIdToSizeMap().put(vaultId, vaultSize);
			return master;
		} //try{}
		catch (Exception x)
		{
			// Any failure, including a failed query, is wrapped in WTException, and no size is
			// stored for the vault.
			throw new WTException(x);
		} //catch()
	}


	/** This flag indicates whether or not the vault cleanup operation for
	  * this site should be run in immediate mode. */
	private boolean isImmediateMode = false;

	/** The site that this thread requires to perform automatic cleanup
	  * on all of its vaults. */
	private Site targetSite = null;

	/** The AutoVaultCleanupCriteria object used for the cleanup. */
	private AutoVaultCleanupCriteria criteria = null;

	/** The absolute path to the file containing the log
	  * of the cleanup of this site. */
	private String logFileName = "";

	/** The helper object used to write data to the passed log file. */
	private AutoVaultCleanupLogger logFileWriter = null;

	/** Hashtable containing mount statistics for each site, keyed by site name. */
	private static Hashtable siteToMountStatsTable = new Hashtable();
	
	/**
	 * Set by every step that records a failure and never reset. It decides the FAILED state and
	 * whether the failure notification is sent.
	 */
	private boolean isDirty = false;
	
	/**
	 * The audit record chosen or created at start, replaced by the helper's result at the end, and
	 * persisted with each status update.
	 */
	private VaultCleanupAuditLogs vaultCleanup;
	
	/**
	 * Created by createAndOpenLog only after the log opens; it collects every failure for the
	 * notification.
	 */
	AutoVaultCleanupErrorReport errReporter = null;
		
	/**
	 * Holds the result of the most recent remote folder cleanup.
	 */
	RemoteSiteCleanUpStatistics stat = null;
	
	/**
	 * Holds the previous run's log text only when that run's audit was still in progress;
	 * otherwise it stays empty.
	 */
	private StringBuffer failedLog = new StringBuffer();

} //AutoVaultCleanupUtility
