package wt.epm.ndi;

import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.util.WTException;

public interface EPMNDResultRule {

    public EPMRuleActionType getActionType() throws WTException;

    public int getAttrs() throws WTException;

    public EPMNDId[] getRefDesPath() throws WTException;

    public EPMRepRuleType getRepresentationType() throws WTException;

    public int getSetBy() throws WTException;

    public EPMNDId[] getSubstitutePath() throws WTException;

    public EPMNDSubstituteRepInfo getSubstituteRepInfo() throws WTException;
}
