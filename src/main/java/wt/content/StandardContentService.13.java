package wt.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import wt.fc.BinaryLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.fv.uploadtocache.CachedChapteredContentDescriptor;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable {

	private static Logger logger = LogR.getLogger("wt.content");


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
