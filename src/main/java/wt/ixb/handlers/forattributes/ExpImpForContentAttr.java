/*
 * Writes the content items of content holders (stored files, URLs and external locations) into the
 * exchange XML, and on import recreates those items on holders. On export,
 * prepareAttributeForExport loads contents in bulk, checks download access in bulk and registers
 * items with the delta manager. exportAttribute then writes one contentItem element per exportable
 * item and caches the ApplicationData items that got an export id. exportObjectContents later
 * streams the cached items to the export destination and clears the cache. On import,
 * checkConflictForAttributeBatch checks permissions, role names and principals first;
 * importAttributeBatch then loads holder contents in bulk and either replaces all content or
 * appends only items the holder lacks. Instance fields carry state between these calls, so their
 * order matters.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentDownloadAccessHelper;
import wt.content.ContentException;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.content.FormatContentHolder;
import wt.content.FvFraction;
import wt.content.HolderToContent;
import wt.content.URLData;
import wt.delta.DeltaType;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.lock.LockScopeIfc;
import wt.ixb.publicforapps.ContentFilterIfc;
import wt.ixb.publicforapps.ContentNameIfc;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.ImportContentInfo;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforapps.contextData.ImportContextData;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.ExpImpForContentAttrtItfc;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pds.AbstractPersistableList;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * Each instance keeps per-export state between prepareAttributeForExport, exportAttribute and
 * exportObjectContents: the content cache, the stream id names, the download access results and
 * the delta status. reset clears only the access and delta maps.
 */
@ExportableType(handlerType = "Attribute", className = ContentHolder.class, generateCode=false)
public class ExpImpForContentAttr extends _ExpImpForContentAttr
		implements ExpImpForContentAttrtItfc {

	/**
	 * Resource bundle for the invalid_content_error message raised when imported content is
	 * missing or unusable.
	 */
	private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

	/**
	 * Rebuilt for every holder in storeInXMLFile_Content. Holds one entry per item whose export id
	 * is not null, which in practice means ApplicationData items exported as files.
	 * exportObjectContents consumes it and sets it back to null.
	 */
	protected ArrayList<ContentFileInfo> contentInfoCache = null;
	/**
	 * Maps a stream id to the export file id from storeContentsForApplicationData. Nothing is
	 * recorded when display ids are added. exportObjectContents moves an entry into the exporter's
	 * stream id map the first time that stream is written.
	 */
	private Map<Long, String> idMap = new HashMap<Long, String>();

	/**
	 * ApplicationData item to Boolean download access, from the bulk check in
	 * prepareAttributeForExport. checkContentAccess reads it first and falls back to a single
	 * check for items it lacks.
	 */
	private WTKeyedMap appDataAccessMap = new WTKeyedHashMap();

	/**
	 * Delta status to content items, filled only when the exporter has a delta manager. While it
	 * is not empty, items in neither the NEW nor the CHANGED set are left out of the XML.
	 */
	private HashMap<DeltaType, WTCollection> deltaStatusOfContentsMap = new HashMap<DeltaType, WTCollection>();

	private Map<String, List<InputStream>> contentStreamMap = new HashMap<String, List<InputStream>>();

	/**
	 * Filled once by the static block below. In append-only import, existing items in these roles
	 * are deleted before new content is added.
	 */
	private static final Set<ContentRoleType> ROLES_TO_REMOVE = new HashSet<ContentRoleType>();

	static {
		try {
			// Roles whose existing content items are always removed on import, in addition
			// to the roles requested through the import custom params.
			String defRemoveRoles = ContentRoleType.THUMBNAIL + "," +
									ContentRoleType.THUMBNAIL3D + "," +
									ContentRoleType.THUMBNAIL_SMALL;
			// The local property, if set, replaces the default thumbnail roles. Its value is a
			// comma-separated list of role names.
			String contentRolesToRemove =
				WTProperties.getLocalProperties().getProperty("wt.ixb.handlers.removeExistingContentItemRoles", defRemoveRoles);
			// Tokens are not trimmed, so spaces around commas stay part of each role name.
			StringTokenizer k = new StringTokenizer(contentRolesToRemove, ",");
			while (k.hasMoreTokens()) {
				// An unknown role name throws here. The catch below then stops the loop, so roles
				// listed before the bad token are kept and the rest are lost. For example, with
				// "A,bad,B" only A is registered.
				ROLES_TO_REMOVE.add(ContentRoleType.toContentRoleType(k.nextToken()));
			}
		} catch (Exception e) {
			// A setup failure is only logged, so the class still loads with whatever roles were
			// added. A failure while logging is ignored.
			try {
				LogHelper.devExc(e, "Error in ExpImpForContentAttr initialization!");
			} catch (WTException ee) {
	}
		}
    }

	/**
	 * Exports the content items of the given content holder.
	 * @param obj object that is being exported to ixb file
	 * @throws wt.util.WTException
	 */
public void exportAttribute(Object obj, IxbElement fileXML, Exporter exp)
		throws WTException {
		// The cast is outside the try, so a holder that is not a ContentHolder raises
		// ClassCastException to the caller instead of being logged.
		ContentHolder holder = (ContentHolder) obj;
		try{
			// Any failure while writing content is logged and swallowed, so the export of the rest
			// of the object goes on.
			storeInXMLFile_Content(holder, fileXML, exp);
		} catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in ExpImpForContentAttr, holder=<" + holder + '>');
		}
}

	/**
	 * Store ContentItems which are associated with given ContentHolder
	**/
	public void storeInXMLFile_Content(ContentHolder holder, IxbElement fileXML, Exporter exp) throws WTException {
		try {

			// A fresh list for each holder. Entries from an earlier holder that
			// exportObjectContents did not consume are dropped here.
			contentInfoCache = new ArrayList<ContentFileInfo>();

			// The flag is inherited. When it is false, this block loads the holder's contents and
			// writes its primary item. When it is true, the whole block, including the primary, is
			// skipped and only the content list below is written.
			if (!areObjsAttributesPreparedForExp) {
			// The returned holder carries its loaded contents and replaces the local reference for
			// all later steps.
			holder = (ContentHolder) ContentHelper.service.getContents(holder);
			// Get primary format
			if (holder instanceof FormatContentHolder) {
				FormatContentHolder fch = (FormatContentHolder) holder;
				ContentItem cit = ContentHelper.getPrimary(fch);

				if (cit != null) {
					String tmpStr = storeInXMLFileContentItem( holder, cit, true, fileXML, exp );

						// Only storeApplicationContentItem returns an id, so URL and external
						// items never enter the cache for exportObjectContents.
						if (tmpStr != null) {
							ContentFileInfo cft = new ContentFileInfo(cit, tmpStr);
							contentInfoCache.add(cft);
						}
				}
			}
			}

			// Get secondary format
			Vector items = ContentHelper.getContentList(holder);
			// A null list means the holder has no further items, and only the primary written
			// above (if any) is exported.
			if (items != null) {
				for (int i=0; i<items.size(); i++) {
					ContentItem cit = (ContentItem) items.elementAt(i);
					String tmpStr = storeInXMLFileContentItem( holder, cit, false, fileXML, exp );

						if (tmpStr != null)	{
								ContentFileInfo cft = new ContentFileInfo(cit, tmpStr);
								contentInfoCache.add(cft);
							}
				}

			}
		} catch (Exception ee) {
			// Items cached before the failure stay in contentInfoCache and are still written by
			// exportObjectContents.
			LogHelper.devExc(ee, "Exception in storeInXMLFileContent, holder=<" + holder + '>');
		}
	}


	/**
	 * Store ContentItem to fileXML.
	 * @param item ContentItem to store
	 * @param isPrimary boolean indicated if item is primary content item
	 * @param fileXML target XML root node
	 * @param exp Exporter
	 */
