package wt.epm.alternaterep;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;


public class EPMResultRule extends _EPMResultRule {

    static final long serialVersionUID = 1;

    public static EPMResultRule newEPMResultRule(EPMRuleActionType actionType, EPMRepRuleType representationType,
            Integer componentID, String uniqueNDID) throws WTPropertyVetoException {
        EPMResultRule rule = new EPMResultRule();
        rule.setActionType(actionType);
        rule.setRepresentationType(representationType);
        rule.setComponentID(componentID);
        rule.setUniqueNDID(uniqueNDID);
        return rule;
    }

    public EPMResultRule getReferencedRule() {
        return referencedRuleReference == null ? null : (EPMResultRule) referencedRuleReference.getObject();
    }

    public void setReferencedRule(EPMResultRule referencedRule) throws WTPropertyVetoException, WTException {
        setReferencedRuleReference(referencedRule == null ? null : ObjectReference.newObjectReference(referencedRule));
    }
}
