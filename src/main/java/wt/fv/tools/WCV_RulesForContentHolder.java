package wt.fv.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import wt.admin.DomainAdministered;
import wt.dataops.objectcol.CollectionCriteria;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvPolicyRule;
import wt.fv.master.ReplicaVault;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

/**
 * The -listRulesForBusinessObject option of WContentVerify: reports the revaulting rules of the
 * business object's domain that select its type, and the replication rules of each replica vault
 * whose types and domains do not exclude it (those of enabled rules as mirror rules).
 */
public class WCV_RulesForContentHolder implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_RulesForContentHolder.class.getName();

	public void findRulesForHolder(WCV_CheckContentHolder.BizObj bizObj) throws WTException {
		Object[] rules = (Object[]) LightweightServiceHelper.invoke("_server_findRulesForHolder", CLASSNAME,
				new Class[] {WCV_CheckContentHolder.BizObj.class}, new Object[] {bizObj});
		WCV_RulesForHolderReport report = new WCV_RulesForHolderReport();
		report.generateReport((QueryResult) rules[0]);
		new WCV_RulesForHolderReport().generateReport((HashMap<String, Vector<CollectionCriteria>>) rules[1],
				(HashMap<String, Vector<CollectionCriteria>>) rules[2]);
	}

	/**
	 * The revaulting rules (rows of one FvPolicyRule), and the enabled and disabled replication
	 * rules by replica vault name.
	 */
	public static Object[] _server_findRulesForHolder(WCV_CheckContentHolder.BizObj bizObj) throws WTException {
		HashMap<String, WCV_BaseInfo> infos = WCV_CheckContentHolder._server_getContentHolderDetails(bizObj);
		Persistable holder = null;
		for (WCV_BaseInfo info : infos.values()) {
			if (info instanceof WCV_Info && ((WCV_Info) info).getDocInfo().getDocId() >= 0) {
				WCV_DocInfo doc = ((WCV_Info) info).getDocInfo();
				try {
					holder = PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(Class.forName(doc.getDocClassname()), doc.getDocId()));
				}
				catch (ClassNotFoundException e) {
					throw new WTException(e);
				}
				break;
			}
		}
		if (holder == null)
			throw new WTException("The business object has no content; its rules cannot be found.");
		long domainId = holder instanceof DomainAdministered && ((DomainAdministered) holder).getDomainRef() != null
				? ((DomainAdministered) holder).getDomainRef().getObjectId().getId() : -1;

		ObjectVector revaultRules = new ObjectVector();
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) new QuerySpec(FvPolicyRule.class));
		while (qr.hasMoreElements()) {
			FvPolicyRule rule = (FvPolicyRule) qr.nextElement();
			if (rule.getDomainRef() == null || rule.getDomainRef().getObjectId().getId() != domainId)
				continue;
			String typeId = rule.getSelector() == null ? null : rule.getSelector().getTypeId();
			if (typeId == null || isOfType(holder.getClass(), typeId))
				revaultRules.addElement(new Object[] {rule});
		}

		HashMap<String, Vector<CollectionCriteria>> mirror = new HashMap<String, Vector<CollectionCriteria>>();
		HashMap<String, Vector<CollectionCriteria>> nonMirror = new HashMap<String, Vector<CollectionCriteria>>();
		for (ReplicaVault vault : WCV_Util.getAllReplicaVaults()) {
			QueryResult rules = WCV_ListReplRules._server_getReplRules(vault);
			while (rules.hasMoreElements()) {
				Object[] row = (Object[]) rules.nextElement();
				CollectionCriteria criteria = (CollectionCriteria) row[0];
				HashMap<String, Set> values = WCV_ListReplRules.getCriterionObjects(criteria);
				if (!matches(values.get("include-types"), holder.getClass()))
					continue;
				Set domains = values.get("domain-reference");
				if (domains != null && !domains.isEmpty() && (domainId < 0 || !domains.contains(((DomainAdministered) holder).getDomainRef().toString())))
					continue;
				boolean enabled = row.length > 1 && row[1] != null && isTrue(row[1]);
				HashMap<String, Vector<CollectionCriteria>> map = enabled ? mirror : nonMirror;
				Vector<CollectionCriteria> list = map.get(vault.getName());
				if (list == null) {
					list = new Vector<CollectionCriteria>();
					map.put(vault.getName(), list);
				}
				list.add(criteria);
			}
		}
		return new Object[] {new QueryResult(revaultRules), mirror, nonMirror};
	}

	private static boolean isTrue(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		return Boolean.parseBoolean(value.toString());
	}

	private static boolean matches(Set types, Class holderClass) {
		if (types == null || types.isEmpty())
			return true;
		for (Iterator it = types.iterator(); it.hasNext();)
			if (isOfType(holderClass, String.valueOf(it.next())))
				return true;
		return false;
	}

	private static boolean isOfType(Class holderClass, String typeId) {
		String className = typeId.startsWith("WCTYPE|") ? typeId.substring(7) : typeId;
		int end = className.indexOf('|');
		if (end >= 0)
			className = className.substring(0, end);
		try {
			return Class.forName(className).isAssignableFrom(holderClass);
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}
}
