package wt.fv;

import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

public final class FvHelper {

	public static final FvService service = ServiceFactory.getService(FvService.class);

	private FvHelper() {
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
}
