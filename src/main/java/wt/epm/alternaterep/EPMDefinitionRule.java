package wt.epm.alternaterep;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMDefinitionRule extends _EPMDefinitionRule {

    static final long serialVersionUID = 1;

    private static final String SCOPE_SEPARATOR = "|";

    public static EPMDefinitionRule newEPMDefinitionRule(EPMRuleActionType actionType, EPMRepRuleType representationType,
            String[] scope, int level, String statement, int order) throws WTPropertyVetoException {
        return newEPMDefinitionRule(actionType, representationType, scope, level, statement, order, null);
    }

    public static EPMDefinitionRule newEPMDefinitionRule(EPMRuleActionType actionType, EPMRepRuleType representationType,
            String[] scope, int level, String statement, int order, EPMDefinitionRuleType ruleType) throws WTPropertyVetoException {
        EPMDefinitionRule rule = new EPMDefinitionRule();
        rule.setActionType(actionType);
        rule.setRepresentationType(representationType);
        rule.setScope(scope);
        rule.setLevel(level);
        rule.setStatement(statement);
        rule.setOrder(order);
        if (ruleType != null)
            rule.setRuleType(ruleType);
        return rule;
    }

    public EPMDefinitionRule getReferencedRule() {
        return referencedRuleReference == null ? null : (EPMDefinitionRule) referencedRuleReference.getObject();
    }

    public void setReferencedRule(EPMDefinitionRule referencedRule) throws WTPropertyVetoException, WTException {
        setReferencedRuleReference(referencedRule == null ? null : ObjectReference.newObjectReference(referencedRule));
    }

    public String[] getScope() {
        String path = getScopePath();
        return path == null ? null : path.split("\\" + SCOPE_SEPARATOR);
    }

    public void setScope(String[] scope) throws WTPropertyVetoException {
        setScopePath(scope == null ? null : String.join(SCOPE_SEPARATOR, scope));
    }
}
