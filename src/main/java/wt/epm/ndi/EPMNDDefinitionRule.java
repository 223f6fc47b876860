package wt.epm.ndi;

import wt.epm.alternaterep.EPMRepRuleType;
import wt.epm.alternaterep.EPMRuleActionType;
import wt.util.WTException;

public interface EPMNDDefinitionRule {

    public EPMRuleActionType getActionType() throws WTException;

    public int getLevel() throws WTException;

    public int getOrder() throws WTException;

    public EPMRepRuleType getRepresentationType() throws WTException;

    public String[] getScope() throws WTException;

    public String getStatement() throws WTException;

    public String getSubstituteNdID() throws WTException;

    public EPMNDSubstituteRepInfo getSubstituteRepInfo() throws WTException;
}
