package wt.content;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fv.uploadtocache.CachedContentDescriptor;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface ContentServiceSvr {

	HttpContentOperation getHttpContentOperation(ObjectIdentifier id) throws ContentException, WTException;

	HttpOperationItem getHttpOperationItem(ObjectIdentifier id) throws WTException;

	InputStream findContentStream(ApplicationData app_data) throws WTException;

	void writeContentStream(ApplicationData app_data, String path) throws WTException, IOException;

	HttpContentOperation updateStatus(HttpContentOperation o, HttpOperationStatus status) throws WTException, PropertyVetoException;

	HttpContentOperation updateStatus(HttpContentOperation o, HttpOperationItem item, HttpOperationStatus status) throws WTException, PropertyVetoException;

	HttpContentOperation updateStatusAsFailed(HttpContentOperation httpcontentoperation) throws WTException, PropertyVetoException;

	String getMimeType(ApplicationData app_data) throws WTException;

	ApplicationData updateContent(ContentHolder holder, ApplicationData app_data, String path) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	ApplicationData updateContent(ContentHolder holder, ApplicationData data, CachedContentDescriptor data_descriptor) throws WTException, PropertyVetoException;

	URLData updateContent(ContentHolder holder, URLData url) throws WTException, PropertyVetoException;

	Aggregate updateContent(ContentHolder holder, Aggregate aggr) throws WTException, PropertyVetoException;

	URLData updateContent(ContentHolder holder, URLData appData, Map extra) throws WTException, PropertyVetoException;

	ExternalStoredData updateContent(ContentHolder holder, ExternalStoredData updated, Map props) throws WTException, PropertyVetoException;

	ApplicationData updateContent(ContentHolder holder, ApplicationData appData, InputStream inStream) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	WTArrayList updateContent(WTKeyedHashMap appDatas, HashMap<ApplicationData, InputStream> streams) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	void initTrx(Persistable obj) throws WTException;

	ApplicationData getApplicationData(ObjectIdentifier ioi) throws WTException;

	ContentHolder getContentHolder(ObjectIdentifier ioi) throws WTException;

	ContentHolder getContentHolder(HttpContentOperation theOp) throws WTException;

	HttpContentOperation initializeNewUploads(ContentHolder theHolder, HttpContentOperation theOp, int numberOfUploads) throws WTException, PropertyVetoException;

	FormatContentHolder updateHolderFormat(FormatContentHolder fcHolder) throws WTException, PropertyVetoException;

	String getFormatName(ContentItem content) throws WTException;

	void deleteContent(ContentHolder contentHolder, ContentItem content) throws WTException, WTPropertyVetoException;

	void deleteContent(ContentHolder contentHolder, ContentItem content, boolean resetFormat) throws WTException, WTPropertyVetoException;

	void dispatchPostDownloadEvent(ContentHolder ch, ApplicationData appData) throws WTException, WTPropertyVetoException;

	ApplicationData updateContent(ContentHolder aHolder, ApplicationData theParts, CachedContentDescriptor ccd, boolean mustCreateNewFile) throws WTException, PropertyVetoException;

	ApplicationData updateContent(ContentHolder aHolder, ApplicationData theParts, Streamed aStreamed, boolean mustCreateNewFile) throws WTException, WTPropertyVetoException, PropertyVetoException;

	ApplicationData updateContent(ContentHolder aHolder, ApplicationData theParts, InputStream theObject, boolean mustCreateNewFile) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	ApplicationData updateContent(ContentHolder aHolder, ApplicationData theParts, InputStream aContentStream, boolean mustCreateNewFile, Map overrideAttributes) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	Object[] updateContent(Object holderData[][], boolean setFileName) throws WTException, PropertyVetoException;

	Object[] updateContent(Object holderData[][]) throws WTException, PropertyVetoException;

	void deleteContent(WTSet ltColl) throws WTException, WTPropertyVetoException;

	void deleteContent(WTCollection items) throws WTException, WTPropertyVetoException;

	void deleteContent(WTSet set, boolean updateModificationTime) throws WTException, WTPropertyVetoException;

	WTSet updateHolderFormat(WTSet set) throws WTException, PropertyVetoException;

	WTSet updateHolderFormat(WTSet set, boolean updateModification) throws WTException, PropertyVetoException;

	void skipDownloadEvents();

	void checkPropAndDispatchReadContentEvent(Long oid) throws WTException;

	FormatContentHolder updateHolderFormat(FormatContentHolder contentHolder, ContentItem item) throws WTException, PropertyVetoException;

	InputStream findLocalContentStream(ApplicationData appData) throws WTException;

	void populateChapterInfo(ApplicationData appData) throws WTException;

	void populateChapterInfo(WTCollection dataCol) throws WTException;

	Aggregate updateAggregateFile(ContentHolder aHolder, Aggregate anAggregate, ApplicationData theParts, String theObject) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	Aggregate updateAggregateFile(ContentHolder holder, Aggregate aggregate, ApplicationData newFile, InputStream ins, boolean mustCreateNewFile) throws WTException, PropertyVetoException;

	Aggregate updateAggregateURL(ContentHolder aHolder, Aggregate anAggregate, URLData theURL) throws WTException, PropertyVetoException;

	ApplicationData storeThumbnail(ContentHolder aContentHolder, ApplicationData theParts, InputStream anInputStream) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	ApplicationData store3DThumbnail(ContentHolder aContentHolder, ApplicationData theParts, InputStream anInputStream) throws WTException, PropertyVetoException, IOException, FileNotFoundException;

	void copyContentItem(ContentHolder holder, List contentList) throws WTException, PropertyVetoException;

	File getStoredItemFile(ApplicationData appData) throws WTException;
}
