package wt.fv.tools;

/**
 * A content item together with the business object that holds it. The key is the holder's id and
 * the item's id, so one item shared by several holders gives one info per holder.
 */
public class WCV_Info extends WCV_BaseInfo
{
	private static final long serialVersionUID = 1L;

	private WCV_DocInfo docInfo;
	private WCV_ContentInfo contentInfo;

	public WCV_Info(WCV_DocInfo docInfo, WCV_ContentInfo contentInfo)
	{
		this.docInfo = docInfo;
		this.contentInfo = contentInfo;
	}

	public WCV_DocInfo getDocInfo()
	{
		return docInfo;
	}

	public WCV_ContentInfo getContentInfo()
	{
		return contentInfo;
	}

	public String getKey()
	{
		return docInfo.getDocId() + ":" + (contentInfo == null ? -1 : contentInfo.getAppId()) + (docInfo.isRepl() ? ":repl" : "");
	}
}
