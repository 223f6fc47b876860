package wt.epm.alternaterep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.Filter;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.navigator.relationship.MemberLinks;
import wt.epm.navigator.relationship.NavigateAnnotationMode;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.filter.NavigationCriteria;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

/**
 * Computes the result rules of a representation: its definition rules without a statement (the
 * statement rules are filters), in order, applied to the member structure of its container's design
 * assembly. The end item gets a result rule without a unique ND id; each member occurrence that a
 * rule reaches gets one named by the member link's unique ND id under its parent's result rule.
 */
public class EPMAlternateRepRuleProcessor {

	public static String getDefinitionRuleType(EPMDefinitionRule rule) {
		String statement = rule.getStatement() == null ? "" : rule.getStatement().trim();
		int end = 0;
		while (end < statement.length() && Character.isLetter(statement.charAt(end)))
			end++;
		return end == 0 ? null : statement.substring(0, end).toUpperCase();
	}

	public WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, ConfigSpec config, boolean persistFlag) throws WTException {
		return computeResultRules(rep, container, config == null ? new Configuration() : new Configuration(config), persistFlag);
	}

	public WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, NavigationCriteria criteria, boolean persistFlag) throws WTException {
		return computeResultRules(rep, container, new Configuration(criteria), persistFlag);
	}

	private WTCollection computeResultRules(AlternateRepresentation rep, AlternateRepContainer container, Configuration configuration, boolean persistFlag) throws WTException {
		WTArrayList reps = new WTArrayList();
		reps.add(rep);
		List<EPMDefinitionRule> rules = new ArrayList<EPMDefinitionRule>();
		Map repToRules = EPMStandardAlternateRepManager.getAlternateRepRules(reps, EPMDefinitionRule.class);
		if (repToRules != null && repToRules.get(rep) != null)
			for (Object rule : (Collection) repToRules.get(rep))
				if (((EPMDefinitionRule) rule).getStatement() == null)
					rules.add((EPMDefinitionRule) rule);
		rules.sort(Comparator.comparingInt(EPMDefinitionRule::getOrder));

		List<EPMResultRule> results = new ArrayList<EPMResultRule>();
		List<EPMResultRule> parents = new ArrayList<EPMResultRule>();
		String[] rootPath = { RuleProcessorUtil.ROOTNODEPATH };
		EPMDefinitionRule rootRule = findRule(rules, rootPath);
		EPMResultRule root;
		try {
			root = EPMResultRule.newEPMResultRule(
					rootRule == null ? EPMRuleActionType.getEPMRuleActionTypeDefault() : rootRule.getActionType(),
					rootRule == null ? EPMRepRuleType.getEPMRepRuleTypeDefault() : rootRule.getRepresentationType(), null, null);
			root.setDefined(rootRule != null && Arrays.equals(rootPath, rootRule.getScope()));
			root.setRepresentation(rep);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		results.add(root);
		parents.add(null);
		EPMDocument assembly = getDesignAssembly(container, configuration);
		if (assembly != null && (rootRule == null || !isExclude(rootRule)))
			addMemberRules(assembly, rootPath, root, rules, rep, new MemberLinks(configuration, false, NavigateAnnotationMode.ANNOTATED), results, parents);

		WTCollection resultRules = new WTArrayList(results);
		if (!persistFlag) {
			setParents(results, parents);
			return resultRules;
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			Map existing = EPMStandardAlternateRepManager.getAlternateRepRules(reps, EPMResultRule.class);
			if (existing != null && existing.get(rep) != null)
				PersistenceHelper.manager.delete(new WTHashSet((Collection) existing.get(rep)));
			PersistenceHelper.manager.save(resultRules);
			if (setParents(results, parents))
				PersistenceHelper.manager.save(resultRules);
			trx.commit();
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
		}
		return resultRules;
	}

	private void addMemberRules(EPMDocument assembly, String[] path, EPMResultRule parent, List<EPMDefinitionRule> rules, AlternateRepresentation rep,
			MemberLinks members, List<EPMResultRule> results, List<EPMResultRule> parents) throws WTException {
		List<Object[]> rows = EPMNavigateHelper.navigate(assembly, members, CollectItem.OTHERSIDE, CollectItem.LINK).getRawResults();
		for (Object[] row : rows) {
			EPMMemberLink link = (EPMMemberLink) row[1];
			if (link.getUniqueNDId() == null)
				continue;
			String[] memberPath = Arrays.copyOf(path, path.length + 1);
			memberPath[path.length] = link.getUniqueNDId();
			EPMDefinitionRule rule = findRule(rules, memberPath);
			if (rule == null && !hasScopeBelow(rules, memberPath))
				continue;
			EPMResultRule result;
			try {
				result = EPMResultRule.newEPMResultRule(rule == null ? EPMRuleActionType.getEPMRuleActionTypeDefault() : rule.getActionType(),
						rule == null ? EPMRepRuleType.getEPMRepRuleTypeDefault() : rule.getRepresentationType(), link.getIdentifier(), link.getUniqueNDId());
				result.setIdentifierSpaceName(link.getIdentifierSpaceName());
				result.setDefined(rule != null && Arrays.equals(memberPath, rule.getScope()));
				result.setRepresentation(rep);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			results.add(result);
			parents.add(parent);
			if ((rule == null || !isExclude(rule)) && row[0] instanceof EPMDocument)
				addMemberRules((EPMDocument) row[0], memberPath, result, rules, rep, members, results, parents);
		}
	}

	/**
	 * The rule of the highest order that reaches the path: one without a scope reaches every
	 * occurrence, a scoped one the occurrences under its scope down to its level (all for a
	 * negative level), INCLUDE_THIS_ONLY its scope alone.
	 */
	private static EPMDefinitionRule findRule(List<EPMDefinitionRule> rules, String[] path) {
		EPMDefinitionRule found = null;
		for (EPMDefinitionRule rule : rules) {
			String[] scope = rule.getScope();
			if (scope != null) {
				if (scope.length > path.length || !Arrays.equals(scope, Arrays.copyOf(path, scope.length)))
					continue;
				int depth = path.length - scope.length;
				if (rule.getLevel() >= 0 && depth > rule.getLevel())
					continue;
				if (depth > 0 && rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("INCLUDE_THIS_ONLY"))
					continue;
			}
			found = rule;
		}
		return found;
	}

	private static boolean isExclude(EPMDefinitionRule rule) {
		return rule.getActionType() == EPMRuleActionType.toEPMRuleActionType("EXCLUDE");
	}

	private static boolean hasScopeBelow(List<EPMDefinitionRule> rules, String[] path) {
		for (EPMDefinitionRule rule : rules) {
			String[] scope = rule.getScope();
			if (scope != null && scope.length > path.length && Arrays.equals(path, Arrays.copyOf(scope, path.length)))
				return true;
		}
		return false;
	}

	private static boolean setParents(List<EPMResultRule> results, List<EPMResultRule> parents) throws WTException {
		boolean changed = false;
		try {
			for (int i = 0; i < results.size(); i++)
				if (parents.get(i) != null) {
					results.get(i).setParent(parents.get(i));
					changed = true;
				}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return changed;
	}

	/**
	 * The CAD document that the container's SIMP_REP_MASTER reference link names, else the
	 * container itself when it is a CAD document.
	 */
	private static EPMDocument getDesignAssembly(AlternateRepContainer container, Configuration configuration) throws WTException {
		LinkRelationship references = new LinkRelationship(EPMDocument.class, EPMDocument.class, EPMReferenceLink.class);
		references.setConfiguration(configuration);
		references.filterBy(new Filter(ClassAlias.LINK, "referenceType", Filter.Comparison.EQUAL, EPMReferenceType.toEPMReferenceType("SIMP_REP_MASTER")));
		for (Object[] row : EPMNavigateHelper.navigate(container, references, CollectItem.OTHERSIDE).getRawResults())
			if (row[0] instanceof EPMDocument)
				return (EPMDocument) row[0];
		return container instanceof EPMDocument ? (EPMDocument) container : null;
	}

	public Map<String, EPMResultRule> createPlaceHolderRules(Map<String, EPMResultRule> existingRules, Map<String, ResultRulePathInfo> pathInfos,
			boolean defined) throws WTPropertyVetoException, WTException {
		Map<String, EPMResultRule> placeHolders = new HashMap<String, EPMResultRule>();
		for (ResultRulePathInfo info : pathInfos.values()) {
			if (info == null || info.getUniqueNDIDs() == null) {
				continue;
			}
			String[] uniqueNDIDs = info.getUniqueNDIDs();
			if (!existingRules.containsKey(RuleProcessorUtil.getPathAsString(uniqueNDIDs))) {
				continue;
			}
			for (int length = uniqueNDIDs.length - 1; length > 0; length--) {
				String path = RuleProcessorUtil.getPathAsString(Arrays.copyOf(uniqueNDIDs, length));
				if (existingRules.containsKey(path) || placeHolders.containsKey(path)) {
					break;
				}
				EPMResultRule placeHolder = EPMResultRule.newEPMResultRule(null, null, value(info.getComponentIDs(), length - 1),
						uniqueNDIDs[length - 1]);
				placeHolder.setIdentifierSpaceName(value(info.getIdentifierSpaceNames(), length - 1));
				placeHolder.setDefined(defined);
				placeHolders.put(path, placeHolder);
			}
		}
		return placeHolders;
	}

	private static <T> T value(T[] values, int index) {
		return values == null || index >= values.length ? null : values[index];
	}
}
