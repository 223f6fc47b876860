package wt.fv;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.Selector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.intersvrcom.Site;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvPolicyRuleHelper {

	private static final Logger logger = LogR.getLogger(FvPolicyRuleHelper.class.getName());

	private static final String ALL_STATES = "ALL";

	public FvPolicyItem getPolicyItem(Selector sel, Site site, String vaultType) throws WTException {
		String key = appendKey(sel, site, vaultType);
		FvPolicyItemCache cache = StandardFvService.getPolicyItemCache();
		FvPolicyItem item = (FvPolicyItem) cache.get(key);
		if (item != null)
			return item;
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int polIdx = qs.appendClassList(FvPolicyItem.class, true);
		int vaultIdx = qs.appendClassList(vaultClass(vaultType), false);
		appendPolicyItemQuerySpec(sel, site, vaultType, polIdx, vaultIdx, qs);
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		if (qr.hasMoreElements()) {
			item = (FvPolicyItem) ((Object[]) qr.nextElement())[polIdx];
		}
		else {
			Vault vault = findVaultFromRules(sel, site, vaultType);
			if (vault == null)
				return null;
			item = FvPolicyItem.newFvPolicyItem();
			try {
				item.setSelector(Selector.newSelector(sel));
				item.setVaultReference(ObjectReference.newObjectReference(vault));
			}
			catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			item = (FvPolicyItem) PersistenceHelper.manager.store(item);
		}
		cache.put(key, item);
		return item;
	}

	public String appendPolicyItemQuerySpec(Selector sel, Site site, String vaultType, int polIdx, int vaultIdx, QuerySpec qs)
			throws WTException {
		Class vaultClass = vaultClass(vaultType);
		long ownerId = ownerId(sel.getOwnerRef());
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.SELECTOR + "." + Selector.TYPE_ID, SearchCondition.EQUAL,
				sel.getTypeId()), new int[] { polIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.SELECTOR + "." + Selector.STATE_NAME, SearchCondition.EQUAL,
				sel.getStateName()), new int[] { polIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.SELECTOR + "." + Selector.OWNER_REF + ".key.id",
				SearchCondition.EQUAL, ownerId), new int[] { polIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.VAULT_REFERENCE + ".key.id", vaultClass,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { polIdx, vaultIdx });
		if (site != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(vaultClass, Vault.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(site).getId()), new int[] { vaultIdx });
		}
		return sel.getTypeId() + ":" + sel.getStateName() + ":" + sel.getEventKey() + ":" + ownerId;
	}

	public void deletePolicyItemsPerSiteDomain(Site site, String vaultType, AdminDomainRef domainRef) throws WTException {
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		Class vaultClass = vaultClass(vaultType);
		int polIdx = qs.appendClassList(FvPolicyItem.class, true);
		int vaultIdx = qs.appendClassList(vaultClass, false);
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.SELECTOR + "." + Selector.OWNER_REF + ".key.id",
				SearchCondition.EQUAL, ownerId(domainRef)), new int[] { polIdx });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(FvPolicyItem.class, FvPolicyItem.VAULT_REFERENCE + ".key.id", vaultClass,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { polIdx, vaultIdx });
		if (site != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(vaultClass, Vault.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(site).getId()), new int[] { vaultIdx });
		}
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		WTHashSet items = new WTHashSet();
		while (qr.hasMoreElements())
			items.add((Persistable) ((Object[]) qr.nextElement())[polIdx]);
		if (!items.isEmpty())
			PersistenceHelper.manager.delete(items);
		StandardFvService.getPolicyItemCache().remove(null);
	}

	public void refreshPolicyItems(Site site, String vaultType, AdminDomainRef domainRef) throws WTException {
		deletePolicyItemsPerSiteDomain(site, vaultType, domainRef);
		QuerySpec qs = new QuerySpec(FvPolicyRule.class);
		qs.appendWhere(new SearchCondition(FvPolicyRule.class, FvPolicyRule.SELECTOR + "." + Selector.OWNER_REF + ".key.id",
				SearchCondition.EQUAL, ownerId(domainRef)), new int[] { 0 });
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		while (qr.hasMoreElements()) {
			FvPolicyRule rule = (FvPolicyRule) qr.nextElement();
			if (!matches(rule.getVault(), site, vaultType))
				continue;
			getPolicyItem(rule.getSelector(), site, vaultType);
		}
	}

	private Vault findVaultFromRules(Selector sel, Site site, String vaultType) throws WTException {
		Selector iselector = Selector.newSelector(sel);
		while (true) {
			Vault vault = findRuleVault(iselector, site, vaultType);
			if (vault == null && !ALL_STATES.equals(iselector.getStateName())) {
				Selector allStates = Selector.newSelector(iselector);
				allStates.setStateName(ALL_STATES);
				vault = findRuleVault(allStates, site, vaultType);
			}
			if (vault != null || Selector.TOP_CLASS.equals(iselector.getTypeId()))
				return vault;
			try {
				ClassInfo parent = WTIntrospector.getClassInfo(iselector.getTypeId()).getParentClassInfo();
				Class parentClass = parent == null ? null : parent.getBusinessClass();
				if (parentClass == null)
					return null;
				iselector.setTypeId(parentClass.getName());
			}
			catch (WTIntrospectionException e) {
				logger.debug("No parent class for " + iselector.getTypeId(), e);
				return null;
			}
		}
	}

	private Vault findRuleVault(Selector sel, Site site, String vaultType) throws WTException {
		QueryResult qr = PersistenceServerHelper.manager.query(sel.getQuerySpec(FvPolicyRule.class));
		while (qr.hasMoreElements()) {
			Vault vault = ((FvPolicyRule) qr.nextElement()).getVault();
			if (matches(vault, site, vaultType) && vault.isEnabled())
				return vault;
		}
		return null;
	}

	private static boolean matches(Vault vault, Site site, String vaultType) throws WTException {
		if (vault == null || !vaultClass(vaultType).isInstance(vault))
			return false;
		return site == null || PersistenceHelper.isEquivalent(site, vault.getSite());
	}

	private static long ownerId(AdminDomainRef ref) {
		return ((ObjectIdentifier) ref.getKey()).getId();
	}

	private static String appendKey(Selector sel, Site site, String vaultType) {
		return sel + "@" + (site == null ? "" : PersistenceHelper.getObjectIdentifier(site).getId()) + "@" + vaultType;
	}

	private static Class vaultClass(String vaultType) throws WTException {
		try {
			return Class.forName(vaultType);
		}
		catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
	}
}
