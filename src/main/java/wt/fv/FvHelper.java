package wt.fv;

import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.HolderToContent;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class FvHelper {

	public static final FvService service = ServiceFactory.getService(FvService.class);

	private FvHelper() {
	}

	public static Vector findAllContHolderClasses() throws WTException {
		return (Vector) service.findAllContHolderClasses(null).get("wt.fc.WTObject");
	}

	public static Vector findAllContHolderClasses(FvVault vault) throws WTException {
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int ruleIdx = qs.appendClassList(FvPolicyRule.class, false);
		qs.appendSelectAttribute(FvPolicyRule.SELECTOR + ".typeId", ruleIdx, false);
		qs.appendWhere(new SearchCondition(FvPolicyRule.class, FvPolicyRule.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] { ruleIdx });
		QueryResult rules = PersistenceServerHelper.manager.query(qs);
		Vector result = new Vector();
		while (rules.hasMoreElements()) {
			String typeId = (String) ((Object[]) rules.nextElement())[0];
			Class typeClass;
			try {
				typeClass = Class.forName(typeId);
			}
			catch (ClassNotFoundException e) {
				throw new WTException(e);
			}
			Vector holders = (Vector) service.findAllContHolderClasses(typeClass).get("wt.fc.WTObject");
			for (Object holder : holders)
				if (!result.contains(holder))
					result.addElement(holder);
		}
		return result;
	}

	public static Vector findContentHolderTypesinVault(FvVault vault) throws WTException {
		String id = "thePersistInfo.theObjectIdentifier.id";
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		try {
			qs.setDistinct(true);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		int linkIdx = qs.appendClassList(HolderToContent.class, false);
		int dataIdx = qs.appendClassList(ApplicationData.class, false);
		int itemIdx = qs.appendClassList(FvItem.class, false);
		int folderIdx = qs.appendClassList(FileFolder.class, false);
		qs.appendSelectAttribute("roleAObjectRef.key.classname", linkIdx, false);
		qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ApplicationData.class, id), new int[] { linkIdx, dataIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id", FvItem.class, id), new int[] { dataIdx, itemIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvItem.class, StoredItem.FOLDER_REFERENCE + ".key.id", FileFolder.class, id), new int[] { itemIdx, folderIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] { folderIdx });
		QueryResult rows = PersistenceServerHelper.manager.query(qs);
		Vector result = new Vector();
		while (rows.hasMoreElements()) {
			String holderClass = (String) ((Object[]) rows.nextElement())[0];
			if (!result.contains(holderClass))
				result.addElement(holderClass);
		}
		return result;
	}
}
