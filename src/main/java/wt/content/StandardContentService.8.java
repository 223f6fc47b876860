package wt.content;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.conflict.ConflictResolution;
import wt.conflict.ConflictServerHelper;
import wt.conflict.ResolutionType;
import wt.enterprise.EnterpriseServiceEvent;
import wt.events.KeyedEvent;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.Link;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fv.FvHelper;
import wt.fv.master.MasterServerHelper;
import wt.fv.master.PreferencesModel;
import wt.fv.master.ReplicaVault;
import wt.fv.master.StandardMasterService;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.SourceIdJoinCondition;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.RepresentationHelper;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionMgr;
import wt.util.SortedEnumeration;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Content service implementation. Its inner listeners route persistence, iteration, copy, check-in
 * and delete events to the matching process methods.
 */
public class StandardContentService extends StandardManager implements ContentServiceSvr, ContentService, Serializable {
	private static Logger logger = LogR.getLogger("wt.content");

	/**
	 * When true, getContents promotes the only content item of a FormatContentHolder from REGULAR
	 * to PRIMARY. When false, that item is demoted to SECONDARY like any other REGULAR item.
	 */
	private static boolean USE_PRIMARY = true;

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
			Object[] objs = (Object[]) ((Object[]) qr.nextElement());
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
			Object[] info = (Object[]) (Object[]) qr.nextElement();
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
			ContentHolder holder = (ContentHolder) ((ContentHolder) itr.next());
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
				Persistable[] obj = (Persistable[]) ((Persistable[]) qr.nextElement());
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
				throw new ContentException("wt.content.contentResource", "66", null);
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
}
