package wt.epm.alternaterep;

public class AlternateRepResultRuleLink extends _AlternateRepResultRuleLink {

    static final long serialVersionUID = 1;
}
