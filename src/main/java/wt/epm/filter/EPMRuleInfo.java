package wt.epm.filter;

import java.util.Map;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepResultRule;
import wt.navigation.RuleInfo;

/**
 * The rule that marked an occurrence, handed to the tag handlers: the result rule, the definition rule it came from
 * (none when inherited from an ancestor or the default), and the definition rules of the occurrence's scope.
 */
public class EPMRuleInfo implements RuleInfo
{
    private static final long serialVersionUID = 1L;

    private final AlternateRepResultRule resultRule;
    private final AlternateRepDefinitionRule definitionRule;
    private final Map<Long, AlternateRepDefinitionRule> definitionRules;
    private final boolean inherited;

    public EPMRuleInfo(AlternateRepResultRule resultRule, AlternateRepDefinitionRule definitionRule,
            Map<Long, AlternateRepDefinitionRule> definitionRules, boolean inherited)
    {
        this.resultRule = resultRule;
        this.definitionRule = definitionRule;
        this.definitionRules = definitionRules;
        this.inherited = inherited;
    }

    public AlternateRepResultRule getResultRule()
    {
        return resultRule;
    }

    public AlternateRepDefinitionRule getDefinitionRule()
    {
        return definitionRule;
    }

    public Map<Long, AlternateRepDefinitionRule> getDefinitionRules()
    {
        return definitionRules;
    }

    public boolean isInherited()
    {
        return inherited;
    }

    @Override
    public String toString()
    {
        return "EPMRuleInfo(" + resultRule + ", " + definitionRule + (inherited ? ", inherited)" : ")");
    }
}
