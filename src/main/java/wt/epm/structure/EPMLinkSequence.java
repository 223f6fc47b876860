package wt.epm.structure;

public final class EPMLinkSequence {

    private EPMLinkSequence() {
    }
}
