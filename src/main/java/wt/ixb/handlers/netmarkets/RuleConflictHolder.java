package wt.ixb.handlers.netmarkets;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Importer;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.AbstractPersistentRule;
import wt.rule.Rule;
import wt.rule.RuleType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

public class RuleConflictHolder
{
	private final String ruleName;

	private final Rule existingRule;

	private final boolean override;

	private final boolean defaultRule;

	private final String contents;

	private RuleConflictHolder (String ruleName, Rule existingRule, IxbElement engineRuleElm) throws WTException
	{
		this.ruleName = ruleName;
		this.existingRule = existingRule;
		this.override = "true".equalsIgnoreCase(engineRuleElm.getAttribute("override"));
		this.defaultRule = "true".equalsIgnoreCase(engineRuleElm.getValue("defaultRule"));
		this.contents = engineRuleElm.getValue("contents");
	}

	public static RuleConflictHolder newRuleConflictHolder (WTContainerRef containerRef, String ruleName, RuleType ruleType,
			IxbElement engineRuleElm, Importer importer) throws WTException
	{
		QuerySpec spec = new QuerySpec(AbstractPersistentRule.class);
		spec.appendWhere(new SearchCondition(AbstractPersistentRule.class, AbstractPersistentRule.NAME, SearchCondition.EQUAL, ruleName), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(AbstractPersistentRule.class, AbstractPersistentRule.RULE_TYPE, SearchCondition.EQUAL, ruleType.toString()), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(WTContainerHelper.getWhereContainerIs(containerRef), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find((StatementSpec) spec);
		return new RuleConflictHolder(ruleName, result.hasMoreElements() ? (Rule) result.nextElement() : null, engineRuleElm);
	}

	public boolean needNewRule ()
	{
		return existingRule == null;
	}

	public boolean updateNeeded ()
	{
		return existingRule != null && override;
	}

	public Rule getExistingRule ()
	{
		return existingRule;
	}

	public String getRuleName ()
	{
		return ruleName;
	}

	public boolean isDefault ()
	{
		return defaultRule;
	}

	public XMLLob getRuleLob () throws WTException
	{
		if (contents == null)
			return null;
		try
		{
			XMLLob lob = XMLLob.newXMLLob();
			lob.setContents(contents);
			return lob;
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}
}
