package wt.epm.alternaterep;

public class EPMRepRuleType extends _EPMRepRuleType {

    static final long serialVersionUID = 1;

    protected EPMRepRuleType() {
    }
}
