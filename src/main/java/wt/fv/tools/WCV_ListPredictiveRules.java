package wt.fv.tools;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import com.ptc.windchill.enterprise.replication.server.ReplicationCollectionHelper;

import wt.dataops.objectcol.CollectionCriteria;
import wt.fc.QueryResult;
import wt.fv.master.ReplicaVault;
import wt.method.RemoteAccess;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

/**
 * The -listPredictiveRules mode of WContentVerify: lists, for each replica vault (all of them when
 * none is given), its predictive caching rules (replication rules with a creation date range),
 * current and expired.
 */
public class WCV_ListPredictiveRules implements RemoteAccess, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = WCV_ListPredictiveRules.class.getName();

	private static final String[][] KEYS = {
		{"context-reference", "context"}, {"domain-reference", "domain"}, {"include-subfolders", "folder"},
		{"include-types", "objectType"}, {"lifecycle-state", "lifecycle"}, {"creator-reference", "creator"},
		{"create-date", "createTime"}, {"view-reference", "view"}};

	protected static void doListPredictiveRules(Vector<ReplicaVault> replicaVaults) throws WTException {
		if (replicaVaults == null || replicaVaults.isEmpty())
			replicaVaults = WCV_Util.getAllReplicaVaults();
		HashMap<ReplicaVault, Vector<HashMap<String, String>>> current = new HashMap<ReplicaVault, Vector<HashMap<String, String>>>();
		HashMap<ReplicaVault, Vector<HashMap<String, String>>> expired = new HashMap<ReplicaVault, Vector<HashMap<String, String>>>();
		for (ReplicaVault vault : replicaVaults) {
			Vector<HashMap<String, String>>[] rules = (Vector<HashMap<String, String>>[]) LightweightServiceHelper.invoke(
					"_server_getPredictiveRules", CLASSNAME, new Class[] {ReplicaVault.class}, new Object[] {vault});
			current.put(vault, rules[0]);
			expired.put(vault, rules[1]);
		}
		WCV_PredRulesReport report = new WCV_PredRulesReport();
		report.init("ListPredictiveRules_", WContentVerify.outputStorageDirectory);
		report.createXML(current, expired);
		report.finalize();
	}

	/**
	 * The vault's current predictive rules and its expired ones, each as the map of its criteria
	 * that WCV_PredRulesReport writes.
	 */
	public static Vector[] _server_getPredictiveRules(ReplicaVault vault) throws WTException {
		Vector<HashMap<String, String>> current = new Vector<HashMap<String, String>>();
		Vector<HashMap<String, String>> expired = new Vector<HashMap<String, String>>();
		QueryResult rules = WCV_ListReplRules._server_getReplRules(vault);
		long now = System.currentTimeMillis();
		while (rules.hasMoreElements()) {
			CollectionCriteria criteria = (CollectionCriteria) ((Object[]) rules.nextElement())[0];
			Timestamp end = ReplicationCollectionHelper.getPredictiveRuleEnd(criteria);
			if (end == null)
				continue;
			HashMap<String, Set> values = WCV_ListReplRules.getCriterionObjects(criteria);
			HashMap<String, String> ruleMap = new HashMap<String, String>();
			ruleMap.put("docInfo", criteria.getName());
			for (String[] key : KEYS) {
				Set set = values.get(key[0]);
				ruleMap.put(key[1], set == null ? "" : join(set));
			}
			(end.getTime() < now ? expired : current).add(ruleMap);
		}
		return new Vector[] {current, expired};
	}

	private static String join(Set values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(value);
		}
		return sb.toString();
	}
}
