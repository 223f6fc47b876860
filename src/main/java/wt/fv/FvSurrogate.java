package wt.fv;

import java.util.Enumeration;
import java.util.Vector;

import wt.admin.AdministrativeDomain;
import wt.admin.Selector;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.intersvrcom.Site;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvSurrogate {

	public static FileFolder doAddFolder(Vault vault, FileFolder folder) throws WTException {
		try {
			folder.setVaultReference(ObjectReference.newObjectReference(vault));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		if (folder.getDomainRef() == null)
			folder.setDomainRef(vault.getDomainRef());
		return (FileFolder) PersistenceHelper.manager.save(folder);
	}

	public FvPolicyRule doAddPolicyRule(FvPolicyRule rule) throws WTException {
		return (FvPolicyRule) PersistenceHelper.manager.store(rule);
	}

	public Vector doGetPolicyRulesOfType(String domainName, String vaultType) throws WTException {
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int ruleIdx = qs.appendClassList(FvPolicyRule.class, true);
		if (domainName != null) {
			int domainIdx = qs.appendClassList(AdministrativeDomain.class, false);
			qs.appendWhere(new SearchCondition(FvPolicyRule.class, FvPolicyRule.SELECTOR + "." + Selector.OWNER_REF + ".key.id",
					AdministrativeDomain.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { ruleIdx, domainIdx });
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(AdministrativeDomain.class, AdministrativeDomain.NAME, SearchCondition.EQUAL,
					domainName), new int[] { domainIdx });
		}
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		Vector rules = new Vector();
		while (qr.hasMoreElements()) {
			FvPolicyRule rule = (FvPolicyRule) ((Object[]) qr.nextElement())[ruleIdx];
			Vault vault = rule.getVault();
			if (vault != null && vaultType.equals(vault.getClass().getName()))
				rules.addElement(rule);
		}
		return rules;
	}

	public Enumeration doGetVaultsOfType(Site site, String vaultType) throws WTException {
		Class vaultClass;
		try {
			vaultClass = Class.forName(vaultType);
		}
		catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
		QuerySpec qs = new QuerySpec(vaultClass);
		qs.appendWhere(new SearchCondition(vaultClass, Vault.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(site).getId()), new int[] { 0 });
		return PersistenceServerHelper.manager.query(qs);
	}

	public Vector doGetFolders(Site site, Vault vault) throws WTException {
		QuerySpec qs = new QuerySpec(FileFolder.class);
		if (vault != null)
			qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] { 0 });
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		Vector folders = new Vector();
		while (qr.hasMoreElements()) {
			FileFolder folder = (FileFolder) qr.nextElement();
			if (site == null || PersistenceHelper.isEquivalent(site, folder.getVault().getSite()))
				folders.addElement(folder);
		}
		return folders;
	}
}
