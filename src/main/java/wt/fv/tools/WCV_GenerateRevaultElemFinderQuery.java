package wt.fv.tools;

import java.io.Serializable;

import wt.content.ApplicationData;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FvItem;
import wt.fv.FvVault;
import wt.fv.StoredItem;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;

/**
 * Queries for the ids of the content items of one content holder class that revaulting still has to
 * move to a vault (rows of one column, the ApplicationData id), leaving out those a revaulting
 * session at or after the given one has handled.
 */
public class WCV_GenerateRevaultElemFinderQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String ID = "thePersistInfo.theObjectIdentifier.id";

	/**
	 * Items held in the database.
	 */
	public QuerySpec findPDSToVaultItems(FvVault vault, long sessionId, String className) throws WTException
	{
		QuerySpec qs = itemsOf(className);
		joinStream(qs, StreamData.class, sessionId);
		return qs;
	}

	/**
	 * Items held in the folders of other vaults.
	 */
	public QuerySpec findOtherVaultsToCurVaultItems(FvVault vault, long sessionId, String className) throws WTException
	{
		QuerySpec qs = itemsOf(className);
		int streamIdx = joinStream(qs, FvItem.class, sessionId);
		int folderIdx = qs.appendClassList(FileFolder.class, false);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class, ID), new int[]{streamIdx, folderIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.NOT_EQUAL, PersistenceHelper.getObjectIdentifier(vault).getId()), new int[]{folderIdx});
		return qs;
	}

	/**
	 * Items held anywhere but in the folders of the vault.
	 */
	public QuerySpec findForceToSingleVaultItems(FvVault vault, long sessionId, String className) throws WTException
	{
		QuerySpec qs = itemsOf(className);
		QuerySpec inVault = new QuerySpec();
		inVault.setAdvancedQueryEnabled(true);
		int itemIdx = inVault.appendClassList(FvItem.class, false);
		int folderIdx = inVault.appendClassList(FileFolder.class, false);
		inVault.appendSelectAttribute(ID, itemIdx, false);
		inVault.appendWhere(new SearchCondition(FvItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class, ID), new int[]{itemIdx, folderIdx});
		inVault.appendAnd();
		inVault.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(vault).getId()), new int[]{folderIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(new ClassAttribute(ApplicationData.class, "streamData.key.id"), SearchCondition.NOT_IN, new SubSelectExpression(inVault)), new int[]{0});
		return qs;
	}

	/**
	 * Items held in the database, for the vault that is the default target of the site.
	 */
	public QuerySpec findPDSToTargetForSiteVault(FvVault vault, long sessionId, String className) throws WTException
	{
		return findPDSToVaultItems(vault, sessionId, className);
	}

	private static QuerySpec itemsOf(String className) throws WTException
	{
		Class holderClass;
		try
		{
			holderClass = Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new WTException(e);
		}
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int dataIdx = qs.appendClassList(ApplicationData.class, false);
		int linkIdx = qs.appendClassList(HolderToContent.class, false);
		int holderIdx = qs.appendClassList(holderClass, false);
		qs.appendSelectAttribute(ID, dataIdx, false);
		qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ApplicationData.class, ID), new int[]{linkIdx, dataIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", holderClass, ID), new int[]{linkIdx, holderIdx});
		return qs;
	}

	private static int joinStream(QuerySpec qs, Class streamClass, long sessionId) throws WTException
	{
		int streamIdx = qs.appendClassList(streamClass, false);
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", streamClass, ID), new int[]{0, streamIdx});
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(streamClass, StoredItem.REVAULT_SESSION_ID, SearchCondition.LESS_THAN, sessionId), new int[]{streamIdx});
		return streamIdx;
	}
}
