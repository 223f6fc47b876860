package wt.fv;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.InterSvrComHelper;
import wt.pom.Transaction;
import wt.scheduler.SchedStatusInfo;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Revaulting service: moves content between the PDS and file vaults by dispatching vetoable
 * RevaultingEvents, and tracks runs in RevaultingSession objects.
 */
public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {
	private static final Logger logger;
	// Flag indicates one vault is used to store everything.
	private static boolean forceOneVault = false;
	private static final Object object;

	class RevaultFinderActionVaultToPDS extends RevaultFinderAction {
		public RevaultFinderActionVaultToPDS(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findVaultToPDSItems(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}

	}

	class RevaultFinderActionVaultToTargetForSiteVault extends RevaultFinderActionVaultToPDS {
		private Vault targerVaultForMaster = null;

		public RevaultFinderActionVaultToTargetForSiteVault(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public FvVault getTargetVault(ApplicationData appdata) throws WTException {
			// Resolved on the first item and reused for every later item this action handles.
			if (targerVaultForMaster == null) {
				targerVaultForMaster = getDefaultSysTarget();
			}
			return (FvVault) targerVaultForMaster;
		}
	}

	class RevaultFinderActionForceToSingleVault extends RevaultFinderAction {
		public RevaultFinderActionForceToSingleVault(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findForceToSingleVaultItems(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}
	}

	class RevaultFinderActionOtherVaultsToCurVault extends RevaultFinderAction {
		public RevaultFinderActionOtherVaultsToCurVault(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findOtherVaultsToCurVaultItems(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}
	}

	class RevaultFinderActionCurVaultToOtherVaults extends RevaultFinderAction {
		public RevaultFinderActionCurVaultToOtherVaults(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findCurVaultToOtherVaultsItems(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}

		@Override
		public FvVault getTargetVault(ApplicationData appdata) throws WTException {
			// The target depends on each item's holder, so items of one run can go to different
			// vaults.
			return getTargetVault(getContentHolder(appdata));
		}

		@Override
		public FvVault getTargetVault(ContentHolder ach) throws WTException {
			return (FvVault) StandardFvService.getVault(ach, null,
					FvVault.class.getName());
		}
	}

	class RevaultFinderActionPDSToVault extends RevaultFinderAction {
		public RevaultFinderActionPDSToVault(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findPDSToVaultItems(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}
	}

	class RevaultFinderActionPDSToTargetForSiteVault extends RevaultFinderAction {
		public RevaultFinderActionPDSToTargetForSiteVault(FvVault targetVault, long revaultSessionId) {
			super(targetVault, revaultSessionId);
		}

		@Override
		public QueryResult executeFinder(Vector excludeContentTypeClassesList) throws WTException, WTPropertyVetoException {
			return elemFinder.findPDSToTargetForSiteVault(getTargetVault(), getRevaultSessionId(), excludeContentTypeClassesList);
		}
	}

	// Deletes the file unless a lock file for it exists.
	private boolean deleteFile(String fullPath, String fileName) {
		boolean status = false;
		File lockFile = new File(fullPath, fileName + ".lock");
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(lockFile);
		} catch (FileNotFoundException fnf) {
			File file = new File(fullPath, fileName);
			boolean check = file.delete();
			if (!check) {
				logger.debug("File " + file.getPath() + " could not be deleted.");
			} else {
				logger.debug("File " + file.getPath() + " deleted.");
				status = true;
			}
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					logger.debug("File  stream could not be closed.");
				}
			}

		}
		return status;
	}

	/**
	 * Passes when no mount has this host and folder. Throws when one exists and the given mount is
	 * unsaved or a different object, or when more than one matches.
	 */
	public static void validateMount(FvMount mount) throws WTException {
		QueryResult res = PersistenceHelper.manager.find(FvMount.class, mount.getHost(), "host", mount.getFolder());
		if (res.hasMoreElements()) {
			FvMount savedMount = (FvMount) res.nextElement();
			if (!(PersistenceHelper.isPersistent(mount))) {
				throw new WTException("wt.fv.fvResource", "9", null);
			}
			if (!(PersistenceHelper.getObjectIdentifier(mount).equals(PersistenceHelper.getObjectIdentifier(savedMount)))) {
				throw new WTException("wt.fv.fvResource", "9", null);
			}
			if (res.hasMoreElements()) {
				throw new WTException("wt.fv.fvResource", "9", null);
			}
		}
	}

	// this function writes the mount points information of the host
	private void downloadMountInfo(FvHost fvh, BufferedWriter bw) throws WTException, IOException {
		QueryResult res = PersistenceHelper.manager.navigate(fvh, "folder", FvMount.class, false);
		while (res.hasMoreElements()) {
			FvMount mount = (FvMount) res.nextElement();
			// Mounts on the default cluster node are left out of the written list.
			if(FvClusterServerHelper.isDefaultNode(mount.getHost())) {
				continue;
			}
			bw.write(fvh.getHostName() + " " + mount.getPath());
			bw.write(System.getProperty("line.separator"));
		}
	}

	// Revaults one content item of a holder, both looked up by their identifiers.
	public static void revaultCachedHolderContent(ObjectIdentifier holderID, ObjectIdentifier holderItemID) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In revaultCachedHolderContent for content " + holderItemID + " of holder " + holderID);
		}
		// Access checks are off while holder and item are restored; the previous setting is
		// restored in finally.
		boolean seen = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			StandardFvService sfs = (StandardFvService) ManagerServiceFactory.getDefault().getManager(StandardFvService.class);
			ContentHolder owner = (ContentHolder) PersistenceServerHelper.manager.restore(holderID);
			FvItem streamed = (FvItem) PersistenceServerHelper.manager.restore(holderItemID);
			FvVault targetVault = (FvVault) getVault(owner, InterSvrComHelper.service.getLocalSite(), FvVault.class.getName());
			sfs.revaultHolderContent(owner, streamed, targetVault);
		} catch (ObjectNoLongerExistsException oncee) {
			// the holder or the item is gone, nothing to revault
			return;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(seen);
		}
	}

	public void revaultHolderContent(ContentHolder owner) throws WTException {
		boolean seen = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			FvVault targetVault = (FvVault) getVault(owner, InterSvrComHelper.service.getLocalSite(), FvVault.class.getName());
			Streamed items;
			for (Enumeration enm = getHolderItems(owner); enm.hasMoreElements();) { // cycle through Streamed customers
				items = (Streamed) enm.nextElement();
				revaultHolderContent(owner, items, targetVault);
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(seen);
		}
	}

	/**
	 * Outcomes by item type and target: StreamData with a target is PDS to vault; FvItem without a
	 * target is vault to PDS; FvItem with a different target is vault to vault. Every other case,
	 * and an item without application data, does nothing. A target that is not write-enabled is
	 * only logged.
	 */
	public void revaultHolderContent(ContentHolder owner, Streamed holderItem, FvVault targetVault) throws WTException {
		FvVault vault = null;
		ApplicationData appData = null;

		// current vault of the item
		vault = getVault(holderItem);
		appData = getAppData(owner, holderItem);

		// nothing to do for an item in the PDS when no target vault is given
		if (!((holderItem instanceof StreamData) && targetVault == null)) {

			// only items with application data are moved
			if (appData != null) {

				// check if it is PDS to VAULT operation
				if ((holderItem instanceof StreamData) && targetVault != null) {
					if (targetVault.isWriteEnabled()) {
						String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
						// try to dispatch the event
						RevaultingEvent event = new RevaultingEvent(holderItem, eventName,
								new Serializable[] { ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
										ObjectReference.newObjectReference(targetVault) }, null);
						try {
							// Listeners may veto; anything thrown that is not a WTException is
							// wrapped in one, so callers see only WTException.
							getManagerService().dispatchVetoableEvent(event, event.getEventKey());
						} catch (Exception e) {
							if (e instanceof WTException) {
								throw (WTException) e;
							}
							throw new WTException(e);
						}

					} else {
						logger.debug("FvVault [" + targetVault.getName() + "] is either READ ONLY");
					}
				}

				// check if it is VAULT to PDS move
				else if ((holderItem instanceof FvItem) && targetVault == null) {
					String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToPDS");
					// try to dispatch the event
					RevaultingEvent event = new RevaultingEvent(holderItem, eventName,
							new Serializable[] { ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
									ObjectReference.newObjectReference(vault) }, null);
					try {
						getManagerService().dispatchVetoableEvent(event, event.getEventKey());
					} catch (Exception e) {
						if (e instanceof WTException) {
							throw (WTException) e;
						}
						throw new WTException(e);
					}
				}

				// check if it is VAULT to VAULT
				else if ((holderItem instanceof FvItem) && targetVault != null) {
					// make sure the move operation is from different vault
					if (!(targetVault.equals(vault))) {
						if (targetVault.isWriteEnabled()) {
							String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
							// try to dispatch the event
							RevaultingEvent event = new RevaultingEvent(holderItem, eventName, new Serializable[] {
									ObjectReference.newObjectReference(holderItem), ObjectReference.newObjectReference(appData),
									ObjectReference.newObjectReference(targetVault) }, null);
							try {
								getManagerService().dispatchVetoableEvent(event, event.getEventKey());
							} catch (Exception e) {
								if (e instanceof WTException) {
									throw (WTException) e;
								}
								throw new WTException(e);
							}

						} else {
							logger.debug("FvVault [" + targetVault.getName() + "] is either READ ONLY");
						}
					}
				}
			}
		}
	}

	/**
	 * Each ApplicationData is refreshed before its stream is read. Items whose refresh or stream
	 * lookup fails, or whose stream object is null, are left out, so the result may be shorter
	 * than the holder's content or empty.
	 */
	private Enumeration getHolderItems(ContentHolder holder) throws WTException {
		ObjectVector streamedCustomers = new ObjectVector(); // used to build
																// a vector with
																// all
																// Streamed
																// customers
		ContentItem c = null;
		ApplicationData ac = null;
		QueryResult basicContent = null;

		// get all content for the ContentHolder
		basicContent = PersistenceHelper.manager.navigate(holder, "theContentItem", HolderToContent.class);

		while (basicContent.hasMoreElements()) {

			c = (ContentItem) basicContent.nextElement();

			// check if it is ApplicationData
			if (c instanceof ApplicationData) {
				try {
					ac = (ApplicationData) c;
					// The refreshed copy is read for the stream data; the original is used only
					// for debug location logging.
					ApplicationData newAC = (ApplicationData) PersistenceHelper.manager.refresh(ac);

					if (logger.isDebugEnabled()) {
						// This call will not be made when log4j is not in the DEBUG mode.
						getFileLocation((ApplicationData) c, "\n");
					}
					Object o = newAC.getStreamData().getObject();
					Streamed streamedCustomer = (Streamed) o;

					if (streamedCustomer != null)
						streamedCustomers.addElement(streamedCustomer);
				} catch (WTException e) {
					// the item is skipped
				} catch (WTRuntimeException r) {
					// There is no Streamed Customer here.
				}
			}
		}
		return streamedCustomers.getVector().elements();
	}

	/**
	 * Returns null for anything that is not an FvItem, such as PDS stream data; a null here is how
	 * the vault-to-PDS branch is told apart.
	 */
	FvVault getVault(Streamed item) throws WTException {
		FvItem fvItem;

		FvVault vault = null;

		if (item instanceof FvItem) {
			fvItem = (FvItem) item;
			vault = (FvVault) fvItem.getFolder().getVault();
		}
		return vault;
	}

	/**
	 * This function will check the status in RevaultingSession object in database. If it is in "ABORTED" state then it will return true. This function will be check
	 * during the revault method. This allows for the process to be interrupted during run-time by setting the status.
	 */
	private boolean isAbortRevaulting(RevaultingSession curRunObj) {
		boolean isAbort = false;
		SchedStatusInfo statusInfo = null;
		WTMessage msg = null;
		try {
			if (curRunObj != null) {
				curRunObj = (RevaultingSession) PersistenceServerHelper.manager.restore(curRunObj);
				if (curRunObj != null) {
					statusInfo = curRunObj.getInstanceStatus();
					if (statusInfo != null) {
						if (logger.isDebugEnabled()) {
							msg = statusInfo.getSummaryMessage();
							logger.debug("************ Status: ");
							logger.debug(msg);
						}
						if (statusInfo.getCode().equals("ABORTED")) {
							isAbort = true;
						}
					}
				}
			}
		} catch (WTException wte) {
			isAbort = true;
		} finally {
			// Because the return sits in finally, this method never throws; a WTException while
			// restoring the session counts as an abort, and a null session never does.
			return isAbort;
		}
	}

	private void reVault(FvVault forceOnVault, RevaultingSession revaultingSession) throws WTException {
		Vector contentHolderClassObjectTypesinVault = null;
		Vector contentClassObjectTypesinVault = null;
		int totalOperationsQueued = 0;
		boolean exception = false;
		logger.debug("Revaulting process started at " + new Date() + " on vault: " + forceOnVault.getName());

		Transaction transaction = null;
		try {
			transaction = new Transaction();
			transaction.start();
			if (revaultingSession != null) {
				// The session is locked before it is restored, so the status change is made on the
				// latest stored row and cannot interleave with another run's update.
				PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
				revaultingSession = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
				SchedStatusInfo instanceStatus = revaultingSession.getInstanceStatus();
				// A session without a status gets a new EXECUTING status; an existing one is
				// changed in place.
				if (instanceStatus == null) {
					instanceStatus = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
					revaultingSession.setInstanceStatus(instanceStatus);
				} else {
					// set status to executing
					instanceStatus.setCode("EXECUTING");
				}
				PersistenceServerHelper.manager.update(revaultingSession);
			}
			// The EXECUTING status is committed here, before the long finder steps, so the session
			// lock is held only briefly. Clearing the reference stops the finally block from
			// rolling back a committed transaction.
			transaction.commit();
			transaction = null;

			//update revault process count
			updateNumElemInRevSession(revaultingSession, 1, false, false);

			// A fresh sequence value per run, handed to every finder so the items it selects
			// belong to this run.
			long revaultSessionId = Long.parseLong(PersistenceHelper.manager.getNextSequence(wt.fv.CurrentCounterValueSeq.class));
			logger.debug("Revaulting: assigned Session Id ( " + revaultSessionId + " )to the process.");
			long start = 0;
			long end = 0;
			QueryResult theQueryResult = null;
			FvTimer timer = new FvTimer();
			if (forceOneVault) {
				logger.debug("Running in \"forced Vaulting\" mode");
				String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
				RevaultFinderActionForceToSingleVault theFinderAction = new RevaultFinderActionForceToSingleVault(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, null);
				timer.endTimer("Finder.  Retrieved all force to vault");

			} else {
				logger.debug("Running in \"General Vaulting\" mode");

				contentHolderClassObjectTypesinVault = FvHelper.findContentHolderTypesinVault(forceOnVault);
				contentClassObjectTypesinVault = FvHelper.findAllContHolderClasses(forceOnVault);
				// The vault-to-target or vault-to-PDS step and the cur-to-other step use the
				// content holder types found in the vault. The other-to-cur and PDS-to-vault steps
				// use all holder classes found for it.
				Vector vaultToTargetVaultFor = contentHolderClassObjectTypesinVault;
				Vector curVaultToOtherVaultsFor = contentClassObjectTypesinVault;

				// when all content is kept in vaults, items of a vault that is not the
				// default target for system objects are moved to that default target vault
				if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {
					String eventName;
					// A vault that is itself the default system target has nothing to send to it,
					// so this step is skipped.
					if (forceOnVault.isDefaultTargetForSystemObjects() == false) {
						eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
						RevaultFinderActionVaultToTargetForSiteVault theFinderAction = new RevaultFinderActionVaultToTargetForSiteVault(forceOnVault, revaultSessionId);
						timer.startTimer();
						totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession,
								vaultToTargetVaultFor);
						timer.endTimer("Finder. Retrieved all of VaultToTargetForSite");
					}
				} else {
					String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToPDS");
					RevaultFinderActionVaultToPDS theFinderAction = new RevaultFinderActionVaultToPDS(forceOnVault, revaultSessionId);

					timer.startTimer();
					totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, vaultToTargetVaultFor);
					timer.endTimer("Finder. Retrieved all vaultToPDS");
				}

				String eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
				RevaultFinderActionOtherVaultsToCurVault theFinderAction = new RevaultFinderActionOtherVaultsToCurVault(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, curVaultToOtherVaultsFor);
				timer.endTimer("Finder. Retrieved all OtherVaults->CurVault");

				eventName = new String("wt.fv.RevaultElemMover.moveItemVaultToVault");
				RevaultFinderActionCurVaultToOtherVaults theFinderActionOthers = new RevaultFinderActionCurVaultToOtherVaults(forceOnVault, revaultSessionId);
				timer.startTimer();
				totalOperationsQueued += revaultStep(theFinderActionOthers, revaultSessionId, eventName, totalOperationsQueued, revaultingSession,
						contentHolderClassObjectTypesinVault);
				timer.endTimer("Finder. Retrieved all CurVault->OtherVaults");

				eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
				Vector pdsToVaultFor = contentClassObjectTypesinVault;
				RevaultFinderActionPDSToVault actionPDS = new RevaultFinderActionPDSToVault(forceOnVault, revaultSessionId);

				timer.startTimer();
				totalOperationsQueued += revaultStep(actionPDS, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, pdsToVaultFor);
				timer.endTimer("Finder. Retrieved all PDSToVault");
			}
			// This step runs in forced and general mode alike, but only for the vault that is the
			// default target for system objects.
			if (forceOnVault.isDefaultTargetForSystemObjects()) {
				if (FvProperties.USE_VAULT_FOR_ALL_CONTENT) {

					String eventName = new String("wt.fv.RevaultElemMover.moveItemPDSToVault");
					RevaultFinderActionPDSToTargetForSiteVault theFinderAction = new RevaultFinderActionPDSToTargetForSiteVault(forceOnVault, revaultSessionId);
					timer.startTimer();
					totalOperationsQueued += revaultStep(theFinderAction, revaultSessionId, eventName, totalOperationsQueued, revaultingSession, null);
					timer.endTimer("Finder. Retrieved all PDSToTargetForSiteVault");
				}
			}
			if (logger.isDebugEnabled()) {
				// The session is re-read here only to choose the log message, so this lookup
				// happens only with debug logging on.
				if (!isAbortRevaulting(revaultingSession)) {
					logger.debug("Revaulting process finished at " + new Date() + " on vault: " + forceOnVault.getName());
					logger.debug("Total number of execution items queued: " + totalOperationsQueued);
				} else {
					logger.debug("Revaulting process aborted at " + new Date() + " on vault: " + forceOnVault.getName());
					logger.debug("Total number of execution items queued: " + totalOperationsQueued);
				}
			}
		} catch (Throwable t) {
			exception = true;
			logger.error(t.getLocalizedMessage(), t);
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
			//update revault process count
			updateNumElemInRevSession(revaultingSession, -1, true, exception);
		}
	}

	// adds incValue to the run count of the session and, once revaulting completed,
	// lets the session check for its completion
	private RevaultingSession updateNumElemInRevSession(RevaultingSession revaultingSession, int incValue, boolean revaultCompleted, boolean abortStatus)
			throws WTException {
		if (revaultingSession == null) {
			return null;
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			// Lock, then restore, then add: with concurrent runs each increment applies to the
			// current count, e.g. two runs starting from 0 leave 2.
			PersistenceServerHelper.manager.lock(revaultingSession, FvProperties.REVAULTING_LOCK_TIME, 1);
			revaultingSession = (RevaultingSession) PersistenceServerHelper.manager.restore(revaultingSession);
			revaultingSession.setTotalRuns(revaultingSession.getTotalRuns() + incValue);
			if (revaultCompleted) {
				// Only the final call of a run asks the session to decide whether it is complete.
				revaultingSession.checkForCompletition(abortStatus);
			}
			revaultingSession = (RevaultingSession) PersistenceHelper.manager.save(revaultingSession);
			trx.commit();
			trx = null;
		} catch (WTException ex) {
			logger.warn(ex.getMessage(), ex);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return revaultingSession;
	}

	/**
	 * The mount is locked and re-read so the INVALID status and timestamp are written onto its
	 * current stored state.
	 */
	private void markMountInvalid(FvMount mount) throws WTException {
		FvMountStatus status = FvMountStatus.INVALID;
		Transaction t = new Transaction();
		try {
			t.start();
			PersistenceServerHelper.manager.lock(mount);
			FvMount cur = (FvMount) PersistenceServerHelper.manager.restore(mount);
			cur.setStatus(status);
			cur.setLastStatusUpdateTime(new Timestamp(System.currentTimeMillis()));
			PersistenceServerHelper.manager.update(cur);
			t.commit();
			t = null;
		} finally {
			if (t != null) {
				t.rollback();
			}
		}
	}

	private void invalidateMountSet(QueryResult qr) throws WTException {
		invalidateMountSet(qr, false);
	}

	/**
	 * With unwrap set, each row is an array whose first element is the mount; otherwise each row
	 * is the mount itself. Mounts are marked one by one, each in its own transaction, so a failure
	 * leaves earlier ones already invalid.
	 */
	private void invalidateMountSet(QueryResult qr, boolean unwrap) throws WTException {
		FvMount item = null;
		while (qr.hasMoreElements()) {
			if (unwrap) {
				item = (FvMount) ((Persistable[]) qr.nextElement())[0];
			} else {
				item = (FvMount) qr.nextElement();
			}
			markMountInvalid(item);
		}
	}
}
