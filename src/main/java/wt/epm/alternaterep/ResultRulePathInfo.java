package wt.epm.alternaterep;

import java.io.Serializable;

public class ResultRulePathInfo implements Serializable {

    static final long serialVersionUID = 1;

    private final String[] uniqueNDIDs;
    private final Integer[] componentIDs;
    private final String[] identifierSpaceNames;

    public ResultRulePathInfo(String[] uniqueNDIDs, Integer[] componentIDs, String[] identifierSpaceNames) {
        this.uniqueNDIDs = uniqueNDIDs;
        this.componentIDs = componentIDs;
        this.identifierSpaceNames = identifierSpaceNames;
    }

    public String[] getUniqueNDIDs() {
        return uniqueNDIDs;
    }

    public Integer[] getComponentIDs() {
        return componentIDs;
    }

    public String[] getIdentifierSpaceNames() {
        return identifierSpaceNames;
    }
}
