package wt.content;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import org.apache.log4j.Logger;
import wt.enterprise.EnterpriseServiceEvent;
import wt.events.KeyedEvent;
import wt.events.KeyedEventListener;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.facade.scm.ScmFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.fc.delete.DeleteManagerEvent;
import wt.fv.FileFolder;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.servlet.ServletState;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlServiceEvent;
import wt.vc.wip.WorkInProgressServiceEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fv.StandardFvService;
import wt.identity.IdentityFactory;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectIsStaleException;
import wt.pom.TransactionListener;
import wt.session.SessionMgr;
import wt.wait.WaitService;
import wt.fv.FvItem;
import wt.fv.StoredItem;
import wt.fv.master.MasteredOnReplicaItem;
import wt.fv.uploadtocache.CachedChapteredContentDescriptor;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.method.MethodContext;
import wt.session.SessionServerHelper;
import java.util.Arrays;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteMethodServer;
import wt.ownership.OwnershipHelper;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.SourceIdJoinCondition;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import java.util.List;
import wt.access.AccessControlHelper;
import wt.container.batch.AddAssertion;
import wt.container.batch.Assertion;
import wt.container.batch.RemoveAssertion;
import wt.container.batch.ReplaceAssertion;
import wt.container.batch.TransactionContainer;
import wt.fc.IdentityCollationKeyFactory;
import wt.pom.PersistentObjectManager;
import wt.util.SortedEnumeration;
import java.util.Collection;
import wt.fc.ObjectVector;
import wt.fc.PersistInfo;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.CollectionContainsDeletedException;
import wt.fc.collections.WTValuedHashMap;
import wt.pds.DatabaseInfoUtilities;
import wt.pds.StatementSpec;
import wt.query.FromClause;
import wt.query.NavigateSpec;
import wt.query.OrderBy;
import wt.query.TableColumn;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.fc.Link;
import wt.fv.FvHelper;
import wt.fv.master.MasterServerHelper;
import wt.fv.master.PreferencesModel;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.intersvrcom.Site;
import wt.representation.RepresentationHelper;
import java.util.HashSet;
import wt.fc.collections.CollectionsServerHelper;
import wt.pom.DeadlockDetectedException;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import org.apache.log4j.Level;
import wt.conflict.ConflictElement;
import wt.enterprise.CopyRules;
import wt.fc.collections.WTList;
import wt.fv.uploadtocache.UploadToCacheHelper;
import wt.pom.ObjectLockedException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import java.util.StringTokenizer;
import wt.query.ConstantExpression;
import wt.query.ExistsExpression;
import wt.query.NegatedExpression;
import wt.query.QueryException;
import wt.query.SQLFunction;
import wt.query.SubSelectExpression;
import wt.query.TableExpression;
import wt.vc.Iterated;
import wt.fv.contentmover.ContentMover;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.master.ReplicatedItem;
import wt.session.SessionHelper;
import wt.vc.VersionControlException;
import wt.vc.Versioned;
import wt.fc.BinaryLink;

/**
 * Server-side content service. At startup it subscribes to persistence, versioning and workspace
 * events, and it raises vetoable events around uploads and downloads.
 */
public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable {

	private static final String RESOURCE = "wt.content.contentResource";
	private static final String CLASSNAME = StandardContentService.class
			.getName();
	/**
	 * Formats mapped to this type trigger the servlet-context lookup in getMimeType.
	 */
	private final String UNKNOWNMIME = "x-unknown/x-unknown";

	private static long previousOldFolderId = -1L;
	private static long previousNewFolderId = -1L;
	private static FileFolder previousNewFolder = null;

	public static String WORKSPACE_KEY_IN_METHOD_CONTEXT_CACHE = "@jsample$";

	// Debugging Logger object
	private static Logger logger = LogR.getLogger("wt.content");

	public static String OLD_WF_UPLOAD = "OLD_WF_UPLOAD";

	/**
	 * A fresh Object compares only by identity, so no other key can equal it.
	 */
	private static final Object CONTENT_HOLDERS_BEING_DELETED_KEY = new Object();

	private static final String EVENT_NO_THROW_KEY = "NOTHROW";

	private static boolean DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS;

	private final static boolean CONTENT_ITEM_DEBUG = false;

	public void newContentServiceSvr(ContentHolder contentHolder,
			ApplicationData applicationData) throws WTException,
			WTPropertyVetoException {
	}

	private static boolean USE_CONTENT_IDENTITY = true;

	private static boolean DEBUG = false;

	private static boolean POLL_DEBUG = false;

	private static boolean WAIT_DEBUG = false;

	private static boolean USE_PRIMARY = true;

	private static boolean VALID_EMPTY_FILE = false;

	private static final String LOCK = "wt.content.operation";

	private String HTTP_CLASS = "wt.content.ContentHttp";

	private String CONTENT_TMP_FILE_BASE = "C:\\temp";

	private int IMPORT_NUMBER = 10;

	private int UPLOAD_TIME_OUT = 600;

	private int DOWNLOAD_TIME_OUT = 600;

	private int JOINIDS_CHUNKSIZE = 50;

	private int POM_CHUNKSIZE = 500;

	private static Vector SERVER_FORMAT_NAMES = null;

	private static Hashtable FORMAT_NAME_MAP = null;

	private static Hashtable FORMAT_ID_MAP = null;

	private static Hashtable INDEXABLE_MAP = null;

	private static Hashtable MIME_TYPE_MAP = null;

	private static Hashtable EXTENSION_MAP = null;

	private static Hashtable DATA_FORMAT_MAP = new Hashtable();

	private static Hashtable notifiers = new Hashtable();

	/**
	 * Loaded once at class initialization with the context locale of that moment.
	 */
	private static ResourceBundle messagesResource = ResourceBundle.getBundle(
			RESOURCE, WTContext.getContext().getLocale());

	private KeyedEventListener listener;

	private KeyedEventListener multiObjectListener;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Property loading must succeed before any listener is registered; a failure aborts startup as
	 * a ManagerException.
	 */
	protected void performStartupProcess() throws ManagerException {
		try {
			initProperties();
		} catch (WTException wte) {
			throw new ManagerException(wte.toString());
		} catch (IOException ioe) {
			throw new ManagerException(ioe.toString());
		}

		listener = new ContentEventListener(getConceptualClassname());
		multiObjectListener = new ContentEventMultiObjectListener(
				getConceptualClassname());

		ManagerService manager = getManagerService();
		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("CLEANUP_LINK"));

		manager.addEventListener(multiObjectListener, VersionControlServiceEvent
				.generateEventKey("NEW_ITERATION"));
		manager.addEventListener(multiObjectListener, WorkInProgressServiceEvent
				.generateEventKey("PRE_CONVERT_CHECKOUT"));

		manager.addEventListener(multiObjectListener, EnterpriseServiceEvent
				.generateEventKey("POST_COPY"));

		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("PRE_STORE"));
		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("POST_STORE"));
		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("POST_MODIFY"));
		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("POST_DELETE"));
		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("PRE_DELETE"));
		manager.addEventListener(multiObjectListener, WorkInProgressServiceEvent
				.generateEventKey("POST_CHECKIN"));

		manager.addEventListener(multiObjectListener, PersistenceManagerEvent
				.generateEventKey("REMOVE"));

		// Only listen for Read Event if in debug mode
		if (logger.isDebugEnabled())
			manager.addEventListener(listener, ContentServiceEvent
					.generateEventKey("READ_CONTENT"));

		// inflate the data formats of format content holders in query results
		manager.addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object event)
							throws WTException {
						PersistenceManagerEvent pme = (PersistenceManagerEvent) event;
						QueryResult rtn = pme.getQueryResult();
						// Formats are inflated only when the query's display attributes ask for
						// content inflation. A null format is skipped.
						if (StandardPersistenceManager.requiresInflate(
								"wt.content", pme.getDisplayAttributes())) {
							while (rtn.hasMoreElements()) {
								Object obj = rtn.nextElement();
								if (obj instanceof FormatContentHolder) {
									DataFormatReference dfr = ((FormatContentHolder) obj)
											.getFormat();
									if (dfr != null)
										dfr.inflate();
								}
							}
							// The loop above consumed the result, so it is reset to let the caller
							// read it from the start again.
							rtn.reset();
						}
					}
				}, PersistenceManagerEvent
						.generateEventKey("INFLATE_RESULT"));

		// Listener for content holders made unrestorable
		manager.addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object event)
							throws WTException {
						// Only ContentHolder targets are handled; other deleted objects are
						// ignored.
						Object obj = ((KeyedEvent) event).getEventTarget();
						if (obj instanceof ContentHolder) {
							postMakeUnrestorable((ContentHolder) obj);
						}
					}
				}, DeleteManagerEvent
						.generateEventKey("POST_MAKE_UNRESTORABLE"));
	}

	/**
	 * Registers the events on the manager service.
	 *
	 * @param manager
	 *            The service being initialized.
	 */
	public void registerEvents(ManagerService manager) {
		logger
				.debug("ContentService: REGISTERING EVENTS");
		// Declares the five content events so listeners can subscribe to them by key.
		manager.addEventBranch(ContentServiceEvent.generateEventKey("PRE_UPLOAD"),
						ContentServiceEvent.class.getName(),
						"PRE_UPLOAD");
		manager.addEventBranch(ContentServiceEvent.generateEventKey("POST_UPLOAD"),
						ContentServiceEvent.class.getName(),
						"POST_UPLOAD");
		manager.addEventBranch(ContentServiceEvent.generateEventKey("PRE_DOWNLOAD"),
						ContentServiceEvent.class.getName(),
						"PRE_DOWNLOAD");
		manager.addEventBranch(ContentServiceEvent.generateEventKey("POST_DOWNLOAD"),
						ContentServiceEvent.class.getName(),
						"POST_DOWNLOAD");
		manager.addEventBranch(ContentServiceEvent.generateEventKey("READ_CONTENT"),
				ContentServiceEvent.class.getName(),
				"READ_CONTENT");
	}

	/**
	 * Wraps the holder and its application data in a ContentServiceEvent. Listeners veto by
	 * throwing.
	 */
	protected void dispatchVetoableEvent(String event_name,
			ContentHolder content_holder, ApplicationData app_data)
			throws WTException, WTPropertyVetoException {
		logger
				.debug("DEBUG: ContentService - dispatchVetoableEvent event = "
						+ event_name);
		ContentServiceEvent cs_event = new ContentServiceEvent(this,
				event_name, content_holder, app_data);
		dispatchVetoableEvent(cs_event, false);
	}

	/**
	 * Constructs and returns a new StandardContentService.
	 *
	 * @return A new StandardContentService
	 */
	public static StandardContentService newStandardContentService()
			throws WTException {
		// The instance must be initialized before use, which is why this factory is used rather
		// than the constructor.
		StandardContentService instance = new StandardContentService();
		instance.initialize();
		return instance;
	}

	public HttpContentOperation getHttpContentOperation(ObjectIdentifier id)
			throws ContentException, WTException {
		HttpContentOperation op = (HttpContentOperation) PersistenceServerHelper.manager
				.restore(id);
		// A missing operation is reported with message key "5" instead of returning null.
		if (op == null)
			throw new ContentException(RESOURCE, contentResource.OPERATION_NOT_FOUND, null);

		return op;
	}

	public HttpOperationItem getHttpOperationItem(ObjectIdentifier id)
			throws WTException {
		HttpOperationItem hi = (HttpOperationItem) PersistenceServerHelper.manager
				.restore(id);

		if (hi == null)
			throw new ContentException(RESOURCE, contentResource.OPERATION_NOT_FOUND, null);

		return hi;
	}

	public InputStream findContentStream(ApplicationData app_data)
			throws WTException {
		InputStream ret = null;
		Streamed streamed = null;
		ContentHolder holder = app_data.getHolderLink().getContentHolder();

		long fileSize = 0;
		try {
			if (app_data.getStreamData().isObjectInflated()) {
				streamed = (Streamed) app_data.getStreamData().getObject();
			} else {
				streamed = (Streamed) PersistenceHelper.manager.refresh(app_data
						.getStreamData().getObjectId());
			}
		} catch (ObjectNoLongerExistsException onlee) {
			app_data = (ApplicationData) PersistenceHelper.manager
					.refresh(app_data);
			streamed = (Streamed) PersistenceHelper.manager.refresh(app_data
					.getStreamData().getObjectId());
		}

		if (logger.isDebugEnabled()) {

			logger.debug(
					"CONTENT_ITEM_DEBUG: findContentStream(): Start: "
							+ "\n\t AppData with id = "
							+ PersistenceHelper.getObjectIdentifier(app_data)
							+ " FileName = " + app_data.getFileName()
							+ ", Streamed = "
							+ app_data.getStreamData().getObjectId()
							+ ", ContentHolder = "
							+ PersistenceHelper.getObjectIdentifier(holder));
		}

		try {
			// Listeners may veto the download by throwing; the veto reaches the caller as a
			// ContentException. writeContentStream dispatches PRE_DOWNLOAD itself before calling
			// here, so its listeners see the event twice per call.
			dispatchVetoableEvent("PRE_DOWNLOAD", holder,
					app_data);
		} catch (WTPropertyVetoException wtpve) {
			throw new ContentException(wtpve);
		}

		if (logger.isDebugEnabled()) {

			logger.debug(
					"CONTENT_ITEM_DEBUG: findContentStream(): End: "
							+ "\n\t AppData with id = "
							+ PersistenceHelper.getObjectIdentifier(app_data)
							+ " FileName = " + app_data.getFileName()
							+ ", Streamed = "
							+ PersistenceHelper.getObjectIdentifier(streamed)
							+ ", ContentHolder = "
							+ PersistenceHelper.getObjectIdentifier(holder));
		}

		fileSize = app_data.getFileSize();
		// If the stored stream has no size recorded but the application data has one, the stream
		// takes it before retrieval; for example stream 0 and app data 2048 gives the stream 2048.
		// This is only set in memory here.
		if (streamed.getFileSize() == 0 && fileSize != 0) {
			streamed.setFileSize(fileSize);
		}

		ret = streamed.retrieveStream();

		// Before returning to SCM add actual filesize to the ApplicationData
		if (ScmFacade.getInstance().isInstalled()
				&& ScmFacade.getInstance().isScmSpecData(app_data)) {
			try {
				app_data.setFileSize(streamed.getFileSize());
			} catch (PropertyVetoException pve) {
				throw new WTException(pve);
			}
		}

		long appDataFileSize = app_data.getFileSize();
		long streamedFileSize = streamed.getFileSize();
		// Quarantine needs both sizes positive and different; 2048 against 2000 quarantines, while
		// a 0 on either side skips the check. The download-attempt hook runs after quarantining,
		// and the stream is still returned unless one of these calls throws.
		if (streamedFileSize > 0 && appDataFileSize > 0
				&& streamedFileSize != appDataFileSize) {
			QuarantinedContentManager.getQuarantinedContentManager()
					.quarantineContent_SizeInconsistency(streamed);
			QuarantinedContentManager.getQuarantinedContentManager()
					.onQuarantinedContentDownloadAttempt(streamed);
		}
		// Callers never receive null; a missing stream becomes an empty one.
		if (ret == null) {
			logger.debug("Found is null. Returning empty input stream.");
			ret = new ByteArrayInputStream(new byte[0]);
		}

		return ret;
	}

	public void writeContentStream(ApplicationData app_data, String path)
			throws WTException, IOException {

		ContentHolder holder = app_data.getHolderLink().getContentHolder();
		FileOutputStream fos = null;
		int bytes_read = 0;

		logger.debug("CONTENT_ITEM_DEBUG: writeContentStream(): Start: "
						+ "\n\t AppData with id = "
						+ PersistenceHelper.getObjectIdentifier(app_data)
						+ " FileName = "
						+ app_data.getFileName()
						+ ", Streamed = "
						+ (app_data.getStreamData() == null ? "null" : app_data
								.getStreamData().getObjectId().toString())
						+ ", ContentHolder = "
						+ PersistenceHelper.getObjectIdentifier(holder));

		// Pre-Download event.
		try {
			dispatchVetoableEvent("PRE_DOWNLOAD", holder,
					app_data);
		} catch (WTPropertyVetoException wtpve) {
			throw new ContentException(wtpve);
		}

		// 1kb buffer size.
		byte[] data = new byte[1024];
		// The content stream is opened before the try, so it is still closed if the output file
		// cannot be created.
		InputStream fis = findContentStream(app_data);

		try {
			// An existing file at path is truncated and overwritten.
			fos = new FileOutputStream(path);
			while ((bytes_read = fis.read(data, 0, data.length)) >= 0) {
				fos.write(data, 0, bytes_read);
			}
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.warn(e.getMessage());
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.debug(e.getMessage(), e);
				}
			}
		}

		// Post-Download event.
		try {
			dispatchVetoableEvent("POST_DOWNLOAD", holder,
					app_data);
		} catch (WTPropertyVetoException wtpve) {
			throw new ContentException(wtpve);
		}

		logger.debug("CONTENT_ITEM_DEBUG: writeContentStream(): End: "
						+ "\n\t AppData with id = "
						+ PersistenceHelper.getObjectIdentifier(app_data)
						+ " FileName = "
						+ app_data.getFileName()
						+ ", Streamed = "
						+ (app_data.getStreamData() == null ? "null" : app_data
								.getStreamData().getObjectId().toString())
						+ ", ContentHolder = "
						+ PersistenceHelper.getObjectIdentifier(holder));

	}

	public HttpContentOperation updateStatus(HttpContentOperation o,
			HttpOperationStatus status) throws WTException, PropertyVetoException {

		try {
			logger.debug("DEBUG: updateStatus enter");

			// Download operations are reloaded first, so the new status is written over the latest
			// stored state.
			if (o.getOperation().equals(HttpOperationType.DOWNLOAD)) {
				o = (HttpContentOperation) PersistenceHelper.manager.refresh(o);
			}
			o.setOperationStatus(status);

			PersistenceServerHelper.manager.update(o);

			logger.debug("DEBUG: updateOperationStatus returning status = "
					+ o.getOperationStatus().toString());

		} // try
		catch (PersistenceException pe) {
		} // catch

		return o;
	} // updateStatus

	public HttpContentOperation updateStatus(HttpContentOperation o,
			HttpOperationItem item, HttpOperationStatus status)
			throws WTException, PropertyVetoException {

		try {
			item.setItemStatus(status);
			item = (HttpOperationItem) PersistenceHelper.manager.save(item);

			// Download operations are reloaded and their item statuses re-read, so the
			// completeness check sees the item saved just above.
			if (o.getOperation().equals(HttpOperationType.DOWNLOAD)) {
				o = (HttpContentOperation) PersistenceHelper.manager.refresh(o);
				// Need an update if refresh was done above, this keeps the latest
				// statuses
				o = getHttpContentOperationStatuses(o);
			}
			Enumeration items_e = ContentHelper.getStatusList(o).elements();

			// A COMPLETE item completes the operation once all its items are complete.
			if (status.equals(HttpOperationStatus.COMPLETE)) {
				boolean complete = true;

				logger
						.debug("DEBUG: status complete - checking if whole operation is done");

				while (items_e.hasMoreElements()) {
					HttpOperationItem tempitem = (HttpOperationItem) items_e
							.nextElement();
					logger.debug("DEBUG: status of this item is - "
							+ tempitem.getItemStatus().toString());

					if (!tempitem.getItemStatus().equals(
							HttpOperationStatus.COMPLETE)) {
						complete = false;
						break;
					} // if
				} // while

				if (complete) {
					o = updateStatus(o, HttpOperationStatus.COMPLETE);
				} // if
			} // if
			else if (!status.equals(o.getOperationStatus())
					&& !status.equals(HttpOperationStatus.IGNORE)) {
				o.setOperationStatus(status);
				PersistenceServerHelper.manager.update(o);

			} // else
		} // try
		catch (PersistenceException pe) {
		} // catch

		return o;
	} // updateStatus

	/**
	 * Marks the operation FAILED in one transaction. Items already COMPLETE keep their status and
	 * all others become FAILED. Clearing tx after commit lets the finally block roll back only
	 * when the commit was never reached.
	 */
	public HttpContentOperation updateStatusAsFailed(
			HttpContentOperation httpcontentoperation) throws WTException,
			PropertyVetoException {
		HttpContentOperation tempo_final = null;
		Transaction tx = new Transaction();
		try {
			tx.start();
			logger.debug("Attempting to save HttpContentOperation "
					+ "with a failed status");
			HttpContentOperation tempo = (HttpContentOperation) PersistenceHelper.manager.refresh(httpcontentoperation);
			tempo = getHttpContentOperationStatuses(tempo);
			tempo.setOperationStatus(HttpOperationStatus.FAILED);
			Vector items = ContentHelper.getStatusList(tempo);
			Enumeration e = items.elements();
			while (e.hasMoreElements()) {
				logger.debug("Attempting to save HttpOperationItem "
						+ "with a failed status");
				HttpOperationItem item = (HttpOperationItem) e.nextElement();
				if (!item.getItemStatus().equals(
						HttpOperationStatus.COMPLETE)) {
					item.setItemStatus(HttpOperationStatus.FAILED);
					item = (HttpOperationItem) PersistenceHelper.manager
							.save(item);
				}
			}
			tempo_final = (HttpContentOperation) PersistenceHelper.manager
					.save(tempo);
			tx.commit();
			tx = null;
		} finally {
			if (tx != null) {
				tx.rollback();
			}

		}
		return tempo_final;
	}

	public Enumeration getHtmlFormatNames() throws WTException {
		// The names are cached on the first call, and later calls reuse that list.
		if (SERVER_FORMAT_NAMES == null) {
			SERVER_FORMAT_NAMES = getFormatNames();
		}

		return SERVER_FORMAT_NAMES.elements();

	}

	public String getMimeType(ApplicationData app_data) throws WTException {
		// Format data is cached on first use and looked up by the format's object id.
		if (MIME_TYPE_MAP == null) {
			logger.debug("DEBUG: hashtable is null");
			cacheDataFormatInfo();
		}
		String type = (String) MIME_TYPE_MAP.get(new Long(app_data
				.getFormat().getObjectId().getId()));
		// if the mime type is unknown see if the servlet context can get the
		// mime type or not.
		if (type.equals(UNKNOWNMIME)) {
			ServletContext context = ServletState.getServletContext();
			if (context != null) {
				String mimeType = context.getMimeType(app_data.getIdentity());
				logger
						.debug("The mime type is x-unknown/x-unknown so getting the mimeType from ServletContext. "
								+ "The mime type is: " + mimeType);
				if (mimeType != null) {
					type = mimeType;
				}
			}
		}
		return type;
	}

	public ApplicationData updateContent(ContentHolder holder,
			ApplicationData app_data, String path) throws WTException,
			PropertyVetoException, IOException, FileNotFoundException {
		logger.debug("DEBUG: updateContent enter");
		logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Start: "
						+ "\n\t AppData with id = "
						+ PersistenceHelper.getObjectIdentifier(app_data)
						+ " FileName = "
						+ app_data.getFileName()
						+ ", Streamed = "
						+ (app_data.getStreamData() == null ? "null" : app_data
								.getStreamData().getObjectId().toString())
						+ ", ContentHolder = "
						+ PersistenceHelper.getObjectIdentifier(holder));

		ApplicationData ret_data = null;
		// Access is checked before the file is opened, so a denied caller never reads it.
		checkModifyAccess(holder, app_data);
		File tfile = new File(path);
		InputStream file_is = new FileInputStream(path);

		// A file with no bytes available is rejected with message key "6" unless VALID_EMPTY_FILE
		// is set, and it is false here.
		if (file_is == null
				|| (file_is.available() == 0 && !VALID_EMPTY_FILE)) {
			if (null != file_is) {
				try {
					file_is.close();
				} catch (IOException e) {
					logger.debug(e.getMessage());
				}
			}
			Object[] params = { path };
			throw new ContentException(RESOURCE, contentResource.NO_CONTENT, params);
		} else {

			// Only the last path component is stored as the file name; for example
			// "/tmp/report.pdf" gives "report.pdf".
			app_data.setFileName(tfile.getName());
			app_data.setUploadedFromPath(path);
			Transaction tx = new Transaction();
			// The content update and the summary contribution commit or roll back together. The
			// input stream is closed in either case.
			try {
				tx.start();

				app_data.setUploadedFromPath(path);
				ret_data = updateContent(holder, app_data, file_is);
				ModifyContentSummaryEvent event = ModifyContentSummaryEvent
						.getSummaryEvent();
				// A contribution is made only when a summary event is active and the holder is
				// Notifiable.
				if (event != null && holder instanceof Notifiable) {
					event.contribute((Notifiable) holder, ret_data
							.getFileName(), "ADD_CONTENT_ITEM");
				}
				tx.commit();
				tx = null;
			} finally {
				if (tx != null) {
					tx.rollback();
				}
				if (null != file_is) {
					try {
						file_is.close();
					} catch (IOException e) {
						logger.debug(e.getMessage());
					}
				}
			}

			logger.debug("CONTENT_ITEM_DEBUG: updateContent(): End: "
							+ "\n\t AppData with id = "
							+ PersistenceHelper.getObjectIdentifier(ret_data)
							+ " FileName = "
							+ ret_data.getFileName()
							+ ", Streamed = "
							+ (ret_data.getStreamData() == null ? "null"
									: ret_data.getStreamData().getObjectId()
											.toString())
							+ ", ContentHolder = "
							+ PersistenceHelper.getObjectIdentifier(holder));

			logger.debug("DEBUG: updateContent returning");
			return ret_data;
		}
	}

	public ApplicationData updateContent(ContentHolder holder,
			ApplicationData data, CachedContentDescriptor data_descriptor)
			throws WTException, PropertyVetoException {
		return updateContent(holder, data, data_descriptor, true);
	}

	public URLData updateContent(ContentHolder holder, URLData url)
			throws WTException, PropertyVetoException {
		return updateContent(holder, url, null);
	}

	
	
    public URLData updateContent( ContentHolder holder, URLData appData, Map extra ) 
			throws WTException, PropertyVetoException
    {	
		// The primary check runs before access is checked and before the transaction starts.
		if( appData.getRole() != null )
			if (appData.getRole().equals(ContentRoleType.PRIMARY)) {
				if( checkForPrimary(holder,appData) )
					throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
			}
			
		checkModifyAccess( holder, appData );
		
		Transaction trx = new Transaction ();
		
		try {
		
			trx.start();
	
			// Decided before the save, which makes the item persistent; only a new item gets a
			// holder link.
			boolean newLink = false;

			if ( !PersistenceHelper.isPersistent(appData) ) {
				newLink = true;
			}

			setFormat( appData );
			if (appData.getRole() == null) {
				appData.setRole( ContentRoleType.SECONDARY );
			}
			
			// get principal from session
			WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
			
			// get createdby and modifiedby from Map
			WTPrincipalReference createdBy = WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
			WTPrincipalReference modifiedBy = WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
			
			// The session principal is the default; "createdBy" and "modifiedBy" entries override
			// it only when they hold a WTPrincipalReference, and any other value is ignored.
			if (extra != null) {
				Object createdByObject = (Object)extra.get("createdBy");
				if (createdByObject instanceof WTPrincipalReference) {
					createdBy = (WTPrincipalReference)createdByObject;
				}
				Object modifiedByObject = (Object)extra.get("modifiedBy");
				if (modifiedByObject instanceof WTPrincipalReference) {
					modifiedBy = (WTPrincipalReference)modifiedByObject;
				}
			}
			logger.debug("createdBy = " + createdBy);
			logger.debug("modifiedBy = " + modifiedBy);
			
			appData.setCreatedBy(createdBy);
			appData.setModifiedBy(modifiedBy);
			appData = (URLData)PersistenceHelper.manager.save( appData );

			if ( newLink ) {
				HolderToContent link = HolderToContent.newHolderToContent( holder, appData );
				link = (HolderToContent)PersistenceHelper.manager.store( link );
			}
			
			//fire the event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (holder instanceof Notifiable)) {
				event.contribute( (Notifiable)holder, appData.getUrlLocation(), "ADD_CONTENT_ITEM");
			}

			trx.commit();
			// Clearing the reference after commit keeps the finally block from rolling back; any
			// exception before this point rolls back.
			trx = null;
		}
		finally {
			if ( trx != null )
				trx.rollback();
		}
		
		return appData;
	}

	
	public ApplicationData updateContent( ContentHolder holder, ApplicationData appData, InputStream inStream )
			throws WTException, PropertyVetoException, IOException, FileNotFoundException
	{
		ApplicationData content = this.updateContent
			( holder, appData, inStream, true );
		
		return content;
	}

	
	/**
	 * Groups primary items by holder for the array form of the check; keys are items and values
	 * are their holders. Example: A(primary, H1), B(secondary, H1), C(primary, H2) gives rows [H1,
	 * {A}] and [H2, {C}]. Items with a null role are skipped, and an item is its own table key, so
	 * a repeated item counts once.
	 */
	private boolean checkForPrimary( WTKeyedHashMap appDatas ) 
			throws WTException, PropertyVetoException
	{
		int i=0;
		Iterator iter = appDatas.wtKeySet().persistableIterator();
		
		// loop through appData and get primaries
		// add to a hashmap by holder id
		HashMap holders = new HashMap();
		
		while( iter.hasNext() ) {
			
			ApplicationData appData = (ApplicationData)iter.next();
			
			if( appData.getRole() != null )
				if (appData.getRole().equals(ContentRoleType.PRIMARY)) {
				
					// get holder
					ContentHolder h = (ContentHolder) appDatas.get(appData); 
					Hashtable adTable = (Hashtable) holders.get(h);
					
					if (adTable == null) {
						
						adTable = new Hashtable();
						adTable.put(appData, appData);
						holders.put(h, adTable);
						
					} else {
						
						adTable.put(appData, appData);
						
					}
								
				}
			
		}
		
		// need to convert hashmap to array of 2-d objects
		// object[j][0] = contentholder
		// object[j][1] = hashtable of appdata primaries
		Object [][] contentHolders = new Object[holders.size()][2];
		
		for( Object ch : holders.keySet() ) {
			
			contentHolders[i][0] = ch;
			contentHolders[i][1] = holders.get(ch);
			i++;
			
		}
		
		return checkForPrimary(contentHolders);
	
	}

	
	
	public WTArrayList updateContent( WTKeyedHashMap appDatas, HashMap<ApplicationData, InputStream> streams )
			throws WTException, PropertyVetoException, IOException, FileNotFoundException 
	{
		WTCollection colToDelete = new WTArrayList();
		
		boolean newLink = true;
		
		// The primary check covers the whole batch before any item is touched, so a conflict stops
		// everything and leaves nothing deleted or stored.
		if (checkForPrimary(appDatas))
			throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
		
		Iterator iter = appDatas.wtKeySet().persistableIterator();
		
		WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
		
		while( iter.hasNext() ) {
			
			ApplicationData appData = (ApplicationData)iter.next();
			
			ContentHolder holder = (ContentHolder) appDatas.get(appData);
			
			if (logger.isDebugEnabled())
				if (holder != null)
					logger.debug( "DEBUG: updateContent( ) ENTER holder = " + PersistenceHelper.getObjectIdentifier(holder));
				
			if (logger.isDebugEnabled())
				if (appData.getRole() != null)
					logger.debug( " role = " + appData.getRole().getDisplay());
			
			checkModifyAccess( holder, appData );
			
			// An item with no format, no format name or the "NONE" format is always treated as new
			// content.
			if (!appData.newContent && (appData.getFormat() == null || appData.getFormat().getFormatName()==null || appData.getFormat().getFormatName().equals("NONE")))
			{
				appData.newContent = true;
			}
			
			appData.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
			appData.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
			
			setFormat( appData );
			
			// From FV Service interface
			Streamed streamed = StandardFvService.getStreamedObject(holder);
			
			// delete the old content item if it was already stored
			if (logger.isDebugEnabled() )
				logger.debug( "DEBUG: updateContent: Is appData persistent ? = " + 
						(PersistenceHelper.isPersistent(appData) ? "true" : "false") );
	    	// A stored item is deleted and its persist info cleared, so the later batch save
	    	// inserts it as a new row; this is why every saved item below gets a fresh holder
	    	// link.
	    	if ( PersistenceHelper.isPersistent(appData) ) {
	    		try {
    				appData.getPersistInfo().setVerified(true);
	    			PersistenceHelper.manager.delete(appData);
	    		} catch (ObjectIsStaleException stale) {
	    			ApplicationData staleObj = 
	    					(ApplicationData) PersistenceHelper.manager.lockAndRefresh(appData);
	    			PersistenceHelper.manager.delete(appData);
	    		}
	    		appData.setPersistInfo(null);
	    	}
			
			// Vetoable and fired before the stream is stored, so a listener can stop the upload
			// before any bytes are written.
			dispatchVetoableEvent( "PRE_UPLOAD", holder, appData );
			
			streamed = streamed.storeStream( holder, appData, (InputStream)streams.get(appData) );
			
			if (logger.isDebugEnabled() ) {
				logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: "
						+ "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(appData) + " FileName = " + appData.getFileName() + ", Streamed = " 
						+ ((appData.getStreamData()) == null? "null" : appData.getStreamData().getObjectId().toString()) + ", ContentHolder = " 
						+ PersistenceHelper.getObjectIdentifier(holder) );
				logger.debug( "DEBUG: updateContent( ) appData fileName = "+ appData.getFileName()
						+" formatName = " +getFormatName(appData)
						+" uploadedFrom = "+appData.getUploadedFromPath()
						+ " role = " + appData.getRole() );
			}
		
			//Need to update streamed data on appData
			appData.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)streamed)));
			appData.setFileSize(streamed.getFileSize());
			setFileName( holder, appData, true );
		
			if (appData.getRole() == null) {
				logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
				appData.setRole( ContentRoleType.SECONDARY );
			}
			
			colToDelete.add(appData);
		
		}
		
		if (logger.isDebugEnabled())
			logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData");
		
		WTArrayList updatedAppData = (WTArrayList)PersistenceHelper.manager.save(colToDelete);
		
		WTCollection col = new WTArrayList();
		
		// link each saved item to its content holder
		iter = updatedAppData.persistableIterator();
		
		while( iter.hasNext() ) {
		
			ApplicationData appData = (ApplicationData) iter.next();
			
			// Every saved item gets a link, because each was just inserted as a new row.
			if ( newLink ) {
				logger.debug("DEBUG: creating link for content ...");
				col.add( HolderToContent.newHolderToContent((ContentHolder)appDatas.get(appData), appData));
			}
			
		}
		
		col = PersistenceHelper.manager.store(col);
		col.toArray(new Persistable[col.size()]);
 		
		
		iter = updatedAppData.persistableIterator();
		while (iter.hasNext()) {
		    
			ApplicationData appData = (ApplicationData) iter.next();
       	    
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			ContentHolder holder = (ContentHolder)appDatas.get(appData);  
			
			if (event != null && (holder instanceof Notifiable)) {
			    
				event.contribute( (Notifiable)holder, appData.getFileName(), "ADD_CONTENT_ITEM");
			    
			}
			
			// POST_UPLOAD fires only after all items are saved and linked.
			dispatchVetoableEvent( "POST_UPLOAD", holder, appData );
		
		}
		
		return updatedAppData;
	}

	public Aggregate updateContent( ContentHolder holder, Aggregate aggr ) 
			throws WTException, PropertyVetoException
    {
		if( aggr.getRole() != null )
			if (aggr.getRole().equals(ContentRoleType.PRIMARY)) {
				if( checkForPrimary(holder,aggr) )
					throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
			}
		
		checkModifyAccess( holder, aggr );
		
		Transaction trx = new Transaction();
		
		try {
		
			trx.start();
	
			boolean newLink = false;

			if ( !PersistenceHelper.isPersistent(aggr) ) {
				newLink = true;
			}

			// A format name is required here, unlike the other item types, because it is looked up
			// by name below.
			if ( aggr.getFormat() == null || aggr.getFormat().getFormatName() == null )
				throw new ContentException("wt.content.contentResource", contentResource.NO_FORMAT_NAME, null);

			if (aggr.getRole() == null) {
				aggr.setRole( ContentRoleType.SECONDARY );
			}
			
			logger.debug("DEBUG: updateAggregate with format = "+aggr.getFormat().getFormatName());
			aggr.setCreatedBy( WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()) );
			
			if (FORMAT_NAME_MAP == null ) {
				logger.debug("DEBUG: hashtable is null");
				cacheDataFormatInfo();
			}
    		// The format is replaced by the cached reference of that name; a name missing from the
    		// cache leaves the format null.
    		aggr.setFormat( (DataFormatReference) FORMAT_NAME_MAP.get(aggr.getFormat().getFormatName()) );
			aggr = (Aggregate)PersistenceHelper.manager.save( aggr );

			if ( newLink ) {
				HolderToContent link = HolderToContent.newHolderToContent( holder, aggr );
				link = (HolderToContent)PersistenceHelper.manager.store( link );
			}
			
			//fire the event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (holder instanceof Notifiable))
				{
				event.contribute( (Notifiable)holder, aggr.getFileName(), "ADD_CONTENT_ITEM");
				}

			trx.commit();
			trx = null;
		}
		finally {
			if ( trx != null )
				trx.rollback();
		}
		
		return aggr;
	}

	
	
	/**
     * Gets the number for import.
     * @return  The numberForImport represented as an int
     */
	public int getNumberForImport()
	{
		return IMPORT_NUMBER;
	}

	
	/**
	 * Registers a listener that wakes threads waiting on the content
	 * operation lock when the current transaction ends.
	 * <br>
	 * @param obj  
	 */
	public void initTrx(
		Persistable obj ) throws WTException
	{
		// The listener fires when the current transaction commits or rolls back.
		Transaction.addTransactionListener( new WaitNotifier(obj) );
	}

	public ApplicationData getApplicationData(
		ObjectIdentifier ioi ) throws WTException
	{
		// A null restore is reported as ContentException "21" rather than returned.
		ApplicationData appData = (ApplicationData)
			PersistenceServerHelper.manager.restore(ioi);

		if ( appData != null ) {
			return appData;
		}
		else {
			throw new ContentException("wt.content.contentResource", contentResource.ITEM_NOT_FOUND, null);
		}

	}

			

	public ContentHolder getContentHolder(
		ObjectIdentifier ioi ) throws WTException
	{
		ContentHolder holder = (ContentHolder)
			PersistenceServerHelper.manager.restore(ioi);
		if ( holder != null ) {
			return holder;
		}
		else {
			throw new ContentException("wt.content.contentResource", contentResource.HOLDER_NOT_FOUND, null);
		}
	}

	public ContentHolder getContentHolder(
		HttpContentOperation theOp ) throws WTException
	{
		logger.debug("DEBUG: getContentHolder enter");
		// Only the first holder found through OpLink is returned; none gives ContentException "4".
		QueryResult qr = PersistenceHelper.manager.navigate( theOp, "theContentHolder", OpLink.class );
		if ( qr.hasMoreElements() ) {
			logger.debug("DEBUG: getContentHolder returning ContentHolder");
			return (ContentHolder) qr.nextElement();
		}
		throw new ContentException("wt.content.contentResource", contentResource.HOLDER_NOT_FOUND, null);
	}

    public HttpContentOperation initializeNewUploads(
                ContentHolder theHolder, HttpContentOperation theOp,
                        int numberOfUploads ) throws WTException, PropertyVetoException

    {
    	boolean firstTime = true;
    	Transaction trx = new Transaction();

		try {
			
			trx.start();

			// A count of zero or less creates nothing and just returns the current statuses.
			for( int count = 0; count < numberOfUploads; count++ )
			{
	    		ApplicationData appData = ApplicationData.newApplicationData( theHolder );
	    		this.setFormat( appData );
	    		appData.setRole( ContentRoleType.SECONDARY );
                
	    		appData = (ApplicationData)PersistenceHelper.manager.save(appData);
				// The access check comes after the save but inside the transaction, so a denial
				// rolls back every upload made so far.
				this.checkModifyAccess( theHolder, appData );

				//put reference here of content & Holder
				HolderToContent link = HolderToContent.newHolderToContent( theHolder, appData );
				link = (HolderToContent)PersistenceHelper.manager.store( link );

	    		HttpOperationItem appLink = 
	    			HttpOperationItem.newHttpOperationItem( appData, theOp );
	    		appLink.setItemStatus( HttpOperationStatus.READY );
	    		appLink = (HttpOperationItem)PersistenceHelper.manager.save(appLink);

				// Set HolderToContent link on the item
				appData.setHolderLink( link );
			}

			trx.commit();
			trx = null;
		}

		finally {

			if ( trx != null )
				trx.rollback();
		}
		
    	// Statuses are read after the commit, so they include the new READY items.
    	return getHttpContentOperationStatuses( theOp );

    }

   public boolean indexable( ApplicationData ad ) throws WTException
   {
      if (INDEXABLE_MAP == null) {
         cacheDataFormatInfo();
      }

      // An object id of 0 counts as having no format.
      if (ad.getFormat() != null &&
         ad.getFormat().getObjectId() != null &&
         ad.getFormat().getObjectId().getId() != 0) {

         long id = ad.getFormat().getObjectId().getId();
         Boolean indexable = (Boolean)(INDEXABLE_MAP.get(new Long(id)));
         if(indexable == null){
        	 if (logger.isDebugEnabled()){
        		 logger.debug("DEBUG: indexable is NULL - " + id);
        	 }
         }
         // A format missing from the cache counts as not indexable.
         return ((indexable != null) ? indexable.booleanValue() : false);
      }
      else {
         return false;
      }
   }

   public FormatContentHolder updateHolderFormat( FormatContentHolder fcHolder )
		throws WTException, PropertyVetoException
	{
		logger.debug("DEBUG: updateHolderFormat - ENTER ....");
		if (FORMAT_NAME_MAP == null ) {
			logger.debug("DEBUG: hashtable is null");
			cacheDataFormatInfo();
		}
		
		try{
			// The holder is locked and re-read so its primary and format come from current data.
			PersistenceServerHelper.manager.lock( fcHolder, true );
			fcHolder = (FormatContentHolder)
			PersistenceServerHelper.manager.restore(fcHolder);
		}catch(WTException wte){
			wte.printStackTrace();
		}
		
		FormatContentHolder fch = (FormatContentHolder)getContents( fcHolder );
		ContentHelper.getApplicationData( fch );
		ContentItem content = (ContentItem)ContentHelper.getPrimary( fch );

		this.checkModifyAccess( fch, content );
		
		if (content != null && content.getFormat() != null) {
			fch.setFormat( content.getFormat() );
		}
		else {
			// A holder without a primary, or whose primary has no format, gets the "NONE" format.
			fch.setFormat( (DataFormatReference) FORMAT_NAME_MAP.get("NONE") );
		}
			
		Transaction trx = new Transaction (); 
		
		PersistenceServerHelper.manager.update(fch,"format",fch.getFormat());	

		logger.debug( "DEBUG: updateHolderFormat - EXIT .... format = "
			+ (String)FORMAT_ID_MAP.get(new Long(fch.getFormat().getObjectId().getId())));
		return fch;
	}

   public String getFormatName(ContentItem content) throws WTException
   {
      if (FORMAT_ID_MAP == null ) {
         logger.debug("DEBUG: hashtable is null");
         cacheDataFormatInfo();
      }
      
      // avoid a NullPointerException when no format is set
      String fmtNm = null;
      // Returns null when no format is set or its id is not cached.
      if(content.getFormat() != null && content.getFormat().getObjectId() != null
         && content.getFormat().getObjectId().getId() != 0){

    	  fmtNm = (String)
          FORMAT_ID_MAP.get(new Long(content.getFormat().getObjectId().getId()));
      }
      return fmtNm;
   }

   public void deleteContent(ContentHolder contentHolder, ContentItem content ) throws WTException, WTPropertyVetoException {
	   this.deleteContent(contentHolder, content, false);
   }

   
   public void deleteContent( ContentHolder contentHolder, ContentItem content, boolean resetFormat ) throws WTException, WTPropertyVetoException
	{
		// Access is checked before anything else; an item that is not persistent then returns
		// silently with nothing deleted and no event.
		if ( !checkAccess( contentHolder, content) ) {
			AccessControlServerHelper.manager.logNotAuthorized( (AccessControlled)contentHolder,
					SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT );

			throw new NotAuthorizedException( null, "wt.content.contentResource",
					contentResource.NO_MODIFY_CONTENT_ACCESS,
					new Object[] { IdentityFactory.getDisplayIdentity(contentHolder) } );
		}
		else if ( !PersistenceHelper.isPersistent(content) ) {
			return;
		}

		logger.debug("DEBUG: ContentService.deleteContent");
		logger.debug("CONTENT_ITEM_DEBUG: deleteContent(): "
				+ "\n\t" + PersistenceHelper.getObjectIdentifier(content) 
				+ ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentHolder) );
		Transaction trx = null;
		
		try {
			trx = new Transaction();
			trx.start();
		
			// Deleting the holder link removes the association; an item without a link is cleaned
			// up directly.
			if ( content.getHolderLink() != null ) {
				PersistenceHelper.manager.delete(content.getHolderLink());
			}
			else {
				cleanUpContent(content, true);
			}

			// If the contentItem was the primary of a FormatContentHolder,
			// reset the holder's format when requested.
			if(resetFormat && content.getRole().equals(ContentRoleType.PRIMARY) && (contentHolder instanceof FormatContentHolder)){
				try{
				
					if(FORMAT_NAME_MAP == null ) {
						logger.debug("DEBUG: hashtable is null");
						cacheDataFormatInfo();
					}
					
					// The holder is locked and restored so the format is set on its current row.
					PersistenceServerHelper.manager.lock( contentHolder, true );
					contentHolder = (FormatContentHolder)PersistenceServerHelper.manager.restore(contentHolder);
					((FormatContentHolder)contentHolder).setFormat( (DataFormatReference) FORMAT_NAME_MAP.get("NONE") );
					PersistenceServerHelper.manager.update((FormatContentHolder)contentHolder);
				}catch(PropertyVetoException pve){
					throw new WTException(pve);
				}
			}
			
			//fire event
			ModifyContentSummaryEvent event = ModifyContentSummaryEvent.getSummaryEvent();
			if (event != null && (contentHolder instanceof Notifiable)) {
				
				if(content instanceof ApplicationData)
					event.contribute( (Notifiable)contentHolder, ((ApplicationData)content).getFileName(), "REMOVE_CONTENT_ITEM");

				else if(content instanceof URLData)
					event.contribute( (Notifiable)contentHolder, ((URLData)content).getUrlLocation(), "REMOVE_CONTENT_ITEM");
				
				else if(content instanceof ExternalStoredData)
					event.contribute( (Notifiable)contentHolder, ((ExternalStoredData)content).getExternalLocation(), "REMOVE_CONTENT_ITEM");
					
			}

			
			trx.commit();
			trx = null;
			
		}finally {
			
			if ( trx != null )
				trx.rollback();
			
		}
		
	}

   public void setFormatByMimeType( ApplicationData appData, String name )
		throws WTPropertyVetoException, WTException
	{
		if (MIME_TYPE_MAP == null ) {
			logger.debug("DEBUG: hashtable is null");
			cacheDataFormatInfo();
		}
		
		Long formatId = null;
		// Linear scan of the cached MIME types; the first match in enumeration order wins, so when
		// several formats share a type the one chosen is unspecified. The name must not be null.
		Enumeration enum2 = MIME_TYPE_MAP.keys();
		while ( enum2.hasMoreElements() ) {
			Long id = (Long)enum2.nextElement();
			if ( name.equals( (String)MIME_TYPE_MAP.get(id)) ) {
				formatId = id;
				break;
			}
		}


		if ( formatId != null ) {
			String format = (String)FORMAT_ID_MAP.get( formatId );
			DataFormatReference ref = (DataFormatReference) FORMAT_NAME_MAP.get(format);
			logger.debug("DEBUG: format for mime type "+name+" set to "+format);
			appData.setFormat( ref );
		}
		else {
			// No match leaves the item's format unchanged.
			logger.debug("DEBUG: unable to find format for mime type "+name);
		}
	}

	public ApplicationData updatePrimary( FormatContentHolder fch, ApplicationData appData, InputStream stream )
         throws WTException, PropertyVetoException, FileNotFoundException, IOException
   {
      appData.setRole(ContentRoleType.PRIMARY);
      return updateContent( fch, appData, stream );
   }

   public ContentItem updatePrimary( FormatContentHolder fch, ContentItem content )
         throws WTException, PropertyVetoException
   {
      // The role is set before delegating, so the aggregate path's primary check sees it. Any
      // content that is not URLData must be an Aggregate, or the cast fails.
      content.setRole(ContentRoleType.PRIMARY);

      if (content instanceof URLData) {
          return updateContent( fch, (URLData)content );
      }

      return updateContent( fch, (Aggregate)content );
   }

	
	/**
	 * Updates a file of an aggregate, delegating with the flag set to true.
	 */
	public Aggregate updateAggregateFile(
			ContentHolder holder, Aggregate aggr, ApplicationData file, InputStream stream)
			throws WTException, PropertyVetoException {
		return this.updateAggregateFile(holder, aggr, file, stream, true);
	}

	

    /**
     * Transaction listener that wakes threads waiting on the content operation lock.
     */
	static class WaitNotifier implements TransactionListener
	{
		private String notifyOn = "";
		
		WaitNotifier( Object obj ) {
			notifyOn = WaitService.getLockObj("wt.content.operation");
		}
		
		public void notifyCommit() 
		{
			synchronized ( notifyOn ) {
				logger.debug(">>> WaitNotifier notifyCommit received");

				// Wake threads waiting on the lock
				WaitService.notifyOn( notifyOn );
			}
		}
		
		/**
		 * Rollback wakes waiters too, so they never keep waiting on an operation that will not
		 * commit.
		 */
		public void notifyRollback() 
		{
			synchronized ( notifyOn ) {
				WaitService.notifyOn( notifyOn );
			}
		}
	}

    @Override
    public Aggregate updateAggregateFile(ContentHolder aHolder,
                                         Aggregate anAggregate,
                                         ApplicationData theParts,
                                         String theObject)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        logger.debug("DEBUG: updateContent enter");

        checkModifyAccess(aHolder, theParts);

        // For example, "dir/a.txt" gives fileName "a.txt" and uploadedFromPath "dir". A bare file
        // name has no parent, so the uploaded-from path becomes null.
        File fileToRead = new File(theObject);
        InputStream is = new FileInputStream(theObject);
        // An empty file is refused with key 6 before anything is changed or a transaction is
        // opened.
        if (is == null || is.available() == 0) {
            Object[] args = { theObject };
            throw new ContentException("wt.content.contentResource", contentResource.NO_CONTENT, args);
        }
        String fileName = fileToRead.getName();
        String filePath = fileToRead.getParent();

        theParts.setFileName(fileName);
        theParts.setUploadedFromPath(filePath);

        Transaction t = new Transaction();

        try {
            t.start();

            // The store itself is done by the InputStream overload inside this transaction. The
            // Aggregate passed in is returned, not the updated ApplicationData.
            theParts =
                    this.updateAggregateFile(aHolder, anAggregate, theParts, is);
            // Only a FormatContentHolder has its format updated from the new content.
            if (aHolder instanceof FormatContentHolder) {
                aHolder = updateHolderFormat((FormatContentHolder)aHolder, theParts);
            }

            // If no summary event is active, nothing is recorded. Only Notifiable holders receive
            // the ADD_CONTENT_ITEM contribution.
            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
            }
            
            t.commit();
            // Setting t to null marks the commit as done, so finally rolls back only when an
            // exception came before this point.
            t = null;

        } finally {

            if (t != null) {
                t.rollback();
            }
        }
        logger.debug("DEBUG: updateContent returning");
        
        return anAggregate;
    }

    /**
     * This method will update the aggregate with the URL specified.
     *
     * @param     aHolder - the ContextHolder
     * @param     anAggregate - the Aggregate
     * @param     theURL - the URLData to add to the Aggregate
     *
     * @return    the updated aggregate
     **/
    @Override
    public Aggregate updateAggregateURL(ContentHolder aHolder,
                                        Aggregate anAggregate, URLData theURL)
        throws WTException, PropertyVetoException {
        Transaction t = null;

        try {
            checkModifyAccess(aHolder, theURL);
            // This check runs before the transaction starts, while t is still null, so a failure
            // here leaves the finally block with nothing to roll back.
            if (!PersistenceHelper.isPersistent(anAggregate)) {
                throw new ContentException("wt.content.contentResource", contentResource.HOLDER_NOT_PERSISTENT,
                                           null);
            }
            t = new Transaction();

            t.start();

            boolean addToPersistence = false;
            
            // Persistence must be read before the save, because the URL is persistent afterwards.
            // A link to the aggregate is created only for a URL that is new to the database, so
            // saving an existing URL again adds no second link.
            if (!PersistenceHelper.isPersistent(theURL))
                addToPersistence = true;
            
            WTPrincipal principal = SessionMgr.getPrincipal();
            theURL.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            theURL.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            setFormat(theURL);

            // A URL in an aggregate never keeps the PRIMARY role. Null or PRIMARY becomes
            // SECONDARY, and any other role is kept.
            if (theURL.getRole() == null
                || theURL.getRole().equals(ContentRoleType.PRIMARY))
                    theURL.setRole(ContentRoleType.SECONDARY);

            theURL = 
                    (URLData)PersistenceHelper.manager.save(theURL);

            if (addToPersistence) {

                AggToContentItem theLink =
                    AggToContentItem.newAggToContentItem(theURL, anAggregate);
                
                theLink = 
                        (AggToContentItem)PersistenceHelper.manager.store(theLink);
            }

            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theURL.getUrlLocation( ), "ADD_CONTENT_ITEM");
            }

            t.commit();
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }
        }
        return anAggregate;
    }

    @Override
    public void dispatchPostDownloadEvent(ContentHolder ch, ApplicationData appData) throws WTException, WTPropertyVetoException {
        dispatchVetoableEvent("POST_DOWNLOAD", ch, appData);
    }

    @Override
    public ApplicationData storeThumbnail(ContentHolder aContentHolder,
                                          ApplicationData theParts,
                                          InputStream anInputStream)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // Any role already set on theParts is replaced, so the content is always stored as
        // THUMBNAIL.
        theParts.setRole(ContentRoleType.THUMBNAIL);
        return ContentServerHelper.service.updateContent(aContentHolder,
                                                         theParts,
                                                         anInputStream);
    }

    @Override
    public ApplicationData store3DThumbnail(ContentHolder aContentHolder,
                                            ApplicationData theParts,
                                            InputStream anInputStream)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // Any role already set on theParts is replaced, so the content is always stored as
        // THUMBNAIL3D.
        theParts.setRole(ContentRoleType.THUMBNAIL3D);
        return ContentServerHelper.service.updateContent(aContentHolder,
                                                         theParts,
                                                         anInputStream);
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object from content already
     * uploaded to the cache.  The application data will be updated with the
     * stored item described by the CachedContentDescriptor.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     ccd - the CachedContentDescriptor which contains all relevant
     *            data about the new content to be stored.
     * @param     mustCreateNewFile - whether or not to generate a new name for
     *            the new stored stream
     *
     * @return    the updated ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         CachedContentDescriptor ccd,
                                         boolean mustCreateNewFile)
        throws WTException, PropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                                PersistenceHelper.getObjectIdentifier(aHolder));
            logger.debug("DEBUG: updateContent( ) appData = " +
                         PersistenceHelper.getObjectIdentifier(theParts));
            logger.debug("DEBUG: updateContent( ) cachedContDesc = " + ccd);
            logger.debug("DEBUG: updateContent( ) mustCreateNewFile = " +
                         mustCreateNewFile);
        }

        // A PRIMARY item is refused with key 66 when checkForPrimary returns true. Items with
        // another role or no role skip this check.
        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Start: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));

        checkModifyAccess(aHolder, theParts);

        // Zero-byte cached content is rejected with key 67 unless VALID_EMPTY_FILE is true. This
        // check also runs before access enforcement is switched off.
        if (ccd.getFileSize() == 0 && !VALID_EMPTY_FILE) {
            throw new ContentException("wt.content.contentResource", contentResource.EMPTY_FILE, null);
        }

        Transaction t = null;
        // setAccessEnforced returns the previous setting, and the finally block restores it on
        // every path. checkModifyAccess above has already run with enforcement in its original
        // state.
        boolean bEnforceAccess = 
                SessionServerHelper.manager.setAccessEnforced(false);
        boolean addToPersistence = false;

        try {
            t = new Transaction();
            t.start();

            // This is always true here, so every successful call creates a new HolderToContent
            // link.
            addToPersistence = true;
            
            // newContent is forced to true when there is no usable format: no format, no format
            // name, or the name "NONE". A value that is already true is never reset.
            if ((!theParts.newContent)
                && (theParts.getFormat() == null
                    || theParts.getFormat().getFormatName() == null
                    || theParts.getFormat().getFormatName().equals("NONE")))
                    theParts.newContent = true;

            WTPrincipal principal = SessionMgr.getPrincipal();
            theParts.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            theParts.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
            setFormat(theParts);

            // A stream id of 0 or less is rejected with key 55 before any lookup.
            long streamId = ccd.getStreamId();
            if (streamId <= 0) {
                throw new ContentException("wt.content.contentResource", contentResource.NO_STREAM,
                                           null);
            }

            // The id is looked up as an FvItem first and only then as a MasteredOnReplicaItem. The
            // type found decides the read-only handling and the revaulting below.
            StoredItem contentItem =
                (StoredItem)StandardUploadToCacheService.getFvItem(streamId);
            if (contentItem == null) {
                contentItem =
                        (StoredItem)StandardUploadToCacheService.getMasteredOnReplicaItem(streamId);
            }

            if (contentItem == null) {
                throw new ContentException("updateContent: Can't find fvItem" +
                                           " or mastOnReplica by StreamId = <" +
                                           streamId + ">");
            }

            logger.debug("StoredItem for StreamId = <"+ streamId +"> is of type " 
                + contentItem.getClass().getName());

                // Check folderId
            long newFolderId = ccd.getFolderId();
            // Ids of 0 or less are rejected here, which also keeps them from matching the -1
            // sentinel in the folder cache.
            if (newFolderId <= 0) {
                ContentException ce =
                    new ContentException("wt.content.contentResource", contentResource.NO_FOLDER,
                                         null);
                logger.debug("FolderId from CCD is less than zero.", ce);
                throw ce;
            }

            String cccontId = ccd.getContentIdentity();
            String aacontId = theParts.getContentIdentity();
            long fileSize = theParts.getFileSize();
            
            // This is null when nothing was put under the key, and null is treated the same as
            // false.
            Boolean isOldUpload = (Boolean)MethodContext.getContext().get(OLD_WF_UPLOAD);
            
            if(logger.isDebugEnabled()){
            	logger.debug("AppData contentId="+aacontId+", CCD contentId="+cccontId+", oldUpload="+isOldUpload);
            }
            
            // With identity checking on, the descriptor's identity must be non-null and equal to
            // the AppData's. Two nulls count as a mismatch. A mismatch is let through only when
            // OLD_WF_UPLOAD is Boolean.TRUE in the method context, and then processing goes on as
            // if it matched.
            if(USE_CONTENT_IDENTITY){
            	if (cccontId == null || !cccontId.equals(aacontId)) {
            		if(isOldUpload == null || !isOldUpload) {
            			ContentException ce = new ContentException("Content Identity of content & metadata does not match");
            			logger.info("************************************************************************");
            			logger.info("Warning : Content Indentity in CCD is not set or content identity of content & metdata does not match.");
            			logger.info("************************************************************************");
            			logger.info("AppData contentId="+aacontId+", CCD contentId="+cccontId);
            			logger.info(ce.getMessage(), ce);
            			throw ce;
            		}
            	}else{
            		logger.debug("Content Identity match SUCCESSFUL...!!!");
            	}
            }else{
            	logger.debug("Content Identity match IGNORED...!!!");
            }
            
            // The current folder is needed to compute oldFolderId below.
            if (contentItem.getFolder() == null) {
                throw new ContentException("updateContent: Can't find" +
                                           " fileFolder by fvItem or mastOnReplica with StreamId = <" +
                                           streamId + ">");
            }

            long oldFolderId =
                PersistenceHelper.getObjectIdentifier(contentItem.getFolder()).getId();
            
            // The stored item is moved only when the descriptor names a different folder. When
            // newFolderId equals previousNewFolderId, the folder loaded last time is reused and
            // getFolderById is not called.
            if (oldFolderId != newFolderId) {
                FileFolder newFileFolder = previousNewFolder;
                
                if (newFolderId !=  previousNewFolderId) {
                    newFileFolder =
                           StandardFvService.getFolderById(newFolderId);
                }

                // Only a MasteredOnReplicaItem has its old folder marked read-only and saved, once
                // per distinct oldFolderId. Only this branch refreshes the folder statics, so
                // moving an FvItem reads the cache but never updates it.
                if (contentItem instanceof MasteredOnReplicaItem) {
                    if (oldFolderId != previousOldFolderId) {
                        FileFolder folder =
                            StandardFvService.getFolderById(oldFolderId);
                        folder.setReadOnly(true);
                        folder = 
                              (FileFolder)PersistenceHelper.manager.save(folder);
                        previousOldFolderId = oldFolderId;
                    }

                    if (newFolderId !=  previousNewFolderId) {
                        previousNewFolderId = newFolderId;
                        previousNewFolder = newFileFolder;
                    }
                }

                logger.debug("updateContent: contentItem: name "
                                 + contentItem.getName() + "\n\t\t oldFolderId = " +
                                 oldFolderId + "\n\t\t newFolderId = " + newFolderId 
                                 + "\n\t\t previousNewFolderId = " +
                                 previousNewFolderId + "\n\t\t previousNewFolderId = " +
                                 previousNewFolderId);

                contentItem.setFolder(newFileFolder);
                contentItem =
                            (StoredItem)PersistenceHelper.manager.save(contentItem);
            }

            // The existing AppData row is deleted and its persist info cleared, so the save below
            // stores theParts as a new object and the new HolderToContent link points at that. If
            // the copy is stale, it is refreshed and the fresh copy is deleted instead.
            if (PersistenceHelper.isPersistent(theParts)) {
                try {
                    PersistenceHelper.manager.delete(theParts);
                } catch (wt.pom.ObjectIsStaleException oise) {
                    ApplicationData freshAppData = (ApplicationData)PersistenceHelper.manager.refresh(theParts);
                    PersistenceHelper.manager.delete(freshAppData);
                }
                theParts.setPersistInfo(null);
            }

            // notify all observers of vetoable event
            dispatchVetoableEvent("PRE_UPLOAD",
                                  aHolder, theParts);

            // The stream reference and the file size come from the cached item and the descriptor,
            // not from the previous values on theParts.
            theParts.setStreamData(ObjectReference.newObjectReference(contentItem));


            theParts.setFileSize(ccd.getFileSize());

            // Chapter values are put on theParts before it is saved. storeChapterInfo is called
            // only after the save and the link creation.
            if (ccd instanceof CachedChapteredContentDescriptor) {
                setChapterInfo(theParts,
                               (CachedChapteredContentDescriptor)ccd);
            }

            setFileName(aHolder, theParts, mustCreateNewFile);


            // An AppData with no role is stored as SECONDARY.
            if (theParts.getRole() == null) {
                logger.debug(
                        "DEBUG: setting ROLE to SECONDARY for application data");
                theParts.setRole(ContentRoleType.SECONDARY);
            }
            logger.debug(" DEBUG: updateContent( ) appData fileName = " +
                         theParts.getFileName() + " formatName = " +
                         getFormatName(theParts) + " uploadedFrom = " +
                         theParts.getUploadedFromPath() + " role = " +
                         theParts.getRole());

            logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
                + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
            theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);

            // persist
            if (addToPersistence) {

                logger.debug("DEBUG: creating link for content ...");

                HolderToContent theLink = 
                        HolderToContent.newHolderToContent(aHolder, theParts);
                
                theLink = 
                        (HolderToContent)PersistenceHelper.manager.store(theLink);
            }
            
            if (ccd instanceof CachedChapteredContentDescriptor) {
                storeChapterInfo(theParts,
                                 (CachedChapteredContentDescriptor)ccd);
            }

            // notify all observers of vetoable event
            dispatchVetoableEvent("POST_UPLOAD",
                                  aHolder, theParts);

            // register FvItem content for revaulting
            if (contentItem instanceof FvItem) {
                // Only FvItem content is registered. A mastered-on-replica item is not.
                StandardUploadToCacheService.registerForRevaulting(aHolder,
                        (FvItem)contentItem);
            }

            ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
            if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
                mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
            }

            t.commit();
            // A null t tells the finally block the commit happened. If anything above throws,
            // including POST_UPLOAD or revaulting registration, the folder move, the deletion, the
            // new link and the chapter data all roll back together.
            t = null;
        } finally {
            if (t != null) {
                t.rollback();
            }

            // This must stay in finally, so that a thrown ContentException or an exception from an
            // event still restores the caller's access enforcement.
            SessionServerHelper.manager.setAccessEnforced(bEnforceAccess);
        }

        return theParts;
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object.  The application data will
     * be updated with the given Streamed.  A previously persisted
     * ApplicationData is deleted before it is saved again.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     aStreamed - the new Streamed which will be associated with
     *            the ApplicationData
     * @param     mustCreateNewFile - a boolean which indicates whether or not
     *            to generate a new name for the file being associated with the
     *            new Streamed object
     *
     * @return    ApplicationData
     **/
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         Streamed aStreamed,
                                         boolean mustCreateNewFile)
        throws WTException, WTPropertyVetoException, PropertyVetoException {
        // Unlike the cached-descriptor variant, this overload starts no Transaction and leaves
        // access enforcement unchanged, so whether its steps are atomic depends on the caller.
        logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                     PersistenceHelper.getObjectIdentifier(aHolder));

        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY,
                                       null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        checkModifyAccess(aHolder, theParts);
        boolean addToPersistence = true;
        
        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       
         if ((!theParts.newContent)
                 && (theParts.getFormat() == null
                     || theParts.getFormat().getFormatName() == null
                     || theParts.getFormat().getFormatName().equals("NONE")))
                     theParts.newContent = true;

        WTPrincipal principal = SessionMgr.getPrincipal();
        theParts.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(principal));
        theParts.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
        setFormat(theParts);

        logger.debug("DEBUG: updateContent: Is appData persistent ? = " + 
            (PersistenceHelper.isPersistent(theParts) ? "true" : "false"));
        // The row is deleted and its persist info cleared, so the save below inserts theParts
        // again as a new object.
        if (PersistenceHelper.isPersistent(theParts)) {
            try {
                theParts.getPersistInfo().setVerified(true);
                PersistenceHelper.manager.delete(theParts);
            }
            catch ( wt.pom.ObjectIsStaleException ce ) {
                ApplicationData freshAppData = (ApplicationData) PersistenceHelper.manager.lockAndRefresh(theParts);
                PersistenceHelper.manager.delete(theParts);
            }
            theParts.setPersistInfo(null);
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("PRE_UPLOAD", aHolder, theParts);

        logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       // aStreamed must be a WTObject, because the reference is built from its object identifier.
       // The file size is also taken from aStreamed.
       theParts.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)aStreamed)));
        theParts.setFileSize(aStreamed.getFileSize());
        setFileName(aHolder, theParts, mustCreateNewFile);

        if (theParts.getRole() == null) {
            logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
            theParts.setRole(ContentRoleType.SECONDARY);
        }
        logger.debug("DEBUG: updateContent( ) appData fileName = " + theParts.getFileName()
                                           + " formatName = " + getFormatName(theParts)
                                           + " uploadedFrom = " + theParts.getUploadedFromPath()
                                           + " role = " + theParts.getRole());

        
        // This is always true, so the save and the link creation always run.
        if (addToPersistence) {

             theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);
             logger.debug("DEBUG: creating link for content ...");

             HolderToContent theLink = 
                     HolderToContent.newHolderToContent(aHolder, theParts);
             theLink =(HolderToContent)PersistenceHelper.manager.store(theLink);

        }

        // Here the summary contribution comes before POST_UPLOAD. In the cached-descriptor variant
        // it comes after.
        ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
        if (mce != null && aHolder instanceof wt.notify.Notifiable) {
            mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("POST_UPLOAD", aHolder, theParts);

        return theParts;
    }

    /**
     * This method will update the stored stream
     * associated with an ApplicationData object.  The caller must supply an
     * input stream which will be saved to the database.  The application data
     * will be updated with the new Streamed.
     *
     * @param          aHolder - the ContextHolder
     * @param          theParts - the ApplicationData
     * @param          theObject - the input stream whose data will be used to
     *                 update the ApplicationData
     * @param          mustCreateNewFile - a boolean which indicates whether
     *                 or not to generate a new name for the newly associated
     *                 Streamed object
     *
     * @return         ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         java.io.InputStream theObject,
                                         boolean mustCreateNewFile)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        // A null override map means createdBy and modifiedBy both come from the session principal.
        return updateContent(aHolder, theParts, theObject, mustCreateNewFile,
                             null);
    }

    /**
     * This method will update the stored stream associated with an
     * ApplicationData object.  The caller must supply an input stream which
     * will be saved to the database.  The application data will be updated
     * with the new Streamed.  A previously persisted ApplicationData is
     * deleted before it is saved again.
     *
     * @param     aHolder - the ContextHolder
     * @param     theParts - the ApplicationData
     * @param     aContentStream - the input stream whose data will be added to
     *            the update ApplicationData object
     *
     * @param     mustCreateNewFile - a boolean which indicates whether or not
     *            to generate a new name for the newly associated Streamed
     *            object
     * @param overrideAttributes a Map whose "createdBy" and "modifiedBy"
     *            WTPrincipalReference values override the current principal
     *
     * @return    the updated ApplicationData
     **/
    @Override
    public ApplicationData updateContent(ContentHolder aHolder,
                                         ApplicationData theParts,
                                         java.io.InputStream aContentStream,
                                         boolean mustCreateNewFile,
                                         Map overrideAttributes)
        throws WTException, PropertyVetoException, IOException,
               FileNotFoundException {
        logger.debug("DEBUG: updateContent( ) ENTER holder = " +
                     PersistenceHelper.getObjectIdentifier(aHolder));

        if (theParts.getRole() != null &&
            theParts.getRole().equals(ContentRoleType.PRIMARY) &&
            checkForPrimary(aHolder, theParts)) {
            throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY,
                                       null);
        } else if (logger.isDebugEnabled() && theParts.getRole() != null) {
            logger.debug(" role = " + theParts.getRole().getDisplay());
        }

        checkModifyAccess(aHolder, theParts);
        boolean addToPersistence = true;
        
        logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       
         if ((!theParts.newContent)
                 && (theParts.getFormat() == null
                     || theParts.getFormat().getFormatName() == null
                     || theParts.getFormat().getFormatName().equals("NONE")))
                     theParts.newContent = true;

       
        WTPrincipalReference createBy = null;
        WTPrincipalReference modifyBy = null;
        WTPrincipal principal = SessionMgr.getPrincipal();
        createBy = WTPrincipalReference.newWTPrincipalReference(principal);
        modifyBy = WTPrincipalReference.newWTPrincipalReference(principal);
        // An override is applied only when its value is a WTPrincipalReference. A missing key or a
        // value of any other type leaves the session principal in place.
        if (overrideAttributes!=null) {
            Object obj = overrideAttributes.get("createdBy");
            if (obj instanceof WTPrincipalReference)
                createBy = (WTPrincipalReference) obj;

            obj = overrideAttributes.get("modifiedBy");
            if (obj instanceof WTPrincipalReference)
                modifyBy = (WTPrincipalReference) obj;

        }
        logger.debug("createdBy = "+ createBy);
        logger.debug("modifiedBy = "+modifyBy);

        theParts.setCreatedBy(createBy);
        theParts.setModifiedBy(modifyBy);
        setFormat(theParts);
        
        // The Streamed is obtained from the holder before PRE_UPLOAD is dispatched, but
        // storeStream runs only after that event. If the event throws, no content is written.
        Streamed srcStreamed =
            StandardFvService.getStreamedObject(aHolder);

        logger.debug("DEBUG: updateContent: Is appData persistent ? = " + 
            (PersistenceHelper.isPersistent(theParts) ? "true" : "false"));
        if (PersistenceHelper.isPersistent(theParts)) {
            try {
                theParts.getPersistInfo().setVerified(true);
                PersistenceHelper.manager.delete(theParts);
            }
            catch (ObjectIsStaleException ce) {
                ApplicationData freshAppData = (ApplicationData) PersistenceHelper.manager.lockAndRefresh(theParts);
                PersistenceHelper.manager.delete(theParts);
            }
            theParts.setPersistInfo(null);
        }

        // notify all observers of vetoable event
        dispatchVetoableEvent("PRE_UPLOAD", aHolder, theParts);

        // store the input stream in the Streamed object
        Streamed aStreamed =
            srcStreamed.storeStream(aHolder, theParts, aContentStream);
        logger.debug("CONTENT_ITEM_DEBUG: updateContent():  After saving new Streamed into AppData: \n\t"
            + " AppData with id = " + PersistenceHelper.getObjectIdentifier(theParts) + " FileName = " + theParts.getFileName()
                + ", Streamed = " + (theParts.getStreamData() == null ? "null" :theParts.getStreamData().getObjectId().toString())
                + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aHolder));
       theParts.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject)aStreamed)));
        // The recorded file size is the one reported by the newly stored Streamed, not a value
        // from the caller.
        theParts.setFileSize(aStreamed.getFileSize());

        setFileName(aHolder, theParts, mustCreateNewFile);

        if (theParts.getRole() == null) {
            logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
            theParts.setRole(ContentRoleType.SECONDARY);
        }
        logger.debug("DEBUG: updateContent( ) appData fileName = " + theParts.getFileName()
                                           + " formatName = " + getFormatName(theParts)
                                           + " uploadedFrom = " + theParts.getUploadedFromPath()
                                           + " role = " + theParts.getRole());

        
        if (addToPersistence) {

             theParts = (ApplicationData)PersistenceHelper.manager.save(theParts);
             logger.debug("DEBUG: creating link for content ...");

             HolderToContent theLink = 
                     HolderToContent.newHolderToContent(aHolder, theParts);
             theLink =(HolderToContent)PersistenceHelper.manager.store(theLink);

        }
        
        ModifyContentSummaryEvent mce = ModifyContentSummaryEvent.getSummaryEvent( ) ;
        if (mce != null && aHolder instanceof wt.notify.Notifiable ) {
            mce.contribute((wt.notify.Notifiable)aHolder, theParts.getFileName( ), "ADD_CONTENT_ITEM");
        }
        // notify all observers of vetoable event
        dispatchVetoableEvent("POST_UPLOAD", aHolder, theParts);

        return theParts;
    }

    


    /**
     * Aggregate items are always stored as SECONDARY, and this returns the aggregate passed in,
     * not the saved ApplicationData. The aggregate must already be persistent or a
     * ContentException is thrown before any transaction starts.
     */
    @Override
    public Aggregate updateAggregateFile(ContentHolder holder, Aggregate aggregate, ApplicationData newFile, InputStream ins, boolean mustCreateNewFile) throws WTException, PropertyVetoException {
        Transaction tran = null;

        try {
            checkModifyAccess(holder, newFile);
            if (PersistenceHelper.isPersistent(aggregate) == false) {
                throw new ContentException("wt.content.contentResource", contentResource.HOLDER_NOT_PERSISTENT, null);
            }
            logger.debug("CONTENT_ITEM_DEBUG: updateAggregateFile(): Start: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(newFile) + " FileName = " + newFile.getFileName() + ", Streamed = " + (newFile.getStreamData() == null ? "null" : newFile.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));



            // Storing the stream, cleaning up the old stream, saving the data and creating the
            // link all run in one transaction. If any step throws, the finally block rolls all of
            // them back.
            tran = new Transaction();
            tran.start();

            // This is decided before the save, because after the save the data is persistent. It
            // controls whether an AggToContentItem link is created, so existing data is never
            // linked a second time.
            boolean newAch = false;
            if (!PersistenceHelper.isPersistent(newFile)) {
                newAch = true;
            }

            // A flag that is already true is kept. Otherwise the data counts as new content only
            // when it has no format, or its format name is "NONE".
            if (!newFile.newContent) {
                if (newFile.getFormat() != null && newFile.getFormat().getFormatName() != null && !newFile.getFormat().getFormatName().equals("NONE")) {
                    newFile.newContent = false;
                } else {
                    newFile.newContent = true;
                }

            }
            WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
            newFile.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
            newFile.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(wtPrincipal));
            setFormat(newFile);

            // The new stream is stored first. Only then is the stream that the data referenced
            // before cleaned up and the reference replaced, so the data never points at a stream
            // that is gone.
            Streamed streomed = StandardFvService.getStreamedObject(holder).storeStream(holder, newFile, ins);
            if ((newFile.getStreamData() != null) && (newFile.getStreamData().getObjectId() != null)) {// clean up the previously stored stream
                cleanUpContent((Streamed) PersistenceHelper.manager.refresh(newFile.getStreamData().getObjectId()), true);
            }
            newFile.setStreamData(ObjectReference.newObjectReference(PersistenceHelper.getObjectIdentifier((WTObject) streomed)));
            newFile.setFileSize(streomed.getFileSize());
            setFileName(holder, newFile, mustCreateNewFile);


            // A PRIMARY role is downgraded as well as a missing one.
            if ( (newFile.getRole() == null) || newFile.getRole().equals(ContentRoleType.PRIMARY) )
            {	
            	newFile.setRole(ContentRoleType.SECONDARY);
            }
          
            ApplicationData ach = (ApplicationData) PersistenceHelper.manager.save(newFile);
            if (newAch) {
                AggToContentItem a2i = AggToContentItem.newAggToContentItem(ach, aggregate);
                a2i = (AggToContentItem) PersistenceHelper.manager.store(a2i);
            }
            ModifyContentSummaryEvent continfo = ModifyContentSummaryEvent.getSummaryEvent();
            if (continfo != null && holder instanceof Notifiable) {
                continfo.contribute((Notifiable) holder, ach.getFileName(), "ADD_CONTENT_ITEM");
            }

            // Setting tran to null after the commit keeps the finally block from rolling back a
            // committed transaction.
            tran.commit();
            tran = null;
            logger.debug("CONTENT_ITEM_DEBUG: updateAggregateFile(): End: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
        } finally {
            if (tran != null) {
                tran.rollback();
            }
        }
        return aggregate;
    }

    /**
     * holderData contains following information, holderData[0]: ContentHolder
     * holderData[1]: Hashtable; key = ApplicationData, value=
     * CachedContentDescriptor
     */
    @Override
    public Object[] updateContent(Object holderData[][], boolean setFileName) throws WTException, PropertyVetoException {
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: updateContent( ) mustCreateNewFile :: " + setFileName);

            for (int j = 0; j < holderData.length; j++) {
                Object[] contentHolderInfo = holderData[j];
                logger.debug("DEBUG: updateContent( ) holderData: " + Arrays.toString(contentHolderInfo));
              
            }
        }
        int holderLen = holderData.length;

        // temporary hashmap to contain holder/filename pairs, so we can send post notifications
        Map dispatchMap = new HashMap();

        // Input that checkForPrimary flags is rejected before any access check or lookup.
        if (checkForPrimary(holderData)) {
            throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
        }

        // manage access permissions correctly while creating links
        WTHashSet aggregates = new WTHashSet();

        for (int i = 0; i < holderLen; i++) {
            aggregates.add((ContentHolder) holderData[i][0]);
        }

        // Modify access is checked against the holder that this map returns for the aggregate when
        // there is one, otherwise against the aggregate itself. All items are checked before
        // anything is changed.
        WTValuedMap ctxHolders = ContentHelper.getContentHolderForAccessCheck(aggregates);
        ContentHolder accessCheckingAgg = null;
        ApplicationData ach = null;
        for (int j = 0; j < holderLen; j++) {
            ContentHolder aggregate = (ContentHolder) holderData[j][0];
            accessCheckingAgg = aggregate;
            if (ctxHolders.containsKey(aggregate)) {
                ObjectReference ref = (ObjectReference) ctxHolders.get(aggregate);
                accessCheckingAgg = (ContentHolder) ref.getObject();
            }
            logger.debug("DEBUG: updateContent( ) ENTER holder = " + PersistenceHelper.getObjectIdentifier(aggregate));
            Hashtable mainTable = (Hashtable) holderData[j][1];
            for (Enumeration eKeys = mainTable.keys(); eKeys.hasMoreElements();) {
                ach = (ApplicationData) eKeys.nextElement();
                checkModifyAccess(accessCheckingAgg, ach, true);
                if (logger.isDebugEnabled() && ach.getRole() != null) {
                    logger.debug(" role = " + ach.getRole().getDisplay());
                }
                logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Start: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(aggregate));
                
            }
        }

        boolean newAch = true;
        WTHashSet contentHolders = new WTHashSet();
        WTHashSet ltsToSave = new WTHashSet();
        WTHashSet ltsToDel = new WTHashSet();

        WTHashSet a2iToSave = new WTHashSet();

        WTHashSet linksToModify = new WTHashSet();

        WTKeyedHashMap processedHoldersContentMap = new WTKeyedHashMap();

        // fv items to register for revaulting
        Hashtable avCheck = new Hashtable();
        Hashtable modItems = null;

        Transaction tran = null;

        // Access enforcement is switched off only after every item has passed its access check
        // above. The finally block restores the previous setting whether the update commits or
        // fails.
        boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);

        WTHashSet appds;

        try {
            try {
                // look up the stored items once, outside of the loop
                modItems = prepareStoredItemMap(holderData);
            } catch (WTException e) {
                logger.debug("Fail to create StoredItem map, will fall back to less efficient way");
            }

            WTHashSet holders = new WTHashSet();                
            WTHashSet lTBagPairs = new WTHashSet();
            for (int j = 0; j < holderLen; j++) {
                holders.add(holderData[j][0]);
                Hashtable mainTable = (Hashtable) holderData[j][1];
                for (Enumeration eKeys = mainTable.keys(); eKeys.hasMoreElements();) {
                    lTBagPairs.add(eKeys.nextElement());
                }
            }
            // These are the holders' existing content items. They are updated as items are
            // processed, so each later setFileName call in the batch also sees the items added
            // earlier.
            WTKeyedMap allSecondaries = getContentsByRole(holders, null);
            if (allSecondaries == null) {
                allSecondaries = new WTKeyedHashMap();
            }

            lTBagPairs.inflate();
            
            // chaptered application data and their descriptors
            WTKeyedMap keyMap = new WTKeyedHashMap();
            // for each content holder add the stub in it with new application data
            for (int j = 0; j < holderLen; j++) {
                ContentHolder holder = (ContentHolder) holderData[j][0];
                contentHolders.add(holder);

                WTHashSet lts = new WTHashSet();
                processedHoldersContentMap.put(holder, lts);
                Hashtable dataAndDescriptors = (Hashtable) holderData[j][1];
                Hashtable dataInfo = null;

                // get optional user attributes for ApplicationData
                if (holderData[j].length > 2) {
                    dataInfo = (Hashtable) holderData[j][2];
                }

                for (Enumeration e = dataAndDescriptors.keys(); e.hasMoreElements();) {

                    ach = (ApplicationData) e.nextElement();
                    CachedContentDescriptor ccd = (CachedContentDescriptor) dataAndDescriptors.get(ach);
                    // Empty uploads are always rejected while VALID_EMPTY_FILE stays false.
                    if (ccd.getFileSize() == 0 && VALID_EMPTY_FILE == false)
                    {
                    	throw new ContentException("wt.content.contentResource", contentResource.EMPTY_FILE, null);
                    }
                    if (!ach.newContent) {
                        if (ach.getFormat() != null && ach.getFormat().getFormatName() != null && !ach.getFormat().getFormatName().equals("NONE")) {
                            ach.newContent = false;
                        } else {
                            ach.newContent = true;
                        }
                    }

                    WTPrincipal wtPrincipal = SessionMgr.getPrincipal();
                    WTPrincipalReference createdBy =  WTPrincipalReference.newWTPrincipalReference(wtPrincipal);
                    WTPrincipalReference modifiedBy =  WTPrincipalReference.newWTPrincipalReference(wtPrincipal);

                    if (dataInfo != null) {
                        Object dataInfoObj = dataInfo.get(ach);
                        if(dataInfoObj != null && dataInfoObj instanceof Map){
                            Map userAttributes = (Map)dataInfo.get(ach);
                            Object temp = userAttributes.get("createdBy");
                            if(temp instanceof WTPrincipalReference){
                                createdBy = (WTPrincipalReference) temp;
                            }
                            temp = userAttributes.get("modifiedBy");
                            if(temp instanceof WTPrincipalReference){
                                modifiedBy = (WTPrincipalReference) temp;
                            }
                        }
                    }
                    
                    logger.debug("createdBy = " +createdBy.getFullName());
                    logger.debug("modifiedBy = " +modifiedBy.getFullName());
                    
                    ach.setCreatedBy(createdBy);
                    ach.setModifiedBy(modifiedBy);
                    setFormat(ach);
                    long contentId = ccd.getStreamId();
                    
                    // Non-positive stream and folder ids from the descriptor are rejected.
                    if (contentId <= 0){
                    	throw new ContentException("wt.content.contentResource", contentResource.NO_STREAM, null);
                    }
                    // use the prepared map to avoid hitting the db,
                    // if it could not be built fall back to the less efficient way
                    StoredItem item = null;
                    if (modItems != null){
                        item = (StoredItem) modItems.get(new Long(contentId));
                    }                                       
                    else{
                        item = StandardUploadToCacheService.getFvItem(contentId);
                        if (item == null) {
                            item = StandardUploadToCacheService.getMasteredOnReplicaItem(contentId);
                        }
                    }

                    //sanity check
                    if (item == null) {
                        throw new ContentException((new StringBuilder()).append("updateContent: Can't find fvItem or mastOnReplica by StreamId = <").append(contentId).append(">").toString());
                   
                    }
                    logger.debug(new StringBuilder().append("StoredItem for StreamId = <").append(contentId).append("> is of type ").append(item.getClass().getName()).toString());

                    long targetFolderId = ccd.getFolderId();
                    if(targetFolderId <= 0)
                    {
                       ContentException e1 = new ContentException("wt.content.contentResource", contentResource.NO_FOLDER, null);
                       logger.debug("FolderId from CCD is less than zero.",e1);
                       throw e1;
                    }
                    
                    // The descriptor's identity must equal the data's identity. A null identity in
                    // the descriptor counts as a mismatch. The check is skipped only when
                    // OLD_WF_UPLOAD is set to true in the method context.
                    String oldContentIdentity = ccd.getContentIdentity();
                    String newContentIdentity = ach.getContentIdentity();
                    
                    long fileSize = ach.getFileSize();
                    
                    Boolean oldWFUpload = (Boolean) MethodContext.getContext().get(OLD_WF_UPLOAD);
                    if(logger.isDebugEnabled())
                    	logger.debug("AppData contentId="+newContentIdentity+", CCD contentId="+oldContentIdentity+", oldUpload="+oldWFUpload);
                    
                    if(StandardContentService.USE_CONTENT_IDENTITY)
                    {
                    	if (oldContentIdentity != null && oldContentIdentity.equals(newContentIdentity))
                    	{
                    		logger.debug("Content Identity match SUCCESSFUL...!!!");
                    	}
                    	else
                    	{
                    		if(oldWFUpload != null && oldWFUpload)
                    			;
                    		else
                    		{
                            	ContentException ex = new ContentException("Content Identity of content & metadata does not match");
                                logger.info("************************************************************************");
                        		logger.info("Warning : Content Indentity in CCD is not set or content identity of content & metdata does not match.");
                                logger.info("************************************************************************");
                                logger.info("AppData contentId="+newContentIdentity+", CCD contentId="+oldContentIdentity);
                                logger.info(ex.getMessage(), ex);
                    			throw ex;
                    		}
                    	}
                    }
                    else
                    {
                        	logger.debug("Content Identity match IGNORED...!!!");
                    }

                    // if the stored item's folder differs from the target folder of the
                    // descriptor, move the stored item into the target folder
                    FileFolder newFolder;
                    FileFolder oldFolder;
                    long oldFolderId;
                    oldFolder = item.getFolder();
                    if(oldFolder == null){
                    	throw new ContentException((new StringBuilder()).append("updateContent: Can't find fileFolder by fvItem or mastOnReplica with StreamId = <").append(contentId).append(">").toString());                   	
                    }
                    oldFolderId = PersistenceHelper.getObjectIdentifier(oldFolder).getId();
                    // The folder cache lives in static fields shared by every call. Example: a
                    // replica item moves from folder 7 to 42, so folder 7 is marked read-only and
                    // saved, and the cache holds 7 and 42. The next replica item moving from 7 to
                    // 42 skips both folder lookups and the read-only save. The cache is written
                    // only on the MasteredOnReplicaItem path.
                    if (oldFolderId != targetFolderId) {

                        newFolder = previousNewFolder;

                        if (targetFolderId != previousNewFolderId) {
                            newFolder = StandardFvService.getFolderById(targetFolderId);

                        }

                        if (item instanceof MasteredOnReplicaItem) {
                            if (oldFolderId != previousOldFolderId) {
                                oldFolder = StandardFvService.getFolderById(oldFolderId);

                                oldFolder.setReadOnly(true);
                                oldFolder = (FileFolder) PersistenceHelper.manager.save(oldFolder);
                                previousOldFolderId = oldFolderId;
                            }

                            if (targetFolderId != previousNewFolderId) {
                                previousNewFolderId = targetFolderId;
                                previousNewFolder = newFolder;
                            }
                        }// mastOnReplicaItem

                        logger.debug(new StringBuilder().append("updateContent: contentItem: name ").append(item.getName()).append("\n\t\t oldFolderId = ").append(oldFolderId).append("\n\t\t newFolderId = ").append(targetFolderId).append("\n\t\t previousNewFolderId = ").append(previousNewFolderId).append("\n\t\t previousNewFolderId = ").append(previousNewFolderId).toString());
                        // Moved items are only collected here. They are modified inside the
                        // transaction below.
                        item.setFolder(newFolder);
                        linksToModify.add(item);
                    }

                    ach.setStreamData(ObjectReference.newObjectReference(item));
                    ach.setFileSize(ccd.getFileSize());
                    setFileName(holder, ach, setFileName, allSecondaries);

                    // default role is SECONDARY
                    if ( ach.getRole() == null )
                    {
                        ach.setRole(ContentRoleType.SECONDARY);
                        logger.debug("DEBUG: setting ROLE to SECONDARY for application data");
                    }

                    logger.debug(" DEBUG: updateContent( ) appData fileName = " + ach.getFileName() + " formatName = " + getFormatName(ach) + " uploadedFrom = " + ach.getUploadedFromPath() + " role = " + ach.getRole());
                    logger.debug("CONTENT_ITEM_DEBUG: updateContent(): Saving AppData: \n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(ach) + " FileName = " + ach.getFileName() + ", Streamed = " + (ach.getStreamData() == null ? "null" : ach.getStreamData().getObjectId().toString()) + ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
                    WTHashSet allContentItem = (WTHashSet) allSecondaries.get(holder);

                    if (allContentItem == null) {
                        allContentItem = new WTHashSet();
                        allSecondaries.put(holder, allContentItem);
                    }

                    // Persistent data is not updated in place. The original is queued for deletion
                    // and taken out of the holder's item set, and a duplicate is stored as a new
                    // row.
                    if (PersistenceHelper.isPersistent(ach)) {
                        ltsToDel.add(ach);
                        allContentItem.remove(ach);
                        ach = (ApplicationData) ach.duplicate();
                    }

                    // Chaptered descriptors are kept keyed by the data so their chapter info can
                    // be stored after the data itself is stored.
                    if (ccd instanceof CachedChapteredContentDescriptor) {
                        setChapterInfo(ach, (CachedChapteredContentDescriptor) ccd);
                        keyMap.put(ach, ccd);
                    }

                    ltsToSave.add(ach);
                    
                    if (holder instanceof Notifiable) {
                        // Only the last file name per holder is kept, so each holder contributes
                        // one summary entry.
                        dispatchMap.put((Notifiable) holder, ach.getFileName());
                    }
                    allContentItem.add(ach);
                    // newAch is never cleared, so every item, duplicates included, gets a new
                    // HolderToContent link.
                    if (newAch) {
                        logger.debug("DEBUG: creating link for content ...");
                        HolderToContent h2c = HolderToContent.newHolderToContent(holder, ach);
                        a2iToSave.add(h2c);

                    }
                    // Only FvItem streams are registered for revaulting. The map is keyed by item,
                    // so one holder is kept per item.
                    if (item instanceof FvItem) {
                        avCheck.put(item, holder);
                    }
                    lts.add(ach);
                }
            }

            // begin saving the data into database now            	
            tran = new Transaction();
            tran.start();

            RefreshSpec refreshSpec = new RefreshSpec();

            // The data being replaced is refreshed with a lock before it is deleted.
            refreshSpec.setLock(true);

            WTHashSet del2 = new WTHashSet(CollectionsHelper.manager.refresh(ltsToDel, refreshSpec)); // this will get exclusive lock on the app data

            // The old rows are deleted before PRE_UPLOAD and before the new rows are stored. A
            // veto from either event rolls back the whole batch, deletions included.
            WTHashSet delApps = (WTHashSet) PersistenceHelper.manager.delete(del2);

            dispatchVetoableEvent("PRE_UPLOAD", processedHoldersContentMap);

            WTHashSet a2iToMod = (WTHashSet) PersistenceHelper.manager.modify(linksToModify);

            appds = (WTHashSet) PersistenceHelper.manager.store(ltsToSave);// this should return new app data objects

            WTHashSet strA2iToSave = (WTHashSet) PersistenceHelper.manager.store(a2iToSave);

            // Chapter info is stored only after the data it belongs to has been stored.
            if (keyMap.size() > 0) {
                Map fileBaseInfoMap = new HashMap();
                // collect the chaptered descriptors by application data
                for (Iterator it = keyMap.entrySet().iterator(); it.hasNext();) {
                    WTKeyedMap.WTEntry next = (WTKeyedMap.WTEntry) it.next();
                    fileBaseInfoMap.put((ApplicationData) next.getKeyAsPersistable(), (CachedChapteredContentDescriptor) next.getValue());
                }
                storeChapterInfo(fileBaseInfoMap);
            }

            dispatchVetoableEvent("POST_UPLOAD", processedHoldersContentMap);

            // register uploaded items for revaulting
            Enumeration avKeys2 = avCheck.keys();

            while (avKeys2.hasMoreElements()) {
                FvItem fvItem = (FvItem) avKeys2.nextElement();
                ContentHolder aggregate = (ContentHolder) avCheck.get(fvItem);

                StandardUploadToCacheService.registerForRevaulting(aggregate, fvItem);
            }

            // notify that the content has been updated
            ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
            if (summaryEvent != null) {
                for (Iterator itr = dispatchMap.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry me = (Map.Entry) itr.next();
                    Notifiable aggregate = (Notifiable) me.getKey();
                    String primary = (String) me.getValue();
                    summaryEvent.contribute(aggregate, primary, "ADD_CONTENT_ITEM");
                }
            }

            // Revaulting registration and summary contributions happen before the commit, so a
            // failure in either rolls back the upload too.
            tran.commit();
            tran = null;
        } finally {
            if (tran != null) {
                tran.rollback();
            }
            boolean dum = SessionServerHelper.manager.setAccessEnforced(enabled);
        }
        return appds.toArray();
    }

    /**
     * Defaults setFileName to true.
     */
    @Override
    public Object[] updateContent(Object holderData[][]) throws WTException, PropertyVetoException {
        return updateContent(holderData, true/* always create new file */);
    }

    

    /**
     * Delegates with the second argument false.
     */
    @Override
    public void deleteContent(WTSet ltColl) throws WTException, WTPropertyVetoException {
        deleteContent(ltColl, false);
    }

    @Override
    public void deleteContent(WTCollection items) throws WTException, WTPropertyVetoException {
        deleteContent(new WTHashSet(items), false);
    }

    /**
     * Deletes the <code>ContentItem</code>s contained within the set. The
     * <code>HolderToContent</code> link objects of the deleted items are removed.
     * <code>FormatContentHolder</code>s whose PRIMARY content is removed get the
     * format NONE when <code>updateModificationTime</code> is true.
     *
     * @param set contains the <code>ContentItem</code>s to be deleted
     * @param updateModificationTime if true, the format of the affected
     *                                 <code>FormatContentHolder</code>s is reset
     * @exception WTException
     * @exception WTPropertyVetoException
     */
    public void deleteContent(WTSet set, boolean updateModificationTime)
        throws WTException, WTPropertyVetoException {

        // items starts as the requested ContentItems and shrinks as links are found and deleted.
        WTSet items = new WTHashSet();
        WTHashSet holders = new WTHashSet();
        WTHashSet resetList = new WTHashSet();


        /* Extract ContentItems contained within the supplied set. */
        items.addAll(set.subCollection(ContentItem.class, true));

        /* Obtain the IDs of the content items to be deleted. */
        long[] deleteList = items.toIdArray();

        /* No ContentItems contained within the set so just return. */
        if ( deleteList.length == 0 )
            return;

        /*
         * Check to determine if the user has access to all of the required
         * items and collect the ContentHolders that should be updated after
         * removal of the ContentItems.
         */
        QuerySpec qs = new QuerySpec();

        /* Search for ApplicationData, ContentHolders, and HolderToContents. */
        int ap = qs.addClassList(ApplicationData.class, true);
        // Row arrays are indexed by these class-list positions, so oa[ch] and oa[ap] must use the
        // values returned here.
        int ch = qs.addClassList(ContentHolder.class, true);
        int htc = qs.addClassList(HolderToContent.class, false);

        /*
         * Join on the following:
         *
         * 1) ApplicationData.ID = HolderToContent.ContentItemID
         * 2) ContentHolder.ID = HolderToContent.ContentHolderID
         * 3) HolderToContent.ContentItemID IN delete_list
         */
        qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleBObjectRef.key.id"), ap, htc);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id", HolderToContent.class, "roleAObjectRef.key.id"), ch, htc);

          qs.appendAnd();

          // The early return on an empty deleteList means this IN clause never gets an empty
          // array.
          qs.appendWhere(new SearchCondition(new ClassAttribute(HolderToContent.class, "roleBObjectRef.key.id"), "IN", new ArrayExpression(deleteList)), htc, -1);

        /* Execute the query. */
        QueryResult qr = PersistenceHelper.manager.find(qs);
        
        // Access is checked for every holder before the transaction starts, so one holder the user
        // may not modify aborts the whole delete before any link or item is removed.
        while (qr.hasMoreElements()) {
          Object[] oa = (Object[]) qr.nextElement();

           /*
            * Get the ContentHolder first, and the ApplicationData next.
            */
           ContentHolder holder = (ContentHolder) oa[ch];
           ApplicationData curr = (ApplicationData) oa[ap];

          /* Verify that the current user can modify the current ContentHolder. */
          if ( !checkAccess(holder, curr) ) {
            AccessControlServerHelper.manager.logNotAuthorized(
                (AccessControlled)holder, 
                    SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT);   
            throw new NotAuthorizedException( null, 
              "wt.content.contentResource", contentResource.NO_MODIFY_CONTENT_ACCESS,
              new Object[]{IdentityFactory.getDisplayIdentity(holder)});
          }

           /* Add the ContentHolder to the list of holders to be modified. */
           holders.add(holder);
           
           // Only PRIMARY content of a FormatContentHolder marks the holder for reset to NONE;
           // resetList is used only when updateModificationTime is true.
           ContentRoleType currRole = curr.getRole();
           
           /* If the primary ApplicationData is being removed from a FCH. */
           if ( ( currRole.equals(ContentRoleType.PRIMARY) )
                && (holder instanceof FormatContentHolder) ) {
             /* Add the ContentHolder to the list of contentholders to be reset and marked as empty. */
             resetList.add(holder);
           }
         }

      // trx is created inside the try so a failure before start leaves it null and nothing is
      // rolled back.
      Transaction trx = null;
        try {
        trx = new Transaction();
        trx.start();

        /*
         * Search, with a lock, for the HolderToContent objects and content
         * items which match the delete_list.
         */

        qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);

        ap = qs.appendClassList(ApplicationData.class, true);
        htc = qs.appendClassList(HolderToContent.class, true);

        // The second query locks the links and items it returns until the transaction ends.
        qs.setLock(true);

        QuerySpecStatementBuilder queryStatementBuilder = (QuerySpecStatementBuilder)qs.getStatementBuilder();

        queryStatementBuilder.appendJoin(new SourceIdJoinCondition(htc,"theContentItem",deleteList));

        qs.appendJoin(htc, "theContentItem",ap);

        WTSet toBeDeleted = new WTHashSet();
        toBeDeleted.addAll(PersistenceServerHelper.manager.query(qs));

        // Only ContentItems reached through a locked link are removed from items below, so
        // cleanUpContent sees just the requested items for which no link was found.
        WTSet v_holderToContent = (WTSet) toBeDeleted.subCollection(HolderToContent.class);
        WTSet v_applicationData = (WTSet) toBeDeleted.subCollection(ContentItem.class,true);

        // With no links found, items keeps every requested ContentItem and all of them go to
        // cleanUpContent.
        if(v_holderToContent.size()>0){
          java.util.Iterator it = v_applicationData.iterator();
          while(it.hasNext()){
            items.remove(it.next());
          }
          PersistenceHelper.manager.delete(v_holderToContent);
        }

        /* Call cleanUpContent for the remaining content items. */
        if ( !items.isEmpty() )
          cleanUpContent(items, true);

        // The format table is loaded on first use, so the NONE reference lookup below depends on
        // it being filled.
        if ( updateModificationTime )
        {
          if (FORMAT_NAME_MAP == null)
          {
             logger.debug("DEBUG: hashtable is null");
             cacheDataFormatInfo();
          }

          RefreshSpec rs = new RefreshSpec();
          rs.setLock(true);
          // Reset holders are re-read with a lock so the format change is written over current
          // database rows.
          WTCollection upSet = new WTHashSet( CollectionsHelper.manager.refresh( resetList, rs) );

          Iterator updIter = upSet.persistableIterator();
          while (updIter.hasNext()){
            FormatContentHolder updHolder = (FormatContentHolder)updIter.next();
            updHolder.setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
          }

          PersistenceServerHelper.manager.update( upSet );
        }

        // No active summary event means no notifications; holders that are not Notifiable are
        // skipped.
        ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();

        if(mcse != null)
        {
          Iterator iterator = holders.subCollection(Notifiable.class).persistableIterator();

          while(iterator.hasNext()) {
            Notifiable holder = (Notifiable)iterator.next();
            // An empty location is passed because removed items have no location to report.
            mcse.contribute(holder, "", (String) "REMOVE_CONTENT_ITEM");
          }
        }

        // trx is set to null after commit so the finally block rolls back only when an exception
        // left the transaction open.
        trx.commit();
        trx = null;

        } finally { if( trx != null ) trx.rollback(); }
    }

    /**
     * Sets the format of the supplied <code>FormatContentHolder</code> objects from
     * their PRIMARY content, updating the modification timestamp.
     *
     * @param set the <code>ContentHolder</code>s to be updated
     * @exception WTException
     * @return the <code>ContentHolder</code> objects refreshed from the database.
     * @see #updateHolderFormat(WTSet, boolean)
     */
    public WTSet updateHolderFormat(WTSet set)
        throws WTException, PropertyVetoException {
        // The one-argument form always updates the modification timestamp.
        return updateHolderFormat (set, true);
    }

    /**
     * Sets the format of the supplied <code>FormatContentHolder</code> objects from
     * their PRIMARY content. Holders without PRIMARY content get the format NONE.
     *
     * @param set the <code>ContentHolder</code>s to be updated
     * @param updateModification if true, the modification timestamp is updated
     * @exception WTException
     * @return the <code>ContentHolder</code> objects refreshed from the database.
     * @see #updateHolderFormat(WTSet)
     */
    public WTSet updateHolderFormat (WTSet set, boolean updateModification)
        throws WTException, PropertyVetoException {

        logger.debug("DEBUG: entering  updateHolderFormat (WTSet) updateModificationTime is: " + updateModification);

        if (FORMAT_NAME_MAP == null)
        {
           logger.debug("DEBUG: hashtable is null");
           cacheDataFormatInfo();
        }


        RefreshSpec rs = new RefreshSpec();
        rs.setLock(true);
        // Holders are re-read with a lock, so concurrent changes are seen before the format is
        // set.
        WTSet holderSet = new WTHashSet( CollectionsHelper.manager.refresh( set, rs) );

        WTSet updSet = new WTHashSet();

        /* Eagerly load all holder's ApplicationData rows. */
        holderSet.inflate();

        /* Get all of the Primary content associated with the holders */

        WTKeyedMap holderContentMap = getContentsByRole(holderSet, ContentRoleType.PRIMARY);
        // Returns null, not an empty set, when no PRIMARY map is produced, so callers must handle
        // null.
        if (holderContentMap == null)
          return null;

        logger.debug("DEBUG: updateHolderFormat (WTSet): holderContentMap's size = " + holderContentMap.size());

        /* Iterate through the ContentHolders, and get their ContentItems */
        ApplicationData prevAppData = null;
        ContentItem currAppData = null;
        RefreshSpec rsCnt = new RefreshSpec();
        rsCnt.setLock(true);
        rsCnt.setDisableAccess(true);
        rsCnt.setDeleteAction(2);
        Iterator holderObjects = null;
        // Content is refreshed with a lock and with access checks disabled, so format lookup is
        // not limited by the user's read rights on the items.
        WTKeyedMap refreshCntMap = CollectionsHelper.manager.refresh(holderContentMap, rsCnt);
        if (refreshCntMap == null)
          return null;

        ContentHolder holder = null;
        WTCollection appDataColl = null;

        for (Iterator iter = refreshCntMap.wtKeySet().persistableIterator(); iter.hasNext();) {

          holder = (ContentHolder)iter.next();
          // Only FormatContentHolders carry a format; other holders are left untouched.
          if ( !(holder instanceof FormatContentHolder) )
            continue;

          appDataColl = (WTCollection) refreshCntMap.get(holder);

          FormatContentHolder fmtHolder = (FormatContentHolder)holder;
          Iterator appDataIter = appDataColl.persistableIterator();
          // If a holder has several PRIMARY items, the last one iterated sets the format; a null
          // item or null format gives NONE.
          while (appDataIter.hasNext()) {
            currAppData = (ContentItem)appDataIter.next();
            if ( (currAppData != null) 
                 && (currAppData.getFormat() != null) ) {
              fmtHolder.setFormat(currAppData.getFormat());
              logger.debug("DEBUG: updateHolderFormat (WTSet): setting format to " +
                         currAppData.getFormat().getFormatName() );
            } else {
              fmtHolder.setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
            }
            updSet.add(fmtHolder);
          }

        }

        /* Holders without PRIMARY content get the format NONE. */
        for (Iterator iter = holderSet.persistableIterator(FormatContentHolder.class, true); iter.hasNext(); ) {

          holder = (ContentHolder)iter.next();
          if ( !(refreshCntMap.wtKeySet().contains(holder)) ) {
            ((FormatContentHolder)holder).setFormat( (DataFormatReference)FORMAT_NAME_MAP.get ("NONE") );
            logger.debug("DEBUG: updateHolderFormat (WTSet): setting format to NONE");
            updSet.add(holder);
          }
        }

        /*
         * Update the datestamp if necessary and update the database.
         */

        PersistenceServerHelper.manager.update(updSet, updateModification);

      // The returned set holds the locked, refreshed copies, not the objects passed in.
      return holderSet;
    }

    /**
     * Updates the <code>ContentItem</code> and the <code>ExtrenalStoredData</code>
     * objects for an existing content item.  DO NOT use this method.  See
     * ContentServerHelper.updateContent().
     * @param holder <code>ContentHolder</code> to which the content belongs
     * @param updated the <code>ExternalStoredData</code> that has been updated
     * @exception WTException
     * @exception PropertyVetoException - a proposed change was not agreed upon
     * @see ContentServerHelper
     */
    public ExternalStoredData updateContent(ContentHolder holder,
                                             ExternalStoredData updated)
        throws WTException, PropertyVetoException {
        // Without props both createdBy and modifiedBy default to the current principal.
        return updateContent(holder,updated,null);
    }

    /**
     * Updates the <code>ContentItem</code> and the <code>ExtrenalStoredData</code>
     * objects for an existing content item.  DO NOT use this method.  See
     * ContentServerHelper.updateContent().
     * @param holder <code>ContentHolder</code> to which the content belongs
     * @param updated the <code>ExternalStoredData</code> that has been updated
     * @param props optional "createdBy" and "modifiedBy" principal references
     * @exception WTException
     * @exception PropertyVetoException - a proposed change was not agreed upon
     * @see ContentServerHelper
     */
    public ExternalStoredData updateContent(ContentHolder holder,
                                             ExternalStoredData updated,
                                             Map props)
        throws WTException, PropertyVetoException {

        // The second PRIMARY check runs before the access check and the transaction, so a rejected
        // item leaves nothing to roll back.
        if (updated.getRole() != null &&
            updated.getRole().equals(ContentRoleType.PRIMARY) &&
                checkForPrimary(holder, updated))
        {
            throw(new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null));
        }

        /* 
        ** Check if user has access to modifying this ContentHolder
        */
        checkModifyAccess(holder, updated);

        /*
        ** Start transaction
        */
        Transaction trx = new Transaction();
        try {

            trx.start();

            /*
            ** Check for existing content if update is planned
            */
            boolean creation = false;
            // Newness must be read before the save below, because after it the item is persistent;
            // only new items get a HolderToContent link.
            if (!PersistenceHelper.isPersistent(updated))
                creation = true;


            /*
            ** Set Format
            */
            setFormat(updated);

            ExternalStoredData persistedData = null;

            // A missing role defaults to SECONDARY only after the PRIMARY check, so an item with
            // no role never counts as a second PRIMARY.
            if (updated.getRole() == null)
                updated.setRole(ContentRoleType.SECONDARY);

            WTPrincipal currentUser = SessionMgr.getPrincipal();
            WTPrincipalReference createdBy =
                                                    WTPrincipalReference.newWTPrincipalReference(currentUser);
            WTPrincipalReference modifiedBy =
                                                    WTPrincipalReference.newWTPrincipalReference(currentUser);
            // Entries that are not WTPrincipalReference objects are silently ignored and the
            // current principal is kept.
            if (props!=null)
            {
                Object value = props.get("createdBy");
                if (value instanceof WTPrincipalReference)
                {
                    createdBy = (WTPrincipalReference) value;
                }
                value = props.get("modifiedBy");
                if (value instanceof WTPrincipalReference)
                {
                    modifiedBy = (WTPrincipalReference) value;
                }
            }
            logger.debug("createdBy = " + createdBy);
            logger.debug("modifiedBy = " + modifiedBy);

            updated.setCreatedBy(createdBy);
            updated.setModifiedBy(modifiedBy);
            Persistable persist = PersistenceHelper.manager.save(updated);
            persistedData = (ExternalStoredData) persist;

            /*
            ** Create link as the ExternalStoredData object is new and store it 
            */
            HolderToContent hToC = null;
            if (creation)
            {
                HolderToContent link = HolderToContent.
                    newHolderToContent((ContentHolder) holder,
                                       (ContentItem) persistedData);

                persist = PersistenceHelper.manager.store(link);
                hToC = (HolderToContent) persist;
            }

            /*
            ** Construct Summary event
            */
            ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();
            // Only Notifiable holders contribute to the summary event, with the external location
            // of the saved data.
            if(mcse != null && holder instanceof Notifiable)
            {
                mcse.contribute((Notifiable)holder, persistedData.getExternalLocation(),
                                (String) "ADD_CONTENT_ITEM");
            }

            /*
            ** Commit changes
            */
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back a committed
            // transaction.
            trx = null;
            return persistedData;

        } finally{
            if(trx!=null)
            {
                trx.rollback();
            }
        }
    }

    /**
     * Copies the content of the <code>master</code> <code>ContentHolder</code>
     * to the <code>positive</code> <code>ContentHolder</code> and returns the
     * refreshed <code>positive</code> <code>ContentHolder</code> upon successful copy.
     * The <code>positive</code> holder must not have any content yet.
     *
     * @param master the <code>ContentHolder</code> that contains the master
     * @param positive the <code>ContentHolder</code> that contains the positive
     * @param rename rename the copied content if necessary
     * @exception WTException
     * @return the refreshed <code>ContentHolder</code> upon successful copy
     */
    public ContentHolder copyContent(ContentHolder master,
                                   ContentHolder positive, boolean rename)
        throws WTException, PropertyVetoException {

        // The target is reloaded with its contents; any existing content aborts before a
        // transaction is opened.
        positive = getContents(positive);

        Vector holdersToLinks = ContentHelper.getContentListAll(positive);

        if (holdersToLinks.size() > 0)
          throw(new ContentException("wt.content.contentResource", contentResource.CONTENT_STILL_REFERENCED, null));

        Transaction trx = null;

        try {
          trx = new Transaction();
          trx.start();

          copyContentFromHolder (master, positive, rename);

          trx.commit();
          trx = null;

          // The holder is read again after commit so the returned object includes the copied
          // content.
          return ( getContents ( positive ) );
        } finally { if (trx!=null) trx.rollback(); }
    }

    /**
     * Copies the content between the <code>ContentHolder</code>s of the supplied map.
     *
     * @param holderMap the <code>ContentHolders</code> to copy content between
     * @param rename rename the copied content if necessary
     * @exception WTException
     */
    public void copyContent(WTKeyedMap holderMap, boolean rename)
        throws WTException, PropertyVetoException {

        copyContentFromMultiHolders(holderMap, rename);
    }

  /**
   * Marks the method context so that no read content events are dispatched
   * when content is downloaded.
   */

  public void skipDownloadEvents()
  {
    /* 
     * Set in the method context that no events be dispatched 
     */
    MethodContext context = MethodContext.getContext();
    if (context != null)
    {
      // The flag stays in the method context, so all later downloads in the same call skip read
      // events; without a context this is a no-op.
      context.put("NOTHROW",new Boolean(true));
    }
  }

  /**
   *  Dispatches the read content event for each ApplicationData stored in the
   *  MethodContext under the given stream id, unless events are skipped.
   */

  public void checkPropAndDispatchReadContentEvent(Long oid) throws WTException {

        final MethodContext context = MethodContext.getContext();
        Boolean nothrow = (Boolean) context.get( "NOTHROW" );

        // An absent NOTHROW flag means events are dispatched; only an explicit true skips them.
        if( (nothrow == null) || (!nothrow.booleanValue()) )
        {
          final WTCollection data = (WTCollection) context.get(oid);
          if (data == null || data.isEmpty()) {
              return;
          }

          Iterator itr = data.persistableIterator();
          while(itr.hasNext()) {
            ApplicationData app = (ApplicationData)itr.next();
            HolderToContent thisHtC = null;
            if(app != null) {
              thisHtC = app.getHolderLink();

              /* dispatch Read Content Event to Holder's Service */
              if (thisHtC == null) {
                  // Only the first holder found gets the read event, while checkDownloadAccess
                  // checks every holder.
                  QueryResult ht2c = PersistenceHelper.manager.navigate(app, "theContentHolder", HolderToContent.class);
                  if (ht2c.hasMoreElements()) {
                    logger.debug( "DEBUG: Fetching ContentHolder rows for ApplicationData: " + app.getIdentity() + " results.size( ) == " + ht2c.size() );
                    ContentHolder holder = (ContentHolder) ht2c.nextElement();
                    if (holder != null) {
                      try {
                        dispatchReadContentEvent (holder, app);
                      } catch (WTPropertyVetoException wtpve) {
                            // A property veto while dispatching is rethrown as a ContentException.
                            throw new ContentException (wtpve);
                      }
                    }
                  }
              }
              else {
                ContentHolder holder = thisHtC.getContentHolder();
                if (holder != null) {
                   try {
                     dispatchReadContentEvent (holder, app);
                    }catch (WTPropertyVetoException wtpve) {
                        throw new ContentException (wtpve);
                    }
                }

              }
            }
          }
        }
  }

  /**
   * Order of checks: global switch, server only, session enforcement, then per-holder download
   * access for each item of the stream.
   */
  public static void checkDownloadAccess(Long oid) throws WTException
  {
     // access checks switched off
     if( DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS  )
       return;

     // Content streams are only served inside the method server; a client call is refused even if
     // access is not enforced.
     boolean isServer = isServer();
     if(!isServer) {
         /**
         * check if this is executed on a client
         **/
         logger.error("Attempt to access the content outside the Method server ");
         throw new NotAuthorizedException(null,
            "wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER,
            (Object[]) null);
     }

     // Check if this JVM doesn't want us to even check this
     boolean accessIsEnforced = SessionServerHelper.manager.isAccessEnforced();
     // Access enforcement switched off for this session skips the remaining checks, but only after
     // the server check has passed.
     if( !accessIsEnforced )
        return; 

     final MethodContext context = MethodContext.getContext();

     logger.debug("Fetching appdata from context for streamid" + oid);
     // Stream data is looked up by stream id in the MethodContext of the current thread, so a
     // stream opened on another thread finds nothing and is refused.
     final WTCollection data = (WTCollection) context.get(oid);

     // No recorded ApplicationData is treated as unauthorized, never as nothing to check.
     if (data == null || data.isEmpty() ) {
         logger.error("Attempt to access the content without a call to ApplicationData.getStreamData");
         logger.error("Or the content is being accesed on a thread other than the one that called getStreamData");
         logger.error("Please use findContentStream instead or make sure the call is on the same thread as getStreamData");
         throw new NotAuthorizedException(null,
        "wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER,
        (Object[]) null);
     }
     logger.trace("Number of appdata correspoding to streamid " + data.size());

     Iterator itr = data.persistableIterator();
     while(itr.hasNext()) {
        ApplicationData app = (ApplicationData)itr.next();
        HolderToContent thisHtC = app.getHolderLink();
        // Without a cached link every holder of the item is looked up and each must pass; an item
        // with no holder at all is refused.
        if (thisHtC == null) {
             /* holdertocontent is not set, look the holders up */
            logger.trace ("holdertocontent not set");
            QueryResult ht2c = PersistenceHelper.manager.navigate (app,"theContentHolder", HolderToContent.class);
            if (ht2c.hasMoreElements()) {
                logger.debug( "DEBUG: Fetching ContentHolder rows for ApplicationData: " +
                                  app.getIdentity() + " results.size( ) == " + ht2c.size() );
                    while (ht2c.hasMoreElements()) {
                         ContentHolder holder = (ContentHolder) ht2c.nextElement();
                         if (holder != null) {
                            ContentDownloadAccessHelper.checkDownloadAccess(holder,app,null);
                         }
                    }
            }
            else
            {
                throw new NotAuthorizedException(null,
                "wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER,
                (Object[]) null);
            }

        }
        else
        {
           logger.trace("holdertocontent was set");
           // A cached link whose holder is null is refused, the same as an item with no holder.
           ContentHolder holder = thisHtC.getContentHolder();
           if (holder != null) {
                ContentDownloadAccessHelper.checkDownloadAccess(holder,app,null);
           }
           else
           {
                throw new NotAuthorizedException(null, "wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
           }
        }
     }
   
  }

  public ApplicationData storeThumbnailSmall(ContentHolder holder,
      ApplicationData thumbnailContent, InputStream is)
      throws WTException, PropertyVetoException, IOException,
      FileNotFoundException {

    // The role of the passed item is overwritten, whatever it was before.
    thumbnailContent.setRole(ContentRoleType.THUMBNAIL_SMALL);
    return ContentServerHelper.service.updateContent(holder,
        thumbnailContent, is);
  }

    /**
     * Prepares an upload operation thru HTTP for the holder. This includes
     * updating the status field, making the operation permanent and returning the
     * state.
     *
     * @param ContentHolder the holder of the 'primary' ContentItem
     * @return HttpContentOperation the operation to use for upload
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForUpload(ContentHolder holder
                        ) throws WTException, PropertyVetoException
  {
       Transaction trx = new Transaction();

       try{

        logger.debug("ContentService:prepareForUpload entering");

        // Access is checked before the transaction starts, so a refused user never creates an
        // operation.
        checkModifyAccess (holder, null);

        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();

        // Ownership is taken before the first save, so the operation is stored with the current
        // user as owner.
        OwnershipHelper.service.takeOwnership(hco);

        hco.setOperationStatus(HttpOperationStatus.READY);
        hco.setOperation(HttpOperationType.UPLOAD);

        // The holder is refreshed outside the transaction; the link below points at this refreshed
        // copy.
        holder = (ContentHolder)PersistenceHelper.manager.refresh(holder);
        trx.start();
        logger.debug("ContentService:prepareForUpload staring transaction");
        hco = (HttpContentOperation) PersistenceHelper.manager.save(hco);

        OpLink link = OpLink.newOpLink(holder,hco);
        link = (OpLink) PersistenceHelper.manager.save(link);
	logger.debug("ContentService:prepareForUpload 4");

       logger.debug("ContentService:prepareForUpload ending transaction");
       trx.commit();
       trx = null;
       logger.debug("ContentService:prepareForUpload returning");

	return hco;

	} finally {
      		if( trx != null )
      		{
	          trx.rollback();
      		}
   	}

  }

  public HttpContentOperation prepareForFullUpload(ContentHolder holder
                        ) throws WTException, PropertyVetoException
  {
    // The holder is loaded with its contents so every ApplicationData it has goes into the upload.
    holder = getContents(holder);
    return prepareForUpload(holder, ContentHelper.getApplicationData(holder));
  }

    /**
     * Prepares a vector of ApplicationData items for upload thru HTTP. This includes
     * updating the status field, making the operation permanent and returning the
     * state.
     *
     * @param ContentHolder the container of the ApplicationData items
     * @param Vector the vector of ApplicationData items to upload.
     * @return HttpContentOperation the operation to use for upload
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForUpload(ContentHolder holder,
                                               Vector contents)
      throws WTException, PropertyVetoException {

       Transaction trx = new Transaction();

       try{

        logger.debug("ContentService:prepareForUpload entering");

        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();

        OwnershipHelper.service.takeOwnership(hco);

        hco.setOperationStatus(HttpOperationStatus.READY);
        hco.setOperation(HttpOperationType.UPLOAD);

        trx.start();
        hco = (HttpContentOperation) PersistenceHelper.manager.save(hco);

        OpLink link = OpLink.newOpLink(holder,hco);
        link = (OpLink) PersistenceHelper.manager.save(link);
	logger.debug("ContentService:prepareForUpload 4");
        Vector statusV = new Vector();

        // A null vector still yields a saved operation and link, with an empty status vector.
        if(contents != null) {
        	Enumeration enum1 =contents.elements();
        	while(enum1.hasMoreElements())
        	{
            logger.debug("ContentService: prepareForUpload adding content to upload");
			HttpOperationItem hoi;
			ContentItem item = (ContentItem)enum1.nextElement();
            // Access is checked per item, including items skipped below as non-persistent; this
            // method does no holder-level check.
            checkModifyAccess (holder, item);
			// items that are not persistent are not added to the upload
			if(!PersistenceHelper.isPersistent(item)) {
				continue;
			}

			hoi = HttpOperationItem.newHttpOperationItem(item,hco);
            // Intent to change is cleared and saved on each item inside the same transaction as
            // its operation item.
            item.setIntentToChange(new Boolean(false));
            PersistenceHelper.manager.save(item);
			hoi.setItemStatus(HttpOperationStatus.READY);
			statusV.addElement((HttpOperationItem) PersistenceHelper.manager.save(hoi));
    	}
     }

       trx.commit();
       trx = null;
       // The status vector is attached after commit and holds the saved operation items in input
       // order.
       hco.setStatusV(statusV);
       logger.debug("ContentService:prepareForUpload returning");
	return hco;

	} finally {
      		if( trx != null )
      		{
	          trx.rollback();
      		}
   	}
 }

    /**
     * Prepares all ApplicationData items of the holder for download thru HTTP.
     *
     * @param ContentHolder the holder of the content
     * @return HttpContentOperation the operation to use for download
     *
     * @exception PropertyVetoException
     * @exception WTException generic wt exception
     */
  public HttpContentOperation prepareForFullDownload(ContentHolder holder)
      throws WTException, PropertyVetoException {

    logger.debug("DEBUG: prepareForFullDownload");

    // Contents are loaded first, so the download covers all ApplicationData of the holder.
    holder = getContents(holder);
    return prepareForDownload(holder, ContentHelper.getApplicationData(holder));
  }

  private static boolean isServer() {
      			// Reports whether this JVM runs as the method server.
      			return RemoteMethodServer.ServerFlag;
  }

    
    public HttpContentOperation prepareForDownload(ContentHolder contentHolder, Vector contents )
		 throws wt.util.WTException, PropertyVetoException
	{
                Transaction tx = new Transaction();
                HttpContentOperation opv = null;

                try 
		{
		    logger.debug("ContentService:prepareForDownload entering");
                       /*
                         * Create HttpContentOperation
                         */
                        HttpContentOperation hco = HttpContentOperation.newHttpContentOperation();
                        OwnershipHelper.service.takeOwnership(hco);
                        hco.setOperationStatus(HttpOperationStatus.READY);
                        hco.setOperation(HttpOperationType.DOWNLOAD);
                        // Ownership and status are set on the new operation before the transaction
                        // starts; only the saves run inside it.
                        tx.start();
                        opv = (HttpContentOperation)PersistenceHelper.manager.save(hco);

                        /*
                         * Create OpLink to represent link to ContentHolder
                         */
                        OpLink link = OpLink.newOpLink(contentHolder,opv);
                        OpLink opl = (OpLink)PersistenceHelper.manager.save(link);
			logger.debug("ContentService:prepareForUpload 4");
                        Vector statusV = new Vector();

                        // Loop throught contents to build all needed HttpOperationItems for this HttpContentOperation
                        if (contents != null)
                        {
                            for (Enumeration e = contents.elements(); e.hasMoreElements();)
                            {
				logger.debug("ContentService: prepareForUpload adding content to upload");
				ContentItem tmpContent = (ContentItem) e.nextElement();
				AccessPermission permission;
				boolean hasAccess;

				// Primary and secondary content needs download access, other content only read access
				if ((tmpContent.getRole().equals(ContentRoleType.PRIMARY)) || (tmpContent.getRole().equals(ContentRoleType.SECONDARY))) {
					ContentHolder accessHolder = ContentHelper.getContentHolderForAccessCheck(contentHolder);
					permission = AccessPermission.DOWNLOAD;
					hasAccess = AccessControlHelper.manager.hasAccess(accessHolder, permission);
		                }
				else {
					permission = AccessPermission.READ;
					hasAccess = AccessControlHelper.manager.hasAccess(contentHolder, permission);
		                }

			        if ( ! hasAccess )
			        {
                        		AccessControlServerHelper.manager.logNotAuthorized((AccessControlled)contentHolder, SessionMgr.getPrincipal(), permission);
		                	// Thrown inside the transaction, so the operation, its link and any
		                	// items saved so far are rolled back together.
		                	throw new NotAuthorizedException(null, "wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
			        }

                                HttpOperationItem hoi = HttpOperationItem.newHttpOperationItem(tmpContent, opv);
                                hoi.setItemStatus(HttpOperationStatus.READY);
                                HttpOperationItem reth = (HttpOperationItem)PersistenceHelper.manager.save(hoi);
                                statusV.addElement(reth);
                            }
			}

                        tx.commit();
                        // Clearing the reference after commit keeps the finally block from rolling
                        // back a committed transaction.
                        tx = null;
 
                        // Filled after commit; the status vector is set on the returned object
                        // only.
                        opv.setStatusV(statusV);

		        logger.debug("ContentService:prepareForDownload returning");
                        return opv;
		}
		finally 
		{
			if ( tx != null ) {
				tx.rollback();
			}
		}

	}

    /** {@inheritDoc} */
    public HttpContentOperation waitForStatus(HttpContentOperation hcop) 
            throws PropertyVetoException, ContentException, InterruptedException, WTException
    {
        if (hcop.getOperation().equals(HttpOperationType.UPLOAD))
        {
            HttpContentOperation completeHcop = uploadWait(hcop);
            logger.debug("DEBUG: waitForStatus status = " + completeHcop.getOperationStatus().toString());
            // Precedence makes this "null OR (not COMPLETE and not CANCEL and not FAILED)", so any
            // status outside the three final ones is reported as UNKNOWN.
            if ((completeHcop.getOperationStatus() == null) ||
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.COMPLETE))) &&
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.CANCEL))) &&
                (! (completeHcop.getOperationStatus().equals(HttpOperationStatus.FAILED))))
                completeHcop.setOperationStatus(HttpOperationStatus.UNKNOWN);
            // The persisted operation is deleted below, so the caller gets a fresh, unsaved
            // operation that only carries the final status and the UPLOAD type.
            HttpContentOperation retHcop = HttpContentOperation.newHttpContentOperation();
            retHcop.setOperationStatus(completeHcop.getOperationStatus());
            retHcop.setOperation(HttpOperationType.UPLOAD);
            PersistenceHelper.manager.delete(completeHcop);
            logger.debug("DEBUG: waitForStatus returning with status = " + completeHcop.getOperationStatus().toString());
            return retHcop;
        }
	
        // Only UPLOAD operations can be waited on here; any other type raises this error.
        throw new ContentException("wt.content.contentResource", contentResource.NOT_UPLOAD_OPERATION, null);
    }

    /** {@inheritDoc} */
    public HttpOperationItem waitForStatus(HttpOperationItem hoip) 
            throws PropertyVetoException, ContentException, InterruptedException, WTException
    {
        HttpOperationItem completeHoip = downloadWait(hoip);
        logger.debug("DEBUG: waitForStatus status = " + completeHoip.getItemStatus().toString());
        if ((completeHoip.getItemStatus() == null) ||
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.COMPLETE)))  &&
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.CANCEL)))  &&
            (! (completeHoip.getItemStatus().equals(HttpOperationStatus.FAILED)) ))
            completeHoip.setItemStatus(HttpOperationStatus.UNKNOWN);

        /*
	 * Get parent HttpOperation
	 */
        HttpContentOperation completeHco = completeHoip.getHttpContentOperation();
        // Unsaved item with no content and no operation; it only carries the status back, because
        // the persisted item is deleted next.
        HttpOperationItem retHoip = HttpOperationItem.newHttpOperationItem(null, null);
        retHoip.setItemStatus(completeHoip.getItemStatus());
        PersistenceHelper.manager.delete(completeHoip);

        /*
         * Get HttpContentOperation referenced by completeHoip
         */
        HttpContentOperation testHco = getHttpContentOperationStatuses(completeHco);

        /*
	 * If there are no more statuses remove the HCO too
         */
	List statusList = ContentHelper.getStatusList(testHco);
	int il = statusList.size();

	// The parent operation is deleted only when this was its last item; otherwise it stays for the
	// remaining waits.
	if ( il == 0 )
	{
	   PersistenceHelper.manager.delete(testHco);
	}

        logger.debug("DEBUG: waitForStatus returning with status = " + completeHoip.getItemStatus().toString());
        return retHoip;
    }

    /** {@inheritDoc} */
    public Vector getFormatNames()
            throws WTException
    {
        Vector retVector = null;

        // Format information is loaded on first use into static fields shared by all callers.
        if (SERVER_FORMAT_NAMES == null)
        {
            logger.debug("DEBUG: Vector server_format_names is null");
            cacheDataFormatInfo();
        }

        if (SERVER_FORMAT_NAMES != null)
        {
            // Callers get a copy, so changes to the returned vector do not touch the shared list;
            // null is returned if loading left the list unset.
            retVector = new Vector();
            retVector.addAll(SERVER_FORMAT_NAMES);
        }

        return retVector;
    }

    /** {@inheritDoc} */
    public ContentHolder getContents(ContentHolder holder) throws WTException, PropertyVetoException
    {
        logger.debug("DEBUG: getContents enter");
       
        // A holder already in this transaction's object cache skips the READ check; only a holder
        // not yet seen in the transaction is checked and, on denial, logged and rejected.
        boolean cacheHit = PersistentObjectManager.getTransactionManager().getEntryFromCache((ObjectIdentifier) PersistenceHelper.getObjectIdentifier(holder), null) != null;
       
        if (!cacheHit && !AccessControlHelper.manager.hasAccess((Object) holder, AccessPermission.READ))
        {
            AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) holder,
                                                               SessionMgr.getPrincipal(),
                                                               AccessPermission.READ);
            throw new NotAuthorizedException(null, "wt.content.contentResource", contentResource.NO_READ_ACCESS, (Object[]) null);
        }
        logger.debug("DEBUG: getContents enter 2");

        // Only a persistent holder is restored from the database; an unsaved holder is navigated
        // as given.
        if (PersistenceHelper.isPersistent((Persistable)holder))
            holder = (ContentHolder) PersistenceServerHelper.manager.restore((Persistable)holder);
        logger.debug("DEBUG: getContents querying for " + PersistenceHelper.getObjectIdentifier((Persistable)holder));

        QueryResult results = PersistenceHelper.manager.navigate((Persistable)holder, "theContentItem", HolderToContent.class, false);
        logger.debug("DEBUG: getContents done querying for content");

        Vector content_vector = new Vector();
        FormatContentHolder fc_holder = null;
        if (holder instanceof FormatContentHolder)
            fc_holder = (FormatContentHolder)holder;
        int size = results.size();
        
        while (results.hasMoreElements())
        {
            logger.debug("DEBUG: getContents in loop results.size( ) == " + results.size());
            // Loop through HolderToContent
            HolderToContent htc = (HolderToContent)results.nextElement();
            ContentItem current_content_item = htc.getContentItem();
            current_content_item.setHolderLink(htc);

            // Get the format name
            String formatName = getFormatName(current_content_item);
            current_content_item.getFormat().setFormatName(formatName);

            if (current_content_item instanceof Aggregate)
            {
                Aggregate app_data = (Aggregate)current_content_item;
                logger.debug("DEBUG: appData fileSize = " + String.valueOf(app_data.getFileName()));
                app_data = resolveAgg((Aggregate)app_data);
            }

            // Found another content item
            if (fc_holder != null)
            {
                logger.debug("DEBUG: for FormatContentHolder size = " + size);
                // Find the primary content...
                if (current_content_item.getRole().getDisplay().equals(ContentRoleType.PRIMARY.getDisplay()))
                {
                    logger.debug("DEBUG: FOUND PRIMARY FOR DOCUMENT!");
                    fc_holder.setPrimary(current_content_item);
                }
                // Try using the only non alternate as a primary
                else if ((size == 1) && (USE_PRIMARY == true))
                {
                    // Migrate existing REGULAR roles to the new PRIMARY role
                    if (current_content_item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay()))
                    {
                        logger.debug("DEBUG: FOUND REGULAR - migrate to PRIMARY!");
                        // The role change is written to the database right away, so a read can
                        // update stored content items.
                        current_content_item.setRole(ContentRoleType.PRIMARY);
                        PersistenceServerHelper.manager.update(current_content_item, false);
                        logger.debug("DEBUG: FOUND REGULAR - finished migrate to PRIMARY!");
                        fc_holder.setPrimary(current_content_item);
                    }
                    else
                        content_vector.addElement(current_content_item);
                }
                else
                {
                    // Migrate existing REGULAR roles to the new SECONDARY role
                    if (current_content_item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay()))
                    {
                        logger.debug("DEBUG: FOUND REGULAR - migrate to SECONDARY!");
                        current_content_item.setRole(ContentRoleType.SECONDARY);
                        PersistenceServerHelper.manager.update(current_content_item, false);
                        logger.debug("DEBUG: FOUND REGULAR - finished migrate to SECONDARY!");
                    }
                    content_vector.addElement(current_content_item);
                }
            }
            else
                content_vector.addElement(current_content_item);

            logger.debug("DEBUG: getContents - got another content " + current_content_item.getIdentity());
        }

        // sort the vector before returning
        IdentityCollationKeyFactory factory = new IdentityCollationKeyFactory();
        SortedEnumeration enumeration = new SortedEnumeration(content_vector.elements(), factory);
        Vector sorted_vector = new Vector();
        while(enumeration.hasMoreElements())
            sorted_vector.addElement(enumeration.nextElement());

        holder.setContentVector(sorted_vector);
        // Set even when no content was found, marking that the content vector has been loaded.
        holder.setHasContents(true);

        return holder;

    }

    /** {@inheritDoc} */
    public HttpContentOperation getHttpContentOperationStatuses(HttpContentOperation hco) throws WTException, PropertyVetoException
    {
        logger.debug("DEBUG: getContentHolder enter");
        logger.debug("DEBUG: getContents enter");

        // Collects every HttpOperationItem linked to this operation and sets format names on their
        // content items.
        QueryResult results = PersistenceHelper.manager.navigate((Persistable)hco, "theContentItem", HttpOperationItem.class, false);

        Vector status_vector = new Vector();

        while (results.hasMoreElements())
        {
            // Loop through HttpOperationItems
            HttpOperationItem hoi = (HttpOperationItem)results.nextElement();
            ContentItem current_content_item = hoi.getContentItem();
            if ( current_content_item == null ) {
		    System.out.println("DEBUG!!!!!!!!!!!!!!! getHttpContentOperationStatuses item = null");
	    }
            // Get the format name
            String formatName = getFormatName(current_content_item);
            current_content_item.getFormat().setFormatName(formatName);

            // Found another content item
            status_vector.addElement(hoi);
            logger.debug("DEBUG: getContents - got another content");

        }

        hco.setStatusV(status_vector);
        
        return hco;

    }

    /** {@inheritDoc} */
    public DataFormat getDataFormat(String oid)
            throws WTException
    {
        Object ret = null;
        logger.debug("DEBUG: ContentService.getDataFormat - checking cache for format " + oid);
        // Formats are cached by object id string in a static table; nothing in this class removes
        // entries, so a format is restored at most once per lookup race.
        ret = DATA_FORMAT_MAP.get(oid);

        if (ret == null)
        {
            logger.debug("DEBUG: ContentService.getDataFormat - querying db for format " + oid);
            ret = (Object) PersistenceServerHelper.manager.restore(new ObjectIdentifier(oid));
            DATA_FORMAT_MAP.put(oid, ret);
        }
        return (DataFormat)ret;
    }

    /** {@inheritDoc} */
    public DataFormat getFormatByName(String nm)
            throws WTException
    {
        DataFormatReference df_reference = null;
        logger.debug("DEBUG: ContentService.getFormatByName - checking cache for format " + nm);
        if (FORMAT_NAME_MAP == null)
            cacheDataFormatInfo();

        // An unknown name raises a ContentException carrying that name rather than returning null.
        df_reference = (DataFormatReference)FORMAT_NAME_MAP.get(nm);
        if (df_reference == null)
        {
            String[] input_str = new String[1];
            input_str[0] = nm;
            throw new ContentException("wt.content.contentResource", contentResource.UNKNOWN_FORMAT, input_str);
        }
        return df_reference.getDataFormat();
    }

    /** {@inheritDoc} */
    public QueryResult getDataFormats() throws WTException
    {
        Object ret = null;

        // Queries every DataFormat row each call, bypassing the name and id caches.
        QuerySpec qspec = new QuerySpec(DataFormat.class);
        return PersistenceServerHelper.manager.query(qspec);
    }

    /** {@inheritDoc} */
    public ContentHolder contentUpdate(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException
    {
        // Assertions act on a fresh copy of the holder, not on the caller's possibly stale
        // instance.
        ContentHolder up_holder = (ContentHolder)PersistenceHelper.manager.refresh((Persistable)holder);
        Vector uploadables = new Vector();
        ContentHolder new_holder;
        Transaction tx = new Transaction();
        

        try 
	{
	        tx.start();

        	ModifyContentSummaryEvent mcse = ModifyContentSummaryEvent.getSummaryEvent();

	        // loop through assertions...
        	for (Enumeration e = fileAssertions.getAssertions(); e.hasMoreElements();)
	        {
        	    Assertion assertion = (Assertion)e.nextElement();
	            ContentItem content = (ContentItem)assertion.getTarget();
        	    
	            // Modify access is checked for each assertion before it is applied; a denial
	            // aborts the loop and the finally block rolls back every change made by earlier
	            // assertions.
	            checkModifyAccess(up_holder, content);


        	    if (assertion instanceof AddAssertion)
	            {
        	        logger.debug("DEBUG: ContentService.contentUpdate - processing add assertion");
                	// Added content with no role defaults to SECONDARY.
                	if (content.getRole() == null)
	                    content.setRole(ContentRoleType.SECONDARY);
                    
        	        if (content instanceof URLData)
	                {
                	    // Set personal for url type content
                	    ContentItem new_content;
	                    // URL content gets the session principal as both creator and modifier and
	                    // is stored and linked to the holder right away.
	                    WTPrincipal p = SessionMgr.getPrincipal();
        	            content.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(p));
                	    ((URLData)content).setModifiedBy(WTPrincipalReference.newWTPrincipalReference(p));
	                    setFormat(content);
        	            new_content = (ContentItem)PersistenceHelper.manager.store(content);
                	    HolderToContent rHtoC = HolderToContent.newHolderToContent(up_holder, new_content);
	                    HolderToContent new_hc = (HolderToContent)PersistenceHelper.manager.store(rHtoC);
        	            if (mcse != null)
                            {
	                        if ((up_holder instanceof Notifiable) && (new_content != null))
        	                    mcse.contribute((Notifiable)up_holder, ((URLData)new_content).getUrlLocation(), "ADD_CONTENT_ITEM");
                	    }
        	        }
	                else if (content instanceof ApplicationData)
                	{
	                    ApplicationData with_app_data = (ApplicationData) content;
        	            // Inside the add branch the AddAssertion test is always true, so every
        	            // added ApplicationData is queued for upload and its HTTP flag cleared,
        	            // whatever the flag was. This branch neither stores the item nor links it
        	            // to the holder.
        	            if ((with_app_data.isIntendedForHttpOp() || (assertion instanceof AddAssertion)))
                    	    {
		                   // upload...
                	           uploadables.addElement(with_app_data);
                        	   with_app_data.setIntendedForHttpOp(false);
	                    }
        	            if (mcse != null)
                	    {
	                        if ((up_holder instanceof Notifiable) && (content != null))
        	                    mcse.contribute((Notifiable)up_holder, ((ApplicationData)content).getFileName(), "ADD_CONTENT_ITEM");
	                    }
                	}
	            }
        	    else if (assertion instanceof ReplaceAssertion)
	            {

                	if (logger.isDebugEnabled())
        	        {
                	    if (content instanceof ApplicationData)
	                    {
        	                ApplicationData app_data_db = (ApplicationData) content;
                	        logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), ReplaceAssertion: after saving AppData: " +
                    	                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
	                                ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
        	                        PersistenceHelper.getObjectIdentifier(up_holder));
                	    }
	                }
                    	logger.debug("DEBUG: ContentService.contentUpdate - processing replace assertion");
	                if (content.getRole() == null)
        	            content.setRole(ContentRoleType.SECONDARY);

	                // A name on the attached format object wins; the item's own format name is
	                // used only when the format object or its name is missing. With neither, the
	                // format is left as is.
	                if ((content.getFormat() != null) && (content.getFormat().getFormatName() != null))
        	        {
        	            setFormat(content, content.getFormat().getFormatName());
                	}
	                else if (content.getFormatName() != null)
        	        {
                	    setFormat(content, content.getFormatName());
	                }

                	// Set the creator of the content
	                content.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()));

                	// Save the "replace" record on the persistence stream
	                HolderToContent old_hHtoC = content.getHolderLink();
                	ContentItem new_content = (ContentItem)PersistenceHelper.manager.save(content);
	                new_content.setHolderLink(old_hHtoC);

        	        if (logger.isDebugEnabled())
                	{
	                    if (new_content instanceof ApplicationData)
        	            {
                	        ApplicationData app_data_db = (ApplicationData) new_content;
                        	logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), ReplaceAssertion: after saving AppData: " +
	                                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
        	                        ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
                	                PersistenceHelper.getObjectIdentifier(up_holder));
	                    }
        	        }

                	// On replace, only items still flagged for an HTTP operation are queued,
                	// unlike the add branch.
                	if ((new_content instanceof ApplicationData) && ((ApplicationData)new_content).isIntendedForHttpOp())
	                {
				// upload...
        	                logger.debug("DEBUG: ContentService.contentUpdate - adding appData for upload");
                	        uploadables.addElement((ApplicationData)new_content);
	                }
        	        if (mcse != null)
                	{
	                    if ((up_holder instanceof Notifiable) && (new_content != null))
        	            {
                            	if (new_content instanceof ApplicationData)
	                        {
                	            mcse.contribute((Notifiable)up_holder, ((ApplicationData)new_content).getFileName(), "ADD_CONTENT_ITEM");
                    		}
	                        else if (new_content instanceof URLData)
        	                {
                    	            mcse.contribute((Notifiable)up_holder, ((URLData)new_content).getUrlLocation(), "ADD_CONTENT_ITEM");
	                        }
				else if (new_content instanceof ExternalStoredData)
                                {
                                    mcse.contribute((Notifiable)up_holder, ((ExternalStoredData)new_content).getExternalLocation(), "ADD_CONTENT_ITEM");
                                }
                	    }
                	}
	            }
        	    else if (assertion instanceof RemoveAssertion)
	            {
        	        logger.debug("DEBUG: ContentService.contentUpdate - processing delete assertion");
                	if (logger.isDebugEnabled())
	                {
        	            if (content instanceof ApplicationData)
                	    {
	                        ApplicationData app_data_db = (ApplicationData) content;
        	                logger.debug("CONTENT_ITEM_DEBUG: contentUpdate(), RemoveAssertion: removing AppData: " +
                	                "\n\t AppData with id = " + PersistenceHelper.getObjectIdentifier(app_data_db) + " FileName = " + app_data_db.getFileName() + ", Streamed = " +
                        	        ((app_data_db.getStreamData() == null) ? "null" : app_data_db.getStreamData().getObjectId().toString()) + ", ContentHolder = " +
                                	PersistenceHelper.getObjectIdentifier(up_holder));
	                    }
        	        }

	                // Change events are contributed before the link is deleted, while the item
	                // still carries its file name or location.
	                if (mcse != null)
                	{
	                    if ((up_holder instanceof Notifiable) && (content != null))
        	            {
	                        if (content instanceof ApplicationData)
        	                {
                	            mcse.contribute((Notifiable)up_holder, ((ApplicationData)content).getFileName(), "REMOVE_CONTENT_ITEM");
	                        }
        	                else if (content instanceof URLData)
                	        {
	                            mcse.contribute((Notifiable)up_holder, ((URLData)content).getUrlLocation(), "REMOVE_CONTENT_ITEM");
        	                }
                	        else if (content instanceof ExternalStoredData)
	                        {
        	                    mcse.contribute((Notifiable)up_holder, ((ExternalStoredData)content).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                	        }
        	            }
        	        }

                	// Only the holder-to-content link is deleted here; the content item itself is
                	// not deleted by this method.
                	HolderToContent htc = content.getHolderLink();

	                PersistenceHelper.manager.delete(htc);
        	    }
	        }


	        // The holder format is recomputed once, after all assertions, so it reflects the final
	        // set of content.
	        if (up_holder instanceof FormatContentHolder)
	        {
                	FormatContentHolder tmp = (FormatContentHolder)up_holder;
	                up_holder = updateHolderFormat(tmp);
        	}

	        tx.commit();
        	tx = null;
 
	        // Runs after commit, so a failure here, including a READ denial, leaves the committed
	        // changes in place.
	        new_holder = getContents(up_holder);
        	new_holder.setHttpVector(uploadables);

	}
	finally 
	{
		if ( tx != null ) {
			tx.rollback();
		}
	}

        return new_holder;
    }

    public ContentHolder contentUpdateUpload(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException {
            // contentUpdate commits on its own, so if preparing the HTTP operation fails
            // afterwards the content changes remain committed.
            ContentHolder ret_holder = contentUpdate(holder, fileAssertions);
            Vector uploadables = ret_holder.getHttpVector();

            // An HTTP operation is created only when at least one ApplicationData was queued;
            // otherwise no operation is set on the holder.
            if ((uploadables != null) && (uploadables.size() != 0)) {
                HttpContentOperation retOp =
                    prepareForUpload(ret_holder, uploadables);
                ret_holder.setOperation(retOp);
            }
            return ret_holder;
    }

    public ContentHolder contentUpdateDownload(ContentHolder holder, TransactionContainer fileAssertions )
            throws WTException, PropertyVetoException {
            ContentHolder ret_holder = contentUpdate(holder, fileAssertions);
            Vector uploadables = ret_holder.getHttpVector();

            if ((uploadables != null) && (uploadables.size() != 0)) {
                HttpContentOperation retOp =
                    prepareForDownload(ret_holder, uploadables);
                ret_holder.setOperation(retOp);
            }
            return ret_holder;
    }

    /** {@inheritDoc} */
    public ApplicationData updateAppData(ContentHolder holder, ApplicationData data)
            throws WTException, PropertyVetoException
    {
        return updateAppData(holder, data, false);
    }

    /** {@inheritDoc} */
    public ContentItem getPrimary(FormatContentHolder holder)
            throws WTException, PropertyVetoException
    {
        // Loads the holder's contents first, so the primary is found from stored data and REGULAR
        // roles may be migrated on the way.
        return ContentHelper.getPrimary((FormatContentHolder)getContents((ContentHolder)holder));
    }

    /** {@inheritDoc} */
    public ContentHolder copyContent(ContentHolder source, ContentHolder target)
            throws wt.util.WTException, PropertyVetoException
    {
        return copyContent(source, target, true);
    }

    @Override
    public ContentItem copyContentItem(ContentHolder holder, ContentItem contentitem) throws WTException, PropertyVetoException {
        logger.debug("DEBUG: copyContentItem enter");
        // debug
        ContentHolder contentholder = getContents(holder);
        if (logger.isDebugEnabled()) {
            if (contentitem instanceof ApplicationData) {
                ApplicationData applicationdata = (ApplicationData) contentitem;
                String appDataDesc = "AppData with id = " + PersistenceHelper.getObjectIdentifier(applicationdata) +
                        " FileName = " + applicationdata.getFileName() + ", Streamed = " + (applicationdata.getStreamData() == null ? "null" : applicationdata.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentholder);
                logger.debug("CONTENT_ITEM_DEBUG: copyContentItem(): Start: \n\t" + appDataDesc);
            }
        }
        //end debug
        if ((contentholder instanceof FormatContentHolder) && contentitem.getRole().equals(ContentRoleType.PRIMARY)) {
            FormatContentHolder fch = (FormatContentHolder) contentholder;
            ContentItem primary = ContentHelper.getPrimary(fch);
            if (primary != null) {
                throw new ContentException("wt.content.contentResource", contentResource.PRIMARY_EXISTS, null);
            }
        }
        // The existing holder link is needed: it is reused below as the template for the new link
        // row.
        QueryResult result = PersistenceHelper.manager.navigate(contentitem, "theContentHolder", HolderToContent.class, false);
        if (result.size() <= 0) {
            throw new ContentException("wt.content.contentResource", contentResource.ITEM_WITHOUT_HOLDER, null);
        }
        HolderToContent htp = (HolderToContent) result.nextElement();
        Transaction trx = null;
        // trx is set to null only after commit, so the finally block rolls back on every exception
        // path and never after a successful commit.
        try {
            trx = new Transaction();
            trx.start();
            // Locks the source item before refreshing it, so the state read and copied is not
            // changed concurrently while the transaction runs.
            PersistenceServerHelper.manager.lock(contentitem, 10, 1);
            ContentItem contentItemToCopy = (ContentItem) PersistenceHelper.manager.refresh(contentitem);
            PersistInfo persistinfo = contentItemToCopy.getPersistInfo();
            logger.debug("DEBUG: copying persist info create and mod dates");
            // The refreshed item's persist info is reset via makeDeleted and then inserted through
            // the POM. The copy keeps the source's create and modify stamps instead of getting new
            // ones.
            persistinfo.makeDeleted();
            contentItemToCopy.setPersistInfo(persistinfo);
            PersistentObjectManager pom = PersistentObjectManager.getPom();
            pom.insert(contentItemToCopy, persistinfo.getCreateStamp(), persistinfo.getModifyStamp());
            try {
                htp.setContentHolder(contentholder);
                htp.setContentItem(contentItemToCopy);
            } catch (WTPropertyVetoException pve) {
                throw new WTException(pve);
            }
            // Clearing the persist info makes store() write the reused link as a new row that
            // points at the copy. The source item's link is left in place.
            htp.setPersistInfo(null);
            PersistenceHelper.manager.store(htp);
            //AggregatedContent
            if (contentItemToCopy instanceof Aggregate) {
                Aggregate agg = (Aggregate) contentItemToCopy;
                QueryResult aggLinks = PersistenceHelper.manager.navigate(agg, "theApplicationData", AggToAppData.class, false);
                logger.debug("DEBUG: copying files for aggregate");
                Object object1 = null;
                do {
                    if (!aggLinks.hasMoreElements()) {
                        break;
                    }
                    AggToContentItem aggToContent = (AggToContentItem) aggLinks.nextElement();
                    ContentItem contentItem = aggToContent.getContentItem();
                    PersistInfo itemPersistInfo = contentItem.getPersistInfo();
                    itemPersistInfo.makeDeleted();
                    contentItem.setPersistInfo(itemPersistInfo);
                    if (contentItem instanceof ApplicationData) {
                        ApplicationData appData = (ApplicationData) contentItem;
                        try {
                            // The upload path is blanked on copied members of an aggregate. The
                            // top-level copied item keeps its own.
                            appData.setUploadedFromPath("");
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }
                    }//if application data
                    pom.insert(contentItem, itemPersistInfo.getCreateStamp(), itemPersistInfo.getModifyStamp());
                    try {
                        aggToContent.setAggregate(agg);
                        aggToContent.setContentItem(contentItem);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    // As above, a null persist info makes store() insert a new link row.
                    aggToContent.setPersistInfo(null);
                    PersistenceHelper.manager.store(aggToContent);
                } while (true);
            }//if aggregate
            if (logger.isDebugEnabled()) {
                if (contentItemToCopy instanceof ApplicationData) {
                    ApplicationData applicationdata1 = (ApplicationData) contentItemToCopy;
                    String appDataDesc = "AppData with id = " + PersistenceHelper.getObjectIdentifier(applicationdata1) +
                            " FileName = " + applicationdata1.getFileName() + ", Streamed = " + (applicationdata1.getStreamData() == null ? "null" : applicationdata1.getStreamData().getObjectId().toString()) +
                            ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(contentholder);
                    logger.debug("CONTENT_ITEM_DEBUG: copyContentItem(): this is the copy: \n\t" + appDataDesc);
                }
            }
            trx.commit();
            trx = null;
            return contentItemToCopy;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    @Override
    public QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype) throws WTException {
        logger.trace("Enter StandardContentService.getContentsByRole");
        // Position 0 in the spec is ContentItem, which is why the role condition below targets
        // index 0.
        QuerySpec QueryContentsByRole = new QuerySpec(ContentItem.class, HolderToContent.class);
        if (contentroletype != null) {
            QueryContentsByRole.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletype), 0);
        }
        // navigate yields the link objects, not the items. The loop unpacks each link into its
        // item and attaches the link to it.
        QueryResult ContentsByRole = PersistenceHelper.manager.navigate(contentholder, "theContentItem", QueryContentsByRole, false);
        logger.debug("---n contents of this role = " + ContentsByRole.size());
        ObjectVector objectvector = new ObjectVector(new Vector());
        while (ContentsByRole.hasMoreElements()) {
            HolderToContent RelContent = (HolderToContent) ContentsByRole.nextElement();
            ContentItem Content = RelContent.getContentItem();
            try {
                Content.setHolderLink(RelContent);
            } catch (PropertyVetoException e) {

                throw new ContentException(e);
            }
            objectvector.addElement(Content);
        }
        return new QueryResult(objectvector);
    }

    @Override
    public QueryResult getContentsByRole(ContentHolder contentholder, ContentRoleType contentroletype, boolean flag) throws WTException {
        logger.trace("Enter StandardContentService.getContentsByRole");
        if (flag) {

            NavigateSpec navigatespec = PersistenceHelper.buildNavigateSpec(contentholder, "theContentItem", HolderToContent.class, false);
            if (contentroletype != null) {
                int positions[] = { 0 };
                // positions {0} applies the role condition to the ContentItem entry of the from
                // clause.
                navigatespec.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletype), positions);
            }
            FromClause fromclause = navigatespec.getFromClause();
            int position = fromclause.getPosition(ContentItem.class);
            String appname = fromclause.getAliasAt(position);
            // Ordering uses the item's object id column, qualified with the alias the from clause
            // gave ContentItem. That is why no from-clause positions are passed to appendOrderBy.
            String colname = DatabaseInfoUtilities.getPersistableColumnName(ContentItem.class, "thePersistInfo.theObjectIdentifier.id");
            TableColumn tablecolumn = new TableColumn(appname, colname);
            OrderBy orderby = new OrderBy(tablecolumn, false);
            int noPositions[] = {};
            navigatespec.appendOrderBy(orderby, noPositions);
            // Advanced query mode is needed for the navigate spec to be run through find() as a
            // StatementSpec.
            navigatespec.setAdvancedQueryEnabled(true);
            QueryResult queryresult = PersistenceHelper.manager.find((StatementSpec) navigatespec);
            logger.debug("---n contents of this role = " + queryresult.size());
            ObjectVector objectvector = new ObjectVector(new Vector());
            while (queryresult.hasMoreElements()) {

                // Each row is [ContentItem, HolderToContent] in from-clause order; the indices
                // below depend on that order.
                Object row[] = (Object[]) queryresult.nextElement();
                ContentItem contentitem = (ContentItem) row[0];
                HolderToContent htc = (HolderToContent) row[1];
                try {
                    contentitem.setHolderLink(htc);
                } catch (PropertyVetoException pve) {

                    throw new ContentException(pve);
                }
                objectvector.addElement(contentitem);

            }
            return new QueryResult(objectvector);
        } else {
            return getContentsByRole(contentholder, contentroletype);
        }
    }

    @Override
    public WTKeyedMap getContentsByCategory(WTSet contentholders, String category) throws WTException {
        if (contentholders.size() == 0) {
            return null;
        }
        QuerySpec navigatespec = PersistenceHelper.buildNavigateSpec(contentholders, "theContentItem", HolderToContent.class, false);
        if (category != null) {
            int positions[] = { 0 };
            navigatespec.appendWhere(new SearchCondition(ContentItem.class, "category", "=", category), positions);
        }
        QueryResult queryresult = PersistenceServerHelper.manager.query(navigatespec);
        WTKeyedHashMap wtkeyedhashmap = null;
        do {
            if (!queryresult.hasMoreElements()) {
                break;
            }
            Object objs[] = (Object[]) queryresult.nextElement();
            // Rows that are not exactly [ContentItem, HolderToContent] are skipped silently.
            if (objs.length == 2 &&
                    (objs[0] instanceof ContentItem) && (objs[1] instanceof HolderToContent)) {
                ContentItem contentitem = (ContentItem) objs[0];
                HolderToContent holderto = (HolderToContent) objs[1];
                try {
                    contentitem.setHolderLink(holderto);
                } catch (PropertyVetoException pve) {
                    throw new ContentException(pve);
                }

                if (wtkeyedhashmap == null) {
                    wtkeyedhashmap = new WTKeyedHashMap();
                }
                // Keys are the holder's QueryKey taken from the link's role A, so items of the
                // same holder collect into one set.
                QueryKey obj = holderto.getRoleAObjectId();

                WTCollection contentsCollection = (WTCollection) wtkeyedhashmap.get(obj);
                if (contentsCollection == null) {
                    contentsCollection = new WTHashSet();
                    wtkeyedhashmap.put(obj, contentsCollection);
                }
                contentsCollection.add(contentitem);
                logger.debug("getContentsByCategory - content item " + contentitem.getDisplayIdentity() + " found for holder - " + obj);
            }
        } while (true);
        if (wtkeyedhashmap != null) {
            // Connects the keys to the holder objects from the input set, so callers can resolve
            // keys without another fetch.
            wtkeyedhashmap.wtKeySet().connectAll(contentholders, false);
        }
        return wtkeyedhashmap;
    }

    @Override
    public Map getInputStreamsByRoles(ContentHolder holder, ContentRoleType roles[]) throws WTException {
        boolean isDebugEnabled = logger.isDebugEnabled();
        if (logger.isTraceEnabled()) {
            logger.trace("Enter StandardContentService.getInputStreamsByRoles");
        }
        Map streamsByRole = new HashMap();
        QuerySpec itemQuery = new QuerySpec(ContentItem.class, HolderToContent.class);
        // Roles are ORed together. A null or empty array, or one with only null entries, adds no
        // condition, so every role matches.
        if (roles != null && roles.length > 0) {
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] != null) {
                    if (itemQuery.getWhereClause().getCount() > 0) {
                        itemQuery.appendOr();
                    }
                    int positions[] = { 0 };
                    itemQuery.appendWhere(new SearchCondition(ContentItem.class, "role", "=", roles[i]), positions);
                }
            }
        }
        QueryResult holderLinks = PersistenceHelper.manager.navigate(holder, "theContentItem", itemQuery, false);
        // Maps each ApplicationData to its stream key, so one inflate call fetches all Streamed
        // objects together. The second streamsByRole keeps the link for each item in case the items must be
        // re-read.
        WTKeyedMap itemToStreamKey = new WTValuedHashMap(holderLinks.size());
        WTValuedHashMap itemToLink = new WTValuedHashMap(holderLinks.size());
        try {
            while (holderLinks.hasMoreElements()) {
                HolderToContent holderLink = (HolderToContent) holderLinks.nextElement();
                ContentItem linkedItem = holderLink.getContentItem();
                try {
                    linkedItem.setHolderLink(holderLink);
                } catch (PropertyVetoException pve) {
                    throw new ContentException(pve);
                }
                if (linkedItem instanceof ApplicationData) {
                    ApplicationData itemData = (ApplicationData) linkedItem;
                    ObjectIdentifier streamKey = (ObjectIdentifier) itemData.getStreamData().getKey();
                    itemToStreamKey.put(itemData, streamKey);
                    itemToLink.put(itemData, holderLink);
                }
            }//while
            CollectionsHelper.inflate(itemToStreamKey);
        } catch (CollectionContainsDeletedException collectioncontainsdeletedexception) {
            WTCollection refreshedItems = CollectionsHelper.manager.refresh(itemToStreamKey.wtKeySet());
            itemToStreamKey = new WTValuedHashMap(refreshedItems.size());
            for (Iterator refreshedIter = refreshedItems.persistableIterator(); refreshedIter.hasNext(); ) {
                ApplicationData refreshedData = (ApplicationData) refreshedIter.next();
                HolderToContent refreshedLink = (HolderToContent) itemToLink.getPersistable(refreshedData);
                try {
                    refreshedData.setHolderLink(refreshedLink);
                } catch (WTPropertyVetoException pve) {
                    throw new ContentException(pve);
                }
                itemToStreamKey.put(refreshedData, (ObjectIdentifier) refreshedData.getStreamData().getKey());
            }

            CollectionsHelper.inflate(itemToStreamKey);
        }
        for (Iterator streamIter = itemToStreamKey.entrySet().iterator(); streamIter.hasNext(); ) {
            java.util.Map.Entry entry = (java.util.Map.Entry) streamIter.next();
            ApplicationData streamedItem = (ApplicationData) ((WTKeyedMap.WTEntry) entry).getKeyAsPersistable();
            String s = null;

            // After inflate, each value is a reference whose object is the Streamed row.
            Streamed streamed = (Streamed) ((ObjectReference) itemToStreamKey.get(streamedItem)).getObject();
            if (isDebugEnabled) {
                String appDataDesc = "AppData with id = " + PersistenceHelper.getObjectIdentifier(streamedItem) +
                        " FileName = " + streamedItem.getFileName() + ", Streamed = " + streamedItem.getStreamData().getObjectId() +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder);
                logger.debug("CONTENT_ITEM_DEBUG: getInputStreamsByRoles(): Start: \n\t" + appDataDesc);
            }
        
            // The stream is opened before the size checks, so every returned item has an open
            // stream, including one just quarantined.
            InputStream inputstream = streamed.retrieveStream();
            long filesize = streamedItem.getFileSize();
            if (ScmFacade.getInstance().isInstalled()) {
                // For SCM-specific data, the recorded file size is replaced with the stored
                // stream's size before the comparison below.
                if (ScmFacade.getInstance().isScmSpecData(streamedItem)) {
                    try {
                        streamedItem.setFileSize(streamed.getFileSize());
                    } catch (PropertyVetoException pve) {
                        throw new WTException(pve);
                    }
                }
            }
            filesize = streamedItem.getFileSize();
            long streamedfilesize = streamed.getFileSize();
        
            // A size mismatch counts only when both sizes are positive. For example, 0 against
            // 1024 is ignored, but 2048 against 1024 quarantines the stream and records a download
            // attempt.
            if (streamedfilesize > 0L && filesize > 0L &&
                    streamedfilesize != filesize) {
                QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_SizeInconsistency(streamed);
                QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt(streamed);
            }
            // group the streams by role
            Map rolemap = new HashMap();
            if (streamsByRole.get(streamedItem.getRole()) != null) {
                rolemap = (HashMap) streamsByRole.get(streamedItem.getRole());
            }
            rolemap.put(streamedItem, inputstream);
            streamsByRole.put(streamedItem.getRole(), rolemap);
        }//for
        // PRE_DOWNLOAD is sent only when at least one item was found, with the holder mapped to
        // the set of items. A veto becomes a ContentException, and the streamsByRole is then not returned.
        if (!itemToStreamKey.isEmpty()) {
            WTKeyedHashMap downloadTargets = new WTKeyedHashMap(1);
            downloadTargets.put(holder, itemToStreamKey.wtKeySet());
            try {
                dispatchVetoableEvent("PRE_DOWNLOAD", downloadTargets);
            } catch (WTPropertyVetoException pve) {
                throw new ContentException(pve);
            }
        }
        return streamsByRole;
    }

    @Override
    public WTKeyedMap getContentsByRoles(WTSet contentholders, ContentRoleType contentroletypes[], boolean flag) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Enter StandardContentService.getContentsByRoles");
        }
        WTHashSet wthashset = null;
        // A copy is made only when the input is not already a WTHashSet. Otherwise inflate() below
        // fills in the caller's own set.
        if (!(contentholders instanceof WTHashSet)) {
            wthashset = new WTHashSet(contentholders);
        } else {
            wthashset = (WTHashSet) contentholders;
        }
        WTKeyedHashMap wtkeyedhashmap = new WTKeyedHashMap();
        if (wthashset.size() == 0) {
            return wtkeyedhashmap;
        }
        if (flag) {
            wthashset.inflate();
        }
        QuerySpec navigatespec = PersistenceHelper.buildNavigateSpec(wthashset, "theContentItem", HolderToContent.class, false);
        if (contentroletypes != null) {
            for (int i = 0; i < contentroletypes.length; i++) {
                if (contentroletypes[i] != null) {
                    // Each non-null role is ORed onto the where clause. A null array or only null
                    // entries leave the query unfiltered.
                    if (navigatespec.getWhereClause().getCount() > 0) {
                        navigatespec.appendOr();
                    }
                    int positions[] = { 0 };
                    navigatespec.appendWhere(new SearchCondition(ContentItem.class, "role", "=", contentroletypes[i]), positions);
                }
            }
        }
        QueryResult queryresult = PersistenceServerHelper.manager.query(navigatespec);
        WTValuedHashMap wtvaluedmap = new WTValuedHashMap();
        do {
            if (!queryresult.hasMoreElements()) {
                break;
            }
            Object objs[] = (Object[]) queryresult.nextElement();
            if (objs.length == 2 &&
                    (objs[0] instanceof ContentItem) && (objs[1] instanceof HolderToContent)) {
                ContentItem contentitem = (ContentItem) objs[0];
                HolderToContent holderto = (HolderToContent) objs[1];
                ContentRoleType c2r = contentitem.getRole();
                // Items without a role are dropped entirely, as they have no key in the role map.
                if (c2r != null) {
                    try {
                        if (flag && (contentitem instanceof ApplicationData)) {
                            // Points the link at the inflated holder from the set, so that
                            // item.getHolderLink() leads to a fully loaded holder.
                            WTReference theObjectRef = wthashset.getReference(holderto.getRoleAObjectId());
                            if (theObjectRef != null) {
                                holderto.setContentHolder((ContentHolder) theObjectRef.getObject());
                            }
                            // The stream key is collected here, so all Streamed objects are
                            // fetched by one inflate call after the loop.
                            wtvaluedmap.put(contentitem, ((ApplicationData) contentitem).getStreamData().getKey());
                            if (logger.isDebugEnabled()) {
                                String appDataDesc = "AppData with id = " + PersistenceHelper.getObjectIdentifier(contentitem) +
                                        " FileName = " + ((ApplicationData) contentitem).getFileName() + ", Streamed = " + ((ApplicationData) contentitem).getStreamData().getObjectId() +
                                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holderto.getContentHolder());
                                logger.debug("CONTENT_ITEM_DEBUG: getContentsByRoles(): Start: \n\t" + appDataDesc);
                            }
                        }
                        contentitem.setHolderLink(holderto);
                    } catch (PropertyVetoException pve) {
                        throw new ContentException(pve);
                    }
                    QueryKey obj = holderto.getRoleAObjectId();
                    HashMap contentrolemap = (HashMap) wtkeyedhashmap.get(obj);
                    if (contentrolemap == null) {
                        contentrolemap = new HashMap();
                        wtkeyedhashmap.put(obj, contentrolemap);
                    }
                    WTHashSet contentsHashSet = (WTHashSet) contentrolemap.get(c2r);
                    if (contentsHashSet == null) {
                        contentsHashSet = new WTHashSet();
                        contentrolemap.put(c2r, contentsHashSet);
                    }
                    contentsHashSet.add(contentitem);
                }
            }
        } while (true);
        // Inflates every stream at once and attaches each Streamed object to its ApplicationData.
        if (flag && !wtvaluedmap.isEmpty()) {
            wtvaluedmap.wtValues().inflate();
            for (Iterator iterator = wtvaluedmap.entrySet().iterator(); iterator.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                ((ApplicationData) entry.getKeyAsPersistable()).getStreamData().setObject((Streamed) entry.getValueAsPersistable());
            }

        }
        // Turns the QueryKey keys into references bound to the holders in wthashset. The loop
        // below relies on this to iterate the inflated holder objects.
        wtkeyedhashmap.wtKeySet().connectAll(wthashset, false);
        if (flag) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding contnetsVector to inflated content holders");
            }
            for (Iterator iterator1 = wtkeyedhashmap.wtKeySet().persistableIterator(); iterator1.hasNext(); ) {
                ContentHolder contentholder = (ContentHolder) iterator1.next();
                Map map = (Map) wtkeyedhashmap.get(contentholder.getPersistInfo().getObjectIdentifier());
                // Holders that have no matching content are left unchanged, so their content
                // vector and hasContents are not touched.
                if (map == null) {
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding contnetsVector to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                }
                Vector filteredContentVector = new Vector();
                if (contentholder instanceof FormatContentHolder) {
                    WTCollection primaryContent = (WTCollection) map.get(ContentRoleType.PRIMARY);
                    // If several PRIMARY items exist, whichever the set iterates first becomes the
                    // primary.
                    if (primaryContent != null && !primaryContent.isEmpty()) {
                        ContentItem primary = (ContentItem) primaryContent.persistableCollection().iterator().next();
                        try {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Adding primary to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                            }
                            ((FormatContentHolder) contentholder).setPrimary(primary);
                        } catch (WTPropertyVetoException pve) {
                            throw new ContentException(pve);
                        }
                    }
                }
                // Items of all found roles, the primary included, are merged into one set for the
                // content vector.
                Collection contentsCollection = map.values();
                if (contentsCollection != null && !contentsCollection.isEmpty()) {
                    Iterator roleIterator = contentsCollection.iterator();

                    WTCollection contents = new WTHashSet();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding contentsVector  to inflated content holder: " + contentholder.getPersistInfo().getObjectIdentifier().getStringValue());
                    }
                    while (roleIterator.hasNext()) {
                        contents.addAll((WTCollection) roleIterator.next());
                    }
                    Vector sortedContentsVector = new Vector();
                    if (!contents.isEmpty()) {
                        Iterator itemIterator = contents.persistableIterator();
                        while (itemIterator.hasNext()) {
                            ContentItem item = (ContentItem) itemIterator.next();
                            if (logger.isDebugEnabled()) {
                                logger.debug("contentsVector: " + item.getPersistInfo().getObjectIdentifier().getStringValue());
                            }
                            filteredContentVector.add(item);
                        }

                        // Sorts by identity collation keys, so the content vector order does not
                        // depend on query or hash order.
                        IdentityCollationKeyFactory factoryid = new IdentityCollationKeyFactory();
                        SortedEnumeration sortedcontents = new SortedEnumeration(filteredContentVector.elements(), factoryid);
                        // Drains the sorted enumeration into the vector. The loop has no body.
                        for (; sortedcontents.hasMoreElements(); sortedContentsVector.addElement(sortedcontents.nextElement()))
                        ;
                        try {
                            contentholder.setContentVector(sortedContentsVector);
                            // hasContents is set only when at least one item was attached.
                            contentholder.setHasContents(true);
                        } catch (WTPropertyVetoException pve) {
                            throw new ContentException(pve);
                        }
                    }
                }
            }
        }
        return wtkeyedhashmap;
    }

    @Override
    public ApplicationData getThumbnail(ContentHolder contentholder) throws WTException {
        return getThumbnail(contentholder, ContentRoleType.THUMBNAIL);
    }

	/*
	 * Loads the content items of every holder in the map and sets them on the
	 * holder; a single regular item of a FormatContentHolder becomes its primary.
	 */
	@Override
	public HashMap getContents(HashMap holders) throws WTException, PropertyVetoException {
		// All holder ids are collected first so that one query loads the links and items of every
		// holder, instead of one query per holder.
		long[] holderIds = new long[holders.size()];
		Long lStart = new Long(System.currentTimeMillis());
		int idx = 0;
		for (Map.Entry<Integer, ContentHolder> entry : (Set<Map.Entry<Integer, ContentHolder>>) holders.entrySet()) {

			Integer key = entry.getKey();
			ContentHolder holder = (ContentHolder) entry.getValue();
			long holderId = holder.getPersistInfo().getObjectIdentifier().getId();
			holderIds[idx++] = holderId;
		}
		QuerySpec qs = new QuerySpec();

		// Both classes are selected, so each result row is an Object[] of {HolderToContent,
		// ContentItem} in this order. The loop below relies on that layout.
		int holderIx = qs.appendClassList(wt.content.HolderToContent.class, true);
		int itemIx = qs.appendClassList(wt.content.ContentItem.class, true);

		QuerySpecStatementBuilder builder = (QuerySpecStatementBuilder) qs.getStatementBuilder();
		builder.appendJoin(new SourceIdJoinCondition(holderIx, "theContentHolder", holderIds));
		qs.appendJoin(holderIx, "theContentItem", itemIx);
		QueryResult qr = PersistenceHelper.manager.find(qs);

		HashMap holdersToContents = new HashMap();
		while (qr.hasMoreElements()) {
			Object[] objs = (Object[]) qr.nextElement();
			HolderToContent h2c = (HolderToContent) objs[0];
			ContentItem item = (ContentItem) objs[1];
			ObjectIdentifier oid = (ObjectIdentifier) h2c.getRoleAObjectId();
			HashMap t;
			Object obj = null;
			// Rows are grouped by the holder's object identifier, giving one inner map per holder
			// keyed by its link.
			if ((t = (HashMap) holdersToContents.get(oid)) == null) {
				t = new HashMap();
				holdersToContents.put(oid, t);
			}
			t.put(h2c, item);
		}
		for (Map.Entry<Integer, ContentHolder> entry : (Set<Map.Entry<Integer, ContentHolder>>) holders.entrySet()) {

			Integer key = entry.getKey();
			ContentHolder holder = (ContentHolder) entry.getValue();
			Vector nonPrimaryContentItems = new Vector();
			FormatContentHolder primary = null;
			if (holder instanceof FormatContentHolder) {
				primary = (FormatContentHolder) holder;
			}
			// A holder with no rows keeps its existing content vector, and hasContents is not set
			// for it.
			HashMap t = (HashMap) holdersToContents.get(holder.getPersistInfo().getObjectIdentifier());
			int numAttachments = 0;
			if (t != null) {
				// This counts every item of the holder, including a PRIMARY one. Promotion only
				// happens when the holder has exactly one item in total.
				numAttachments = t.size();
				for (Map.Entry<HolderToContent, ContentItem> entry1 : (Set<Map.Entry<HolderToContent, ContentItem>>) t
						.entrySet()) {

					HolderToContent h2c = (HolderToContent) entry1.getKey();
					ContentItem item = (ContentItem) entry1.getValue();
					item.setHolderLink(h2c);
					item.getFormat().setFormatName(ContentServerHelper.service.getFormatName(item));
					if (item instanceof Aggregate) {
						Aggregate agg = (Aggregate) item;
						agg = resolveAgg(agg);
					}
					// Roles are rewritten only for FormatContentHolder holders. Other holders get
					// all their items in the content vector unchanged.
					if (primary != null) {
						if (item.getRole().getDisplay().equals(ContentRoleType.PRIMARY.getDisplay())) {
							primary.setPrimary(item);
						} else if ((numAttachments == 1) && (USE_PRIMARY)) {
							if (item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay())) {
								// The new role is persisted here, so loading contents can write to
								// the database.
								item.setRole(ContentRoleType.PRIMARY);
								PersistenceServerHelper.manager.update(item, false);

								primary.setPrimary(item);
							} else {
								nonPrimaryContentItems.addElement(item);
							}

						} else {
							// Once a holder has more than one item, or promotion is switched off,
							// every REGULAR item is stored back as SECONDARY.
							if (item.getRole().getDisplay().equals(ContentRoleType.REGULAR.getDisplay())) {
								item.setRole(ContentRoleType.SECONDARY);
								PersistenceServerHelper.manager.update(item, false);
							}

							nonPrimaryContentItems.addElement(item);
						}
					} else {
						nonPrimaryContentItems.addElement(item);
					}
				}
				// HashMap iteration order is not fixed. Sorting by identity collation key gives
				// the content vector a stable order.
				IdentityCollationKeyFactory collation = new IdentityCollationKeyFactory();
				SortedEnumeration sortedContentItems = new SortedEnumeration(nonPrimaryContentItems.elements(), collation);

				Vector contentVector = new Vector();
				while (sortedContentItems.hasMoreElements()) {
					contentVector.addElement(sortedContentItems.nextElement());
				}

				// The primary item is kept out of the content vector; it is reachable only through
				// setPrimary.
				holder.setContentVector(contentVector);
				holder.setHasContents(true);
			}
		}
		// The same map is returned, with its holders modified in place.
		return holders;
	}

	/**
	 * Returns the 3d thumbnail for holder if one exists, otherwise <CODE>null</CODE>.
	 *
	 * @param holder the holder for which the thumbnail is needed
	 * @return a 3d thumbnail for <CODE>holder</CODE> or null if one can not be found
	 * @throws wt.util.WTException
	 */
	@Override
	public ApplicationData get3DThumbnail(ContentHolder holder) throws WTException {
		return getThumbnail(holder, ContentRoleType.THUMBNAIL3D);
	}

	/**
	 *
	 * Returns the primary contentItem which associated  w/ the specified
	 * Formatcontentholder .
	 *
	 * @param objRef
	 * @return  wt.content.ContentItem
	 *
	 */
	@Override
	public ContentItem getPrimaryContent(ObjectReference objRef) throws WTException {
		Class classType = objRef.getReferencedClass();
		Class m = null;
		try {
			// A referenced class that is not a FormatContentHolder returns null without querying.
			m = Class.forName("wt.content.FormatContentHolder");

		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}

		QuerySpec qs;
		QueryResult qr;
		HolderToContent h2c;
		ContentItem primary = null;
		if (!(m.isAssignableFrom(classType))) {
			return primary;
		}

		qs = new QuerySpec(HolderToContent.class);
		int index = qs.addClassList(HolderToContent.class, true);

		long idA2 = objRef.getObjectId().getId();
		// Links are matched on the role A id only.
		SearchCondition sCond = new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", "=", idA2);
		qs.appendWhere(sCond, new int[] { index });

		qr = PersistenceHelper.manager.find(qs);

		int size = qr.size();
		// With no links the result is null. With one link, that item is returned only if its role
		// is PRIMARY. Otherwise the first PRIMARY item found is returned, or null if there is
		// none.
		if (size == 0) {
			return primary;
		} else if (size == 1) {
			h2c = (HolderToContent) qr.nextElement();
			ContentItem onlyContent = h2c.getContentItem();
			if (onlyContent.getRole().equals(ContentRoleType.PRIMARY)) {
				return onlyContent;
			} else {
				return primary;
			}
		} else {
			while (qr.hasMoreElements()) {
				h2c = (HolderToContent) qr.nextElement();
				ContentItem item = h2c.getContentItem();
				if (item.getRole().equals(ContentRoleType.PRIMARY)) {
					primary = item;
					break;
				}
			}
		}
		return primary;
	}

	/**
	 *  Copies the content of the holders in the map, delegating to
	 *  copyContentFromMultiHolders.
	 */
	@Override
	public void copyContent(WTKeyedMap copyMap) throws WTException, PropertyVetoException {
		copyContentFromMultiHolders(copyMap, true);
	}

	/**
	 * Returns map of WTCollections with the content items under each content holder
	 * in the contentHolders collection.
	 *
	 * @param contentHolders the WTSet of holders to populate.
	 * @param contentRole role type of the content items to return. May be null.
	 * @return WTKeyedMap with contentHolders as keys and collections of content items (with role contentRole),
	 *         or null if nothing is found.
	 */
	@Override
	public WTKeyedMap getContentsByRole(WTSet contentHolders, ContentRoleType contentRole) throws WTException {
		// An empty set gives null rather than an empty map. Null is also returned when the query
		// finds no rows.
		if (contentHolders.size() == 0) {
			return null;
		}
		QuerySpec qs = PersistenceHelper.buildNavigateSpec(contentHolders, "theContentItem", HolderToContent.class, false);
		if (contentRole != null) {
			SearchCondition c1 = new SearchCondition(ContentItem.class, "role", "=", contentRole);
			// Class index 0 is the content item in the navigate spec's rows, as the shape check
			// below expects.
			qs.appendWhere(c1, new int[] { 0 });
		}
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		WTKeyedHashMap contents = null;

		while (qr.hasMoreElements()) {
			Object[] info = (Object[]) qr.nextElement();
			// Rows that are not exactly {ContentItem, HolderToContent} are skipped silently.
			if (info.length != 2 || ((!(info[0] instanceof ContentItem)) || (!(info[1] instanceof HolderToContent)))) {
				continue;
			}

			ContentItem cItem = (ContentItem) info[0];
			HolderToContent htc = (HolderToContent) info[1];
			try {
				cItem.setHolderLink(htc);
				if (contents == null) {
					contents = new WTKeyedHashMap();
				}
				// Results are keyed by the holder's query key. Holders without matching items are
				// absent from the map.
				QueryKey contentRefKey = htc.getRoleAObjectId();

				WTCollection currentCollection = (WTCollection) contents.get(contentRefKey);
				if (currentCollection == null) {
					currentCollection = new WTHashSet();
					contents.put(contentRefKey, currentCollection);
				}
				currentCollection.add(cItem);
			} catch (PropertyVetoException cve) {
				throw new ContentException(cve);
			}
		}
		if (contents != null) {
			// The keys are connected to the passed holders, so callers can look the map up with
			// those holder objects.
			contents.wtKeySet().connectAll(contentHolders, false);
		}
		return contents;
	}

	/*
	 * Checks download access on the primary and secondary application data being
	 * copied, then copies the content items.
	 */
	@Override
	public void copyContentItemsNoRoleCheck(WTKeyedMap copyMap) throws WTException, PropertyVetoException {
		Map mapItemHolder = new HashMap();
		WTSet contentHoldersAll = new WTHashSet();
		Iterator itr = copyMap.wtKeySet().persistableIterator();
		while (itr.hasNext()) {
			// One query is run per holder, limited to the ids of the items being copied from it.
			ContentHolder holder = (ContentHolder) itr.next();
			WTCollection contentsItems = (WTCollection) copyMap.get(holder);
			long[] longidArray = contentsItems.toIdArray();
			QuerySpec qs = new QuerySpec();
			int itemIndex = qs.addClassList(wt.content.ApplicationData.class, true);
			int holderIndex = qs.addClassList(wt.content.ContentHolder.class, true);
			// The link class is joined but not selected, so each row holds only the item and the
			// holder, at their class-list indices.
			int mapIndex = qs.addClassList(wt.content.HolderToContent.class, false);
			SearchCondition sc1 = new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id",
					HolderToContent.class, "roleBObjectRef.key.id");
			qs.appendWhere(sc1, itemIndex, mapIndex);
			qs.appendAnd();

			SearchCondition sc2 = new SearchCondition(ContentHolder.class, "thePersistInfo.theObjectIdentifier.id",
					HolderToContent.class, "roleAObjectRef.key.id");
			qs.appendWhere(sc2, holderIndex, mapIndex);
			qs.appendAnd();
			SearchCondition sc3 = new SearchCondition(new ClassAttribute(HolderToContent.class, "roleBObjectRef.key.id"),
					"IN", new ArrayExpression(longidArray));
			qs.appendWhere(sc3, mapIndex, -1);
			QueryResult qr = PersistenceHelper.manager.find(qs);
			while (qr.hasMoreElements()) {
				Persistable[] obj = (Persistable[]) qr.nextElement();
				ContentHolder resultH = (ContentHolder) obj[holderIndex];
				ContentItem item = (ContentItem) obj[itemIndex];
				// Only ApplicationData with PRIMARY or SECONDARY role gets a download check. Other
				// items are copied without one.
				if (item instanceof ApplicationData) {
					if ((item.getRole().equals(ContentRoleType.PRIMARY))
							|| (item.getRole().equals(ContentRoleType.SECONDARY))) {
						// The map is keyed by item, so an item linked to several holders keeps
						// only the last holder seen.
						mapItemHolder.put(item, resultH);
						contentHoldersAll.add(resultH);
					}
				}
			}
		}
		// The access check runs only if something was collected. The copy happens in either case.
		if (mapItemHolder.size() > 0) {
			ContentDownloadAccessHelper.checkDownloadAccess(mapItemHolder,
					ContentHelper.getContentHolderForAccessCheck(contentHoldersAll));
		}
		copyContentItemsNoRoleCheck(copyMap, true);
	}

	/*
	 * Copies the content of primaryHolder to secondaryHolder. A download permission
	 * conflict resolved as SKIP returns secondaryHolder unchanged; any other
	 * resolution cancels the operation.
	 */
	@Override
	public ContentHolder copyContent(ContentHolder primaryHolder, ContentHolder secondaryHolder,
			ConflictResolution[] resolutions) throws WTException, PropertyVetoException, ContentConflictException {
		// The resolutions must be registered before getResolution can find them.
		ConflictServerHelper.setInputConflictResolutions(resolutions);
		ResolutionType type = ConflictServerHelper.getResolution(primaryHolder,
				ContentConflictType.NO_DOWNLOAD_PERMISSION);

		// A null resolution proceeds with the copy. Any resolution other than SKIP aborts with an
		// exception.
		if (type != null) {
			if (type.equals(ContentConflictResolution.SKIP)) {
				return secondaryHolder;
			} else {
				throw new WTException("Operation has been canceled");
			}
		}

		return copyContent(primaryHolder, secondaryHolder, true);
	}

	/* Variant of copyContent(WTKeyedMap) that uses the conflict framework */
	/* for handling download permission conflicts */
	@Override
	public void copyContent(WTKeyedMap copyMap, ConflictResolution[] resArray)
			throws WTException, PropertyVetoException, ContentConflictException {
		ConflictServerHelper.setInputConflictResolutions(resArray);
		ResolutionType type = ConflictServerHelper.getResolution(copyMap, ContentConflictType.NO_DOWNLOAD_PERMISSION);
		if (type != null) {
			// SKIP skips the whole map: no holder in it is copied.
			if (type.equals(ContentConflictResolution.SKIP)) {
				return;
			} else {
				throw new WTException("Operation has been canceled");
			}
		}
		copyContent(copyMap, true);
	}

	/*
	 * Dispatches a READ_CONTENT event for the item unless the representation
	 * service treats it as view event content.
	 */
	@Override
	public void dispatchReadContentEvent(ContentHolder ch, ApplicationData itm) throws WTException, WTPropertyVetoException {
		// The if has no braces, so the dispatch call after the blank line is its whole body.
		if (!RepresentationHelper.service.isViewEventContent(ch, itm))

			dispatchVetoableEvent("READ_CONTENT", ch, itm);
	}

	/*
	 * Updates the application data in a transaction, optionally setting the
	 * modifier, and contributes to the modify content summary event.
	 */
	@Override
	public ApplicationData updateAppData(ContentHolder holder, ApplicationData appData, boolean updateModifyInfo)
			throws WTException, PropertyVetoException {
		logger.debug("DEBUG: updatePath enter ....");
		// Only a PRIMARY item is checked with checkForPrimary. When it reports true, the update is
		// refused.
		if ((appData.getRole() != null) && (appData.getRole().equals(ContentRoleType.PRIMARY))) {
			if (checkForPrimary(holder, appData)) {
				throw new ContentException("wt.content.contentResource", contentResource.ONE_PRIMARY_ONLY, null);
			}
		}
		// Access is checked before the transaction starts, so a denial opens no transaction.
		checkModifyAccess(holder, appData);
		Transaction transaction = new Transaction();
		try {
			transaction.start();
			// The same flag controls both the modifier set here and the update call below.
			if (updateModifyInfo) {
				WTPrincipal principal = SessionMgr.getPrincipal();
				appData.setModifiedBy(WTPrincipalReference.newWTPrincipalReference(principal));
			}
			PersistenceServerHelper.manager.update(appData, updateModifyInfo);
			ModifyContentSummaryEvent modifyContent = ModifyContentSummaryEvent.getSummaryEvent();
			if ((modifyContent != null) && (holder instanceof Notifiable)) {
				String fileName = appData.getFileName();
				// The update is reported to the summary event as ADD_CONTENT_ITEM.
				modifyContent.contribute((Notifiable) holder, fileName, "ADD_CONTENT_ITEM");
			}

			transaction.commit();
			// Clearing the reference after commit means the finally block rolls back only when
			// commit was not reached.
			transaction = null;
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
		return appData;
	}

	/*
	 * Returns the view content URL of contentItem in holder.
	 *
	 * @param holder the holder for which the url is needed
	 * @param contentItem the contentItem in holder for which a url is needed
	 * @return the view content URL of contentItem
	 * @throws wt.util.WTException
	 */
	@Override
	public URL getDownloadURL(ContentHolder holder, ApplicationData contentItem) throws WTException {

		return contentItem.getViewContentURL(holder);
	}

	/**
	 * Returns the small thumbnail for holder if one exists, otherwise <CODE>null</CODE>.
	 * @param holder the holder for which the thumbnail is needed
	 * @return a small thumbnail for <CODE>holder</CODE> or null if one can not be found
	 * @throws wt.util.WTException
	 */
	@Override
	public ApplicationData getThumbnailSmall(ContentHolder holder) throws WTException {
		return getThumbnail(holder, ContentRoleType.THUMBNAIL_SMALL);
	}

	class ContentEventListener extends ServiceEventListenerAdapter {
		public ContentEventListener(String name) {
			super(name);
		}

		@Override
		public void notifyVetoableEvent(Object eventObj) throws WTException {
			// Events that are not KeyedEvent are ignored.
			if (!(eventObj instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent evt = (KeyedEvent) eventObj;

			logger.debug("Event heard in StandardContentService: " + evt);

			Object target = evt.getEventTarget();
			if (evt.getEventType().equals("CLEANUP_LINK")) {
				// A CLEANUP_LINK event is assumed to be a PersistenceManagerEvent; any other event
				// type fails the cast.
				Link link = ((PersistenceManagerEvent) evt).getAssociatedLink();
				processCleanupLinkEvent((Persistable) target, link);
			} else if (evt.getEventType().equals("PRE_STORE")) {
				processPreStoreEvent((Persistable) target);
			} else if (evt.getEventType().equals("POST_STORE")) {
				processPostStoreEvent((Persistable) target);
			} else if (evt.getEventType().equals("NEW_ITERATION")) {
				// NEW_ITERATION is handled only for ContentHolder targets. The other branches cast
				// the target to Persistable without checking.
				if (target instanceof ContentHolder) {
					processNewIterationEvent((ContentHolder) target);
				}
			} else if (evt.getEventType().equals("POST_DELETE")) {
				processPostDeleteEvent((Persistable) target);
			} else if (evt.getEventType().equals("READ_CONTENT")) {
				// READ_CONTENT is only logged here; nothing vetoes it.
				logger.debug("ContentService:  READ_CONTENT event caught with target: " + target);
			}
		}
	}

	class ContentEventMultiObjectListener extends ServiceEventListenerAdapter {
		public ContentEventMultiObjectListener(String name) {
			super(name);
		}

		@Override
		public void notifyVetoableMultiObjectEvent(Object eventObj) throws WTException {
			if (!(eventObj instanceof KeyedEvent)) {
				return;
			}
			KeyedEvent evt = (KeyedEvent) eventObj;
			Object target = evt.getEventTarget();

			// The guard avoids building the message when debug is off. It also means a null target
			// fails here only when debug logging is enabled.
			if (logger.isDebugEnabled()) {
				logger.debug("Event heard in StandardContentService: " + evt + "\n" + target.getClass().getName());
				logger.debug((Object) target);
			}
			if (evt.getEventType().equals("CLEANUP_LINK")) {
				if (target instanceof WTKeyedMap) {
					processCleanupLinkMultiObjectEvent((WTKeyedMap) target);
				}
			} else if (evt.getEventType().equals("NEW_ITERATION")) {
				if (target instanceof WTCollection) {
					processNewIterationMultiObjectEvent((WTCollection) target);
				}
			} else if (evt.getEventType().equals("PRE_CONVERT_CHECKOUT")) {
				if (target instanceof WTCollection) {
					processPreConvertCheckOutMultiObjectEvent((WTCollection) target, (WorkInProgressServiceEvent) evt);
				}
			} else if (evt.getEventType().equals("POST_MULTI_COPY")) {
				// nothing is done for multi-copy events
			} else if (evt.getEventType().equals("POST_COPY")) {
				Map copyRuleMap = null;
				// POST_COPY events that are not EnterpriseServiceEvent are ignored, so no copy
				// rule map is needed.
				if (evt instanceof EnterpriseServiceEvent) {
					copyRuleMap = ((EnterpriseServiceEvent) evt).getCopyRuleMap();
					processPostMultiCopyEvent((WTKeyedMap) target, copyRuleMap);
				}
			} else if (evt.getEventType().equals("PRE_STORE")) {
				processPreStoreMultiObjectEvent((WTCollection) target);
			} else if (evt.getEventType().equals("POST_STORE")) {
				processPostStoreMultiObjectEvent((WTCollection) target);
			} else if (evt.getEventType().equals("POST_MODIFY")) {
				processPostModifyMultiObjectEvent((WTCollection) target);
			} else if (evt.getEventType().equals("PRE_DELETE")) {
				processPreDeleteMultiObjectEvent((WTCollection) target);
			} else if (evt.getEventType().equals("POST_DELETE")) {
				processPostDeleteMultiObjectEvent((WTCollection) target);
			} else if (evt.getEventType().equals("POST_CHECKIN")) {
				// The POST_CHECKIN target is assumed to be a WTValuedHashMap; its values are the
				// checked-in holders.
				WTValuedHashMap afterChkinAddresses = (WTValuedHashMap) target;
				Iterator allHoldersItr = ((afterChkinAddresses).wtValues()).persistableIterator(ContentHolder.class,
						true);
				Site localSite = PreferencesModel.getCurrentPreferredSite();
				// on a replica site, queue predictive caching of the checked-in holders
				if ((localSite != null) && (localSite.isReplica())) {
					while (allHoldersItr.hasNext()) {
						ContentHolder holder = (ContentHolder) allHoldersItr.next();
						ReplicaVault targetVault = StandardMasterService.getVaultForCaching(localSite, holder);
						if (targetVault == null) {
							// Without a caching vault for the holder, the site's default target is
							// used. If there is none, the holder is skipped.
							targetVault = FvHelper.service.getDefaultTargetForSite(localSite);
						}
						if (targetVault != null) {
							ObjectReference vaultRef = ObjectReference.newObjectReference(targetVault);
							ObjectReference holderRef = ObjectReference.newObjectReference(holder);
							ArrayList list = new ArrayList();
							list.add(holderRef);
							// Caching is queued once per holder, with a one-element list.
							MasterServerHelper.service.queuePredictiveCaching(vaultRef, list, false);
						}
					}
				}
			} else if (evt.getEventType().equals("REMOVE")) {
				processRemoveMultiObjectEvent((WTCollection) target);
			}
		}
	}

    protected void processCleanupLinkMultiObjectEvent(WTKeyedMap deletedHolders) throws WTException {
        logger.debug("processCleanupLinkMultiObjectEvent: Entering");
        WTSet set = new WTHashSet();
        WTHashSet itemsThatCanBeDeleted = new WTHashSet();
        WTHashSet contentItemSet = new WTHashSet();
        WTHashSet contentHolderSet = new WTHashSet();


        WTKeyedHashMap contentHolder2ItemSetMap = new WTKeyedHashMap();
        ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
        Class contentHolderClass = null;
        WTHashSet deletedLinks = new WTHashSet();

        try {
            contentHolderClass = Class.forName("wt.content.ContentHolder");
        } catch (Exception e) {

            throw new WTException((Throwable) e);
        }
        Iterator mapEntries = deletedHolders.entrySet().iterator();
        while (mapEntries.hasNext()) {
            Map.Entry entry = (Map.Entry) mapEntries.next();
            logger.debug("processCleanupLinkMultiObjectEvent: key is instance of " + ((ObjectReference) entry.getKey()).getReferencedClass().getName());
            // Only link collections whose key references a ContentHolder, or a subtype of it, are
            // cleaned up. Links of other deleted objects are ignored.
            if (contentHolderClass.isAssignableFrom(((ObjectReference) entry.getKey()).getReferencedClass())) {
                deletedLinks.addAll((WTCollection) entry.getValue());
            }

        }

        Iterator opIter = deletedLinks.persistableIterator(OpLink.class, true);
        while (opIter.hasNext()) {
            logger.debug("processCleanupLinkMultiObjectEvent: link object is instance of " + OpLink.class.getName());
            OpLink objLink = (OpLink) opIter.next();
            ObjectReference objRef = objLink.getRoleBObjectRef();
            set.add(objRef);
        }

        Iterator contentItemLinkIter = deletedLinks.persistableIterator(HolderToContent.class, true);
        while (contentItemLinkIter.hasNext()) {
            logger.debug("processCleanupLinkMultiObjectEvent: link object is instance of " + HolderToContent.class.getName());
            HolderToContent hc = (HolderToContent) contentItemLinkIter.next();
            contentItemSet.add(hc.getRoleBObjectRef());
            contentHolderSet.add(hc.getRoleAObjectRef());

            if (contentHolder2ItemSetMap.get(hc.getRoleAObjectRef()) == null) {
                WTHashSet itemSet = new WTHashSet();
                itemSet.add(hc.getRoleBObjectRef());
                contentHolder2ItemSetMap.put(hc.getRoleAObjectRef(), itemSet);
            } else {
                ((WTHashSet) contentHolder2ItemSetMap.get(hc.getRoleAObjectRef())).add(hc.getRoleBObjectRef());
            }
        }

        Iterator contentIter = contentItemSet.persistableIterator();
        while (contentIter.hasNext()) {
            ContentItem cI = (ContentItem) contentIter.next();
            logger.debug("processCleanupLinkMultiObjectEvent: Content Item is instance of " + cI.getClass().getName());


            // Every content item from a deleted holder link is passed on for cleanup.
            itemsThatCanBeDeleted.add(cI);

        }


        Transaction tx = null;
        try {
            tx = new Transaction();
            tx.start();


            // delete the objects referenced by the operation links first
            if (set.size() > 0)
                PersistenceHelper.manager.delete(set);

            // then clean up the content items
            if (itemsThatCanBeDeleted.size() > 0)
                cleanUpContent((WTSet) itemsThatCanBeDeleted, true);

            if (summaryEvent != null) {
                // Holders deleted in this transaction are listed in the context under
                // CONTENT_HOLDERS_BEING_DELETED_KEY. Only when that list covers every affected
                // holder are the holder objects taken from it. If even one holder is missing, all
                // holders are read from the map's key set instead.
                WTArrayList deletedFreshUnboundHolders = (WTArrayList) Transaction.getInContext(CONTENT_HOLDERS_BEING_DELETED_KEY, false, false);
                if (deletedFreshUnboundHolders != null && deletedFreshUnboundHolders.containsAll(contentHolder2ItemSetMap.wtKeySet())) {
                    Iterator itemsInserter = contentHolder2ItemSetMap.wtKeySet().referenceIterator();
                    while (itemsInserter.hasNext()) {
                        ContentHolder holder = (ContentHolder) deletedFreshUnboundHolders.getPersistable(deletedFreshUnboundHolders.indexOf((WTReference) itemsInserter.next()));
                        // Only Notifiable holders can receive summary event contributions. Each
                        // removed item is reported by its file name, URL location or external
                        // location.
                        if (!(holder instanceof Notifiable)) {
                            continue;
                        }
                        Iterator itemIerator = ((WTHashSet) contentHolder2ItemSetMap.get(holder)).persistableIterator();
                        while (itemIerator.hasNext()) {
                            ContentItem item = (ContentItem) itemIerator.next();
                            if (item instanceof ApplicationData) {
                                summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof URLData) {
                                summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof ExternalStoredData) {
                                summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                            }
                        }
                    }
                } else {
                    Iterator itemsInserter = contentHolder2ItemSetMap.wtKeySet().persistableIterator();
                    while (itemsInserter.hasNext()) {
                        ContentHolder holder = (ContentHolder) itemsInserter.next();
                        if (!(holder instanceof Notifiable)) {
                            continue;
                        }
                        Iterator itemIerator = ((WTHashSet) contentHolder2ItemSetMap.get(holder)).persistableIterator();
                        while (itemIerator.hasNext()) {
                            ContentItem item = (ContentItem) itemIerator.next();
                            if (item instanceof ApplicationData) {
                                summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof URLData) {
                                summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof ExternalStoredData) {
                                summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                            }
                        }
                    }
                }
            }
            // tx is set to null only after commit, so the finally block rolls back only when
            // something failed before or during commit.
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }

    /**
     * Copies every item in each holder's collection onto that holder by inserting the items again
     * as rows and linking them. The modify access check runs only when checkPermission is true.
     */
    private void copyContentItemsNoRoleCheck(WTKeyedMap holderItemSingleRevisionMap, boolean checkPermission) throws WTException, PropertyVetoException {
        WTArrayList itemsToBeInserted = new WTArrayList();
        Iterator holderIter = holderItemSingleRevisionMap.wtKeySet().persistableIterator();
        HashMap createStamp = new HashMap<>();
        HashMap modifiedStamp = new HashMap<>();


        ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
        WTValuedMap accessCheckHolders = ContentHelper.getContentHolderForAccessCheck(holderItemSingleRevisionMap.wtKeySet());
        WTCollection contentItems = new WTArrayList();
        for (Object itemsCollection : holderItemSingleRevisionMap.values()) {
            if (itemsCollection instanceof WTArrayList) {
                contentItems.addAll(((WTArrayList) itemsCollection).subCollection(ApplicationData.class));
            }
        }
        // Chapter info is loaded for the application data before any persist info is altered.
        // linkAppDataToChapters uses it after the links are stored.
        populateChapterInfo(contentItems);
        while (holderIter.hasNext()) {
            ContentHolder holder = (ContentHolder) holderIter.next();
            ContentHolder holderForAccessCheck = holder;
            // When a holder has a substitute in the access-check map, permission is checked on
            // that substitute, not on the holder itself.
            if (accessCheckHolders.containsKey(holder)) {
                holderForAccessCheck = (ContentHolder) ((ObjectReference) accessCheckHolders.get(holder)).getObject();
            }
            Iterator contentIterator = ((WTCollection) holderItemSingleRevisionMap.get(holder)).persistableIterator();
            while (contentIterator.hasNext()) {
                ContentItem item = (ContentItem) contentIterator.next();
                if (checkPermission)
                    checkModifyAccess(holderForAccessCheck, item, true);
                // Both timestamps are saved before the persist info is marked deleted. The insert
                // below receives them keyed by item, so the inserted rows keep the original create
                // and modify times.
                PersistInfo tempPersistInfo = item.getPersistInfo();

                createStamp.put(item, item.getCreateTimestamp());
                modifiedStamp.put(item, item.getModifyTimestamp());
                tempPersistInfo.makeDeleted();
                item.setPersistInfo(tempPersistInfo);
                itemsToBeInserted.add(item);
            }
        }


        // Items are inserted before the HolderToContent links are built and stored, because each
        // link points at an inserted item.
        PersistenceServerHelper.insert((WTCollection) itemsToBeInserted, createStamp, modifiedStamp);

        holderIter = holderItemSingleRevisionMap.wtKeySet().persistableIterator();
        WTHashSet holderToItems = new WTHashSet();
        while (holderIter.hasNext()) {
            ContentHolder holder = (ContentHolder) holderIter.next();
            Iterator contentIterator = ((WTCollection) holderItemSingleRevisionMap.get(holder)).persistableIterator();

            while (contentIterator.hasNext()) {
                ContentItem item = (ContentItem) contentIterator.next();
                holderToItems.add(HolderToContent.newHolderToContent(holder, item));

                if (summaryEvent != null && holder instanceof Notifiable) {
                    if (item instanceof ApplicationData) {
                        summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "ADD_CONTENT_ITEM");
                        continue;
                    }
                    if (item instanceof URLData) {
                        summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "ADD_CONTENT_ITEM");
                        continue;
                    }
                    if (item instanceof ExternalStoredData) {
                        summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "ADD_CONTENT_ITEM");
                    }
                }
            }
        }

        PersistenceHelper.manager.store(holderToItems);
        linkAppDataToChapters(itemsToBeInserted.subCollection(ApplicationData.class));
        // Aggregate items have their aggregated content copied only after their own row and holder
        // link exist.
        Iterator<Object> iterator = itemsToBeInserted.persistableIterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Aggregate) {
                CopyAggregateContentForHolder((Aggregate) object);
            }
        }
    }

    /**
     * Adds the item to the holder's set, creating the set on first use. It also records the item's
     * identifier and, for application data, the identifier of its stream data.
     */
    private void addItemToHolder(ContentHolder contentHolder, ContentItem contentItem, WTKeyedMap items2Holders, HashSet contentItemIDs, HashSet contentStreamIDs) {
        WTHashSet items = (WTHashSet) items2Holders.get(contentHolder);
        if (items == null) {
            items = new WTHashSet();
            items2Holders.put(contentHolder, items);
        }
        items.add(contentItem);
        contentItemIDs.add(PersistenceHelper.getObjectIdentifier(contentItem));
        if (contentItem instanceof ApplicationData) {
            contentStreamIDs.add(((ApplicationData) contentItem).getStreamData().getObjectId());
        }
    }

    /**
     * Locks the rows of objectClass with the given ids through select-for-update queries of at
     * most JOINIDS_CHUNKSIZE ids each. An empty or null set returns without querying.
     */
    private void lockObjects(HashSet objectIDs, Class objectClass) throws WTException {
        if (objectIDs == null || objectIDs.isEmpty()) return;
        long startTime = System.currentTimeMillis();
        Iterator<ObjectIdentifier> ids = objectIDs.iterator();
        int index = 0;
        do {
            // The last chunk takes only the remaining ids. For example, 70 ids give chunks of 50
            // and 20.
            long[] fromIds = new long[Math.min(JOINIDS_CHUNKSIZE, objectIDs.size() - index)];
            for (int i = 0; i < fromIds.length; i++) {
                fromIds[i] = ((ObjectIdentifier) ids.next()).getId();
            }
            QuerySpec qs = new QuerySpec(objectClass);
            qs.appendSearchCondition(new SearchCondition(objectClass, "thePersistInfo.theObjectIdentifier.id", fromIds));
            qs.setLock(true);
            PersistenceServerHelper.manager.query(qs);
            index += JOINIDS_CHUNKSIZE;
        } while (index < objectIDs.size());
        logger.debug("lockObjects[" + objectClass + "," + objectIDs.size() + "]=" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Maps each holder to its content items and locks those items. When the method context holds a
     * workspace id, items are looked up through the workspace's baseline membership first. An
     * empty or null input returns the shared empty map.
     */
    private WTKeyedMap getLockContentItemSet(WTCollection objects) throws WTException {
        if (objects == null || objects.isEmpty())
            return CollectionsHelper.EMPTY_KEYED_MAP;
        WTKeyedMap holder2Items = null;


        ObjectIdentifier workspaceId = (ObjectIdentifier) MethodContext.getContext().get(WORKSPACE_KEY_IN_METHOD_CONTEXT_CACHE);

        long startTime = System.currentTimeMillis();

        if (workspaceId != null) {
            holder2Items = new WTKeyedHashMap(objects.size());
            HashSet contentStreamIDs = new HashSet(objects.size());
            HashSet contentItemIDs = new HashSet(objects.size());
            Map contentHolderIDs = new HashMap(objects.size());
            Iterator oIter = objects.persistableIterator();
            while (oIter.hasNext()) {
                Persistable object = (Persistable) oIter.next();
                contentHolderIDs.put(PersistenceHelper.getObjectIdentifier(object), object);
            }

            QuerySpec qs = new QuerySpec();
            int indxHolderToContent = qs.appendClassList(HolderToContent.class, true);
            int indxContentItem = qs.appendClassList(ContentItem.class, true);
            int indxBaselineMember = qs.addClassList(BaselineMember.class, false);
            try {
                qs.setDescendantsIncluded(false, indxBaselineMember);
            } catch (WTPropertyVetoException wte) {
                throw new WTException((Throwable) wte);
            }
            // Only baseline members of this workspace's baseline are matched. Descendant classes
            // of BaselineMember are excluded from the join.
            qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", workspaceId.getId()), new int[]{indxBaselineMember});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", BaselineMember.class, "roleBObjectRef.key.id"), new int[]{indxHolderToContent, indxBaselineMember});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ContentItem.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{indxHolderToContent, indxContentItem});
            qs.setAdvancedQueryEnabled(true);

            QueryResult panicQueryResult = PersistenceServerHelper.manager.query(qs);
            if (panicQueryResult.size() > 0) {
                while (panicQueryResult.hasMoreElements()) {
                    // Each row holds the link and the item at the indices returned by
                    // appendClassList. Only rows whose holder is among the requested objects are
                    // kept; other holders in the workspace are skipped.
                    Persistable[] ary = (Persistable[]) panicQueryResult.nextElement();
                    ContentHolder holder = (ContentHolder) contentHolderIDs.get(((HolderToContent) ary[indxHolderToContent]).getRoleAObjectId());
                    if (holder == null) {
                        continue;
                    }
                    addItemToHolder(holder, (ContentItem) ary[indxContentItem], holder2Items, contentItemIDs, contentStreamIDs);
                }
                // holder2Items only gets holders taken from contentHolderIDs, so equal sizes mean
                // every holder was found in the workspace. A smaller size means only the found
                // holders are dropped, and the rest go to the direct query below.
                if (holder2Items.size() < contentHolderIDs.size()) {
                    Iterator panicIter = holder2Items.wtKeySet().persistableIterator();
                    while (panicIter.hasNext()) {
                        Persistable holder = (Persistable) panicIter.next();
                        contentHolderIDs.remove(PersistenceHelper.getObjectIdentifier(holder));
                    }
                } else {
                    contentHolderIDs.clear();
                }
            }
            logger.debug("holders in workspace=" + (objects.size() - contentHolderIDs.size()) + "\n" + "holders out workspace=" + contentHolderIDs.size());

            // Holders outside the workspace, or all of them if the workspace query returned
            // nothing, are read straight from their HolderToContent links, at most
            // JOINIDS_CHUNKSIZE ids per query. For example, 120 holders take queries of 50, 50 and
            // 20.
            if (!contentHolderIDs.isEmpty()) {
                Iterator ids = contentHolderIDs.keySet().iterator();
                int index = 0;
                do {
                    long[] fromIds = new long[Math.min(JOINIDS_CHUNKSIZE, contentHolderIDs.size() - index)];
                    for (int i = 0; i < fromIds.length; i++) {
                        fromIds[i] = ((ObjectIdentifier) ids.next()).getId();
                    }

                    qs = new QuerySpec();
                    indxHolderToContent = qs.appendClassList(HolderToContent.class, true);
                    indxContentItem = qs.appendClassList(ContentItem.class, true);
                    qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", fromIds), new int[]{indxHolderToContent});
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ContentItem.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{indxHolderToContent, indxContentItem});
                    qs.setAdvancedQueryEnabled(true);

                    QueryResult result = PersistenceServerHelper.manager.query(qs);
                    while (result.hasMoreElements()) {
                        Persistable[] ary = (Persistable[]) result.nextElement();
                        addItemToHolder((ContentHolder) contentHolderIDs.get(((HolderToContent) ary[indxHolderToContent]).getRoleAObjectId()), (ContentItem) ary[indxContentItem], holder2Items, contentItemIDs, contentStreamIDs);
                    }

                    index += JOINIDS_CHUNKSIZE;
                } while (index < contentHolderIDs.size());
            }
            try {
                // On this path the items are locked in a separate pass after reading. A deadlock
                // becomes resource message 70 and any other failure becomes message 71.
                lockObjects(contentItemIDs, ContentItem.class);
            } catch (DeadlockDetectedException d) {
                throw new WTException("wt.content.contentResource", contentResource.LOCK_DEADLOCK, null);
            } catch (Exception e) {
                throw new WTException((Throwable) e, "wt.content.contentResource", contentResource.LOCK_FAILED, null);
            }
        } else {
            // Without a workspace, each query both reads and locks (setLock). The objects are
            // split by concrete class so each query joins one holder table. Holders with no
            // content items get no entry in the returned map.
            int contentHolderInd = 0;
            int contentInd = 0;
            int contentLinkInd = 0;
            Vector result = new Vector();
            Iterator<Class> iter = objects.classIterator();
            while (iter.hasNext()) {
                Class oClass = iter.next();
                WTCollection collection = objects.subCollection(oClass, false);
                long[] ids = collection.toIdArray();
                if (ids.length == 0) {
                    continue;
                }
                for (int i = 0; i < ids.length; i += JOINIDS_CHUNKSIZE) {
                    long[] batchIds = new long[Math.min(JOINIDS_CHUNKSIZE, ids.length - i)];
                    for (int j = 0; j < batchIds.length; j++) {
                        batchIds[j] = ids[i + j];
                    }

                    QuerySpec qs = new QuerySpec();
                    contentHolderInd = qs.appendClassList(oClass, false);
                    qs.appendSelectReference("thePersistInfo.theObjectIdentifier", contentHolderInd, true);
                    contentInd = qs.appendClassList(ContentItem.class, true);
                    contentLinkInd = qs.appendClassList(HolderToContent.class, false);
                    qs.setAdvancedQueryEnabled(true);
                    qs.setLock(true);

                    QuerySpecStatementBuilder statement = (QuerySpecStatementBuilder) qs.getStatementBuilder();
                    // The id filter is a join condition on the link's holder side, so each batch
                    // limits the link rows before the item and holder joins.
                    statement.appendJoin(new SourceIdJoinCondition(contentLinkInd, "theContentHolder", batchIds));

                    qs.appendJoin(contentLinkInd, "theContentItem", contentInd);
                    qs.appendJoin(contentLinkInd, "theContentHolder", contentHolderInd);

                    QueryResult qr = null;
                    try {
                        qr = PersistenceServerHelper.manager.query(qs);
                    } catch (DeadlockDetectedException d) {
                        throw new WTException("wt.content.contentResource", contentResource.LOCK_DEADLOCK, null);
                    } catch (Exception e) {
                        throw new WTException((Throwable) e, "wt.content.contentResource", contentResource.LOCK_FAILED, null);
                    }

                    while (qr.hasMoreElements()) {
                        result.addElement(qr.nextElement());
                    }
                }
            }
            // The indices set by the last query are used for every record, which holds because
            // each query appends the same classes in the same order.
            WTKeyedMap resultMap = new WTKeyedHashMap();
            Enumeration en = result.elements();
            while (en.hasMoreElements()) {
                Object[] curResultRecord = (Object[]) en.nextElement();
                // The holder column was selected as an object identifier reference, so the keys
                // are references until inflate resolves them into objects.
                Object holder = curResultRecord[contentHolderInd];
                Object content = curResultRecord[contentInd];
                WTCollection c = (WTCollection) resultMap.get(holder);
                if (c == null) {
                    c = new WTArrayList();
                    resultMap.put(holder, c);
                }
                c.add(content);
            }
            CollectionsServerHelper.inflate(resultMap);
            holder2Items = resultMap;
        }

        logger.debug("getLockContentItemSet[" + objects.size() + "," + holder2Items.size() + "]=" + (System.currentTimeMillis() - startTime) + "ms");

        return holder2Items;
    }

    /**
     * Locks the Streamed rows behind the given application data through a join on streamData. When
     * there is no application data, no query runs.
     */
    private void lockStoredItems(WTCollection ioCollection) throws WTException {
        WTCollection appDatas = ioCollection.subCollection(ApplicationData.class);
        long[] iArr = appDatas.toIdArray();
        if (iArr.length == 0) return;

        QuerySpec qs = new QuerySpec();
        int indxStreamed = qs.appendClassList(Streamed.class, true);
        int indxAppData = qs.appendClassList(ApplicationData.class, false);
        qs.setAdvancedQueryEnabled(true);
        qs.setLock(true);

        qs.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", ApplicationData.class, "streamData.key.id"), indxStreamed, indxAppData);

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id",
                iArr), indxAppData, -1);

        PersistenceServerHelper.manager.query(qs);
    }

    /**
     * Finds, for each new iteration, the holder its content is copied from. A Workable uses the
     * object it was derived from, and any other holder uses its predecessor.
     */
    private void processNewIterationMultiObjectEvent(WTCollection newIterationObjects) throws WTException {
        boolean onCheckoutOrCheckIn = false;

        logger.debug("processNewIterationMultiObjectEvent:  NEW_ITERATION caught ");
        WTArrayList contentHolders = new WTArrayList();

        contentHolders.addAll(newIterationObjects.subCollection(ContentHolder.class));
        logger.debug("content holders being iterated : " + contentHolders);


        WTCollection wips = contentHolders.subCollection(Workable.class);
        WTKeyedHashMap holdersToCopyContentFrom = new WTKeyedHashMap();

        if (wips.size() > 0) {
            WTValuedMap wipSourcePairs = WorkInProgressHelper.service.derivedFroms(wips);
            logger.debug("workables with derived from objects : " + wipSourcePairs);
            // Each Workable is removed from the predecessor lookup even when it has no source. A
            // Workable without a source therefore gets no content copied.
            for (Map.Entry entry : (Set<Map.Entry>) wipSourcePairs.entrySet()) {
                ObjectReference wip = (ObjectReference) entry.getKey();
                ObjectReference source = (ObjectReference) entry.getValue();
                // For a Workable, the key is the source object and the value is the working copy.
                if (source != null)
                    holdersToCopyContentFrom.put(source, wip);
                contentHolders.remove(wip);
            }
        }

        if (contentHolders.size() > 0) {

            WTValuedMap holdersWithPred = VersionControlHelper.getPredecessors(contentHolders, true);
            logger.debug("remaining holders for which predecessor fetched : " + holdersWithPred);
            holdersToCopyContentFrom.putAll(holdersWithPred);
        }

        if (holdersToCopyContentFrom == null || holdersToCopyContentFrom.size() == 0)
            return;

        try {
            // onCheckoutOrCheckIn is always false on this path.
            copyContentFromMultiHolders((WTKeyedMap) holdersToCopyContentFrom, onCheckoutOrCheckIn);
        } catch (PropertyVetoException e) {
            throw new WTException((Throwable) e);
        }
    }

	private void copyContentFromMultiHolders(WTKeyedMap holderMap, boolean deep)
			throws WTException, PropertyVetoException {
		if ((holderMap == null) || (holderMap.size() == 0)) {
			return;
		}

		WTKeyedMap holderToContentItems = getLockContentItemSet(holderMap
				.wtKeySet());

		if (holderToContentItems == null) {
			return;
		}

		// Listeners can veto the copy here, before any content is read or duplicated.
		dispatchVetoableEvent("CONTENT_COPY_FORWARD",
				(WTKeyedHashMap) holderToContentItems);

		WTKeyedMap keyedmap = new WTKeyedHashMap();

		if (holderToContentItems.size() > 0) {
			Iterator iterator = holderToContentItems.wtKeySet()
					.persistableIterator();

			// getContents takes an index-keyed map whose keys run 0..n-1 in key-set order. For
			// example, three holders give keys 0, 1 and 2.
			HashMap map = new HashMap(holderToContentItems.wtKeySet().size());

			int counter = 0;
			while (iterator.hasNext()) {
				map.put(new Integer(counter++), iterator.next());
			}

			getContents(map);
		}
		if (deep) {
			Map uploadedFiles = new HashMap();

			for (Iterator i = holderToContentItems.entrySet().iterator(); i
					.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				ObjectReference ref = (ObjectReference) entry.getKey();
				ContentHolder currentContentHolder = (ContentHolder) ref
						.getObject();

				// Only files of holders that have primary or secondary content are access checked.
				// Holders with neither are copied without this check.
				if (doesContentHolderHasPrimaryOrSecondaryContent(currentContentHolder)) {
					WTCollection contentItems = (WTCollection) entry.getValue();

					Iterator it = contentItems.persistableIterator();

					while (it.hasNext()) {
						ContentItem temp = (ContentItem) it.next();
						if ((temp instanceof ApplicationData)) {
							uploadedFiles.put(temp, currentContentHolder);
						}
					}
				}
			}

			WTKeyedMap downloadAccessChecked = new WTKeyedHashMap();

			if (uploadedFiles.size() > 0) {
				downloadAccessChecked = ContentDownloadAccessHelper
						.hasDownloadAccess(uploadedFiles, ContentHelper
								.getContentHolderForAccessCheck(holderToContentItems
										.wtKeySet()));

			}

			Iterator iter = downloadAccessChecked.wtKeySet()
					.persistableIterator();

			// This stops at the first file whose download is denied. The whole copy then fails
			// with either a conflict, which the caller can resolve as SKIP or CANCEL (CANCEL by
			// default), or a plain NotAuthorizedException.
			while (iter.hasNext()) {
				ApplicationData appData = (ApplicationData) iter.next();
				boolean hasAccess = ((Boolean) downloadAccessChecked
						.get(appData)).booleanValue();
				if (hasAccess) {
					continue;
				}
				ContentHolder ch = (ContentHolder) uploadedFiles.get(appData);
				boolean result = true;
				ConflictDelegate deligate = new ConflictDelegateFactory()
						.getDelegate(ch);
				// Without a delegate the denial is always reported as a conflict. A delegate that
				// returns false turns it into an authorization failure, which is logged against
				// the holder when it is access controlled.
				if (deligate != null) {
					result = deligate.assertConflict(ch);
				}
				if (result) {
					ResolutionType[] resolutionTypes = {
							ResolutionType.SKIP, ContentConflictResolution.CANCEL };

					ConflictElement conflictElement = new ConflictElement(
							ContentConflictType.NO_DOWNLOAD_PERMISSION,
							resolutionTypes,
							ContentConflictResolution.CANCEL, new WTMessage(
									"wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER, null),
							ch);

					ConflictElement[] elements = { conflictElement };
					throw new ContentConflictException(elements);
				}
				if ((ch instanceof AccessControlled)) {
					AccessControlServerHelper.manager.logNotAuthorized(
							(AccessControlled) ch, SessionMgr.getPrincipal(),
							AccessPermission.DOWNLOAD);

				}

				throw new NotAuthorizedException(null,
						"wt.content.contentResource", contentResource.ACCESS_OUTSIDE_METHOD_SERVER,
						(Object[]) null);
			}

		}

		// Each key of holderMap is a source holder reference. Its value is either one target
		// holder or a WTList of target holders.
		for (Iterator i = holderToContentItems.entrySet().iterator(); i
				.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			Object anEntry = entry.getKey();
			ObjectReference ref = (ObjectReference) anEntry;
			ContentHolder holder = (ContentHolder) ref.getObject();
			Object targetObj = holderMap.get(anEntry);
			// Every target in a list gets its own duplicates of the source items. If the same
			// target shows up again, from this source or another, the new duplicates are added to
			// that target's existing set.
			if ((targetObj instanceof WTList)) {
				WTCollection sourceCollection = (WTCollection) entry.getValue();

				Iterator it = ((WTList) targetObj).persistableIterator();
				while (it.hasNext()) {
					ContentHolder destHolder = (ContentHolder) it.next();

					if (keyedmap.get(destHolder) != null) {
						WTCollection newContentItems = (WTCollection) keyedmap
								.get(destHolder);

						Iterator temp = sourceCollection
								.persistableIterator();

						while (temp.hasNext()) {
							ContentItem currentItem = (ContentItem) temp
									.next();

							currentItem = (ContentItem) currentItem
									.duplicate();

							newContentItems.add(currentItem);
						}

					} else {
						Iterator temp = sourceCollection
								.persistableIterator();
						WTCollection newContentItems = new WTHashSet();

						while (temp.hasNext()) {
							ContentItem currentItem = (ContentItem) temp
									.next();

							currentItem = (ContentItem) currentItem
									.duplicate();

							newContentItems.add(currentItem);
						}

						keyedmap.put(destHolder, newContentItems);
					}
				}

			} else {
				// A single target receives the source collection itself, not duplicates. A later
				// put for the same target replaces the earlier entry.
				keyedmap.put(targetObj, entry.getValue());
			}
		}
		copyContentItemsNoRoleCheck(keyedmap, deep);
	}

	/**
	 * Returns true as soon as any file has the PRIMARY or SECONDARY role. A null content list
	 * counts as no such content.
	 */
	private boolean doesContentHolderHasPrimaryOrSecondaryContent(
			ContentHolder contentHolder) throws WTException,
			PropertyVetoException {
		Vector contents = ContentHelper.getContentListAll(contentHolder);

		if (contents == null) {
			return false;
		}

		for (int j = 0; j < contents.size(); j++) {
			ContentItem ci = (ContentItem) contents.get(j);
			if ((ci instanceof ApplicationData)) {
				ApplicationData appData = (ApplicationData) ci;
				if ((appData.getRole().equals(ContentRoleType.PRIMARY))
						|| (appData.getRole()
								.equals(ContentRoleType.SECONDARY)))
					return true;
			}
		}
		return false;
	}

	private void CopyAggregateContentForHolder(Aggregate aggregate)
			throws WTException {
		QueryResult aggToAD = PersistenceHelper.manager.navigate(aggregate,
				"theApplicationData", AggToAppData.class, false);

		logger.debug("DEBUG: copying files for aggregate");

		Object oldPrimary = null;

		while (aggToAD.hasMoreElements()) {
			AggToContentItem AD = (AggToContentItem) aggToAD.nextElement();
			ContentItem appData = AD.getContentItem();
			PersistInfo pi = appData.getPersistInfo();

			// The persist info is marked deleted before the insert below. The insert passes the
			// old create and modify stamps, so the copied item keeps the original timestamps.
			pi.makeDeleted();
			appData.setPersistInfo(pi);

			if ((appData instanceof ApplicationData)) {
				ApplicationData myAppData = (ApplicationData) appData;
				try {
					// The application data is locked before the aggregate's stream data. If either
					// is already locked, the copy fails with message 61.
					PersistenceServerHelper.manager.lock(myAppData);
					myAppData = (ApplicationData) PersistenceHelper.manager
							.refresh(myAppData);

					Streamed streamData = (Streamed) aggregate.getStreamData();
					PersistenceServerHelper.manager.lock(streamData);
				} catch (ObjectLockedException e) {
					throw new WTException("wt.content.contentResource", contentResource.CONTENT_LOCKED,
							null);
				}

				try {
					myAppData.setUploadedFromPath("");
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}

			PersistentObjectManager.getPom().insert(appData,
					pi.getCreateStamp(), pi.getModifyStamp());
			try {
				AD.setAggregate(aggregate);
				AD.setContentItem(appData);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			// Clearing the persist info makes store treat the link as a new object that points at
			// the aggregate and the inserted item.
			AD.setPersistInfo(null);
			PersistenceHelper.manager.store(AD);
		}
	}

	private void processPostMultiCopyEvent(WTKeyedMap originalCopyMap,
			Map eventCopyMap) throws WTException {
		WTKeyedHashMap wtkeyedhashmap = null;
		WTHashSet wthashset = null;

		for (Iterator it = originalCopyMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry map = (Map.Entry) it.next();
			Object originalKey = map.getKey();
			Object targetKey = originalCopyMap.get(originalKey);
			// Copy rules are looked up by the source key. Content is copied only when rules exist,
			// they allow content for the source class, and both sides are content holders.
			CopyRules rules = (CopyRules) eventCopyMap.get(originalKey);
			boolean rulesGood = false;
			boolean doContent = false;
			if (rules != null) {
				rulesGood = true;
			}

			Persistable originalContentItem = ((ObjectReference) originalKey)
					.getObject();

			if (rulesGood) {
				doContent = rules.getContent(originalContentItem.getClass());
			}
			if (((originalContentItem instanceof ContentHolder))
					&& ((targetKey instanceof ContentHolder)) && doContent) {
				if (wtkeyedhashmap == null) {
					wtkeyedhashmap = new WTKeyedHashMap();
				}
				wtkeyedhashmap.put(originalKey, targetKey);
			}
			// Format holders are collected whatever the copy rules say, so their format is updated
			// even when no content was copied.
			if ((targetKey instanceof FormatContentHolder)) {
				if (wthashset == null) {
					wthashset = new WTHashSet();
				}
				wthashset.add(targetKey);
			}
		}
		try {
			// Resolutions already supplied by the caller for missing download permission are
			// passed on. Otherwise the copy runs deep with no resolutions.
			if (ConflictServerHelper.getInputConflictResolutions(
					wtkeyedhashmap,
					ContentConflictType.NO_DOWNLOAD_PERMISSION) != null) {
				ConflictResolution[] conflictResolution = new ConflictResolution[1];
				conflictResolution[0] = new ConflictResolution(
						ContentConflictType.NO_DOWNLOAD_PERMISSION,
						ConflictServerHelper
								.getInputConflictResolutions(
										wtkeyedhashmap,
										ContentConflictType.NO_DOWNLOAD_PERMISSION));

				copyContent(wtkeyedhashmap, conflictResolution);
			} else {
				copyContent(wtkeyedhashmap, true);
			}
			if (wthashset != null) {
				wthashset.inflate();
				// The format update runs with access enforcement turned off. The finally block
				// restores the previous setting even if the update throws.
				boolean enforced = SessionServerHelper.manager
						.setAccessEnforced(false);
				try {
					updateHolderFormat(wthashset);
				} finally {
					SessionServerHelper.manager.setAccessEnforced(enforced);
				}
			}
		} catch (PropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private void initProperties() throws WTException, IOException {
		logger.debug("ContentService: initializing wt.properties");

		WTProperties properties = WTProperties.getLocalProperties();

		// The prefix is appended to the configured directory. With the default, the base becomes
		// C:\temp\content_upload_.
		this.CONTENT_TMP_FILE_BASE = (properties.getProperty(
				"wt.content.tmp", this.CONTENT_TMP_FILE_BASE) + "\\content_upload_");

		this.HTTP_CLASS = properties.getProperty("wt.content.httpClass",
				this.HTTP_CLASS);

		this.UPLOAD_TIME_OUT = properties.getProperty(
				"wt.content.uploadTimeOut", this.UPLOAD_TIME_OUT);

		this.DOWNLOAD_TIME_OUT = properties.getProperty(
				"wt.content.downloadTimeOut", this.DOWNLOAD_TIME_OUT);

		// The default for this property is true whatever the field held before.
		this.USE_CONTENT_IDENTITY = properties.getProperty(
				"wt.content.useContentIdentity", true);

		this.DEBUG = properties.getProperty("wt.content.DEBUG", this.DEBUG);

		// Either debug flag raises the whole wt.content logger to ALL. Nothing here lowers it
		// again.
		if (this.DEBUG) {
			logger.setLevel(Level.ALL);
		}

		this.POLL_DEBUG = properties.getProperty("wt.content.POLL_DEBUG",
				this.POLL_DEBUG);

		if (this.POLL_DEBUG) {
			logger.setLevel(Level.ALL);
		}

		this.IMPORT_NUMBER = properties.getProperty("wt.content.import",
				this.IMPORT_NUMBER);

		this.USE_PRIMARY = properties.getProperty("wt.content.usePrimary",
				this.USE_PRIMARY);

		this.VALID_EMPTY_FILE = UploadToCacheHelper.isEmptyFileValid();

		this.JOINIDS_CHUNKSIZE = properties.getProperty(
				"wt.pds.joinIds.ChunkSize", this.JOINIDS_CHUNKSIZE);

		this.POM_CHUNKSIZE = properties.getProperty(
				"wt.pom.chunk.defaultSize", this.POM_CHUNKSIZE);

		// These are static fields, so a setting read by one instance applies to every instance.
		this.DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS = properties.getProperty(
				"wt.content.DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS", false);

		if (this.DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS) {
			logger
					.error("Access checks should not be disabled for retrieveStream");
		}

		// The bundle is reloaded with the current context locale, replacing the one loaded at
		// class initialization.
		messagesResource = ResourceBundle.getBundle(
				"wt.content.contentResource", WTContext.getContext()
						.getLocale());

		logger.debug("ContentService: done initializing wt.properties");
	}

	private static synchronized void cacheDataFormatInfo() throws WTException {
		logger.debug("ContentService: cacheDataFormatInfo");

		QuerySpec spec = new QuerySpec(DataFormat.class);
		QueryResult results = PersistenceServerHelper.manager.query(spec);

		Hashtable tempNameHashtable = new Hashtable();
		Hashtable tempIDHashtable = new Hashtable();
		Hashtable tempMimeHashtable = new Hashtable();
		Hashtable tempIndexableHashtable = new Hashtable();
		Hashtable tempExtensionHashtable = new Hashtable();
		Vector tempServerFormatNames = new Vector();

		while (results.hasMoreElements()) {
			DataFormat nextFormat = (DataFormat) results.nextElement();
			String formatName = nextFormat.getFormatName();
			long id = PersistenceHelper.getObjectIdentifier(nextFormat).getId();
			DataFormatReference formatRef = DataFormatReference
					.newDataFormatReference(nextFormat);

			tempNameHashtable.put(formatName, formatRef);
			tempIDHashtable.put(new Long(id), formatName);
			tempMimeHashtable.put(new Long(id), nextFormat.getMimeType());
			tempIndexableHashtable.put(new Long(id), new Boolean(nextFormat
					.isIndexable()));

			for (Enumeration eny = nextFormat.getExtensions().elements(); eny
					.hasMoreElements();) {
				String currExt = (String) eny.nextElement();

				if (tempExtensionHashtable.containsKey(currExt)) {
					logger.debug("Found ext " + currExt + " in map");

					DataFormatReference tempformatRef = (DataFormatReference) tempExtensionHashtable
							.get(currExt);

					logger.debug("tempformatRef = " + tempformatRef);
					logger.debug("getModifyTimestamp = "
							+ tempformatRef.getDataFormat()
									.getModifyTimestamp());
					logger.debug("formatRef = " + formatRef);
					logger.debug("getModifyTimestamp = "
							+ formatRef.getDataFormat().getModifyTimestamp());

					// When two formats claim the same extension, the one with the later modify
					// timestamp wins. On equal timestamps the format seen first keeps the
					// extension.
					if (formatRef
							.getDataFormat()
							.getModifyTimestamp()
							.after(
									tempformatRef.getDataFormat()
											.getModifyTimestamp())) {
						tempExtensionHashtable.put(currExt, formatRef);
						logger.debug("DEBUG: caching extension " + currExt
								+ " for format " + formatName);
					}

				} else {
					tempExtensionHashtable.put(currExt, formatRef);

					logger.debug("DEBUG: caching extension " + currExt
							+ " for format " + formatName);
				}
			}

			// Only formats flagged as file-format-only are listed as server format names.
			if (nextFormat.isFileFormatOnly()) {
				tempServerFormatNames.addElement(nextFormat.getFormatName());
			}

			logger.debug("DEBUG: cached DataFormat - " + formatName + " - "
					+ id + " - " + nextFormat.isIndexable());
		}

		// The new tables are filled in full before being published here, so a reader of
		// getDataFormatForExtension sees either the old cache or the new one, never a half-filled
		// one. If the query throws part way, the previous cache stays in place.
		FORMAT_NAME_MAP = tempNameHashtable;
		FORMAT_ID_MAP = tempIDHashtable;
		MIME_TYPE_MAP = tempMimeHashtable;
		INDEXABLE_MAP = tempIndexableHashtable;
		EXTENSION_MAP = tempExtensionHashtable;

		SERVER_FORMAT_NAMES = tempServerFormatNames;

		logger.debug("DEBUG: cached data formats.  cache size = "
				+ FORMAT_ID_MAP.size());
	}

	@Override
	public DataFormatReference getDataFormatForExtension(String extension)
			throws WTException

	{
		// The cache is loaded lazily on first lookup. The result is null when no format has the
		// extension, and a null extension makes Hashtable.get throw NullPointerException.
		if (EXTENSION_MAP == null) {
			cacheDataFormatInfo();
		}

		return (DataFormatReference) EXTENSION_MAP.get(extension);
	}

	protected void processPostDeleteEvent(Persistable obj) throws WTException {
		logger.debug("ContentService: POST_DELETE event caught");

		if ((obj instanceof DataFormat)) {
			DataFormat df = (DataFormat) obj;

			logger.debug("Looking for any existing objects refering to the DataFormat "
					+ df.getFormatName());

			int numFormatReferences = 0;

			QueryResult contentLinks = checkDataFormatUsage(df);

			if (contentLinks != null) {
				numFormatReferences = contentLinks.size();
			}

			// A data format still referenced by content cannot be deleted. The delete fails with
			// message 10.
			if (numFormatReferences != 0) {
				logger.debug("Cannot delete the data format "
						+ df.getFormatName()
						+ ", It is being referred by "
						+ numFormatReferences
						+ " object(s).");

				Object[] args = new Object[0];
				throw new ContentException("wt.content.contentResource", contentResource.FORMAT_IN_USE,
						args);
			}
			logger.debug("Its safe to delete this Data Format.");
		} else if ((obj instanceof HolderToContent)) {
			HolderToContent assoc = (HolderToContent) obj;
			ContentItem content = assoc.getContentItem();
			ContentHolder holder = assoc.getContentHolder();

			// Removing content from a holder requires the access that checkAccess grants. A
			// refusal is logged as missing MODIFY_CONTENT and reported with the holder's display
			// identity.
			if (!checkAccess(holder, content)) {
				AccessControlServerHelper.manager.logNotAuthorized(
						(AccessControlled) holder,
						SessionMgr.getPrincipal(),
						AccessPermission.MODIFY_CONTENT);

				throw new NotAuthorizedException(
						null,
						"wt.content.contentResource",
						contentResource.NO_MODIFY_CONTENT_ACCESS,
						new Object[] { IdentityFactory
								.getDisplayIdentity(holder) });
			}

			if (logger.isDebugEnabled()) {
				if ((content instanceof ApplicationData)) {
					ApplicationData appData = (ApplicationData) content;
					logger
							.debug(new StringBuilder(
									"CONTENT_ITEM_DEBUG: processPostDeleteEvent(): deleting AppData: \n\t AppData with id = ")
									.append(
											PersistenceHelper
													.getObjectIdentifier(appData))
									.append(" FileName = ")
									.append(appData.getFileName())
									.append(
											", Streamed = ")
									.append(
											appData.getStreamData() == null ? "null"
													: appData.getStreamData()
															.getObjectId()
															.toString())
									.append(", ContentHolder = ")
									.append(
											PersistenceHelper
													.getObjectIdentifier(assoc
															.getContentHolder()))
									.toString());
				}
			}

			ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent
					.getSummaryEvent();

			// Contributions are made only while a summary event is in progress and the holder is
			// Notifiable. Content types other than the three below contribute nothing.
			if ((summaryEvent != null) && ((holder instanceof Notifiable))) {
				if ((content instanceof ApplicationData)) {
					summaryEvent.contribute((Notifiable) holder,
							((ApplicationData) content).getFileName(),
							"REMOVE_CONTENT_ITEM");
				} else if ((content instanceof URLData)) {
					summaryEvent.contribute((Notifiable) holder,
							((URLData) content).getUrlLocation(),
							"REMOVE_CONTENT_ITEM");
				} else if ((content instanceof ExternalStoredData)) {
					summaryEvent.contribute(
							(Notifiable) holder,
							((ExternalStoredData) content).getExternalLocation(),
							"REMOVE_CONTENT_ITEM");
				}

			}
		}
	}

	protected void processPostDeleteMultiObjectEvent(WTCollection objs)
			throws WTException {
		WTCollection dFormats = objs.subCollection(DataFormat.class);
		Iterator iter = dFormats.persistableIterator();

		// Every format is checked before any association is touched, so one referenced format
		// aborts the whole batch.
		while (iter.hasNext()) {
			DataFormat df = (DataFormat) iter.next();

			logger.debug("Looking for any existing objects refering to the DataFormat "
					+ df.getFormatName());

			int numFormatReferences = 0;

			QueryResult contentLinks = checkDataFormatUsage(df);

			if (contentLinks != null) {
				numFormatReferences = contentLinks.size();
			}

			if (numFormatReferences != 0) {
				logger.debug("Cannot delete the data format "
						+ df.getFormatName()
						+ ", It is being referred by "
						+ numFormatReferences
						+ " object(s).");

				Object[] args = new Object[0];
				throw new ContentException("wt.content.contentResource", contentResource.FORMAT_IN_USE,
						args);
			}

			logger.debug("Its safe to delete this Data Format.");
		}

		WTCollection assocs = objs.subCollection(HolderToContent.class);

		WTHashSet items = new WTHashSet();
		WTHashSet holders = new WTHashSet();

		ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent
				.getSummaryEvent();

		iter = assocs.persistableIterator();
		WTArrayList deletedHolders = (WTArrayList) Transaction.getInContext(CONTENT_HOLDERS_BEING_DELETED_KEY, false, false);

		while (iter.hasNext()) {
			HolderToContent assoc = (HolderToContent) iter.next();

			ContentItem content = assoc.getContentItem();
			int deletedIndex = (deletedHolders == null) ? -1 : deletedHolders.indexOf(assoc.getRoleAObjectRef());
			ContentHolder holder = (deletedIndex < 0) ? assoc.getContentHolder() : (ContentHolder) deletedHolders.getPersistable(deletedIndex);

			items.add(content);

			if ((summaryEvent != null) && ((holder instanceof Notifiable))) {
				if ((content instanceof ApplicationData)) {
					summaryEvent.contribute((Notifiable) holder,
							((ApplicationData) content).getFileName(),
							"REMOVE_CONTENT_ITEM");
				} else if ((content instanceof URLData)) {
					summaryEvent.contribute((Notifiable) holder,
							((URLData) content).getUrlLocation(),
							"REMOVE_CONTENT_ITEM");
				} else if ((content instanceof ExternalStoredData)) {
					summaryEvent.contribute(
							(Notifiable) holder,
							((ExternalStoredData) content).getExternalLocation(),
							"REMOVE_CONTENT_ITEM");
				}

			}

			holders.add(holder);
		}

		// Removed content items are cleaned up only when there are any.
		if (items.size() > 0) {
			cleanUpContent(items, true);
		}

		// The format cache is rebuilt only after every deleted format has passed the usage check.
		if (dFormats.size() > 0)
			cacheDataFormatInfo();
	}

    /**
     * Only one link type is cleaned per call: when a collection holds both link types, only the
     * AppDataToFvFractionLink ones are passed on.
     */
    protected void processRemoveMultiObjectEvent(WTCollection objects) throws WTException {
        // If the collection contains the link objects AppDataToFvFractionLink, try to cleanup the unreferenced objects AppDataFvFraction only.
        if (objects.containsInstance(AppDataToFvFractionLink.class)) {
            WTCollection links = objects.subCollection(AppDataToFvFractionLink.class);
            cleanupUnReferencedFvFractions(links);
            // If the collection does not contain AppDataToFvFractionLink, but StreamedToFvFractionLink, cleanup the related AppDataFvFraction.
        } else if (objects.containsInstance(StreamedToFvFractionLink.class)) {
            WTCollection fractionStreamedLinks = objects.subCollection(StreamedToFvFractionLink.class);
            cleanupUnReferencedFvFractions(fractionStreamedLinks);
        }


        if (!objects.containsInstance(ApplicationData.class)) {
            return;
        }

        logger.debug("Checking if appdata's need to be removed from MethodContext");

        // Each ApplicationData is dropped from the list kept in the MethodContext under its
        // Streamed's id. Any missing step (no stream, no id, no context, no list) just skips that
        // item.
        Iterator iter = objects.subCollection(ApplicationData.class).persistableIterator();
        while (iter.hasNext()) {
            ApplicationData appData = (ApplicationData) iter.next();
            ObjectReference or = appData.getStreamData();
            if (or != null) {
                ObjectIdentifier oid = or.getObjectId();
                if (oid != null) {
                    Long id = oid.getId();
                    MethodContext mc = MethodContext.getContext();
                    if (mc != null) {
                        WTArrayList al = (WTArrayList) mc.get(id);
                        if (al != null) {
                            al.remove(appData);
                        }
                    }
                }
            }
        }

    }

    protected void processPreDeleteMultiObjectEvent(WTCollection objects) throws WTException {
        // Only ContentHolders are kept. An empty selection leaves the transaction map untouched.
        WTArrayList WTAL = new WTArrayList(objects.subCollection(ContentHolder.class));

        if (!WTAL.isEmpty()) {

            // Inflate now, while the holders still exist, so later steps in the same transaction
            // can read their full state after the delete.
            if (!CollectionsHelper.isInflated(WTAL)) {
                CollectionsHelper.inflate(WTAL);
            }

            Transaction t = Transaction.getCurrentTransaction();

            // Remember the holders being deleted for the rest of the transaction.
            t.getLocalMap().put(CONTENT_HOLDERS_BEING_DELETED_KEY, WTAL);
        }

    }

    protected void processCleanupLinkEvent(Persistable first, Persistable second) throws WTException {

        //
        // The first persistable is the ContentHolder.
        //
        if ((first instanceof ContentHolder) && (second instanceof OpLink)) {
            logger.debug("ContentService: CLEANUP_LINK of class OpLink");

            OpLink op = (OpLink) second;

            HttpContentOperation cop = op.getHttpContentOperation();

            //
            // Delete the HttpContentOperation hanging off the removed OpLink.
            //
            if (cop != null) {
                PersistenceHelper.manager.delete(cop);
            }

        }

        // Checked independently of the OpLink case above.
        if ((first instanceof ContentHolder) && (second instanceof HolderToContent)) {

            logger.debug("ContentService: CLEANUP_LINK of class HolderToContent");

            HolderToContent link = (HolderToContent) second;
            ContentItem item = link.getContentItem();

            if (logger.isDebugEnabled() && (item instanceof ApplicationData)) {
                ApplicationData iAd = (ApplicationData) item;
                logger.debug("CONTENT_ITEM_DEBUG: processCleanupLinkEvent(): deleting AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(iAd) +
                        " FileName = " + iAd.getFileName() +
                        ", Streamed = " +
                        (iAd.getStreamData() == null ? "null" : iAd.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(link.getContentHolder()));
            }
            // true allows the stream to be removed only when the ApplicationData being deleted is
            // its sole reference; see cleanUpContent(Streamed, boolean).
            cleanUpAllContent((ContentHolder) first, item, true);

        }

    }

    private void setFormatContentHolderFormat(FormatContentHolder fContentHolder)
            throws WTException {
        // A format already set is never overwritten here.
        if (fContentHolder.getFormat() == null) {
            if (FORMAT_NAME_MAP == null) {
                logger.debug("DEBUG: hashtable is null");
                cacheDataFormatInfo();
            }
            try {
                // If the change is vetoed, the format stays null.
                fContentHolder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("NONE"));
            } catch (PropertyVetoException err) {
                // It doesn't matter
            }
        }
    }

    protected void processPreStoreEvent(Persistable obj) throws WTException {
        if (obj instanceof FormatContentHolder) {
            logger.debug("ContentService: setting format of created FormatContentHolder");
            setFormatContentHolderFormat((FormatContentHolder) obj);
        }
    }

    protected void processPreStoreMultiObjectEvent(WTCollection c) throws WTException {
        Persistable pers;
        for (Iterator iter = c.subCollection(FormatContentHolder.class).persistableIterator(); iter.hasNext(); ) {
            pers = (Persistable) iter.next();
            setFormatContentHolderFormat((FormatContentHolder) pers);
        }

    }

    /**
     * Reload the format cache so a newly stored DataFormat is found by name and extension.
     */
    protected void processPostStoreEvent(Persistable obj) throws WTException {

        logger.debug("ContentService: POST_STORE caught ");
        if (obj instanceof DataFormat) {
            cacheDataFormatInfo();
            logger.debug("ContentService: POST_STORE of dataFormat processed");
        }
    }

    protected void processPostStoreMultiObjectEvent(WTCollection c) throws WTException {
        if (c.subCollection(DataFormat.class).size() > 0)
            cacheDataFormatInfo();
    }

    protected void processPostModifyMultiObjectEvent(WTCollection c) throws WTException {
        if (c.subCollection(DataFormat.class).size() > 0)
            cacheDataFormatInfo();
        logger.debug("ContentService: POST_MODIFY_MULTI_OBJECT of dataFormat processed");
    }

    protected void processNewIterationEvent(ContentHolder newIteration)
            throws WTException {
        logger.debug("ContentService:  NEW_ITERATION caught ");

        ContentHolder oldHolder =
                (ContentHolder) VersionControlHelper.service.predecessorOf((Iterated) newIteration);

        // No predecessor means there is nothing to copy.
        if (oldHolder == null) {
            //
            // This is the case of the first iteration.
            //
            return;
        }

        //
        // Copy the content of the predecessor to the new iteration.
        //

        copyContentFromHolder(oldHolder, newIteration, false);

    }

    protected void processPostCopyEvent(ContentHolder original,
                                        ContentHolder copy,
                                        CopyRules rules)
            throws WTException {
        logger.debug("ContentService:  POST_COPY caught ");

        // rules must be non-null whenever both holders are given.
        if (original != null && copy != null) {
            //
            // ---- The content is copied only if the CopyRules allow it.
            //
            if (rules.getContent(original.getClass())) {
                copyContentFromHolder(original, copy, false);
            }

            //
            // ---- Update the DataFormatReference of a FormatContentHolder copy.
            //
            if (copy instanceof FormatContentHolder) {
                try {
                    updateHolderFormat((FormatContentHolder) copy);
                } catch (PropertyVetoException err) {
                    throw new WTException(err);
                }
            }
        }

    }

    private void copyContentFromHolder(ContentHolder original,
                                       ContentHolder copy,
                                       boolean isMultiHolder)
            throws WTException {

        // Wraps the single pair into a one-entry map so the multi-holder copy does the work; a
        // veto becomes a WTException.
        WTKeyedMap map = new WTKeyedHashMap();
        map.put(original, copy);
        try {
            copyContentFromMultiHolders(map, isMultiHolder);
        } catch (PropertyVetoException e) {
            throw new WTException(e);
        }
    }

    private Aggregate resolveAgg(Aggregate agg)
            throws WTException, WTPropertyVetoException {
        logger.debug("DEBUG: resolveAgg querying");
        // The final true returns the ContentItems on the other side of each link, not the links,
        // and they replace the aggregate's file list entirely.
        QueryResult qr = PersistenceHelper.manager.
                navigate(agg, "theContentItem", AggToContentItem.class, true);
        logger.debug("DEBUG: getContents done querying for content");
        Vector vector = new Vector();
        Object object = null;
        ContentItem item = null;

        while (qr.hasMoreElements()) {
            item = (ContentItem) qr.nextElement();
            vector.addElement(item);
        }

        agg.setFiles(vector);
        return agg;
    }

    private void collectStreamedForContentItem(ContentItem item,
                                               boolean persist,
                                               WTCollection collection)
            throws WTException {
        logger.debug("DEBUG: collectStreamedForContentItem - enter");

        // Only ApplicationData with a stored stream contributes. Other items are ignored, and the
        // refreshed Streamed is added, not the reference.
        if (item instanceof ApplicationData) {

            ApplicationData adata = (ApplicationData) item;

            if (adata.getStreamData() != null && adata.getStreamData().getObjectId() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.
                        refresh(adata.getStreamData().getObjectId());
                collection.add((Persistable) streamed);
            }

        }

    }

    private void cleanUpAllContent(ContentHolder holder,
                                   ContentItem item, boolean checkOtherContentHolders)
            throws WTException {
        logger.debug("DEBUG: cleanUpAllContent - enter");

        // The stream is handled before the item is removed. The item itself is removed in every
        // case, including non-ApplicationData items.
        if (item instanceof ApplicationData) {

            ApplicationData adata = (ApplicationData) item;

            if (adata.getStreamData() != null && adata.getStreamData().getObjectId() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.refresh(adata.getStreamData().getObjectId());

                logger.debug("CONTENT_ITEM_DEBUG: cleanUpAllContentFrom(): remove content of AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(adata) +
                        " FileName = " + adata.getFileName() +
                        ", Streamed = " + (adata.getStreamData() == null ? "null" : adata.getStreamData().getObjectId().toString()) +
                        ", ContentHolder = " + PersistenceHelper.getObjectIdentifier(holder));
                cleanUpContent(streamed, checkOtherContentHolders);
            }
        }

        PersistenceServerHelper.manager.remove(item);
    }

    private void cleanUpContent(ContentItem item, boolean checkOtherContentHolders)
            throws WTException {
        logger.debug("DEBUG: cleanUpContent - enter");

        if (item instanceof ApplicationData) {
            ApplicationData adata = (ApplicationData) item;
            if (adata.getStreamData() != null) {
                Streamed streamed = (Streamed) PersistenceHelper.manager.refresh(adata.getStreamData().getObjectId());

                logger.debug("CONTENT_ITEM_DEBUG: cleanUpContent(): remove content of AppData: \n\t" +
                        " AppData with id = " + PersistenceHelper.getObjectIdentifier(adata) +
                        " FileName = " + adata.getFileName() +
                        ", Streamed = " + PersistenceHelper.getObjectIdentifier(streamed));

                // streamed is a Streamed, so this resolves to the Streamed overload, not a
                // recursive call to this method.
                cleanUpContent(streamed, checkOtherContentHolders);
            }
        }

        PersistenceServerHelper.manager.remove(item);
    }

    private void cleanUpContent(Streamed streamed, boolean checkOtherContentHolders)
            throws WTException {

        // The stream is removed when at most deleteSize ApplicationData rows reference it. With
        // checkOtherContentHolders, 1 reference (the one being deleted) removes it and 2 keep it.
        // Without it, up to 2 references are tolerated.
        int checkSize = 0;
        int deleteSize = 0;

        if (checkOtherContentHolders) {
            deleteSize = 1;
        } else {
            deleteSize = 2;
        }

        //
        // Find the ApplicationData objects that reference the Streamed.
        //
        QueryResult qrApps = null;

        QuerySpec spec = new QuerySpec(ApplicationData.class);

        spec.appendSearchCondition(new SearchCondition(ApplicationData.class, "streamData.key",
                "=", PersistenceHelper.getObjectIdentifier(streamed)));

        qrApps = PersistenceHelper.manager.find(spec);

        checkSize = qrApps.size();

        logger.debug("DEBUG: cleanUpContent( StreamData, boolean ) results size = "
                + String.valueOf(checkSize) +
                " deleteSize = " + String.valueOf(deleteSize));

        if (checkSize <= deleteSize) {
            //
            // No more references than allowed, so the stream can go.
            //
            logger.debug("DEBUG: deleting StreamData with id " + PersistenceHelper.getObjectIdentifier(streamed));
            streamed.removeStream();
        }

    }

    /**
     * The items are removed before any Streamed is checked, so the removed ApplicationData rows no
     * longer count as references.
     */
    private void cleanUpContent(WTSet collection, boolean lastStreamed)
            throws WTException {
        //
        // Removes the given content items and then the Streamed objects
        // that are no longer referenced, checked in chunks of POM_CHUNKSIZE.
        //
        int deleteSize = 0;

        if (lastStreamed) {
            deleteSize = 0;
        } else {
            // Keep a Streamed that is still referenced by more than one ApplicationData.
            deleteSize = 1;
        }

        if (collection.size() == 0)
            return;

        WTCollection adatas = collection.subCollection(ApplicationData.class);
        WTSet streameds = new WTHashSet();
        Iterator iter = adatas.persistableIterator();
        while (iter.hasNext()) {
            ApplicationData a = (ApplicationData) iter.next();
            // Every ApplicationData in the set is expected to carry stream data. The set collapses
            // a Streamed shared by several items to one id.
            logger.debug("Removing Streamed with ID: " + a.getStreamData().getObjectId());
            streameds.add(a.getStreamData());
        }

        long[] streamed = streameds.toIdArray();
        if (logger.isDebugEnabled()) {
            logger.debug("Streamed IDs to remove: ");
            for (int i = 0; i < streamed.length; i++) {
                logger.debug("\t" + streamed[i]);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Removing ContentItems with ID: ");
            long[] ids = collection.toIdArray();
            for (int i = 0; i < ids.length; i++) {
                System.out.println("\t" + ids[i]);
            }
        }
        PersistenceServerHelper.manager.remove(collection);

        // With no streams referenced, the items have already been removed and nothing is left to
        // check.
        if (streamed.length == 0)
            return;

        QuerySpec spec = null;

        WTHashSet streamedToDelete = new WTHashSet();
        if (lastStreamed) {
            int a1IDX;
            int fString;
            // get the suspects
            QuerySpec joinSpec = new QuerySpec();

            // Outer query over the candidate Streamed rows, with a lock requested on the selected
            // rows.
            fString = joinSpec.addClassList(Streamed.class, true);

            joinSpec.setAdvancedQueryEnabled(true);
            // lock them
            joinSpec.setLock(true);

            QuerySpec a1Spec = new QuerySpec();
            try {
                // A distinct alias prefix keeps the subselect's aliases apart from the outer
                // query's, since the correlated condition names tables from both.
                a1Spec.getFromClause().setAliasPrefix("S");
            } catch (WTPropertyVetoException wte) {
                throw new QueryException(wte);
            }

            a1IDX = a1Spec.addClassList(ApplicationData.class, false);

            a1Spec.setAdvancedQueryEnabled(true);

            a1Spec.appendSelectAttribute(new String("streamData.key.id"), a1IDX, true);

            // Correlates each ApplicationData row with the outer Streamed row by id.
            a1Spec.appendWhere(
                    new SearchCondition(
                            new ClassAttribute(ApplicationData.class, "streamData.key.id"),
                            "=",
                            new ClassAttribute(Streamed.class, "thePersistInfo.theObjectIdentifier.id")),
                    new TableExpression[]{
                            a1Spec.getFromClause().getTableExpressionAt(a1IDX),
                            joinSpec.getFromClause().getTableExpressionAt(fString)},
                    new String[]{
                            a1Spec.getFromClause().getAliasAt(a1IDX),
                            joinSpec.getFromClause().getAliasAt(fString)});

            // All candidate ids go into one condition here; only the other branch splits them into
            // chunks.
            joinSpec.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", streamed), new int[]{fString});
            joinSpec.appendAnd();

            // only those without any referencing ApplicationData
            joinSpec.appendWhere(new NegatedExpression(new ExistsExpression(a1Spec)));

            // Result: candidate Streamed rows that no remaining ApplicationData references.
            streamedToDelete.addAll(PersistenceServerHelper.manager.query(joinSpec));
        } else {
            // Ids are handled in slices of POM_CHUNKSIZE, for example 1234 ids give slices of 500,
            // 500 and 234.
            for (int start = 0; start < streamed.length; start += POM_CHUNKSIZE) {

                // Make sure that the size of this array is the smaller of the remains or the POM_CHUNKSIZE
                int size = Math.min(POM_CHUNKSIZE, streamed.length - start);
                long[] subset = new long[size];
                for (int k = 0; k < subset.length; k++) {
                    subset[k] = streamed[start + k];
                }

                // First Query: Get the ID's of Streamed objects which are still referenced by ApplicationData.
                spec = new QuerySpec();
                int index = spec.addClassList(ApplicationData.class, false);
                spec.setAdvancedQueryEnabled(true);

                spec.appendSelectAttribute(new String("streamData.key.id"), index, true);

                spec.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", subset));
                // Only Streamed ids referenced more than deleteSize times are returned, and those
                // are kept. With deleteSize 1, a stream left with one reference is not in this
                // result and is removed, as is one with none.
                if (deleteSize > 0) {

                    ClassAttribute keyAtt = new ClassAttribute(ApplicationData.class, "streamData.key.id");

                    spec.appendGroupBy(keyAtt, index, false);
                    spec.appendHaving(new SearchCondition(
                            SQLFunction.newSQLFunction("COUNT", keyAtt),
                            ">",
                            new ConstantExpression(new Integer(deleteSize))), new int[]{index});
                }

                // Second Query: Find the IDs of Streamed, that are eligible for deletion.
                QuerySpec specStreamed = new QuerySpec(Streamed.class);
                specStreamed.setAdvancedQueryEnabled(true);
                // Locks the Streamed rows that the second query selects for removal.
                specStreamed.setLock(true);

                specStreamed.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", subset));
                specStreamed.appendAnd();

                specStreamed.appendSearchCondition(new SearchCondition(
                        new ClassAttribute(Streamed.class, "thePersistInfo.theObjectIdentifier.id"),
                        "NOT IN", new SubSelectExpression(spec))
                );

                logger.debug(specStreamed.toString());

                QueryResult qrResults = PersistenceServerHelper.manager.query(specStreamed);
                logger.debug("Loop " + start + " - Number of Streamed IDs to remove after check: " + qrResults.size());

                streamedToDelete.addAll(qrResults);

            }
        }

        // The removal runs once, after every slice has been checked.
        if (streamedToDelete.size() > 0) {
            logger.debug("Total Number of Streamed IDs to remove after check: " + streamedToDelete.size());
            PersistenceServerHelper.manager.remove(streamedToDelete);
        }
    }

    /**
     * Set the format of the content item from its own file name.
     */
    private void setFormat(ContentItem item)
            throws WTPropertyVetoException, WTException {
        setFormat((String) null, item);
    }

    /**
     * With nameToUse null, the item's own file name is used. Extensions are matched in upper case,
     * for example "report.pdf" looks up "PDF".
     */
    public static void setFormat(String nameToUse, ContentItem item) throws WTPropertyVetoException, WTException {
        if (EXTENSION_MAP == null) {
            logger.debug("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        DataFormatReference format = null;

        logger.debug("DEBUG: setFormat( ) ");

        // Determine the format based on type; the file extension is only used for Application Data
        if (item instanceof ApplicationData) {
            logger.debug("DEBUG: setFormat( ) for ApplicationData");
            ApplicationData appData = (ApplicationData) item;
            String fName = nameToUse == null ? appData.getFileName() : nameToUse;
            boolean noPrevFmt;

            if (fName != null && fName.length() != 0) {
                logger.debug("DEBUG: setFormat( ) for ApplicationData based on file ext");
                String ext = getFileExtension(fName);
                // A previous format counts as absent when the reference, its object id, or the id
                // value is missing or 0.
                noPrevFmt = (item.getFormat() == null) || (item.getFormat().getObjectId() == null)
                    || (item.getFormat().getObjectId().getId() == 0);
                logger.debug("DEBUG: Prev Format for ApplicationData " + noPrevFmt);
                // With no extension, an existing format is kept. Only an item without one gets
                // "???" as the lookup key.
                if ((ext == null || ext.length() == 0) && !noPrevFmt) {
                    logger.debug("DEBUG: setFormat( ) ext. is null AND prev format exists. Leaving as is. ");
                    return;
                } else if (ext == null || ext.length() == 0) {
                    ext = "???";
                }

                format = (DataFormatReference) EXTENSION_MAP.get(ext);
                // Any extension with no entry in EXTENSION_MAP falls back to the "Unknown" format.
                if (format == null) {
                    logger.debug("DEBUG: setFormat( ) for ApplicationData is Unknown");
                    format = (DataFormatReference) FORMAT_NAME_MAP.get("Unknown");
                }

            } else {
                // A null or empty file name maps to "NONE".
                logger.debug("DEBUG: setFormat( ) to NONE for ApplicationData");
                format = (DataFormatReference) FORMAT_NAME_MAP.get("NONE");
            }
        } else if (item instanceof URLData) {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("URL Link");
        } else if (item instanceof ExternalStoredData) {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("External Storage");
        } else {
            format = (DataFormatReference) FORMAT_NAME_MAP.get("Unknown");
        }

        // change the format
        item.setFormat(format);
    }

    /**
     * Returns the text after the last dot, in upper case, or null when the name splits into a
     * single token. Empty tokens are skipped, so "a.tar.gz" gives "GZ", while "README", ".profile"
     * and "name." give null.
     */
    private static String getFileExtension(String fileName) {

        StringTokenizer st = new StringTokenizer(fileName, ".", false);
        String fileExtension = null;
        if (st.countTokens() == 1) {

            logger.debug("DEBUG: getFileExtension - no file extension for filename = " + fileName );
            return null;
        } else {
            while (st.hasMoreElements()) {
                fileExtension = (String) st.nextElement();
            }
        }
        fileExtension = fileExtension.toUpperCase();
        logger.debug("DEBUG: getFileExtension - ext for filename " + fileName + " = " + fileExtension );
        return fileExtension;
    }

    // Return the HttpContentOperations of the holder owned by the current user,
    // only the incomplete ones if statusActive is set.
    private QueryResult getContentStatuses(ContentHolder holder, boolean statusActive)
            throws WTException {

        logger.debug("DEBUG: querying based on ContentHolder and User");

        QueryResult qr = null;

        // Matches only operations owned by the session principal. With statusActive, anything not
        // COMPLETE is included.
        QuerySpec spec = new QuerySpec(HttpContentOperation.class, OpLink.class);

        spec.appendSearchCondition(
                OwnershipHelper.getSearchCondition(
                        HttpContentOperation.class, SessionMgr.getPrincipal(),
                        true));

        if (statusActive) {
            spec.appendAnd();
            spec.appendSearchCondition(new SearchCondition(HttpContentOperation.class,
                    "operationStatus", "<>", HttpOperationStatus.COMPLETE.toString()));


        }

        qr = PersistenceHelper.manager.navigate(holder, "theHttpContentOperation", spec);

        logger.debug("DEBUG: DONE querying based on ContentHolder and User");

        return qr;

    }

    /**
     * updateHolderFormat() is used in the following manner:
     * 1. If one applicationData is in holder then the holder gets the format of the given item
     * 2. If more than one application data exists in the holder then the format is "File Set"
     * 3. If no application data exists then NONE
     */

    public FormatContentHolder updateHolderFormat(FormatContentHolder contentHolder,
                                                  ContentItem item)
            throws WTException, PropertyVetoException {
        // The modify access check comes before any lookup or change.
        checkModifyAccess(contentHolder, item);

        if (FORMAT_NAME_MAP == null) {
            System.out.println("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        // The returned holder is the one loaded by getContents, not necessarily the argument.
        FormatContentHolder holder =
                (FormatContentHolder) getContents(contentHolder);

        // get the content (should be none, one, or many)
        Vector contentVector = ContentHelper.getApplicationData(holder);

        // if there are no ContentItems
        if (contentVector == null || contentVector.size() == 0) {
            logger.debug("DEBUG: updateHolderFormat holderFormat being set to NONE");

            holder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("NONE"));
        }
        // if there is only one ContentItem
        else if (contentVector.size() == 1) {

            logger.debug("DEBUG: updateHolderFormat holderFormat being set to " +
                    ((ContentItem) contentVector.firstElement()).getFormat().getObjectId().getId());

            // The given item's format is used, not that of the single element found in the holder.
            holder.setFormat(item.getFormat());
        }
        // if there is more than one ContentItem
        else {
            logger.debug("DEBUG: updateHolderFormat holderFormat being set to FILE_SET");

            holder.setFormat((DataFormatReference) FORMAT_NAME_MAP.get("File Set"));
        }

        // Only the format attribute is written. The content vector is attached to the returned
        // object afterwards and is not persisted here.
        PersistenceServerHelper.manager.update(holder, "format", holder.getFormat());
        holder.setContentVector(contentVector);

        return holder;
    }

    private void setFormat(ContentItem item, String formatName)
            throws WTException, PropertyVetoException {

        if (FORMAT_NAME_MAP == null) {
            logger.debug("DEBUG: hashtable is null");
            cacheDataFormatInfo();
        }

        logger.debug("DEBUG: setFormat attempting to set format to " + formatName);

        // A null name and a name missing from the cache both raise ContentException, and the item
        // is left unchanged in either case.
        if (formatName == null) {
            throw new ContentException("wt.content.contentResource", contentResource.NO_FORMAT_NAME, null);
        }
        DataFormatReference format = (DataFormatReference) FORMAT_NAME_MAP.get(formatName);
        if (format == null) {
            String[] args = {formatName};
            throw new ContentException("wt.content.contentResource", contentResource.UNKNOWN_FORMAT, args);
        } else {
            item.setFormat(format);
        }
    }

    /**
     * Set the file name on the ApplicationData object as given by the
     * RenameFileDelegate for the holder.
     */
    private void setFileName(ContentHolder holder,
                             ApplicationData data)
            throws WTException, PropertyVetoException {
        // Validation is on by default, and no cache map is updated.
        setFileName(holder, data, true, null);
    }

    private void setFileName(ContentHolder holder,
                             ApplicationData data,
                             boolean isValidate)
            throws WTException, PropertyVetoException {

        setFileName(holder, data, isValidate, null);
    }

    private void setFileName(ContentHolder holder,
                             ApplicationData data,
                             boolean isValidate,
                             WTKeyedMap map)
            throws WTException, PropertyVetoException {

        RenameFileDelegate delegate =
                new RenameFileDelegateFactory().getDelegate(holder);

        String newName =
                delegate.getFileName(holder, data, isValidate, map);

        data.setFileName(newName);
        // The cached ApplicationData is refreshed only when a map is supplied, after the new name
        // has been set.
        if (map != null) {
            updateCacheAppData(map, holder, data);
        }
    }

	//=============================================================================
	// find the cached ApplicationData of the holder that has the same name as <fileName>
	//=============================================================================
	private ApplicationData findCachedAppData( ContentHolder holder, String fileName, WTKeyedMap cachedTable )
	{
		if( cachedTable == null )
			return (null);

		WTSet appDataSet = (WTSet)  cachedTable.get( holder );

		logger.debug("DEBUG: findCachedAppData: found " + (  (appDataSet == null) ? 0 : appDataSet.size() )   + " AppData objects for holder " + holder) ;

		if( appDataSet == null )
			return (null);

		try
		{

			for( java.util.Iterator it = appDataSet.referenceIterator(); it.hasNext();)
			{

				WTReference ref = (WTReference) it.next();

				Object obj = ref.getObject();

				if( ! (obj instanceof ApplicationData) )
					continue;

				ApplicationData nextAppData = (ApplicationData) obj;

				if( nextAppData != null && fileName.equals(nextAppData.getFileName()) )
				{
					logger.debug("DEBUG: findCachedAppData: found  AppData with same name as"  + fileName);

					return (nextAppData);

				}
				else
				{
					logger.debug("DEBUG: findCachedAppData: NOT found  AppData with same name as"  + fileName);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (null);
	}

	//=============================================================================
	// add the ApplicationData to the cached collection of the holder
	//=============================================================================
	private void updateCacheAppData( WTKeyedMap cachedTable ,
										ContentHolder holder,
										ApplicationData appData )
	{
		if( cachedTable == null )
			return;

		WTCollection appCollection = (WTCollection)  cachedTable.get( holder );

		if( appCollection != null )
			appCollection.add( appData );
	}

	//=============================================================================
	// Poll the upload operation until it is finished or the timeout is reached
	//=============================================================================
	private HttpContentOperation uploadWait(HttpContentOperation anOpn) throws java.lang.InterruptedException, WTException
	{
		// UPLOAD_TIME_OUT is in seconds. With 600 the deadline is 600000 ms from now.
		long timeout = UPLOAD_TIME_OUT * 1000;
		long waitfor = 30 * 1000;
		long now = System.currentTimeMillis();
		for( long deadline = now + timeout; ; )
		{
			// The status is written by another transaction, so the operation is re-read from the
			// database on each round.
			anOpn = (HttpContentOperation) PersistenceHelper.manager.refresh(anOpn);

			logger.debug("CONTENT POLL DEBUG UPLOAD - status = " + anOpn.getOperationStatus());

			if( anOpn.getOperationStatus().equals(HttpOperationStatus.COMPLETE) ||
				anOpn.getOperationStatus().equals(HttpOperationStatus.CANCEL) ||
				anOpn.getOperationStatus().equals(HttpOperationStatus.FAILED) )
			{

				break;
			}
			else
			{

				now = System.currentTimeMillis();
				if( now >= deadline )
					throw new ContentException("wt.content.contentResource", contentResource.OPERATION_TIMED_OUT, null);

				// Each wait is the time left, capped at 30 s. Example: 45 s left waits 30 s; 10 s
				// left waits 10 s. This keeps the loop from overshooting the deadline.
				long nowWait = deadline - now;
				if( nowWait >= waitfor )
					nowWait = waitfor;

				// This uses the same lock key as WaitNotifier, so a commit or rollback ends the
				// wait early instead of letting it run the full slice.
				String lock = WaitService.getLockObj("wt.content.operation");

				synchronized( lock )
				{
					try
					{
						logger.debug(">>>> uploadWait wait on " + lock);

						WaitService.waitOn(lock , nowWait);

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}

		return(anOpn);
	}

	//=============================================================================
	// Poll the download item until it is finished or the timeout is reached
	//=============================================================================

	private HttpOperationItem downloadWait(HttpOperationItem items) throws java.lang.InterruptedException, WTException
	{
		long timeout = DOWNLOAD_TIME_OUT * 1000;
		long waitfor = 30 * 1000;
		long now = System.currentTimeMillis();
		// The loop works the same way as uploadWait, but polls one download item's status against
		// DOWNLOAD_TIME_OUT.
		for( long deadline = now + timeout; ; )
		{
			items = (HttpOperationItem)  PersistenceHelper.manager.refresh(items);

			logger.debug("CONTENT POLL DEBUG DOWNLOAD - status = " + items.getItemStatus());

			if( items.getItemStatus().equals(HttpOperationStatus.COMPLETE) ||
				items.getItemStatus().equals(HttpOperationStatus.CANCEL) ||
				items.getItemStatus().equals(HttpOperationStatus.FAILED) )
			{
				break;
			}
			else
			{

				now = System.currentTimeMillis();
				if( now >= deadline )
					throw new ContentException("wt.content.contentResource", contentResource.OPERATION_TIMED_OUT, null);

				long nowWait = deadline - now;
				if( nowWait >= waitfor )
					nowWait = waitfor;

				String lock = WaitService.getLockObj("wt.content.operation");

				synchronized( lock )
				{
					try
					{
						logger.debug(">>>> downloadWait wait on " + lock);

						WaitService.waitOn(lock , nowWait);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return(items);
	}

	//=============================================================================
	// check access of ContentHolder
	//=============================================================================

	private boolean checkAccess( ContentHolder holder , ContentItem contentItem )

					throws WTException
	{
		return( checkAccess(holder, contentItem, false) );
	}

	/**
	 * With no content item, or with a primary or secondary item, MODIFY_CONTENT is required; any
	 * other role needs MODIFY. holderAlreadyInitialized skips getContentHolderForAccessCheck when
	 * the caller has already resolved the holder.
	 */
	private boolean checkAccess( ContentHolder holder , ContentItem contentItem , boolean holderAlreadyInitialized )

					throws WTException
	{
		
		boolean needPrimaryOrSecondaryAccess = true;
		
		if( contentItem != null )
		{
			needPrimaryOrSecondaryAccess = contentItem.getRole().equals(ContentRoleType.PRIMARY) ||  contentItem.getRole().equals(ContentRoleType.SECONDARY);
		}
		
		ContentHolder vholder = holder;
		
		if( ! holderAlreadyInitialized )
			vholder = ContentHelper.getContentHolderForAccessCheck(holder);
		
		boolean access;
		
		if( needPrimaryOrSecondaryAccess )
		{
			// no content item, or a primary or secondary item: check with ModifyContent
            access = AccessControlHelper.manager.hasAccess(vholder ,  AccessPermission.MODIFY_CONTENT);
		}
		else
		{
			// any other content role: check with Modify
            access = AccessControlHelper.manager.hasAccess(vholder ,  AccessPermission.MODIFY);
		}
		
		return( access );
	}

	//=============================================================================
	// throw NotAuthorizedException when the holder's content may not be modified
	//=============================================================================
	private void checkModifyAccess( ContentHolder holder , ContentItem contentItem ) throws WTException
	{
		checkModifyAccess(holder, contentItem, false);
	}

	/**
	 * If modify access is denied, an Iterated holder can still pass when it is being created. That
	 * is the case when its master was persisted in the current transaction. It is also the case
	 * when this is the first iteration, the current principal is its creator, and CREATE is
	 * granted.
	 */
	private void checkModifyAccess(ContentHolder holder, ContentItem contentItem, boolean holderAlreadyInitialized) throws WTException
	{
		
		boolean access = checkAccess(holder ,  contentItem, holderAlreadyInitialized);
		
		// check Create access if the holder is being created

		if( ! access && holder instanceof Iterated )
		{
			
			System.out.println("checkModifyAccess: Modify access is denied - check if creation");
			
			// A master persisted in this transaction means the holder is being created right now,
			// so no CREATE check is made.
			if( PersistenceServerHelper.isPersistedInTransaction(PersistenceHelper.getObjectIdentifier(((Iterated) holder).getMaster())) )
			{

				access = true;

			}
			else
			{

				try
				{

					boolean firstIteration = VersionControlHelper.service.isFirstIteration((Iterated) holder);

					if( firstIteration )
					{

						boolean userIsCreator = SessionHelper.manager.getPrincipalReference().equals(((Iterated) holder).getCreator());

						if( userIsCreator )
						{

							if( holder instanceof Versioned )
							{

								int allVers = VersionControlHelper.service.allVersionsOf((Versioned) holder).size();

								// A single version means a first creation, not a new version of an
								// existing object. Only then can CREATE stand in for modify
								// access.
								if( allVers == 1 )
								{

									access = AccessControlHelper.manager.hasAccess(holder ,  AccessPermission.CREATE);
								}
							}
							else
							{

								access = AccessControlHelper.manager.hasAccess(holder ,  AccessPermission.CREATE);
							}
						}
					}
				}
				catch (VersionControlException vce)
				{

					throw new WTException(vce);
				}
			}
		}

		// The denial is logged as MODIFY_CONTENT even when MODIFY was the permission checked.
		if( ! access )
		{
			// provide a more descriptive message using the display identity of the holder

			AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) holder, SessionMgr.getPrincipal(), AccessPermission.MODIFY_CONTENT);

			throw new NotAuthorizedException(null, "wt.content.contentResource", contentResource.NO_MODIFY_CONTENT_ACCESS, new Object[]{ IdentityFactory.getDisplayIdentity(holder) });
		}
	}

	/**
	 * Returns null when the role has no content. When there is more than one item, the exception
	 * thrown below is caught and the first element is still returned.
	 */
	private ApplicationData getThumbnail( ContentHolder holder, ContentRoleType contentRole ) throws WTException
	{
		QueryResult qr = ContentHelper.service.getContentsByRole(holder , contentRole);

		if( qr.size() <= 0 )
			return(null);

		try
		{
			if( qr.size() > 1 )
				throw new ContentException("wt.content.contentResource", contentResource.MORE_THAN_ONE_ITEM, null);
		}

		catch (Throwable de)
		{
			return( (ApplicationData) qr.nextElement() );
		}

		return( (ApplicationData) qr.nextElement() );
	}

	//=============================================================================
	// delete all content of the holder
	//=============================================================================
	private void postMakeUnrestorable( ContentHolder holder) throws WTException
	{

		// getContentListAll covers every role, so all content of the holder is deleted. The first
		// veto stops the loop.
		ContentHolder contentHolder = null;
		try
		{
			contentHolder =  ContentHelper.service.getContents(holder);
		}
		catch(PropertyVetoException pve)
		{
			throw new WTException(pve);
		}

		Vector vContentList = ContentHelper.getContentListAll(contentHolder);

		for( Enumeration e = vContentList.elements(); e.hasMoreElements(); )
		{

			ContentItem contentItem = (ContentItem)e.nextElement();

			try
			{
				ContentServerHelper.service.deleteContent(contentHolder, contentItem);
			}

			catch (WTPropertyVetoException wpe)
			{

				throw new WTException(wpe);
			}
		}
	}

	//=============================================================================
	// dispatch a multi-object content service event
	//=============================================================================
	protected void dispatchVetoableEvent( String eventname, WTKeyedHashMap eventInfo )
					throws WTException, WTPropertyVetoException
	{
		logger.debug("DEBUG: ContentService - dispatchVetoableEvent event = " + eventname);

		dispatchVetoableEvent(new ContentServiceEvent(this, eventname, eventInfo), true);

	}

	//=============================================================================
	// dispatch the event either as a multi-object event or as a single event
	//=============================================================================
	protected void dispatchVetoableEvent( ContentServiceEvent event , boolean multiEvent ) throws WTException , WTPropertyVetoException
	{
		if( multiEvent )
			getManagerService().dispatchVetoableMultiObjectEvent( event, event.getEventKey() );
		else
			getManagerService().dispatchVetoableEvent( event, event.getEventKey() );
		return;
	}

	//=============================================================================
	// look up the vault items for the stream ids of the cached content
	//=============================================================================
	private Hashtable prepareStoredItemMap( Object[][] itemArray )
					throws WTException
			{
		Hashtable result = new Hashtable();
		
		int len = itemArray.length;
		
		Set streamSet = new HashSet();
		
		for( int i = 0; i < len; i++ )
		{
		
			Hashtable attachFileTbl = (Hashtable)itemArray[i][1];
			
			Enumeration enu = attachFileTbl.keys();
			
			while( enu.hasMoreElements() )
			{
			
				ApplicationData data = (ApplicationData)enu.nextElement();
				CachedContentDescriptor ccd = (CachedContentDescriptor)attachFileTbl.get(data);
				streamSet.add( new Long(ccd.getStreamId()) );
			}
		
		}
		
		if( streamSet.size() == 0 )
			return result;
		
		int size = streamSet.size();
		
		int idx = 0;
		
		long[] streamIds = new long[size];
		
		Iterator iter = streamSet.iterator();
		
		while( iter.hasNext() )
		
			streamIds[idx++] = ((Long)iter.next()).longValue();
		
		result = StandardUploadToCacheService.getFvItems( streamIds );

		// Every id was found in the local vault items, so the replica lookup is skipped.
		if( result.size() == streamIds.length )
			return result;

		// now query for items mastered on a replica

		streamSet.removeAll( result.keySet() );

		idx = 0;

		streamIds = new long[streamSet.size()];

		iter = streamSet.iterator();

		while( iter.hasNext() )

			streamIds[idx++] = ((Long)iter.next()).longValue();

		// Only the ids not found in the first lookup are queried as items mastered on a replica.
		// Their entries are merged into the same result.
		Hashtable replicatedMasterTbl = StandardUploadToCacheService.getMasteredOnReplicaItems( streamIds );
		
		if( replicatedMasterTbl.size() > 0 )
		{
			Set entrySet = replicatedMasterTbl.entrySet();
			
			Iterator it = entrySet.iterator();
			
			while( it.hasNext() )
			{
			
				Map.Entry repMetry = (Map.Entry) it.next();
				result.put( repMetry.getKey(), repMetry.getValue() );
			}

		}

		return result;

	}

	//**************************************************************
	// returns true when adding the item would give the holder more than one primary content
	//**************************************************************
	public boolean checkForPrimary(ContentHolder holder, ContentItem contentItem ) throws WTException, PropertyVetoException
	{
		Hashtable ciTbl   = new Hashtable (1);
		ciTbl.put(contentItem,contentItem);
		Object[][] holderItemArray = { { holder, ciTbl } };

		return checkForPrimary(holderItemArray);
	}

	//**************************************************************
	// returns true when any holder would get more than one primary content;
	// only one primary is allowed per holder
	//**************************************************************
	private boolean checkForPrimary(Object[][] holderItemArray) throws WTException, PropertyVetoException
	{
		WTSet primaryHolderSet = new WTHashSet();
		
		int size = holderItemArray.length;
		
		Object[][] currentPrimaryMap = new Object[size][2];
		
		// first find holders that have content whose role is primary
		
		for( int i = 0; i < size; i++ )
		{
		
			ContentHolder holder = (ContentHolder)holderItemArray[i][0];
			
			Hashtable newTbl = (Hashtable)holderItemArray[i][1];

			boolean containsPrimary = false;

			ContentItem currentPrimary = null;
					
			Enumeration enu = newTbl.keys();
			
			while( enu.hasMoreElements() )
			{
			
				ContentItem item = (ContentItem)enu.nextElement();
				
				if( ! item.getRole().equals( ContentRoleType.PRIMARY) )
					continue;
				
				if( !containsPrimary )
				{
					containsPrimary = true;
					currentPrimary = item;
				}
				else
				{
					
					// Two primaries in one incoming table are a conflict with no database lookup
					// needed, so this returns at once.
					return true;
				}
			}
					
			currentPrimaryMap[i][0] = holder;
					
			currentPrimaryMap[i][1] = currentPrimary;

			// Only persistent holders can have a stored primary, so only those are queried.
			if( currentPrimary != null && PersistenceHelper.isPersistent(holder) )
				primaryHolderSet.add(holder);
		}
		
		WTKeyedMap contentMap = getContentsByRole( primaryHolderSet, ContentRoleType.PRIMARY );
		
		// A null map means no stored primaries were found, so there is no conflict.
		if( contentMap == null )
			return false;
		
		// now find contents for which add or copy is illegal
				
		for( int i = 0; i < size; i++ )
		{
		
			ContentHolder holder = (ContentHolder)currentPrimaryMap[i][0];
			
			ContentItem currentPrimary = (ContentItem)currentPrimaryMap[i][1];
			
			if( currentPrimary != null )
			{
			
				WTCollection contentColl = (WTCollection)contentMap.get(holder);
				
				if( contentColl == null )
					continue;
				
				// An incoming primary that is not yet persistent keeps id -1, so any stored,
				// non-deleted primary conflicts with it.
				long id = -1;
				
				if( PersistenceHelper.isPersistent(currentPrimary) )
					id = PersistenceHelper.getObjectIdentifier(currentPrimary).getId();
				
				for( java.util.Iterator iter = contentColl.persistableIterator(); iter.hasNext(); )
				{
				
					ContentItem item = (ContentItem)iter.next();

					boolean isDeleted = PersistenceHelper.isDeleted(item);

					long id2 = PersistenceHelper.getObjectIdentifier(item).getId();

					// A stored primary that is the incoming item itself, or is already deleted, is
					// not a conflict.
					if( (id2 != id) && !isDeleted )

						return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void copyContentItem(ContentHolder holder, List contentList) throws WTException, PropertyVetoException
	{
	
		WTKeyedMap itemMap = new WTKeyedHashMap();
		WTHashSet contentSet = new WTHashSet();
		
		for( int i = 0; i < contentList.size(); i++ )
		{
			ContentItem item = (ContentItem) contentList.get(i);
			contentSet.add(item);
		}
		
		itemMap.put(holder, contentSet);
		
		copyContentItemsNoRoleCheck( itemMap, true );
	}

	//=============================================================================
	// find the ApplicationData objects that reference the given data format
	//=============================================================================
	private QueryResult checkDataFormatUsage( DataFormat dataFmt ) throws WTException
	{
		
		if( dataFmt == null )
			return null;
		
		try
		{
		
			QuerySpec qSpec = new QuerySpec(ApplicationData.class);
			
			qSpec.appendWhere(new SearchCondition(ApplicationData.class, "format.key.id", "=", PersistenceHelper.getObjectIdentifier(dataFmt).getId()));
			return(PersistenceHelper.manager.find(qSpec));
		}

		catch( WTException wte )
		{
			System.out.println("Error while checking data format references..."+wte);
			throw wte;
		}
	}

	
	//**************************************************************
	// return the content stream from the local vault or a local replica
	//**************************************************************
	@Override
	public InputStream findLocalContentStream(ApplicationData appData) throws wt.util.WTException
	{

		Object params[] = null;
		Streamed streamedData = null;
		InputStream inputStream   = null;
		
		try
		{
			// If the stream data behind a stale ApplicationData is gone, the ApplicationData is
			// re-read and its current stream fetched once more.
			streamedData = (Streamed) PersistenceHelper.manager.refresh(appData.getStreamData().getObjectId());
		}
		catch(ObjectNoLongerExistsException exception)
		{
			appData       = (ApplicationData)PersistenceHelper.manager.refresh(appData);
		
			streamedData = (Streamed)PersistenceHelper.manager.refresh( appData.getStreamData().getObjectId());

		}
		
		if (streamedData.isLocal())
		{
			inputStream = streamedData.retrieveStream();
		}
		else
		{	
		
			// Remote content needs download access and a replica on the local site. If there is no
			// such replica, null is returned.
			if( streamedData != null )
			{
				checkDownloadAccess(streamedData.getPersistInfo().getObjectIdentifier().getId());
				
				ReplicatedItem storedDataOnReplica = ((StoredItem)streamedData).findLocalReplicatedItem();
			
				if( storedDataOnReplica != null )
				
					inputStream = (new LocalVaultItem(storedDataOnReplica)).retrieveStream();			
			}
		}
		
		appData.getFileSize();
		
		if( ScmFacade.getInstance().isInstalled() )
		{
		
			// For SCM-specific data, the ApplicationData takes the vaulted size, so the check
			// below compares equal values for it.
			if( ScmFacade.getInstance().isScmSpecData(appData) )
			{
			
				try
				{
					appData.setFileSize(streamedData.getFileSize());
				}
				catch(PropertyVetoException pve)
				{
					throw new WTException(pve);
				}
			}
		}
		
		long appFileSize = appData.getFileSize();
		long vaultedFileSize = streamedData.getFileSize();
		
		// The size check runs only when both sizes are positive. If either is zero or less, the
		// content is not quarantined.
		if(    (vaultedFileSize > 0 )
				&&  (appFileSize > 0 ) 
				&& (appFileSize != vaultedFileSize))
		{
			QuarantinedContentManager.getQuarantinedContentManager().quarantineContent_SizeInconsistency(streamedData); 
			QuarantinedContentManager.getQuarantinedContentManager().onQuarantinedContentDownloadAttempt (streamedData);
			
		}
		
		
		return( inputStream );
		
	}

	
	//**************************************************************
	// return the local file of the stored item, replicating it to the local cache when needed
	//**************************************************************
	@Override
	public File getStoredItemFile(ApplicationData appData)
	throws wt.util.WTException
{

	Object params[] = null;
	Streamed streamedData = null;


	try
	{
		streamedData = (Streamed) PersistenceHelper.manager.refresh(appData.getStreamData().getObjectId());
	}
	catch(ObjectNoLongerExistsException exception)
	{

		appData       = (ApplicationData)PersistenceHelper.manager.refresh(appData);

		streamedData = (Streamed)PersistenceHelper.manager.refresh( appData.getStreamData().getObjectId());

	}
	
	File file = null;
	// Plain StreamData has no vault file, so null is returned.
	if(streamedData instanceof StreamData){
		return file;
		
	}
	LocalVaultItem localStoredItem;
	
	//**************************************************************
	// when the complete content is on the local vault
	//**************************************************************
	
	if (streamedData.isLocal())
		localStoredItem = new LocalVaultItem((StoredItem)streamedData);
	else
	{
		ReplicatedItem storedDataOnReplica = ((StoredItem)streamedData).findLocalReplicatedItem();
		
		if ( storedDataOnReplica != null )
		{
			localStoredItem = new LocalVaultItem(storedDataOnReplica);
		}
		else
		{
			
			// No local copy exists, so the content is moved into the caching vault of the master
			// site for the holder. This call blocks until the move is done, and the time grows
			// with file size.
			ContentMover mover = ContentMover.getMover(streamedData, StandardMasterService.getVaultForCaching(PreferencesModel.getMasterSite(), appData.getHolderLink().getContentHolder()));
			
			logger.debug("Starting the replication in the StandardContentService.getStoredItemFile(). This will take time, it depend on the size of file replicating.");
			
			// -------------------------------------------------------------------------------
			// replicating a File into machine local cache
			// -------------------------------------------------------------------------------
			
			ReplicatedItem item = (ReplicatedItem)mover.move();
			
			logger.debug("Replication in the StandardContentService.getStoredItemFile() is completed");
			localStoredItem  = new LocalVaultItem(item);	
		}
	}
	
	file = localStoredItem.getStoredItemFile();
	return file;	
}

		// -------------------------------------------------------------------------------
		//	Chapter processing
		// -------------------------------------------------------------------------------
		private void setChapterInfo(ApplicationData appData, CachedChapteredContentDescriptor ccCD ) throws WTPropertyVetoException
		{
			appData.setIsChapteredContent(true);
			appData.setChapterDelegate( ccCD.getDelegateName());
		}

		
		private void storeChapterInfo(ApplicationData appData, CachedChapteredContentDescriptor ccCD)  throws WTPropertyVetoException, WTException
		{
			logger.debug("DEBUG: Storing chapter information for " + appData + " and CCCD as " + ccCD);
			Map<ApplicationData, CachedChapteredContentDescriptor> addressAppDataCCCDMap = new HashMap<ApplicationData, CachedChapteredContentDescriptor>();

			addressAppDataCCCDMap.put(appData, ccCD);

			storeChapterInfo(addressAppDataCCCDMap);

		}

		
		//*****************************************************************
		// persist the fractions and links for the chapter portions of files
		//*****************************************************************
		private void storeChapterInfo( Map<ApplicationData, CachedChapteredContentDescriptor> dataToCCCDMap ) throws WTPropertyVetoException, WTException
		{
			// The order matters. Fractions are created first, then stream links are reconciled,
			// which may add reused fractions. Only then are the ApplicationData links made from
			// the merged collections.
			Map<ApplicationData, WTCollection> dataToCreatedFCollMap = createFvFractions (  dataToCCCDMap );
			
			Map<ApplicationData, WTCollection> dataToFCollMap =
								processStreamedToFvFractionLinks( dataToCreatedFCollMap, dataToCCCDMap );
			
			createAppDataToFvFractionLinks (  dataToFCollMap     );
		}

		
		//******************************************************************************
		// delete stale fractions , and query otherwise for existing fractions to REUSE
		// to avoid multiple storage of content
		//******************************************************************************
		private Map<ApplicationData, WTCollection> processStreamedToFvFractionLinks(
																			final Map<ApplicationData, WTCollection> dataToFCollMap,
																			final Map<ApplicationData, CachedChapteredContentDescriptor> dataToCCCDMap ) 
																			throws WTException
		{
			WTCollection linkStoreColl = new WTArrayList();

			Map<ApplicationData, List<String>> dataToIncomingFractionNameMap   = new HashMap<ApplicationData, List<String>>();
			
			Map<ApplicationData, List<String>> dataToIncomingDeletionTimeList  = new HashMap<ApplicationData, List<String>>();
			
			WTSet linkDeletionSet= new WTHashSet();
			
			Map<ApplicationData, WTCollection> dataToFCollMap2 = new HashMap<ApplicationData, WTCollection>();
			
			WTCollection newStreamWTCollection = new WTArrayList();
			
			Map<Streamed, ApplicationData> streamedToDataMap = new HashMap<Streamed, ApplicationData>();
			
			Set<Map.Entry<ApplicationData, WTCollection>> dataToFCollEntrySet = dataToFCollMap.entrySet();
			
			for( Map.Entry<ApplicationData, WTCollection> nxtDataToFCollEntry : dataToFCollEntrySet  )
			{
				ApplicationData applData = nxtDataToFCollEntry.getKey();
				
				WTCollection nxtFracColl = nxtDataToFCollEntry.getValue();
				
				// This is a copy, so appending reused fractions never changes the collections
				// passed in by the caller.
				dataToFCollMap2.put( applData, new WTArrayList(nxtFracColl) );
				
				List existingNameList = dataToIncomingFractionNameMap.get(applData);
				
				if( existingNameList == null )
				{
					existingNameList = new ArrayList();
					
					dataToIncomingFractionNameMap.put(applData, existingNameList);
				}
				
				Streamed ssd =  (Streamed)applData.getStreamData().getObject();
								
				Collection<FvFraction>  fractionSet = (Collection<FvFraction>) nxtFracColl.persistableCollection();

				for( FvFraction fraction : fractionSet )
				{
					StreamedToFvFractionLink fLink = StreamedToFvFractionLink.newStreamedToFvFractionLink(ssd, fraction);

					linkStoreColl.add(fLink);
					
					existingNameList.add(fraction.getName());
					
				}
				
				newStreamWTCollection.add(ssd);				
				
				streamedToDataMap.put( ssd, applData);		
				
				List fractionDeletionNameList = dataToIncomingDeletionTimeList.get(applData);
				
				if( fractionDeletionNameList == null )
				{
					fractionDeletionNameList = new ArrayList();
					
					dataToIncomingDeletionTimeList.put(applData, fractionDeletionNameList);

				}
				
				
				CachedChapteredContentDescriptor chapDesc = dataToCCCDMap.get(applData);
				
				String[] chaptersArr = chapDesc.getRetainedChapters();
				
				if( chaptersArr != null )
					
					fractionDeletionNameList.addAll( Arrays.asList(chaptersArr));
				
				// The deletion-check list holds the retained chapter names plus the incoming
				// fraction names. The test below needs both.
				if( existingNameList != null )
					
					fractionDeletionNameList.addAll(existingNameList);
				
			}
			
			// Reads the links that the processed streams already have. A null result means there
			// is nothing to reuse or delete.
			Map streamLinkMap = PersistenceServerHelper.expand( newStreamWTCollection, "contains", StreamedToFvFractionLink.class, false );
			
			if( streamLinkMap != null )
			{
				Set<Map.Entry<ObjectReference, WTCollection>> expandedStreamLinkEntrySet = streamLinkMap.entrySet();
	
				for( Map.Entry<ObjectReference, WTCollection> streamLinkEntry : expandedStreamLinkEntrySet )
				{
					ObjectReference objRef  = streamLinkEntry.getKey();
					
					Streamed streamed = (Streamed)objRef.getObject();
					
					ApplicationData nxtAppData = streamedToDataMap.get(streamed);
					
					List fractionNameList = dataToIncomingFractionNameMap.get(nxtAppData);
					List chapterIncoming  = dataToIncomingDeletionTimeList.get(nxtAppData);

					for( StreamedToFvFractionLink nxtLink  :  ((Collection<StreamedToFvFractionLink>)streamLinkEntry.getValue().persistableCollection()) )
					{
						FvFraction frac =  nxtLink.getContains();
						
						// A link is deleted when a new fraction with the same name is coming in,
						// or when its name is neither retained nor incoming. Only retained names
						// with no incoming replacement survive. Example: the stream links A, B and
						// C, B is incoming and A is retained; A is reused, while B and C lose
						// their links.
						if(  fractionNameList.contains(frac.getName()) ||
												(!chapterIncoming.contains(frac.getName()) ))
						{
							linkDeletionSet.add(nxtLink);
							
						}
						else
						{	
						// reuse any fraction											

							WTCollection existingFractionCol = dataToFCollMap2.get(nxtAppData);
							
							if( existingFractionCol == null )
							{
								existingFractionCol = new  WTArrayList();
								
								dataToFCollMap2.put(nxtAppData, existingFractionCol);
							}
							
							existingFractionCol.add(frac);
							
						}
					}
				}
			}

			logger.debug("DEBUG: Deleting " + linkDeletionSet + " for chapters : " + dataToIncomingDeletionTimeList);
			
			// Stale links are deleted before the new links are stored. After the store, a stream
			// never carries both the old and the new link for a replaced name.
			PersistenceHelper.manager.delete(linkDeletionSet);
			
			WTCollection coll3 = PersistenceHelper.manager.store(linkStoreColl);
			
			logger.debug("DEBUG: StreamedToFvFractionLink created successfully " + coll3);
			
			return dataToFCollMap2;

		}

	/**
	 * Links for every application data are built first and then stored in a single call.
	 */
	private void createAppDataToFvFractionLinks(Map<ApplicationData, WTCollection> appDatafvFractionMap)
			throws WTException, WTPropertyVetoException {
		WTCollection fvFractionLinks = new WTArrayList();
		for (Map.Entry<ApplicationData, WTCollection> entry : appDatafvFractionMap.entrySet()) {
			ApplicationData appData = entry.getKey();
			WTCollection fvFractions = entry.getValue();
			for (FvFraction fvFract : (Collection<FvFraction>) fvFractions.persistableCollection()) {
				AppDataToFvFractionLink link = AppDataToFvFractionLink.newAppDataToFvFractionLink(appData, fvFract);
				fvFractionLinks.add(link);
			}
		}
		WTCollection createdLinks = PersistenceHelper.manager.store(fvFractionLinks);
		logger.debug("DEBUG: AppDataToFvFractionLink created successfully " + createdLinks);
	}

	private Map<ApplicationData, WTCollection> createFvFractions(
			Map<ApplicationData, CachedChapteredContentDescriptor> cccdMap) throws WTPropertyVetoException, WTException {
		Map<ApplicationData, WTCollection> fvFractionMap = new HashMap<>();
		WTCollection allFvFractionCollection = new WTArrayList();
		for (Map.Entry<ApplicationData, CachedChapteredContentDescriptor> entry : cccdMap.entrySet()) {
			WTCollection fvCollection;
			ApplicationData appData = entry.getKey();
			CachedChapteredContentDescriptor chapteredContentDesctiptor = entry.getValue();
			logger.debug("DEBUG: Creating FVFractions for CCCD as " + chapteredContentDesctiptor);
			String[] chapterNames = chapteredContentDesctiptor.getChapterNames();
			long[] fileSizes = chapteredContentDesctiptor.getFileSizes();
			String[] checksums = chapteredContentDesctiptor.getChecksums();
			String[] chapterInfo = chapteredContentDesctiptor.getInfos();
			// Names, sizes and checksums must line up one to one. The infos array may be null, and
			// when present it is indexed by the same position.
			if (chapterNames.length != fileSizes.length || chapterNames.length != checksums.length) {
				throw new WTException("Filesizes or checksum length not matching for chapters.");
			}
			fvCollection = new WTArrayList();
			int chapterIndex = 0;
			for (String chapterName : chapterNames) {
				FvFraction fvFraction = new FvFraction();
				fvFraction.setName(chapterName);
				fvFraction.setFractionSize(fileSizes[chapterIndex]);
				// Checksums come in as decimal text and are parsed to long, so a non-numeric value
				// throws NumberFormatException.
				fvFraction.setChecksum(Long.parseLong(checksums[chapterIndex]));
				if (chapterInfo != null) {
					fvFraction.setFractionInfo(chapterInfo[chapterIndex]);
				}
				fvCollection.add(fvFraction);
				chapterIndex++;
			}
			allFvFractionCollection.addAll(fvCollection);
			fvFractionMap.put(appData, fvCollection);
		}
		// All fractions of all descriptors are stored in one batch, and only when there is at
		// least one.
		if(allFvFractionCollection.size() > 0) {
			allFvFractionCollection = PersistenceHelper.manager.store(allFvFractionCollection);
		}
		logger.debug("DEBUG: FVFractions created successfully " + allFvFractionCollection);
		return fvFractionMap;
	}

	@Override
	public void populateChapterInfo(ApplicationData appData) throws WTException {
		if(appData == null)
			return;
		WTCollection col = new WTArrayList();
		col.add(appData);
		populateChapterInfo(col);
	}

	@Override
	public void populateChapterInfo(WTCollection dataCol) throws WTException {
		if(dataCol == null || dataCol.isEmpty())
			return;
		WTCollection chapInfoAppDatas = new WTArrayList();
		for (Iterator iter = dataCol.persistableCollection().iterator(); iter.hasNext();) {
			ApplicationData appData = (ApplicationData) iter.next();
			// Only chaptered content is expanded; other application data keeps its chapter info
			// untouched.
			if(appData.isIsChapteredContent()) {
				chapInfoAppDatas.add(appData);
			}
		}
		if(logger.isDebugEnabled())
			logger.debug("Populating chapter info for " + chapInfoAppDatas);
		// Expands the "uses" role of AppDataToFvFractionLink, giving each application data its
		// links.
		Map userMap = PersistenceServerHelper.expand(chapInfoAppDatas,"uses",AppDataToFvFractionLink.class);
		if(userMap == null || userMap.isEmpty())
			return;
		for (Iterator iter = userMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			WTCollection chapInfos  = new WTArrayList();
			// key is the application data reference, value the collection of its fraction links
			WTCollection set = (WTCollection) entry.getValue();
			if(set == null || set.isEmpty())
				continue;
			for (Iterator iter2 = set.persistableCollection().iterator(); iter2.hasNext();) {
				AppDataToFvFractionLink adtfLink = (AppDataToFvFractionLink) iter2.next();
				chapInfos.add(adtfLink.getUses());
			}
			WTReference ref = (WTReference) entry.getKey();
			ApplicationData appData = (ApplicationData) ref.getObject();
			logger.debug("Application Data: " +  appData + " has following FVFractions " + chapInfos);
			// Sets the chapter info on the object resolved from the map key.
			appData.setChapterInfo(chapInfos);
		}
	}

	private void linkAppDataToChapters(WTCollection appDatas) throws WTException {
		if(appDatas == null || appDatas.isEmpty())
			return;
		if(logger.isDebugEnabled())
			logger.debug("Linking chapters for " + appDatas);
		WTCollection linkCol = new WTArrayList();
		for (Iterator iter = appDatas.persistableCollection().iterator(); iter.hasNext();) {
			ApplicationData appData = (ApplicationData) iter.next();
			WTCollection chaptInfo = appData.getChapterInfo();
			// Application data without chapter info gets no links.
			if(chaptInfo == null || chaptInfo.isEmpty())
				continue;
			for (Iterator iter2 = chaptInfo.persistableCollection().iterator(); iter2.hasNext();) {
				FvFraction fvFract = (FvFraction) iter2.next();
				AppDataToFvFractionLink  adtfLink = AppDataToFvFractionLink.newAppDataToFvFractionLink(appData,fvFract);
				linkCol.add(adtfLink);
			}
		}
		WTCollection col = PersistenceHelper.manager.store(linkCol);
		if(logger.isDebugEnabled())
			logger.debug("Created Links : " + col);
	}

	/**
	 * Deletes the fractions on role B of the given links that are no longer
	 * referenced by any StreamedToFvFractionLink or AppDataToFvFractionLink.
	 */
	private void cleanupUnReferencedFvFractions(WTCollection carrierLinks) throws WTException {
		WTSet fvFractions = new WTHashSet();
		for (Iterator iter = carrierLinks.persistableCollection().iterator(); iter.hasNext();) {
			BinaryLink link = (BinaryLink) iter.next();
			fvFractions.add(link.getRoleBObjectRef());			
		}
		QuerySpec qs = new QuerySpec(StreamedToFvFractionLink.class);
		ClassAttribute classAttr = new ClassAttribute(StreamedToFvFractionLink.class, "roleBObjectRef.key.id");
		qs.appendWhere(
				new SearchCondition(classAttr, "IN", new ArrayExpression(fvFractions.toIdArray())),
				new int[] {});
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
		WTCollection referencedFvFractions = new WTHashSet();
		while(result.hasMoreElements()) {
			StreamedToFvFractionLink stfLink = (StreamedToFvFractionLink) result.nextElement();
			referencedFvFractions.add(stfLink.getRoleBObjectRef());
		}
		if(logger.isDebugEnabled())
			logger.debug("Referenced FVFractions in StreamedToFvFractionLink are " + referencedFvFractions);
		// Fractions still used by a streamed link are kept. If none remain, the second query and
		// the delete are skipped.
		fvFractions.removeAll(referencedFvFractions);
		if(fvFractions.isEmpty())
			return;
		qs = new QuerySpec(AppDataToFvFractionLink.class);
		classAttr = new ClassAttribute(AppDataToFvFractionLink.class, "roleBObjectRef.key.id");
		qs.appendWhere(
				new SearchCondition(classAttr, "IN", new ArrayExpression(fvFractions.toIdArray())),
				new int[] {});
		result = PersistenceHelper.manager.find((StatementSpec) qs);			
		referencedFvFractions = new WTHashSet();
		while(result.hasMoreElements()) {
			AppDataToFvFractionLink adtfLink = (AppDataToFvFractionLink) result.nextElement();
			referencedFvFractions.add(adtfLink.getRoleBObjectRef());
		}
		fvFractions.removeAll(referencedFvFractions);
		if(logger.isDebugEnabled()) {
			logger.debug("Referenced FVFractions in AppDataToFvFractionLink are " + referencedFvFractions);
			logger.debug("Deleting " + fvFractions);
		}
		// Only fractions with no link of either class are deleted here.
		PersistenceHelper.manager.delete(fvFractions);
	}

	protected void processPreConvertCheckOutMultiObjectEvent(WTCollection dataArray, WorkInProgressServiceEvent event) throws WTException {
		logger.debug("processPreConvertCheckOutMultiObjectEvent:  PRE_CONVERT_CHECKOUT caught ");
		WTSet holders = new WTHashSet();
		for (Iterator iter = dataArray.persistableCollection().iterator(); iter.hasNext(); ) {
			Object objectDataHolder = iter.next();
			// The reserved-working-copy test depends only on the event, so it either admits or
			// rejects every holder. A holder must also be a content holder and a private working
			// copy.
			if(objectDataHolder instanceof ContentHolder&&
					objectDataHolder instanceof Workable&& WorkInProgressHelper.isReservedWorkingCopy(event.getWipState())
					&& WorkInProgressHelper.isPrivateWorkingCopy((Workable) objectDataHolder))
				holders.add(objectDataHolder);
		}
		if (logger.isDebugEnabled())
			logger.debug("processPreConvertCheckOutMultiObjectEvent:  There are " + (holders).size() + " private copies for processing");
		if ((holders).isEmpty())
			return;
		// Maps each private working copy to its original, limited to the requested private
		// checkouts.
		WTValuedMap workingCopyToMasterMap = WorkInProgressHelper.service.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(holders);
		WTSet holdersWithMasters = new WTHashSet();
		holdersWithMasters.addAll(holders);
		// Originals are added so their contents are fetched in the same call as the working
		// copies.
		holdersWithMasters.addAll(workingCopyToMasterMap.wtValues());
		WTKeyedMap stringHash = getContentsByRoles(holdersWithMasters, null, false);
		Map contentsMap = getContentIdentifiersFromContent(stringHash);
		WTSet changedPrivateCopies = new WTHashSet();
		for (Iterator iter = holders.iterator(); iter.hasNext(); ) {
			WTReference privateCopy = (WTReference) iter.next();
			WTReference originalHolder = workingCopyToMasterMap.getReference(privateCopy);
			// A missing original aborts the whole event rather than skipping the holder.
			if (originalHolder == null) {
				throw new WTException("Original content holder not found for " + privateCopy + ". Original content holder may not be accessible ");
			}
			List privateCopyContentIds = (List)contentsMap.get(privateCopy);
			List originalContentIds = (List)contentsMap.get(originalHolder);
			if (logger.isDebugEnabled()) {
				logger.debug("processPreConvertCheckOutMultiObjectEvent: Content ids for private copy " + privateCopy + " are :: " + privateCopyContentIds);
				logger.debug("processPreConvertCheckOutMultiObjectEvent: Content ids for original copy " + originalHolder + " are :: " + originalContentIds);
			}
			boolean isNotChanged = (privateCopyContentIds == null) && (originalContentIds == null);
			// Two null lists count as unchanged and exactly one null counts as changed. Otherwise
			// the lists match when they have the same size and the private list holds every
			// original identifier, so order is ignored.
			isNotChanged = (privateCopyContentIds != null) && (originalContentIds != null) ? (privateCopyContentIds.size() == originalContentIds.size()) && (privateCopyContentIds.containsAll(originalContentIds)) : (isNotChanged) ? true : false;
			if (isNotChanged == false) {
				if (logger.isDebugEnabled())
					logger.debug("processPreConvertCheckOutMultiObjectEvent: Contents changed for private copy " + privateCopy);
				changedPrivateCopies.add(privateCopy);
			}
		}
		// Only working copies whose content identifiers differ from their original get modify
		// access checks.
		checkModifyAccessForPrivateCopy(changedPrivateCopies, stringHash);
	}

	private WTSet collectAllContentItems(ContentHolder holder, WTKeyedMap stringHash) {
		WTSet allItems = new WTHashSet();
		// stringHash maps each holder to a map whose values are sets of content items.
		Map m1 = (Map)stringHash.get(holder);
		Collection roleCol = m1.values();
		for (Iterator i1 = roleCol.iterator(); i1.hasNext(); ) {
			WTHashSet set = (WTHashSet)i1.next();
			for (Iterator iter = set.persistableCollection().iterator(); iter.hasNext();)
				allItems.add(iter.next());
		}
		if (logger.isDebugEnabled())
			logger.debug("collectAllContentItems: Contents for holder " + holder + " are : " + allItems);
		return allItems;
	}

	private void checkModifyAccessForPrivateCopy(WTSet changedHolders, WTKeyedMap hashMap) throws WTException {
		logger.trace("Inside StandardContentService.checkModifyAccessForPrivateCopy");
		// Each entry pairs a changed holder, whose content is read, with the holder the access
		// check is made on.
		for (Iterator iter = ContentHelper.getContentHolderForAccessCheck(changedHolders, changedHolders).entrySet().iterator(); iter.hasNext(); ) {
			WTValuedMap.WTValuedEntry wtentry = (WTValuedMap.WTValuedEntry)iter.next();
			ContentHolder keyHolder = (ContentHolder)wtentry.getKeyAsPersistable();
			ContentHolder valueHolder = (ContentHolder)wtentry.getValueAsPersistable();
			Map entries = (Map)hashMap.get(keyHolder);
			// A holder with no content entry is still checked once, with a null content item.
			if (entries == null) {
				checkModifyAccess(valueHolder, null, true);
				continue;
			}
			for (Iterator iteratorObj = entries.values().iterator(); iteratorObj.hasNext(); ) {
				WTHashSet contentItems = (WTHashSet)iteratorObj.next();
				for (Iterator iterator = contentItems.persistableCollection().iterator(); iterator.hasNext(); ) {
					ContentItem contentObj = (ContentItem)iterator.next();
					checkModifyAccess(valueHolder, contentObj, true);
				}
			}
		}
	}

	/**
	 * Builds, per holder reference, a list of identifiers made of the content
	 * type name and its stream id, URL or external location.
	 */
	private Map<WTReference, List<String>> getContentIdentifiersFromContent(WTKeyedMap stringHash) throws WTException {
		logger.trace("Inside StandardContentService.getContentIdentifiersFromContent");
		// The result is keyed by holder reference, matching the keys looked up for private copies
		// and originals.
		Map innerStrHash = new HashMap(stringHash.size());
		Map oneEntryMap = null;
		String contentId = null;
		for (Iterator iter = stringHash.entrySet().iterator(); iter.hasNext(); ) {
			WTKeyedMap.WTEntry wtentry = (WTKeyedMap.WTEntry)iter.next();
			WTReference ref = wtentry.getKeyAsReference();
			oneEntryMap = (Map)wtentry.getValue();
			List contentIds = new ArrayList();
			for (Iterator i1 = oneEntryMap.values().iterator(); i1.hasNext(); ) {
				WTHashSet set = (WTHashSet)i1.next();
				for (Iterator iter2 = set.persistableCollection().iterator(); iter2.hasNext(); ) {
					Object contentItem = iter2.next();
					// Each identifier is the class simple name followed by the value, e.g. stream
					// id 42 gives "ApplicationData42". Content of other classes adds nothing, so a
					// holder with only such content gets an empty list.
					if (contentItem instanceof ApplicationData) {
						Long streamId = ((ApplicationData)contentItem).getStreamId();
						contentId = ApplicationData.class.getSimpleName() + streamId;
						contentIds.add(contentId);
					} else if (contentItem instanceof URLData) {
						String url = ((URLData)contentItem).getUrlLocation();
						contentId = URLData.class.getSimpleName() + url;
						contentIds.add(contentId);
					} else if (contentItem instanceof ExternalStoredData) {
						String location = ((ExternalStoredData)contentItem).getExternalLocation();
						contentId = ExternalStoredData.class.getSimpleName() + location;
						contentIds.add(contentId);
					}
				}
			}
			// Every holder in stringHash gets a list, even an empty one. A holder missing from
			// stringHash gives null at lookup, and an empty list against null counts as a change.
			innerStrHash.put(ref, contentIds);
		}
		return innerStrHash;
	}
}
