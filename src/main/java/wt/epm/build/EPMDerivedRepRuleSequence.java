package wt.epm.build;

public final class EPMDerivedRepRuleSequence {

    private EPMDerivedRepRuleSequence() {
    }
}
