package wt.ixb.publicforapps;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.content.ApplicationData;
import wt.content.ContentException;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.content.HolderToContent;
import wt.content.contentResource;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.org.WTPrincipalReference;
import wt.pds.AbstractPersistableList;
import wt.session.SessionMgr;
import wt.util.WTException;

public class ContentImporter implements Callable<Boolean> {

	private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
	private static final long POLL_MILLIS = 100L;

	private final LinkedBlockingQueue<ImportContentInfo> queue;
	private final CountDownLatch latch;
	private final Importer importer;
	private volatile boolean importCompleted = false;
	private volatile Exception failure = null;

	public ContentImporter(LinkedBlockingQueue<ImportContentInfo> queue, CountDownLatch latch, Importer importer) {
		this.queue = queue;
		this.latch = latch;
		this.importer = importer;
	}

	public void signalImportCompletion() {
		importCompleted = true;
	}

	public Exception getFailure() {
		return failure;
	}

	@Override
	public Boolean call() throws Exception {
		try {
			while (true) {
				ImportContentInfo info = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
				if (info != null) {
					try {
						importContent(info);
					} catch (Exception e) {
						failure = e;
						LogHelper.devExc(e, "ContentImporter: content <" + info.getContentID() + ">");
					}
				} else if (importCompleted) {
					return Boolean.TRUE;
				}
			}
		} finally {
			latch.countDown();
		}
	}

	private void importContent(ImportContentInfo info) throws Exception {
		ContentHolder holder = info.getHolder();
		ApplicationData appDataItem = info.getAppData();
		String contentID = info.getContentID();
		if (info.getCreateStamp() != null)
			IxbHndHelper.addTimestampToTrxMap(appDataItem, info.getCreateStamp(), AbstractPersistableList.CREATE_STAMP_MAP_KEY);
		if (info.getModifyStamp() != null)
			IxbHndHelper.addTimestampToTrxMap(appDataItem, info.getModifyStamp(), AbstractPersistableList.MODIFY_STAMP_MAP_KEY);

		InputStream is = importer.getApplicationImportHandler().getContentAsInputStream(contentID);
		try {
			ApplicationData contentData;
			if (is != null) {
				Map<String, Object> contentMap = new HashMap<String, Object>();
				if (appDataItem.getCreatedBy() != null) {
					contentMap.put("createdBy", appDataItem.getCreatedBy());
				}
				if (appDataItem.getModifiedBy() != null) {
					contentMap.put("modifiedBy", appDataItem.getModifiedBy());
				}
				contentData = ContentServerHelper.service.updateContent(holder, appDataItem, is, true, contentMap);
			} else {
				ApplicationData contentDataSource = importer.getApplicationImportHandler().getContentAsApplicationData(contentID);
				if (contentDataSource == null) {
					throw new LogHelper.IxbException(IXB_RESOURCE, "invalid_content_error",
							new Object[] { IxbHndHelper.getDisplayIdentityForIxb(holder) });
				}
				if (!AccessControlHelper.manager.hasAccess(ContentHelper.getContentHolderForAccessCheck(holder),
						AccessPermission.MODIFY_CONTENT)) {
					throw new ContentException("wt.content.contentResource", contentResource.NO_MODIFY_CONTENT_ACCESS,
							new Object[] { IxbHndHelper.getDisplayIdentityForIxb(holder) });
				}
				appDataItem.setFormat(contentDataSource.getFormat());
				appDataItem.setFileSize(contentDataSource.getFileSize());
				appDataItem.setStreamData(contentDataSource.getStreamData());
				appDataItem.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()));
				contentData = (ApplicationData) PersistenceHelper.manager.store(appDataItem);
				PersistenceHelper.manager.store(HolderToContent.newHolderToContent(holder, contentData));
			}
			if (info.getFractions() != null && !info.getFractions().isEmpty()) {
				ContentServerHelper.storeChapterInfo(contentData, info.getFractions());
			}
			if (holder instanceof FormatContentHolder) {
				ContentServerHelper.service.updateHolderFormat((FormatContentHolder) holder);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					throw new WTException(e);
				}
			}
		}
	}
}
