package wt.fv.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.ExternalStoredData;
import wt.content.HolderToContent;
import wt.content.URLData;
import wt.epm.EPMDocument;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class WMP_ServerOperations implements RemoteAccess {

	private static final Class[] CONTENT_ITEM_CLASSES = { ApplicationData.class, URLData.class, ExternalStoredData.class };

	private static final Logger logger = LogR.getLogger("wt.fv.tools");

	public static String _server_getUser() throws WTException {
		return SessionHelper.manager.getPrincipal().getName();
	}

	public static WMP_Stats _server_getAllContentHolderMultiPrimaries() throws WTException {
		Map<ObjectReference, List<ContentItem>> primaries = new LinkedHashMap<ObjectReference, List<ContentItem>>();
		for (Class itemClass : CONTENT_ITEM_CLASSES) {
			QuerySpec qs = new QuerySpec();
			int linkIdx = qs.appendClassList(HolderToContent.class, true);
			int itemIdx = qs.appendClassList(itemClass, true);
			qs.appendWhere(new SearchCondition(itemClass, ContentItem.ROLE, SearchCondition.EQUAL,
					ContentRoleType.PRIMARY.toString()), new int[] { itemIdx });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", itemClass,
					"thePersistInfo.theObjectIdentifier.id"), new int[] { linkIdx, itemIdx });
			QueryResult qr = PersistenceHelper.manager.find(qs);
			while (qr.hasMoreElements()) {
				Object[] row = (Object[]) qr.nextElement();
				ObjectReference holderRef = ((HolderToContent) row[linkIdx]).getRoleAObjectRef();
				List<ContentItem> items = primaries.get(holderRef);
				if (items == null) {
					items = new ArrayList<ContentItem>();
					primaries.put(holderRef, items);
				}
				items.add((ContentItem) row[itemIdx]);
			}
		}

		WMP_Stats stats = new WMP_Stats();
		ReferenceFactory factory = new ReferenceFactory();
		for (Map.Entry<ObjectReference, List<ContentItem>> entry : primaries.entrySet()) {
			if (entry.getValue().size() < 2)
				continue;
			ContentHolder holder = (ContentHolder) entry.getKey().getObject();
			Persistable master = holder instanceof Iterated ? ((Iterated) holder).getMaster() : holder;
			Long key = Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId());
			WMP_Mastered mastered = stats.getMasteredObj(key);
			if (mastered == null) {
				mastered = new WMP_Mastered();
				mastered.setIdentifier(factory.getReferenceString(master));
				mastered.setDisplayIdentity(master.getIdentity());
				stats.putMasteredObj(key, mastered);
			}
			WMP_ContentHolder ch = newContentHolder(holder, factory);
			for (ContentItem item : entry.getValue())
				ch.addContentItem(newContentItem(item, factory));
			mastered.addContentHolder(ch);
		}
		if (logger.isDebugEnabled())
			logger.debug("Masters with multiple primaries: " + stats.getMasteredObjMapKeySet().size());
		return stats;
	}

	public static byte[] _server_getContent(String contentItemRef) throws WTException {
		ApplicationData appData = (ApplicationData) new ReferenceFactory().getReference(contentItemRef).getObject();
		try (InputStream in = ContentServerHelper.service.findContentStream(appData)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	public static void _server_deleteContentItem(String contentHolderRef, String contentItemRef)
			throws WTException, WTPropertyVetoException {
		ReferenceFactory factory = new ReferenceFactory();
		ContentHolder holder = (ContentHolder) factory.getReference(contentHolderRef).getObject();
		Persistable target = factory.getReference(contentItemRef).getObject();
		QueryResult primaries = ContentHelper.service.getContentsByRole(holder, ContentRoleType.PRIMARY);
		while (primaries.hasMoreElements()) {
			ContentItem item = (ContentItem) primaries.nextElement();
			if (PersistenceHelper.isEquivalent(item, target)) {
				ContentServerHelper.service.deleteContent(holder, item);
				return;
			}
		}
		throw new WTException("The content item " + contentItemRef + " is not a primary content item of " + contentHolderRef);
	}

	private static WMP_ContentHolder newContentHolder(ContentHolder holder, ReferenceFactory factory) throws WTException {
		WMP_ContentHolder ch = new WMP_ContentHolder();
		ch.setChClassNameA2A2(holder.getClass().getName());
		ch.setChIdentifier(factory.getReferenceString(holder));
		if (holder instanceof WTContained)
			ch.setContainerName(((WTContained) holder).getContainerName());
		if (holder instanceof CabinetBased)
			ch.setFolderLoc(FolderHelper.getFolderPath((CabinetBased) holder));
		if (holder instanceof Versioned)
			ch.setVersion(VersionControlHelper.getVersionIdentifier((Versioned) holder).getValue());
		if (holder instanceof Iterated)
			ch.setIteration(VersionControlHelper.getIterationIdentifier((Iterated) holder).getValue());
		if (holder instanceof EPMDocument)
			ch.setCadName(((EPMDocument) holder).getCADName());
		return ch;
	}

	private static WMP_ContentItem newContentItem(ContentItem item, ReferenceFactory factory) throws WTException {
		WMP_ContentItem ci = new WMP_ContentItem();
		ci.setCiIdentifier(factory.getReferenceString(item));
		ci.setDescription(item.getDescription());
		ci.setModifyTime(String.valueOf(item.getPersistInfo().getModifyStamp()));
		if (item.getModifiedBy() != null)
			ci.setModifiedBy(item.getModifiedBy().getName());
		if (item instanceof ApplicationData) {
			ApplicationData appData = (ApplicationData) item;
			ci.setAppData(true);
			ci.setFileName(appData.getFileName());
			ci.setDiskSize(appData.getFileSizeKB());
			if (appData.getStreamData() != null)
				ci.setStreamedObjRefStr(appData.getStreamData().getObjectId().toString());
		}
		else if (item instanceof URLData) {
			ci.setUrlData(true);
			ci.setUrlLocation(((URLData) item).getUrlLocation());
			ci.setDisplayName(((URLData) item).getUrlLocation());
		}
		else {
			ci.setExternalLocation(((ExternalStoredData) item).getExternalLocation());
			ci.setDisplayName(((ExternalStoredData) item).getExternalLocation());
		}
		return ci;
	}
}
