package wt.epm.query.pom.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.query.QueryException;
import wt.epm.query.parser.ast.ConfigSpecNode;
import wt.epm.query.parser.ast.Node;
import wt.epm.query.pom.GeneralConfigSpecHandler;
import wt.epm.query.pom.RuleHandlerContext;
import wt.fc.ObjectIdentifier;
import wt.fc.ResultProcessor;
import wt.pds.StatementSpec;
import wt.query.NegatedExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;

public class ConfigSpecEvaluator extends StatementSpecEvaluator {
	private ConfigSpecNode node;
	private QuerySpecPOMScope scope;

	public ConfigSpecEvaluator(POMProcessor processor, StatementSpec statementSpec, ConfigSpecNode node) throws QueryException {
		super(processor, statementSpec);
		this.node = node;
		this.scope = processor.getScopeSupport().getCurrentQuerySpecScope();
	}

	public void execute(ResultProcessor resultProcessor) throws QueryException {
		try {
			POMProcessor processor = getProcessor();
			String alias = this.node.getAliasNode().getAlias();
			int selectIndex = this.node.getQueryStatement().getSelectItem(alias).getIndex();
			int fromIndex = this.scope.getFromItemIndex(alias);
			Set<Long> resolvedMasters = new HashSet<Long>();
			for (Node line : this.node.getLines()) {
				Object generated = processor.generateNode(line);
				ConfigurationRuleEvaluator rule = generated instanceof ConfigurationRuleEvaluator ? (ConfigurationRuleEvaluator) generated
						: new ConfigurationRuleEvaluator(new GeneralConfigSpecHandler(), Collections.singletonList(generated));
				QuerySpec querySpec = POMProcessor.prepareMutableStatementSpec(getStatementSpec());
				if (!resolvedMasters.isEmpty()) {
					long[] masterIds = new long[resolvedMasters.size()];
					int i = 0;
					for (Long masterId : resolvedMasters)
						masterIds[i++] = masterId.longValue();
					POMProcessor.appendOptionalAnd(querySpec);
					querySpec.appendWhere(new NegatedExpression(new SearchCondition(querySpec.getClassAt(fromIndex), POMProcessor.ATTR_MASTER_ID, masterIds)),
							new int[] { fromIndex, -1 });
				}
				List<? extends Object> rows = rule.process(new RuleHandlerContext(processor, new ArrayList<Object>(rule.getParams()), querySpec, alias,
						selectIndex, this.scope));
				for (Object row : rows) {
					Object iterated = row.getClass().isArray() ? ((Object[]) row)[selectIndex] : row;
					if (iterated instanceof Iterated)
						resolvedMasters.add(Long.valueOf(((ObjectIdentifier) ((Iterated) iterated).getMasterReference().getKey()).getId()));
					resultProcessor.addElement(row);
				}
			}
		} catch (QueryException e) {
			throw e;
		} catch (WTException e) {
			throw new QueryException(e);
		}
	}
}