public String storeInXMLFileContentItem( ContentItem item, boolean isPrimary, IxbElement fileXML, Exporter exp) throws WTException {
	// Passes no holder, so the holder-based filter lookups and the holder's creator and modifier
	// are not available to this call.
	return storeInXMLFileContentItem(null, item, isPrimary, fileXML, exp);
}

	/**
	 * Returns the export id only for an ApplicationData item that passes the format filter and the
	 * delta check. It returns null for every other item, including one whose write failed and was
	 * logged.
	 */
	public String storeInXMLFileContentItem( ContentHolder holder, ContentItem item, boolean isPrimary, IxbElement fileXML, Exporter exp) throws WTException {

	    String tmpContentId = null;
		// The exporter's data-format filter decides first. A rejected item produces no XML element
		// at all.
		if(shouldExportContent(holder, item, exp)){
		try {
			// Check if the Content item already queued up for export and don't need to write to ixb
			if (checkAndRegisterItemToExport(exp, holder, item)) {
				// nothing to write for this item
			}
			else if (item instanceof URLData) {
				// Content type is chosen by the concrete item class. Any other class gets user
				// warning "10" with the class name and is not written.
				storeURLContentItem(holder, fileXML, (URLData) item, exp);
			} else if (item instanceof ApplicationData) {
				tmpContentId = storeApplicationContentItem(holder, fileXML, (ApplicationData) item, exp);
			} else if (item instanceof ExternalStoredData) {
				storeExternalContentItem(holder, fileXML, (ExternalStoredData) item, exp);
			} else {
				LogHelper.userWarning("10", item.getClass().getName());
			}
		} catch (Exception ee) {
			// The failure is logged with the item, and null is returned so nothing is cached for
			// it.
			LogHelper.devExc(ee, "Exception in storeInXMLFileItem, holder=<" + item + '>');
		}
	}
		return tmpContentId;
	}

	/**
	 * Check the delta status of the content item collected during preparation
	 * @param exp the exporter
	 * @param holder the holder of the content item
	 * @param item the content item
	 *
	 * @return true, if delta information exists and the item is neither new nor changed, so it is skipped for ixb
	 */
	private boolean checkAndRegisterItemToExport(Exporter exp, Persistable holder, Persistable item) throws WTPropertyVetoException, WTException {
		WTArrayList ixbMasters = new WTArrayList();
		ixbMasters.add(ObjectReference.newObjectReference(item));
		WTSet new_objs = null;
		WTSet changed_objs = null;

		// A null or empty map means no delta information was gathered, so the item is written.
		if (deltaStatusOfContentsMap != null && !deltaStatusOfContentsMap.isEmpty()) {
			new_objs = (WTHashSet) deltaStatusOfContentsMap.get(DeltaType.NEW);
			changed_objs = (WTHashSet) deltaStatusOfContentsMap.get(DeltaType.CHANGED);

			// Worked example: an item found in CHANGED returns false and is written. An item in
			// neither set returns true and is skipped. Only the identity of the item in the two
			// sets matters.
			if ((new_objs != null && new_objs.contains(item)) || (changed_objs != null && changed_objs.contains(item))) {
			return false;
		}

			return true;
		}

		// Reached only when no delta map exists.
		return false;
	}


	/**
	 * Writes a contentItem element from strings the caller supplies. It uses the same child names
	 * as the store methods, so the import side reads it the same way.
	 */
	public void insertContentItem(IxbElement fileXML,
			                  String contentItemId,
							  String contentType,
							  String category,
							  String size,
							  String role,
							  String contentFileName,
							  String descriptor,
							  String urlLocation) throws WTException {
		try {
			IxbElement contentItem = fileXML.addElement("contentItem");

			contentItem.addValue("contentId", contentItemId);
			contentItem.addValue("contentType", contentType);
			contentItem.addValue("category", category);
			contentItem.addValue("fileName", contentFileName);
			contentItem.addValue("role", role);
			contentItem.addValue("descriptor", descriptor);
			contentItem.addValue("urlLocation", urlLocation);
		} catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in storeInXMLFileItem, fileXML=<" + fileXML + '>');
		}
	}

	/**
	 * URL items carry no contentId or fileName. On import they are therefore rebuilt from their
	 * XML values alone, and no content file is looked up for them.
	 */
	protected void storeURLContentItem(ContentHolder holder, IxbElement fileXML, URLData item,
			Exporter exp) throws WTException {
		try {
			IxbElement contentItem = fileXML.addElement("contentItem");

			// An empty contentId also keeps the append-only import from adding this item to the
			// skipped-content list.
			contentItem.addValue("contentId", null);
			contentItem.addValue("contentType", "URLData");
			contentItem.addValue("category", ((URLData) item).getCategory());
			contentItem.addValue("fileName", null);
			contentItem.addValue("role", ((URLData) item).getRole().toString());
			contentItem.addValue("descriptor", ((URLData) item).getDescription());
			// urlLocation serves as the item's identity on import: append mode skips a URL already
			// present, and the conflict check matches existing items by it.
			contentItem.addValue("urlLocation", ((URLData) item).getUrlLocation());

			contentItem.addValue("comments", ((URLData) item).getComments());
			contentItem.addValue("lineNumber", Integer.toString(((URLData) item).getLineNumber()));
			contentItem.addValue("distributable", Boolean.toString(((URLData) item).isDistributable()));

			// High-fidelity values are inserted between the common values and displayName, which
			// keeps a fixed child order within the element.
			storeHighFidelityAttributes(contentItem, (ContentItem) item, holder, exp);
			contentItem.addValue("displayName", ((URLData) item).getDisplayName());
		} catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in storeURLContentItem, fileXML=<" + fileXML + '>');
		}
	}

	/**
	 * External items are written like URL items. externalLocation takes the place of the URL as
	 * the value that identifies the item on import.
	 */
	protected void storeExternalContentItem(ContentHolder holder, IxbElement fileXML,
			ExternalStoredData item, Exporter exp) throws WTException {
		try {
			IxbElement contentItem = fileXML.addElement("contentItem");

			contentItem.addValue("contentId", null);
			contentItem.addValue("contentType", "ExternalStoredData");
			contentItem.addValue("category", ((ExternalStoredData) item).getCategory());
			contentItem.addValue("fileName", null);
			contentItem.addValue("role", ((ExternalStoredData) item).getRole().toString());
			contentItem.addValue("descriptor",
					((ExternalStoredData) item).getDescription());
			contentItem.addValue("urlLocation", null);

			contentItem.addValue("comments", ((ExternalStoredData) item).getComments());
			contentItem.addValue("lineNumber", Integer.toString(((ExternalStoredData) item).getLineNumber()));
			contentItem.addValue("distributable", Boolean.toString(((ExternalStoredData) item).isDistributable()));

			storeHighFidelityAttributes(contentItem, (ContentItem) item, holder,exp);
			// Append-only import compares this value with existing external items to skip
			// duplicates.
			contentItem.addValue("externalLocation", ((ExternalStoredData) item)
					.getExternalLocation());
			contentItem.addValue("displayName", ((ExternalStoredData) item).getDisplayName());
		} catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in storeExternalContentItem, fileXML=<" + fileXML + '>');
		}
	}

	/**
	 * Gets the export id of the item's stream first, then writes its metadata. The returned id is
	 * what storeInXMLFile_Content caches for the later file write.
	 */
	protected String storeApplicationContentItem(ContentHolder holder, IxbElement fileXML,
			ApplicationData appDataItem, Exporter exp) throws WTException {
		String fileName = null;
		try {
			IxbElement contentItem = fileXML.addElement("contentItem");

			// This call may store the content through the export handler, reuse an id already
			// stored for the same stream, or produce a download URL.
			fileName = storeContentsForApplicationData(holder, appDataItem, exp);

			String contentType = "ApplicationData";
			// In URL mode contentType is left empty and contentId holds the download URL. On
			// import, an item without contentType makes the whole holder's content invalid.
			if (exp.isExportContentAsURL()) {
		    	  contentType = null;
		      }

			contentItem.addValue("contentId", fileName);
			contentItem.addValue("contentType", contentType);
			contentItem.addValue("category", appDataItem.getCategory());
			contentItem.addValue("fileName", appDataItem.getFileName());
			// The size is written for reference only; the import side does not read it back.
			contentItem.addValue("size", appDataItem.getFileSize());
			contentItem.addValue("role", appDataItem.getRole().toString());
			contentItem.addValue("descriptor", appDataItem.getDescription());
			contentItem.addValue("urlLocation", null);
			contentItem.addValue("comments", appDataItem.getComments());
			contentItem.addValue("lineNumber", Integer.toString(appDataItem.getLineNumber()));
			contentItem.addValue("distributable", Boolean.toString(appDataItem.isDistributable()));

			storeHighFidelityAttributes(contentItem, (ContentItem) appDataItem, holder, exp);
			contentItem.addValue("toolVersion", appDataItem.getToolVersion());
			contentItem.addValue("toolName", appDataItem.getToolName());
			contentItem.addValue("fileVersion", appDataItem.getFileVersion());
			contentItem.addValue("streamId", appDataItem.getStreamId());
			contentItem.addValue("isChapteredContent", appDataItem.isIsChapteredContent());
			contentItem.addValue("chapterDelegate", appDataItem.getChapterDelegate());
			// Chaptered content also carries its fractions. Chapter info is normally populated in
			// bulk during prepareAttributeForExport and is populated here only when still missing.
			if(appDataItem.isIsChapteredContent()){
				
				if(appDataItem.getChapterInfo() == null)
					ContentServerHelper.service.populateChapterInfo(appDataItem);
				// Each fraction becomes an fvFraction child. createFvFractions reads them back and
				// parses size and checksum as longs.
				for(FvFraction fraction : (Collection<FvFraction>) appDataItem.getChapterInfo().persistableCollection()){
					IxbElement fractionInfoElem = contentItem.addElement("fvFraction");

					fractionInfoElem.addValue("checksum", fraction.getChecksum());
					fractionInfoElem.addValue("fractionInfo", fraction.getFractionInfo());
					fractionInfoElem.addValue("fractionSize", fraction.getFractionSize());
					fractionInfoElem.addValue("fractionName", fraction.getName());
				}
			}
		} catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in storeApplicationContentItem, fileXML=<" + fileXML + ">,appDataItem=<" + appDataItem + '>');
		}
		// A URL export has no file to write, so returning null keeps the item out of
		// contentInfoCache.
		if (exp.isExportContentAsURL()) {
			fileName = null;	// exported as URL, no content file to write
		}
		return fileName;
	}

	/**
	 * Only HIGH fidelity adds anything: the item's create and modify times in milliseconds and,
	 * for iterated holders, the holder's creator and modifier. On import, populateContentItemData
	 * sets these principals on the new content item.
	 */
	private void storeHighFidelityAttributes(IxbElement parentElement, ContentItem contentItem, ContentHolder holder,Exporter exp) throws WTException{
		IXFidelity fidelity = exp.getContextData().getIXFidelity();
		if(IXFidelity.HIGH.equals(fidelity)){
			// getTime yields epoch milliseconds, the form the import reads back through the
			// transaction timestamp map.
			parentElement.addValue("createStamp" ,contentItem.getCreateTimestamp().getTime());
			parentElement.addValue("modifyStamp" , contentItem.getModifyTimestamp().getTime());
		    if(holder instanceof Iterated){
				WTPrincipalReference modifier = (WTPrincipalReference) ((Iterated)holder).getModifier();
				WTPrincipalReference creator  = (WTPrincipalReference) ((Iterated)holder).getCreator();
		    	IxbElement createdByElem = parentElement.addElement("createdBy");
				IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, creator, createdByElem, exp);
		    	IxbElement modifiedByElement = parentElement.addElement("modifiedBy");
				IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, modifier, modifiedByElement, exp);
			}
		}
	}

	/**
	 * Returns the text after the last dot. For example, "part.prt" gives "prt", "a.tar.gz" gives
	 * "gz", "README" gives null, and "name." gives an empty string. A null or empty name gives
	 * null.
	 */
	private String getExtension(String file){
		if(null == file || "".equals(file))
			return null;
		int index = file.lastIndexOf(".");
		if(index == -1)
			return null;
		return file.substring(index+1);
	}

	/**
	 * The same filter is used in prepareAttributeForExport and for each item written, so both
	 * steps agree on which items exist.
	 */
	protected boolean shouldExportContent(ContentHolder obj, ContentItem item, Exporter exp) throws WTException {

		boolean checkValue;
		ObjectReference ref = ObjectReference.newObjectReference(obj);
		if (item instanceof ApplicationData) {
			ApplicationData appData = (ApplicationData) item;
			// For ApplicationData, the extension tested comes from the filter name, else the
			// subclass hook, else the stored file name. For example, with no filter name and no
			// hook name, "spec.pdf" is tested as "pdf".
			String contentName = getContentName(obj, appData, exp);
			if(contentName == null){
				// A null holder skips the hook.
				contentName = obj != null? getModifiedContentName(obj, appData):null;
			}
			checkValue  = exp.isExportableDataFormat(appData, getExtension(contentName == null? appData.getFileName() : contentName) , ref);
		} else {
			// Items other than ApplicationData are tested without an extension.
			checkValue =  exp.isExportableDataFormat(item, ref);
		}
		return checkValue;
	}

	/**
	 * A name exists only when the exporter's content filter map has a filter for this holder's
	 * reference that implements ContentNameIfc. Otherwise the result is null and default naming
	 * applies.
	 */
	protected String getContentName(ContentHolder obj, ContentItem item, Exporter exp) throws WTException{
		String name = null;
		WTKeyedMap map = exp.getSelectedObjContentFilterMap();
		if(map != null){
			ObjectReference ref = ObjectReference.newObjectReference(obj);
			if(map.containsKey(ref) && map.get(ref) != null){
				ContentFilterIfc filter = (ContentFilterIfc)map.get(ref);
				if(filter != null && filter instanceof ContentNameIfc){
					name = ((ContentNameIfc)filter).getName(item);
				}
			}
		}
		return name;
	}

	/**
	 * Uses the same filter lookup as getContentName. It defaults to false, and the result is
	 * passed to getValidFileName when the export name is cleaned.
	 */
	protected boolean hasSubFolders(ContentHolder obj, ContentItem item, Exporter exp) throws WTException{
		boolean hasSubFolders = false;
		WTKeyedMap map = exp.getSelectedObjContentFilterMap();
		if(map != null){
			ObjectReference ref = ObjectReference.newObjectReference(obj);
			if(map.containsKey(ref) && map.get(ref) != null){
				ContentFilterIfc filter = (ContentFilterIfc)map.get(ref);
				if(filter != null && filter instanceof ContentNameIfc){
					hasSubFolders = ((ContentNameIfc)filter).hasSubFolders(item);
				}
			}
		}
		return hasSubFolders;
	}
	/*
	 * Get the contents from the server and store them into the file
	 */
	protected String storeContentsForApplicationData(ContentHolder holder, ApplicationData appDataItem, final Exporter exp) throws WTException {
		// Read once so the whole method works in one mode, either URL or stored file.
		boolean isExportContentAsURL = exp.isExportContentAsURL();

		String fileName = getContentName(holder, appDataItem, exp);
		boolean hasSubFolders = hasSubFolders(holder, appDataItem, exp);
		// With display ids added, each holder exports its own copy of a shared stream instead of
		// reusing the first stored id.
		boolean addDisplayIdWhileContentExport = exp.getContextData().isAddDisplayIdWhileContentExport();

		try {
			// Work for one stream is done under a per-stream lock from the exporter, so holders
			// sharing a stream are handled one at a time. exportObjectContents takes the same lock
			// for writing.
			Long streamId = appDataItem.getStreamId();
			try (LockScopeIfc lockScopeIfc = exp.getLocker().getLock(streamId)) {
				if (fileName == null) {
					// the stream was already stored: reuse its id
					String storedName = (String) exp.getStreamIdMap().get(streamId);
					// Reuse happens only without a filter name and without display ids. The second
					// holder sharing a stream then returns the first holder's id and stores
					// nothing.
					if (!addDisplayIdWhileContentExport && storedName != null) {
						return storedName;
					}
					// The subclass hook comes next. A display-id prefix is used only when the hook
					// gives nothing.
					fileName = getModifiedContentName(holder, appDataItem);
					if(fileName == null && addDisplayIdWhileContentExport){
						String result = IxbHndHelper.prependDisplayId(holder, appDataItem.getFileName());
						if(result != null){
							fileName = result;
						}
					}
				}
				// Without download access nothing is stored. The computed name, possibly null, is
				// still returned and cached, and exportObjectContents skips the item on its own
				// access check.
				if (checkContentAccess(holder, appDataItem, AccessPermission.DOWNLOAD)) {
					if (isExportContentAsURL) {
						fileName = getDownloadURL(holder, appDataItem, fileName);
					}
					else{
						String initFileName = appDataItem.getFileName();
						// Falls back to the stored file name when no filter, hook or display-id
						// name was found.
						fileName = (fileName != null) ? fileName : initFileName;
						// getValidFileName returns null for a name it cannot use. The candidate
						// name is tried first, then the original file name.
						String processedFileName = IxbHndHelper.getValidFileName(fileName, true, hasSubFolders);
						if(processedFileName == null){	// invalid characters in fileName
							processedFileName  = IxbHndHelper.getValidFileName(initFileName, true, hasSubFolders);
						}
						// When both names fail, the user error reports the original name, its
						// length and the exporter's maximum file name length.
						if(processedFileName == null){	// invalid characters in contentName
							Object[] arrObj = new Object[] { initFileName, initFileName.length(), Exporter.getFileNameMaxLength() };
							LogHelper.userError(LogHelper.RESOURCE, "CONTENT_NAME_CONTAINS_INVALID_NO_OF_CHARS", arrObj);
						}
						try
						{
							// The item's name is changed only for the handler call. The finally
							// block puts the original back, so the item in memory keeps its real
							// name even if storeContent throws.
							appDataItem.setFileName(processedFileName); // set name as it should appear in the ixb
							// The handler's return value becomes the id written as contentId and
							// later passed to reallyStoreContent.
							fileName = exp.getApplicationExportHandler().storeContent(appDataItem);
							PP("applicationExportHandler.storeContent: return id="+fileName);

						}
						finally
						{
							appDataItem.setFileName(initFileName); // reset fileName to its original value
						}

					}
				}
				// Called after the stream is handled and before the try block closes the lock
				// scope. exportObjectContents calls release on a lock for the same stream id.
				lockScopeIfc.hold();
			}
		}
		catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in storeContentsForApplicationData, appDataItem=<" + appDataItem + '>');
		}
		// The id is recorded even when the steps above failed and were logged, so the entry may
		// hold a candidate name or null.
		if(!addDisplayIdWhileContentExport){
			idMap.put(appDataItem.getStreamId() , fileName);
		}
		return fileName;
	}

	protected String getDownloadURL(ContentHolder holder, ApplicationData appDataItem,	String fileName) throws WTException {
		// Uses the computed export name if there is one, else the stored file name, as the file
		// name in the download URL.
		fileName = fileName != null ? fileName : appDataItem.getFileName();
		return ContentHelper.getDownloadURL(holder, appDataItem, false,	fileName).toString();
	}

	/**
	 * Runs the batch path with one pair. The batch method does not replace the pair's object, so
	 * the object passed in is what is returned.
	 */
	public Object importAttribute(Object obj, IxbElement eooXML, Importer imp)
			throws WTException {
		List<ElementObjectPair> batch = new ArrayList<ElementObjectPair>();
		batch.add(new ElementObjectPair(eooXML, obj));
		importAttributeBatch(batch, imp);
		return !batch.isEmpty() ? batch.get(0).object : null;
	}

	public void importAttributeBatch(List<ElementObjectPair> eooXMLList, Importer imp) throws WTException {

		// A null or empty list is a no-op.
		if(eooXMLList == null || eooXMLList.isEmpty())
			return;
		int size = eooXMLList.size();
		HashMap<Integer, ContentHolder> contentHolderMap = new HashMap<Integer, ContentHolder>();

		//load all Content Holders and their content items
		for(int i = 0; i < size; i++){
			ElementObjectPair eop = eooXMLList.get(i);
			// Only holders with at least one contentItem element are loaded. The map is keyed by
			// list index so the service can load them in one call.
			Enumeration eml = eop.element.getElements("contentItem");
			if((eml != null) && eml.hasMoreElements())
				contentHolderMap.put(new Integer(i), (ContentHolder) eop.object);
		}
		try {
			ContentHelper.service.getContents(contentHolderMap);
		} catch (PropertyVetoException pve) {
			throw new WTException(pve);
		}

		for(int i = 0; i < size; i++){
			ElementObjectPair eop = eooXMLList.get(i);
			// The current object id is set for each element so logging and conflicts point at it,
			// and it is cleared after the loop.
			imp.setCurrentObjId(eop.element);
			// The holder returned by importContent is not stored back into the list.
			importContent(eop.object, eop.element, imp);
		}
		imp.setCurrentObjId(null);
	}

	private Object importContent(Object obj, IxbElement eooXML, Importer imp ) throws WTException {

		// With the ImportNonVersionedAttr action, or actionParams "Ignore Content", the holder's
		// existing content is left as it is.
		String updateMethod = IxbHndHelper.getActionName(eooXML, imp);
		String actionParam = eooXML.getValue("actionInfo/actionParams");

		if (updateMethod.equals("ImportNonVersionedAttr") || "Ignore Content".equals(actionParam)) {
			return obj;
		}

		try {
			// Failures are logged and null is returned. The batch caller ignores the return value,
			// so other holders still import.
			obj = importContentHolder((ContentHolder) obj, imp, eooXML);
		}
		catch (Exception ee) {
			LogHelper.devExc(ee, "Exception in ExpImpForContentAttr, holder=<" + (ContentHolder) obj + '>');
			return null;
		}
		return obj;
	}
	/**
	 * Create the contentItem using the contentItem at XML
	**/
	public Object importContentHolder(ContentHolder holder, Importer imp, IxbElement eooXML)
			throws WTException {
		try {
			PP("importContentHolder 01 holder="+holder);

			// Set when the XML lists no content items. The holder is then returned with its
			// existing content untouched.
			Boolean noFiles = false;
			Enumeration contentList = eooXML.getElements("contentItem");
			if ((contentList != null) && contentList.hasMoreElements()) {
				boolean noFileFound = true;
				while (contentList.hasMoreElements()) {
					IxbElement currItemXML = (IxbElement) contentList.nextElement();

					// A contentItem without contentType, as written for URL-mode exports, marks
					// the holder's content as not importable.
					if (currItemXML.getValue("contentType") == null) {
								noFileFound = false;
								break;
				}
				}

				// an item without content type has no importable content
				if (!noFileFound) {
					// A partial import returns the holder unchanged. Otherwise the exception
					// thrown next is caught by the outer catch and logged, and the holder is still
					// returned without content changes.
					if(imp.isPartialImport())
							return holder;
					Object[] arrObj = new Object[] { IxbHndHelper.getDisplayIdentityForIxb(holder) };
					throw new LogHelper.IxbException(IXB_RESOURCE, "invalid_content_error", arrObj);
					}
			} else {
				noFiles = true;
			}


			if (noFiles) {
				return holder;
	}

			// The first scan used up the enumeration, so it is fetched again for the import pass.
			contentList = eooXML.getElements("contentItem");
			// Package imports and the append flag keep existing content and add only what is
			// missing. Every other import deletes all current content and recreates it from the
			// XML.
			if(IXApplicationContext.PACKAGE.equals(imp.getContextData().getIXApplicationContext())
					|| imp.getContextData().isOnlyAppendNewContent()){
				onlyAppendNewContent(holder, imp, eooXML);
			}else{

			// remove the current content
			holder = initImportContentHolder(holder);
			while (contentList.hasMoreElements()) {
				IxbElement currItemXML = (IxbElement) contentList.nextElement();
					importContentFromXML(holder, currItemXML, imp);
				}
			}
		} catch (Exception ee) {
			LogHelper.devExc(ee, "importContentHolder: could not create content for object=<" + holder + '>');
		}

		return holder;
	}

	/**
	 * Add the given contents which are not present in the existing content holder
	 */
	private void onlyAppendNewContent(ContentHolder holder, Importer imp, IxbElement eooXML) throws WTException {
		try {
			boolean hasPrimaryPresent = false;
			List<String> urlData = new ArrayList<String>();
			List<String> appDataFiles = new ArrayList<String>();
			List<String> extData = new ArrayList<String>();

			// The full list, primary included, serves both for role-based deletion and for the
			// presence checks below.
			Vector allContents = ContentHelper.getContentListAll(holder);

			// remove existing content items whose roles are in ROLES_TO_REMOVE
			WTSet removeAttachmentsSet = new WTHashSet();
			// Items in the global roles are marked for deletion regardless of the custom params.
			for (int i = 0 ; i < allContents.size(); i++) {
				ContentItem cItem = (ContentItem)allContents.get(i);
				if (ROLES_TO_REMOVE.contains(cItem.getRole())) {
					removeAttachmentsSet.add(cItem);
				}
			}

			ImportContextData contextData = imp.getContextData();
			Map<Class, Set<ContentRoleType>> map = null;
			if (contextData.getCustomParams() != null) {
				// The caller may pass a map from a holder class to extra roles whose existing
				// items are deleted.
				map = (Map) contextData.getCustomParams().get("RemoveExistingContentItem");
			}
			if (map != null) {
				for (Class<?> clazz : map.keySet()) {
					// isAssignableFrom lets an entry for a supertype apply to all its subclasses.
					if (clazz.isAssignableFrom(holder.getClass())) {
						Set<ContentRoleType> roles = map.get(clazz);
						// remove existing contents whose roles are part of the roles set provided by the caller
						roles.removeAll(ROLES_TO_REMOVE);
						for (int i = 0 ; i < allContents.size(); i++) {
							ContentItem cItem = (ContentItem)allContents.get(i);
							if (roles.contains(cItem.getRole())) {
								removeAttachmentsSet.add(cItem);
							}
						}
					}
				}
			}
			if (!removeAttachmentsSet.isEmpty()) {
				// The marked items are deleted in one service call before the presence scan below.
				ContentServerHelper.service.deleteContent(removeAttachmentsSet);
			}

			// Builds the identity lists used to skip duplicates. The role test comes first, so a
			// primary item is recorded only as present and its name or location is not listed.
			for(int i = 0; i < allContents.size(); i++){
				ContentItem cItem = (ContentItem)allContents.get(i);
				if (cItem.getRole().equals(ContentRoleType.PRIMARY)) {
					hasPrimaryPresent = true;
				} else if (cItem instanceof URLData) {
					urlData.add(((URLData)cItem).getUrlLocation());
				} else if (cItem instanceof ApplicationData) {
					appDataFiles.add(((ApplicationData)cItem).getFileName());
				} else if (cItem instanceof ExternalStoredData) {
					extData.add(((ExternalStoredData)cItem).getExternalLocation());
				}
			}

			// Ids of XML items left out because equal content exists. They are handed to the
			// importer at the end.
			List<String> skippedContentIds = new ArrayList<String>();
			// primary content is only imported when the holder has none yet
			Enumeration contentList = eooXML.getElements("contentItem");
			while (contentList.hasMoreElements()) {
				IxbElement currItemXML = (IxbElement) contentList.nextElement();
				String contentType = currItemXML.getValue("contentType");
				String role = currItemXML.getValue("role");
				String contentId = currItemXML.getValue("contentId");
					// A role name that does not parse throws. The outer catch logs it, stops this
					// holder's loop, and leaves setSkippedContents uncalled.
					if (ContentRoleType.PRIMARY.equals(ContentRoleType.toContentRoleType(role))) {
						// Worked example: the holder has a primary and secondary "spec.pdf", and
						// the XML lists a primary, "spec.pdf" and "notes.txt". The primary and
						// "spec.pdf" ids go to the skipped list, and only "notes.txt" is imported.
						if(hasPrimaryPresent){
							addToSkippedList(contentId, skippedContentIds);
							continue;
						}
						importContentFromXML(holder, currItemXML, imp);
						if (holder instanceof FormatContentHolder) {
							// The holder's format is refreshed right after a new primary is added.
							holder = (ContentHolder)ContentServerHelper.service.updateHolderFormat((FormatContentHolder) holder);
						}
					} else {
					// URL and external duplicates are skipped without recording an id, since such
					// items are exported without a content id.
					if (contentType.equals("URLData")) {
						String loc = currItemXML.getValue("urlLocation");
						if(urlData.contains(loc)){
							continue; // as this URL location is already present
						}
						importURLDataContent(holder, currItemXML, imp);
					} else if (contentType.equals("ApplicationData")) {	// if item exists already nothing happens. Otherwise it will get added.
						String fileName = currItemXML.getValue("fileName");
						if(appDataFiles.contains(fileName)){
							addToSkippedList(contentId, skippedContentIds);
							continue; // as the file is already present
						}
						importAppDataContent(holder, currItemXML, imp);
					} else if (contentType.equals("ExternalStoredData")) {
						String loc = currItemXML.getValue("externalLocation");
						if(extData.contains(loc)){
							continue; // as the file is already present
						}
						importExternalDataContent(holder, currItemXML, imp);
					}
					}
				}
			// Runs once per holder that finishes the loop, with that holder's skipped ids.
			imp.setSkippedContents(skippedContentIds);
		} catch (Exception ee) {
			LogHelper.devExc(ee, "onlyAppendNewContent: could not create content for object=<" + holder + '>');
		}
	}
	private void addToSkippedList(String id, List<String> skippedContentIds) {
		// Null ids are ignored, so only items that carried a content file are reported.
		if(id != null)
			skippedContentIds.add(id);
	}

	private void importContentFromXML(ContentHolder holder,
			IxbElement currItemXML, Importer imp) throws WTException {
		// The type string picks the importer. An unknown type is only logged and the item is
		// dropped.
		String contentType = currItemXML.getValue("contentType");
		if (contentType.equals("URLData")) {
			importURLDataContent(holder, currItemXML, imp);
		} else if (contentType.equals("ApplicationData")) {
			importAppDataContent(holder, currItemXML, imp);
		} else if (contentType.equals("ExternalStoredData")) {
			importExternalDataContent(holder, currItemXML, imp);
		} else {
			LogHelper.devError("importContentHolder: unknown type of content item:<" + contentType + '>');
		}
	}

	// Import into newly created ContentItem data
	private void populateContentItemData(ContentItem item, IxbElement currItemXML, Importer imp) throws WTException {

		// Copies the values shared by all content types onto a new item. A missing value leaves
		// the item's default in place.
		String category = currItemXML.getValue("category");

		ContentRoleType tmpCRT = ContentRoleType.toContentRoleType(currItemXML.getValue("role"));

		String descriptor = currItemXML.getValue("descriptor");

		String comments = currItemXML.getValue("comments");
		String lineNumber = currItemXML.getValue("lineNumber");
		String distributable = currItemXML.getValue("distributable");
		String importCreateStampStr = currItemXML.getValue("createStamp");
		String importModifyStampStr = currItemXML.getValue("modifyStamp");
		try {
			if (category != null) {
			item.setCategory(category);
			}

			if (tmpCRT != null) {
			item.setRole(tmpCRT);
		}

			// The literal text "null" is treated as missing for descriptor and comments, but not
			// for category.
			if (descriptor != null && !descriptor.equals("null")) {
			item.setDescription(descriptor);
			}

			if (comments != null && !comments.equals("null")) {
			item.setComments(comments);
			}
			if (lineNumber != null) {
		        // A value that is not a number throws NumberFormatException, which this method
		        // does not catch.
		        item.setLineNumber(Integer.parseInt(lineNumber));
			}
			if (distributable != null) {
		        // parseBoolean yields true only for "true" in any letter case. Every other present
		        // value sets false.
		        item.setDistributable(Boolean.parseBoolean(distributable));
			}

			// The timestamps go into the transaction map keyed by the item instead of onto the
			// item directly. The URL and external importers remove them again after updateContent.
			if (importCreateStampStr != null)
				IxbHndHelper.addTimestampToTrxMap(item, importCreateStampStr, AbstractPersistableList.CREATE_STAMP_MAP_KEY);
			if (importModifyStampStr != null)
				IxbHndHelper.addTimestampToTrxMap(item, importModifyStampStr, AbstractPersistableList.MODIFY_STAMP_MAP_KEY);
			IxbElement importCreatedByElement = currItemXML.getElement("createdBy");
			IxbElement importModifiedByElement = currItemXML.getElement("modifiedBy");
			if (importCreatedByElement != null) {
				// The principal is rebuilt from the WTPrincipalReference child through the
				// principal-reference handler.
				item.setCreatedBy((WTPrincipalReference) IxbHndHelper.importAttribute(
					ExpImpForWTPrincipalReferenceAttr.class, null, importCreatedByElement.getElement("WTPrincipalReference"), imp));
			}
			if (importModifiedByElement != null) {
				item.setModifiedBy((WTPrincipalReference) IxbHndHelper.importAttribute(
					ExpImpForWTPrincipalReferenceAttr.class, null, importModifiedByElement.getElement("WTPrincipalReference"), imp));
			}

		} catch (WTPropertyVetoException ee) {
			throw new WTException(ee);
		}
	}

	/**
	 * Import URLData content items
	**/
	private void importURLDataContent(ContentHolder holder, IxbElement currItemXML, Importer imp)
										throws WTException {
		PP("importURLDataContent");
		// A new URL item is created for the holder each time, so replace mode never reuses an old
		// item.
		URLData urlDataItem = URLData.newURLData(holder);

		// Import into URLDataContent item
		populateContentItemData(urlDataItem, currItemXML, imp);
		try {
			String urlLocation = currItemXML.getValue("urlLocation");
			String displayName = currItemXML.getValue("displayName");

			if (urlLocation != null) {
				urlDataItem.setUrlLocation(urlLocation);
			}

			if (displayName != null) {
				urlDataItem.setDisplayName(displayName);
			}

			// createdBy and modifiedBy from populateContentItemData are passed to updateContent
			// through this map.
			Map<String, Object> contentMap = new HashMap<String, Object>();
			WTPrincipalReference createdBy = urlDataItem.getCreatedBy();
			WTPrincipalReference modifiedBy = urlDataItem.getModifiedBy();
			if (createdBy != null) {
				contentMap.put("createdBy", createdBy);
			}
			if (modifiedBy != null) {
				contentMap.put("modifiedBy", modifiedBy);
			}
			// updateContent persists the item. Its result is then used to clear the timestamps
			// placed in the transaction map.
			IxbHndHelper.removeTimeStampFromTxnMap(ContentServerHelper.service.updateContent(holder, urlDataItem, contentMap));

			if (holder instanceof FormatContentHolder) {
				holder = (ContentHolder)ContentServerHelper.service.updateHolderFormat((FormatContentHolder) holder);
			}
		} catch (WTPropertyVetoException ee) {
			throw new WTException(ee);
		} catch (PropertyVetoException ee) {
			throw new WTException(ee);
		}
	}


	// Import ApplicationContent items
	private void importAppDataContent(ContentHolder holder, IxbElement currItemXML,
			                          Importer imp) throws WTException {
		// An item without a content id has no file to read and is skipped. It is also not counted
		// among the imported content files.
		String	contentID = currItemXML.getValue("contentId");

		if(contentID == null){
			return;
		}

		PP("importAppDataContent");
		ApplicationData appDataItem = ApplicationData.newApplicationData(holder);

		// import into appDataItem
		populateContentItemData(appDataItem, currItemXML, imp);

	InputStream is = null;
	// Starts empty, so a non-chaptered item stores no chapter info.
	WTCollection fractions = new WTArrayList();

		try {
			 String fileName = currItemXML.getValue("fileName");
			 String toolName = currItemXML.getValue("toolName");
			 String toolVersion = currItemXML.getValue("toolVersion");
			 String fileVersion = currItemXML.getValue("fileVersion");
		String isChapteredContent = currItemXML.getValue("isChapteredContent");
		String chapterDelegate = currItemXML.getValue("chapterDelegate");

			 if (fileName != null) {
				 appDataItem.setFileName(fileName);
			 }

			 if (fileVersion != null) {
					appDataItem.setFileVersion(fileVersion);
			 }

			 if (toolName != null) {
					 appDataItem.setToolName(toolName);
			 }

			 if (toolVersion != null) {
					appDataItem.setToolVersion(toolVersion);
		}
				if(isChapteredContent != null) {
					appDataItem.setIsChapteredContent(Boolean.parseBoolean(isChapteredContent));
				}
				if(chapterDelegate != null) {
					appDataItem.setChapterDelegate(chapterDelegate);
		}

				// Fractions are parsed before the content is stored. Both the sequential and the
				// queued path pass them on.
				fractions = createFvFractions(currItemXML, appDataItem);
		} catch (WTPropertyVetoException ee) {
			throw new WTException(ee);
		}

		// Sequential import stores the content now. Parallel import only queues an
		// ImportContentInfo for later processing.
		if(!imp.isUseParallerContentImport()){
	        try {
			is = imp.getApplicationImportHandler().getContentAsInputStream(contentID);	// import content
			ApplicationData contentData;
			if (is != null) {
				Map<String, Object> contentMap = new HashMap<String, Object>();
								WTPrincipalReference createdBy = appDataItem.getCreatedBy();
								WTPrincipalReference modifiedBy = appDataItem.getModifiedBy();
								if (createdBy != null) {
									contentMap.put("createdBy", createdBy);
								}
								if (modifiedBy != null) {
									contentMap.put("modifiedBy", modifiedBy);
								}

			    // With a stream, the item and its bytes are stored together, and the creator and
			    // modifier travel in the map.
			    contentData = ContentServerHelper.service.updateContent(holder, appDataItem, is, true, contentMap);
			} else {
				// With no stream, the handler may still supply an ApplicationData whose stored
				// data is reused. If it supplies neither, the content is reported as invalid.
				ApplicationData contentDataSource = imp.getApplicationImportHandler().getContentAsApplicationData(contentID);
				if (contentDataSource == null) {
					Object[] arrObj = new Object[] {IxbHndHelper.getDisplayIdentityForIxb(holder)};
						throw new LogHelper.IxbException(IXB_RESOURCE, "invalid_content_error", arrObj);
				}
					// This path writes through the persistence manager directly, so it checks
					// MODIFY_CONTENT on the holder itself first.
					if(!(checkContentAccess(holder, appDataItem, AccessPermission.MODIFY_CONTENT))) {
	                            String RESOURCE = "wt.content.contentResource";
				    Object[] arrObj = new Object[] { IxbHndHelper.getDisplayIdentityForIxb(holder)};
	                            throw new ContentException(RESOURCE, "64", arrObj);
			    }
			    // Use the current user to update content
				appDataItem.setFormat(contentDataSource.getFormat());
				appDataItem.setFileSize(contentDataSource.getFileSize());
				// The existing stream data is attached to the new item instead of copying bytes.
				appDataItem.setStreamData(contentDataSource.getStreamData());
			    // The creator is set to the session principal, replacing any imported creator.
			    appDataItem.setCreatedBy(WTPrincipalReference.newWTPrincipalReference(SessionMgr.getPrincipal()));

				contentData = (ApplicationData) PersistenceHelper.manager.store(appDataItem);
				HolderToContent logicData = HolderToContent.newHolderToContent(holder, contentData);
				// The link between holder and content is stored explicitly because the item was
				// stored on its own.
				logicData = (HolderToContent) PersistenceHelper.manager.store(logicData);
			}

			// Chapter info is stored only when fvFraction elements were present.
			if(!fractions.isEmpty()){
				ContentServerHelper.storeChapterInfo(contentData, fractions);
			}

			if (holder instanceof FormatContentHolder) {
				holder = (ContentHolder)ContentServerHelper.service.updateHolderFormat((FormatContentHolder) holder);
			}
		} catch (WTException ee) {
			throw ee;
		} catch (Exception ee) {
			throw new WTException(ee);
		} finally {
		 // The stream is closed whether storing succeeded or failed. A failure to close is wrapped
		 // in WTException.
		 try {
			 if (is != null)
			        is.close();
		    } catch (IOException ioe) {
		    	throw new WTException(ioe);
		    }
		}
	}else {
		   	// The raw stamp strings travel with the queued item.
		   	String createStamp =  currItemXML.getValue("createStamp");
		   	String modifyStamp = currItemXML.getValue("modifyStamp");
		    // add the importcontentinfo to the queue
	    	 ImportContentInfo contenInfo = new ImportContentInfo( holder,appDataItem,contentID,fractions,createStamp,modifyStamp);
	    	 PP("Adding Content to the queue");
	    	 imp.getContentImportqueue().add(contenInfo);
		   }
		// Both paths record the content id as imported.
		imp.addContentFilesImported(contentID);
	}

