package wt.fv.tools;

import java.io.Serializable;
import java.util.HashMap;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvItem;
import wt.fv.StoredItem;
import wt.fv.master.ReplicatedItem;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

/**
 * The -checkContentItem mode of WContentVerify: reports the content items given by the primary
 * key of their stream data (-identity), their stream id (-streamid) or the hex name of their vault
 * file (-vaultFileName), with the business objects that hold them and where their copies are.
 */
public class WCV_CheckContentItem implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_CheckContentItem.class.getName();

	public void doContentItemCheck(String identity, String streamId, String vaultFileName) throws WTException {
		if (identity == null && streamId == null && vaultFileName == null)
			throw new WTException("-checkContentItem needs -identity, -streamid or -vaultFileName.");
		HashMap<String, WCV_BaseInfo> infos = (HashMap<String, WCV_BaseInfo>) LightweightServiceHelper.invoke(
				"_server_getContentItemDetails", CLASSNAME, new Class[] {String.class, String.class, String.class},
				new Object[] {identity, streamId, vaultFileName});
		WCV_BusinessObjInfo2XMLConverter converter = new WCV_BusinessObjInfo2XMLConverter();
		converter.init("ContentItemCheck_", WContentVerify.outputStorageDirectory);
		converter.createXML(infos, null, false);
		converter.finalize();
	}

	public static HashMap<String, WCV_BaseInfo> _server_getContentItemDetails(String identity, String streamId, String vaultFileName)
			throws WTException {
		WContentVerify._server_checkAdminUser();
		HashMap<String, WCV_BaseInfo> infos = new HashMap<String, WCV_BaseInfo>();
		try {
			if (identity != null)
				addInfos(find(ApplicationData.class, "streamData.key.id", Long.parseLong(identity.trim())), null, infos);
			if (streamId != null)
				addInfos(find(ApplicationData.class, "streamId", Long.parseLong(streamId.trim())), null, infos);
			if (vaultFileName != null) {
				long sequenceNumber = Long.parseLong(vaultFileName.trim(), 16);
				for (Class itemClass : new Class[] {FvItem.class, ReplicatedItem.class}) {
					QueryResult items = find(itemClass, StoredItem.UNIQUE_SEQUENCE_NUMBER, sequenceNumber);
					while (items.hasMoreElements()) {
						StoredItem item = (StoredItem) items.nextElement();
						addInfos(find(ApplicationData.class, "streamId", item.getStreamId()),
								item instanceof ReplicatedItem ? (ReplicatedItem) item : null, infos);
					}
				}
			}
		}
		catch (NumberFormatException e) {
			throw new WTException(e, "Invalid content item identification: " + e.getMessage());
		}
		return infos;
	}

	private static QueryResult find(Class c, String attribute, long value) throws WTException {
		QuerySpec qs = new QuerySpec(c);
		qs.appendWhere(new SearchCondition(c, attribute, SearchCondition.EQUAL, value), new int[] {0});
		return PersistenceHelper.manager.find((StatementSpec) qs);
	}

	private static void addInfos(QueryResult appDatas, ReplicatedItem item, HashMap<String, WCV_BaseInfo> infos) throws WTException {
		while (appDatas.hasMoreElements()) {
			ApplicationData appData = (ApplicationData) appDatas.nextElement();
			QueryResult holders = PersistenceHelper.manager.navigate(appData, HolderToContent.CONTENT_HOLDER_ROLE, HolderToContent.class);
			if (!holders.hasMoreElements()) {
				WCV_Info info = WContentVerify.createWCVDetailedInfo(null, appData, item, null, item != null);
				info.setDocMissing(true);
				WContentVerify.putInfoInMap(infos, info);
			}
			while (holders.hasMoreElements())
				WContentVerify.putInfoInMap(infos,
						WContentVerify.createWCVDetailedInfo((ContentHolder) holders.nextElement(), appData, item, null, item != null));
		}
	}
}
