package wt.content;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.conflict.ConflictElement;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.enterprise.CopyRules;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fv.uploadtocache.UploadToCacheHelper;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pom.ObjectLockedException;
import wt.pom.PersistentObjectManager;
import wt.query.QuerySpec;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * <B>Implementation of ContentService</B>
 */

public class StandardContentService extends StandardManager
    implements ContentServiceSvr, ContentService, Serializable
{
	private static Logger logger = LogR.getLogger("wt.content");
	private static boolean DISABLE_RETRIEVE_STREAM_ACCESS_CHECKS = false;
	private static boolean USE_CONTENT_IDENTITY = true;
	private static boolean DEBUG = false;
	private static boolean POLL_DEBUG = false;
	private static boolean USE_PRIMARY = true;
	private static boolean VALID_EMPTY_FILE = false;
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

	private static ResourceBundle messagesResource = ResourceBundle
			.getBundle("wt.content.contentResource", WTContext.getContext()
					.getLocale());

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
									"wt.content.contentResource", "65", null),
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
						"wt.content.contentResource", "65",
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
					throw new WTException("wt.content.contentResource", "61",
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
				throw new ContentException("wt.content.contentResource", "10",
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
						"64",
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
				throw new ContentException("wt.content.contentResource", "10",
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

		while (iter.hasNext()) {
			HolderToContent assoc = (HolderToContent) iter.next();

			ContentItem content = assoc.getContentItem();
			ContentHolder holder = assoc.getContentHolder();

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

}
