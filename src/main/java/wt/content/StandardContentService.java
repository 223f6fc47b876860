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
			throw new ContentException(RESOURCE, "5", null);

		return op;
	}

	public HttpOperationItem getHttpOperationItem(ObjectIdentifier id)
			throws WTException {
		HttpOperationItem hi = (HttpOperationItem) PersistenceServerHelper.manager
				.restore(id);

		if (hi == null)
			throw new ContentException(RESOURCE, "5", null);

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
			throw new ContentException(RESOURCE, "6", params);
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

}
