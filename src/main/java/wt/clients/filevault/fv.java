package wt.clients.filevault;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.Selector;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvHelper;
import wt.fv.FvPolicyRule;
import wt.fv.FvSurrogate;
import wt.fv.FvVault;
import wt.fv.Vault;
import wt.fv.master.ReplicaVault;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class fv implements RemoteAccess {

	public static final int LOCAL_FILEVAULT_RULE = 0;
	public static final int REMOTE_FILEVAULT_RULE = 1;

	private fv() {
	}

	public static FvPolicyRule[] getAllPolicyRules(String domainName) throws WTException {
		return (FvPolicyRule[]) invoke("_getPolicyRules", new Class[] { String.class, String.class },
				new Object[] { domainName, FvVault.class.getName() });
	}

	public static FvPolicyRule[] getAllRemotePolicyRules(String domainName) throws WTException {
		return (FvPolicyRule[]) invoke("_getPolicyRules", new Class[] { String.class, String.class },
				new Object[] { domainName, ReplicaVault.class.getName() });
	}

	public static void deletePolicyRule(FvPolicyRule rule) throws WTException {
		PersistenceHelper.manager.delete(rule);
	}

	public static FvPolicyRule savePolicyRule(String domainName, String className, String stateName, Vault vault, FvPolicyRule rule)
			throws WTException {
		return (FvPolicyRule) invoke("_savePolicyRule",
				new Class[] { String.class, String.class, String.class, Vault.class, FvPolicyRule.class },
				new Object[] { domainName, className, stateName, vault, rule });
	}

	public static FvPolicyRule[] _getPolicyRules(String domainName, String vaultType) throws WTException {
		Vector rules = new FvSurrogate().doGetPolicyRulesOfType(domainName, vaultType);
		FvPolicyRule[] result = new FvPolicyRule[rules.size()];
		rules.copyInto(result);
		return result;
	}

	public static FvPolicyRule _savePolicyRule(String domainName, String className, String stateName, Vault vault, FvPolicyRule rule)
			throws WTException {
		try {
			boolean created = rule == null;
			Selector selector = created ? Selector.newSelector() : Selector.newSelector(rule.getSelector());
			if (created) {
				rule = new FvPolicyRule();
				QuerySpec spec = new QuerySpec(AdministrativeDomain.class);
				spec.appendWhere(new SearchCondition(AdministrativeDomain.class, AdministrativeDomain.NAME, SearchCondition.EQUAL, domainName),
						new int[] { 0 });
				QueryResult domains = PersistenceHelper.manager.find(spec);
				if (!domains.hasMoreElements())
					throw new WTException(domainName);
				AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) domains.nextElement());
				selector.setOwnerRef(domainRef);
				rule.setDomainRef(domainRef);
			}
			selector.setTypeId(className);
			selector.setStateName(stateName);
			rule.setSelector(selector);
			rule.setVaultReference(ObjectReference.newObjectReference(vault));
			return created ? FvHelper.service.addPolicyRule(rule) : FvHelper.service.updateFvPolicyRule(rule);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static Object invoke(String method, Class[] types, Object[] args) throws WTException {
		try {
			return RemoteMethodServer.getDefault().invoke(method, fv.class.getName(), null, types, args);
		}
		catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof WTException)
				throw (WTException) e.getTargetException();
			throw new WTException(e.getTargetException());
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
	}
}