/**
 * Rebuilds one FvFraction per fvFraction child, in document order. A missing or non-numeric
 * fractionSize or checksum makes Long.parseLong throw NumberFormatException.
 */
private WTCollection createFvFractions(IxbElement chapterInfo , ApplicationData data) throws WTPropertyVetoException, WTException{
		WTCollection fractions = new WTArrayList();

	for(Enumeration e = chapterInfo.getElements("fvFraction"); e.hasMoreElements() ; ){
		IxbElement fractionElem = (IxbElement) e.nextElement();
		FvFraction fraction = new FvFraction();

		fraction.setName(fractionElem.getValue("fractionName"));
		fraction.setFractionSize(Long.parseLong(fractionElem.getValue("fractionSize")));
		fraction.setChecksum(Long.parseLong(fractionElem.getValue("checksum")));
		fraction.setFractionInfo(fractionElem.getValue("fractionInfo"));
		fractions.add(fraction);
	}
		return fractions;
}

	private void importExternalDataContent(ContentHolder holder, IxbElement currItemXML, Importer imp)
			throws WTException {
		PP("importURLDataContent");
		// Created without a holder. updateContent below receives the holder.
		ExternalStoredData extDataItem = ExternalStoredData.newExternalStoredData();

		// Import into ExternalStoredContent item
		populateContentItemData(extDataItem, currItemXML, imp);
		try {

			// externalLocation and displayName are set only when present, after the common values.
			String externalLocation = currItemXML.getValue("externalLocation");
			String displayName = currItemXML.getValue("displayName");
			if (externalLocation != null) {
				extDataItem.setExternalLocation(externalLocation);
			}
			if (displayName != null) {
				extDataItem.setDisplayName(displayName);
			}

			Map<String, Object> contentMap = new HashMap<String, Object>();
			WTPrincipalReference createdBy = extDataItem.getCreatedBy();
			WTPrincipalReference modifiedBy = extDataItem.getModifiedBy();
			if (createdBy != null) {
				contentMap.put("createdBy", createdBy);
			}
			if (modifiedBy != null) {
				contentMap.put("modifiedBy", modifiedBy);
			}

			// As for URL items, the stored result is used to clear the timestamps put in the
			// transaction map.
			IxbHndHelper.removeTimeStampFromTxnMap(ContentServerHelper.service.updateContent(holder,
							extDataItem, contentMap));

			if (holder instanceof FormatContentHolder) {
				holder = (ContentHolder)ContentServerHelper.service.updateHolderFormat((FormatContentHolder) holder);
			}
		} catch (WTPropertyVetoException ee) {
			throw new WTException(ee);
		} catch (PropertyVetoException ee) {
			throw new WTException(ee);
		}
	}

	/**
	 * Remove the content of given ContentHolder to prepare to import new contents
	 */
	private ContentHolder initImportContentHolder(ContentHolder holder) throws WTException {
		// remove the current content
		try {
			Vector currContentList = null;
			// Contents are reloaded first so the delete loop sees the holder's current items.
			holder = (ContentHolder) ContentHelper.service.getContents(holder);

			// Delete the ContentItems
			currContentList = ContentHelper.getContentList(holder);
			if (currContentList != null) {
				// Each item from the content list is deleted with its own service call.
				for (int i=0; i<currContentList.size(); i++) {
					ContentItem cit = (ContentItem) currContentList.elementAt(i);
					ContentServerHelper.service.deleteContent(holder, cit);
				}
			}
			// Delete the primary FormatContent.
			if (holder instanceof FormatContentHolder) {
				// The primary is fetched and deleted separately.
				ContentItem cit = ContentHelper.getPrimary((FormatContentHolder)holder);
				if (cit != null) {
					ContentServerHelper.service.deleteContent(holder, cit);
				}
			}
		} catch (Exception ee) {
			LogHelper.devExc(ee, "importContentHolder: could not create content for object=<" + holder + '>');
			// Returning null tells the caller the holder could not be cleared. The failure itself
			// is only logged.
			return null;
		}
		return holder;
	}


	/**
	 * Copies the contents cached during attribute export to the export destination.
	 */
	public void exportObjectContents(Object obj, IxbElement objXML, Exporter exp)
			throws WTException {
		// Non-holders are ignored. A null cache means nothing was cached or it was already
		// consumed.
		if ( !(obj instanceof ContentHolder) ) {
			return;
		}
		if (contentInfoCache == null) {
			return;
		}
		try {
		      for (int i=0; i<contentInfoCache.size(); i++) {
					ContentFileInfo cft = (ContentFileInfo) contentInfoCache.get(i);
					ContentItem item = cft.getContentItem();
					// An item without download access is skipped; later cached items of this
					// holder are still written, and the finally block clears the cache.
					if(!(checkContentAccess((ContentHolder)obj, item, AccessPermission.DOWNLOAD)))
						continue;

				// Only ApplicationData items have file content to write.
				if (item instanceof ApplicationData) {
					Long streamId = ((ApplicationData) item).getStreamId();
						// The same per-stream lock as in storeContentsForApplicationData. release
						// is the counterpart of its hold.
						try (LockScopeIfc lockScopeIfc = exp.getLocker().getLock(streamId)) {
							lockScopeIfc.release();
							// When display ids or a filter name apply, every holder writes its own
							// copy of the content.
							if(exp.getContextData().isAddDisplayIdWhileContentExport() || getContentName((ContentHolder)obj, item, exp)!= null){
								//write in content for the item
							}else if(!exp.getStreamIdMap().containsKey(streamId)){
								String display = idMap.remove(streamId);
								exp.getStreamIdMap().put(streamId, display);
							}else{
								continue;
							}

							// Bytes come from the export content provider and are written under
							// the id cached at XML time.
							InputStream contentStream = exp.getContextData().getExportContentProvider().getContentStream((ContentHolder) obj, item);
							exp.getApplicationExportHandler().reallyStoreContent(obj, exp, contentStream, cft.getExportFileName() );
							exp.increaseCountOfContentFiles();
						}
			}
		      }
		} finally {
			// Reset cache.
			contentInfoCache = null;
		}

	}

	/**
	 * Permissions other than DOWNLOAD are checked against the holder the content helper selects
	 * for access checks. DOWNLOAD uses the cached bulk result when present.
	 */
	private boolean checkContentAccess(ContentHolder holder, ContentItem item, AccessPermission permission)
			throws WTException {
		if (!AccessPermission.DOWNLOAD.equals(permission)) {
			ContentHolder accessHolder = ContentHelper.getContentHolderForAccessCheck(holder);
			return AccessControlHelper.manager.hasAccess(accessHolder, permission);
		}
		boolean hasAccess = true;
		try {
			// prefer the result of the bulk check done in prepareAttributeForExport
			Boolean cachedAccess = (Boolean) appDataAccessMap.get(item);
			if (cachedAccess != null) {
				hasAccess = cachedAccess;
			} else {
				// The single check throws NotAuthorizedException on denial. It is reached only for
				// items missing from appDataAccessMap.
				ContentDownloadAccessHelper.checkDownloadAccess(holder, (ApplicationData) item, null);
			}
		} catch (NotAuthorizedException nae) {
			// Denial turns into false so callers skip the item instead of failing.
			hasAccess = false;
		}
		return hasAccess;
	}

	/**
	 * Hook for subclasses to supply another content file name; null keeps the default name.
	 */
	protected String getModifiedContentName(ContentHolder holder, ApplicationData appDataItem) throws WTException {
		// Read by shouldExportContent for the extension and by storeContentsForApplicationData for
		// the file name.
		return null;
	}

	  // typed holder for a content item and its export file name
	  private class ContentFileInfo {
		/**
		 * Pairs a cached item with the id returned when its XML was written. exportObjectContents
		 * passes that id to reallyStoreContent.
		 */
		private ContentItem theItem;
		private String exportFileName;

		public ContentFileInfo(ContentItem item, String fileName) {
			theItem = item;
			exportFileName = fileName;
		}

		public ContentItem getContentItem() {
			return theItem;
		}

		public String getExportFileName() {
			return exportFileName;
		}

	  }

  // developer's debug PrintLn
	private static void PP(String str) {
		// Debug output goes to the developer log, prefixed with the class name.
		LogHelper.devLog("ExpImpForContentAttr: "+str);
	}

	/**
	 * Loads the contents of the exported holders, checks download access in bulk and
	 * registers the content items with the delta manager.
	 * @param objList the WTCollection of objects being exported for this attribute
	 * @param exp the exporter object
	 */
	public void prepareAttributeForExport(WTCollection objList, Exporter exp) throws WTException {
		// The profile point is closed in the finally block, also on the early return below.
		ProfilePoint pp = ProfilePoint.profileAction("ProfAction_ExpImpForContentAttr_prepareAttributeForExport");
		try
		{
            super.prepareAttributeForExport(objList,exp);
			// Only content holders take part. A non-set collection is copied into a set for the
			// bulk load.
			WTCollection contentHolderColl = objList.subCollection(ContentHolder.class);
			WTSet contentHolders;
			if (contentHolderColl instanceof  WTSet)
				contentHolders = (WTSet) contentHolderColl;
			else
			{
				contentHolders = new WTHashSet(contentHolderColl);
			}
			// Contents of all holders are loaded in one call, so the per-holder content lists
			// below need no further loads.
			ContentHelper.service.getContentsByRoles(contentHolders, null, true);
			if (!(contentHolderColl instanceof  WTSet))
				contentHolderColl.connectAll(contentHolders);
			// Look through all contentitems for each contentholder
			// For each ApplicationData contentitem,
			// check if contentHolder has download permission

			WTKeyedMap holderToItemsMap = new WTKeyedHashMap(); // This will be populated with a collection of contentItems for each holder they belong to
			// Each exportable ApplicationData item mapped to its holder is the input to the bulk
			// download check.
			Map<ApplicationData, ContentHolder> itemToHolderMap = new HashMap<>(); // Used to prepare map for bulk access checks for all ApplicationData items


			Iterator holderIterator = contentHolderColl.persistableIterator();
			while (holderIterator.hasNext()) {
				ContentHolder holder = (ContentHolder) holderIterator.next();
				Vector allContents = ContentHelper.getContentList((ContentHolder) holder);
				WTArrayList filteredContents = new WTArrayList();
				for (Object objContents: allContents)
				{
					// The same filter as the XML pass, so access and delta work covers only items
					// that will be written.
					if (shouldExportContent(holder, (ContentItem) objContents, exp)) {
						filteredContents.add(objContents);
						if (objContents instanceof ApplicationData)
						{
							// Each ApplicationData is also recorded for the bulk access check.
							itemToHolderMap.put((ApplicationData)objContents, holder);
						}
					}
				}
				// Holders with no exportable items are left out of the delta registration.
				if (!filteredContents.isEmpty())
					holderToItemsMap.put(holder, filteredContents);
			}

			// With no ApplicationData items, the access map and delta registration are not rebuilt
			// for this batch.
			if (itemToHolderMap.isEmpty())
				return;		// no applicationdata items to process,

			// chaptered ApplicationData items need their chapter info
			WTCollection chapterInfoNotPopulated = new WTArrayList();
			for (ApplicationData applicationData: itemToHolderMap.keySet())
			{
				if (applicationData.isIsChapteredContent())
				{
					chapterInfoNotPopulated.add(applicationData);
				}
			}
			// Bulk population spares storeApplicationContentItem from loading chapter info one
			// item at a time.
			ContentServerHelper.service.populateChapterInfo(chapterInfoNotPopulated);

			// The map is replaced, not merged. Items absent from it fall back to single checks in
			// checkContentAccess.
			appDataAccessMap = ContentDownloadAccessHelper.hasDownloadAccess(itemToHolderMap, null);


			// Check with the DeltaManager here and store the delta info in the deltaStatusofContentsMap map
			if (exp.getDeltaManager() != null) {
				Set contentSet = holderToItemsMap.keySet();
				WTKeyedMap deltaContentsMap = new WTKeyedHashMap();
				Iterator itr = contentSet.iterator();
				// Only holders the delta manager selected for export have their items registered.
				WTCollection contentToBeExported = new WTHashSet(exp.getDeltaObjectsToBeExported().subCollection(ContentHolder.class).persistableCollection());

				while (itr.hasNext()) {

					Object obj = itr.next();
					WTArrayList allContents = (WTArrayList)holderToItemsMap.get(obj);
					WTArrayList filteredContent = new WTArrayList();

					for (int j = 0; j < allContents.size(); j++) {
						Persistable contentItem = allContents.getPersistable(j);
						if (contentItem instanceof ApplicationData) {
							// Items without download access are not registered. While delta info
							// exists, checkAndRegisterItemToExport therefore leaves them out of
							// the XML.
							if(appDataAccessMap.get((Object) contentItem).equals(Boolean.TRUE)) {
								filteredContent.add((Object) contentItem);
							}
						} else {
							filteredContent.add((Object) contentItem);
						}
					}

					if(contentToBeExported.contains(obj))
						deltaContentsMap.put(obj, filteredContent);
				}
				// The result maps each delta type to its items and drives
				// checkAndRegisterItemToExport.
				deltaStatusOfContentsMap = IxbHndHelper.registerEmbeddedObjects(exp, deltaContentsMap);
			}
		}
		finally
		{
			if (pp != null)
				pp.close();
		}

	}


	private WTArrayList getCollectionOfValues(WTKeyedMap contentsMap) {
		if (contentsMap == null) {
			return null;
		}

		WTArrayList contentsArr = new WTArrayList();
		Set holdersSet = contentsMap.keySet();
		for (Iterator i = holdersSet.iterator(); i.hasNext();) {
			ObjectReference ref = (ObjectReference) i.next();
			contentsArr.addAll((WTArrayList)contentsMap.get(ref));
		}

		return contentsArr;

	}

	/**
	 * contentInfoCache and idMap are not cleared here. exportObjectContents and the export calls
	 * manage them.
	 */
	@Override
	public void reset() throws WTException {
		super.reset();
		appDataAccessMap.clear();
		if(deltaStatusOfContentsMap!=null){
			deltaStatusOfContentsMap.clear();
		}
	}

	/**
	 * Check to see if user has MODIFY_CONTENT permission on the contentItems for the ContentHolder
	 */
	@Override
	public void checkConflictForAttribute(Object obj, IxbElement eooXML, Importer imp) throws WTException {
		// Runs the batch check with one pair and no element importer, so the conflict display id
		// is not set.
		List<ElementObjectPair> batch = new ArrayList<ElementObjectPair>();
		batch.add(new ElementObjectPair(eooXML, obj));
		checkConflictForAttributeBatch(batch, imp, null);
		return;
	}


	/**
	 * Takes a batch of object/element pairs, to checkConflictsFor the Iterated principal references on the import for CI with the IXB transactionManager.
	 *
	 * @param eooXMLList the list of object/element pairs.
	 * @param importer the instance of the importer.
	 * @throws WTException should there be a problem with the import.
	 */
	@Override
	public void checkConflictForAttributeBatch(List<ElementObjectPair> eooXMLList, Importer importer, ElementImporter elementImporter) throws WTException {

		// A null list is a no-op. An empty list still runs the conflict setup at the end.
		if(eooXMLList == null )
			return;

		HashMap<Integer, ContentHolder> contentHolderMap = new HashMap<Integer, ContentHolder>();

	  	int size = eooXMLList.size();
		//load all Content Holders and their content items
		for(int i = 0; i < size; i++){
			ElementObjectPair eop = eooXMLList.get(i);
			// Null objects are not loaded. Later steps treat a null holder as having no existing
			// content.
			if(eop.object != null)
				contentHolderMap.put(new Integer(i), (ContentHolder) eop.object);
		}

		try {
			if (contentHolderMap.size() > 0)
				ContentHelper.service.getContents(contentHolderMap);
		}
		catch (PropertyVetoException pve) {
			throw new WTException(pve);
		}

		// The content lists and the principal lists are filled in step. At each index, the content
		// entry pairs an item's XML with the matching existing item, and the principal entry pairs
		// its WTPrincipalReference element with that item's current principal.
		List<ElementObjectPair> createdByContentList = new ArrayList<ElementObjectPair>();
		List<ElementObjectPair> modifiedByContentList = new ArrayList<ElementObjectPair>();
		List<ElementObjectPair> createdByPrinRefList = new ArrayList<ElementObjectPair>();
		List<ElementObjectPair> modifiedByPrinRefList = new ArrayList<ElementObjectPair>();

		for (int i = 0; i < eooXMLList.size(); i++) {

			ElementObjectPair eop = eooXMLList.get(i);

			IxbElement eooXML = eop.element;
			Object obj = eop.object;

			// With an element importer, conflicts are labelled with the object's display id.
			if (elementImporter != null) {
				importer.generalConflictSet.setCurrentObjectID(elementImporter.getObjectDisplayID(eooXML, importer));
			}
			importer.setCurrentObjId(eooXML);

			// Check to see if user has MODIFY_CONTENT permission.
			checkModifyAccess(obj, eooXML, importer);
			ContentHolder holder = (ContentHolder) obj;
			Enumeration contentItemXMLList = eooXML.getElements("contentItem");

			while (contentItemXMLList.hasMoreElements()) {
				IxbElement currItemXML = (IxbElement) contentItemXMLList.nextElement();

				IxbElement importCreatedByElement = currItemXML.getElement("createdBy");
				IxbElement importModifiedByElement = currItemXML.getElement("modifiedBy");
				// Existing items are looked up only when the XML carries principals to compare.
				if(importCreatedByElement != null || importModifiedByElement!= null){
					ContentItem existingContentItem = getExistingContentItem(holder, currItemXML);
					WTPrincipalReference creator = null ;
					WTPrincipalReference modifier = null;
					if(existingContentItem != null){
						creator = existingContentItem.getCreatedBy();
						modifier = existingContentItem.getModifiedBy();
					}

					if(importCreatedByElement != null){
						createdByPrinRefList.add(new ElementObjectPair(importCreatedByElement.getElement("WTPrincipalReference"), creator));
						createdByContentList.add(new ElementObjectPair((IxbElement) currItemXML, (ContentItem)existingContentItem));
					}
					if(importModifiedByElement != null){
						modifiedByPrinRefList.add(new ElementObjectPair(importModifiedByElement.getElement("WTPrincipalReference"), modifier));
						modifiedByContentList.add(new ElementObjectPair((IxbElement) currItemXML, (ContentItem)existingContentItem));
					}
				}

				String role = currItemXML.getValue("role");
				try {
					// Parsing only validates the role. An unknown name adds a
					// CONTENT_ROLE_TYPE_NOT_FOUND conflict naming the role and the object.
					ContentRoleType.toContentRoleType(role);
				} catch (WTInvalidParameterException e) {
					String objectIDVal = importer.generalConflictSet.getCurrentObjectID();
					importer.generalConflictSet.addConflict(IXBConflictType.CONTENT_ROLE_TYPE_NOT_FOUND,
							new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
									"CONTENT_ROLE_TYPE_NOT_FOUND",
									new Object[] { role, objectIDVal }, objectIDVal, null, objectIDVal, true),
							(IxbElement) eop.element, importer, new Object[] { role, objectIDVal });
				}
			}
			importer.generalConflictSet.setCurrentObjectID("");
		}


			// A principal that cannot be found may be resolved by using the current user or by
			// creating a replicated user. Creating a replicated user is the default.
			ConflictResolutions resolutionList = new ConflictResolutions();
			HashSet<IXBConflictResolution> resolutions = new HashSet<IXBConflictResolution>();
			resolutions.add(IXBConflictResolution.SET_CURRENT_USER);
			resolutions.add(IXBConflictResolution.CREATE_REPLICATED_USER);
			resolutionList.setResolutions(IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED, resolutions,
					IXBConflictResolution.CREATE_REPLICATED_USER);

			// The principal handler requires an element importer, but only getObjectDisplayID of
			// this one works.
			ElementImporter eleImp = _getElementImporter();

			// Creators and modifiers are checked in separate batches, each only when it has
			// entries.
			if (createdByPrinRefList.size() > 0)
				ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(createdByContentList, importer, eleImp, createdByPrinRefList, resolutionList);
			if (modifiedByPrinRefList.size() > 0)
				ExpImpForWTPrincipalReferenceAttr.checkConflictForAttributeBatch(modifiedByContentList, importer, eleImp, modifiedByPrinRefList, resolutionList);


			importer.setCurrentObjId(null);
	}


	private void checkModifyAccess(Object obj, IxbElement eooXML, Importer imp) throws WTException{
		// A null or non-holder object needs no check.
		if (obj == null || !(obj instanceof ContentHolder) ) {
			return;
		}

		boolean hasPermission = true;
		Enumeration contentItemXMLList = eooXML.getElements("contentItem");
	 	Set<AccessPermission> permissions = new HashSet<AccessPermission>();
     	while (contentItemXMLList.hasMoreElements()) {
     		IxbElement contentItem = (IxbElement) contentItemXMLList.nextElement();
     		String role = contentItem.getValue("role");
     		// Primary items add no permission. A secondary item needs MODIFY_CONTENT, and any
     		// other role needs MODIFY. For example, PRIMARY, SECONDARY and THUMBNAIL items require
     		// both MODIFY_CONTENT and MODIFY.
     		if(role.equals(ContentRoleType.PRIMARY.toString())){
     			continue;
     		}else if(role.equals(ContentRoleType.SECONDARY.toString())){
     			permissions.add(AccessPermission.MODIFY_CONTENT);
     		}else{
     			permissions.add(AccessPermission.MODIFY);
     		}
     	}

     	if(!permissions.isEmpty()){
     		ContentHolder holder = ContentHelper.getContentHolderForAccessCheck((ContentHolder)obj);
			for (Iterator i = permissions.iterator(); i.hasNext();) {
				AccessPermission permission = (AccessPermission)i.next();
				// The first denied permission stops the loop. When only primary items are listed,
				// no check runs and access stands.
				hasPermission = AccessControlHelper.manager.hasAccess(holder, permission);
				if(!hasPermission)
					break;
			}
     	}

     	// A denial becomes a NO_MODIFY_CONTENT_ACCESS_ON_OBJECT conflict for the current object.
     	if (!hasPermission) {
     		String displayColumnValue = imp.generalConflictSet.getCurrentObjectID();
			imp.generalConflictSet.addConflict(IXBConflictType.NO_MODIFY_CONTENT_ACCESS_ON_OBJECT,
			new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
		                   "NO_MODIFY_CONTENT_ACCESS_ON_OBJECT",
		                   new Object[]{displayColumnValue}, displayColumnValue, null,
		                   displayColumnValue, false),
            eooXML, imp, new Object[]{displayColumnValue});
		}
	}

	private ContentItem getExistingContentItem(ContentHolder holder, IxbElement currItemXML) throws WTException{
		 ContentItem ci = null;
		 if(holder == null)
			 return ci;

		 // The identity value depends on the item type: URL location, file name or external
		 // location, matching what the append-only import compares.
		 String contentType = currItemXML.getValue("contentType");
		 String uniqueValue = null;

		 if (contentType.equals("URLData")) {
			 uniqueValue = currItemXML.getValue("urlLocation");

		 } else if (contentType.equals("ApplicationData")) {
			 uniqueValue = currItemXML.getValue("fileName");
		 } else if (contentType.equals("ExternalStoredData")) {
			 uniqueValue = currItemXML.getValue("externalLocation");
		 }

		 Vector contentListAll = ContentHelper.getContentListAll(holder);
		 ContentItem item = null;

		 // The first item in the full list, primary included, whose identity equals the value
		 // wins. With no match the result is null.
		 for(int i=0; i<contentListAll.size(); i++){
			 item = (ContentItem) contentListAll.get(i);
			 if (item instanceof URLData) {
				 String urlLoc = ((URLData)item).getUrlLocation();
				 if(uniqueValue.equals(urlLoc)){
					 ci = (ContentItem) item;
					 break;
				 }
			 } else if (item instanceof ApplicationData) {
				 if(uniqueValue.equals(((ApplicationData)item).getFileName())){
					ci = (ContentItem) item;
					break;
				 }
			 } else if (item instanceof ExternalStoredData) {
				 String exLoc = ((ExternalStoredData)item).getExternalLocation();
				 if(uniqueValue.equals(exLoc)){
					ci = (ContentItem) item;
					break;
				 }
			 }
		 }

		 return ci;
	 }

	/**
	 * Returns an element importer used only to build display ids. Every other method throws.
	 */
	private ElementImporter _getElementImporter(){

		return new ElementImporter(){
			// The handler for the root tag is looked up on the first call and reused by later
			// calls.
			private ElementImporter parentImporter = null;

			@Override
			public void checkConflicts(IxbElement eooXML, Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public void checkConflicts(List<IxbElement> eooXMLList, Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public void finalizeCheckConflicts(Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public void finalizeImport(Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public int getAdditionalImportPriority(IxbElement eooXML) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public int getImportPriority() throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public String getObjectClassName() {
				throw new RuntimeException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public Object importElement(IxbElement eooXML, Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public List<ElementObjectPair> importElements(List<IxbElement> eooXMLList, Importer imp, String type, String namespace) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}


			@Override
			public List<ElementObjectPair> importObjectsAttributes(
					List<ElementObjectPair> eooList, Importer imp)
					throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public List<ElementObjectPair> importObjectsAttributesAfterStore(
					List<ElementObjectPair> eooList, Importer imp)
					throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public void outputLog(Object obj, Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			  @Override
			  public void prepareForCheckConflicts(List<IxbElement> eooXMLList, Importer importer) throws WTException {
			    throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			  }

			  @Override
			  public void prepareForImport(List<IxbElement> eooList, Importer importer) throws WTException {
			    throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			  }

			@Override
			public void previewElement(IxbElement eooXML, Importer imp)
					throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public void _checkConflicts(List<IxbElement> eooXMLList, Importer imp, String type, String namespace) throws WTException {
				throw new WTException("Not Implemented.");
			}

			@Override
			public void _checkConflicts(IxbElement eooXML, Importer imp) throws WTException {
				throw new WTException("Dummy implementation of ElementImporter. Should be used only in ExpImpForWTPrincipalReferenceAttr.");
			}

			@Override
			public String getObjectDisplayID(IxbElement eooXML, Importer imp) throws WTException {
				IxbElement objectXML = eooXML;

				// Climbs to the root element, which describes the owning object.
				while(objectXML.getParent() != null){
					objectXML= objectXML.getParent();
				}

				// For example, a contentItem with fileName "a.pdf" gives "contentItem:a.pdf, "
				// followed by the root object's display id.
				StringBuffer sb = new StringBuffer(eooXML.getTag());
				if("contentItem".equals(eooXML.getTag())){
					sb.append(":" +eooXML.getValue("fileName"));
				}

				if (parentImporter == null) {
					parentImporter = imp.getImportHandler(objectXML.getTag());
				}
				if (parentImporter != null) {
					sb.append(", " + parentImporter.getObjectDisplayID(objectXML, imp));
				} else {
					// Without a root handler, only the tag part is returned and the gap is logged.
					LogHelper.devError("No import handler found for "+objectXML.getTag());
				}

				return sb.toString();
			}

		};
	}
}
