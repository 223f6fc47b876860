package wt.epm.build;

public final class EPMBuildRuleSequence {

    private EPMBuildRuleSequence() {
    }
}
